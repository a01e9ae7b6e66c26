/*
 * Draws a rectangular or rounded item whose position and size are fractions of the canvas, fills
 * and outlines it, and reports whether the current pointer lies on it. draw recomputes the bounds
 * every frame from the fractions, padding and yOffset. When those bounds miss the clip it calls
 * onOutOfClip and skips the item; otherwise it layers the fill, one state color (pressed, active
 * or timed) and the stroke, in that order. Pointer positions come from PointerState, and the press
 * and timed colors fade in over 400 ms from the timestamps in pressTime and timedStart. The
 * setters only store values, which take effect on the next draw.
 */
package com.belrivio.pp.carousel;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.belrivio.pp.OsdView;
import com.belrivio.pp.PointerState;
import com.belrivio.pp.ThemeManager;

public class BaseItem
{
  protected boolean enabled;
  protected boolean pressed;
  protected boolean xFromHeight;
  protected boolean widthFromHeight;
  protected float xFrac;
  protected float yFrac;
  protected float wFrac;
  protected float hFrac;
  /**
   * Four fractions of canvas height in the order top, left, bottom, right; all four, including the
   * horizontal ones, are scaled by height.
   */
  protected float[] padding;
  protected float strokeWidth;
  protected int timedColor;
  protected int activeColor;
  protected float yOffset;
  /**
   * Time the item last became pressed while recordsPress was set; while it is 0 the pressed color
   * is drawn without a time fade.
   */
  private long pressTime;
  /**
   * Set when the timed color starts showing and reset to 0 once the raw pointer stops qualifying,
   * so each new qualifying hover restarts the fade.
   */
  private long timedStart;
  private Paint paint;
  private boolean rounded;
  private boolean recordsPress;
  public int fillColor;
  public boolean forceDraw;
  public int strokeColor;
  public int pressedColor;
  private float cornerRadius;
  /**
   * Holds the rounded outline only inside draw: it is built before the hit tests and rewound at
   * the end, and hitTest is only reached from draw.
   */
  private Path clipPath;
  /**
   * Reused every frame and returned by getBounds, so callers hold the same object that the next
   * draw overwrites.
   */
  private RectF bounds;

  public BaseItem()
  {
    enabled = true;
    pressed = false;
    strokeColor = ThemeManager.windowItemBorder;
    paint = new Paint();
    xFrac = 0;
    wFrac = 0;
    yFrac = 0;
    hFrac = 0;
    fillColor = 0;
    pressedColor = 0;
    forceDraw = false;
    timedColor = 0;
    activeColor = 0;
    pressTime = 0;
    timedStart = 0;
    padding = ThemeManager.getDefaultMargins();
    yOffset = 0;
    cornerRadius = 0;
    clipPath = new Path();
    bounds = new RectF();
    recordsPress = false;
    widthFromHeight = false;
    xFromHeight = false;
    strokeWidth = 1;
    rounded = false;
  }

  /**
   * Resets every field to the same defaults as the no-argument constructor before applying the
   * fractions.
   */
  public BaseItem(float xFrac, float yFrac, float wFrac, float hFrac)
  {
    enabled = true;
    pressed = false;
    strokeColor = ThemeManager.windowItemBorder;
    paint = new Paint();
    this.xFrac = 0;
    this.wFrac = 0;
    this.yFrac = 0;
    this.hFrac = 0;
    fillColor = 0;
    pressedColor = 0;
    forceDraw = false;
    timedColor = 0;
    activeColor = 0;
    pressTime = 0;
    timedStart = 0;
    padding = ThemeManager.getDefaultMargins();
    yOffset = 0;
    cornerRadius = 0;
    clipPath = new Path();
    bounds = new RectF();
    recordsPress = false;
    widthFromHeight = false;
    xFromHeight = false;
    strokeWidth = 1;
    rounded = false;

    setFractions(xFrac, yFrac, wFrac, hFrac);
  }

  /**
   * Maps the time since start onto 0..1 over 400 ms; 200 ms after start gives 0.5, anything past
   * 400 ms is clamped to 1, and a start of 0 or one in the future gives 0.
   */
  private float pressProgress(long start)
  {
    if(start == 0)
      return 0f;

    float progress = (System.currentTimeMillis() - start) / (float)400;
    if(progress < 0)
      return 0f;
    else if(progress > 1.0f)
      progress = 1.0f;

    return progress;
  }

  /**
   * A coordinate of -1 means no pointer and never hits. The point must lie inside the rounded path
   * or the bounds rectangle, and then inside the clip unless there is no clip or the clip reports
   * kind 2.
   */
  private boolean hitTest(float x, float y, ClipShape clip)
  {
    if((x == -1) || (y == -1))
      return false;

    if(rounded)
    {
      if(DrawUtil.hitTest(clipPath, x, y))
      {
        if((clip == null) || (clip.getKind() == 2))
          return true;

        if(clip.contains(x, y))
          return true;
      }
    }
    else
    {
      if(bounds.contains(x, y))
      {
        if((clip == null) || (clip.getKind() == 2))
          return true;

        if(clip.contains(x, y))
          return true;
      }
    }

    return false;
  }

  /**
   * With start 0 it paints without a time fade and returns 0; otherwise the alpha follows
   * pressProgress and that progress is returned. When nothing is painted it returns 0, or, with
   * mixOut set, 1 for start 0 and the running progress otherwise.
   */
  protected float drawColorProgress(Canvas canvas, int color, long start, boolean mixOut)
  {
    if((color == 0) || forceDraw)
      return  mixOut? ((start == 0)? 1.0f : pressProgress(start)) : 0;

    float progress;
    paint.setStyle(Paint.Style.FILL);
    if(start == 0)
    {
      DrawUtil.setColorWithAlpha(color, strokeWidth, paint);
      if(rounded)
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
      else
        canvas.drawRect(bounds, paint);

      progress = 0f;
    }
    else
    {
      progress = pressProgress(start);
      DrawUtil.setColorWithAlpha(color, progress, paint);
      if(rounded)
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
      else
        canvas.drawRect(bounds, paint);
    }

    return progress;
  }

  /**
   * Returns -1 when the bounds miss the clip, 1 when the item is enabled, the pointer width is
   * within the drag threshold and both tracked pointers lie on the item and in the clip, and 0
   * otherwise. Example: on a 1000x500 canvas with xFrac 0.1, wFrac 0.3 and all padding 0.01, each
   * pad is 5 px, left = 100 + 5 = 105 and right = 300 + 105 - 10 = 395.
   */
  public int draw(Canvas canvas, ClipShape clip)
  {
    float tPad = canvas.getHeight() * padding[0];
    float lPad = canvas.getHeight() * padding[1];
    float bPad = canvas.getHeight() * padding[2];
    float rPad = canvas.getHeight() * padding[3];
    float height = canvas.getHeight() * hFrac - (bPad + tPad);
    float left = (xFromHeight? canvas.getHeight() : canvas.getWidth()) * xFrac + lPad;
    float top = canvas.getHeight() * (yFrac - yOffset) + tPad;
    float right = (widthFromHeight? canvas.getHeight() : canvas.getWidth()) * wFrac + left - (lPad + rPad);
    bounds.set(left, top, right, top + height);
    // The clip test runs before canvas.save, so the early return leaves the canvas state
    // untouched.
    if((clip != null) && !clip.intersects(bounds))
    {
      onOutOfClip();
      return -1;
    }

    int result = 0;
    paint.setAntiAlias(true);
    if(clip != null)
    {
      canvas.save();
      clip.clip(canvas);
    }

    if(rounded)
    {
      clipPath.rewind();
      // The corner radius is a sixth of the padded height, so 60 px tall gives 10 px corners; the
      // path must be built before the hit tests below use it.
      cornerRadius = height / 6;
      clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
    }

    // Both the primary and the secondary pointer positions must hit the item and lie inside the
    // clip, and a pointer width above the drag threshold rules out a result of 1.
    if(enabled && (PointerState.getWidth() <= OsdView.getDragThreshold()) &&
            hitTest(PointerState.getX(), PointerState.getY(), clip) &&
            hitTest(PointerState.getX2(), PointerState.getY2(), clip) &&
            ((clip == null) ||
            (clip.contains(PointerState.getX(), PointerState.getY()) &&
                    clip.contains(PointerState.getX2(), PointerState.getY2()))))
      result = 1;

    // The base fill is painted first so that state colors and the stroke cover it.
    if((fillColor != 0) || forceDraw)
      drawColorProgress(canvas, fillColor, 0, false);

    if(enabled)
    {
      // At most one state color is drawn per frame, checked in the order pressed, active, timed;
      // the active color also needs the third pointer to be absent (-1, -1) or on the item.
      if(pressed && (pressedColor != 0))
        drawColorProgress(canvas, pressedColor, pressTime, true);
      else if((activeColor != 0) && hitTest(PointerState.getX(), PointerState.getY(), clip) &&
              (PointerState.getWidth() <= OsdView.getDragThreshold()) &&
              (((PointerState.getX3() == -1) && (PointerState.getY3() == -1)) ||
                      hitTest(PointerState.getX3(), PointerState.getY3(), clip)))
        drawColorProgress(canvas, activeColor, 0, true);
      else if(timedColor != 0)
      {
        // The timed color shows while the mode is not 1 and the last raw pointer position,
        // recorded within the past 6000 ms, lies on the item.
        if((PointerState.getMode() != 1) &&
                hitTest(PointerState.getRawX(), PointerState.getRawY(), clip) &&
                (PointerState.getRawTime() >= System.currentTimeMillis() - 6000))
        {
          if(timedStart == 0)
            timedStart = System.currentTimeMillis();

          drawColorProgress(canvas, timedColor, timedStart, true);
        }
        else if(timedStart != 0)
        {
          // When the condition lapses and the mode is 1, one last frame is drawn with the running
          // fade before timedStart is cleared.
          if(PointerState.getMode() == 1)
            drawColorProgress(canvas, timedColor, timedStart, true);

          timedStart = 0;
        }
      }
    }

    // The stroke is painted last so it stays on top of the fill and the state colors.
    if(strokeColor != 0)
    {
      paint.setStyle(Paint.Style.STROKE);
      DrawUtil.setColorWithAlpha(strokeColor, strokeWidth, paint);
      if(rounded)
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
      else
        canvas.drawRect(bounds, paint);
    }

    if(rounded)
      clipPath.rewind();

    if(clip != null)
      canvas.restore();

    return result;
  }

  public void setYOffset(float yOffset)
  {
    this.yOffset = yOffset;
  }

  public void onShow()
  {
  }

  public void setFractions(float xFrac, float yFrac, float wFrac, float hFrac)
  {
    this.xFrac = xFrac;
    this.yFrac = yFrac;
    this.wFrac = wFrac;
    this.hFrac = hFrac;
  }

  public void setTimedColor(int color)
  {
    timedColor = color;
  }

  public void setWidthFromHeight(boolean enabled)
  {
    widthFromHeight = enabled;
  }

  /**
   * Stores the array by reference, so later changes to its elements affect the next draw.
   */
  public void setPadding(float[] padding)
  {
    this.padding = padding;
  }

  public void onOutOfClip()
  {
  }

  public void setStrokeWidth(float width)
  {
    strokeWidth = width;
  }

  public void setActiveColor(int color)
  {
    activeColor = color;
  }

  public void setXFromHeight(boolean fromHeight)
  {
    xFromHeight = fromHeight;
  }

  public void setRecordsPress(boolean state)
  {
    recordsPress = state;
  }

  public float[] getPadding()
  {
    return padding;
  }

  /**
   * Enabling clears any leftover pressed state; disabling keeps the flag, but draw ignores pressed
   * while the item is disabled.
   */
  public void setEnabled(boolean state)
  {
    if(state)
      pressed = false;
    enabled = state;
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public RectF getBounds()
  {
    return bounds;
  }

  /**
   * Ignored while disabled. pressTime is stamped only on a change from released to pressed with
   * recordsPress set, so repeated setPressed(true) calls keep the first fade start.
   */
  public void setPressed(boolean state)
  {
    if(!enabled)
      return;

    if(recordsPress && state && !pressed)
      pressTime = System.currentTimeMillis();

    pressed = state;
  }

  public void setRounded(boolean rounded)
  {
    this.rounded = rounded;
  }
}
