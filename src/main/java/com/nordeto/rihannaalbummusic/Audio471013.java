/*
 * Binds AlbumActivity to album 471013: the constructor passes the id, the prefix and class of
 * Audio471013_PlaylistManager, and the album's string and array resources. The playlist hooks read
 * and write that manager's current playlist, and the other hooks build this album's own listener,
 * callback and runnables, each given this activity and, apart from the failure runnable, the
 * selected item.
 */
package com.nordeto.rihannaalbummusic;

import android.content.Intent;

/** The screen of album 471013. */
public class Audio471013 extends AlbumActivity {
   public Audio471013() {
      super("471013", Audio471013_PlaylistManager.getActionPrefix(), Audio471013_PlaylistManager.class, R.string.album_471013_title,
            R.array.album_471013_files, R.array.album_471013_titles, R.array.album_471013_descriptions, R.array.album_471013_track_types);
   }

   @Override
   Intent createLoadIntent(String filename) {
      return Audio471013_PlaylistManager.createLoadIntent(this, filename);
   }

   @Override
   Playlist getPlaylist() {
      // listTracks accepts a null result here and leaves the list as it is.
      return Audio471013_PlaylistManager.getCurrentPlaylist();
   }

   @Override
   void setPlaylist(Playlist playlist) {
      Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
   }

   @Override
   Chooser.ChooserListener createChooserListener(AudioItem item) {
      return new Audio471013ChooserListener(this, item);
   }

   @Override
   ExpandCallback createExpandCallback(AudioItem item) {
      return new Audio471013ExpandCallback(this, item);
   }

   @Override
   Runnable createNotCachedRunnable(AudioItem item) {
      return new Audio471013ItemRunnable(this, item);
   }

   @Override
   Runnable createLookupFailedRunnable() {
      return new Audio471013UnableToGetInfoRunnable(this);
   }
}
