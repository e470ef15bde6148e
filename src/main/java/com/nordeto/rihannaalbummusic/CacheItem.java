package com.nordeto.rihannaalbummusic;

// One entry of the audio cache map: the name of its file in the cache folder, its status,
// whether the file is downloaded and the last progress reported for it.

public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String filename = "";
    public Status status = Status.READY;
    public boolean downloaded;
    public int progress;

    // an item with no file, ready to download
    public static CacheItem empty() {
        return new CacheItem();
    }
}
