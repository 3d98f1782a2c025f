/*
 * Binds each movie JSON object from the adapter's array to a reused list row showing poster, name,
 * director, screening date and starring. getView inflates a row once and keeps its child views in
 * an ImageHolder stored as the row's tag, fills the texts from the object, and fetches the poster
 * through an AsyncImageLoader. A poster that arrives later is matched back to its row through the
 * ImageView's tag, looked up in the ListView given to the constructor. Row backgrounds alternate
 * by position parity.
 */
package com.dalmelio.paipaikan.adapter.ysyl;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmelio.paipaikan.adapter.AsyncImageLoader;
import com.dalmelio.paipaikan.adapter.BaseJsonAdapter;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.util.FunctionUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class MovieAdapter extends BaseJsonAdapter {

	private AsyncImageLoader asyncImageLoader;
	/**
	 * Searched by tag when an image finishes loading, so a bitmap lands only on a row still bound
	 * to the position it was requested for.
	 */
	private ListView listView;

	public MovieAdapter(Context context, JSONArray data, ListView listView) {
		super(context, data);
		asyncImageLoader = new AsyncImageLoader(context);
		this.listView = listView;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ImageHolder imageHolder = null;
		// Child views are looked up only when a row is first inflated; a recycled row reuses the
		// holder stored in its tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.ysyl_movie_list_item, null);

			imageHolder = new ImageHolder();

			imageHolder.imageView = (ImageView) convertView
					.findViewById(R.id.movieImage);
			imageHolder.moveName = (TextView) convertView
					.findViewById(R.id.moveName);
			imageHolder.director = (TextView) convertView
					.findViewById(R.id.director);
			imageHolder.screeningDate = (TextView) convertView
					.findViewById(R.id.screeningDate);
			imageHolder.starring = (TextView) convertView
					.findViewById(R.id.starring);

			convertView.setTag(imageHolder);

		} else {
			imageHolder = (ImageHolder) convertView.getTag();
		}

		try {
			// getString throws when a key is absent, which jumps to the catch and leaves the rest
			// of this row's fields as they were.
			JSONObject jobj = data.getJSONObject(position);

			imageHolder.moveName.setText(jobj.getString("name"));

			String imageUrl = jobj.getString("imagePath");

			if (imageUrl == null || imageUrl.equals("")) {
				// Clearing the tag keeps a pending load for this row's previous position from
				// finding this view.
				imageHolder.imageView.setTag(null);
				imageHolder.imageView.setImageResource(R.drawable.logo_no_image);
			} else {
				imageUrl = FunctionUtil.getImageUrl(context,
						globalApplication.serverUrl, imageUrl);

				// For position 7 the tag is image7; if the row is recycled before that load ends,
				// its tag changes and the callback's lookup misses it.
				String imageTag = "image" + position;
				imageHolder.imageView.setTag(imageTag);
				Bitmap cachedImage = asyncImageLoader.loadBitmap(imageUrl,
						imageTag, new AsyncImageLoader.ImageCallback() {
							public void imageLoaded(Bitmap imageBitmap,
									String imageTag) {
								ImageView imageViewByTag = (ImageView) listView
										.findViewWithTag(imageTag);
								if (imageViewByTag != null) {
									imageViewByTag.setImageBitmap(imageBitmap);
								}
							}
						});
				// A null return means no bitmap is ready yet, so a placeholder shows until
				// imageLoaded replaces it.
				if (cachedImage == null) {
					imageHolder.imageView
							.setImageResource(R.drawable.default_image);
				} else {
					imageHolder.imageView.setImageBitmap(cachedImage);
				}
			}

			imageHolder.director.setText(jobj.getString("director"));

			imageHolder.screeningDate.setText(jobj.getString("screeningDate"));

			imageHolder.starring.setText(jobj.getString("starring"));

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Set on every call because a recycled row keeps its last background; positions 0, 2 and 4
		// get list_even, positions 1, 3 and 5 get list_odd.
		if (position % 2 == 0) {
			convertView.setBackgroundResource(R.drawable.list_even);
		} else {
			convertView.setBackgroundResource(R.drawable.list_odd);
		}

		return convertView;
	}

	private class ImageHolder {
		public ImageView imageView;
		public TextView moveName;
		public TextView director;
		public TextView screeningDate;
		public TextView starring;
	}

}
