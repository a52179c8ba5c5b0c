package com.mivorio.dev335074.app381999;

final class Radio167156$16 implements TrackInfoListener {
    final AudioItem item;
    final Radio167156 this$0;

    Radio167156$16(Radio167156 radio167156, AudioItem audioItem) {
        this.this$0 = radio167156;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        Radio167156.access$5200(this.this$0);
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
        Radio167156.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio167156.access$5400(this.this$0);
        this.this$0.showDialog(2);
    }
}
