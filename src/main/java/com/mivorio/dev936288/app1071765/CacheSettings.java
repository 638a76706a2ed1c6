/*
 * Static checks made before caching: whether external storage is mounted, and whether queued
 * downloads may restart.
 */
package com.mivorio.dev936288.app1071765;

import android.os.Environment;

final class CacheSettings {

    private CacheSettings() {
    }

    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether queued downloads may be started again. No setting turns it off yet.
     */
    static boolean isDownloadAllowed() {
        return true;
    }
}
