/*
 * Receives the chooser's result for one audio item. A chosen item starts that item's download
 * through Audio472461. For errors, only codes -3 and -1 store their message in
 * chooserErrorMessage, and other codes are ignored.
 */
package com.nordeto.rihannaalbummusic;

final class Audio472461ChooserListener implements Chooser.ChooserListener {

    final Audio472461 audio;
    final AudioItem item;

    Audio472461ChooserListener(Audio472461 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onItemChosen(ChosenItem chosenItem) {
        audio.downloadAudio(item, chosenItem);
    }

    @Override
    public final void onError(String message, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            audio.chooserErrorMessage = message;
        }
    }
}
