package com.dalmelio.paipaikan.adapter.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Offers keyword suggestions from the history table for one appNum, optionally limited to one
 * city.
 */
public class KeywordAdapter extends CursorAdapter {
    private SQLiteDatabase sqlite;
    private String appNum;
	private String cityName;
	
    public KeywordAdapter(Context context, Cursor c, SQLiteDatabase sqlite, String appNum, String cityName) {
        super(context, c);
        this.sqlite = sqlite;
        this.appNum = appNum;
		this.cityName = cityName;
    }

    /**
     * Column 1 is the keyword. Column 0 is innerId, aliased as _id.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view).setText(cursor.getString(1));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final TextView view = (TextView) inflater.inflate(
            android.R.layout.simple_dropdown_item_1line, parent, false);
        return view;
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        return cursor.getString(1);
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        if (constraint != null) {
            Cursor cursor = null;
            try {
                ArrayList<String> args = new ArrayList<String>();
                // CursorAdapter requires a column named _id, which is why innerId is aliased.
                String sql = "select innerId as _id,keyword from history where appNum = ?";
                args.add(appNum);
				// The city filter is added only when cityName is non-null and non-empty.
				if(cityName != null && !"".equals(cityName)) {
					sql += " and cityName = ?";
					args.add(cityName);
				}
				sql += " and keyword like ?";
				// Prefix match on the trimmed input. Values are bound as arguments, not
				// concatenated into the SQL.
				args.add(constraint.toString().trim() + "%");
                cursor = sqlite.rawQuery(sql, args.toArray(new String[0]));
            } catch (Exception e) {
                e.printStackTrace();
            }

            return cursor;
        }

        // A null constraint yields no cursor.
        return null;
    }
}
