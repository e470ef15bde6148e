package com.nordeto.rihannaalbummusic;

/** One track of a playlist: its file URL, title, description and type (e.g. audio/wav). */
public class AudioItem {
    public final String url;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
