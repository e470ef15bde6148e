package com.nordeto.rihannaalbummusic;

final class Audio472459$17 implements ExpandResultListener
{
    final Audio472459 audio;
    final AudioItem val$audioItem;

    Audio472459$17(Audio472459 audio472459, AudioItem audioitem)
    {
		super();
        audio = audio472459;
        val$audioItem = audioitem;
    }

    @Override
    public final void onResult(ExpandResult expandresult)
    {
        // Dialog 3 is removed first. trackInfoReady is set only after every track field is
        // assigned, just before dialog 2 opens.
        audio.removeDialog(3);
        Audio472459.access$5300(audio);
        audio.trackTitle = val$audioItem.title;
        if (expandresult != null)
        {
            audio.trackArtist = expandresult.artist;
            audio.trackAlbum = expandresult.album;
            audio.trackYear = expandresult.year;
        } else
        {
            // A null result still opens dialog 2, with blank artist, album and year.
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackComment = "";
        audio.trackPath = val$audioItem.path;
        Audio472459.access$5100(audio);
        audio.trackInfoReady = true;
        Audio472459.access$5500(audio);
        audio.showDialog(2);
    }
}
