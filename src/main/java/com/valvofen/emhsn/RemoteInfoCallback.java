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
			break;

		// Only these two codes record the page in lastBadPage; every code shows the track
		// without stream info.
		case -1: 
		case -3: 
			owner.lastBadPage = s;
			break;
		}
		owner.showTrackInfo(item, StreamInfo.empty());
	}

	final Audio421055 owner;
	final AudioItem item;
}
