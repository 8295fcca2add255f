/*
 * Runs when a track info lookup gives up: it removes the owner's progress dialog and shows a long
 * error toast.
 */
package com.valvofen.emhsn;

import android.widget.Toast;

final class ClearTaskRunnable
	implements Runnable
{

	ClearTaskRunnable(Audio421055 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audio421055.DIALOG_PROGRESS_BAR);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio421055 owner;
}
