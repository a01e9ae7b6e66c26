// Stand-in for ExoPlayer's com.google.android.exoplayer2.v (Player) and v.a (Player.EventListener).
package com.google.android.exoplayer2;

public interface v {

	interface a {
		/** onPlaybackParametersChanged */
		void a(u parameters);

		/** onTimelineChanged */
		void a(ad timeline, Object manifest, int reason);

		/** onSeekProcessed */
		void a();

		/** onLoadingChanged */
		void a(boolean isLoading);

		/** onPlayerError */
		void a(f_2 error);

		/** onTracksChanged */
		void a(com.google.android.exoplayer2.h.s trackGroups, com.google.android.exoplayer2.j.g trackSelections);

		/** onPlayerStateChanged; states 1 idle, 2 buffering, 3 ready, 4 ended */
		void a(boolean playWhenReady, int playbackState);

		/** onRepeatModeChanged */
		void a_(int repeatMode);
	}
}
