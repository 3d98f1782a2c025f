/*
 * Binds each person JSON object to a reused row with a photo, name, nationality and birthday.
 * getView reads the four fields into locals preset to empty strings, then fills the cached views
 * outside the try. Any field not reached before a read fails therefore shows as empty. The photo
 * goes through an AsyncImageLoader whose callback finds its target by tag in the ListView kept
 * from the constructor, so bitmaps for rows recycled to another position are dropped.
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

public class PeopleAdapter extends BaseJsonAdapter {

	private AsyncImageLoader asyncImageLoader;
	/**
	 * Searched by tag in the load callback, so a finished photo is drawn only into a row still
	 * showing the position that asked for it.
	 */
	private ListView listView;

	public PeopleAdapter(Context context, JSONArray data, ListView listView) {
		super(context, data);
		asyncImageLoader = new AsyncImageLoader(context);
		this.listView = listView;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		PeopleAdapter.ImageHolder imageHolder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.ysyl_people_list_item, null);

			imageHolder = new PeopleAdapter.ImageHolder();

			imageHolder.imageView = (ImageView) convertView
					.findViewById(R.id.image);
			imageHolder.textView = (TextView) convertView
					.findViewById(R.id.item_title);
			imageHolder.nationality = (TextView) convertView
					.findViewById(R.id.nationality);
			imageHolder.birthday = (TextView) convertView
					.findViewById(R.id.birthday);

			convertView.setTag(imageHolder);

		} else {
			imageHolder = (PeopleAdapter.ImageHolder) convertView.getTag();
		}

		// These defaults remain for any field not reached when a read throws; a failure before
		// imagePath is read leaves the no-image logo.
		String imageUrl = "";
		String itemTitle = "";
		String nationality = "";
		String birthday = "";

		try {
			JSONObject jobj = data.getJSONObject(position);
			itemTitle = jobj.getString("name");
			imageUrl = jobj.getString("imagePath");
			nationality = jobj.getString("nationality");
			birthday = jobj.getString("birthday");
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (imageUrl == null || imageUrl.equals("")) {
			// Dropping the tag stops a late callback for this row's earlier position from drawing
			// into it.
			imageHolder.imageView.setTag(null);
			imageHolder.imageView.setImageResource(R.drawable.logo_no_image);
		} else {
			imageUrl = FunctionUtil.getImageUrl(context,
					globalApplication.serverUrl, imageUrl);

			// Position 3 gives tag image3, tying the pending load to this row; reusing the row for
			// another position changes the tag, and the callback then finds no view.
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
			// No bitmap is ready yet, so the default image shows until imageLoaded replaces it.
			if (cachedImage == null) {
				imageHolder.imageView.setImageResource(R.drawable.default_image);
			} else {
				imageHolder.imageView.setImageBitmap(cachedImage);
			}
		}

		imageHolder.textView.setText(itemTitle);
		imageHolder.nationality.setText(nationality);
		imageHolder.birthday.setText(birthday);

		return convertView;
	}

	private class ImageHolder {
		public ImageView imageView;
		public TextView textView;
		public TextView nationality;
		public TextView birthday;
	}

}
