/*
 * Draws an EPG grid: one EventTimeline per track under a TimeAxis header, with a vertical marker
 * for the current time. offset is the time shift in milliseconds shared by the header and every
 * timeline. shiftTime changes it on the selected row, and the next draw copies that row's scroll
 * offset to all rows. Each draw also looks up the selected row's active programme and notifies the
 * listener when it changes. It also turns a picked row into a time-slot callback, or a play or
 * stop gesture into a host call.
 */
package com.belrivio.pp.osd;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.belrivio.pp.PlayerView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.cache.Programme;
import com.belrivio.pp.carousel.BaseItem;
import com.belrivio.pp.carousel.Carousel;
import com.belrivio.pp.carousel.DrawUtil;
import com.belrivio.pp.custom.Track;
import com.belrivio.pp.f.clock.EventTimeline;
import com.belrivio.pp.f.clock.TimeAxis;
import com.belrivio.pp.f.clock.WrappedIndicator;

import java.util.ArrayList;

// EPG grid: one programme timeline per channel with a current-time marker.
public class TimeBar extends Carousel {
	private RectF timeRect = new RectF();
	/**
	 * Shared scroll offset in milliseconds, where 0 means not time-shifted.
	 */
	private int offset = 0;
	/**
	 * Row whose scroll offset the next draw copies to all rows, or -1 for none.
	 */
	private int pendingIndex = -1;
	
	/**
	 * Last programme reported to the listener, compared by reference.
	 */
	private Programme currentProgram = null;
	private EventListener listener2 = null;
	private ChannelsWindow callback = null;
	
	private Paint paint5 = new Paint();
	
	public TimeBar(PlayerView host, ChannelsWindow callback)
	{
		super(host, 0, 0, 0, 0, ThemeManager.isSplitStyle() ? ThemeManager.windowBg : 0, 0, 0);
		setAutoScroll(false);
		if (ThemeManager.isSplitStyle())
			setItemPadding(new float[]{0.002f, 0.002f, 0.002f, 0.002f});
		else if (PlayerView.rightToLeft) {
			setPadding(ThemeManager.scaleMargins(1, 1, 1, 0));
			setItemPadding(ThemeManager.scaleMargins(1, 1, 1, 0));
		}
		else {
			setPadding(ThemeManager.scaleMargins(1, 0, 1, 1));
			setItemPadding(ThemeManager.scaleMargins(1, 0, 1, 1));
		}
		
		TimeAxis header = new TimeAxis();
		header.fillColor = ThemeManager.windowTitleBg;
		setHeader(header);
		
		this.callback = callback;
	}
	
	private void syncOffset(int index)
	{
		// The given row's offset becomes the shared one and is pushed to every row, including that
		// row itself.
		offset = ((EventTimeline)items.get(index)).getScrollOffset();
		for (BaseItem item : items) {
			((EventTimeline)item).setScrollOffset(offset);
		}
	}
	
	private Programme findProgram(boolean storeAsLast)
	{
		if (items != null) {
			final int findIdx = getSelectedIndex();
				
			if (findIdx >= 0) {
				// Reads the active event of the selected row. Only storeAsLast records it as the
				// already-reported programme.
				final Programme result= ((EventTimeline)items.get(findIdx)).getActiveEvent();  
				
				if (storeAsLast) {				
					currentProgram = result;
					return currentProgram;
				}
				return result;
			}
		}
		return null;
	}
	
	public void setListener(EventListener callback)
	{
		listener2 = callback;
	}
	
	@Override
	public int[] draw(Canvas canvas)
	{
		// The header takes the offset before any pending sync below, so a shift reaches the header
		// one frame after it reaches the rows.
		if (header != null) ((TimeAxis)header).setTimeOffset(offset); //recompute every frame
		
		int[] res = super.draw(canvas);
		
		Programme closestEvent = findProgram(false); //find without changing state for a timer event
		if (currentProgram != closestEvent) //notify event listener of search result change
		{
			if (listener2 != null) listener2.onEvent(closestEvent);
			this.currentProgram = closestEvent;
		}
		
		//Draw the current time line:
		long nowTime = System.currentTimeMillis() + offset;
		// fromTime is derived from nowTime, so the difference is always 30 minutes and the marker
		// sits a quarter of the way across a 2-hour span. For example, left 0 and width 0.8 give
		// 0.2, or 0.6 for right-to-left.
		long fromTime = nowTime - 30 * 60 * 1000;
		float prY = 0;
		paint5.setAntiAlias(true);
		if (PlayerView.rightToLeft)
			prY = leftRatio + widthRatio - (nowTime - fromTime) * widthRatio / 7.2E06f;
		else prY = leftRatio + (nowTime - fromTime) * widthRatio / 7.2E06f;
		float selfWidth = padding[3] - padding[1];
		// Half the difference between padding entries 3 and 1, scaled by canvas height, shifts all
		// three marker layers left.
		float sp = selfWidth / 2 * canvas.getHeight();
		
		float line = canvas.getHeight() * 0.0028f;
		float border = canvas.getHeight() * 0.0042f;
		float left = canvas.getWidth() * prY - sp;
		float top = (topRatio + PlayerView.unit) * canvas.getHeight();
		float halfBorder = border / 2;
		float bottom = (heightRatio - PlayerView.unit) * canvas.getHeight() + top;
		
		// Three layers are drawn in turn: a shadow, a wider border centred on the shadow's left
		// edge, and the narrow line. The last two switch to their shifted colours when offset is
		// not 0.
		timeRect.set(left, top, left + halfBorder + line, bottom);
		DrawUtil.setColorWithAlpha(ThemeManager.epgNow3Shadow, animProgress, paint5);
		paint5.setStyle(Paint.Style.FILL);
		canvas.drawRect(timeRect, paint5);
		
		float borderLeft = timeRect.left - halfBorder;
		timeRect.set(borderLeft, top, border + borderLeft, bottom);
		DrawUtil.setColorWithAlpha(offset == 0 ? ThemeManager.epgNow2 : ThemeManager.epgNow2Shifted, animProgress, paint5);
		canvas.drawRect(timeRect, paint5);
		
		float lineLeft = prY * canvas.getWidth() - line / 2 - sp;
		timeRect.set(lineLeft, top, line + lineLeft, bottom);
		DrawUtil.setColorWithAlpha(offset == 0 ? ThemeManager.epgNow1 : ThemeManager.epgNow1Shifted, animProgress, paint5);
		canvas.drawRect(timeRect, paint5);
		
		if (pendingIndex >= 0) {
			syncOffset(pendingIndex);			
			pendingIndex = -1;
		}
		
		if (res != null) {
			// A picked row aligns every row to its offset and is reported to the callback. Without
			// a pick, the second entry is tested against 200 before 100, so 250 stops playback and
			// 150 plays.
			if (res[0] != -1) {
				final int toIdx =  res[0];
				syncOffset(toIdx);
				callback.onTimeSlotSelected(toIdx);
			}
			else if (res[1] > 200) {
				host.onStopKey();
			}
			else if (res[1] > 100) {
				host.onPlayKey();
			}
		}
		return res;
	}
	
	public void setProgramList(ArrayList<Track> list)
	{
		// A null list clears all rows.
		if (list == null) {
			setItems((ArrayList<BaseItem>)null); //clear
			return;
		}
		
		ArrayList<BaseItem> items = new ArrayList<>(list.size());
		for (int i = 0; i < list.size(); i++)
		{
			EventTimeline timeline = new EventTimeline();
			timeline.baseOffset = 201;
			timeline.baseSpacing = ThemeManager.epgProgramme;
			timeline.dataSource = list.get(i);
			// New rows take the current shift, so a time-shifted view survives a refresh.
			if (offset != 0) timeline.setScrollOffset(offset);
			items.add(timeline);
		}
		
		setItems(items);
	}
	
	public void shiftTime(int timeOffsetMs) 
	{
		// A zero shift resets every row and the shared offset at once, with no pending sync.
		if (timeOffsetMs == 0) {
			if (items != null) {
				for (BaseItem item : items) {
					((EventTimeline)item).setScrollOffset(0);
				}
			}
			offset = 0;
			return;
		}
		
		// A non-zero shift needs a selected row. Only that row receives it through setMode, and
		// the others follow on the next draw through pendingIndex.
		if (items == null || getSelectedIndex() < 0) return;
		pendingIndex = getSelectedIndex();
		
		((EventTimeline)items.get(pendingIndex)).setMode(timeOffsetMs);
	}
	
	public void setHeaderProgress(int selectedIndex) {
		// Has no effect unless the header is a WrappedIndicator.
		if (header != null && header instanceof WrappedIndicator)
			((WrappedIndicator)header).setProgress(selectedIndex);
	}
	
	public boolean isTimeShifted()
	{
		return offset != 0;
	}

	public Programme getSelectedProgramme()
	{
		// Storing the result means the next draw sees no change and does not report this programme
		// again.
		return findProgram(true);
	}

	public void clearCurrentProgramme()
	{
		// The next draw then reports the selected row's programme again, unless that programme is
		// null.
		currentProgram = null;
	}
}
