package com.nordeto.rihannaalbummusic;

final class Audio472455$17 implements ExpandCallback {
    final Audio472455 audio;
    final AudioItem item;

    Audio472455$17(Audio472455 audio1, AudioItem audioitem) {
        super();
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onResult(ExpandResult expandresult) {
        // Dialog 3 is removed before the state reset and before dialog 2 is shown.
        audio.removeDialog(3);
        audio.populateStringArray();
        audio.trackTitle = item.title;
        // A null result blanks artist, album and genre so no values from the previous track
        // remain.
        if(expandresult != null) {
            audio.trackArtist = expandresult.artist;
            audio.trackAlbum = expandresult.album;
            audio.trackGenre = expandresult.genre;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        audio.trackComment = "";
        audio.trackDescription = item.description;
        // The display is refreshed from the new fields before the track-info flag is set and
        // dialog 2 is prepared.
        audio.populateStringArray2();
        audio.trackInfoReady = true;
        audio.setPlaybackOptions();
        audio.showDialog(2);
    }
}
