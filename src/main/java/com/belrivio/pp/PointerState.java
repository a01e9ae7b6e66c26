/*
 * Holds one process-wide, static snapshot of touch input: up to three points, a raw point,
 * pressure, size, radius, width, scale, mode and a few flags. The setters for input values write
 * only while enabled is true, so disabling freezes the last snapshot. The getters for
 * point-derived values go through isOutsideBounds. They report the stored value only while
 * enabled. Once setBounds has made the bounds valid, they also require the first point (or the raw
 * point, for the raw getters) to lie outside those bounds. Otherwise they return -1, or 0 for size
 * and width.
 */
package com.belrivio.pp;

import android.graphics.RectF;

public class PointerState {
    private static boolean enabled = true;
    private static boolean hapticOn;
    private static boolean lockedOut;
    private static int mode;
    /**
     * -1 marks an unset value for pressure, the points and radius, and the getters use the same
     * value when they hide one.
     */
    private static float pressure = -1;
    private static float size;
    private static float rawX = -1;
    private static float rawY = -1;
    private static float x = -1;
    private static float y = -1;
    private static float x2 = -1;
    private static float y2 = -1;
    private static float x3 = -1;
    private static float y3 = -1;
    private static float radius = -1;
    private static float width;
    private static float scale;
    /**
     * Rectangle tested by isOutsideBounds; it counts only while boundsValid is true, and
     * invalidateBounds turns the filter off until setBounds is called again.
     */
    private static RectF bounds = new RectF();
    private static boolean boundsValid;
    /**
     * Wall-clock milliseconds of the last raw point with both coordinates non-negative; it stays 0
     * until one is set.
     */
    private static long rawTime = 0;
    private static long time = 0;

    public static void invalidateBounds() { boundsValid = false; }

    public static void setPressure(float p) {
        if (enabled)
            pressure = p;
    }

    public static void setRawPoint(float rx, float ry) {
        if (enabled) {
            rawX = rx;
            rawY = ry;
            // Only a non-negative point stamps the time, so clearing with -1 keeps the time of the
            // last real touch.
            if (rx >= 0 && ry >= 0)
                rawTime = System.currentTimeMillis();
        }
    }

    public static void setBounds(float left, float top, float right, float bottom) {
        bounds.set(left, top, right, bottom);
        boundsValid = true;
    }

    public static void setMode(int mode) {
        PointerState.mode = mode;
    }

    public static void setEnabled(boolean enabled) {
        PointerState.enabled = enabled;
    }

    /**
     * Restores the unset values through the setters, so it has no effect while disabled.
     */
    public static void reset() {
        setPoint(-1, -1);
        setSecondPoint(-1, -1);
        setThirdPoint(-1, -1);
        setPressure(-1);
        setSize(0);
        setRadius(-1);
        setWidth(0);
    }

    public static void setSize(float s) {
        if (enabled)
            size = s;
    }

    public static void setPoint(float tx, float ty) {
        if (enabled) {
            x = tx;
            y = ty;
            // Same rule as setRawPoint: reset's -1 leaves time unchanged.
            if (tx >= 0 && ty >= 0)
                time = System.currentTimeMillis();
        }
    }

    public static void setLockedOut(boolean isLockedOut) {
        lockedOut = isLockedOut;
    }

    public static void setRadius(float r) {
        if (enabled)
            radius = r;
    }

    /**
     * Unlike setPoint, records no time.
     */
    public static void setSecondPoint(float tx, float ty) {
        if (enabled) {
            x2 = tx;
            y2 = ty;
        }
    }

    public static void setHapticOn(boolean isHapticOn) {
        hapticOn = isHapticOn;
    }

    public static boolean isLockedOut() {
        return lockedOut;
    }

    public static int getMode() {
        return mode;
    }

    public static void setThirdPoint(float tx, float ty) {
        if (enabled) {
            x3 = tx;
            y3 = ty;
        }
    }

    public static void setWidth(float w) {
        if (enabled)
            width = w;
    }

    // With valid bounds, true only if the point is set and lies outside them
    private static boolean isOutsideBounds(boolean checkXY) {
        // While disabled, every gated getter sees false. While the bounds are invalid, the filter
        // is off and values pass through.
        if (enabled && boundsValid) {
            // Only the primary point is ever tested; the second and third points, pressure, size,
            // radius and width are shown or hidden by where the primary point lies.
            if (checkXY)
                return x >= 0 && y >= 0 && !bounds.contains(x, y);
            else
                return rawX >= 0 && rawY >= 0 && !bounds.contains(rawX, rawY);
        }
        return enabled;
    }

    public static void setScale(float s) {
        if (enabled)
            scale = s;
    }

    public static boolean isHapticOn() {
        return hapticOn;
    }

    public static float getRawX() {
        // Example: with bounds 0,0,100,100 and raw point 50,50 this returns -1; at 150,50 it
        // returns 150.
        return isOutsideBounds(false) ? rawX : -1;
    }

    public static float getRawY() {
        return isOutsideBounds(false) ? rawY : -1;
    }

    public static long getRawTime() {
        return rawTime;
    }

    public static float getX() {
        return isOutsideBounds(true) ? x : -1;
    }

    public static float getY() {
        return isOutsideBounds(true) ? y : -1;
    }

    public static long getTime() {
        return time;
    }

    public static float getX2() {
        return isOutsideBounds(true) ? x2 : -1;
    }

    public static float getY2() {
        return isOutsideBounds(true) ? y2 : -1;
    }

    public static float getX3() {
        return isOutsideBounds(true) ? x3 : -1;
    }

    public static float getPressure() {
        return isOutsideBounds(true) ? pressure : -1;
    }

    /**
     * Size and width fall back to 0, not -1, matching their reset values.
     */
    public static float getSize() { return isOutsideBounds(true) ? size : 0; }

    public static float getY3() {
        return isOutsideBounds(true) ? y3 : -1;
    }

    public static float getRadius() {
        return isOutsideBounds(true) ? radius : -1;
    }

    public static float getWidth() {
        return isOutsideBounds(true) ? width : 0;
    }

    public static float getScale() {
        // Scale ignores the bounds and depends only on enabled.
        return enabled ? scale : 0;
    }
}
