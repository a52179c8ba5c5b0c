/*
 * Takes a track lookup result for one item and shows it in the radio's track info dialog, after
 * closing dialog 3 and clearing the pending lookup and context item.
 */
package com.mivorio.dev335074.app381999;

final class Radio167155_TrackInfoLookupListener implements TrackInfoListener
{
    Radio167155_TrackInfoLookupListener(final Radio167155 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onSuccessfulTrackLookup(final TrackInfo info, final PlayerEvent event)
    {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.contextItem = null;
        radio.trackInfoTitle = item.title;
        // A null info leaves the item's own tags as they were and shows empty artist, album and
        // year.
        if (info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
            // The track keeps its tags, for sharing it.
            item.artist = info.artist;
            item.album = info.album;
            item.year = info.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        // onPrepareDialog(2) fills the dialog's views from the fields.
        radio.showDialog(2);
    }

    @Override
    public final void onFailedTrackLookup(final Exception ex)
    {
        // Failure takes the same path with null info, so the dialog still opens, with blank tag
        // fields.
        onSuccessfulTrackLookup(null, PlayerEvent.empty());
    }

    final Radio167155 radio;
    final AudioItem item;
}
