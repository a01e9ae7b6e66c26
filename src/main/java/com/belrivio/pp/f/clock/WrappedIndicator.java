/*
 * Image-text item with an ArrowIndicator drawn over it, optionally with the indicator's glow; the
 * indicator's fill and stroke are cleared so only its arrows and glow draw. Layout, colour,
 * padding, stroke width and lifecycle calls are forwarded so the indicator tracks the item's box.
 */
package com.belrivio.pp.f.clock;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.belrivio.pp.carousel.ClipShape;

public class WrappedIndicator extends ImageTextItem {
    private ArrowIndicator indicator = null;

    public WrappedIndicator(boolean withGlow) {
        indicator = new ArrowIndicator(withGlow);
        indicator.fillColor = 0;
        indicator.strokeColor = 0;
    }

    @Override
    public int draw(Canvas c, ClipShape clip) {
        int ret = super.draw(c, clip);
        if (ret == -1) return ret;
        // The indicator's result replaces the item's unless the item returned -1.
        ret = indicator.draw(c, clip);
        return ret;
    }

    @Override
    public void onShow() {
        super.onShow();
        indicator.onShow();
    }

    @Override
    public void setFractions(float x, float y, float w, float h) {
        super.setFractions(x, y, w, h);
        indicator.setFractions(x, y, w, h);
    }

    @Override
    public void setTimedColor(int color) {
        super.setTimedColor(color);
        indicator.setTimedColor(color);
    }

    public void setHintIcon(Bitmap bitmap) {
        indicator.setHintIcon(bitmap);
    }

    @Override
    public void setPadding(float[] padding) {
        super.setPadding(padding);
        indicator.setPadding(padding);
    }

    @Override
    public void onOutOfClip() {
        super.onOutOfClip();
        indicator.onOutOfClip();
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        super.setStrokeWidth(strokeWidth);
        indicator.setStrokeWidth(strokeWidth);
    }

    @Override
    public void setActiveColor(int color) {
        super.setActiveColor(color);
        indicator.setActiveColor(color);
    }

    /**
     * The value goes to ArrowIndicator.show as a duration in milliseconds, where 0 and -1 keep
     * their special meanings.
     */
    public void setProgress(int progress) {
        indicator.show(progress);
    }

    public void setHintShown(boolean on) {
        indicator.setHintShown(on);
    }
}
