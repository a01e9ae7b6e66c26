/*
 * Extends Carousel so that each draw reporting a non-negative first index selects that item,
 * passes the third index to a selected SegmentGroup, and asks the host to update.
 */
package com.belrivio.pp.carousel;

import android.graphics.Canvas;

import com.belrivio.pp.OsdView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.f.clock.SegmentGroup;

public class DraggableItem extends Carousel
{
  public DraggableItem(OsdView osd, float xFrac, float yFrac, float wFrac, float hFrac)
  {
    super(osd, xFrac, yFrac, wFrac, hFrac,
            ThemeManager.windowBg, ThemeManager.selectionBg, ThemeManager.rolloverBg);
  }

  @Override
  public int[] draw(Canvas canvas)
  {
    int[] result = super.draw(canvas);
    // A negative first entry skips selection; a negative third entry skips the SegmentGroup
    // update.
    if((result != null) && (result[0] >= 0))
    {
      selectItem(result[0]);
      if((result[2] >= 0) && (getSelectedItem() instanceof SegmentGroup))
        ((SegmentGroup)getSelectedItem()).setSelectedIndex(result[2]);

      host.update(0);
    }

    return result;
  }
}
