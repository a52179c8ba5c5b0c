/*
 * Closes dialog 3 on the radio and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev335074.app381999;

import android.widget.Toast;

final class Radio167155_TrackInfoFailureNotice implements Runnable
{
    Radio167155_TrackInfoFailureNotice(final Radio167155 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio167155 radio;
}
