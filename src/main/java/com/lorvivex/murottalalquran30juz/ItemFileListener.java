/*
 * Passes a track loader's outcome for one item back to the activity. Error codes -3 and -1 record
 * the failing file in outer.failedFile, and the final result goes to
 * AudioplayerActivity.access$3300 together with the item.
 */
package com.lorvivex.murottalalquran30juz;

final class ItemFileListener implements TrackLoader.Listener {

    final AudioplayerActivity outer;

    final AudioItem item;

    ItemFileListener(final AudioplayerActivity outer, final AudioItem item) {
      this.outer = outer;
      this.item = item;
    }

    @Override
    public final void onFileError(final String file, final int errorCode) {
      if (errorCode == -3
          || errorCode == -1)
        outer.failedFile = file;
    }

    @Override
    public final void onResult(final AudioPlayerError error) {
        AudioplayerActivity.access$3300(outer, item, error);
    }

  }
