/*
 * Forwards one item's playback events to the radio: each player event calls showTrackInfo, and
 * error codes -1 or -3 store the message in lastBadHtml, while other codes are ignored.
 */
package com.mivorio.dev335074.app381999;

final class Radio167155_ItemPlaybackListener implements Player.PlaybackListener
{
    Radio167155_ItemPlaybackListener(final Radio167155 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onPlaybackError(final String message, final int errCode)
    {
        if (errCode == -3 || errCode == -1)
        {
            radio.lastBadHtml = message;
        }
    }

    @Override
    public final void onPlayerEvent(final PlayerEvent event)
    {
        radio.showTrackInfo(item, event);
    }

    final Radio167155 radio;
    final AudioItem item;
}
