// Stand-in for ExoPlayer's com.google.android.exoplayer2.h.r (TrackGroup): formats of one group.
package com.google.android.exoplayer2.h;

import com.google.android.exoplayer2.l_2;

public final class r {

	/** number of formats */
	public final int a_4;
	private final l_2[] formats;

	public r(l_2... formats) {
		this.formats = formats;
		this.a_4 = formats.length;
	}

	/** getFormat(i) */
	public l_2 a(int index) {
		return formats[index];
	}
}
