/*
 * Two static helpers: one sets a Paint's colour with its alpha scaled, the other tests whether a
 * point lies inside a Path; the scratch RectF and Region are shared by every hitTest call.
 */
package com.belrivio.pp.carousel;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

/** Utility class for drawing and hit tests */
public class DrawUtil {

	private static RectF tmpRect = new RectF();
	private static Region tmpRegion = new Region();

	public static void setColorWithAlpha(int color, float opacity, Paint p) {
		p.setColor(color);
		// setColor also sets the alpha from the colour, which is then scaled, e.g. alpha 128 at
		// opacity 0.5 gives 64.
		int a = p.getAlpha();
		p.setAlpha(Math.round((float)(a) * opacity));
	}

	public static boolean hitTest(Path path, float x, float y) {
		path.computeBounds(tmpRect, true);

		// The path becomes a region clipped to its bounds truncated to ints, and the point is
		// rounded before the test.
		tmpRegion.setPath(path,
				new Region((int)tmpRect.left, (int)tmpRect.top, (int)tmpRect.right, (int)tmpRect.bottom));

		return tmpRegion.contains(Math.round(x), Math.round(y));
	}
}
