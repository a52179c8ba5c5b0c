/*
 * Routes a player's callbacks for one AudioItem to a Radio167156 screen: only messages of errors
 * -3 and -1 are kept in lastBadHtml, and each player event goes to showTrackInfoDialog with the
 * item.
 */
package com.mivorio.dev335074.app381999;

final class Radio167156_ItemPlaybackListener implements Player.PlaybackListener {
    final AudioItem item;
    final Radio167156 radio;

    Radio167156_ItemPlaybackListener(Radio167156 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onPlaybackError(String message, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = message;
        }
    }

    @Override
    public final void onPlayerEvent(PlayerEvent ev) {
        radio.showTrackInfoDialog(item, ev);
    }
}
