/*
 * Runnable that fills the activity's track fields for one item from its title and path alone,
 * leaving artist, album, genre and comment empty. It removes dialog 3, calls the access$ helpers
 * around setting the fields, marks the track info as loaded and shows dialog 2.
 */
package com.lorvivex.murottalalquran30juz;

final class ShowTrackDialogTask implements Runnable {
    final AudioplayerActivity outer;

    final AudioItem item;

    ShowTrackDialogTask(final AudioplayerActivity outer, final AudioItem item) {
      this.outer = outer;
      this.item = item;
    }

    @Override
    public final void run() {
      outer.removeDialog(3);
      AudioplayerActivity.access$5300(outer);
      AudioplayerActivity.access$5500(outer);
      outer.trackTitle = item.title;
      outer.trackArtist = "";
      outer.trackAlbum = "";
      outer.trackGenre = "";
      outer.trackComment = "";
      outer.trackPath = item.path;
      AudioplayerActivity.access$5100(outer);
      outer.trackInfoLoaded = true;
      outer.showDialog(2);
    } // end run
  } // end ShowTrackDialogTask
