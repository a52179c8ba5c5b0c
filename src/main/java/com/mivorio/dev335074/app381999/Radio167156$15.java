package com.mivorio.dev335074.app381999;

final class Radio167156$15 implements Player.PlaybackListener {
    final AudioItem item;
    final Radio167156 this$0;

    Radio167156$15(Radio167156 radio167156, AudioItem audioItem) {
        this.this$0 = radio167156;
        this.item = audioItem;
    }

    @Override
    public final void onPlaybackError(String message, int i) {
        // Only error codes -3 and -1 store the message in lastBadHtml. Other codes are ignored
        // here.
        if (i == -3 || i == -1) {
            this.this$0.lastBadHtml = message;
        }
    }

    @Override
    public final void onPlayerEvent(PlayerEvent ev) {
        // Forwards the event together with the item captured at construction.
        this.this$0.showTrackInfoDialog(this.item, ev);
    }
}
