package com.mivorio.dev335074.app381999;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class BrowserLauncher {
    private BrowserLauncher() {
    }

    /** Opens the URL in the external browser; throws ActivityNotFoundException without one. */
    public static void openUrl(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
