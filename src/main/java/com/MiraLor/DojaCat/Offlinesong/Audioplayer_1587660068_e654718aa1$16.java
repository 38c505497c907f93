package com.MiraLor.DojaCat.Offlinesong;

final class Audioplayer_1587660068_e654718aa1$16
	implements AudioItemResolver.Callback
{
	final AudioItem item;
	final Audioplayer_1587660068_e654718aa1 this$0;

	@Override
	public final void onResolved(AudioItemResult audioitemfromuri)
	{
		// Passes the item captured at construction along with the result.
		Audioplayer_1587660068_e654718aa1.access$3300(this$0, item, audioitemfromuri);
	}

	@Override
	public final void onMessage(String s, int i)
	{
		// Only codes -3 and -1 become the status message; any other code is ignored.
		if (i == -3 || i == -1)
		{
			this$0.statusMessage = s;
		}
	}

	Audioplayer_1587660068_e654718aa1$16(Audioplayer_1587660068_e654718aa1 audioplayer_1587660068_e654718aa1, AudioItem audioitem)
	{
		this$0 = audioplayer_1587660068_e654718aa1;
		item = audioitem;
	}
}
