package com.mivorio.dev335074.app381999;

import android.app.Activity;
import android.content.Intent;

public final class IntentLauncher {
    private IntentLauncher() {
    }

    /** Throws ActivityNotFoundException when nothing handles the intent. */
    public static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
