// Stand-in for ExoPlayer's com.google.android.exoplayer2.h.c.g (DefaultDashChunkSource) and g.a
// (its Factory).
package com.google.android.exoplayer2.h.c;

public class g {

	public static class a {
		public a(com.google.android.exoplayer2.k.g.a dataSourceFactory) {
		}
	}
}
