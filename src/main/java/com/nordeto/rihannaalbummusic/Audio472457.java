/*
 * Binds AlbumActivity to album 472457 with the id, the class of Audio472457_PlaylistManager and
 * the album's resources. The playlist hooks use that manager's current playlist, and the other
 * four hooks return ItemChooserListener, ExpandResultHandler, ShowTrackDialogRunnable and
 * ErrorToastRunnable, each constructed with this activity.
 */
package com.nordeto.rihannaalbummusic;

import android.content.Intent;

/** The screen of album 472457. */
public class Audio472457 extends AlbumActivity {
   public Audio472457() {
      // This value builds every broadcast action in the filter and the expand action, so it must
      // equal the prefix that the manager uses for them.
      super("472457", Audio472457_PlaylistManager.getPackagePrefix(), Audio472457_PlaylistManager.class, R.string.album_472457_title,
            R.array.album_472457_files, R.array.album_472457_titles, R.array.album_472457_descriptions, R.array.album_472457_track_types);
   }

   @Override
   Intent createLoadIntent(String filename) {
      return Audio472457_PlaylistManager.createLoadIntent(this, filename);
   }

   @Override
   Playlist getPlaylist() {
      return Audio472457_PlaylistManager.getCurrentPlaylist();
   }

   @Override
   void setPlaylist(Playlist playlist) {
      Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
   }

   @Override
   Chooser.ChooserListener createChooserListener(AudioItem item) {
      return new ItemChooserListener(this, item);
   }

   @Override
   ExpandCallback createExpandCallback(AudioItem item) {
      return new ExpandResultHandler(this, item);
   }

   @Override
   Runnable createNotCachedRunnable(AudioItem item) {
      return new ShowTrackDialogRunnable(this, item);
   }

   @Override
   Runnable createLookupFailedRunnable() {
      return new ErrorToastRunnable(this);
   }
}
