/*
 * Callbacks a Carousel uses to report a cleared or changed selection.
 */
package com.belrivio.pp.carousel;

public interface SelectionListener {
    void onSelectionCleared();
    void onSelectionChanged(BaseItem item, int index);
}
