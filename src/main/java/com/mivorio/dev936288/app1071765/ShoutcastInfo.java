/*
 * An immutable holder filled from the fields of a status page. A null song title is stored as "",
 * and the empty() instance has every figure at 0 and an empty title.
 */
package com.mivorio.dev936288.app1071765;

/**
 * A SHOUTcast station's figures, as its status page (/7.html) gives them. empty() is one shared
 * instance that the screens compare by identity: it stands for "no figures to show".
 */
public class ShoutcastInfo {
    /**
     * Returned by every call to empty(), so comparing against it by identity works.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while a source is streaming to the server, 0 otherwise. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    /** The arguments come in the order of the status page's fields. */
    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // Because of this, getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song playing now; "" if the station names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
