package com.mivorio.dev936288.app1071765;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    private final List<String> heard = new ArrayList<String>();

    @Test
    public void rowsShowTheTracksAndReportTapsAndLongPresses() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Playlist playlist = new Playlist.PlaylistExpander(activity).fromResources(activity,
                R.array.Audio623971_track_files, R.array.Audio623971_track_titles,
                R.array.Audio623971_track_descriptions, R.array.Audio623971_track_types).build();
        playlist.setCurrentIndex(1);
        PlaylistAdapter adapter = new PlaylistAdapter(activity,
                new PlaylistAdapter.PlaylistItemClickListener() {
                    @Override
                    public void onPlaylistItemClick(int position) {
                        heard.add("tap " + position);
                    }
                },
                new PlaylistAdapter.PlaylistItemContextListener() {
                    @Override
                    public void onCreateItemContextMenu(ContextMenu menu, int position) {
                        heard.add("menu " + position);
                        menu.add(4, position, 0, R.string.audio_context_menu_share);
                    }
                }, null, R.layout.audio_list_row_audio623971);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        adapter.setPlaylist(playlist);
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 480);

        assertEquals(4, list.getChildCount());
        View row = list.getChildAt(2);
        assertEquals("Low Drone", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals("A slow low hum", ((TextView) row.findViewById(R.id.row_description)).getText().toString());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.row_marker).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.row_marker).getVisibility());
        assertEquals(playlist.getItem(2), adapter.getItem(2));

        row.performClick();
        assertTrue(row.performLongClick());
        assertEquals(Arrays.asList("tap 2", "menu 2"), heard);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, menu.getListView().getCount());
    }
}
