// Stand-in for ExoPlayer's com.google.android.exoplayer2.k.l (DefaultBandwidthMeter).
package com.google.android.exoplayer2.k;

public class l {
}
