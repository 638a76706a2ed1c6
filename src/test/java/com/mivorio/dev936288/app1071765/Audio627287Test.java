/*
 * Robolectric tests for the Audio627287 screen, whose playlist manager expands a feed into rows
 * when the screen opens and then saves the result. A receiver registered with
 * LocalBroadcastManager in setUp records the last word of each manager broadcast in arrival order,
 * so a test can check the load sequence; tearDown unregisters it and destroys the activity because
 * both outlive a test. open() sets the activity up and runs the host, rows() lays out the list
 * tall enough for every row, and trackInfo() drives the info lookup through a context item and
 * waits on its task. text() reports a hidden view as "(hidden)", so one comparison checks both
 * visibility and content.
 */
package com.mivorio.dev936288.app1071765;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio627287Test {
    private AppHost host;
    /**
     * Holds the controller, not the activity; it stays null until open() runs.
     */
    private ActivityController<Audio627287> screen;
    /** The manager's broadcasts, by their last word. */
    private final List<String> heard = new ArrayList<String>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps the text after the last dot, so an action ending in "broadcast.PLAYLIST_SAVED"
            // is heard as "PLAYLIST_SAVED"; an action with no dot is kept whole, since -1 + 1 is
            // 0.
            heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        // The five actions are ACTION_PREFIX plus "broadcast." plus each word, matching what the
        // manager sends.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(Audio627287_PlaylistManager.ACTION_PREFIX + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test.
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        // Its receivers would otherwise hear the next test's manager.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        host.close();
        // Clears the file-descriptor transform one test installs, so it can't change how later
        // tests key their sources.
        DataSource.reset();
    }

    private Audio627287 open() throws Exception {
        screen = Robolectric.buildActivity(Audio627287.class).setup();
        host.run();
        return screen.get();
    }

    private static RecyclerView rows(Audio627287 activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /** Asks for a row's track info, waits for its lookup, and returns dialog 2. */
    private Dialog trackInfo(Audio627287 activity, int row) throws Exception {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        // Group 6 is the info action; a false return means the screen did not handle it.
        assertTrue(activity.onContextItemSelected(item));
        // Blocks up to ten seconds on the lookup, failing on timeout, then host.run() delivers the
        // result to the main thread so the dialog is showing.
        activity.trackInfoTask.get(10, TimeUnit.SECONDS);
        host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Any view not VISIBLE reads as "(hidden)", whether INVISIBLE or GONE.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
    }

    @Test
    public void theScreenOpensWithTheFeedExpandedIntoTheStationsEpisodesThenSaved() throws Exception {
        Audio627287 activity = open();

        // With nothing saved, the manager reports no list, expands the feed, then saves, in that
        // order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals("Audio 627287", activity.getTitle().toString());
        RecyclerView list = rows(activity);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        // The list's own two items come first, then the feed's files titled by their file names.
        assertEquals(Arrays.asList("Rising Sweep", "Station Live", "bells.ogg", "chime.ogg", "drone.ogg",
                "pulse.ogg", "sweep.ogg"), titles);
        // Reading the saved file back checks the id and that item 3 is the chime file's uri.
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.read(host.app, "Audio627287_playlist.json");
        Playlist savedList = saved.getPlaylist(host.app);
        assertEquals("Audio627287/playlist_1071765_936288_627287", savedList.id);
        assertEquals("http://localhost:8765/files/chime.ogg", savedList.getItem(3).uri);
    }

    @Test
    public void aTappedRowPlaysThroughAudioService() throws Exception {
        Audio627287 activity = open();
        // Child 3 is chime.ogg; assertSame shows the service plays the playlist's own item object.
        rows(activity).getChildAt(3).performClick();
        host.runFor(200);

        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("chime.ogg", service.getCurrentItem().title);
        assertSame(service.getPlaylist().getItem(3), service.getCurrentItem());
        assertEquals("Audio627287/playlist_1071765_936288_627287", service.getPlaylist().id);
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStationsFigures() throws Exception {
        Audio627287 activity = open();
        Dialog dialog = trackInfo(activity, 1);

        // For the stream the title joins the station title and the current track with a blank
        // line.
        assertEquals("Station Live\n\nbells.ogg", text(dialog, R.id.title_text));
        String station = text(dialog, R.id.shoutcast_text);
        assertTrue(station, station.startsWith("Station online\nListeners: "));
        assertTrue(station, station.endsWith("\nMax listeners: 32\nBitrate: 128 kbps"));
        assertEquals("(hidden)", text(dialog, R.id.artist_text));
        assertEquals("The station's live stream", text(dialog, R.id.description_text));
        assertEquals(null, activity.lastBadUri);
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // The screen opens its own descriptor of the asset: tags are keyed by offset alone.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                // The screen opens its own descriptor, so keying by offset alone lets that
                // descriptor match the tags registered here.
                return "asset@" + offset;
            }
        });
        AssetFileDescriptor afd = host.app.getAssets().openFd("sweep.ogg");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");

        Audio627287 activity = open();
        Dialog dialog = trackInfo(activity, 0);

        assertEquals("Rising Sweep", text(dialog, R.id.title_text));
        assertEquals("Tone Maker", text(dialog, R.id.artist_text));
        assertEquals("Test Tones", text(dialog, R.id.album_text));
        // No year tag is registered, so the year row shows the genre under the heading "Genre".
        assertEquals("Genre", text(dialog, R.id.year_heading));
        assertEquals("Ambient", text(dialog, R.id.year_text));
        assertEquals("(hidden)", text(dialog, R.id.shoutcast_text));
        assertEquals("A tone that rises", text(dialog, R.id.description_text));
    }
}
