// Stand-in for ExoPlayer's com.google.android.exoplayer2.d.k (FrameworkMediaCrypto), a type argument.
package com.google.android.exoplayer2.d;

public class k {
}
