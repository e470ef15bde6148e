/*
 * Binds AlbumActivity to album 472452: the constructor passes the id, the prefix and class of
 * Audio472452_PlaylistManager, and the album's resources. Unlike its siblings, the playlist hooks
 * go through the manager's getLoadedPlaylist and setLoadedPlaylist, while the other hooks build
 * this album's listener, callback and runnables, each given this activity and, apart from the
 * failure runnable, the selected item.
 */
package com.nordeto.rihannaalbummusic;

import android.content.Intent;

/** The screen of album 472452. */
public class Audio472452 extends AlbumActivity {
   public Audio472452() {
      super("472452", Audio472452_PlaylistManager.getActionPrefix(), Audio472452_PlaylistManager.class, R.string.album_472452_title,
            R.array.album_472452_files, R.array.album_472452_titles, R.array.album_472452_descriptions, R.array.album_472452_track_types);
   }

   @Override
   Intent createLoadIntent(String filename) {
      return Audio472452_PlaylistManager.createLoadIntent(this, filename);
   }

   @Override
   Playlist getPlaylist() {
      // listTracks accepts a null result here and leaves the list as it is.
      return Audio472452_PlaylistManager.getLoadedPlaylist();
   }

   @Override
   void setPlaylist(Playlist playlist) {
      Audio472452_PlaylistManager.setLoadedPlaylist(playlist);
   }

   @Override
   Chooser.ChooserListener createChooserListener(AudioItem item) {
      return new Audio472452ChooserListener(this, item);
   }

   @Override
   ExpandCallback createExpandCallback(AudioItem item) {
      return new Audio472452ExpandCallback(this, item);
   }

   @Override
   Runnable createNotCachedRunnable(AudioItem item) {
      return new Audio472452ItemRunnable(this, item);
   }

   @Override
   Runnable createLookupFailedRunnable() {
      return new Audio472452UnableToGetInfoRunnable(this);
   }
}
