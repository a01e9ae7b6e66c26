package com.belrivio.pp.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;

import com.belrivio.pp.OsdView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.carousel.BitmapItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class ImageLoader
{
	private final static String TAG = "a";
	
	private static boolean cacheEnabled;
	private static LruCache<String, Bitmap> memoryCache;
	/**
	 * One entry per target; a newer load for the same target cancels the older task and overwrites
	 * its entry.
	 */
	private static HashMap<BitmapItem, BitmapLoadTask> pendingTasks = new HashMap<BitmapItem, BitmapLoadTask>();
	
	private static class BitmapLoadTask extends AsyncTask<Integer, Void, Bitmap>
	{
		private URL url = null;
		private BitmapItem callback = null;
		private Character placeholderChar = null;
		private boolean keepAspect = true;
		private boolean drewPlaceholder = false;
		private boolean fromCache = false;
		private int placeholderSize = 0;
		private boolean cacheResult;
		private boolean squareFill; 
		
		public BitmapLoadTask(URL url, BitmapItem callback, boolean cacheResult, boolean squareFill, Character placeholderChar) {
			this.url = url;
			this.callback = callback;
			this.cacheResult = cacheResult;
			this.squareFill = squareFill;
			this.placeholderChar = placeholderChar;
			
			if (callback != null) {
				this.keepAspect = callback.getFitImage(); 
			}
		}
		
		/**
		 * Draws only after decodeInBackground found no image and set placeholderSize, so it
		 * returns null when the decode worked or no character was given; text size is 80% of the
		 * larger requested side, so 180 by 120 gives 144.
		 */
		private Bitmap drawPlaceholder() {
			if (placeholderChar != null && placeholderSize > 0) {
				drewPlaceholder = true;
				
				// A placeholder drawn earlier for the same character is reused, and fromCache
				// stops deliverResult from storing it again.
				if (cacheResult && memoryCache != null) {
					Bitmap cachedPlaceholder = memoryCache.get(placeholderChar.toString());
					if (cachedPlaceholder != null) {
						fromCache = true;
						return cachedPlaceholder;
					}
				}
				
				if (placeholderSize <= 0) {
					placeholderSize = 144;
				}
			
				placeholderSize = placeholderSize * 80 / 100;
				
		        Paint mTextPaint = new Paint();
		        mTextPaint.setAntiAlias(true);
		        mTextPaint.setColor(ThemeManager.windowItem);
		        mTextPaint.setTextSize(placeholderSize);
		        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		        float h = fm.bottom - fm.top;
		        // The square tile is 1.2 times the text's top-to-bottom height, leaving a margin
		        // around the glyph.
		        int tileSize = Math.round(1.2f * h);
				Bitmap newBitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
		        Canvas tileCanvas = new Canvas(newBitmap);
		        tileCanvas.drawColor(ThemeManager.logoBg);
		        // The baseline splits h in the ratio of ascent to descent so the glyph box is
		        // centred vertically; x centres the measured text width.
		        tileCanvas.drawText(placeholderChar.toString(), (tileSize-mTextPaint.measureText(placeholderChar.toString())) / 2.0f, (tileSize-h) / 2.0f + h * -fm.ascent / (-fm.ascent + fm.descent), mTextPaint);
		        return newBitmap;
			}
			return null;
		}
		
        protected Bitmap decodeInBackground(Integer... params) {
            if (isCancelled()) {
                return null;
            }
            int width = params[0];
            int height = params[1];
            
    		Bitmap bmap = ImageLoader.decodeBitmap(url, null, width, height, keepAspect);
            
    		if (bmap == null && placeholderChar != null) {
    			//the placeholder is drawn later in deliverResult: remember its size
    			placeholderSize = Math.max(width, height);
    		}
    		return bmap;
        }
        
		protected void deliverResult(Bitmap bmap) {
			if (isCancelled()) {
				return;
			}
			
			// Wide images whose four corner pixels share one nonzero value are padded to a square
			// of that value: 200 by 100 becomes 200 by 200 with the image drawn at y 50, and the
			// original is recycled.
			if (squareFill && bmap != null && bmap.getWidth() > bmap.getHeight()) {
				int topLeftPixel = bmap.getPixel(0, 0);
				if (topLeftPixel != 0 && bmap.getPixel(bmap.getWidth() - 1, 0) == topLeftPixel && bmap.getPixel(0, bmap.getHeight() - 1) == topLeftPixel && bmap.getPixel(bmap.getWidth() - 1, bmap.getHeight() - 1) == topLeftPixel) {
					Bitmap squareBitmap = Bitmap.createBitmap(bmap.getWidth(), bmap.getWidth(), Bitmap.Config.ARGB_8888);
					Canvas tileCanvas = new Canvas(squareBitmap);
					tileCanvas.drawColor(topLeftPixel);
			        Paint mBitmapPaint = new Paint();
			        mBitmapPaint.setAntiAlias(true);
			        tileCanvas.drawBitmap(bmap, 0, (bmap.getWidth() - bmap.getHeight()) / 2, mBitmapPaint);
					bmap.recycle();
					bmap = squareBitmap;
				}
			} else if (bmap == null) {
				bmap = drawPlaceholder();
			}
			
			callback.setBitmapWithFade(bmap);
			
			// A placeholder is cached under its character only when newly drawn, and the URL's
			// entry is dropped so a failed image is not served from cache; a decoded image is
			// cached under its URL.
			if (cacheResult) {
				if (url == null || drewPlaceholder) {
					if (placeholderChar != null && drewPlaceholder && !fromCache && bmap != null) {
						memoryCache.put(placeholderChar.toString(), bmap);
					}
					if (url != null) {
						memoryCache.remove(url.toString());
					}
				} else {
					if (bmap != null) {
						memoryCache.put(url.toString(), bmap);
					} else {
						memoryCache.remove(url.toString());
					}
				}	
			}
			
			ImageLoader.pendingTasks.remove(callback);
		}

		@Override
		protected Bitmap doInBackground(Integer... params) {
			return decodeInBackground(params);
		}
		
		@Override
		protected void onPostExecute(Bitmap bmap) {
			deliverResult(bmap);
		}	
	}
	
	public static void clearMemory() {
		if (memoryCache != null) {
			memoryCache.evictAll();
		}
	}
	
	/**
	 * Cancelling stops onPostExecute, and deliverResult also checks isCancelled, so the cancelled
	 * task never sets the target's bitmap.
	 */
	public static void cancelLoad(BitmapItem target) {
		if (target == null) {
			return;
		}
	
		BitmapLoadTask loader = pendingTasks.get(target);
		if (loader != null) {
			loader.cancel(true);
			pendingTasks.remove(target);
		}
	}
	
	public static boolean load(String imagePath, BitmapItem target, int width, int height, boolean
	cacheResult, Character placeholderChar) {
		URL itemUrl = null;
		if (imagePath != null) {
			if (imagePath.startsWith("theme://")) {
				Bitmap bmap = decodeBitmap(null, imagePath, width, height, true);
				if (bmap != null && target != null) {
					target.setBitmap(bmap);
					return true;
				}
				return false;
			} else {
				File itemFile = new File(imagePath);
				try {
					itemUrl = itemFile.toURI().toURL();
				} catch (MalformedURLException e) { }
			}
		}
		return startLoad(itemUrl, target, width, height, cacheResult, true, placeholderChar);
	}
	
	public static boolean load(URL imageUrl, BitmapItem target, int width, int height, boolean cacheResult) {
		return startLoad(imageUrl, target, width, height, cacheResult, false, null);
	}
	
	/**
	 * Returns true only when the target was served from the cache; false means the target was null
	 * or a task was started.
	 */
	private static boolean startLoad(URL imageUrl, BitmapItem target, int width, int height, boolean cacheResult, boolean squareFill, Character placeholderChar) {
		if (target == null) {
			return false;
		}
		
		if (pendingTasks.containsKey(target)) {
			pendingTasks.get(target).cancel(true);
		}
		
		if (cacheResult && memoryCache == null) {
			// The cache budget is a tenth of the maximum heap in KB, matching the KB units of
			// sizeOf; a 256 MB heap gives 26214 KB.
			final int memClass = (int)(Runtime.getRuntime().maxMemory() / 1024) / 10;
			memoryCache = new LruCache<String, Bitmap>(memClass) {
				@Override
				protected int sizeOf(String key, Bitmap bmap) {
					return bmap.getByteCount() / 1024;
				}
			};
		}
		
		if (cacheResult && (imageUrl != null || placeholderChar != null)) {
			// With no URL the placeholder character is the key, so a placeholder drawn before
			// shows without starting a task.
			Bitmap cachedBitmap = memoryCache.get(imageUrl != null ? imageUrl.toString() : placeholderChar.toString());
			if (cachedBitmap != null) {
				target.setBitmap(cachedBitmap);
				return true;
			}
		}
		
		BitmapLoadTask task = new BitmapLoadTask(imageUrl, target, cacheResult, squareFill, placeholderChar);
		pendingTasks.put(target, task);
		task.execute(width, height);
		return false;
	}
	
	/**
	 * Decodes in two passes, bounds and then pixels, opening the source again for the second; a
	 * width or height of 0 or less decodes at full size.
	 */
	private static Bitmap decodeBitmap(URL imageUrl, String assetPath, int width, int height, boolean keepAspect) {
		if (imageUrl == null && assetPath == null) {
			return null;
		}
		
		Bitmap img = null;
		if (width > 0 && height > 0) {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
	
			try {
				decodeAndClose(imageUrl, assetPath, opt);
			} catch (IOException e) {
				Log.w(TAG, "Can't get image stream: " + imageUrl);
				return null;
			}
			
			int imageHeight = opt.outHeight; 
			int imageWidth = opt.outWidth;
			if (imageWidth < 1 || imageHeight < 1) {
				Log.w(TAG, "Can't get image data: " + imageUrl);
				return null;
			}
			
			if (width < imageWidth || height < imageHeight) {
				if (assetPath == null && !OsdView.exactImageScaling) {
					// Doubles the sample size while half the image divided by it exceeds the
					// target, with keepAspect on either side and otherwise on both; 4000 by 1000
					// into 1000 by 1000 gives 2 (2000 by 500) with keepAspect and 1 without.
					int maxDiv = 1;
					if (imageHeight > height || imageWidth > width) {
						final int halfHeight = imageHeight / 2;
						final int halfWidth = imageWidth / 2;
	
						while (keepAspect ? ((halfHeight / maxDiv) > height || (halfWidth / maxDiv) > width) : ((halfHeight / maxDiv) > height && (halfWidth / maxDiv) > width)) {
							maxDiv *= 2;
						}
					}
				
					opt.inSampleSize = maxDiv;
					opt.inJustDecodeBounds = false;
					
					try {
						img = decodeAndClose(imageUrl, assetPath, opt);
					} catch (IOException e) {
						Log.w(TAG, "Can't load image: " + imageUrl);
					}
				} else {
					// Theme assets and exact scaling decode at full size and then scale;
					// keepAspect divides by the larger ratio so both sides fit, so 4000 by 3000
					// into 1000 by 1000 uses ratio 4 and gives 1000 by 750.
					if (keepAspect) {
						float ratio = Math.max((float)imageHeight/(float)height, (float)imageWidth/(float)width);
						height = Math.round(imageHeight / ratio);
						width = Math.round(imageWidth / ratio);
					}
					
					try {
						img = Bitmap.createScaledBitmap(decodeAndClose(imageUrl, assetPath, null), width, height, true);
					} catch (Exception e) {
						Log.w(TAG, "Can't load image: " + imageUrl);
					}
				}
			} else {
				// Images no larger than the target decode at full size.
				opt.inSampleSize = 1;
				opt.inJustDecodeBounds = false;
				
				try {
					img = decodeAndClose(imageUrl, assetPath, opt);
				} catch (IOException e) {
					Log.w(TAG, "Can't load image: " + imageUrl);
				}
			}
		} else {
			try {
				img = decodeAndClose(imageUrl, assetPath, null);
			} catch (IOException e) {
				Log.w(TAG, "Can't load image: " + imageUrl);
			}
		}
		return img;
	}

	/**
	 * Closing in finally keeps the decode result or its exception and ignores a failed close;
	 * under inJustDecodeBounds the decode returns null and only fills outWidth and outHeight.
	 */
	private static Bitmap decodeAndClose(URL imageUrl, String assetPath, BitmapFactory.Options opt) throws IOException {
		InputStream in = imageUrl != null ? imageUrl.openStream() : ThemeManager.openThemeStream(assetPath);
		try {
			return BitmapFactory.decodeStream(in, null, opt);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) { }
			}
		}
	}

	public static void enableCache() {
		cacheEnabled = true;
	}
	
	/**
	 * Evicts the cache only when switching from enabled to disabled.
	 */
	public static void disableCache() {
		if (cacheEnabled) {
			clearMemory();
			cacheEnabled = false;
		}
	}
}
