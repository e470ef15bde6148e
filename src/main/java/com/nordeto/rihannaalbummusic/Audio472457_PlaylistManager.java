/*
 * Loads, expands and saves one playlist on the IntentService worker thread. Each stage is recorded
 * as a PlaylistStatus, both in a volatile field and in private SharedPreferences, so other
 * components can poll it through readStatus and the is* helpers. onHandleIntent dispatches on the
 * action. Load reads a file through a PlaylistLoader and can reject it by age. Expand builds a new
 * playlist from four string-array resources through a PlaylistExpander. Save writes out the static
 * current playlist. Outcomes go out as local broadcasts whose actions start with PACKAGE_PREFIX,
 * and a successful load or expand replaces the static currentPlaylist. A cancel action is caught
 * in onStartCommand, which flags the running loader or expander and stops the service.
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

/**
 * IntentService handles queued intents one at a time on one worker thread, so load, expand and
 * save never overlap, but onStartCommand and onDestroy run on the main thread and touch the same
 * cancelled, status, loader and expander fields, which is why those are volatile.
 */
public class Audio472457_PlaylistManager extends IntentService {
    /**
     * The four action strings are compared with equals in onHandleIntent and onStartCommand, and
     * an intent with any other action does nothing.
     */
    private static final String ACTION_LOAD_BASE =
            "com.nordeto.rihannaalbummusic.Audio472457.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_BASE =
            "com.nordeto.rihannaalbummusic.Audio472457.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_BASE =
            "com.nordeto.rihannaalbummusic.Audio472457.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_BASE =
            "com.nordeto.rihannaalbummusic.Audio472457.PlaylistManager.action.CANCEL";
    // Default maximum age (in milliseconds) of a playlist file cached on the device.
    // 86400000 milliseconds = 1 day
    private static final long MAX_PLAYLIST_AGE = 86400000L;
    /**
     * Broadcast actions are this prefix plus a suffix, for example PACKAGE_PREFIX +
     * "broadcast.ERROR", so receivers must register for the full concatenated string.
     */
    private static final String PACKAGE_PREFIX = "com.nordeto.rihannaalbummusic.Audio472457.PlaylistManager.";
    /**
     * Name of the preferences file holding a single key, STATUS, whose value is a PlaylistStatus
     * constant name; setStatus writes it and readStatus reads it.
     */
    private static final String SHARED_PREFS_KEY = "com.nordeto.rihannaalbummusic.Audio472457.PlaylistManager";
    /**
     * Static, so it outlives any one service instance; set by a successful load or expand and by
     * setCurrentPlaylist, and read by the expand and save actions.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only in onStartCommand and never reset within an instance, so after a cancel every later
     * load or expand handled by the same instance reports cancellation; the save action does not
     * check it.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast send
     * its name, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Playlist Loader
    private volatile Playlist.PlaylistLoader playlistLoader;
    // Playlist Expander
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * The name passed to IntentService is used for its worker thread.
     */
    public Audio472457_PlaylistManager() {
        super("Audio472457_PlaylistManager");
    }

    /**
     * The max age extra is 0, so a load started with this intent skips the age check; an intent
     * without that extra falls back to MAX_PLAYLIST_AGE in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD_BASE, null, context,
                Audio472457_PlaylistManager.class);
        intent.putExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.FILENAME",
                playlistFilename);
        intent.putExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    // maxMillisecs == 0 means do not test the age of the playlist file, load it irrespective of age
    private Playlist loadPlaylist(String filename, long maxMillisecs) {
        // Stays null on every path except a successful read, including both exception paths.
        Playlist playlist = null;
        // A new loader per call, kept in the field so onStartCommand or onDestroy can mark it
        // CANCELLED while load() is still running.
        playlistLoader = new Playlist.PlaylistLoader();
        try {
            // The age is measured from this moment, taken before load(), so time spent opening the
            // file is not counted.
            long nowMillisecs = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // A failure is marked ERROR_LOADING. onHandleIntent then reports either cancellation
            // or a NOT_LOADED broadcast carrying that status.
            if (playlistLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            // On cancellation the status is left at LOADING here; onHandleIntent then sees
            // isCancelled() and sets CANCELLED_LOADING.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                return null;
            }
            long playlistLastModified = playlistLoader.timestamp;
            // Example: now 1,000,000,000 and timestamp 913,600,000 give an age of 86,400,000,
            // exactly one day, which still passes. A negative age means a modification time in the
            // future and counts as stale.
            long playlistAge = nowMillisecs - playlistLastModified;
            // With maxMillisecs 0, as createLoadIntent sends, the age test is skipped entirely.
            if (maxMillisecs > 0L) {
                if ((playlistAge < 0L) || (playlistAge > maxMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            // The playlist is read only after the failure, cancellation and age checks pass, and
            // AudioService is notified before onHandleIntent stores it in currentPlaylist and
            // broadcasts PLAYLIST_LOADED.
            playlist = playlistLoader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_KEY,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Lets other code seed the playlist that the expand and save actions operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an ERROR
     * broadcast, which carries the filename only when it is non-null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the field here lets onDestroy see SAVING and leave this loader alone, though
        // onStartCommand still marks it CANCELLED on a cancel action.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so the stored status already matches by the time the caller
     * sends its broadcast and a receiver calls readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Store current status in SharedPreferences
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * STATUS is always sent, taken from the field, while FILENAME and PLAYLIST_ID are added only
     * when non-null; every caller sets the status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PACKAGE_PREFIX + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the stored status, not the field, so any component with a ContextWrapper can
     * query them; note isLoading and isSaving both answer true while EXPANDING.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||  status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||  status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this manager, so it must exist before onHandleIntent runs,
        // which onCreate guarantees.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked CANCELLED only when the status is not SAVING, whereas a started or
        // running expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            // Don't cancel the playlist loader while the playlist is being saved
            if (playlistLoader != null) {
                if (playlistLoader.isStarted() || playlistLoader.isRunning()) {
                    playlistLoader.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isStarted() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored without changing the status.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_BASE.equals(action)) {
                // LOADING is stored before the filename is checked, so a poller sees LOADING
                // briefly even for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.FILENAME");
                long maxPlaylistAge = intent.getLongExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.MAX_AGE_MILLISECS", MAX_PLAYLIST_AGE);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxPlaylistAge);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading before the cancel is still reported as CANCELLED_LOADING through the
                    // ERROR broadcast, not PLAYLIST_LOADED.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast PLAYLIST_LOADED event
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only here on the load path, so a failed or
                            // stale load keeps the previous playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Broadcast PLAYLIST_NOT_LOADED event
                        Intent broadcastIntent = new Intent();
                        // The STATUS extra tells the reason: STALE, NOT_FOUND or ERROR_LOADING as
                        // set in loadPlaylist.
                        broadcastIntent.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND_BASE.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist; with none, ERROR_EXPANDING is
                // broadcast with only the STATUS extra.
                final Playlist playlist = Audio472457_PlaylistManager.currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // All four ids must name string-array resources; a missing extra leaves 0, which
                // getStringArray rejects with Resources.NotFoundException.
                int filesResId = intent.getIntExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveFilename =
                        intent.getStringExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.FILENAME");
                // Example: a null filename with the flag true gives true, and savePlaylist then
                // reports ERROR_SAVING; an empty filename gives false, so no save is tried.
                boolean savePlaylist = !"".equals(saveFilename) && intent.getBooleanExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist = null;
                // A cancel received earlier in this instance stops the expansion before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The description, artwork, author and genre are copied from the source
                            // playlist onto the expander before addTracks().
                            playlistExpander.description = playlist.description;
                            playlistExpander.artwork = playlist.artwork;
                            playlistExpander.author = playlist.author;
                            playlistExpander.genre = playlist.genre;
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Expander cancellation wins over a built playlist, so a result finished just
                // before the cancel is discarded and reported as CANCELLED_EXPANDING.
                if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before currentPlaylist is replaced and
                    // PLAYLIST_EXPANDED is broadcast.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        // Broadcast PLAYLIST_EXPANDED event
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so the stored status then moves
                    // on to SAVING and then to SAVED or ERROR_SAVING.
                    if (savePlaylist) {
                        savePlaylist(expandedPlaylist, saveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE_BASE.equals(action)) {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = Audio472457_PlaylistManager.currentPlaylist;
                final String saveFilename =
                        intent.getStringExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, saveFilename);
            } else if (ACTION_CANCEL_BASE.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while a load or expand is still busy on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_BASE.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Immediately stop processing intent messages
                stopSelf();
            }
        }
        // super queues the intent for onHandleIntent, including the cancel intent, which
        // onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
