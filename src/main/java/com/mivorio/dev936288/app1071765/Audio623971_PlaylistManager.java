/*
 * Loads, expands and saves a single current playlist on request by LOAD, EXPAND, SAVE and CANCEL
 * intents, which the IntentService worker thread handles one at a time. Each step records a status
 * in a field and in private SharedPreferences, so the static query helpers can read it without a
 * service instance. Each outcome goes out as a local broadcast carrying a file name, playlist id
 * or status. A loaded or expanded playlist is kept in a static field and also passed to
 * AudioService. CANCEL acts as soon as it arrives in onStartCommand, flagging the running loader
 * or expander.
 */
package com.mivorio.dev936288.app1071765;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio623971_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives any one service instance; it is replaced after each successful load or
   * expand.
   */
  private static Playlist currentPlaylist = null;
  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread, and cancellation passes between them.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile boolean cancelled;

  public Audio623971_PlaylistManager()
  {
    super("Audio623971_PlaylistManager");
  }

  /**
   * Sets a maximum age of 0, which turns off the staleness check in loadPlaylist; a LOAD intent
   * lacking that extra gets one day instead.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent loadIntent = new Intent("com.mivorio.dev936288.app1071765.Audio623971.PlaylistManager.action.LOAD", null, context, Audio623971_PlaylistManager.class);
    loadIntent.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.FILENAME", fileName);
    loadIntent.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return loadIntent;
  }

  /**
   * Returns null on failure, cancellation or a stale file and leaves the reason in status. On
   * success it sets FRESH and hands the playlist to AudioService before the caller broadcasts it.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.playlistLoader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.playlistLoader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        long now = System.currentTimeMillis();
        this.playlistLoader.read(this, fileName);
        // A cancelled read returns null without setting a status, and the caller reports it; a
        // failed one is ERROR_LOADING.
        if (this.playlistLoader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.hasFailed()))
        {
          // Example: with a one-day limit (86,400,000 ms) and a file stamped two days ago, age is
          // 172,800,000, so the status becomes STALE and the caller sends PLAYLIST_NOT_LOADED
          // carrying STALE.
          long age = now - this.playlistLoader.timestamp;
          // A positive maximum age rejects files that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.playlistLoader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        // A missing file becomes NOT_FOUND rather than ERROR_LOADING, and that status name is what
        // PLAYLIST_NOT_LOADED later carries.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }

  /**
   * Reads the persisted status, so it reflects the last step stored by any run, even a finished
   * one; with nothing stored it returns UNKNOWN. A stored name matching no constant makes valueOf
   * throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.dev936288.app1071765.Audio623971.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return defaultStatus;
  }

  public static String getPrefix()
  {
    return "com.mivorio.dev936288.app1071765.Audio623971.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * commit writes synchronously, so readStatus called after this returns sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    saveStatus("STATUS", newStatus);
  }

  private void saveStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev936288.app1071765.Audio623971.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra is taken from the field, so setStatus must run before this call; file name
   * and playlist id are added only when non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.mivorio.dev936288.app1071765.Audio623971.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    errorIntent.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      errorIntent.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      errorIntent.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(errorIntent);
  }

  private void broadcastSaved(String fileName)
  {
    Intent savedIntent = new Intent();
    savedIntent.setAction("com.mivorio.dev936288.app1071765.Audio623971.PlaylistManager.broadcast.PLAYLIST_SAVED");
    savedIntent.addCategory("android.intent.category.DEFAULT");
    savedIntent.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(savedIntent);
  }

  /**
   * A null playlist or a null or empty file name skips writing and ends as ERROR_SAVING with an
   * error broadcast, as does an IOException from write. Success sets SAVED and broadcasts
   * PLAYLIST_SAVED with the file name.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (this.playlistLoader == null)
        return;
      try
      {
        this.playlistLoader.write(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * These helpers answer from the persisted status alone, never from a live service instance.
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = readStatus(wrapper);
    return (savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = readStatus(wrapper);
    return (savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A reading or writing loader is marked cancelled unless the status is SAVING; a pending or
    // running expander is cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isReading()) || (this.playlistLoader.isWriting())))
      this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev936288.app1071765.Audio623971.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is stored before the file name is checked, so observers see the start even when
        // the request fails at once.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.FILENAME");
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // Cancellation outranks any result: the flag set in onStartCommand, or a cancelled
          // loader or expander, gives CANCELLED_LOADING even if a playlist was read.
          if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.mivorio.dev936288.app1071765.Audio623971.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory("android.intent.category.DEFAULT");
              // The static playlist is replaced only after a successful, uncancelled load, and
              // then PLAYLIST_LOADED carries the file name and playlist id.
              currentPlaylist = playlist;
              loadedIntent.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.FILENAME", fileName);
              loadedIntent.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(loadedIntent);
            }
          }
          else
          {
            // Reached with a null result and no cancellation; status holds the reason set by
            // loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.mivorio.dev936288.app1071765.Audio623971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
          }
        }
      }
      else if ("com.mivorio.dev936288.app1071765.Audio623971.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Works on the static current playlist; with none loaded the request ends as
        // ERROR_EXPANDING with neither file name nor id.
        Playlist source = currentPlaylist;
        if (source != null)
        {
          String playlistId = source.id;
          // Each id must name a string array. A missing extra defaults to 0, which is an
          // expansion error.
          int filesResId = intent.getIntExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.FILENAME");
          // Saving afterwards needs SAVE_AFTER_EXPANDING set true and a non-empty name; a null
          // name still passes here and ends inside savePlaylist as ERROR_SAVING.
          boolean saveAfterExpanding = ("".equals(fileName)) || (!intent.getBooleanExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) ? false : true;
          Playlist expanded;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            expanded = null;
            // Reported once: nothing below runs.
            return;
          }
          else if (source != null)
          {
            Resources resources = getResources();
            // With any of the four ids zero, expanded stays null and the run ends as
            // ERROR_EXPANDING. The expander copies the source's id, title, description, artist,
            // image URL and track index before building from the four arrays.
            if (resources != null && filesResId != 0 && titlesResId != 0 && descriptionsResId != 0 && trackTypesResId != 0)
            {
              this.playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
              if (this.playlistExpander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.playlistExpander.description = source.description;
                this.playlistExpander.artist = source.artist;
                this.playlistExpander.imageUrl = source.imageUrl;
                this.playlistExpander.trackIndex = source.trackIndex;
                expanded = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expanded = null;
              }
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
          // Cancellation is checked before the result, so an expander cancelled during expand
          // reports CANCELLED_EXPANDING even when a playlist was built.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expanded != null)
          {
            // Success sets EXPANDED, notifies AudioService, replaces the static playlist and
            // broadcasts the new id, in that order. Any save comes last and moves the status on to
            // SAVING, then SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.mivorio.dev936288.app1071765.Audio623971.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expanded;
              expandedIntent.putExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding)
              savePlaylist(expanded, fileName);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.mivorio.dev936288.app1071765.Audio623971.PlaylistManager.action.SAVE".equals(action))
      {
        // SAVE writes the static current playlist; with none loaded, savePlaylist records
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String fileName = intent.getStringExtra("com.mivorio.dev936288.app1071765.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, fileName);
      }
      else if ("com.mivorio.dev936288.app1071765.Audio623971.PlaylistManager.action.CANCEL".equals(action))
      {
        // Nothing is left to do: onStartCommand acted on CANCEL before queuing it.
        return;
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread as each intent arrives, so a CANCEL reaches a load or expand still
    // running on the worker thread. The flag is never cleared, so any later LOAD or EXPAND this
    // instance handles ends as cancelled.
    if ((intent != null) && ("com.mivorio.dev936288.app1071765.Audio623971.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    // CANCEL is still passed on and queued like any other intent, and onHandleIntent then ignores
    // it.
    return super.onStartCommand(intent, flags, startId);
  }
}
