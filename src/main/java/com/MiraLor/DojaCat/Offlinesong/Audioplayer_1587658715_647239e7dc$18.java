package com.MiraLor.DojaCat.Offlinesong;

/**
 * Shows dialog 2 with only the title and path filled and all other fields blank. Unlike
 * TrackInfoListener, access$5500 runs before the fields are set.
 */
final class TrackInfoRunnable implements Runnable {
		final Audioplayer_1587658715_647239e7dc owner;
		final AudioItem item;

		TrackInfoRunnable(Audioplayer_1587658715_647239e7dc owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run() {
			this.owner.removeDialog(3);
			Audioplayer_1587658715_647239e7dc.access$5300(this.owner);
			Audioplayer_1587658715_647239e7dc.access$5500(this.owner);
			this.owner.infoTitle = this.item.title;
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoGenre = "";
			this.owner.infoComment = "";
			this.owner.infoPath = this.item.path;
			Audioplayer_1587658715_647239e7dc.access$5100(this.owner);
			this.owner.trackInfoShown = true;
			this.owner.showDialog(2);
		}
	}
