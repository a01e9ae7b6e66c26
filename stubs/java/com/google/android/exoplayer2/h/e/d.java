// Stand-in for ExoPlayer's com.google.android.exoplayer2.h.e.d (SsMediaSource) and d.a (its
// Factory). The stand-in player reads nothing from a source.
package com.google.android.exoplayer2.h.e;

import android.net.Uri;

public class d {

	public static class a {

		public a(a_2.a chunkSourceFactory, com.google.android.exoplayer2.k.g.a manifestDataSourceFactory) {
		}

		/** createMediaSource */
		public com.google.android.exoplayer2.h.k a(Uri uri) {
			return new com.google.android.exoplayer2.h.k() {
				@Override
				public String toString() {
					return uri.toString();
				}
			};
		}
	}
}
