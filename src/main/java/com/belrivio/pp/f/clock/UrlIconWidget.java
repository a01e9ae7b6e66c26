/*
 * Adds a second image, loaded from a URL, beneath the icon of an ImageTextItem. draw paints the
 * base item first and then the image. setUrl creates the image item once and passes on only a
 * changed URL. onOutOfClip asks the image to reload.
 */
package com.belrivio.pp.f.clock;

import android.graphics.Canvas;

import com.belrivio.pp.PlayerView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.carousel.BitmapItem;
import com.belrivio.pp.carousel.ClipShape;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlIconWidget extends ImageTextItem {
    private BitmapItem image2 = null;
    private String currentUrl = null;

    @Override
    public int draw(Canvas c, ClipShape clip) {
        int height = super.draw(c, clip);
        // A result of -1 from the base draw means nothing was drawn, so the image is skipped too.
        if (height == -1) {
            return height;
        }
        if (image2 != null) {
            // The image begins iconSize below the item top, and its height is cut by iconSize plus
            // 0.01.
            image2.setFractions(
                    xFrac,
                    yFrac + iconSize - padding[2] - yOffset,
                    wFrac,
                    hFrac - iconSize - 0.01f
            );
            image2.setScale(strokeWidth);
            image2.draw(c, clip);
        }
        return height;
    }

    @Override
    public void onShow() {
        super.onShow();
        heightFraction = PlayerView.rowHeight * 0.975f;
        iconSize = heightFraction;
    }

    public void setUrl(String url) {
        if (image2 == null) {
            image2 = new BitmapItem(true);
            if(PlayerView.rightToLeft) {
                image2.setPadding(ThemeManager.scaleMargins(1f, 1f, 1f, 0f));
            } else {
                image2.setPadding(ThemeManager.scaleMargins(1f, 0f, 1f, 1f));
            }
            image2.setHeightBased(false);
            image2.setFitMode(1);
            image2.setReloadFlag(true);
        }

        // A repeated URL returns here so the loaded image is kept; the check comes after creation,
        // so the first call always builds image2.
        if (currentUrl != null && currentUrl.equals(url)) {
            return;
        }
        currentUrl = url;

        // A malformed URL leaves sourceUrl null and null is passed on; currentUrl is already
        // updated, so the same bad string is ignored next time.
        URL sourceUrl = null;
        try {
            sourceUrl = new URL(url);
        } catch (MalformedURLException e) {
        }
        image2.setSourceUrl(sourceUrl);
    }

    @Override
    public void onOutOfClip() {
        super.onOutOfClip();
        if (image2 != null) {
            image2.reload();
        }
    }
}
