package com.belrivio.pp.osd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;

import com.alexplay.appax.R;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.OsdView;
import com.belrivio.pp.PlayerView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.cache.Programme;
import com.belrivio.pp.carousel.BaseItem;
import com.belrivio.pp.carousel.Carousel;
import com.belrivio.pp.custom.ChannelCustoms;
import com.belrivio.pp.custom.GroupOrder;
import com.belrivio.pp.custom.Track;
import com.belrivio.pp.f.clock.ImageTextItem;
import com.belrivio.pp.f.clock.ValuePicker;
import com.belrivio.pp.util.IoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * The channel window. It lists the channels, or their groups as folders when
 * pref_key_show_channels_groups_as_folders is set, in the view mode of
 * pref_key_channels_list_view_mode: "list", "details" (with the programme on now) or "table" (the
 * EPG grid, a TimeBar). Groups are always listed. Choosing a group opens it; choosing a channel
 * plays it through the host. With pref_key_channels_window_additional_selected an EpgInfoPanel
 * under the list shows the programme under the selection.
 */
public class ChannelsWindow extends Carousel implements EventListener {
	/** Height of the additional info pane: four rows, at the row height of the current font size. */
	private static float infoHeight() {
		// Read on every call, so a new OsdView.rowHeight applies at the next setBounds.
		return 4 * OsdView.rowHeight;
	}

	private final ImageTextItem title;
	private final TimeBar table;
	private final EpgInfoPanel info;
	private final Bitmap folderIcon;
	private ArrayList<Track> channels = null;	// every channel, in list order
	private ArrayList<Track> rows = null;		// the rows shown: groups, or channels
	private Track openGroup = null;				// the group shown, null at the top level
	private boolean groupRows = false;			// the rows are groups
	private String viewMode = "list";
	private boolean infoShown = false;
	private Programme shownProgramme = null;
	/**
	 * The last bounds given, so refresh can lay the window out again after its header or rows
	 * change.
	 */
	private float left, top, width, height;

	public ChannelsWindow(PlayerView host) {
		// The window gets ThemeManager.windowBg only in the split style, and 0 otherwise.
		super(host, 0, 0, 0, 0, ThemeManager.isSplitStyle() ? ThemeManager.windowBg : 0,
			ThemeManager.selectionBg, ThemeManager.rolloverBg);
		// The margins are mirrored for right-to-left layouts.
		if (PlayerView.rightToLeft) {
			setPadding(ThemeManager.scaleMargins(1, 1, 1, 0));
			setItemPadding(ThemeManager.scaleMargins(1, 1, 1, 0));
		} else {
			setPadding(ThemeManager.scaleMargins(1, 0, 1, 1));
			setItemPadding(ThemeManager.scaleMargins(1, 0, 1, 1));
		}
		title = new ImageTextItem();
		title.fillColor = ThemeManager.windowTitleBg;
		title.titleSize = ThemeManager.windowTitle;
		title.titleGravity = 1;

		folderIcon = ThemeManager.getIcon(2017);
		table = new TimeBar(host, this);
		table.setListener(this);
		info = new EpgInfoPanel(host, infoHeight());
	}

	/** Takes a new channel list; an open group stays open. */
	public void setChannels(ArrayList<Track> channels) {
		this.channels = channels;
		refresh();
	}

	/** Reads the view preferences again and rebuilds the rows. */
	public void refresh() {
		viewMode = MainActivity.preferences.getString("pref_key_channels_list_view_mode", "list");
		infoShown = MainActivity.preferences.getBoolean("pref_key_channels_window_additional_selected", false);
		boolean folders = MainActivity.preferences.getBoolean("pref_key_show_channels_groups_as_folders", false);
		// Without folders there is no group to stay in, so the flat list always shows every
		// channel.
		if (!folders) openGroup = null;
		// Group rows appear only at the top level of the folder mode. Inside an open group the
		// rows are its channels.
		groupRows = folders && openGroup == null;

		rows = new ArrayList<>();
		HashSet<String> groups = new HashSet<>();
		// The groups management mode lists the hidden groups too, so they can be shown again.
		boolean showHidden = MainActivity.preferences.getBoolean("pref_key_groups_management_mode", false);
		if (channels != null) {
			for (Track channel : channels) {
				// Hidden groups are skipped both as folders and as channels.
				if (ChannelCustoms.isGroupHidden(channel) && !showHidden) continue;
				if (groupRows) {
					// One folder per group, in the order the groups first appear.
					if (groups.add(channel.path)) {
						// A group row is a new Track: flagged marks it as a group and key holds
						// the group name. Everything else tells groups from channels by flagged.
						Track group = new Track();
						group.flagged = true;
						group.key = channel.path;
						rows.add(group);
					}
				} else if (openGroup == null || TextUtils.equals(openGroup.key, channel.path)) {
					rows.add(channel);
				}
			}
		}
		if (groupRows) {
			// The groups the stored group order names come first, in its order.
			ArrayList<String> names = new ArrayList<>();
			for (Track group : rows) names.add(group.key);
			// The names are unique because they come from groups, and they share indices with
			// found. For example, found [News, Sport] sorted to [Sport, News] gives rows
			// [found.get(1), found.get(0)].
			ArrayList<Track> found = rows;
			rows = new ArrayList<>();
			for (String name : GroupOrder.sortGroups(new ArrayList<>(names))) rows.add(found.get(names.indexOf(name)));
		}

		String logosDir = IoUtils.getLogosDir();
		ArrayList<BaseItem> list = new ArrayList<>(rows.size());
		for (Track row : rows) {
			ImageTextItem item;
			// Only channels get the programme line in the details view; groups stay plain items.
			if (!row.flagged && "details".equals(viewMode)) {
				ValuePicker picker = new ValuePicker();
				// Refreshed first so currentSegment is the programme on now, not the one from the
				// last refresh.
				row.refresh();
				// A channel with no programme on now shows an empty line.
				picker.items = new String[]{row.currentSegment != null ? row.currentSegment.title : ""};
				picker.textSize = ThemeManager.windowItem;
				picker.maxLines = PlayerView.rightToLeft ? 2 : 0;
				item = picker;
			} else {
				item = new ImageTextItem();
			}
			item.titleText = row.key;
			item.titleSize = ThemeManager.windowItem;
			if (row.flagged) {
				item.image = folderIcon;
			} else {
				// The label names the channel's logo file in the logos folder (as in OsdInfoBar); the
				// channel's initial stands in while it loads or when there is none.
				item.track = row;
				item.forceIcon = true;
				// A logo path is set only when there is both a label and a logos folder.
				if (row.label != null && !TextUtils.isEmpty(logosDir))
					item.imagePath = logosDir + File.separator + row.label;
			}
			list.add(item);
		}
		setItems(list);
		// The TimeBar gets the rows only while the table is shown, and null otherwise.
		table.setProgramList(isTableShown() ? rows : null);

		// The flat list has no title row; groups and an open group have one.
		title.titleText = openGroup != null ? openGroup.key
				: folders ? MainActivity.appContext.getString(R.string.osd_channels_window_groups) : null;
		setHeader(folders ? title : null);
		// Applies the stored bounds again, since the header may have come or gone and infoShown
		// may have changed the list height.
		setBounds(left, top, width, height);
	}

	private boolean isTableShown() {
		return "table".equals(viewMode) && !groupRows;
	}

	/** The channel or group under the selection, or null. */
	public Track getSelectedTrack() {
		// In the table view the selection is kept by the TimeBar, not by the carousel. Either
		// index may be -1 or out of range for rows, hence the check.
		int index = isTableShown() ? table.getSelectedIndex() : getSelectedIndex();
		return rows != null && index >= 0 && index < rows.size() ? rows.get(index) : null;
	}

	/** Selects the row of the given channel or group, when it is listed. */
	public void selectTrack(Track track) {
		if (track == null || rows == null) return;
		for (int i = 0; i < rows.size(); i++) {
			// Matched with isSameAs, because refresh builds new group Tracks each time.
			if (rows.get(i).isSameAs(track)) {
				if (isTableShown()) table.setSelectedIndex(i);
				else setSelectedIndex(i);
				return;
			}
		}
	}

	/** OK: opens the selected group or plays the selected channel. */
	public void openSelected() {
		Track track = getSelectedTrack();
		if (track == null) return;
		if (track.flagged) {
			// The group Track is kept; refresh lists the channels whose path equals its key.
			openGroup = track;
			refresh();
		} else {
			host.playTrack(track, true);
		}
	}

	/** Back: leaves the open group. Returns false at the top level, where the host closes the window. */
	public boolean back() {
		if (openGroup == null) return false;
		openGroup = null;
		refresh();
		return true;
	}

	/** A row of the table was tapped; a second tap plays it. */
	public void onTimeSlotSelected(int rowIndex) {
		if (table.selectItem(rowIndex)) openSelected();
	}

	/** The programme under the selection, shown in the additional info pane. */
	@Override
	public void onEvent(Programme programme) {
		// Remembered so draw calls showEvent again only when the programme changes.
		shownProgramme = programme;
		info.showEvent(programme);
	}

	@Override
	public void selectNext() {
		if (isTableShown()) table.selectNext();
		else super.selectNext();
	}

	@Override
	public void selectPrevious() {
		if (isTableShown()) table.selectPrevious();
		else super.selectPrevious();
	}

	@Override
	public boolean setBounds(float left, float top, float width, float height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		// The info pane takes its height from the bottom, and the list gets the rest. For example,
		// height 600 with rowHeight 30 gives an info pane of 120 and a list of 480.
		float listHeight = infoShown ? height - infoHeight() : height;
		info.setBounds(left, top + listHeight, width, infoHeight());
		// The table and the list get the same area; only one of them is drawn.
		table.setBounds(left, top, width, listHeight);
		return super.setBounds(left, top, width, listHeight);
	}

	@Override
	public void setDuration(int period) {
		super.setDuration(period);
		table.setDuration(period);
		info.setDuration(period);
	}

	@Override
	public void releaseItems() {
		super.releaseItems();
		table.releaseItems();
		info.releaseItems();
	}

	@Override
	public int[] draw(Canvas canvas) {
		if (infoShown) {
			if (!isTableShown()) {
				// In the list views the pane follows the programme on now on the selected channel.
				Track track = getSelectedTrack();
				if (track != null) track.refresh();
				Programme programme = track != null && !track.flagged ? track.currentSegment : null;
				// This is a reference comparison, so the pane is refilled only when a different
				// Programme object is on now.
				if (programme != shownProgramme) onEvent(programme);
			}
			info.draw(canvas);
		}
		if (isTableShown()) return table.draw(canvas);

		int[] res = super.draw(canvas);
		// A row reported in res[0] opens when selectItem accepts it, as a table tap does in
		// onTimeSlotSelected.
		if (res != null && res[0] >= 0 && selectItem(res[0])) openSelected();
		return res;
	}
}
