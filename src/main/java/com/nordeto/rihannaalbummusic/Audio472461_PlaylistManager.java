/*
 * Loads, expands and saves playlists on the IntentService worker thread, reports each outcome
 * through local broadcasts, and records its progress as a status name in private shared
 * preferences. onHandleIntent dispatches on the intent action. LOAD goes through loadPlaylist and
 * then broadcast, which stores the result in the static currentPlaylist. EXPAND and SAVE read that
 * static playlist, so they depend on an earlier successful load or expand, or on
 * setCurrentPlaylist. Cancellation is handled in onStartCommand, which runs on the main thread as
 * soon as the intent arrives, so it can flag the loader or expander that is currently running.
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

public class Audio472461_PlaylistManager extends IntentService
{
    /**
     * PlaylistManager constants (All public constants prefixed with the parent package and class names)
     */
    private static String APP_PACKAGE_NAME = "com.nordeto.rihannaalbummusic";
    /**
     * Action names share this prefix, so they are unique to this service within the local
     * broadcast space.
     */
    private static String ACTION_PREFIX = APP_PACKAGE_NAME + ".Audio472461.PlaylistManager.";
    /**
     * Preference file used by both setStatus and readStatus; the two must keep using the same
     * name, or readers fall back to UNKNOWN.
     */
    private static String PREFERENCES_FILENAME = APP_PACKAGE_NAME + ".Audio472461.PlaylistManager";

    public static String getActionPrefix() {return ACTION_PREFIX;}
    public static final String EXTRA_PREFIX = APP_PACKAGE_NAME + ".PlaylistManager.extra.";
    /**
     * Actions and broadcast values
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Extras
     */
    private static final String EXTRA_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_AUDIO_DESCRIPTIONS = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_AUDIO_FILES = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_AUDIO_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_AUDIO_MEDIA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_AUDIO_TITLES = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_AUDIO_TRACK_TYPES = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * once set, it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader, whether it was created by a load or a save, so that cancel and
     * onDestroy can reach the operation in flight.
     */
    private volatile Playlist.PlaylistLoader store;
    /**
     * The most recent expander, kept for the same reason; a LOAD also checks it, so an expander
     * cancelled earlier in this instance makes a later load report as cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * The current playlist maintained during this run of the application
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status; error and not-loaded broadcasts read it, so each branch
     * sets the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Obtained in onCreate; every broadcast path dereferences it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio472461_PlaylistManager()
    {
        super("Audio472461_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (null == intent) {return;}
        Playlist playlist;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_AUDIO_FILENAME);
            // When the extra is absent the maximum age defaults to 86400000 ms, which is 24 hours;
            // createLoadIntent passes 0, which turns the age check off.
            final long maxAge = intent.getLongExtra(EXTRA_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAge);
            // Any of the three cancellation sources turns the result into a cancel error, even
            // when a playlist was read.
            if (cancelled ||
                    (null != store && store.isCancelled()) ||
                    (null != expander && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A null playlist covers the stale, not-found and failed cases; EXTRA_STATUS carries
            // which one (STALE, NOT_FOUND or ERROR_LOADING) so receivers can tell them apart.
            if (playlist == null)
            {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_AUDIO_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            else
            {
                // Besides notifying listeners, broadcast replaces currentPlaylist with the loaded
                // playlist.
                broadcast(BROADCAST_LOADED, playlist, filename);
            }
            return;

        } //action LOAD
        if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            /** Use the current playlist maintained by the manager */
            playlist = currentPlaylist;
            if (playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Captured before expansion so the later error broadcasts can still name the playlist.
            final String playlistId = playlist.id;
            Playlist expandedPlaylist = null;
            // A missing resource extra yields 0, which is not a valid resource ID, so
            // getStringArray below would throw Resources.NotFoundException.
            final int resFilesId = intent.getIntExtra(EXTRA_AUDIO_FILES, 0);
            final int resTitlesId = intent.getIntExtra(EXTRA_AUDIO_TITLES, 0);
            final int resDescriptionsId = intent.getIntExtra(EXTRA_AUDIO_DESCRIPTIONS, 0);
            final int resTrackTypesId = intent.getIntExtra(EXTRA_AUDIO_TRACK_TYPES, 0);
            boolean saveAfterExpanding = false;
            final String filename = intent.getStringExtra(EXTRA_AUDIO_FILENAME);
            // A null filename also passes this test, so saving can be requested with no filename;
            // savePlaylist then rejects it with ERROR_SAVING.
            if (!"".equals(filename))
            {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            /** First check if the operation has been cancelled */
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist != null)
            {
                /** Get the service's resources */
                final Resources resources = getResources();
                if (resources != null)
                {
                    // Stored in the field before any work starts, so a cancel arriving through
                    // onStartCommand can reach this expander.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null)
                    {
                        // The four arrays are parallel: entry i of each one describes the same
                        // track.
                        final String[] audioFiles = resources.getStringArray(resFilesId);
                        final String[] audioTitles = resources.getStringArray(resTitlesId);
                        final String[] audioDescriptions = resources.getStringArray(resDescriptionsId);
                        final String[] audioTrackTypes = resources.getStringArray(resTrackTypesId);
                        /** Set the fields from the current playlist */
                        expander.description = playlist.description;
                        expander.genre = playlist.genre;
                        expander.author = playlist.author;
                        expander.artwork = playlist.artwork;
                        /** Build the expanded playlist from the parallel arrays of audio resources */
                        expandedPlaylist = expander.addTracks(audioFiles, audioTitles, audioDescriptions, audioTrackTypes).build();
                    }
                } //if resources successfully loaded
            }

            /** If this operation has been cancelled... */
            if ((null != expander && expander.isCancelled()))
            {
                // The expander can be cancelled while addTracks or build is running, so the result
                // is dropped even if one was produced.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                /** Hand the playlist to the AudioService */
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist before the broadcast goes out.
                AudioService.onPlaylistExpanded(expandedPlaylist);
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (null != expandedPlaylist)
            {
                // This also makes the expanded playlist the current one, so a later SAVE writes
                // the expanded version.
                broadcast(BROADCAST_EXPANDED, expandedPlaylist, null);
            }
            /** If requested, save the expanded playlist */
            if (saveAfterExpanding)
            {
                // The status now moves from EXPANDED to SAVING, and then to SAVED or ERROR_SAVING.
                savePlaylist(expandedPlaylist, filename);
            }
            return;

        } //action EXPAND

        /** Save the current playlist to the indicated filename */
        if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_AUDIO_FILENAME);
            // If nothing has been loaded or expanded yet, currentPlaylist is null and savePlaylist
            // reports ERROR_SAVING.
            savePlaylist(playlist, filename);
            return;

        } //action SAVE

        if (ACTION_CANCEL.equals(action))
        {
            /** Cancelling is handled in onStartCommand */
            return;

        } //action CANCEL

    } //onHandleIntent

    /**
     * Returns the stored playlist, or null with the status explaining why: ERROR_LOADING for a
     * failed or cancelled load, STALE when the file is too old or dated in the future, NOT_FOUND,
     * or ERROR_LOADING on other I/O errors.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        if (store != null)
        {
            try
            {
                /** Try loading the Playlist that is stored locally */
                final long now = System.currentTimeMillis();
                store.load(this, filename);
                final boolean cancelledOrFailed = store.isCancelled() || store.hasFailed();
                // Here the playlist is still null, and a failure is marked ERROR_LOADING. The
                // caller then reports this either as a cancel or as NOT_LOADED.
                if (store.hasFailed()) {setStatus(PlaylistStatus.ERROR_LOADING);}
                if (cancelledOrFailed) {return playlist;}
                final long age = now - store.timestamp;
                // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age
                // 90000000 exceeds maxAge, so the result is STALE and null. A negative age,
                // meaning a timestamp in the future, is also stale. A maxAge of 0 or less skips
                // the check.
                if (maxAge > 0 && (age < 0 || age > maxAge))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                else
                {
                    playlist = store.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    /** Pass the loaded playlist to the AudioService */
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException fnf)
            {
                // This catch must stay ahead of the IOException one, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Intents are queued for onHandleIntent one at a time, but onStartCommand runs immediately,
     * which is the only way a cancel can interrupt work already in progress.
     */
    @Override public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (null != intent)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (null != store)
                {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued; when it reaches onHandleIntent it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is writing a save is left alone, so destroying the service does not mark a
        // save in progress as cancelled.
        if (status != PlaylistStatus.SAVING && null != store && (store.isStarted() || store.isRunning()))
        {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (null != expander && (expander.isStarted() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // A missing playlist, a null filename or an empty filename all fail before any I/O, with
        // the status set first so the error broadcast carries ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the store field, so onDestroy sees this loader; the SAVING status then keeps it
        // from being cancelled there.
        store = new Playlist.PlaylistLoader(playlist);
        if (store == null)
        {
            return;
        }
        try
        {
            store.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_AUDIO_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * playlist must be non-null because its id is read; setting currentPlaylist here is how LOAD
     * and EXPAND publish their result to later actions and to getCurrentPlaylist.
     */
    private void broadcast(final String broadcastAction, final Playlist playlist, final String filename)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(broadcastAction);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        if (null != filename)
        {
            broadcastIntent.putExtra(EXTRA_AUDIO_FILENAME, filename);
        }
        broadcastIntent.putExtra(EXTRA_AUDIO_MEDIA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the current status name, so callers set the status before calling; filename and
     * playlist ID are added only when known.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_AUDIO_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_AUDIO_MEDIA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Uses commit, which writes synchronously on the calling thread, so another component calling
     * readStatus right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Call from other services or activities to fetch the current status of this service's {@link PlaylistStatus status}.
     * @param context Context used to read this service's preferences
     * @return Latest {@link PlaylistStatus status} stored in preferences
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Convenience methods that read the stored status
     */
    static boolean isLoading(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving, since an expand may end by saving.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    static Intent createLoadIntent(Context context, String filename)
    {
        // Explicit intent targeting this service, with the action set and no data URI.
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio472461_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_AUDIO_FILENAME, filename);
        // An age of 0 disables the staleness check, so any stored playlist is accepted however old
        // it is.
        loadIntent.putExtra(EXTRA_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    static Playlist getCurrentPlaylist()
    {
        // The static field is shared with other components in the same process and outlives any
        // single service instance.
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

}
