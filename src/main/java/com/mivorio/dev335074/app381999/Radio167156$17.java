package com.mivorio.dev335074.app381999;

final class Radio167156$17 implements Runnable {
    final AudioItem item;
    final Radio167156 this$0;

    Radio167156$17(Radio167156 radio167156, AudioItem audioItem) {
        this.this$0 = radio167156;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback that shows dialog 2 with only the item's title and description. Artist, album,
        // year and shoutcast are cleared so values from an earlier track are not shown.
        this.this$0.removeDialog(3);
        this.this$0.currentTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.showingTrackInfo = true;
        // The screen fills dialog 2's views from the fields above when it shows it (onPrepareDialog).
        this.this$0.showDialog(2);
    }
}
