package com.nordeto.rihannaalbummusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Service that keeps the audio cache map, downloads files into the cache folder,
// saves and loads the cache map and reports every change through local broadcasts.
// It shows the audio download notification while downloads are running.

public class AudioCacheService extends Service implements AudioCacheApi {

    // declare class constants
    private static final String ACTION_START_SERVICE = "com.nordeto.rihannaalbummusic.AudioCache.action.START";
    /**
     * onStartCommand compares the intent action with these strings.
     */
    private static final String ACTION_LOAD_CACHE = "com.nordeto.rihannaalbummusic.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SAVE_CACHE = "com.nordeto.rihannaalbummusic.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_SET_ITEM = "com.nordeto.rihannaalbummusic.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.nordeto.rihannaalbummusic.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.nordeto.rihannaalbummusic.AudioCache.action.DELETE";
    private static final String EXTRA_FILENAME = "com.nordeto.rihannaalbummusic.extra.FILENAME";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.nordeto.rihannaalbummusic.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_MERGE_AND_DELETE = "com.nordeto.rihannaalbummusic.extra.MERGE_AND_DELETE";

    // cache maps shared by file name
    private static Map<String,AudioCacheMap> cacheMaps = null;

    // declare class attributes
    private AudioCacheApi.StatusListener statusListener;
    private long lastChangeTime;
    private long lastSaveTime;
    private String currentFileName = "";
    private String savingFileName;
    private String loadingFileName;
    private String queuedFileName = "";
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // download state
    private Set<String> pendingDownloads;
    /**
     * This counts downloads started by startDownload. It is clamped at zero whenever it drops.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * A null instance removes the entry, and an empty name is ignored. The map is static, so every
     * instance of the service sees the same maps.
     */
    public static void putCacheMap(String filename, AudioCacheMap instance) {

        // check that the filename is valid
        if ((filename != null) && (filename.length() > 0)) {

            // check that the cache maps have been initialized
            if (cacheMaps == null) {

                // declare the cacheMap
                cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
            }

            // check that the cache maps have been initialized
            if (cacheMaps != null) {

                // check that there is a instance
                if (instance != null) {

                    // put the instance into the map
                    cacheMaps.put(filename, instance);
                }
                else
                {
                    // remove the instance
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    // add the get method
    public static AudioCacheMap getCacheMap(String filename) {

        // check that the filename is valid
        if ((filename != null) && (filename.length() > 0)) {

            // check that the cache maps have been initialized
            if (cacheMaps != null) {

                // return the cache map
                return cacheMaps.get(filename);
            }
        }

        // return null
        return null;
    }

    // listener for deletions of cached files
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {

        // A failed delete is broadcast as an error message that names the target path.
        @Override
        public final void onDeleteResult(String fromUri, String toPath, boolean result)
        {
            // check the result
            if (result)
            {
                broadcastDeleted(fromUri, toPath);
            }
            else
            {
                broadcastErrorMessage(fromUri,getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    // private attributes
    AudioCacheMap cacheMap = new AudioCacheMap(cacheListener);

    // class private helper method, save the instance if the cache has changes
    private void saveIfChanged()
    {
        // check the changes
        if (hasChangedSinceSave())
        {

            startSaver(currentFileName, cacheMap);
        }
    }

    // remember that the file was not found
    private static void markNotFound(final Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            // The marker is stored as "notfound_" plus the file name, and loadAndMerge reads it.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // receives the broadcasts of the file downloader
    public class FileDownloaderReceiver extends BroadcastReceiver {

        // override the onReceive method
        @Override public void onReceive(Context context, Intent intent) {

            // get the intent action
            String action = intent.getAction();

            // check whether the broadcast belongs to the current cache file
            String audioCacheFilename = intent.getStringExtra("com.nordeto.rihannaalbummusic.extra.AUDIO_CACHE_FILENAME");
            // A null or different cache file name never matches. Broadcasts for downloads started
            // under another cache file are then handled only when the current map already reports
            // the item as downloaded.
            boolean isCurrentFile = (audioCacheFilename != null) && audioCacheFilename.equals(currentFileName);

            // downloading started
            if ("com.nordeto.rihannaalbummusic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                // get the from path
                String fromPath = intent.getStringExtra("com.nordeto.rihannaalbummusic.extra.FROM_URI");
                if ((fromPath != null) && (fromPath.length() > 0)) {

                    // only handle the current file or files known to the cache map
                    boolean tracked = isCurrentFile || cacheMap.isDownloaded(fromPath);
                    if (tracked) {

                        // get and declare the to path
                        String toPath = intent.getStringExtra("com.nordeto.rihannaalbummusic.extra.TO_PATH");

                        // mark downloading and remember the pending download
                        cacheMap.setStatus(fromPath, CacheItem.Status.DOWNLOADING);
                        // The set ignores duplicates, so adding a key that startDownload already
                        // added is harmless. activeDownloads is not changed here.
                        addPendingDownload(fromPath);

                        // broadcast the downloading action
                        broadcastDownloading(fromPath, toPath);
                    }
                }
            }

            // Downloaded
            if ("com.nordeto.rihannaalbummusic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                // get the current file path
                String fromPath = intent.getStringExtra("com.nordeto.rihannaalbummusic.extra.FROM_URI");
                if ((fromPath != null) && (fromPath.length() > 0)) {

                    // only handle the current file or files known to the cache map
                    boolean tracked = isCurrentFile || cacheMap.isDownloaded(fromPath);
                    if (tracked) {

                        // get and store the to path
                        String toPath = intent.getStringExtra("com.nordeto.rihannaalbummusic.extra.TO_PATH");

                        // set the flag and the status
                        cacheMap.setFileFlag(fromPath, true);
                        cacheMap.setStatus(fromPath, CacheItem.Status.DOWNLOADED);
                        // The downloader sends back the auto play flag and intent that
                        // startDownload put into its request.
                        boolean autoPlay = intent.getBooleanExtra("com.nordeto.rihannaalbummusic.extra.AUTOPLAY", false);

                        // check for auto play
                        if (autoPlay) {

                            // get the auto play pending intent
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.nordeto.rihannaalbummusic.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {

                                // try to send the pending intent
                                try {

                                    // A cancelled auto play intent is ignored so the bookkeeping
                                    // for the finished download still runs.
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException dummy) {
                                }
                            }
                        }

                        // whether this download was counted as active
                        boolean wasPending = isCurrentFile || isPendingDownload(fromPath);

                        // check and clear the current pending download
                        if (pendingDownloads != null) {

                            // remove from set and check size
                            pendingDownloads.remove(fromPath);
                            // An empty set is replaced by null. isPendingDownload and
                            // addPendingDownload both accept null, so null means no pending
                            // downloads.
                            if (pendingDownloads.isEmpty()) {

                                // nullify the pending downloads
                                pendingDownloads = null;
                            }
                        }

                        // send the broadcast message
                        broadcastDownloaded(fromPath, toPath);

                        // check the pending flag
                        if (wasPending) {

                            // decrement the active downloads
                            activeDownloads--;

                            // check whether no download is left
                            if (activeDownloads <= 0) {

                                // mark zero active downloads and save
                                activeDownloads = 0;
                                // The counter is clamped to zero because a broadcast for the
                                // current file counts as pending even when it was never counted.
                                // Saving and leaving the foreground happen only when the last
                                // download ends.
                                saveIfChanged();

                                // leave the foreground
                                stopForeground(true);
                            }
                        }
                    }

                    // the download belongs to another cache file
                    if (!isCurrentFile) {

                        // get the new to path and file name, check that they are both valid
                        String toPath = intent.getStringExtra("com.nordeto.rihannaalbummusic.extra.TO_PATH");
                        // This runs whether or not the item was handled above. It hands the result
                        // to AudioCacheUpdater so the other cache file records it. All three of
                        // the names must be non-empty.
                        if ((audioCacheFilename != null) && (!audioCacheFilename.isEmpty()) && (fromPath != null) && (!fromPath.isEmpty()) && (toPath != null) && (!toPath.isEmpty())) {

                            // let the updater mark the item as downloaded in that cache file
                            Intent updateIntent = new Intent("com.nordeto.rihannaalbummusic.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            // copy the extras
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }

                            // put the filename, key and path and start the updater
                            updateIntent.putExtra("com.nordeto.rihannaalbummusic.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            // KEY and PATH are the extras that AudioCacheUpdaterReceiver reads
                            // back from the updater's SAVED broadcast.
                            updateIntent.putExtra("com.nordeto.rihannaalbummusic.extra.KEY", fromPath);
                            updateIntent.putExtra("com.nordeto.rihannaalbummusic.extra.PATH", toPath);
                            // On API 26 and up the updater must call startForeground soon after
                            // starting. ContextCompat falls back to startService on older
                            // versions.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.nordeto.rihannaalbummusic.FileDownloader.broadcast.PROGRESS".equals(action)) {

                // get the from path
                String fromPath = intent.getStringExtra("com.nordeto.rihannaalbummusic.extra.FROM_URI");
                if ((fromPath != null) && (fromPath.length() > 0)) {

                    // only handle the current file or files known to the cache map
                    if (isCurrentFile || cacheMap.isDownloaded(fromPath)) {

                        // get the progress bytes and total bytes
                        long numBytes = intent.getLongExtra("com.nordeto.rihannaalbummusic.extra.PROGRESS_BYTES", 0L);
                        // Both values default to 0. They are cast to int below, so sizes above
                        // 2,147,483,647 bytes do not fit. For example, a 3,000,000,000 byte total
                        // becomes -1,294,967,296.
                        long numTotal = intent.getLongExtra("com.nordeto.rihannaalbummusic.extra.TOTAL_BYTES", 0L);

                        // capture the file name from path
                        String toPath = intent.getStringExtra("com.nordeto.rihannaalbummusic.extra.TO_PATH");
                        String toFile = "";
                        if (toPath != null) {

                            // cut off the folders
                            int slashIdx = toPath.lastIndexOf('/');
                            // The backslash is searched for only when there is no forward slash.
                            // For example, "/cache/a.mp3" gives "a.mp3".
                            if (slashIdx < 0) {
                                slashIdx = toPath.lastIndexOf('\\');
                            }
                            if (slashIdx >= 0) {
                                toFile = toPath.substring(slashIdx + 1);
                            } else {
                                // A path with no separator is shown whole.
                                toFile = toPath;
                            }
                        }

                        // update the notification
                        Notification notification = getNotificationBuilder()
                                .setContentText(toFile)
                                .setProgress((int) numTotal, (int) numBytes, false)
                                .build();
                        // This uses the same id as startForeground in startDownload, so the
                        // foreground notification is updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.nordeto.rihannaalbummusic.FileDownloader.broadcast.CANCELLED".equals(action)) {

                // get the path
                String fromPath = intent.getStringExtra("com.nordeto.rihannaalbummusic.extra.FROM_URI");
                if ((fromPath != null) && (fromPath.length() > 0)) {

                    // only handle the current file, known files or pending downloads
                    if (isCurrentFile || cacheMap.isDownloaded(fromPath) || isPendingDownload(fromPath)) {

                        // mark cancelled
                        cacheMap.setStatus(fromPath, CacheItem.Status.CANCELLED);
                        // This is read before the key is removed from the set below, otherwise it
                        // would always be false.
                        boolean wasPending = isCurrentFile || isPendingDownload(fromPath);

                        // check the flag and decrement the active downloads
                        if (wasPending) {

                            // clear the current pending download
                            if (pendingDownloads != null) {

                                // remove the from the set and check that its empty
                                pendingDownloads.remove(fromPath);
                                if (pendingDownloads.isEmpty()) {

                                    // nullify the pending downloads
                                    pendingDownloads = null;
                                }
                            }

                            // decrement the active downloads and check the total active downloads
                            activeDownloads--;
                            if (activeDownloads <= 0) {

                                // reset the active downloads
                                activeDownloads = 0;
                                saveIfChanged();

                                // leave the foreground
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.nordeto.rihannaalbummusic.FileDownloader.broadcast.ERROR".equals(action)) {

                // get the from path
                String fromPath = intent.getStringExtra("com.nordeto.rihannaalbummusic.extra.FROM_URI");
                if ((fromPath != null) && (fromPath.length() > 0)) {

                    // only handle the current file, known files or pending downloads
                    if (isCurrentFile || cacheMap.isDownloaded(fromPath) || isPendingDownload(fromPath)) {

                        // mark the error
                        cacheMap.setStatus(fromPath, CacheItem.Status.ERROR);

                        // get and declare the error message
                        String errorMsg = intent.getStringExtra("com.nordeto.rihannaalbummusic.extra.ERROR_MESSAGE");
                        // A non-empty message is sent in the ERROR_MESSAGE extra with the URI in
                        // FILE. Without one, broadcastError sends an empty FILE.
                        if ((errorMsg != null) && (errorMsg.length() > 0)) {

                            // broadcast the error locally
                            Intent msg = new Intent();
                            msg.setAction("com.nordeto.rihannaalbummusic.AudioCache.broadcast.ERROR");
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            msg.putExtra("com.nordeto.rihannaalbummusic.extra.ERROR_MESSAGE", errorMsg);
                            msg.putExtra("com.nordeto.rihannaalbummusic.extra.FILE", fromPath);
                            broadcastManager.sendBroadcast(msg);
                        } else {

                            // send the error message
                            broadcastError();
                        }

                        // whether this download was counted as active
                        boolean wasPending = isCurrentFile || isPendingDownload(fromPath);

                        // check and flag the pending downloads and set the active count
                        if (wasPending) {

                            // clear the pending download
                            if (pendingDownloads != null) {

                                // remove the from the pending downloads and check it its empty
                                pendingDownloads.remove(fromPath);
                                if (pendingDownloads.isEmpty()) {

                                    // nullify the pending download
                                    pendingDownloads = null;
                                }
                            }

                            // decrement and check the active downloads
                            activeDownloads--;
                            if (activeDownloads <= 0) {

                                // reset the active downloads, save and leave the foreground
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // receives the broadcasts of the cache loader
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        // override the onReceive method
        @Override public void onReceive(Context context, Intent intent) {

            // get the action
            String action = intent.getAction();
            // LOADED has two modes. With merge and delete set, another cache file is folded into
            // the current map. Without it, only the load of the current file is applied.
            if ("com.nordeto.rihannaalbummusic.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                // get the filename, check the validity of the filename
                String loadedFilename = intent.getStringExtra(EXTRA_FILENAME);
                if ((loadedFilename != null) && (loadedFilename.length() > 0)) {

                    // if merge and delete
                    boolean wantMergeDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (wantMergeDelete) {

                        // merge the loaded cache into the current one
                        boolean didMerge = false;
                        if (loadedFilename.length() > 0) {

                            // check the current files
                            if (!loadedFilename.equals(currentFileName)) {

                                // get the old instance
                                AudioCacheMap oldCacheMap = getCacheMap(loadedFilename);
                                // The map of the loaded file is looked up under its own name in
                                // the static cacheMaps. Without an entry there, nothing is merged
                                // and nothing is broadcast.
                                if (oldCacheMap != null) {

                                    // set the listeners, join the instance and replace
                                    if (oldCacheMap != null) {

                                        // assign the listeners
                                        oldCacheMap.deleteListener = cacheListener;
                                        // The adopted map becomes the live map, so its deletes and
                                        // status changes must reach this service.
                                        oldCacheMap.statusListener = cacheStatusListener;

                                        // check that the old and current cache maps are different
                                        if ((oldCacheMap != cacheMap) && (cacheMap != null)) {

                                            // join the two maps
                                            oldCacheMap.merge(cacheMap);
                                        }

                                        // switch the cache map
                                        cacheMap = oldCacheMap;

                                        // store the merged map under the current file name
                                        putCacheMap(currentFileName, cacheMap);
                                    }

                                    // remove the old file
                                    File oldCacheFile = getFileStreamPath(loadedFilename);
                                    // The old cache file is deleted on a task, and the result is
                                    // not used.
                                    String oldCacheFilepath = oldCacheFile.getAbsolutePath();
                                    if (oldCacheFile.exists()) {

                                        // delete the file
                                        FileDeleteTask deleteFile = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                                            @Override public final void onDeleted(boolean retVal) {

                                                // nothing to do once the file is deleted
                                            }
                                        });

                                        // execute the task
                                        deleteFile.execute(oldCacheFilepath);
                                    }

                                    // mark the merged file as not found
                                    markNotFound(AudioCacheService.this, loadedFilename);

                                    // drop the old map
                                    if ((loadedFilename != null) && (loadedFilename.length() > 0) && (cacheMaps != null)) {
                                        // The old map is dropped from the static maps, so
                                        // getCacheMap returns null for that name from now on.
                                        cacheMaps.remove(loadedFilename);
                                    }
                                    didMerge = true;
                                }
                            }
                        }

                        // after a merge update the timestamp and broadcast
                        if (didMerge) {

                            // mark the change and broadcast
                            lastChangeTime = System.currentTimeMillis();
                            // Updating the change time makes hasChangedSinceSave true, so the next
                            // saveIfChanged writes the merged map.
                            broadcastLoaded(loadedFilename);
                        }
                    } else if (loadedFilename.equals(currentFileName)) {

                        // switch to the cache file
                        setCurrentFile(loadedFilename, true);

                        // if the queued name was loaded, clear it
                        if (loadedFilename.equals(queuedFileName)) {

                            // clear it
                            queuedFileName = "";
                        }


                        // update the time stamp and broadcast the outcome
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(loadedFilename);
                        // The loading name is cleared only after setCurrentFile. If that call
                        // finds no map and calls startLoader, the still-matching loadingFileName
                        // makes startLoader skip, so no second load of the same file starts.
                        loadingFileName = "";
                    }
                }
            } else if ("com.nordeto.rihannaalbummusic.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                // look for the filename, check for the loading file name validity
                String loadedFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load this service is waiting for is reported. Other loads are ignored.
                if ((loadedFilename != null) && (loadedFilename.equals(loadingFileName))) {

                    // broadcast the outcome and clear the filename
                    broadcastCancelled(loadedFilename);
                    loadingFileName = "";
                }
            } else if ("com.nordeto.rihannaalbummusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                // look for the filename
                String loadedFilename = intent.getStringExtra(EXTRA_FILENAME);

                // check for the merge and delete
                boolean wantMergeDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // In merge mode a missing file is only marked so loadAndMerge stops asking for it.
                // No error is broadcast.
                if (wantMergeDelete) {

                    // update the not found marker
                    markNotFound(AudioCacheService.this, loadedFilename);
                } else {

                    // check for the loading filename
                    if ((loadedFilename != null) && loadedFilename.equals(loadingFileName)) {

                        // broadcast the error, clear the loading file name
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.nordeto.rihannaalbummusic.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                // look for the filename, check for the filename validity
                String loadedFilename = intent.getStringExtra(EXTRA_FILENAME);
                boolean wantMergeDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors from merge-mode loads are ignored.
                if (!wantMergeDelete) {

                    // check the loading filename
                    if ((loadedFilename != null) && loadedFilename.equals(loadingFileName)) {

                        // broadcast for the error and clear the filename
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    // receives the broadcasts of the cache saver
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        // override the onReceive method
        @Override public void onReceive(Context context, Intent intent) {

            // capture the action
            String action = intent.getAction();

            // check for the save broadcast
            if ("com.nordeto.rihannaalbummusic.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                // look for the filename, check the validity
                String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the outcome of the save this service started is handled.
                if ((savedFilename != null) && savedFilename.equals(savingFileName)) {

                    // update the last save time and broadcast the outcome
                    lastSaveTime = System.currentTimeMillis();
                    Intent msg = new Intent();
                    msg.setAction("com.nordeto.rihannaalbummusic.AudioCache.broadcast.SAVED");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra(EXTRA_FILENAME, savedFilename);
                    broadcastManager.sendBroadcast(msg);

                    // clear the flag
                    savingFileName = "";

                    // check for a pending loader and start the loader
                    if (queuedFileName != null) {

                        // looks for the length
                        if (queuedFileName.length() > 0) {

                            // start the loader and clear the queued name
                            startLoader(queuedFileName);
                            queuedFileName = "";
                        }
                    }
                }
            } else if ("com.nordeto.rihannaalbummusic.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                // get the filename
                String savedFilename = intent.getStringExtra(EXTRA_FILENAME);

                // check for the matching filename
                if ((savedFilename != null) && savedFilename.equals(savingFileName)) {

                    // broadcast the outcome
                    broadcastCancelled(savedFilename);

                    // clear the saving file name
                    savingFileName = "";

                    // check for a pending loader
                    if (queuedFileName != null) {

                        // look for the length
                        if (queuedFileName.length() > 0) {

                            // start the loader and clear the queued name
                            startLoader(queuedFileName);
                            queuedFileName = "";
                        }
                    }
                }
            } else if ("com.nordeto.rihannaalbummusic.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                // look for the filename
                String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
                if ((savedFilename != null) && savedFilename.equals(savingFileName)) {

                    // broadcast for the error
                    broadcastError();

                    // clear the saving file name
                    savingFileName = "";

                    // check for a pending loader
                    if (queuedFileName != null) {

                        // look for the length of the filename
                        if (queuedFileName.length() > 0) {

                            // start the loader and clear the queued name
                            startLoader(queuedFileName);
                            queuedFileName = "";
                        }
                    }
                }
            }
        }
    }

    // receives the broadcasts of the cache updater
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        // override the on receiver method
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // These broadcasts report downloads handed to the updater for another cache file.
            if ("com.nordeto.rihannaalbummusic.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String itemKey = intent.getStringExtra("com.nordeto.rihannaalbummusic.extra.KEY");
                if ((itemKey != null) && (itemKey.length() > 0)) {
                    String toPath = intent.getStringExtra("com.nordeto.rihannaalbummusic.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.nordeto.rihannaalbummusic.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.nordeto.rihannaalbummusic.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException dummy) {
                            }
                        }
                    }
                    // Only the pending set decides here. The current-file test used by the
                    // downloader receiver does not apply.
                    boolean wasPending = isPendingDownload(itemKey);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(itemKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(itemKey, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Downloads that were not pending are still reported as downloaded.
                        broadcastDownloaded(itemKey, toPath);
                    }
                }
            } else if ("com.nordeto.rihannaalbummusic.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String itemKey = intent.getStringExtra("com.nordeto.rihannaalbummusic.extra.KEY");
                if ((itemKey != null) && (itemKey.length() > 0)) {
                    boolean wasPending = isPendingDownload(itemKey);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(itemKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.nordeto.rihannaalbummusic.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String itemKey = intent.getStringExtra("com.nordeto.rihannaalbummusic.extra.KEY");
                if ((itemKey != null) && (itemKey.length() > 0)) {
                    boolean wasPending = isPendingDownload(itemKey);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(itemKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // callback for changes in the status of cache items
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {

        @Override
        public final void onStatusChanged(String filename, CacheItem.Status status)
        {
            // Every status change marks the cache as changed, and saveIfChanged depends on that.
            lastChangeTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.nordeto.rihannaalbummusic.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status goes out as its enum name, so receivers can read it back with valueOf.
            statusIntent.putExtra("com.nordeto.rihannaalbummusic.extra.STATUS", status.name());
            statusIntent.putExtra("com.nordeto.rihannaalbummusic.extra.FILE", filename);
            broadcastManager.sendBroadcast(statusIntent);

            // pass the change on to the listener
            if (statusListener != null)
            {
                // The outside listener is called after the local broadcast has been sent.
                statusListener.onStatusChanged(filename, status);
            }
        }
    };

    // override the bind method
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {

        // call this first
        super.onCreate();
        // The broadcast manager must exist before the receivers are registered and before any
        // status change is broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // declare the notification manager
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // on oreo devices (API 26) notifications need a notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the id used in getNotificationBuilder. Low importance
            // keeps the download notification silent.
            NotificationChannel chan = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);


            // register the channel
            notificationManager.createNotificationChannel(chan);
        }

        // put the cache map
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(cacheListener);
        }
        // The status listener is attached here and not at the field, because field initializers
        // run in textual order and cacheStatusListener is declared below cacheMap, so it would
        // still be null there.
        cacheMap.statusListener = cacheStatusListener;

        // register the downloader receiver
        if (downloaderReceiver == null) {

            // declare the intent filter - both message and category
            IntentFilter filter = new IntentFilter("com.nordeto.rihannaalbummusic.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.nordeto.rihannaalbummusic.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.nordeto.rihannaalbummusic.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.nordeto.rihannaalbummusic.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.nordeto.rihannaalbummusic.FileDownloader.broadcast.ERROR");
            // The filter lists CATEGORY_DEFAULT, which the broadcasts sent by this class add.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            // register the receiver with the filter
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // registers the receivers for the saver
        if (saverReceiver == null) {

            // declare the saver filter
            IntentFilter filter = new IntentFilter("com.nordeto.rihannaalbummusic.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.nordeto.rihannaalbummusic.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.nordeto.rihannaalbummusic.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // create the saver receiver
            saverReceiver = new AudioCacheSaverReceiver();

            // register it
            if (saverReceiver != null) {

                // register and reset the saving file name
                broadcastManager.registerReceiver(saverReceiver, filter);
                // The receiver starts with no save in progress.
                savingFileName = "";
            }
        }

        // register the loader
        if (loaderReceiver == null) {

            // declare the loader filter
            IntentFilter filter = new IntentFilter("com.nordeto.rihannaalbummusic.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.nordeto.rihannaalbummusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.nordeto.rihannaalbummusic.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.nordeto.rihannaalbummusic.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // create the loader receiver
            loaderReceiver = new AudioCacheLoaderReceiver();

            // register it
            if (loaderReceiver != null) {

                // register the receiver and reset the loading file name
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // The receiver starts with no load in progress.
                loadingFileName = "";
            }
        }

        // register the updater
        if (updaterReceiver == null) {

            // declare the updater filter
            IntentFilter filter = new IntentFilter("com.nordeto.rihannaalbummusic.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.nordeto.rihannaalbummusic.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.nordeto.rihannaalbummusic.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // create the updater receiver
            updaterReceiver = new AudioCacheUpdaterReceiver();

            // register the receiver
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    // override the onDestroy method
    @Override
    public void onDestroy() {

        // unregister the receivers
        if (downloaderReceiver != null)
        {
            // Receivers are unregistered before cacheMap is set to null, so no broadcast handler
            // runs against a null map after destroy.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // The saving name is cleared before saveIfChanged below, so an unfinished save of the
            // current file cannot make startSaver skip the final save.
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save if the cache has changed
        saveIfChanged();

        // detach the listeners from the cache map
        if (cacheMap != null)
        {
            // The map can stay in the static cacheMaps after this service ends. Its listeners are
            // detached so later changes do not call back into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        // null the cache map
        cacheMap = null;

        // call this last
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // put the start command
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // get the intent action
        String action = intent.getAction();

        // dispatch on the action
        if (action.equals(ACTION_START_SERVICE))
        {
            // starting only keeps the service running
        }
        else if (action.equals(ACTION_SAVE_CACHE))
        {
            // declare the filename
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty name falls back to the current file. If both are empty, startSaver does
            // nothing.
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    filename = currentFileName;
                }
            }
            // Without the flag, the save runs even when nothing has changed.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            boolean save = true;
            if (onlyIfChanged) {
                save = hasChangedSinceSave();
            }

            // if save, save the cache
            if (save)
            {
                // save the cache
                saveCache(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    filename = currentFileName;
                }
            }
            // An empty name, or a name that is already loading, starts no loader.
            startLoader(filename);
        }
        else if (action.equals(ACTION_SET_ITEM))
        {
            // setting an item is not handled here
        }
        else if (action.equals(ACTION_DOWNLOAD)) {

            // get the from path, overwrite, auto play and auto play intent
            String fromPath = intent.getStringExtra("com.nordeto.rihannaalbummusic.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.nordeto.rihannaalbummusic.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.nordeto.rihannaalbummusic.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.nordeto.rihannaalbummusic.extra.AUTOPLAY_INTENT");
            // The overwrite, auto play and intent extras are passed to startDownload unchanged.
            startDownload(fromPath, overwrite, autoPlay, autoPlayIntent);
        }
        else if (action.equals(ACTION_DELETE))
        {
            // get the from path
            String fromPath = intent.getStringExtra("com.nordeto.rihannaalbummusic.extra.FROM_URI");
            // The result of the delete is reported through the DELETED or ERROR broadcast.
            deleteCachedFile(fromPath);
        }

        // declare return code
        return Service.START_NOT_STICKY;
    }

    // task removed handler
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    // override the unbind method
    @Override
    public boolean onUnbind(Intent intent) {

        // Returning true makes the system call onRebind for later binds.
        return true;
    }

    // get the notification builder
    private NotificationCompat.Builder getNotificationBuilder()
    {
        // create the builder on first use
        if (notificationBuilder == null) {

            // instantiate the notification builder
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        // return the notification builder
        return notificationBuilder;
    }

    /**
     * The saver gets the map through the static cacheMaps. The intent carries only the file name.
     * A save of the same name is skipped while it runs, but a different name can start alongside.
     */
    private void startSaver(String filename, AudioCacheMap instance) {

        // check that the filename is valid and the file isn't already being saved
        if ((filename != null) && (filename.length() > 0) && (instance != null) && (!filename.equals(savingFileName))) {

            // initialize saver
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, instance);
            saverIntent.putExtra(EXTRA_FILENAME, filename);
            savingFileName = filename;
            // The saver is started in the foreground, so on API 26 and up it must call
            // startForeground soon after starting.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * The loader starts only when the name is non-empty and is not the file already being loaded.
     */
    final void startLoader(String filename) {
        if (
                (filename != null) &&
                        (filename.length() > 0) &&
                        (!filename.equals(loadingFileName))
                ) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(EXTRA_FILENAME, filename);
            loadingFileName = filename;
            startService(loaderIntent);
            // Starting the queued file directly clears the queue so it is not loaded twice.
            if (filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }
    /**
     * When no map is known for the name, a load starts, and the map in use is kept with the merge
     * flag or else replaced by a new empty one. The kept map is then not merged here, but the
     * LOADED handler merges it into the loaded map later.
     */
    private void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap knownCacheMap = getCacheMap(filename);
        if (knownCacheMap == null) {
            if (!merge || (cacheMap == null)) {
                cacheMap = new AudioCacheMap(cacheListener);
            }
            cacheMap.statusListener = cacheStatusListener;
            putCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            // The reused map may have been made without these listeners, so they are set again.
            knownCacheMap.deleteListener = cacheListener;
            knownCacheMap.statusListener = cacheStatusListener;
            if (merge) {
                if ((cacheMap != null) && (knownCacheMap != cacheMap)) {
                    knownCacheMap.merge(cacheMap);
                }
            }
            cacheMap = knownCacheMap;
        }
        // The current name changes only at the end, after the map has been chosen.
        currentFileName = filename;
    }

    /**
     * Both times start at 0, so a new service reports no change until a status change or load sets
     * lastChangeTime.
     */
    private boolean hasChangedSinceSave()
    {
        // changed after the last save
        return (lastChangeTime > lastSaveTime);
    }

    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    // adds a new file into the pending downloads
    private void addPendingDownload(String itemKey)
    {
        // check the pending downloads
        if (pendingDownloads == null)
        {
            // create the download set
            pendingDownloads = new ArraySet<String>();
        }

        // add the item
        pendingDownloads.add(itemKey);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent msg = new Intent();
        msg.setAction("com.nordeto.rihannaalbummusic.AudioCache.broadcast.DOWNLOADING");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.nordeto.rihannaalbummusic.extra.FROM_URI", fromUri);
        msg.putExtra("com.nordeto.rihannaalbummusic.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(msg);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent msg = new Intent();
        msg.setAction("com.nordeto.rihannaalbummusic.AudioCache.broadcast.DELETED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.nordeto.rihannaalbummusic.extra.FROM_URI", fromUri);
        msg.putExtra("com.nordeto.rihannaalbummusic.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(msg);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent msg = new Intent();
        msg.setAction("com.nordeto.rihannaalbummusic.AudioCache.broadcast.DOWNLOADED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.nordeto.rihannaalbummusic.extra.FROM_URI", fromUri);
        msg.putExtra("com.nordeto.rihannaalbummusic.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(msg);
    }

    final void broadcastLoaded(String filename) {
        Intent msg = new Intent();
        msg.setAction("com.nordeto.rihannaalbummusic.AudioCache.broadcast.LOADED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(msg);
    }

    final void broadcastErrorMessage(String fromUri, String errorMsg) {
        Intent msg = new Intent();
        msg.setAction("com.nordeto.rihannaalbummusic.AudioCache.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.nordeto.rihannaalbummusic.extra.ERROR_MESSAGE", errorMsg);
        msg.putExtra("com.nordeto.rihannaalbummusic.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(msg);
    }

    final void broadcastError() {
        Intent msg = new Intent();
        msg.setAction("com.nordeto.rihannaalbummusic.AudioCache.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.nordeto.rihannaalbummusic.extra.FILE", "");
        broadcastManager.sendBroadcast(msg);
    }

    final void broadcastCancelled(String filename) {
        Intent msg = new Intent();
        msg.setAction("com.nordeto.rihannaalbummusic.AudioCache.broadcast.CANCELLED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * The same name is a no-op. An empty name does nothing.
     */
    @Override
    public void switchCacheFile(String fileName) {
        // get the file length
        if (fileName.length() > 0)
        {
            if (cacheMap != null)
            {
                if (fileName.equals(currentFileName))
                {
                    return;
                }
                // Without a current file, the in-memory map is kept and joined into the target
                // file.
                if ((currentFileName == null) || (currentFileName.length() <= 0))
                {
                    // no current file yet, merge the current map into the new file
                    setCurrentFile(fileName, true);
                    return;
                }

                // store and save the current file before switching
                putCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            }

            // With merge off, the items of the old file are not copied into the new one. If
            // cacheMap is null, the switch happens without a save.
            setCurrentFile(fileName, false);
        }
    }


    // check if it's pending download
    final boolean isPendingDownload(String itemKey)
    {
        // A null key or a null set gives false.
        return (pendingDownloads != null) && (itemKey != null) && pendingDownloads.contains(itemKey);
    }


    // download
    @Override
    public boolean download(String fromPath) {
        // no overwrite, no auto play
        return startDownload(fromPath, false, false, null);
    }

    // download the file
    final public boolean startDownload(String fromPath, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {

        // check for pending downloads
        if (isPendingDownload(fromPath)) {

            // already downloading
            return true;
        }

        if ((cacheMap != null) && (fromPath != null) && (fromPath.length() > 0)) {

            // if the overwrite flag is unset and the cache map has the entry
            if (!overwrite && cacheMap.hasEntry(fromPath)) {

                // get the cache path
                String toPath = cacheMap.getCachePath(fromPath);

                // check for the physical file
                File file = new File(toPath);
                if (file.exists()) {

                    // mark the file as ready and broadcast it
                    cacheMap.setStatus(fromPath, CacheItem.Status.READY);
                    Intent msg = new Intent();
                    msg.setAction("com.nordeto.rihannaalbummusic.AudioCache.broadcast.ALREADY_IN_CACHE");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra("com.nordeto.rihannaalbummusic.extra.FROM_URI", fromPath);
                    msg.putExtra("com.nordeto.rihannaalbummusic.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(msg);

                    // return on success
                    return true;
                }
            }

            // put the file into the queue and create the destination directory cache
            if (ConnectivityUtil.isAvailable()) {

                // mark the item queued and create the cache folder
                cacheMap.setStatus(fromPath, CacheItem.Status.QUEUED);
                File file = new File(cacheMap.getCacheFolder());
                // mkdirs returns false when the folder already exists, so its result is not
                // checked.
                file.mkdirs();

                // get the name and put it into the map
                String name = cacheMap.getCacheFilename(fromPath);
                // The name is written back into the entry before the cache path is read for the
                // downloader.
                cacheMap.setCacheFilename(fromPath, name);

                // start the downloader service
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.nordeto.rihannaalbummusic.extra.FROM_URI", fromPath);
                downloaderIntent.putExtra("com.nordeto.rihannaalbummusic.extra.TO_PATH", cacheMap.getCachePath(fromPath));
                downloaderIntent.putExtra("com.nordeto.rihannaalbummusic.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.nordeto.rihannaalbummusic.extra.AUTOPLAY", autoPlay);
                // The downloader sends this name back, and FileDownloaderReceiver compares it with
                // currentFileName.
                downloaderIntent.putExtra("com.nordeto.rihannaalbummusic.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloaderIntent.putExtra("com.nordeto.rihannaalbummusic.extra.TIMESTAMP", System.currentTimeMillis());

                // if defined put the auto play intent
                if (autoPlayIntent != null) {

                    // put the extra
                    downloaderIntent.putExtra("com.nordeto.rihannaalbummusic.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }

                // complete with intent values
                downloaderIntent.putExtra("com.nordeto.rihannaalbummusic.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                // A download answered with text/html is not accepted.
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.nordeto.rihannaalbummusic.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // declare the notification
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // increment the active downloads; only a download that starts is counted
                activeDownloads++;
                // startForeground uses the same notification id as the progress updates, so they
                // replace this notification.
                startForeground(R.id.audio_download_notification, notification);

                // start the service, mark the pending download & return in success
                startService(downloaderIntent);
                // The key is added after the service is started. The DOWNLOADING broadcast adds it
                // again, which the set ignores.
                addPendingDownload(fromPath);
                return true;
            }
        }

        // return on error
        return false;
    }

    // cancel a queued or running download
    @Override
    final public void cancelDownload(String fromPath) {
        if (cacheMap != null) {
            if ((fromPath != null) && (fromPath.length() > 0)) {
                CacheItem.Status status = cacheMap.getStatus(fromPath);
                // Only queued or running downloads are cancelled. The count and status are updated
                // when the downloader broadcasts CANCELLED.
                if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                    Intent intent = new Intent("com.nordeto.rihannaalbummusic.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.nordeto.rihannaalbummusic.extra.FROM_URI", fromPath);
                    intent.putExtra("com.nordeto.rihannaalbummusic.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.nordeto.rihannaalbummusic.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(intent);
                }
            }
        }
    }

    private void deleteCacheFile(final String fromPath, final String toPath) {
        FileDeleteTask deleteFile = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public final void onDeleted(boolean result) {

                // On success the file flag is cleared and the entry goes back to READY. On failure
                // the entry is left unchanged and an error is broadcast.
                if (result)
                {
                    // reset the item and report the deletion
                    cacheMap.setFileFlag(fromPath, false);
                    cacheMap.setStatus(fromPath, CacheItem.Status.READY);

                    broadcastDeleted(fromPath, toPath);
                    return;
                }

                broadcastErrorMessage(fromPath, getString(R.string.unable_to_delete_file, toPath));
            }
        });

        deleteFile.execute(toPath);
    }

    @Override
    public boolean deleteCachedFile(String fromPath) {

        // The method returns false while offline, with no map, with an empty key, or when the key
        // is not in the map.
        if (
                (cacheMap != null) &&
                        (fromPath != null) &&
                        (fromPath.length() > 0) &&
                        (ConnectivityUtil.isAvailable()) &&
                        (cacheMap.hasEntry(fromPath))) {
            String toPath = cacheMap.getCachePath(fromPath);
            if ((toPath != null) && (toPath.length() > 0)) {
                File file = new File(toPath);
                if (file.exists()) {
                    deleteCacheFile(fromPath, toPath);
                    return true;
                }
                // When the file is already gone, the entry is reset right away and no broadcast is
                // sent.
                cacheMap.setFileFlag(fromPath, false);
                cacheMap.setStatus(fromPath, CacheItem.Status.READY);
            }
            // This returns true even when the entry has no cache path.
            return true;
        }
        return false;
    }

    @Override
    public CacheItem getCacheItem(String fromPath) {
        if (cacheMap != null) {
            return cacheMap.getCacheItem(fromPath);
        }
        // Without a map, the empty item is returned instead of null.
        return CacheItem.empty();
    }

    @Override
    public void setStatus(String fromPath, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromPath, status);
        }
    }

    @Override
    public boolean isDownloaded(String fromPath) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(fromPath);
        }
        return false;
    }

    @Override
    public void setFileFlag(String fromPath, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFileFlag(fromPath, flag);
        }
    }

    @Override
    public void loadAndMerge(String filename)
    {
        int fnamelen = filename.length();
        if (fnamelen > 0) {
            boolean notfound = false;
            if (fnamelen > 0) {
                // look up the not found marker
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);

                // check for the shared preference
                if (prefs != null) {
                    // Files marked as not found are not loaded again.
                    notfound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notfound) {
                // The current file is not merged into itself.
                if (!filename.equals(currentFileName)) {
                    Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                    loaderIntent.putExtra(EXTRA_FILENAME, filename);
                    // This flag sends the loader result to the merge branch of the LOADED handler.
                    loaderIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                    startService(loaderIntent);
                }
            }
        }
    }

    @Override
    public void updateProgress(String fromPath, int ratio) {
        if (cacheMap != null) {
            cacheMap.updateProgress(fromPath, ratio);
        }
    }

    @Override
    public boolean hasEntry(String fromPath) {
        if (cacheMap != null) {
            return cacheMap.hasEntry(fromPath);
        }
        return false;
    }

    @Override
    public String getCachePath(String fromPath) {
        if (cacheMap != null) {
            return cacheMap.getCachePath(fromPath);
        }
        return "";
    }

}
