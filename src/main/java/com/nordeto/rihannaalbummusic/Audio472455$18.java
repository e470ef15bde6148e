package com.nordeto.rihannaalbummusic;

final class Audio472455$18 implements Runnable {
    final Audio472455 audio;
    final AudioItem item;

    Audio472455$18(Audio472455 audio1, AudioItem audioitem) {
        super();
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void run() {
        // This gives the same fields as the null-result path of the expand callback, but
        // prepareDialog runs before they are set.
        audio.removeDialog(3);
        audio.resetState();
        audio.prepareDialog();
        audio.currentTrackTitle = item.title;
        audio.currentTrackArtist = "";
        audio.currentTrackRelease = "";
        audio.currentTrackBuyLink = "";
        audio.currentTrackBuyMessage = "";
        audio.currentTrackAllMusicLinks = item.allMusicLinks;
        audio.updateDisplay();
        audio.shouldShowTrackInfo = true;
        audio.showDialog(2);
    }
}
