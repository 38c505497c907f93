package com.MiraLor.DojaCat.Offlinesong;

final class TrackInfoListener implements TrackInfoCallback {
		final Audioplayer_1587658715_647239e7dc owner;
		final AudioItem item;

		TrackInfoListener(Audioplayer_1587658715_647239e7dc owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		/**
		 * Removes dialog 3 and shows dialog 2 with the track details. A null trackInfo still shows
		 * it, with artist, album and genre blank and the comment always cleared.
		 */
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			this.owner.removeDialog(3);
			Audioplayer_1587658715_647239e7dc.access$5300(this.owner);
			this.owner.infoTitle = this.item.title;
			if (trackInfo != null) {
				this.owner.infoArtist = trackInfo.artist;
				this.owner.infoAlbum = trackInfo.album;
				this.owner.infoGenre = trackInfo.genre;
			} else {
				this.owner.infoArtist = "";
				this.owner.infoAlbum = "";
				this.owner.infoGenre = "";
			}
			this.owner.infoComment = "";
			this.owner.infoPath = this.item.path;
			Audioplayer_1587658715_647239e7dc.access$5100(this.owner);
			this.owner.trackInfoShown = true;
			Audioplayer_1587658715_647239e7dc.access$5500(this.owner);
			this.owner.showDialog(2);
		}
	}
