/*
 * Binds AlbumActivity to album 472455: the constructor passes the id, the prefix and class of
 * Audio472455_PlaylistManager, and the album's string and array resources. The playlist hooks use
 * that manager's current playlist, and the other hooks build this album's listener, callback and
 * runnables, each given this activity and, apart from the failure runnable, the selected item.
 */
package com.nordeto.rihannaalbummusic;

import android.content.Intent;

/** The screen of album 472455. */
public class Audio472455 extends AlbumActivity {
   public Audio472455() {
      super("472455", Audio472455_PlaylistManager.getActionPrefix(), Audio472455_PlaylistManager.class, R.string.album_472455_title,
            R.array.album_472455_files, R.array.album_472455_titles, R.array.album_472455_descriptions, R.array.album_472455_track_types);
   }

   @Override
   Intent createLoadIntent(String filename) {
      return Audio472455_PlaylistManager.createLoadIntent(this, filename);
   }

   @Override
   Playlist getPlaylist() {
      // listTracks accepts a null result here and leaves the list as it is.
      return Audio472455_PlaylistManager.getCurrentPlaylist();
   }

   @Override
   void setPlaylist(Playlist playlist) {
      Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
   }

   @Override
   Chooser.ChooserListener createChooserListener(AudioItem item) {
      return new Audio472455ChooserListener(this, item);
   }

   @Override
   ExpandCallback createExpandCallback(AudioItem item) {
      return new Audio472455ExpandCallback(this, item);
   }

   @Override
   Runnable createNotCachedRunnable(AudioItem item) {
      return new Audio472455ItemRunnable(this, item);
   }

   @Override
   Runnable createLookupFailedRunnable() {
      return new Audio472455UnableToGetInfoRunnable(this);
   }
}
