/*
 * Handles each request on the IntentService worker thread. onHandleIntent reads the item, the
 * asset folder and the sound type from the extras; setSound checks the item, copies the track and
 * registers it; broadcast reports the outcome locally. open picks the source of the track's bytes,
 * and copy streams them to the target and closes both streams. Every failure on this path surfaces
 * as an IOException, which onHandleIntent turns into an ERROR broadcast carrying the exception's
 * message.
 */
package com.mivorio.dev936288.app1071765;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (from the assets,
 * its file in the audio cache, or its uri) into the public Ringtones, Notifications or Alarms
 * folder, adds it to the media store as that kind of sound, and sets it through RingtoneManager.
 * Answers with a RINGTONE_SET or an ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev936288.app1071765.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev936288.app1071765.extra.ERROR_MESSAGE";
    static final String EXTRA_RINGTONE_URI = "com.mivorio.dev936288.app1071765.extra.RINGTONE_URI";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The system can hand an IntentService a null intent; nothing is done then, and nothing is
        // broadcast.
        if (intent == null) {
            return;
        }
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without this extra, the track is set as the ringtone.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            final Uri uri = setSound(item, folder, type);
            // The uri sent back is the media store row that setSound inserted.
            broadcast(new Intent(BROADCAST_RINGTONE_SET).putExtra(EXTRA_RINGTONE_URI, uri.toString()));
        } catch (IOException e) {
            broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.getMessage()));
        }
    }

    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        // A missing item, a missing uri or a live stream is refused before any storage is touched,
        // and the uri goes into the message.
        if (item == null || item.uri == null || item.type.isLiveStream()) {
            throw new IOException("Not a track that can be a sound: " + (item != null ? item.uri : null));
        }
        // Both branches write to shared external storage, so nothing is tried unless it is
        // mounted.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new IOException("No external storage");
        }
        // Any type other than notification or alarm goes to Ringtones; for example,
        // TYPE_NOTIFICATION selects the Notifications folder.
        final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        final String name = Uri.parse(item.uri).getLastPathSegment();
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        final ContentValues values = new ContentValues();
        // A null or empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // At most one of the three sound flags is true, matching the folder chosen above, and the
        // entry is not flagged as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        final Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        final Uri uri;
        // From Android 10 (Q) on, the file is created through the media store instead of through a
        // file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The media store names and places the file in the folder; the track is written into it.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            // Opened first, so a track that can't be read adds no empty sound to the media store.
            final InputStream in = open(item, folder);
            // A failed insert closes the stream that was already opened, because copy, which would
            // have closed it, is never reached.
            uri = getContentResolver().insert(table, values);
            if (uri == null) {
                in.close();
                throw new IOException("Unable to add " + name + " to the media store");
            }
            // copy closes both streams, which completes the file in the media store.
            copy(in, getContentResolver().openOutputStream(uri));
        } else {
            // Before Q, the file is written into the public folder first and then registered by
            // its path.
            final File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Unable to create " + dir);
            }
            final File target = new File(dir, name);
            copy(open(item, folder), new FileOutputStream(target));
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            // Any earlier media store row for the same path is deleted first, so setting the same
            // track again leaves a single row for it.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {target.getAbsolutePath()});
            uri = getContentResolver().insert(table, values);
            if (uri == null) {
                throw new IOException("Unable to add " + target + " to the media store");
            }
        }
        // Both branches end with the content uri returned by insert, and that uri becomes the
        // default for the chosen type.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }

    /**
     * The track's bytes: its downloaded file when the audio cache has one, else the asset, else
     * fetched from its uri as the downloader does.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // A downloaded copy in the cache wins, so a track that is already cached is read from its
        // file without a download.
        final AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
        if (cache != null && cache.hasFile(item.uri)) {
            return new FileInputStream(cache.getPath(item.uri));
        }
        if (item.isAsset()) {
            // Assets are looked up under folder when one is given; for example, folder "sounds"
            // and uri "a.ogg" open "sounds/a.ogg".
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        }
        // Anything else is downloaded into a temporary file in the app's cache directory.
        final File temp = File.createTempFile("ringtone", null, getCacheDir());
        // The finally block also runs when the download throws, so the temporary file is deleted
        // on failure as well.
        try {
            DownloadUtils.downloadFile(item.uri, temp, "audio/*", Collections.singletonList("text/html"),
                    null);
            return new FileInputStream(temp);
        } finally {
            // The open stream still reads the unlinked file.
            temp.delete();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // The nested finally blocks close out before in, and they still close in when closing out
        // throws.
        try {
            try {
                // The track is read in 8 KiB chunks; read returns -1 only at the end of the
                // stream, and a short read writes just its n bytes.
                final byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private void broadcast(Intent intent) {
        // An IntentFilter has to list every category the intent carries, so receivers of these
        // broadcasts must include CATEGORY_DEFAULT in their filters.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
