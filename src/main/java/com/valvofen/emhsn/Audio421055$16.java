package com.valvofen.emhsn;

final class Audio421055$16
	implements StreamInfoFetcher.Listener
{

	Audio421055$16(Audio421055 audio421055, AudioItem item1)
	{
		owner = audio421055;
		item = item1;
	}

	@Override
	public final void onStreamInfo(StreamInfo streaminfo)
	{
		Audio421055.access$3300(owner, item, streaminfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		switch (i)
		{
		default:
			return;

		// Only these two codes record the page in lastBadPage; every other code is ignored.
		case -1: 
		case -3: 
			owner.lastBadPage = s;
			break;
		}
	}

	final Audio421055 owner;
	final AudioItem item;
}
