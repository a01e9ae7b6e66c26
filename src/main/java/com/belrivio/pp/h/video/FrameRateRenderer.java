/*
 * Estimates a video stream's frame rate from the presentation timestamps passed to the renderer's
 * b method. The override of a builds a FrameRateMeter, adds it to the list it receives and keeps
 * it in a field so getFrameRate can query it. The meter sorts each interval between successive
 * timestamps into one of eight frame-rate bins. estimateFrameRate picks the fullest bin once
 * enough samples exist and caches that answer, after which sampling stops.
 */
package com.belrivio.pp.h.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;

import com.google.android.exoplayer2.d.g;
import com.google.android.exoplayer2.d.k;
import com.google.android.exoplayer2.e_2;
import com.google.android.exoplayer2.f.c;
import com.google.android.exoplayer2.m.e;
import com.google.android.exoplayer2.m.h;
import com.google.android.exoplayer2.x;

import java.util.ArrayList;

public class FrameRateRenderer extends e_2 {

    /**
     * Null until a has run; each call to a replaces it with a new meter.
     */
    private FrameRateMeter meter = null;

    public FrameRateRenderer(Context context) {
        super(context);
    }

    @Override
    protected void a(Context context, g<k>
            drmSessionManager, long allowedJoiningTimeMs, Handler eventHandler, h
                                eventListener, int maxDroppedFrameCountToNotify, ArrayList<x> renderersList) {

       meter = new FrameRateMeter(context, c.a, allowedJoiningTimeMs,
                drmSessionManager, false, eventHandler, eventListener, 50);
       renderersList.add(meter);
    }

    /**
     * -1 means no meter exists yet or it has not decided; 0 means it gave up for lack of samples.
     */
    public float getFrameRate() {
        if (meter != null) {
            return meter.estimateFrameRate();
        }
        return -1.0f;
    }

    private class FrameRateMeter extends e {

        /**
         * Starts at 0, so the first frame's timestamp is measured as an interval from 0 and counts
         * only if it lies between 15000 and 45000 microseconds.
         */
        private long lastFrameTime = 0;
        /**
         * -1 while undecided; any value of 0 or more is final and stops b from sampling.
         */
        private float frameRate = -1.0f;
        /**
         * Counts estimate calls that found fewer than 5 samples.
         */
        private int idleFrames = 0;
        // bins 1..8, index 0 unused
        private int[] histogram = new int[9];

        public FrameRateMeter(Context context, c mediaCodecSelector, long allowedJoiningTimeMs,
                g<k> drmSessionManager, boolean playClearSamplesWithoutKeys, Handler eventHandler, h eventListener, int maxDroppedFrameCountToNotify) {
            super(context, mediaCodecSelector, allowedJoiningTimeMs, drmSessionManager, playClearSamplesWithoutKeys, eventHandler, eventListener, maxDroppedFrameCountToNotify);
            for (int b = 0; b < histogram.length; b++) {
                histogram[b] = 0;
            }
        }

        public float estimateFrameRate() {
            if (frameRate >= 0) {
                return frameRate;
            }
            int bmax = 0;
            int ssum = 0;
            int most = -1;
            // Only a strictly larger count replaces the leader, so ties go to the lower bin.
            for (int b = 0; b < histogram.length; b++) {
                if (histogram[b] > bmax) {
                    bmax = histogram[b];
                    most = b;
                }
                ssum += histogram[b];
            }
            // With fewer than 5 samples, idleFrames goes 0 to 1 to 2 to 3 over three calls that
            // return -1, and the fourth call fixes the rate at 0 permanently.
            if (ssum < 5) {
                if (idleFrames < 3) {
                    idleFrames++; return -1.0f;
                }
                frameRate = 0;
                return frameRate;
            }
            switch (most) {
                case 1:
                    frameRate = 23.976f;
                    break;
                case 2:
                    frameRate = 24f;
                    break;
                case 3:
                    frameRate = 25f;
                    break;
                case 4:
                    frameRate = 29.97f;
                    break;
                case 5:
                    frameRate = 30f;
                    break;
                case 6:
                    frameRate = 50f;
                    break;
                case 7:
                    frameRate = 59.94f;
                    break;
                case 8:
                    frameRate = 60f;
                    break;
                default:
                    frameRate = 59.94f;
            }
            return frameRate;
        }

        @TargetApi(21)
        @Override
        protected void b(MediaCodec codec, int index, long presentationTimeUs, long releaseTimeNs) {
            super.b(codec, index, presentationTimeUs, releaseTimeNs);
            if (frameRate >= 0) {
                return;
            }
            // Repeated timestamps are skipped; any other timestamp becomes the new reference even
            // when its interval is rejected, as after a seek.
            if (lastFrameTime != presentationTimeUs) {
                long intv = presentationTimeUs - lastFrameTime;
                // Accepts intervals of 15000 to 45000 microseconds, about 66.7 down to 22.2 fps.
                // For example, 40000 µs gives 25 fps into bin 3, and 41708 µs gives about 23.976
                // fps into bin 1.
                if (intv >= 15000L && intv <= 45000L) {
                    float fps = 1e6f/((float)intv);
                    if (fps < 23.995f) {
                        histogram[1]++; // 23.97
                    } else if (fps < 24.25f) {
                        histogram[2]++; // 24
                    } else if (fps < 27f) {
                        histogram[3]++; // 25
                    } else if (fps < 29.995f) {
                        histogram[4]++; // 29.97
                    } else if (fps < 35f) {
                        histogram[5]++; // 30
                    } else if (fps < 56.5f) {
                        histogram[6]++; // 50
                    } else if (fps < 59.995f || fps > 62f) {
                        histogram[7]++; // 59.94
                    } else {
                        histogram[8]++; // 60
                    }
                }
                lastFrameTime = presentationTimeUs;
            }
        }
    }
}
