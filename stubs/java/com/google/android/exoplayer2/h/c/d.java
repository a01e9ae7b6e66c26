// Stand-in for ExoPlayer's com.google.android.exoplayer2.h.c.d (DashMediaSource) and d.c (its
// Factory). The stand-in player reads nothing from a source.
package com.google.android.exoplayer2.h.c;

import android.net.Uri;

public class d {

	public static class c {

		public c(g.a chunkSourceFactory, com.google.android.exoplayer2.k.g.a manifestDataSourceFactory) {
		}

		/** createMediaSource */
		public com.google.android.exoplayer2.h.k a(Uri uri) {
			return com.google.android.exoplayer2.h.k.of(uri);
		}
	}
}
