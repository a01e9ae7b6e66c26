/*
 * Draws a timed panel on the top screen edge with an on/off icon and a thin level bar along its
 * bottom, sized in canvas fractions. It slides up out of view during its last 150 ms. The
 * constructor passes value and flag to TimedLayer, fills the static geometry shared by all
 * instances and loads the icons. Each draw call rebuilds every rectangle from the canvas size,
 * with no clipping.
 */
package com.belrivio.pp.g.toggle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.belrivio.pp.PlayerView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.carousel.BitmapItem;
import com.belrivio.pp.carousel.DrawUtil;
import com.belrivio.pp.osd.TimedLayer;

public class ToggleFlatSwitch extends TimedLayer
{
    /**
     * These are static fractions of the canvas size, rewritten by each constructor call.
     */
    private static float trackLeft; //relative
    private static float trackWidth; //relative
    private static float trackTop; //relative
    private static float trackHeight; //relative

    private static float thumbInset; //relative
    private static float thumbSize;

    private Bitmap offIcon = null;
    private Bitmap onIcon = null;
    private BitmapItem thumb = null;

    private RectF trackRect = new RectF();
    private Paint paint = new Paint();

    public ToggleFlatSwitch(float value, boolean flag)
    {
        super(value, flag);

        initDimensions();
        offIcon = ThemeManager.getIcon(2021);
        onIcon = ThemeManager.getIcon(2022);
        thumb = new BitmapItem(true);
        thumb.setHeightBased(false);
        thumb.setFitMode(1);
    }

    private void initDimensions()
    {
        trackLeft = 0.4f; //relative
        trackWidth = 0.2f; //relative
        trackTop = 0.0f; //relative
        // Heights scale with the PlayerView.sizeTable entry in use when the instance is built.
        trackHeight = 0.045f * PlayerView.sizeTable[PlayerView.sizeIndex]; //relative

        thumbInset = 0.008f * PlayerView.sizeTable[PlayerView.sizeIndex]; //relative
        thumbSize = 0.032f * PlayerView.sizeTable[PlayerView.sizeIndex];
    }

    @Override
    public void draw(Canvas g)
    {
        if (!isAlive())
            return;

        paint.setAntiAlias(true);
        paint.setStrokeWidth(1);

        // slide out during the last 150 ms of the lifetime
        float tTop = trackTop;
        if (startMillis != 0 && lifetimeMillis > 0)
        {
            long currentTime = System.currentTimeMillis();
            if (currentTime - startMillis > lifetimeMillis - 150)
            {
                // The ratio goes from -1 to 0 over the final 150 ms, lifting the panel by up to
                // one full height. With 75 ms left the ratio is -0.5, so half the panel is above
                // the edge.
                float animRatio = (currentTime - startMillis - lifetimeMillis) / 150.0f;
                tTop -= trackHeight * (animRatio + 1);
            }
        }

        //track
        float left = g.getWidth() * trackLeft;
        float top = g.getHeight() * tTop;
        float right = g.getWidth() * trackWidth + left;
        float bottom = g.getHeight() * trackHeight + top;
        trackRect.set(left, top, right, bottom);
        DrawUtil.setColorWithAlpha(ThemeManager.volumeWindowBg, 1.0f, paint);
        paint.setStyle(Paint.Style.FILL);
        g.drawRect(trackRect, paint);

        //icon
        thumb.setFractions(trackLeft, (trackHeight - thumbInset - thumbSize) / 2 + tTop, trackWidth, thumbSize);
        // The icon spans the track width and is centered in the height above the strip. When the
        // size entry is 1, each side gets (0.045 - 0.008 - 0.032) / 2 = 0.0025.
        thumb.setBitmap(flag ? onIcon : offIcon);
        thumb.drawPlain(g);

        //boost
        float boostHeight = g.getHeight() * thumbInset;
        // The strip is thumbInset tall and sits flush with the panel's bottom edge.
        float boostTop = tTop + (trackHeight - thumbInset);
        left = g.getWidth() * trackLeft;
        top = g.getHeight() * boostTop;
        right = left + g.getWidth() * trackWidth;
        bottom = top + boostHeight;
        trackRect.set(left, top, right, bottom);
        DrawUtil.setColorWithAlpha(ThemeManager.volumeBarBg, 1.0f, paint);
        paint.setStyle(Paint.Style.FILL);
        g.drawRect(trackRect, paint);
        // Above 1, the full strip gets the normal color and the part beyond 1 is overlaid in the
        // boost color. For example, 1.25 shows a quarter-width boost segment.
        if (value > 1)
        {
            DrawUtil.setColorWithAlpha(ThemeManager.volumeBarFg, 1.0f, paint);
            g.drawRect(trackRect, paint);
        }
        // trackRect still spans the full strip, so width() is the 100% length.
        right = left + trackRect.width() * (value > 1 ? value - 1 : value);
        trackRect.set(left, top, right, bottom);
        DrawUtil.setColorWithAlpha(value > 1 ? ThemeManager.volumeBarBoostFg : ThemeManager.volumeBarFg, 1.0f, paint);
        paint.setStyle(Paint.Style.FILL);
        g.drawRect(trackRect, paint);
    }
}
