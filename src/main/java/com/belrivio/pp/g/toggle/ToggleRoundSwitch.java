/*
 * Draws a timed, bordered panel on the top screen edge with an on/off icon at its left and a
 * horizontal level bar to the icon's right. It slides up out of view during its last 150 ms. The
 * constructor fills the static geometry shared by all instances and builds the icon item. Each
 * draw call measures the icon, then derives the bar's start from the icon's width.
 * ThemeManager.roundedVolumeBar switches the bar between plain and rounded rectangles, with a clip
 * that keeps the partial fill inside the rounded outline.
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

public class ToggleRoundSwitch extends TimedLayer
{
    private static float trackLeft; //relative
    private static float trackWidth; //relative
    private static float trackTop; //relative
    private static float trackHeight; //relative

    private static float thumbInset; //relative

    /**
     * thumbStartRatio (0.41) and thumbEndRatio (0.59) are horizontal canvas fractions for where
     * the icon starts and the bar ends. thumbInset is a width fraction for the gap after the icon
     * and is not scaled by size.
     */
    private static float thumbEndRatio; //relative

    private static float thumbMargin; //relative

    private static float thumbStartRatio; //relative
    private static float thumbSize; //relative

    private Bitmap offIcon = null;
    private Bitmap onIcon = null;
    private BitmapItem thumb = null;

    private RectF trackRect = new RectF();
    private RectF thumbRect = new RectF();
    private Path clipPath = new Path();
    private Paint paint = new Paint();

    public ToggleRoundSwitch(float value, boolean flag)
    {
        super(value, flag);

        initDimensions();
        offIcon = ThemeManager.getIcon(2021);
        onIcon = ThemeManager.getIcon(2022);
        // These initial fractions are replaced by setFractions on every draw.
        thumb = new BitmapItem(thumbStartRatio, trackTop + (trackHeight - thumbSize) / 2, thumbSize, thumbSize, true);
    }

    private void initDimensions()
    {
        trackLeft = 0.4f; //relative
        trackWidth = 0.2f; //relative
        trackTop = 0.0f; //relative
        trackHeight = 0.045f * PlayerView.sizeTable[PlayerView.sizeIndex]; //relative

        thumbInset = 0.015f; //relative
        thumbEndRatio = 0.59f; //relative
        thumbMargin = 0.015f * PlayerView.sizeTable[PlayerView.sizeIndex]; //relative
        thumbStartRatio = 0.41f; //relative
        thumbSize = 0.035f * PlayerView.sizeTable[PlayerView.sizeIndex]; //relative
    }

    @Override
    public void draw(Canvas g)
    {
        if (!isAlive())
            return;

        // The matching restore at the end also removes the clip applied for rounded bars.
        g.save();

        paint.setAntiAlias(true);
        paint.setStrokeWidth(1);

        // slide out during the last 150 ms of the lifetime
        float tTop = trackTop;
        if (startMillis != 0 && lifetimeMillis > 0)
        {
            long currentTime = System.currentTimeMillis();
            if (currentTime - startMillis > lifetimeMillis - 150)
            {
                float animRatio = (currentTime - startMillis - lifetimeMillis) / 150.0f;
                // The ratio goes from -1 with 150 ms left to 0 at expiry, so the panel rises by up
                // to one height. At 75 ms left it has risen by half.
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
        // The border is stroked over the fill using the same rectangle.
        DrawUtil.setColorWithAlpha(ThemeManager.volumeWindowBorder, 1.0f, paint);
        paint.setStyle(Paint.Style.STROKE);
        g.drawRect(trackRect, paint);

        //icon
        thumb.setFractions(thumbStartRatio, (trackHeight - thumbSize) / 2 + tTop, thumbSize, thumbSize);
        // The first entry is added to pixel coordinates below, so the bar's start follows the
        // measured icon width.
        float[] thumbSizes = thumb.computeSize(g);
        float thumbWidth = thumbSizes[0];
        thumb.setBitmap(flag ? onIcon : offIcon);
        thumb.drawPlain(g);

        //boost
        float boostHeight = g.getHeight() * thumbMargin;
        // The bar is thumbMargin tall and centered vertically in the panel.
        float boostTop = tTop + (trackHeight - thumbMargin) / 2;
        left = g.getWidth() * trackLeft + thumbWidth + g.getWidth() * thumbInset;
        // The bar runs from the icon plus the gap to 0.59 of the width. On a 1000 px canvas with
        // an icon width of 35, left = 400 + 35 + 15 = 450 and length = 590 - 450 = 140.
        float boostWidth = g.getWidth() * thumbEndRatio - left;
        top = g.getHeight() * boostTop;
        right = left + boostWidth;
        bottom = top + boostHeight;
        thumbRect.set(left, top, right, bottom);
        DrawUtil.setColorWithAlpha(ThemeManager.volumeBarBg, 1.0f, paint);
        paint.setStyle(Paint.Style.FILL);
        // A corner radius of half the bar height makes both ends semicircular.
        if (ThemeManager.roundedVolumeBar)
            g.drawRoundRect(thumbRect, boostHeight / 2, boostHeight / 2, paint);
        else
            g.drawRect(thumbRect, paint);
        if (value > 1)
        {
            DrawUtil.setColorWithAlpha(ThemeManager.volumeBarFg, 1.0f, paint);
            if (ThemeManager.roundedVolumeBar)
                g.drawRoundRect(thumbRect, boostHeight / 2, boostHeight / 2, paint);
            else
                g.drawRect(thumbRect, paint);
        }
        if (ThemeManager.roundedVolumeBar)
        {
            // The clip rectangle reaches 1 px further left and 2 px further right than the bar, so
            // the partial fill cannot spill past the rounded ends.
            thumbRect.set(left - 1, top, right + 2, bottom);
            clipPath.rewind();
            clipPath.addRoundRect(thumbRect, boostHeight / 2, boostHeight / 2, Path.Direction.CW);
            g.clipPath(clipPath);
        }
        // Value 0.5 fills 70 of 140 px. Value 1.5 overlays 70 px of boost color on a bar already
        // fully painted in the normal color.
        float fillRight = left + boostWidth * (value > 1 ? value - 1 : value);
        thumbRect.set(left, top, fillRight, bottom);
        DrawUtil.setColorWithAlpha(value > 1 ? ThemeManager.volumeBarBoostFg : ThemeManager.volumeBarFg, 1.0f, paint);
        paint.setStyle(Paint.Style.FILL);
        if (ThemeManager.roundedVolumeBar)
            g.drawRoundRect(thumbRect, boostHeight / 2, boostHeight / 2, paint);
        else
            g.drawRect(thumbRect, paint);

        // The whole-bar outline is drawn last, 2 px wide, so it sits over both fills.
        thumbRect.set(left, top, right, bottom);
        DrawUtil.setColorWithAlpha(ThemeManager.volumeBarStroke, 1.0f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        if (ThemeManager.roundedVolumeBar)
            g.drawRoundRect(thumbRect, boostHeight / 2, boostHeight / 2, paint);
        else
            g.drawRect(thumbRect, paint);

        g.restore();
    }
}
