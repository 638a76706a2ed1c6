/*
 * Loads a saved audio cache file on IntentService's worker thread, registers the resulting map
 * with AudioCacheService under the file's name, and reports the outcome by local broadcast. The
 * result word ends the action name, so receivers pick the outcome by action. read() is static and
 * throws instead of broadcasting because AudioCacheUpdater calls it directly.
 */
package com.mivorio.dev936288.app1071765;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's files folder and registers the map under the file's name
 * with AudioCacheService.registerMap(). Answers with LOADED, FILE_NOT_FOUND or ERROR, echoing the
 * request's extras (FILENAME and MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    /**
     * Throws FileNotFoundException when the file does not exist.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // No delete listener is set, so entries pushed out while reading a file longer than the
        // default capacity have their files deleted without any report.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        InputStream in = new BufferedInputStream(context.openFileInput(fileName));
        try {
            map.readFrom(in);
        } finally {
            // Closing in finally releases the file even when readFrom throws partway through.
            in.close();
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev936288.app1071765.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerMap(fileName, read(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.mivorio.dev936288.app1071765.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras back lets a receiver match this answer to the request it
        // sent.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
