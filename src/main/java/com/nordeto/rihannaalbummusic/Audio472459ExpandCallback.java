/*
 * Handles an expand result for one AudioItem on an Audio472459. It closes dialog 3, resets the
 * track fields, and fills them from the item's title and description and the result's artist,
 * album and genre. It then marks the info ready, applies playback options and shows dialog 2.
 */
package com.nordeto.rihannaalbummusic;

final class Audio472459ExpandCallback implements ExpandCallback
{
    final Audio472459 audio;
    final AudioItem audioItem;

    Audio472459ExpandCallback(Audio472459 audio472459, AudioItem audioitem)
    {
		super();
        audio = audio472459;
        audioItem = audioitem;
    }

    @Override
    public final void onResult(ExpandResult expandresult)
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackTitle = audioItem.title;
        if (expandresult != null)
        {
            audio.trackArtist = expandresult.artist;
            audio.trackAlbum = expandresult.album;
            audio.trackGenre = expandresult.genre;
        } else
        {
            // A null result still opens dialog 2, with blank artist, album and genre.
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        // The comment is always cleared, whether or not a result arrived.
        audio.trackComment = "";
        audio.trackDescription = audioItem.description;
        audio.fillTrackInfo();
        audio.trackInfoReady = true;
        audio.setPlaybackOptions();
        audio.showDialog(2);
    }
}
