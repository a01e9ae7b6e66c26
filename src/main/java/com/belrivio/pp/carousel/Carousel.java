/*
 * Lays out and draws a scrollable column of BaseItem rows, with an optional header strip, inside a
 * rectangle stored as fractions of the canvas and turned into pixels on each draw call. A caller
 * sets the bounds, header and items, then calls draw once per frame; draw reads PointerState,
 * paints the background, header and rows, and returns an int[5] of hit results. Selection changes
 * go through setSelectedIndex, selectNext, selectPrevious and the scrollTo methods; each sets
 * dirty, and the next frames ease scrollPos until the selected row is fully visible. setDuration
 * and isActive decide whether the carousel is shown, and updateProgress turns that timing into a
 * fade value, animProgress, used as alpha and stroke scale.
 */
package com.belrivio.pp.carousel;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.belrivio.pp.OsdView;
import com.belrivio.pp.PointerState;
import com.belrivio.pp.ThemeManager;

import java.util.ArrayList;

public class Carousel {
    /**
     * The only mode in which draw runs animateToSelection, the swipe handler and the fill layout
     * of rows; the first constructor uses it.
     */
    private static final int MODE_VERTICAL = 1;
    /**
     * Length in ms of both the fade-in and the fade-out computed in updateProgress.
     */
    private static final int ANIMATION_DURATION = 250;
    /**
     * Canvas fractions; draw scales leftRatio by canvas height when reversed and widthRatio by
     * canvas height when verticalOrientation, otherwise by canvas width.
     */
    protected float leftRatio;
    protected float topRatio;
    protected float widthRatio;
    protected float heightRatio;
    /**
     * Fraction of canvas width taken by the edge strip beside the header and rows while the swipe
     * handler reports scrolling; split style sets 0.006.
     */
    public float edgeWidth = 0.012999999f;
    private int mode = MODE_VERTICAL;
    protected float offsetRatio = 0;
    private int styleId = 0;
    /**
     * Header height as a fraction of canvas height, 0 without a header; rows start this far below
     * topRatio.
     */
    protected float contentOffset = 0;
    protected float baseSize = OsdView.titleHeight;
    protected float itemSize = OsdView.rowHeight;
    protected float[] padding = ThemeManager.getDefaultMargins();
    protected float[] itemPadding = ThemeManager.getDefaultMargins();
    private int defaultStyle = 0;
    private int layoutMode = 0;
    private int itemStyle = 0;
    protected BaseItem header = null;
    protected ArrayList<BaseItem> items = null;
    /**
     * Scroll offset in canvas-height fractions, kept in [0, demand] by animateToSelection and
     * scrollBy.
     */
    private float scrollPos = 0;
    private float lastScrollPos = 0;
    /**
     * -1 means no selection; other values are not range-checked, so getSelectedItem returns null
     * when they fall outside the list.
     */
    private int selectedIndex = -1;
    protected RectF bounds = new RectF();
    private RectF barRect = new RectF();
    private RectF headerRect = new RectF();
    private RectF itemsRect = new RectF();
    private Path clipPath = null;
    private boolean[] cornerMask = null;
    private ClipShape clipper = null;
    private boolean shadowEnabled = false;
    protected boolean verticalOrientation = false;
    protected boolean reversed = false;
    private ScrollIndicator swipeHandler = null;
    /**
     * Set by selection, bounds and duration changes; animateToSelection clears it once the
     * selected row lies fully inside the visible band, which stops auto-scrolling.
     */
    private boolean dirty = true;
    private boolean swipeEnabled = false;
    private boolean centered = false;
    /**
     * Together with duration: 0 means always active, -1 means inactive, a positive value is a
     * window in ms counted from durationStart.
     */
    private long durationStart = 0;
    private int duration = 0;
    private long lastTouchTime = 0;
    private long lastClickTime = 0;
    protected OsdView host = null;
    private boolean overlayEnabled = false;
    private BorderFrame overlay = null;
    private boolean paintEnabled = true;
    /**
     * Fade value in [0, 1], passed to the overlay, background alpha, swipe handler and item stroke
     * widths.
     */
    protected float animProgress = 1.0f;
    private long animStartTime = 0;
    private boolean animating = false;
    private boolean autoScroll = true;
    private boolean fillItems = true;
    /**
     * Sub-selection an item reported in the current frame (draw result of 100 or more); lastSelect
     * keeps the previous frame's value for selectItem.
     */
    private int pendingSelect = -1;
    private int lastSelect = -1;
    private SelectionListener listener = null;
    private Paint paint = new Paint();

    public Carousel(OsdView host, float left, float top, float width, float height, int style, int color, int layout) {
        init(host, MODE_VERTICAL, left, top, width, height, style, color, layout);
    }

    public Carousel(OsdView host, int type, float left, float top, float width, float height, int style, int color, int layout) {
        init(host, type, left, top, width, height, style, color, layout);
    }

    private void init(OsdView host, int type, float left, float top, float width, float height, int style, int color, int layout) {
        this.host = host;
        this.mode = type;
        leftRatio = left;
        topRatio = top;
        widthRatio = width;
        heightRatio = height;
        styleId = style;
        defaultStyle = color;
        layoutMode = layout;
        if (ThemeManager.isSplitStyle()) {
            edgeWidth = 0.006f;
            setRoundedCorners(true);
        }
    }

    private void resetScroll() {
        scrollPos = 0;
        dirty = true;
    }

    /**
     * Fade-in: 125 ms after animStartTime progress is 125/250 = 0.5. Fade-out runs only once
     * fade-in has finished: with duration 1000, 900 ms after durationStart gives 900 > 750, so
     * progress = -(900 - 1000)/250 = 0.4.
     */
    private void updateProgress() {
        if (!animating) {
            return;
        }
        long cur = System.currentTimeMillis();
        if (animStartTime != 0) {
            animProgress = (float) ((cur - animStartTime) / (float) ANIMATION_DURATION);
            if (animProgress < 0) {
                animProgress = 0;
            } else if (animProgress > 1) {
                animProgress = 1;
            }
        } else {
            animProgress = 1;
        }
        if (animProgress ==1 && duration > 0 && durationStart != 0 && (cur - durationStart > duration - ANIMATION_DURATION)) {
            animProgress = -(float) ((cur - durationStart) - duration) / (float) ANIMATION_DURATION;
            if (animProgress < 0) {
                animProgress = 0;
                return;
            } else if (animProgress > 1) {
                animProgress = 1;
            }
        }
    }

    private void animateToSelection() {
        // demand is the largest useful scroll: 10 rows of 0.05 with heightRatio 0.4 and
        // contentOffset 0.05 give 0.5 - 0.35 = 0.15. Requires items to be non-null, which draw
        // ensures.
        float demand = itemSize * items.size() - (heightRatio - contentOffset);
        if (demand < 0) {
            demand = 0;
        }
        if (scrollPos > demand) {
            scrollPos = demand;
        }
        if (scrollPos < 0) {
            scrollPos = 0;
        }
        if (!autoScroll || !dirty || selectedIndex < 0) {
            return;
        }
        float index0 = topRatio + contentOffset + itemSize * (selectedIndex);
        float index1 = topRatio + contentOffset + itemSize * (selectedIndex + 1);
        float start = index0 - scrollPos;
        float end = index1 - scrollPos;
        long cur = System.currentTimeMillis();
        if (lastTouchTime == 0) {
            lastTouchTime = cur;
        }
        // The correction grows with time since the last selection change: after 200 ms only half
        // the gap is applied each frame, and from 400 ms on the full gap.
        float rate = (cur - lastTouchTime) / (float) 400;
        if (rate > 1) {
            rate = 1;
        }
        if (start < topRatio + contentOffset) {
            scrollPos -= (topRatio + contentOffset - start) * rate;
        }
        if (end > (topRatio + heightRatio)) {
            scrollPos += (end - (topRatio + heightRatio)) * rate;
        }
        // The small tolerance lets dirty clear when float rounding leaves the row a hair outside
        // the band.
        if (((start >= (topRatio + contentOffset) || Math.abs(start - (topRatio + contentOffset)) < 0.00002f)) &&
                (end <= (topRatio + heightRatio) || Math.abs(end - (topRatio + heightRatio)) < 0.00002f)) {
            dirty = false;
        }
    }

    public void setOffsetRatio(float offsetRatio) {
        this.offsetRatio = offsetRatio;
        // Clearing clipper makes draw build a new ClipShape from the current path.
        clipper = null;
    }

    public void setItemLayout(float baseSize, float size, float[] pad) {
        this.baseSize = baseSize;
        itemSize = size;
        itemPadding = pad;
    }

    public void setItemStyle(int itemStyle) {
        this.itemStyle = itemStyle;
    }

    public void setHeader(BaseItem header) {
        this.header = header;
        if (header == null) {
            contentOffset = 0;
        } else {
            // The header takes the top titleHeight of the bounds, and items are pushed down by the
            // same amount.
            contentOffset = OsdView.titleHeight;
            header.setFractions(leftRatio, topRatio, widthRatio, contentOffset);
            header.setPadding(padding);
            header.onShow();
        }
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public void setItems(ArrayList<BaseItem> items) {
        // Previous header and items receive onOutOfClip before the new list replaces them.
        resetScroll();
        releaseItems();
        this.items = items;
        if (items == null || items.size() == 0) {
            setSelectedIndex(-1);
            return;
        }
        // Selecting row 0 fires the listener with the first item.
        setSelectedIndex(0);
        for (BaseItem it : items) {
            if (it.fillColor == 0) {
                it.fillColor = 0;
            }
            if (it.pressedColor == 0) {
                it.pressedColor = defaultStyle;
            }
            // Each row gets the carousel-wide padding, orientation, style and press-recording
            // settings before onShow.
            it.setPadding(itemPadding);
            it.setWidthFromHeight(verticalOrientation);
            it.setXFromHeight(reversed);
            it.setTimedColor(layoutMode);
            it.setActiveColor(itemStyle);
            it.setRecordsPress(centered);
            it.onShow();
        }
        if (!fillItems) {
            // notifyChanged is empty in this class; it is called here and in setBounds only when
            // fillItems is off.
            notifyChanged();
        }
    }

    /** Appends one item; the list is set again through setItems, so the item gets the same setup. */
    public void addItem(BaseItem item) {
        ArrayList<BaseItem> list = items == null ? new ArrayList<BaseItem>() : new ArrayList<BaseItem>(items);
        list.add(item);
        setItems(list);
    }

    public void setAutoScroll(boolean autoScroll) {
        this.autoScroll = autoScroll;
    }

    public void setPadding(float[] padding) {
        this.padding = padding;
    }

    public void setCornerMask(boolean[] mask) {
        this.cornerMask = mask;
        clipper = null;
    }

    public boolean setBounds(float left, float top, float width, float height) {
        // Returns false and changes nothing when the bounds are identical, so callers can skip
        // relayout.
        if (leftRatio == left && widthRatio == width && topRatio == top && heightRatio == height) {
            return false;
        }
        leftRatio = left;
        widthRatio = width;
        topRatio = top;
        heightRatio = height;
        clipper = null;
        if (header != null) {
            header.setFractions(left, top, width, contentOffset);
        }
        if (overlayEnabled && overlay != null) {
            // The overlay covers the extra offsetRatio height as well as the list height.
            overlay.setBounds(left, top, width, offsetRatio + height);
        }
        dirty = true;
        if (!fillItems) {
            notifyChanged();
        }
        return true;
    }

    public float[] getRatios() {
        return new float[]{leftRatio, topRatio, widthRatio, heightRatio};
    }

    /**
     * Returns null when not active. Otherwise [0] the index of the last drawn row reporting a hit
     * or -1, [1] the header hit, [2] the pending sub-selection or -1, [3] 1 when both pointer
     * points are inside, [4] swipe direction 0, 1 or 2.
     */
    public int[] draw(Canvas canvas) {
        if (!isActive()) {
            return null;
        }
        paint.setAntiAlias(true);
        if (overlayEnabled && styleId != 0) {
            overlay.setScale(animProgress);
            overlay.draw(canvas);
        }
        float left = leftRatio * (reversed ? canvas.getHeight() : canvas.getWidth());
        float top = topRatio * canvas.getHeight();
        float right = left + widthRatio * (verticalOrientation ? canvas.getHeight() : canvas.getWidth());
        float bottom = top + (offsetRatio + heightRatio) * canvas.getHeight();
        bounds.set(left, top, right, bottom);
        if (cornerMask != null) // apply a clip
        {
            // Paired with the restore after the background and swipe indicator; the header and
            // rows are clipped through ClipShape instead.
            canvas.save();
            if (clipPath == null) {
                clipPath = new Path();
            } else {
                clipPath.reset();
            }
            // Corner radius is one sixth of a row height in pixels; each mask entry fills one x/y
            // radius pair in addRoundRect order.
            float radius = OsdView.rowHeight * canvas.getHeight() / 6;
            float radii[] = new float[8];
            for (int i = 0; i < cornerMask.length; ++i) {
                radii[i * 2] = cornerMask[i] ? radius : 0;
                radii[i * 2 + 1] = radii[i * 2];
            }
            clipPath.addRoundRect(bounds, radii, Path.Direction.CW);
            // A ClipShape is built only when none is cached; setters that change the shape clear
            // it.
            if (clipper == null) {
                clipper = new ClipShape(clipPath);
            }
            clipper.clip(canvas);
        }
        int touchInside = 0;
        // A pointer inside the bounds marks PointerState locked out. If the second point is also
        // inside, touchInside is 1; if there is no second point, the press is older than 600 ms,
        // moved no more than the drag threshold and is small, the listener is told the selection
        // was cleared.
        if (bounds.contains(PointerState.getX(), PointerState.getY())) {
            PointerState.setLockedOut(true);
            if (bounds.contains(PointerState.getX2(), PointerState.getY2())) {
                touchInside = 1;
            } else if (listener != null) {
                if (PointerState.getX2() == -1 && PointerState.getY2() == -1) {
                    if (PointerState.getTime() < System.currentTimeMillis() - 600) {
                        if (Math.abs(PointerState.getX() - PointerState.getRawX()) <= OsdView.getDragThreshold()
                                && Math.abs(PointerState.getY() - PointerState.getRawY()) <= OsdView.getDragThreshold()) { // not pointer motion
                            if (PointerState.getSize() <= OsdView.getDragThreshold() && PointerState.getWidth() <= OsdView.getDragThreshold()) {
                                listener.onSelectionCleared();
                            }
                        }
                    }
                }
            }
        }
        // Must run before animProgress is used as the background alpha below.
        updateProgress();
        boolean useShadow = false;
        if (styleId != 0 && paintEnabled) {
            DrawUtil.setColorWithAlpha(styleId, animProgress, paint);
            paint.setStyle(Paint.Style.FILL);
            if (!ThemeManager.fillWindowUnderTitle) // fill only the area below the header
            {
                useShadow = shadowEnabled;
                barRect.set(bounds.left, bounds.top + contentOffset * canvas.getHeight(), bounds.right, bounds.bottom);
                canvas.drawRect(barRect, paint);
            } else // fill the whole bounds
            {
                canvas.drawRect(bounds, paint);
            }
        }
        boolean scrollableSelected = false;
        // The handler is re-laid out to the current bounds each frame; its result decides whether
        // the header and rows give up edgeWidth for the strip.
        if (mode == MODE_VERTICAL && swipeEnabled) {
            swipeHandler.setLayout(leftRatio, topRatio, widthRatio, heightRatio);
            swipeHandler.setAlpha(animProgress);
            scrollableSelected = swipeHandler.drawAndScroll(this, canvas, items, contentOffset, itemSize);
        }
        if (scrollableSelected && useShadow) // edge strip beside the header while scrolling
        {
            // In right-to-left layouts the strip sits on the left edge instead of the right.
            if(OsdView.rightToLeft){
                barRect.set(bounds.left, bounds.top, bounds.left + edgeWidth * canvas.getWidth(), bounds.top + contentOffset * canvas.getHeight());
            }else{
                barRect.set(bounds.left + bounds.width() - edgeWidth * canvas.getWidth(), bounds.top, bounds.right, bounds.top + contentOffset * canvas.getHeight());
            }
            canvas.drawRect(barRect, paint);
        }
        if (cornerMask != null) {
            canvas.restore();
        }
        left = leftRatio * (reversed ? canvas.getHeight() : canvas.getWidth());
        right = left + widthRatio * (verticalOrientation ? canvas.getHeight() : canvas.getWidth());
        int headerHit = 0;
        if (header != null) // draw header
        {
            // The header occupies the band from topRatio down by contentOffset.
            top = canvas.getHeight() * topRatio;
            bottom = top + canvas.getHeight() * contentOffset;
            headerRect.set(left, top, right, bottom);
            header.setStrokeWidth(animProgress);
            if (shadowEnabled) // leave room for the edge strip
            {
                if(OsdView.rightToLeft){
                    header.setFractions(leftRatio+ (scrollableSelected ? edgeWidth : 0), topRatio, widthRatio - (!scrollableSelected ? 0 : edgeWidth), contentOffset);
                }else{
                    header.setFractions(leftRatio, topRatio, widthRatio - (!scrollableSelected ? 0 : edgeWidth), contentOffset);
                }
            }
            headerHit = header.draw(canvas, new ClipShape(clipper, headerRect));
        }
        int itemIndex = -1;
        // Keeps the previous frame's sub-selection before it is reset, so selectItem can compare
        // the two.
        if (pendingSelect >= 0) {
            lastSelect = pendingSelect;
        }
        pendingSelect = -1;
        if (items != null) // draw items
        {
            if (mode == MODE_VERTICAL) {
                // Runs before rows are positioned so they use this frame's scrollPos.
                animateToSelection();
            }
            top = canvas.getHeight() * topRatio + canvas.getHeight() * contentOffset;
            bottom = top + canvas.getHeight() * heightRatio - canvas.getHeight() * contentOffset;
            itemsRect.set(left, top, right, bottom);
            // Rows are drawn last-to-first only while the swipe handler is active and scrollPos
            // decreased since the previous frame.
            boolean forward = !scrollableSelected || scrollPos - lastScrollPos >= 0;
            lastScrollPos = scrollPos;
            ClipShape shape = new ClipShape(clipper, itemsRect);
            // Visible band in unscrolled row coordinates, inset half a row at each end: topRatio
            // 0.1, rowHeight 0.06 and scrollPos 0.2 give pos0 = 0.33.
            float pos0 = topRatio + OsdView.rowHeight / 2 + scrollPos;
            float pos1 = topRatio + offsetRatio + heightRatio - OsdView.rowHeight / 2 + scrollPos;
            for (int i = forward ? 0 : (items.size() - 1); forward ? (i < items.size()) : (i >= 0); i += forward ? 1 : -1) {
                if (i == selectedIndex) {
                    items.get(i).setPressed(true);
                } else {
                    items.get(i).setPressed(false);
                }
                items.get(i).setYOffset(scrollPos);
                boolean clearShape = false;
                if (mode == MODE_VERTICAL && fillItems) {
                    // Unscrolled top of row i; setYOffset above applies the scroll.
                    float t = topRatio + contentOffset + i * itemSize;
                    if (!scrollableSelected) {
                        items.get(i).setFractions(leftRatio, t, widthRatio, itemSize);
                    } else {
                        if (OsdView.rightToLeft){
                            items.get(i).setFractions(leftRatio + edgeWidth, t, widthRatio - edgeWidth, itemSize);
                        }else {
                            items.get(i).setFractions(leftRatio, t, widthRatio - edgeWidth, itemSize);
                        }
                    }
                    // whether the item lies fully inside the visible range
                    clearShape = (t >= pos0 && (t + itemSize) <= pos1);
                }
                items.get(i).setStrokeWidth(animProgress);
                // A row fully inside the band gets an inverse clip shape; others keep the normal
                // one.
                shape.setInverse(clearShape);
                int hit = items.get(i).draw(canvas, shape);
                // When several rows report a hit, the last drawn one wins.
                if (hit > 0) {
                    itemIndex = i;
                }
                // Values of 100 or more carry a sub-index: 103 sets pendingSelect to 3.
                if (hit >= 100) {
                    hit -= 100;
                    pendingSelect = hit;
                }
            }
        }
        boolean hit = bounds.contains(PointerState.getRawX(), PointerState.getRawY());
        boolean draghit = bounds.contains(PointerState.getX(), PointerState.getY());
        // The pointer scale is rounded to whole rows and reset to 0 so it applies once: 2.4
        // scrolls by 2 rows.
        if (scrollableSelected && PointerState.getScale() != 0 && hit) {
            scrollByItems(Math.round(PointerState.getScale()));
            PointerState.setScale(0);
            if (swipeHandler != null) {
                swipeHandler.reset();
            }
        }
        int dragged = 0; // horizontal swipe
        // A horizontal swipe needs both points inside, a touch no wider than one row in pixels,
        // and a horizontal travel over 30% of the width: 0.5 of a 1920 px canvas gives 960 px and
        // a 288 px threshold.
        if (hit && draghit && PointerState.getWidth() <= canvas.getHeight() * itemSize && PointerState.getX2() != -1 && PointerState.getY2() != -1) {
            float delta = PointerState.getX() - PointerState.getX2();
            if (Math.abs(delta) > canvas.getWidth() * widthRatio * 0.3f) {
                if (swipeHandler != null) {
                    swipeHandler.reset();
                }
                if (delta < 0) {
                    // The second point lies to the right of the first.
                    dragged = 1;
                } else {
                    dragged = 2;
                }
            }
        }
        int result[] = new int[5];
        // While animating with any non-zero duration up to 250 ms, including -1, only neutral
        // results are reported.
        if (animating && duration != 0 && duration <= 250) {
            result[0] = -1;
            result[1] = 0;
            result[2] = -1;
            result[3] = 0;
            result[4] = 0;
            return result;
        }
        // A swipe hides the row and sub-selection hits.
        result[0] = dragged != 0 ? -1 : itemIndex;
        result[1] = headerHit;
        result[2] = dragged != 0 ? -1 : pendingSelect;// dragged take precedence
        result[3] = touchInside;
        result[4] = dragged; // 1 or 2 if it dragged
        return result;
    }

    public ArrayList<BaseItem> getItems() {
        return items;
    }

    public void setItemSize(float size) {
        this.itemSize = size;
    }

    public void setFillItems(boolean fillItems) {
        this.fillItems = fillItems;
    }

    public void setItemPadding(float[] padding) {
        this.itemPadding = padding;
    }

    /**
     * Returns true only for a second selection of the same index within 800 ms. A SegmentGroup
     * selected again additionally needs its reported selection to match the previous frame's. The
     * listener is detached during that change so no callback fires.
     */
    public boolean selectItem(int idx) {
        boolean selectedAgain = idx >= 0 && idx == getSelectedIndex();
        SelectionListener rebindAfter = null;
        if (getSelectedItem() instanceof com.belrivio.pp.f.clock.SegmentGroup) {
            if (selectedAgain) {
                selectedAgain = pendingSelect >= 0 && pendingSelect == lastSelect;
            }
            rebindAfter = getListener();
            setListener(null);
        }
        if (!setSelectedIndex(idx)) {
            return false;
        }
        if (rebindAfter != null) {
            setListener(rebindAfter);
        }
        long now = System.currentTimeMillis();
        // Taps at 0 and 500 ms return true; lastClickTime is then cleared, so a third tap starts a
        // new pair.
        selectedAgain = selectedAgain && now - lastClickTime < 800;
        if (selectedAgain) {
            lastClickTime = 0;
        } else {
            lastClickTime = now;
        }
        return selectedAgain;
    }

    public void notifyChanged() {
    }

    public void setAnimProgress(float animProgress) {
        this.animProgress = animProgress;
    }

    public void setPaintEnabled(boolean paintEnabled) {
        this.paintEnabled = paintEnabled;

    }

    public boolean setSelectedIndex(int index) {
        // Restarts the auto-scroll timer, so the easing toward the new row starts slowly again.
        lastTouchTime = System.currentTimeMillis();
        selectedIndex = index;
        dirty = true;
        // Fires even when the index is unchanged.
        if (listener != null) {
            listener.onSelectionChanged(getSelectedItem(), selectedIndex);
        }
        return true;
    }

    public void releaseItems() {
        if (header != null) {
            header.onOutOfClip();
        }
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                BaseItem item = items.get(i);
                if (item != null) {
                    item.onOutOfClip();
                }
            }
        }
    }

    public void setScrollPos(float scrollPos) {
        this.scrollPos = scrollPos;
    }

    /**
     * Moves by whole rows; scrollBy clamps the result.
     */
    void scrollByItems(int index) {
        scrollBy(index * itemSize);
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
        if (swipeEnabled && swipeHandler == null) {
            // Created once with the bounds at that moment; draw updates its layout each frame.
            swipeHandler = new ScrollIndicator(1, leftRatio, topRatio, widthRatio, heightRatio);
        }
    }

    public void selectNext() {
        lastTouchTime = System.currentTimeMillis();
        dirty = true;
        if (items == null || items.size() == 0) {
            selectedIndex = -1;
            if (listener != null) {
                listener.onSelectionChanged(null, selectedIndex);
            }
            return;
        }
        selectedIndex++;
        // Wraps from the last row to row 0; an empty list reports -1 and a null item instead.
        if (selectedIndex >= items.size()) {
            selectedIndex = 0;
        }
        if (listener != null) {
            listener.onSelectionChanged(getSelectedItem(), selectedIndex);
        }
    }

    void scrollBy(float delta) {
        scrollPos += delta;
        // Same clamp as animateToSelection; items must be non-null.
        float demand = itemSize * items.size() - (heightRatio - contentOffset);
        if (demand < 0) {
            demand = 0;
        }
        if (scrollPos > demand) {
            scrollPos = demand;
        }
        if (scrollPos < 0) {
            scrollPos = 0;
        }
    }

    public void setVisibleDuration(int duration) {
        // When hidden, passing 0 makes the carousel permanently active and restarts the fade-in;
        // when visible, a new timed window starts.
        setDuration(!isActive() ? 0 : duration);
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
    }

    public void selectPrevious() {
        lastTouchTime = System.currentTimeMillis();
        dirty = true;
        if (items == null || items.size() == 0) {
            selectedIndex = -1;
            if (listener != null) {
                listener.onSelectionChanged(null, selectedIndex);
            }
            return;
        }
        selectedIndex--;
        // Wraps from row 0 to the last row.
        if (selectedIndex < 0) {
            selectedIndex = items.size() - 1;
        }
        if (listener != null) {
            listener.onSelectionChanged(getSelectedItem(), selectedIndex);
        }
    }

    public void setDuration(int period) {
        long now = System.currentTimeMillis();
        // The fade-in restarts only when the carousel was inactive, so a visible one does not
        // flash; -1 clears animStartTime, which makes updateProgress report full progress.
        if (!isActive() && period >= 0) {
            animStartTime = now;
        } else if (period == -1) {
            animStartTime = 0;
        }
        duration = period;
        durationStart = now;
        dirty = true;
    }

    public void setRoundedCorners(boolean rounded) {
        if (rounded) {
            cornerMask = new boolean[]{true, true, true, true};
        } else {
            cornerMask = null;
        }
        clipper = null;
    }

    public BaseItem getSelectedItem() {
        // Null when there is no list or the index is outside it.
        if (items == null || selectedIndex < 0 || selectedIndex >= items.size()) {
            return null;
        }
        return items.get(selectedIndex);
    }

    public void setShadowEnabled(boolean shadowEnabled) {
        this.shadowEnabled = shadowEnabled;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setOverlayEnabled(boolean overlayEnabled) {
        this.overlayEnabled = overlayEnabled;
        if (overlayEnabled && overlay == null) {
            // Created once; later bounds changes reach it through setBounds.
            overlay = new BorderFrame(leftRatio, topRatio, widthRatio, offsetRatio + heightRatio);
        }
    }

    public void notifySelection() {
        // Re-sends the current selection without changing it.
        if (listener != null) {
            listener.onSelectionChanged(getSelectedItem(), selectedIndex);
        }
    }

    public void setVerticalOrientation(boolean verticalOrientation) {
        this.verticalOrientation = verticalOrientation;
    }

    public SelectionListener getListener() {
        return listener;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
    }

    public boolean isActive() {
        long now = System.currentTimeMillis();
        // With duration 3000 set at time t, the carousel is active until t + 3000.
        return duration == 0 || (duration != -1 && now - durationStart <= duration);
    }

    public ClipShape getClipper() {
        return clipper;
    }

    public float getScrollPos() {
        return scrollPos;
    }

    public void scrollToNext() {
        if (items == null || items.size() == 0 || getSelectedIndex() < 0) {
            return;
        }
        dirty = true;
        // Jumps by one page of visible rows: (0.4 - 0.05)/0.05 = 7 rows, clamped to the last
        // index.
        int index = getSelectedIndex() + Math.round((heightRatio - contentOffset) / itemSize);
        if (index < 0) {
            index = 0;
        }
        if (index > items.size() - 1) {
            index = items.size() - 1;
        }
        setSelectedIndex(index);
    }

    public void scrollToPrevious() {
        if (items == null || items.size() == 0 || getSelectedIndex() < 0) {
            return;
        }
        dirty = true;
        // Moves back one page and clamps at row 0.
        int index = getSelectedIndex() - Math.round((heightRatio - contentOffset) / itemSize);
        if (index < 0) {
            index = 0;
        }
        setSelectedIndex(index);
    }
}
