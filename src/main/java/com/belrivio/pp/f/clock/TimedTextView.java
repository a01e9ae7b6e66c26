package com.belrivio.pp.f.clock;

import android.graphics.Canvas;

import com.belrivio.pp.carousel.BaseItem;
import com.belrivio.pp.carousel.ClipShape;
import com.belrivio.pp.carousel.TextRenderer;
import com.belrivio.pp.util.TextLoader;

/**
 * Shows text through a TextRenderer set to timed color mode and scrolling with the display and
 * fade times.
 */
public class TimedTextView extends BaseItem {
    private TextRenderer layer = null;
    public String text = null;
    public int activeColor = 0;
    public int textColor = 0;
    public int displayMillis = 4000;
    public int fadeMillis = 3000;
    public boolean loop = false;
    public String textUrl = null;
    public TextLoader.TextTransformer textTransformer = null;
    public float spacing = 0.04f;

    @Override
    public int draw(Canvas canvas, ClipShape clip) {
        int drawn = super.draw(canvas, clip);
        if (drawn == -1) return drawn;
        float pt = canvas.getHeight() * padding[0];
        float pl = canvas.getHeight() * padding[1];
        float pb = canvas.getHeight() * padding[2];
        float pr = canvas.getHeight() * padding[3];
        float m = 0.01f * canvas.getHeight();
        if (layer != null) {
            layer.setFractions(xFrac, yFrac - yOffset
                    , wFrac, hFrac);
            layer.setOffsets(m + pl, m + pt, -2 * m - (pl + pr), -2 * m - (pt + pb));
            layer.setAlpha(strokeWidth);
            layer.draw(canvas, clip);
        }
        return drawn;
    }

    @Override
    public void onShow() {
        // Without a nonzero textColor, or with neither text nor a text URL, the renderer is
        // dropped.
        if ((text == null && textUrl == null) || textColor == 0) {
            layer = null;
        } else {
            if (layer == null) {
                // The renderer is built only once. displayMillis, fadeMillis and loop are read
                // only here, so later changes need the layer rebuilt.
                layer = new TextRenderer();
                layer.setTimedColor(2);
                layer.setScroll(true, displayMillis, fadeMillis);
                layer.setXFromHeight(loop);
            }
            layer.setStrokeWidth(spacing);
            layer.setTextWithColor(text, textColor);
            layer.setActiveColor(activeColor);
            // Text is loaded from the URL only when both the URL and the transformer are set.
            // Otherwise any pending load for this layer is cancelled, so a stale one cannot land.
            if (textUrl != null && textTransformer != null) {
                TextLoader.loadText(textUrl, layer, textTransformer);
            } else {
                TextLoader.cancelLoad(layer);
            }
        }
    }

    @Override
    public void onOutOfClip() {
        super.onOutOfClip();
        if (layer != null) {
            layer.onShow();
        }
    }
}
