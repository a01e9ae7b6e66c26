// Stand-in for ExoPlayer's com.google.android.exoplayer2.x (Renderer), the element type of the
// renderer list.
package com.google.android.exoplayer2;

public interface x {
}
