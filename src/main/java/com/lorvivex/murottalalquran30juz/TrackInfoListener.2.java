/*
 * Receives the tags read for one item and fills the activity's track fields, then removes dialog 3
 * and shows dialog 2. It follows ShowTrackDialogTask's steps, but takes artist, album and genre
 * from the tags when present and calls access$5500 after the fields are set rather than before.
 */
package com.lorvivex.murottalalquran30juz;

final class TrackInfoListener implements AudioInfoListener {

    final AudioplayerActivity outer;

    final AudioItem item;

    TrackInfoListener(final AudioplayerActivity outer, final AudioItem item) {
      this.outer = outer;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
      outer.removeDialog(3);
      AudioplayerActivity.access$5300(outer);
      outer.trackTitle = item.title;
      // A null trackInfo sets the three tag fields to empty strings, as ShowTrackDialogTask does.
      if (trackInfo != null) {
        outer.trackArtist = trackInfo.artist;
        outer.trackAlbum = trackInfo.album;
        outer.trackGenre = trackInfo.genre;
      } else {
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
      }
      outer.trackComment = "";
      outer.trackPath = item.path;
      AudioplayerActivity.access$5100(outer);
      outer.trackInfoLoaded = true;
      AudioplayerActivity.access$5500(outer);
      outer.showDialog(2);
    }
  }
