/*
 * Runs a MediaMetadataRetriever off the main thread on the given string and turns its tags into a
 * TrackInfo with TrackInfo.read. onPostExecute hands that result, or null on any failure, to the
 * callback.
 */
package com.mivorio.dev936288.app1071765;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track named by a URL (http or https) or a file path. The callback hears
 * on the main thread; a cancelled task reports nothing.
 */
public class RemoteMetadataTask extends MetadataLoaderTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public RemoteMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The scheme test ignores case; only http and https sources use the overload that
            // takes request headers, here an empty map.
            String lower = url[0].toLowerCase();
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                retriever.setDataSource(url[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(url[0]);
            }
            return TrackInfo.read(retriever);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                // release is always called, whether reading succeeded or threw.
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
