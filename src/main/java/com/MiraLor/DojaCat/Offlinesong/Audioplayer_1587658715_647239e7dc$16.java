package com.MiraLor.DojaCat.Offlinesong;

final class TrackDownloadListener implements TrackDownloader.Listener {
		final Audioplayer_1587658715_647239e7dc owner;
		final AudioItem item;

		TrackDownloadListener(Audioplayer_1587658715_647239e7dc owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onResult(String result, int errorCode) {
			// Only error codes -3 and -1 store the result text in lastErrorMessage. Any other code
			// leaves the previous message in place.
			if ((errorCode == -3) || (errorCode == -1)) {
			    this.owner.lastErrorMessage = result;
			}
		}

		@Override
		public final void onProgress(DownloadProgress progress) {
			Audioplayer_1587658715_647239e7dc.access$3300(this.owner, this.item, progress);
		}
}
