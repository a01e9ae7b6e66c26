/*
 * Describes a clip region made of a rectangle or a path, optionally nested inside a parent shape.
 * Each operation consults the parent chain: clip applies the parent's clip before its own so the
 * regions intersect, and contains and intersects fail as soon as a parent fails. The edge getters
 * instead widen to the outermost edge along the chain.
 */
package com.belrivio.pp.carousel;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;

public class ClipShape
{
  private ClipShape parent = null;
  private RectF rect = null;
  private Path path = null;
  private boolean inverse = false;
  private RectF bounds = null;

  public ClipShape(Path path)
  {
    this(null, path);
  }

  public ClipShape(ClipShape parent, Path path)
  {
    this.parent = parent;
    this.path = path;
  }

  public ClipShape(ClipShape parent, RectF rect)
  {
    this.parent = parent;
    this.rect = rect;
  }

  /**
   * Computed once and cached; a shape with neither rect nor path keeps an empty rectangle at the
   * origin.
   */
  private void computeBounds()
  {
    if(bounds != null)
      return;

    bounds = new RectF();
    if(path != null)
      path.computeBounds(bounds, true);
    else if(rect != null)
      bounds.set(rect);
  }

  /**
   * A parent takes precedence over the shape's own kind, so a nested rectangle reports 4, not 2.
   */
  public int getKind()
  {
    if(parent != null)
      return 4;

    if(rect != null)
      return 2;

    if(path != null)
      return 3;

    return 1;
  }

  public void clip(Canvas canvas)
  {
    applyClip(canvas, inverse);
  }

  /**
   * With invert set, path clips are skipped at every level and only rectangle clips apply.
   */
  public void applyClip(Canvas canvas, boolean invert)
  {
    if(parent != null)
      parent.applyClip(canvas, invert);

    if(rect != null)
      canvas.clipRect(rect);
    else if(path != null && !invert)
      canvas.clipPath(path);
  }

  public void setInverse(boolean inverse)
  {
    this.inverse = inverse;
  }

  public boolean contains(float x, float y)
  {
    if(parent != null)
      if(!parent.contains(x, y))
        return false;

    if(rect != null)
      return rect.contains(x, y);

    // A shape with no rect and no path contains no point.
    return ((path != null) && DrawUtil.hitTest(path, x, y));
  }

  /**
   * Paths are tested by their cached bounding box, so an area that only touches the box corners
   * still counts as intersecting.
   */
  public boolean intersects(RectF area)
  {
    if(parent != null)
      if(!parent.intersects(area))
        return false;

    RectF rect = null;
    if(this.rect != null)
      rect = this.rect;
    else if(this.path != null)
    {
      computeBounds();
      rect = bounds;
    }

    return ((rect != null) && RectF.intersects(rect, area));
  }

  /**
   * Returns the smaller of this shape's top and the top found along the parent chain.
   */
  public float getTop()
  {
    computeBounds();
    if(parent != null)
    {
      float top = parent.getTop();
      if(top < bounds.top)
        return top;
    }

    return bounds.top;
  }

  public float getLeft()
  {
    computeBounds();
    if(parent != null)
    {
      float left = parent.getLeft();
      if(left < bounds.left)
        return left;
    }

    return bounds.left;
  }

  public float getRight()
  {
    computeBounds();
    if(parent != null)
    {
      float right = parent.getRight();
      if(right > bounds.right)
        return right;
    }

    return bounds.right;
  }

  public float getBottom()
  {
    computeBounds();
    if(parent != null)
    {
      float bottom = parent.getBottom();
      if(bottom > bounds.bottom)
        return bottom;
    }

    return bounds.bottom;
  }
}
