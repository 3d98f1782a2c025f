/*
 * Binds contact entries to name-and-number rows, each entry a String array with the name at index
 * 0 and the phone number at index 1. The first row can be marked with a tag image. The list can be
 * swapped with update, which also refreshes the rows.
 */
package com.dalmelio.paipaikan.adapter.tool;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.util.LinkManUtil;

import java.util.ArrayList;

public class CallPhoneAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<String[]> data;
    /**
     * Set only by the three-argument constructor; when true, row 0 shows tag_img.
     */
    private boolean bShowTagImg = false;

    public CallPhoneAdapter(Context context, ArrayList<String[]> data) {
        this.context = context;
        this.data = data;
    }

    public CallPhoneAdapter(Context context, ArrayList<String[]> data, boolean bShowTagImg) {
        this.context = context;
        this.data = data;
        this.bShowTagImg = bShowTagImg;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewCache viewCache = null;
        if (convertView == null) {
            viewCache = new ViewCache();
            convertView = LayoutInflater.from(context).inflate(R.layout.util_tool_callphone_list_item, null);
            viewCache.name = (TextView) convertView.findViewById(R.id.name);
            viewCache.phone = (TextView) convertView.findViewById(R.id.phone);
            viewCache.tag_img = (ImageView) convertView.findViewById(R.id.tag_img);
            convertView.setTag(viewCache);
        } else {
            viewCache = (ViewCache) convertView.getTag();
        }

        String[] item = data.get(position);
        // Only the text before the last underscore, where the contact id starts, is shown:
        // "Li_Ming_2" shows "Li_Ming", and "_x" shows an empty name.
        viewCache.name.setText(item[0].contains("_") ? LinkManUtil.getLinkmanName(item[0]) : item[0]);
        viewCache.phone.setText(item[1]);
        // Both branches are needed because a recycled view that once showed row 0 would otherwise
        // keep the image visible on another row.
        if (bShowTagImg && position == 0) {
            viewCache.tag_img.setVisibility(View.VISIBLE);
        } else {
            viewCache.tag_img.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Replaces the held list with the given one and calls notifyDataSetChanged so the rows rebind;
     * with null, getCount returns 0.
     */
    public void update(ArrayList<String[]> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Returns the same list object the adapter reads, not a copy.
     */
    public ArrayList<String[]> getData() {
        return data;
    }

    private class ViewCache {
        public TextView name;
        public TextView phone;
        public ImageView tag_img;
    }

}
