package com.mivorio.dev335074.app381999;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Radio167155_TrackInfoFailureNotice implements Runnable
{
    Radio167155_TrackInfoFailureNotice(final Radio167155 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        Toast toast;
        radio.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        toast = Toast.makeText(radio, R.string.unable_to_get_track_info, 1);
        toast.show();
    }

    final Radio167155 radio;
}
