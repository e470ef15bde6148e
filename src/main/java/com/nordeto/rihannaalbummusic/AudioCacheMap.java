package com.nordeto.rihannaalbummusic;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Map of the audio cache: its items by the URI they are downloaded from. AudioCacheService keeps
// it in memory; the cache loader, saver and updater store it in the app's files as one JSON
// object, each key holding the item's file name, status and file flag.

public class AudioCacheMap {

    // listener for deletions of cached files
    public interface DeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean result);
    }

    // the map that stands for no map
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // listeners, set again by the service that adopts the map
    public DeleteListener deleteListener;
    public AudioCacheApi.StatusListener statusListener;

    // the items by URI
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    // Android points java.io.tmpdir at the app's cache folder before any of its components is
    // created, so the folder needs no Context.
    public String getCacheFolder() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    // The item's name, or one made from the URI: its hash keeps the names of different URIs
    // apart, and its last segment keeps the name readable in the notification.
    public String getCacheFilename(String fromPath) {
        CacheItem item = find(fromPath);
        if ((item != null) && (item.filename.length() > 0)) {
            return item.filename;
        }
        String segment = Uri.parse(fromPath).getLastPathSegment();
        if (segment == null) {
            segment = "";
        }
        return Integer.toHexString(fromPath.hashCode()) + "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public void setCacheFilename(String fromPath, String name) {
        item(fromPath).filename = name;
    }

    // the path of the item's file in the cache folder, empty when the item has no file name
    public String getCachePath(String fromPath) {
        CacheItem item = find(fromPath);
        if ((item == null) || (item.filename.length() == 0)) {
            return "";
        }
        return new File(getCacheFolder(), item.filename).getPath();
    }

    public boolean hasEntry(String fromPath) {
        return find(fromPath) != null;
    }

    public boolean isDownloaded(String fromPath) {
        CacheItem item = find(fromPath);
        return (item != null) && item.downloaded;
    }

    // the item, or an empty one when the URI has no entry
    public CacheItem getCacheItem(String fromPath) {
        CacheItem item = find(fromPath);
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String fromPath) {
        return getCacheItem(fromPath).status;
    }

    // sets the status and reports it to the status listener
    public void setStatus(String fromPath, CacheItem.Status status) {
        item(fromPath).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(fromPath, status);
        }
    }

    public void setFileFlag(String fromPath, boolean flag) {
        item(fromPath).downloaded = flag;
    }

    public void updateProgress(String fromPath, int ratio) {
        item(fromPath).progress = ratio;
    }

    // Joins the items of another map into this one. For a URI in both, the other map's item
    // wins unless only this map's item has its file.
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem item = items.get(entry.getKey());
            if ((item == null) || !item.downloaded || entry.getValue().downloaded) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    // reads the map stored under the file name; a missing file throws FileNotFoundException
    public static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        synchronized (AudioCacheMap.class) {
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    data.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
        }
        AudioCacheMap map = new AudioCacheMap(null);
        JSONObject json = new JSONObject(data.toString("UTF-8"));
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.filename = entry.getString("filename");
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.downloaded = entry.getBoolean("downloaded");
            map.items.put(key, item);
        }
        return map;
    }

    // writes the map under the file name
    public void save(Context context, String filename) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("filename", item.filename)
                    .put("status", item.status.name())
                    .put("downloaded", item.downloaded));
        }
        byte[] data = json.toString().getBytes("UTF-8");
        synchronized (AudioCacheMap.class) {
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        }
    }

    private CacheItem find(String fromPath) {
        return (fromPath != null) ? items.get(fromPath) : null;
    }

    private CacheItem item(String fromPath) {
        CacheItem item = items.get(fromPath);
        if (item == null) {
            item = new CacheItem();
            items.put(fromPath, item);
        }
        return item;
    }
}
