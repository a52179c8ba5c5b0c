package com.mivorio.dev335074.app381999;

import android.widget.Toast;

final class Radio167156$18 implements Runnable {
    final Radio167156 this$0;

    Radio167156$18(Radio167156 radio167156) {
        this.this$0 = radio167156;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Removes dialog 3 first. The 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
