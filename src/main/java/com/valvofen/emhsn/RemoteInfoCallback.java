/*
 * Takes a RemoteProbeTask result for one playlist item and shows it on the owner screen. On a
 * fetch failure or a non-status page, it first records the failing url on the owner, then shows
 * StreamInfo.empty() in place of real info.
 */
package com.valvofen.emhsn;

final class RemoteInfoCallback
	implements RemoteProbeTask.LoadCallback
{

	RemoteInfoCallback(Audio421055 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info)
	{
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code)
	{
		switch (code)
		{
		default:
			return;

		// Only these two codes record the url in lastBadUrl; every other code is ignored.
		case RemoteProbeTask.ERROR_FETCH:
		case RemoteProbeTask.ERROR_NOT_STATUS_PAGE:
			owner.lastBadUrl = url;
			owner.showTrackInfo(item, StreamInfo.empty());
			break;
		}
	}

	final Audio421055 owner;
	final AudioItem item;
}
