// Stand-in for ExoPlayer's com.google.android.exoplayer2.h.i.a (ExtractorMediaSource.Factory), used
// for progressive and UDP streams. The stand-in player reads nothing from a source.
package com.google.android.exoplayer2.h.i;

import android.net.Uri;

import com.google.android.exoplayer2.e.c_2;
import com.google.android.exoplayer2.k.g;

public final class a {

	public a(g.a dataSourceFactory) {
	}

	/** setExtractorsFactory */
	public a a(c_2 extractorsFactory) {
		return this;
	}

	/** createMediaSource */
	public com.google.android.exoplayer2.h.k a(Uri uri) {
		return com.google.android.exoplayer2.h.k.of(uri);
	}
}
