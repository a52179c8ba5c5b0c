package com.mivorio.dev335074.app381999;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * A screen whose layout holds a RecyclerView (@id/recycler_view), filled by createAdapter() and
 * laid out from the getLayout* and getDecoration* values.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {
    private RecyclerView.Adapter adapter;

    protected abstract RecyclerView.Adapter createAdapter();

    /** Dp of space around each item, for decoration type 1; other types add none. */
    protected abstract float getDecorationSize();

    protected abstract int getDecorationType();

    public abstract ItemBindingUtils getItemBindingUtils();

    /** Style 0 is a grid; any other style is a plain list. */
    protected abstract int getLayoutStyle();

    /** The grid's spans, kept between getLayoutMinSpans() and the orientation's maximum. */
    protected abstract int getLayoutColumns();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    /** An item spans enough of the grid to be at least this many dp wide. */
    protected abstract float getLayoutMinSpanSize();

    /** Above 0, an item spans no more than this many dp. */
    protected abstract float getLayoutMaxSpanSize();

    /** Whether an item's span grows so that the items of a row share it evenly. */
    protected abstract boolean getLayoutMatchNaturalSpanSize();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(createLayoutManager());
        if (getDecorationType() == 1) {
            final int space = (int) (getDecorationSize() * getResources().getDisplayMetrics().density);
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                        RecyclerView.State state) {
                    outRect.set(space, space, space, space);
                }
            });
        }
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
    }

    /** Hands the cursor to the adapter and returns the one it held. */
    public Cursor swapCursor(Cursor cursor) {
        return ((RSSListAdapter<?>) adapter).swapCursor(cursor);
    }

    private RecyclerView.LayoutManager createLayoutManager() {
        if (getLayoutStyle() != 0) {
            return new LinearLayoutManager(this);
        }
        boolean landscape = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        int spans = Math.max(getLayoutMinSpans(), Math.min(getLayoutColumns(),
                landscape ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait()));
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float spanDp = metrics.widthPixels / metrics.density / spans;
        int itemSpans = (int) Math.ceil(getLayoutMinSpanSize() / spanDp);
        if (getLayoutMaxSpanSize() > 0) {
            itemSpans = Math.min(itemSpans, (int) (getLayoutMaxSpanSize() / spanDp));
        }
        itemSpans = Math.max(1, Math.min(spans, itemSpans));
        if (getLayoutMatchNaturalSpanSize()) {
            itemSpans = spans / (spans / itemSpans);
        }
        final int size = itemSpans;
        GridLayoutManager grid = new GridLayoutManager(this, spans);
        grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return size;
            }
        });
        return grid;
    }
}
