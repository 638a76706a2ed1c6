/*
 * Robolectric tests drive the Audio627285 screen through an ActivityController and check what
 * reaches AudioService, toasts, dialogs, started intents and saved preferences. Each test opens
 * the screen with open(), which sets the activity up and then lets the AppHost run pending work,
 * so the service connection and list are in place before any assertion. Helpers lay out the
 * RecyclerView so rows exist, hand context-menu items straight to onContextItemSelected, and poll
 * with await for work that finishes off the main thread. LocalBroadcastManager and the host carry
 * state past a single test, so tearDown has to take the activity through destroy and close the
 * host.
 */
package com.mivorio.dev936288.app1071765;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio627285Test {
    /**
     * P is the package prefix with its trailing dot; appending a simple name gives the preference
     * file names and broadcast action the screen and its manager use.
     */
    private static final String P = "com.mivorio.dev936288.app1071765.";
    private static final String DRONE = "http://localhost:8765/files/drone.ogg";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * AppHost supplies the application context, started services and a way to run pending work; a
     * fresh one is made for every test and closed after it.
     */
    private AppHost host;
    private ActivityController<Audio627285> controller;
    private Audio627285 screen;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // The screen's receivers must leave LocalBroadcastManager, which outlives the test.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.close();
    }

    private void open(Intent intent) throws Exception {
        // setup() runs create, start, postCreate, resume and visible, so views and the options
        // menu exist before host.run() lets queued work finish.
        controller = Robolectric.buildActivity(Audio627285.class, intent).setup();
        screen = controller.get();
        host.run();
    }

    private void recreate() throws Exception {
        // recreate saves instance state, destroys this instance and builds a new one, so the old
        // screen reference is stale and must be read again.
        controller.recreate();
        screen = controller.get();
        host.run();
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private View row(int i) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A RecyclerView lays out no rows until it is measured and laid out, and
        // findViewByPosition returns null for any position not laid out; a 480 by 800 box holds
        // the first rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getLayoutManager().findViewByPosition(i);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        // Searching from the decor view reaches both the toolbar and the content views.
        return text(screen.getWindow().getDecorView(), id);
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        // The 100 of host time lets the click's follow-up work, such as the service starting
        // playback, run before the caller asserts.
        host.runFor(100);
    }

    private void menu(int id) throws Exception {
        // clickMenuItem goes through the activity's own options-menu handling rather than a
        // toolbar view.
        shadowOf(screen).clickMenuItem(id);
        host.runFor(100);
    }

    /** A row's context-menu item, as the menu the row builds names it. */
    private void contextItem(int group, int row) throws Exception {
        // The item id carries the row position and the group id selects the action; calling the
        // handler directly skips showing the menu.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.run();
    }

    private void await(Callable<Boolean> done) throws Exception {
        // Polls up to 500 times, 20 ms apart, about 10 seconds in all, running the host each round
        // so results posted back to the main thread arrive; the last check fails the test if the
        // condition never held.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(20);
            host.run();
        }
        assertTrue(done.call());
    }

    /** Hands the screen a one-track list as its manager does after a load. */
    private void loadList(String file, String title, String type) throws Exception {
        // The four parallel arrays give one item each: file, title, an empty third field and the
        // type; setCurrentPlaylist swaps the manager's list before the broadcast tells the screen
        // to read it.
        Audio627285_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(
                "Audio627285/playlist_1071765_936288_627285", "").expand(new String[] {file},
                new String[] {title}, new String[] {""}, new String[] {type}).build());
        // Sent through LocalBroadcastManager like the manager's own broadcast, so only receivers
        // registered there hear it.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(P
                + "Audio627285.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        host.run();
    }

    private void writeSettings(boolean allowed) {
        // Write-settings access is an app-op, not a runtime permission, so it is set as the mode
        // for this uid and package; MODE_ERRORED makes it refused.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void opensWithItsTitleAndRows() throws Exception {
        open(null);
        assertEquals("Audio 627285", screen.getTitle().toString());
        // The fixed list has three rows, and row 1 is titled Rising Sweep.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Rising Sweep", text(row(1), R.id.row_title));
        assertEquals("No track", text(R.id.track_title));
        // A fixed list offers no refresh.
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.share));
        assertNull(toolbar.getMenu().findItem(R.id.refresh));
    }

    @Test
    public void aTappedRowPlaysThroughTheService() throws Exception {
        open(null);
        row(1).performClick();
        host.runFor(100);
        assertTrue(player().isPlaying());
        assertEquals("Rising Sweep", player().getCurrentItem().title);
        assertEquals("Rising Sweep", text(R.id.track_title));
        // The row marker shows which row is the playing one.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_marker).getVisibility());
    }

    @Test
    public void aTapOnANegativeIndexPlaysNothing() throws Exception {
        open(null);
        // Calling the handler with -1 reaches it with no row behind it; the service must stay
        // stopped.
        screen.onPlaylistItemClick(-1);
        host.runFor(100);
        assertTrue(player().isStopped());
    }

    @Test
    public void playPausePreviousAndNextButtons() throws Exception {
        open(null);
        // Row 0 is Pulse; next moves to Rising Sweep and prev back to Pulse, so the list starts
        // Pulse, Rising Sweep.
        row(0).performClick();
        host.runFor(100);
        // Pausing swaps the visible button to play, and playing swaps it back to pause.
        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player().isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.next);
        assertEquals("Rising Sweep", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Pulse", player().getCurrentItem().title);
    }

    @Test
    public void previousAndNextWithoutAPlaylistSayThereIsNone() throws Exception {
        // The manager is busy loading, so the screen waits for its list.
        host.app.getSharedPreferences(P + "Audio627285.PlaylistManager", 0).edit()
                .putString("STATUS", "LOADING").commit();
        // With STATUS saved as LOADING the screen has no list yet, so prev and next each show one
        // toast: two in all.
        open(null);
        click(R.id.prev);
        click(R.id.next);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() throws Exception {
        open(null);
        // Each indicator tap steps a mode and says so in a toast, while the menu items set a mode
        // directly.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getPlaylist().shuffleMode);
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getPlaylist().shuffleMode);
        // Both modes are kept as enum names in the "AudioActivity" preferences under REPEAT_MODE
        // and PLAYLIST_MODE.
        SharedPreferences prefs = host.app.getSharedPreferences(P + "AudioActivity", 0);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void timesSeekBarAndTheTimeBlinkingWhilePaused() throws Exception {
        open(null);
        row(0).performClick();
        // runFor takes milliseconds here: Pulse lasts three seconds, shown as 0:03, and after 1100
        // the clock reads 0:01, so times are whole seconds in m:ss.
        host.runFor(1100);
        assertEquals("Pulse", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals("0:01", text(R.id.time_current));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // The listener is called as a user drag would call it; the label shows 0:02 at once, while
        // the seek reaches the service only after host.run().
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        assertEquals("0:02", text(R.id.time_current));
        host.run();
        assertTrue(player().getCurrentPosition() >= 2000);
        click(R.id.pause);
        Set<Integer> seen = new HashSet<Integer>();
        // Four steps of 500 while paused must catch the current time both shown and hidden, so the
        // set has to be exactly VISIBLE and INVISIBLE; a GONE would fail it.
        for (int i = 0; i < 4; i++) {
            host.runFor(500);
            seen.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        assertEquals(new HashSet<Integer>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), seen);
    }

    @Test
    public void optionsMenuSharesGoesToTheCurrentTrackAndStops() throws Exception {
        open(null);
        row(0).performClick();
        host.runFor(100);
        menu(R.id.share);
        // Sharing starts an ACTION_SEND whose text is "Listening to " followed by the current
        // title.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Pulse", share.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        menu(R.id.stop);
        assertTrue(player().isStopped());
        // After stop the title is empty, unlike the "No track" of a freshly opened screen.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void aRecreatedScreenRestoresItsState() throws Exception {
        open(null);
        row(1).performClick();
        host.runFor(100);
        // After the round trip through saved state, the title, pause button and row marker must
        // all come back on the new instance.
        recreate();
        assertEquals("Rising Sweep", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_marker).getVisibility());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrackOnce() throws Exception {
        // AutoPlayTrack is a row index; 1 is Rising Sweep.
        open(new Intent(host.app, Audio627285.class).putExtra("AutoPlayTrack", 1));
        host.runFor(100);
        assertTrue(player().isPlaying());
        assertEquals("Rising Sweep", player().getCurrentItem().title);
        menu(R.id.stop);
        // Restarting the same instance and then recreating it must both leave the player stopped,
        // so the extra plays only once.
        controller.pause().stop().restart().resume();
        host.runFor(100);
        assertTrue(player().isStopped());
        recreate();
        assertTrue(player().isStopped());
    }

    @Test
    public void rowShareSendsTheTrackAsText() throws Exception {
        open(null);
        // Row 2 is Low Drone (download), whose uri is DRONE; the shared text is "Listening to ",
        // the title, a space and the uri.
        contextItem(4, 2);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Low Drone (download) " + DRONE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void alarmGoesThroughWriteSettingsAndStorageToTheDefaultSound() throws Exception {
        // With write-settings refused, the alarm item first asks for confirmation; its positive
        // button opens the system settings screen with request code 50.
        writeSettings(false);
        open(null);
        contextItem(3, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        writeSettings(true);
        // receiveResult matches the intent started for a result, so onActivityResult gets request
        // code 50 while the app-op now allows writing.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // Only then is storage asked for, with request code 3; a grant of 0 is PERMISSION_GRANTED,
        // and grantPermissions makes later checks agree with it.
        assertEquals(3, asked.requestCode);
        shadowOf(host.app).grantPermissions(STORAGE);
        screen.onRequestPermissionsResult(3, asked.requestedPermissions, new int[] {0});
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aDeniedStoragePermissionClearsThePendingRequest() throws Exception {
        writeSettings(true);
        open(null);
        contextItem(2, 0);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        // -1 is PERMISSION_DENIED, which must drop the pending request.
        screen.onRequestPermissionsResult(2, new String[] {STORAGE}, new int[] {-1});
        // Back from the settings screen, a request still pending would go on now.
        shadowOf(host.app).grantPermissions(STORAGE);
        // With storage now granted, returning with code 50 would carry on any request still
        // stored; the null notification sound shows none was.
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        host.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aLiveStreamIsRefusedAsRingtone() throws Exception {
        writeSettings(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        open(null);
        // The loaded item has type "stream", which is what the ringtone action refuses.
        loadList("http://localhost:8765/stream", "Station", "stream");
        contextItem(1, 0);
        assertEquals("A live stream can't be used as ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void streamInfoShowsTheStationFigures() throws Exception {
        open(null);
        loadList("http://localhost:8765/stream", "Station", "stream");
        contextItem(6, 0);
        // The info lookup finishes off the main thread, so the test polls until the screen reports
        // its dialog shown.
        await(() -> screen.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(text(info.getWindow().getDecorView(), R.id.title_text).startsWith("Station"));
        String figures = text(info.getWindow().getDecorView(), R.id.shoutcast_text);
        assertTrue(figures, figures.startsWith("Station online") && figures.endsWith("Bitrate: 128 kbps"));
        // Stream info shows station figures and hides the tag rows, such as the artist heading.
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
    }

    @Test
    public void tagInfoShowsTheTagsAndSurvivesRecreation() throws Exception {
        // The shadow retriever answers only for sources registered here, keyed by the DRONE uri;
        // no album is registered, so the album row stays hidden.
        ShadowMediaMetadataRetriever.addMetadata(DRONE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Hum Band");
        ShadowMediaMetadataRetriever.addMetadata(DRONE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        open(null);
        contextItem(6, 2);
        await(() -> screen.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Hum Band", text(info.getWindow().getDecorView(), R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        recreate();
        // The platform brings a managed dialog back this way; Robolectric's showDialog keeps no
        // managed dialogs to restore.
        screen.showDialog(2);
        Dialog again = ShadowDialog.getLatestDialog();
        // The new dialog must be a different object built from what the recreated screen kept: the
        // year and the row's title.
        assertNotSame(info, again);
        assertEquals("2020", text(again.getWindow().getDecorView(), R.id.year_text));
        assertEquals("Low Drone (download)", text(again.getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void downloadFromTheRowMenuCachesTheRowThenPlaysFromTheFile() throws Exception {
        open(null);
        // The long click must open the row menu, whose list offers "Download and play".
        assertTrue(row(2).performLongClick());
        ListView offered = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertTrue(shadowOf(offered).findIndexOfItemContainingText("Download and play") >= 0);
        contextItem(12, 2);
        // The download runs in the background; the row's status text turns to "Downloaded" when it
        // is done.
        await(() -> "Downloaded".equals(text(row(2), R.id.row_status)));
        row(2).performClick();
        host.runFor(100);
        assertTrue(player().isPlaying());
        assertFalse(player().isStreaming());
        String file = host.service(AudioCacheService.class).getFilePath(DRONE);
        // Playback then uses the file path AudioCacheService keeps for DRONE rather than the
        // stream, which is why isStreaming is false.
        assertEquals(DataSource.toDataSource(file), shadowOf(player().mediaControls.player).getDataSource());
    }
}

