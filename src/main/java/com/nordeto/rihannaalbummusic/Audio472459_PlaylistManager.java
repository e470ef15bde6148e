/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome with local broadcasts. LOAD reads a file through a PlaylistLoader
 * and makes the result the shared static current playlist. EXPAND builds a larger playlist from
 * four string-array resources plus the current playlist's metadata, and may then save it. SAVE
 * writes the current playlist to a file. Every status change goes through setStatus, which keeps
 * the status both in a field and in SharedPreferences, so the static query methods can read it
 * without an instance. A CANCEL intent is acted on in onStartCommand, before it is queued.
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

public class Audio472459_PlaylistManager extends IntentService {

    /**
     * Prefix of the preferences file name, the action names and the broadcast names; the extra
     * keys below use a different prefix.
     */
    private static final String BASE_NAME = "com.nordeto.rihannaalbummusic.Audio472459.PlaylistManager";
    /**
     * Holds the same string that createLoadIntent builds from BASE_NAME, so intents made there
     * match this action in onHandleIntent.
     */
    private static String ACTION_LOAD = "com.nordeto.rihannaalbummusic.Audio472459.PlaylistManager.action.LOAD";
    private static String ACTION_EXPAND = "com.nordeto.rihannaalbummusic.Audio472459.PlaylistManager.action.EXPAND";
    private static String ACTION_SAVE = "com.nordeto.rihannaalbummusic.Audio472459.PlaylistManager.action.SAVE";
    private static String ACTION_CANCEL = "com.nordeto.rihannaalbummusic.Audio472459.PlaylistManager.action.CANCEL";
    private static String BROADCAST_PLAYLIST_LOADED = "com.nordeto.rihannaalbummusic.Audio472459.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static String BROADCAST_PLAYLIST_NOT_LOADED = "com.nordeto.rihannaalbummusic.Audio472459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static String BROADCAST_PLAYLIST_EXPANDED = "com.nordeto.rihannaalbummusic.Audio472459.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static String BROADCAST_PLAYLIST_SAVED = "com.nordeto.rihannaalbummusic.Audio472459.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static String BROADCAST_ERROR = "com.nordeto.rihannaalbummusic.Audio472459.PlaylistManager.broadcast.ERROR";
    private static String EXTRA_FILENAME = "com.nordeto.rihannaalbummusic.PlaylistManager.extra.FILENAME";
    private static String EXTRA_MAX_AGE_MILLISECS = "com.nordeto.rihannaalbummusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Static, so the playlist outlives a single service instance. LOAD and EXPAND replace it on
     * success, EXPAND and SAVE read it, and other classes reach it through the static accessors.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
     * and expander that the worker thread creates in onHandleIntent.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND branches;
     * nothing here resets it.
     */
    private volatile boolean cancelled;
    /**
     * Mirror of the value persisted by setStatus; broadcastError and the not-loaded broadcast send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio472459_PlaylistManager() {
        super("Audio472459_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a maximum age of 0, which makes loadPlaylist accept a playlist of
     * any age; an intent without this extra falls back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent obj = new Intent(BASE_NAME + ".action.LOAD", null, context, Audio472459_PlaylistManager.class);
        obj.putExtra(EXTRA_FILENAME, filename);
        obj.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return obj;
    }

    /**
     * Returns the parsed playlist, or null after setting a status that says why: ERROR_LOADING
     * when the loader fails or an IOException occurs, NOT_FOUND for a missing file, STALE for a
     * timestamp outside the age limit. A cancelled load returns null without changing the status
     * and leaves the report to onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The clock is read before loading, so the time spent reading the file does not
                // count toward the age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }
                // a non-positive maximum age accepts a playlist of any age
                long age = currentTimeMillis - loader.timestamp;
                // Example: with maxAgeMillis 86400000 and a timestamp two days old, age is
                // 172800000, which exceeds the limit, so the playlist is STALE. A timestamp in the
                // future gives a negative age and is also STALE.
                if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)){
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                Playlist parsePlaylist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent stores the playlist as current and
                // broadcasts it.
                AudioService.onPlaylistLoaded(parsePlaylist);
                return parsePlaylist;
            }catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the persisted status, so callers without the service instance can see it. setStatus
     * writes enum names, which valueOf maps back. Returns UNKNOWN when nothing has been stored
     * yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(BASE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ name, so a receiver can filter by it; the
     * extra keys do not start with it.
     */
    public static String getActionPrefix() {
        return BASE_NAME + ".";
    }

    /**
     * Lets other classes supply the playlist that a later EXPAND or SAVE intent works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader that wraps it, then broadcasts PLAYLIST_SAVED
     * with the file name. A null playlist, a null or empty name, or an IOException instead ends in
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While the status is SAVING, onDestroy does not cancel this loader during the write.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent obj = new Intent();
                obj.setAction(BROADCAST_PLAYLIST_SAVED);
                obj.addCategory(Intent.CATEGORY_DEFAULT);
                obj.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(obj);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Stores the status in the volatile field and in SharedPreferences. commit writes
     * synchronously, so a following static getStatus call sees the new value. Callers set the
     * status before broadcastError because the broadcast carries it.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences prefs = getSharedPreferences(BASE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends the current status name plus whichever of file name and playlist id is non-null, so
     * receivers can tell which operation failed and on what.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent obj = new Intent();
        obj.setAction(BROADCAST_ERROR);
        obj.addCategory(Intent.CATEGORY_DEFAULT);
        obj.putExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            obj.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            obj.putExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(obj);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other status checks here, this reads the persisted status rather than asking a
     * running instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public void onCreate() {
        super.onCreate();
        // Created here because onHandleIntent and its helpers broadcast through it from the worker
        // thread.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // A running load is cancelled on destroy, but not while saving, so a write that has
        // started is not interrupted.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isStarted() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isStarted() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, and dispatches on the action
     * string; a null intent and unknown actions are ignored.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Resources resources;
            String fileName;
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                // A missing or empty file name ends in ERROR_LOADING before any file is touched.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist loadPlaylist = loadPlaylist(fileName, maxAgeMillis);
                    // A cancel seen after loading wins over the result, so a playlist read just
                    // before the cancel is dropped. Otherwise a null result means loadPlaylist set
                    // STALE, NOT_FOUND or ERROR_LOADING, which the not-loaded broadcast passes on.
                    if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (loadPlaylist != null) {
                        if (loadPlaylist != null) {
                            Intent obj = new Intent();
                            obj.setAction(BROADCAST_PLAYLIST_LOADED);
                            obj.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared current playlist before the
                            // broadcast goes out, so listeners can fetch it through
                            // getCurrentPlaylist.
                            currentPlaylist = loadPlaylist;
                            obj.putExtra(EXTRA_FILENAME, fileName);
                            obj.putExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.PLAYLIST_ID", loadPlaylist.id);
                            this.broadcastManager.sendBroadcast(obj);
                            return;
                        }
                        return;
                    } else {
                        Intent obj = new Intent();
                        obj.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        obj.addCategory(Intent.CATEGORY_DEFAULT);
                        obj.putExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.STATUS", this.status.name());
                        obj.putExtra(EXTRA_FILENAME, fileName);
                        this.broadcastManager.sendBroadcast(obj);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the shared current playlist; without one it ends at once in
                // ERROR_EXPANDING with no playlist id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    String playlistId = playlist.id;
                    int filesId = intent.getIntExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descrId = intent.getIntExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesId = intent.getIntExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    boolean save = false;
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the SAVE_AFTER_EXPANDING flag and a name that
                    // is not empty; a null name passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        if (intent.getBooleanExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                            save = true;
                        }
                    }

                    // A cancel that arrived before expansion starts stops here with
                    // CANCELLED_EXPANDING.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null && (resources = getResources()) != null) {
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.expander != null) {

                            // The four arrays are read from resources and passed to addTracks in
                            // this order.
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descrId);
                            String[] types = resources.getStringArray(typesId);

                            // The expanded playlist keeps the id, title, description, genre,
                            // author and artwork of the current one; only the tracks come from the
                            // resources.
                            this.expander.description = playlist.description;
                            this.expander.genre = playlist.genre;
                            this.expander.author = playlist.author;
                            this.expander.artwork = playlist.artwork;
                            expandedPlaylist = this.expander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                    // A cancelled expander discards any built playlist and reports
                    // CANCELLED_EXPANDING; otherwise a null result means ERROR_EXPANDING.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent obj = new Intent();
                                obj.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                obj.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the current one, so a later SAVE
                                // intent writes it.
                                currentPlaylist = expandedPlaylist;
                                obj.putExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                this.broadcastManager.sendBroadcast(obj);
                            }
                            // The save runs after the EXPANDED broadcast, so listeners hear of the
                            // expansion before PLAYLIST_SAVED or an error.
                            if (save) {
                                savePlaylist(expandedPlaylist, fileName);
                                return;
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its input is valid, or ERROR_SAVING when it
                // is not.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives and before it is queued for onHandleIntent,
     * so CANCEL can stop a load or expansion already in progress. The CANCEL intent is still
     * handed to super and later reaches onHandleIntent, where it does nothing.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }
        if (action != null && ACTION_CANCEL.equals(action)) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
