/*
 * Runs playlist work on a background worker thread: load, expand and save intents are handled one
 * at a time in onHandleIntent, while a cancel intent is caught earlier in onStartCommand so it can
 * stop work already running. Each step records a PlaylistStatus through setStatus, which keeps it
 * in memory and in shared preferences; other components read it back through readStatus and the
 * is* helpers. Results go out as local broadcasts. The static currentPlaylist is set by a
 * successful load or expand and is the input for later expand and save intents, so an expand needs
 * a playlist loaded or set first.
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

public class Audio627287_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name is built on this prefix, and the preferences file name is
	 * derived from it.
	 */
	public final static String ACTION_PREFIX = "com.mivorio.dev936288.app1071765.Audio627287.PlaylistManager.";

	/**
	 * Same text as EXTRA_FILENAME, so expand and save intents that read the filename under this
	 * key find the value that createLoadIntent stores.
	 */
	private final static String BROADCAST_EXTRA_FILENAME = "com.mivorio.dev936288.app1071765.PlaylistManager.extra.FILENAME";
	private final static String BROADCAST_EXTRA_STATUS = "com.mivorio.dev936288.app1071765.PlaylistManager.extra.STATUS";
	private final static String BROADCAST_EXTRA_PLAYLIST_ID = "com.mivorio.dev936288.app1071765.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_FILENAME = "com.mivorio.dev936288.app1071765.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev936288.app1071765.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String PLAYLIST_EXTRA_FILE_RES = "com.mivorio.dev936288.app1071765.PlaylistManager.extra.FILES_RES_ID";
	private static final String PLAYLIST_EXTRA_TITLES_RES = "com.mivorio.dev936288.app1071765.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES = "com.mivorio.dev936288.app1071765.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES = "com.mivorio.dev936288.app1071765.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev936288.app1071765.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREF_STATUS_KEY = "STATUS";
	/**
	 * The action prefix without its trailing dot, e.g.
	 * "com.mivorio.dev936288.app1071765.Audio627287.PlaylistManager".
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

	/**
	 * Static so it outlives a single service instance; load and expand assign it before
	 * broadcasting, so receivers can fetch the result through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the most recent loader or expander so that cancel and onDestroy can reach the one that
	 * is running.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * broadcastError and the NOT_LOADED broadcast report this field, so setStatus must run before
	 * they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio627287_PlaylistManager() {
		super("Audio627287_PlaylistManager");
	}

	/** Create an intent which will cause the playlist manager to (re)load the playlist */
	static Intent createLoadIntent(Context ctx, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio627287_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// loadPlaylist only checks age when the limit is above 0, so 0 means the stored copy is
		// never treated as stale.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // A max age of 0 will force a load
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private void putStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after this returns
				// sees the new status.
				editor.commit();
			}
		}
	}

	/**
	 * A null or empty filename skips the write and falls through to ERROR_SAVING and an error
	 * broadcast; only a completed write returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns the playlist only when the status ends as FRESH; in every other case it returns null
	 * and the status tells the caller why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				// The time is taken before the read, so time spent reading does not add to the
				// file's age.
				final long now = System.currentTimeMillis();
				playlistLoader.read(this, filename);

				if (playlistLoader.isCancelled()
						|| playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					// A cancelled read leaves the status at LOADING; onHandleIntent then sees the
					// cancelled loader and records CANCELLED_LOADING.
					return playlist;
				}

				// Example: a timestamp 30 minutes old with a 24-hour limit is fresh, while a
				// 25-hour-old one is STALE; a negative age, meaning a timestamp after now, is also
				// STALE.
				final long age = now - playlistLoader.timestamp;
				if (maxAgeMillisecs > 0 &&
						(age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService gets the playlist before onHandleIntent updates currentPlaylist and
				// sends the loaded broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
		// LocalBroadcastManager delivers only to receivers in this process.
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS_KEY, status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws if the stored text is not
	 * a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// The key is checked first, so UNKNOWN is returned without a lookup when nothing has been
		// stored.
		return ( prefs != null && prefs.contains(PREF_STATUS_KEY) ) ?
				PlaylistStatus.valueOf( prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()) ) :
				PlaylistStatus.UNKNOWN;
	}

	static boolean isLoading(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Interrupt blocking service calls if they are safe to stop yet.
		// While saving, the loader is left running so that the save is not aborted.
		if (status != PlaylistStatus.SAVING &&
				playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		// The expander is cancelled in any status, unlike the loader, which keeps running during
		// SAVING.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist pl;
		Intent bcast;
		Resources resources;
		// A null intent is ignored and no status is written.
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The 24-hour default applies only when the extra is absent; createLoadIntent always
			// sets it to 0.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24); // 24 hours
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after the blocking load. Within this instance, cancelled
				// is only ever set to true, so once a cancel arrives every later load it handles
				// ends as CANCELLED_LOADING.
				if (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							bcast = new Intent();
							bcast.setAction(BROADCAST_PLAYLIST_LOADED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist; // assign before result sent
							bcast.putExtra(BROADCAST_EXTRA_FILENAME, filename);
							bcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bcast);
						}
					} else {
						// The status extra carries the reason the load produced nothing, such as
						// STALE, NOT_FOUND or ERROR_LOADING.
						bcast = new Intent();
						bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						bcast.putExtra(BROADCAST_EXTRA_STATUS, status.name());
						bcast.putExtra(BROADCAST_EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bcast);
					}
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Reads the static field once, so the whole expansion works on one playlist.
			pl = currentPlaylist;

			if (pl != null) {
				final String playlistId = pl.id;
				// Missing ids default to 0, and an expand intent without all four ids is an
				// expansion error.
				final int fileRes = intent.getIntExtra(PLAYLIST_EXTRA_FILE_RES, 0);
				final int titlesRes = intent.getIntExtra(PLAYLIST_EXTRA_TITLES_RES, 0);
				final int descriptionsRes = intent.getIntExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES, 0);
				final int trackTypesRes = intent.getIntExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES, 0);
				final String filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
				// A null filename passes the empty-string test, so saving can still be requested;
				// savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expanded = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					// Reported once: nothing below runs.
					return;
				}
				else if (pl != null && (resources = getResources()) != null && fileRes != 0 && titlesRes != 0 && descriptionsRes != 0 && trackTypesRes != 0) {
					// The expander starts from the current playlist's id and title, and the fields
					// below copy its remaining metadata.
					playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.title);
					if (playlistExpander != null) {
						final String[] files = resources.getStringArray(fileRes);
						final String[] titles = resources.getStringArray(titlesRes);
						final String[] descriptions = resources.getStringArray(descriptionsRes);
						final String[] trackTypes = resources.getStringArray(trackTypesRes);

						playlistExpander.description = pl.description;
						playlistExpander.artist = pl.artist;
						playlistExpander.imageUrl = pl.imageUrl;
						playlistExpander.trackIndex = pl.trackIndex;
						expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
				// Cancellation is checked before success, so an expander cancelled mid-run reports
				// CANCELLED_EXPANDING even if expanded was set.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						bcast = new Intent();
						bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded; //Set before broadcasting results
						bcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(bcast);
					}
					// The save starts only after the EXPANDED broadcast, so the status moves from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// No current playlist exists, so the error carries no playlist id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			pl = currentPlaylist;
			final String filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
			// A null currentPlaylist makes savePlaylist report ERROR_SAVING.
			savePlaylist(pl, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			//Nothing to do, all work has already been cancelled in onStartCommand prior to calling onHandleIntent
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so it can flag the
		// loader and expander while onHandleIntent is still busy with earlier work.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		// The cancel intent is still passed on and queued; onHandleIntent then does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
