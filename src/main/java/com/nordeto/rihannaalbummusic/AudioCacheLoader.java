package com.nordeto.rihannaalbummusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

// Service that loads the cache map file FILENAME from the app's files and puts the map into
// AudioCacheService's maps under that name. It broadcasts LOADED, FILE_NOT_FOUND, ERROR or, when
// the service is stopped during the load, CANCELLED, each with FILENAME and MERGE_AND_DELETE as
// they were asked.

public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.nordeto.rihannaalbummusic.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.nordeto.rihannaalbummusic.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.nordeto.rihannaalbummusic.extra.MERGE_AND_DELETE";

    // set when the service is stopped
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }

        Intent msg = new Intent(BROADCAST + result);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, filename);
        msg.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
