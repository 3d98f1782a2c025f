/*
 * Shows the cart items held in a CartVO list and lets the user tick items, edit quantities and
 * delete them. The list is shared with the caller: updateData replaces it, addData appends,
 * deleteData removes the item from the database through CartDao and from the list, and each calls
 * notifyDataSetChanged so the ListView rebinds. Listeners are attached once per inflated row and
 * find their item through a position tag that getView rebinds on every call. Images load
 * asynchronously and are applied by looking up the row's image view by tag in the outer ListView.
 */
package com.dalmelio.paipaikan.adapter.gwxd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelio.paipaikan.adapter.AsyncImageLoader;
import com.dalmelio.paipaikan.dao.CartDao;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.util.DateUtil;
import com.dalmelio.paipaikan.vo.CartVO;

import java.util.ArrayList;

/**
 * 自定义的购物车的购物车列表的Adapter(购物车模块)
 * 
 * 
 */
public class CartAdapter extends BaseAdapter {

	private Context context;// 当前上下文
	/**
	 * May be null until addData creates it; getCount and getItem treat null as empty.
	 */
	private ArrayList<CartVO> carts;// 从购物车取得的商品列表
	private CartDao cartDao;// 数据库购物车访问对象
	private AsyncImageLoader asyncImageLoader;// 异步图片加载对象
	/**
	 * Starts false, so rows show read-only counts until updateEditable(true) is called.
	 */
	private boolean editable = false;// 商品列表可编辑控制
	/**
	 * Searched by tag when an image finishes loading, so a bitmap reaches only a row that still
	 * carries that image tag.
	 */
	private ListView listView;// 外部listView控件

	/**
	 * 获取一个购物车列表数据Adapter对象
	 * 
	 * @param context
	 *            当前上下文
	 * @param carts
	 *            购物车商品列表
	 * @param cartDao
	 *            数据库购物车访问对象
	 * @param listView
	 *            外部listView控件
	 */
	public CartAdapter(Context context, ArrayList<CartVO> carts, CartDao cartDao, ListView listView) {
		this.context = context;
		this.carts = carts;
		this.cartDao = cartDao;
		this.listView = listView;
		this.asyncImageLoader = new AsyncImageLoader(context);
	}

	/**
	 * 对购物车列表进行数据刷新
	 * 
	 * @param carts
	 */
	public void updateData(ArrayList<CartVO> carts) {
		// The reference is kept as is, so later edits by the caller and by this adapter's
		// listeners act on the same list.
		this.carts = carts;
		this.notifyDataSetChanged();
	}

	/**
	 * 向购物车列表添加数据
	 * 
	 * @param cartVO
	 */
	public void addData(CartVO cartVO) {
		// Creates the list on first use so an adapter built with null can still receive items.
		if (carts == null) {
			carts = new ArrayList<CartVO>();
		}
		carts.add(cartVO);
		this.notifyDataSetChanged();
	}

	/**
	 * 从购物车列表删除数据
	 * 
	 * @param index
	 *            对购物车列表数据编号，用以定位
	 */
	public void deleteData(int index) {
		// The database row goes first, by the item's inner id, then the list entry; only emptiness
		// is checked, so index must be in range.
		if (carts != null && carts.size() > 0) {
			cartDao.deleteCart(carts.get(index).getInnerId());
			carts.remove(index);
		}
		this.notifyDataSetChanged();
	}

	/**
	 * 购物车列表控制,对购物车中的商品控制：是否可删除和修改数量，还是直接只显示和勾选
	 * 
	 * @param editable
	 */
	public void updateEditable(boolean editable) {
		this.editable = editable;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return carts != null ? carts.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Null for a null or empty list; otherwise position must be in range.
		return carts != null && carts.size() > 0 ? carts.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids shift after a deletion.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Listeners are built only here, once per inflated row; they cannot capture position and
		// read it from the tags set further down on every bind.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.gwxd_cart_item, null);
			final CartHolder cartHolder = new CartHolder();
			cartHolder.isPurchase = (CheckBox) convertView.findViewById(R.id.isPurchase);
			cartHolder.goodsName = (TextView) convertView.findViewById(R.id.goodsName);
			cartHolder.description = (TextView) convertView.findViewById(R.id.description);
			cartHolder.goodsPrice = (TextView) convertView.findViewById(R.id.goodsPrice);
			cartHolder.goodsCount = (EditText) convertView.findViewById(R.id.goodsCount);
			cartHolder.goodsCountTV = (TextView) convertView.findViewById(R.id.goodsCountTV);
			cartHolder.total = (TextView) convertView.findViewById(R.id.total);
			cartHolder.delete_cart_btn = (Button) convertView.findViewById(R.id.delete_cart_btn);
			cartHolder.goodsImage = (ImageView) convertView.findViewById(R.id.goodsImage);
			cartHolder.goodsCount.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// A quantity is committed only when the field loses focus; p is the position
					// tagged on the field at its latest bind.
					if (!hasFocus) {
						int p = (Integer) v.getTag();
						int goodsCount;
						try {
							goodsCount = Integer.valueOf(((EditText) v).getText().toString());
						} catch (NumberFormatException e) {
							// Empty or non-numeric text is ignored, leaving the stored count
							// unchanged until the next rebind shows it again.
							return;
						}
						// Writes only when the count changed, and the in-memory item takes the new
						// count only after CartDao reports success; no notifyDataSetChanged
						// follows, so the line total refreshes on the next rebind.
						if (carts.get(p).getGoodsCount() != goodsCount) {
							if (!cartDao.updateGoodsCount(carts.get(p).getInnerId(), goodsCount)) {
								Toast.makeText(context, "修改失败!", Toast.LENGTH_LONG).show();
							}else{
								if (carts != null && carts.size()>0) {
									carts.get(p).setGoodsCount(goodsCount);
								}
							}
						}
					}
				}
			});
			cartHolder.delete_cart_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// Deletion needs confirmation; the position is read from the button tag when
					// the user confirms, then deleteData removes the item.
					Dialog dialog = new AlertDialog.Builder(context).setTitle("提示").setMessage("你确实要删除此商品吗？")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int whichButton) {
									deleteData((Integer) v.getTag());
									dialog.dismiss();
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create();
					dialog.show();
				}
			});
			cartHolder.isPurchase.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// 行视图会被复用，位置取自当前绑定的标签
					CartVO cartVO = carts.get((Integer) buttonView.getTag());
					// Only the in-memory item changes; the purchase flag is not written through
					// CartDao here.
					if (isChecked) {
						cartVO.setPurchase(true);
					} else {
						cartVO.setPurchase(false);
					}
				}
			});
			// Storing the holder as the row tag lets recycled rows skip the lookups and listener
			// setup.
			convertView.setTag(cartHolder);
		}
		CartHolder cartHolder = (CartHolder) convertView.getTag();
		// These tags must be refreshed on every bind, or a reused row's listeners would act on the
		// position it showed before.
		cartHolder.goodsCount.setTag(position);
		cartHolder.delete_cart_btn.setTag(position);
		cartHolder.isPurchase.setTag(position);
		// Edit mode shows the EditText and delete button; view mode shows only the TextView copy
		// of the count.
		if (editable) {
			cartHolder.delete_cart_btn.setVisibility(View.VISIBLE);
			cartHolder.goodsCount.setVisibility(View.VISIBLE);
			cartHolder.goodsCountTV.setVisibility(View.GONE);
		} else {
			cartHolder.delete_cart_btn.setVisibility(View.GONE);
			cartHolder.goodsCount.setVisibility(View.GONE);
			cartHolder.goodsCountTV.setVisibility(View.VISIBLE);
		}
		CartVO cartVO = carts.get(position);
		 // Runs after the checkbox tag is updated, so a change event it fires writes to the item
		 // at this position.
		 cartHolder.isPurchase.setChecked(cartVO.isPurchase());
		cartHolder.goodsName.setText("[" + cartVO.getWebSiteName() + "]" + cartVO.getGoodsName());
		// The description is a comma-separated list of key=value pairs and only the values are
		// shown: "color=red,size=L" becomes "red,L", and a piece without exactly one '=' is
		// dropped.
		String desc = cartVO.getDescription();
		if (!TextUtils.isEmpty(desc)) {
			cartHolder.description.setVisibility(View.VISIBLE);
			StringBuilder sb = new StringBuilder("");
			String[] descitems = desc.split(",");
			for (String s : descitems) {
				String[] str = s.split("=");
				if (str.length == 2) {
					sb.append(str[1]).append(",");
				}
			}
			if (sb.length() > 0) {
				sb.deleteCharAt(sb.length() - 1);
			}
			cartHolder.description.setText(sb.toString());
		} else {
			cartHolder.description.setVisibility(View.GONE);
		}
		cartHolder.goodsPrice.setText("￥" + String.valueOf(cartVO.getGoodsPrice()));
		cartHolder.goodsCount.setText(String.valueOf(cartVO.getGoodsCount()));
		cartHolder.goodsCountTV.setText(String.valueOf(cartVO.getGoodsCount()));
		// The line total is count times price passed through DateUtil.getValueOfDouble before
		// display; count 3 and price 19.9 give about 59.7 before that call.
		cartHolder.total.setText("￥" + String.valueOf(DateUtil.getValueOfDouble(cartVO.getGoodsCount() * cartVO.getGoodsPrice())));
		String imageUrl = cartVO.getImageUrl();
		if (TextUtils.isEmpty(imageUrl)) {
			// Clearing the tag keeps a still-pending load from an earlier position from finding
			// this recycled view.
			cartHolder.goodsImage.setTag(null);
			cartHolder.goodsImage.setImageResource(R.drawable.logo_no_image);
		} else {
			// The tag holds the position, such as "image5"; a row rebound to another position gets
			// a new tag, so a late bitmap for position 5 no longer finds it.
			final String imageTag = "image" + position;
			cartHolder.goodsImage.setTag(imageTag);

			Bitmap cachedImage = asyncImageLoader.loadBitmap(imageUrl, imageTag, new AsyncImageLoader.ImageCallback() {

				public void imageLoaded(Bitmap imageBitmap, String imageTag) {
					ImageView imageViewByTag = (ImageView) listView.findViewWithTag(imageTag);
					if (imageViewByTag != null) {
						imageViewByTag.setImageBitmap(imageBitmap);
					}
				}
			});
			// Null means no bitmap is ready yet; the placeholder stays until the callback sets the
			// image.
			if (cachedImage == null) {
				cartHolder.goodsImage.setImageResource(R.drawable.default_image);
			} else {
				cartHolder.goodsImage.setImageBitmap(cachedImage);
			}
		}
		return convertView;
	}

	/**
	 * 自定义的购物车的购物车列表的Holder子类
	 * 
	 * 
	 */
	private class CartHolder {
		public CheckBox isPurchase;// 商品是否勾选
		public ImageView goodsImage;// 商品图片
		public TextView goodsName;// 商品名称
		public TextView description;// 商品描述
		public TextView goodsPrice;// 商品价格
		public EditText goodsCount;// 商品对象的数量
		public TextView goodsCountTV;// 商品对象的数量
		public TextView total;// 商品总价
		public Button delete_cart_btn;// 商品删除按钮
	}
}
