package com.nordeto.rihannaalbummusic;

final class Audio472459$18 implements Runnable
{
	final Audio472459 audio;
	final AudioItem val$audioItem;

	Audio472459$18(Audio472459 audio472459, AudioItem audioitem)
	{
		super();
		audio = audio472459;
		val$audioItem = audioitem;
	}

	@Override
	public final void run()
	{
		// Same result as the expand callback but without metadata. Here access$5500 runs before
		// the fields are assigned.
		audio.removeDialog(3);
		Audio472459.access$5300(audio);
		Audio472459.access$5500(audio);
		audio.trackTitle = val$audioItem.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackComment = "";
		audio.trackPath = val$audioItem.path;
		Audio472459.access$5100(audio);
		audio.trackInfoReady = true;
		audio.showDialog(2);
	}
}
