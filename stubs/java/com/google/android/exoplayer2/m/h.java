// Stand-in for ExoPlayer's com.google.android.exoplayer2.m.h (VideoRendererEventListener), a
// parameter type.
package com.google.android.exoplayer2.m;

public interface h {
}
