/*
 * Adds a check for whether horizontal scrolling in one direction can still move the content, based
 * on the view's horizontal scroll offset, range and extent.
 */
package com.mivorio.dev335074.app381999;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView {
    public ExtendedWebView(Context context) {
        super(context);
    }

    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public final boolean canScrollHorizontallyInDirection(int direction) {
        int offset = computeHorizontalScrollOffset();
        // The range is the distance that can be scrolled. For example, a range of 1000 and an
        // extent of 400 give 600, and zero means the content does not scroll sideways.
        int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        if (range == 0) {
            return false;
        }
        if (direction < 0) {
            return offset > 0;
        } else {
            // With range 600, an offset of 599 already counts as the end. A direction of zero
            // falls into this branch.
            return offset < range - 1;
        }
    }
}
