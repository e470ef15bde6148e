package com.nordeto.rihannaalbummusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

// Service that saves the map that AudioCacheService keeps under FILENAME into the app's file of
// that name. It broadcasts SAVED, ERROR or, when the service is stopped before the save, CANCELLED,
// each with FILENAME. It is started with startForegroundService, so it enters the foreground at
// once.

public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.nordeto.rihannaalbummusic.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.nordeto.rihannaalbummusic.extra.FILENAME";

    // set when the service is stopped
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // the channel is the one AudioCacheService creates
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result;
        if (map == null) {
            result = "ERROR";
        } else if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }

        Intent msg = new Intent(BROADCAST + result);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
