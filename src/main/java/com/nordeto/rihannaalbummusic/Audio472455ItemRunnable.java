package com.nordeto.rihannaalbummusic;

final class Audio472455ItemRunnable implements Runnable {
    final Audio472455 audio;
    final AudioItem item;

    Audio472455ItemRunnable(Audio472455 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This gives the same fields as the null-result path of the expand callback, but
        // setPlaybackOptions runs before they are set.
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
