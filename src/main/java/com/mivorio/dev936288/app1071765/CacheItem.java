/*
 * Holds one cache entry's mutable record as public fields. empty() gives a fresh default entry,
 * and copy() gives a detached duplicate that callers can change without affecting the source.
 */
package com.mivorio.dev936288.app1071765;

/**
 * One entry of the audio cache: the state of a source URL, its file in the cache folder, whether
 * that file is complete, and the track's resume position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;

    public boolean downloaded;

    /**
     * The file's name inside the cache folder, "" for none.
     */
    public String fileName = "";

    /**
     * The resume position.
     */
    public int progress;

    /**
     * Returns a new item in state NONE, not downloaded, with no file and progress 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies field by field; fileName shares the same immutable String.
     */
    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.downloaded = downloaded;
        item.fileName = fileName;
        item.progress = progress;
        return item;
    }
}
