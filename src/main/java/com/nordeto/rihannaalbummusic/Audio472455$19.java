package com.nordeto.rihannaalbummusic;

import android.widget.Toast;

final class Audio472455$19 implements Runnable {
    final Audio472455 audio;

    Audio472455$19(Audio472455 audio1) {
        super();
        audio = audio1;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
