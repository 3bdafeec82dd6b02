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
  public final void onDownloadStatus(String path, int code) {
    // Records the download path only for codes -3 and -1; other codes leave it unchanged.
    if (code == -3 || code == -1) {
      this.outer.downloadPath = path;
    }
  }
}
