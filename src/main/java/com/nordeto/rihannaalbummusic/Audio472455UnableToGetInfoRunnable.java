/*
 * Closes dialog 3 and shows a long toast when reading a track's tags throws, leaving the track
 * fields untouched.
 */
package com.nordeto.rihannaalbummusic;

import android.widget.Toast;

final class Audio472455UnableToGetInfoRunnable implements Runnable {
    final Audio472455 audio;

    Audio472455UnableToGetInfoRunnable(Audio472455 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
