/*
 * Runnable that builds the same info dialog from the item alone. After removing dialog 3 it resets
 * track state, stops playback, fills title and description from the item with the other fields
 * blank, refreshes the view and shows dialog 2.
 */
package com.lorvivex.murottalalquran30juz;

final class Audioplayer_1578956896_00bb8ea3b4_cc861dc66d$18 implements Runnable
{
    final Audioplayer_1578956896_00bb8ea3b4_cc861dc66d owner;
    final AudioItem item;

    Audioplayer_1578956896_00bb8ea3b4_cc861dc66d$18(final Audioplayer_1578956896_00bb8ea3b4_cc861dc66d owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audioplayer_1578956896_00bb8ea3b4_cc861dc66d.resetTrackState(owner);
        // Playback stops here before the fields are filled, while the TrackInfo callback stops it
        // just before showing the dialog.
        Audioplayer_1578956896_00bb8ea3b4_cc861dc66d.stopPlayback(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audioplayer_1578956896_00bb8ea3b4_cc861dc66d.refreshTrackView(owner);
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
