/*
 * Draws a pie-style progress indicator sized from the canvas height and keeps the rendered disc in
 * an offscreen bitmap. draw renders the cache again only when its size changes, it is older than 3
 * s, or progress has moved by more than 0.03, and then scales it into place with the current
 * alpha. A negative progress, the initial value, hides it. renderCache and draw share paint and
 * dstRect, so draw sets the alpha and the destination rectangle again after any render.
 */
package com.belrivio.pp.carousel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import com.belrivio.pp.ThemeManager;

public class CircleProgress
{
  private float xPosition;
  private float yPosition;
  private float sizeFrac;
  private float alpha;
  private float padding;
  private float xOffset;
  private float progress;
  private Bitmap bitmapCache;
  private long cacheTime;
  private float lastProgress;
  private Paint paint;
  private Path arcPath;
  private Rect srcRect;
  private RectF dstRect;

  public CircleProgress()
  {
    alpha = 1.0f;
    padding = 0;
    paint = new Paint();
    progress = -1.0f;
    bitmapCache = null;
    cacheTime = 0;
    lastProgress = -1.0f;
    arcPath = new Path();
    srcRect = new Rect();
    dstRect = new RectF();
    xOffset = 0;
  }

  /**
   * Reuses the cached bitmap, erased, when its width matches, and otherwise recycles and replaces
   * it. It layers the background disc, then a wedge starting at 270 degrees (the top) that sweeps
   * 360 * progress, then the outline.
   */
  private void renderCache(int boxSize)
  {
    if((bitmapCache == null) || (bitmapCache.getWidth() != boxSize))
    {
      if(bitmapCache != null)
        bitmapCache.recycle();

      bitmapCache = Bitmap.createBitmap(boxSize, boxSize, Bitmap.Config.ARGB_8888);
    }
    else
      bitmapCache.eraseColor(0);

    Canvas canvas = new Canvas(bitmapCache);
    dstRect.set(0, 0, boxSize, boxSize);
    paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    paint.setAlpha(255);
    paint.setStyle(Paint.Style.FILL);
    paint.setStrokeWidth(1);
    if(ThemeManager.listItemProgressBarBg != 0)
    {
      paint.setColor(ThemeManager.listItemProgressBarBg);
      canvas.drawOval(dstRect, paint);
    }
    paint.setColor(ThemeManager.listItemProgressBarFg);
    // Before API 21 the wedge is built as a closed path from the centre; later versions draw the
    // same wedge with drawArc and useCenter set.
    if(Build.VERSION.SDK_INT < 21)
    {
      arcPath.rewind();
      arcPath.moveTo((float) boxSize / (float) 2, (float) boxSize / (float) 2);
      arcPath.arcTo(dstRect, 270, 360.0f * progress);
      arcPath.close();
      canvas.drawPath(arcPath, paint);
    }
    else
      canvas.drawArc(dstRect, 270, 360.0f * progress, true, paint);
    if(ThemeManager.listItemProgressBarStroke != 0)
    {
      paint.setColor(ThemeManager.listItemProgressBarStroke);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(2);
      canvas.drawOval(dstRect, paint);
    }

    lastProgress = progress;
    cacheTime = System.currentTimeMillis();
  }

  /**
   * Returns the drawn width, or 0 when hidden. Example: canvas height 100, sizeFrac 0.4 and
   * padding 0.05 give pad 5, boxSize 30 and a 30 px square, so 30 is returned.
   */
  public float draw(Canvas canvas)
  {
    if(progress < 0)
      return 0;

    float pad = canvas.getHeight() * padding;
    float imgWidth = canvas.getHeight() * sizeFrac;
    int boxSize = Math.round(imgWidth - 2.0f * pad);
    if((bitmapCache == null) || (bitmapCache.getWidth() != boxSize) || (cacheTime == 0) ||
            (cacheTime < System.currentTimeMillis() - 3000L) ||
            (Math.abs(progress - lastProgress) > 0.03f))
      renderCache(boxSize);

    paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    paint.setAlpha(Math.round(255.0f * alpha));

    float top = canvas.getHeight() * yPosition + pad;
    float bottom = canvas.getHeight() * sizeFrac + top - 2.0f * pad;
    float left = canvas.getWidth() * xPosition + xOffset;
    // Keeps the target square: the width equals the height just computed.
    float right = left + bottom - top;
    dstRect.set(left, top, right, bottom);

    srcRect.set(0, 0, boxSize, boxSize);
    canvas.drawBitmap(bitmapCache, srcRect, dstRect, paint);

    return right - left;
  }

  /**
   * Frees the cache; the next draw creates it again.
   */
  public void  recycleBitmap()
  {
    if(bitmapCache != null)
    {
      bitmapCache.recycle();
      bitmapCache = null;
    }
  }

  public void setXOffset(float offset)
  {
    xOffset = offset;
  }

  public void setFractions(float xFrac, float yFrac, float size)
  {
    xPosition = xFrac;
    yPosition = yFrac;
    sizeFrac = size;
  }

  public void setAlpha(float alpha)
  {
    this.alpha = alpha;
  }

  public void setPadding(float padding)
  {
    this.padding = padding;
  }

  public void setProgress(float progress)
  {
    this.progress = progress;
  }
}
