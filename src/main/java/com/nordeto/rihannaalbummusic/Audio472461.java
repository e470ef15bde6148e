/*
 * Binds the shared album screen to album 472461: the constructor hands AlbumActivity this album's
 * id, action prefix, manager class and resource ids, and each override either forwards to static
 * methods of Audio472461_PlaylistManager or builds a helper tied to this activity.
 */
package com.nordeto.rihannaalbummusic;

import android.content.Intent;

/** The screen of album 472461. */
public class Audio472461 extends AlbumActivity {
   public Audio472461() {
      super("472461", Audio472461_PlaylistManager.getActionPrefix(), Audio472461_PlaylistManager.class, R.string.album_472461_title,
            R.array.album_472461_files, R.array.album_472461_titles, R.array.album_472461_descriptions, R.array.album_472461_track_types);
   }

   @Override
   Intent createLoadIntent(String filename) {
      return Audio472461_PlaylistManager.createLoadIntent(this, filename);
   }

   @Override
   Playlist getPlaylist() {
      // The playlist is read and written through the manager's static methods, not kept in a field
      // of this activity.
      return Audio472461_PlaylistManager.getCurrentPlaylist();
   }

   @Override
   void setPlaylist(Playlist playlist) {
      Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
   }

   @Override
   Chooser.ChooserListener createChooserListener(AudioItem item) {
      // Each call makes a new listener holding this activity and the given item.
      return new Audio472461ChooserListener(this, item);
   }

   @Override
   ExpandCallback createExpandCallback(AudioItem item) {
      return new Audio472461ExpandCallback(this, item);
   }

   @Override
   Runnable createNotCachedRunnable(AudioItem item) {
      return new Audio472461ItemRunnable(this, item);
   }

   @Override
   Runnable createLookupFailedRunnable() {
      return new Audio472461UnableToGetInfoRunnable(this);
   }
}
