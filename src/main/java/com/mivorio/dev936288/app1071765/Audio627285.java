/*
 * Runs a screen that lists the tracks of one playlist and plays them through a bound AudioService,
 * with play, pause, previous, next, shuffle, repeat and seek controls. onStart binds AudioService
 * and AudioCacheService and registers local broadcast receivers. onStop saves an expandable
 * playlist, unbinds both services and unregisters the receivers, so the receivers live only
 * between those two calls. The playlist is either built from string-array resources in onCreate or
 * loaded, expanded and saved by Audio627285_PlaylistManager, which hands it back through a static
 * slot and announces the result by broadcast. Player broadcasts, seeking and the pause button
 * depend on isSamePlaylist matching the local playlist with the service's, and a per-row context
 * menu routes ringtone, share, info, cache and playback actions by group id.
 */
package com.mivorio.dev936288.app1071765;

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
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * row-context-menu listener, so all user input comes through the methods below.
 */
public class Audio627285 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistItemContextListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable passes it this activity and
     * the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set only by onToolbarSwatchReady when it receives a real colour, and then painted behind the
     * music controls.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle, stored even when the title view is missing. It is
     * saved as "StatusText", and several handlers compare it with the no_track string to decide
     * whether the title may be overwritten or blanked.
     */
    private String statusText;
    /**
     * Null until audioConnection connects, and cleared again in onDestroy; nearly every control
     * path checks it first. onStop unbinds but leaves this reference, so it can be non-null while
     * serviceBound is false.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and again in onServiceConnected; cleared on
     * disconnect and in onStop so the next onStart binds again.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync task is kept; startCacheSync cancels the old one before starting another,
     * and onStop cancels it.
     */
    private CacheStateTask cacheSyncTask;
    /**
     * Inflated once by onCreateDialog(2) and kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView; saved with the instance state and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Together with the fields below, this is the text the info dialog shows; showTrackInfo fills
     * them and onPrepareDialog(2) reads them, and all are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while the info of this item is being fetched behind progress dialog 3. It is saved
     * as "GettingTrackInfo", so a recreated screen can show the progress dialog again and restart
     * the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task; cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    MetadataLoaderTask trackInfoTask;
    /**
     * Kept across recreation under the key "LastBad7Html"; see isNewTrack.
     */
    volatile String lastBadUri;
    /**
     * True when the track resources need the playlist manager. The playlist is then loaded,
     * expanded and saved through the manager, and a refresh menu item is offered.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first chance to play (service connected, or refreshList with a service) starts
     * track 0 and clears it; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Marks a configuration change: set when the non-configuration instance is retained and
     * cleared in the next onPause.
     */
    private boolean configurationRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps a refresh item; enableRefreshAction falls back to
     * startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when refresh progress was asked for before the menu existed; onCreateOptionsMenu then
     * expands the item. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while info dialog 2 is showing; its OK button and cancel listener clear it, and
     * onCreate reads it back after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. After the service connects it may be replaced by the
     * service's own Playlist object when both describe the same list, so later index changes are
     * seen by both.
     */
    private Playlist playlist;
    private CacheConnection cacheServiceHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate fills it from AppLabel.
     */
    int appNameResId = -1;
    /**
     * Remembers which action waits for a permission answer: 1 ringtone, 2 notification sound, 3
     * alarm, the same numbers as the context-menu group ids. -1 means nothing is pending; every
     * answer path resets it.
     */
    private int permissionRequestCode = -1;
    /**
     * Track index that goes with permissionRequestCode; -1 means nothing is pending.
     */
    private int permissionTrackId = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Starting value only; applyThemeColors, called at the end of onCreate, replaces it.
     */
    private int accentColor = -536870913;
    /**
     * Secondary colour used for the shuffle and repeat indicators in their off state;
     * applyThemeColors derives it from the accent.
     */
    private int tintColor = -536870913;
    /**
     * Set in onServiceConnected and cleared on disconnect and in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService and cleared only in onStop, so onStart does not bind a second
     * time while a connection is still on its way.
     */
    private boolean serviceBinding = false;
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareMenuItem = true;
    /**
     * The visibility the blinker applies on its next tick; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so posted runnables touch views on that
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * once, by onServiceConnected or refreshList, whichever can play first.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the null checks below allow for get()
            // giving no service.
            Audio627285.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio627285.this.serviceBound = true;
            // Refreshes seek bar, times, title and buttons now that the service can be asked.
            Audio627285.this.updatePlayerUi();
            // A service paused on this playlist makes the time label blink, as handleStateChanged
            // does for a live pause.
            if (Audio627285.this.audioService != null && Audio627285.this.isPlayingCurrentPlaylist()
                    && Audio627285.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio627285.this.startTitleBlink();
            }
            if (Audio627285.this.playlist != null && Audio627285.this.audioService != null) {
                Playlist servicePlaylist = Audio627285.this.audioService.getPlaylist();
                // A service with a non-empty playlist that isSamePlaylist matches gives us its
                // object, so the list shows the service's current index and state. A service with
                // no or an empty playlist receives ours instead. A service playing some other
                // non-empty playlist is left as it is.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio627285.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio627285.this.playlist = servicePlaylist;
                        // Start position and continue flag are reset whenever the two playlists
                        // are joined, before any play request from this screen.
                        Audio627285.this.audioService.startPosition = 0;
                        Audio627285.this.audioService.setContinuePlayback(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio627285.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio627285.this.audioService.setPlaylist(Audio627285.this.playlist);
                    Audio627285.this.audioService.startPosition = 0;
                    Audio627285.this.audioService.setContinuePlayback(false);
                }
                // Auto-play wins over a pending refresh; both flags are cleared so the track
                // starts once. For example AutoPlayTrack 4 plays index 4 even when refreshPending
                // is also set.
                if (Audio627285.this.autoPlayTrack >= 0) {
                    Audio627285.this.playTrack(Audio627285.this.autoPlayTrack);
                    Audio627285.this.autoPlayTrack = -1;
                    Audio627285.this.refreshPending = false;
                } else if (Audio627285.this.refreshPending) {
                    Audio627285.this.playTrack(0);
                    Audio627285.this.refreshPending = false;
                }
            }
            // getShuffleMode and getRepeatMode read the saved preferences first, so the indicators
            // show the stored modes.
            Audio627285.this.updateShuffleIndicator(Audio627285.this.getShuffleMode());
            Audio627285.this.updateRepeatIndicator(Audio627285.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio627285.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio627285.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio627285.this.cacheBound = true;
            // The shared cache file is selected before this screen's own file name is given to
            // mergeAndDelete; then the cache states of the rows are checked against disk.
            Audio627285.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio627285.this.audioCacheService.mergeAndDelete("Audio627285_cache.dat");
            Audio627285.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio627285.this.cacheBound = false;
            // The holder is dropped on disconnect so nothing keeps using a dead connection through
            // it.
            Audio627285.this.cacheServiceHolder = null;
        }
    };

    // Toggles the current time label on and off while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The label may not be looked up yet; then a tick does nothing and blinkVisible is
            // left unchanged.
            if (Audio627285.this.currentTimeView != null) {
                if (Audio627285.this.blinkVisible) {
                    Audio627285.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio627285.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after each tick makes successive ticks alternate visible and invisible.
                Audio627285.this.blinkVisible = !Audio627285.this.blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Polls the player once a second. It reposts itself only while the service reports
            // playing, so polling stops after a pause or stop; updatePlayerUi starts it again.
            if (Audio627285.this.audioService != null) {
                if (Audio627285.this.seekBar != null) {
                    int position = Audio627285.this.audioService.getCurrentPosition();
                    // -1 means the player has no position; the label then reads 0:00.
                    if (position != -1) {
                        Audio627285.this.seekBar.setProgress(position);
                        Audio627285.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio627285.this.seekBar.setProgress(position);
                        Audio627285.this.setCurrentTime("0:00");
                    }
                    if (Audio627285.this.audioService.isPlaying()) {
                        // postDelayed on the seek bar ties the next tick to that view's message
                        // queue.
                        Audio627285.this.seekBar.postDelayed(Audio627285.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void setTrackTitle(String text) {
        // Stored before the view lookup so the text survives to onSaveInstanceState even when no
        // title view exists.
        this.statusText = text;
        if (this.trackTitleView == null) {
            // Lookup is lazy; onStop and playTrack null this field so the next call finds the
            // current view.
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String time) {
        // Same lazy lookup as the title; a missing view makes the call a no-op.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * "Audio".toLowerCase() is "audio", so this returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio627285_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string-array resource rather than code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True for a non-null uri that differs from lastBadUri, the last live stream whose Shoutcast
     * lookup came back empty. A stream that just failed is not queried again until another one
     * fails.
     */
    private boolean isNewTrack(String uri) {
        return uri != null && !uri.equals(this.lastBadUri);
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws, so callers must pass
     * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. For example TYPE_ALARM gives the alarm_sound
     * string.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Checks run in this order: storage mounted, playlist present, index valid, item not a live
     * stream, telephony present for ringtones. Each failure shows a long toast and
     * returns.
     */
    private void startSetRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item;
            if (this.playlist != null) {
                // An out-of-range index yields a null item, which falls through to the
                // could-not-get-item toast below.
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no fixed file to copy, so it is refused with the type
                    // named in the message.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // The copy is done by SetRingtoneService from the item, the playlist
                        // folder and the type; it reports back with local broadcasts that
                        // SetRingtoneReceiver is registered for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev936288.app1071765.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev936288.app1071765.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev936288.app1071765.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void requestWriteAndSet(int requestCode, int trackIndex) {
        // The pending action is stored first so the rationale dialog and
        // onRequestPermissionsResult can use it after this method has returned.
        this.permissionRequestCode = requestCode;
        this.permissionTrackId = trackIndex;
        // Three paths: permission missing and a rationale due shows a confirm dialog first;
        // permission missing otherwise asks the system at once; permission held runs the action
        // right away.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any other button also drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio627285.this.permissionRequestCode = -1;
                                Audio627285.this.permissionTrackId = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code becomes the request code, so
                                // onRequestPermissionsResult knows which sound type to set.
                                ActivityCompat.requestPermissions(Audio627285.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio627285.this.permissionRequestCode);
                                return;
                            default:
                                Audio627285.this.permissionRequestCode = -1;
                                Audio627285.this.permissionTrackId = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio627285.this.permissionRequestCode = -1;
                        Audio627285.this.permissionTrackId = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Codes 1, 2 and 3 pick ringtone, notification and alarm; any other code only clears the
        // pending state.
        switch (requestCode) {
            case 1:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after the action runs so a later permission answer does not repeat it.
        this.permissionRequestCode = -1;
        this.permissionTrackId = -1;
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings is a special permission checked with
        // Settings.System.canWrite; earlier versions grant it at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestSettingsWritePermission(int requestCode, int trackIndex) {
        // Stored before the dialog so onActivityResult can continue with the same action and track
        // after the settings screen closes.
        this.permissionRequestCode = requestCode;
        this.permissionTrackId = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // OK and Cancel share this listener and are told apart by which.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio627285.this.permissionRequestCode = -1;
                        Audio627285.this.permissionTrackId = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user allows this package to write
                        // settings; request code 50 is matched in onActivityResult.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev936288.app1071765"));
                        Audio627285.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio627285.this.permissionRequestCode = -1;
                        Audio627285.this.permissionTrackId = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio627285.this.permissionRequestCode = -1;
                Audio627285.this.permissionTrackId = -1;
            }
        });
    }

    /**
     * A missing manager counts as telephony present, so the
     * ringtone option stays available.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means the device has no phone radio, so a ringtone cannot be set.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the state for storage that is present and writable; read-only or removed
        // storage fails the check.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * For example, title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A
     * shareable uri is appended after a space. Without a title the uri alone is used. The result
     * is then wrapped in listening_to.
     */
    private String formatTrackTitle(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                text = audioItem.title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket holds whichever of artist, album and year are present,
                // comma-separated, in that order. For example artist "A" with year "1999" gives
                // "(A, 1999)", album "B" alone gives "(B)", and none of them adds no bracket.
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                // Remote items append their uri after a space so the shared text points at the
                // stream or file.
                if (audioItem.isRemote()) {
                    text = text.length() > 0 ? text + " " : text;
                    text = text + audioItem.uri;
                }
            } else if (!(audioItem.uri == null || audioItem.uri.length() <= 0)) {
                text = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void showToast(String text) {
        // Null or empty text shows nothing; the single Toast is created lazily and updated in
        // place.
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Falls back to OFF when nothing is saved. The stored name must be a RepeatMode
            // constant, as valueOf throws on any other string; null is returned only when no
            // preferences object is available.
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Falls back to SEQUENTIAL when nothing is saved; the stored name must be a
            // ShuffleMode constant, or valueOf throws.
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    private void applyThemeColors(int textColor) {
        // -1 means no explicit colour: the accent is the primary text colour of the toolbar theme,
        // or stays as it was when the theme attribute resolves to 0.
        if (textColor == -1) {
            int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.getThemeContext(this, toolbarTheme));
            }
        } else {
            this.accentColor = textColor;
        }
        this.tintColor = this.accentColor;
        // The tint is the toolbar theme's secondary text colour, computed with the accent passed
        // in; without a toolbar theme it equals the accent.
        int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.tintColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.getThemeContext(this, toolbarTheme), this.accentColor);
        }
        // Play, pause, previous, next, title and both times take the accent; the shuffle and
        // repeat indicators take the tint until their update methods recolour them for the current
        // mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int i;
            // SEQUENTIAL sets the shuffle icon in the tint colour; SHUFFLE keeps the current icon
            // and colours it with the accent, so an active mode stands out.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    i = this.tintColor;
                    break;
                case SHUFFLE:
                    i = this.accentColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(i, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int i;
            // OFF shows the repeat icon in the tint colour, ONE_TRACK the repeat-one icon and
            // ALL_TRACKS the repeat icon, both in the accent.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    i = this.tintColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    i = this.accentColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    i = this.accentColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(i, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        // The mode goes to the service, the local playlist, the indicator and the preferences, so
        // getRepeatMode later returns it from the stored value.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a read straight after sees the new mode.
                edit.commit();
            }
        }
        // Menu choices pass a null status and show no toast; the indicator button passes text.
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String status) {
        Playlist playlist;
        // Only SHUFFLE reorders the playlist; switching to SEQUENTIAL just sets the field here.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        } else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when isIdenticalTo does not match it
                // with the local one, so a list already shuffled above is not shuffled a second
                // time.
                if (this.playlist != null ? !playlist.isIdenticalTo(this.playlist) : true) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while playing and the service holds this playlist; otherwise
        // play shows. Exactly one of the two is visible when both exist.
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // OK and Cancel report to the same click listener, and a back press or outside tap goes to
        // the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is connected, a playlist is loaded and isSamePlaylist matches
        // it with the service's playlist.
        return (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) ? false : true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        // The pending fetch is cleared at once, so a later instance-state save does not restart
        // it.
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            // The dialog work is posted to the main-thread handler, as callers may not be on that
            // thread.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String title;
                    // Closes the progress dialog before info dialog 2 opens.
                    Audio627285.this.removeDialog(3);
                    String nl = System.getProperty("line.separator");
                    // The empty info is compared by reference with ShoutcastInfo.empty(); either
                    // way the stream section is left blank.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        Audio627285.this.trackInfoTitle = audioItem.title;
                        Audio627285.this.trackInfoShoutcast = "";
                    } else {
                        // A stream song title is placed below the item title after two line
                        // separators; for title "Radio" and song "Tune" the text reads "Radio", a
                        // blank line, then "Tune".
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            title = audioItem.title + nl + nl + shoutcastInfo.getSongTitle();
                        } else {
                            title = audioItem.title;
                        }
                        Audio627285.this.trackInfoTitle = title;
                        // A nonzero status is reported as online.
                        String shoutcast = Audio627285.this.getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // Each stream statistic goes on its own line: status, current and unique
                        // listeners, peak, maximum and bitrate.
                        shoutcast = shoutcast + nl + Audio627285.this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + nl + Audio627285.this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + nl + Audio627285.this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + nl + Audio627285.this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                        Audio627285.this.trackInfoShoutcast = shoutcast;
                    }
                    // Artist, album and year are blanked, so the dialog shows only title, stream
                    // details and description.
                    Audio627285.this.trackInfoArtist = "";
                    Audio627285.this.trackInfoAlbum = "";
                    Audio627285.this.trackInfoYear = "";
                    Audio627285.this.trackInfoDescription = audioItem.description;
                    // A fresh dialog starts at the top; only a restored one keeps its saved
                    // offset.
                    Audio627285.this.trackInfoScrollY = 0;
                    Audio627285.this.showingTrackInfo = true;
                    // showDialog runs onPrepareDialog(2), which copies these fields into the
                    // dialog's views.
                    Audio627285.this.showDialog(2);
                    Audio627285.this.isNewTrack(audioItem.uri);
                }
            });
        }
    }

    /**
     * False without the cache service or a path; otherwise it checks whether the file of that
     * name exists in the cache folder.
     */
    private boolean cachedFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getCacheDirPath(), path).exists();
    }

    /**
     * Restarts the cache sync task; a run still going is cancelled first.
     */
    private void startCacheSync() {
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheStateTask();
        // The task reads the playlist and both services through this field, so it must be set
        // before execute.
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        // The label is reset even when no seek bar exists.
        setCurrentTime("0:00");
    }

    private void startTitleBlink() {
        // A null check guards the blinker field before start.
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev936288.app1071765.Audio627285.PlaylistManager.action.SAVE", null, this, Audio627285_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.FILENAME", "Audio627285_playlist.json");
        // The playlist travels through the manager's static slot, and the intent carries only the
        // action and the file name. The manager answers with PLAYLIST_SAVED, on which the receiver
        // takes no action.
        Audio627285_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * maxAgeMillisecs is the saved file's maximum age; onCreate passes 86400000 (24 hours)
     * or 0.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev936288.app1071765.Audio627285.PlaylistManager.action.LOAD", null, this, Audio627285_PlaylistManager.class);
        // The manager answers with PLAYLIST_LOADED, handled by handlePlaylistLoaded, or
        // PLAYLIST_NOT_LOADED, which starts expandPlaylist.
        intent.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.FILENAME", "Audio627285_playlist.json");
        intent.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Repeat and shuffle modes live here (mode 0 is MODE_PRIVATE), separate from
     * getPreferences(MODE_PRIVATE), which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev936288.app1071765.AudioActivity", MODE_PRIVATE);
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, such as with an empty list; 0 is stored instead.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        // Player state and current index are written with the position, though
                        // restoreListPosition reads back only listIndex.
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                // Scrolls so the saved row is visible; with nothing saved it goes to row 0.
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode loadSavedShuffleMode = loadSavedShuffleMode();
        // loadSavedShuffleMode already returns SEQUENTIAL when nothing is stored, so this chain
        // runs only without a preferences object: playlist first, then service, then SEQUENTIAL.
        if (loadSavedShuffleMode == null) {
            if (this.playlist != null) {
                loadSavedShuffleMode = this.playlist.shuffleMode;
            } else {
                if (this.audioService != null) {
                    loadSavedShuffleMode = this.audioService.getShuffleMode();
                } else {
                    loadSavedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return loadSavedShuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode loadSavedRepeatMode = loadSavedRepeatMode();
        // Same order as getShuffleMode: saved value, else playlist, else service, else OFF.
        if (loadSavedRepeatMode == null) {
            if (this.playlist != null) {
                loadSavedRepeatMode = this.playlist.repeatMode;
            } else {
                if (this.audioService != null) {
                    loadSavedRepeatMode = this.audioService.getRepeatMode();
                } else {
                    loadSavedRepeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return loadSavedRepeatMode;
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev936288.app1071765.Audio627285.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio627285_PlaylistManager.class);
        // The expander builds an empty shell with the playlist id, modes and activity class; it
        // goes into the manager's static slot before the service is started.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio627285/playlist_1071765_936288_627285";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.activityClassName = getClass().getName();
        Audio627285_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        // The manager fills the playlist from these four string arrays and, with
        // SAVE_AFTER_EXPANDING, writes the JSON file afterwards.
        intent.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.FILES_RES_ID", R.array.Audio627285_track_files);
        intent.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio627285_track_titles);
        intent.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio627285_track_descriptions);
        intent.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio627285_track_types);
        intent.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.FILENAME", "Audio627285_playlist.json");
        intent.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Refresh progress shows until handlePlaylistExpanded or an ERROR_EXPANDING broadcast
        // collapses it.
        enableRefreshAction();
    }

    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as context and both listeners;
        // later calls only swap the playlist, so the adapter keeps its state.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio627285));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            // A requested track starts only when the service is stopped, or paused on a different
            // playlist, so playback already running is not interrupted. For example a service
            // playing this list leaves AutoPlayTrack unused.
            if (this.autoPlayTrack >= 0) {
                boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                    playTrack(this.autoPlayTrack);
                }
                // The request is consumed even when nothing started, so it never fires later.
                this.autoPlayTrack = -1;
            } else {
                // Nothing pending: return without touching refreshPending.
                if (!this.refreshPending) {
                    return;
                }
                boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            }
            this.refreshPending = false;
        }
    }

    private void stopTitleBlink() {
        // The label is made visible again so a blink does not leave it hidden; without a looked-up
        // label the blinker is not stopped.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears it again.
        this.configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        View findViewById;
        super.onSaveInstanceState(bundle);
        // The item is saved only while its fetch is pending, so onCreate can show the progress
        // dialog again.
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        // The keys here mirror those read back in onCreate.
        bundle.putString("LastBad7Html", this.lastBadUri);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout slot.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs are managed: each id is created once and reused until removeDialog, while
        // onPrepareDialog runs on every showDialog.
        switch (id) {
            case 2:
                // The view is kept so onPrepareDialog and onSaveInstanceState can reach its
                // children.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio627285.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio627285.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, clears its state and removes the
                // dialog so the next request gets a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio627285.this.trackInfoTask != null) {
                            Audio627285.this.trackInfoTask.cancel(true);
                            Audio627285.this.trackInfoTask = null;
                            Audio627285.this.trackInfoItem = null;
                            Audio627285.this.removeDialog(3);
                        }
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
        if (id == 2) {
            // Fields are copied only while the dialog is marked as showing and its view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                String string;
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title shows the track_has_no_title text.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        string = getString(R.string.track_has_no_title);
                    } else {
                        string = this.trackInfoTitle;
                    }
                    textView.setText(string);
                }
                TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                View findViewById2 = this.trackInfoView.findViewById(R.id.artist_heading);
                View findViewById3 = this.trackInfoView.findViewById(R.id.artist_line);
                // Artist, album, year, stream and description sections follow one rule: empty text
                // hides the heading, divider and text, otherwise all three show with the text set.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.GONE);
                    }
                    if (findViewById3 != null) {
                        findViewById3.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                } else {
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.VISIBLE);
                    }
                    if (findViewById3 != null) {
                        findViewById3.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                textView2 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                findViewById2 = this.trackInfoView.findViewById(R.id.album_heading);
                findViewById3 = this.trackInfoView.findViewById(R.id.album_line);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.GONE);
                    }
                    if (findViewById3 != null) {
                        findViewById3.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                } else {
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.VISIBLE);
                    }
                    if (findViewById3 != null) {
                        findViewById3.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoAlbum);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                textView2 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                findViewById2 = this.trackInfoView.findViewById(R.id.year_heading);
                findViewById3 = this.trackInfoView.findViewById(R.id.year_line);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.GONE);
                    }
                    if (findViewById3 != null) {
                        findViewById3.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                } else {
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.VISIBLE);
                    }
                    if (findViewById3 != null) {
                        findViewById3.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoYear);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                textView2 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                findViewById2 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                findViewById3 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.GONE);
                    }
                    if (findViewById3 != null) {
                        findViewById3.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                } else {
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.VISIBLE);
                    }
                    if (findViewById3 != null) {
                        findViewById3.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoShoutcast);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                textView2 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                findViewById2 = this.trackInfoView.findViewById(R.id.description_heading);
                findViewById3 = this.trackInfoView.findViewById(R.id.description_line);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.GONE);
                    }
                    if (findViewById3 != null) {
                        findViewById3.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                    // Returning early here also skips the scroll restore, which is set up only
                    // when a description is shown.
                    return;
                }
                if (findViewById2 != null) {
                    findViewById2.setVisibility(View.VISIBLE);
                }
                if (findViewById3 != null) {
                    findViewById3.setVisibility(View.VISIBLE);
                }
                if (textView2 != null) {
                    textView2.setText(this.trackInfoDescription);
                    textView2.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll happens after layout; before it the content has no
                        // height and the offset would be clamped to 0.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio627285.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for the chosen item when it is prepared.
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // If lastBadUri equals this uri, the network lookup is skipped
                    // and empty info is shown at once.
                    if (isNewTrack(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        // Live streams are queried through MetadataFetchTask with the stream uri;
                        // its listener receives the item so the result can be shown for it.
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio627285TrackItemListener(this, audioItem));
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }
                this.trackInfoItem = audioItem;
                // Files get a callback for the same item; asset files go through
                // AssetMetadataTask, all others through RemoteMetadataTask with the uri.
                TrackInfoCallback metadataListener = new Audio627285TrackInfoLoadedCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTextTask = new AssetMetadataTask(metadataListener);
                    this.trackInfoTask = assetTextTask;
                    try {
                        String string = audioItem.uri;
                        // For example, folder "music" and uri "a.mp3" give "music/a.mp3". A
                        // null or empty folder, or a list still loading, leaves the uri as is.
                        String str = this.playlist != null ? this.playlist.folder : null;
                        if (str != null && !"".equals(str)) {
                            string = str + "/" + string;
                        }
                        // openFd throws IOException when the asset is missing or cannot be opened
                        // as a file descriptor.
                        assetTextTask.execute(new AssetFileDescriptor[]{getAssets().openFd(string)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The pending state is cleared and a runnable for the item is posted, so
                        // the progress dialog is not left waiting on a task that never started.
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio627285ShowTrackInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                RemoteMetadataTask urlTask = new RemoteMetadataTask(metadataListener);
                this.trackInfoTask = urlTask;
                urlTask.execute(new String[]{audioItem.uri});
                return;
            }
            // No pending item, such as after a fetch finished before recreation: the progress
            // dialog is removed once showDialog has returned.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio627285.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The local broadcast manager is fetched before onStart registers receivers with it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio627285_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            // onToolbarSwatchReady finds it as a LinearLayout under R.id.music_controls.
            viewStub.setInflatedId(View.NO_ID);
            // inflate returns the new view; a null result hides the stub.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play, pause, previous, next, shuffle and repeat buttons all report to onClick, which
        // switches on the view id.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its content, so RecyclerView can skip re-measuring.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The app-name resource is looked up once and reused by the share texts.
        if (this.appNameResId == -1) {
            this.appNameResId = AppLabel.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadUri = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A pending fetch counts as restoring track info, which later makes loadPlaylist
            // ignore the file age.
            if (this.trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // The saved title is shown again before the service reports anything.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // A recreated screen has played its requested track already.
        if (intent != null && bundle == null) {
            // Read only on a fresh start; on a recreated screen the track was already requested.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.refreshPending = false;
        // When the manager is already loading or expanding, no second request is sent; on a fresh
        // start expandability is computed here, and a running expansion shows refresh progress.
        if (Audio627285_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                this.needRefreshAction = Playlist.isExpandable(this, R.array.Audio627285_track_types, R.array.Audio627285_track_files);
                this.playlistExpandable = this.needRefreshAction;
            }
            if (Audio627285_PlaylistManager.isExpanding(this)) {
                enableRefreshAction();
            }
        } else {
            // Expandable tracks come from the manager's saved file; the others are built straight
            // from resources and shown at once.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio627285_track_types, R.array.Audio627285_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours. While track info is being restored, 0 is
                // passed instead.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio627285/playlist_1071765_936288_627285";
                playlistExpander = playlistExpander.fromResources(this, R.array.Audio627285_track_files, R.array.Audio627285_track_titles, R.array.Audio627285_track_descriptions, R.array.Audio627285_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.activityClassName = getClass().getName();
                this.playlist = playlistExpander.build();
                refreshList();
            }
        }
        // STREAM_MUSIC makes the hardware volume keys change media volume on this
        // screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation is captured once the window is attached.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes the colours come from the toolbar theme until onToolbarSwatchReady passes a
        // real one.
        applyThemeColors(-1);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * background is the toolbar colour, foreground the accent; -1 keeps the controls background.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        if (background != -1) {
            this.toolbarColor = background;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(foreground);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the action bar with its icon; otherwise it is removed.
        if (this.showShareMenuItem) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (findItem != null) {
                    findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; a progress request made before
        // the menu existed is honoured here.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                enableRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    private void enableRefreshAction() {
        boolean startLater = true;
        // Expanding the refresh item's action view shows its progress; without the item the
        // request is remembered for onCreateOptionsMenu.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startLater = false;
        }
        this.startProgressWhenReady = startLater;
    }

    private void disableRefreshAction() {
        if (this.refreshMenuItem != null) {
            // Collapsing ends the progress view; the deferred request is dropped too.
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (findItem != null) {
            subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                // The radio items reflect the current modes each time the menu opens; any repeat
                // mode other than ONE_TRACK or ALL_TRACKS ticks off.
                findItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (findItem != null) {
                    findItem.setChecked(true);
                }
            }
        }
        findItem = menu.findItem(R.id.repeat_mode);
        if (findItem != null) {
            subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                findItem = subMenu.findItem(id);
                if (findItem != null) {
                    findItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list, so
                // refreshList can restore it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices need a loaded playlist; without one they fall through to the
                // superclass.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String caption = "";
                // The service's now-playing text is used unless it is empty or the no_track text;
                // a remote current item appends its uri after a space.
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        caption = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (caption.length() > 0) {
                            caption = caption + " ";
                        }
                        caption = caption + currentItem.uri;
                    }
                } else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                    caption = formatTrackTitle(this.playlist.getCurrentItem());
                }
                String shareText = caption.length() == 0
                        ? getString(R.string.listening_to, AppLabel.getAppName(this, this.appNameResId)) : caption;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle choices report not handled, so the item is also passed to the
                // superclass.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    // Stop goes to the service as an intent with its stop action.
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binding is skipped while a bind is already bound or pending, so returning from the
        // background does not bind twice.
        if (!(this.serviceBound || this.serviceBinding)) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev936288.app1071765.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev936288.app1071765.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // bindService returns true when the bind was accepted, so cacheBound already guards
            // against a second bind before the connection arrives.
            this.cacheBound = bindService(new Intent("com.mivorio.dev936288.app1071765.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }
        IntentFilter intentFilter;
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // them and nulls the fields, so they pair up one to one.
        if (this.audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev936288.app1071765.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev936288.app1071765.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev936288.app1071765.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev936288.app1071765.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev936288.app1071765.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev936288.app1071765.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev936288.app1071765.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev936288.app1071765.Audio627285.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev936288.app1071765.Audio627285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev936288.app1071765.Audio627285.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev936288.app1071765.Audio627285.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev936288.app1071765.Audio627285.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        if (this.cacheReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev936288.app1071765.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.cacheReceiver, intentFilter);
        }
        // Before the service connects this shows the no-track state; onServiceConnected calls it
        // again.
        updatePlayerUi();
    }

    private void updatePlayerUi() {
        // The seek bar is looked up every time because onStop nulls the field.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Without a service playing this playlist the controls are reset: bar disabled at 0,
            // times 0:00, no_track title, blinking stopped and rows redrawn.
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                int position;
                if (this.audioService.isTrackLoaded()) {
                    // The bar's maximum is the track duration, so progress values are positions in
                    // the same units.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when none is shown or it reads
                    // no_track, so an error message already shown stays.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    position = this.audioService.getDuration();
                    if (position != -1) {
                        setTotalTime(TimeFormatter.format(position));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second progress polling while the track plays.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist; the
                        // label follows the thumb either way.
                        if (fromUser && Audio627285.this.audioService != null) {
                            if (Audio627285.this.isPlayingCurrentPlaylist()) {
                                Audio627285.this.audioService.seekTo(progress);
                            }
                            Audio627285.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With write-settings now allowed, the same action continues to the
                // storage-permission step; otherwise the pending action is dropped.
                if (this.permissionRequestCode != -1 && this.permissionTrackId != -1) {
                    requestWriteAndSet(this.permissionRequestCode, this.permissionTrackId);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionTrackId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array means the request was interrupted, which is treated like a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.permissionTrackId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.permissionTrackId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.permissionTrackId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared whatever the answer.
        this.permissionRequestCode = -1;
        this.permissionTrackId = -1;
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (this.playlistExpandable) {
            if (!Audio627285_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in progress, so no connection outlives the visible
        // period.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // Views are forgotten so the next lookups find the current ones.
        this.trackTitleView = null;
        this.seekBar = null;
        // Any refresh progress is collapsed and a deferred request dropped.
        disableRefreshAction();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved every time the screen leaves the foreground.
        saveListPosition();
        this.configurationRetained = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.refresh();
            // The manager's last status decides the reload: EXPANDED expands again and SAVED
            // reloads the file with the 24-hour limit.
            PlaylistStatus readStatus = Audio627285_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (readStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    // Carries the service's current track and player state over to the newly loaded playlist.
    private void selectPlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service's playlist no longer matches the old local one but is the same
                // list as the new one, its current track is located in the new list.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        // A service playing an unrelated list is left alone; the method returns
                        // before handing it anything.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is used when it points at the track the service is
                    // on; otherwise the new list is searched by item, then by uri. For example a
                    // stale index 3 on another track leads to a search.
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found, -1, leaves the new list's current index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playerState = this.audioService.getState();
            }
            // The service takes the new playlist with a reset start position.
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }

    private void handlePlaylistLoaded(Intent intent) {
        // Worked out before the playlist is replaced: true when the service is connected and holds
        // no playlist or the same list as the old local one.
        boolean updateService = !(this.audioService == null || (this.audioService.getPlaylist() != null && !this.audioService.getPlaylist().isSamePlaylist(this.playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist currentPlaylist = Audio627285_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
            this.playlist = currentPlaylist;
            // Saved modes override those in the loaded file, so the screen shows the user's last
            // choice.
            this.playlist.repeatMode = repeatMode;
            this.playlist.shuffleMode = shuffleMode;
            this.playlist.activityClassName = getClass().getName();
            selectPlaylist(this.playlist);
            refreshList();
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            // The file is written back right after loading with the applied modes.
            savePlaylist();
            if (updateService) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
            }
            updatePlayerUi();
            // Blinking resumes when the service is paused on this playlist.
            if (this.audioService != null && isPlayingCurrentPlaylist() && this.audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
        }
    }

    private void handlePlaylistExpanded(Intent intent) {
        // Same check as in handlePlaylistLoaded, taken before the playlist is replaced.
        boolean updateService = !(this.audioService == null || (this.audioService.getPlaylist() != null && !this.audioService.getPlaylist().isSamePlaylist(this.playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist currentPlaylist = Audio627285_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
            this.playlist = currentPlaylist;
            this.playlist.repeatMode = repeatMode;
            this.playlist.shuffleMode = shuffleMode;
            this.playlist.activityClassName = getClass().getName();
            selectPlaylist(this.playlist);
            refreshList();
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            if (updateService) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
            }
        }
        // Refresh progress ends whether or not the manager supplied a playlist.
        disableRefreshAction();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // The item id carries the track index and the group id the action; a -1 id goes straight
        // to the superclass.
        if (itemId != -1) {
            Intent intent;
            AudioItem item;
            boolean isCurrentTrack;
            switch (menuItem.getGroupId()) {
                case 1:
                    // Sound actions first need write-settings permission, then storage permission;
                    // each step stores the action and track so it can continue after the answer.
                    if (this.showRingtoneAction) {
                        if (canWriteSettings()) {
                            requestWriteAndSet(1, itemId);
                        } else {
                            requestSettingsWritePermission(1, itemId);
                        }
                    }
                    return true;
                case 2:
                    if (this.showNotificationAction) {
                        if (canWriteSettings()) {
                            requestWriteAndSet(2, itemId);
                        } else {
                            requestSettingsWritePermission(2, itemId);
                        }
                    }
                    return true;
                case 3:
                    if (this.showAlarmAction) {
                        if (canWriteSettings()) {
                            requestWriteAndSet(3, itemId);
                        } else {
                            requestSettingsWritePermission(3, itemId);
                        }
                    }
                    return true;
                case 4:
                    if (this.showShareAction) {
                        intent = null;
                        if (this.playlist != null) {
                            // The shared text is the formatted title, or the app name when it
                            // comes out empty.
                            item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String formatTrackTitle = formatTrackTitle(item);
                                String shareText = formatTrackTitle.length() == 0
                                        ? getString(R.string.listening_to, AppLabel.getAppName(this, this.appNameResId)) : formatTrackTitle;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                case 6:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // Setting the item before showDialog lets onPrepareDialog(3) start the
                            // fetch for it.
                            this.trackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    return true;
                case 11:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        // Only cacheable items that are not live streams can be downloaded; others
                        // do nothing.
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            // Two request codes from the generator keep the play and load
                            // PendingIntents apart; with flag 0 a matching existing PendingIntent
                            // is returned unchanged, extras included.
                            int requestCode = RequestCodeGenerator.next();
                            String title = item.title;
                            Intent playIntent = new Intent("com.mivorio.dev936288.app1071765.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev936288.app1071765.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev936288.app1071765.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev936288.app1071765.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev936288.app1071765.extra.PLAYLIST_MANAGER_PREFIX", Audio627285_PlaylistManager.getActionPrefix());
                            if (!(title == null || title.isEmpty())) {
                                playIntent.putExtra("com.mivorio.dev936288.app1071765.extra.TITLE", title);
                            }
                            // The cache service receives a play intent for this track and
                            // playlist, plus a pending intent to reload the playlist file, to fire
                            // after the download.
                            Intent createLoadIntent = Audio627285_PlaylistManager.createLoadIntent(this, "Audio627285_playlist.json");
                            playIntent.putExtra("com.mivorio.dev936288.app1071765.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), createLoadIntent, 0));
                            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlay != null) {
                                // The bound service is called directly; without it the same
                                // request goes out as a DOWNLOAD intent with autoplay extras.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(item.uri, false, true, pendingPlay);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev936288.app1071765.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev936288.app1071765.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("com.mivorio.dev936288.app1071765.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev936288.app1071765.extra.AUTOPLAY_INTENT", pendingPlay);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                case 12:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev936288.app1071765.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev936288.app1071765.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev936288.app1071765.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (!(this.playlist == null || this.audioCacheService == null)) {
                        item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    return true;
                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        // Pause and stop act only on the row that is the current track of the
                        // playlist the service plays.
                        isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                        if (isCurrentTrack) {
                            this.audioService.startPosition = 0;
                            this.audioService.setContinuePlayback(false);
                            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                        if (isCurrentTrack) {
                            this.audioService.startPosition = 0;
                            this.audioService.setContinuePlayback(false);
                            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                case 18:
                    if (!(this.audioService == null || this.playlist == null)) {
                        boolean changed = false;
                        // For the current track playback seeks to 0 and the saved progress is
                        // cleared; for other rows only the saved progress, which needs the cache
                        // service.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setContinuePlayback(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        // Rows are redrawn only when something was reset.
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case 19:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // The bound service deletes the file directly; otherwise a DELETE
                            // intent does it.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev936288.app1071765.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev936288.app1071765.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    private void handlePlayerError(Intent intent) {
        String message = intent.getStringExtra("com.mivorio.dev936288.app1071765.extra.ERROR_MESSAGE");
        // The error text replaces the title until another state or text change overwrites it.
        if (message != null) {
            setTrackTitle(message);
        }
    }

    private void handleStateChanged(Intent intent) {
        // The STATE extra must be a PlaybackState constant name for valueOf.
        String state = intent.getStringExtra("com.mivorio.dev936288.app1071765.extra.STATE");
        intent.getIntExtra("com.mivorio.dev936288.app1071765.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(state)) {
            // Preparing shows the new title and the pause button and resets progress to 0:00
            // before the track starts.
            case Preparing:
                if (this.audioService != null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                updatePlayPauseButtons(true);
                stopTitleBlink();
                if (this.seekBar != null) {
                    this.seekBar.setProgress(0);
                }
                setCurrentTime("0:00");
                break;
            case Stopped:
                resetSeekBar();
                updatePlayPauseButtons(false);
                stopTitleBlink();
                // Stopping blanks the title unless it already shows no_track.
                if (this.statusText != null && !this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle("");
                }
                break;
            case Playing:
                // Playing redraws the whole player, which also restarts progress polling.
                updatePlayerUi();
                updatePlayPauseButtons(true);
                stopTitleBlink();
                break;
            case Paused:
                updatePlayPauseButtons(false);
                startTitleBlink();
                break;
            default:
                break;
        }
        // Rows are redrawn for every state so each row's play state matches.
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void handlePositionChanged(Intent intent) {
        if (this.seekBar != null) {
            // A missing position extra reads as 0.
            int position = intent.getIntExtra("com.mivorio.dev936288.app1071765.extra.SEEK_POSITION", 0);
            this.seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
        }
    }

    private void handleNowPlayingChanged(Intent intent) {
        String stringExtra = intent.getStringExtra("com.mivorio.dev936288.app1071765.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track. When the service is stopped and the title shows something
        // else, the new text is replaced by an empty one; for example "Song" arriving after a stop
        // blanks the title.
        if (stringExtra == null || stringExtra.length() == 0) {
            stringExtra = getString(R.string.no_track);
        } else if (!(this.audioService == null || this.audioService.getState() != AudioService.PlaybackState.Stopped || this.statusText == null)) {
            if (!this.statusText.equals(getString(R.string.no_track))) {
                stringExtra = "";
            }
        }
        setTrackTitle(stringExtra);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands the local playlist to the service and starts its current index,
                    // or 0 without a playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev936288.app1071765.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev936288.app1071765.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist it moves to the other track; otherwise
                // only the local selection moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The indicator toggles between sequential and shuffle, with a toast for the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast each
                // time.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public final void onPlaylistItemClick(int position) {
        // A negative position, such as -1 for a row without an adapter position, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group ids added here, 1 to 4 and 6, are those onContextItemSelected switches on;
        // addRowActions adds further groups.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone action is offered only on devices with a phone.
            if (this.showRingtoneAction && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationAction) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmAction) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareAction) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null) {
                // The row's cache entry, or an empty one without the cache service, and the
                // playback state only for the current row of the playing playlist, decide which
                // cache and playback actions appear.
                PlaylistAdapter.addRowActions(menu, position, item, this.audioCacheService != null ? this.audioCacheService.getItem(item.uri) : CacheItem.empty(),
                        isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(position) ? this.audioService.getState() : null);
            }
        }
    }

    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            // The selection moves even when nothing can be played.
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            // The item comes from the adapter, so without an adapter nothing is sent to the
            // service.
            audioItem = (AudioItem) playlistAdapter.getItem(trackIndex);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setContinuePlayback(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev936288.app1071765.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // The title view is dropped so the next setTrackTitle looks it up again.
            this.trackTitleView = null;
            // A service reference kept after onStop has no binding; the play intent is also used
            // to bind, and onServiceConnected refreshes the UI later.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // A running metadata fetch is cancelled so it cannot deliver to a destroyed screen.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev936288.app1071765.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev936288.app1071765.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Loaded and expanded playlists go to their handlers; a playlist that could not be
            // loaded is expanded from resources instead.
            if ("com.mivorio.dev936288.app1071765.Audio627285.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Audio627285.this.handlePlaylistLoaded(intent);
                return;
            }
            if ("com.mivorio.dev936288.app1071765.Audio627285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio627285.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev936288.app1071765.Audio627285.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Audio627285.this.handlePlaylistExpanded(intent);
                return;
            }
            // Only ERROR runs this block; ERROR_EXPANDING ends refresh progress and other statuses
            // are ignored. The status must be a PlaylistStatus name for valueOf.
            if (!"com.mivorio.dev936288.app1071765.Audio627285.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev936288.app1071765.Audio627285.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING:
                            Audio627285.this.disableRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A cache entry changed: the rows are redrawn with it and the cache sync task runs.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = Audio627285.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            Audio627285.this.startCacheSync();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Player broadcasts are dropped unless the service plays this screen's playlist.
            if (!Audio627285.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev936288.app1071765.broadcast.STATE_CHANGED".equals(action)) {
                Audio627285.this.handleStateChanged(intent);
                return;
            }
            if ("com.mivorio.dev936288.app1071765.broadcast.POSITION_CHANGED".equals(action)) {
                Audio627285.this.handlePositionChanged(intent);
                return;
            }
            if ("com.mivorio.dev936288.app1071765.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Audio627285.this.handleNowPlayingChanged(intent);
                return;
            }
            // TRACK_CHANGED is registered but runs no branch here; only ERROR reaches
            // handlePlayerError.
            if (!"com.mivorio.dev936288.app1071765.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev936288.app1071765.broadcast.ERROR".equals(action)) {
                Audio627285.this.handlePlayerError(intent);
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player.
    final class CacheStateTask extends AsyncTask {
        Audio627285 activity;

        /**
         * Runs off the main thread, reading the playlist and both services through activity, and
         * returns whether any cache entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageReady = CacheSettings.isStorageAvailable();
                boolean downloadAllowed = CacheSettings.isDownloadAllowed();
                // With the player connected the current row's play state is synced too; without it
                // only files are checked.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() makes isSameAs false for every row while the service
                    // plays another playlist.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Downloaded entries whose file is gone, or whose storage is
                                // unavailable, are unpinned. For example a downloaded item with no
                                // file on disk gets setPinned false and changed becomes true.
                                if (cacheItem.downloaded) {
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only while CacheSettings allows
                                // downloads.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes its state from the player: STREAMING or
                            // PLAYING while playing, PAUSED when paused.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        // A downloaded entry with its file in place needs no
                                        // change and does not set changed.
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(uri, false);
                                } else {
                                    // Entries in any state other than DOWNLOADED are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled run never redraws; otherwise rows are redrawn only when something
            // changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
