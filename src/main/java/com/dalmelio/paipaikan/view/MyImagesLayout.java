/*
 * Lays out a list of JSON image items as a wall of vertical columns inside the LinearLayout it is
 * given. addData only appends items to dataJarr, and show turns the items not yet drawn into
 * inflated views. clearData resets the list and bumps a generation counter, but the old views are
 * removed only on the next show call. Each image is fetched through AsyncImageLoader under a tag
 * that contains the generation and position. The loaded image is scaled to the column width, and
 * the first three positions are stretched vertically by fixed factors.
 */
package com.dalmelio.paipaikan.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmelio.paipaikan.adapter.AsyncImageLoader;
import com.dalmelio.paipaikan.page.GlobalApplication;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.util.ComUtil;
import com.dalmelio.paipaikan.util.FunctionUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyImagesLayout {
	private Context context;
	protected GlobalApplication globalApplication;
	private int cols = 3;
	/**
	 * This default is in dp and the first two constructors convert it to pixels; the third
	 * constructor uses its rootWidth argument as given, without conversion.
	 */
	private int rootWidth = 300;
	private int horizontalSpace = 6;
	private int verticalSpace = 6;
	private int colsWidth;
	private LinearLayout rootLayout;
	private LinearLayout[] colsLayout = null;
	/**
	 * Set by clearData so that the next show call empties the columns before drawing.
	 */
	private boolean isClear = false;// 清空数据标志
	private OnItemClickListener onItemClickListener;
	private JSONArray dataJarr;
	/**
	 * Number of dataJarr items already turned into views; show starts from this index, so repeated
	 * calls add only new items.
	 */
	private int childViewCount = 0;
	/**
	 * Incremented on every clear and built into the image view tags, so image loads started before
	 * a clear find no matching view afterwards.
	 */
	private int loadGeneration = 0;
	private AsyncImageLoader asyncImageLoader;

	public MyImagesLayout(Context context, LinearLayout view) {
		this.rootLayout = view;
		this.context = context;
		this.globalApplication = (GlobalApplication) context.getApplicationContext();
		rootWidth = ComUtil.convertDip2Px(context, rootWidth);
		init();
	}

	public MyImagesLayout(Context context, LinearLayout view, int cols) {
		this.rootLayout = view;
		this.context = context;
		this.globalApplication = (GlobalApplication) context.getApplicationContext();
		rootWidth = ComUtil.convertDip2Px(context, rootWidth);
		this.cols = cols;
		init();
	}

	public MyImagesLayout(Context context, LinearLayout view, int cols, int rootWidth, int horizontalSpace, int verticalSpace) {
		this.rootLayout = view;
		this.context = context;
		this.globalApplication = (GlobalApplication) context.getApplicationContext();
		this.cols = cols;
		this.rootWidth = rootWidth;
		this.horizontalSpace = horizontalSpace;
		this.verticalSpace = verticalSpace;
		init();
	}

	private void init() {
		asyncImageLoader = new AsyncImageLoader(context);
		// Uses integer division: rootWidth 600 with 3 columns gives colsWidth 200, and so does
		// 601. Every column after the first also gets horizontalSpace as a left margin, so three
		// columns span 3 × 200 + 2 × 6 = 612 pixels.
		colsWidth = rootWidth / cols;
		colsLayout = new LinearLayout[cols];
		for (int i = 0; i < cols; i++) {
			colsLayout[i] = createColLayout();
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(colsWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
			if (cols > 1 && i > 0) {
				layoutParams.leftMargin = horizontalSpace;
			}
			colsLayout[i].setLayoutParams(layoutParams);
			rootLayout.addView(colsLayout[i]);
		}
	}

	public void addData(JSONArray jarr) {
		try {
			// Null or empty input is ignored; new items are only appended here and are not drawn
			// until show is called.
			if (jarr == null || jarr.length() == 0) {
				return;
			}
			if (dataJarr == null) {
				this.dataJarr = new JSONArray();
			}
			int count = jarr.length();
			for (int i = 0; i < count; i++) {
				this.dataJarr.put(jarr.getJSONObject(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void clearData() {
		dataJarr = new JSONArray();
		childViewCount = 0;
		loadGeneration++;
		isClear = true;
	}

	public void show() {
		try {
			if (isClear) {
				isClear = false;
				for (int i = 0; i < colsLayout.length; i++) {
					colsLayout[i].removeAllViews();
				}
			}
			int count = dataJarr.length();
			// Placement starts at the shortest column and then cycles through the columns in
			// order, not by height: with 3 columns, column 1 shortest and five new items, they go
			// to columns 1, 2, 0, 1, 2.
			int j = getShortRow();
			for (int i = childViewCount; i < count; i++) {
				colsLayout[j].addView(getImageByUrl(dataJarr.getJSONObject(i), i));
				j++;
				if (j >= cols) {
					j = 0;
				}
			}
			childViewCount = count;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 获取当前动态列表最短列的索引
	private int getShortRow() {
		int res = 0;
		int i = 0;
		// Heights are 0 before the first layout pass, and ties keep the lower index, so a fresh
		// layout starts at column 0.
		int tempLen = colsLayout[0].getHeight();
		for (i = 1; i < colsLayout.length; i++) {
			int len = colsLayout[i].getHeight();
			if (len < tempLen) {
				res = i;
				tempLen = len;
			}
		}
		return res;
	}

	private View getImageByUrl(JSONObject jobj, final int index) throws JSONException {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// index is the position in the whole data list, so every item after the first cols items
		// gets the vertical gap, whatever column it lands in.
		if (index >= cols) {
			layoutParams.topMargin = verticalSpace;
		}
		View item = LayoutInflater.from(context).inflate(R.layout.common_spss_imgs_item, null);
		final ImageView imageView = (ImageView) item.findViewById(R.id.image_IV);
		TextView textView = (TextView) item.findViewById(R.id.item_tv);
		item.setLayoutParams(layoutParams);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onItemClickListener != null) {
					// The listener receives the image view and the data index, not the clicked
					// item view.
					onItemClickListener.OnItemClick(imageView, index);
				}
			}
		});

		String descHeader = "";
		if (jobj.has("descHeader")) {
			descHeader = jobj.getString("descHeader");
		}
		if (TextUtils.isEmpty(descHeader)) {
			textView.setVisibility(View.GONE);
		} else {
			textView.setVisibility(View.VISIBLE);
			textView.setText(descHeader);
		}
		initImage(index, imageView, jobj, "");
		return item;
	}

	/**
	 * 创建每一列LinearLayout
	 * 
	 * @return
	 */
	private LinearLayout createColLayout() {
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		return linearLayout;
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	public interface OnItemClickListener {
		public void OnItemClick(View v, int position);
	}

	protected void initImage(final int position, ImageView imageView, JSONObject jobj, String pathkey) throws JSONException {
		if (TextUtils.isEmpty(pathkey)) {
			pathkey = "imageUrl";
		}
		if (jobj.has(pathkey) && !jobj.isNull(pathkey)) {
			String imageUrl = jobj.getString(pathkey);
			// The tag combines generation and position, for example image_2_5 for item 5 after two
			// clears, and marks which view an asynchronous result belongs to.
			String imageTag = "image_" + loadGeneration + "_" + position;
			imageView.setTag(imageTag);
			imageUrl = FunctionUtil.getImageUrl(context, globalApplication.serverUrl, imageUrl);
			Bitmap bitmap = null;
			try {
				bitmap = asyncImageLoader.loadBitmap(imageUrl, imageTag, new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Bitmap imageBitmap, String imageTag) {
						// The view is looked up again by tag under rootLayout rather than
						// captured, so a load that finishes after clearData and a redraw finds no
						// view and is dropped.
						ImageView imageViewByTag = (ImageView) rootLayout.findViewWithTag(imageTag);
						if (imageViewByTag != null && imageBitmap != null) {
							// The image is scaled to the column width with its aspect ratio kept,
							// then positions 0, 1 and 2 are stretched in height by 1.1, 1.4 and
							// 1.3. A 400 × 300 bitmap with colsWidth 200 becomes 200 × 150, and at
							// position 1 becomes 200 × 210.
							Bitmap bitmap = createBitmap(imageBitmap, colsWidth, -1);
							if (position == 0) {
								bitmap = createBitmap(bitmap, colsWidth, (int) (bitmap.getHeight() * 1.1));
							}
							if (position == 1) {
								bitmap = createBitmap(bitmap, colsWidth, (int) (bitmap.getHeight() * 1.4));
							}
							if (position == 2) {
								bitmap = createBitmap(bitmap, colsWidth, (int) (bitmap.getHeight() * 1.3));
							}
							imageViewByTag.setImageBitmap(bitmap);
						} else if (imageViewByTag != null) {
							imageBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_no_image);
							Bitmap bitmap = createBitmap(imageBitmap, colsWidth, -1);
							imageViewByTag.setImageBitmap(bitmap);
						}
					}
				});
				// A null return leaves the default image, scaled to the column width, in place
				// until the callback sets the real bitmap.
				if (bitmap == null) {
					bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_image);
					bitmap = createBitmap(bitmap, colsWidth, -1);
				} else {
					bitmap = createBitmap(bitmap, colsWidth, -1);
					if (position == 0) {
						bitmap = createBitmap(bitmap, colsWidth, (int) (bitmap.getHeight() * 1.1));
					}
					if (position == 1) {
						bitmap = createBitmap(bitmap, colsWidth, (int) (bitmap.getHeight() * 1.4));
					}
					if (position == 2) {
						bitmap = createBitmap(bitmap, colsWidth, (int) (bitmap.getHeight() * 1.3));
					}
				}
				imageView.setImageBitmap(bitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			imageView.setImageResource(R.drawable.logo_no_image);
		}
	}

	public JSONArray getData() {
		return dataJarr;
	}

	private Bitmap createBitmap(Bitmap bitmap, int newWidth, int newHeight) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// A non-positive size means that side keeps its proportion to the other side; when both
		// are non-positive the bitmap is returned unchanged.
		if (newWidth <= 0 && newHeight <= 0) {
			return bitmap;
		}
		// calculate the scale
		float scaleWidth = 1f;
		float scaleHeight = 1f;
		if (newWidth <= 0 && newHeight > 0) {
			scaleHeight = ((float) newHeight) / h;
			scaleWidth = scaleHeight;
		} else if (newWidth > 0 && newHeight <= 0) {
			scaleWidth = ((float) newWidth) / w;
			scaleHeight = scaleWidth;
		} else {
			scaleWidth = ((float) newWidth) / w;
			scaleHeight = ((float) newHeight) / h;
		}
		// create a matrix for the manipulation
		Matrix matrix = new Matrix();
		// resize the bitmap
		matrix.postScale(scaleWidth, scaleHeight);
		// recreate the new Bitmap
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
		return resizedBitmap;
	}
}
