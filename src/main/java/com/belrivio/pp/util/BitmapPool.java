/*
 * Recycles ARGB_8888 bitmaps wrapped in ScaledBitmap, grouped by a positive sample level, in
 * static state shared by the whole process. obtain either makes a bitmap outside the pool (level 0
 * or less) or calls findOrCreate. findOrCreate reuses a free bitmap of the same height and enough
 * width, taken from the level's one pinned slot (fixedVisible) or from its list of soft
 * references. Failing that, it creates one and registers it through insert. release sends pooled
 * bitmaps back to insert, which marks them free and keeps, swaps or recycles them within the
 * per-level cap from setMaxPerSize. Every path that touches the maps runs inside a method
 * synchronized on the class.
 */
package com.belrivio.pp.util;

import android.graphics.Bitmap;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class BitmapPool 
{
    /**
     * Soft references let the garbage collector drop idle entries; findOrCreate removes cleared
     * references and insert skips them.
     */
    private static SparseArray<ArrayList<SoftReference<ScaledBitmap>>> pooledLists = new SparseArray<ArrayList<SoftReference<ScaledBitmap>>>();
    /**
     * A level whose cap was never set reads as 0 from SparseIntArray, so insert never appends for
     * it and can only swap into an existing free slot.
     */
    private static SparseIntArray maxPerSize = new SparseIntArray();
    /**
     * One strongly held bitmap per sample level, used for entries whose isCached() is true.
     */
    private static SparseArray<ScaledBitmap> pinned = new SparseArray<ScaledBitmap>();
    
    public static ScaledBitmap obtain(int sampleLevel, boolean fixedVisible, int bitWidth, int bitHeight, int viewWidth) {
    	  // Dimensions are clamped to at least 1 because Bitmap.createBitmap throws
    	  // IllegalArgumentException for a size of zero or less.
    	  if (bitWidth <= 0) {
    		  bitWidth = 1;
    	  }
    	  
    	  if (bitHeight <= 0) {
    		  bitHeight = 1;
    	  }
    	  
    	  if (viewWidth <= 0) {
    		  viewWidth = 1;
    	  }
    	  
          if (sampleLevel <= 0) {
        	  return new ScaledBitmap(Bitmap.createBitmap(bitWidth, bitHeight, Bitmap.Config.ARGB_8888), viewWidth, sampleLevel, false, 0, 0);
          } else {
        	  return findOrCreate(sampleLevel, fixedVisible, bitWidth, bitHeight, viewWidth);        	  
          }
    }

    /**
     * Clears all caps and calls recycleBitmap on every live pooled and pinned entry, including
     * ones callers still hold, then empties both maps.
     */
    public static synchronized void clearAll() {
    	maxPerSize.clear();
	 	ArrayList<SoftReference<ScaledBitmap>> bitmapsList;
        for (int a = 0; a < pooledLists.size(); a++) {
        	bitmapsList = pooledLists.valueAt(a);
        	for (SoftReference<ScaledBitmap> softRef : bitmapsList) {
        		ScaledBitmap sb = softRef.get();
        		if (sb != null) {
        			sb.recycleBitmap();
        		}
        	}
        }
    	pooledLists.clear();
        for (int a = 0; a < pinned.size(); a++) {
        	pinned.valueAt(a).recycleBitmap();
        }
        pinned.clear();
    }
    
    public static synchronized void setMaxPerSize(int sampleLevel, int maxPerSize) {
    	BitmapPool.maxPerSize.put(sampleLevel, maxPerSize);
    }
    
    /**
     * Pooled bitmaps go back through the synchronized insert path; unpooled ones from obtain are
     * recycled at once.
     */
    public static void release(ScaledBitmap scaledBitmap) {
    	if (scaledBitmap.getSampleSize() > 0) {
        	releaseUnpinned(scaledBitmap);
    	} else {
         	scaledBitmap.recycleBitmap();
    	}
    }
    
    /**
     * unpin is true when registering a bitmap just created for a caller, which is then never
     * recycled here, and false when a caller releases one, which is marked free and recycled if no
     * slot takes it.
     */
    private static void insert(ScaledBitmap scaledBitmap, boolean unpin) {
    	scaledBitmap.setVisible(unpin);
    	if (!scaledBitmap.isCached()) {
    		ArrayList<SoftReference<ScaledBitmap>> bitmapsList = pooledLists.get(scaledBitmap.getSampleSize());
    		if (bitmapsList == null) {
    			bitmapsList = new ArrayList<SoftReference<ScaledBitmap>>();
        		pooledLists.put(scaledBitmap.getSampleSize(), bitmapsList);
    		} else {
    			ScaledBitmap slotScaled;
    			for (SoftReference<ScaledBitmap> softRef : bitmapsList) {
    				slotScaled = softRef.get();
    				// A bitmap already in the list stays put, so releasing it twice adds no second
    				// reference.
    				if (scaledBitmap == slotScaled) {
    					return;
    				}
    			}
    		}
    		
    		if (bitmapsList.size() < maxPerSize.get(scaledBitmap.getSampleSize())) {
    			bitmapsList.add(new SoftReference<ScaledBitmap>(scaledBitmap));	
    			return;
    		}
    		
    		int replaceOddWidth = -1;
    		int sameSizeIdx = -1;
    		ScaledBitmap slotCandidate = null;
    		ScaledBitmap slotCandidateExact;
    		int replaceExactIdx = -1;
    		int replaceExactWidth = -1;
    		
    		// the first free slot of another height or of the same size ends the search
    		for (int a = 0; a < bitmapsList.size(); a++) {
        		SoftReference<ScaledBitmap> slotMaybe = bitmapsList.get(a);
    			slotCandidate = slotMaybe.get();
    			if (slotCandidate == null || slotCandidate.isVisible()) {
    				continue;
    			}
    			if (slotCandidate.getBitmapHeight() != scaledBitmap.getBitmapHeight()) {
    				replaceOddWidth = a;
    				break;
    			} else if (slotCandidate.getBitmapWidth() != scaledBitmap.getBitmapWidth()) {
    				// Only narrower free slots of the same height are candidates and the smallest
    				// shortfall wins: for width 200, free widths 120 and 180 give 80 and 20, so
    				// 180 is replaced.
    				if (slotCandidate.getBitmapWidth() < scaledBitmap.getBitmapWidth()) {
	    				if (replaceExactWidth == -1 || scaledBitmap.getBitmapWidth()-slotCandidate.getBitmapWidth() < replaceExactWidth) {
	    					replaceExactIdx = a;
	    					replaceExactWidth = scaledBitmap.getBitmapWidth()-slotCandidate.getBitmapWidth();
	    				}
    				}
    			} else {
    				sameSizeIdx = a;
    				break;
    			}
        	}

    		if (replaceOddWidth >= 0) {
				// slotCandidate still holds the entry found at the break, so the replaced slot's
				// bitmap is recycled.
				slotCandidate.recycleBitmap();
            	bitmapsList.set(replaceOddWidth, new SoftReference<ScaledBitmap>(scaledBitmap));
    		} else if (sameSizeIdx >= 0) {
    			if (!unpin) {
    				scaledBitmap.recycleBitmap();
    			}
    		} else if (replaceExactIdx >= 0) {
    			
        		slotCandidateExact = bitmapsList.get(replaceExactIdx).get();
    			if (slotCandidateExact != null) {
    				slotCandidateExact.recycleBitmap();
    			}
    			
    			bitmapsList.set(replaceExactIdx, new SoftReference<ScaledBitmap>(scaledBitmap));
    		} else if (!unpin) {
            	scaledBitmap.recycleBitmap();
    		}
		} else {
    		ScaledBitmap slotPinned = pinned.get(scaledBitmap.getSampleSize());
    		// The pinned slot is replaced when empty, narrower or of another height; the old
    		// holder is recycled only if not marked visible.
    		if (slotPinned == null || (slotPinned.getBitmapWidth() < scaledBitmap.getBitmapWidth() || slotPinned.getBitmapHeight() != scaledBitmap.getBitmapHeight())) {
    			if (slotPinned != null && !slotPinned.isVisible()) {
    				slotPinned.recycleBitmap();
    			}
        		pinned.put(scaledBitmap.getSampleSize(), scaledBitmap);
    		} else if (slotPinned != scaledBitmap && !unpin) {
    			scaledBitmap.recycleBitmap();
    		}
    	}
    }

    private static synchronized ScaledBitmap findOrCreate(int sampleLevel, boolean fixedVisible, int bitWidth, int bitHeight, int viewWidth) {
    	if (fixedVisible) {
    		ScaledBitmap slotPinned = pinned.get(sampleLevel);
    		if (slotPinned != null) {
    			if (!slotPinned.hasBitmap()) {
					pinned.remove(sampleLevel);
    			} else if (slotPinned.getBitmapWidth() >= bitWidth && slotPinned.getBitmapHeight() == bitHeight) {
    				slotPinned.setVisible(fixedVisible);
    				slotPinned.setWidth(viewWidth);
    				slotPinned.clearPixels();
    				return slotPinned;
    			}				
    		}
    	} else {
    		ArrayList<SoftReference<ScaledBitmap>> bitmapsList = pooledLists.get(sampleLevel);
    		if (bitmapsList != null) {
		        SoftReference<ScaledBitmap> candidateMaybe;
		        ScaledBitmap candidate;
		        int candidateIdx = -1;
		        int candidateWidthDiff = -1;
		        
		        //czyscimy nieuzywane miekkie referencje przy okazji
		        for (int z = bitmapsList.size()-1; z >= 0; z--) {
		        	candidateMaybe = bitmapsList.get(z);
			        candidate = candidateMaybe.get();
			        if (((candidate == null || !candidate.isVisible()) && (candidate == null || !candidate.hasBitmap() || candidate.getBitmapHeight() != bitHeight || (candidate.getBitmapWidth() < bitWidth && !candidate.adjustZoom(bitWidth))))) { //possibly freed and compacted anytime
			        	if (candidate != null) {
				        	candidate.recycleBitmap();
			        	}
			        	bitmapsList.remove(z);
			        }
		        }
		        
		        // For bitWidth 300 and free widths 400, 320, 300 the surpluses are 100, 20, 0, and
		        // the loop stops at the exact fit.
		        for (int a = 0; a < bitmapsList.size(); a++) {
			        candidateMaybe = bitmapsList.get(a);
			        candidate = candidateMaybe.get();
			        if (candidate != null && !candidate.isVisible() && candidate.getBitmapHeight() == bitHeight) {
				        int newCandidateWidthDiff = candidate.getBitmapWidth()-bitWidth;
				        if (newCandidateWidthDiff >= 0) {
			        		if (candidateWidthDiff == -1 || newCandidateWidthDiff < candidateWidthDiff) {
			        			candidateIdx = a;
			        			candidateWidthDiff = newCandidateWidthDiff;
			        		}
			        		if (candidateWidthDiff == 0) {
			        			break;
			        		}
				        }
			        }
		        }
		        
		        if (candidateIdx >= 0) {
			        candidateMaybe = bitmapsList.get(candidateIdx);
			        candidate = candidateMaybe.get();
			        // If adjustZoom rejects the request, the entry is recycled and dropped, and a
			        // new bitmap is made below.
			        if (candidate != null && candidate.hasBitmap() && candidate.adjustZoom(bitWidth)) {
			        	candidate.setVisible(true);
			        	candidate.setWidth(viewWidth);
			        	candidate.clearPixels();
			        	return candidate;
			        } else {
			        	if (candidate != null) {
				        	candidate.recycleBitmap();
			        	}
			        	bitmapsList.remove(candidateIdx);
			        }
		        }
	        }
    	}

        ScaledBitmap newScaled = new ScaledBitmap(Bitmap.createBitmap(bitWidth, bitHeight, Bitmap.Config.ARGB_8888), viewWidth, sampleLevel, fixedVisible, 5, 10);
        // The new bitmap is returned even when the cap keeps insert from pooling it.
        insert(newScaled, true);
        return newScaled;
    }
    
    private static synchronized void releaseUnpinned(ScaledBitmap scaledBitmap) {
    	insert(scaledBitmap, false);
    }
}
