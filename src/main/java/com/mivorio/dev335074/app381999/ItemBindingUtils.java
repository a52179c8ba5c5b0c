package com.mivorio.dev335074.app381999;

import android.database.Cursor;
import android.widget.TextView;

/**
 * Fills the text of a feed list row from the cursor's current row.
 */
public interface ItemBindingUtils {
    void bindText(TextView title, TextView date, Cursor cursor);
}
