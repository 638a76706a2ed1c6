/*
 * Robolectric tests drive the Audio627289 screen against the AudioService that an AppHost
 * provides, and read results back through views, toasts, dialogs, preferences and the player
 * itself. Each test gets a fresh host in setUp and closes it in tearDown. Helpers build the screen
 * and let the host run, read the rows laid out in the list, find a context-menu item by group id,
 * tap a row, write a playlist file that the screen loads on start, and switch the write-settings
 * app op. The tests cover loading, playback, modes, seeking, menus, the track info dialog,
 * caching, alarms and sharing.
 */
package com.mivorio.dev936288.app1071765;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Most tests reach the screen through build or start, which let the host run once after setup; one
 * test builds it directly, so that nothing queued has run yet.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio627289Test {
    /**
     * The URI behind the list's second row, whose title is its file name, bells.ogg; next from row
     * 0 and the AutoPlayTrack extra 1 both land on it.
     */
    private static final String EPISODE = "http://localhost:8765/files/bells.ogg";
    private AppHost host;
    /**
     * The host's AudioService, used to check state, current item, position and modes directly
     * instead of through the views.
     */
    private AudioService player;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        player = host.service(AudioService.class);
        // The screen's AsyncTasks (track info, cache sync) run at once; their results wait for the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, even a failing one, so each test starts with a new
        // host.
        host.close();
    }

    /**
     * setup() takes the activity through create, start, resume and visible; host.run() then lets
     * the work those steps queued finish before the test looks. The controller is returned so that
     * a test can recreate the screen.
     */
    private ActivityController<Audio627289> build(Intent intent) throws Exception {
        ActivityController<Audio627289> screen = Robolectric.buildActivity(Audio627289.class, intent).setup();
        host.run();
        return screen;
    }

    private Audio627289 start() throws Exception {
        // The usual entry point: an explicit intent with no extras, built and returned as the
        // activity.
        return build(new Intent(host.app, Audio627289.class)).get();
    }

    /** The rows on screen: the title of each, with its cache status when it has one. */
    private List<String> rows(Audio627289 screen) throws Exception {
        // Lets the host run for 20 first, so that results still waiting on it reach the list
        // before it is read.
        host.runFor(20);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<String>();
        // Only child views are read, that is the rows laid out on screen, which can be fewer than
        // the adapter's items: the first test has 6 items but compares only the first three rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            String status = text(list.getChildAt(i), R.id.row_status);
            // A row with a status joins it after one space, as in "bells.ogg Downloaded"; a row
            // whose status is empty gives just its title.
            rows.add(text(list.getChildAt(i), R.id.row_title) + (status.isEmpty() ? "" : " " + status));
        }
        return rows;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Returns View.VISIBLE, INVISIBLE or GONE as the view reports it, and the tests compare that
     * value directly.
     */
    private static int shown(View parent, int id) {
        return parent.findViewById(id).getVisibility();
    }

    /** The row's context-menu item of this group, or null when the menu has none. */
    private static MenuItem action(Audio627289 screen, int row, int group) {
        // A fresh menu is filled by calling onCreateItemContextMenu for the row, with no long
        // press; the first item in the group is returned, so a group with several items yields
        // only its first.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateItemContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void play(Audio627289 screen, int row) throws Exception {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        // The host runs for 100 after the click, so that the tap's effects on the player and the
        // controls are in place when the caller checks them.
        host.runFor(100);
    }

    private void saveList(String uri) throws Exception {
        // A one-track playlist whose single row has the title "Saved track" and the description
        // "Kept in the file", which the info dialog shows when the track cannot be opened.
        Playlist saved = new Playlist(new ArrayList<AudioItem>(Arrays.asList(
                new AudioItem(uri, "Saved track", "Kept in the file", AudioItem.Type.TRACK))));
        saved.id = "Audio627289/playlist_1071765_936288_627289";
        // This is the file name the first test sees written on start; when it exists, start loads
        // this list instead of the feed, leaving one row.
        new Playlist.PlaylistLoader(saved).write(host.app, "Audio627289_playlist.json");
    }

    private void setCanWrite(boolean allowed) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package to MODE_ALLOWED or
        // MODE_ERRORED; when it is errored, the alarm flow first opens the system write-settings
        // screen.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void opensWithItsTitleAndTheFeedExpandedIntoEpisodesThenSavesThem() throws Exception {
        Audio627289 screen = start();
        assertEquals("Audio 627289", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        // The adapter holds 6 items after the feed is expanded, but only the first three rows are
        // compared.
        assertEquals(6, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(Arrays.asList("Evening Bells", "bells.ogg", "chime.ogg"), rows(screen).subList(0, 3));
        // Once expanded, the list is saved, so both the status and the file on disk are checked.
        assertEquals(PlaylistStatus.SAVED, Audio627289_PlaylistManager.readStatus(screen));
        assertTrue(host.app.getFileStreamPath("Audio627289_playlist.json").exists());
        assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void aLaterStartLoadsTheSavedFile() throws Exception {
        saveList("chime.ogg");
        // With the file written before start, only its one row appears and the feed is not
        // expanded.
        assertEquals(Arrays.asList("Saved track"), rows(start()));
    }

    @Test
    public void theRefreshActionExpandsTheFeedAgain() throws Exception {
        saveList("chime.ogg");
        Audio627289 screen = start();
        // Refresh expands the feed again even though a saved file exists, and the feed replaces
        // the saved row.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.run();
        assertEquals(Arrays.asList("Evening Bells", "bells.ogg", "chime.ogg"), rows(screen).subList(0, 3));
    }

    @Test
    public void aTappedRowPlaysWithItsTitleAndTimesAndPausedTimeBlinks() throws Exception {
        Audio627289 screen = start();
        View controls = screen.findViewById(R.id.music_controls);
        play(screen, 0);
        assertEquals("Evening Bells", player.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertEquals("Evening Bells", text(controls, R.id.track_title));
        assertEquals("0:03", text(controls, R.id.time_total));
        assertEquals(View.VISIBLE, shown(controls, R.id.pause));
        // After another 1500 on the host, the current time reads 0:01 of the 0:03 total.
        host.runFor(1500);
        assertEquals("0:01", text(controls, R.id.time_current));

        controls.findViewById(R.id.pause).performClick();
        // While paused, the current time blinks: 600 into the pause it is INVISIBLE and 500 later
        // it is VISIBLE again; once play resumes, it stays VISIBLE.
        host.runFor(600);
        assertEquals(AudioService.PlaybackState.Paused, player.getState());
        assertEquals(View.VISIBLE, shown(controls, R.id.play));
        assertEquals(View.INVISIBLE, shown(controls, R.id.time_current));
        host.runFor(500);
        assertEquals(View.VISIBLE, shown(controls, R.id.time_current));

        controls.findViewById(R.id.play).performClick();
        host.runFor(100);
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertEquals(View.VISIBLE, shown(controls, R.id.time_current));
    }

    @Test
    public void aTapOnANegativeIndexPlaysNothing() throws Exception {
        Audio627289 screen = start();
        // Called directly rather than through a click, with an index below zero: no service is
        // started and the player stays Stopped.
        screen.onPlaylistItemClick(-1);
        assertNull(shadowOf(host.app).getNextStartedService());
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
    }

    @Test
    public void nextAndPreviousMoveThroughTheListThePlayerHolds() throws Exception {
        Audio627289 screen = start();
        play(screen, 0);
        // From row 0, next moves to row 1, whose uri is EPISODE; previous then returns to row 0.
        screen.findViewById(R.id.next).performClick();
        host.runFor(100);
        assertEquals(EPISODE, player.getCurrentItem().uri);
        screen.findViewById(R.id.prev).performClick();
        host.runFor(100);
        assertEquals("Evening Bells", player.getCurrentItem().title);
    }

    @Test
    public void nextAndPreviousWithoutAPlaylistSayThereIsNone() throws Exception {
        // The list is still being loaded by its manager, which has not run yet.
        Audio627289 screen = Robolectric.buildActivity(Audio627289.class).setup().get();
        // Both buttons answer with the same toast while no playlist is loaded.
        screen.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        // Clearing the toasts makes the second assertion depend only on the previous button.
        ShadowToast.reset();
        screen.findViewById(R.id.prev).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenuItemsAreKeptInPreferences() throws Exception {
        Audio627289 screen = start();
        // The preferences file name is the one the screen writes to, used as it stands; mode 0 is
        // private.
        SharedPreferences prefs = screen.getSharedPreferences("com.mivorio.dev936288.app1071765.AudioActivity", 0);
        // One tap on each indicator sets shuffle to SHUFFLE and repeat to ONE_TRACK.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        play(screen, 0);
        // After a track plays, the menu items set both the stored modes and the player's own
        // modes, back to ALL_TRACKS and SEQUENTIAL.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayer() throws Exception {
        Audio627289 screen = start();
        play(screen, 0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it; 2000
        // becomes the player position and shows as 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertEquals(2000, player.getCurrentPosition());
        assertEquals("0:02", text(screen.findViewById(R.id.music_controls), R.id.time_current));
    }

    @Test
    public void theOptionsMenuSharesGoesToTheCurrentTrackAndStops() throws Exception {
        Audio627289 screen = start();
        play(screen, 0);
        ShadowActivity shadow = shadowOf(screen);
        // Share starts an ACTION_SEND intent whose text names the track that was played.
        shadow.clickMenuItem(R.id.share);
        Intent share = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Evening Bells", share.getStringExtra(Intent.EXTRA_TEXT));
        shadow.clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        // Stop leaves the player Stopped and the controls showing the play button again.
        shadow.clickMenuItem(R.id.stop);
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
        assertEquals(View.VISIBLE, shown(screen.findViewById(R.id.music_controls), R.id.play));
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrackOnce() throws Exception {
        // The AutoPlayTrack extra 1 plays the second row once the host runs; stopping and then
        // refreshing does not play it again, so the extra acts only once.
        Audio627289 screen = build(new Intent(host.app, Audio627289.class).putExtra("AutoPlayTrack", 1)).get();
        host.runFor(100);
        assertEquals(EPISODE, player.getCurrentItem().uri);
        shadowOf(screen).clickMenuItem(R.id.stop);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.runFor(100);
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
    }

    @Test
    public void aTagLookupShowsTheTrackInfoWithoutEmptyFieldsAcrossRecreation() throws Exception {
        // Tags are registered for EPISODE before the screen exists, so the lookup for row 1 finds
        // an artist and a year but no album or stream fields, and those stay GONE.
        ShadowMediaMetadataRetriever.addMetadata(EPISODE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Ringers");
        ShadowMediaMetadataRetriever.addMetadata(EPISODE, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ActivityController<Audio627289> screen = build(new Intent(host.app, Audio627289.class));
        play(screen.get(), 0);
        // Row 1's item in group 6 is selected directly, and the host runs until the lookup's
        // dialog shows.
        screen.get().onContextItemSelected(action(screen.get(), 1, 6));
        host.run();
        // The first pass checks the dialog as shown; the second recreates the screen and checks
        // that the dialog is showing again with the same fields and that the controls still name
        // the playing track.
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 1) {
                screen.recreate();
                host.run();
                assertEquals("Evening Bells", text(screen.get().findViewById(R.id.music_controls), R.id.track_title));
            }
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            assertEquals("bells.ogg", text(info.getWindow().getDecorView(), R.id.title_text));
            assertEquals("The Ringers", text(info.getWindow().getDecorView(), R.id.artist_text));
            assertEquals("1999", text(info.getWindow().getDecorView(), R.id.year_text));
            assertEquals(View.GONE, shown(info.getWindow().getDecorView(), R.id.album_heading));
            assertEquals(View.GONE, shown(info.getWindow().getDecorView(), R.id.shoutcast_text));
        }
    }

    @Test
    public void aScreenRecreatedWhileAnAssetsInfoIsFetchedLoadsItsListAgain() throws Exception {
        // The lookup is still running when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ActivityController<Audio627289> screen = build(new Intent(host.app, Audio627289.class));
        // Row 0's item in group 6 starts the lookup, and the screen is then recreated at once.
        screen.get().onContextItemSelected(action(screen.get(), 0, 6));
        screen.recreate();
        // The platform prepares the restored progress dialog before the list is loaded again;
        // Robolectric's dialogs are not restored, so the test does it.
        screen.get().onPrepareDialog(3, new ProgressDialog(screen.get()));
        host.run();
        // After the host runs, the recreated screen again lists all 6 items.
        assertEquals(6, ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheRowsOwnInfo() throws Exception {
        // The saved list's only row points at gone.ogg, which cannot be opened, so the dialog
        // falls back to the row's own title and description and hides the artist field.
        saveList("gone.ogg");
        Audio627289 screen = start();
        screen.onContextItemSelected(action(screen, 0, 6));
        host.run();
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Saved track", text(info, R.id.title_text));
        assertEquals("Kept in the file", text(info, R.id.description_text));
        assertEquals(View.GONE, shown(info, R.id.artist_text));
    }

    @Test
    public void theDownloadActionCachesARowWhichThenOffersToDeleteIt() throws Exception {
        Audio627289 screen = start();
        // Row 1 offers no group 19 item before the download; after its group 12 item is chosen,
        // the row shows Downloaded, the group 12 item is gone and a group 19 item appears, while
        // row 0 still has a group 14 item.
        assertNull(action(screen, 1, 19));
        screen.onContextItemSelected(action(screen, 1, 12));
        host.run();
        assertEquals("bells.ogg Downloaded", rows(screen).get(1));
        assertNull(action(screen, 1, 12));
        assertNotNull(action(screen, 1, 19));
        assertNotNull(action(screen, 0, 14));
    }

    @Test
    public void settingAnAlarmGoesThroughWriteSettingsAndStoragePermission() throws Exception {
        // Write-settings is denied, so confirming the dialog for row 0's group 3 item opens
        // ACTION_MANAGE_WRITE_SETTINGS for a result, with request code 50.
        setCanWrite(false);
        Audio627289 screen = start();
        screen.onContextItemSelected(action(screen, 0, 3));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        // With write-settings allowed and storage granted, the settings result is fed back, and
        // the flow goes on to set the default alarm sound.
        setCanWrite(true);
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        shadowOf(screen).receiveResult(settings.intent, 0, null);
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aDeniedStoragePermissionClearsThePendingRequest() throws Exception {
        Audio627289 screen = start();
        screen.onContextItemSelected(action(screen, 0, 2));
        // The group 2 item asks for storage permission with request code 2.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(2, new String[] {WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        // A later write-settings answer finds nothing pending, so no sound is set.
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The result arrives with code 50, the code the write-settings request used, and no
        // service is started.
        screen.onActivityResult(50, 0, null);
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void theShareActionSendsTheRowAsText() throws Exception {
        Audio627289 screen = start();
        // Row 0's group 4 item sends an intent whose text names the row's title.
        screen.onContextItemSelected(action(screen, 0, 4));
        assertEquals("Listening to Evening Bells", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
