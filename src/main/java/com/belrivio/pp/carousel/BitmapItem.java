/*
 * Shows a bitmap in a region sized as fractions of the canvas and loads it lazily from a source
 * key, a one-letter initial or a URL. Setting a source clears the bitmap and raises needsReload;
 * the next drawInRect computes the target pixel size and calls ImageLoader.load. setBitmap and
 * setBitmapWithFade install a bitmap and clear the pending reload. Each draw then runs layout to
 * place dstRect, unless an explicit rectangle is passed, and paints with an alpha taken from scale
 * or from a 250 ms fade, plus an optional tint. A key and a URL exclude each other: setting one
 * clears the other.
 */
package com.belrivio.pp.carousel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;

import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.util.ImageLoader;

import java.net.URL;

public class BitmapItem
{
  /**
   * Built lazily from tintColor in drawInRect and dropped whenever the tint changes.
   */
  private ColorFilter tintFilter;
  private Rect srcRect;
  protected RectF dstRect;
  /**
   * In this class scale only sets the steady alpha: 1.0 gives 255 and 0.5 gives round(127.5) =
   * 128.
   */
  protected float scale;
  private float xFrac;
  private float yFrac;
  private float wFrac;
  private float hFrac;
  private boolean heightBased;
  private boolean anchorHeight = false;
  private Bitmap bitmap;
  private Paint paint;
  private String sourceKey;
  private URL sourceUrl;
  private int tintColor;
  /**
   * The first letter or digit of the initial text, upper-cased; when set, loadAt uses the key
   * loader even if sourceKey is null.
   */
  private Character initial = null;
  /**
   * Start of the fade-in set by setBitmapWithFade; 0 means draw at the scale alpha.
   */
  private long fadeStart;
  protected float[] padding;
  /**
   * Returned by computeSize and overwritten on every call, so callers must read it before calling
   * again.
   */
  private float[] sizeBuffer;
  private float verticalOffset;
  /**
   * Chooses the horizontal placement when a fitted image is narrower than its area: 0 left, 2
   * right, others centred.
   */
  private int fitMode;
  private int alignMode;
  private boolean needsReload;
  private boolean reloadFlag;
  private boolean fitImage;
  private boolean keepRaw;
  private boolean flipped;
  private int[] boundsArray;

  public BitmapItem(float xFrac, float yFrac, float wFrac, float hFrac, boolean fitImage)
  {
    this.fitImage = true;
    bitmap = null;
    sourceKey = null;
    initial = null;
    sourceUrl = null;
    keepRaw = true;
    tintColor = 0;
    tintFilter = null;
    fadeStart = 0;
    padding = new float[] { 0, 0, 0, 0 };
    verticalOffset = 0;
    fitMode = 1;
    alignMode = 1;
    heightBased = true;
    anchorHeight = false;
    needsReload = false;
    flipped = false;
    sizeBuffer = new float[2];
    scale = 1.0f;
    srcRect = new Rect();
    dstRect = new RectF();
    paint = new Paint();
    needsReload = false;
    reloadFlag = false;

    this.xFrac = xFrac;
    this.yFrac = yFrac;
    this.wFrac = wFrac;
    this.hFrac = hFrac;
    this.fitImage = fitImage;
  }

  public BitmapItem(boolean fitImage)
  {
    this.fitImage = true;
    bitmap = null;
    sourceKey = null;
    initial = null;
    sourceUrl = null;
    keepRaw = true;
    tintColor = 0;
    tintFilter = null;
    fadeStart = 0;
    padding = new float[] { 0, 0, 0, 0 };
    verticalOffset = 0;
    fitMode = 1;
    alignMode = 1;
    heightBased = true;
    anchorHeight = false;
    needsReload = false;
    flipped = false;
    sizeBuffer = new float[2];
    scale = 1.0f;
    srcRect = new Rect();
    dstRect = new RectF();
    paint = new Paint();
    needsReload = false;
    reloadFlag = false;

    this.fitImage = fitImage;
  }

  /**
   * Picks the loader overload by source, trying the key or initial before the URL; with no source
   * it returns false without loading.
   */
  private boolean loadAt(int width, int height)
  {
    boolean accept;
    if(sourceKey != null || initial != null)
      accept = ImageLoader.load(sourceKey, this, width, height, reloadFlag, initial);
    else if(sourceUrl != null)
      accept = ImageLoader.load(sourceUrl, this, width, height, reloadFlag);
    else
      accept = false;

    return accept;
  }

  /**
   * Returns the padded target size as [width, height] in pixels for loading. Padding is ignored
   * when flipped, and the width comes from canvas height when heightBased. Example: height 500,
   * wFrac and hFrac 0.4 and padding 0.02 each give 10 px insets and 180 x 180.
   */
  private int[] computeOffset(Canvas canvas)
  {
    float inset0 = (flipped? 0 : canvas.getHeight() * padding[0]);
    float inset1 = (flipped? 0 : canvas.getHeight() * padding[1]);
    float inset2 = (flipped? 0 : canvas.getHeight() * padding[2]);
    float inset3 = (flipped? 0 : canvas.getHeight() * padding[3]);

    float width;
    if(heightBased)
      width = canvas.getHeight();
    else
      width = canvas.getWidth();

    width = width * wFrac - (inset1 + inset3);
    float height = canvas.getHeight() * hFrac - (inset0 + inset2);

    return new int[] { Math.round(width), Math.round(height) };
  }

  public Bitmap getBitmap()
  {
    return bitmap;
  }

  public void setScale(float scale)
  {
    this.scale = scale;
  }

  public void setFractions(float xFrac, float yFrac, float wFrac, float hFrac)
  {
    this.xFrac = xFrac;
    this.yFrac = yFrac;
    this.wFrac = wFrac;
    this.hFrac = hFrac;
  }

  /**
   * Only a changed color clears the cached filter and the paint's filter, so drawInRect builds a
   * new filter on demand.
   */
  public void setTintColor(int tintColor)
  {
    if(this.tintColor != tintColor)
    {
      tintFilter = null;
      paint.setColorFilter(null);
      this.tintColor = tintColor;
    }
  }

  public void setBitmap(Bitmap bitmap)
  {
    if(!keepRaw && (sourceKey != null) && sourceKey.startsWith("theme://"))
      bitmap = ThemeManager.tintBitmap(bitmap);

    this.bitmap = bitmap;
    // Installing a bitmap, even null, cancels any pending reload and any running fade.
    needsReload = false;
    fadeStart = 0;
  }

  public void draw(Canvas canvas, ClipShape clip)
  {
    drawInRect(canvas, clip, null);
  }
  
  /**
   * With rect null the item lays itself out into dstRect; with a rect given, that rect is used as
   * is and dstRect is left unchanged.
   */
  public void drawInRect(Canvas canvas, ClipShape clip, RectF rect)
  {
    if(needsReload)
    {
      // needsReload is cleared before loading, so a load that returns false is not retried every
      // frame; only a new source or reload raises it again.
      int[] offset = computeOffset(canvas);
      needsReload = false;
      if(!loadAt(offset[0], offset[1]))
        return;
    }

    // Also skips drawing while a load is pending, because setting a source clears the bitmap.
    if(bitmap == null)
      return;

    if(rect == null)
      layout(canvas);

    paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    if(clip != null)
    {
      canvas.save();
      clip.clip(canvas);
    }

    srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
    if(fadeStart == 0)
    {
      paint.setAlpha((int)Math.round(255.0f * scale));
    }
    else
    {
      // The fade runs over 250 ms: 125 ms after start the alpha is round(127.5) = 128, and once
      // past 250 ms fadeStart returns to 0 so later frames use the scale alpha.
      float progress = (System.currentTimeMillis() - fadeStart) / (float)250;
      if(progress < 0)
        progress = 0f;
      else if(progress > 1.0f)
      {
        progress = 1.0f;
        fadeStart = 0;
      }

      paint.setAlpha((int)Math.round(255.0f * progress));
    }

    // A tint of 0 applies no filter; setTintColor has already removed the paint's filter when the
    // tint changed.
    if(tintColor != 0)
    {
      if(tintFilter == null)
        tintFilter = new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);

      paint.setColorFilter(tintFilter);
    }

    if(rect == null)
      canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
    else
      canvas.drawBitmap(bitmap, srcRect, rect, paint);

    if(clip != null)
      canvas.restore();
  }

  public void setSource(String sourceKey)
  {
    setSourceWithInitial(sourceKey, null);
  }

  /**
   * Takes the first letter or digit as the initial, so "  ab" gives 'A'; when there is none the
   * first character is used, so "--" gives '-'. A null or empty initial leaves none. A reload is
   * scheduled only when a key or an initial exists.
   */
  public void setSourceWithInitial(String sourceKey, String initial)
  {
    bitmap = null;
    this.sourceKey = sourceKey;
    this.initial = null;
    if((initial != null) && (initial.length() > 0))
    {
      for(int i = 0; i < initial.length(); i++)
        if(Character.isLetterOrDigit(initial.charAt(i)))
        {
          this.initial = Character.toUpperCase((initial.charAt(i)));
          break;
        }

      if(this.initial == null)
        this.initial = Character.toUpperCase((initial.charAt(0)));
    }

    sourceUrl = null;
    needsReload = ((sourceKey != null) || (this.initial != null));
  }

  /**
   * Clears the key and the initial so that loadAt takes the URL branch; a null URL leaves nothing
   * to load.
   */
  public void setSourceUrl(URL sourceUrl)
  {
    bitmap = null;
    this.sourceUrl = sourceUrl;
    sourceKey = null;
    initial = null;
    needsReload = sourceUrl != null;
  }

  public void setHeightBased(boolean heightBased)
  {
    this.heightBased = heightBased;
  }

  public void setPadding(float[] padding)
  {
    this.padding = padding;
  }

  /**
   * Gives the unpadded area size, with the width taken from canvas height when heightBased and
   * from canvas width otherwise.
   */
  public float[] computeSize(Canvas canvas)
  {
    float width;
    if(heightBased)
      width = canvas.getHeight();
    else
      width = canvas.getWidth();

    sizeBuffer[0] = width * wFrac;
    sizeBuffer[1] = canvas.getHeight() * hFrac;

    return sizeBuffer;
  }

  public void setVerticalOffset(float verticalOffset)
  {
    this.verticalOffset = verticalOffset;
  }

  public void setFitMode(int fitMode)
  {
    this.fitMode = fitMode;
  }

  public void setBitmapWithFade(Bitmap bitmap)
  {
    setBitmap(bitmap);
    fadeStart = System.currentTimeMillis();
  }

  public void drawPlain(Canvas canvas)
  {
    drawInRect(canvas, null, null);
  }

  public void setAnchorHeight(boolean anchorHeight)
  {
    this.anchorHeight = anchorHeight;
  }

  public boolean getFitImage()
  {
    return fitImage;
  }

  /**
   * Does nothing without a source or while a reload is already pending; otherwise it cancels the
   * running load and drops the bitmap so the next draw loads again.
   */
  public void reload()
  {
    if((sourceKey != null) || (initial != null) || sourceUrl != null)
      if(!needsReload)
      {
        ImageLoader.cancelLoad(this);
        bitmap = null;
        needsReload = true;
        fadeStart = 0;
      }
  }

  public void setAlignMode(int mode)
  {
    alignMode = mode;
  }

  public void setFlipped(boolean flipped)
  {
    this.flipped = flipped;
  }

  /**
   * Needs a non-null bitmap when fitImage is set, which drawInRect checks first. Padding is scaled
   * by canvas height; alignMode 0 drops the left pad, 2 shifts by both pads and any other value by
   * the left pad.
   */
  public void layout(Canvas canvas)
  {
    float topPad = canvas.getHeight() * padding[0];
    float leftPad = canvas.getHeight() * padding[1];
    float bottomPad = canvas.getHeight() * padding[2];
    float rightPad = canvas.getHeight() * padding[3];

    float dx;
    if(alignMode == 0)
      dx = 0;
    else if(alignMode == 2)
      dx = leftPad +  rightPad;
    else
      dx = leftPad;

    // Keeps the bitmap's aspect ratio inside the padded area and centres it on the short axis.
    // Example: an area of 200x100 and a 400x100 bitmap give 200x50 with y = 25; a 100x100 bitmap
    // gives 100x100 with x = 50, which fitMode 0 moves to 0 and fitMode 2 to 100.
    if(fitImage)
    {
      int bmpWidth = bitmap.getWidth();
      int bmpHeight = bitmap.getHeight();
      float[] size = computeSize(canvas);
      float areaWidth = size[0] - (leftPad + rightPad);
      float areaHeight = size[1] - (bottomPad + topPad);
      float scaledHeight = areaWidth / (float)bmpWidth * (float)bmpHeight;
      float width;
      float height;
      float x;
      float y;
      if(scaledHeight <= areaHeight)
      {
        width = areaWidth;
        height = scaledHeight;
        x = 0;
        y = (areaHeight - height) / 2.0f;
      }
      else
      {
        width = (float)bmpWidth * (areaHeight / (float)bmpHeight);
        height = areaHeight;
        x = (areaWidth - width) / 2.0f;
        y = 0;
        if(fitMode == 0)
          x = 0;
        else if(fitMode == 2)
          x = x * 2;
      }

      if(anchorHeight)
        dx += canvas.getHeight() * xFrac + x;
      else
        dx += canvas.getWidth() * xFrac + x;

      float dy = canvas.getHeight() * (yFrac - verticalOffset) + y;
      dy += topPad;
      dstRect.set(dx, dy, dx + width, dy + height);
    }
    else
    {
      // Without fitting, the bitmap is stretched over the whole padded area.
      if(anchorHeight)
        dx += canvas.getHeight() * xFrac;
      else
        dx += canvas.getWidth() * xFrac;

      float dy = canvas.getHeight() * (yFrac - verticalOffset) + topPad;
      if(heightBased)
        dstRect.set(dx, dy,
                dx + canvas.getHeight() * wFrac - (leftPad + rightPad),
                dy + canvas.getHeight() * hFrac - (topPad + bottomPad));
      else
        dstRect.set(dx, dy,
                dx + canvas.getWidth() * wFrac - (leftPad + rightPad),
                dy + canvas.getHeight() * hFrac - (topPad + bottomPad));
    }
  }

  public RectF getBounds()
  {
    return dstRect;
  }

  public void setKeepRaw(boolean flag)
  {
    keepRaw = flag;
  }

  public void setReloadFlag(boolean enabled)
  {
    reloadFlag = enabled;
  }

  /**
   * Returns the left, top, width and height of dstRect rounded to ints, in one array that is
   * reused across calls.
   */
  public int[] getBoundsArray()
  {
    if(boundsArray == null)
      boundsArray = new int[4];

    boundsArray[0] = Math.round(dstRect.left);
    boundsArray[1] = Math.round(dstRect.top);
    boundsArray[2] = Math.round(dstRect.width());
    boundsArray[3] = Math.round(dstRect.height());

    return boundsArray;
  }
}
