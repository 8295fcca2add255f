package com.valvofen.emhsn;

final class InfoCallback
	implements MetadataListener
{

	InfoCallback(Audio421055 audio421055, AudioItem item1)
	{
		owner = audio421055;
		item = item1;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.showTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		// Missing metadata leaves artist, album and year as empty strings rather than null.
		if (trackmetadata != null)
		{
			owner.trackInfoArtist = trackmetadata.artist;
			owner.trackInfoAlbum = trackmetadata.album;
			owner.trackInfoYear = trackmetadata.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is always cleared for a track.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.initTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.prepareOptionsMenu();
		owner.showDialog(2);
	}

	final Audio421055 owner;
	final AudioItem item;
}
