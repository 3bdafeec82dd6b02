/*
 * Fills the activity's info fields from the item alone, leaving artist, album, genre and comment
 * empty. It then marks the info ready and shows dialog 2 after removing dialog 3.
 */
package com.lorvivex.murottalalquran30juz;

final class AudioplayerActivity$18 implements Runnable {
  final AudioplayerActivity outer;
  final AudioItem item;

  AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item) {
    outer = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    AudioplayerActivity.access$5300(outer);
    AudioplayerActivity.access$5500(outer);
    outer.infoTitle = item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoGenre = "";
    outer.infoComment = "";
    outer.infoUrl = item.url;
    AudioplayerActivity.access$5100(outer);
    outer.trackInfoReady = true;
    outer.showDialog(2);
  }
}
