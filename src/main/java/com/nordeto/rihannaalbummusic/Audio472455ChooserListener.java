/*
 * Ties the chooser to one track of album 472455: a chosen item starts that track's download
 * through the activity, and an error message with code -3 or -1 is kept for the chooser's dismiss
 * toast.
 */
package com.nordeto.rihannaalbummusic;

final class Audio472455ChooserListener implements Chooser.ChooserListener {
    final Audio472455 audio;
    final AudioItem item;

    Audio472455ChooserListener(Audio472455 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onItemChosen(ChosenItem chosenItem) {
        audio.downloadAudio(item, chosenItem);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message. Every other code is ignored.
        if(code == -3 || code == -1) {
            audio.chooserErrorMessage = message;
        }
    }
}
