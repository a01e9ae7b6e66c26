// Stand-in for ExoPlayer's com.google.android.exoplayer2.h.d.j (HlsMediaSource) and j.a (its
// Factory). The stand-in player reads nothing from a source.
package com.google.android.exoplayer2.h.d;

import android.net.Uri;

public class j {

	public static class a {

		public a(com.google.android.exoplayer2.k.g.a dataSourceFactory) {
		}

		/** createMediaSource */
		public com.google.android.exoplayer2.h.k a(Uri uri) {
			return com.google.android.exoplayer2.h.k.of(uri);
		}
	}
}
