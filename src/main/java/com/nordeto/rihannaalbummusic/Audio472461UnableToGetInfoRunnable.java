/*
 * Closes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.nordeto.rihannaalbummusic;

import android.widget.Toast;

final class Audio472461UnableToGetInfoRunnable implements Runnable {

    final Audio472461 audio;

    Audio472461UnableToGetInfoRunnable(Audio472461 audio) {
        this.audio = audio;
    }

    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
