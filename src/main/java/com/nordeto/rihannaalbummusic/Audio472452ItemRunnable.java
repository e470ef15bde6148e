/*
 * Fills the audio's track fields from one item without expansion data. It sets the title and
 * description and empties artist, album, genre and comment, then marks the info ready and shows
 * dialog 2. setPlaybackOptions is called before the fields are set.
 */
package com.nordeto.rihannaalbummusic;

final class Audio472452ItemRunnable implements Runnable {
   final Audio472452 audio;
   final AudioItem audioItem;

   Audio472452ItemRunnable(final Audio472452 audio, final AudioItem audioItem) {
      this.audio = audio;
      this.audioItem = audioItem;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.clearTrackInfo();
      this.audio.setPlaybackOptions();
      this.audio.trackTitle = this.audioItem.title;
      this.audio.trackAlbum = this.audio.trackArtist = this.audio.trackGenre = this.audio.trackComment = "";
      this.audio.trackDescription = this.audioItem.description;
      this.audio.fillTrackInfo();
      this.audio.trackInfoReady = true;
      this.audio.showDialog(2);
   }
}
