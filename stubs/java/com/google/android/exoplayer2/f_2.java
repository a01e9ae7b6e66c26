// Stand-in for ExoPlayer's com.google.android.exoplayer2.f_2 (ExoPlaybackException): what the
// stand-in player ac reports when the media's URI cannot be opened.
package com.google.android.exoplayer2;

public class f_2 extends Exception {
}
