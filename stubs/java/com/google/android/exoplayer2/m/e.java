// Stand-in for ExoPlayer's com.google.android.exoplayer2.m.e (MediaCodecVideoRenderer). The stand-in
// player decodes nothing, so no output buffer is ever rendered through b.
package com.google.android.exoplayer2.m;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;

import com.google.android.exoplayer2.d.g;
import com.google.android.exoplayer2.d.k;
import com.google.android.exoplayer2.f.c;
import com.google.android.exoplayer2.x;

public class e implements x {

	public e(Context context, c mediaCodecSelector, long allowedJoiningTimeMs, g<k> drmSessionManager,
			boolean playClearSamplesWithoutKeys, Handler eventHandler, h eventListener, int maxDroppedFramesToNotify) {
	}

	/** renderOutputBufferV21 */
	protected void b(MediaCodec codec, int index, long presentationTimeUs, long releaseTimeNs) {
	}
}
