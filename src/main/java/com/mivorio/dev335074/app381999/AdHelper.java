package com.mivorio.dev335074.app381999;

import android.app.Activity;
import android.app.Application;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt here: it shows no ad, and the ad layouts stay
 * empty.
 */
public class AdHelper {
    public static void initialize(Application application) {
    }

    public static void loadAdWithPlacement(Activity activity, LinearLayout adLayout,
            AdConfig.AdPlacement placement, boolean suppressAdmob) {
    }

    public static void refreshAds() {
    }
}
