/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread, and
 * reports progress both as a status saved in shared preferences and as local broadcasts. A load
 * reads a file through Playlist.PlaylistLoader, checks its age, passes a fresh playlist to
 * AudioService and makes it the static current playlist. An expand builds a new playlist from the
 * current one plus four string-array resources through Playlist.PlaylistExpander, and can save the
 * result afterwards. Cancel requests are handled in onStartCommand on the main thread by setting
 * volatile flags that the worker checks after each step. Status changes must go through setStatus
 * so the field and the stored value stay equal.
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

public class Audio627285_PlaylistManager extends IntentService {
	private final static String TAG = "Audio627285_PlaylistManager";
    private final static String PREF_SCHEME = "com.mivorio.dev936288.app1071765.";
	private final static String PREFNAME = PREF_SCHEME + "Audio627285.PlaylistManager";
	private final static String PREF_STATUS = "STATUS";

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker. Each holds the most recently created loader or expander,
	 * so a cancel reaches whichever one is working.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request and checked by the load and expand branches of onHandleIntent.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the last value passed to setStatus, and is sent as the status extra in error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Defines the Actions and extras that other classes can use to request operations of this class
	private final static String ACTION_PREFIX = PREFNAME + ".";
	/**
	 * Exposes the shared prefix so that receivers can match this class's action and broadcast
	 * strings.
	 */
	public static String getActionPrefix() {return ACTION_PREFIX;}
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private final static String EXTRA_FILENAME = PREF_SCHEME + "PlaylistManager.extra.FILENAME";
    private final static String EXTRA_FILES_RES_ID = PREF_SCHEME + "PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = PREF_SCHEME + "PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = PREF_SCHEME + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = PREF_SCHEME + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = PREF_SCHEME + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_STATUS = PREF_SCHEME + "PlaylistManager.extra.STATUS";
    private final static String EXTRA_MAX_AGE_MILLISECS = PREF_SCHEME + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_PLAYLIST_ID = PREF_SCHEME + "PlaylistManager.extra.PLAYLIST_ID";

    // Defines the broadcast types that clients can register for information about
    private final static String BROADCAST_PREFIX = PREFNAME + ".";
    private final static String BROADCAST_ERROR = BROADCAST_PREFIX+"broadcast.ERROR";
    private final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"broadcast.PLAYLIST_SAVED";
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives the service instance. It is set when a load or expand succeeds and
     * read by the expand and save requests.
     */
    private static Playlist currentPlaylist;

    // A method used by other classes to get an intent with which to make requests of this class
	static Intent createLoadIntent(final Context context, final String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio627285_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the age check in loadPlaylist, so any readable file counts as
		// FRESH.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	public Audio627285_PlaylistManager() {
		// The tag is passed to IntentService as the name of its worker thread.
		super(TAG);
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // Broadcasts go only to receivers in this app, through the local manager created before
        // any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A read or write is stopped only when the status is
		// anything other than SAVING.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is 24*60*60*1000 = 86,400,000 ms, one day. Intents from
                // createLoadIntent always pass 0 instead.
                final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000l);
                // A null or empty name fails at once with ERROR_LOADING and no loader is created.
                if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					final Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeInMillisecs);
					// Cancellation is checked after loadPlaylist returns. The expander check can
					// also match an expander left over from an earlier expand request.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (loadedPlaylist != null) {
						notifyPlaylistLoaded(fileName, loadedPlaylist);
					} else {
						// The status sent here is the one loadPlaylist set, such as NOT_FOUND,
						// STALE or ERROR_LOADING.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if(playlist != null) {
                    // The id is captured first, so later broadcasts name the playlist that was
                    // being expanded.
                    final String playlistId = playlist.id;
                    // A resource id of 0 means not specified, so that illegal value is used as a default;
                    // expanding without one is an expansion error
					final int resIdForFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int resIdForTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int resIdForDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int resIdForTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty name turns saving off. A null name passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Now do the expansion or handle cancellation
                    final Playlist expanded;
                    if(cancelled) {
                        expanded = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						// Reported once: nothing below runs.
						return;
                    } else if (playlist != null) {
						final Resources resources = getResources();
						// If any of the four ids is 0, expanded stays null and the request ends as
						// ERROR_EXPANDING.
						if (resources != null && resIdForFiles != 0 && resIdForTitles != 0 && resIdForDescriptions != 0 && resIdForTrackTypes != 0) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] filesArray = resources.getStringArray(resIdForFiles);
								final String[] titlesArray = resources.getStringArray(resIdForTitles);
								final String[] descriptionsArray = resources.getStringArray(resIdForDescriptions);
								final String[] trackTypesArray = resources.getStringArray(resIdForTrackTypes);
								// The metadata of the source playlist is copied to the expander so
								// the built playlist keeps it.
								expander.description = playlist.description;
								expander.artist = playlist.artist;
								expander.imageUrl = playlist.imageUrl;
								expander.trackIndex = playlist.trackIndex;
								// The arrays go in the order files, titles, descriptions, track
								// types, and build() produces the expanded playlist.
								expanded = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							} else {
								expanded = null;
							}
						} else {
							expanded = null;
						}
					} else {
						expanded = null;
					}

					// Now check again to see if the process was cancelled
					if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, and then notifyPlaylistExpanded replaces the
						// current playlist and broadcasts.
						AudioService.onPlaylistExpanded(expanded);
						notifyPlaylistExpanded(expanded);
						// The save runs on the same worker thread, so the status goes from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							savePlaylist(expanded, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
                } else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            } else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever is current. With no current playlist the result is
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing. This intent is handled by onStartCommand
            }
        }
    }

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while the worker is still busy instead of waiting behind the current
			// request.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The intent is still passed to super below, and onHandleIntent does nothing with
				// a cancel action.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// A new loader wraps the playlist for writing and replaces any loader left from a
			// load. Because the status is SAVING, onDestroy will not cancel it.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.write(this, fileName);
					// SAVED is set only if write returns without throwing.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
				}
			}
		}
	}

    private static void addToDirectoryMap(final Playlist playlist) {
        // Registers the freshly loaded playlist with AudioService.
        AudioService.onPlaylistLoaded(playlist);
    }

	// A convenience method to keep the persisted status and the in-memory one in synch
	private void setStatus(final PlaylistStatus status) {
		// The field is assigned first and then stored, so broadcasts sent afterwards carry the
		// same value that readers find in preferences.
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	// The status is persisted so that other components can read it
	// It is also made available in messages broadcast by this class
	private void saveStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences preferences = getSharedPreferences(PREFNAME, MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker, so the stored status is updated
				// before the next broadcast is sent.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus replacementStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(PREFNAME, MODE_PRIVATE);
		// A status that was never written reads as UNKNOWN.
		return preferences  != null && preferences.contains(PREF_STATUS)
				? PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, replacementStatus.name()))
				: replacementStatus;
	}

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus preferencesStatus = readStatus(context);
		// These checks read preferences rather than the field, so callers need only a context and
		// not a running service instance.
		return preferencesStatus == PlaylistStatus.LOADING
				|| preferencesStatus == PlaylistStatus.EXPANDING;
    }

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus preferencesStatus = readStatus(context);
		return preferencesStatus == PlaylistStatus.SAVING
				|| preferencesStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

    // Broadcast methods to let clients know what is happening and what they can access

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers can tell failures apart by this extra, for example CANCELLED_LOADING versus
		// ERROR_LOADING versus NOT_FOUND.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
    }

    private void notifyPlaylistLoaded(final String fileName, final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before sending, so receivers that call
            // getCurrentPlaylist see the new one.
            Audio627285_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void notifyPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio627285_PlaylistManager.setCurrentPlaylist(playlist);
 			// The expanded broadcast carries only the playlist id, with no file name or status.
 			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(final String fileName) {
            // The saved broadcast carries only the file name, with no status extra.
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(intent);
    }

	private Playlist loadPlaylist(final String fileName, final long maxAgeInMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The time is taken before the read, so time spent reading does not count toward
				// the playlist's age.
				final long currentTimeInMillisecs = System.currentTimeMillis();
				loader.read(this, fileName);
				if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if(!loader.isCancelled() && !loader.hasFailed()) {
					final long playlistAgeInMillisecs = currentTimeInMillisecs - loader.timestamp;
					// Example: with a limit of 86,400,000 and a file written 2 hours earlier, the
					// age is 7,200,000, which gives FRESH. A timestamp later than now gives a
					// negative age, which gives STALE.
					if (maxAgeInMillisecs <= 0l || (playlistAgeInMillisecs >= 0l && playlistAgeInMillisecs <= maxAgeInMillisecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						addToDirectoryMap(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass, so
				// a missing file gets its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
    /**
     * @return the currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        // Returns null until a load or expand has succeeded in this process.
        return currentPlaylist;
    }

    /**
     * @param playlist the currentPlaylist to set
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio627285_PlaylistManager.currentPlaylist = playlist;
    }

}
