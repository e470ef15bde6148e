/*
 * Fills the audio's track fields once an expansion result for one item arrives. It takes the title
 * and description from the item, and takes artist, album and genre from the result, or empty
 * strings when the result is null. Then it marks the info ready, sets playback options and shows
 * dialog 2.
 */
package com.nordeto.rihannaalbummusic;

final class Audio472452ExpandCallback implements ExpandCallback {
   final Audio472452 audio;
   final AudioItem audioItem;

   Audio472452ExpandCallback(final Audio472452 audio, final AudioItem audioItem) {
      this.audio = audio;
      this.audioItem = audioItem;
   }

   @Override
   public final void onResult(final ExpandResult expandResult) {
      this.audio.removeDialog(3);
      this.audio.clearTrackInfo();
      this.audio.trackTitle = this.audioItem.title;
      if(expandResult != null) {
         this.audio.trackArtist = expandResult.artist;
         this.audio.trackAlbum = expandResult.album;
         this.audio.trackGenre = expandResult.genre;
      } else {
         this.audio.trackAlbum = this.audio.trackGenre = this.audio.trackArtist = "";
      }

      this.audio.trackComment = "";
      this.audio.trackDescription = this.audioItem.description;
      this.audio.fillTrackInfo();
      // Here setPlaybackOptions runs after the fields are filled, while the item runnable calls it
      // before them.
      this.audio.trackInfoReady = true;
      this.audio.setPlaybackOptions();
      this.audio.showDialog(2);
   }
}
