/*
 * Draws one horizontal bar under a line made of title, " - " and subtitle, then returns
 * touchPercent for the whole slot the bar occupies. The labels sit at the top of the slot with
 * height value. The bar takes 75% of the space left below them and is aligned to the slot's
 * bottom. Order matters: background fill first, then drawBar before the target fill when animated
 * or after it otherwise, and the 2 px outline last so it covers both. Right-to-left layout builds
 * the label line from the right edge inward.
 */
package com.belrivio.pp.f.bar;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.belrivio.pp.PlayerView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.carousel.DrawUtil;
import com.belrivio.pp.carousel.ProgressBase;
import com.belrivio.pp.carousel.TextRenderer;

public class LabelBar extends ProgressBase {
    /**
     * Shared " - " renderer, drawn only when a label before it returned a nonzero width.
     */
    private TextRenderer separator = new TextRenderer(" - ", ThemeManager.timelineText);
    private RectF barRect = new RectF();
    private RectF progressRect4 = new RectF();

    @Override
    protected float computeValue(Canvas c) {
        // Turns 1% of canvas height into a width fraction, so the side inset has the same pixel
        // size as vertical spacing: on 1920x1080, 0.5625 * 0.01 of the width is 10.8 px, which is
        // 1% of 1080.
        float whRatio = (float) c.getHeight() / c.getWidth();
        if (PlayerView.rightToLeft) {
            // Pieces are drawn in reverse order, subtitle first, each in a 0.3-wide box near the
            // right edge with gravity 2, and offset by the negated width already drawn.
            float rightMargin = 0;
            if (subtitleText != null) {
                subtitleText.setFractions(x + width - 0.3f - whRatio * 0.01f, y, 0.3f, value);
                subtitleText.setOffsets(-rightMargin, 0, 0, 0);
                subtitleText.setGravity(2);
                subtitleText.setAlpha(alpha);
                rightMargin += subtitleText.draw(c);
            }
            if (rightMargin > 0) {
                separator.setFractions(x + width - 0.3f - whRatio * 0.01f, y, 0.3f, value);
                separator.setOffsets(-rightMargin, 0, 0, 0);
                separator.setGravity(2);
                separator.setAlpha(alpha);
                rightMargin += separator.draw(c);
            }
            if (titleText != null) {
                titleText.setFractions(x + width - 0.3f - whRatio * 0.01f, y, 0.3f, value);
                titleText.setOffsets(-rightMargin, 0, 0, 0);
                titleText.setGravity(2);
                titleText.setAlpha(alpha);
                rightMargin += titleText.draw(c);
            }
        } else {
            float leftMargin = 0;
            if (titleText != null) {
                titleText.setFractions(x + whRatio * 0.01f, y, 0.3f, value);
                titleText.setAlpha(alpha);
                leftMargin += titleText.draw(c);
            }
            if (leftMargin > 0) {
                separator.setFractions(x + whRatio * 0.01f, y, 0.3f, value);
                separator.setOffsets(leftMargin, 0, -leftMargin, 0);
                separator.setAlpha(alpha);
                leftMargin += separator.draw(c);
            }
            if (subtitleText != null) {
                subtitleText.setFractions(x + whRatio * 0.01f, y, 0.3f, value);
                subtitleText.setOffsets(leftMargin, 0, -leftMargin, 0);
                subtitleText.setGravity(0);
                subtitleText.setAlpha(alpha);
                leftMargin += subtitleText.draw(c);
            }
        }
        // Bar height is 75% of the slot left under the labels: height 1000, maxValue 0.1 and value
        // 0.04 give 0.06 * 1000 * 0.75 = 45 px.
        float rowHeight = c.getHeight() * (maxValue - value) * 0.75f;
        float rowX = c.getWidth() * x;
        float rowBottom = c.getHeight() * (y + maxValue);
        float rowTop = rowBottom - rowHeight;
        float rowRight = c.getWidth() * width + rowX;
        rowBottom = rowTop + rowHeight;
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
            // target is a percentage of the full bar width; target 50 with width 0.5 on a 1920 px
            // canvas reaches 480 px from rowX.
            float offset = target / 100f * (c.getWidth() * width);
            float progressLimit = rowX + offset;
            if (animated) {
                // The animated fill is not the bar itself but the strip just above it, filling the
                // rest of the area below the labels: 60 - 45 = 15 px in the example above.
                progressRect4.set(
                        rowX,
                        rowTop - (c.getHeight() * (maxValue - value) - rowHeight),
                        progressLimit,
                        rowTop
                );
            } else {
                progressRect4.set(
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
            c.drawRect(progressRect4, paint);
        }
        if (!animated) {
            drawBar(c, barRect, rowHeight);
        }
        DrawUtil.setColorWithAlpha(ThemeManager.timelineLineStroke, alpha, paint);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);
        c.drawRect(barRect, paint);

        // barRect is reused as the hit area: the bar's horizontal extent over the full slot
        // height, from y to y + maxValue.
        rowTop = c.getHeight() * y;
        rowBottom = rowTop + c.getHeight() * maxValue;
        rowX = barRect.left;
        rowRight = barRect.right;
        barRect.set(
                rowX,
                rowTop,
                rowRight,
                rowBottom
        );
        return touchPercent(barRect);
    }
}
