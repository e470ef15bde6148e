package com.nordeto.rihannaalbummusic;

import android.widget.Toast;

final class Audio471013$19 implements Runnable {
   final Audio471013 audio;

   Audio471013$19(final Audio471013 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      // Toast duration 1 is LENGTH_LONG. The track fields are left unchanged.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
   }
}
