/*
 * Lays out child items side by side in one row and keeps one selected index among them. The row
 * width is split equally, or by weights when their count matches the children. Show, out-of-clip,
 * vertical offset, stroke width and pressed state are pushed down to each non-null child. New
 * children get positional padding from ThemeManager.scaleMargins, and onShow hands the group's
 * fill and pressed colors to the children before clearing the group's own. Selection steps with
 * wraparound, skipping null children, and also disabled ones while any child is enabled.
 */
package com.belrivio.pp.f.clock;

import android.graphics.Canvas;

import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.carousel.BaseItem;
import com.belrivio.pp.carousel.ClipShape;

import java.util.ArrayList;

public class SegmentGroup extends BaseItem {

    private ArrayList<BaseItem> children = null;
    /**
     * colorFirst halves the fourth argument, colorLast the first, colorMiddle both, and
     * colorSingle neither.
     */
    private final float[] colorFirst = ThemeManager.scaleMargins(1, 1, 1, 0.5f);
    private final float[] colorMiddle = ThemeManager.scaleMargins(0.5f, 1, 1, 0.5f);
    private final float[] colorLast = ThemeManager.scaleMargins(0.5f, 1, 1, 1);
    private final float[] colorSingle = ThemeManager.scaleMargins(1, 1, 1, 1);
    private float[] weights = null;
    /**
     * -1 means there are no children; otherwise this is an index into children.
     */
    private int selectedIndex = -1;

    public SegmentGroup() {

    }

    public SegmentGroup(ArrayList<BaseItem> children) {
        setChildren(children);
    }

    private boolean hasVisibleChild() {
        // True when at least one non-null child is enabled; the selection steps use this to decide
        // whether disabled children may be chosen.
        if (children == null) return false;
        for (BaseItem child : children) {
            if (child != null && child.isEnabled()) return true;
        }
        return false;
    }

    @Override
    public int draw(Canvas canvas, ClipShape clip) {
        int drawn = super.draw(canvas, clip);
        if (drawn == -1) return drawn;
        // Returns 0, or 100 plus the index of the last child whose draw returned 1; if children 0
        // and 2 both return 1, the result is 102.
        drawn = 0;
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                BaseItem child = children.get(i);
                if (child != null && child.draw(canvas, clip) == 1) {
                    drawn = 100 + i;
                }
            }
        }
        return drawn;
    }

    @Override
    public void onShow() {
        super.onShow();
        if (children != null && children.size() > 0) {
            for (int i = 0; i < children.size(); i++) {
                BaseItem child = children.get(i);
                if (child != null) {
                    // Children keep their own fill color when one is set; only a zero fill
                    // inherits the group's.
                    if (child.fillColor == 0) {
                        child.fillColor = this.fillColor;
                    }
                    // Only enabled children get the group's pressed color and the rollover timed
                    // color.
                    if (child.isEnabled()) {
                        child.pressedColor = this.pressedColor;
                        child.setTimedColor(ThemeManager.rolloverBg);
                    }
                    child.onShow();
                }
            }
        }
        // Runs after the loop so that children receive the group's colors before they are zeroed
        // here.
        this.setPadding(new float[]{0, 0, 0, 0});
        setTimedColor(0);
        setActiveColor(0);
        strokeColor = 0;
        pressedColor = 0;
    }

    @Override
    public void setYOffset(float yOffset) {
        super.setYOffset(yOffset);
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                BaseItem child = children.get(i);
                if (child != null) {
                    child.setYOffset(yOffset);
                }
            }
        }
    }

    @Override
    public void setFractions(float xFrac, float yFrac, float wFrac, float hFrac) {
        super.setFractions(xFrac, yFrac, wFrac, hFrac);
        if (children != null) {
            float offset = 0;
            for (int i = 0; i < children.size(); i++) {
                BaseItem child = children.get(i);
                if (child != null) {
                    float nextX, nextWidth;
                    if (weights != null && weights.length == children.size()) {
                        // Weights are shares of wFrac, and offsets accumulate: weights {0.25,
                        // 0.75} with xFrac 0 and wFrac 0.8 place one child at 0 with width 0.2 and
                        // the next at 0.2 with width 0.6.
                        if (i > 0) {
                            offset = offset + (weights[i - 1] * wFrac);
                        }
                        nextX = xFrac + offset;
                        nextWidth = weights[i] * wFrac;
                    } else {
                        // Without matching weights, each child gets an equal share; four children
                        // in 0.8 each get 0.2.
                        nextX = xFrac + (wFrac * i) / children.size();
                        nextWidth = wFrac / children.size();
                    }
                    child.setFractions(nextX, yFrac, nextWidth, hFrac);
                }
            }
        }
    }

    public void setChildren(ArrayList<BaseItem> next) {
        setChildren(next, null);
    }

    public void setChildren(ArrayList<BaseItem> next, float[][] padding) {
        // The outgoing children get onOutOfClip before they are replaced.
        onOutOfClip();
        children = next;
        if (children == null || children.size() == 0) {
            selectedIndex = -1;
        } else {
            selectedIndex = 0;
        }
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                BaseItem child = children.get(i);
                if (child != null) {
                    // A custom padding row is used only when the array matches the child count and
                    // the row has four values; otherwise the child's position decides.
                    child.setPadding(padding != null && padding.length == children.size() && padding[i].length == 4 ? padding[i]
                            : children.size() == 1 ? colorSingle : i == 0 ? colorFirst : i == children.size() - 1 ? colorLast : colorMiddle);
                }
            }
        }
    }

    @Override
    public void onOutOfClip() {
        super.onOutOfClip();
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                BaseItem child = children.get(i);
                if (child != null) {
                    child.onOutOfClip();
                }
            }
        }
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        super.setStrokeWidth(strokeWidth);
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                BaseItem child = children.get(i);
                if (child != null) {
                    child.setStrokeWidth(strokeWidth);
                }
            }
        }
    }

    public void setWeights(float[] weights) {
        // Weights take effect at the next setFractions call.
        this.weights = weights;
    }

    public boolean setSelectedIndex(int selectedIndex) {
        // The index is stored without a range check; if it points at a null child, the selection
        // steps backward. The method always returns true.
        this.selectedIndex = selectedIndex;
        if (children != null && this.selectedIndex >= 0 && this.selectedIndex < children.size() && children.get(this.selectedIndex) == null) {
            selectPrevious();
        }
        return true;
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                BaseItem child = children.get(i);
                if (child != null) {
                    // Only the selected child mirrors the pressed state; every other child is
                    // released.
                    if (pressed && i == selectedIndex) {
                        child.setPressed(true);
                    } else {
                        child.setPressed(false);
                    }
                }
            }
        }
    }

    public ArrayList<BaseItem> getChildren() {
        return children;
    }

    public void selectNext() {
        if (children == null || children.size() == 0) {
            selectedIndex = -1;
        } else {
            selectedIndex++;
            if (selectedIndex >= children.size()) {
                selectedIndex = 0;
            }
            BaseItem child = children.get(selectedIndex);
            // Recurses until it lands on a non-null enabled child, or on any non-null child when
            // none is enabled.
            if (child == null || (!child.isEnabled() && hasVisibleChild())) {
                selectNext();
            }
        }
    }

    public void selectPrevious() {
        if (children == null || children.size() == 0) {
            selectedIndex = -1;
        } else {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = children.size() - 1;
            }
            BaseItem child = children.get(selectedIndex);
            // Uses the same skipping rule as selectNext, moving backward.
            if (child == null || (!child.isEnabled() && hasVisibleChild())) {
                selectPrevious();
            }
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public BaseItem getSelectedChild() {
        // Returns null when nothing is selected or the index is out of range.
        if (children != null && selectedIndex >= 0 && selectedIndex < children.size()) {
            return children.get(selectedIndex);
        }
        return null;
    }
}
