/*
 * Builds the on-screen context menus for a channel list, each a header plus a list of image-text
 * items, pickers and check boxes whose imageMode values serve as action ids. Three entry points
 * cover three contexts: showChannelMenu for one channel, showFilterMenu for a filter and decoder
 * key, and showGroupMenu for a group. Each one overwrites the shared channel, notifyProgramme and
 * filterText fields, installs a header and items, restarts the fade-in and returns how many items
 * it added. Afterwards the caller reads the chosen action through animateToSelection and the
 * stored context through resetScroll and updateProgress, or compares it with isSameChannel and
 * isSameProgramme.
 */
package com.belrivio.pp.osd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;

import com.alexplay.appax.R;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.OsdView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.cache.Programme;
import com.belrivio.pp.cache.ProgrammeNotifications;
import com.belrivio.pp.carousel.BaseItem;
import com.belrivio.pp.carousel.DraggableItem;
import com.belrivio.pp.f.clock.CheckBox2;
import com.belrivio.pp.f.clock.ImageTextItem;
import com.belrivio.pp.f.clock.ValuePicker;
import com.belrivio.pp.catchup.CatchupUrlBuilder;
import com.belrivio.pp.custom.ChannelCustoms;
import com.belrivio.pp.custom.Track;
import com.belrivio.pp.player.PlaybackController;
import com.belrivio.pp.player.PlayedUrlCache;

import java.util.ArrayList;

/**
 * A draggable OSD item whose contents are rebuilt from scratch on every show call, so only the
 * context from the most recent call is kept.
 */
public class ChannelListMenu extends DraggableItem {

    /**
     * Passed as the second argument of every setImage call, but only while
     * ThemeManager.isSplitStyle() is true; otherwise null is passed.
     */
    private static final float[] shadowParams = {
            0.002f, 0.004f,
            0.002f, 0.004f};
    /**
     * Programme behind the notify entry, set only by showChannelMenu and cleared by the other two
     * show methods; isSameProgramme compares against it.
     */
    private Programme notifyProgramme;
    /**
     * Channel the menu was last opened for, or null after a filter or group menu; resetScroll
     * returns it and isSameChannel compares against it.
     */
    private Track channel;
    /**
     * Time in milliseconds at which the current fade-in started; draw resets it to 0 once the 400
     * ms ramp is over, and a negative value turns the dimming off.
     */
    private long fadeStartTime = 0;
    /**
     * Text that identifies the filter context: null for a channel menu, filter plus decoder key
     * for a filter menu, and the raw filter for a group menu; updateProgress returns it.
     */
    private String filterText;

    public ChannelListMenu(OsdView parent, float baseLeft, float baseTop, float baseWidth, float baseHeight) {
        super(parent, baseLeft, baseTop, baseWidth, baseHeight);
        channel = null;
        notifyProgramme = null;
        filterText = null;
    }

    /**
     * Builds the decoder picker and preselects the decoder stored in PlayedUrlCache for the given
     * key. A null key, a key with no entry, or a stored value that matches none of the five known
     * values all leave index 0, the default entry.
     */
    private ValuePicker createDecoderItem(String url) {
        ValuePicker decoderItem = new ValuePicker();
        decoderItem.titleText = MainActivity.appContext.getString(R.string.pref_playback_title_decoder);
        decoderItem.titleSize = ThemeManager.windowItem;
        decoderItem.setImage(ThemeManager.getIcon(2016),
                ThemeManager.isSplitStyle() ? shadowParams : null);
        decoderItem.items = new String[]{
                MainActivity.appContext.getString(R.string.text_default),
                MainActivity.appContext.getString(R.string.array_decoder_auto),
                MainActivity.appContext.getString(R.string.array_decoder_native),
                MainActivity.appContext.getString(R.string.array_decoder_hw),
                MainActivity.appContext.getString(R.string.array_decoder_sw),
                MainActivity.appContext.getString(R.string.array_decoder_hw_plus)
        };
        decoderItem.textSize = ThemeManager.windowItem;
        // The decoder stays null unless a cache entry exists, and a null decoder then fails every
        // equals check below, so it falls through to index 0.
        String decoder = null;
        if (url != null) {
            PlayedUrlCache.PlaybackEntry playbackEntry = PlayedUrlCache.findEntry(url);
            if (playbackEntry != null)
                decoder = playbackEntry.decoder;
        }
        // Each index here must match the order of the items array above, e.g. a stored hw value
        // selects index 3, the hardware label; reordering one without the other shows the wrong
        // decoder.
        if (MainActivity.appContext.getString(R.string.array_decoder_value_auto).equals(decoder))
            decoderItem.currentIndex = 1;
        else if (MainActivity.appContext.getString(R.string.array_decoder_value_native).equals(decoder))
            decoderItem.currentIndex = 2;
        else if (MainActivity.appContext.getString(R.string.array_decoder_value_hw).equals(decoder))
            decoderItem.currentIndex = 3;
        else if (MainActivity.appContext.getString(R.string.array_decoder_value_sw).equals(decoder))
            decoderItem.currentIndex = 4;
        else if (MainActivity.appContext.getString(R.string.array_decoder_value_hw_plus).equals(decoder))
            decoderItem.currentIndex = 5;
        else
            decoderItem.currentIndex = 0;

        return decoderItem;
    }

    /**
     * Builds the menu for one channel (which may be null) and returns the number of entries. The
     * entries depend on tvMode (1 and 2 enable the list-specific entries), on channelType and on
     * the channel's flags. The count is tallied first, then the items are added in display order
     * under the same conditions, so any entry added or removed must be changed in both places.
     */
    public int showChannelMenu(Track channel, boolean showScope, boolean showAll,
                               boolean showGroups, int tvMode, int channelType,
                               boolean showEpg, boolean showPlaylistMenu, Programme notifyProgramme,
                               boolean hasCustomFiles) {
        // Stores the context for the later resetScroll, isSameChannel and isSameProgramme calls,
        // and clears any filter left by an earlier filter or group menu.
        this.channel = channel;
        this.notifyProgramme = notifyProgramme;
        filterText = null;

        ImageTextItem header = new ImageTextItem();
        header.titleSize = ThemeManager.windowTitle;
        header.titleGravity = 1;
        header.fillColor = ThemeManager.windowTitleBg;
        // An empty or null channel key falls back to the generic window title.
        if (channel != null && !TextUtils.isEmpty(channel.key))
            header.titleText = channel.key;
        else
            header.titleText = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_title);
        header.setScroll(true, 2000, 2000);
        this.setHeader(header);

        boolean showNotifyMenu = false;
        // The two entries present in every case are the main-menu item and the sorting check box,
        // item3 below.
        int itemCounter = 2; // main menu, sorting
        // The save, show/hide, notify and EPG-shift entries exist only in tvMode 1 or 2; the same
        // guard is repeated when those items are built.
        if (tvMode == 1 || tvMode == 2) {
            if (hasCustomFiles && (channelType == 6 || channelType == 5))
                itemCounter++; // save
            if (channelType != 6)
                itemCounter++; // show/hide
            // Notify is offered only for channelType 1 with EPG shown and a programme that has not
            // started yet, e.g. a start one minute ahead counts and a start one second ago does
            // not. The EPG-shift branch is chosen only when channelType is 2.
            if (channelType == 1 && showEpg && notifyProgramme != null && notifyProgramme.start > System.currentTimeMillis()) {
                itemCounter++; // notify
                showNotifyMenu = true;
            } else if (channelType == 2) {
                itemCounter++; // epg shift
            }
        }

        // View and preview are added for channelType 1 whatever the tvMode, while the logos-dir
        // check box needs channelType 3 or 4 together with tvMode 1 or 2.
        if (channelType == 1) {
            itemCounter += 2; // view, preview
        } else if ((channelType == 3 || channelType == 4) && (tvMode == 1 || tvMode == 2)) {
            itemCounter++; // logos dir
        }
        if (showPlaylistMenu)
            itemCounter++; // playlist menu

        // showArchive carries the stream-type result from the count phase into the build phase, so
        // detectStreamType is called only once.
        boolean showArchive = false;
        if (channel != null) {
            // For channelType 6 the detection is skipped and treated as 0, so those channels never
            // get an archive entry.
            int streamType = (channelType != 6) ? CatchupUrlBuilder.detectStreamType(channel) : 0;
            if (streamType != 0) {
                showArchive = true;
                itemCounter++; // archive
            }
            itemCounter++; // search
            // An unflagged channel gets decoder, favorites and lock; a flagged one gets only lock,
            // and only when its key is non-null. A flagged channel with a null key therefore gets
            // none of these three.
            if (!channel.flagged) {
                itemCounter += 3; // decoder, favorites, lock
                if (!showGroups && channelType == 5)
                    itemCounter++; // hide group
            } else if (channel.key != null) {
                itemCounter++; // lock
                if (channelType == 5)
                    itemCounter++; // hide group
            }
        }
        if (showScope)
            itemCounter++; // scope

        // The tallied count is used as the initial capacity of the list.
        ArrayList<BaseItem> items = new ArrayList<>(itemCounter);

        // The main-menu entry is always first, with action id 1, the same value animateToSelection
        // returns when nothing is selected.
        ImageTextItem menuItem = new ImageTextItem();
        menuItem.setImage(ThemeManager.getIcon(2001),
                ThemeManager.isSplitStyle() ? shadowParams : null);
        menuItem.titleText = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_main_menu);
        menuItem.titleSize = ThemeManager.windowItem;
        menuItem.imageMode = 1;
        items.add(menuItem);

        if (tvMode == 1 || tvMode == 2) {
            // Save is offered only when custom files exist and channelType is 5 or 6.
            if (hasCustomFiles && (channelType == 6 || channelType == 5)) {
                menuItem = new ImageTextItem();
                menuItem.imageMode = 25;
                menuItem.titleText = MainActivity.appContext.getString(R.string.text_save);
                menuItem.titleSize = ThemeManager.windowItem;
                menuItem.setImage(ThemeManager.getIcon(2028),
                        ThemeManager.isSplitStyle() ? shadowParams : null);
                items.add(menuItem);
            }
            boolean showLogos = false;
            // The label is a verb plus the list kind. The verb toggles on showEpg, and the
            // imageMode toggles with it (3 for hide, 2 for show), so the chosen action already
            // says which way to switch.
            if (channelType != 6) {
                menuItem = new ImageTextItem();
                StringBuilder titleBuilder = new StringBuilder();
                if (showEpg) {
                    titleBuilder.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_hide));
                    titleBuilder.append(' ');
                    menuItem.imageMode = 3;
                } else {
                    titleBuilder.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_show));
                    titleBuilder.append(' ');
                    menuItem.imageMode = 2;
                }
                // Only channelType values 1 to 5 add a noun and an icon; other values would leave
                // just the verb and a trailing space with no image set, although channelType 6
                // never reaches here.
                if (channelType == 1) {
                    titleBuilder.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_epg));
                    menuItem.setImage(ThemeManager.getIcon(2002),
                            ThemeManager.isSplitStyle() ? shadowParams : null);
                } else if (channelType == 2) {
                    titleBuilder.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_epg_list));
                    menuItem.setImage(ThemeManager.getIcon(2002),
                            ThemeManager.isSplitStyle() ? shadowParams : null);
                } else if (channelType == 3 || channelType == 4) {
                    titleBuilder.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_logos_list));
                    menuItem.setImage(ThemeManager.getIcon(2003),
                            ThemeManager.isSplitStyle() ? shadowParams : null);
                    showLogos = true;
                } else if (channelType == 5) {
                    // The group title is lower-cased so it reads as part of the phrase after show
                    // or hide.
                    titleBuilder.append(MainActivity.appContext.getString(R.string.osd_channels_window_groups).toLowerCase());
                    menuItem.setImage(ThemeManager.getIcon(2004),
                            ThemeManager.isSplitStyle() ? shadowParams : null);
                }
                menuItem.titleText = titleBuilder.toString();
                menuItem.titleSize = ThemeManager.windowItem;
                items.add(menuItem);
            }
            if (channelType == 2) {
                ValuePicker epgShiftItem = new ValuePicker();
                epgShiftItem.titleText = MainActivity.appContext.getString(R.string.text_epg_shift).replace(":", "");
                epgShiftItem.titleSize = ThemeManager.windowItem;
                epgShiftItem.setImage(ThemeManager.getIcon(2005),
                        ThemeManager.isSplitStyle() ? shadowParams : null);
                // Twenty-one labels for shifts from -10 to 10, stored at index shift plus 10;
                // positive values get a plus sign, e.g. 3 becomes "+3" at index 13, while 0 stays
                // "0" at index 10.
                String[] items2 = new String[21];
                for (int counter = -10; counter < 11; counter++) {
                    items2[counter + 10] = (counter > 0) ? "+" + counter : Integer.toString(counter);
                }
                epgShiftItem.items = items2;
                epgShiftItem.textSize = ThemeManager.windowItem;
                // A stored shift outside the picker's range is shown as 0 rather than indexing
                // past either end, e.g. 12 would give index 22 in a 21-entry array.
                int shift = ChannelCustoms.getEpgShift(channel);
                if (shift < -10 || shift > 10)
                    shift = 0;
                // The shift maps to an index by adding 10, e.g. -3 selects index 7, whose label is
                // "-3".
                epgShiftItem.currentIndex = shift + 10;
                epgShiftItem.setScale(0.7f);
                epgShiftItem.imageMode = 21;

                items.add(epgShiftItem);
            }
            // showLogos is set only by the channelType 3 or 4 branch of the show/hide block above,
            // which keeps this entry in step with the logos-dir count.
            if (showLogos) {
                CheckBox2 checkBox = new CheckBox2();
                checkBox.titleText = MainActivity.appContext.getString(R.string.pref_general_title_logos_dir);
                checkBox.titleSize = ThemeManager.windowItem;
                checkBox.imageMode = 18;
                // The second argument false is passed to every setChecked call in this class while
                // the initial state is loaded from preferences.
                checkBox.setChecked(MainActivity.preferences.getBoolean("pref_key_local_logos_assign_mode", false), false);
                items.add(checkBox);
            }
            if (showNotifyMenu) {
                menuItem = new ImageTextItem();
                menuItem.setImage(ThemeManager.getIcon(2006),
                        ThemeManager.isSplitStyle() ? shadowParams : null);
                // The label flips between cancel and set depending on whether a notification is
                // already scheduled for this programme and channel; both cases share action id 16.
                if (ProgrammeNotifications.isScheduled(notifyProgramme, channel)) {
                    menuItem.titleText = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_cancel_notify_of_a_programme);
                } else {
                    menuItem.titleText = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_set_notify_of_a_programme);
                }
                menuItem.titleSize = ThemeManager.windowItem;
                menuItem.imageMode = 16;
                items.add(menuItem);
            }
        }
        // Archive and search appear for any non-null channel, flagged or not.
        if (channel != null) {
            if (showArchive) {
                menuItem = new ImageTextItem();
                menuItem.setImage(ThemeManager.getIcon(2007),
                        ThemeManager.isSplitStyle() ? shadowParams : null);
                menuItem.titleText = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_archive);
                menuItem.titleSize = ThemeManager.windowItem;
                menuItem.imageMode = 24;
                items.add(menuItem);
            }
            menuItem = new ImageTextItem();
            menuItem.setImage(ThemeManager.getIcon(2008),
                    ThemeManager.isSplitStyle() ? shadowParams : null);
            menuItem.titleText = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_search_channel);
            menuItem.titleSize = ThemeManager.windowItem;
            ArrayList<Bitmap> frames = new ArrayList<>();
            // The single frame differs by layout direction and by whether the full version is
            // unlocked, with one of four icons chosen.
            if (!OsdView.rightToLeft)
                frames.add(ThemeManager.getIcon(MainActivity.fullVersionUnlocked ? 2035 : 2037));
            else
                frames.add(ThemeManager.getIcon(MainActivity.fullVersionUnlocked ? 2034 : 2036));

            menuItem.setScale(1f);
            menuItem.setFrames(frames);
            menuItem.imageMode = 17;
            items.add(menuItem);
        }

        if (channel != null && !channel.flagged) {
            // The decoder preference is keyed by the channel's resolved URL, the same kind of key
            // PlayedUrlCache.findEntry is queried with.
            ValuePicker item2 = createDecoderItem(PlaybackController.resolveUrl(channel));
            item2.imageMode = 19;
            items.add(item2);
        }

        // The view picker offers list, details and table. tvMode 3 selects index 2 and tvMode 2
        // selects index 1; any other tvMode leaves the picker's own initial index untouched.
        if (channelType == 1) {
            ValuePicker item4 = new ValuePicker();
            item4.titleText = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_view);
            item4.titleSize = ThemeManager.windowItem;
            item4.setImage(ThemeManager.getIcon(2009),
                    ThemeManager.isSplitStyle() ? shadowParams : null);
            item4.items = new String[]{
                    MainActivity.appContext.getString(R.string.osd_media_list_menu_window_view_list),
                    MainActivity.appContext.getString(R.string.osd_media_list_menu_window_view_details),
                    MainActivity.appContext.getString(R.string.osd_media_list_menu_window_view_table)};
            item4.textSize = ThemeManager.windowItem;
            if (tvMode == 3)
                item4.currentIndex = 2;
            if (tvMode == 2)
                item4.currentIndex = 1;
            item4.imageMode = 13;
            items.add(item4);
        }
        if (channelType == 1) {
            // On a non-premium device the preview entry is still listed, but with the disabled
            // title size and always unchecked, whatever the stored preference is.
            final boolean premium = MainActivity.isPremiumDevice();
            CheckBox2 item4 = new CheckBox2();
            item4.titleText = MainActivity.appContext.getString(R.string.text_preview);
            item4.titleSize = premium ? ThemeManager.windowItem : ThemeManager.windowItemDisabled;
            item4.imageMode = 27;
            item4.setChecked(premium && MainActivity.preferences.getBoolean("pref_key_preview", false), false);
            items.add(item4);
        }
        // This sorting check box is always added. For channelType 6 it is bound to the
        // sort-by-name preference with action 26, otherwise to adaptive sorting with action 15.
        CheckBox2 item3 = new CheckBox2();
        if (channelType != 6) {
            item3.titleText = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_adaptive_sorting);
            item3.titleSize = ThemeManager.windowItem;
            item3.imageMode = 15;
            item3.setChecked(MainActivity.preferences.getBoolean("pref_key_channels_list_adaptive_sorting", false), false);
        } else {
            item3.titleText = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_sort_by_name);
            item3.titleSize = ThemeManager.windowItem;
            item3.imageMode = 26;
            item3.setChecked(MainActivity.preferences.getBoolean("pref_key_channels_list_sort_by_name", false), false);
        }
        items.add(item3);

        if (channel != null) {
            // The favorites label depends on the channel's forced flag: remove when it is set, add
            // otherwise.
            if (!channel.flagged) {
                menuItem = new ImageTextItem();
                menuItem.setImage(ThemeManager.getIcon(2010),
                        ThemeManager.isSplitStyle() ? shadowParams : null);
                menuItem.titleText = MainActivity.appContext.getString(channel.forced ?
                        R.string.osd_media_list_menu_window_remove_from_favorites :
                        R.string.osd_media_list_menu_window_add_to_favorites);
                menuItem.titleSize = ThemeManager.windowItem;
                menuItem.imageMode = 4;
                items.add(menuItem);
            }
            // This condition mirrors the lock count above: every unflagged channel, plus flagged
            // channels that have a key.
            if (!channel.flagged || channel.key != null) {
                menuItem = new ImageTextItem();
                menuItem.setImage(ThemeManager.getIcon(2011),
                        ThemeManager.isSplitStyle() ? shadowParams : null);
                // Flagged entries get group wording and unflagged ones get channel wording; muted
                // chooses unlock over lock in both cases.
                if (channel.flagged)
                    menuItem.titleText = MainActivity.appContext.getString(channel.muted ?
                            R.string.osd_media_list_menu_window_unlock_group :
                            R.string.osd_media_list_menu_window_lock_group);
                else
                    menuItem.titleText = MainActivity.appContext.getString(channel.muted ?
                            R.string.osd_media_list_menu_window_unlock_channel :
                            R.string.osd_media_list_menu_window_lock_channel);

                menuItem.titleSize = ThemeManager.windowItem;
                menuItem.imageMode = 5;
                items.add(menuItem);
            }
            // Same rule as the hide-group count: channelType 5 and either an unflagged channel
            // while groups are not shown or a flagged channel with a key. The label says show when
            // the group is already hidden.
            if (((!channel.flagged && !showGroups) || (channel.flagged && channel.key != null)) && channelType == 5) {
                menuItem = new ImageTextItem();
                menuItem.setImage(ThemeManager.getIcon(2033),
                        ThemeManager.isSplitStyle() ? shadowParams : null);
                StringBuilder itemLabel = new StringBuilder();
                if (ChannelCustoms.isGroupHidden(channel))
                    itemLabel.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_show));
                else
                    itemLabel.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_hide));
                itemLabel.append(' ').append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_group));
                menuItem.titleText = itemLabel.toString();
                menuItem.titleSize = ThemeManager.windowItem;
                menuItem.imageMode = 6;
                items.add(menuItem);
            }
        }
        if (showScope) {
            menuItem = new ImageTextItem();
            menuItem.setImage(ThemeManager.getIcon(2012),
                    ThemeManager.isSplitStyle() ? shadowParams : null);
            // The scope label shows the "all" text when showAll is true and the favorites text
            // otherwise.
            menuItem.titleText = new StringBuilder(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_show)).append(' ').append(showAll ?
                    MainActivity.appContext.getString(R.string.text_all) :
                    MainActivity.appContext.getString(R.string.text_favorites)).toString();
            menuItem.titleSize = ThemeManager.windowItem;
            menuItem.imageMode = 11;
            items.add(menuItem);
        }
        if (showPlaylistMenu) {
            menuItem = new ImageTextItem();
            menuItem.setImage(ThemeManager.getIcon(2013),
                    ThemeManager.isSplitStyle() ? shadowParams : null);
            menuItem.titleText = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_select_playlists);
            menuItem.titleSize = ThemeManager.windowItem;
            menuItem.imageMode = 7;
            items.add(menuItem);
        }

        // The items are installed before the fade timer is reset, so the first drawn frame of the
        // new contents starts fully transparent.
        this.setItems(items);
        fadeStartTime = System.currentTimeMillis();
        // Returns the pre-tallied count, which equals items.size() only while the count and build
        // conditions stay in step.
        return itemCounter;
    }

    /**
     * Builds a two-entry menu, main menu plus decoder picker, for a filter and decoder key. It
     * returns 0 and leaves all state and contents unchanged when either argument is null or empty.
     */
    public int showFilterMenu(String filter, String decoderKey) {
        if (TextUtils.isEmpty(filter) || TextUtils.isEmpty(decoderKey))
            return 0;

        channel = null;
        notifyProgramme = null;
        // The concatenation is both the value later returned by updateProgress and the cache key
        // for looking up the stored decoder, e.g. filter "ab" with key "cd" looks up "abcd".
        filterText = filter + decoderKey;

        ImageTextItem header = new ImageTextItem();
        header.titleSize = ThemeManager.windowTitle;
        header.titleGravity = 1;
        header.fillColor = ThemeManager.windowTitleBg;
        header.titleText = decoderKey;
        header.setScroll(true, 2000, 2000);
        this.setHeader(header);

        ArrayList<BaseItem> items = new ArrayList<>(2);

        ImageTextItem item;
        item = new ImageTextItem();
        item.setImage(ThemeManager.getIcon(2001),
                ThemeManager.isSplitStyle() ? shadowParams : null);
        item.titleText = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_main_menu);
        item.titleSize = ThemeManager.windowItem;
        item.imageMode = 1;
        items.add(item);

        ValuePicker decoderItem = createDecoderItem(filterText);
        // Action 20 marks a decoder picker keyed by filter text, unlike the per-channel decoder
        // picker, which uses 19.
        decoderItem.imageMode = 20;

        items.add(decoderItem);

        this.setItems(items);

        fadeStartTime = System.currentTimeMillis();
        // Always exactly two entries on this path.
        return 2;
    }

    /**
     * Builds the menu for a group, or for the whole list when group is null, and returns its item
     * count. Main menu, additional info and view are always present; search, decoder, favorites,
     * scope and proxy are optional.
     */
    public int showGroupMenu(String group, String filter, boolean isFavorite, boolean showScope,
                             boolean showFavorites, int tvMode, boolean showEpg,
                             boolean showSearch, boolean showProxy) {
        channel = null;
        notifyProgramme = null;
        // The filter is stored as given, even when it is empty; the decoder entry below is added
        // only for a non-empty filter.
        this.filterText = filter;

        ImageTextItem header = new ImageTextItem();
        header.titleSize = ThemeManager.windowTitle;
        header.titleGravity = 1;
        header.fillColor = ThemeManager.windowTitleBg;
        if (group == null)
            header.titleText = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_title);
        else
            header.titleText = group;
        header.setScroll(true, 2000, 2000);
        this.setHeader(header);

        // Three fixed entries, then one more for each optional entry, e.g. a named group with
        // search and scope gives 3 + 1 + 1 + 1 = 6.
        int counter = 3; // back to main menu, additional info, view

        if (showSearch)
            counter++;
        if (!TextUtils.isEmpty(filter))
            counter++;
        if (group != null)
            counter++; // add to fav
        if (showScope)
            counter++;
        if (showProxy)
            counter++;

        ArrayList<BaseItem> items = new ArrayList<>(counter);
        ImageTextItem item;
        item = new ImageTextItem();
        item.setImage(ThemeManager.getIcon(2001),
                ThemeManager.isSplitStyle() ? shadowParams : null);
        item.titleText = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_main_menu);
        item.titleSize = ThemeManager.windowItem;
        item.imageMode = 1;
        items.add(item);

        item = new ImageTextItem();
        StringBuilder titleBuilder = new StringBuilder();
        // The same show/hide toggle as in the channel menu, but with its own action ids (9 for
        // hide, 8 for show).
        if (showEpg) {
            titleBuilder.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_hide));
            titleBuilder.append(' ');
            item.imageMode = 9;
        } else {
            titleBuilder.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_show));
            titleBuilder.append(' ');
            item.imageMode = 8;
        }
        titleBuilder.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_additional_info));
        item.setImage(ThemeManager.getIcon(2318),
                ThemeManager.isSplitStyle() ? shadowParams : null);
        item.titleText = titleBuilder.toString();

        item.titleSize = ThemeManager.windowItem;
        items.add(item);

        if (showSearch) {
            item = new ImageTextItem();
            item.setImage(ThemeManager.getIcon(2008),
                    ThemeManager.isSplitStyle() ? shadowParams : null);
            item.titleText = MainActivity.appContext.getString(R.string.text_search);
            item.titleSize = ThemeManager.windowItem;
            item.imageMode = 22;
            items.add(item);
        }

        // Non-empty filter text is used directly as the PlayedUrlCache key for the decoder picker.
        if (!TextUtils.isEmpty(filter)) {
            ValuePicker decoderItem = createDecoderItem(filter);
            decoderItem.imageMode = 20;
            items.add(decoderItem);
        }

        // This view picker has only list and table, so tvMode 2 maps to index 1 here rather than
        // to details as in the channel menu.
        ValuePicker item2 = new ValuePicker();
        item2.titleText = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_view);
        item2.titleSize = ThemeManager.windowItem;
        item2.setImage(ThemeManager.getIcon(2009),
                ThemeManager.isSplitStyle() ? shadowParams : null);
        item2.items = new String[]{MainActivity.appContext.getString(R.string.osd_media_list_menu_window_view_list),
                MainActivity.appContext.getString(R.string.osd_media_list_menu_window_view_table)};
        item2.textSize = ThemeManager.windowItem;
        if (tvMode == 2)
            item2.currentIndex = 1;
        item2.imageMode = 14;
        items.add(item2);

        // The favorites entry needs a named group; isFavorite chooses remove versus add, and
        // action 10 keeps it apart from channel favorites (4).
        if (group != null) {
            item = new ImageTextItem();
            item.setImage(ThemeManager.getIcon(2010),
                    ThemeManager.isSplitStyle() ? shadowParams : null);
            item.titleText = MainActivity.appContext.getString(isFavorite ?
                    R.string.osd_media_list_menu_window_remove_from_favorites :
                    R.string.osd_media_list_menu_window_add_to_favorites);
            item.titleSize = ThemeManager.windowItem;
            item.imageMode = 10;
            items.add(item);
        }

        if (showScope) {
            item = new ImageTextItem();
            item.setImage(ThemeManager.getIcon(2012),
                    ThemeManager.isSplitStyle() ? shadowParams : null);
            // Uses showFavorites where the channel menu uses showAll: true gives the "all" text,
            // and action 12 keeps it apart from the channel menu's scope entry (11).
            item.titleText = new StringBuilder(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_show)).append(' ').append(showFavorites ?
                    MainActivity.appContext.getString(R.string.text_all) :
                    MainActivity.appContext.getString(R.string.text_favorites)).toString();
            item.titleSize = ThemeManager.windowItem;
            item.imageMode = 12;
            items.add(item);
        }
        if (showProxy) {
            item = new ImageTextItem();
            item.setImage(ThemeManager.getIcon(2015),
                    ThemeManager.isSplitStyle() ? shadowParams : null);
            item.titleText = MainActivity.appContext.getString(R.string.text_set_proxy);
            item.titleSize = ThemeManager.windowItem;
            item.imageMode = 23;
            items.add(item);
        }
        this.setItems(items);
        fadeStartTime = System.currentTimeMillis();

        return counter;
    }

    /**
     * True only when both programmes and both titles are non-null, the start times are equal and
     * the titles are equal; any null gives false.
     */
    public boolean isSameProgramme(Programme programme) {
        return (programme != null && notifyProgramme != null &&
                programme.title != null && notifyProgramme.title != null &&
                programme.start == notifyProgramme.start &&
                programme.title.equals(notifyProgramme.title));
    }

    /**
     * Delegates to Track.isSameAs; it is false when either track is null, including after a filter
     * or group menu has cleared the stored channel.
     */
    public boolean isSameChannel(Track channel) {
        return channel != null && this.channel != null && channel.isSameAs(this.channel);
    }

    /**
     * Paints a black dimming layer under the menu while it is active, then lets the superclass
     * draw the items.
     */
    @Override
    public int[] draw(Canvas canvas) {
        if (this.isActive() && fadeStartTime >= 0) {
            float alpha = 1f;

            // With fadeStartTime at 0 the ramp is skipped and alpha stays 1, the steady state
            // after the fade has finished.
            if (fadeStartTime > 0) {
                // Elapsed time over 400 ms gives the ramp progress, e.g. 200 ms elapsed gives 0.5.
                float progress = (System.currentTimeMillis() - fadeStartTime) / 400f;
                // A negative progress means the clock now reads earlier than the fade start; the
                // layer is then drawn fully transparent.
                if (progress < 0)
                    alpha = 0;
                else if (progress > 1) {
                    // Past 400 ms the fade is marked finished, and this frame keeps alpha 1.
                    fadeStartTime = 0;
                } else {
                    alpha = progress;
                }
            }

            // Opacity tops out at 75 percent black, e.g. alpha 1 gives round(191.25) = 191 and
            // alpha 0.5 gives round(95.625) = 96.
            canvas.drawColor(Color.argb(Math.round(alpha * 0.75f * 255f), 0, 0, 0));
        }

        return super.draw(canvas);
    }

    /**
     * Returns the channel stored by the last showChannelMenu call, or null after a filter or group
     * menu.
     */
    public Track resetScroll() {
        return channel;
    }

    /**
     * Returns the filter text stored by the last show call: null after a channel menu.
     */
    public String updateProgress() {
        return filterText;
    }

    /**
     * Returns 1 when nothing is selected, otherwise the selected item's action id; pickers and
     * check boxes are image-text items too, so theirs are returned. -1 for any other item.
     */
    public int animateToSelection() {
        BaseItem item = getSelectedItem();
        if (item == null)
            return 1;
        // The imageMode doubles as the action id, so every imageMode value set above is a possible
        // return value here.
        if (item instanceof ImageTextItem)
            return ((ImageTextItem) item).imageMode;
        return -1;
    }
}
