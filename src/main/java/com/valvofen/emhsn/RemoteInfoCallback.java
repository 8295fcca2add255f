package com.valvofen.emhsn;

final class RemoteInfoCallback
	implements RemoteProbeTask.LoadCallback
{

	RemoteInfoCallback(Audio421055 audio421055, AudioItem item1)
	{
		owner = audio421055;
		item = item1;
	}

	@Override
	public final void onStreamInfo(StreamInfo streaminfo)
	{
		owner.showTrackInfo(item, streaminfo);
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
			owner.showTrackInfo(item, StreamInfo.empty());
			break;
		}
	}

	final Audio421055 owner;
	final AudioItem item;
}
