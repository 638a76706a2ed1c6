/*
 * Runs SetRingtoneService as an IntentService under Robolectric and checks the local broadcast it
 * answers with. For a cached track, the file's bytes are copied into MediaStore under the folder
 * for the ringtone, notification or alarm type, and that copy becomes the system default for the
 * type. A remote track that is not cached is downloaded first, and a stream is refused with an
 * ERROR action. Before each test, cacheTheTrack puts a five-byte file into an AudioCacheMap; set()
 * then sends one intent and returns the first broadcast heard.
 */
package com.mivorio.dev936288.app1071765;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's action and extra names: the RINGTONE_SET and ERROR actions
     * and the AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE extras are all built from it.
     */
    private static final String P = "com.mivorio.dev936288.app1071765.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> heard = new ArrayList<Intent>();
    private final byte[] sound = {1, 2, 3, 4, 5};
    /**
     * Its uri is the key under which cacheTheTrack stores the five sound bytes and marks them
     * downloaded.
     */
    private final AudioItem track = new AudioItem("http://localhost/sounds/bell.ogg", "Bell", "", AudioItem.Type.TRACK);

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };

    @After
    public void stopListening() {
        // LocalBroadcastManager outlives the test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Before
    public void cacheTheTrack() throws Exception {
        // Marks external storage as mounted before any cache path is built or written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheMap cache = new AudioCacheMap(1024, null);
        cache.setFileName(track.uri, "bell-cached.ogg");
        cache.setDownloaded(track.uri, true);
        // The cache directory may not exist yet in a fresh test environment, and FileOutputStream
        // fails when the parent folder is missing.
        new File(cache.getDirectory()).mkdirs();
        FileOutputStream out = new FileOutputStream(cache.getPath(track.uri));
        out.write(sound);
        out.close();
        // The map is handed to AudioCacheService only after the file is written, so the entry
        // marked downloaded already has its bytes on disk.
        AudioCacheService.registerMap("audio_cache.dat", cache);

        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // A filter must list every category a broadcast carries, or LocalBroadcastManager skips
        // it; adding CATEGORY_DEFAULT lets broadcasts with that category match, as well as those
        // with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /**
     * Runs handleIntent synchronously, then idles the main looper, because LocalBroadcastManager
     * delivers on the main thread. Returns the first broadcast and throws
     * IndexOutOfBoundsException if none arrived.
     */
    private Intent set(AudioItem item, int type) {
        heard.clear();
        Robolectric.buildIntentService(SetRingtoneService.class, new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item).putExtra(P + "AUDIO_FOLDER", "")
                .putExtra(P + "RINGTONE_TYPE", type)).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return heard.get(0);
    }

    @Test
    public void eachTypeBecomesTheDefaultSoundFromItsCopiedFile() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            Intent answer = set(track, types[i]);
            // The error message extra serves as the assertion message, so a failure shows why the
            // service answered ERROR.
            assertEquals(answer.getStringExtra("com.mivorio.dev936288.app1071765.extra.ERROR_MESSAGE"), P + "RINGTONE_SET", answer.getAction());
            Uri uri = Uri.parse(answer.getStringExtra("com.mivorio.dev936288.app1071765.extra.RINGTONE_URI"));
            assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            byte[] copied = new byte[sound.length];
            InputStream in = app.getContentResolver().openInputStream(uri);
            // Reading the copy back through the content resolver checks that the five bytes
            // written in cacheTheTrack arrived unchanged.
            assertEquals(sound.length, in.read(copied));
            in.close();
            assertArrayEquals(sound, copied);
            Cursor row = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null);
            row.moveToFirst();
            // RELATIVE_PATH ends with a slash, for example Ringtones/ for TYPE_RINGTONE.
            assertEquals(folders[i] + "/", row.getString(0));
            row.close();
        }
    }

    @Test
    public void aRemoteTrackNotInTheCacheIsFetchedFromItsUri() throws Exception {
        AppHost host = new AppHost(); // the station stand-in, and an empty audio cache
        // The uri points at AppHost's port and names a file that is not in the cache, so the bytes
        // have to come over HTTP; below they are compared with src/main/assets/chime.ogg.
        Intent answer = set(new AudioItem("http://localhost:" + AppHost.STATION_PORT + "/files/chime.ogg", "Chime", "",
                AudioItem.Type.TRACK), RingtoneManager.TYPE_NOTIFICATION);
        // By now handleIntent and the looper idle have both finished, so closing the host cannot
        // cut off the download.
        host.close();
        assertEquals(P + "RINGTONE_SET", answer.getAction());
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(answer.getStringExtra("com.mivorio.dev936288.app1071765.extra.RINGTONE_URI"), uri.toString());
        byte[] expected = Files.readAllBytes(new File("src/main/assets/chime.ogg").toPath());
        InputStream in = app.getContentResolver().openInputStream(uri);
        ByteArrayOutputStream copied = new ByteArrayOutputStream();
        // Reads byte by byte until -1, because the expected length comes from the asset file
        // rather than a fixed array.
        for (int b = in.read(); b != -1; b = in.read()) {
            copied.write(b);
        }
        in.close();
        assertArrayEquals(expected, copied.toByteArray());
    }

    @Test
    public void aLiveStreamIsRefused() {
        // A STREAM item is answered with ERROR even when the requested type is a plain ringtone.
        Intent answer = set(new AudioItem("http://localhost:8765/stream", "Radio", "", AudioItem.Type.STREAM),
                RingtoneManager.TYPE_RINGTONE);
        assertEquals(P + "ERROR", answer.getAction());
    }
}
