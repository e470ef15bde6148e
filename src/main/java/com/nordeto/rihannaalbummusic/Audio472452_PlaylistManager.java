/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * dispatching on the intent action in onHandleIntent. Each step records its progress through
 * setStatus, which keeps a PlaylistStatus in a volatile field and also in private shared
 * preferences, so the static helpers can report it without a service instance. The playlist from a
 * successful load or expansion is kept in a static field that later EXPAND and SAVE requests read.
 * Results go out as local broadcasts carrying filename, playlist id or status extras. A CANCEL
 * request is acted on in onStartCommand on the main thread, where it flags the current loader or
 * expander.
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

public class Audio472452_PlaylistManager extends IntentService {
    /**
     * Broadcast actions are built from this prefix as well as request actions, so receivers can
     * use getActionPrefix to build matching filters.
     */
    private static String ACTION_PREFIX = "com.nordeto.rihannaalbummusic.Audio472452.PlaylistManager.";
    // extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.nordeto.rihannaalbummusic.PlaylistManager.";
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String STATUS_PREFKEY = "STATUS";
    /**
     * Falls back to UNKNOWN when nothing has been stored yet. The preferences file name must match
     * the one setStatus writes, and the stored string must be a constant name, because valueOf
     * accepts nothing else.
     */
    static PlaylistStatus readStatus (final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.nordeto.rihannaalbummusic.Audio472452.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREFKEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFKEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These checks read the persisted value, so they report the last status any instance recorded,
     * even after the service has stopped.
     */
    static boolean isLoadingOrExpanding (final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding (final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding (final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Static so it outlives the service instance; it is set after a successful load or expansion
     * and read by EXPAND and SAVE requests.
     */
    private static Playlist loadedPlaylist;
    static Playlist getLoadedPlaylist() { return loadedPlaylist; }
    static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

    // status updates are broadcast locally to interested receivers
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because handlers write it on the worker thread while onDestroy reads it on the main
     * thread; broadcastError also reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio472452_PlaylistManager() {
        super(Audio472452_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
     * onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio472452_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
        intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Set only by a CANCEL request and never reset, so once set it affects every later request
     * this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Volatile so that onStartCommand and onDestroy on the main thread see the loader the worker
     * is using.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Returns the playlist, or null after a failure, cancellation or stale file, with the matching
     * status already set; onHandleIntent picks the broadcast from that status. A maxOkAgeMillis of
     * zero or less accepts a file of any age.
     */
    private Playlist loadPlaylist(final String fileName, long maxOkAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus alternativeStatus;
            try {
                // Taken before loading, so the age is measured against the request time, not
                // against the time the load finished.
                final long timestampBeforeLoad = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxOkAgeMillis 86400000 and a loader timestamp 90000000 ms
                    // before the request, the age is over a day and STALE is set; a timestamp in
                    // the future gives a negative age, which also counts as stale.
                    final long loadedPlaylistAge = timestampBeforeLoad - loader.timestamp;
                    if (maxOkAgeMillis > 0 && (loadedPlaylistAge < 0 || loadedPlaylistAge > maxOkAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before onHandleIntent stores it in
                    // loadedPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                // A missing file gets NOT_FOUND rather than ERROR_LOADING, so receivers can tell
                // the two cases apart by the status extra.
                alternativeStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                alternativeStatus = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(alternativeStatus);
        }

        return playlist;
    }

    private volatile Playlist.PlaylistExpander expander;

    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast; only a completed save broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Because it is stored in the loader field, a CANCEL handled in onStartCommand reaches
            // this loader too, while onDestroy leaves it alone as long as status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // broadcast status'
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(broadcastIntent);

                    // done!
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
     * commit writes synchronously, so readStatus elsewhere sees the new value as soon as this
     * returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences("com.nordeto.rihannaalbummusic.Audio472452.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREFKEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is read from the field, so setStatus must run first; the filename and
     * playlist id extras are added only when they are non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every handler depends on this, and it is set before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On teardown, a running loader is marked cancelled unless a save is in progress; a
        // running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isStarted() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD checks the filename, loads, then sends PLAYLIST_LOADED with the id,
            // PLAYLIST_NOT_LOADED with the status, or an error on cancellation.
            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                // defaults to one day
                final long maxOkAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxOkAgeMillis);

                // Cancellation wins over the result, so even a loaded playlist is dropped. An
                // expander left cancelled by an earlier EXPAND request also counts here.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            loadedPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);

                            broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // broadcast status'
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
                        broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                // EXPAND rebuilds the loaded playlist with tracks from four string-array resources
                // whose ids come in the extras. It then stores the result, notifies AudioService,
                // broadcasts it, and saves it if that was requested.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getLoadedPlaylist();

                if (playlist != null) {
                    // Errors refer to the playlist as it was before expansion.
                    final String stalePlaylistId = playlist.id;

                    final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                    // Saving is asked for only when the flag is set and the filename is not empty;
                    // savePlaylist still turns a null filename into ERROR_SAVING.
                    boolean savePlaylistAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] fileList = resources.getStringArray(filesResId);
                                String[] titleList = resources.getStringArray(titlesResId);
                                String[] descriptionList = resources.getStringArray(descriptionsResId);
                                String[] trackTypeList = resources.getStringArray(trackTypesResId);
                                // These fields are not passed to the constructor, so they are
                                // copied here to keep the old playlist's metadata in the rebuilt
                                // one.
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expander.genre = playlist.genre;
                                playlist = expander.addTracks(fileList, titleList, descriptionList, trackTypeList).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // Checked after building, so a cancel during addTracks reports
                    // CANCELLED_EXPANDING with the id from before expansion, even if build
                    // returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, stalePlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        // broadcast status'
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The shared playlist is replaced, so later SAVE and EXPAND requests
                            // use the expanded version.
                            loadedPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs on the same worker thread before the next queued request,
                        // and it moves status from EXPANDED to SAVED or ERROR_SAVING.
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, stalePlaylistId);
                    }
                } else {
                    // There is no loaded playlist, so the error carries neither a filename nor an
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                // Saves whatever playlist loadedPlaylist currently holds.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getLoadedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Acts on the main thread right away, because the worker may still be busy with a running
        // request; stopSelf stops the service, which leads to onDestroy.
        if (intent != null && (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // super queues every intent, CANCEL included, and onHandleIntent then ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
