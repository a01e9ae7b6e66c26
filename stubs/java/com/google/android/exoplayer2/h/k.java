// Stand-in for ExoPlayer's com.google.android.exoplayer2.h.k (MediaSource), what the source
// factories make and the stand-in player ac prepares; its toString is the media's URI.
package com.google.android.exoplayer2.h;

public interface k {
}
