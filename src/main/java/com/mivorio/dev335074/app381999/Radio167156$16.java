package com.mivorio.dev335074.app381999;

final class Radio167156$16 implements TrackInfoListener {
    final AudioItem item;
    final Radio167156 this$0;

    Radio167156$16(Radio167156 radio167156, AudioItem audioItem) {
        this.this$0 = radio167156;
        this.item = audioItem;
    }

    @Override
    public final void onSuccessfulTrackLookup(TrackInfo result, PlayerEvent event) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.currentTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.item.title;
        // A null result clears artist, album and year to empty strings, so values from an earlier
        // track never show. Title and description always come from the item.
        if (result != null) {
            this.this$0.trackInfoArtist = result.artist;
            this.this$0.trackInfoAlbum = result.album;
            this.this$0.trackInfoYear = result.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.showingTrackInfo = true;
        // The screen fills dialog 2's views from the fields above when it shows it (onPrepareDialog).
        this.this$0.showDialog(2);
    }

    @Override
    public final void onFailedTrackLookup(Exception ex) {
        onSuccessfulTrackLookup(null, PlayerEvent.empty());
    }
}
