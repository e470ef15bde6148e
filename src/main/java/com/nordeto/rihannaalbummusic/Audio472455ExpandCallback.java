/*
 * When an expand result arrives, refills the track fields of Audio472455 and swaps dialog 3 for
 * dialog 2. Title and description come from the item, while artist, album and genre come from the
 * result.
 */
package com.nordeto.rihannaalbummusic;

final class Audio472455ExpandCallback implements ExpandCallback {
    final Audio472455 audio;
    final AudioItem item;

    Audio472455ExpandCallback(Audio472455 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ExpandResult expandResult) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackTitle = item.title;
        // A null result blanks artist, album and genre so no values from the previous track
        // remain.
        if(expandResult != null) {
            audio.trackArtist = expandResult.artist;
            audio.trackAlbum = expandResult.album;
            audio.trackGenre = expandResult.genre;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        // Cleared in every case, because neither the item nor the result supplies it here.
        audio.trackComment = "";
        audio.trackDescription = item.description;
        audio.fillTrackInfo();
        audio.trackInfoReady = true;
        audio.setPlaybackOptions();
        audio.showDialog(2);
    }
}
