// Stand-in for ExoPlayer's com.google.android.exoplayer2.h.e.d (SsMediaSource) and d.a (its
// Factory): the same as the DASH one, h.c.d.c. The stand-in player reads nothing from a source.
package com.google.android.exoplayer2.h.e;

public class d {

	public static class a extends com.google.android.exoplayer2.h.c.d.c {

		public a(a_2.a chunkSourceFactory, com.google.android.exoplayer2.k.g.a manifestDataSourceFactory) {
			super(chunkSourceFactory, manifestDataSourceFactory);
		}
	}
}
