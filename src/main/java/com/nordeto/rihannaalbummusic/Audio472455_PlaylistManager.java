/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a new playlist from the current one plus string-array resources, and SAVE writes the current
 * playlist to a file. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static helpers can report progress without a service instance.
 * Outcomes go out as local broadcasts carrying a filename, playlist id or status. The loaded or
 * expanded result is kept in the static currentPlaylist, which EXPAND and SAVE read, so one of
 * those or setCurrentPlaylist must come first. CANCEL is handled on the main thread in
 * onStartCommand by flagging the loader, the expander and the cancelled field.
 */
package com.nordeto.rihannaalbummusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472455_PlaylistManager extends IntentService {
  /**
   * Shared by all instances and static callers; replaced only after a successful load or
   * expansion, or through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
   * the main thread to cancel it.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile PlaylistStatus status;
  /**
   * Set by onStartCommand when CANCEL arrives; checked after a load and before an expansion
   * starts.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  
  public Audio472455_PlaylistManager() {
    super("Audio472455_PlaylistManager");
    // Only the field starts as UNKNOWN; the stored preference keeps its last value until setStatus
    // runs.
    status = PlaylistStatus.UNKNOWN;
  }
  
  /**
   * Passing a max age of 0 disables the staleness check in loadPlaylist, so the file is read
   * whatever its timestamp.
   */
  static Intent createLoadIntent(Context ctxt, String filename) {
    Intent intent
      = new Intent(
          LOAD_ACTION
          , null
          , ctxt
          , Audio472455_PlaylistManager.class
        );
    intent.putExtra(FILENAME_EXTRA, filename);
    intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
    return intent;
  }
  
  private static final String PLAYLIST_FILE_PREFS = "com.nordeto.rihannaalbummusic.Audio472455.PlaylistManager";
  private static final String STATUS_PREF = "STATUS";
  
  /**
   * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if the
   * stored string is not a constant name, and setStatus writes only names.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    SharedPreferences prefs
      = context.getSharedPreferences(PLAYLIST_FILE_PREFS, Context.MODE_PRIVATE);
    if (null != prefs) {
      if (prefs.contains(STATUS_PREF)) {
        status
          = PlaylistStatus.valueOf(
              prefs
                .getString(
                  STATUS_PREF, PlaylistStatus.UNKNOWN.name()
                ));
      }
    }
    return status;
  }
  
  /**
   * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; used when a LOAD intent has no max-age extra.
   */
  static final long PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
  
  /**
   * Returns a playlist only when the load neither failed nor was cancelled and the file is fresh
   * enough; otherwise returns null with status ERROR_LOADING, STALE or NOT_FOUND.
   */
  private Playlist loadPlaylist(String filename, long playlistMaxAgeMillisecs) {
    Playlist playlist = null;
    
    playlistLoader = new Playlist.PlaylistLoader();
    if (null != playlistLoader) {
      try {
        // The time is taken before loading, so the file's age is measured from the start of the
        // load.
        long nowMillisecs = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        if (playlistLoader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
          // Example with the one-day default: now 100,000,000 and timestamp 10,000,000 give an age
          // of 90,000,000 > 86,400,000, so STALE; a negative age, from a timestamp in the future,
          // is also STALE.
          long fileAgeMillisecs
            = nowMillisecs - playlistLoader.timestamp;
          if (0 < playlistMaxAgeMillisecs
          && (0 > fileAgeMillisecs
          || fileAgeMillisecs > playlistMaxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = playlistLoader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears about the playlist here, before onHandleIntent stores it in
            // currentPlaylist and broadcasts.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        // This catch has to come before the IOException catch because FileNotFoundException is a
        // subclass of IOException.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Saves through a new loader that wraps the playlist and replaces playlistLoader, then
   * broadcasts either PLAYLIST_SAVED with the filename or an error whose status is ERROR_SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean failed = false;
    
    // Any missing input ends as ERROR_SAVING without touching the file system.
    if (null == playlist || null == filename || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      failed = true;
    } else {      
      setStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      try {
        playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        failed = true;
      }
    }
    
    if (failed) {
      broadcastError(filename, null);
    } else {
      Intent intent = new Intent();
      intent.setAction(PLAYLIST_SAVED_ACTION);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(FILENAME_EXTRA, filename);
      broadcastManager.sendBroadcast(intent);
    }
  }
  
  /**
   * The field is set first, then the preference with commit, which writes synchronously, so a
   * readStatus call right after this returns sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs
       = getSharedPreferences(PLAYLIST_FILE_PREFS, Context.MODE_PRIVATE);
    if (null != prefs) {
      SharedPreferences.Editor editor
        = prefs.edit();
      if (null != editor) {
        editor.putString(STATUS_PREF, status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The status extra comes from the current field, so callers set the failure status before
   * calling this; null filename or id extras are left out.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ERROR_ACTION);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(STATUS_EXTRA, status.name());
    if (null != filename) {
      intent.putExtra(FILENAME_EXTRA, filename);
    }
    if (null != playlistId) {
      intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * These helpers read the stored status rather than the field, so other components can call them
   * without a service instance.
   */
  static boolean isExpanding(ContextWrapper context) {
    return PlaylistStatus.EXPANDING == readStatus(context);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
  }
  
  public static String getActionPrefix() {
    return "com.nordeto.rihannaalbummusic.Audio472455.PlaylistManager.";
  }
  
  // Extras use a shorter prefix than actions and broadcasts
  private static final String EXTRA_PREFIX
    = "com.nordeto.rihannaalbummusic.PlaylistManager.";
  
  /**
   * Intent actions that onHandleIntent dispatches on; CANCEL is also intercepted earlier in
   * onStartCommand.
   */
  static final String LOAD_ACTION = getActionPrefix() + "action.LOAD";
  static final String EXPAND_ACTION = getActionPrefix() + "action.EXPAND";
  static final String SAVE_ACTION = getActionPrefix() + "action.SAVE";
  static final String CANCEL_ACTION = getActionPrefix() + "action.CANCEL";
  
  private static final String PLAYLIST_SAVED_ACTION
    = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  private static final String PLAYLIST_LOADED_ACTION
    = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  private static final String PLAYLIST_NOT_LOADED_ACTION
    = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String ERROR_ACTION
    = getActionPrefix() + "broadcast.ERROR";
  private static final String PLAYLIST_EXPANDED_ACTION
    = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  
  static final String FILENAME_EXTRA
    = EXTRA_PREFIX + "extra.FILENAME";
  static final String PLAYLIST_ID_EXTRA
    = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private static final String STATUS_EXTRA
    = EXTRA_PREFIX + "extra.STATUS";
  private static final String MAX_AGE_MILLISECS_EXTRA
    = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  
  private static final String FILES_RES_ID_EXTRA
    = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String TITLES_RES_ID_EXTRA
    = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String DESCRIPTIONS_RES_ID_EXTRA
    = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String TRACK_TYPES_RES_ID_EXTRA
    = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String SAVE_AFTER_EXPANDING_EXTRA
    = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set before onHandleIntent runs, since every broadcast goes through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader is not cancelled while a save is in progress, so a file write can finish; the
    // expander is cancelled whenever it is still started or running.
    if (PlaylistStatus.SAVING != status && null != playlistLoader) {
      if (playlistLoader.isStarted() || playlistLoader.isRunning()) {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (null != playlistExpander) {
      if (playlistExpander.isStarted() || playlistExpander.isRunning()) {
        playlistExpander.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * Runs one queued intent at a time on the worker thread; each branch sets a status first and
   * ends with a success or error broadcast.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    Playlist playlist = null;
    
    if (null != intent) {
      final String action = intent.getAction();
      if (LOAD_ACTION.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(FILENAME_EXTRA);
        // A missing extra means the one-day limit; createLoadIntent sends 0, meaning no limit.
        long playlistMaxAgeMillisecs
          = intent
              .getLongExtra(
                MAX_AGE_MILLISECS_EXTRA,
                PLAYLIST_MAX_AGE_MILLISECS
              );
        if (null == filename || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          playlist = loadPlaylist(filename, playlistMaxAgeMillisecs);
          // Cancellation is checked after the load returns, because the flags may be set from the
          // main thread during the load, and it wins even when a playlist was read.
          if (cancelled
              || (null != this.playlistLoader && this.playlistLoader.isCancelled())
              || (null != this.playlistExpander && this.playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (null != playlist) {
              if (null != playlist) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                broadcastIntent
                  .putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
            } else {
              // Reached for a stale, missing or unreadable file; the status extra tells receivers
              // which one.
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(STATUS_EXTRA, status.name());
              broadcastIntent.putExtra(FILENAME_EXTRA, filename);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
        }
      } else if (EXPAND_ACTION.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Copied to a local so the input stays the same throughout this expansion.
        Playlist inputPlaylist = currentPlaylist;
        if (null == inputPlaylist) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          String inputPlaylistId = inputPlaylist.id;
          // Each id falls back to 0, which is not a valid resource id, so getStringArray would
          // throw Resources.NotFoundException if an extra is missing.
          int filesResId
            = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
          int titlesResId
            = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
          int descriptionsResId
            = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
          int trackTypesResId
            = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
          String filename = intent.getStringExtra(FILENAME_EXTRA);
          // A null filename still passes the empty check, e.g. null plus a true save flag makes
          // persist true, and savePlaylist then reports ERROR_SAVING.
          boolean persist = !"".equals(filename)
            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
          // Checked before any tracks are built, so a CANCEL that has already arrived skips the
          // expansion work.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, inputPlaylist.id);
            return;
          } else if (null == inputPlaylist) {
            playlist = null;
          } else {
            Resources resources = getResources();
            if (null != resources) {
              playlistExpander = new Playlist.PlaylistExpander(
                  inputPlaylist.id
                  , inputPlaylist.title
                );
              if (null != playlistExpander) {
                String[] files
                  = resources.getStringArray(filesResId);
                String[] titles
                  = resources.getStringArray(titlesResId);
                String[] descriptions
                  = resources.getStringArray(descriptionsResId);
                String[] trackTypes
                  = resources.getStringArray(trackTypesResId);
                // The expander receives the input's id, title, description, artwork, author and genre
                // before the tracks are added.
                playlistExpander.description
                  = inputPlaylist.description;
                playlistExpander.artwork
                  = inputPlaylist.artwork;
                playlistExpander.author
                  = inputPlaylist.author;
                playlistExpander.genre
                  = inputPlaylist.genre;
                playlist = playlistExpander
                  .addTracks(
                    files
                    , titles
                    , descriptions
                    , trackTypes
                  )
                  .build();
              }
            }
          }
          
          // The expander can be cancelled from the main thread while addTracks or build runs, so
          // the result is dropped in that case.
          if (null != this.playlistExpander && this.playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, inputPlaylistId);
          } else {
            if (null != playlist) {
              setStatus(PlaylistStatus.EXPANDED);
              AudioService.onPlaylistExpanded(playlist);
              if (null != playlist) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                broadcastIntent
                  .putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
              // Saving happens after the expanded broadcast, so the stored status then moves from
              // EXPANDED on to SAVING and then SAVED or ERROR_SAVING.
              if (persist) {
                savePlaylist(playlist, filename);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, inputPlaylistId);
            }
          }
        }
      } else if (SAVE_ACTION.equals(action)) {
        // savePlaylist sets SAVING again or ERROR_SAVING, and uses whatever currentPlaylist holds
        // at this moment.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(
          currentPlaylist,
          intent.getStringExtra(FILENAME_EXTRA)
        );
      } else if (CANCEL_ACTION.equals(action)) {
        // No-op
      }
    }
  }
  
  /**
   * Runs on the main thread before the intent is queued, so cancellation reaches a load or
   * expansion that is already running; every intent, CANCEL included, is still passed on to
   * IntentService.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (null != intent && CANCEL_ACTION.equals(intent.getAction())) {
      cancelled = true;
      if (null != playlistLoader) {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (null != playlistExpander) {
        playlistExpander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
