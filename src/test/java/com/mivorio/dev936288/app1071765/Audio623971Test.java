/*
 * Robolectric tests of the Audio623971 screen running against an AppHost. Each test starts the
 * screen, lets host.run() deliver the services it starts, and checks rows, player state, toasts,
 * menus, dialogs or stored preferences. The helpers cover starting the screen, scrolling to a row
 * and fetching it, clicking and letting time pass, and reading the groups of a row's context menu.
 * AsyncTasks run through an executor that calls them inline. tearDown stops the screen before
 * closing the host, so receivers and bindings don't leak into the next test.
 */
package com.mivorio.dev936288.app1071765;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio623971Test {
    private AppHost host;
    /**
     * Set only by start(), so tearDown knows whether there is a screen to stop.
     */
    private ActivityController<Audio623971> controller;
    private Audio623971 activity;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new host, while the station server inside it is shared across tests.
        host = new AppHost();
        // The screen's lookups and cache sync run as they are started.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable task) {
                // Each task runs on the calling thread instead of on a pool.
                task.run();
            }
        });
    }

    @After
    public void tearDown() {
        // onStop unregisters the screen's receivers from the LocalBroadcastManager singleton.
        if (controller != null) {
            // Only a screen built through start() is taken through pause, stop and destroy here.
            controller.pause().stop().destroy();
        }
        host.close();
        // Clears DataSource's static state, such as the file-descriptor transform that one test
        // installs.
        DataSource.reset();
    }

    private Audio623971 start(Intent intent) throws Exception {
        // setup() takes the screen up to resumed and visible; host.run() then delivers the service
        // starts it made.
        controller = Robolectric.buildActivity(Audio623971.class, intent).setup();
        host.run();
        return activity = controller.get();
    }

    private Audio623971 start() throws Exception {
        return start(new Intent(host.app, Audio623971.class));
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View row(int index) throws Exception {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Scrolling makes the RecyclerView lay the row out, and the short run lets that layout
        // happen before the holder is looked up.
        list.scrollToPosition(index);
        host.runFor(20);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private String rowText(int index, int id) throws Exception {
        return ((TextView) row(index).findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        // The 100 ms lets the player's posted work and any started services run before the
        // assertions.
        host.runFor(100);
    }

    private void tap(int index) throws Exception {
        row(index).performClick();
        host.runFor(100);
    }

    /** Picks a row's context-menu entry of the group, as the menu would. */
    private boolean rowAction(int group, int index) throws Exception {
        // The item id is the row index and the group is the action, matching the ids that
        // addRowActions gives.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return activity.onContextItemSelected(item);
    }

    /** The groups of the entries a long press on the row offers. */
    private List<Integer> rowMenu(int index) throws Exception {
        // In Robolectric the long click shows the context menu as a dialog whose list items are
        // the MenuItems; their group ids are read in order.
        row(index).performLongClick();
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<Integer> groups = new ArrayList<Integer>();
        for (int i = 0; i < entries.getCount(); i++) {
            groups.add(((MenuItem) entries.getItemAtPosition(i)).getGroupId());
        }
        // Dismissed so the menu doesn't stay open into the test's next step.
        ShadowDialog.getLatestDialog().dismiss();
        return groups;
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String sharedText() {
        // Each call consumes the next started activity.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String modePref(String key) {
        // The screen stores its playback modes by name in this preferences file.
        return host.app.getSharedPreferences("com.mivorio.dev936288.app1071765.AudioActivity", 0).getString(key, null);
    }

    /** The text of a field of the track-info dialog, or null when the field is hidden. */
    private String infoField(int id) {
        TextView field = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return field.getVisibility() == View.VISIBLE ? field.getText().toString() : null;
    }

    @Test
    public void opensWithItsTitleAndRowsAndHandsTheListToThePlayer() throws Exception {
        // The playlist has four rows, with the live stream in row 3; the now-playing title reads
        // "No track" until something plays.
        start();
        assertEquals("Audio 623971", activity.getTitle().toString());
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Station Live", rowText(3, R.id.row_title));
        assertEquals("No track", text(R.id.track_title));
        assertEquals("Audio623971/playlist_1071765_936288_623971", player().getPlaylist().id);
    }

    @Test
    public void aTappedRowPlaysThroughThePlayer() throws Exception {
        start();
        tap(1);
        assertTrue(player().isPlaying());
        assertEquals("Evening Bells", player().getCurrentItem().title);
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_marker).getVisibility());

        // NO_POSITION (-1), as a row being removed reports it, must leave the current track and
        // index unchanged.
        activity.onPlaylistItemClick(-1);
        host.runFor(100);
        assertEquals("Evening Bells", player().getCurrentItem().title);
        assertEquals(1, player().getPlaylist().getCurrentIndex());
    }

    @Test
    public void transportButtonsPauseResumeAndMove() throws Exception {
        start();
        tap(1);
        // Pause and play swap the visible button; next from row 1 reaches Low Drone, and prev
        // returns to Evening Bells.
        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player().isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        click(R.id.next);
        assertEquals("Low Drone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Evening Bells", player().getCurrentItem().title);
    }

    @Test
    public void prevAndNextWithoutAPlaylistSaySo() throws Exception {
        // A busy manager leaves the screen waiting for its list.
        host.app.getSharedPreferences("com.mivorio.dev936288.app1071765.Audio623971.PlaylistManager", 0)
                .edit().putString("STATUS", "LOADING").commit();
        // With the manager's stored status at LOADING the screen has no list, so next and prev
        // only show a toast.
        start();
        click(R.id.next);
        assertEquals("There is no playlist", toast());
        // The reset makes the second assertion read the toast from prev, not the one from next.
        ShadowToast.reset();
        click(R.id.prev);
        assertEquals("There is no playlist", toast());
    }

    @Test
    public void shuffleAndRepeatAreSetAndKept() throws Exception {
        start();
        // Each indicator click shows a toast, stores the mode name and updates the player's
        // playlist.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        assertEquals("SHUFFLE", modePref("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getPlaylist().shuffleMode);
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", toast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());

        // The options menu sets the modes directly, and they are stored by name as ALL_TRACKS and
        // SEQUENTIAL.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("ALL_TRACKS", modePref("REPEAT_MODE"));
        assertEquals("SEQUENTIAL", modePref("PLAYLIST_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);
    }

    @Test
    public void theSeekBarSeeksThePlayer() throws Exception {
        start();
        tap(0);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(3000, bar.getMax());
        // fromUser is true, as for a drag; 2000 ms shows as "0:02" and becomes the player's
        // position.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.run();
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2000, player().getCurrentPosition());
    }

    @Test
    public void nowPlayingShowsTitleAndTimesAndBlinksWhilePaused() throws Exception {
        start();
        tap(2);
        assertEquals("Low Drone", text(R.id.track_title));
        // The 3000 ms length shows as "0:03", and after 1000 ms of looper time the current time
        // reads "0:01".
        assertEquals("0:03", text(R.id.time_total));
        host.runFor(1000);
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        View time = activity.findViewById(R.id.time_current);
        // While paused, the current time blinks: it is hidden at 400 ms and shown again by 900 ms.
        host.runFor(400);
        assertEquals(View.INVISIBLE, time.getVisibility());
        host.runFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void optionsMenuSharesGoesToTheTrackAndStops() throws Exception {
        start();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertNull("a fixed list has nothing to refresh", toolbar.getMenu().findItem(R.id.refresh));
        tap(0);
        shadowOf(activity).clickMenuItem(R.id.share);
        // The share text names the playing track.
        assertEquals("Listening to Morning Chime", sharedText());
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", toast());
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(player().isStopped());
        // After stop the title is "", unlike the "No track" shown before anything has played.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void aRecreatedScreenShowsThePlayingTrack() throws Exception {
        start();
        tap(2);
        // recreate() destroys the activity and builds a new one, which must show the playing
        // track, the pause button and the row marker again.
        activity = controller.recreate().get();
        host.run();
        assertEquals("Low Drone", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.row_marker).getVisibility());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysOnce() throws Exception {
        // AutoPlayTrack 2 starts Low Drone once; after row 0 is tapped, a stop, restart and resume
        // must not start row 2 again.
        start(new Intent(host.app, Audio623971.class).putExtra("AutoPlayTrack", 2));
        host.runFor(100);
        assertEquals("Low Drone", player().getCurrentItem().title);
        tap(0);
        controller.pause().stop().restart().resume();
        host.runFor(100);
        assertEquals("Morning Chime", player().getCurrentItem().title);
    }

    @Test
    public void theRowMenuOffersPlayerActionsAndShares() throws Exception {
        start();
        tap(1);
        // On the playing row 1 the player entries are 16 pause, 17 stop and 18 restart; row 3,
        // which isn't current, gets only 14 play after the same leading entries, of which 6 and 4
        // open the info dialog and share in other tests.
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 16, 17, 18), rowMenu(1));
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 14), rowMenu(3));
        // Group 16 on row 1 pauses the playing track.
        rowAction(16, 1);
        host.run();
        assertTrue(player().isPaused());
        // onContextItemSelected returns true for an entry it handled; group 4 shares row 0.
        assertTrue(rowAction(4, 0));
        assertEquals("Listening to Morning Chime", sharedText());
    }

    @Test
    public void rowsShowTheirCacheState() throws Exception {
        start();
        AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
        // The cache map is edited directly: bells.ogg gets a real file and the downloaded flag,
        // and drone.ogg gets the ERROR state.
        cache.setFileName("bells.ogg", "bells-cached.ogg");
        new File(cache.getDirectory()).mkdirs();
        assertTrue(new File(cache.getPath("bells.ogg")).createNewFile());
        cache.setDownloaded("bells.ogg", true);
        cache.setState("drone.ogg", CacheItem.CacheState.ERROR);
        host.run();
        // The rows are rebound on scroll and read their status from the map, giving "Downloaded"
        // and "Download failed".
        assertEquals("Downloaded", rowText(1, R.id.row_status));
        assertEquals("Download failed", rowText(2, R.id.row_status));
    }

    @Test
    public void anAlarmSoundIsSetFromARow() throws Exception {
        // Both permissions are granted up front, so no permission request interrupts the action.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        // Group 3 on row 0 starts SetRingtoneService, and host.run() runs it on its worker, after
        // which an alarm default is set.
        rowAction(3, 0);
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aLiveStreamIsRefusedAsASound() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        // Group 2 on the live stream is refused by the screen with a toast, and no service is
        // started.
        rowAction(2, 3);
        assertEquals("A live stream can't be used as notification sound", toast());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void aDeniedStoragePermissionDropsThePendingRequest() throws Exception {
        // Only WRITE_SETTINGS is granted, so group 1 on row 0 asks for storage with request code
        // 1.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        start();
        rowAction(1, 0);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        activity.onRequestPermissionsResult(1, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // Coming back from the write-settings screen no longer goes on with the request.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        // No new permission request follows, and no service is started.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void aScreenStoppedBeforeThePlayerAnswersLeavesNoBinding() throws Exception {
        // The screen is stopped before host.run() lets the player answer, yet no service
        // connection may remain bound afterwards.
        Robolectric.buildActivity(Audio623971.class, new Intent(host.app, Audio623971.class))
                .create().start().stop().destroy();
        host.run();
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void aStreamsInfoComesFromItsStationAndSurvivesRecreation() throws Exception {
        start();
        // Group 6 on the live stream row fetches figures from the local station server and shows
        // them in the info dialog.
        rowAction(6, 3);
        host.runFor(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(infoField(R.id.title_text).startsWith("Station Live"));
        assertTrue(infoField(R.id.shoutcast_text).startsWith("Station "));
        assertTrue(infoField(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
        // A stream has no tags, so the tag fields stay hidden while the playlist's description is
        // shown.
        assertNull(infoField(R.id.artist_text));
        assertEquals("The station's live stream", infoField(R.id.description_text));

        String station = infoField(R.id.shoutcast_text);
        // The rebuilt screen must show the dialog again with the same station text.
        activity = controller.recreate().get();
        host.run();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(station, infoField(R.id.shoutcast_text));
    }

    @Test
    public void anAssetsInfoComesFromItsTags() throws Exception {
        // The descriptor is named by its offset, so metadata registered for the asset opened here
        // is found when the screen reads the same asset.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            public String toString(FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
        AssetFileDescriptor afd = host.app.getAssets().openFd("chime.ogg");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        // Only artist and year are registered: the album field stays hidden, the title still shows
        // Morning Chime, and an asset has no station figures.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bells");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        start();
        rowAction(6, 0);
        host.runFor(100);
        assertEquals("Morning Chime", infoField(R.id.title_text));
        assertEquals("The Bells", infoField(R.id.artist_text));
        assertEquals("1999", infoField(R.id.year_text));
        assertNull(infoField(R.id.album_text));
        assertNull(infoField(R.id.shoutcast_text));
    }
}
