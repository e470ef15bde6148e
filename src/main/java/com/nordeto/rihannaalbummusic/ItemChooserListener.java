package com.nordeto.rihannaalbummusic;

final class ItemChooserListener implements Chooser.ChooserListener {
  final Audio472457 owner;
  final AudioItem item;
  
  ItemChooserListener(Audio472457 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onItemChosen(ChosenItem chosenItem) {
    owner.downloadAudio(item, chosenItem);  
  }

  /**
   * States -3 and -1 both store the message on the owner; every other state is ignored.
   */
  @Override
  public final void onError(String message, int state) {
    switch (state) {
      case -3:
        // FALL THROUGH
      case -1:
        owner.chooserErrorMessage = message;
        break;
    }
  }
}
