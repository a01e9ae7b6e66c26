/*
 * Draws up to three square arrow buttons and an optional glow over the item's box, shown for a
 * timed window with a fade-in and a fade-out. show sets the window, isVisible and updateFade turn
 * it into a 0..1 fade value each frame, and drawArrows hands that value to each existing arrow as
 * its stroke width. createArrows builds the arrows during onShow, so nothing appears before onShow
 * runs, and the middle arrow exists only while a hint icon is set. draw returns an arrow's result
 * offset by 100, 200 or 300 when one is positive, otherwise the base item's result.
 */
package com.belrivio.pp.f.clock;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.belrivio.pp.OsdView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.carousel.BaseItem;
import com.belrivio.pp.carousel.ClipShape;
import com.belrivio.pp.osd.PlayPauseIndicator;

public class ArrowIndicator extends BaseItem {
    private FramedSprite leftArrow = null;
    private FramedSprite rightArrow = null;
    private FramedSprite middleArrow = null;
    private boolean withGlow = false;
    private PlayPauseIndicator glow = null;
    private Bitmap leftIcon = null;
    private Bitmap rightIcon = null;
    private Bitmap hintIcon = null;
    /**
     * Display window in milliseconds, set by show; isVisible resets it to -1 once a positive
     * window has expired.
     */
    private int durationMs = -1;
    private long shownAt = 0L;
    private long fadeStart = 0L;
    /**
     * Recomputed by updateFade on each visible draw and applied as each arrow's stroke width.
     */
    private float fadeProgress = 1;

    public ArrowIndicator() {
        this(false);
    }

    public ArrowIndicator(boolean withGlow) {
        this.withGlow = withGlow;
        leftIcon = ThemeManager.getIcon(2316);
        rightIcon = ThemeManager.getIcon(2317);
    }

    private int drawArrows(Canvas c, ClipShape clip) {
        int result = 0;
        if (isVisible()) {
            updateFade();
            if (leftArrow != null) {
                leftArrow.setFractions(xFrac, yFrac, hFrac, hFrac);
                leftArrow.setStrokeWidth(fadeProgress);

                int ret = leftArrow.draw(c, clip);
                // Later arrows overwrite result, so when several report a positive value the
                // middle arrow's code wins, then the right arrow's.
                if (ret > 0) result = ret + 100;
            }
            if (rightArrow != null) {
                // hFrac is a height fraction, so multiplying by height/width turns it into a width
                // fraction and the square arrow sits flush with the right edge; e.g. a 1920x1080
                // canvas with hFrac 0.1 gives 0.05625.
                rightArrow.setFractions(xFrac + wFrac - hFrac * c.getHeight() / c.getWidth(), yFrac, hFrac, hFrac);
                rightArrow.setStrokeWidth(fadeProgress);

                int ret = rightArrow.draw(c, clip);
                if (ret > 0) result = ret + 200;
            }
            if (middleArrow != null) {
                if (OsdView.rightToLeft) {
                    middleArrow.setFractions(xFrac + hFrac * c.getHeight() / c.getWidth(), yFrac, hFrac, hFrac);
                } else {
                    middleArrow.setFractions(xFrac + wFrac - hFrac * 2 * c.getHeight() / c.getWidth(), yFrac, hFrac, hFrac);
                }
                middleArrow.setStrokeWidth(fadeProgress);

                int ret = middleArrow.draw(c, clip);
                if (ret > 0) result = ret + 300;
            }
        }
        return result;
    }

    private void createArrows() {
        if (leftArrow == null) {
            // Only the left arrow takes the current fractions here, because drawArrows repositions
            // every arrow each frame; style 2 sets FramedSprite's forceDraw bit, style 1 leaves it
            // clear and the sprite is rounded.
            leftArrow = new FramedSprite(xFrac, yFrac, hFrac, hFrac,
                    ThemeManager.isModernOrSplitStyle() ? 2 : 1);
            float padY = getPadding()[1] + 0.006f;
            // Entries 1 and 3 always sum to 0.02, so padY shifts the icon within the same total
            // inset.
            leftArrow.setPadding(new float[]{0.01f, padY, 0.01f, 0.02f - padY});
            leftArrow.setWidthFromHeight(true);
            leftArrow.bitmap = leftIcon;
            leftArrow.repeatCount = 1;
            leftArrow.fillColor = ThemeManager.buttonBg;
            leftArrow.setActiveColor(ThemeManager.buttonPressed);
            leftArrow.setTimedColor(ThemeManager.buttonRollover);
            leftArrow.setRounded(true);
            leftArrow.onShow();
        }
        if (rightArrow == null) {
            rightArrow = new FramedSprite(0, 0, 0, 0,
                    ThemeManager.isModernOrSplitStyle() ? 2 : 1);
            float padY = getPadding()[3] + 0.006f;
            rightArrow.setPadding(new float[]{0.01f, 0.02f - padY, 0.01f, padY});
            rightArrow.setWidthFromHeight(true);
            rightArrow.bitmap = rightIcon;
            rightArrow.repeatCount = 1;
            rightArrow.fillColor = ThemeManager.buttonBg;
            rightArrow.setActiveColor(ThemeManager.buttonPressed);
            rightArrow.setTimedColor(ThemeManager.buttonRollover);
            rightArrow.setRounded(true);
            rightArrow.onShow();
        }
        // The middle arrow's padding is read from leftArrow or rightArrow, so both must be built
        // earlier in this method.
        if (hintIcon != null && middleArrow == null) {
            middleArrow = new FramedSprite(0, 0, 0, 0,
                    ThemeManager.isModernOrSplitStyle() ? 2 : 1);
            if (OsdView.rightToLeft) {
                float padY = 0.006f - leftArrow.getPadding()[3];
                middleArrow.setPadding(new float[]{0.01f, padY, 0.01f, 0.02f - padY});
            } else {
                float padY = 0.006f - rightArrow.getPadding()[1];
                middleArrow.setPadding(new float[]{0.01f, 0.02f - padY, 0.01f, padY});
            }
            middleArrow.setWidthFromHeight(true);
            middleArrow.bitmap = hintIcon;
            middleArrow.repeatCount = 1;
            middleArrow.fillColor = ThemeManager.buttonBg;
            middleArrow.setActiveColor(ThemeManager.buttonPressed);
            middleArrow.setTimedColor(ThemeManager.buttonRollover);
            middleArrow.setRounded(true);
            middleArrow.onShow();
        } else if (hintIcon == null && middleArrow != null) {
            middleArrow.onOutOfClip();
            middleArrow = null;
        }
    }

    // A duration of 0 keeps the arrows shown; -1 means hidden
    private boolean isVisible() {
        long now = System.currentTimeMillis();
        // An expired positive window is cleared here; e.g. durationMs 3000 shown 3001 ms ago
        // returns false and sets durationMs to -1.
        if (durationMs != 0 && (durationMs == -1 || now - shownAt > durationMs)) {
            durationMs = -1;
            shownAt = 0L;
            return false;
        }
        return true;
    }

    private void updateFade() {
        fadeProgress = 1;
        long now = System.currentTimeMillis();
        if (fadeStart != 0L) {
            // Fade-in lasts 250 ms: 125 ms after fadeStart gives 0.5.
            fadeProgress = (float) (now - fadeStart) / 250f;
            if (fadeProgress < 0) {
                fadeProgress = 0;
            } else if (fadeProgress > 1) {
                fadeProgress = 1;
            }
        } else {
            fadeProgress = 1;
        }
        // Fade-out covers the last 250 ms of a positive window, only once fade-in is complete;
        // e.g. durationMs 1000 with 900 ms elapsed gives (1000 - 900) / 250 = 0.4.
        if (fadeProgress == 1 && durationMs > 0 && shownAt != 0 && now - shownAt > durationMs - 250) {
            fadeProgress = (float) -(now - shownAt - durationMs) / 250f;
            if (fadeProgress < 0) {
                fadeProgress = 0;
            } else if (fadeProgress > 1) {
                fadeProgress = 1;
            }
        }
    }

    @Override
    public int draw(Canvas c, ClipShape clip) {
        int ret = super.draw(c, clip);
        if (ret == -1) return ret;
        if (glow != null) {
            // The glow takes the slot the middle arrow does not use: one arrow width from the left
            // in left-to-right layouts, two from the right edge in right-to-left.
            if (OsdView.rightToLeft) {
                glow.setFractions(xFrac + wFrac - hFrac * 2 * c.getHeight() / c.getWidth(), yFrac, hFrac, hFrac);
            } else {
                glow.setFractions(xFrac + hFrac * c.getHeight() / c.getWidth(), yFrac, hFrac, hFrac);
            }
            glow.draw(c, clip);
        }
        int arrows = drawArrows(c, clip);
        if (arrows > 0) return arrows;
        return ret;
    }

    @Override
    public void onShow() {
        super.onShow();
        createArrows();
        // Built once, starting in the same state that setHintShown(false) loads.
        if (withGlow && glow == null) {
            glow = new PlayPauseIndicator(0, 0, 0, 0, false);
            glow.setHeightBased(true);
            glow.loadAt(0, -1);
            glow.setPadding(new float[]{0.01f, 0.01f, 0.01f, 0.01f});
        }
    }

    public void setHintIcon(Bitmap bitmap) {
        hintIcon = bitmap;
        // An existing middle arrow swaps its bitmap in place; a missing one is built by
        // createArrows, which also builds any missing side arrow.
        if (middleArrow != null) {
            if (bitmap == null) {
                middleArrow.onOutOfClip();
                middleArrow = null;
            } else {
                middleArrow.bitmap = bitmap;
                middleArrow.refreshRenderer();
            }
        } else if (bitmap != null) {
            createArrows();
        }
    }

    @Override
    public void onOutOfClip() {
        super.onOutOfClip();
        if (leftArrow != null) leftArrow.onOutOfClip();
        if (rightArrow != null) rightArrow.onOutOfClip();
        if (middleArrow != null) middleArrow.onOutOfClip();
        if (glow != null) glow.reload();
    }

    public void show(int durationMs) {
        long now = System.currentTimeMillis();
        // A visible item keeps its fade, so repeated show calls do not restart the fade-in; only a
        // hidden item given a non-negative duration fades in from now, and -1 clears fadeStart and
        // hides on the next check.
        if (isVisible() || durationMs < 0) {
            if (durationMs == -1) fadeStart = 0;
        } else fadeStart = now;
        this.durationMs = durationMs;
        shownAt = System.currentTimeMillis();
    }

    public void setHintShown(boolean on) {
        if (glow == null) return;
        if (on) {
            glow.loadAt(1, 0);
        } else {
            glow.loadAt(0, -1);
        }
    }
}
