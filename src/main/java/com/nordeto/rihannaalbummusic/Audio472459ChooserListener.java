/*
 * Adapts Chooser callbacks to one Audio472459 and the AudioItem given at construction: choosing an
 * item starts downloadAudio for that pair, and certain errors store their message on the activity.
 */
package com.nordeto.rihannaalbummusic;

final class Audio472459ChooserListener implements Chooser.ChooserListener
{
    final Audio472459 audio;
    final AudioItem audioItem;

    Audio472459ChooserListener(Audio472459 audio472459, AudioItem audioitem)
    {
		super();
        audio = audio472459;
        audioItem = audioitem;
    }

    @Override
    public final void onItemChosen(ChosenItem chosenitem)
    {
        // The captured audio item goes with the chosen item, so each listener instance serves
        // exactly one item.
        audio.downloadAudio(audioItem, chosenitem);
    }

    @Override
    public final void onError(String s, int j)
    {
        // Only codes -3 and -1 store the message
        if (j != -3 && j != -1)
        {
            return;
        }
        audio.chooserErrorMessage = s;
    }
}
