package com.mivorio.dev442089.app510882;

final class Audio77296LoadCallback implements Fetcher.FetchListener
{
	final Audio77324 audio;
	final AudioItem item;
	
	Audio77296LoadCallback(Audio77324 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onFetched(FetchResult result)
	{
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onFetchError(String html, int state)
	{	
		// Keeps the HTML only for states -3 and -1; other status updates are ignored.
		if (state == -3 || state == -1)
		{
			audio.lastBadHtml = html;
		}
	}

}
