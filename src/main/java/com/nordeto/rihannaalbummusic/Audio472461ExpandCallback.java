/*
 * Fills in the track info for one audio item when the expand call returns. It closes dialog 3,
 * resets the info, and takes the title and description from the item. Artist, album and genre come
 * from the result, or are empty strings when the result is null. It then marks the info ready,
 * applies the playback options and opens dialog 2.
 */
package com.nordeto.rihannaalbummusic;

final class Audio472461ExpandCallback implements ExpandCallback {

    final Audio472461 audio;
    final AudioItem item;

    Audio472461ExpandCallback(Audio472461 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ExpandResult result) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackTitle = item.title;
        if (result != null) {
            audio.trackArtist = result.artist;
            audio.trackAlbum = result.album;
            audio.trackGenre = result.genre;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        audio.trackComment = "";
        audio.trackDescription = item.description;
        audio.fillTrackInfo();
        audio.trackInfoReady = true;
        audio.setPlaybackOptions();
        audio.showDialog(2);
    }
}
