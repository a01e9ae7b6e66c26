/*
 * Image-text item that draws up to three text labels below its image: a primary row, and in
 * extended mode a second row holding the secondary label followed by the tertiary one. onShow
 * sizes the rows from OsdView.rowHeight and the measured height, refreshLabels builds or drops
 * each TextRenderer from the public fields, and drawExtra lays the labels out each frame,
 * mirroring horizontal offsets in right-to-left layouts. Changes to the public text, size, colour
 * and gravity fields take effect only at the next refreshLabels call.
 */
package com.belrivio.pp.f.clock;

import android.graphics.Canvas;

import com.belrivio.pp.OsdView;
import com.belrivio.pp.carousel.ClipShape;
import com.belrivio.pp.carousel.TextRenderer;

public class LabeledSprite extends ImageTextItem {
    private TextRenderer primaryLabel = null;
    private TextRenderer tertiaryLabel = null;
    private TextRenderer secondaryLabel = null;

    public int primaryGravity = 0;
    public int tertiaryGravity = 0;
    public int secondaryGravity = 0;

    public String primaryText = null;
    public int primarySize = 0;
    public int primaryColor = 0;
    /**
     * Height fraction of the primary row, set by onShow.
     */
    public float labelOffset = 0;
    private boolean primaryShadowOn = false;
    private int primaryShadowX = -1;
    private int primaryShadowY = -1;

    public String secondaryText = null;
    public int secondarySize = 0;
    public int secondaryColor = 0;

    public String tertiaryText = null;
    public int tertiarySize = 0;
    public int tertiaryColor = 0;
    /**
     * Height fraction of the second row, used only in extended mode.
     */
    public float tertiaryOffset = 0;
    private boolean secondaryShadowOn = false;
    private int secondaryShadowX = -1;
    private int secondaryShadowY = -1;

    /**
     * When false the second row is never built or drawn.
     */
    private boolean extended = false;

    public LabeledSprite(boolean extended) {
        this.extended = extended;
        drawExtraEnabled = true;
        forceIcon = true;
    }

    private float maxHeight, labelBottom;

    @Override
    public void onShow() {
        super.onShow();
        float measuredHeight = heightFraction;
        if (extended) {
            maxHeight = OsdView.rowHeight * 2;
            // The extra space below the image is split 64/36 between the primary row and the
            // second row; e.g. rowHeight 3, measuredHeight 4 gives labelOffset 1.28 and
            // tertiaryOffset 0.72.
            labelOffset = (OsdView.rowHeight * 2 - measuredHeight) * 0.64f;
            tertiaryOffset = OsdView.rowHeight * 2 - measuredHeight - labelOffset;
        } else {
            // Without a second row the primary label takes all the space up to 1.5 rows; e.g.
            // rowHeight 0.1 and measuredHeight 0.1 give labelOffset 0.05.
            maxHeight = OsdView.rowHeight * 1.5f;
            labelOffset = OsdView.rowHeight * 1.5f - measuredHeight;
        }
        refreshLabels();
    }

    @Override
    public void setScroll(boolean scrolling, int shadowX, int shadowY) {
        // Stored for refreshLabels, which applies them only when defaultScroll is off; the
        // secondaryShadow values feed the tertiary label.
        super.setScroll(scrolling, shadowX, shadowY);
        primaryShadowOn = scrolling;
        primaryShadowX = shadowX;
        primaryShadowY = shadowY;
        if (extended) {
            secondaryShadowOn = scrolling;
            secondaryShadowX = shadowX;
            secondaryShadowY = shadowY;
        }
    }

    @Override
    public void onOutOfClip() {
        super.onOutOfClip();
        if (primaryLabel != null) primaryLabel.onShow();
        if (tertiaryLabel != null) tertiaryLabel.onShow();
        if (secondaryLabel != null) secondaryLabel.onShow();
    }

    @Override
    protected void drawExtra(Canvas c, ClipShape clip) {
        float measuredHeight = heightFraction, iconGap = textOffset;
        boolean scrolling = defaultScroll;
        // Padding entries are height fractions, so every offset is converted with the canvas
        // height; ps is a 1% spacing.
        float pl = c.getHeight() * padding[1];
        float pt = c.getHeight() * padding[2];
        float pr = c.getHeight() * padding[3];
        float ps = c.getHeight() * 0.01f;
        labelBottom = measuredHeight + labelOffset - (padding[2] + 0.01f + 0.005f);

        if (primaryLabel != null) {
            // The primary row starts just below the image and is labelOffset tall.
            primaryLabel.setFractions(xFrac, yFrac + measuredHeight - yOffset, wFrac, labelOffset);
            if (OsdView.rightToLeft) {
                primaryLabel.setOffsets(ps + pl, -(ps + pt), -ps * 2 - pl - iconGap, -c.getHeight() * 0.005f);
            } else {
                // With an icon, the left padding is dropped from the start inset and only the
                // right padding comes off the end; without one both are subtracted, and iconGap
                // pushes the text past the icon.
                primaryLabel.setOffsets(ps + (iconSprite != null ? 0 : pl) + iconGap,
                        -(ps + pt), -ps * 2 - (iconSprite != null ? pr : pl + pr) - iconGap, -c.getHeight() * 0.005f);
            }
            primaryLabel.setAlpha(strokeWidth);
            // With defaultScroll on, scrolling is set here every frame, so labels scroll only
            // while pressed.
            if (scrolling) {
                if (pressed) primaryLabel.setScroll(true, 2000, 2000);
                else primaryLabel.setScroll(false, 0, 0);
            }
            primaryLabel.draw(c, clip);
        }
        if (!extended) return;
        float secondaryRight = 0;
        if (secondaryLabel != null) {
            secondaryLabel.setFractions(xFrac, yFrac + measuredHeight + labelOffset - yOffset, wFrac, tertiaryOffset);
            if (OsdView.rightToLeft) {
                secondaryLabel.setOffsets(ps + pl, -(ps + pt), -ps * 2 - pl - iconGap, 0);
            } else {
                secondaryLabel.setOffsets(ps + (iconSprite != null ? 0 : pl) + iconGap,
                        -(ps + pt), -ps * 2 - (iconSprite != null ? pr : pl + pr) - iconGap, 0);
            }
            secondaryLabel.setAlpha(strokeWidth);
            // The value secondaryLabel.draw returns, plus half of ps, is reserved so the tertiary
            // label follows it on the same row.
            secondaryRight = secondaryLabel.draw(c, clip) + ps / 2;
        }
        if (tertiaryLabel != null) {
            tertiaryLabel.setFractions(xFrac, yFrac + measuredHeight + labelOffset - yOffset, wFrac, tertiaryOffset);
            if (OsdView.rightToLeft) {
                tertiaryLabel.setOffsets(ps + pl, -(ps + pt), -ps * 2 - pl - iconGap - secondaryRight, 0);
            } else {
                tertiaryLabel.setOffsets(ps + (iconSprite != null ? 0 : pl) + iconGap + secondaryRight,
                        -(ps + pt), -ps * 2 - (iconSprite != null ? pr : pl + pr) - iconGap - secondaryRight, 0);
            }
            tertiaryLabel.setAlpha(strokeWidth);
            if (scrolling) {
                if (pressed) tertiaryLabel.setScroll(true, 2000, 2000);
                else tertiaryLabel.setScroll(false, 0, 0);
            }
            tertiaryLabel.draw(c, clip);
        }
    }

    public void refreshLabels() {
        boolean scrolling = defaultScroll;
        // A label exists only while its text is non-null and its size non-zero; otherwise it is
        // dropped and drawExtra skips it.
        if (primaryText != null && primarySize != 0) {
            if (primaryLabel == null) primaryLabel = new TextRenderer();
            primaryLabel.setTextWithColor(primaryText, primarySize);
            primaryLabel.setGravity(primaryColor);
            // Stored shadow settings apply only when drawExtra is not already driving scroll.
            if (!scrolling) primaryLabel.setScroll(primaryShadowOn, primaryShadowX, primaryShadowY);
            primaryLabel.setActiveColor(primaryGravity);
        } else {
            if (primaryLabel != null) primaryLabel.onShow();
            primaryLabel = null;
        }
        if (!extended) return;
        if (secondaryText != null && secondarySize != 0) {
            if (secondaryLabel == null) secondaryLabel = new TextRenderer();
            secondaryLabel.setTextWithColor(secondaryText, secondarySize);
            secondaryLabel.setGravity(secondaryColor);
            secondaryLabel.setActiveColor(secondaryGravity);
        } else {
            if (secondaryLabel != null) secondaryLabel.onShow();
            secondaryLabel = null;
        }
        if (tertiaryText != null && tertiarySize != 0) {
            if (tertiaryLabel == null) tertiaryLabel = new TextRenderer();
            tertiaryLabel.setTextWithColor(tertiaryText, tertiarySize);
            tertiaryLabel.setGravity(tertiaryColor);
            if (!scrolling) tertiaryLabel.setScroll(secondaryShadowOn, secondaryShadowX, secondaryShadowY);
            tertiaryLabel.setActiveColor(tertiaryGravity);
        } else tertiaryLabel = null;
    }
}
