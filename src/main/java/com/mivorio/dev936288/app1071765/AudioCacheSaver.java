/*
 * Saves one registered cache map to the app's private files as a foreground IntentService and
 * reports the outcome by local broadcast. onStartCommand posts the foreground notification on
 * every start before IntentService queues the intent for its worker thread, where onHandleIntent
 * looks up the map and writes it. write() is shared with AudioCacheUpdater, and showNotification
 * is used by both services. The result word SAVED, CANCELLED or ERROR ends the broadcast action.
 */
package com.mivorio.dev936288.app1071765;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getMap()) to that file in the app's
 * files folder. Answers with SAVED, CANCELLED (no such map) or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * Started with startForegroundService, the saver and the updater must call startForeground
     * soon, on each start.
     */
    static void showNotification(Service service) {
        // Saver and updater post under the same notification id, so they share one notification.
        // The channel id audio_cache is not created here.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setShowWhen(false)
                        .build());
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any existing file, so a write that fails partway can leave a
        // truncated file behind.
        OutputStream out = new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
        try {
            map.writeTo(out);
        } finally {
            out.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before super so the foreground request is made before the intent is queued for
        // the worker thread.
        showNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev936288.app1071765.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        // CANCELLED stays the result when nothing is registered under the name; no file is touched
        // then.
        String result = "CANCELLED";
        if (map != null) {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev936288.app1071765.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is returned here, while the loader and the updater return every extra.
        broadcast.putExtra("com.mivorio.dev936288.app1071765.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
