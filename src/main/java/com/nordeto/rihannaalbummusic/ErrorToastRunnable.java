/*
 * Runnable for the owner that closes its dialog 3 and shows a long toast saying track info could
 * not be obtained.
 */
package com.nordeto.rihannaalbummusic;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
  final Audio472457 owner;
  
  ErrorToastRunnable(Audio472457 owner) {
    this.owner = owner;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(
        owner
        , R.string.unable_to_get_track_info
        ,
        Toast.LENGTH_LONG
      ).show();
  }
}
