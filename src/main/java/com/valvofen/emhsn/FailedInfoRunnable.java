/*
 * Stands in for a track info lookup that produced nothing. On the owner screen it closes the
 * progress dialog, clears the pending lookup and opens the track info dialog filled from the
 * item's title and description alone.
 */
package com.valvofen.emhsn;

final class FailedInfoRunnable
	implements Runnable
{

	FailedInfoRunnable(Audio421055 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Shows the same track info as InfoCallback with no metadata, so artist, album and year
		// stay blank.
		owner.removeDialog(Audio421055.DIALOG_PROGRESS_BAR);
		owner.clearPendingLookup();
		owner.prepareOptionsMenu();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio421055.DIALOG_TRACK_INFO);
	}

	final Audio421055 owner;
	final AudioItem item;
}
