/*
 * Implements a two-pane search screen over a list of Track objects. A header row (keyboardList)
 * shows the current query, this carousel is a narrow column of suggestions or next letters, and
 * resultList beside it holds the matching tracks. setQuery and backspace change the query and call
 * updateResults, which filters allItems with a case-insensitive regex, sorts the matches and
 * refills both lists. showingResults records which list holds the selection, and setResultsShown
 * moves it while saving and restoring each list's index. draw paints the background, header and
 * both lists, and turns their hits into focus changes, query changes or playback through the host.
 */
package com.belrivio.pp.osd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;

import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlayerView;
import com.belrivio.pp.PointerState;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.carousel.BaseItem;
import com.belrivio.pp.carousel.Carousel;
import com.belrivio.pp.carousel.ClipShape;
import com.belrivio.pp.carousel.DrawUtil;
import com.belrivio.pp.f.clock.ImageTextItem;
import com.belrivio.pp.custom.ChannelCustoms;
import com.belrivio.pp.custom.Track;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchPanel extends Carousel
{
	/**
	 * Whole panel rectangle in canvas fractions; the carousel's own bounds cover only the keyboard
	 * column below the title row.
	 */
	private float left = 0, top = 0, width = 0, height = 0;
	private ImageTextItem keyboardList = null;
	private Carousel resultList = null;
	private RectF bounds = new RectF();
	private ClipShape clipper = null;
	private Path clipPath = null;
	private Paint paint = new Paint();
	/**
	 * True while the selection is in this carousel's own column, false while it is in resultList.
	 */
	private boolean showingResults = false;
	
	/**
	 * filteredItems holds the sorted matches, and each result row's footnote is its index here.
	 */
	private ArrayList<Track> filteredItems, allItems = null;
	private HashSet<Integer> allowedIds = null;
	/**
	 * filterMode 5 also includes tracks whose group is hidden.
	 */
	private int filterMode = 0;
	private boolean showIds = false;
	/**
	 * Null until the first setQuery; a null query matches every track.
	 */
	private StringBuilder query = null;
	private List<String> suggestions = null;
	/**
	 * Set by setSuggestions and consumed by the next updateResults in full mode.
	 */
	private boolean suggestionsPending = false;
	/**
	 * Compact mode builds the query letter by letter from a column of next letters; full mode
	 * takes whole queries from suggestions.
	 */
	private final boolean compactMode;
	private boolean pendingTap = false;
	/**
	 * Selection indices each list returns to when focus moves back to it.
	 */
	private int savedIndex = 0, savedResultIndex = 0;
	
	/**
	 * The header gets a title icon and one frame picked by text direction and full-version state.
	 * With query still null, updateResults lists every allowed track, and setResultsShown(true)
	 * then puts focus in the own column because showingResults starts false.
	 */
	public SearchPanel(PlayerView host, float x, float y, float w, float h, ArrayList<Track> items, HashSet<Integer> allowedIds, int filterMode, boolean showIds, boolean compactMode)
	{
		super(host, 0, 0, 0, 0, 0, ThemeManager.selectionBg, ThemeManager.rolloverBg);
		
		this.compactMode = compactMode;
		
		left = x;
		top = y;
		width = w;
		height = h;
		
		setRoundedCorners(false);
		setSwipeEnabled(true);
		setAutoScroll(true);
		
		//keyboard
		keyboardList = new ImageTextItem();
		keyboardList.titleSize = ThemeManager.windowTitle;
		keyboardList.fillColor = ThemeManager.windowTitleBg;
		keyboardList.titleGravity = PlayerView.rightToLeft ? 2 : 0;
		keyboardList.setImage(ThemeManager.getIcon(2008), 
				ThemeManager.isSplitStyle() ? new float[]{0.002f, 0.004f, 0.002f, 0.004f} : null);
		ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
		
		if(PlayerView.rightToLeft)
		{
			frames.add(ThemeManager.getIcon(MainActivity.fullVersionUnlocked ? 
					2034 : 2036));
		}
		else
		{
			frames.add(ThemeManager.getIcon(MainActivity.fullVersionUnlocked ? 
					2035 : 2037));
		}

		keyboardList.setScale(1f);
		keyboardList.setFrames(frames);
		keyboardList.onShow();
		
		//results
		resultList = new Carousel(host, 0, 0, 0, 0, 0, ThemeManager.selectionBg, ThemeManager.rolloverBg);
		resultList.setRoundedCorners(false);
		resultList.setSwipeEnabled(true);
		resultList.setAutoScroll(true);
		
		//params
		this.allItems = items;
		this.allowedIds = allowedIds;
		this.filterMode = filterMode;
		this.showIds = showIds;
		
		setBounds(x, y, w, h);
		updateResults();
		
		setResultsShown(true);
		
		
	}
	
	/**
	 * Compact mode appends the text to the existing query, so a letter tap extends it; full mode
	 * replaces it. After refiltering, full mode moves focus to resultList when it has any rows.
	 */
	private void setQuery(String query)
	{
		if(this.query == null) this.query = new StringBuilder();
		else if(!compactMode)
			this.query.setLength(0);
		
		if(!TextUtils.isEmpty(query)) this.query.append(query);
		
		keyboardList.titleText = this.query.toString();
		keyboardList.onShow();
		
		updateResults();
		
		if(!compactMode && resultList.getItems() != null && resultList.getItems().size() > 0) setResultsShown(false);
	}
	
	/**
	 * Does nothing when focus is already where asked. Moving to the own column records
	 * resultList's index and clears its selection; moving to resultList restores its saved index
	 * if still in range, then records and clears the own selection. Negative indices are saved as
	 * 0.
	 */
	private void setResultsShown(boolean b)
	{
		if(showingResults == b) return;
		
		showingResults = b;
		
		if(showingResults)
		{
			if(items != null && items.size() > 0 && savedIndex < items.size()) setSelectedIndex(savedIndex);
			
			savedResultIndex = resultList.getSelectedIndex();
			if(savedResultIndex < 0) savedResultIndex = 0;
			
			resultList.setSelectedIndex(-1);
		}
		else
		{
			if(resultList.getItems() != null && resultList.getItems().size() > 0 && savedResultIndex < resultList.getItems().size()) 
				resultList.setSelectedIndex(savedResultIndex);
			
			savedIndex = getSelectedIndex();
			if(savedIndex < 0) savedIndex = 0;
			
			setSelectedIndex(-1);
		}
	}
	
	/**
	 * Resets the saved result index so new results start at the top; in compact mode the letter
	 * column also restarts at 0.
	 */
	private void updateResults()
	{
		if(compactMode) savedIndex = 0;
		savedResultIndex = 0;
		if(allItems != null)
		{
			//build the string matcher
			Pattern pattern = Pattern.compile(query == null ? "." : (Pattern.quote(query.toString()) + ".?"), 
					Pattern.CASE_INSENSITIVE);
			HashSet<Character> letters = new HashSet<Character>();
			HashSet<Track> matchedElements = new HashSet<>();
			
			//retrieve matching elements
			for(Track item : allItems)
			{
				if(item.key == null) continue;
				
				if(filterMode != 5 &&
						ChannelCustoms.isGroupHidden(item)) 
					continue;
				
				// A track with source index 0 passes regardless of allowedIds.
				if(allowedIds != null && item.sourceInfo != null &&
						item.sourceInfo.index != 0 && !allowedIds.contains(item.sourceInfo.index)) 
					continue;
				
				boolean matched = false;
				
				Matcher matcher = pattern.matcher(item.key);
				
				while(matcher.find())
				{
					String letter = (matcher.end() == item.key.length() ? 
							item.key.substring(matcher.start()) : 
								item.key.substring(matcher.start(), matcher.end()));
					
					if(letter.length() > 0)
					{
						if(query == null || !letter.equalsIgnoreCase(query.toString()))
							letters.add(Character.toUpperCase(letter.charAt(letter.length()-1)));
						
						if(!matched)
						{
							matched = true;
							matchedElements.add(item);
						}
					}
				}
			}
			
			// The HashSet holds each Track once, so a key matching several times still gives one
			// row; its order is arbitrary, so the case-insensitive sort below sets the display
			// order.
			filteredItems = new ArrayList<>(matchedElements);
			
			//sort by title
			Collections.sort(filteredItems, new Comparator<Track>()
			{
				@Override
				public int compare(Track lhs, Track rhs)
				{
					if(lhs == null || rhs == null || lhs.key == null || rhs.key == null) return 0;
					return lhs.key.compareToIgnoreCase(rhs.key);
				}
				
			});
				
			//add filtered matches to list
			ArrayList<BaseItem> items = null;
			
			for(int i = 0; i < filteredItems.size(); ++i)
			{
				if(items == null) items = new ArrayList<BaseItem>();
				
				ImageTextItem newItem = new ImageTextItem();
				Track currentItem = filteredItems.get(i);
				newItem.titleText = currentItem.key;
				newItem.titleGravity = PlayerView.rightToLeft ? 2 : 0;
				newItem.titleSize = ThemeManager.windowItem;
				
				//index into filteredItems
				newItem.footnote = Integer.toString(i);
				
				// The number is shown only for positive source indices.
				if(showIds && currentItem.sourceInfo != null && currentItem.sourceInfo.index > 0) 
					newItem.numberValue = currentItem.sourceInfo.index;				
				items.add(newItem);
			}
			
			resultList.setItems(items);
			
			if(!compactMode)
			{
				//if suggestions arrived, add those to the list
				if(suggestionsPending)
				{
					if(suggestions != null && suggestions.size() > 0)
					{
						ArrayList<BaseItem> suggestionItems = null;
						
						for(String query : suggestions)
						{
							if(TextUtils.isEmpty(query)) continue;

							if(suggestionItems == null) suggestionItems = new ArrayList<BaseItem>(suggestions.size());

							ImageTextItem newItem = new ImageTextItem();
							newItem.titleText = query;
							newItem.titleGravity = PlayerView.rightToLeft ? 2 : 0;
							newItem.titleSize = ThemeManager.windowItem;
							suggestionItems.add(newItem);
						}
						// If every suggestion is empty, suggestionItems stays null and the column
						// is cleared; focus then moves to resultList if it has rows.
						setItems(suggestionItems);
						
						if(suggestionItems == null && items != null && items.size() > 0) //no suggestions shown, go to the result list
							setResultsShown(false);
					}
					else
					{
						setItems((ArrayList<BaseItem>)null);
						
						// With no suggestions, focus goes to resultList when it has rows and
						// otherwise stays on the own column.
						setResultsShown(items == null || items.size() <= 0);						
					}

					suggestionsPending = false;
				}
			}
			else //in compact mode, list the letters that can follow the query
			{
				if(items != null)
				{
					ArrayList<BaseItem> letterItems = null;
					
					// With fewer than two matches no letter column is built, so focus goes
					// straight to resultList; the same happens when no next letters were
					// collected.
					if(items.size() >= 2)
					{
						ArrayList<Character> psuedoLetters = new ArrayList<>(letters);
						Collections.sort(psuedoLetters);

						for(Character c : psuedoLetters)
						{
							if(letterItems == null) letterItems = new ArrayList<BaseItem>();

							ImageTextItem newItem = new ImageTextItem();
							newItem.titleText = c.toString();
							newItem.titleGravity = 1;
							newItem.titleSize = ThemeManager.windowItem;
							letterItems.add(newItem);
						}

						setItems(letterItems);
					}
					
					if(letterItems == null)
					{
						setItems((ArrayList<BaseItem>)null);
						setResultsShown(false);
					}
					else
					{
						// Focus stays on the letter column, so resultList shows no selection.
						resultList.setSelectedIndex(-1);
					}
				}
				else
				{
					setItems((ArrayList<BaseItem>)null);
				}
			}
		}
		else
		{
			// Without a track list both columns are emptied.
			setItems((ArrayList<BaseItem>)null);
			resultList.setItems((ArrayList<BaseItem>)null);
		}
	}
	
	/**
	 * Moves focus to resultList if it is in the own column; otherwise scrolls resultList onward.
	 */
	private void scrollResults()
	{
		if(showingResults)
			setResultsShown(false);
		else
			resultList.scrollToNext();
	}
	
	/**
	 * Full mode: from resultList it returns focus to the own column, and from there it starts
	 * voice search. Compact mode: from resultList with a non-empty letter column it only returns
	 * focus; otherwise it removes the query's last character and refilters, or with an empty query
	 * starts voice search (full version) or scrolls the letter column back.
	 */
	private void backspace()
	{			
		if(!compactMode)
		{
			if(!showingResults)
				setResultsShown(true);
			else
				MainActivity.instance.startVoiceSearch();
		}
		else
		{
			if(!showingResults && items != null && items.size() != 0)
			{
				setResultsShown(true); 
				return;
			}
			
			setResultsShown(true);
			
			if(query != null && query.length() > 0)
			{
				// For example query AB becomes A, and after refiltering the letter B is selected
				// in the inherited items column, so the selection returns to the letter just
				// removed.
				String backspaced = Character.toString(query.charAt(query.length() - 1));
				query.setLength(query.length() - 1);
				keyboardList.titleText = query.toString();
				keyboardList.onShow();
				updateResults();
				
				if(items != null)
				{
					for(int i = 0; i < items.size(); ++i)
					{
						if(items.get(i) instanceof ImageTextItem && 
								backspaced.equals(((ImageTextItem)items.get(i)).titleText))
						{
							setSelectedIndex(i);
							break;
						}
					}
				}
				
				resultList.setSelectedIndex(-1);
			}
			else if(MainActivity.fullVersionUnlocked)
			{
				MainActivity.instance.startVoiceSearch();
			}
			else
			{
				scrollToPrevious();
			}
		}
	}
	
	/**
	 * Maps the selected result row back to its Track through the footnote index and plays it; a
	 * row without a parsable footnote, or with an index past filteredItems, does nothing.
	 */
	private void selectCurrent()
	{
		BaseItem selectedItem = resultList.getSelectedItem();
		
		if(selectedItem instanceof ImageTextItem)
		{
			try
			{
				int index = Integer.parseInt(((ImageTextItem)(selectedItem)).footnote);
				
				if(filteredItems != null && index < filteredItems.size())
					host.playTrack(filteredItems.get(index), true);
			}
			catch(Exception e){}
		}
	}
	
	/**
	 * Ignored in compact mode. Marks the list as pending so the updateResults run inside setQuery
	 * fills the own column with it, and makes the first suggestion the query; a null or empty list
	 * passes null to setQuery.
	 */
	public void setSuggestions(List<String> suggestions)
	{
		if(compactMode) return;
		
		this.suggestions = suggestions;
		this.suggestionsPending = true;
		savedIndex = 0;
		setQuery(suggestions != null && suggestions.size() > 0 ? suggestions.get(0) : null);
	}
	
	/**
	 * Splits the panel below the title row: the own column takes 0.2 (compact) or 0.4 (full) of
	 * the width, on the left or on the right in right-to-left layouts, and resultList takes the
	 * rest. The header spans the full width in the title row; with width 0.8 in full mode the
	 * columns are 0.32 and 0.48.
	 */
	@Override
	public boolean setBounds(float left, float top, float width, float height)
	{
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		
		float keyboardWidth = compactMode ? 0.2f : 0.4f;
		
		boolean retVal;
		
		if(PlayerView.rightToLeft)
			retVal = super.setBounds(left + width * (1 - keyboardWidth), top + PlayerView.titleHeight, width * keyboardWidth, height - PlayerView.titleHeight);
		else
			retVal = super.setBounds(left, top + PlayerView.titleHeight, width * keyboardWidth, height - PlayerView.titleHeight);
	
		// The && short-circuits, so resultList is resized only when super.setBounds returned true.
		if(PlayerView.rightToLeft)
			retVal = retVal && resultList.setBounds(left, top + PlayerView.titleHeight, width * (1 - keyboardWidth), height - PlayerView.titleHeight);
		else 
			retVal = retVal && resultList.setBounds(left + width * keyboardWidth, top + PlayerView.titleHeight, width * (1 - keyboardWidth), height - PlayerView.titleHeight);
		
		keyboardList.setFractions(this.left, this.top, width, PlayerView.titleHeight);
		
		return retVal;
	}
	
	/**
	 * Reports the whole panel rectangle, not the column that super.getRatios returns; draw uses
	 * super.getRatios()[2] for the column width.
	 */
	@Override
	public float[] getRatios() 
	{
		return new float[]{left, top, width, height};
	}
	
	/**
	 * While active, paints the background, header and resultList and handles their hits; the own
	 * column is drawn by super.draw whether or not the panel is active. In the split theme the
	 * canvas is clipped to a rounded rectangle and restored only after super.draw, so the clip
	 * also covers the own column.
	 */
	@Override
	public int[] draw(Canvas canvas)
	{
		boolean restore = false;
		
		if(isActive())
		{
			paint.setAntiAlias(true);
			
			float leftPos = left * canvas.getWidth();
			float rightPos = leftPos + width * canvas.getWidth();
			float topPos = top * canvas.getHeight();
			float bottomPos = topPos + height * canvas.getHeight();
			
			bounds.set(leftPos, topPos, rightPos, bottomPos);
			if(ThemeManager.isSplitStyle())
			{
				restore = true;
				canvas.save();
				
				if(clipPath == null) clipPath = new Path();
				else clipPath.reset();
				// For example, rowHeight 0.06 on a 1080-pixel-high canvas gives a corner radius of
				// 10.8 px.
				float rectRadius = PlayerView.rowHeight * canvas.getHeight() / 6f;
				clipPath.addRoundRect(bounds, rectRadius, rectRadius, Path.Direction.CW);
				
				if(clipper == null) clipper = new ClipShape(clipPath);
				clipper.clip(canvas);
			}
			
			DrawUtil.setColorWithAlpha(ThemeManager.windowBg, animProgress, paint);
			paint.setStyle(Paint.Style.FILL);
			
			// Unless the theme fills under the title, the background starts below the title row.
			if(!ThemeManager.fillWindowUnderTitle) 
				bounds.set(bounds.left, bounds.top + PlayerView.titleHeight * canvas.getHeight(), bounds.right, bounds.bottom);
			
			// The split theme paints the own column in windowBg and the result area in
			// windowAccentBg, reusing bounds for each part.
			if(ThemeManager.isSplitStyle())
			{
				if(PlayerView.rightToLeft)
				{
					bounds.set(bounds.right - super.getRatios()[2] * canvas.getWidth(), bounds.top, bounds.right, bounds.bottom);
					canvas.drawRect(bounds, paint);
					bounds.set(leftPos, bounds.top, rightPos - super.getRatios()[2] * canvas.getWidth(), bounds.bottom);
				}
				else
				{
					bounds.set(bounds.left, bounds.top, bounds.left + super.getRatios()[2] * canvas.getWidth(), bounds.bottom);
					canvas.drawRect(bounds, paint);
					bounds.set(bounds.right, bounds.top, rightPos, bounds.bottom);
				}
				DrawUtil.setColorWithAlpha(ThemeManager.windowAccentBg, animProgress, paint);
			}
			
			canvas.drawRect(bounds, paint);
			
			int keyboardHit = keyboardList.draw(canvas, null);
			// Header hit 1 runs backspace, which may also start voice search; PointerState
			// lock-out is set before it.
			if(keyboardHit == 1) //backspace/search
			{
				PointerState.setLockedOut(true);
				backspace(); 
			}
			
			int[] hit = resultList.draw(canvas);
			
			if(hit != null)
			{
				// A result row hit moves focus to resultList and plays that track if selectItem
				// accepts it; hit[3] equal to 1 marks a background hit, which only moves focus.
				if(hit[0] >= 0) //item hit
				{
					setResultsShown(false);
					if(resultList.selectItem(hit[0])) selectCurrent();
				}
				else if(hit[3] == 1) //background hit
				{
					setResultsShown(false);
				}
			}
		}

		int[] superHit = super.draw(canvas);
		
		if(restore) canvas.restore();

		if(superHit != null)
		{
			// A hit in the own column moves focus there and, when selectItem accepts it, applies
			// the row through animateToSelection, which sets the query or appends the letter in
			// compact mode.
			if(superHit[0] >= 0) //item hit
			{
				setResultsShown(true);
				if(selectItem(superHit[0]))
				{
					animateToSelection();
					return superHit;
				}
			}
			else if(superHit[3] == 1) //background hit
			{
				setResultsShown(true);
			}
		}
		
		return superHit;
	}

	/**
	 * The header and resultList are released too, since they are not among this carousel's items.
	 */
	@Override
	public void releaseItems()
	{
		super.releaseItems();
		keyboardList.onOutOfClip();
		resultList.releaseItems();
	}
	
	/**
	 * Up and down act on whichever list holds focus: an arrow tap scrolls that list, and any other
	 * call moves its selection.
	 */
	public void navigateUp(boolean isTapOnUpArrow)
	{
		if(showingResults)
		{
			if(isTapOnUpArrow)
				scrollToPrevious();
			else
				selectPrevious();
		}
		else
		{
			if(isTapOnUpArrow)
				resultList.scrollToPrevious();
			else
				resultList.selectPrevious();
		}
	}
	
	public void navigateDown(boolean isTapOnDownArrow)
	{
		if(showingResults)
		{
			if(isTapOnDownArrow)
				scrollToNext();
			else
				selectNext();
		}
		else
		{
			if(isTapOnDownArrow)
				resultList.scrollToNext();
			else
				resultList.selectNext();
		}
	}
	
	/**
	 * One-shot flag: after it is set, consumePendingTap returns true once and then clears it.
	 */
	public void setPendingTap(boolean isTapRemaining)
	{
		pendingTap = isTapRemaining; 
	}

	/**
	 * resetScroll and updateProgress mirror each other by text direction, each calling backspace
	 * in one direction and scrollResults in the other.
	 */
	public void resetScroll()
	{
		if(PlayerView.rightToLeft)
			backspace();
		else
			scrollResults();
	}

	public void updateProgress() 
	{
		if(PlayerView.rightToLeft)
			scrollResults();
		else
			backspace();
	}

	/**
	 * With focus in the own column, the selected row's text becomes the query (replacing it in
	 * full mode, appended in compact mode); otherwise the selected result is played.
	 */
	public void animateToSelection()
	{
		if(showingResults)
		{
			BaseItem selectedItem = getSelectedItem();
			
			if(selectedItem instanceof ImageTextItem) 
				setQuery(((ImageTextItem)selectedItem).titleText);
		}
		else
		{
			selectCurrent();
		}
	}

	public boolean isCompact(){ return compactMode; }
	public boolean consumePendingTap(){ if(pendingTap){ pendingTap = false; return true; } else return false; }
}
