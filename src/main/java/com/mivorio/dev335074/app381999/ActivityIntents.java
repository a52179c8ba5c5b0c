package com.mivorio.dev335074.app381999;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public class ActivityIntents {

    /** The app's primary colour, the colour a screen uses when it has none of its own. */
    public static int getDefaultColor(Context context) {
        return ContextCompat.getColor(context, R.color.primary);
    }

    /** The app's name as the launcher shows it. */
    public static String getAppName(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
