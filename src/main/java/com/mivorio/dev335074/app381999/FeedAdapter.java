/*
 * Binds rows of the cursor held by RSSListAdapter to rss_list_item views. Text goes through the
 * hosting MivorioRecyclerActivity's ItemBindingUtils, and the thumbnail goes through Glide,
 * cropped to THUMB_WIDTH and a height taken from the ratio. Taps on a row or on its share button
 * move the cursor to that row and hand it to the click or share listener.
 */
package com.mivorio.dev335074.app381999;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * The rows of a feed list: thumbnail (loaded with Glide at the given "width:height" ratio, when
 * media is shown), title, elapsed date and a share button.
 */
public class FeedAdapter extends RSSListAdapter<FeedAdapter.ViewHolder> {
    /** Pixel width that thumbnails are cropped to. */
    private static final int THUMB_WIDTH = 480;

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemShareListener shareListener;
    private final boolean showMedia;
    private final int thumbHeight;
    private final GradientDrawable placeholder = new GradientDrawable();

    public FeedAdapter(Context context, OnItemClickListener clickListener,
            OnItemShareListener shareListener, boolean showMedia, String thumbRatio) {
        this.context = context;
        this.clickListener = clickListener;
        this.shareListener = shareListener;
        this.showMedia = showMedia;
        String[] ratio = thumbRatio.split(":");
        // Example: "16:9" gives 480 × 9 / 16 = 270 px; thumbRatio must have the form width:height,
        // or the split and parse throw.
        thumbHeight = Math.round(THUMB_WIDTH * Float.parseFloat(ratio[1]) / Float.parseFloat(ratio[0]));
        // Holds the row's ratio until the thumbnail arrives.
        placeholder.setColor(ContextCompat.getColor(context, R.color.thumb_placeholder));
        // The placeholder takes the same 480 × thumbHeight size, so a row does not change height
        // when the image arrives.
        placeholder.setSize(THUMB_WIDTH, thumbHeight);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.rss_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The adapter shares one cursor, so each bind moves it to its own row before reading.
        cursor.moveToPosition(position);
        ((MivorioRecyclerActivity) context).getItemBindingUtils().bindText(holder.title, holder.date, cursor);
        String thumb = cursor.getString(cursor.getColumnIndexOrThrow("thumb"));
        // Rows with no thumb, or with media off, hide the image; Glide.clear cancels a load begun
        // for the view's previous row, so that image cannot land here.
        if (showMedia && thumb != null && !thumb.equals("")) {
            holder.thumb.setVisibility(View.VISIBLE);
            Glide.with(context).load(thumb).placeholder(placeholder).centerCrop()
                    .override(THUMB_WIDTH, thumbHeight).into(holder.thumb);
        } else {
            Glide.clear(holder.thumb);
            holder.thumb.setVisibility(View.GONE);
        }
    }

    public final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView thumb;
        final TextView title;
        final TextView date;

        ViewHolder(View view) {
            super(view);
            thumb = (ImageView) view.findViewById(R.id.thumb);
            title = (TextView) view.findViewById(R.id.title);
            date = (TextView) view.findViewById(R.id.date);
            view.setOnClickListener(this);
            view.findViewById(R.id.share).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position can be NO_POSITION while the list changes; such taps, and rows the
            // cursor cannot reach, are dropped.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION || !cursor.moveToPosition(position)) {
                return;
            }
            // The share button has its own id; any other tap on the row counts as an item click.
            if (view.getId() == R.id.share) {
                shareListener.onItemShare(cursor, position);
            } else {
                clickListener.onItemClick(cursor, position);
            }
        }
    }
}
