package com.valvofen.emhsn;

final class FailedInfoRunnable
	implements Runnable
{

	FailedInfoRunnable(Audio421055 audio421055, AudioItem item1)
	{
		owner = audio421055;
		item = item1;
	}

	@Override
	public final void run()
	{
		// Shows the same track info as InfoCallback with no metadata, so artist, album and year
		// stay blank.
		owner.removeDialog(3);
		owner.showTrackInfoDialog();
		owner.prepareOptionsMenu();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.initTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio421055 owner;
	final AudioItem item;
}
