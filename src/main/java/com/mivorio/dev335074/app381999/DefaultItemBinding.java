package com.mivorio.dev335074.app381999;

import android.database.Cursor;
import android.widget.TextView;

import java.util.Date;

/**
 * The item's title, and its pubdate as time elapsed until now ("" without a readable date).
 */
public class DefaultItemBinding implements ItemBindingUtils {
    @Override
    public void bindText(TextView title, TextView date, Cursor cursor) {
        title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        Date pubDate = DateUtils.parseDate(cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
        date.setText(pubDate == null ? "" : DateUtils.formatElapsed(pubDate, new Date()));
    }
}
