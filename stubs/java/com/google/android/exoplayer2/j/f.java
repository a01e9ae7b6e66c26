// Stand-in for ExoPlayer's com.google.android.exoplayer2.j.f (TrackSelection) and f.a (its Factory).
package com.google.android.exoplayer2.j;

import com.google.android.exoplayer2.h.r;

public interface f {

	/** getTrackGroup */
	r f();

	interface a {
	}
}
