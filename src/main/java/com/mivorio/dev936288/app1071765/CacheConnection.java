/*
 * Declares only a callback that reports a key's new CacheState.
 */
package com.mivorio.dev936288.app1071765;

/**
 * What a screen holds of the cache service; AudioCacheService implements it.
 */
public interface CacheConnection {

    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
