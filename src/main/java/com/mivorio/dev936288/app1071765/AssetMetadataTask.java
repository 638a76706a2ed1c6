/*
 * Reads a bundled track's tags on a background thread. doInBackground points a
 * MediaMetadataRetriever at the asset's part of its file, reads the tags into TrackInfo, and frees
 * both the descriptor and the retriever on every path. onPostExecute hands the result, or null
 * after any failure, to the callback.
 */
package com.mivorio.dev936288.app1071765;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track stored in the app's assets, from its descriptor, which the task
 * closes. The callback hears on the main thread; a cancelled task reports nothing.
 */
public class AssetMetadataTask extends MetadataLoaderTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... asset) {
        AssetFileDescriptor afd = asset[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length bound the track within the file the descriptor opens, so only
            // that slice is read.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.read(retriever);
        } catch (Exception e) {
            return null;
        } finally {
            // Each cleanup has its own try, so a failed close still lets the retriever be
            // released.
            try {
                afd.close();
            } catch (IOException e) {
                // Closed as far as it goes.
            }
            try {
                retriever.release();
            } catch (IOException e) {
                // Released as far as it goes.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
