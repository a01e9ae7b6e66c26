// Stand-in for ExoPlayer's com.google.android.exoplayer2.h.r (TrackGroup): formats of one group. The
// stand-in player lists no tracks, so a group holds none.
package com.google.android.exoplayer2.h;

import com.google.android.exoplayer2.l_2;

public final class r {

	private final l_2[] formats = new l_2[0];
	/** number of formats */
	public final int a_4 = formats.length;

	/** getFormat(i) */
	public l_2 a(int index) {
		return formats[index];
	}
}
