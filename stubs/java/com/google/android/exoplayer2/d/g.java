// Stand-in for ExoPlayer's com.google.android.exoplayer2.d.g (DrmSessionManager), a parameter type.
package com.google.android.exoplayer2.d;

public interface g<T> {
}
