/*
 * Binds AlbumActivity to album 472459: the constructor passes the id, the prefix and class of
 * Audio472459_PlaylistManager, and the album's string and array resources. The playlist hooks read
 * and write that manager's current playlist, and the other hooks build this album's listener,
 * callback and runnables, each given this activity and, apart from the failure runnable, the
 * selected item.
 */
package com.nordeto.rihannaalbummusic;

import android.content.Intent;

/** The screen of album 472459. */
public class Audio472459 extends AlbumActivity {
   public Audio472459() {
      super("472459", Audio472459_PlaylistManager.getActionPrefix(), Audio472459_PlaylistManager.class, R.string.album_472459_title,
            R.array.album_472459_files, R.array.album_472459_titles, R.array.album_472459_descriptions, R.array.album_472459_track_types);
   }

   @Override
   Intent createLoadIntent(String filename) {
      return Audio472459_PlaylistManager.createLoadIntent(this, filename);
   }

   @Override
   Playlist getPlaylist() {
      // listTracks accepts a null result here and leaves the list as it is.
      return Audio472459_PlaylistManager.getCurrentPlaylist();
   }

   @Override
   void setPlaylist(Playlist playlist) {
      Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
   }

   @Override
   Chooser.ChooserListener createChooserListener(AudioItem item) {
      return new Audio472459ChooserListener(this, item);
   }

   @Override
   ExpandCallback createExpandCallback(AudioItem item) {
      return new Audio472459ExpandCallback(this, item);
   }

   @Override
   Runnable createNotCachedRunnable(AudioItem item) {
      return new Audio472459ItemRunnable(this, item);
   }

   @Override
   Runnable createLookupFailedRunnable() {
      return new Audio472459UnableToGetInfoRunnable(this);
   }
}
