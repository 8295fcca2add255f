/*
 * Finishes a track info lookup for the owner screen once tags arrive. It removes the progress
 * dialog, clears the pending lookup, fills the owner's track info fields from the item and the
 * tags, and shows the track info dialog.
 */
package com.valvofen.emhsn;

final class InfoCallback
	implements MetadataListener
{

	InfoCallback(Audio421055 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		owner.removeDialog(Audio421055.DIALOG_PROGRESS_BAR);
		owner.clearPendingLookup();
		owner.trackInfoTitle = item.title;
		// Missing metadata leaves artist, album and year as empty strings rather than null.
		if (metadata != null)
		{
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is always cleared for a track.
		owner.trackInfoShoutcast = "";
		// Title and description always come from the item, never from the tags.
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.prepareOptionsMenu();
		owner.showDialog(Audio421055.DIALOG_TRACK_INFO);
	}

	final Audio421055 owner;
	final AudioItem item;
}
