package com.belrivio.pp.osd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.carousel.BitmapItem;
import com.belrivio.pp.carousel.DrawUtil;

/* A menu item that draws a logo to the rectangle */
public class RectItem extends BitmapItem {
    /**
     * Draws a filled, bordered box sized from the canvas height so it keeps its aspect ratio, with
     * the bitmap drawn over it.
     */
    private RectF bounds = new RectF(); /* The bounds of the rectangle */
    private Paint paint6 = new Paint(); /* The paint object for drawing the rectangle */

    private float xRatio;               /* The left of the rectangle as a fraction of the canvas width */
    private float yRatio;               /* The top of the rectangle as a fraction of the canvas height */
    /**
     * Width is measured against the canvas height, not its width, so the box keeps its shape when
     * the width changes.
     */
    private float widthRatio;           /* The width of the rectangle as a fraction of the canvas height */
    private float heightRatio;          /* The height of the rectangle as a fraction of the canvas height */

    /* Constructor */
    public RectItem(float leftRatio, float topRatio, float widthRatio, float heightRatio) {
        super(leftRatio, topRatio, widthRatio, heightRatio, true);

        this.xRatio = leftRatio;
        this.yRatio = topRatio;
        this.widthRatio = widthRatio;
        this.heightRatio = heightRatio;
    }

    @Override
    public void setFractions(float leftRatio, float topRatio, float widthRatio, float heightRatio) {
        super.setFractions(leftRatio, topRatio, widthRatio, heightRatio);

        this.xRatio = leftRatio;
        this.yRatio = topRatio;
        this.widthRatio = widthRatio;
        this.heightRatio = heightRatio;
    }

    @Override
    public void drawPlain(Canvas canvas) {
        /* Set the paint parameters */
        paint6.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        /* Calculate the rectangle bounds */
        final float left = xRatio * canvas.getWidth();
        final float top = yRatio * canvas.getHeight();
        // Example: on a 1920x1080 canvas a width ratio of 0.1 gives 108 px, not 192 px.
        final float right = left + widthRatio * canvas.getHeight();
        final float bottom = top + heightRatio * canvas.getHeight();

        bounds.set(left, top, right, bottom);

        /* Draw the background rectangle */
        DrawUtil.setColorWithAlpha(ThemeManager.logoBg, scale, paint6);
        paint6.setStyle(Paint.Style.FILL);
        canvas.drawRect(bounds, paint6);

        /* Draw the border rectangle */
        DrawUtil.setColorWithAlpha(ThemeManager.logoBorder, scale, paint6);
        paint6.setStyle(Paint.Style.STROKE);
        canvas.drawRect(bounds, paint6);

        /* Draw the logo if necessary */
        setScale(scale);
        super.drawPlain(canvas);
    }

    /* Sets the item text */
    public void setText(String text) {
        setSource(text);
    }

    /* Sets the item text */
    public void setTexts(String text, String initialText) {
        setSourceWithInitial(text, initialText);
    }

    /* Sets the item image */
    public void setImage(Bitmap logo) {
        setBitmap(logo);
    }

    /* Return the item size in pixels given the container height */
    public float[] computeOffset(int size) {
        float[] result = new float[2];
        float height = size;
        // Both sizes come from the container height, the same rule drawPlain uses.
        result[0] = widthRatio * height;
        result[1] = height * heightRatio;
        return result;
    }

    /* Return the item size in pixels given the canvas */
    public float[] computeOffset(Canvas canvas) {
        return computeOffset(canvas.getHeight());
    }
}
