package com.valvofen.emhsn;

final class Audio421055$18
	implements Runnable
{

	Audio421055$18(Audio421055 audio421055, AudioItem item1)
	{
		owner = audio421055;
		item = item1;
	}

	@Override
	public final void run()
	{
		// Shows the same track info as Audio421055$17 with no metadata, so artist, album and year
		// stay blank.
		owner.removeDialog(3);
		Audio421055.access$5300(owner);
		Audio421055.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio421055.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio421055 owner;
	final AudioItem item;
}
