/*
 * Drives one playlist screen and the track info lookup behind its row menu. onCreate restores the
 * saved track fields and picks the list source; onStart binds AudioService and registers both
 * receivers; onStop undoes both; onRestart catches up on the manager's status. A track info
 * request stores the row in pendingItem and shows dialog 3. Preparing dialog 3 starts one of three
 * lookups, and the matching helper fills trackTitle through trackUrl, clears pendingItem and
 * trackInfoTask, and shows dialog 2, which prepareTrackInfo then fills. The pending item, the bad
 * uri and every dialog 2 field pass through onSaveInstanceState, so a recreated screen shows the
 * same dialog text.
 */
package com.mivorio.dev936288.app1071765;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Screen for the Audio627287 playlist: a sound from the assets, the station's live stream and
 * its podcast feed. The feed makes the list expandable, so it comes from
 * Audio627287_PlaylistManager: loaded from Audio627287_playlist.json, or else expanded from the
 * track arrays and saved there. A tap plays a row through AudioService. The row menu looks the
 * track info up through its nested track-info helpers and shows it in dialog 2.
 */
public class Audio627287 extends MivorioActivity implements PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistItemContextListener {
    /**
     * Identifies the list to the expander, both for the fixed list built in onCreate and for the
     * empty list handed to the manager before expanding.
     */
    private static final String PLAYLIST_ID = "Audio627287/playlist_1071765_936288_627287";
    /**
     * The manager loads the list from this file and saves the expansion to it, so loadPlaylist and
     * expandPlaylist must name the same file.
     */
    private static final String PLAYLIST_FILENAME = "Audio627287_playlist.json";
    /** The extras all playlist managers read; the manager keeps its own names private. */
    private static final String EXTRA_PREFIX = "com.mivorio.dev936288.app1071765.PlaylistManager.extra.";
    /** 86400000 ms is 24 hours; an older saved list is expanded again. */
    private static final long MAX_PLAYLIST_AGE = 86400000L;
    /**
     * These ids are used by showDialog, onCreateDialog and onPrepareDialog, and the nested helpers
     * remove dialog 3 and show dialog 2 by the same ids.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * onContextItemSelected handles only menu items in this group and passes every other item to
     * the superclass.
     */
    private static final int GROUP_TRACK_INFO = 6;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The handler is created with the activity on the main thread, so posted helpers run there;
     * onDestroy drops whatever is still queued.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only while the service is bound and connected. It is null before the connection arrives
     * and after onStop, which is why playTrack checks it.
     */
    private AudioService audioService;
    /**
     * Holds the result of bindService, so a failed bind is neither unbound in onStop nor skipped
     * on the next onStart.
     */
    private boolean serviceBound;
    private RecyclerView recyclerView;
    /**
     * The list last shown. It is null until one arrives, and every row handler checks it first.
     */
    private Playlist playlist;
    /**
     * True means the list comes from the manager; false means it is built straight from the
     * arrays. onRestart only catches up when this is true.
     */
    private boolean playlistExpandable;
    /**
     * The content view of dialog 2, kept so that prepareTrackInfo and onSaveInstanceState can
     * reach its rows and scroll view. It is null until dialog 2 is first created.
     */
    private View trackInfoView;
    /** The row whose track info is being looked up; null when no lookup is pending. */
    AudioItem pendingItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel or onDestroy can stop it; it
     * is null when no lookup runs.
     */
    MetadataLoaderTask<?, ?> trackInfoTask;
    /**
     * The live stream whose status page could not be read. Kept across recreation under
     * "StatusMessage": the screen does not ask for that page again.
     */
    String lastBadUri;
    // What dialog 2 shows: genre takes the year rows, comment the station rows and url the
    // description rows.
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackUrl;
    /**
     * The vertical offset of dialog 2's scroll view. It is saved across recreation and applied by
     * prepareTrackInfo after layout.
     */
    int trackScrollY;
    /**
     * True from the moment a helper shows dialog 2 until OK or cancel. onSaveInstanceState reads
     * the live offset only while this is set.
     */
    boolean trackInfoDialogShown;

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service itself, so this screen calls
            // AudioService methods directly.
            Audio627287.this.audioService = (AudioService) ((ServiceBinder<?>) binder).serviceRef.get();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // This is called when the connection is lost, not on unbind, so onStop clears the
            // reference itself.
            Audio627287.this.audioService = null;
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio627287_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Restores the track info state, then builds a fixed list at once, or asks the manager for
     * the expandable one unless it is already loading or expanding it (its broadcast will bring
     * the list).
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained before onStart runs, which registers both receivers through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio627287_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio627287));
        // Reads back what onSaveInstanceState wrote. A first start leaves every track field null
        // and the offset at 0.
        if (savedInstanceState != null) {
            // Kept so that a lookup cut off by recreation still has its item when dialog 3 is
            // prepared again.
            this.pendingItem = savedInstanceState.getParcelable("PendingItem");
            this.lastBadUri = savedInstanceState.getString("StatusMessage");
            this.trackInfoDialogShown = savedInstanceState.getBoolean("TrackInfoDialogShown");
            this.trackTitle = savedInstanceState.getString("TrackTitle");
            this.trackArtist = savedInstanceState.getString("TrackArtist");
            this.trackAlbum = savedInstanceState.getString("TrackAlbum");
            this.trackGenre = savedInstanceState.getString("TrackGenre");
            this.trackComment = savedInstanceState.getString("TrackComment");
            this.trackUrl = savedInstanceState.getString("TrackUrl");
            this.trackScrollY = savedInstanceState.getInt("TrackScrollY", 0);
        }
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio627287_track_types, R.array.Audio627287_track_files);
        if (!this.playlistExpandable) {
            Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(PLAYLIST_ID, getString(R.string.Audio627287_activity_title));
            playlistExpander.activityClassName = getClass().getName();
            showPlaylist(playlistExpander.fromResources(this, R.array.Audio627287_track_files, R.array.Audio627287_track_titles,
                    R.array.Audio627287_track_descriptions, R.array.Audio627287_track_types).build());
        } else if (!Audio627287_PlaylistManager.isLoading(this)) {
            loadPlaylist();
        }
        // The volume keys then change the music volume on this screen even while nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds AudioService with the START action, and listens to the manager and the player while
     * the screen is visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        // bindService can return false. serviceBound then stays false, so onStop does not unbind
        // and the next onStart tries again.
        if (!this.serviceBound) {
            Intent intent = new Intent(AudioService.ACTION_START, null, this, AudioService.class);
            this.serviceBound = bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // onStop nulls both receiver fields, so each onStart registers fresh receivers and never
        // registers one twice.
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(Audio627287_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            intentFilter.addAction(Audio627287_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(Audio627287_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
            intentFilter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
        }
    }

    /**
     * The receivers were off while the screen was stopped, so a broadcast sent meanwhile was
     * missed: the manager's status tells what became of the list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            switch (Audio627287_PlaylistManager.readStatus(this)) {
                // The manager already holds a usable list in memory, so it is shown as it is.
                case FRESH:
                case EXPANDED:
                case SAVED:
                    showPlaylist(Audio627287_PlaylistManager.getCurrentPlaylist());
                    break;
                // With no usable list, the arrays are expanded again, and the resulting
                // PLAYLIST_EXPANDED reaches the receiver that the following onStart registers.
                case STALE:
                case NOT_FOUND:
                case ERROR_LOADING:
                    expandPlaylist();
                    break;
                // Any other status leaves the rows as they are; a later broadcast can still bring
                // the list.
                default:
                    break;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // unbindService does not call onServiceDisconnected, so the service reference is cleared
        // here by hand.
        if (this.serviceBound) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.audioService = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
    }

    /**
     * A lookup still running is cancelled, so no helper reaches this screen once it is gone; the
     * pending item stays saved for the next one.
     */
    @Override
    public void onDestroy() {
        cancelTrackInfoLookup(this);
        // Drops queued helper runnables, so none of them removes or shows a dialog, or toasts, on
        // a destroyed screen.
        this.handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Keys here must match the reads in onCreate. The scroll offset is taken from the dialog
     * while it shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a pending item is written. A missing key reads back as null in onCreate, which
        // means no lookup is pending.
        if (this.pendingItem != null) {
            outState.putParcelable("PendingItem", this.pendingItem);
        }
        // trackInfoView outlives a dismissed dialog 2, so the flag decides whether its scroll
        // offset is still current.
        if (this.trackInfoDialogShown && this.trackInfoView != null) {
            this.trackScrollY = this.trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        // Null strings are stored as null and read back as null, so unset fields survive
        // recreation unchanged.
        outState.putString("StatusMessage", this.lastBadUri);
        outState.putBoolean("TrackInfoDialogShown", this.trackInfoDialogShown);
        outState.putString("TrackTitle", this.trackTitle);
        outState.putString("TrackArtist", this.trackArtist);
        outState.putString("TrackAlbum", this.trackAlbum);
        outState.putString("TrackGenre", this.trackGenre);
        outState.putString("TrackComment", this.trackComment);
        outState.putString("TrackUrl", this.trackUrl);
        outState.putInt("TrackScrollY", this.trackScrollY);
    }

    /** Shows a list (null shows none) in the rows. */
    private void showPlaylist(Playlist playlist) {
        // A null list from the manager leaves both the rows and this.playlist unchanged.
        if (playlist != null) {
            this.playlist = playlist;
            // The class name is set on every list shown, whichever source it came from.
            playlist.activityClassName = getClass().getName();
            ((PlaylistAdapter) this.recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    /**
     * LOAD of the saved list. createLoadIntent forces a load (age 0); the screen takes a list up
     * to 24 hours old.
     */
    private void loadPlaylist() {
        Intent intent = Audio627287_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
        // With this age, a missing or older file leads to PLAYLIST_NOT_LOADED, and the receiver
        // then expands the arrays instead.
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", MAX_PLAYLIST_AGE);
        startService(intent);
    }

    /**
     * The manager expands the four track arrays into the empty list it is handed through
     * setCurrentPlaylist (which carries the id and title), then saves the result and answers with
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(PLAYLIST_ID, getString(R.string.Audio627287_activity_title));
        playlistExpander.activityClassName = getClass().getName();
        // The manager expands into this current list, so the list must be set before the service
        // is started.
        Audio627287_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        Intent intent = new Intent(Audio627287_PlaylistManager.ACTION_EXPAND, null, this, Audio627287_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio627287_track_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio627287_track_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio627287_track_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio627287_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        // Saving means the next loadPlaylist can find a fresh file instead of expanding again.
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * Hands this list to the service and plays the row from its start. Before the service is
     * connected only the row is marked.
     */
    private void playTrack(int trackIndex) {
        // A tap that arrives before any list, or whose index the list does not hold, is ignored.
        if (this.playlist == null || !this.playlist.isValidIndex(trackIndex)) {
            return;
        }
        this.playlist.setCurrentIndex(trackIndex);
        if (this.audioService != null) {
            // The whole list goes to the service on every tap, before the play intent names the
            // row within it.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setContinuePlayback(false);
            // The service chooses the play action, and the row index travels as an extra.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, AudioService.class);
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
            startService(intent);
        }
        // The rows are redrawn at once so the tapped row is marked before any state broadcast
        // arrives.
        this.recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public final void onPlaylistItemClick(int position) {
        // RecyclerView.NO_POSITION (-1) is a row being removed.
        if (position >= 0) {
            playTrack(position);
        }
    }

    /** The item id carries the row, as onContextItemSelected reads it. */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Without a list, or when the list gives no item for the row, the menu stays empty.
        AudioItem item = this.playlist != null ? this.playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Track info keeps the row's item and opens dialog 3, whose preparation starts the lookup. A
     * row without an item ends in the "unable" toast there.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == GROUP_TRACK_INFO) {
            this.pendingItem = this.playlist != null ? this.playlist.getItem(item.getItemId()) : null;
            // showDialog prepares the dialog on every call, so each selection starts exactly one
            // lookup through onPrepareDialog.
            showDialog(DIALOG_GETTING_TRACK_INFO);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Dialog 2 is the track info (its year rows are headed "Genre" here), dialog 3 the progress
     * shown during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Dialog 2 is created once and reused, since no path removes it; prepareTrackInfo
                // refills it each time it is shown.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                ((TextView) this.trackInfoView.findViewById(R.id.year_heading)).setText(R.string.track_info_genre);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both end the shown state, so the saved offset
                                // stops following this dialog.
                                Audio627287.this.trackInfoDialogShown = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio627287.this.trackInfoDialogShown = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress cancels the lookup, so no result follows.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio627287.cancelTrackInfoLookup(Audio627287.this);
                        Audio627287.this.pendingItem = null;
                        // The dialog is removed rather than dismissed, so the next selection
                        // creates a fresh progress dialog.
                        Audio627287.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // This runs on every showDialog, so dialog 2 always shows the current fields and dialog 3
        // always starts a new lookup.
        if (id == DIALOG_TRACK_INFO) {
            prepareTrackInfo();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            startTrackInfoLookup();
        }
    }

    /**
     * Live stream: its station figures (MetadataFetchTask with TrackItemListener), unless its
     * status page failed before. Asset: its tags from the descriptor (AssetMetadataTask with
     * TrackInfoLoadedCallback), or ShowTrackInfoRunnable when it cannot be opened. Any other uri:
     * its tags (RemoteMetadataTask with TrackInfoLoadedCallback). No item: ToastFailureRunnable.
     * The helpers' work is posted, since dialog 3 is still being shown.
     */
    private void startTrackInfoLookup() {
        // Read once, because the helpers clear pendingItem; the task and its callback keep this
        // copy.
        final AudioItem item = this.pendingItem;
        if (item == null) {
            this.handler.post(new ToastFailureRunnable(this));
        } else if (item.type.isLiveStream()) {
            // A null uri, or one equal to lastBadUri, skips the fetch and shows the item with no
            // station figures.
            if (item.uri != null && !item.uri.equals(this.lastBadUri)) {
                MetadataFetchTask task = new MetadataFetchTask(new TrackItemListener(this, item));
                // Stored before execute so the progress dialog's cancel can stop the task.
                this.trackInfoTask = task;
                task.execute(item.uri);
            } else {
                showShoutcastInfo(this, item, ShoutcastInfo.empty());
            }
        } else if (item.isAsset()) {
            // For example, folder "music" and uri "a.ogg" give "music/a.ogg"; no folder leaves
            // the uri as it is.
            String folder = this.playlist != null ? this.playlist.folder : null;
            try {
                AssetFileDescriptor afd = getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
                AssetMetadataTask task = new AssetMetadataTask(new TrackInfoLoadedCallback(this, item));
                this.trackInfoTask = task;
                // The task takes over the descriptor from here and closes it when it is done.
                task.execute(afd);
            } catch (IOException e) {
                // A compressed asset has no descriptor of its own.
                this.handler.post(new ShowTrackInfoRunnable(this, item));
            }
        } else {
            // Other items hand their uri straight to the task without any check here.
            RemoteMetadataTask task = new RemoteMetadataTask(new TrackInfoLoadedCallback(this, item));
            this.trackInfoTask = task;
            task.execute(item.uri);
        }
    }

    /**
     * Fills dialog 2 from the track fields: an empty title reads track_has_no_title, and each other
     * field hides its heading, line and text when empty.
     */
    private void prepareTrackInfo() {
        if (this.trackInfoView == null) {
            return;
        }
        ((TextView) this.trackInfoView.findViewById(R.id.title_text)).setText(
                TextUtils.isEmpty(this.trackTitle) ? getString(R.string.track_has_no_title) : this.trackTitle);
        showTrackInfoRows(R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.trackArtist);
        showTrackInfoRows(R.id.album_heading, R.id.album_line, R.id.album_text, this.trackAlbum);
        showTrackInfoRows(R.id.year_heading, R.id.year_line, R.id.year_text, this.trackGenre);
        showTrackInfoRows(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, this.trackComment);
        showTrackInfoRows(R.id.description_heading, R.id.description_line, R.id.description_text, this.trackUrl);
        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
        // Posted so the scroll runs after the new text is laid out; earlier it would be clamped.
        scrollView.post(new Runnable() {
            @Override
            public final void run() {
                // The field is read when this runs, so an offset restored after recreation is the
                // one applied.
                scrollView.scrollTo(0, Audio627287.this.trackScrollY);
            }
        });
    }

    /**
     * Hidden rows use GONE, so they take no space. The text is still set, which clears any value
     * left from an earlier track.
     */
    private void showTrackInfoRows(int headingId, int lineId, int textId, String value) {
        int visibility = TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE;
        this.trackInfoView.findViewById(headingId).setVisibility(visibility);
        this.trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) this.trackInfoView.findViewById(textId);
        textView.setText(value);
        textView.setVisibility(visibility);
    }

    /**
     * Shows a live stream's info in dialog 2: the title with the song playing after a blank line,
     * and the station figures. Without figures (null or ShoutcastInfo.empty()) only the title and
     * description show. Posted, so dialog 3 is removed after it has been shown.
     */
    static void showShoutcastInfo(final Audio627287 activity, final AudioItem item, final ShoutcastInfo info) {
        // The task and item are cleared at once, before the posted part runs, so a cancel in
        // between finds nothing pending.
        dismissTrackInfoProgress(activity);
        activity.handler.post(new Runnable() {
            @Override
            public final void run() {
                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                // Two separators leave one blank line between the item title and the song.
                String nl = System.getProperty("line.separator");
                // With no figures the station text is empty, so prepareTrackInfo hides those rows.
                if (info == null || info == ShoutcastInfo.empty()) {
                    activity.trackTitle = item.title;
                    activity.trackComment = "";
                } else {
                    // For example, item "Station" playing "Tune" gives "Station", a blank line,
                    // then "Tune"; a song title of length 0 leaves "Station" alone.
                    activity.trackTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
                    // A status of 0 reads offline and any other value online. The current and
                    // unique listeners, the peak, the maximum and the bitrate then follow, each on
                    // its own line.
                    activity.trackComment = activity.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + nl + activity.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + nl + activity.getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + nl + activity.getString(R.string.metadata_max_listeners, info.maxListeners)
                            + nl + activity.getString(R.string.metadata_bitrate, info.bitrate);
                }
                // A live stream has no tags here, so artist, album and genre are blanked, and the
                // description rows show the item's description.
                activity.trackArtist = "";
                activity.trackAlbum = "";
                activity.trackGenre = "";
                activity.trackUrl = item.description;
                resetTrackInfoScroll(activity);
                // Set before showDialog, so a save while dialog 2 shows records its live scroll
                // offset.
                activity.trackInfoDialogShown = true;
                activity.showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /** The lookup is over: no task or item is pending any more. */
    static void dismissTrackInfoProgress(Audio627287 activity) {
        // This only forgets the task; stopping one is left to cancelTrackInfoLookup.
        activity.trackInfoTask = null;
        activity.pendingItem = null;
    }

    /** New content starts at its top; a saved offset applies only after recreation. */
    static void resetTrackInfoScroll(Audio627287 activity) {
        activity.trackScrollY = 0;
    }

    /** Cancels the pending lookup, if any; a cancelled task reports nothing. */
    static void cancelTrackInfoLookup(Audio627287 activity) {
        if (activity.trackInfoTask != null) {
            // Nulling the field afterwards turns a second call into a no-op, since onDestroy and
            // the progress cancel can both call this.
            activity.trackInfoTask.cancel(true);
            activity.trackInfoTask = null;
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED bring the manager's list (the expansion is saved by
     * the manager). PLAYLIST_NOT_LOADED, for a missing or stale file, expands the track arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any other action shows the manager's current list; a null list changes nothing
            // there.
            if (Audio627287_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                Audio627287.this.expandPlaylist();
            } else {
                Audio627287.this.showPlaylist(Audio627287_PlaylistManager.getCurrentPlaylist());
            }
        }
    }

    /** Redraws the rows when the player moves to another track or state, so the marker follows. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every state or track change redraws all rows, because nothing in the intent is read
            // here.
            Audio627287.this.recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Receives what a MetadataFetchTask reports for one live stream: a result shows its station
     * figures, and some errors record the uri so the fetch is skipped next time.
     */
    static final class TrackItemListener implements MetadataFetchTask.ItemListener {
        final Audio627287 activity;
        final AudioItem item;

        TrackItemListener(Audio627287 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(ShoutcastInfo info) {
            Audio627287.showShoutcastInfo(activity, item, info);
        }

        @Override
        public final void onError(String uri, int code) {
            // Only codes -3 and -1 update the activity's status message. All other codes are ignored.
            if ((code == -3) || (code == -1))
                activity.lastBadUri = uri;
        }
    }

    /**
     * Callback for the asset and remote tag tasks of one item. It turns the tags, or their
     * absence, into dialog 2's fields and shows the dialog.
     */
    static final class TrackInfoLoadedCallback implements TrackInfoCallback {
        final Audio627287 activity;
        final AudioItem item;

        TrackInfoLoadedCallback(Audio627287 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown.
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Audio627287.dismissTrackInfoProgress(activity);
            // The title always comes from the item, never from the tags.
            activity.trackTitle = item.title;
            // A null result blanks artist, album and genre so values from an earlier track are not shown.
            if (trackInfo != null) {
                activity.trackArtist = trackInfo.artist;
                activity.trackAlbum = trackInfo.album;
                activity.trackGenre = trackInfo.genre;
            } else {
                activity.trackArtist = "";
                activity.trackAlbum = "";
                activity.trackGenre = "";
            }
            // A tagged file has no station figures, so those rows stay hidden.
            activity.trackComment = "";
            activity.trackUrl = item.description;
            Audio627287.resetTrackInfoScroll(activity);
            activity.trackInfoDialogShown = true;
            Audio627287.cancelTrackInfoLookup(activity);
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * The fallback when an asset cannot be opened: dialog 2 shows the item's title and description
     * without any tags.
     */
    static final class ShowTrackInfoRunnable implements Runnable {
        final Audio627287 activity;
        final AudioItem item;

        ShowTrackInfoRunnable(Audio627287 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // This fallback shows dialog 2 with only the title and description, after cancelling the
            // pending lookup.
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Audio627287.dismissTrackInfoProgress(activity);
            Audio627287.cancelTrackInfoLookup(activity);
            activity.trackTitle = item.title;
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
            activity.trackComment = "";
            activity.trackUrl = item.description;
            Audio627287.resetTrackInfoScroll(activity);
            activity.trackInfoDialogShown = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Posted when a track info request has no item, so the lookup ends with a toast and dialog 2
     * is never shown.
     */
    static final class ToastFailureRunnable implements Runnable {
        final Audio627287 activity;

        ToastFailureRunnable(Audio627287 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // This shows an error toast instead of the track info dialog.
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
