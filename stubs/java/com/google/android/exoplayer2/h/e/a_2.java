// Stand-in for ExoPlayer's com.google.android.exoplayer2.h.e.a_2 (DefaultSsChunkSource) and a_2.a
// (its Factory): the same as the DASH one, h.c.g.a.
package com.google.android.exoplayer2.h.e;

public class a_2 {

	public static class a extends com.google.android.exoplayer2.h.c.g.a {
		public a(com.google.android.exoplayer2.k.g.a dataSourceFactory) {
			super(dataSourceFactory);
		}
	}
}
