package com.lorvivex.murottalalquran30juz;

/** Takes a track's tags once they are read from its file. */
interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
