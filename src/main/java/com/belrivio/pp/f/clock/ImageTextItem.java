/*
 * Draws one list row made of an optional icon, a title, a subtitle placed before the title, a
 * trailing strip of small frame images, a number badge shown while pressed, and a thin progress
 * bar. onShow turns the text, image, frame and number fields into text renderers and bitmap
 * sprites. draw then lays those out on each frame from the item's fractions and padding, while
 * reading sizes and progress straight from the fields. Changes to the content fields therefore
 * need another onShow before they appear, except where setImage and setFrames also patch existing
 * sprites. onOutOfClip reloads everything that currently exists.
 */
package com.belrivio.pp.f.clock;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.belrivio.pp.PlayerView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.custom.Track;
import com.belrivio.pp.carousel.BaseItem;
import com.belrivio.pp.carousel.BitmapItem;
import com.belrivio.pp.carousel.ClipShape;
import com.belrivio.pp.carousel.DrawUtil;
import com.belrivio.pp.carousel.TextRenderer;

import java.util.ArrayList;

public class ImageTextItem extends BaseItem {
    private TextRenderer titleLayer = null;
    /**
     * Row height and icon size are fractions of the canvas height.
     */
    public float heightFraction = PlayerView.rowHeight;
    public float iconSize = PlayerView.rowHeight;
    private TextRenderer subtitleLayer = null;
    protected BitmapItem iconSprite = null;
    protected float textOffset = 0; //horizontal space taken by the inline icon
    public float[] iconBounds = new float[4]; //padding of the icon sprite
    private boolean autoIconBounds = true; //icon bounds are derived from the item padding
    private ArrayList<BitmapItem> frames = null;
    /**
     * Each frame cell is the row's inner height divided by this value.
     */
    public float frameDivisor = 2.2f;
    private BitmapItem progressSprite = null; //icon showing numberValue
    public int imageMode = 0;
    public Track track = null;
    public Bitmap image = null; //icon bitmap
    public String imagePath = null; //icon image path
    public boolean forceIcon = false;
    public boolean iconInline = true;
    public String titleText = null;
    public int titleColor = 0;
    public boolean titleBold = false;
    public String footnote = null;
    public int titleSize = 0;
    public boolean compactText = false;
    protected float textScale = 1;
    protected boolean drawExtraEnabled = false; //call drawExtra while drawing
    public String subtitleText = null;
    public int subtitleColor = 0;
    public int subtitleSize = 0;
    public float subtitleFraction = 0;
    /**
     * Negative until the subtitle ratio is first measured in draw; after that the value is reused.
     */
    private float cachedSubtitleHeight = -1;
    public float progress = -1; //progress among 0-1
    /**
     * Inclusive bounds on progress for showing the bar.
     */
    public float showFrom = 0, showTo = 0.95f;
    /**
     * Top of the progress bar, as a fraction of canvas height below yFrac.
     */
    public float progressBarOffset = PlayerView.rowHeight - 0.012f;
    float barLeft, barTop, barRight, barBottom;
    private boolean scrollOn = false; //user set text scrolling
    private int scrollStartMs = -1, scrollEndMs = -1; //user set text scroll time
    public ArrayList<Bitmap> frameBitmaps = null;
    public int numberValue = -1;
    protected boolean defaultScroll = true; //scroll title while pressed
    private static final float[] FRAME_PADDING = new float[]{0.002f, 0.002f, 0.002f, 0.002f};
    private RectF tmpRect = new RectF();
    private Paint barPaint = new Paint();
    /**
     * The default title gravity follows the layout direction.
     */
    public int titleGravity = PlayerView.rightToLeft ? 2 : 0;

    protected void drawExtra(Canvas canvas, ClipShape clip) {

    }

    public float measureHeight(Canvas canvas) {
        // The available height is the row height minus two 0.01 margins and the top and bottom
        // padding; with no title the result is 0.
        return titleLayer != null ? titleLayer.measureTextRatio(canvas, canvas.getHeight() * (heightFraction - 0.02f - padding[0] - padding[2])) : 0;
    }

    @Override
    public int draw(Canvas canvas, ClipShape clip) {
        int drawn = super.draw(canvas, clip);
        // A return of -1 from the base draw means nothing is visible, so all layers are skipped.
        if (drawn == -1) return drawn;
        // Reset on every frame so that a removed or non-inline icon stops shifting the text.
        textOffset = 0;
        if (iconSprite != null) {
            // In right-to-left the icon sits at the right edge, and its width is converted from a
            // height fraction to a width fraction; for example, iconSize 0.1 on a 1000x500 canvas
            // gives 0.05.
            iconSprite.setFractions(PlayerView.rightToLeft ? xFrac + wFrac - (canvas.getHeight() * iconSize / canvas.getWidth()) : xFrac, yFrac, iconSize, iconSize);
            iconSprite.setVerticalOffset(yOffset);
            // The text is pushed past the icon by the icon's drawn width minus its own padding on
            // the text side.
            if (iconInline) textOffset = (PlayerView.rightToLeft ? iconSprite.computeSize(canvas)[0] - (canvas.getHeight() * iconBounds[1]) : iconSprite.computeSize(canvas)[0] - (canvas.getHeight() * iconBounds[3]));
            iconSprite.setScale(strokeWidth);
        }
        // The hook runs after the icon is placed but before anything is drawn, so its output lies
        // beneath the icon and the text.
        if (drawExtraEnabled) drawExtra(canvas, clip);
        float pt = canvas.getHeight() * padding[0];
        float pl = canvas.getHeight() * padding[1];
        float pb = canvas.getHeight() * padding[2];
        float pr = canvas.getHeight() * padding[3];
        // Padding values are fractions of canvas height, and m is a fixed margin of 1% of it.
        float m = 0.01f * canvas.getHeight();
        if (iconSprite != null) {
            iconSprite.draw(canvas, clip);
        }
        float subtitleAdvance = 0;
        if (subtitleLayer != null) {
            float subtitleHeight = 0;
            float subtitleOffset = 0;
            // With a subtitle fraction set, a band equal to that share of the inner title height
            // is cut from the subtitle box. For example, inner height 100, fraction 0.4 and a
            // measured ratio of 0.5 give 40 and an offset of 10, so the top moves down 30 and the
            // box shrinks by 50.
            if (subtitleFraction > 0) {
                float titleHeight = heightFraction * canvas.getHeight() - (2 * m + pt + pb);
                subtitleHeight = titleHeight * subtitleFraction;
                // Measured on first use and then reused.
                if (cachedSubtitleHeight < 0) cachedSubtitleHeight = subtitleLayer.onOutOfClip();
                subtitleOffset = (subtitleHeight * cachedSubtitleHeight) / 2f;
            }

            if (PlayerView.rightToLeft) {
                // Scaled text keeps its right edge aligned by shifting x by the width it gives up.
                subtitleLayer.setFractions(xFrac + (wFrac - (wFrac * textScale)), yFrac - yOffset
                        , wFrac * textScale, heightFraction);
                subtitleLayer.setOffsets(m + (textScale < 1 ? 0 : pl), m + pt + (subtitleHeight - subtitleOffset), -2 * m - (textScale < 1 ? 0 : pl) - (iconSprite != null && iconInline ? textOffset : pr)
                        , -2 * m - (pt + pb) - (subtitleHeight + subtitleOffset));
            } else {
                subtitleLayer.setFractions(xFrac, yFrac - yOffset
                        , wFrac * textScale, heightFraction);
                // The right inset is 0 with an inline icon and scaled text, pr with only one of
                // the two, and pl+pr with neither. This mirrors the left side, which carries pl
                // only when there is no inline icon.
                subtitleLayer.setOffsets(m + (iconSprite != null && iconInline ? 0 : pl) + textOffset, m + pt + (subtitleHeight - subtitleOffset), -2 * m - (iconSprite != null && iconInline && textScale < 1 ? 0 : iconSprite != null && iconInline || textScale < 1 ? pr : pl + pr) - textOffset
                        , -2 * m - (pt + pb) - (subtitleHeight + subtitleOffset));
            }
            subtitleLayer.setAlpha(strokeWidth);
            // The subtitle is drawn first because its returned advance, plus half a margin, pushes
            // the title along the row.
            subtitleAdvance = subtitleLayer.draw(canvas, clip);
            subtitleAdvance += m / 2;
        }
        if (titleLayer != null) {
            float subtitleStart, subtitleEnd;
            if (PlayerView.rightToLeft) {
                titleLayer.setFractions(xFrac + (wFrac - (wFrac * textScale)), yFrac - yOffset
                        , wFrac * textScale, heightFraction);
                subtitleStart = (compactText ? 0 : m) + (textScale < 1 ? 0 : pl);
                subtitleEnd = m + pt;
                titleLayer.setOffsets(subtitleStart, subtitleEnd, (compactText ? 0 : -2 * m) - (textScale < 1 ? 0 : pl) - (iconSprite == null || !iconInline ? subtitleAdvance + pr : textOffset + subtitleAdvance), -2 * m - (pt + pb));
            } else {
                titleLayer.setFractions(xFrac, yFrac - yOffset
                        , wFrac * textScale, heightFraction);
                // In left-to-right the title starts after the icon offset and the subtitle
                // advance; compact text drops the leading margin and the doubled margin from the
                // width.
                subtitleStart = (compactText ? 0 : m) + (iconSprite != null && iconInline ? 0 : pl) + textOffset + subtitleAdvance;
                subtitleEnd = m + pt;
                titleLayer.setOffsets(subtitleStart, subtitleEnd, (compactText ? 0 : -2 * m) - (iconSprite != null && iconInline && textScale < 1 ? 0 : iconSprite != null && iconInline || textScale < 1 ? pr : pl + pr) - (textOffset + subtitleAdvance)
                        , -2 * m - (pt + pb));
            }
            titleLayer.setAlpha(strokeWidth);
            // Unless setScroll was called, the title scrolls only while pressed, using 2000 for
            // both the start and end times.
            if (defaultScroll) {
                if (pressed) {
                    titleLayer.setScroll(true, 2000, 2000);
                } else {
                    titleLayer.setScroll(false, 0, 0);
                }
            }
            titleLayer.draw(canvas, clip);
        }
        // Frames are drawn whenever they exist; the number badge is drawn only while pressed and
        // only with a nonnegative value.
        if (frames != null || (pressed && numberValue >= 0 && progressSprite != null)) { //draw the frames and the number icon
            // s is a height fraction: the row height less the vertical padding, divided by
            // frameDivisor; for example, (0.1 - 0.02) / 2.2 ≈ 0.036.
            float s = (PlayerView.rowHeight - (padding[0] + padding[2])) / frameDivisor;
            float dx = 0;
            for (int i = 0; frames != null && i < frames.size(); i++) {
                if (PlayerView.rightToLeft) {
                    dx = canvas.getHeight() * i * s / canvas.getWidth();
                    frames.get(i).setFractions(xFrac + dx + padding[1], yFrac + padding[0], s, s);
                } else {
                    // In left-to-right, frame i takes the (i+1)-th cell counted leftward from the
                    // right edge; right-to-left fills cells from the left edge instead.
                    dx = canvas.getHeight() * (i + 1) * s / canvas.getWidth();
                    frames.get(i).setFractions(xFrac + wFrac - dx - padding[3], yFrac + padding[0], s, s);
                }
                frames.get(i).setVerticalOffset(yOffset);
                frames.get(i).setScale(strokeWidth);
                frames.get(i).draw(canvas, clip);
            }
            if (pressed && numberValue >= 0 && progressSprite != null) {
                // The badge bitmap is built once, sized to the cell in pixels, and kept until
                // onShow replaces the sprite.
                if (progressSprite.getBitmap() == null) {
                    progressSprite.setBitmap(ThemeManager.getNumberIcon(numberValue, (int) (canvas.getHeight() * s)));
                }
                if (PlayerView.rightToLeft) {
                    // In right-to-left the badge goes after all the frame cells.
                    dx = (frames == null ? 0 : canvas.getHeight() * frames.size() * s / canvas.getWidth());
                    progressSprite.setFractions(xFrac + dx + padding[1], yFrac + padding[0], s, s);
                } else {
                    // In left-to-right, dx still holds the last frame's offset (frame count times
                    // the cell width), so the badge takes the next cell to the left; with three
                    // frames it fills the fourth slot. Without frames dx is 0 and the badge sits
                    // at the right edge.
                    progressSprite.setFractions(xFrac + wFrac - dx - canvas.getHeight() * s / canvas.getWidth() - padding[3], yFrac + padding[0], s, s);
                }
                progressSprite.setVerticalOffset(yOffset);
                progressSprite.setScale(strokeWidth);
                progressSprite.draw(canvas, clip);
            }
        }
        // Values outside showFrom..showTo, including the default -1, hide the bar; with the
        // default showTo of 0.95, the bar disappears once progress passes 95%.
        if (progress >= showFrom && progress <= showTo) { //draw the progress bar
            barPaint.setAntiAlias(true);
            // The clip is applied inside save/restore so that it does not carry over into later
            // drawing.
            if (clip != null) {
                canvas.save();
                clip.clip(canvas);
            }
            barLeft = (PlayerView.rightToLeft ? canvas.getWidth() * xFrac + m + pl : canvas.getWidth() * xFrac + m + (iconSprite != null ? 0 : pl) + textOffset);
            barTop = canvas.getHeight() * (yFrac + progressBarOffset - yOffset);
            // The bar is 0.5% of the canvas height thick.
            barBottom = barTop + canvas.getHeight() * 0.005f;

            // Background and stroke are drawn only when the theme gives a nonzero color for the
            // current pressed state; the fill is always drawn.
            if (pressed ? ThemeManager.listItemProgressBarSelectedBg != 0 : ThemeManager.listItemProgressBarBg != 0) { //bg
                barRight = (PlayerView.rightToLeft ? barLeft + canvas.getWidth() * wFrac - 2 * m - pl : barLeft + canvas.getWidth() * wFrac - 2 * m - (iconSprite != null ? pr : pl + pr)) - textOffset;
                tmpRect.set(barLeft, barTop, barRight, barBottom);
                DrawUtil.setColorWithAlpha(pressed ? ThemeManager.listItemProgressBarSelectedBg : ThemeManager.listItemProgressBarBg, strokeWidth, barPaint);
                barPaint.setStyle(Paint.Style.FILL);
                canvas.drawRect(tmpRect, barPaint);
            }

            // The fill spans progress times the full track width; with a 400 px track and progress
            // 0.5, it ends 200 px from barLeft.
            barRight = barLeft + progress * ((PlayerView.rightToLeft ? canvas.getWidth() * wFrac - 2 * m - pl : canvas.getWidth() * wFrac - 2 * m - (iconSprite != null ? pr : pl + pr)) - textOffset);
            tmpRect.set(barLeft, barTop, barRight, barBottom);
            DrawUtil.setColorWithAlpha(pressed ? ThemeManager.listItemProgressBarSelectedFg : ThemeManager.listItemProgressBarFg, strokeWidth, barPaint);
            barPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(tmpRect, barPaint);

            if (pressed ? ThemeManager.listItemProgressBarSelectedStroke != 0 : ThemeManager.listItemProgressBarStroke != 0) { //stroke
                barRight = (PlayerView.rightToLeft ? barLeft + canvas.getWidth() * wFrac - 2 * m - pl : barLeft + canvas.getWidth() * wFrac - 2 * m - (iconSprite == null ? pl + pr : pr)) - textOffset;
                tmpRect.set(barLeft, barTop, barRight, barBottom);
                DrawUtil.setColorWithAlpha(pressed ? ThemeManager.listItemProgressBarSelectedStroke : ThemeManager.listItemProgressBarStroke, strokeWidth, barPaint);
                barPaint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(tmpRect, barPaint);
            }
            if (clip != null) {
                canvas.restore();
            }
        }
        return drawn;
    }

    @Override
    public void onShow() {
        // A title needs both text and a nonzero size; otherwise its renderer is dropped and draw
        // skips it.
        if (titleText == null || titleSize == 0) {
            titleLayer = null;
        } else {
            if (titleLayer == null) {
                titleLayer = new TextRenderer();
            }
            titleLayer.setTextStyled(titleText, titleSize, titleBold);
            titleLayer.setGravity(titleGravity);
            // User scroll settings apply only after setScroll, which also turns off the
            // pressed-driven scrolling in draw.
            if (!defaultScroll) {
                titleLayer.setScroll(scrollOn, scrollStartMs, scrollEndMs);
            }
            titleLayer.setActiveColor(titleColor);
        }
        if (subtitleText == null || subtitleSize == 0) {
            subtitleLayer = null;
        } else {
            if (subtitleLayer == null) {
                subtitleLayer = new TextRenderer();
                // Right-to-left gravity is set only when the renderer is first created.
                if (PlayerView.rightToLeft) {
                    subtitleLayer.setGravity(2);
                }
            }
            subtitleLayer.setActiveColor(subtitleColor);
            subtitleLayer.setTextStyled(subtitleText, subtitleSize, true);
        }
        // An icon sprite exists when there is a bitmap, a path or forceIcon, and a fresh sprite is
        // created on every onShow.
        if (image == null && imagePath == null && !forceIcon) {
            iconSprite = null;
        } else {
            iconSprite = new BitmapItem(true);
            // Auto bounds use twice the top and bottom padding vertically. The leading side gets
            // its own padding plus the top, and the trailing side gets the rest, so left plus
            // right equals top plus bottom. For example, top 0.01, bottom 0.01 and left 0.02 give
            // {0.02, 0.03, 0.02, 0.01}.
            if (autoIconBounds) {
                iconBounds[0] = 2 * padding[0];
                iconBounds[2] = 2 * padding[2];

                if (PlayerView.rightToLeft) {
                    iconBounds[3] = padding[3] + padding[0];
                    iconBounds[1] = iconBounds[0] + iconBounds[2] - iconBounds[3];
                } else {
                    iconBounds[1] = padding[1] + padding[0];
                    iconBounds[3] = iconBounds[0] + iconBounds[2] - iconBounds[1];
                }
            }
            iconSprite.setPadding(iconBounds);
            iconSprite.setReloadFlag(true);
            // A bitmap takes priority over a path; when a track is set, the path is loaded
            // together with the track key.
            if (image != null) {
                iconSprite.setBitmap(image);
            } else {
                if (track != null) {
                    iconSprite.setSourceWithInitial(imagePath, track.key);
                } else {
                    if (imagePath != null) iconSprite.setSource(imagePath);
                }
            }
        }
        if (frameBitmaps == null || frameBitmaps.size() == 0) {
            frames = null;
        } else {
            frames = new ArrayList<BitmapItem>();
            for (int i = 0; i < frameBitmaps.size(); i++) {
                Bitmap frame = frameBitmaps.get(i);
                // Null entries are skipped, so frames may hold fewer sprites than frameBitmaps.
                if (frame != null) {
                    BitmapItem bitmap = new BitmapItem(true);
                    bitmap.setHeightBased(true);
                    bitmap.setPadding(FRAME_PADDING);
                    bitmap.setBitmap(frame);
                    frames.add(bitmap);
                }
            }
        }
        // The badge sprite is created empty, and draw fills in its bitmap on the first pressed
        // frame.
        if (numberValue < 0) {
            progressSprite = null;
        } else {
            progressSprite = new BitmapItem(true);
            progressSprite.setHeightBased(true);
            progressSprite.setPadding(FRAME_PADDING);
        }
    }

    public void setImage(Bitmap image, float[] padding) {
        this.image = image;
        // A given array is kept as the icon padding and disables auto bounds, while null turns
        // auto bounds back on. Padding changes reach the sprite at the next onShow; the bitmap
        // reaches it right away.
        if (padding != null) {
            iconBounds = padding;
            autoIconBounds = false;
        } else {
            autoIconBounds = true;
        }
        if (iconSprite == null) return;
        iconSprite.setBitmap(image);
    }

    public void setFrames(ArrayList<Bitmap> frames) {
        frameBitmaps = frames;
        // Existing sprites are updated in place only when the counts match; otherwise the new list
        // waits for the next onShow.
        if (this.frames == null || frames == null) return;
        if (this.frames.size() != frames.size()) return;
        for (int i = 0; i < this.frames.size(); i++) {
            this.frames.get(i).setBitmap(frames.get(i));
        }
    }

    public void setImage(Bitmap image) {
        setImage(image, null);
    }

    public void setScroll(boolean scroll, int scrollStartMs, int scrollEndMs) {
        this.scrollOn = scroll;
        this.scrollStartMs = scrollStartMs;
        this.scrollEndMs = scrollEndMs;
        // These values are applied by the next onShow.
        this.defaultScroll = false;
    }

    @Override
    public void onOutOfClip() {
        super.onOutOfClip();
        // Reloads every sprite and re-shows each text renderer that currently exists.
        if (iconSprite != null) {
            iconSprite.reload();
        }
        if (titleLayer != null) {
            titleLayer.onShow();
        }
        if (subtitleLayer != null) {
            subtitleLayer.onShow();
        }
        if (frames != null) {
            for (int i = 0; i < frames.size(); i++) frames.get(i).reload();
        }
        if (progressSprite != null) {
            progressSprite.reload();
        }
    }

    /**
     * Sets the fraction of the row width given to text; below 1, the text box also drops some
     * padding insets.
     */
    public void setScale(float scale) {
        textScale = scale;
    }
}
