package com.nordeto.rihannaalbummusic;

/** Receives the tags read from a cached track. */
interface ExpandCallback {
   void onResult(ExpandResult result);
}
