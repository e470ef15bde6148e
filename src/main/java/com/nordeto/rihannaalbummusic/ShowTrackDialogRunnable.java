package com.nordeto.rihannaalbummusic;

final class ShowTrackDialogRunnable implements Runnable {
  final Audio472457 owner;
  final AudioItem item;
  
  ShowTrackDialogRunnable(Audio472457 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  /**
   * Shows dialog 2 with only the title and description; artist, album, genre and comment are left empty.
   */
  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.clearTrackInfo();
    owner.setPlaybackOptions();
    owner.trackTitle = item.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackGenre = "";
    owner.trackComment = "";
    owner.trackDescription = item.description;
    
    owner.fillTrackInfo();
    
    owner.trackInfoReady = true;
    owner.showDialog(2);
  }
}
