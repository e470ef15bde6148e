/*
 * Passes the chosen item to the audio's download together with the item this listener was built
 * for, and records an error message only for codes -3 and -1.
 */
package com.nordeto.rihannaalbummusic;

final class Audio472452ChooserListener implements Chooser.ChooserListener {
   final Audio472452 audio;
   final AudioItem audioItem;

   Audio472452ChooserListener(final Audio472452 audio, final AudioItem audioItem) {
      this.audio = audio;
      this.audioItem = audioItem;
   }

   @Override
   public final void onItemChosen(final ChosenItem chosenItem) {
      this.audio.downloadAudio(this.audioItem, chosenItem);
   }

   @Override
   public final void onError(final String message, final int code) {
      switch(code) {
      case -3:
      case -1:
         this.audio.chooserErrorMessage = message;
         return;
      // Any other code is ignored, and chooserErrorMessage keeps its earlier value.
      default:
      }
   }
}
