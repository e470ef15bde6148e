package com.nordeto.rihannaalbummusic;

import android.widget.Toast;

final class Audio472452$19 implements Runnable {
   final Audio472452 audio;

   Audio472452$19(final Audio472452 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      // Toast duration 1 is LENGTH_LONG. The track fields are left unchanged.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
   }
}
