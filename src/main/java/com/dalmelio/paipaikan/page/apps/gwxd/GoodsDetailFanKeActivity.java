/*
 * Shows one product's details from the JSON object held by the base detail activity, and lets the
 * user pick a colour and size before adding the product to the cart through CartDao. onCreate
 * finds the views, then initPage fills them through initDetailInfo, then setEvent binds the
 * buttons and the gallery. The order matters because each step uses fields the step before it set.
 * Choices made in the colour and size dialogs are kept in attrColor, attrSize, attrSku and
 * productNum, which the purchase button reads back.
 */
package com.dalmelio.paipaikan.page.apps.gwxd;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelio.paipaikan.adapter.DetailImageAdapter;
import com.dalmelio.paipaikan.dao.CartDao;
import com.dalmelio.paipaikan.page.GlobalApplication;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.base.BaseDetailActivity;
import com.dalmelio.paipaikan.vo.CartVO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsDetailFanKeActivity extends BaseDetailActivity {

	private CartDao cartDao;
	
	private Gallery imagesGallery;
	private TextView webSiteNameTV;
	private TextView productName;
	private TextView priceInfo;
	private TextView brand;
	private TextView productBrief;
	private LinearLayout productBrief_lay;
	private LinearLayout attribute;
	private Button purchase_btn;
	private Button continue_btn;

	/**
	 * Parsed from the product's images string; stays null when that key is missing, null or empty,
	 * which leaves the gallery without an adapter and gives cart entries an empty image URL.
	 */
	private JSONArray images;
	private JSONArray colors;
	
	private String barcode;
	/**
	 * Starts as the product's own number and is replaced by the productNum of the colour picked in
	 * the dialog; it is used as the cart id when no sku was chosen.
	 */
	private String productNum;

	private String attrColor;	// 商品颜色
	private String productColorStr;

	private JSONArray sizes;
	private String attrSize;	// 商品大小
	/**
	 * Empty until a size is picked; while it is empty the purchase handler falls back to
	 * productNum.
	 */
	private String attrSku="";
	
	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		setContentView(R.layout.gwxd_goods_fanke_detail);

		context = this;
		globalApplication = (GlobalApplication) getApplication();
        globalApplication.addActivity(this);

		// Views must be looked up first, because initPage writes into title, attribute and the
		// text views, and setEvent attaches listeners to the buttons and gallery.
		getViewFromPage();
		initPage();
		setEvent();

	}

	@Override
	protected void getViewFromPage() {
		super.getViewFromPage();
		imagesGallery = (Gallery) findViewById(R.id.images_gallery);
		webSiteNameTV = (TextView) findViewById(R.id.webSiteName);
		productName = (TextView) findViewById(R.id.productName);
		priceInfo = (TextView) findViewById(R.id.priceInfo);
		brand = (TextView) findViewById(R.id.brand);
		productBrief = (TextView) findViewById(R.id.productBrief);

		productBrief_lay = (LinearLayout) findViewById(R.id.productBrief_lay);
		attribute = (LinearLayout) findViewById(R.id.attribute);
		purchase_btn = (Button) findViewById(R.id.purchase_btn);
		continue_btn = (Button) findViewById(R.id.continue_btn);
	}

	@Override
	protected void initPage() {
		super.initPage();
		appNum = "gwxdspstoregoods";

		title.setText("商品详细");
		
		cartDao = new CartDao(context);
		
		// When detailObj is null nothing is drawn and productNum stays null.
		if (detailObj == null) {
			Toast.makeText(context, "数据加载出错！", Toast.LENGTH_LONG).show();
		} else {
			try {
				// Drawing comes before productNum is read, so a missing productNum key still
				// leaves the page filled in.
				initDetailInfo(detailObj);

				productNum = detailObj.getString("productNum");
				styleId = detailObj.has("styleId")?detailObj.getString("styleId") : "";
			} catch (Exception e) {
				Toast.makeText(context, "数据分析出错！", Toast.LENGTH_LONG).show();
			}
		}

	}

	@Override
	protected void setEvent() {
		super.setEvent();
		continue_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		productBrief_lay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the header row switches the brief text between shown and gone.
				if (productBrief.getVisibility() == View.VISIBLE) {
					productBrief.setVisibility(View.GONE);
				} else {
					productBrief.setVisibility(View.VISIBLE);
				}
			}
		});

		purchase_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Puts one of the chosen colour and size into the cart, described as CartAdapter
				// reads it ("color=red,size=XL"); the sku goes in descValue and, as the cart merges
				// by productNum, stands for it, so each sku has its own line.
				if ("请选择".equals(attrColor) || "请选择".equals(attrSize)) {
					Toast.makeText(context, "请选择商品颜色和大小！", Toast.LENGTH_SHORT).show();
					return;
				}
				// When no size row was built, attrSize is still null, so the check above passes
				// and the item is saved anyway.
				try {
					// A missing key, or an empty images array at index 0, throws here and falls to
					// the error toast instead of saving.
					cartDao.saveGoods(new CartVO(TextUtils.isEmpty(attrSku) ? productNum : attrSku, true, detailObj.getString("productName"),
							detailObj.getDouble("currentPrice"), 1,
							images == null ? "" : images.getJSONObject(0).getString("imageUrl"),
							"color=" + attrColor + ",size=" + attrSize, attrSku, webSiteNum,
							detailObj.getString("webSiteName"), detailObj.optString("webSiteUrl")));
					Toast.makeText(context, "已加入购物车！", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Toast.makeText(context, "加入购物车出错！", Toast.LENGTH_SHORT).show();
				}
			}
		});

		imagesGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parentView, View view,
					int position, long id) {
				try {
					// The whole image array travels as a JSON string extra together with the
					// tapped position, so the viewer can open on the same picture and page through
					// all of them.
					Intent intent = new Intent(context, ShowGoodsImageActivity.class);
					intent.putExtra("index", position);
					intent.putExtra("images", images.toString());
					intent.putExtra("goodsName", detailObj.getString("productName"));
					intent.putExtra("price", detailObj.getDouble("currentPrice"));
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
	}

	private void initDetailInfo(JSONObject goods) {

		try {
			// images arrives as a string holding JSON, while colors and sizes are read directly as
			// arrays.
			if (goods.has("images") && !goods.isNull("images")) {
				String imagesStr = goods.getString("images");
				if (!TextUtils.isEmpty(imagesStr)) {
					images = new JSONArray(imagesStr);
				}
			}
			
			if (goods.has("colors") && !goods.isNull("colors")) {
				colors = goods.getJSONArray("colors");
			}

			if (goods.has("sizes") && !goods.isNull("sizes")) {
				sizes = goods.getJSONArray("sizes");
			}
			
			// The productColor value from the data is kept only when there is no colours list;
			// otherwise it is overwritten just below.
			if (goods.has("productColor") && !goods.isNull("productColor")) {
				productColorStr = goods.getString("productColor");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (colors != null && colors.length() > 0) {
			// The colour row shows the colour chosen earlier or the placeholder 请选择, and the
			// purchase check rejects that placeholder.
			productColorStr = TextUtils.isEmpty(attrColor) ? "请选择" : attrColor;
			final LinearLayout productColor_lay;
			if (!TextUtils.isEmpty(productColorStr)) {
				productColor_lay = createAttrLayout("商品颜色：",productColorStr);
				attrColor = productColorStr;
			} else {
				productColor_lay = createAttrLayout("商品颜色：","请选择");
				attrColor = "请选择";
			}

			if (productColor_lay != null) {
				productColor_lay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Colour entries supply a color text and an imageUrl; picking one also
						// switches productNum to that entry's productNum, so the colour decides
						// which product goes into the cart.
						new MyAlertDialog(context, serverUrl, "商品颜色选择",
								colors, new String[] { "color", "imageUrl" },
								new MyAlertDialog.ImageCallback() {
									@Override
									public void onDialogClick(String result, int which) {
										((TextView) productColor_lay
												.findViewById(R.id.attr_value))
												.setText(result);
										attrColor = result;
										try {
											productNum = colors.getJSONObject(which).getString("productNum");
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
					}
				});
			}

		}

		// The size row is added only when sizes has entries.
		if (sizes != null && sizes.length() > 0) {

			attrSize = TextUtils.isEmpty(attrSize)?"请选择":attrSize;

			final LinearLayout size_lay = createAttrLayout("商品大小：",attrSize);
			size_lay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new MyAlertDialog(context, globalApplication.serverUrl,
							"商品大小", sizes,
							new String[] { "size" },
							new MyAlertDialog.ImageCallback() {
								@Override
								public void onDialogClick(String result, int which) {
									((TextView) size_lay.findViewById(R.id.attr_value)).setText(result);
									attrSize = result;
									try {
										// The picked entry's sku becomes the cart id; if the entry
										// has no sku, getString throws and the previous attrSku is
										// kept.
										attrSku = sizes.getJSONObject(which).getString("sku");
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
				}
			});
		}

		try {
			appName = "商品搜索";
			// Everything here shares one try block, so the first missing key stops the remaining
			// texts from being set.
			webSiteNum = goods.getString("webSiteNum");
			// vancl products take detailNum and theme from productNum and productName; other sites
			// use innerId and the store and goods names, e.g. storeName A and goodsName Shirt give
			// theme "[A]Shirt".
			if ("vancl".equals(webSiteNum)) {
				detailNum = goods.optString("productNum");
				theme = "["+ goods.getString("webSiteName") + "]" + goods.getString("productName");
			} else {
				detailNum = String.valueOf(detailObj.getInt("innerId"));
				theme = "["+ goods.getString("storeName") + "]" + goods.getString("goodsName");
			}

			webSiteNameTV.setText("["+ goods.getString("webSiteName") + "]");
			productName.setText(goods.getString("productName"));
			priceInfo.setText(Html.fromHtml(goods.getString("priceInfo")));
			String brandStr = goods.getString("brand");
			// An empty brand hides both the brand row and its divider line.
			if (TextUtils.isEmpty(brandStr)) {
				findViewById(R.id.brand_lay).setVisibility(View.GONE);
				findViewById(R.id.brand_line).setVisibility(View.GONE);
			} else {
				brand.setText(goods.getString("brand"));
			}
			productBrief.setText(goods.getString("productBrief"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (images != null) {
			imagesGallery.setAdapter(new DetailImageAdapter(context, images, imagesGallery, ""));
		}

	}

	@Override
	protected void initShareInfo() {
		try {
			subject = theme;
			content = detailObj.getString("brief");
			webSiteNum = detailObj.getString("webSiteNum");
			webSiteName = detailObj.getString("webSiteName");
			webSiteUrl = detailObj.getString("webSiteUrl");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inflates one name/value row and appends it to the attribute container, so rows appear in
	 * call order, colour before size; callers later update the value through R.id.attr_value after
	 * a choice.
	 */
	private LinearLayout createAttrLayout(String attrName,String attrValue) {
		LinearLayout productColor_lay;
		productColor_lay = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.gwxd_goods_fanke_detail_attr_item, null);
		((TextView)(productColor_lay.findViewById(R.id.attr_name))).setText(attrName);
		((TextView)(productColor_lay.findViewById(R.id.attr_value))).setText(attrValue);
				
		attribute.addView(productColor_lay);
		return productColor_lay;
	}
}
