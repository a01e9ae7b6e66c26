package com.belrivio.pp;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Look of the on-screen display: colours, margins, style flags and icons of the chosen theme.
 * Static only. {@link #init()} reads the theme preferences and must run before any OSD object
 * (Carousel, BaseItem and their subclasses) is built, since their field initialisers read these
 * statics. Until then the default theme at its default transparency is in force.
 *
 * Themes (values of pref_key_theme): "classic" (default), "modern", "split" and "graphite".
 * Graphite has the modern layout in grey, tints theme images and is the only theme whose info bar
 * position (pref_key_info_bar_position: "bottom" or "top") can be changed. Transparency
 * (pref_key_transparency) is a level "1" (nearly opaque) to "5" (most transparent).
 *
 * Colours are ARGB ints; 0 means "do not draw" wherever a caller tests for it.
 */
public class ThemeManager {

	private static final String THEME_CLASSIC = "classic";
	private static final String THEME_MODERN = "modern";
	private static final String THEME_SPLIT = "split";
	private static final String THEME_GRAPHITE = "graphite";
	private static final String DEFAULT_THEME = THEME_CLASSIC;

	private static final String INFO_BAR_BOTTOM = "bottom";
	private static final String INFO_BAR_TOP = "top";

	/** Window alpha of each transparency level, level 1 first. */
	private static final int[] LEVEL_ALPHA = {0xF0, 0xD8, 0xC0, 0xA0, 0x80};

	/** Folder of the theme files inside the app assets. */
	private static final String ASSET_DIR = "theme/";
	private static final String SCHEME = "theme://";

	/** Base margin as a fraction of the screen height, at UI size 1.0. */
	private static final float BASE_MARGIN = 0.004f;
	/** OsdView row and title heights (fractions of the screen height) at UI size 1.0. */
	private static final float BASE_ROW_HEIGHT = 0.065f, BASE_TITLE_HEIGHT = 0.075f;

	private static String theme = DEFAULT_THEME;
	private static boolean infoBarTop = false;
	private static float margin = BASE_MARGIN;
	/** Colour theme images are tinted with, 0 = keep their own colours. */
	private static int imageTint = 0;

	private static final HashMap<String, Bitmap> fileCache = new HashMap<>();
	private static Bitmap snowflake = null;

	// Windows
	public static int windowBg, windowAccentBg, windowTitle, windowTitleBg, windowItem, windowItemBg,
		windowItemBorder, windowItemDisabled, windowItemWarning, selectionBg, rolloverBg, listRollover;
	// Buttons
	public static int buttonBg, buttonPressed, buttonRollover, buttonSelected;
	// Check boxes (0 = no box fill / draw checkbox.png instead of a filled mark)
	public static int checkboxBg, checkboxFg;
	// EPG grid and programme labels
	public static int epgNow1, epgNow1Shifted, epgNow2, epgNow2Shifted, epgNow3Shadow, epgProgramme,
		epgProgrammeBg, epgProgrammeSelectedBg, epgProgrammeShiftedSelectedBg, epgTime;
	// Info bar
	public static int infoBarBg, infoBarChannel, infoBarEpgNext, infoBarEpgNextWord, infoBarEpgNow,
		infoBarFilename, infoBarNowDate;
	// Progress bars inside list items (0 = skip that part)
	public static int listItemProgressBarBg, listItemProgressBarFg, listItemProgressBarStroke,
		listItemProgressBarSelectedBg, listItemProgressBarSelectedFg, listItemProgressBarSelectedStroke;
	// Logo tiles
	public static int logoBg, logoBorder;
	// Scroll bar
	public static int scrollBarFg, scrollBarStroke;
	/** Text colour of the clock segments. */
	public static int segmentSpacing;
	// Time-shift spinner
	public static int spinnerPosBg, spinnerPosCenter, spinnerPosFg, spinnerPosSelectedBg;
	// Splash progress bar; the float sizes are fractions of the splash bounds, <= 0 = default
	public static int splashProgressBarBg, splashProgressBarBgFinished, splashProgressBarFg,
		splashProgressBarFgFinished, splashProgressBarStroke;
	public static float splashProgressBarHeight, splashProgressBarTopPos, splashProgressBarWidth;
	// Text
	public static int textHighlight, textShadow;
	// Playback timeline
	public static int timelineLineBg, timelineLineBuffered, timelineLineBufferedOver, timelineLineFg,
		timelineLineShiftedFg, timelineLineStroke, timelineText;
	// Volume indicator
	public static int volumeBarBg, volumeBarFg, volumeBarBoostFg, volumeBarStroke, volumeWindowBg,
		volumeWindowBorder;
	// Style flags
	public static boolean fillWindowUnderTitle, roundedTimeline, roundedVolumeBar;

	static {
		// Runs before any caller can reach init, so the public colours are never left at 0 by
		// accident; 0 means "do not draw".
		apply(DEFAULT_THEME, getDefaultTransparency(DEFAULT_THEME));
	}

	private ThemeManager() {
	}

	/**
	 * Reads pref_key_theme, pref_key_transparency, pref_key_font_size and
	 * pref_key_info_bar_position from MainActivity.preferences and sets every colour, margin and
	 * flag. Also sets OsdView.sizeIndex from the font size level ("0".."4", default "2"), and
	 * OsdView.rowHeight and titleHeight to that level's size. Call it once MainActivity.preferences
	 * is set and before any OSD object is created; OSD objects built before a later call keep the
	 * sizes they were built with.
	 */
	public static synchronized void init() {
		SharedPreferences p = MainActivity.preferences;
		// A missing preferences object, a null value or an unknown theme name all end up as
		// classic.
		String t = normalise(p != null ? p.getString("pref_key_theme", DEFAULT_THEME) : DEFAULT_THEME);
		// Transparency and the info bar position are full version settings: without it, the theme's own.
		int level = parseInt(p != null && MainActivity.fullVersionUnlocked ? p.getString("pref_key_transparency", null) : null, getDefaultTransparency(t));
		// With no stored value, or one that is not a number, the current sizeIndex is kept.
		int fontLevel = parseInt(p != null ? p.getString("pref_key_font_size", null) : null, OsdView.sizeIndex);
		// Clamps the level into sizeTable, so an out-of-range font size cannot break the size
		// lookups below. This must come before the margin and height lines that index sizeTable.
		OsdView.sizeIndex = Math.max(0, Math.min(OsdView.sizeTable.length - 1, fontLevel));
		String pos = getInfoBarPosition(t);
		// Only the graphite theme lets the viewer move the info bar; the others keep their own place.
		if (isGraphiteTheme(t) && p != null && MainActivity.fullVersionUnlocked)
			pos = p.getString("pref_key_info_bar_position", pos);
		// Any value other than exactly "top" puts the info bar at the bottom.
		infoBarTop = INFO_BAR_TOP.equals(pos);
		apply(t, level);
		margin = BASE_MARGIN * OsdView.sizeTable[OsdView.sizeIndex];
		OsdView.rowHeight = BASE_ROW_HEIGHT * OsdView.sizeTable[OsdView.sizeIndex];
		OsdView.titleHeight = BASE_TITLE_HEIGHT * OsdView.sizeTable[OsdView.sizeIndex];
		// Both caches are guarded by the class lock and are emptied on every init. The next
		// loadThemeBitmap or getSnowflakeBitmap call builds them again.
		fileCache.clear();
		snowflake = null;
	}

	private static String normalise(String t) {
		if (THEME_CLASSIC.equals(t) || THEME_MODERN.equals(t) || THEME_SPLIT.equals(t) || THEME_GRAPHITE.equals(t))
			return t;
		return DEFAULT_THEME;
	}

	private static int parseInt(String s, int def) {
		if (s == null) return def;
		try {
			// Trimmed so that values with spaces such as " 3" still parse. Anything that is not a
			// number falls back to def.
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static int argb(int alpha, int rgb) {
		// Drops any alpha already in rgb and puts the given alpha in the top byte. For example,
		// argb(0xC0, 0x0D1B2A) is 0xC00D1B2A.
		return (alpha << 24) | (rgb & 0xFFFFFF);
	}

	/** Mixes rgb with white by the given share (0..1) of white. */
	private static int lighter(int rgb, float share) {
		// Takes only the low 24 bits and returns a colour with no alpha byte, so callers wrap the
		// result in argb. For example, 0x0096D6 at 0.4 gives 0x66C0E6, since each channel moves
		// 40% of the way to 255.
		int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
		r += Math.round((255 - r) * share);
		g += Math.round((255 - g) * share);
		b += Math.round((255 - b) * share);
		return (r << 16) | (g << 8) | b;
	}

	private static void apply(String t, int level) {
		theme = normalise(t);
		// Clamps the level to 1..5 before indexing, so a stored 0 acts as 1 and a 9 as 5. Level 3
		// gives alpha 0xC0, and every value of a stays within 0..0xFF, as argb needs.
		int a = LEVEL_ALPHA[Math.max(1, Math.min(LEVEL_ALPHA.length, level)) - 1];
		boolean classic = THEME_CLASSIC.equals(theme);
		int bg, accent, titleBg, button;
		// The theme is already normalised, so only "modern" reaches default.
		switch (theme) {
			case THEME_CLASSIC:
				bg = 0x0D1B2A; accent = 0x2E7DD7; titleBg = 0x1B3A5C; button = 0x28405C;
				break;
			case THEME_SPLIT:
				bg = 0x1A1D24; accent = 0xE0653A; titleBg = 0x262B35; button = 0x323844;
				break;
			case THEME_GRAPHITE:
				bg = 0x262626; accent = 0x6C8EBF; titleBg = 0x363636; button = 0x404040;
				break;
			default:
				bg = 0x121418; accent = 0x0096D6; titleBg = 0x1E2229; button = 0x2C313A;
				break;
		}
		int accentLight = lighter(accent, 0.4f);
		int text = 0xFFE6E6E6;

		windowBg = argb(a, bg);
		windowAccentBg = argb(a, lighter(bg, 0.08f));
		windowTitle = 0xFFFFFFFF;
		windowTitleBg = argb(a, titleBg);
		windowItem = text;
		windowItemBg = 0x26FFFFFF;
		// In the other themes 0 means the item border is not drawn; the stroke colours below
		// follow the same rule.
		windowItemBorder = classic ? 0x40FFFFFF : 0;
		windowItemDisabled = 0xFF7A7A7A;
		windowItemWarning = 0xFFFFB300;
		selectionBg = argb(0xFF, accent);
		rolloverBg = argb(0x80, accent);
		listRollover = argb(0x60, accent);

		buttonBg = argb(0x99, button);
		buttonPressed = argb(0xFF, accent);
		buttonRollover = argb(0xA0, accent);
		buttonSelected = argb(0xFF, accentLight);

		// Classic leaves both at 0, so the checkbox image is drawn instead of a filled box.
		checkboxBg = classic ? 0 : 0x40FFFFFF;
		checkboxFg = classic ? 0 : 0xFFFFFFFF;

		epgNow1 = 0xFFE53935;
		epgNow1Shifted = 0xFFFFA000;
		epgNow2 = 0x66E53935;
		epgNow2Shifted = 0x66FFA000;
		epgNow3Shadow = 0x40000000;
		epgProgramme = text;
		epgProgrammeBg = argb(0x40, lighter(bg, 0.25f));
		epgProgrammeSelectedBg = argb(0xFF, accent);
		epgProgrammeShiftedSelectedBg = 0xFFC77700;
		epgTime = argb(0xFF, accentLight);

		infoBarBg = argb(a, bg);
		infoBarChannel = 0xFFFFFFFF;
		infoBarEpgNow = text;
		infoBarEpgNextWord = argb(0xFF, accentLight);
		infoBarEpgNext = 0xFFA8A8A8;
		infoBarFilename = 0xFFCCCCCC;
		infoBarNowDate = 0xFFFFFFFF;

		listItemProgressBarBg = 0x40FFFFFF;
		listItemProgressBarFg = argb(0xFF, accent);
		listItemProgressBarStroke = classic ? 0x80FFFFFF : 0;
		listItemProgressBarSelectedBg = 0x40000000;
		listItemProgressBarSelectedFg = 0xFFFFFFFF;
		listItemProgressBarSelectedStroke = classic ? 0x80FFFFFF : 0;

		logoBg = 0xFF37474F;
		logoBorder = 0x60FFFFFF;

		scrollBarFg = argb(0xC0, accent);
		scrollBarStroke = 0x60FFFFFF;

		segmentSpacing = text;

		spinnerPosBg = 0x40FFFFFF;
		spinnerPosCenter = 0xFFFFFFFF;
		spinnerPosFg = argb(0xFF, accent);
		spinnerPosSelectedBg = argb(0x80, accent);

		splashProgressBarBg = 0x40FFFFFF;
		splashProgressBarBgFinished = 0x4066BB6A;
		splashProgressBarFg = argb(0xFF, accent);
		splashProgressBarFgFinished = 0xFF66BB6A;
		splashProgressBarStroke = 0x80FFFFFF;
		if (classic) {
			// Values of 0 or less ask for the default splash bar size.
			splashProgressBarHeight = 0;
			splashProgressBarTopPos = 0;
			splashProgressBarWidth = 0;
		} else {
			splashProgressBarHeight = 0.015f;
			splashProgressBarTopPos = 0.8f;
			splashProgressBarWidth = 0.4f;
		}

		textHighlight = argb(0xFF, accentLight);
		textShadow = 0xC0000000;

		timelineLineBg = 0x40FFFFFF;
		timelineLineBuffered = 0x60FFFFFF;
		timelineLineBufferedOver = 0x90FFFFFF;
		timelineLineFg = argb(0xFF, accent);
		timelineLineShiftedFg = 0xFFFFA000;
		timelineLineStroke = classic ? 0x60FFFFFF : 0;
		timelineText = text;

		volumeBarBg = 0x40FFFFFF;
		volumeBarFg = argb(0xFF, accent);
		volumeBarBoostFg = 0xFFE53935;
		volumeBarStroke = 0x60FFFFFF;
		volumeWindowBg = argb(a, bg);
		volumeWindowBorder = 0x40FFFFFF;

		fillWindowUnderTitle = classic;
		roundedTimeline = !classic;
		roundedVolumeBar = !classic;

		imageTint = THEME_GRAPHITE.equals(theme) ? 0xFFD0D0D0 : 0;
	}

	// ---- Theme queries (settings) ----

	/** Default transparency level (1-based index into the pref_key_transparency entries). */
	public static int getDefaultTransparency(String themeValue) {
		// Classic and graphite start at level 3 (alpha 0xC0); modern and split start at level 2
		// (0xD8).
		switch (normalise(themeValue)) {
			case THEME_CLASSIC:
			case THEME_GRAPHITE:
				return 3;
			default:
				return 2;
		}
	}

	/** Default pref_key_info_bar_position value of a theme: "bottom" or "top". */
	public static String getInfoBarPosition(String themeValue) {
		return INFO_BAR_BOTTOM;
	}

	public static boolean isGraphiteTheme(String themeValue) {
		return THEME_GRAPHITE.equals(normalise(themeValue));
	}

	// ---- Style of the current theme ----

	public static boolean isSplitStyle() {
		return THEME_SPLIT.equals(theme);
	}

	/** Modern layout: the modern theme and its grey variant, graphite. */
	public static boolean isModernStyle() {
		return THEME_MODERN.equals(theme) || THEME_GRAPHITE.equals(theme);
	}

	public static boolean isModernOrSplitStyle() {
		return isModernStyle() || isSplitStyle();
	}

	/** The info bar sits at the top of the screen. */
	public static boolean isInfoBarTopPos() {
		return infoBarTop;
	}

	// ---- Margins (fractions of the screen height) ----

	/** {top, left, bottom, right}, each factor times the theme's base margin. A new array. */
	public static float[] scaleMargins(float top, float left, float bottom, float right) {
		// Reads margin at call time, so arrays made before init use the old size. At size 1.0, a
		// factor of 2 gives 0.008 of the screen height.
		return new float[]{top * margin, left * margin, bottom * margin, right * margin};
	}

	/** Default item and window padding {top, left, bottom, right}. A new array. */
	public static float[] getDefaultMargins() {
		return scaleMargins(1, 1, 1, 1);
	}

	/** Vertical margin unit. */
	public static float getVerticalMargin() {
		return 2 * margin;
	}

	// ---- Theme files ----

	/** "theme://" + fileName, the image source key of a theme file. */
	public static String toThemeUri(String fileName) {
		return SCHEME + fileName;
	}

	/** Opens a theme file given as "theme://NAME" (or a bare NAME) from the app assets. */
	public static InputStream openThemeStream(String themeUri) throws IOException {
		if (themeUri == null) throw new IOException("No theme file");
		String name = themeUri.startsWith(SCHEME) ? themeUri.substring(SCHEME.length()) : themeUri;
		return MainActivity.appContext.getAssets().open(ASSET_DIR + name);
	}

	/** A theme file decoded as it is, or null if it cannot be read. Cached. */
	public static synchronized Bitmap loadThemeBitmap(String fileName) {
		// Hits return the same shared instance each time. A failed decode is not stored, so a
		// missing file is opened again on every call.
		Bitmap b = fileCache.get(fileName);
		if (b != null) return b;
		try (InputStream in = openThemeStream(toThemeUri(fileName))) {
			b = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			b = null;
		}
		if (b != null) fileCache.put(fileName, b);
		return b;
	}

	/** A theme image in the theme's image colour (graphite), or the same bitmap if none. */
	public static Bitmap tintBitmap(Bitmap bitmap) {
		// Returns the argument itself when there is no tint. Otherwise SRC_IN keeps the image's
		// alpha and paints every pixel in imageTint, turning the image into a flat silhouette. The
		// result is a new bitmap each call and is not cached.
		if (bitmap == null || imageTint == 0) return bitmap;
		Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
		p.setColorFilter(new PorterDuffColorFilter(imageTint, PorterDuff.Mode.SRC_IN));
		new Canvas(out).drawBitmap(bitmap, 0, 0, p);
		return out;
	}

	/** The theme icon with the given id, theme file icon_ID.png, or null for an id the theme has no icon for. Cached. */
	public static Bitmap getIcon(int id) {
		// For example, id 7 loads theme/icon_7.png.
		return loadThemeBitmap("icon_" + id + ".png");
	}

	/** A square bitmap of sizePx showing the number on a disc in the selection colour. */
	public static Bitmap getNumberIcon(int number, int sizePx) {
		// A size of zero or below still yields a 1x1 bitmap.
		int size = Math.max(1, sizePx);
		Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(selectionBg);
		c.drawCircle(size / 2f, size / 2f, size / 2f, p);
		String s = Integer.toString(number);
		p.setColor(0xFFFFFFFF);
		p.setTextAlign(Paint.Align.CENTER);
		// Numbers of three or more characters, such as 100 or -10, use a smaller font. At 48 px
		// the text is 19.2 px instead of 26.4 px.
		p.setTextSize(size * (s.length() > 2 ? 0.4f : 0.55f));
		Paint.FontMetrics fm = p.getFontMetrics();
		// ascent is negative and descent positive, so subtracting half their sum lowers the
		// baseline until the glyphs are centred vertically.
		c.drawText(s, size / 2f, size / 2f - (fm.ascent + fm.descent) / 2f, p);
		return b;
	}

	/** The holiday snowflake, a white six-armed star. */
	public static synchronized Bitmap getSnowflakeBitmap() {
		if (snowflake == null) {
			int size = 32;
			Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setColor(0xFFFFFFFF);
			p.setStrokeWidth(3);
			p.setStrokeCap(Paint.Cap.ROUND);
			// Three strokes through the centre at 0, 60 and 120 degrees give six arms. Each stroke
			// ends 3 px from the edge, leaving room for the round caps.
			for (int i = 0; i < 3; i++) {
				c.save();
				c.rotate(60 * i, size / 2f, size / 2f);
				c.drawLine(size / 2f, 3, size / 2f, size - 3, p);
				c.restore();
			}
			snowflake = b;
		}
		return snowflake;
	}
}
