package com.nordeto.rihannaalbummusic;

/** How a track is to be downloaded. */
final class ChosenItem {
   /** Download again over a file already in the cache. */
   static final int OVERWRITE = 1;

   final int flags;

   ChosenItem(int flags) {
      this.flags = flags;
   }
}
