/*
 * Shows a playlist of audio tracks in a RecyclerView and drives an AudioService and an
 * AudioCacheService from it. onStart binds both services and registers four local broadcast
 * receivers, and onStop undoes all of this, so the service references and receivers are live only
 * between those two callbacks. The playlist is either built straight from resource arrays or, when
 * it is expandable, loaded or expanded by Audio627289_PlaylistManager, which hands the result back
 * through a static slot plus a broadcast. Playback, cache and ringtone actions go out as service
 * intents, while shuffle and repeat choices persist in shared preferences and are copied onto both
 * the local and the service playlist.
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

import com.mivorio.dev936288.app1071765.Playlist.RepeatMode;
import com.mivorio.dev936288.app1071765.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Listens three ways: button clicks from the control bar, and row clicks and row context menus
 * from PlaylistAdapter. refreshList passes this activity to the adapter for each of those roles.
 */
public class Audio627289 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistItemContextListener {
	private static boolean defaultEnabled = true;
	/**
	 * Shared by every instance of this screen. isParentReachable delegates to it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private LocalBroadcastManager broadcastManager;
	private AudioService audioService;
	/**
	 * -1 means not yet resolved. onCreate fills it from AppLabel, and the share actions use it for
	 * the app-name fallback text.
	 */
	int appNameResId = -1;
	/**
	 * True only after playbackConnection has connected. The separate serviceBinding flag covers
	 * the gap between bindService and the connection, so onStart does not bind twice.
	 */
	private boolean serviceBound;
	/**
	 * Whether the track list has to be built by the playlist manager service rather than read
	 * directly from resources. It is saved across recreation, and it gates the reload in onRestart
	 * and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. When this is false the item is
	 * removed and refreshMenuItem stays null.
	 */
	private boolean refreshActionNeeded;
	private Playlist playlist;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
	private String statusText;
	/**
	 * Both of these are -1 when no ringtone request is in flight. A type of 1, 2 or 3 means
	 * ringtone, notification or alarm. The same numbers serve as the context-menu group ids and as
	 * the permission request codes, and every outcome of the dialogs and callbacks resets both
	 * fields to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
	
	// instance state fields
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being looked up while progress dialog 3 is open. When it survives
	 * recreation, onCreate treats track info as being restored.
	 */
	AudioItem pendingItem;
	/**
	 * isNewTrack compares stream uris against this value. When they are equal, the Shoutcast
	 * lookup is skipped and empty info is shown.
	 */
	volatile String lastBadUri;
	boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the live
     * view, and onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;

	// non-instance state fields
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean retainingInstance;
	/**
	 * Set when showRefreshAction runs before the menu exists. onCreateOptionsMenu then starts the
	 * refresh progress once refreshMenuItem is found.
	 */
	private boolean progressWhenReady;
	/**
	 * The running metadata lookup. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and showTrackInfo clears it when the result arrives.
	 */
	MetadataLoaderTask pendingTask;
	/**
	 * When true, the next service connection or refreshList starts track 0. It is cleared once
	 * that happens.
	 */
	private boolean refreshPending;
	private Toast toast = null;
	private boolean alarmAllowed = true;
	private boolean notificationAllowed = true;
	private boolean ringtoneAllowed = true;
	/**
	 * Track index requested through the "AutoPlayTrack" intent extra, or -1 for none. It is
	 * consumed once, by whichever of the service connection or refreshList is able to play it
	 * first.
	 */
	private int autoPlayTrack = -1;
	private MenuItem refreshMenuItem;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private CacheSyncTask cacheSyncTask;
	private CacheConnection cacheListener;
	/**
	 * Set from the return value of bindService in onStart, so it is already true before
	 * cacheConnection reports the connection.
	 */
	private boolean cacheBound;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;

    /**
     * Reconciles the service's playlist with this screen's playlist when the bind completes, then
     * runs any auto-play that was waiting for the service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the running service. audioService is checked for
			// null below before any use.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updateTrackViews();

			// Restarts the blinking elapsed time if the service is already paused on this playlist
			// when the screen reconnects.
			if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startFlashing();
			}

			if (playlist != null && audioService != null) {
				Playlist pl = audioService.getPlaylist();
				// If the service has no playlist, or an empty one, it takes this screen's
				// playlist. If it already holds the same playlist, this screen adopts the
				// service's instance instead, so both share one current index and player state,
				// and the adapter is repointed at that instance. A different playlist on the
				// service is left untouched.
				if (pl == null || pl.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setContinuePlayback(false);
				} else if (playlist.isSamePlaylist(pl)) {
					playlist = pl;
					audioService.startPosition = 0;
					audioService.setContinuePlayback(false);
	                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	                if (adapter != null) { adapter.setPlaylist(pl); }
	             }

				// Auto-play waits for this point because playTrack needs audioService. The
				// requested track wins over refreshPending, and both are cleared afterwards so a
				// later reconnect does not play again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
            updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

    /**
     * On connect, this selects the shared cache file, merges this screen's own cache file into it,
     * and then runs startCacheSync so the rows show current cache states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
    		cacheService.setCurrentFile("audio_cache.dat");
    		cacheService.mergeAndDelete("Audio627289_cache.dat");
    		startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false; cacheListener = null;
        }
    };

    // blinks the elapsed time while playback is paused
    private BlinkController flashHandler = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the elapsed-time view between visible and invisible. stopFlashing
			// forces it back to visible so a blink never leaves it hidden.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(flashState ? View.VISIBLE : View.INVISIBLE);
				flashState = !flashState;
			}
		}
	});

    /**
     * Visibility to apply on the next blink tick. It is toggled after each change.
     */
    private boolean flashState = false;

    /**
     * Builds the share text from the item's tags. For example, title "Song", album "LP", no artist
     * and year "1999" give "Song (LP, 1999)". A remote item also gets " " plus its uri. With no
     * title the uri is used alone. With a null item, or one with neither a title nor a uri, the
     * inner text is empty, but the result still goes through the listening_to format.
     */
    private String buildListeningText(AudioItem item) { // "Listening to %s"
    	String playing = "";
    	if (item != null) {
	    	String trackTitle = item.title;
	    	if (trackTitle != null && trackTitle.length() > 0) {
	    		String album = item.album;
	    		String artist = item.artist;
	    		String year = item.year;
	    		boolean hasAlbum = album != null && album.length() > 0;
	    		boolean hasArtist = artist != null && artist.length() > 0;
	    		boolean hasYear = year != null && year.length() > 0;
	    		if (hasAlbum || hasArtist || hasYear) {
	    			playing = trackTitle + " (";
	    			if (hasAlbum) {
	    				playing += album;
	    				if (hasArtist) { playing += ", " + artist; }
	    				if (hasYear) { playing += ", " + year; }
	    			} else if (hasArtist) { // no album
	    				playing += artist;
	    				if (hasYear) { playing += ", " + year; }
	    			} else { // just year
	    				playing += year;
	    			}
	    			playing += ")";
	    		} else {
	    			playing = trackTitle;
	    		}
	    		// Remote items are shared with their uri so the receiver can open the stream
	    		// itself.
	    		if (item.isRemote()) {
	    			if (playing.length() > 0) { playing += " "; }
	    			playing += item.uri;
	    		}
	    	} else {
	    		String src = item.uri;
	    		if (src != null && src.length() > 0) { playing = item.uri; }
	    	}
    	}
		return getString(R.string.listening_to, playing);
    }

    private void requestPermissionForSetting(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        // Second step of the ringtone flow, after write-settings access is known to be granted.
        // Without storage permission, it either explains first through a confirm dialog or
        // requests permission at once. The type doubles as the request code, so
        // onRequestPermissionsResult knows which sound to set. With permission already held, it
        // acts immediately and clears the pending fields.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		    	showConfirmDialog(getString(R.string.file_save_permission_request),
		    			new DialogInterface.OnClickListener() {
		    		@Override
		    		public void onClick(DialogInterface dialog, int which) {
		    			switch (which) {
			    			case DialogInterface.BUTTON_POSITIVE: {
					            // Uses pendingPermissionType as the request code, which equals
					            // type here because it was stored at the start of the method.
					            ActivityCompat.requestPermissions(Audio627289.this,
					                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					                    pendingPermissionType);
			    			}
	                	        break;
			    			case DialogInterface.BUTTON_NEGATIVE: {
			    				pendingPermissionType = -1;
			    				pendingPermissionTrack = -1;
        	        		}
			    			break;
			    			default: {
			    				pendingPermissionType = -1;
			    				pendingPermissionTrack = -1;
			    			}
			    			break;
		    			}
		            }
		        }, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
	    				pendingPermissionType = -1;
	    				pendingPermissionTrack = -1;
					}
				});
            } else {
                // No explanation needed, we can request the permission.
	            ActivityCompat.requestPermissions(Audio627289.this,
	                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                    type);
            }
        } else { // permission is granted so try again
	        // Maps the pending type onto the RingtoneManager constant. Any other type does
	        // nothing, but still clears the pending state.
	        switch (type) {
	        case 1: setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
	    	case 2: setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
	    	case 3: setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM); break;
	        default: /* do nothing */
	        }
        	pendingPermissionType = -1;
        	pendingPermissionTrack = -1;
        }
    }
	
    /**
     * Asks the playlist manager service to read the saved JSON playlist, subject to the
     * maximum-age limit. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver, and the latter triggers a fresh expansion.
     */
    private void startLoadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.mivorio.dev936288.app1071765.Audio627289.PlaylistManager.action.LOAD", null,
				this, Audio627289_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.FILENAME", "Audio627289_playlist.json");
		intent.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	@Override
	public void onPlaylistItemClick(int index) {
		// A negative index means the adapter could not resolve a row, so nothing is played.
		if (index < 0) {
			return;
		}
		playTrack(index);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds a long-press menu in which the group id selects the action and the item id is the row
	 * index, both read back in onContextItemSelected. For example, long-pressing row 4 with
	 * ringtones allowed adds an item with group 1 and id 4. The ringtone entry also requires
	 * telephony hardware.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
			// The cache and player actions (groups 11 to 19) that apply to this row.
			if (item != null) {
				// The row's cache entry and the player state decide which cache and player actions
				// appear. The state is passed only when the service is on this playlist and this
				// row is its current track; otherwise null is passed.
				PlaylistAdapter.addRowActions(menu, index, item,
						cacheService != null ? cacheService.getItem(item.uri) : CacheItem.empty(),
						isPlayingThisPlaylist() && playlist.isCurrentIndex(index) ? audioService.getState() : null);
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Request code 50 returns from the system write-settings screen. If access is now granted and
	 * a request is pending, the storage-permission step continues; otherwise the pending request
	 * is dropped. super is called in every case.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50: // WRITE_SETTINGS_REQUEST_CODE
			if (canWriteSettings()) {
		        if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
		        	requestPermissionForSetting(pendingPermissionType, pendingPermissionTrack);
			    }
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			// Play hands the whole playlist to the service and starts at its current index, or at
			// 0 when there is no playlist.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev936288.app1071765.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.mivorio.dev936288.app1071765.extra.PLAYER_TYPE", 0);
					startService(intent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(), 
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(), 
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// While the service plays this playlist, previous and next are forwarded to it.
			// Otherwise only the local current index moves and the rows are redrawn, so nothing
			// starts playing.
			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(), 
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
	                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
	                if (adapter != null) { adapter.notifyDataSetChanged(); }
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(
							audioService.getNextAction(), 
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceTrigger.MANUAL);
	                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
	                if (adapter != null) { adapter.notifyDataSetChanged(); }
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			// Toggles between the two shuffle modes and shows a toast naming the new mode.
			case R.id.indicator_shuffle: {
				ShuffleMode mode = getShuffleMode();
				if (mode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			break;
			// Cycles through repeat modes: OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			case R.id.indicator_repeat: {
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF: setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
				case ONE_TRACK: setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
				case ALL_TRACKS: setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
				default: break;
				}
			}
			break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row index placed there by onCreateItemContextMenu. An id of -1 is
		// passed straight to super.
		int index = item.getItemId();
		if (index != -1) {
			Intent intent = null;
			switch (item.getGroupId()) {
			// Setting a sound needs two grants. If write-settings access is already held, the flow
			// goes straight to the storage-permission step. Otherwise the system settings screen
			// opens first, and onActivityResult resumes the flow. Groups 2 and 3 follow the same
			// pattern.
			case 1:
		        if (ringtoneAllowed) {
			        if (this.canWriteSettings()) {
				        requestPermissionForSetting(1, index);
			        } else {
			        	requestWriteSettingsPermission(1, index);
			        }
			   }
			   break;
			case 2:
		        if (notificationAllowed) {
			        if (this.canWriteSettings()) {
				        requestPermissionForSetting(2, index);
			        } else {
			        	requestWriteSettingsPermission(2, index);
			        }
	    		}
	    	   break;
	    	case 3: 
	            if (alarmAllowed) {
	    	        if (this.canWriteSettings()) {
	    		        requestPermissionForSetting(3, index);
	    	        } else {
	    	        	requestWriteSettingsPermission(3, index);
	    	        }
	            }
	    	   break;
			case 4:
				if (shareAllowed) {
		            AudioItem track;
		            if (playlist != null) {
		            	if ((track = playlist.getItem(index)) == null) {
		            		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		            	}
		            } else {
		            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); track = null;
		            }
					// Shares plain text through ACTION_SEND, falling back to the app name when the
					// built text is empty.
					if (track != null) {
						String prefix = buildListeningText(track);
						if (prefix.length() == 0) {
							prefix = getString(R.string.listening_to, AppLabel.getAppName(this, appNameResId));
						}
						intent = new Intent(android.content.Intent.ACTION_SEND); 
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, prefix);
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Only records the item and opens progress dialog 3. The lookup itself starts in
			// onPrepareDialog.
			case 6: // Track info
	            if (playlist != null) {
	            	AudioItem track;
	            	if ((track = playlist.getItem(index)) != null) {
	        	        pendingItem = track;
	            		showDialog(3);
	            	}
	            }
				break;
			// Download-then-play. Live streams and items that cannot be cached are ignored. A
			// PendingIntent is built which, once the download completes, starts AudioService PLAY
			// with this track index, the playlist id, the manager's action prefix and the title,
			// plus a nested PendingIntent that reloads the saved playlist.
			case 11: { // Download, then play
	            if (playlist != null) {
					AudioItem track;
	            	if ((track = playlist.getItem(index)) != null) {
	            		if (track.isCacheable()) {
	            			if (track.type.isLiveStream()) {
	            				/* do nothing (streams cannot be cached) */
	            			} else {
		            			// Each PendingIntent gets its own request code from
		            			// RequestCodeGenerator. With flags 0, an existing matching
		            			// PendingIntent would otherwise be returned with its old extras.
		            			final int requestCode = RequestCodeGenerator.next();
		            			final Playlist playlist = this.playlist;
		            			final String trackTitle = track.title;
								Intent playIntent = new Intent("com.mivorio.dev936288.app1071765.audio.action.PLAY", null, this,
	                    			AudioService.class);
			            		playIntent.putExtra("com.mivorio.dev936288.app1071765.extra.TRACK_INDEX", index);
								playIntent.putExtra("com.mivorio.dev936288.app1071765.extra.PLAYER_TYPE", 0);
								if (playlist != null) {
			            			playIntent.putExtra("com.mivorio.dev936288.app1071765.extra.PLAYLIST_ID", playlist.id);
			            		}
			            		playIntent.putExtra("com.mivorio.dev936288.app1071765.extra.PLAYLIST_MANAGER_PREFIX",
			            				Audio627289_PlaylistManager.getActionPrefix());
			                	if (trackTitle != null && !trackTitle.isEmpty()) {
			                		playIntent.putExtra("com.mivorio.dev936288.app1071765.extra.TITLE", trackTitle);
			                	}
								Intent execIntent = Audio627289_PlaylistManager.createLoadIntent(this, "Audio627289_playlist.json");
			            		PendingIntent pendingExec = PendingIntent.getService(this, RequestCodeGenerator.next(), execIntent, 0);
			            		playIntent.putExtra("com.mivorio.dev936288.app1071765.extra.PLAYLIST_LOAD_INTENT", pendingExec);
				        		PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
		        				if (pendingPlay != null) {
			            			// Uses the bound cache service directly when available;
			            			// otherwise it sends a DOWNLOAD intent that carries the same
			            			// auto-play PendingIntent.
			            			if (cacheService != null) {
		            					cacheService.startDownload(track.uri, false, true, pendingPlay);
			            			} else {
			            				Intent cacheIntent = new Intent(
		    				                "com.mivorio.dev936288.app1071765.AudioCache.action.DOWNLOAD", null,
		    				                Audio627289.this.getApplicationContext(), AudioCacheService.class);
		    							cacheIntent.putExtra("com.mivorio.dev936288.app1071765.extra.FROM_URI", track.uri);
		    							cacheIntent.putExtra("com.mivorio.dev936288.app1071765.extra.AUTOPLAY", true);
		    							cacheIntent.putExtra("com.mivorio.dev936288.app1071765.extra.AUTOPLAY_INTENT", pendingPlay);
		    							startService(cacheIntent);
	            					}
		            				buildEventName();
		            				getActivityTitleForAnalytics();
		            			} else {
		            				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
		            			}
	            			}
	            		}
	            	}
	            }
			}
			break;
			case 12: // Download
	            if (playlist != null) {
	            	AudioItem track;
	            	if ((track = playlist.getItem(index)) != null) {
	            		if (track.isCacheable()) {
	            			if (track.type.isLiveStream()) {
	            				/* do nothing (streams cannot be downloaded) */
	            			} else {
			            		// Plain download with no auto-play, either through the bound
			            		// service or through a DOWNLOAD intent.
			            		if (cacheService == null) {
									intent = new Intent(
				            		"com.mivorio.dev936288.app1071765.AudioCache.action.DOWNLOAD", null,
				            		getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev936288.app1071765.extra.FROM_URI", track.uri);
									intent.putExtra("com.mivorio.dev936288.app1071765.extra.AUTOPLAY", false);
								} else {
									cacheService.download(track.uri);
									intent = null;
								}
			            		if (intent != null) { startService(intent); }
	            			}
		            	}
	            	}
	            }
				break;
			// Removes the cached file, either through the bound service or through a DELETE
			// intent.
			case 19: // Delete
	            if (playlist != null) {
	            	AudioItem track;
	            	if ((track = playlist.getItem(index)) != null) {
	            		if (cacheService == null) {
							intent = new Intent(
		            		"com.mivorio.dev936288.app1071765.AudioCache.action.DELETE", null,
		            		getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev936288.app1071765.extra.FROM_URI", track.uri);
						} else {
							cacheService.deleteCachedFile(track.uri);
							intent = null;
						}
	            		if (intent != null) { startService(intent); }
	            	}
	            }
				break;
			// Cancelling a download works only through a bound cache service. Without one, the
			// selection is ignored.
			case 13: // Cancel download
	            if (playlist != null && cacheService != null) {
	            	AudioItem track;
	            	if ((track = playlist.getItem(index)) != null) {
	            		cacheService.cancelDownload(track.uri);
	            	}
	            }
				break;
			// Groups 14 and 15 both start the row's track.
			case 14:
			case 15: // Play
				playTrack(index);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: // Single pause
				if (audioService != null && playlist != null) {
					// The row-level pause, restart and stop act only when the service holds this
					// same playlist and the row is its current track.
					boolean needsPause = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					if (needsPause) {
						audioService.startPosition = 0;
						audioService.setContinuePlayback(false);
						intent = new Intent(
							audioService.getPauseAction(), 
							null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18: // Restart
				if (audioService != null && playlist != null) {
					boolean needsRestart = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					// Restarting the current track seeks the player to 0 and also resets the saved
					// progress for that uri. For any other row, only the saved progress is reset,
					// and only when the cache service is bound.
					if (needsRestart) {
						audioService.startPosition = 0;
						audioService.setContinuePlayback(false);
						audioService.seekTo(0);
						if (cacheService != null) {
	            			cacheService.setProgress(playlist.getUri(index), 0);
	            		}
		                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
		                if (adapter != null) { adapter.notifyDataSetChanged(); }
					} else if (cacheService != null) {
            			cacheService.setProgress(playlist.getUri(index), 0);
		                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
		                if (adapter != null) { adapter.notifyDataSetChanged(); }
					}
				}
				break;
			case 17: // Single stop
				if (audioService != null && playlist != null) {
					boolean needsStop = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					if (needsStop) {
						audioService.startPosition = 0;
						audioService.setContinuePlayback(false);
						intent = new Intent(
							audioService.getStopAction(), 
							null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

				// Unknown groups are left to super instead of being reported as handled.
				default: return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio627289_activity_title);

        // Inflates the control bar into the stub. Passing NO_ID leaves the inflated root with the
        // id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
        	}
        }

		// The button fields may already be set, so a lookup happens only when they are still null.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
		if (btnPrev != null) {
			btnPrev.setOnClickListener(this);
		}
		ImageButton btnNext = (ImageButton) findViewById(R.id.next);
		if (btnNext != null) {
			btnNext.setOnClickListener(this);
		}
        ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null) {
        	btnShuffle.setOnClickListener(this);
        }
        ImageButton btnRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btnRepeat != null) {
        	btnRepeat.setOnClickListener(this);
        }
		// The layout has to contain the recycler. It is used below without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		
		if (appNameResId == -1) {
			appNameResId = AppLabel.getAppNameResId(this);
		}

        boolean restoringTrackInfo;
        // Restores the fields written by onSaveInstanceState. A saved status text is shown right
        // away, before the service connects.
        if (savedInstanceState != null) { // restore instance state fields
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was still pending also counts as restoring track info, so the playlist
            // load below uses a zero maximum age.
            if (pendingItem != null) { restoringTrackInfo = true; }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) { setTrackTitle(statusText); }
            
    		progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    		refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
    		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
        	restoringTrackInfo = false;
        }

        // non-instance state initialization
		Intent intent = getIntent();
		// A recreated screen has played its requested track already.
		if (intent != null && savedInstanceState == null) {
			// Only a fresh launch reads the auto-play request, so recreation does not replay the
			// track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		refreshPending = false;
		// There are three paths. If the manager is idle and the list is expandable, the refresh
		// action is kept and the saved list is loaded asynchronously. If the manager is idle and
		// the list is not expandable, it is built from resources right now. If the manager is
		// busy, its pending broadcast delivers the list, and this screen only shows the refresh
		// progress while expanding.
		if (!Audio627289_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
							R.array.Audio627289_track_types, R.array.Audio627289_track_files);
			if (playlistExpandable) {
				// The maximum age below is 0 while track info is showing or being restored.
				refreshActionNeeded = true;
				// one day, unless track info is being restored
				startLoadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// The static playlist is built from four parallel resource arrays, and the
				// screen's saved shuffle and repeat modes are applied to it.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio627289/playlist_1071765_936288_627289";
				Playlist.PlaylistExpander loaded = expander.fromResources(this,
		        		R.array.Audio627289_track_files, R.array.Audio627289_track_titles,
		        		R.array.Audio627289_track_descriptions, R.array.Audio627289_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.activityClassName = this.getClass().getName();
				playlist = loaded.build();
	            refreshList();
			}
		} else {
			// After recreation, these flags were already restored from the saved state, so they
			// are recomputed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
								R.array.Audio627289_track_types, R.array.Audio627289_track_files);
				refreshActionNeeded = playlistExpandable;
			}
			if (Audio627289_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		
		// Makes the volume keys adjust music volume while this screen is showing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, contentLayout);
		
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE); 
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the icon color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2: {
			LayoutInflater factory = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView so that onPrepareDialog and
			// onSaveInstanceState can fill it and read its scroll offset.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, 
	                	new DialogInterface.OnClickListener() {
	                		@Override
	                		public void onClick(DialogInterface dialog, int which) {
	           					// Closing the dialog clears the flag, so the dialog is not
	           					// reopened after recreation.
	           					showingTrackInfo = false;
	                        }
	                    })
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
	                        showingTrackInfo = false;
						}
					})
				.create();
		}
		break;
		// Progress dialog for the metadata lookup. Cancelling it aborts the task and removes the
		// dialog, so the next showDialog(3) builds a fresh one and runs onPrepareDialog again.
		case 3: {
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
		}
		break;
		default: dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shareMenuShown is true the share item is forced onto the toolbar with its own icon;
        // otherwise it is removed.
        if (shareMenuShown) {
        	MenuItem share = menu.findItem(R.id.share);
        	if (share != null) {
            	share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            	if (share != null) {
            		share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            		share.setIcon(R.drawable.ic_share_black_24dp);
            	}
        	}
        } else {
        	menu.removeItem(R.id.share);
        }
		// A refresh progress requested before the menu existed is started here, now that
		// refreshMenuItem is known.
		if (refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, contentLayout);
	}

	/**
	 * Cancels the lookup so its callback does not reach a destroyed screen, and drops the service
	 * reference.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// Stop is sent only when the service is known, but the item is reported as handled either
		// way.
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		// Saves the scroll position first, so the list returns to it after the expanded playlist
		// arrives.
		case R.id.refresh: {
            saveListPosition();
			expandPlaylist();
			buildEventName();
			getActivityTitleForAnalytics();
			handled = true;
		}
		break;
		case R.id.share: {
			String prefix = "";
			// Prefers the service's now-playing text when a track is loaded, skipping the no_track
			// placeholder, and appends the uri for remote items. Without a loaded track, it builds
			// the text from the playlist's current item. The app name is the last resort.
			if (audioService != null && audioService.isTrackLoaded()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					prefix = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.isRemote()) {
						if (prefix.length() > 0) { prefix += " "; }
						prefix += currentItem.uri;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// no track loaded in the service
				prefix = buildListeningText(playlist.getCurrentItem());
			}
			if (prefix.length() == 0) {
				prefix = getString(R.string.listening_to, AppLabel.getAppName(this, appNameResId));
			}
			Intent intent = new Intent(android.content.Intent.ACTION_SEND); 
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, prefix);
			startActivity(intent);
		}
		handled = true;
		break;
		// The shuffle items leave handled false, so super also sees them. The repeat items count
		// as handled only when a playlist exists.
		case R.id.shuffle_mode_off: setShuffleMode(ShuffleMode.SEQUENTIAL, null); break;
		case R.id.shuffle_mode_on: setShuffleMode(ShuffleMode.SHUFFLE, null); break;
		case R.id.repeat_mode_off: if (playlist != null) { setRepeatMode(RepeatMode.OFF, null); handled = true; } break;
		case R.id.repeat_mode_single: if (playlist != null) { setRepeatMode(RepeatMode.ONE_TRACK, null); handled = true; } break;
		case R.id.repeat_mode_all: if (playlist != null) { setRepeatMode(RepeatMode.ALL_TRACKS, null); handled = true; } break;
		default: break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position while the list is still laid out.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
        saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		// Fills each section of the track info dialog. A null or empty value hides that section's
		// heading, divider line and text together.
		case 2: { // track info
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View head = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView val = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (head != null) { head.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (val != null) {
						val.setText(trackInfoArtist);
						val.setVisibility(View.VISIBLE);
					}
				} else {
					if (head != null) { head.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (val != null) { val.setVisibility(View.GONE); }
				}
				head = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				val = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (head != null) { head.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (val != null) {
						val.setText(trackInfoAlbum);
						val.setVisibility(View.VISIBLE);
					}
				} else {
					if (head != null) { head.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (val != null) { val.setVisibility(View.GONE); }
				}
				head = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				val = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (head != null) { head.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (val != null) {
						val.setText(trackInfoYear);
						val.setVisibility(View.VISIBLE);
					}
				} else {
					if (head != null) { head.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (val != null) { val.setVisibility(View.GONE); }
				}
				head = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				val = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (head != null) { head.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (val != null) {
						val.setText(trackInfoShoutcast);
						val.setVisibility(View.VISIBLE);
					}
				} else {
					if (head != null) { head.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (val != null) { val.setVisibility(View.GONE); }
				}
				head = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				val = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (head != null) { head.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (val != null) {
						val.setText(trackInfoDescription);
						val.setVisibility(View.VISIBLE);
						final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							// The scroll is posted because the ScrollView has not been laid out
							// yet, so scrolling at once would have no content to move through.
							sv.post(new Runnable() {
								@Override
								public void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (head != null) { head.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (val != null) { val.setVisibility(View.GONE); }
				}
			}
		}
		break;
		case 3: { // getting track info
	        // Shows the progress dialog's work. Streams fetch Shoutcast metadata unless the uri
	        // equals lastBadUri, in which case empty info is shown at once. Other items read tags
	        // from an asset file or from the remote uri.
	        final AudioItem item = pendingItem;
	        if (item != null) {
		        if (item.type.isLiveStream()) {
			        // A null uri also counts as not new, so it gets empty info without any network
			        // lookup.
			        if (isNewTrack(item.uri)) {
			        	pendingItem = item;
				        MetadataFetchTask task = new MetadataFetchTask(new TrackItemListener(this, item));
				        pendingTask = task;
				        task.execute(item.uri);
			        } else {
			        	showTrackInfo(item, ShoutcastInfo.empty());
			        }
		        } else {
			        pendingItem = item;
			        TrackInfoLoadedCallback listener = new TrackInfoLoadedCallback(this, item);
			        // Assets are resolved relative to the playlist folder and read through an
			        // asset file descriptor.
			        if (item.isAsset()) {
			        	AssetMetadataTask task;

			        	pendingTask = task = new AssetMetadataTask(listener);
			        	try {
			        		String folder = playlist != null ? playlist.folder : null;
			        		// For example, folder "audio" and uri "a.mp3" give "audio/a.mp3". A
			        		// null or empty folder, or a list still loading, leaves the uri
			        		// unchanged.
			        		String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
							task.execute(getAssets().openFd(path));
						} catch (IOException ioe) {
							ioe.printStackTrace();
							// When the asset cannot be opened, the lookup state is cleared and the
							// dialog is still replaced, through ShowTrackInfoRunnable posted to
							// the handler.
							pendingTask = null; pendingItem = null;
							if (handler != null) { handler.post(new ShowTrackInfoRunnable(this, item)); }
				        }
					} else { // remote media
						RemoteMetadataTask task;
						pendingTask = task = new RemoteMetadataTask(listener);
						task.execute(item.uri);
					}
		        }
	        } else {
		        // With no item to look up, the progress dialog is removed by a posted runnable,
		        // which runs after the current showDialog call has finished.
		        if (handler != null) { handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				}); }
	        }
		}
		break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null) {
			SubMenu shuffles = shuffle.getSubMenu();
			if (shuffles != null) {
				ShuffleMode mode = getShuffleMode();
				// Checks the submenu entries that match the current shuffle and repeat modes.
				// Repeat falls back to the off entry.
				MenuItem active = shuffles.findItem(mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (active != null) {
					active.setChecked(true);
				}
			}
		}
		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null) {
			SubMenu repeats = repeat.getSubMenu();
			if (repeats != null) {
				RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK: id = R.id.repeat_mode_single; break;
				case ALL_TRACKS: id = R.id.repeat_mode_all; break;
				default: break;
				}
				MenuItem active = repeats.findItem(id);
				if (active != null) {
					active.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the pending types 1 to 3 set by requestPermissionForSetting. An
        // empty result array means the request was cancelled, and nothing is set.
        switch (requestCode) {
        case 1: { // ringtone
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setRingtoneForItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
        }
        break;
        case 2: { // notification sound
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setRingtoneForItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
        }
        break;
        case 3: { // alarm sound
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setRingtoneForItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
        }
        break;

        default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    	// The pending request is cleared for every request code, including ones handled by super.
    	pendingPermissionType = -1;
    	pendingPermissionTrack = -1;
    }	

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to the screen, the manager's saved status decides the next step. EXPANDED
		// triggers another expansion, and SAVED reloads the list subject to the one-day limit.
		if (playlistExpandable) {
			PlaylistStatus status;
			AdLoader.refresh();
			if ((status = Audio627289_PlaylistManager.readStatus(this)) == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startLoadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
        // The pending item is saved only while a lookup is running; on restore, its presence means
        // the lookup resumes.
        if (pendingItem != null) { outState.putParcelable("GettingTrackInfo", pendingItem); }
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // offset is written, and restore defaults to 0.
        if (showingTrackInfo && trackInfoView != null) {
        	View sv = trackInfoView.findViewById(R.id.scrollview);
        	if (sv != null) {
        		trackInfoScrollY = sv.getScrollY();
        		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// START binds the playback service and creates it if needed. serviceBinding blocks a
		// second bind until onStop resets it.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev936288.app1071765.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev936288.app1071765.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// Records whether the bind request was accepted. cacheConnection sets the flag again
			// when the connection arrives.
			cacheBound = bindService(new Intent("com.mivorio.dev936288.app1071765.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only if its field is null, and onStop unregisters it and
		// clears the field again, so every start gets exactly one registration.
		if (audioReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.mivorio.dev936288.app1071765.broadcast.STATE_CHANGED");
    		intentFilter.addAction("com.mivorio.dev936288.app1071765.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		intentFilter.addAction("com.mivorio.dev936288.app1071765.broadcast.POSITION_CHANGED");
    		intentFilter.addAction("com.mivorio.dev936288.app1071765.broadcast.TRACK_CHANGED");
    		intentFilter.addAction("com.mivorio.dev936288.app1071765.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
		}
		if (ringtoneReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.mivorio.dev936288.app1071765.SetRingtoneService.RINGTONE_SET");
    		intentFilter.addAction("com.mivorio.dev936288.app1071765.SetRingtoneService.ERROR");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
		}
		if (cacheReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.mivorio.dev936288.app1071765.AudioCache.broadcast.STATUS_CHANGE");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}
		if (playlistReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.mivorio.dev936288.app1071765.Audio627289.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		intentFilter.addAction("com.mivorio.dev936288.app1071765.Audio627289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		intentFilter.addAction("com.mivorio.dev936288.app1071765.Audio627289.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		intentFilter.addAction("com.mivorio.dev936288.app1071765.Audio627289.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		intentFilter.addAction("com.mivorio.dev936288.app1071765.Audio627289.PlaylistManager.broadcast.ERROR");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
		}

		// Until the playback service connects, this shows the no-track state.
		updateTrackViews();
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// Saves an expandable playlist unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio627289_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds even if the bind has not completed yet, because bindService was called in either
		// case.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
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
		if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
		}
		if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
		}
		// Cached views are dropped so they are looked up again after the next start.
		titleView = null; seekBar = null;
		hideRefreshAction();
	}
	
	@Override
	protected void onToolbarSwatchReady(int background, int foreground) {
		// A background of -1 means no swatch color, so the control bar keeps its color. The
		// foreground goes to applyThemeColors, where -1 again means the theme color is used.
		if (background != -1) {
	    	toolbarColor = background;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(foreground);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.mivorio.dev936288.app1071765.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev936288.app1071765.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

    /**
     * Reconciles the cache service's records for each playlist row with the files on disk and with
     * what the player is doing. It runs off the main thread but reads the activity's fields
     * directly. The result is a Boolean that says whether any record changed, and onPostExecute
     * redraws the rows only when it is true and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
		Audio627289 activity;
    	
		@Override
		protected final void onCancelled() {
    	}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed) {
		        if (activity.recyclerView != null) {
		            RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
		            if (adapter != null) { adapter.notifyDataSetChanged(); }
		        }
			}
		}
		
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean dataChanged = false; // set to true if we change status of any items
			if (activity.playlist != null && activity.cacheService != null) {
				boolean storageReady = CacheSettings.isStorageAvailable();
				boolean downloadAllowed = CacheSettings.isDownloadAllowed();
				boolean syncingPlayer = activity.audioService != null;
				// When the service is bound, playback state is reconciled as well. Without it,
				// only the file checks run, in the loop further down.
				if (syncingPlayer) {
					boolean playlistMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// If the service is on another playlist, rows are compared against
					// AudioItem.empty() instead of the service's item.
					AudioItem currentItem = (playlistMatch ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int count = activity.playlist.size();
					// The loop also stops early when startCacheSync cancels this task in favour of
					// a newer one.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							final boolean isCurrentTrack = item.isSameAs(currentItem);
							if (activity.cacheService.isTracked(key)) {
								CacheItem ci = activity.cacheService.getItem(key);
								// A record marked downloaded whose file is missing, or whose
								// storage is unavailable, is unpinned.
								if (ci.downloaded) {
									boolean cacheFileExists = storageReady && activity.cacheService != null
											&& ci.fileName != null && ci.fileName.length() > 0 &&
													new File(activity.cacheService.getFilePath(key)).exists();
									if (!cacheFileExists) {
										activity.cacheService.setPinned(key, false);
										dataChanged = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									// A record in the DOWNLOADED state but not marked downloaded
									// is pinned when its file exists and reset to NONE otherwise.
									// Both outcomes count as a change.
									boolean cacheFileExists = storageReady && activity.cacheService != null
											&& ci.fileName != null && ci.fileName.length() > 0 &&
													new File(activity.cacheService.getFilePath(key)).exists();
									if (cacheFileExists) {
										activity.cacheService.setPinned(key, true);
									} else {
										activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
									dataChanged = true;
								}
								// Uses the state read before the changes above, so a record just
								// reset to NONE is not checked again in this pass.
								CacheItem.CacheState status = ci.state;
								// Queued items start downloading once downloads are allowed,
								// except items that cannot be cached and live streams.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!playlistMatch || !isCurrentTrack)) {
									// A row still marked as playing or streaming that is no longer
									// the service's current track is marked STOPPED.
									activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
									dataChanged = true;
								}
							}
							// The current track's record mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED while paused. A stopped player leaves the
							// record as it is.
							if (playlistMatch && isCurrentTrack) {
								boolean playing = activity.audioService.isPlaying();
								if (playing) {
									activity.cacheService.setStatus(key, (activity.audioService.isStreaming()
											? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING));
									dataChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
									dataChanged = true;
								}
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (activity.cacheService.isTracked(key)) {
								CacheItem ci = activity.cacheService.getItem(key);
								if (ci.downloaded) {
									boolean cacheFileExists = storageReady && activity.cacheService != null
											&& ci.fileName != null && ci.fileName.length() > 0 &&
													new File(activity.cacheService.getFilePath(key)).exists();
									if (!cacheFileExists) {
										activity.cacheService.setPinned(key, false); dataChanged = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheFileExists = storageReady && activity.cacheService != null
											&& ci.fileName != null && ci.fileName.length() > 0 &&
													new File(activity.cacheService.getFilePath(key)).exists();
									if (cacheFileExists) {
										activity.cacheService.setPinned(key, true);
									} else {
										activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
									dataChanged = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return Boolean.valueOf(dataChanged);
    	}
    }

	public class AudioServiceReceiver extends BroadcastReceiver {
    
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored entirely unless the service holds this screen's playlist.
			boolean playingThisPlaylist = isPlayingThisPlaylist();
			if (!playingThisPlaylist) { return; }
	        if ("com.mivorio.dev936288.app1071765.broadcast.STATE_CHANGED".equals(action)) { // state changed
				String stateName = intent.getStringExtra("com.mivorio.dev936288.app1071765.extra.STATE");
				intent.getIntExtra("com.mivorio.dev936288.app1071765.extra.PLAYER_TYPE", 0);
				// valueOf throws when the state extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				// Stopped resets the seek bar, the time, the buttons and the blinking, and blanks
				// the title unless it already shows no_track.
				case Stopped:
    	            if (seekBar == null) {
    	            	seekBar = (SeekBar) findViewById(R.id.seekbar);
    	            }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
        			setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopFlashing();
					// update the status text
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// Preparing shows the service's title, shows the pause button and zeroes the
				// position.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopFlashing();
    	            if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
        			setCurrentTime("0:00");
					break;
				// Paused shows the play button and starts blinking the elapsed time.
				case Paused:
					updatePlayPauseButtons(false);
					startFlashing();
					break;
				case Playing: {
					updateTrackViews();
					updatePlayPauseButtons(true);
					stopFlashing();
				}
				break;
				default:
					break;
				}
		        // Every state change redraws the rows, because the adapter shows per-row player
		        // state.
		        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
		        if (adapter != null) { adapter.notifyDataSetChanged(); }
			} else if ("com.mivorio.dev936288.app1071765.broadcast.POSITION_CHANGED".equals(action)) {
				// update seek bar
            	if (seekBar != null) {
    				// Updates only when the seek bar has already been looked up by
    				// updateTrackViews.
    				int currentPos = intent.getIntExtra("com.mivorio.dev936288.app1071765.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPos);
                    setCurrentTime(TimeFormatter.format(currentPos));
    			}
			} else if ("com.mivorio.dev936288.app1071765.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) { // title changed or file changed
				String title = intent.getStringExtra("com.mivorio.dev936288.app1071765.extra.NOW_PLAYING_TEXT");
				// An empty title shows no_track. A title arriving while stopped is blanked unless
				// the title already shows no_track.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	        			title = "";
 					}
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev936288.app1071765.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev936288.app1071765.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing message leaves the title
				// unchanged.
				String msg = intent.getStringExtra("com.mivorio.dev936288.app1071765.extra.ERROR_MESSAGE");
				if (msg != null) { setTrackTitle(msg); }
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
    
		@Override
		public void onReceive(Context context, Intent intent) {
			// A row's cache state changed: redraw the rows and reconcile the cache again.
	        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
	        if (adapter != null) { adapter.notifyDataSetChanged(); }
			// startCacheSync cancels any sync still running before it starts a new one.
			startCacheSync();
		}
	}

    public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
        public void onReceive(Context context, Intent intent) {
        	final String action = intent.getAction();
	        if ("com.mivorio.dev936288.app1071765.Audio627289.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	        	// Computed before playlist is replaced: true when the service exists and either
	        	// has no playlist or holds the same playlist as this screen.
	        	boolean needsReset = !(audioService == null || (audioService.getPlaylist() != null
	        			&& !audioService.getPlaylist().isSamePlaylist(playlist)));
	    		RepeatMode repeatMode = getRepeatMode();
	    		ShuffleMode shuffleMode = getShuffleMode();
	    		// The manager passes the loaded list through a static slot. The screen's saved
	    		// shuffle and repeat modes override the ones stored with the list.
	    		Playlist pl = Audio627289_PlaylistManager.getLoadedPlaylist();
	    		if (pl != null) {
		        	playlist = pl;
		        	playlist.repeatMode = repeatMode;
		        	playlist.shuffleMode = shuffleMode;
		        	playlist.activityClassName = getClass().getName();
		        	syncServicePlaylist(playlist);
			    	refreshList();
			    	updateModeIcons();
			    	// Writes the list back through the manager, which now holds this same playlist
			    	// in its slot.
			    	savePlaylist();
			    	if (needsReset) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
			    	}
		    		updateTrackViews();

		    		if (audioService != null && isPlayingThisPlaylist()
		    				&& audioService.getState() == AudioService.PlaybackState.Paused) {
		    			// restart blinking
		    			startFlashing();
		    		}
	    		}
	        } else if ("com.mivorio.dev936288.app1071765.Audio627289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	            // No saved list could be used, so the list is built fresh. The answer comes back
	            // as PLAYLIST_EXPANDED.
	            expandPlaylist(); // fetch fresh list
	        } else if ("com.mivorio.dev936288.app1071765.Audio627289.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	        	// Same adoption as for PLAYLIST_LOADED, without the save, because the expand
	        	// request already asked the manager to save afterwards.
	        	boolean needsReset = !(audioService == null || (audioService.getPlaylist() != null
	        			&& !audioService.getPlaylist().isSamePlaylist(playlist)));
	    		RepeatMode repeatMode = getRepeatMode();
	    		ShuffleMode shuffleMode = getShuffleMode();
	    		Playlist pl = Audio627289_PlaylistManager.getLoadedPlaylist();
	    		if (pl != null) {
		        	playlist = pl;
		        	playlist.repeatMode = repeatMode;
		        	playlist.shuffleMode = shuffleMode;
		        	playlist.activityClassName = getClass().getName();
		        	syncServicePlaylist(playlist);
			    	refreshList();
			    	updateModeIcons();
			    	if (needsReset) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
			    	}
	    		}
	        	hideRefreshAction();
	        } else if (!"com.mivorio.dev936288.app1071765.Audio627289.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
	        		&& "com.mivorio.dev936288.app1071765.Audio627289.PlaylistManager.broadcast.ERROR".equals(action)) {
	    		// Of the remaining actions, only ERROR gets here. An ERROR_EXPANDING status stops
	    		// the refresh progress, and valueOf throws on a status name it does not know.
	    		String statusName = intent.getStringExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.STATUS");
	    		if (statusName != null) {
	    			PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
	 * Returns "audio_event".
	 */
	private static String buildEventName() {
		return ("Audio".toLowerCase() + "_event");
	}

    @Override
	protected String getActivityTitleForAnalytics() {
	    return getString(R.string.Audio627289_activity_title);
    }

    @Override
	protected String getActivityTypeForAnalytics() {
	    return "Audio";
    }

	/**
	 * Callers in this class pass only the three RingtoneManager types listed; any other value
	 * throws.
	 */
	private String getRingtoneTypeName(int type) {
		int resId = -1;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
        case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
        case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
        default: throw new IllegalArgumentException("Invalid type: " + type);
        }
		return getString(resId);
	}

	/**
	 * A private preferences file shared under this name, holding the shuffle and repeat modes. The
	 * list position uses getPreferences instead, which is per activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev936288.app1071765.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored preference wins and defaults to SEQUENTIAL when nothing is stored, so the
	 * playlist and service fallbacks are reached only when getPrefs returns null.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode sm = loadShuffleMode();
		if (sm == null) {
			if (playlist != null) {
				sm = playlist.shuffleMode;
			} else if (audioService != null) {
				sm = audioService.getShuffleMode();
			} else {
				sm = ShuffleMode.SEQUENTIAL;
			}
		}
		return sm;
	}

	/**
	 * Same order as getShuffleMode, with OFF as the stored default.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode rm = loadRepeatMode();
		if (rm == null) {
			if (playlist != null) {
				rm = playlist.repeatMode;
			} else if (audioService != null) {
				rm = audioService.getRepeatMode();
			} else {
				rm = RepeatMode.OFF;
			}
		}
		return rm;
	}

	private RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// valueOf throws if the stored string is not a RepeatMode name.
		return prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()))
				: null;
	}

	private ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	private boolean canWriteSettings() {
        // From API 23 on, changing system sounds needs the user's write-settings grant; below
        // that, it is always allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	return Settings.System.canWrite(this);
        } else {
        	return true; // can write settings - must be pre-marshmallow
        }
	}

	private boolean hasTelephony() {
		boolean hasTelephony = true;
	    TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    // A missing TelephonyManager still counts as telephony; only PHONE_TYPE_NONE reports
	    // false.
	    if (telMgr != null && telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
	    	hasTelephony = false;
	    }
		return hasTelephony;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Returns false for a null uri or for the uri remembered in lastBadUri.
	 */
	private boolean isNewTrack(String uri) {
		return uri != null && !uri.equals(lastBadUri);
	}

	/**
	 * "Playing" here means the service holds the same playlist, not that audio is currently
	 * audible.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

    /**
     * First step of the ringtone flow when write-settings access is missing. It stores the request
     * and, on OK, opens the system screen for this package with request code 50, which
     * onActivityResult picks up. Any other answer drops the request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            	new DialogInterface.OnClickListener() {
            		@Override
        			public void onClick(DialogInterface dialog, int which) {
            			switch (which) {
                			case DialogInterface.BUTTON_POSITIVE: { 
					            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					            Uri uri = Uri.parse("package:com.mivorio.dev936288.app1071765");
					            settingsIntent.setData(uri);
					            startActivityForResult(settingsIntent, 50); // WRITE_SETTINGS_REQUEST_CODE
                			}
                			break;
                			case DialogInterface.BUTTON_NEGATIVE: {
                				pendingPermissionType = -1;
                				pendingPermissionTrack = -1;
                			}
                			break;
                			default: {
                				pendingPermissionType = -1;
                				pendingPermissionTrack = -1;
                			}
                			break;
            			}
            		}
                }, new DialogInterface.OnCancelListener() {
                	@Override
    				public void onCancel(DialogInterface dialog) {
        				pendingPermissionType = -1;
        				pendingPermissionTrack = -1;
    				}
			});
	}

    private void showToast(String message) {
    	if (message != null && message.length() > 0) {
    		// A single Toast is reused, so quick mode changes replace its text instead of queueing
    		// several toasts.
    		if (toast == null) {
    			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		}
    		if (toast != null) {
    			toast.setText(message);
    			toast.show();
    		}
    	}
    }

    // adopts the service's playlist state into a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
    	if (audioService != null && newPlaylist != null) {
    		Playlist current = audioService.getPlaylist();
    		if (current != null) {
    			Playlist.sync();
    			// If the service's playlist does not match the current one but is the same list as
    			// the new one, the service's current track is carried into the new list.
    			if (!current.matches(playlist)) {
    				if (!current.isSamePlaylist(newPlaylist)) {
    					// A different playlist on the service is left alone and is not replaced.
    					return;
    				}
    				int index = current.getCurrentIndex();
    				// The service's own index is trusted only if its item is the service's current
    				// item. Otherwise the current item is searched for in the new list, first as
    				// an item and then by uri. For example, a current item found at position 5
    				// makes 5 the new index, while an item not found at all gives -1 and leaves
    				// the index unchanged.
    				if (index == -1 || !AudioItem.areSameTrack(current.getItem(index), audioService.getCurrentItem())) {
    					AudioItem item = audioService.getCurrentItem();
    					if (item != null) {
    						index = newPlaylist.indexOf(item);
    						if (index == -1) {
    							index = newPlaylist.indexOfUri(item.uri);
    						}
    					} else {
    						index = -1;
    					}
    				}
    				if (newPlaylist.isValidIndex(index)) {
    					newPlaylist.setCurrentIndex(index);
    				}
    			}
    			// The new list takes over the service's player state, so the rows show it at once.
    			newPlaylist.playerState = audioService.getState();
    		}
    		// Reached whenever the service exists, including when it had no playlist: the new list
    		// becomes the service's playlist from the start.
    		audioService.setPlaylist(newPlaylist);
    		audioService.startPosition = 0;
    	}
    }
    
    private void updateTrackViews() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
        	boolean isThisPlaylist = audioService != null && isPlayingThisPlaylist();
        	// When the service is not on this playlist, the bar is reset to a disabled, zeroed,
        	// no-track state.
        	if (!isThisPlaylist) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
        		updatePlayPauseButtons(false);
    			setCurrentTime("0:00");
    			setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopFlashing();
        		RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        		if (adapter != null) { adapter.notifyDataSetChanged(); }
        	} else {
        		// Sets the seek range to the track duration, so the progress values below are in
        		// the same milliseconds.
        		seekBar.setEnabled(true);
	            boolean songLoaded = audioService.isTrackLoaded();
	    		if (songLoaded) {
	    			seekBar.setMax(audioService.getDuration());
	    			// The service title is shown only when no title view exists yet or the status
	    			// is empty or no_track, so an error or other text already shown is kept.
	    			if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
	    				setTrackTitle(audioService.getNowPlayingText());
	    			}
					int currentPos = audioService.getCurrentPosition();
					String curPos;
					// A position of -1 from the service is shown as 0:00.
					if (currentPos != -1) {
	                    seekBar.setProgress(currentPos);
						curPos = TimeFormatter.format(currentPos);
					} else {
	                    seekBar.setProgress(0);
						curPos = "0:00";
					}
	    			setCurrentTime(curPos);
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					// keep SeekBar ticking
		        	if (audioService.isPlaying()) {
		        		// Starts the one-second progressUpdater loop, which reschedules itself
		        		// while playing.
		        		seekBar.postDelayed(progressUpdater, 1000);
		        	}
		        } else { // nothing loaded
	                seekBar.setProgress(0);
		        }
                // A user drag seeks only while the service holds this playlist, but the elapsed
                // time follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                	@Override
                	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                		if (fromUser) {
                    		if (audioService != null) {
            		        	boolean playing = isPlayingThisPlaylist();
                    			if (playing) {
		            				audioService.seekTo(progress);
                    			}
			                	setCurrentTime(TimeFormatter.format(progress));
                    		}
    			        }
    				}

                	@Override
    				public final void onStartTrackingTouch(SeekBar seekBar) {
    				}

                	@Override
    				public final void onStopTrackingTouch(SeekBar seekBar) {
    				} 
    			});
	            updatePlayPauseButtons(audioService.isPlaying());
	    	}
    	}
    }

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of the two buttons is visible. Pause shows only while the service is playing
		// this playlist.
		boolean pauseVisible = isPlaying && isPlayingThisPlaylist();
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

    private void setCurrentTime(String elapsed) {
        // set time display
        if (currentTimeView == null) {
        	currentTimeView = (TextView) findViewById(R.id.time_current);
        }
		if (currentTimeView != null) {
			currentTimeView.setText(elapsed);
		}
    }

    private void setTrackTitle(String trackTitle) {
    	// statusText keeps the text even when the view is missing, because it is saved with the
    	// instance state and compared against no_track elsewhere.
    	statusText = trackTitle;
        if (titleView == null) {
        	titleView = (TextView) findViewById(R.id.track_title);
        }
		if (titleView != null) {
			titleView.setText(trackTitle);
		}
    }

    private void setTotalTime(String duration) {
        // set total time
        if (totalTimeView == null) {
        	totalTimeView = (TextView) findViewById(R.id.time_total);
        }
		if (totalTimeView != null) {
			totalTimeView.setText(duration);
		}
    }

	/**
	 * The same listener serves both buttons, so each caller switches on which to tell OK from
	 * cancel.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
		final DialogInterface.OnCancelListener cancel) {
	    new android.support.v7.app.AlertDialog.Builder(Audio627289.this)
	        .setMessage(message)
	        .setPositiveButton(android.R.string.ok, listener)
	        .setNegativeButton(android.R.string.cancel, listener)
	        .setOnCancelListener(cancel)
	        .create().show();
	}

	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private View trackInfoView;
	private boolean serviceBinding = false;
    private int toolbarColor;
    private int lastRotation = -1;
    /**
     * Initial icon colors; applyThemeColors replaces both of these in onCreate.
     */
    private int normalIconColor = -536870913;
    private int activeIconColor = -536870913;

	/**
	 * Created with the activity, so it posts to the thread that constructed it. showTrackInfo and
	 * the track-info lookups post their work through it.
	 */
	private final Handler handler = new Handler();
	
	private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
        	// Stops the loop if the service or the seek bar has gone.
        	if (audioService == null || seekBar == null) { return; }

            // Get current position and display in positionView:
            int currentPosition = audioService.getCurrentPosition();            // units milliseconds

            String elapsed = null;
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                elapsed = TimeFormatter.format(currentPosition);
            } else {
            	seekBar.setProgress(currentPosition);
            	elapsed = "0:00";
            }
            
            setCurrentTime(elapsed);

        	// Reschedules itself only while playing, so pause or stop ends the loop until
        	// updateTrackViews starts it again.
        	if (audioService.isPlaying()) {
        		seekBar.postDelayed(progressUpdater, 1000);
        	}
        }
    };

    private void applyThemeColors(int textColor) {
		// -1 means the primary text color of the toolbar theme is used, if one is set. The active
		// color is that theme's secondary text color, with the normal color as the fallback.
		if (textColor == -1) {
    		int theme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
    		if (theme != 0) {
    			normalIconColor = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.getThemeContext(this, theme));
		    }
		} else {
			normalIconColor = textColor;
		}
		activeIconColor = normalIconColor;
		int theme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			activeIconColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.getThemeContext(this, theme), normalIconColor);
		}
		
        // Play, pause, previous, next and the text views get the normal color; the shuffle and
        // repeat indicators get the active color.
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) { v.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN); }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) { v.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN); }
    	TextView tv = (TextView) findViewById(R.id.track_title);
    	if (tv != null) { tv.setTextColor(normalIconColor); }
    	tv = (TextView) findViewById(R.id.time_current);
    	if (tv != null) { tv.setTextColor(normalIconColor); }
        v = (ImageView) findViewById(R.id.prev);
        if (v != null) { v.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN); }
        v = (ImageView) findViewById(R.id.next);
        if (v != null) { v.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN); }
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) { v.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN); }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) { v.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN); }
    	tv = (TextView) findViewById(R.id.time_total);
    	if (tv != null) { tv.setTextColor(normalIconColor); }
    }

	/**
	 * Applies the mode to the service, the local playlist and the icon, then stores it
	 * synchronously with commit, so the next getRepeatMode reads it back.
	 */
	private void setRepeatMode(RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
        if (msg != null && msg.length() > 0) {
    		showToast(msg);
    	}
	}
	
    private void setShuffleMode(ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service's playlist is shuffled on its own only when it is not identical to the local
		// one, so a shared playlist is shuffled once.
		Playlist serviceCopy = audioService != null ? audioService.getPlaylist() : null;
		if (serviceCopy != null) {
			serviceCopy.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE && (playlist == null || !serviceCopy.isIdenticalTo(playlist))) {
				serviceCopy.shuffle();
			}
		}
		
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
        if (msg != null && msg.length() > 0) {
    		showToast(msg);
    	}
    }

    private void updateModeIcons() {
    	updateShuffleIcon(getShuffleMode());
    	updateRepeatIcon(getRepeatMode());
    }
    
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton v = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            // SHUFFLE only recolors the current drawable with the normal color, while SEQUENTIAL
            // and the default reset the shuffle drawable with the active color.
            switch (mode) {
            case SHUFFLE: {
	            v.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
            }
            break;
            case SEQUENTIAL: {
	            v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	            v.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
            }
            break;
            default: {
	            v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	            v.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
            }
            break;
            }
        }
    }
    
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
        	switch (mode) {
			case OFF:
	            v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	            v.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
	            v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	            v.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
	            v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	            // The second setColorFilter replaces the first, so ALL_TRACKS ends up with the
	            // normal color, like ONE_TRACK.
	            v.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
	            v.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
	            v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	            v.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
        }
    }
	
	/**
	 * Finishes a lookup. It clears the lookup state at once, then on the handler removes the
	 * progress dialog, fills the dialog fields and opens dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo trackInfo) {
		pendingTask = null; pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// ShoutcastInfo.empty() is matched by identity, so only that exact instance
					// selects the title-only form.
					if (trackInfo == null || trackInfo == ShoutcastInfo.empty()) {
						// use file title only
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// use station title, plus current song
						String nl = System.getProperty("line.separator");
						// With a current song, the title becomes the item title, a blank line, and
						// then the song title.
						trackInfoTitle = trackInfo.getSongTitle().length() > 0 ?
								item.title + nl + nl + trackInfo.getSongTitle() : item.title;
						// Builds one line each for the online status, the current and unique
						// listeners, the peak listeners, the maximum listeners and the bitrate.
						StringBuilder sb = new StringBuilder(getString(trackInfo.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline));
						sb.append(nl).append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
										trackInfo.uniqueListeners));
						sb.append(nl).append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
						sb.append(nl).append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
						sb.append(nl).append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
						trackInfoShoutcast = sb.toString();
					}
					// These lookups never carry artist, album or year, so those sections are
					// hidden in the dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
			
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
			
					isNewTrack(item.uri);
				}
			});
		}
	}

	/**
	 * Clears the lookup state: no task and no pending item.
	 */
	void clearTrackInfoLookup() {
		pendingTask = null; pendingItem = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Cancels the pending lookup task, if any.
	 */
	void cancelTrackInfoLookup() {
		// pendingTask itself is left set; clearTrackInfoLookup is what clears it.
		if (pendingTask != null) {
			pendingTask.cancel(true);
		}
	}

    /**
     * Expanding the refresh item's action view shows the progress. hideRefreshAction collapses it
     * again.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
        	android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        	progressWhenReady = false;
        } else {
        	progressWhenReady = true; // start once the menu item exists
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
		    android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
	    }
	    progressWhenReady = false; // reset request for next time
	}

    private void refreshList() {
		if (recyclerView == null) {
	        return; // cannot refresh list until created
		}
		// refreshes directly from existing playlist
        if (recyclerView.getAdapter() == null) {
        	// The first call creates the adapter with this activity as click, context and item
        	// listener. Later calls only swap in the new playlist.
        	recyclerView.setAdapter(new PlaylistAdapter(this, this,
        			this, playlist, R.layout.audio_list_row_audio627289));
    	} else {
	        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	        if (adapter != null) { adapter.setPlaylist(playlist); }
		}
		restoreListPosition();
		// Auto-play runs only if the service is stopped, or paused on another playlist, so it
		// never interrupts this playlist's playback.
		if (playlist != null && audioService != null) {
			boolean needsPlay = autoPlayTrack >= 0;
			if (needsPlay) {
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (refreshPending) {
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrack(0);
				}
			} else { return; }
			// Reached only when an auto-play or refresh request was handled. With neither pending,
			// the earlier return leaves refreshPending unchanged.
			refreshPending = false;
		}
    }
    
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item;
		// The item comes from the adapter, so a track plays only after refreshList has created it.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setContinuePlayback(false);
				Intent intent = new Intent(
						audioService.getPlayAction(), 
						null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev936288.app1071765.extra.TRACK_INDEX", index);
				startService(intent);
				// Cleared so that setTrackTitle looks the title view up again.
				this.titleView = null; // force recalculate of title
				// If the service is not bound yet, the play intent is also used to bind it, and
				// onServiceConnected updates the views. Otherwise they are updated now.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else updateTrackViews();
			}
		}
	}

    private void saveListPosition() { // uses getPreferences
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when none is fully visible, along with the
            // playlist's player state and current track.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) { position = 0; }
	
	        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
		        	editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
		        	editor.commit();
				}
			}
        }
	}
	
    private void restoreListPosition() { // uses getPreferences
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
		    if (layoutManager != null) { layoutManager.scrollToPosition(index); }
		}
	}

    /**
     * Puts an empty playlist with this screen's id and modes into the manager's static slot. It
     * then starts EXPAND with the four resource arrays to fill it and asks for a save afterwards.
     * The result comes back as PLAYLIST_EXPANDED and the progress is shown until then.
     */
    private void expandPlaylist() {
    	Intent intent = new Intent("com.mivorio.dev936288.app1071765.Audio627289.PlaylistManager.action.EXPAND", null,
    			getApplicationContext(), Audio627289_PlaylistManager.class);
    	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    	expander.id = "Audio627289/playlist_1071765_936288_627289";
    	expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    	expander.shuffleMode = getShuffleMode();
    	expander.repeatMode = getRepeatMode();
    	expander.activityClassName = this.getClass().getName();
    	Audio627289_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.FILES_RES_ID", R.array.Audio627289_track_files);
		intent.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio627289_track_titles);
		intent.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio627289_track_descriptions);
		intent.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio627289_track_types);
		intent.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.FILENAME", "Audio627289_playlist.json");
		intent.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

    private void savePlaylist() {
    	Intent intent = new Intent("com.mivorio.dev936288.app1071765.Audio627289.PlaylistManager.action.SAVE", null,
    			this, Audio627289_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.FILENAME", "Audio627289_playlist.json");
    	// The playlist is handed over through the manager's static slot, not inside the intent.
    	Audio627289_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
    }

	/**
	 * Runs the cache sync task, replacing one still running.
	 */
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		// A new task is created each time because an AsyncTask instance can be executed only once.
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	private void startFlashing() {
		if (flashHandler != null) {
			flashHandler.start();
		}
	}

	private void stopFlashing() {
		if (flashHandler != null && currentTimeView != null) {
			// Runs only when the time view exists, and forces it visible so a blink does not leave
			// it hidden.
			flashHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setRingtoneForItem(int trackIndex, int ringtoneType) {
		// Checks run in order: external storage, then playlist, then a valid index, then live
		// stream, then ringtone on a device without telephony. Each failure shows its own toast.
		// Otherwise SetRingtoneService gets the item, the playlist folder and the type, and
		// reports back through the RINGTONE_SET and ERROR broadcasts.
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(Audio627289.this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
												Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio627289.this,
							R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev936288.app1071765.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev936288.app1071765.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev936288.app1071765.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(Audio627289.this, R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio627289.this, R.string.error_no_playlist,
										Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio627289.this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
}
