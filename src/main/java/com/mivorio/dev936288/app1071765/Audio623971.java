/*
 * Runs an audio playlist screen that drives a separately bound playback service and a download
 * cache service. The list is built straight from resource arrays, or, when those arrays need
 * expanding, is obtained from the playlist manager service, which loads a saved JSON file or
 * expands the list and reports back by local broadcast. PlaylistManagerReceiver adopts the
 * reported list and passes it to the player through syncServicePlaylist. Buttons and context menu
 * items send action intents to AudioService, whose broadcasts then update the seek bar, title and
 * play/pause buttons. After every cache status broadcast a background task reconciles cache
 * entries with files on disk and the playback state. Services and receivers are bound and
 * registered in onStart and released in onStop, and the shuffle and repeat modes persist in shared
 * preferences.
 */
package com.mivorio.dev936288.app1071765;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Handles taps on the control buttons and the row click and row context callbacks of
 * PlaylistAdapter. The row position a callback receives is used as the item id of every context
 * menu entry, so onContextItemSelected can recover the row from the item.
 */
public class Audio623971 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistItemContextListener {

    /**
     * Key in the getPrefs file for the repeat mode. The value is an enum constant name that
     * loadSavedRepeat reads back with valueOf, and valueOf throws on a name that no longer matches
     * a constant.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Key in the getPrefs file for the shuffle mode, stored as a ShuffleMode constant name and
     * parsed back with valueOf in loadSavedShuffle.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * File name passed to the playlist manager for load, save and expand requests, and to the load
     * intent that a cache-and-play download carries.
     */
    private static final String PLAYLIST_FILENAME = "Audio623971_playlist.json";
    /**
     * Set as the cache service's current file as soon as the service connects, before the entries
     * of the other cache file are merged in.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Sent as the PLAYER_TYPE extra on the start intent used for binding and on the play intents.
     */
    private static final int MODE_STREAM = 0;

    /**
     * The REQ_SET_ codes double as runtime-permission request codes and as the pending setting
     * kind held in permissionRequestCode. They must stay distinct from each other and from
     * REQ_WRITE_SETTINGS.
     */
    private static final int REQ_WRITE_SETTINGS = 50;
    private static final int REQ_SET_RINGTONE = 1;
    private static final int REQ_SET_NOTIFICATION = 2;
    private static final int REQ_SET_ALARM = 3;

    /**
     * Ids for the managed dialogs that showDialog, onCreateDialog and onPrepareDialog share. The
     * track info dialog and the progress dialog shown while info is fetched need different ids.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Maximum age in milliseconds passed to playlist loads: 86400000 = 24 × 60 × 60 × 1000, so one
     * day.
     */
    private static final long REFRESH_INTERVAL = 86400000L;

    /**
     * Group ids of the row context menu. onContextItemSelected picks the action from the group and
     * takes the row from the item id. They are package-visible so that other classes in the
     * package can add items with the same groups.
     */
    static final int MENU_GROUP_RINGTONE = 1;
    static final int MENU_GROUP_NOTIFICATION = 2;
    static final int MENU_GROUP_ALARM = 3;
    static final int MENU_GROUP_SHARE = 4;
    static final int MENU_GROUP_INFO = 6;
    static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    static final int MENU_GROUP_CACHE = 12;
    static final int MENU_GROUP_STOP_CACHE = 13;
    static final int MENU_GROUP_PLAY2 = 14;
    static final int MENU_GROUP_PLAY = 15;
    static final int MENU_GROUP_PAUSE = 16;
    static final int MENU_GROUP_STOP = 17;
    static final int MENU_GROUP_DELETE_RESUME_POS = 18;
    static final int MENU_GROUP_DELETE_CACHE = 19;

    /**
     * Created in onCreate and used without null checks in many handlers, so it must exist in the
     * audio_main layout.
     */
    protected RecyclerView recyclerView;
    /**
     * Also read by saveScroll and restoreScroll to keep the list position.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not looked up yet. onCreate resolves it once through AppLabel, and the share
     * captions use it as a fallback.
     */
    int appNameResId = -1;

    private static boolean initialized = true;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so one checker serves every instance of this screen.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private int toolbarColor;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Item whose details are being fetched for the info dialog. It is saved as a parcelable, and a
     * restored non-null value makes onCreate treat a fetch as pending. Cancelling, failing or
     * finishing the fetch clears it.
     */
    AudioItem gettingTrackItem;
    /**
     * Stored under the "LastBad7Html" key. isNewTrack compares URIs against it: a live stream
     * whose URI equals it gets no fetch and shows empty station info.
     */
    volatile String lastBadUri;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    MetadataLoaderTask metadataTask;
    /**
     * The trackInfo fields hold the text that onPrepareDialog writes into the info dialog. They
     * are saved and restored so that a recreated activity can show the dialog again with the same
     * content and scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * True while the info dialog should be visible. OK and cancel clear it, and a restored true
     * makes onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, so that
     * onSaveInstanceState can store it.
     */
    private String statusText;

    /**
     * True when the resource lists must go through the playlist manager. This drives the save in
     * onStop, the reload in onRestart and the refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next time a list and a service are both ready, playback starts at track 0
     * once and the flag is then cleared. onCreate sets it to false.
     */
    private boolean resumeAutoPlay;

    /**
     * Setting kind (one of the REQ_SET_ codes) and row that wait while the write-settings and
     * storage permission steps run. -1 in either field means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int requestTrack = -1;

    private Playlist playlist;

    /**
     * cacheBound holds the result of bindService and is cleared on disconnect and in onStop.
     * cacheService is set once the connection arrives.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;
    private CacheConnection cacheServiceHolder;

    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Each receiver field is non-null only while its receiver is registered, from onStart to
     * onStop. The null checks stop a second registration.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Read from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast that showToast reuses, setting new text on the same instance.
     */
    private Toast toast = null;
    /**
     * Tint for the active controls. It is replaced by the toolbar theme's primary text color or by
     * the swatch foreground color.
     */
    private int themeColor = 0xdfffffff;
    /**
     * Tint for inactive indicators. applyTheme derives it from themeColor using the toolbar
     * theme's secondary text color.
     */
    private int dimColor = 0xdfffffff;
    /**
     * The view fields are looked up on first use. seekBar and titleView are cleared in onStop, and
     * the null seekBar then ends the updateProgress loop.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView titleView;
    private AudioServiceReceiver audioReceiver;
    /**
     * serviceBound becomes true when the connection arrives. bindPending is true from bindService
     * until unbind, so onStart never binds twice while a connection is on its way. onStop resets
     * both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private AudioService audioService;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * The refresh menu item, or null while the menu is not built or needRefresh removed the item.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show refresh progress made before refreshItem existed.
     * onCreateOptionsMenu applies it once the item has been found.
     */
    private boolean progressWanted;
    /**
     * Keeps the refresh item in the options menu. It is true only for lists that need expanding.
     */
    private boolean needRefresh;
    private boolean showShareAction = true;
    /**
     * Visibility that the next blink step will apply to the current time text.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread even when they are posted from background callbacks.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation at creation; it stays -1 when no default display is returned.
     */
    private int rotation = -1;
    /**
     * Track to play once the list and the service are ready, taken from the "AutoPlayTrack" extra
     * on a fresh start. -1 means none, and both setupAdapter and the connection callback reset it
     * after use.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. When the service connects, this code decides whether the screen
     * adopts the service's playlist or gives the service its own, then runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service in serviceRef. A null result from get() is allowed
            // for by the checks below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed before the playlist handling below, so they reflect the
            // service's current state even when no playlist has been loaded yet.
            updateControls();
            if (audioService != null) {
                // A service paused on this screen's list restarts the blinking time display, as
                // the Paused broadcast would.
                if (isCurrentPlaylistPlaying()) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist listUsedBySvc = audioService.getPlaylist();
                // A service with no list, or an empty one, receives this screen's list in the else
                // branch. A service holding another non-empty list is left untouched.
                if (listUsedBySvc != null && listUsedBySvc.size() != 0) {
                    if (playlist.isSamePlaylist(listUsedBySvc)) {
                        // The service is playing the same list, so use its instance.
                        playlist = listUsedBySvc;
                        // Playback from this screen starts from position 0 without continuing a
                        // previous position.
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(listUsedBySvc);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                }
                // An explicit auto-play track wins over resumeAutoPlay. Both are cleared, so each
                // runs at most once per connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumeAutoPlay = false;
                } else if (resumeAutoPlay) {
                    playTrack(0);
                    resumeAutoPlay = false;
                }
            }
            // Indicators are refreshed after the service is known, because the mode getters can
            // fall back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. It selects the cache file, folds the
     * "Audio623971_cache.dat" entries into it, then starts a sync pass so the rows show cache
     * states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile(CACHE_FILENAME);
            cacheService.mergeAndDelete("Audio623971_cache.dat");
            // The sync runs last, after the current file has been set and the merge requested.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The held cache service is dropped with the connection.
            cacheServiceHolder = null;
        }
    };

    // Toggles the current time display while playback is paused.
    private BlinkController blinker = new BlinkController(
            new Runnable() {
                // Each call shows or hides the time text and flips blinkVisible, so successive
                // calls alternate the two states. Nothing happens before the view is cached.
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * Refreshes the seek bar and time text, then reposts itself 1000 ms later while the service
     * reports playing. A pause, a stop or a null seekBar after onStop ends the loop.
     */
    private Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                final SeekBar seekBar = Audio623971.this.seekBar;
                if (seekBar != null) {
                    int curPos = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position, and the time text falls
                    // back to 0:00.
                    if (curPos != -1) {
                        seekBar.setProgress(curPos);
                        setCurrentTime(TimeFormatter.format(curPos));
                    } else {
                        seekBar.setProgress(curPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(updateProgress, 1000);
                    }
                }
            }
        }
    };

    /**
     * Dispatches the control bar taps by view id. Ids not listed here do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play gives the service this screen's list and starts at the list's current
                    // index, or at 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev936288.app1071765.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev936288.app1071765.extra.PLAYER_TYPE", MODE_STREAM);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, the service moves to the previous track.
                // Otherwise only the local selection moves and the rows are redrawn, so nothing
                // starts playing.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null)
                        listAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null)
                        listAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles SHUFFLE and SEQUENTIAL, and any mode other than
                // SHUFFLE becomes SHUFFLE.
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                if (getShuffleMode() == Playlist.ShuffleMode.SHUFFLE)
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                String status = newMode == Playlist.ShuffleMode.SHUFFLE
                        ? getString(R.string.audio_shuffle_is_on)
                        : getString(R.string.audio_shuffle_is_off);
                setShuffleMode(newMode, status);
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode newMode;
                String status;
                Playlist.RepeatMode oldMode = getRepeatMode();
                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and each step shows
                // its status text. An unknown mode returns without changes.
                switch (oldMode) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        status = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        status = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        status = getString(R.string.repeat_is_off);
                        break;
                    default:
                        return;
                }
                setRepeatMode(newMode, status);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio623971_activity_title);
        ImageButton prev;
        ImageButton next;
        ImageButton shuffle;
        ImageButton repeat;
        boolean gettingInfo = false;
        String status;

        ViewStub musicContainer = (ViewStub) findViewById(R.id.music_controls);
        if (musicContainer != null) {
            musicContainer.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id it has in its layout.
            musicContainer.setInflatedId(View.NO_ID);
            View controlsContainer = musicContainer.inflate();
            // If inflating yields no view, the stub is hidden so it takes no space.
            if (controlsContainer == null) {
                musicContainer.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);

        next = (ImageButton) findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);

        shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);

        repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size,
        // which saves layout passes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = AppLabel.getAppNameResId(this);

        // gettingInfo becomes true when the info dialog was showing or a fetch was pending. The
        // playlist is then loaded with a maximum age of 0 instead of one day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingInfo = showingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadUri = savedInstanceState.getString("LastBad7Html");

            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                gettingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text is shown again, because the title view starts empty after
            // recreation.
            status = savedInstanceState.getString("StatusText");
            statusText = status;
            if (status != null)
                setTrackTitle(status);

            progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent clientIntent = getIntent();
        // A recreated screen has played its requested track already.
        if (clientIntent != null && savedInstanceState == null) {
            // A recreated activity keeps autoPlayTrack at -1.
            autoPlayTrack = clientIntent.getIntExtra("AutoPlayTrack", -1);
            clientIntent.getBooleanExtra("fromNotification", false);
        }

        resumeAutoPlay = false;

        // Runs only when the manager is neither loading nor expanding. An expandable list is
        // loaded from the saved file with a one-day maximum age, or 0 when an info dialog is
        // involved. For example, a cold start passes 86400000, and a restore with the dialog open
        // passes 0. A list that needs no expanding is built from the resource arrays at once.
        if (!Audio623971_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio623971_track_types,
                    R.array.Audio623971_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !gettingInfo ? REFRESH_INTERVAL : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Uses the same id string as expandPlaylist, so both ways of building produce
                // lists with one id.
                expander.id = "Audio623971/playlist_1071765_936288_623971";
                expander = expander.fromResources(this,
                        R.array.Audio623971_track_files,
                        R.array.Audio623971_track_titles,
                        R.array.Audio623971_track_descriptions,
                        R.array.Audio623971_track_types);
                // The saved shuffle and repeat modes are applied before build, so the list starts
                // with them.
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                setupAdapter();
            }
        } else {
            // While the manager is busy, the expandable flag is only recomputed on a fresh start,
            // because a restored state already carries it. The manager's broadcast delivers the
            // list later.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio623971_track_types,
                        R.array.Audio623971_track_files);
                needRefresh = playlistExpandable;
            }

            // An expand in progress shows the refresh progress, or records the request until the
            // menu exists.
            if (Audio623971_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the Ad
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }

        // -1 means the tint is taken from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Tints the controls. When textColor is -1 and the toolbar theme resolves, the theme's primary
     * text color is used; otherwise the previous themeColor, initially 0xdfffffff, stays. dimColor
     * then starts as themeColor and is replaced by the theme's secondary text color. Play, pause,
     * previous, next, title and times use themeColor, and the shuffle and repeat indicators use
     * dimColor.
     */
    private void applyTheme(int textColor) {
        // -1 means the color is taken from the toolbar theme.
        if (textColor == -1) {
            int resId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                textColor = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.getThemeContext(this, resId));
                themeColor = textColor;
            }
        } else {
            themeColor = textColor;
        }

        dimColor = themeColor;
        int resId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            dimColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.getThemeContext(this, resId), themeColor);
        }

        ImageView target = (ImageView) findViewById(R.id.play);
        if (target != null)
            target.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        target = (ImageView) findViewById(R.id.pause);
        if (target != null)
            target.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView textTarget = (TextView) findViewById(R.id.track_title);
        if (textTarget != null)
            textTarget.setTextColor(themeColor);
        textTarget = (TextView) findViewById(R.id.time_current);
        if (textTarget != null)
            textTarget.setTextColor(themeColor);
        target = (ImageView) findViewById(R.id.prev);
        if (target != null)
            target.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        target = (ImageView) findViewById(R.id.next);
        if (target != null)
            target.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        target = (ImageView) findViewById(R.id.indicator_shuffle);
        if (target != null)
            target.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        target = (ImageView) findViewById(R.id.indicator_repeat);
        if (target != null)
            target.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        textTarget = (TextView) findViewById(R.id.time_total);
        if (textTarget != null)
            textTarget.setTextColor(themeColor);
    }

    @Override
    protected void setContentView() {
        // The base activity calls this override to install the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater mi = getMenuInflater();

        MenuItem item;
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWanted) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            // The item is removed and refreshItem cleared, so show and hide refresh become no-ops
            // apart from the progressWanted flag.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu items that match the current shuffle and repeat modes.
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu modeMenu = item.getSubMenu();
            if (modeMenu != null) {
                boolean sequential = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                item = modeMenu.findItem(sequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu modeMenu = item.getSubMenu();
            if (modeMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = modeMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int listRow = item.getItemId();
        if (listRow == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // The info request is checked before the switch. showDialog makes onPrepareDialog start
        // the fetch for gettingTrackItem.
        if (groupId == MENU_GROUP_INFO) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(listRow);
                if (track != null) {
                    gettingTrackItem = track;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            // Setting a ringtone needs two grants. If settings can be written already, the storage
            // permission step follows at once. Otherwise the write-settings screen is requested
            // first, and onActivityResult continues with the stored setting and row.
            case MENU_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQ_SET_RINGTONE, listRow);
                    } else {
                        requestWriteSettings(REQ_SET_RINGTONE, listRow);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQ_SET_NOTIFICATION, listRow);
                    } else {
                        requestWriteSettings(REQ_SET_NOTIFICATION, listRow);
                    }
                }
                break;
            case MENU_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQ_SET_ALARM, listRow);
                    } else {
                        requestWriteSettings(REQ_SET_ALARM, listRow);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                // Shares the describeItem caption of the row as plain text. A missing row or list
                // shows a toast and starts nothing.
                if (shareAllowed) {
                    String caption;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listRow);
                        if (audioItem != null) {
                            caption = describeItem(audioItem);
                            if (caption.length() == 0) {
                                caption = getString(R.string.listening_to, AppLabel.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, caption);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Downloads the row and plays it once the download finishes. A PLAY intent for this
            // row, with the playlist id, manager prefix, title and a pending load intent, is
            // wrapped in a PendingIntent and handed to the download. Live streams and rows that
            // cannot be cached are skipped.
            case MENU_GROUP_CACHE_AND_PLAY:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(listRow);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // Separate request codes keep the play and load PendingIntents distinct,
                        // because PendingIntents that differ only in their extras would otherwise
                        // match one another.
                        int saveRequestCode = RequestCodeGenerator.next();

                        String title = track.title;

                        Intent playIntent = new Intent("com.mivorio.dev936288.app1071765.audio.action.PLAY", null, this,
                                AudioService.class);

                        playIntent.putExtra("com.mivorio.dev936288.app1071765.extra.TRACK_INDEX", listRow);
                        playIntent.putExtra("com.mivorio.dev936288.app1071765.extra.PLAYER_TYPE", MODE_STREAM);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev936288.app1071765.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev936288.app1071765.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio623971_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev936288.app1071765.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio623971_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev936288.app1071765.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                        PendingIntent pi = PendingIntent.getService(this, saveRequestCode, playIntent, 0);
                        if (pi != null) {
                            // A bound cache service starts the download directly. Otherwise a
                            // DOWNLOAD intent with the same URI, auto-play flag and PendingIntent
                            // starts the service.
                            if (cacheService != null) {
                                cacheService.startDownload(track.uri, false, true, pi);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev936288.app1071765.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev936288.app1071765.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.mivorio.dev936288.app1071765.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev936288.app1071765.extra.AUTOPLAY_INTENT", pi);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_GROUP_CACHE:
                // Downloads without playing. The direct call is used when the service is bound,
                // otherwise a DOWNLOAD intent with AUTOPLAY false.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(listRow);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent i = new Intent("com.mivorio.dev936288.app1071765.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev936288.app1071765.extra.FROM_URI", track.uri);
                            i.putExtra("com.mivorio.dev936288.app1071765.extra.AUTOPLAY", false);
                            startService(i);
                        } else {
                            cacheService.download(track.uri);
                        }
                    }
                }
                break;
            case MENU_GROUP_STOP_CACHE:
                // Cancelling needs a bound cache service; without one this item does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(listRow);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case MENU_GROUP_PLAY2:
            case MENU_GROUP_PLAY:
                // Pause / resume is handled in playTrack.
                playTrack(listRow);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_GROUP_PAUSE:
                // Pause and stop act only when the service plays this list and the row is its
                // current track. Any other row is ignored.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listRow)) {
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listRow)) {
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_GROUP_DELETE_RESUME_POS:
                // On the current track of the playing list, the player seeks to 0 and the cached
                // progress is zeroed. For other rows only the cached progress is zeroed, which
                // needs the cache service. Rows are redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listRow)) {
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(listRow), 0);
                        }
                        changed = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(listRow), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_GROUP_DELETE_CACHE:
                // Deletes the cached file directly when the service is bound, otherwise through a
                // DELETE intent.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(listRow);
                    if (track != null) {
                        if (cacheService == null) {
                            Intent i = new Intent("com.mivorio.dev936288.app1071765.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev936288.app1071765.extra.FROM_URI", track.uri);
                            startService(i);
                        } else {
                            cacheService.deleteCachedFile(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds a share caption and wraps it in the listening_to string. Title "Song", album "A",
     * year "1999" and artist "B" give "Song (A, 1999, B)". Year alone gives "Song (1999)". Remote
     * items append a space and the URI. Without a title the URI alone is used, and a null item
     * gives an empty inner text.
     */
    private String describeItem(AudioItem audioItem) {
        String caption = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String text = audioItem.title;
                String album = audioItem.album;
                String year = audioItem.year;
                String artist = audioItem.artist;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                if (hasAlbum || hasYear || hasArtist) {
                    text = audioItem.title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasYear) text += ", " + year;
                        if (hasArtist) text += ", " + artist;
                    } else if (hasYear) {
                        text += year;
                        if (hasArtist) text += ", " + artist;
                    } else if (hasArtist) {
                        text += artist;
                    }
                    text += ")";
                }
                if (audioItem.isRemote()) {
                    caption = (text.length() > 0 ? text + " " : text) + audioItem.uri;
                } else {
                    caption = text;
                }
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    caption = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, caption);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens, read from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The static checker decides with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio623971_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWanted);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                d = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next request builds a new one. If no task is held, nothing is cleared.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so that onPrepareDialog and onSaveInstanceState can
                // reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                d = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not show the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            default:
                d = super.onCreateDialog(id);
        }
        return d;
    }

    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the AudioService for current time/progress updates.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent i = new Intent("com.mivorio.dev936288.app1071765.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev936288.app1071765.extra.PLAYER_TYPE", MODE_STREAM);
            // BIND_AUTO_CREATE creates the service if it is not running. playerConnection finishes
            // the bind.
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The bindService result is stored, so a failed bind leaves cacheBound false and the
            // next onStart tries again.
            cacheBound = bindService(new Intent("com.mivorio.dev936288.app1071765.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Playback state, now-playing text, position, track change and error broadcasts all go
            // to AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev936288.app1071765.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev936288.app1071765.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev936288.app1071765.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev936288.app1071765.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev936288.app1071765.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev936288.app1071765.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev936288.app1071765.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev936288.app1071765.Audio623971.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev936288.app1071765.Audio623971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev936288.app1071765.Audio623971.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev936288.app1071765.Audio623971.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev936288.app1071765.Audio623971.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev936288.app1071765.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Controls are refreshed even before the player connects. With no service they show the
        // no-track state.
        updateControls();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveScroll();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio623971_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancel any cache sync in progress
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbind from the service, also while the bind is still pending. This signals to the
        // service that this client is no longer bound.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        titleView = null;
        // A null seekBar makes the updateProgress loop end at its next run.
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean altered;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                altered = true;
                break;
            case R.id.refresh:
                // The position is saved before expanding, because setupAdapter restores it when
                // the expanded list arrives.
                saveScroll();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                altered = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat items act only when a list exists; otherwise they go to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    altered = true;
                } else {
                    altered = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    altered = true;
                } else {
                    altered = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    altered = true;
                } else {
                    altered = false;
                }
                break;
            case R.id.share:
                // This is the action bar share
                String caption = "";
                // The share text prefers what the player reports as now playing. The no-track text
                // does not count, and the URI is added for remote items. If nothing is loaded, the
                // selected track is described instead. If that is empty too, the app name from
                // AppLabel is used.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String status = audioService.getNowPlayingText();
                    if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track))) {
                        caption = getString(R.string.listening_to, status);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (caption.length() > 0) {
                            caption += " ";
                        }
                        caption += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    caption = describeItem(playlist.getCurrentItem());
                }
                if (caption.length() == 0) {
                    caption = getString(R.string.listening_to, AppLabel.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, caption);
                startActivity(shareIntent);
                altered = true;
                break;
            // The shuffle items still report false, so the superclass also sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                altered = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                altered = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                altered = true;
                break;
            default:
                altered = false;
                break;
        }

        return altered || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Asks the playlist manager to expand the resource lists. An empty list with this screen's id,
     * modes and class name is placed in the manager's static slot, then an EXPAND intent carries
     * the four array ids and the file name and asks for a save afterwards. The result arrives as a
     * PLAYLIST_EXPANDED or ERROR broadcast, and both hide the refresh progress.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev936288.app1071765.Audio623971.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio623971_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio623971/playlist_1071765_936288_623971";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Audio623971_PlaylistManager.setCurrentPlaylist(expander.build());

        i.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio623971_track_files);
        i.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio623971_track_titles);
        i.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio623971_track_descriptions);
        i.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio623971_track_types);
        i.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);

        showRefreshAction();
    }

    /**
     * The list goes into the manager's static slot before the SAVE intent is sent, so the manager
     * reads this screen's list when it handles the request.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev936288.app1071765.Audio623971.PlaylistManager.action.SAVE", null, this,
                Audio623971_PlaylistManager.class);
        i.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio623971_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private void loadPlaylist(long ageMilli) {
        // If the playlist can't be loaded the manager reports PLAYLIST_NOT_LOADED,
        // which triggers expanding in the playlist manager receiver.
        Intent i = new Intent("com.mivorio.dev936288.app1071765.Audio623971.PlaylistManager.action.LOAD", null, this,
                Audio623971_PlaylistManager.class);
        i.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilli);
        startService(i);
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Plays a row. It moves the local selection, then starts the service's play action at that
     * index with this list, starting at position 0. Both an adapter item for the row and a
     * connected service are needed; without a service only the selection changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;
        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (listAdapter != null) {
            audioItem = (AudioItem) listAdapter.getItem(trackIndex);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setContinuePlayback(false);

                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.mivorio.dev936288.app1071765.extra.TRACK_INDEX", trackIndex);
                startService(i);
                // The title view is looked up again on the next title update.
                titleView = null;
                // If the connection has not arrived yet, a bind is requested so that
                // playerConnection later refreshes the controls. Otherwise they are refreshed now.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadUri. A null URI gives false.
     */
    private boolean isNewTrack(String uri) {
        return uri != null && !uri.equals(lastBadUri);
    }

    /**
     * Receives fetched station info, or empty info. The fetch fields are cleared at once, and the
     * dialog text is built on the UI thread through mainHandler. Artist, album and year are
     * blanked, so onPrepareDialog hides those sections.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        gettingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast;
                    // ShoutcastInfo.empty() is compared by reference. Only a different info object
                    // produces the station text: status, current and unique listeners, peak,
                    // maximum and bitrate, each on its own line.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        // A non-empty song title is placed under the item title after a blank
                        // line, for example "Station" + nl + nl + "Song".
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + nl + nl + info.getSongTitle()
                                : item.title;
                        shoutcast = getString(info.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners) + nl;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + nl;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + nl;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrack(item.uri);
                }
            });
        }
    }

    // Moves the current track selection of a newly loaded playlist to the track the service is playing.
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist svcList = audioService.getPlaylist();
            if (svcList != null) {
                Playlist.sync();
                // If the service's list matches the current one, no index work is done and the
                // service simply receives the new list. If it matches neither the current list nor
                // the new one, the method returns and leaves the service alone.
                if (!svcList.matches(playlist)) {
                    if (!svcList.isSamePlaylist(newList)) {
                        return;
                    }
                    // The service's current index is kept when its item is the one playing.
                    // Otherwise the playing item is looked up in the new list, first as an item
                    // and then by URI. -1 means not found.
                    int index = svcList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(svcList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            index = newList.indexOf(trackItem);
                            if (index == -1) {
                                // Try matching by URI
                                index = newList.indexOfUri(trackItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied, so a track missing from the new list leaves
                    // the new list's selection as it was.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                newList.playerState = audioService.getState();
            }
            // This line is reached when the service has no list or the lists match. The service
            // always gets the new list with start position 0.
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        // -1 leaves the controls background unchanged. The foreground color, including -1, is passed
        // on to applyTheme.
        if (background != -1) {
            // The swatch background is kept in toolbarColor and painted on the control bar.
            toolbarColor = background;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(foreground);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio623971_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(REFRESH_INTERVAL);
            }
        }
    }

    /**
     * Installs the playlist in the list view. The adapter is created once and only given the new
     * list afterwards. The saved scroll position is then restored, and a pending auto-play is run.
     */
    private void setupAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio623971));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScroll();

        if (playlist != null && audioService != null) {
            // Auto-play starts when the service is stopped, or paused on another list. A service
            // already playing, or paused on this list, is left alone, and the request is dropped
            // in all cases.
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused()) {
                    if (!same) {
                        playTrack(autoPlayTrack);
                    }
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request the method returns before resumeAutoPlay is touched.
                if (!resumeAutoPlay) {
                    return;
                }
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused()) {
                    if (!same) {
                        playTrack(0);
                    }
                }
            }
            resumeAutoPlay = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Private preferences file holding the shuffle and repeat modes.
        return getSharedPreferences("com.mivorio.dev936288.app1071765.AudioActivity", android.content.Context.MODE_PRIVATE);
    }

    /**
     * The saved repeat mode wins, with OFF as the default when nothing is stored. The list, the
     * service and OFF are fallbacks used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeat();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Applies the repeat mode to the service and the local list, updates the indicator and
     * persists it with commit, which writes synchronously. A null or empty status shows no toast,
     * as in the menu handlers.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0)
            showToast(status);
    }

    /**
     * The saved shuffle mode wins, with SEQUENTIAL as the default when nothing is stored. The list
     * and the service are fallbacks only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffle();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Sets the shuffle mode on the local list and on the service's list, reshuffling each when the
     * mode is SHUFFLE. The service's list is not shuffled again when isIdenticalTo reports it as
     * the local list, which was shuffled just above. The mode is then persisted and the optional
     * status shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !audioPlaylist.isIdenticalTo(playlist) : true) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0)
            showToast(status);
    }

    /**
     * Reads the stored name, defaulting to SEQUENTIAL. valueOf throws on a name that matches no
     * constant.
     */
    private Playlist.ShuffleMode loadSavedShuffle() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Reads the stored name, defaulting to OFF. As with shuffle, an unknown name makes valueOf
     * throw.
     */
    private Playlist.RepeatMode loadSavedRepeat() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * SHUFFLE tints the current icon with themeColor. Every other mode restores the plain shuffle
     * icon with the dimmed tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null)
            switch (mode) {
                case SHUFFLE:
                    ib.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both with the theme
     * tint. OFF and any other mode show the repeat icon dimmed.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null)
            switch (mode) {
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    /**
     * getPreferences uses a file private to this activity class. A missing "listIndex" scrolls to
     * the top.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row. -1, when no row is fully visible, becomes 0. The
     * playlist's player state name and current index go into the same file.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Persist the screen position in the list.
                    editor.putInt("listIndex", listIndex);

                    // Persist the playlist state.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * statusText is updated before the view lookup, so the text survives in saved state even when
     * no title view exists.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Null or empty text is ignored. The single Toast is created on first use and then given each
     * new text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise progressWanted
     * records the request for onCreateOptionsMenu, which may run later.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWanted = false;
        } else {
            progressWanted = true;
        }
    }

    /**
     * Collapses the action view if present and always drops a recorded request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWanted = false;
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Stops the blinking and leaves the time visible. It works only once the time view has been
     * cached by setCurrentTime.
     */
    private void resetBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Stores the pending setting kind and row, then asks the user to confirm. OK opens the system
     * write-settings screen for this package with REQ_WRITE_SETTINGS, and onActivityResult
     * continues from there. Cancel or dismissal clears the pending values.
     */
    private void requestWriteSettings(int settingToWrite, int trackIndex) {
        permissionRequestCode = settingToWrite;
        requestTrack = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev936288.app1071765"));
                        startActivityForResult(intent, REQ_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio623971.this.permissionRequestCode = -1;
                        Audio623971.this.requestTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio623971.this.permissionRequestCode = -1;
                Audio623971.this.requestTrack = -1;
            }
        });
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause is shown only when playing is true and the
     * service plays this screen's list, so a service playing another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean pauseVisible = playing;
        if (playing) {
            if (!isCurrentPlaylistPlaying()) {
                pauseVisible = false;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pauseVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pauseVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service's list is the same playlist as this screen's, whatever the playback
     * state. False without a service or a list.
     */
    private boolean isCurrentPlaylistPlaying() {
        if (audioService != null && playlist != null) {
            Playlist svcList = audioService.getPlaylist();
            return playlist.isSamePlaylist(svcList);
        }
        return false;
    }

    /**
     * From API 23 the system decides whether this app may change system settings. Older versions
     * need no separate grant.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Reports false only for PHONE_TYPE_NONE. If no TelephonyManager is returned, the device
     * counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int type = tm.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps a RingtoneManager type to its label resource and throws for any other type.
     */
    private String getTypeLabel(int type) {
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                    ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView descText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (descText != null) descText.setVisibility(View.GONE);
                        } else {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (descText != null) {
                                descText.setText(trackInfoArtist);
                                descText.setVisibility(View.VISIBLE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        descText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (descText != null) descText.setVisibility(View.GONE);
                        } else {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (descText != null) {
                                descText.setText(trackInfoAlbum);
                                descText.setVisibility(View.VISIBLE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        descText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear == null || trackInfoYear.length() == 0) {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (descText != null) descText.setVisibility(View.GONE);
                        } else {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (descText != null) {
                                descText.setText(trackInfoYear);
                                descText.setVisibility(View.VISIBLE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        descText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (descText != null) descText.setVisibility(View.GONE);
                        } else {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (descText != null) {
                                descText.setText(trackInfoShoutcast);
                                descText.setVisibility(View.VISIBLE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (descText != null) descText.setVisibility(View.GONE);
                        } else {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (descText != null) {
                                descText.setText(trackInfoDescription);
                                descText.setVisibility(View.VISIBLE);
                                // The scroll is posted so that it runs after the dialog lays out
                                // its new text. Scrolling at once would have no content height to
                                // scroll through.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem audioItem = gettingTrackItem;
                if (audioItem != null) {
                    // Radio station?
                    if (audioItem.type.isLiveStream()) {
                        // A live stream is fetched as station metadata only when its URI differs
                        // from lastBadUri. Otherwise empty info is shown at once.
                        if (isNewTrack(audioItem.uri)) {
                            gettingTrackItem = audioItem;
                            MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio623971TrackItemListener(this, audioItem));
                            metadataTask = shoutcastTask;
                            shoutcastTask.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        gettingTrackItem = audioItem;
                        // Files and remote URIs get the same callback, but asset files are opened
                        // locally while remote URIs are fetched by URI.
                        TrackInfoCallback metadataListener = new Audio623971TrackInfoLoadedCallback(this, audioItem);

                        // Asset tracks are opened from the app's assets. The path is prefixed with
                        // the playlist folder when it is set, for example folder "music" and file
                        // "a.mp3" become "music/a.mp3". A list still loading gives no folder.
                        if (audioItem.isAsset()) {
                            AssetMetadataTask audioMetadataTask = new AssetMetadataTask(metadataListener);
                            metadataTask = audioMetadataTask;
                            try {
                                String trackFile = audioItem.uri;

                                String folder = playlist != null ? playlist.folder : null;
                                String path = (folder != null && !"".equals(folder)) ? (folder + "/" + trackFile)
                                        : trackFile;

                                AssetFileDescriptor afd = getAssets().openFd(path);

                                audioMetadataTask.execute(afd);
                            } catch (IOException e) {

                                // Report an error and continue
                                e.printStackTrace();

                                metadataTask = null;
                                gettingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Audio623971ToastFailureRunnable(this));
                                }
                            }
                        } else {
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataListener);
                            metadataTask = remoteTask;
                            remoteTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // A prepare without an item, for example after the fetch was cleared, only
                    // posts the failure toast.
                    if (mainHandler != null) {
                        mainHandler.post(new Audio623971ToastFailureRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQ_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(requestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQ_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(requestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQ_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(requestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.permissionRequestCode = -1;
        this.requestTrack = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (this.permissionRequestCode != -1) {
                    if (this.requestTrack != -1) {
                        ensureStoragePermission(this.permissionRequestCode, this.requestTrack);
                    }
                }
            } else {
                this.permissionRequestCode = -1;
                this.requestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Background pass that reconciles each playlist row's cache entry with the file on disk and
     * with the service's playback state. It reads the activity's fields from the worker thread
     * through the activity field, which must be set before execute. It returns whether anything
     * changed so that onPostExecute can redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio623971 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dirty = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageReady = CacheSettings.isStorageAvailable();
                boolean downloadAllowed = CacheSettings.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item stands in for the
                    // playing track in the isSameAs comparisons.
                    AudioItem playingTrack = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Cancellation is checked once per row, so a new syncCache call or onStop
                        // ends the loop early, returning the changes made so far.
                        if (isCancelled()) return dirty;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(playingTrack);
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // An entry marked downloaded whose file is gone is unpinned. The
                                // check starts from storage availability, so with storage
                                // unavailable the file counts as missing.
                                if (cacheItem.downloaded) {
                                    boolean exists = storageReady;
                                    if (exists && activity.cacheService != null) {
                                        if (cacheItem.fileName != null) {
                                            if (cacheItem.fileName.length() > 0) {
                                                File f = new File(activity.cacheService.getFilePath(url));
                                                exists = f.exists();
                                            } else {
                                                exists = false;
                                            }
                                        } else {
                                            exists = false;
                                        }
                                    }
                                    if (!exists) {
                                        activity.cacheService.setPinned(url, false);
                                        dirty = true;
                                    }
                                } else {
                                    // An entry not marked downloaded but in state DOWNLOADED is
                                    // pinned if its file exists, and otherwise reset to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = storageReady;
                                        if (exists && activity.cacheService != null) {
                                            if (cacheItem.fileName != null) {
                                                if (cacheItem.fileName.length() > 0) {
                                                    File f = new File(activity.cacheService.getFilePath(url));
                                                    exists = f.exists();
                                                } else {
                                                    exists = false;
                                                }
                                            } else {
                                                exists = false;
                                            }
                                        }
                                        if (exists) {
                                            activity.cacheService.setPinned(url, true);
                                        } else {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        dirty = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when downloads are allowed, but
                                // only for rows that can be cached and are not live streams.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.download(item.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrent || !playing) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            // The playing row gets STREAMING or PLAYING from the service, or
                            // PAUSED. A stopped service leaves its mark unchanged.
                            if (isCurrent && playing) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the file checks run. The continue statements skip
                    // rows that need no change, so dirty is set only after an unpin, a pin or a
                    // reset to NONE.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) return dirty;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean exists = storageReady;
                                    if (exists && activity.cacheService != null) {
                                        if (cacheItem.fileName != null) {
                                            if (cacheItem.fileName.length() > 0) {
                                                File f = new File(activity.cacheService.getFilePath(url));
                                                exists = f.exists();
                                            } else {
                                                exists = false;
                                            }
                                        } else {
                                            exists = false;
                                        }
                                    }
                                    if (exists) {
                                        continue;
                                    } else {
                                        activity.cacheService.setPinned(url, false);
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = storageReady;
                                        if (exists && activity.cacheService != null) {
                                            if (cacheItem.fileName != null) {
                                                if (cacheItem.fileName.length() > 0) {
                                                    File f = new File(activity.cacheService.getFilePath(url));
                                                    exists = f.exists();
                                                } else {
                                                    exists = false;
                                                }
                                            } else {
                                                exists = false;
                                            }
                                        }
                                        if (exists) {
                                            activity.cacheService.setPinned(url, true);
                                        } else {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService svc = activity.cacheService;
            }
            return dirty;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The rows are redrawn only for an uncancelled pass that changed something.
            Boolean dirty = (Boolean) result;
            if (!isCancelled()) {
                if (dirty) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. Without a service, or when
     * the service plays another list, everything is reset to 0:00 and the no-track title.
     * Otherwise the duration becomes the bar maximum, the times are filled, the once-per-second
     * progress loop starts while playing, and a seek listener is installed.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // Set the total time from the playing service
                if (audioService.isTrackLoaded()) {
                    // The bar's maximum equals the duration, so progress values are positions in
                    // the same units the service uses.
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no status exists, or the status is still the no-track text, so a
                    // newer broadcast title is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String progress = "0:00";
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        progress = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(progress);

                    String duration = "0:00";
                    int length = audioService.getDuration();
                    if (length != -1) {
                        duration = TimeFormatter.format(length);
                    }
                    setTotalTime(duration);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(updateProgress, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags seek. The service seeks only when it plays this
                                // list, but the time text follows the drag in both cases.
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isCurrentPlaylistPlaying()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTime(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * A cache entry changed: the rows are redrawn with it and the cache sync task runs again.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
            syncCache();
        }
    }

    /**
     * Starts the cache sync task; a run still going is cancelled first.
     */
    private void syncCache() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The activity must be set before execute, because doInBackground reads everything through
        // it.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!"com.mivorio.dev936288.app1071765.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.mivorio.dev936288.app1071765.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * Reacts to the playlist manager's results. A loaded or expanded list replaces the screen's
     * list and is synced with the service, a failed load starts an expand, and an expand error
     * hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.mivorio.dev936288.app1071765.Audio623971.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(intentAction)) {
                // Hand the new playlist to the service only if it is not playing another list.
                boolean usePlaylistPlayer = true;
                // Computed before the list is replaced, so the comparison uses the old list. A
                // missing service, or one playing another list, does not get the new list here.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    usePlaylistPlayer = false;
                }

                // The modes are read before the list is replaced, and the loaded list is
                // overwritten with them, so the saved choice wins over the file's.
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // The list comes from the manager's static slot, not from the broadcast.
                Playlist currentPlaylist = Audio623971_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    playlist.activityClassName = getClass().getName();
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded list is saved back through the manager.
                    savePlaylist();

                    if (usePlaylistPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            AudioService.PlaybackState playbackState = audioService.getState();
                            if (playbackState == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev936288.app1071765.Audio623971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(intentAction)) {
                // A failed load, for example a missing or outdated file, falls back to expanding
                // the resource lists.
                expandPlaylist();
            } else if ("com.mivorio.dev936288.app1071765.Audio623971.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(intentAction)) {
                // Adopts the expanded list as a load does, but without a save, because the expand
                // request already asked for one, and without the control refresh. The refresh
                // progress is hidden even when the slot holds no list.
                boolean usePlaylistPlayer = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    usePlaylistPlayer = false;
                }

                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist currentPlaylist = Audio623971_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    playlist.activityClassName = getClass().getName();
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (usePlaylistPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev936288.app1071765.Audio623971.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(intentAction)) {
            } else if ("com.mivorio.dev936288.app1071765.Audio623971.PlaylistManager.broadcast.ERROR"
                    .equals(intentAction)) {
                String statusString = intent.getStringExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must be a PlaylistStatus constant name. Only
                    // ERROR_EXPANDING changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies the player's broadcasts to the screen. Every broadcast is ignored unless the service
     * plays this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev936288.app1071765.broadcast.STATE_CHANGED".equals(intentAction)) {
                String state = intent.getStringExtra("com.mivorio.dev936288.app1071765.extra.STATE");
                intent.getIntExtra("com.mivorio.dev936288.app1071765.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, because valueOf throws on
                // anything else.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // After a stop the title is blanked, unless it already shows the no-track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        // Playing rebuilds the controls, which also restarts the progress loop.
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // During preparation pause is shown and the time reset, so the screen
                        // already reflects the starting track.
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change, so row indicators follow the player.
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev936288.app1071765.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev936288.app1071765.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev936288.app1071765.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // This local hides the statusText field. Empty text becomes the no-track string,
                // and new text arriving while the service is stopped blanks a title that is still
                // shown.
                String statusText = intent.getStringExtra("com.mivorio.dev936288.app1071765.extra.NOW_PLAYING_TEXT");
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (Audio623971.this.statusText != null
                                && !Audio623971.this.statusText.equals(getString(R.string.no_track))) {
                            statusText = "";
                        }
                    }
                }
                setTrackTitle(statusText);
            } else if ("com.mivorio.dev936288.app1071765.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("com.mivorio.dev936288.app1071765.broadcast.ERROR".equals(intentAction)) {
                String message = intent.getStringExtra("com.mivorio.dev936288.app1071765.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Checks external storage, the list, the row index, that the row is not a live stream, and
     * that ringtones have telephony. It then starts SetRingtoneService with the item, the playlist
     * folder and the type. Each failed check shows a toast naming the problem.
     */
    private void setRingtone(int trackIndex, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.mivorio.dev936288.app1071765.SetRingtoneService.AUDIO_ITEM", audioItem);
                            i.putExtra("com.mivorio.dev936288.app1071765.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.mivorio.dev936288.app1071765.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(i);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the pending setting and row. Without the storage permission it either explains first
     * and requests on OK, or requests directly, and onRequestPermissionsResult finishes the work.
     * With the permission granted, it applies the setting at once and clears the pending values;
     * unknown codes only clear them.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.requestTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio623971.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio623971.this.permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio623971.this.permissionRequestCode = -1;
                                Audio623971.this.requestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio623971.this.permissionRequestCode = -1;
                        Audio623971.this.requestTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case REQ_SET_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQ_SET_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQ_SET_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.permissionRequestCode = -1;
            this.requestTrack = -1;
        }
    }

    @Override
    public void onPlaylistItemClick(int trackPosition) {
        if (trackPosition < 0) {
            return;
        }
        playTrack(trackPosition);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackPosition) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackPosition)) {
                AudioItem trackItem = playlist.getItem(trackPosition);
                if (trackItem != null) {
                    menu.setHeaderTitle(trackItem.title);
                    menu.add(MENU_GROUP_INFO, trackPosition, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    if (hasTelephony()) {
                        menu.add(MENU_GROUP_RINGTONE, trackPosition, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(MENU_GROUP_NOTIFICATION, trackPosition, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(MENU_GROUP_ALARM, trackPosition, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(MENU_GROUP_SHARE, trackPosition, 0, R.string.audio_context_menu_share);
                }
                if (trackItem != null) {
                    PlaylistAdapter.addRowActions(menu, trackPosition, trackItem,
                            cacheService != null ? cacheService.getItem(trackItem.uri) : CacheItem.empty(),
                            isCurrentPlaylistPlaying() && playlist.isCurrentIndex(trackPosition) ? audioService.getState() : null);
                }
            }
        }
    }
}
