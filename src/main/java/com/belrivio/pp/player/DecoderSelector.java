/*
 * Keeps one static fallback state for choosing a decoder name for a playback request, moving on to
 * the next name after a failure. applyDecoder or applyConfig records a track or codec request and
 * returns the first name not yet marked failed. markFailed rules out the current name, and a
 * repeat call with the same request moves to the next. A different request, or one made after
 * every name has failed, starts over through reset. applyTo reopens the stored request on a
 * controller.
 */
package com.belrivio.pp.player;

import com.alexplay.appax.R;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.custom.Track;

public class DecoderSelector
{
    private static int currentIndex = -1;
    private static Track decoder;
    private static String codecName;
    private static String codecProfile;
    private static int codecWidth;
    private static int codecHeight;
    /**
     * These names are read during class loading, so MainActivity.appContext must be set before
     * first use.
     */
    private static String[] decoderNames = new String[]{
            MainActivity.appContext.getString(R.string.array_decoder_value_native),
            MainActivity.appContext.getString(R.string.array_decoder_value_hw)
    };
    private static boolean[] available = new boolean[decoderNames.length];

    /**
     * This block runs after the field initializers above, so available already has its length.
     */
    static
    {
        reset();
    }

    public static String applyDecoder(Track decoder)
    {
        if (decoder == null)
            return null;

        // Example with names A and B: the first call gives A. After markFailed, the same track
        // gives B. Once B fails nothing remains, so the next call resets and gives A again.
        if (!decoder.isSameAs(DecoderSelector.decoder) || !hasRemaining(false))
            reset();
        DecoderSelector.decoder = decoder;
        return nextAvailable();
    }

    public static String applyConfig(String codecName, String codecProfile, int codecWidth, int codecHeight)
    {
        if (codecName == null)
            return null;

        if (!codecName.equals(DecoderSelector.codecName) || !hasRemaining(false))
            reset();
        DecoderSelector.codecName = codecName;
        DecoderSelector.codecProfile = codecProfile;
        DecoderSelector.codecWidth = codecWidth;
        DecoderSelector.codecHeight = codecHeight;
        return nextAvailable();
    }

    public static void reset()
    {
        for (int i = 0; i < available.length; i++)
            available[i] = true;
        currentIndex = -1;
        decoder = null;
        codecName = null;
        codecProfile = null;
        codecWidth = 0;
        codecHeight = 0;
    }

    public static boolean applyTo(PlaybackController controller)
    {
        if (controller == null)
            return false;
        if (decoder != null)
        {
            controller.openItem(decoder);
            return true;
        }
        else if (codecName != null)
        {
            controller.openUrl(codecName, codecProfile, codecWidth, codecHeight);
            return true;
        }
        return false;
    }

    public static boolean hasRemaining(boolean skipCurrent)
    {
        for (int i = 0; i < available.length; i++)
        {
            // With skipCurrent true, this asks whether anything besides the name now in use is
            // left.
            if (skipCurrent && i == currentIndex)
                continue;
            if (available[i])
                return true;
        }
        return false;
    }

    public static boolean isActive()
    {
        return currentIndex >= 0 && (decoder != null || codecName != null);
    }

    public static void markFailed()
    {
        if (currentIndex >= 0 && currentIndex < available.length)
            available[currentIndex] = false;
        // Clearing the index makes isActive false until the next apply call.
        currentIndex = -1;
    }

    private static String nextAvailable()
    {
        currentIndex = -1;
        for (int i = 0; i < available.length; i++)
        {
            if (available[i])
            {
                // the first decoder is skipped when the stored reset state is 2 or 3
                if (i == 0 && (PlaybackController.loadDecoderResetState() == 2 ||
                        PlaybackController.loadDecoderResetState() == 3))
                {
                    // The skip is recorded as a failure, so index 0 stays excluded until reset.
                    available[i] = false;
                    continue;
                }
                currentIndex = i;
                return decoderNames[i];
            }
        }
        return null;
    }
}
