package com.nordeto.rihannaalbummusic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.URLUtil;

/**
 * Asks how a track is downloaded: the positive button downloads it, the neutral one downloads it
 * again over the cached file (OVERWRITE), the negative one cancels.
 */
final class Chooser implements DialogInterface.OnClickListener {
   interface ChooserListener {
      void onItemChosen(ChosenItem chosenItem);

      /** code is the button pressed; cancelling (-2) comes with no message. */
      void onError(String message, int code);
   }

   private final Context context;
   private final AudioItem item;
   private final ChooserListener listener;

   Chooser(Context context, AudioItem item, ChooserListener listener) {
      this.context = context;
      this.item = item;
      this.listener = listener;
   }

   AlertDialog show() {
      return new AlertDialog.Builder(context)
            .setTitle(item.title)
            .setPositiveButton(R.string.download, this)
            .setNeutralButton(R.string.download_again, this)
            .setNegativeButton(android.R.string.cancel, this)
            .show();
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      if(which == DialogInterface.BUTTON_NEGATIVE) {
         listener.onError(null, which);
      } else if(!URLUtil.isNetworkUrl(item.url)) {
         listener.onError(context.getString(R.string.no_download_address, item.title), which);
      } else {
         listener.onItemChosen(new ChosenItem(which == DialogInterface.BUTTON_NEUTRAL ? ChosenItem.OVERWRITE : 0));
      }
   }
}
