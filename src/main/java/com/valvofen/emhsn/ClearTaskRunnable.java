package com.valvofen.emhsn;

import android.widget.Toast;

final class ClearTaskRunnable
	implements Runnable
{

	ClearTaskRunnable(Audio421055 audio421055)
	{
		owner = audio421055;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Dialog 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio421055 owner;
}
