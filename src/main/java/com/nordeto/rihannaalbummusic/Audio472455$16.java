package com.nordeto.rihannaalbummusic;

final class Audio472455$16 implements Chooser.ChooserListener {
    final Audio472455 audio;
    final AudioItem item;

    Audio472455$16(Audio472455 audio1, AudioItem audioitem) {
        super();
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onItemChosen(ChosenItem chosenitem) {
        audio.downloadAudio(item, chosenitem);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store the message. Every other code is ignored.
        if(i == -3 || i == -1) {
            audio.chooserErrorMessage = s;
            return;
        } else {
            return;
        }
    }
}
