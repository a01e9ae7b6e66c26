/*
 * Draws a bar between a title on its left and a subtitle on its right, each laid out in a 0.1-wide
 * box, and returns touchPercent over the full slot. The bar is shortened by the widths the labels
 * return plus a small gap, and sits near the vertical middle of the slot. When
 * ThemeManager.roundedTimeline is set it gets rounded ends, and a rounded clip keeps the bar
 * pattern and target fill inside the outline. The outline is drawn last so it covers the edges of
 * the fill.
 */
package com.belrivio.pp.f.bar;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.carousel.DrawUtil;
import com.belrivio.pp.carousel.ProgressBase;

public class PercentBar extends ProgressBase {
    private Path clipPath = new Path();
    private RectF clipRect = new RectF();
    private RectF barRect = new RectF();
    private RectF progressRect2 = new RectF();
    private float baselineRatio = 0;

    public PercentBar() {
        super();
        android.graphics.Paint.FontMetrics metrics = paint.getFontMetrics();
        // Extra font space above the ascent minus the space below the descent, as a fraction of
        // the full font height and halved; computeValue moves the bar down by this share of the
        // slot height.
        baselineRatio = (-(metrics.top - metrics.ascent) - (metrics.bottom - metrics.descent)) / (-metrics.top + metrics.bottom) / 2f;
    }

    @Override
    protected float computeValue(Canvas c) {
        float leftMargin = 0;
        float rightMargin = 0;
        if (titleText != null) {
            titleText.setFractions(x, y, 0.1f, maxValue);
            // A gap of 0.75% of canvas height is added to the label width so the bar starts clear
            // of the text.
            float extraPadding = c.getHeight() * 0.0075f;
            titleText.setAlpha(alpha);
            leftMargin = extraPadding + titleText.draw(c);
        }
        if (subtitleText != null) {
            subtitleText.setFractions(x + width - 0.1f, y, 0.1f, maxValue);
            float extraPadding = c.getHeight() * 0.0075f;
            subtitleText.setAlpha(alpha);
            rightMargin = extraPadding + subtitleText.draw(c);
        }
        float rowHeight = c.getHeight() * maxValue * 0.375f;
        // Without the font shift the bar is centered in the slot: its top is at 0.3125 of maxValue
        // and its 0.375-high body ends at 0.6875.
        float rowY = y + maxValue * 0.3125f + maxValue * baselineRatio;
        float rowX = c.getWidth() * x + leftMargin;
        // The right edge works out to x * W + width * W - rightMargin, so the bar stops before the
        // subtitle.
        float rowRight = c.getWidth() * width + rowX - (leftMargin + rightMargin);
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
        if (ThemeManager.roundedTimeline) {
            c.drawRoundRect(barRect, rowHeight / 2f, rowHeight / 2f, paint);
        } else {
            c.drawRect(barRect, paint);
        }
        if (ThemeManager.roundedTimeline) {
            // The clip is widened by 1 px on the left and 2 px on the right, and it is applied
            // before drawBar and the target fill so both follow the rounded ends.
            clipRect.set(rowX - 1, rowTop, rowRight + 2, rowBottom);
            clipPath.rewind();
            clipPath.addRoundRect(
                    clipRect,
                    rowHeight / 2f,
                    rowHeight / 2f,
                    Path.Direction.CW
            );
            c.clipPath(clipPath);
        }
        if (animated) {
            drawBar(c, barRect, rowHeight);
        }
        if (target > 0) {
            // The percentage is taken of the width left between the labels, not of the full slot
            // width.
            float offset = target / 100f * ((c.getWidth() * width) - (leftMargin + rightMargin));
            float progressLimit = rowX + offset;
            if (animated) {
                // The animated fill covers only the bottom quarter of the bar height.
                progressRect2.set(
                        rowX,
                        rowTop + rowHeight * 0.75f,
                        progressLimit,
                        rowBottom
                );
            } else {
                progressRect2.set(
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
            // Only the static fill gets rounded corners; the thin animated strip is drawn square
            // and is trimmed by the clip when rounding is on.
            if (ThemeManager.roundedTimeline & !animated) {
                c.drawRoundRect(progressRect2, rowHeight / 2f, rowHeight / 2f, paint);
            } else {
                c.drawRect(progressRect2, paint);
            }
        }
        if (!animated) {
            drawBar(c, barRect, rowHeight);
        }
        DrawUtil.setColorWithAlpha(ThemeManager.timelineLineStroke, alpha, paint);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);
        if (ThemeManager.roundedTimeline) {
            c.drawRoundRect(barRect, rowHeight / 2f, rowHeight / 2f, paint);
        } else {
            c.drawRect(barRect, paint);
        }

        rowTop = c.getHeight() * y;
        rowY = rowTop + c.getHeight() * maxValue;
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
}
