// Stand-in for ExoPlayer's com.google.android.exoplayer2.h.k (MediaSource), what the source
// factories make and the stand-in player ac prepares; its toString is the media's URI.
package com.google.android.exoplayer2.h;

import android.net.Uri;

public interface k {

	/** The source a factory makes (createMediaSource): it names the URI and reads nothing. */
	static k of(Uri uri) {
		return new k() {
			@Override
			public String toString() {
				return uri.toString();
			}
		};
	}
}
