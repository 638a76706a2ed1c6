/*
 * Plays one MediaPlayer at a time, wrapped in PlaybackControls, through Stopped, Preparing and
 * Playing or Paused, for the playlist it holds. Commands arrive as intents in onStartCommand. play
 * resolves the list (held, from the static directory, or loaded through a PendingIntent and a
 * one-shot receiver), playItem builds and prepares the player, onPrepared seeks, and
 * onPlaybackStarted starts it. Completion and errors come back through onCompletion and onError.
 * Every state change goes through setPlaybackState, which mirrors it into the list and broadcasts
 * it. Resume positions live in the audio cache map registered as audio_cache.dat, written by a
 * one-second ticker on the main looper and on pause and stop.
 */
package com.mivorio.dev936288.app1071765;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the items of the playlist a screen hands over with setPlaylist, one MediaPlayer per
 * track, and reports its state to the screens with local broadcasts. Screens bind it (action
 * START) and send it their commands with startService. The hooks onPlaybackXxx, onSourceChanged
 * and onTimedEvent are where music playback keeps resume positions and advances through the
 * list; SoundboardService empties them.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /**
     * Broadcast by name() in EXTRA_STATE, so renaming a constant changes what receivers see.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    enum FocusState { FOCUSED, NO_FOCUS }

    private static final String PREFIX = "com.mivorio.dev936288.app1071765.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_IGNORE_PAUSE_IF_STOPPED = PREFIX + "extra.IGNORE_PAUSE_IF_STOPPED";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String MANAGER_EXTRA_PLAYLIST_ID = PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1071765;
    private static final int TICK_MILLIS = 1000;

    /** The playlists the managers loaded fresh, by id, for PLAY intents naming a list not held. */
    private static final Map<String, Playlist> directory = new ConcurrentHashMap<String, Playlist>();

    /**
     * Volatile fields here are read from callbacks and binding clients, so each read sees the
     * latest write.
     */
    volatile PlaybackState playbackState = PlaybackState.Stopped;
    volatile PlaybackControls mediaControls;
    FocusHandler focusHandler;
    volatile FocusState focusState = FocusState.NO_FOCUS;

    /** A one-shot start offset in ms for the next track prepared. */
    public int startPosition;
    /**
     * Also reset to true in onPrepared, so a false value affects a single track.
     */
    private boolean continuePlayback = true;
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile String requestedTitle;
    private volatile boolean streaming;
    /**
     * Set when a pause arrives while Preparing; onPlaybackStarted then pauses instead of starting.
     */
    private boolean pauseWhenPrepared;
    /**
     * Decides whether stopPlayback also stops the service.
     */
    private boolean bound;
    private AudioFocusRequest focusRequest;
    private WifiManager.WifiLock wifiLock;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BroadcastReceiver playlistLoadReceiver;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // Locals keep the volatile fields fixed for this run. The ticker reposts itself only
            // while Playing, so a pause or a stop ends the loop even where removeCallbacks was not
            // called.
            final PlaybackControls controls = mediaControls;
            final AudioItem item = currentItem;
            if (playbackState == PlaybackState.Playing && controls != null && item != null) {
                onTimedEvent(item.uri, controls.getCurrentPosition());
                handler.postDelayed(this, TICK_MILLIS);
            }
        }
    };

    static void onPlaylistLoaded(Playlist playlist) {
        // A list without an id cannot be found later, so it is not registered.
        if (playlist != null && playlist.id != null) {
            directory.put(playlist.id, playlist);
        }
    }

    /** The expansion replaces the list under its id. */
    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Created before any focus request, since requestFocus and buildFocusRequest use it.
        focusHandler = new FocusHandler((AudioManager) getSystemService(Context.AUDIO_SERVICE));
    }

    @Override
    public void onDestroy() {
        // The ticker is stopped first so it cannot read controls that releasePlayer is freeing.
        handler.removeCallbacks(ticker);
        if (playlistLoadReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadReceiver);
        }
        releasePlayer();
        releaseFocus();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        if (playbackState == PlaybackState.Stopped) {
            stopSelf();
        }
        // Returning true makes the system call onRebind on the next bind. An unbound service that
        // is stopped ends itself; one still playing lives on until stopPlayback ends it.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action, START included, matches none of the branches and
        // does nothing.
        final String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pausePlayback(intent.getBooleanExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, false));
        } else if (getStopAction().equals(action)) {
            stopPlayback();
        } else if (getNextAction().equals(action)) {
            skipNext();
        } else if (getPreviousAction().equals(action)) {
            rewind();
        }
        // If the process is killed, the system does not restart the service with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * The action getters can be overridden so another service answers its own action names with
     * this same logic.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** The list being played: the very instance handed over, or null. */
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Holds the list that PLAY plays. It may be a reloaded copy of the list playing: playback
     * goes on, and the current item becomes the copy's own object for the same track.
     */
    public void setPlaylist(Playlist playlist) {
        // The new list takes over the current state. If a track is playing, currentItem is pointed
        // at the new list's object for it, so play()'s identity test still matches after a reload.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = playbackState;
            final AudioItem item = currentItem;
            if (item != null) {
                final AudioItem current = playlist.getCurrentItem();
                // Example: the list's current item is the same track at index 3, so 3 is used;
                // otherwise the uri is searched. If not found (-1), currentItem keeps the old
                // object.
                final int index = AudioItem.areSameTrack(current, item) ? playlist.getCurrentIndex() : playlist.indexOfUri(item.uri);
                if (index != -1) {
                    currentItem = playlist.getItem(index);
                }
            }
        }
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** Playing from the network, not from an asset or a cached file. */
    public boolean isStreaming() {
        // The flag remains from the last playItem, so it is masked once playback has stopped.
        return streaming && playbackState != PlaybackState.Stopped;
    }

    /** The source is prepared, so duration and position mean something. */
    public boolean isTrackLoaded() {
        final PlaybackControls controls = mediaControls;
        return controls != null && controls.isPrepared();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** In ms; -1 when unknown. */
    public int getCurrentPosition() {
        final PlaybackControls controls = mediaControls;
        return controls != null ? controls.getCurrentPosition() : -1;
    }

    /** In ms; -1 when unknown, as for a live stream. */
    public int getDuration() {
        final PlaybackControls controls = mediaControls;
        return controls != null ? controls.getDuration() : -1;
    }

    public String getNowPlayingText() {
        return currentItem != null ? getTrackTitle() : getString(R.string.no_track);
    }

    String getTrackTitle() {
        final AudioItem item = currentItem;
        // The order is the item's title, then the TITLE of the PLAY intent, then the uri, then ""
        // when there is no item.
        if (item != null && item.title != null && item.title.length() > 0) {
            return item.title;
        }
        if (requestedTitle != null && requestedTitle.length() > 0) {
            return requestedTitle;
        }
        return item != null ? item.uri : "";
    }

    public Playlist.RepeatMode getRepeatMode() {
        final Playlist p = playlist;
        return p != null ? p.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        final Playlist p = playlist;
        if (p != null) {
            p.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        final Playlist p = playlist;
        return p != null ? p.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** false: the next track starts at 0 or startPosition, not at its saved position. */
    public void setContinuePlayback(boolean continuePlayback) {
        this.continuePlayback = continuePlayback;
    }

    /** Seeks the track playing, or keeps the offset for the track being prepared. */
    public void seekTo(int ms) {
        final PlaybackControls controls = mediaControls;
        // Without controls, or when they do not support SEEK_TO, the offset waits in startPosition
        // for the next onPrepared.
        if (controls != null && controls.isActionSupported(PlaybackControls.ChangeAction.SEEK_TO)) {
            controls.seekTo(ms);
            sendPosition(ms);
        } else {
            startPosition = ms;
        }
    }

    /**
     * getUsage and getContentType can be overridden; the player and the focus request both use
     * them through getAudioAttributes.
     */
    int getUsage() {
        return AudioAttributes.USAGE_MEDIA;
    }

    int getContentType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(getUsage()).setContentType(getContentType()).build();
    }

    /**
     * Plays TRACK_INDEX of the held list, or of the list PLAYLIST_ID names: a list the managers
     * loaded, or one loaded now through PLAYLIST_LOAD_INTENT. The item already playing goes on;
     * a paused one resumes.
     */
    void play(Intent intent) {
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A list is looked up only when PLAYLIST_ID names one other than the held list.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            final Playlist known = directory.get(playlistId);
            if (known != null) {
                setPlaylist(known);
            } else if (intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT) != null) {
                loadPlaylistThenPlay(intent, playlistId);
                return;
            } else {
                playbackError(getString(R.string.error_no_playlist));
                return;
            }
        }
        final Playlist p = playlist;
        // Without TRACK_INDEX the list's current index is used; without a list the index is -1,
        // the item is null, and an error is reported.
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, p != null ? p.getCurrentIndex() : -1);
        final AudioItem item = p != null ? p.getItem(index) : null;
        if (item == null) {
            playbackError(getString(p == null ? R.string.error_no_playlist : R.string.error_could_not_get_selected_item));
            return;
        }
        // An identity check, which setPlaylist keeps valid across reloads. If the item is already
        // playing, only the index is updated. If it is still Preparing, clearing pauseWhenPrepared
        // cancels a pending pause so it starts.
        if (item == currentItem && playbackState != PlaybackState.Stopped) {
            p.setCurrentIndex(index);
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
            pauseWhenPrepared = false;
            return;
        }
        // Only a newly started item takes the intent's title.
        requestedTitle = intent.getStringExtra(EXTRA_TITLE);
        playItem(index);
    }

    /** Registers for the manager's answer, then sends the load intent the PLAY intent carries. */
    private void loadPlaylistThenPlay(final Intent playIntent, final String playlistId) {
        // The prefix names the manager's actions; a prefix p. listens for
        // p.broadcast.PLAYLIST_LOADED and the two failure actions.
        final String managerPrefix = playIntent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        final PendingIntent loadIntent = playIntent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Only one load waits at a time; a newer PLAY replaces the earlier receiver, and that
        // earlier request is dropped.
        if (playlistLoadReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadReceiver);
        }
        playlistLoadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String id = intent.getStringExtra(MANAGER_EXTRA_PLAYLIST_ID);
                // An answer without an id is accepted; one naming another list is ignored and the
                // receiver stays registered.
                if (id != null && !id.equals(playlistId)) {
                    return;
                }
                broadcastManager.unregisterReceiver(this);
                playlistLoadReceiver = null;
                // The list comes from directory, so the manager must call onPlaylistLoaded before
                // sending PLAYLIST_LOADED, or the load counts as failed.
                final Playlist loaded = directory.get(playlistId);
                if (intent.getAction().endsWith("broadcast.PLAYLIST_LOADED") && loaded != null) {
                    setPlaylist(loaded);
                    // Replaying the original intent now finds its id matching the held list, so no
                    // second load starts.
                    play(playIntent);
                } else {
                    playbackError(getString(R.string.error_no_playlist));
                }
            }
        };
        final IntentFilter filter = new IntentFilter();
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistLoadReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // The receiver is removed again because no answer will come for a cancelled intent.
            broadcastManager.unregisterReceiver(playlistLoadReceiver);
            playlistLoadReceiver = null;
            playbackError(getString(R.string.error_no_playlist));
        }
    }

    /** Stops whatever plays and prepares item index of the held list; it starts once prepared. */
    private void playItem(int index) {
        final Playlist p = playlist;
        final AudioItem item = p.getItem(index);
        // The old player is stopped and freed before the new one is built, and the track change is
        // announced before Preparing, so screens see the new title first.
        handler.removeCallbacks(ticker);
        releasePlayer();
        p.setCurrentIndex(index);
        currentItem = item;
        pauseWhenPrepared = false;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        setPlaybackState(PlaybackState.Preparing);
        // onSourceChanged posts the notification, which also puts the service in the foreground
        // before preparing.
        onSourceChanged(getTrackTitle());
        requestFocus();

        // Built with the live-stream flag so the controls know the item has no end.
        final PlaybackControls controls = new PlaybackControls(this, item.type.isLiveStream());
        try {
            // A downloaded file wins over the network even for a remote item.
            final String cached = getCachedPath(item.uri);
            if (cached != null) {
                streaming = false;
                controls.player.setDataSource(cached);
            } else if (item.isRemote()) {
                streaming = true;
                // The wake lock and the Wi-Fi lock are taken only for network playback.
                controls.player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                acquireWifiLock();
                controls.player.setDataSource(this, Uri.parse(item.uri));
            } else {
                streaming = false;
                final String folder = p.folder;
                final AssetFileDescriptor afd = getAssets().openFd(
                        folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                try {
                    controls.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer does not need the descriptor after setDataSource returns, so it
                    // is closed here.
                    afd.close();
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                controls.player.setAudioAttributes(getAudioAttributes());
            } else {
                controls.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            // Set before prepareAsync so onPrepared and onError find these controls as the current
            // ones.
            mediaControls = controls;
            controls.player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            controls.release();
            playbackError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /** The downloaded file of a track, when the audio cache holds one. */
    private static String getCachedPath(String uri) {
        final AudioCacheMap cache = AudioCacheService.getMap(CACHE_FILE);
        // hasFile only checks the flag, so the file's presence on disk is checked as well.
        return cache != null && cache.hasFile(uri) && new File(cache.getPath(uri)).exists() ? cache.getPath(uri) : null;
    }

    /** Applies the start offset, or the saved position when continuing, then starts. */
    @Override
    public void onPrepared(MediaPlayer mp) {
        final PlaybackControls controls = mediaControls;
        if (controls != null) {
            // Example: startPosition 5000 seeks to 5000; otherwise with continuePlayback the saved
            // progress, say 42000, is used; otherwise 0 and no seek.
            final int offset = startPosition > 0 ? startPosition : continuePlayback ? getSavedPosition() : 0;
            if (offset > 0) {
                controls.seekTo(offset);
            }
        }
        // Both are reset whether or not controls existed, so they affect only this track.
        startPosition = 0;
        continuePlayback = true;
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTrackTitle());
        onPlaybackStarted();
    }

    /** The resume position the audio cache keeps for the current track. */
    private int getSavedPosition() {
        final AudioCacheMap cache = AudioCacheService.getMap(CACHE_FILE);
        final AudioItem item = currentItem;
        // contains is tested first because it does not reorder the map, while getItem counts as an
        // access.
        return cache != null && item != null && cache.contains(item.uri) ? cache.getItem(item.uri).progress : 0;
    }

    /** Keeps the position to resume a track from in the audio cache; a live stream has none. */
    private void savePosition(int ms) {
        final AudioCacheMap cache = AudioCacheService.getMap(CACHE_FILE);
        final AudioItem item = currentItem;
        // ms >= 0 drops the -1 that getCurrentPosition gives with no controls.
        if (cache != null && item != null && !item.type.isLiveStream() && ms >= 0) {
            cache.setProgress(item.uri, ms);
        }
    }

    /** Starts the prepared player, unless a pause came while it was preparing. */
    void onPlaybackStarted() {
        final PlaybackControls controls = mediaControls;
        if (controls == null) {
            return;
        }
        if (pauseWhenPrepared) {
            pauseWhenPrepared = false;
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPaused();
            return;
        }
        // Asks for focus again on each start; requestFocus does nothing while focus is held.
        requestFocus();
        controls.start();
        // Removed before posting so only one ticker chain runs.
        handler.removeCallbacks(ticker);
        handler.postDelayed(ticker, TICK_MILLIS);
    }

    void onCompletion(PlaybackControls controls) {
        // Events from a player already replaced or released are ignored.
        if (controls != mediaControls) {
            return;
        }
        handler.removeCallbacks(ticker);
        // The player is freed before the hook, so a hook that starts the next track builds a fresh
        // one. If the hook left the state Playing, as an empty hook does, playback stops here.
        releasePlayer();
        onPlaybackCompleted();
        if (playbackState == PlaybackState.Playing) {
            stopPlayback();
        }
    }

    void onError(PlaybackControls controls, String message) {
        if (controls == mediaControls) {
            playbackError(message);
        }
    }

    /** Stopped first, so the screens blank the title, then the message they show instead. */
    private void playbackError(String message) {
        // Stopped first so the screens blank the title before showing the message.
        stopPlayback();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void resume() {
        final PlaybackControls controls = mediaControls;
        if (controls != null && playbackState == PlaybackState.Paused) {
            setPlaybackState(PlaybackState.Playing);
            updateNotification(getTrackTitle());
            // onPlaybackStarted starts the paused controls, since pauseWhenPrepared is false by
            // now.
            onPlaybackStarted();
            onPlaybackResumed();
            sendPosition(controls.getCurrentPosition());
        }
    }

    /**
     * Pauses the track playing, or keeps a track being prepared from starting. A stopped player
     * has nothing to pause; unless told to ignore that, it announces its state again.
     */
    void pausePlayback(boolean ignoreIfStopped) {
        if (playbackState == PlaybackState.Playing) {
            handler.removeCallbacks(ticker);
            final PlaybackControls controls = mediaControls;
            if (controls != null) {
                controls.pause();
            }
            setPlaybackState(PlaybackState.Paused);
            updateNotification(getTrackTitle());
            onPlaybackPaused();
        } else if (playbackState == PlaybackState.Preparing) {
            // Only the flag is set; the state stays Preparing until onPrepared.
            pauseWhenPrepared = true;
        } else if (playbackState == PlaybackState.Stopped && !ignoreIfStopped) {
            // Re-broadcasting Stopped lets a screen that is out of step correct itself.
            setPlaybackState(PlaybackState.Stopped);
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pausePlayback(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    /** Plays the next track in the list's play order, as its repeat mode allows. */
    void skipNext() {
        final Playlist p = playlist;
        if (p != null) {
            // MANUAL lets the list apply its repeat mode for a user skip; -1 leaves the current
            // track playing.
            final int index = p.next(Playlist.AdvanceTrigger.MANUAL);
            if (index != -1) {
                playItem(index);
            }
        }
    }

    /** Back to the start of the track after its first 3 s, else to the previous track. */
    void rewind() {
        final Playlist p = playlist;
        if (p == null) {
            return;
        }
        // At 4000 ms the track restarts; at 2500 ms, or -1 with no controls, the previous track is
        // played.
        if (getCurrentPosition() > 3000) {
            seekTo(0);
        } else {
            final int index = p.previous();
            if (index != -1) {
                playItem(index);
            } else {
                // With no previous track the current one restarts; without controls this only sets
                // startPosition to 0.
                seekTo(0);
            }
        }
    }

    /** Plays the URL in the intent's data as a list of its own. */
    void playUrl(Intent intent) {
        final String url = intent.getDataString();
        if (url == null) {
            playbackError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        final String title = intent.getStringExtra(EXTRA_TITLE);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(url, title);
        // One-element parallel arrays give the expander the url, the title or "", an empty
        // description and the type TRACK.
        setPlaylist(expander.expand(new String[] {url}, new String[] {title != null ? title : ""},
                new String[] {""}, new String[] {AudioItem.Type.TRACK.name()}).build());
        // Kept as the fallback title in case the built item has none.
        requestedTitle = title;
        playItem(0);
    }

    void stopPlayback() {
        handler.removeCallbacks(ticker);
        final boolean wasStopped = playbackState == PlaybackState.Stopped;
        if (!wasStopped) {
            // The hook runs once per stop, and before releasePlayer, so it can still read the
            // position.
            onPlaybackStopped();
        }
        releasePlayer();
        pauseWhenPrepared = false;
        setPlaybackState(PlaybackState.Stopped);
        releaseFocus();
        stopForeground(true);
        // A bound client keeps the service alive after a stop.
        if (!bound) {
            stopSelf();
        }
    }

    private void releasePlayer() {
        final PlaybackControls controls = mediaControls;
        // Cleared before release so callbacks from the old player fail the identity checks in
        // onCompletion and onError.
        mediaControls = null;
        if (controls != null) {
            controls.release();
        }
        // Any release of a player also gives up the Wi-Fi lock, so a cached track never keeps it.
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    private void acquireWifiLock() {
        if (wifiLock == null) {
            final WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-AudioService");
            // Not reference counted, so one release undoes any number of acquires across tracks.
            wifiLock.setReferenceCounted(false);
        }
        wifiLock.acquire();
    }

    /** Records the state in the list too, and tells the screens. */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        final Playlist p = playlist;
        if (p != null) {
            p.playerState = state;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal()));
    }

    private void sendPosition(int ms) {
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** The ongoing notification; a tap reopens the list's screen. */
    void updateNotification(String text) {
        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later the channel is created on first use; posting to a missing channel
        // would show nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true);
        final Playlist p = playlist;
        if (p != null && p.activityClassName != null) {
            final Intent open = new Intent().setClassName(this, p.activityClassName)
                    .putExtra("fromNotification", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // requestCode 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // Each call reposts under the same id, replacing the text and keeping the service in the
        // foreground.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    AudioFocusRequest buildFocusRequest() {
        // Built once and kept, because abandoning focus on Android O and later takes the same
        // request object that was granted.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusHandler)
                    .build();
        }
        return focusRequest;
    }

    void requestFocus() {
        // No request is sent while focus is held, and the state changes only when the request is
        // granted.
        if (focusState != FocusState.FOCUSED && focusHandler != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusHandler.requestFocus(buildFocusRequest())
                        : focusHandler.requestFocus(AudioManager.STREAM_MUSIC))) {
            focusState = FocusState.FOCUSED;
        }
    }

    void releaseFocus() {
        // If abandoning fails, focusState stays FOCUSED.
        if (focusState == FocusState.FOCUSED && focusHandler != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusHandler.abandonFocus(buildFocusRequest())
                        : focusHandler.abandonFocus())) {
            focusState = FocusState.NO_FOCUS;
        }
    }

    /** Music keeps the position to resume from, and the cache shows the track as stopped. */
    protected void onPlaybackStopped() {
        // stopPlayback calls this before releasing the player, so the position read here is real.
        savePosition(getCurrentPosition());
        final AudioCacheMap cache = AudioCacheService.getMap(CACHE_FILE);
        final AudioItem item = currentItem;
        if (cache != null && item != null && cache.contains(item.uri)) {
            cache.setState(item.uri, CacheItem.CacheState.STOPPED);
        }
    }

    /** Music goes on as the list's repeat mode says: the same track, the next one, or none. */
    protected void onPlaybackCompleted() {
        // A finished track starts from 0 next time.
        savePosition(0);
        final Playlist p = playlist;
        if (p != null) {
            final int index = p.next(Playlist.AdvanceTrigger.COMPLETION);
            if (index != -1) {
                playItem(index);
                return;
            }
        }
        stopPlayback();
    }

    protected void onPlaybackPaused() {
        savePosition(getCurrentPosition());
    }

    protected void onPlaybackResumed() {
    }

    /** A new item or stream title: the notification shows it. */
    protected void onSourceChanged(String newTitle) {
        updateNotification(newTitle);
    }

    /** About once a second while playing: the position to resume from. */
    protected void onTimedEvent(String mediaId, long currentPosition) {
        // The long position is narrowed to int ms for the cache.
        savePosition((int) currentPosition);
    }

    /**
     * Audio focus: asks for it and gives it back, and pauses while another app holds it,
     * resuming when a transient loss ends.
     */
    class FocusHandler implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager;
        /**
         * Set on a temporary loss while Playing, so only that pause is undone on gain.
         */
        private boolean resumeOnGain;

        FocusHandler(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int change) {
            if (change == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.FOCUSED;
                if (resumeOnGain) {
                    resumeOnGain = false;
                    resume();
                }
            } else if (change == AudioManager.AUDIOFOCUS_LOSS) {
                // A permanent loss pauses without any resume on a later gain.
                focusState = FocusState.NO_FOCUS;
                resumeOnGain = false;
                pauseIfPlaying();
            } else if (playbackState == PlaybackState.Playing) {
                resumeOnGain = true;
                pausePlayback(true);
            }
        }
    }
}
