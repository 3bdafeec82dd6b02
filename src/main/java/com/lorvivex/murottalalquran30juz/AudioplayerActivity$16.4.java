package com.lorvivex.murottalalquran30juz;

final class AudioplayerActivity$16 implements Listeners.Listener {
  final AudioplayerActivity outer;
  final AudioItem item;

  AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item) {
    outer = activity;
    this.item = item;
  }

  @Override
  public final void onDownloadResult(DownloadResult downloadResult) {
    AudioplayerActivity.access$3300(this.outer, this.item, downloadResult);
  }

  @Override
  public final void onDownloadStatus(String filemap, int requestCode) {
    // Records filemap as the download path only for request codes -3 and -1; other codes leave it
    // unchanged.
    if (requestCode == -3 || requestCode == -1) {
      this.outer.downloadPath = filemap;
    }
  }
}
