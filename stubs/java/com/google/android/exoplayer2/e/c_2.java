// Stand-in for ExoPlayer's com.google.android.exoplayer2.e.c_2 (DefaultExtractorsFactory). The
// stand-in player extracts nothing, so the flags are accepted and not used.
package com.google.android.exoplayer2.e;

public class c_2 {

	/** setTsExtractorFlags */
	public c_2 a(int flags) {
		return this;
	}
}
