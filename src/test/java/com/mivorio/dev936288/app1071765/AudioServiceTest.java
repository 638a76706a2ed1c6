/*
 * Drives AudioService and SoundboardService under Robolectric and checks their behaviour through
 * the local broadcasts they send and the state of the shadowed MediaPlayer. Each test creates and
 * binds a service through bound, sends play, pause, stop and next intents through command, and
 * advances the main looper with run so the shadow player's preparation and completion timers fire.
 * The receiver registered in setUp turns each broadcast into one word in heard, so a whole
 * sequence of broadcasts can be checked as one string. Playlist managers, the audio cache map and
 * the notification are set up only in the tests that need them.
 */
package com.mivorio.dev936288.app1071765;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the service's actions, extras and broadcasts, so P + "extra.STATE" is the
     * full extra name.
     */
    private static final String P = "com.mivorio.dev936288.app1071765.";
    private final Application app = RuntimeEnvironment.getApplication();
    /** What the screens hear: states by name, other broadcasts by their last word. */
    private final List<String> heard = new ArrayList<String>();

    /**
     * The state extra is checked first, so a broadcast that carries both a state and an error
     * message is heard as the state, and one with neither extra is heard as TRACK_CHANGED whatever
     * its action.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra(P + "extra.STATE");
            String error = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
            heard.add(state != null ? state : error != null ? "ERROR" : "TRACK_CHANGED");
        }
    };

    @After
    public void stopListening() {
        // LocalBroadcastManager outlives the test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Before
    public void setUp() {
        // Registers a null map under this name before every test, so tracks stream unless a test
        // registers its own map, as the cached-track test does.
        AudioCacheService.registerMap("audio_cache.dat", null);
        // Every data source reports a 5000 ms duration and a 100 ms preparation delay, which is
        // why tests run 200 ms to get past preparing and 5200 ms to reach the end of a track.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(5000, 100);
            }
        });
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"STATE_CHANGED", "ERROR", "TRACK_CHANGED"}) {
            filter.addAction(P + "broadcast." + b);
        }
        // An intent filter rejects any intent that carries a category the filter lacks, so the
        // default category is added in case the broadcasts carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /**
     * Builds a list of http tracks on localhost, which the service treats as streaming;
     * remoteList("music", 2) gives music/0.ogg titled Song 0 and music/1.ogg titled Song 1, both
     * of type track and with null descriptions.
     */
    private static Playlist remoteList(String id, int tracks) {
        String[] files = new String[tracks];
        String[] titles = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "http://localhost/" + id + "/" + i + ".ogg";
            titles[i] = "Song " + i;
            types[i] = "track";
        }
        return new Playlist.PlaylistExpander(id, id).expand(files, titles, new String[tracks], types).build();
    }

    /**
     * Creates the service, binds it with the START action and only then gives it the playlist; the
     * type parameter lets soundboard tests get a SoundboardService back without a cast.
     */
    private <T extends AudioService> T bound(Class<T> type, Playlist playlist) {
        T service = Robolectric.buildService(type).create().get();
        service.onBind(new Intent(P + "audio.action.START"));
        service.setPlaylist(playlist);
        return service;
    }

    /**
     * A negative track sends no index extra, which is how pause, stop and next are sent; every
     * command goes in with flags 0 and start id 1.
     */
    private static void command(AudioService service, String action, int track) {
        Intent intent = new Intent(action);
        if (track >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", track);
        }
        service.onStartCommand(intent, 0, 1);
    }

    /**
     * Moves the main looper's clock forward and runs everything due by then, including the shadow
     * player's callbacks and queued local broadcasts.
     */
    private static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static ShadowMediaPlayer player(AudioService service) {
        return shadowOf(service.mediaControls.player);
    }

    @Test
    public void playPreparesThenPlaysTheTrack() {
        Playlist list = remoteList("music", 2);
        list.activityClassName = Audio627285.class.getName();
        AudioService service = bound(AudioService.class, list);
        command(service, service.getPlayAction(), 1);
        run(200);

        // 200 ms covers the 100 ms preparation, so the service has moved from preparing to
        // playing, and the track change is announced before either state.
        assertEquals("[TRACK_CHANGED, Preparing, Playing]", heard.toString());
        assertSame(list.getItem(1), service.getCurrentItem());
        assertEquals(1, list.getCurrentIndex());
        assertEquals("Song 1", service.getNowPlayingText());
        assertTrue(service.isStreaming());
        assertEquals(MediaPlayer.class, service.mediaControls.player.getClass());
        assertEquals(ShadowMediaPlayer.State.STARTED, player(service).getState());
        // The foreground notification's content intent is unwrapped to check that it reopens the
        // activity named in activityClassName and is marked as coming from the notification.
        Intent reopen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio627285.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void aCachedTrackPlaysFromItsFileAndResumesWhereItWasPaused() throws Exception {
        Playlist list = remoteList("music", 1);
        String uri = list.getItem(0).uri;
        AudioCacheMap cache = new AudioCacheMap(1024, null);
        cache.setFileName(uri, "song.ogg");
        cache.setDownloaded(uri, true);
        // The directory must exist before FileOutputStream can create the empty file at the cached
        // path; the shadow player takes its duration from the provider, so the file needs no
        // content.
        new File(cache.getDirectory()).mkdirs();
        new FileOutputStream(cache.getPath(uri)).close();
        AudioCacheService.registerMap("audio_cache.dat", cache);
        AudioService service = bound(AudioService.class, list);
        command(service, service.getPlayAction(), 0);
        // 1300 ms is 100 ms of preparation and about 1200 ms of play, the position the last check
        // expects to survive both pause and stop.
        run(1300);
        command(service, service.getPauseAction(), -1);
        command(service, service.getStopAction(), -1);

        // Played again after stop, the track must come from the cached file rather than the http
        // uri and start at the saved position.
        command(service, service.getPlayAction(), 0);
        run(200);
        assertFalse(service.isStreaming());
        assertEquals(DataSource.toDataSource(cache.getPath(uri)), player(service).getDataSource());
        assertTrue(service.getCurrentPosition() >= 1200);
    }

    @Test
    public void pauseThenPlayResumesTheSameTrack() {
        AudioService service = bound(AudioService.class, remoteList("music", 2));
        command(service, service.getPlayAction(), 0);
        // 1200 ms leaves about 1100 ms played, enough for the check of at least 1000 after
        // resuming.
        run(1200);
        command(service, service.getPauseAction(), -1);
        MediaPlayer paused = service.mediaControls.player;
        // Playing the same index while paused resumes it: the heard list shows no second Preparing
        // and the player object stays the same.
        command(service, service.getPlayAction(), 0);
        run(10);

        assertEquals("[TRACK_CHANGED, Preparing, Playing, Paused, Playing]", heard.toString());
        assertSame(paused, service.mediaControls.player);
        assertTrue(service.getCurrentPosition() >= 1000);
    }

    @Test
    public void losingAudioFocusPausesAndATransientLossResumesOnGain() {
        AudioService service = bound(AudioService.class, remoteList("music", 1));
        command(service, service.getPlayAction(), 0);
        run(200);
        // A transient loss pauses and the following gain resumes; after a permanent loss, a gain
        // leaves playback paused.
        service.focusHandler.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        service.focusHandler.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        service.focusHandler.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        service.focusHandler.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
    }

    @Test
    public void theLastTrackEndingWrapsWithRepeatAllAndStopsWithRepeatOff() {
        Playlist list = remoteList("music", 2);
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        AudioService service = bound(AudioService.class, list);
        command(service, service.getPlayAction(), 1);
        // Track 1 starts after 100 ms and ends 5000 ms later, so 5200 ms reaches its end; with
        // repeat all, the list wraps to index 0 and keeps playing.
        run(5200);
        assertEquals(0, list.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        list.repeatMode = Playlist.RepeatMode.OFF;
        // Next moves from 0 to the last track; with repeat off, its end stops playback and leaves
        // the index at 1 instead of wrapping.
        command(service, service.getNextAction(), -1);
        run(5200);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(1, list.getCurrentIndex());
    }

    @Test
    public void aPlayerErrorStopsBeforeItIsReported() {
        AudioService service = bound(AudioService.class, remoteList("music", 1));
        command(service, service.getPlayAction(), 0);
        run(200);
        // run(0) delivers the broadcasts the error posted without moving time; the expected order
        // puts Stopped before ERROR.
        player(service).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        run(0);

        assertEquals("[TRACK_CHANGED, Preparing, Playing, Stopped, ERROR]", heard.toString());
    }

    @Test
    public void playOfAListNotHeldLoadsItThroughTheGivenIntent() throws Exception {
        Playlist saved = remoteList("Audio623971/playlist_1071765_936288_623971", 3);
        new Playlist.PlaylistLoader(saved).write(app, "Audio623971_playlist.json");
        AudioService service = bound(AudioService.class, remoteList("other", 1));
        PendingIntent load = PendingIntent.getService(app, 1,
                Audio623971_PlaylistManager.createLoadIntent(app, "Audio623971_playlist.json"), 0);
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra(P + "extra.TRACK_INDEX", 2)
                .putExtra(P + "extra.PLAYLIST_ID", saved.id)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio623971_PlaylistManager.getPrefix())
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", load), 0, 1);

        // The component started is the manager class; the test runs that intent by hand, then
        // allows 200 ms for the loaded list to reach the service and be prepared.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(Audio623971_PlaylistManager.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(Audio623971_PlaylistManager.class, started).create().handleIntent();
        run(200);

        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void playOfAListJustExpandedPlaysItsNewTracks() {
        // The manager's current list starts with one track and EXPAND adds the tracks from the
        // resource arrays, so index 2 exists only after the expansion.
        Audio623971_PlaylistManager.setCurrentPlaylist(remoteList("expanded", 1));
        Robolectric.buildIntentService(Audio623971_PlaylistManager.class,
                new Intent(P + "Audio623971.PlaylistManager.action.EXPAND")
                        .putExtra(P + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio623971_track_files)
                        .putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio623971_track_titles)
                        .putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio623971_track_descriptions)
                        .putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio623971_track_types))
                .create().handleIntent();
        // The service starts with no list and must pick up the manager's current list by its id,
        // as the same object.
        AudioService service = bound(AudioService.class, null);
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra(P + "extra.PLAYLIST_ID", "expanded").putExtra(P + "extra.TRACK_INDEX", 2), 0, 1);
        run(200);

        assertSame(Audio623971_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals("Low Drone", service.getCurrentItem().title);
    }

    @Test
    public void soundboardPlayRestartsAPlayingSoundAndPausesOnlyWhenPlaying() {
        // On the soundboard, playing the sound that is already playing restarts it from the start
        // on the same player instead of resuming it.
        SoundboardService service = bound(SoundboardService.class, remoteList("sounds", 2));
        command(service, service.getPlayAction(), 0);
        run(1500);
        assertTrue(service.getCurrentPosition() >= 1000);
        MediaPlayer playing = service.mediaControls.player;

        command(service, service.getPlayAction(), 0);
        run(0);
        assertSame(playing, service.mediaControls.player);
        assertTrue(service.getCurrentPosition() < 100);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // PAUSE_IF_PLAYING pauses a playing sound, but after STOP it leaves the state Stopped
        // rather than moving it to Paused.
        command(service, P + "soundboard.action.PAUSE_IF_PLAYING", -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        command(service, P + "soundboard.action.STOP", -1);
        command(service, P + "soundboard.action.PAUSE_IF_PLAYING", -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }
}
