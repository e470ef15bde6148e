package com.nordeto.rihannaalbummusic;

/** A track's tags; a tag the file lacks is empty. */
final class ExpandResult {
   final String artist;
   final String album;
   final String genre;

   ExpandResult(String artist, String album, String genre) {
      this.artist = artist;
      this.album = album;
      this.genre = genre;
   }
}
