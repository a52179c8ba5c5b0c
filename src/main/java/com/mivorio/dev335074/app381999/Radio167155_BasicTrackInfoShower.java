/*
 * Shows the track info dialog for an item without looked-up tags: closes dialog 3, clears the
 * pending lookup and context item, and fills title and description from the item, leaving other
 * fields empty.
 */
package com.mivorio.dev335074.app381999;

final class Radio167155_BasicTrackInfoShower implements Runnable
{
    Radio167155_BasicTrackInfoShower(final Radio167155 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.contextItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        // onPrepareDialog(2) fills the dialog's views from the fields.
        radio.showDialog(2);
    }

    final Radio167155 radio;
    final AudioItem item;
}
