/*
 * Shows track info for an item without looking it up. After closing dialog 3, it resets the info
 * and calls setPlaybackOptions before filling anything in. Only the title and description come
 * from the item, and the other fields stay empty. It then marks the info ready and opens dialog 2.
 */
package com.nordeto.rihannaalbummusic;

final class Audio472461ItemRunnable implements Runnable {

    final Audio472461 audio;
    final AudioItem item;

    Audio472461ItemRunnable(Audio472461 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.setPlaybackOptions();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.trackDescription = item.description;
        audio.fillTrackInfo();
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }
}
