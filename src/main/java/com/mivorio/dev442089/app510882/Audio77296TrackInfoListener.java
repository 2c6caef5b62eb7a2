/*
 * Copies track info for item into audio: title and description come from the item, and artist,
 * album and year come from info, or are blank when info is null. Then the views are refreshed, the
 * fetch is ended once the fields are set, and dialog 3 is replaced by dialog 2.
 */
package com.mivorio.dev442089.app510882;

final class Audio77296TrackInfoListener implements TrackInfoListener
{
	final Audio77324 audio;
	final AudioItem item;
	
	Audio77296TrackInfoListener(Audio77324 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.endTrackInfoFetch();
		audio.showDialog(2);
	}
}
