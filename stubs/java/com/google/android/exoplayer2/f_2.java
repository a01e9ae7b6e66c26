// Stand-in for ExoPlayer's com.google.android.exoplayer2.f_2 (ExoPlaybackException). The stand-in
// player never fails, so nothing creates one.
package com.google.android.exoplayer2;

public class f_2 extends Exception {
}
