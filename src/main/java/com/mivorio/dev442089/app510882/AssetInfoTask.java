/*
 * Tag reading is split in two steps: doInBackground builds a TrackInfo with a
 * MediaMetadataRetriever, and onPostExecute passes that result to the listener given at
 * construction.
 */
package com.mivorio.dev442089.app510882;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, executed with its AssetFileDescriptor, which it closes. A file the
 * retriever cannot read gives a TrackInfo without tags.
 */
final class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor passed to execute is read.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length keep the retriever within the asset's own range of the shared
            // file descriptor.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return new TrackInfo(null, null, null, null);
        } finally {
            // This runs on success and on failure, releasing the retriever before closing the
            // descriptor; an IOException is only printed, so the chosen TrackInfo is still
            // returned.
            try {
                retriever.release();
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
