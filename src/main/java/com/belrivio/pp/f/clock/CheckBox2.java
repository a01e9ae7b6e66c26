/*
 * Check box item that draws a square box and, when checked, a filled inner square that grows over
 * 25 ms, using the theme's checkbox colours. When the theme has no foreground colour, setChecked
 * instead shows a check-mark bitmap as the item image, loaded once into a static cache that
 * clearCache drops.
 */
package com.belrivio.pp.f.clock;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.belrivio.pp.OsdView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.carousel.ClipShape;
import com.belrivio.pp.carousel.DrawUtil;

public class CheckBox2 extends ImageTextItem {
    private static Bitmap checkMark;
    private boolean checked = false;

    private long toggleStart = 0L;
    private RectF bounds3 = new RectF();
    private Paint paint3 = new Paint();

    public CheckBox2() {
        drawExtraEnabled = true;
        forceIcon = true;
    }

    /**
     * Sets bounds3 to a square of side ratio times the padded content height, centred in that
     * height and inset from the start edge; e.g. canvas height 1000, hFrac 0.1 and margins 0 plus
     * 2 of 0.02 give max 80, and ratio 0.5 gives side 40 with rem 20.
     */
    private void updateBounds(Canvas c, float ratio) {
        float[] margins = padding;
        float max = c.getHeight() * (hFrac - (margins[0] + margins[2]));
        float offset = max * ratio;
        float rem = (max - offset) / 2;
        float x1, x2, y1, y2;
        if (OsdView.rightToLeft) {
            x1 = c.getWidth() * (xFrac + wFrac) - c.getHeight() * margins[3] - rem - offset;
        } else {
            x1 = c.getWidth() * xFrac + c.getHeight() * margins[1] + rem;
        }
        y1 = c.getHeight() * (yFrac - yOffset + margins[0]) + rem;
        x2 = x1 + offset;
        y2 = y1 + offset;
        bounds3.set(x1, y1, x2, y2);
    }

    public static void clearCache() {
        checkMark = null;
    }

    private float animationProgress() {
        if (toggleStart == 0L) return 1f;
        long now = System.currentTimeMillis();
        // Linear over 25 ms; toggleStart 0 means no animation, so the inner square is drawn at
        // full size.
        float progress = (float) (now - toggleStart) / 25f;
        if (progress < 0) return 0;
        if (progress > 1) return 1;
        return progress;
    }

    public void setChecked(boolean checked, boolean animated) {
        // Only a real state change swaps the image, and only when the theme has no foreground
        // colour, since drawExtra paints the inner square otherwise.
        if (this.checked != checked && ThemeManager.checkboxFg == 0) {
            Bitmap bitmap = null;
            if (checked) {
                if (checkMark == null) checkMark = ThemeManager.loadThemeBitmap("checkbox.png");
                bitmap = checkMark;
            }
            setImage(bitmap);
        }
        this.checked = checked;
        toggleStart = animated ? System.currentTimeMillis() : 0L;
    }

    @Override
    protected void drawExtra(Canvas c, ClipShape clip) {
        if (strokeColor == 0 && ThemeManager.checkboxBg == 0) return;
        paint3.setAntiAlias(true);
        if (clip != null) {
            c.save();
            clip.clip(c);
        }
        updateBounds(c, 0.5f);
        if (ThemeManager.checkboxBg != 0) {
            DrawUtil.setColorWithAlpha(ThemeManager.checkboxBg, strokeWidth, paint3);
            paint3.setStyle(Paint.Style.FILL);
            c.drawRect(bounds3, paint3);
        }
        if (strokeColor != 0) {
            DrawUtil.setColorWithAlpha(strokeColor, strokeWidth, paint3);
            paint3.setStyle(Paint.Style.STROKE);
            c.drawRect(bounds3, paint3);
        }
        if (checked && ThemeManager.checkboxFg != 0) {
            // The square root eases the growth as the inner ratio runs from 0.165 to 0.33; e.g.
            // progress 0.25 gives 0.5 and ratio 0.2475.
            float progress = (float) Math.sqrt(animationProgress());
            updateBounds(c, 0.33f * 0.5f + progress * 0.33f * 0.5f);
            DrawUtil.setColorWithAlpha(ThemeManager.checkboxFg, strokeWidth, paint3);
            paint3.setStyle(Paint.Style.FILL);
            c.drawRect(bounds3, paint3);
        }
        if (clip != null) c.restore();
    }

    public boolean isChecked() {
        return checked;
    }
}
