package com.mivorio.dev442089.app510882;

/**
 * Receives the tags read by AssetInfoTask or StreamInfoTask, on the main thread.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
