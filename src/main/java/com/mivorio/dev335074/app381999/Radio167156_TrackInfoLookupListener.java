/*
 * Answers a track info lookup for one AudioItem on a Radio167156 screen. It clears the running
 * lookup, takes the title and description from the item and the artist, album and year from the
 * tags, then shows TRACK_INFO_DIALOG.
 */
package com.mivorio.dev335074.app381999;

final class Radio167156_TrackInfoLookupListener implements TrackInfoListener {
    final AudioItem item;
    final Radio167156 radio;

    Radio167156_TrackInfoLookupListener(Radio167156 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onSuccessfulTrackLookup(TrackInfo result, PlayerEvent event) {
        // GETTING_TRACK_INFO_DIALOG is removed before TRACK_INFO_DIALOG is shown.
        radio.removeDialog(Radio167156.GETTING_TRACK_INFO_DIALOG);
        radio.currentTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        // A null result, as on failure, blanks the tags so an earlier track's values are not
        // shown.
        if (result != null) {
            radio.trackInfoArtist = result.artist;
            radio.trackInfoAlbum = result.album;
            radio.trackInfoYear = result.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        // The screen fills TRACK_INFO_DIALOG's views from the fields above in onPrepareDialog.
        radio.showDialog(Radio167156.TRACK_INFO_DIALOG);
    }

    @Override
    public final void onFailedTrackLookup(Exception ex) {
        // A failure shows the dialog the same way, with no tags and an empty stream status.
        onSuccessfulTrackLookup(null, PlayerEvent.empty());
    }
}
