/*
 * Card view with an ArrowIndicator layered on top; the indicator's fill and stroke are cleared so
 * only its arrows draw, and geometry, colour, padding, stroke width and lifecycle calls are
 * forwarded so both stay on the same box.
 */
package com.belrivio.pp.f.clock;

import android.graphics.Canvas;

import com.belrivio.pp.carousel.ClipShape;

public class CompositeSprite extends CardView {
    private ArrowIndicator indicator = null;

    public CompositeSprite() {
        indicator = new ArrowIndicator();
        indicator.fillColor = 0;
        indicator.strokeColor = 0;
    }

    @Override
    public int draw(Canvas c, ClipShape clip) {
        int ret = super.draw(c, clip);
        if (ret == -1) return ret;
        // The indicator's result replaces the card's unless the card returned -1.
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
     * Passes the value straight to ArrowIndicator.show as a duration in milliseconds, where 0 and
     * -1 keep their special meanings.
     */
    public void setGravity(int durationMs) {
        indicator.show(durationMs);
    }
}
