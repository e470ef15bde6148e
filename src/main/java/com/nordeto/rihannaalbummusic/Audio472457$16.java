package com.nordeto.rihannaalbummusic;

final class ItemChooserListener implements Chooser.ChooserListener {
  final Audio472457 owner;
  final AudioItem item;
  
  ItemChooserListener(Audio472457 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onChosen(ChosenItem chosenItem) {
    owner.onItemChosen(item, chosenItem);  
  }

  /**
   * States -3 and -1 both store the chooser id on the owner; every other state is ignored.
   */
  @Override
  public final void onStateChanged(String chooserId, int state) {
    switch (state) {
      case -3:
        // FALL THROUGH
      case -1:
        owner.chooserId = chooserId;
        break;
    }
  }
}
