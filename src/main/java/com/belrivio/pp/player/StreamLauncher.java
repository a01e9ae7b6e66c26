/*
 * Sends a background request to a track's token URL, starting one thread per launch. The requests
 * are chained so each waits for the one started before it. Each thread records the previously
 * active thread when constructed, then joins it for at most 10 s before calling
 * IoUtils.downloadFile.
 */
package com.belrivio.pp.player;

import android.text.TextUtils;
import android.util.Log;

import com.belrivio.pp.custom.Track;
import com.belrivio.pp.util.IoUtils;

public class StreamLauncher
{
    public static void launch(Track track)
    {
        new StarterThread(track).start();
    }

    private static class StarterThread extends Thread
    {
        private static final String tag = StreamLauncher.class.getSimpleName();
        private static Thread activeThread;

        private String url = null;
        private Thread previousThread = null;

        public StarterThread(Track track)
        {
            // A track without a token is never registered as active, and its thread's run returns
            // at once.
            if (track == null || TextUtils.isEmpty(track.token))
                return;

            url = track.token;
            synchronized (this)
            {
                previousThread = activeThread;
                activeThread = this;
            }
        }

        @Override
        public void run()
        {
            if (TextUtils.isEmpty(url))
                return;

            // wait for the previous request to finish first
            if (previousThread != null && previousThread.isAlive())
            {
                try
                {
                    // After the 10 s timeout or an interrupt, the request goes ahead anyway.
                    previousThread.join(10000);
                }
                catch (InterruptedException exc)
                {
                    Log.w(tag, exc.getMessage());
                }
            }
            previousThread = null;
            IoUtils.downloadFile(null, url, 4000, 4000, 0);
            synchronized (this)
            {
                activeThread = null;
            }
        }
    }
}
