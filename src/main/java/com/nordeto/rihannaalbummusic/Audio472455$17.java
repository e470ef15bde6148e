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
        audio.resetState();
        audio.currentTrackTitle = item.title;
        // A null result blanks artist, release and buy link so no values from the previous track
        // remain.
        if(expandresult != null) {
            audio.currentTrackArtist = expandresult.artist;
            audio.currentTrackRelease = expandresult.release;
            audio.currentTrackBuyLink = expandresult.buyLink;
        } else {
            audio.currentTrackArtist = "";
            audio.currentTrackRelease = "";
            audio.currentTrackBuyLink = "";
        }
        audio.currentTrackBuyMessage = "";
        audio.currentTrackAllMusicLinks = item.allMusicLinks;
        // The display is refreshed from the new fields before the track-info flag is set and
        // dialog 2 is prepared.
        audio.updateDisplay();
        audio.shouldShowTrackInfo = true;
        audio.prepareDialog();
        audio.showDialog(2);
    }
}
