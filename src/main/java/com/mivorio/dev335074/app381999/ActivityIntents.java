package com.mivorio.dev335074.app381999;

import android.app.Activity;
import android.content.Intent;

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
}
