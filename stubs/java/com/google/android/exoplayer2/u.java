// Stand-in for ExoPlayer's com.google.android.exoplayer2.u (PlaybackParameters), a parameter type.
package com.google.android.exoplayer2;

public class u {
}
