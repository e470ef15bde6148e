package com.nordeto.rihannaalbummusic;

final class Audio472459ItemRunnable implements Runnable
{
	final Audio472459 audio;
	final AudioItem audioItem;

	Audio472459ItemRunnable(Audio472459 audio472459, AudioItem audioitem)
	{
		super();
		audio = audio472459;
		audioItem = audioitem;
	}

	@Override
	public final void run()
	{
		// Same result as the expand callback but without metadata. Here setPlaybackOptions runs before
		// the fields are assigned.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.setPlaybackOptions();
		audio.trackTitle = audioItem.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackDescription = audioItem.description;
		audio.fillTrackInfo();
		audio.trackInfoReady = true;
		audio.showDialog(2);
	}
}
