/*
 * Runnable for the radio screen that removes the getting-track-info dialog and then shows a long
 * toast saying the track info could not be fetched.
 */
package com.mivorio.dev335074.app381999;

import android.widget.Toast;

final class Radio167156_TrackInfoFailureNotice implements Runnable {
    final Radio167156 radio;

    Radio167156_TrackInfoFailureNotice(Radio167156 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(Radio167156.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
