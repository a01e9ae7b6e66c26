/*
 * Frames a bitmap or image path inside a base item, drawing it through a BitmapItem that onShow
 * creates once and refreshRenderer configures. The flags choose the look: bit 0x02 turns on
 * forceDraw, otherwise the item is rounded, and with 0x02 the 0x04 bit flips the image and shrinks
 * its frame padding while the colour progress runs. refreshRenderer dereferences the renderer, so
 * onShow must run first.
 */
package com.belrivio.pp.f.clock;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.belrivio.pp.carousel.BaseItem;
import com.belrivio.pp.carousel.BitmapItem;
import com.belrivio.pp.carousel.ClipShape;

public class FramedSprite extends BaseItem {
    private int flags;
    private BitmapItem renderer = null;
    public float[] offsets = {0, 0, 0, 0};
    /**
     * Extra inset added to each padding entry when refreshRenderer computes frameBounds.
     */
    public float[] paddings = {0.005f, 0.005f, 0.005f, 0.005f};
    private float[] frameBounds = new float[4];
    /**
     * Scratch array reused each frame for the shrunken padding, avoiding an allocation per draw.
     */
    private float[] fadedBounds = new float[4];

    public Bitmap bitmap = null;
    public String imagePath = null;
    public boolean filtered = true;
    public boolean repeatable = false;
    public int repeatCount = 2;

    public FramedSprite(float x, float y, float w, float h, int flags) {
        super(x, y, w, h);
        applyFlags(flags);
    }

    public FramedSprite(int flags) {
        applyFlags(flags);
    }

    private void applyFlags(int flags) {
        this.flags = flags;
        forceDraw = (flags & 0x02) == 0x02;
        if (!forceDraw) setRounded(true);
    }

    @Override
    protected float drawColorProgress(Canvas c, int alpha, long duration, boolean resized) {
        // When not resized the renderer is reset to the full frame with no tint; when resized it
        // is tinted with alpha.
        boolean drawRenderer = forceDraw && renderer != null && frameBounds != null;
        if (drawRenderer) {
            if (!resized) {
                renderer.setPadding(frameBounds);
                renderer.setTintColor(0);
            } else {
                renderer.setTintColor(alpha);
            }
        }
        float progress = super.drawColorProgress(c, alpha, duration, resized);
        if (resized && drawRenderer && (flags & 0x04) == 0x04) {
            // Doubling makes the shrink finish in the first half of the base progress; e.g. a base
            // 0.125 becomes 0.25, its square root 0.5, so each padding entry halves. The doubled
            // value is also what gets returned.
            progress *= 2;
            if (progress > 1) progress = 1;
            // Shrink the frame padding as the progress advances
            float fade = 1 - (float) Math.sqrt(progress);
            fadedBounds[0] = frameBounds[0] * fade;
            fadedBounds[1] = frameBounds[1] * fade;
            fadedBounds[2] = frameBounds[2] * fade;
            fadedBounds[3] = frameBounds[3] * fade;
            renderer.setPadding(fadedBounds);
        }
        return progress;
    }

    @Override
    public int draw(Canvas c, ClipShape clip) {
        int ret = super.draw(c, clip);
        if (ret == -1) return ret;
        if (renderer != null) {
            // The renderer scales by strokeWidth, which ArrowIndicator sets to its fade value.
            renderer.setScale(strokeWidth);
            renderer.draw(c, clip);
        }
        return ret;
    }

    @Override
    public void onShow() {
        if (renderer == null) {
            renderer = new BitmapItem(xFrac, yFrac, wFrac, hFrac, repeatable);
            if (forceDraw && (flags & 0x04) == 0x04) renderer.setFlipped(true);
        }
        refreshRenderer();
    }

    @Override
    public void setFractions(float x, float y, float w, float h) {
        super.setFractions(x, y, w, h);
        if (renderer != null) renderer.setFractions(x, y, w, h);
    }

    @Override
    public void onOutOfClip() {
        super.onOutOfClip();
        if (renderer != null) renderer.reload();
    }

    public void refreshRenderer() {
        renderer.setHeightBased(widthFromHeight);
        renderer.setAnchorHeight(xFromHeight);
        // A new array is allocated on each refresh, each entry the sum of padding and paddings.
        frameBounds = new float[4];
        frameBounds[0] = padding[0] + paddings[0];
        frameBounds[1] = padding[1] + paddings[1];
        frameBounds[2] = padding[2] + paddings[2];
        frameBounds[3] = padding[3] + paddings[3];
        renderer.setPadding(frameBounds);
        renderer.setAlignMode(repeatCount);
        // A set bitmap takes precedence over imagePath; filtered only applies to the path case.
        if (bitmap != null) {
            renderer.setBitmap(bitmap);
        } else {
            renderer.setSource(imagePath);
            renderer.setKeepRaw(filtered);
        }
    }

    public Bitmap getRenderedBitmap() {
        if (renderer != null) return renderer.getBitmap();
        return null;
    }
}
