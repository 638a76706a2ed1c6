/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, and reports each
 * step both as a status kept in private shared preferences and as local broadcasts. onHandleIntent
 * dispatches on the action. LOAD reads a file through Playlist.PlaylistLoader, checks its age and
 * keeps the result in the static loadedPlaylist. EXPAND builds a new playlist from that loaded one
 * plus four string-array resources, and can then save it. SAVE writes loadedPlaylist to a file. A
 * CANCEL intent is acted on in onStartCommand, which sets the volatile flags and the loader and
 * expander state that the worker checks between steps, while other components poll progress
 * through readStatus.
 */
package com.mivorio.dev936288.app1071765;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio627289_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value given to setStatus; it is volatile because onDestroy reads it on the
     * main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Only onStartCommand sets this, to true on CANCEL, and nothing shown resets it, so later LOAD
     * and EXPAND intents handled by the same instance also report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Kept in fields so that onStartCommand and onDestroy, running on the main thread, can reach
     * the operation the worker thread is busy with.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static so it outlives a single service instance; EXPAND and SAVE depend on a playlist stored
     * here by an earlier LOAD, EXPAND or setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    public Audio627289_PlaylistManager() {
        super("Audio627289_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN; preferences are untouched until the first
        // setStatus, so readStatus may still return a value left by an earlier run.
        status = PlaylistStatus.UNKNOWN;
    }

    // Creates an intent that loads a playlist from the given file, whatever its age
    static Intent createLoadIntent(Context context, String filename) {
        // The prefix plus "action.LOAD" equals the literal that onHandleIntent compares against. A
        // max age of 0 turns off the age check in loadPlaylist, whereas an intent without this
        // extra would get the 24-hour default.
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio627289_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    // Load a playlist from a file
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }

        Playlist playlist = null;
        try {
            // The time is taken before reading, so slow I/O does not age the file. For example,
            // with timestamp 1000, now 5000 and maxAge 3000, age is 4000, which exceeds 3000, so
            // the status becomes STALE and null is returned; a timestamp later than now also
            // counts as stale.
            final long now = System.currentTimeMillis();
            playlistLoader.read(this, filename);
            // A failed read is ERROR_LOADING. The method returns null and the caller checks for
            // cancellation.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                // Cancelled or failed while reading
                if (playlistLoader.hasFailed()) {
                    // A cancelled read sets no status here; onHandleIntent sees isCancelled
                    // afterwards and records CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } else {
                final long age = now - playlistLoader.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    // Older than the allowed age
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Only this fresh branch yields a non-null result, and AudioService is told
                    // about it before onHandleIntent broadcasts the load.
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // This catch must precede the IOException one because FileNotFoundException is its
            // subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    // Get the status from the preferences, so that it can be read outside the service
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preference file name is the action prefix without its trailing dot and must match
        // the name storeStatus writes to. A stored string that is not a PlaylistStatus constant
        // name makes valueOf throw IllegalArgumentException.
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Get a prefix for all actions
    public static String getActionPrefix() {
        // The trailing dot lets callers append "action.X" or "broadcast.X". The extra keys are
        // separate literals that are not built from this prefix.
        return "com.mivorio.dev936288.app1071765.Audio627289.PlaylistManager.";
    }

    /**
     * Lets other code provide the playlist that EXPAND and SAVE work on without a LOAD.
     */
    static void setLoadedPlaylist(final Playlist loadedPlaylist) {
        Audio627289_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    // Save a playlist
    private void savePlaylist(final Playlist playlist, final String playlistFilename) {
        // setStatus runs before broadcastError because the broadcast copies the current status
        // into its STATUS extra.
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // This replaces any loader left from a load. onDestroy leaves it alone while the status is
        // SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.write(this, playlistFilename);
            // SAVED is committed before the broadcast, so a receiver that calls readStatus already
            // sees it.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(playlistFilename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    // Set the status, storing it in the preferences immediately so that it can be read outside the service
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered with it in this process.
     */
    private void broadcastPlaylistSaved(final String playlistFilename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.FILENAME", playlistFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Store the status in this manager's preferences
    private void storeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is readable through readStatus as
                // soon as setStatus returns.
                editor.commit();
            }
        }
    }

    // Broadcast an error carrying the current status
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Get the currently loaded (or expanded) playlist
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    // Is the service currently expanding a playlist
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // This goes through the persisted status, so it works without a service instance and shows
        // the last committed value even if the service stopped part way through.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper depends on this field, which the framework sets up before any
        // intent is delivered.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs when the service stops, including after the stopSelf in the CANCEL path. It marks an
     * active loader as cancelled unless a save is under way, and cancels a pending or running
     * expander, so the worker's later isCancelled checks see the change.
     */
    @Override
    public void onDestroy() {
        // No cancelling of the file during a save
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if (("com.mivorio.dev936288.app1071765.Audio627289.PlaylistManager.action.LOAD").equals(action)) {
            Playlist playlist;
            final String filename;
            // LOADING is committed before the filename is validated, so pollers see progress at
            // once.
            setStatus(PlaylistStatus.LOADING);

            filename = intent.getStringExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.FILENAME");
            final long maxAge = intent.getLongExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 3600L * 1000L /* 24 hours */);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Attempt to load the playlist from the local file system
            playlist = loadPlaylist(filename, maxAge);
            // Checked after loadPlaylist returns. The flag, a cancelled loader, or an expander
            // left cancelled by an earlier EXPAND each give CANCELLED_LOADING, which overrides the
            // status loadPlaylist set, even FRESH.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()
                            || (playlistExpander != null && playlistExpander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                // Let local listeners know the playlist is loaded
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before the broadcast, so receivers calling
                    // getLoadedPlaylist get the new one.
                    Audio627289_PlaylistManager.loadedPlaylist = playlist;
                    broadcastIntent.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The STATUS extra carries the reason loadPlaylist recorded, such as NOT_FOUND,
                // STALE or ERROR_LOADING.
                broadcastIntent.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (("com.mivorio.dev936288.app1071765.Audio627289.PlaylistManager.action.EXPAND").equals(action)) {
            Playlist playlist = null;
            setStatus(PlaylistStatus.EXPANDING);

            // Expand the loaded playlist with the tracks from the string array resources
            final Playlist loadedPlaylist = Audio627289_PlaylistManager.loadedPlaylist;
            if (loadedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String loadedPlaylistId = loadedPlaylist.id;

            // All four resource ids must be supplied. A missing one, the default of 0, is an
            // expansion error.
            final int filesId = intent.getIntExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesId = intent.getIntExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsId = intent.getIntExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesId = intent.getIntExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String saveFilename = intent.getStringExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.FILENAME");
            // A null filename passes the empty-string test, because "".equals(null) is false, so a
            // requested save then reaches savePlaylist and ends as ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylist.id);
                // Reported once: nothing below runs.
                return;
            } else if (loadedPlaylist != null) {
                // Expand the playlist now
                final Resources resources = getResources();
                // If this test fails, playlist stays null and the intent ends as ERROR_EXPANDING,
                // unless an expander left from an earlier EXPAND reports cancelled.
                if (resources != null && filesId != 0 && titlesId != 0 && descriptionsId != 0 && trackTypesId != 0) {

                    this.playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                    if (this.playlistExpander != null) {
                        final String[] files = resources.getStringArray(filesId);
                        final String[] titles = resources.getStringArray(titlesId);
                        final String[] descriptions = resources.getStringArray(descriptionsId);
                        final String[] trackTypes = resources.getStringArray(trackTypesId);
                        // Copies the loaded playlist's metadata and current track index, so the
                        // expanded playlist keeps them.
                        playlistExpander.description = loadedPlaylist.description;
                        playlistExpander.artist = loadedPlaylist.artist;
                        playlistExpander.imageUrl = loadedPlaylist.imageUrl;
                        playlistExpander.trackIndex = loadedPlaylist.trackIndex;
                        playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Cancellation requested during the expansion takes priority over any result it built.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is notified before the broadcast and before the static playlist is
                // replaced.
                AudioService.onPlaylistExpanded(playlist);

                // Let local listeners know the playlist is expanded
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio627289_PlaylistManager.loadedPlaylist = playlist;
                    broadcastIntent.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                if (saveAfterExpanding) {
                    // Runs on the same worker thread after the EXPANDED broadcast, so the status
                    // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    savePlaylist(playlist, saveFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, loadedPlaylistId);
            }

        } else if (("com.mivorio.dev936288.app1071765.Audio627289.PlaylistManager.action.SAVE").equals(action)) {
            // savePlaylist then either sets SAVING again or reports ERROR_SAVING when the playlist
            // or filename is missing.
            setStatus(PlaylistStatus.SAVING);

            // Save the current playlist to the local file system
            savePlaylist(Audio627289_PlaylistManager.loadedPlaylist, intent.getStringExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.FILENAME"));

        } else if (("com.mivorio.dev936288.app1071765.Audio627289.PlaylistManager.action.CANCEL").equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
     * earlier intent is still being handled. The CANCEL intent itself is still passed to super and
     * queued, where it reaches the empty branch in onHandleIntent. stopSelf asks the framework to
     * stop the service, which leads to onDestroy.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (("com.mivorio.dev936288.app1071765.Audio627289.PlaylistManager.action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
