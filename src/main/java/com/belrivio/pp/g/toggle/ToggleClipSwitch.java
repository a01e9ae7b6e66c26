/*
 * Draws a timed panel pinned to the top or bottom screen edge, holding an on/off icon and a thin
 * level bar, and slides it off that edge during its last 150 ms. The constructor passes value and
 * flag to TimedLayer, fills the shared static geometry and loads both icons. On each call, draw
 * rebuilds every rectangle from the canvas size and clips everything to the panel's rounded shape.
 */
package com.belrivio.pp.g.toggle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.belrivio.pp.PlayerView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.carousel.BitmapItem;
import com.belrivio.pp.carousel.DrawUtil;
import com.belrivio.pp.osd.TimedLayer;

public class ToggleClipSwitch extends TimedLayer
{
    /**
     * These are fractions of the canvas width and height. Because they are static, each
     * constructor call rewrites them for every instance.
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

    private Path clipPath = new Path();
    private RectF trackRect = new RectF();
    private Paint paint = new Paint();

    public ToggleClipSwitch(float value, boolean flag)
    {
        super(value, flag);

        initDimensions();
        offIcon = ThemeManager.getIcon(2021);
        onIcon = ThemeManager.getIcon(2023);
        thumb = new BitmapItem(true);
        thumb.setHeightBased(false);
        thumb.setFitMode(1);
    }

    private void initDimensions()
    {
        trackLeft = 0.4f; //relative
        trackWidth = 0.2f; //relative
        trackHeight = 0.045f * PlayerView.sizeTable[PlayerView.sizeIndex]; //relative
        // With the info bar at the top, the panel sits on the bottom edge; a height of 0.045 gives
        // a top of 0.955. Otherwise it sits on the top edge.
        trackTop = ThemeManager.isInfoBarTopPos() ? 1.0f - trackHeight : 0.0f; //relative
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
        boolean infoBarTopPos = ThemeManager.isInfoBarTopPos();

        // slide out during the last 150 ms of the lifetime
        float tTop = trackTop;
        if (startMillis != 0 && lifetimeMillis > 0)
        {
            long currentTime = System.currentTimeMillis();
            if (currentTime - startMillis > lifetimeMillis - 150)
            {
                // The ratio runs from -1 when 150 ms remain to 0 at expiry, so the offset grows
                // from zero to one panel height. For example, a 3000 ms lifetime with 2925 ms
                // elapsed gives -0.5, which is half a height, pushing the panel past its edge.
                float animRatio = (currentTime - startMillis - lifetimeMillis) / 150.0f;
                tTop += infoBarTopPos ? trackHeight * (animRatio + 1) : -trackHeight * (animRatio + 1);
            }
        }

        //track
        float left = g.getWidth() * trackLeft;
        float top = g.getHeight() * tTop;
        float right = g.getWidth() * trackWidth + left;
        float bottom = g.getHeight() * trackHeight + top;
        trackRect.set(left, top, right, bottom);
        float cornerRadius = PlayerView.rowHeight * g.getHeight() / 6f;
        // The radius pairs run top-left, top-right, bottom-right, bottom-left, so only the two
        // corners facing the screen center are rounded.
        float[] radius = infoBarTopPos ? new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0f, 0f, 0f, 0f} :
                new float[]{0f, 0f, 0f, 0f, cornerRadius, cornerRadius, cornerRadius, cornerRadius};
        clipPath.reset();
        clipPath.addRoundRect(trackRect, radius, Path.Direction.CW);
        // The clip lasts until restore at the end of draw, so the icon and bar are cut to the
        // rounded shape too.
        g.save();
        g.clipPath(clipPath);
        DrawUtil.setColorWithAlpha(ThemeManager.volumeWindowBg, 1.0f, paint);
        paint.setStyle(Paint.Style.FILL);
        g.drawRect(trackRect, paint);

        //icon
        thumb.setFractions(trackLeft, infoBarTopPos ? tTop + thumbInset +
                (trackHeight - thumbInset - thumbSize) / 2 :
                (trackHeight - thumbInset - thumbSize) / 2 + tTop,
                trackWidth, thumbSize);
        // The fractions set above center the icon in the height the bar strip leaves free. With a
        // size entry of 1, that leaves (0.045 - 0.008 - 0.032) / 2 = 0.0025 of gap on each side.
        thumb.setBitmap(flag ? onIcon : offIcon);
        thumb.drawPlain(g);

        //boost
        float boostHeight = g.getHeight() * thumbInset;
        // The strip is thumbInset tall and lies along the edge facing the screen center: the
        // panel's top when it sits on the bottom edge, its bottom otherwise.
        float boostTop = infoBarTopPos ? tTop : tTop + (trackHeight - thumbInset);
        left = g.getWidth() * trackLeft;
        top = g.getHeight() * boostTop;
        right = left + g.getWidth() * trackWidth;
        bottom = top + boostHeight;
        trackRect.set(left, top, right, bottom);
        DrawUtil.setColorWithAlpha(ThemeManager.volumeBarBg, 1.0f, paint);
        paint.setStyle(Paint.Style.FILL);
        g.drawRect(trackRect, paint);
        // Above 1, the whole strip gets the normal color and only the excess is drawn in the boost
        // color. Value 1.3 shows a full strip plus 30% boost, while 0.6 fills 60% over the
        // background.
        if (value > 1)
        {
            DrawUtil.setColorWithAlpha(ThemeManager.volumeBarFg, 1.0f, paint);
            g.drawRect(trackRect, paint);
        }
        // trackRect still spans the full strip here, so its width is the 100% length.
        right = left + trackRect.width() * (value > 1 ? value - 1 : value);
        trackRect.set(left, top, right, bottom);
        DrawUtil.setColorWithAlpha(value > 1 ? ThemeManager.volumeBarBoostFg : ThemeManager.volumeBarFg, 1.0f, paint);
        paint.setStyle(Paint.Style.FILL);
        g.drawRect(trackRect, paint);
        g.restore();
    }
}
