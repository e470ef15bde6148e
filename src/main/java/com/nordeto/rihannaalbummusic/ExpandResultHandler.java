/*
 * Callback that turns an expansion result into track details on the owner: it closes dialog 3,
 * resets the track fields and refills them from the item and the result, marks them ready, then
 * sets playback options and opens dialog 2.
 */
package com.nordeto.rihannaalbummusic;

final class ExpandResultHandler implements ExpandCallback {
  final Audio472457 owner;
  final AudioItem item;
  
  ExpandResultHandler(Audio472457 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(ExpandResult result) {
    owner.removeDialog(3);
    owner.clearTrackInfo();
    
    owner.trackTitle = item.title;
    if (null != result) {
      owner.trackArtist = result.artist;
      owner.trackAlbum = result.album;
      owner.trackGenre = result.genre;
    } else {
      // A null result leaves artist, album and genre empty instead of null.
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackGenre = "";
    }
    owner.trackComment = "";
    owner.trackDescription = item.description;
    
    owner.fillTrackInfo();
    
    // trackInfoReady is set before the playback options are set.
    owner.trackInfoReady = true;
    owner.setPlaybackOptions();
    owner.showDialog(2);
  }
}
