package com.mivorio.dev335074.app381999;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

import java.util.Arrays;

/**
 * Intents and titles that screens hand to each other.
 */
public final class ActivityIntents {
    private ActivityIntents() {
    }

    /** The screen's place among the screens that the home screen lists, or -1. */
    public static int getFeedType(Activity activity) {
        return Arrays.asList(activity.getResources().getStringArray(R.array.home_screen_classes))
                .indexOf(activity.getClass().getName());
    }

    /** The home screen's title of that screen; the activity's own title for -1. */
    public static String getFeedListTitle(Activity activity, int feedType) {
        if (feedType < 0) {
            return String.valueOf(activity.getTitle());
        }
        return activity.getResources().getStringArray(R.array.home_screen_titles)[feedType];
    }

    /** Goes back to the running instance of the target screen rather than opening another. */
    public static Intent createUpIntent(Activity activity, Class<?> target) {
        return new Intent(activity, target)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /** The app's primary colour, the colour a screen uses when it has none of its own. */
    public static int getDefaultColor(Context context) {
        return ContextCompat.getColor(context, R.color.primary);
    }

    /** The app's name as the launcher shows it. */
    public static String getAppName(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
