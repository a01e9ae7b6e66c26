// Stand-in for ExoPlayer's com.google.android.exoplayer2.f.c (MediaCodecSelector) and its default
// instance c.a.
package com.google.android.exoplayer2.f;

public interface c {
	c a = new c() {
	};
}
