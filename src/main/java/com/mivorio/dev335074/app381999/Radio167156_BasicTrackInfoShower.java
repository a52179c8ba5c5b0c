package com.mivorio.dev335074.app381999;

final class Radio167156_BasicTrackInfoShower implements Runnable {
    final AudioItem item;
    final Radio167156 radio;

    Radio167156_BasicTrackInfoShower(Radio167156 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback that shows TRACK_INFO_DIALOG with only the item's title and description.
        // Artist, album, year and shoutcast are cleared so values from an earlier track are not
        // shown.
        radio.removeDialog(Radio167156.GETTING_TRACK_INFO_DIALOG);
        radio.currentTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        // The screen fills TRACK_INFO_DIALOG's views from the fields above in onPrepareDialog.
        radio.showDialog(Radio167156.TRACK_INFO_DIALOG);
    }
}
