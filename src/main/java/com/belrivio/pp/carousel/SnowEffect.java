/*
 * Animates a fixed set of snowflakes falling through a rectangular area of the canvas. Flakes keep
 * positions as fractions of that area and advance by wall-clock time on each draw, while respawn
 * picks speeds, drift, lifetime, opacity and size at random. Five randomly rotated copies of the
 * theme's snowflake bitmap give variety, and draw clips to the area, fades the effect in and dims
 * flakes toward the bottom.
 */
package com.belrivio.pp.carousel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.belrivio.pp.ThemeManager;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;

/** Falling snow */
public class SnowEffect {

	/**
	 * All stay null when the theme has no snowflake bitmap; draw then does nothing.
	 */
	private Bitmap[] flakeBitmaps = new Bitmap[5];
	private RectF flakeRect = new RectF();
	private RectF clipRect = new RectF();
	private float top, heightRatio;
	private FloatExpr leftAnchor, widthAnchor;
	/**
	 * 0 before the first draw, -1 once the fade-in has finished.
	 */
	private long startTime = 0;

	private class Snowflake {

		/**
		 * Position in 0..1 across the area; speeds are fractions per millisecond.
		 */
		float x = -1f;
		float y = -1f;
		float fallSpeed = 0f;
		float driftSpeed = 0f;
		int lifetime = 0;
		float alpha = 1f;
		float size = 1f;
		int bitmapIndex = 0;
		long lastUpdate = 0;

		public Snowflake() {
			respawn(false, true);
		}

		@SuppressWarnings("hiding")
		private void respawn(boolean replace, boolean allowRandomY) {
			// Drift of 4e-6 to 4e-5 per ms, scaled by the current alpha.
			driftSpeed = 0.000004f + 3.5999998e-05f * random.nextFloat();
			driftSpeed *= this.alpha;

			lifetime = random.nextInt(2900) + 100;

			// Faster drift shortens lifetime, e.g. drift 2e-5 turns 1000 ms into 200; the floor is
			// 100.
			if (driftSpeed != 0f)
				lifetime = (int)(lifetime / (driftSpeed / 0.000004f));

			if (lifetime < 100) lifetime = 100;

			if (random.nextBoolean())
				driftSpeed = -driftSpeed;

			// A replace re-rolls only drift and lifetime, keeping position, speed and look.
			if (replace) return;

			fallSpeed = 0.00004f + 0.00036f * random.nextFloat();

			// ratio runs 0..1 with fall speed, so faster flakes are brighter (0.35 to 1) and
			// larger (0.75 to 1).
			float ratio = (fallSpeed - 0.00004f) / 0.00036f;
			this.alpha = 0.35f + 0.65f * ratio;
			if (this.alpha > 1f) this.alpha = 1f;

			this.size = 0.75f + 0.25f * ratio;
			if (this.size > 1f) this.size = 1f;

			this.x = random.nextFloat();
			// Respawned flakes start at the top unless allowRandomY scatters them over the area.
			this.y = allowRandomY ? random.nextFloat() : 0f;

			this.bitmapIndex = random.nextInt(5);
		}

		void update() {
			long time = System.currentTimeMillis();

			// The first update only records the time, so the flake does not jump.
			if (lastUpdate == 0) {
				this.lastUpdate = time;
				return;
			}

			long delta = (time - this.lastUpdate);

			this.x += driftSpeed * delta;
			this.y += fallSpeed * delta;

			if (this.y > 1f) {
				// Off the bottom, a flake fully respawns; a gap over one second scatters it
				// instead of restarting it at the top.
				respawn(false, ((time - this.lastUpdate) > 1000));
			}
			else if (delta > this.lifetime) {
				// When the elapsed time exceeds the remaining lifetime, only the drift is
				// re-rolled; otherwise the lifetime counts down.
				respawn(true, false);
			}
			else this.lifetime -= delta;

			this.lastUpdate = time;
		}
	}

	/**
	 * Filled in the constructor body, after random is initialized, since respawn uses it.
	 */
	private Snowflake[] flakes = new Snowflake[40];
	private Random random = new Random();
	private Paint paint = new Paint();

	public static boolean isHolidaySeason() {
		Calendar c = GregorianCalendar.getInstance();
		int y = c.get(Calendar.YEAR);
		int m = c.get(Calendar.MONTH);
		int d = c.get(Calendar.DAY_OF_MONTH);
		// True only in the late-December to early-January window tested here, and only when a
		// snowflake bitmap exists.
		return (y >= 2016) && ((m == Calendar.DECEMBER && d >= 25) ||
			(m == Calendar.JANUARY && d <= 7)) && (ThemeManager.getSnowflakeBitmap() != null);
	}

	public SnowEffect(FloatExpr l, float t, FloatExpr w, float hr) {
		this.leftAnchor = l;
		this.top = t;
		this.widthAnchor = w;
		this.heightRatio = hr;

		for (int i = 0; i < flakes.length; i++)
			flakes[i] = new Snowflake();

		Bitmap flake = ThemeManager.getSnowflakeBitmap();

		if (flake != null) {
			Matrix mat = new Matrix();

			for (int i = 0; i < 5; i++) {
				mat.reset();
				// Each copy is rotated by a random whole number of degrees, with filtering.
				mat.postRotate(random.nextInt(360));
				this.flakeBitmaps[i] = Bitmap.createBitmap(flake, 0, 0,
						flake.getWidth(), flake.getHeight(), mat, true);
			}
		}
	}

	public void draw(Canvas canvas, float baseAlpha) {
		if (flakeBitmaps[0] == null)
			return;

		canvas.save();
		paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		// Side length of a full-size flake: 2.5% of canvas height.
		float u = canvas.getHeight() * 0.025f;
		if (this.startTime == 0) this.startTime = System.currentTimeMillis();

		// Fade in during the first seconds
		if (this.startTime > 0) {
			long now = System.currentTimeMillis();

			// Fade-in over 4 s, e.g. 1 s in gives a quarter of baseAlpha; -1 ends the check.
			if (now - this.startTime > 4000L) this.startTime = -1L;
			else baseAlpha *= ((float)(now - this.startTime) / 4000f);
		}

		float left = canvas.getWidth() * (this.leftAnchor.evaluate(canvas));
		float top = canvas.getHeight() * this.top;

		this.clipRect.set(left, top, left +
			canvas.getWidth() * this.widthAnchor.evaluate(canvas),
			top + canvas.getHeight() * this.heightRatio);

		// The clip is undone by the restore at the end.
		canvas.clipRect(this.clipRect);

		for (Snowflake flake : flakes) {
			flake.update();

			// Flakes outside 0..1 are still updated but not drawn; drift can carry x out of range.
			if (flake.x < 0f || flake.x > 1f || flake.y < 0f || flake.y > 1f)
				continue;

			float x = canvas.getWidth() * (leftAnchor.evaluate(canvas) +
					flake.x * widthAnchor.evaluate(canvas));

			float y = canvas.getHeight() * (this.top + flake.y * this.heightRatio);

			// Full alpha down to y 0.35, falling to 0.35 at the bottom.
			float p = 1f - flake.y + 0.35f;

			if (p > 1f)
				p = 1f;

			// E.g. flake alpha 0.5, base 1 and p 0.6 give round(76.5) = 77.
			paint.setAlpha(Math.round(flake.alpha * baseAlpha * p * 255F));
			float w = u * flake.size;

			flakeRect.set(x, y, x + w, y + w);
			canvas.drawBitmap(flakeBitmaps[flake.bitmapIndex], null, flakeRect, paint);
		}

		canvas.restore();
	}
}
