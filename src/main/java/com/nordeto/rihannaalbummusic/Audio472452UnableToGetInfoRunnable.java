/*
 * Lookup-failure outcome for album 472452, run on the UI thread after tag reading throws: it
 * closes dialog 3 and shows a long toast.
 */
package com.nordeto.rihannaalbummusic;

import android.widget.Toast;

final class Audio472452UnableToGetInfoRunnable implements Runnable {
   final Audio472452 audio;

   Audio472452UnableToGetInfoRunnable(final Audio472452 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      // The track fields are left unchanged.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
