package com.nordeto.rihannaalbummusic;

// The calls that clients of AudioCacheService make through its binder.

public interface AudioCacheApi {

    // callback for changes in the status of cache items
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.Status status);
    }

    void switchCacheFile(String fileName);

    boolean download(String fromPath);

    void cancelDownload(String fromPath);

    boolean deleteCachedFile(String fromPath);

    CacheItem getCacheItem(String fromPath);

    void setStatus(String fromPath, CacheItem.Status status);

    boolean isDownloaded(String fromPath);

    void setFileFlag(String fromPath, boolean flag);

    void loadAndMerge(String filename);

    void updateProgress(String fromPath, int ratio);

    boolean hasEntry(String fromPath);

    String getCachePath(String fromPath);
}
