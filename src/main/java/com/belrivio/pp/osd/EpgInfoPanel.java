/*
 * Shows the category and description of one programme as looping timed text, in a single-item
 * carousel sized to the given width. The constructor builds the one TimedTextView. showEvent
 * rebuilds its text and calls onShow on every call; passing null leaves it blank.
 */
package com.belrivio.pp.osd;

import com.alexplay.appax.R;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.OsdView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.cache.Programme;
import com.belrivio.pp.carousel.BaseItem;
import com.belrivio.pp.carousel.Carousel;
import com.belrivio.pp.f.clock.TimedTextView;

import java.util.ArrayList;

public class EpgInfoPanel extends Carousel {

    private TimedTextView infoText = null;

    public EpgInfoPanel(OsdView host, float areaWidth) {
        super(host, 0, 0, 0, 0, 0, 0, 0);
        // The right-to-left layout uses the mirrored set, which moves the zero from the second to
        // the fourth of the four margin values.
        float[] margins = OsdView.rightToLeft ? ThemeManager.scaleMargins(1, 1, 1, 0) : ThemeManager.scaleMargins(1, 0, 1, 1);
        setItemPadding(margins);
        setItemSize(areaWidth);

        infoText = new TimedTextView();
        infoText.loop = true;
        infoText.textColor = ThemeManager.windowItem;
        // Spacing is the width left after both side paddings and a fixed 0.02, split into
        // sevenths. For example, width 1.0 with paddings of 0.05 gives (1.0 - 0.12) / 7, about
        // 0.126.
        infoText.spacing = (areaWidth - (infoText.getPadding()[0] + infoText.getPadding()[2] + 0.02f)) / 7f;
        infoText.activeColor = 401;

        ArrayList<BaseItem> infoTextItems = new ArrayList<>(1);
        infoTextItems.add(infoText);
        setItems(infoTextItems);
    }

    public void showEvent(Programme programme) {
        String description = null;

        if (programme != null) {
            if (OsdView.rightToLeft) {
                // In right-to-left mode each label is wrapped in U+202B (right-to-left embedding)
                // and U+202C (pop directional formatting), so it keeps right-to-left order next to
                // the value.
                if (programme.category != null)
                    description = "\u202B{" + MainActivity.appContext.getString(R.string.osd_epg_info_window_category) + ": }\u202C" + programme.category;
                if (programme.description != null)
                    description = (description == null ? "" : description + "\n") + "\u202B{" + MainActivity.appContext.getString(R.string.osd_epg_info_window_description) + ": }\u202C" + programme.description;
            } else {
                if (programme.category != null)
                    description = "{" + MainActivity.appContext.getString(R.string.osd_epg_info_window_category) + ":} " + programme.category;
                if (programme.description != null)
                    description = (description == null ? "" : description + "\n") + "{" + MainActivity.appContext.getString(R.string.osd_epg_info_window_description) + ":} " + programme.description;
            }
        }

        // A null programme, or one with neither field, shows empty text rather than null.
        if (description == null) description = "";
        infoText.text = description;
        infoText.onShow();
    }
}
