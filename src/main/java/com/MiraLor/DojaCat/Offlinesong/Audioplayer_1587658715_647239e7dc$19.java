package com.MiraLor.DojaCat.Offlinesong;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
		final Audioplayer_1587658715_647239e7dc owner;

		TrackInfoFailureRunnable(Audioplayer_1587658715_647239e7dc owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			// Removes dialog 3 and shows a long toast in place of dialog 2. trackInfoShown is left
			// unchanged.
			this.owner.removeDialog(3);
			Toast.makeText(this.owner, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}
