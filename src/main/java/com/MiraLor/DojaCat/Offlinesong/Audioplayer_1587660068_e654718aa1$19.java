package com.MiraLor.DojaCat.Offlinesong;

import android.widget.Toast;

final class Audioplayer_1587660068_e654718aa1$19
	implements Runnable
{

	final Audioplayer_1587660068_e654718aa1 this$0;

	@Override
	public final void run()
	{
		// Dialog 3 is removed before the message; 1 is Toast.LENGTH_LONG.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	Audioplayer_1587660068_e654718aa1$19(Audioplayer_1587660068_e654718aa1 audioplayer_1587660068_e654718aa1)
	{
		this$0 = audioplayer_1587660068_e654718aa1;
	}
}
