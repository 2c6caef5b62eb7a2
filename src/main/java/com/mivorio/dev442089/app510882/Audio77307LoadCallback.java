package com.mivorio.dev442089.app510882;

final class Audio77307LoadCallback implements Fetcher.FetchListener
{
	final Audio77324 audio;
	final AudioItem item;
	
	Audio77307LoadCallback(Audio77324 audio, AudioItem item)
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
	public final void onFetchError(String streamUrl, int errorCode)
	{
		// Keeps the URL only for a server with no status page; other errors are ignored.
		if (errorCode == Fetcher.ERROR_HTTP_STATUS || errorCode == Fetcher.ERROR_NOT_STATUS_PAGE)
		{
			audio.lastBadUrl = streamUrl;
		}
	}

}
