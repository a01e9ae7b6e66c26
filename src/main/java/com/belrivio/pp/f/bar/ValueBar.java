/*
 * Draws a bar at the top of its slot, with the title under its left end and the subtitle under its
 * right end, and returns touchPercent over the full slot. The heights of the two labels, each plus
 * a 1% gap, are kept so callers can read them through the getters after a draw.
 */
package com.belrivio.pp.f.bar;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.carousel.DrawUtil;
import com.belrivio.pp.carousel.ProgressBase;

public class ValueBar extends ProgressBase {
    private RectF barRect = new RectF();
    private RectF progressRect3 = new RectF();
    /**
     * Last title height plus 1% of canvas height, or 0 when the title drew nothing; left as it was
     * when there is no title renderer.
     */
    private float topTextHeight = 0;
    private float bottomTextHeight = 0;

    public float getTopTextHeight() {
        return topTextHeight;
    }

    @Override
    protected float computeValue(Canvas c) {
        float whRatio = (float) c.getHeight() / c.getWidth();
        if (titleText != null) {
            // The labels sit in the band of height value that starts where the bar area ends, at y
            // + (maxValue - value).
            titleText.setFractions(x + whRatio * 0.01f, y + (maxValue - value), 0.1f, value);
            titleText.setAlpha(alpha);
            topTextHeight = titleText.draw(c);
            if (topTextHeight > 0) {
                topTextHeight += c.getHeight() * 0.01f;
            }
        }
        if (subtitleText != null) {
            subtitleText.setFractions(x + width - 0.1f - whRatio * 0.01f, y + (maxValue - value), 0.1f, value);
            subtitleText.setAlpha(alpha);
            bottomTextHeight = subtitleText.draw(c);
            if (bottomTextHeight > 0) {
                bottomTextHeight += c.getHeight() * 0.01f;
            }
        }
        // The bar area is maxValue - value of the slot; the bar takes its top 75%, and the
        // animated fill takes the remaining 25% under the bar.
        float rowHeight = c.getHeight() * (maxValue - value) * 0.75f;
        float rowY = y;
        float rowX = c.getWidth() * x;
        float rowRight = c.getWidth() * width + rowX;
        float rowTop = c.getHeight() * rowY;
        float rowBottom = rowTop + rowHeight;
        DrawUtil.setColorWithAlpha(ThemeManager.timelineLineBg, alpha, paint);
        barRect.set(
                rowX,
                rowTop,
                rowRight,
                rowBottom
        );
        paint.setStyle(Paint.Style.FILL);
        c.drawRect(barRect, paint);
        if (animated) {
            drawBar(c, barRect, rowHeight);
        }
        if (target > 0) {
            float offset = target / 100f * (c.getWidth() * width);
            float progressLimit = rowX + offset;
            if (animated) {
                // With height 1000, maxValue 0.1 and value 0.04, the bar spans 45 px and this
                // strip runs from 45 to 60 px below the slot top.
                progressRect3.set(
                        rowX,
                        rowY * c.getHeight() + rowHeight,
                        progressLimit,
                        rowY * c.getHeight() + c.getHeight() * (maxValue - value)
                );
            } else {
                progressRect3.set(
                        rowX,
                        rowTop,
                        progressLimit,
                        rowBottom
                );
            }
            DrawUtil.setColorWithAlpha(
                    animated ? ThemeManager.timelineLineBufferedOver : ThemeManager.timelineLineBuffered,
                    alpha,
                    paint
            );
            paint.setStyle(Paint.Style.FILL);
            c.drawRect(progressRect3, paint);
        }
        if (!animated) {
            drawBar(c, barRect, rowHeight);
        }
        DrawUtil.setColorWithAlpha(ThemeManager.timelineLineStroke, alpha, paint);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);
        c.drawRect(barRect, paint);

        // The hit area keeps the bar's horizontal extent but covers the whole slot height.
        rowTop = c.getHeight() * y;
        rowY = rowTop + c.getHeight() * (maxValue);
        rowX = barRect.left;
        rowRight = barRect.right;
        barRect.set(
                rowX,
                rowTop,
                rowRight,
                rowY
        );
        return touchPercent(barRect);
    }

    public float getBottomTextHeight() {
        return bottomTextHeight;
    }
}
