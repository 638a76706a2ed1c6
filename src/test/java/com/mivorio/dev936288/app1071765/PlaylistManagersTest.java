/*
 * Drives the per-screen playlist manager services through load, expand, cancel and save requests
 * and checks the local broadcast each request ends with. Requests run synchronously through
 * handleIntent, and lastBroadcast then idles the main looper so the broadcasts reach the receiver
 * registered in listen. Each test checks the action or STATUS extra of the last broadcast, and
 * load tests also check the status the manager records, read back with readStatus.
 */
package com.mivorio.dev936288.app1071765;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra names use one prefix for every screen, while actions and broadcasts include the
     * screen's name.
     */
    static final String EXTRA = "com.mivorio.dev936288.app1071765.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @After
    public void stopListening() {
        // LocalBroadcastManager outlives the test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Four screens times five broadcasts gives 20 actions, so any manager's result is heard
        // whichever screen it belongs to.
        for (String screen : new String[] {"Audio623971", "Audio627285", "Audio627287", "Audio627289"}) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction("com.mivorio.dev936288.app1071765." + screen + ".PlaylistManager.broadcast." + b);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /**
     * Builds a request action for one screen and points it explicitly at the given manager class.
     */
    private static Intent request(String screen, String action, Class<?> manager) {
        return new Intent("com.mivorio.dev936288.app1071765." + screen + ".PlaylistManager.action." + action)
                .setClass(RuntimeEnvironment.getApplication(), manager);
    }

    /**
     * Local broadcasts are delivered on the main looper, so it is idled first; if no broadcast
     * arrived at all, get(-1) throws and the test fails.
     */
    private Intent lastBroadcast() {
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * Writes the two-track playlist from PlaylistTest to a private app file for a manager to load.
     */
    private void save(String fileName) throws Exception {
        new Playlist.PlaylistLoader(PlaylistTest.playlist(2)).write(app, fileName);
    }

    @Test
    public void loadOfAFreshFileBroadcastsTheListAndRegistersIt() throws Exception {
        save("Audio623971_playlist.json");
        Robolectric.buildIntentService(Audio623971_PlaylistManager.class,
                Audio623971_PlaylistManager.createLoadIntent(app, "Audio623971_playlist.json")).create().handleIntent();

        Intent loaded = lastBroadcast();
        // The loaded broadcast carries the list's id, and the manager keeps the list as its
        // current one with status FRESH.
        assertEquals("com.mivorio.dev936288.app1071765.Audio623971.PlaylistManager.broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("test/playlist", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Audio623971_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, playlist.size());
        assertEquals("track1.ogg", playlist.getItem(1).uri);
        assertEquals(PlaylistStatus.FRESH, Audio623971_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadOfAStaleFileIsNotLoaded() throws Exception {
        save("Audio627285_playlist.json");
        // Sleeping 20 ms makes the file at least 20 ms old, past the 10 ms maximum age given
        // below, so it counts as STALE.
        Thread.sleep(20);
        Robolectric.buildIntentService(Audio627285_PlaylistManager.class,
                request("Audio627285", "LOAD", Audio627285_PlaylistManager.class)
                        .putExtra(EXTRA + "FILENAME", "Audio627285_playlist.json")
                        .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)).create().handleIntent();

        Intent notLoaded = lastBroadcast();
        assertEquals("com.mivorio.dev936288.app1071765.Audio627285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadOfAMissingFileReportsNotFound() {
        // No file is written first, so the load finds nothing.
        Robolectric.buildIntentService(Audio627287_PlaylistManager.class,
                Audio627287_PlaylistManager.createLoadIntent(app, "Audio627287_playlist.json")).create().handleIntent();

        Intent notLoaded = lastBroadcast();
        assertEquals(Audio627287_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, notLoaded.getAction());
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio627287_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadOfAFileThatIsNotAPlaylistIsALoadingError() throws Exception {
        // Mode 0 is private mode; the text is not a playlist, so reading it fails with
        // ERROR_LOADING.
        FileOutputStream out = app.openFileOutput("Audio627287_playlist.json", 0);
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        Robolectric.buildIntentService(Audio627287_PlaylistManager.class,
                Audio627287_PlaylistManager.createLoadIntent(app, "Audio627287_playlist.json")).create().handleIntent();

        assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio627287_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandWithoutTheArraysIsAnExpansionError() {
        // A current playlist is set, so the only thing the request lacks is the resource arrays
        // the expansion needs.
        Audio627285_PlaylistManager.setCurrentPlaylist(PlaylistTest.playlist(1));
        Robolectric.buildIntentService(Audio627285_PlaylistManager.class,
                request("Audio627285", "EXPAND", Audio627285_PlaylistManager.class)).create().handleIntent();

        assertEquals("ERROR_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsLaterWorkOfTheManager() throws Exception {
        save("Audio627289_playlist.json");
        Playlist before = Audio627289_PlaylistManager.getLoadedPlaylist();
        org.robolectric.android.controller.IntentServiceController<Audio627289_PlaylistManager> controller =
                Robolectric.buildIntentService(Audio627289_PlaylistManager.class,
                        Audio627289_PlaylistManager.createLoadIntent(app, "Audio627289_playlist.json")).create();
        // CANCEL goes in through onStartCommand before handleIntent runs the load intent the
        // controller was built with, so the load reports cancellation and the loaded playlist
        // stays the same object.
        controller.get().onStartCommand(request("Audio627289", "CANCEL", Audio627289_PlaylistManager.class), 0, 1);
        controller.handleIntent();

        Intent error = lastBroadcast();
        assertEquals("com.mivorio.dev936288.app1071765.Audio627289.PlaylistManager.broadcast.ERROR", error.getAction());
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
        assertSame(before, Audio627289_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void saveWithoutAPlaylistIsAnError() {
        // With no current playlist, the save reports ERROR_SAVING and writes no file.
        Audio627285_PlaylistManager.setCurrentPlaylist(null);
        Robolectric.buildIntentService(Audio627285_PlaylistManager.class,
                request("Audio627285", "SAVE", Audio627285_PlaylistManager.class)
                        .putExtra(EXTRA + "FILENAME", "Audio627285_playlist.json")).create().handleIntent();

        assertEquals("ERROR_SAVING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        assertFalse(app.getFileStreamPath("Audio627285_playlist.json").exists());
    }
}
