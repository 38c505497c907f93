package com.MiraLor.DojaCat.Offlinesong;

final class Audioplayer_1587660068_e654718aa1$17
	implements TrackTagsListener
{
	final AudioItem item;
	final Audioplayer_1587660068_e654718aa1 this$0;

	@Override
	public final void onTagsRead(TrackTags track)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		Audioplayer_1587660068_e654718aa1.access$5300(this$0);
		this$0.editPath = item.path;
		// Without tags, title, artist and album start empty; the comment is always cleared.
		if (track != null)
		{
			this$0.editTitle = track.title;
			this$0.editArtist = track.artist;
			this$0.editAlbum = track.album;
		} else
		{
			this$0.editTitle = "";
			this$0.editArtist = "";
			this$0.editAlbum = "";
		}
		this$0.editComment = "";
		this$0.editName = item.name;
		Audioplayer_1587660068_e654718aa1.access$5100(this$0);
		// editing is set before dialog 2 is shown.
		this$0.editing = true;
		Audioplayer_1587660068_e654718aa1.access$5500(this$0);
		this$0.showDialog(2);
	}

	Audioplayer_1587660068_e654718aa1$17(Audioplayer_1587660068_e654718aa1 audioplayer_1587660068_e654718aa1, AudioItem audioitem)
	{
		this$0 = audioplayer_1587660068_e654718aa1;
		item = audioitem;
	}
}
