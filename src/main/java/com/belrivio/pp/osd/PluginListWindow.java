/*
 * Shows the entries of a PagedSource in a Carousel, either as one ImageTextItem row per entry or
 * as a grid of UrlIconWidget cells grouped into SegmentGroup rows of two or three columns. Source
 * calls run in LoadTask, an AsyncTask that calls the source on a worker thread and rebuilds the
 * items on the UI thread. While a task runs, busy is set and most public methods return early. The
 * history list records the footnote of each opened entry so that going back can reselect it. The
 * view mode and the info flag are saved to shared preferences and read back by the constructor.
 */
package com.belrivio.pp.osd;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlayerView;
import com.belrivio.pp.PointerState;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.carousel.BaseItem;
import com.belrivio.pp.carousel.Carousel;
import com.belrivio.pp.carousel.DrawUtil;
import com.belrivio.pp.carousel.SelectionListener;
import com.belrivio.pp.f.clock.ImageTextItem;
import com.belrivio.pp.f.clock.SegmentGroup;
import com.belrivio.pp.f.clock.UrlIconWidget;
import com.belrivio.pp.f.clock.WrappedIndicator;
import com.belrivio.pp.player.PlayedUrlCache;
import com.belrivio.pp.source.CustomsStore;
import com.belrivio.pp.source.PagedList;
import com.belrivio.pp.source.PagedSource;
import com.belrivio.pp.source.VodCategoryList;

import java.util.ArrayList;

/**
 * List of plugin entries, shown either as rows or as a grid of icons with an optional info panel.
 */
public class PluginListWindow extends Carousel {
    private static final String TAG = "t";
    
    /**
     * Grid column counts: two columns while the info panel is shown (showInfo), three otherwise.
     */
    private static final int INFO_3_COLUMNS  	= 3;
    private static final int INFO_2_COLUMNS  	= 2;
    
    private static final int VIEW_MODE_LIST 	= 1;
    private static final int VIEW_MODE_ICONS    = 2;
    
    /**
     * Action codes passed to LoadTask.execute and switched on in runTask and onResult; removeItem
     * sends ACTION_NEXT_PAGE and refresh sends ACTION_PREV_PAGE.
     */
    private static final int ACTION_RESET 		= 1;
    private static final int ACTION_PLAY  		= 2;
    private static final int ACTION_NEXT_PAGE 	= 3;
    private static final int ACTION_PREV_PAGE 	= 4;
    private static final int ACTION_SEARCH 		= 5;
    
    private int viewMode = VIEW_MODE_LIST;
	private ImageDialog infoPanel = null;
	private Bitmap flagIcon = null;
	private Bitmap unratedIcon = null;
	private Bitmap highRatingIcon = null;
	private Bitmap headerIcon = null;
	private Bitmap playingIcon = null;
	private PagedSource dataSource = null;
	private WrappedIndicator headerItem = null;
	private boolean showInfo = false;
	private RectF selectionRect = new RectF();
	/**
	 * Stack of footnotes of opened entries, pushed by removeItem and by a successful ACTION_PLAY,
	 * and popped when ACTION_NEXT_PAGE fails or after ACTION_PREV_PAGE reselects the entry.
	 */
	private ArrayList<String> history = new ArrayList<>();
	SelectionListener defaultCallback = null;
	/**
	 * True from the construction of a LoadTask (when host and dataSource are set) until its
	 * onResult, and the guards in most methods check it.
	 */
	private boolean busy = false;
	private Paint fillPaint = new Paint();
	
	public PluginListWindow(PlayerView host) {
		// The window background is the accent colour only in split style, and 0 otherwise.
		super(host, 0, 0, 0, 0, ThemeManager.isSplitStyle() ? ThemeManager.windowAccentBg : 0, ThemeManager.selectionBg, ThemeManager.rolloverBg);
		this.infoPanel = new ImageDialog(host);
		this.flagIcon = ThemeManager.getIcon(1009);
		this.unratedIcon = ThemeManager.getIcon(2018);
		this.highRatingIcon = ThemeManager.getIcon(2019);
		// viewMode still holds its initial VIEW_MODE_LIST here, so this call only sets showInfo
		// and writes the preference back, without rebuilding.
		this.setInfoSelected(MainActivity.preferences.getBoolean("pref_key_plugin_window_info_selected", false));
		if ("table".equals(MainActivity.preferences.getString("pref_key_plugin_list_view_mode", "list")))
		{
			viewMode = VIEW_MODE_ICONS;
			infoPanel.setVisible(false);
		}
		else
		{
			viewMode = VIEW_MODE_LIST;
			infoPanel.setVisible(true);
		}
		CustomsStore.load();
		
		// Clearing the selection resets the pointer state and unlocks the host, and changing it
		// refreshes the info panel. Icon-mode code detaches this listener while it changes the
		// row, then sets the column and calls updateInfoPanel itself.
		defaultCallback = new SelectionListener() {
				@Override
				public void onSelectionCleared() {
					PointerState.reset();
					PointerState.setHapticOn(true);
					host.setLocked(false);
				}
				@Override
				public void onSelectionChanged(BaseItem item, int index) {
					updateInfoPanel();
				}
		};
		
		this.setListener(defaultCallback);
	}	
	
	/**
	 * Builds items from the source's parallel names, urls and flags arrays, indexed by the same i.
	 * The other arrays must be at least as long as names.
	 */
	private void rebuildItems()
	{
		if (dataSource == null) return;
		String[] names = dataSource.getNames();
		String[] urls = dataSource.getUrls();
		int[] flags = dataSource.getFlags();
		// If any of the three arrays is null, the list is emptied and no items are built.
		if (names == null || urls == null || flags == null)
		{
			setItems((ArrayList<BaseItem>)null);
			return;
		}
		// Capacity is one per entry in list mode, or one per grid row: 7 names at 3 columns gives
		// (7-1)/3+1 = 3 rows.
		ArrayList<BaseItem> list = new ArrayList<>(VIEW_MODE_LIST == viewMode ? names.length : ((names.length - 1) / (showInfo ? INFO_2_COLUMNS : INFO_3_COLUMNS) + 1));
		ArrayList<BaseItem> childList = null;
		ImageTextItem item;
		Bitmap icon;
		for (int i = 0; i < names.length; i++)
		{
			if (viewMode == VIEW_MODE_LIST)
			{
				item = new ImageTextItem();
			}
			else
			{
				item = new UrlIconWidget();
			}
			item.titleText = names[i];
			item.titleSize = ThemeManager.windowItem;
			// Gravity 2 for right-to-left layouts, 0 otherwise.
			item.titleGravity = PlayerView.rightToLeft ? 2 : 0;
			item.footnote = urls[i];			
			// Flag 1 gives imageMode 3, which marks the entries that getPendingItem returns for
			// playing and that applyRatingIcon updates. Flag 2 gives imageMode 1 with flagIcon,
			// and any other flag leaves no image.
			if (flags[i] == 1)
			{
				item.imageMode = 3;
				icon = unratedIcon;
				item.image = icon;
			}
			else if (flags[i] == 2)
			{
				item.imageMode = 1;
				icon = flagIcon;
				item.image = icon;
			}
			if (viewMode == VIEW_MODE_ICONS)
			{
				item.fillColor = ThemeManager.windowItemBg;
			}
			
			// Favorites get a single animation frame, and playingIcon is loaded only once on first
			// use.
			if (CustomsStore.isFavorite(dataSource.getPath(), urls[i]))
			{	
				ArrayList<Bitmap> animFrames = new ArrayList<Bitmap>();
				if (playingIcon == null) playingIcon = ThemeManager.getIcon(3000);
				animFrames.add(playingIcon);
				item.setFrames(animFrames);
			}			
			if (viewMode == VIEW_MODE_ICONS)
			{	
				// Thumbnails are set only when the source can go back, read from the thumbs array
				// at the same index as the name.
				if (dataSource.canGoBack() && dataSource.getThumbs() != null)
				{
					((UrlIconWidget) item).setUrl(dataSource.getThumbs()[i]);
				}
				if (childList == null) childList = new ArrayList<BaseItem>(showInfo ? INFO_2_COLUMNS : INFO_3_COLUMNS);
				childList.add(item);
				// A full row is wrapped in a SegmentGroup and a new row starts with the next cell.
				if (childList.size() == (showInfo ? INFO_2_COLUMNS : INFO_3_COLUMNS))
				{
					list.add(new SegmentGroup(childList));
					childList = null;
				}
			}
			else
			{
				list.add(item);
			}			
		}
		// The last partial row is padded with null cells: 7 entries at 3 columns leave one cell
		// plus two nulls.
		if (childList != null)
		{
			for (int i = childList.size(); i < (showInfo ? INFO_2_COLUMNS : INFO_3_COLUMNS); i++)
			{
				childList.add(null);
			}
			list.add(new SegmentGroup(childList));
		}
		// Icon rows are four list rows tall.
		setItemSize(VIEW_MODE_LIST == viewMode ? PlayerView.rowHeight : 4 * PlayerView.rowHeight);
		setItems(list);		
		applyRatings();
	}

	
	/**
	 * In icon mode, returns the selected cell of the selected row rather than the row itself.
	 */
	private BaseItem currentItem()
	{
		BaseItem item0 = (BaseItem)getSelectedItem();
		if (item0 instanceof SegmentGroup) return ((SegmentGroup) item0).getSelectedChild();
		return item0;
	}
	
	/**
	 * Converts the selection to the entry's index in the source: in icon mode it is row times
	 * columns plus column, so row 2, column 1 at 3 columns gives 7. Returns -1 if nothing is
	 * selected or the selected row is not a SegmentGroup.
	 */
	private int currentPosition()
	{
		int index = getSelectedIndex();
		if (index < 0) return index;
		if (viewMode == VIEW_MODE_ICONS)
		{
			BaseItem item0 = (BaseItem)getSelectedItem();
			if (item0 instanceof SegmentGroup)
			{
				index = index * (showInfo ? INFO_2_COLUMNS : INFO_3_COLUMNS) + ((SegmentGroup) item0).getSelectedIndex(); 
				return index;
			}
			return -1;
		}
		else
		{
			return index;
		}
	}
	
	/**
	 * Fills the info panel with the name, description and thumbnail at the current position, only
	 * for sources that can go back.
	 */
	private void updateInfoPanel()
	{
		int position = currentPosition();
		if (position < 0) return;
		if (dataSource != null && dataSource.canGoBack())
		{
			infoPanel.update(dataSource.getNames() != null ? dataSource.getNames()[position] : null, dataSource.getDescription(position), dataSource.getThumbs() != null ? dataSource.getThumbs()[position] : null, dataSource instanceof VodCategoryList);
		}
	}
	
	private int sourceCount()
	{
		return dataSource.getDepth();
	}
	
	/**
	 * For playable items, reads play progress by footnote. Progress 0.97 shows highRatingIcon,
	 * progress 0.5 is stored but keeps unratedIcon, and progress 0 or less stores -1.
	 */
	private void applyRatingIcon(BaseItem item)
	{
		if (!(item instanceof ImageTextItem)) return;
		ImageTextItem ti = (ImageTextItem) item;
		// Only items built with flag 1 (imageMode 3) carry a play progress and a rating icon.
		if (ti.imageMode != 3) return;
		float progress = PlayedUrlCache.getProgress(ti.footnote);
		boolean ratingHigh = false;
		if (progress > 0)
		{
			ti.progress = progress;
			if (progress > 0.95f) ratingHigh = true;
		} else {
			ti.progress = -1.0f;
		}
		ti.setImage(ratingHigh ? highRatingIcon : unratedIcon);
	}
	
	/**
	 * Inverse of currentPosition: index 7 at 3 columns selects row 2 and column 1. A negative
	 * index clears the selection. It returns false while busy, for a row out of range, or for a
	 * padding cell.
	 */
	private boolean selectItem2(int index)
	{
		if (busy) return false;
		if (index < 0) {
			setSelectedIndex(-1);
			return true;
		}
		if (viewMode == VIEW_MODE_ICONS)
		{
			int row = index / (showInfo ? INFO_2_COLUMNS : INFO_3_COLUMNS);
			if (items == null) return false;
			if (row >= items.size()) return false;
			// The listener is detached so the row change alone does not refresh the info panel,
			// and updateInfoPanel runs once the column is set.
			setListener(null);
			boolean r = setSelectedIndex(row);
			setListener(defaultCallback);
			if (!r) return r;
			BaseItem item0 = (BaseItem)getSelectedItem();
			if (item0 instanceof SegmentGroup)
			{	
				int subIndex = index % (showInfo ? INFO_2_COLUMNS : INFO_3_COLUMNS); 
				if (((SegmentGroup) item0).getChildren() == null ||
				    subIndex >= ((SegmentGroup) item0).getChildren().size()) return false;
				if (((SegmentGroup) item0).getChildren().get(subIndex) == null) return false;
				
				((SegmentGroup) item0).setSelectedIndex(subIndex);
				updateInfoPanel();
				return r;
			}
			else
			{
				return false;
			}
		}
		if (items == null) return false;
		if (index >= items.size()) return false;
		boolean r = setSelectedIndex(index);
		return r;
	}
	
	/**
	 * Keeps the same entry selected across the switch by taking its flat position, rebuilding in
	 * the new mode and reselecting it. It saves "table" or "list" and shows the info panel only in
	 * list mode.
	 */
	private void switchViewMode(int mode)
	{	
		if (busy) return;
		super.releaseItems();
		int index = currentPosition();
		viewMode = mode;		
		rebuildItems();
		selectItem2(index);
		SharedPreferences.Editor editor = MainActivity.preferences.edit();
        editor.putString("pref_key_plugin_list_view_mode", VIEW_MODE_ICONS == mode ? "table" : "list");
        editor.apply();
        if (mode == VIEW_MODE_ICONS)
        {
        	infoPanel.setVisible(false);
        } else if (mode == VIEW_MODE_LIST) {
        	infoPanel.setVisible(true);
        }        
	}

	public Bitmap getPreviewBitmap()
	{
		return infoPanel.getBitmap();
	}
	
	/**
	 * Returns the source's data for the selected entry, only when the source depth is at least 3.
	 * toggleSelectedFlag uses element 1 as the favorite key.
	 */
	public String[] getSelectedTags()
	{
		if (busy) return null;
		if (currentPosition() < 0) return null;
		if (sourceCount() < 3) return null;
		String[] tags = dataSource.getItem(currentPosition());
		if (tags == null) return null;
		return tags;
	}
	
	public void toggleViewMode()
	{
		if (viewMode == VIEW_MODE_LIST)
		{
			switchViewMode(VIEW_MODE_ICONS);
		}
		else
		{
			switchViewMode(VIEW_MODE_LIST);
		}
	}
	
	public int getViewMode()
	{
		return viewMode;
	}

	/**
	 * Flips the favorite state of the selected entry, keyed by source path and tags[1], and saves
	 * the store.
	 */
	public void toggleSelectedFlag() 
	{
		if (busy) return;
		String[] tags = getSelectedTags();
        if (tags == null) return;
        boolean flag = !CustomsStore.isFavorite(dataSource.getPath(), tags[1]);
		CustomsStore.saveCustom(dataSource.getPath(), tags, flag);		
        CustomsStore.save();
        int pos;
        // In a playlist source the page is reloaded on the calling thread. When no favorites
        // remain, the window switches back to the underlying source instead.
        if (isPlaylistSource())
        {
        	if (CustomsStore.countFavorites(getSourcePath()) <= 0)
        	{
        		switchSource();
        		return;
        	}
        	pos = currentPosition();
        	dataSource.setItems(null);
        	dataSource.loadPage();
        }
        else
        {
        	pos = currentPosition();
        }
        rebuildItems();
		selectItem2(pos);
	}
	
	/**
	 * Visits each grid row's cells and then each item itself. applyRatingIcon returns early for
	 * null padding cells and for anything that is not an ImageTextItem.
	 */
	public void applyRatings()
	{
		if (items == null) return;
		for (BaseItem item: items)
		{
			if (item instanceof SegmentGroup)
			{
				ArrayList<BaseItem> subItems = ((SegmentGroup) item).getChildren();
				if (subItems != null)
				{
					for (BaseItem item2: subItems)
					{
						applyRatingIcon(item2);
					}
				}
			}
			applyRatingIcon(item);
		}
	}

	/**
	 * Replaces the source and clears its history. A playlist source being left has its items
	 * cleared first.
	 */
	public void setHeader(PagedSource source) 
	{
		if (busy) return;
		if (isPlaylistSource()) dataSource.setItems(null);
		dataSource = source;
		history.clear();
		// headerItem is created on the first call, which comes before any LoadTask can be built,
		// because dataSource is only assigned here.
		if (headerItem == null)
		{
			headerItem = new WrappedIndicator(true);
			headerItem.titleSize = ThemeManager.windowTitle;
			headerItem.fillColor = ThemeManager.windowTitleBg;
			headerItem.titleGravity = 1;
		}
		if (source != null)
		{
			headerItem.titleText = source.getPath();
		} else {
			headerItem.titleText = null;
		}
		if (headerIcon == null) headerIcon = ThemeManager.getIcon(2314);
		headerItem.setHintIcon(headerIcon);
		setHeader(headerItem);
		setItems((ArrayList<BaseItem>)null);
		infoPanel.update(null, null, null, source instanceof VodCategoryList);
		if (source == null) return;
		// Editable sources load through addTag with the path stored for them, and others start a
		// plain reset load.
		if (canEdit())
		{
			addTag(CustomsStore.getProxy(source.getPath()));
		}
		else
		{
			new LoadTask().execute(ACTION_RESET);
		}
	}
	
	/**
	 * Needs canLoadMore: a source that is read-only with a depth of at least 5. An empty query
	 * does nothing.
	 */
	public void search(String query)
	{
		if (busy) return;
		if (isPlaylistSource()) return;
		if (TextUtils.isEmpty(query)) return;
		if (!canLoadMore()) return;
		history.clear();
		LoadTask task = new LoadTask();
		task.setQuery(query);
		task.execute(ACTION_SEARCH);
	}

	@Override
	public boolean setBounds(float left, float top, float width, float height)
	{
		// Mirrors the horizontal position in right-to-left layouts: left 0.1 with width 0.3
		// becomes left 0.6.
		if (PlayerView.rightToLeft)
			{
				left = 1 - (left + width);
			}
		return super.setBounds(left, top, width, height);
	}
	
	/**
	 * Before the carousel draws, it paints a backdrop faded by animProgress, unless split style is
	 * on. When the info panel is shown, the backdrop reaches the canvas's right edge, or spans the
	 * full width in right-to-left layouts.
	 */
	@Override
	public int[] draw(Canvas canvas)
	{		
		if (isActive())
		{
			fillPaint.setAntiAlias(true);	
			if (!ThemeManager.isSplitStyle())
			{
				float left = 0, right = 0;
			  	if (PlayerView.rightToLeft)
			  	{
					if (dataSource != null && dataSource.canGoBack() && showInfo)
					{						
						left = 0;
						right = canvas.getWidth() * 1 + left;
					}
					else
					{
						left = leftRatio * canvas.getWidth();
						right = left + widthRatio * canvas.getWidth();
					}
				}
				else
				{
					left = leftRatio * canvas.getWidth();
					if (dataSource != null && dataSource.canGoBack() && showInfo)
					{
						right = left + (1 - leftRatio) * canvas.getWidth();
					}
					else
					{
						right = left + widthRatio * canvas.getWidth();
					}
				}			
				
				float top = topRatio * canvas.getHeight();
				float bottom = top + heightRatio * canvas.getHeight();
								
				selectionRect.set(left, top, right, bottom);
				DrawUtil.setColorWithAlpha(ThemeManager.windowBg, animProgress, fillPaint);
				fillPaint.setStyle(Paint.Style.FILL);
				canvas.drawRect(selectionRect, fillPaint);			
			}
		}
		
		// hitInfo[0] is taken as a row index and hitInfo[2] as a column within a SegmentGroup row.
		// hitInfo[1] is compared against 300, 200 and 100, and hitInfo[4] against 2 and 1, to
		// unlock the host or set or move layer 1.
		int[] hitInfo = super.draw(canvas);
		if (dataSource != null && dataSource.canGoBack() && showInfo && isActive()) infoPanel.draw(canvas);
		if (hitInfo != null)
		{
			if (hitInfo[2] >= 0 && getSelectedItem() instanceof SegmentGroup)
			{
				if (!busy && hitInfo[0] >= 0)
				{
					// A successful selectItem raises layer 0, and otherwise only the info panel is
					// refreshed for the new column.
					boolean r = selectItem(hitInfo[0]);
					((SegmentGroup) getSelectedItem()).setSelectedIndex(hitInfo[2]);
					if (!r) 
					{
						updateInfoPanel();
					}
					else
					{
						host.setLayer(0);
					}
				}
			}
			else
			{
				if (hitInfo[0] >= 0)
				{
					if (selectItem(hitInfo[0])) host.setLayer(0);
				}
			}
			if (hitInfo[1] > 300)
			{
				host.setLocked(false);
			} 
			else if (hitInfo[1] > 200 || hitInfo[4] == 2)
			{
				host.setLayer(1, false);
			}
			else if (hitInfo[1] > 100 || hitInfo[4] == 1)
			{
				host.moveLayer(1, false);
			}
		}
		return hitInfo;
	}
	

	/**
	 * Positions the info panel with the same right-to-left mirroring as setBounds.
	 */
	public void setBounds2(float left, float top, float width, float height) {
		if (PlayerView.rightToLeft)
		{
			left = 1 - (left + width);
		}
		infoPanel.setBounds(left, top, width, height);
	}
	
	/**
	 * Points an editable source at a new path and reloads it in the background.
	 */
	public void addTag(String tag) {
		if (busy) return;
		if (!canEdit()) return;
		dataSource.setPath(tag);
		new LoadTask().execute(ACTION_RESET);
	}
	
	/**
	 * Selection changes are refused while a load runs, and onResult clears busy before it
	 * reselects.
	 */
	@Override
	public boolean setSelectedIndex(int index)
	{
		if (busy) return false;
		return super.setSelectedIndex(index);
	}
	
	@Override
	public void releaseItems()
	{
		super.releaseItems();
		infoPanel.releaseItems();
	}
	
	@Override
	public void selectNext(){
		if (busy) return;
		super.selectNext();
	}
	
	@Override
	public void selectPrevious()
	{
		if (busy) return;
		super.selectPrevious();
	}
	
	/**
	 * Shows num as progress only if the header is a WrappedIndicator.
	 */
	public void setHeaderState(int num) {
		if (header != null && header instanceof WrappedIndicator) ((WrappedIndicator) header).setProgress(num);		
	}
	
	// Commands: 1 selectPrevious, 2 selectNext, 3 scrollToPrevious, 4 scrollToNext, 5 refresh, 6 removeItem
	public void handleKey(int keyCode) {
		if (busy) return;
		if (viewMode == VIEW_MODE_LIST)
		{
			if (keyCode == 1)
			{
				selectPrevious();
			}
			else if (keyCode == 2)
			{
				selectNext();
			}
			else if (keyCode == 3)
			{
				scrollToPrevious();
			}
			else if (keyCode == 4)
			{
				scrollToNext();
			}
			else if (keyCode == 5)
			{
				refresh();
			}
			else if (keyCode == 6)
			{
				removeItem();
			}
		}
		else if (viewMode == VIEW_MODE_ICONS)
		{
			BaseItem item = getSelectedItem();
			BaseItem cell;
			if (item instanceof SegmentGroup)
			{
				int subIndex = ((SegmentGroup) item).getSelectedIndex();
				if (keyCode == 1)
				{
					// The listener is detached so that only the final column change refreshes the
					// info panel.
					setListener(null);
					selectPrevious();
					setListener(defaultCallback);
					cell = getSelectedItem();
					if (cell instanceof SegmentGroup) 
					{
						((SegmentGroup) cell).setSelectedIndex(subIndex);
						updateInfoPanel();
					}
				}
				else if (keyCode == 2)
				{
					setListener(null);
					selectNext();
					setListener(defaultCallback);
					cell = getSelectedItem();
					if (cell instanceof SegmentGroup) 
					{
						((SegmentGroup) cell).setSelectedIndex(subIndex);
						updateInfoPanel();
					}
				}
				else if (keyCode == 3)
				{
					setListener(null);
					scrollToPrevious();
					setListener(defaultCallback);
					cell = getSelectedItem();
					if (cell instanceof SegmentGroup) 
					{
						((SegmentGroup) cell).setSelectedIndex(subIndex);
						updateInfoPanel();
					}
				}
				else if (keyCode == 4)
				{
					setListener(null);
					scrollToNext();
					setListener(defaultCallback);
					cell = getSelectedItem();
					if (cell instanceof SegmentGroup) 
					{
						((SegmentGroup) cell).setSelectedIndex(subIndex);
						updateInfoPanel();
					}
				}
				else if (keyCode == 5)
				{
					if (subIndex > 0)
					{
						((SegmentGroup) item).selectPrevious();
						updateInfoPanel();
					}
					else
					{
						refresh();
					}
				}
				else if (keyCode == 6)
				{
					ArrayList<BaseItem> subItems = ((SegmentGroup) item).getChildren();
					if (subItems != null && subItems.size() != 0)
					{
						if (subIndex != subItems.size() - 1 && subItems.get(subIndex + 1) != null)
						{
							((SegmentGroup) item).selectNext();
							updateInfoPanel();
						}
						else
						{
							removeItem();
						}
					}
					else
					{
						removeItem();
					}
				}
			}
			else
			{
				// If the selected item is not a grid row, only refresh and open are handled.
				if (keyCode == 5)
				{
					refresh();
				}
				else if (keyCode == 6)
				{
					removeItem();
				}
			}
		}
	}
	
	public BaseItem getPendingItem(boolean ping)
	{
		if (busy) return null;
		BaseItem item = currentItem();
		if (item == null) return null;
		if (item instanceof ImageTextItem)
		{
			// Items with imageMode 3 are returned to the caller to play. Other items are opened
			// through the source in the background when ping is set.
			if (((ImageTextItem) item).imageMode == 3)
			{
				return item;
			}
			else if (ping)
			{
				// The flat position is stored in the task now, because runTask reads that field
				// later on the worker thread.
				LoadTask task = new LoadTask();
				task.setTarget(item, currentPosition());
				task.execute(ACTION_PLAY);	
			}
		}
		return null;
	}
	
	/**
	 * In icon mode, the column count changes with the flag, so the items are rebuilt and the same
	 * entry is reselected: position 7 is row 2, column 1 at 3 columns, and row 3, column 1 at 2
	 * columns.
	 */
	public void setInfoSelected(boolean value)
	{
		if (viewMode == VIEW_MODE_ICONS)
		{
			if (busy) return;
			int index = currentPosition();
			showInfo = value;
			rebuildItems();
			selectItem2(index);
		}
		else
		{
			showInfo = value;
		}
		SharedPreferences.Editor editor = MainActivity.preferences.edit();
        editor.putBoolean("pref_key_plugin_window_info_selected", value);
        editor.apply();
	}
	
	public PagedSource getDataSource() {
		return dataSource;
	}

	public String getSourcePath() {
		return dataSource != null ? dataSource.getPath() : null;
	}

	public boolean isBusy() {
		return busy;
	}
	
	/** A folder or page was opened that back (refresh) can return from. */
	public boolean hasHistory() {
		return !history.isEmpty();
	}
	
	/**
	 * The footnote is pushed before loading so that going back can reselect this entry, and it is
	 * popped if nextPage fails.
	 */
	public void removeItem() {
		if (busy) return;
		if (dataSource == null) return;
		BaseItem item = currentItem();
		if (item instanceof ImageTextItem) 
		{
			history.add(((ImageTextItem) item).footnote);			
			new LoadTask().execute(ACTION_NEXT_PAGE);
		}
	}
	
	public void refresh() {
		if (busy) return;
		if (dataSource == null) return;
		new LoadTask().execute(ACTION_PREV_PAGE);
	}
	
	public void toggleInfo()
	{
		setInfoSelected(!showInfo);
	}
	
	public boolean isInfoShown()
	{
		return showInfo;
	}
	
	public boolean isPlaylistSource() {
		return dataSource instanceof PagedList;
	}
	
	/**
	 * Toggles between a playlist wrapper and the source it wraps.
	 */
	public void switchSource() {
		setHeader(isPlaylistSource() ? ((PagedList) dataSource).getSource() : new PagedList(dataSource));
	}
	
	/**
	 * Depth thresholds: searching needs at least 5 and editing (canEdit) at least 6, besides the
	 * read-only or deep flag.
	 */
	public boolean canLoadMore()
	{
		return dataSource != null && !busy && sourceCount() >= 5 && dataSource.isReadOnly();
	}
	
	public boolean canEdit()
	{
		return dataSource != null && !busy && sourceCount() >= 6 && dataSource.isDeep();
	}

	/**
	 * Runs one source action off the UI thread. Its constructor sets busy and shows the header
	 * hint only when host and dataSource are set.
	 */
	private class LoadTask extends AsyncTask<Integer, Void, Integer[]> {
		private BaseItem target = null;
		private int position = -1;
		private String query = null;

		public LoadTask()
		{
			super();
			if (host == null) return;
			if (dataSource == null) return;
		  	busy = true;
		  	headerItem.setHintShown(true);
		}
		
		public void setTarget(BaseItem item, int pos)
		{
			target = item;
			position = pos;
		}
		
		public void setQuery(String keyword)
		{
			query = keyword;
		}
		
		/**
		 * Returns {action, 1 or 0}. ACTION_RESET always reports 0, and an unknown action leaves
		 * the second element null.
		 */
		protected Integer[] runTask(Integer... actions) {
			int action = actions[0];
			boolean result = false;
			Integer[] args = new Integer[2];
			args[0] = action;
			switch (action)
			{
				case ACTION_RESET:
					dataSource.loadPage();
					result = false;
					break;
				case ACTION_PLAY:
					result = dataSource.selectItem(position);
					break;
				case ACTION_NEXT_PAGE:
					result = dataSource.nextPage();
					break;
				case ACTION_PREV_PAGE:
					result = dataSource.previousPage();
					break;
				case ACTION_SEARCH:
					result = dataSource.contains(query);
					break;
				default:
					return args;
			}
			args[1] = result ? 1 : 0;
			return args;
		}
		
		@Override
		protected Integer[] doInBackground(Integer... args) {
			return runTask(args);
		}

		@Override
		protected void onPostExecute(Integer[] obj) {			
			onResult(obj);
		}
		
		/**
		 * Clears busy first because rebuildItems, selectItem2 and setSelectedIndex would otherwise
		 * be refused by their guards.
		 */
		protected void onResult(Integer[] result)
		{
			int action = result[0];
			busy = false;
		  	headerItem.setHintShown(false);
			switch (action)
			{
				case ACTION_RESET:
				case ACTION_SEARCH:
				rebuildItems();
				break;
				// After a successful play, the target's footnote is pushed so that a later back
				// can return to it.
				case ACTION_PLAY:
				if (result[1] == 1 && target instanceof ImageTextItem)
				{
					history.add(((ImageTextItem) target).footnote);
				}
				rebuildItems();
				break;
				case ACTION_NEXT_PAGE:
				if (result[1] == 1)
				{
					rebuildItems();
				}
				else
				{
					if (history.size() > 0)
					{
						history.remove(history.size() - 1);
					}
				}
				break;
				// After going back, the entry whose footnote is on top of the history is
				// reselected and then popped. If it is found at row 1, column 2 with 3 columns,
				// selectItem2 gets 1*3+2 = 5.
				case ACTION_PREV_PAGE:
				if (result[1] == 1)
				{
					rebuildItems();
					if (history.size() > 0) 
					{
						String url = history.get(history.size() - 1);
						if (url != null && items != null)
						{
							if (viewMode == VIEW_MODE_LIST)
							{
								for (int i = 0; i < items.size(); i++)
								{
									if (url.equals(((ImageTextItem) items.get(i)).footnote))
									{
										setSelectedIndex(i);
										break;
									}
								}
							}
							else if (viewMode == VIEW_MODE_ICONS)
							{
								int i = 0;
								BaseItem subItem;
								for (BaseItem item : items)
								{
									if (item instanceof SegmentGroup)
									{
										ArrayList<BaseItem> subItems = ((SegmentGroup) item).getChildren();
										if (subItems != null)
										{
											for (int j = 0; j < subItems.size(); j++)
											{
												subItem = subItems.get(j);
												if (subItem instanceof ImageTextItem && url.equals(((ImageTextItem) subItem).footnote))
												{										
													selectItem2(i * (showInfo ? INFO_2_COLUMNS : INFO_3_COLUMNS) + j);
													break;
												}
											}
										}
									}
									i++;
								}
							}
						}
						history.remove(history.size() - 1);
					}
				}
				break;
			}
		}
	}
	
}
