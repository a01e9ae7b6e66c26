/*
 * Places children that are not GONE: each is centred either in the layout or in a box of maxWidth
 * by maxHeight from its LayoutParams, offset by its margins and the padding. fillParent children
 * span the full width instead. onMeasure sizes the group to hold the furthest child edge, and
 * onLayout then positions children from that measured size.
 */
package com.belrivio.pp.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

@RemoteViews.RemoteView
public class CenterLayout extends ViewGroup
{
    private int measuredWidth;
    private int measuredHeight;
	
	@SuppressWarnings("serial")
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public int leftMargin;
		public int topMargin;
		public int maxWidth;
		public int maxHeight;
		public boolean fillParent = false;
		public LayoutParams(ViewGroup.LayoutParams view) {
			super(view);
		}
	}
	
    private int paddingLeft = 0;
    private int paddingRight = 0;
    private int paddingTop = 0;
    private int paddingBottom = 0;
	
	public CenterLayout(Context context) {
        super(context);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
    	// Returning false here makes addView convert other params through generateLayoutParams,
    	// which the casts below rely on.
    	return (p instanceof LayoutParams);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        
        LayoutParams blk;
        View child;
        int childTop;
        int childLeft;
        int childHeight;
        
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();

        for (int i = 0; i < count; i++) {
        	child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
            	blk = ((LayoutParams)child.getLayoutParams());
                
                childLeft = paddingLeft + blk.leftMargin;
                childTop = paddingTop + blk.topMargin;
                
                // With both maxima set, the child is centred in that box by its params size;
                // maxWidth 300 and width 200 shift it right by 50.
                if (blk.maxWidth > 0 && blk.maxHeight > 0) {
                	childLeft += (int) ((blk.maxWidth - blk.width) / 2.0);
                	childHeight = blk.maxHeight;
                	childHeight -= blk.height;
                } else {
                	// Otherwise it is centred in the layout by its params width when positive,
                	// else its measured width; a layout 1000 wide and a child of 400 give a shift
                	// of 300.
                	childLeft += (int) ((blk.width > 0 ? measuredWidth - blk.width : measuredWidth - child.getMeasuredWidth()) / 2.0);
                	childHeight = blk.height > 0 ? measuredHeight - blk.height : measuredHeight - child.getMeasuredHeight();
                }
                
                childTop += (int) (childHeight / 2.0);
                
                if (blk.fillParent) {
                	if (blk.height > 0 && blk.width > 0) {
	                	// Keeps the params' aspect ratio across the full width: width 1000 with
	                	// params 400 by 300 gives height 750, so in a layout 900 tall the child
	                	// spans 75 to 825.
	                	int nominalHeight = measuredWidth * blk.height / blk.width;
	                	int hole = (measuredHeight - nominalHeight) / 2;
	                	child.layout(0, hole, measuredWidth, measuredHeight - hole);
                	} else {
	                	child.layout(0, 0, measuredWidth, measuredHeight);
                	}
                } else {
                	child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
                }
            }
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    int count = getChildCount();
	    int maxWidth = 0;
	    int maxHeight = 0;

	    // Find out how big everyone wants to be
	    measureChildren(widthMeasureSpec, heightMeasureSpec);
	    View child;
	    LayoutParams blk;
	    
	    for (int i = 0; i < count; i++) {
	    	child = getChildAt(i);
		    if (child.getVisibility() != GONE) {
		    	blk = (LayoutParams)child.getLayoutParams();
		    	
		        // Margins count toward each child's extent, so the group grows to reach the
		        // furthest child edge.
		        int childRight = blk.leftMargin + child.getMeasuredWidth();
		        int childBottom = blk.topMargin + child.getMeasuredHeight();

		        maxWidth = Math.max(maxWidth, childRight);
		        maxHeight = Math.max(maxHeight, childBottom);
		    }
	    }

	    // Account for padding too
	    maxWidth += paddingLeft + paddingRight;
	    maxHeight += paddingTop + paddingBottom;

	    // Check against minimum height and width
	    maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
	    maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());

	    // resolveSize lets an EXACTLY spec override the content size and caps it under AT_MOST.
	    setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec),
	            resolveSize(maxHeight, heightMeasureSpec));
    }
}
