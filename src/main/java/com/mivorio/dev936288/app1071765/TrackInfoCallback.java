package com.mivorio.dev936288.app1071765;

/** Hears the result of a tag lookup (AssetMetadataTask, RemoteMetadataTask) on the main thread. */
public interface TrackInfoCallback {
    /** The track's tags, or null when they could not be read. */
    void onTrackInfo(TrackInfo info);
}
