/*
 * Closes dialog 3 on an Audio472459 and shows the unable_to_get_track_info string as a long toast,
 * using the activity as the toast's Context.
 */
package com.nordeto.rihannaalbummusic;

import android.widget.Toast;

final class Audio472459UnableToGetInfoRunnable implements Runnable
{
	final Audio472459 audio;

	Audio472459UnableToGetInfoRunnable(Audio472459 audio472459)
	{
		super();
		audio = audio472459;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
