/*
 * Shows one entry of items as primary text, below which it shows either a secondary text from
 * secondaryItems or a pager track, and steps through the entries with next and previous. The
 * public fields are read by rebuildLabels, which runs in onShow, next and previous, so changes to
 * them appear only after one of those calls. draw paints the base item, an optional vertical
 * divider, and then the texts or the pager, fading the text in for 400 ms after each index change.
 * setFixedPosition switches text scrolling from following the pressed state to fixed settings.
 */
package com.belrivio.pp.f.clock;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;

import com.belrivio.pp.PlayerView;
import com.belrivio.pp.carousel.ClipShape;
import com.belrivio.pp.carousel.DrawUtil;
import com.belrivio.pp.carousel.TextRenderer;

public class ValuePicker extends ImageTextItem {
    private TextRenderer primaryText = null;
    private TextRenderer secondaryText = null;
    private long animStartTime = 0;
    /**
     * Not range-checked when set directly; rebuildLabels shows item 0 when it is past the end.
     */
    public int currentIndex = 0;
    public String[] items = null;
    public int maxLines = 1;
    /**
     * A value of 0 disables the labels, leaving only the base item drawn.
     */
    public int textSize = 0;
    /**
     * Share of hFrac given to the primary text when a secondary text or pager is shown; the rest,
     * below it, goes to the secondary text or pager.
     */
    public float secondaryScale = 1;
    public String[] secondaryItems = null;
    public int secondaryMaxLines = 1;
    public int secondaryTextSize = 0;
    public boolean showPager = false;
    public int trackColor = 0;
    public int trackSelectedColor = 0;
    public int dividerColor = 0;
    public int selectionColor = 0;
    private boolean fixedFlag = false;
    private int fixedX = -1;
    private int fixedY = -1;
    /**
     * True until setFixedPosition is called; while true, draw turns scrolling on while pressed and
     * off otherwise.
     */
    private boolean defaultLayout = true;
    private RectF cellRect = new RectF();
    private Paint paint4 = new Paint();

    @Override
    public int draw(Canvas c, ClipShape clip) {
        int height = super.draw(c, clip);
        float scale = textScale;
        if (height == -1) {
            return height;
        }

        // All four paddings are scaled by canvas height, the left and right ones included.
        float pTop = c.getHeight() * padding[0];
        float pRight = c.getHeight() * padding[1];
        float pBottom = c.getHeight() * padding[2];
        float pLeft = c.getHeight() * padding[3];
        float extraPadding = c.getHeight() * 0.01f;
        // The divider is shortened at each end by 15% of the item height.
        float divPadding = c.getHeight() * hFrac * 0.15f;

        // Drawn only when scale is nonzero; left equals right, so this is a vertical line at xFrac
        // + wFrac * scale. strokeWidth is passed as the alpha argument here and for the text.
        if (strokeColor != 0 && scale != 0) {
            paint4.setAntiAlias(true);
            if (clip != null) {
                c.save();
                clip.clip(c);
            }
            float left = c.getWidth() * (xFrac + wFrac * scale);
            float top = c.getHeight() * (yFrac - yOffset) + pTop + divPadding;
            float right = c.getWidth() * (xFrac + wFrac * scale);
            float bottom = c.getHeight() * (yFrac - yOffset) - pBottom + c.getHeight() * hFrac - divPadding;

            DrawUtil.setColorWithAlpha(strokeColor, strokeWidth, paint4);
            paint4.setStyle(Paint.Style.STROKE);
            c.drawLine(left, top, right, bottom, paint4);
            if (clip != null) {
                c.restore();
            }
        }

        float offset = strokeWidth;

        if (primaryText != null) {
            // fade in over 400 ms after the value changed
            if (animStartTime != 0) {
                // Example: 200 ms after next, percent is 0.5 and the text is drawn at half of
                // strokeWidth; once percent reaches 1 the timer is cleared so later frames skip
                // this step.
                float percent = (System.currentTimeMillis() - animStartTime) / 400f;
                if (percent >= 1) {
                    percent = 1;
                    animStartTime = 0;
                }
                offset *= percent;
            }
            if(PlayerView.rightToLeft) {
                // Right to left, the text box starts at xFrac with width wFrac * (1 - scale); it
                // takes the full height only when there is neither a secondary text nor a pager.
                primaryText.setFractions(
                        xFrac,
                        yFrac - yOffset,
                        wFrac - wFrac * scale,
                        secondaryText == null && !showPager ? hFrac : hFrac * secondaryScale
                );
                primaryText.setOffsets(
                        extraPadding + pRight,
                        (secondaryText == null ? extraPadding : 0) + pTop,
                        -extraPadding * 2 - (pRight + (scale == 0 ? pLeft : 0)),
                        secondaryText != null ? -pTop : showPager ? -extraPadding - pTop : -extraPadding * 2 - (pTop + pBottom)
                );
            } else {
                primaryText.setFractions(
                        xFrac + wFrac * scale,
                        yFrac - yOffset,
                        wFrac - wFrac * scale,
                        secondaryText == null && !showPager ? hFrac : hFrac * secondaryScale
                );
                primaryText.setOffsets(
                        (scale == 0 ? pRight : 0) + extraPadding,
                        (secondaryText == null ? extraPadding : 0) + pTop,
                        -extraPadding * 2 - ((scale == 0 ? pRight : 0) + pLeft),
                        secondaryText != null ? -pTop : showPager ? -extraPadding - pTop : -extraPadding * 2 - (pTop + pBottom)
                );
            }
            primaryText.setAlpha(offset);
            if (defaultLayout) {
                if (pressed) {
                    primaryText.setScroll(true, 2000, 2000);
                } else {
                    primaryText.setScroll(false, 0, 0);
                }
            }
            primaryText.draw(c, clip);
            if (secondaryText != null) {
                if(PlayerView.rightToLeft) {
                    // The secondary text fills the band below the primary: with hFrac 0.1 and
                    // secondaryScale 0.6, the primary gets 0.06 and this band starts 0.06 lower
                    // with height 0.04.
                    secondaryText.setFractions(
                            xFrac,
                            yFrac + hFrac * secondaryScale - yOffset,
                            wFrac - wFrac * scale,
                            hFrac * (1f - secondaryScale)
                    );
                    secondaryText.setOffsets(
                            extraPadding + pRight,
                            0,
                            -extraPadding * 2 - (pRight + (scale != 0 ? 0 : pLeft)),
                            -pBottom
                    );
                } else {
                    secondaryText.setFractions(
                            xFrac + wFrac * scale,
                            yFrac + hFrac * secondaryScale - yOffset,
                            wFrac - wFrac * scale,
                            hFrac * (1f - secondaryScale)
                    );
                    secondaryText.setOffsets(
                            (scale == 0 ? pRight : 0) + extraPadding,
                            0,
                            -extraPadding * 2 - ((scale != 0 ? 0 : pRight) + pLeft),
                            -pBottom
                    );
                }
                secondaryText.setAlpha(offset);
                if (defaultLayout) {
                    if (pressed) {
                        secondaryText.setScroll(true, 2000, 2000);
                    } else {
                        secondaryText.setScroll(false, 0, 0);
                    }
                }
                secondaryText.draw(c, clip);
            } else if (showPager && items != null && items.length > 0) {
                // pager track below the value, with the current cell highlighted
                paint4.setAntiAlias(true);
                if (clip != null) {
                    c.save();
                    clip.clip(c);
                }
                // The track spans the text box's horizontal band, inset by padding, and runs from
                // the bottom of the primary text down to the item bottom.
                float left = PlayerView.rightToLeft ? c.getWidth() * xFrac + extraPadding + pRight : c.getWidth() * (xFrac + wFrac * scale) + extraPadding;
                float top = c.getHeight() * (yFrac + hFrac * secondaryScale - yOffset);
                float right = PlayerView.rightToLeft ? c.getWidth() * (xFrac + wFrac * (1f - scale)) - extraPadding : c.getWidth() * (xFrac + wFrac) - extraPadding - pLeft;
                float bottom = c.getHeight() * (yFrac + hFrac - yOffset) - extraPadding - pBottom;
                cellRect.set(left, top, right, bottom);
                int bgColor = pressed ? trackSelectedColor : trackColor;
                DrawUtil.setColorWithAlpha(bgColor, strokeWidth, paint4);
                paint4.setStyle(Paint.Style.FILL);
                c.drawRect(cellRect, paint4);
                // Each entry gets an equal cell: 5 items over 300 px give 60 px cells, so index 2
                // covers 120 to 180 px from the left.
                float cellWidth = (right - left) / items.length;
                // The center divider is hidden when the selected index equals items.length / 2 in
                // integer division, e.g. index 2 of 5, whose cell covers the center.
                if(dividerColor != 0 && items.length / 2 != currentIndex) {
                    DrawUtil.setColorWithAlpha(dividerColor, strokeWidth, paint4);
                    float center = left + (right - left) / 2;
                    c.drawLine(center, top, center, bottom, paint4);
                }
                // The selection cell is painted over the track, with the fill style still set.
                cellRect.set(cellWidth * currentIndex + left, top, left + cellWidth * (currentIndex + 1), bottom);
                DrawUtil.setColorWithAlpha(selectionColor, strokeWidth, paint4);
                c.drawRect(cellRect, paint4);
                if (clip != null) {
                    c.restore();
                }
            }
        }

        return height;
    }

    public ValuePicker() {
        setScale(0.5f);
    }

    private void rebuildLabels() {
        // Clearing both renderers here makes draw skip all text and the pager.
        if (items == null || items.length == 0 || textSize == 0) {
            primaryText = null;
            secondaryText = null;
            return;
        }
        if (primaryText == null) {
            primaryText = new TextRenderer();
        }
        int index = currentIndex;
        // The clamp works on a local copy; currentIndex itself is left unchanged.
        if (index >= items.length) {
            index = 0;
        }
        String text = items[index];
        // An empty or null entry is shown as a single space.
        primaryText.setTextWithColor(!TextUtils.isEmpty(text) ? text : " ", textSize);
        primaryText.setGravity(maxLines);
        if (!defaultLayout) {
            primaryText.setScroll(fixedFlag, fixedX, fixedY);
        }
        // Secondary text needs secondaryItems of the same length as items and a non-empty entry at
        // this index. Otherwise it is dropped, which gives the primary text the full height or
        // leaves room for the pager.
        if (items != null && secondaryItems != null && secondaryItems.length > 0 && items.length == secondaryItems.length && !TextUtils.isEmpty(secondaryItems[index])) {
            if (secondaryText == null) {
                secondaryText = new TextRenderer();
            }
            secondaryText.setTextWithColor(secondaryItems[index], secondaryTextSize);
            secondaryText.setGravity(secondaryMaxLines);
            if (!defaultLayout) {
                secondaryText.setScroll(fixedFlag, fixedX, fixedY);
            }
        } else {
            secondaryText = null;
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        rebuildLabels();
    }

    @Override
    public void onOutOfClip() {
        super.onOutOfClip();
        if (primaryText != null) {
            primaryText.onShow();
        }
        if (secondaryText != null) {
            secondaryText.onShow();
        }
    }

    /**
     * Takes effect at the next rebuildLabels, not on the current renderers, and defaultLayout
     * stays false from then on.
     */
    public void setFixedPosition(boolean fix, int xPercent, int yPercent) {
        fixedFlag = fix;
        fixedX = xPercent;
        fixedY = yPercent;
        defaultLayout = false;
    }

    public void next() {
        if (items.length == 0) {
            return;
        }
        // The modulo wraps forward past the last entry: index 4 of 5 becomes 0.
        currentIndex++;
        currentIndex %= items.length;
        animStartTime = System.currentTimeMillis();
        rebuildLabels();
    }

    public void previous() {
        if (items.length == 0) {
            return;
        }
        currentIndex--;
        // Stepping back from 0 wraps to the last entry.
        if (currentIndex < 0) {
            currentIndex = items.length - 1;
        }
        animStartTime = System.currentTimeMillis();
        rebuildLabels();
    }
}
