package com.mivorio.dev335074.app381999;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours from the theme that a theme attribute names, such as the toolbar's theme.
 */
public class ThemeAttrs {
    /** The style resource that the attribute names in the context's theme, or 0 if unset. */
    public static int getStyleAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int style) {
        return new ContextThemeWrapper(context, style);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0xffffffff);
    }

    /** The theme's tint of controls, or the fallback if it has none. */
    public static int getTintColor(Context themed, int fallback) {
        return getColor(themed, R.attr.colorControlNormal, fallback);
    }

    private static int getColor(Context themed, int attr, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
