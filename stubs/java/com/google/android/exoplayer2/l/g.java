// Stand-in for the ExoPlayer type com.google.android.exoplayer2.l.g, only the type of a field the
// app never uses.
package com.google.android.exoplayer2.l;

public interface g {
}
