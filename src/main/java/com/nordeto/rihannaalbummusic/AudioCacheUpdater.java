package com.nordeto.rihannaalbummusic;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

// Service that marks the item KEY, downloaded to PATH, as downloaded in the cache map file
// AUDIO_CACHE_FILENAME: in the map AudioCacheService keeps under that name, or else in the map
// read from the file, and saves the map to the file. It broadcasts SAVED with KEY, PATH and the
// auto play request, ERROR or, when the service is stopped before the update, CANCELLED, each with
// KEY. It is started with startForegroundService, so it enters the foreground at once.

public class AudioCacheUpdater extends IntentService {

    private static final String BROADCAST = "com.nordeto.rihannaalbummusic.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.nordeto.rihannaalbummusic.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.nordeto.rihannaalbummusic.extra.KEY";
    private static final String EXTRA_PATH = "com.nordeto.rihannaalbummusic.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.nordeto.rihannaalbummusic.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.nordeto.rihannaalbummusic.extra.AUTOPLAY_INTENT";

    // set when the service is stopped
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // the channel is the one AudioCacheService creates
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            if (cancelled) {
                result = "CANCELLED";
            } else {
                map.setCacheFilename(key, new File(path).getName());
                map.setFileFlag(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.save(this, filename);
                result = "SAVED";
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }

        Intent msg = new Intent(BROADCAST + result);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_KEY, key);
        if ("SAVED".equals(result)) {
            msg.putExtra(EXTRA_PATH, path);
            msg.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoPlayIntent != null) {
                msg.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
