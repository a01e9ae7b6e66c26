// Stand-in for ExoPlayer's com.google.android.exoplayer2.m.g (VideoListener).
package com.google.android.exoplayer2.m;

public interface g {
	/** onVideoSizeChanged */
	void a(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

	/** onRenderedFirstFrame */
	void a();
}
