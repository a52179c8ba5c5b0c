package com.mivorio.dev335074.app381999;

import android.content.Context;

/**
 * The player settings of the radio screens. The app offers no choice of player, so every screen
 * streams its tracks through AudioService.
 */
public class PodcastPreferences {

    public static PlayerMode getPlayerMode(Context context) {
        return PlayerMode.STREAM;
    }
}
