package com.mivorio.dev335074.app381999;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * A RecyclerView adapter over the rows of a feed's item cursor.
 */
public abstract class RSSListAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public interface OnItemClickListener {
        /** The cursor stands on the clicked row. */
        void onItemClick(Cursor cursor, int position);
    }

    public interface OnItemShareListener {
        /** The cursor stands on the row to share. */
        void onItemShare(Cursor cursor, int position);
    }

    protected Cursor cursor;

    /** The loader owns the cursors: the old one is returned, not closed. */
    public Cursor swapCursor(Cursor newCursor) {
        Cursor old = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        return old;
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }
}
