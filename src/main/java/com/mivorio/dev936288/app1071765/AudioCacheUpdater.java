/*
 * Records one finished download in a cache file and writes the whole map back, as a foreground
 * IntentService like AudioCacheSaver. The map is taken from AudioCacheService if registered, else
 * read with AudioCacheLoader.read, else started empty when the file does not exist. The outcome is
 * broadcast as SAVED or ERROR.
 */
package com.mivorio.dev936288.app1071765;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in a cache file other than the current one
 * (AUDIO_CACHE_FILENAME): the registered map if there is one, else the file's content. Answers
 * with SAVED or ERROR, echoing every extra of the request.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev936288.app1071765.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev936288.app1071765.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev936288.app1071765.extra.PATH");
        String result = "ERROR";
        try {
            // Updating a registered map also changes the in-memory copy that others use and fires
            // its statusCallback.
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing file gives a new empty map, so the first recorded download creates
                    // the file.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Only the last path segment is stored because the map joins names to getDirectory;
            // for a path ending in abc.mp3 the entry keeps abc.mp3.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
            result = "SAVED";
        } catch (IOException | IllegalArgumentException e) {
            // Reported as ERROR.
        }
        Intent broadcast = new Intent("com.mivorio.dev936288.app1071765.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
