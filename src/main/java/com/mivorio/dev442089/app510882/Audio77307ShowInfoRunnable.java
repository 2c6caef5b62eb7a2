/*
 * Fills audio's track-info fields from item's title and description alone, blanking artist, album,
 * year and shoutcast. It then refreshes the views, sets showingTrackInfo and swaps dialog 3 for
 * dialog 2.
 */
package com.mivorio.dev442089.app510882;

final class Audio77307ShowInfoRunnable implements Runnable
{
	final Audio77324 audio;
	final AudioItem item;
	
	Audio77307ShowInfoRunnable(Audio77324 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.endTrackInfoFetch();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
