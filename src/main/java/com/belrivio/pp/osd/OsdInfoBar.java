/*
 * Draws the playback information bar over the video: a themed background, a progress timeline, a
 * thumbnail or logo, status and feature icons, and title or now/next programme lines, while
 * subclasses supply the row and icon layout through the abstract draw hooks. Content comes from
 * one of two sources that exclude each other: setNowPlaying for a file or stream URL and setEvent
 * for a Track with programme segments, and setting one clears the other. Visibility runs on a
 * timer: setMode or setTimeout store timeoutMs and lastShownTime, and each draw() checks
 * isVisible, derives a fade alpha and paints the layers in a fixed order. Layout comes from static
 * canvas fractions shared by all instances, and a separate drawEpgWindow call refreshes the event
 * and shows a detail bubble that toggle slides in and out.
 */
package com.belrivio.pp.osd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;

import com.alexplay.appax.R;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlayerView;
import com.belrivio.pp.PointerState;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.cache.Programme;
import com.belrivio.pp.carousel.BaseItem;
import com.belrivio.pp.carousel.BitmapItem;
import com.belrivio.pp.carousel.Carousel;
import com.belrivio.pp.carousel.DrawUtil;
import com.belrivio.pp.carousel.FloatExpr;
import com.belrivio.pp.carousel.ProgressBase;
import com.belrivio.pp.carousel.SnowEffect;
import com.belrivio.pp.carousel.TextRenderer;
import com.belrivio.pp.f.bar.LabelBar;
import com.belrivio.pp.f.bar.PercentBar;
import com.belrivio.pp.f.bar.ValueBar;
import com.belrivio.pp.f.clock.TimedTextView;
import com.belrivio.pp.catchup.CatchupUrlBuilder;
import com.belrivio.pp.custom.Track;
import com.belrivio.pp.player.PlaybackController;
import com.belrivio.pp.util.IoUtils;

import java.io.File;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Base for the info bar styles: it owns the state, timing and progress logic, and its subclasses
 * lay out the text rows and icon blocks.
 */
public abstract class OsdInfoBar {

    private static final String TAG = "l";

    /**
     * Canvas height divided by width, set on each draw(); multiplying a height fraction such as
     * rowHeight by it gives the same length as a width fraction, so a 0.1 square row on 1920x1080
     * is 0.05625 wide.
     */
    protected float aspectRatio = 1;

    private String playingText = null;
    private String pausedText = null;
    private String stoppedText = null;
    private String nextText = null;

    protected Bitmap playingIcon = null;
    protected Bitmap defaultIcon = null;
    protected Bitmap wideIcon = null;
    protected Bitmap mediumIcon = null;
    protected Bitmap smallIcon = null;
    protected Bitmap tinyIcon = null;
    protected Bitmap audioIcon = null;
    protected Bitmap subtitleIcon = null;
    /**
     * Text shown in the status row; for URL playback drawStatus replaces it from the player state
     * on each frame, for an event it is the Track key.
     */
    private String currentStatus = null;
    /**
     * Text the current statusElement was built from, so the renderer is rebuilt only when the
     * status text changes.
     */
    private String lastStatus = null;

    /**
     * Height of the bar as a fraction of the canvas height; draw() adds it to the top edge to get
     * the bottom edge.
     */
    public static float barTop;

    /**
     * Timeout read from preferences in milliseconds, or -1 when it must be read again; static, so
     * every bar shares it until resetTimeout clears it.
     */
    private static int cachedTimeout = -1;

    /**
     * -1 means hidden, 0 means shown with no time limit, and a positive value means shown for that
     * many milliseconds after lastShownTime.
     */
    protected int timeoutMs = -1;
    /**
     * Time the current timeout started; isVisible and the fade-out both measure from it.
     */
    private long lastShownTime = 0;
    /**
     * Start of the 250 ms fade-in, or 0 when the bar should be drawn at full alpha at once.
     */
    private long hideStartTime = 0;

    /**
     * Segment the start and end time texts were last formatted for; refreshEvent compares against
     * it to report a new segment.
     */
    private Programme currentDetails = null;
    private String lastTitle = null;
    private String lastChannel = null;

    private TextRenderer statusElement = null;
    protected PlayPauseIndicator modeListener = null;

    protected static FloatExpr infoLeft;

    /** The bar's place on screen, for the progress line that PlayerView's ProgressBar draws on it. */
    public static void updateBarGeometry(Canvas canvas) {
        PlayerView.barLeftFraction = logoX.evaluate(canvas);
        // As in draw(), barHeightFraction is the top edge and barTop the height, which is why they
        // go to these two PlayerView fields.
        PlayerView.barTopFraction = barHeightFraction;
        PlayerView.barWidthFraction = barWidthFraction.evaluate(canvas);
        PlayerView.barHeightFraction = barTop;
    }

    /**
     * Picks the bar height for the theme: 0.21 for the modern style, 3.5 rows for the split style,
     * else 0.25.
     */
    public static void updateBarTop() {
        barTop = ThemeManager.isModernStyle() ? 0.21f
                : ThemeManager.isSplitStyle() ? PlayerView.rowHeight * 7.0f / 2.0f
                : 0.25f;
    }
    protected static float infoTop;
    protected static float infoHeight;
    protected static float infoRight;
    protected static float barWidth;
    protected static float barHeight;
    protected static FloatExpr infoMarginBottom;
    protected static float iconMargin;
    protected static float iconSize;
    protected static float statusTop;
    protected static float statusMargin;
    protected static float statusBottom;
    protected static float statusHeight;
    protected static float statusWidth;
    protected static FloatExpr epgIndicator;
    protected static float progressLeft;
    protected static float progressTop;
    protected static FloatExpr rightEdge;
    protected static float menuScale;
    protected static float rightSlide;
    protected static float slideOffset;
    protected static float windowWidth;
    protected static int maxLines;

    /**
     * Top edge of the bar as a fraction of the canvas height.
     */
    protected static float barHeightFraction;
    protected static FloatExpr barWidthFraction;
    protected static FloatExpr logoX;


    private BitmapItem recordBlock = null;
    private BitmapItem resolutionBlock = null;
    private BitmapItem subtitleBlock = null;
    private BitmapItem captionBlock = null;


    protected static FloatExpr channelX;

    protected TextRenderer titleElement = null;
    protected TextRenderer progressElement = null;
    protected TextRenderer descriptionElement = null;
    protected ProgressBase timeLabel = null;
    protected TextRenderer channelElement = null;
    private TextRenderer epgElement = null;

    protected static FloatExpr rowX;
    protected static float rowY;
    protected static float rowHeight;
    protected RectItem imageLayer = null;


    protected static FloatExpr statusX;
    protected static float statusLeft;
    protected static float statusSpacing;
    protected static float statusRight;
    protected static FloatExpr timeElement;
    protected static float iconLeft;
    protected static float iconRight;
    protected static FloatExpr recordX;
    protected static FloatExpr recordY;
    protected static float audioX;
    protected static float audioY;
    protected static FloatExpr bannerX;
    protected static FloatExpr subtitleX;
    protected static float titleTop;
    protected static float titleBottom;
    protected static FloatExpr epgX;
    protected static float timeLabelOffset;


    protected static FloatExpr descX;

    protected SimpleDateFormat longTimeFormat = null;

    protected float animationFraction = 0;

    /**
     * Last mode code given to setMode, returned by getMode.
     */
    protected int infoModeValue = 0;

    /**
     * Fade factor from 0 to 1 computed by updateAnimation and passed to every element drawn in the
     * frame.
     */
    protected float alpha = 1;
    private Paint paint = new Paint();

    /**
     * Optional effect drawn over the background; it is only created by initEpgWindow.
     */
    private SnowEffect progressIndicator = null;
    private Path clipPath = null;
    private RectF bounds = new RectF();

    private Track currentEvent = null;
    private String currentUrl = null;
    /**
     * Result of the last refreshEvent made by drawEpgWindow: 0 no segment, 1 same segment, 2 new
     * segment; drawEpg draws nothing while it is 0.
     */
    private int infoMode = 0;

    private SimpleDateFormat shortTimeFormat = null;
    /**
     * Running width taken by the icon blocks in the current frame; each icon is placed after the
     * ones drawn before it, and drawEpg passes the total to layoutText.
     */
    private float rowOffset = 0;
    private float progressValue = 0;
    /**
     * Seek position chosen with offsetSeek as a fraction from 0 to 1, or -1 when no seek is
     * pending; a new source resets it.
     */
    private float seekFraction = -1;
    private String startTimeText = null;
    private String endTimeText = null;

    private PlaybackController player = null;

    /**
     * When true, isVisible(true) reports the bar as hidden; it can only be true while the full
     * version is not unlocked.
     */
    private boolean allowed = true;

    /**
     * Time a URL started without an image; drawImage grabs a video frame once 3 s later, and 0
     * means no grab is pending.
     */
    private long nowPlayingTime = 0;

    /**
     * -1 means no detail bubble, 0 means the bubble slides in, 250 means it slides out; toggle
     * switches it and hide resets it.
     */
    private int epgAnimState = -1;
    private long epgAnimTime = 0;
    private Carousel epgWindow = null;

    /**
     * Loads the localized status words, builds the clock formats for the 24-hour setting and sets
     * the timeout cache to be reread.
     */
    public OsdInfoBar(PlaybackController c) {
        player = c;

        playingText = MainActivity.appContext.getString(
                R.string.osd_infobar_playing);
        stoppedText = MainActivity.appContext.getString(
                R.string.osd_infobar_stopped);
        pausedText = MainActivity.appContext.getString(
                R.string.osd_infobar_paused);
        nextText = MainActivity.appContext.getString(
                R.string.osd_infobar_next);

        if (PlayerView.use24HourClock) {
            shortTimeFormat = new SimpleDateFormat("HH:mm", Locale.US);
            longTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
        } else {
            // The 12-hour formats use US patterns with lowercase am/pm markers taken from these
            // symbols.
            DateFormatSymbols symbols =
                    new DateFormatSymbols(Locale.getDefault());
            symbols.setAmPmStrings(new String[] { "am", "pm" });

            shortTimeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
            shortTimeFormat.setDateFormatSymbols(symbols);

            longTimeFormat = new SimpleDateFormat("hh:mm:ss a", Locale.US);
            longTimeFormat.setDateFormatSymbols(symbols);
        }

        // Holds the thumbnail or channel logo; drawImage sizes it and the text rows read its width
        // as their left offset.
        imageLayer = new RectItem(0, 0, 0, 0);

        // Clears the static cached timeout so the next getTimeoutMs rereads the preference.
        resetTimeout();

        allowed = !MainActivity.fullVersionUnlocked;
    }

    /**
     * Draws the thumbnail square at the start of the first row, first replacing the image with a
     * scaled video frame once 3 s after a URL started without an image.
     */
    private void drawImage(Canvas canvas) {
        if (nowPlayingTime != 0 && currentUrl != null
                && System.currentTimeMillis() > nowPlayingTime + 3000) {
            // The image layer's current width in pixels bounds the longer side of the frame.
            int targetWidth = Math.round(imageLayer.computeOffset(
                    canvas.getHeight())[0]);
            int targetHeight;

            try {
                Bitmap frame = player.getCurrentFrame();

                if (frame != null) {
                    int w = frame.getWidth();
                    int h = frame.getHeight();

                    // The aspect ratio is kept: a 1920x1080 frame with width 200 gives height
                    // 1080*200/1920 = 112; a 720x1280 frame gets height 200 and width 720*200/1280
                    // = 112.
                    if (w > h) {
                        targetHeight = (h * targetWidth) / w;
                    } else {
                        targetHeight = targetWidth;
                        targetWidth = (w * targetHeight) / h;
                    }

                    imageLayer.setImage(Bitmap.createScaledBitmap(
                            frame, targetWidth, targetHeight, true));
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }

            nowPlayingTime = 0;//so the try above only gets done once
        }

        // In right-to-left layouts the square is mirrored: its left edge is 1 minus rowX minus its
        // own width, rowHeight times aspectRatio.
        if (PlayerView.rightToLeft) {
            imageLayer.setFractions(1 - rowX.evaluate(canvas)
                    - rowHeight * aspectRatio, rowY, rowHeight, rowHeight);
        } else {
            imageLayer.setFractions(rowX.evaluate(canvas),
                    rowY, rowHeight, rowHeight);
        }

        imageLayer.setScale(alpha);
        imageLayer.drawPlain(canvas);
    }

    /**
     * Draws the file name row for URL playback; nothing is drawn for events.
     */
    private void drawTitle(Canvas canvas) {
        if (currentUrl == null) {
            return;
        }

        // The scrolling renderer is rebuilt only when the name differs from the one it was built
        // for.
        if (titleElement == null
                || lastChannel == null || !lastChannel.equals(currentUrl)) {
            titleElement = new TextRenderer(currentUrl,
                    ThemeManager.infoBarFilename);
            titleElement.setScroll(true, 4000, 3000);

            if (PlayerView.rightToLeft) {
                titleElement.setGravity(2);
            }

            lastChannel = currentUrl;
        }

        float offset = 0;

        // The text starts after the image, so its width in pixels is passed to the subclass line.
        if (imageLayer != null) {
            offset = imageLayer.computeOffset(canvas)[0];
        }

        drawBottomLine(canvas, offset);
        titleElement.setAlpha(alpha);
        titleElement.draw(canvas);
    }

    /**
     * Draws the now and next programme rows for an event; it relies on infoMode from a prior
     * drawEpgWindow call in the same frame sequence.
     */
    private void drawEpg(Canvas canvas) {
        if (infoMode == 0) {
            return;
        }

        // A URL source or no event means there are no programme rows.
        if (currentUrl != null || currentEvent == null) {
            return;
        }

        if (currentEvent.currentSegment == null) {
            return;
        }

        if (currentEvent.currentSegment.title == null) {
            return;
        }

        // All three renderers are rebuilt together when the current title changes, so the next
        // title and the Next word follow the same segment change.
        if (progressElement == null
                || !currentEvent.currentSegment.title.equals(lastTitle)) {
            lastTitle = currentEvent.currentSegment.title;

            progressElement = new TextRenderer(
                    currentEvent.currentSegment.title, ThemeManager.infoBarEpgNow);
            progressElement.setScroll(true, 4000, 3000);

            if (PlayerView.rightToLeft) {
                progressElement.setGravity(2);
            }

            epgElement = new TextRenderer(nextText + ": ",
                    ThemeManager.infoBarEpgNextWord);

            if (PlayerView.rightToLeft) {
                epgElement.setGravity(2);
            }

            // Without a next segment descriptionElement is null and only the Next word is drawn.
            if (currentEvent.nextSegment != null) {
                descriptionElement = new TextRenderer(
                        currentEvent.nextSegment.title,
                        ThemeManager.infoBarEpgNext);
                descriptionElement.setScroll(true, 4000, 3000);

                if (PlayerView.rightToLeft) {
                    descriptionElement.setGravity(2);
                }
            } else {
                descriptionElement = null;
            }
        }

        float offset = 0;

        if (imageLayer != null) {
            offset = imageLayer.computeOffset(canvas)[0];
        }

        drawTopLine(canvas, offset);
        progressElement.setAlpha(alpha);
        progressElement.draw(canvas);


        float progressOffset;

        // The Next word goes on the info row; in right-to-left layouts it is mirrored and also
        // moved left by one row square for the image.
        if (PlayerView.rightToLeft) {
            epgElement.setFractions((1 - (infoLeft.evaluate(canvas)
                    + infoRight)) - rowHeight * aspectRatio,
                    infoTop, infoRight, infoHeight);
        } else {
            epgElement.setFractions(infoLeft.evaluate(canvas),
                    infoTop, infoRight, infoHeight);
            epgElement.setOffsets(offset, 0, 0, 0);
        }

        epgElement.setAlpha(alpha);
        // The width the Next word took is passed to layoutText so the next title starts after it.
        progressOffset = epgElement.draw(canvas);

        if (descriptionElement != null) {
            layoutText(canvas, offset, rowOffset, progressOffset);
            descriptionElement.setAlpha(alpha);
            descriptionElement.draw(canvas);
        }
    }

    /**
     * Draws the status word row beside the image, keeping a renderer that is rebuilt only when the
     * text changes.
     */
    private void drawStatus(Canvas canvas) {
        if (currentStatus == null) {
            return;
        }

        // For URL playback the status follows the player: backend inactive gives the stopped text,
        // isReady gives the paused text, anything else gives the playing text.
        if (currentUrl != null) {
            if (!player.isBackendActive()) {
                if (!stoppedText.equals(currentStatus)) {
                    currentStatus = stoppedText;
                }
            } else if (player.isReady()) {
                if (!pausedText.equals(currentStatus)) {
                    currentStatus = pausedText;
                }
            } else {
                if (!playingText.equals(currentStatus)) {
                    currentStatus = playingText;
                }
            }
        }

        if (!currentStatus.equals(lastStatus)) {
            lastStatus = currentStatus;
            statusElement = new TextRenderer(currentStatus,
                    ThemeManager.infoBarChannel, true);

            if (PlayerView.rightToLeft) {
                statusElement.setGravity(2);
            }
        }

        float offset = 0;

        if (imageLayer != null) {
            offset = imageLayer.computeOffset(canvas)[0];
        }

        // The row runs from statusX to statusRight; left-to-right layouts shift it right by the
        // image width and shrink it by the same amount.
        if (PlayerView.rightToLeft) {
            statusElement.setFractions(1 - statusRight, statusLeft,
                    statusRight - statusX.evaluate(canvas)
                            - rowHeight * aspectRatio, statusSpacing);
        } else {
            statusElement.setFractions(statusX.evaluate(
                    canvas), statusLeft, statusRight
                    - statusX.evaluate(canvas), statusSpacing);
            statusElement.setOffsets(offset, 0, -offset, 0);
        }

        statusElement.setAlpha(alpha);
        statusElement.draw(canvas);
    }

    /**
     * Shows playingIcon as an icon block while the player reports a stall, returning the width
     * taken so later icons move along.
     */
    private float drawRecordingIcon(Canvas canvas) {
        if (!player.isStalled()) {
            return 0;
        }

        recordBlock = drawIconElement(canvas, recordBlock, playingIcon, false);

        return drawTextElement(canvas, recordBlock, rowOffset);
    }

    /**
     * Shows an icon matched to the video height, or nothing while the height is 0; for example
     * 1080 lines falls in the 900 band and gets mediumIcon.
     */
    private float drawResolutionIcon(Canvas canvas) {
        Bitmap icon = null;
        int height = player.getVideoHeight();

        if (height == 0) {
            return 0;
        }

        // The video height picks the icon: 1200 and above wide, 900 and above medium, 650 and
        // above small, else tiny. A missing size falls back to defaultIcon, except tiny.
        if (height >= 1200) {
            icon = wideIcon != null ? wideIcon : defaultIcon;
        } else if (height >= 900) {
            icon = mediumIcon != null ? mediumIcon : defaultIcon;
        } else if (height >= 650) {
            icon = smallIcon != null ? smallIcon : defaultIcon;
        } else {
            icon = tinyIcon;
        }

        resolutionBlock = drawIconElement(canvas, resolutionBlock, icon, true);

        return drawTextElement(canvas, resolutionBlock, rowOffset);
    }

    /**
     * Shows audioIcon only when the player lists two or more audio tracks; zero or one track, or a
     * null list, takes no width.
     */
    private float drawAudioTracksIcon(Canvas canvas) {
        ArrayList<String> tracks = player.getAudioTracks();

        if (tracks == null) {
            return 0;
        }

        if (tracks.size() < 2) {
            return 0;
        }

        subtitleBlock = drawIconElement(canvas, subtitleBlock, audioIcon, false);
        return drawTextElement(canvas, subtitleBlock, rowOffset);
    }

    /**
     * Shows subtitleIcon when the player returns at least one chapter name; a null or empty list
     * takes no width.
     */
    private float drawSubtitleIcon(Canvas canvas) {
        ArrayList<String> tracks = player.getChapterNames();

        if (tracks == null) {
            return 0;
        }

        if (tracks.size() < 1) {
            return 0;
        }

        captionBlock = drawIconElement(canvas, captionBlock,
                subtitleIcon, false);
        return drawTextElement(canvas, captionBlock, rowOffset);
    }

    /**
     * Returns the full timeout in milliseconds, computing it once and caching it; only 2, 4 and 6
     * seconds are accepted from the preference and every other value, a parse failure, or a locked
     * version gives 8000.
     */
    public static int getTimeoutMs() {
        if (cachedTimeout <= 0) {
            if (!MainActivity.fullVersionUnlocked) {
                cachedTimeout = 8000;
            } else {
                int timeout = 8;

                try {
                    timeout = Integer.parseInt(MainActivity.preferences
                            .getString("pref_key_info_bar_timeout",
                                    MainActivity.instance.getString(
                                            R.string.array_info_bar_timeout_value_8)));
                } catch (NumberFormatException e) {
                    //keep default value
                }

                // For example a stored "4" gives 4000 ms, while "10" or "3" gives 8000.
                if (timeout == 2 || timeout == 4 || timeout == 6) {
                    cachedTimeout = timeout * 1000;
                } else {
                    cachedTimeout = 8000;
                }
            }
        }

        return cachedTimeout;
    }

    /**
     * Half the full timeout clamped to 2000..4000 ms; since the full timeout is 2000, 4000, 6000
     * or 8000, this gives 2000, 2000, 3000 or 4000.
     */
    public static int getHalfTimeoutMs() {
        int half = getTimeoutMs() / 2;

        if (half > 4000) {
            half = 4000;
        } else if (half < 2000) {
            half = 2000;
        }

        return half;
    }

    /*
     *  fades the bar in over 250ms after it is shown and out over the
     *  last 250ms before its timeout
     */
    private void updateAnimation() {
        alpha = 1;

        long now = System.currentTimeMillis();

        // Fade in: 125 ms after hideStartTime alpha is 0.5, and at 250 ms it is 1.
        if (hideStartTime != 0) {
            alpha = (now - hideStartTime) / 250.0f;

            if (alpha < 0) {
                alpha = 0;
            } else if (alpha > 1) {
                alpha = 1;
            }
        } else {
            alpha = 1;
        }

        // The fade-out is only checked when the bar is fully faded in, and never for timeout 0,
        // which stays up.
        if (alpha == 1) {
            if (timeoutMs > 0 && lastShownTime != 0
                    && now - lastShownTime > timeoutMs - 250) {
                // For a 4000 ms timeout at 3900 ms elapsed this gives -(3900 - 4000)/250 = 0.4,
                // reaching 0 at the timeout itself.
                alpha = -(now - lastShownTime - timeoutMs) / 250.0f;

                if (alpha < 0) {
                    alpha = 0;
                } else if (alpha > 1) {
                    alpha = 1;
                }
            }
        }
    }

    /**
     * Moves the event to the current segment and reformats the start and end clock texts when the
     * segment changed; returns 0 with the texts cleared when there is no segment, 2 for a new
     * segment and 1 when it is unchanged.
     */
    private int refreshEvent() {
        if (currentEvent != null) {
            if (currentEvent.startOffset != 0 && player.isBackendActive()) {
                //a time-shifted event follows the playback position
                currentEvent.refreshAt(currentEvent.startOffset
                        + player.getPosition());
            } else {
                currentEvent.refresh();
            }
        }

        // Clearing currentDetails here makes the next found segment count as new.
        if (currentEvent == null || currentEvent.currentSegment == null) {
            startTimeText = null;
            endTimeText = null;
            currentDetails = null;
            return 0;
        }

        if (!currentEvent.currentSegment.equals(currentDetails)) {
            // A window edge of 0 gives an empty text rather than a formatted time.
            startTimeText = currentEvent.windowStart == 0 ? ""
                    : shortTimeFormat.format(currentEvent.windowStart);
            endTimeText = currentEvent.windowEnd == 0 ? ""
                    : shortTimeFormat.format(currentEvent.windowEnd);
            currentDetails = currentEvent.currentSegment;

            return 2;
        }

        return 1;
    }

    /**
     * Sets the time label to played and total time as hh:mm:ss, treating negative values as 0.
     */
    private void updateTimeLabels() {
        long total = player.getDuration();
        long played = player.getPosition();

        if (total < 0) {
            total = 0;
        }

        // For example 3725000 ms is 3725 s: 1 hour, 125 s left, 2 minutes and 5 seconds, so
        // "01:02:05".
        total /= 1000;//msec --> sec
        long totalHours = total / 3600;
        total -= totalHours * 3600;
        long totalMinutes = total / 60;
        long totalSeconds = total % 60;

        String totalTime = String.format(Locale.US, "%02d:%02d:%02d",
                totalHours, totalMinutes, totalSeconds);

        if (timeLabel != null) {
            timeLabel.setSubtitle(totalTime);
        }

        if (played < 0) {
            played = 0;
        }

        played /= 1000;
        long playedHours = played / 3600;
        played -= playedHours * 3600;
        long playedMinutes = played / 60;
        long playedSeconds = played % 60;

        String playedTime = String.format(Locale.US, "%02d:%02d:%02d",
                playedHours, playedMinutes, playedSeconds);

        if (timeLabel != null) {
            timeLabel.setTitle(playedTime);
        }
    }

    public void setProgress(float ratio) {
        progressValue = ratio;
    }

    /**
     * Starts a new visibility period of ms milliseconds, with -1 hiding the bar and 0 keeping it
     * up; a bar that was hidden starts its 250 ms fade-in now.
     */
    public void setTimeout(int ms) {
        long now = System.currentTimeMillis();

        // isVisible reads the old lastShownTime; setting lastShownTime first would make a hidden
        // bar with a positive timeout look visible and skip the fade-in.
        if (!isVisible(false)) {
            //not visible yet
            hideStartTime = now;//allow 250ms for slide-on animation to finish
        } else if (ms == -1) {
            hideStartTime = 0;//full alpha immediately if bar displaying
        }

        lastShownTime = now;//do this after isVisible(), not before
        timeoutMs = ms;
    }

    public void resetProgress() {
        seekFraction = -1;
    }

    public float getProgress() {
        return seekFraction;
    }

    /**
     * Maps a mode code to a timeout: 1 and 4 stay up, 2 uses the half timeout, 3 uses 2000 ms for
     * an event without sourceInfo or else the full timeout, and 0 uses the half timeout unless
     * flag bit 1 is set; any other code hides the bar.
     */
    public void setMode(int code, int flags) {
        infoModeValue = code;

        int timeout = -1;

        switch (code) {
            case 1:
            case 4:
                timeout = 0;
                break;

            case 0:
                timeout = (flags & 1) == 0
                        ? OsdInfoBar.getHalfTimeoutMs() : -1;
                break;

            case 2:
                timeout = OsdInfoBar.getHalfTimeoutMs();
                break;

            case 3:
                if (currentEvent != null
                        && currentEvent.sourceInfo == null) {
                    timeout = 2000;
                    break;
                }

                timeout = OsdInfoBar.getTimeoutMs();
                break;
        }

        // Flag bit 2 keeps the current timeout and only informs the listener.
        if ((flags & 2) == 0) {
            setTimeout(timeout);
        }

        // The listener gets -1 when the bar is hidden and 0 otherwise.
        if (modeListener != null) {
            modeListener.loadAt(code, timeout == -1 ? -1 : 0);
        }
    }

    /**
     * Paints one frame: background, progress timeline and image inside the optional rounded clip,
     * then the subclass extras, icon row, status, footer, programme rows and file name, in that
     * order so later layers draw over earlier ones.
     */
    public void draw(Canvas canvas) {
        // A hidden bar also drops the detail bubble so it does not reappear with stale content.
        if (!isVisible(true)) {
            if (epgWindow != null) {
                hide();
            }

            return;
        }

        aspectRatio = canvas.getHeight() / (float) canvas.getWidth();
        paint.setAntiAlias(true);
        updateAnimation();

        paint.setStyle(Paint.Style.FILL);
        DrawUtil.setColorWithAlpha(ThemeManager.infoBarBg, alpha, paint);

        // The bar rectangle in pixels comes from the static fractions, for example left 0.05 on a
        // 1920 wide canvas is 96 px.
        float left = canvas.getWidth() * logoX.evaluate(canvas);
        float top = canvas.getHeight() * barHeightFraction;

        float right = left + (canvas.getWidth()
                * barWidthFraction.evaluate(canvas));
        float bottom = top + canvas.getHeight() * OsdInfoBar
                .barTop;

        bounds.set(left, top, right, bottom);

        if (ThemeManager.isSplitStyle()) {
            // Create round bar
            canvas.save();
            if (clipPath == null) {
                clipPath = new Path();
            } else {
                clipPath.reset();
            }
            // Corner radius is a sixth of a row: with rowHeight 0.1 on a 1080 high canvas,
            // 0.1*1080/6 = 18 px.
            float round = PlayerView.rowHeight * canvas.getHeight() / 6;
            clipPath.addRoundRect(bounds, round, round, Path.Direction.CW);
            canvas.clipPath(clipPath);
        }

        // Draw background
        canvas.drawRect(bounds, paint);

        if (progressIndicator != null) {
            progressIndicator.draw(canvas, alpha);
        }

        // A pointer inside the bar sets the lock-out in PointerState.
        if (bounds.contains(PointerState.getX(), PointerState.getY())) {
            PointerState.setLockedOut(true);
        }

        //full width, doesn't use infoLeft
        if (PlayerView.rightToLeft) {
            // The timeline runs from the end of the subtitle position plus one row square to epgX;
            // right-to-left layouts start it at descX instead.
            drawProgressBar(canvas, descX.evaluate(canvas),
                    titleTop, epgX.evaluate(canvas) - subtitleX.evaluate(canvas)
                            - rowHeight * aspectRatio, titleBottom, false,
                    alpha);
        } else {
            float progress_left = subtitleX.evaluate(canvas)
                    + rowHeight * aspectRatio;

            drawProgressBar(canvas, progress_left, titleTop,
                    epgX.evaluate(canvas) - progress_left, titleBottom,
                    false, alpha);
        }

        drawImage(canvas);

        // Only the background, effect, timeline and image are clipped to the rounded shape; the
        // restore must match the save above.
        if (ThemeManager.isSplitStyle()) {
            canvas.restore();
        }

        drawExtra(canvas);

        // Each icon call reads the sum of the widths before it, because the left operand of += is
        // read before the call runs.
        rowOffset = 0;
        rowOffset += drawRecordingIcon(canvas);
        rowOffset += drawResolutionIcon(canvas);
        rowOffset += drawAudioTracksIcon(canvas);
        rowOffset += drawSubtitleIcon(canvas);
        drawStatus(canvas);

        drawFooter(canvas);
        drawEpg(canvas);
        drawTitle(canvas);
    }

    /**
     * Configures and draws the timeline for the current source and turns a touch on it into a
     * seek; it draws nothing without a source or while URL playback has no active backend.
     */
    public void drawProgressBar(Canvas canvas, float left, float top,
                                float width, float height, boolean phone,
                                float alpha) {
        if ((currentUrl == null && currentEvent == null)
                || (currentUrl != null && !player.isBackendActive())) {
            return;
        }

        // The label style is chosen from the theme the first time and kept afterwards.
        if (timeLabel == null) {
            if (ThemeManager.isModernStyle()) {
                timeLabel = new ValueBar();
            } else if (ThemeManager.isSplitStyle()) {
                timeLabel = new LabelBar();
            } else {
                timeLabel = new PercentBar();
            }
        }

        timeLabel.setBounds(left, top, width, height);
        timeLabel.setValue(timeLabelOffset);

        // Playback time is used when the stream has a duration, unless this is an EPG event (no
        // current URL) whose start text is known. refreshEvent() is only called when phone is
        // false, or as part of that check.
        boolean hasDuration = !(currentUrl == null
                && (!phone || refreshEvent() != 0) && startTimeText != null
                || !player.hasDuration());
        // hasDuration is true only when the player reports a duration and this is not an event
        // whose start text is known; its refreshEvent() call runs only when currentUrl is null and
        // phone is true, since a true !phone short-circuits it, so draw(), which passes false,
        // uses startTimeText from earlier refreshes.
        float playbackSpeed = player.getPlaybackSpeed();

        // A speed of 0 or more replaces the stored progress value; negative speeds keep it.
        if (playbackSpeed >= 0) {
            progressValue = playbackSpeed;
        }

        timeLabel.setTarget(progressValue,
                currentEvent != null && startTimeText != null);

        if (hasDuration) {
            // A pending seek shows on a 0..1000 scale, so 0.25 draws as 250.
            if (seekFraction >= 0) {
                timeLabel.setTimes(0, 1000, Math.round(seekFraction
                        * 1000));
            } else {
                updateTimeLabels();
                timeLabel.setTimes(0, player.getDuration(),
                        player.getPosition());
            }
        } else {
            if (currentEvent != null) {
                timeLabel.setTitle(startTimeText);
                timeLabel.setSubtitle(endTimeText);

                // Event times: the window start, the window end or, when that is 0, -1 for a speed
                // of -2 and otherwise 0; the position is startOffset plus playback position for a
                // shifted event with an active backend, else -1.
                timeLabel.setTimes(currentEvent.windowStart,
                        currentEvent.windowEnd == 0
                                ? playbackSpeed == -2
                                ? -1 : 0 : currentEvent.windowEnd,
                        currentEvent.startOffset != 0
                                && player.isBackendActive()
                                ? currentEvent.startOffset
                                + player.getPosition() : -1);
            } else {
                timeLabel.setTitle(null);
                timeLabel.setSubtitle((String) null);
                timeLabel.setTimes(0, playbackSpeed == -2 ? -1 : 0, -1);
            }
        }

        // Shifted events use the theme colour for shifted timelines; 0 is passed otherwise.
        timeLabel.setColor(currentEvent != null
                && currentEvent.startOffset != 0
                ? ThemeManager.timelineLineShiftedFg : 0);
        timeLabel.setAlpha(alpha);

        // measure returns a positive percentage when the timeline was touched, and 0 or less
        // otherwise.
        float offset = timeLabel.measure(canvas);

        if (offset > 0) {
            if (hasDuration) {
                player.seekToPercent(offset, true);
            } else if (currentEvent != null && currentEvent.startOffset != 0
                    && currentEvent.windowStart != 0
                    && currentEvent.windowEnd > currentEvent.windowStart
                    && player.isBackendActive()
                    && player.getChapterCount() == 1
                    && currentEvent.isSameAs(player.getCurrentItem())
                    && player.isRunning()) {
                // Catchup is only applied for a shifted event that matches the single playing item
                // with a known, positive-length window.
                long start = currentEvent.windowStart;
                // The touched percentage maps into the window: a 3600000 ms window touched at 25
                // gives 900000 ms after the start.
                long fractionAsMillis = Math.round((currentEvent.windowEnd
                        - currentEvent.windowStart)
                        * offset / 100);
                long end = currentEvent.endOffset;

                // If the catchup cannot be applied, it is cleared and the event is queued without
                // it.
                if (!CatchupUrlBuilder.applyCatchup(currentEvent, 0,
                        start + fractionAsMillis, end)) {
                    CatchupUrlBuilder.clearCatchup(currentEvent);
                }

                player.queueItem(currentEvent);
            }
        }
    }

    /**
     * Refreshes the current event and draws the category and description bubble while toggle has
     * it open, sliding it with the toggle animation and the bar fade.
     */
    public void drawEpgWindow(Canvas canvas, boolean enable) {
        // Reset on each call, so drawEpg only draws when this call found a segment.
        infoMode = 0;

        if (!enable || currentUrl != null) {
            return;
        }

        if (currentEvent == null) {
            return;
        }

        infoMode = refreshEvent();

        if (infoMode == 0) {
            return; //no event details
        }

        boolean hide_desc = false;
        float hor_adj = 0;
        float scale = 1;

        // The bubble needs an open or closing state and a category or description to show.
        if (epgAnimState >= 0 && (currentEvent.currentSegment.category != null
                        || currentEvent.currentSegment.description != null)) {
            // A new segment (result 2) discards the old bubble so its text is rebuilt.
            if (infoMode == 2 && epgWindow != null) {
                epgWindow.releaseItems();
                epgWindow = null;
            }

            //build bubble
            if (epgWindow == null) {
                epgWindow = new Carousel(null, 0, 0, 0, 0, ThemeManager.windowBg, 0, 0);
                epgWindow.setItemSize(windowWidth);

                // In the split style only the corners on the open side of the bubble are rounded,
                // mirrored for right-to-left.
                if (ThemeManager.isSplitStyle()) {
                    if (PlayerView.rightToLeft) {
                        epgWindow.setCornerMask(new boolean[]{false, true, true, false});
                    } else {
                        epgWindow.setCornerMask(new boolean[]{true, false, false, true});
                    }
                }

                TimedTextView textView = new TimedTextView();

                textView.activeColor = 0;
                textView.textColor = ThemeManager.windowItem;
                textView.displayMillis = 20000;
                textView.fadeMillis = 5000;
                // Line spacing divides the width left after both paddings and a 0.02 margin by
                // maxLines.
                textView.spacing =  (windowWidth - (textView.getPadding()[0]
                        + textView.getPadding()[2] + 0.02f)) / maxLines;

                String text = null;

                // The text is category then description on separate lines, each with its label in
                // braces; right-to-left text wraps the label in the Unicode right-to-left
                // embedding and pop directional formatting marks.
                if (PlayerView.rightToLeft) {
                    if (currentEvent.currentSegment.category != null) {
                        text = "\u202b" + "{"
                                + MainActivity.appContext.getString(
                                R.string.osd_epg_info_window_category)
                                + ": }\u202c" + currentEvent.currentSegment.category;
                    }

                    if (currentEvent.currentSegment.description != null) {
                        String prefix = text == null ? "" : text + "\n";
                        text = prefix + "\u202b" + "{"
                                + MainActivity.appContext.getString(
                                R.string.osd_epg_info_window_description)
                                + ": }\u202c" + currentEvent.currentSegment.description;
                    }
                } else {
                    if (currentEvent.currentSegment.category != null) {
                        text = "{"
                                + MainActivity.appContext.getString(
                                R.string.osd_epg_info_window_category)
                                + ":} " + currentEvent.currentSegment.category;
                    }

                    if (currentEvent.currentSegment.description != null) {
                        String prefix = text == null ? "" : text + "\n";
                        text = prefix + "{"
                                + MainActivity.appContext.getString(
                                R.string.osd_epg_info_window_description)
                                + ":} " + currentEvent.currentSegment.description;
                    }
                }

                textView.text = text;

                ArrayList<BaseItem> items = new ArrayList<>(1);
                items.add(textView);

                epgWindow.setItems(items);
                epgWindow.setDuration(0);
            }

            hor_adj = alpha;

            // While the bar is fully visible, the slide follows the time since toggle, 250 ms from
            // 0 to 1.
            if (alpha == 1) {
                scale = (System.currentTimeMillis() - epgAnimTime) / 250.0f;

                if (scale < 0) {
                    scale = 0;
                } else if (scale > 1) {
                    scale = 1;
                }

                if (epgAnimState == 0) {
                    if (PlayerView.rightToLeft) {
                        hor_adj = -rightSlide * (1 - scale);
                    } else {
                        // Sliding in, the left edge moves from 1 toward menuScale: with menuScale
                        // 0.7 and scale 0.5 it is 1 - 0.3*0.5 = 0.85.
                        hor_adj = 1 - ((1 - menuScale) * scale);
                    }
                } else {
                    // Sliding out runs the same path backwards and hides the bubble once complete.
                    if (scale >= 1) {
                        hide_desc = true;
                    } else {
                        if (PlayerView.rightToLeft) {
                            hor_adj = -rightSlide * scale;
                        } else {
                            hor_adj = 1 - scale;
                            hor_adj = 1 - ((1 - menuScale) * hor_adj);
                        }
                    }
                }
            } else {
                // While the bar fades, the bubble position follows alpha instead of the toggle
                // time.
                if (PlayerView.rightToLeft) {
                    hor_adj = -rightSlide * (1 - alpha);
                } else {
                    hor_adj = alpha;
                    hor_adj = 1 - ((1 - menuScale) * hor_adj);
                }
            }

            if (!hide_desc) {
                epgWindow.setBounds(hor_adj, slideOffset, rightSlide, windowWidth);
                epgWindow.draw(canvas);
            } else {
                hide();
            }
        }
    }

    /**
     * Makes a Track the source, clearing the URL and any pending seek, and sets the status text
     * and logo path from it.
     */
    public void setEvent(Track info) {
        currentEvent = info;
        progressValue = 0;
        seekFraction = -1;
        hide();

        if (info != null) {
            // This call and setNowPlaying only pass null to each other, and a null source stops
            // there, so they do not recurse.
            setNowPlaying(null, null);

            currentStatus = info.key;

            String dir = IoUtils.getLogosDir();

            // The logo path is the logos directory plus the Track label; without both only the
            // status text is set.
            if (info.label != null && dir != null && dir.length() > 0) {
                imageLayer.setTexts(dir + File.separator + info.label,
                        currentStatus);
            } else {
                imageLayer.setTexts(null, currentStatus);
            }

            nowPlayingTime = 0;
        }
    }

    /**
     * Makes a URL the source, clearing any event, and shows its last path part with the playing
     * status.
     */
    public void setNowPlaying(String gist, Bitmap image) {
        currentUrl = gist;
        progressValue = 0;
        seekFraction = -1;
        hide();

        if (currentUrl != null) {
            setEvent((Track) null);

            // The name after the last slash or backslash is kept: "/media/a.mp4" becomes "a.mp4",
            // while a trailing separator keeps the whole text.
            int index =
                    Math.max(currentUrl.lastIndexOf('/'),
                            currentUrl.lastIndexOf('\\'));

            if (index != -1 && index < currentUrl.length() - 1) {
                currentUrl = currentUrl.substring(index + 1);
            }

            currentStatus = playingText;
            // Without an image, drawImage grabs a video frame 3 s from now.
            nowPlayingTime = image == null ? System.currentTimeMillis() : 0;
            imageLayer.setText((String) null);

            if (image != null) {
                imageLayer.setImage(image);
            }
        }
    }

    /**
     * Replaces the current event with the first list entry that matches it, only for an unshifted
     * event that has sourceInfo.
     */
    public void setEvents(ArrayList<Track> infoList) {
        if (currentEvent == null || currentEvent.sourceInfo == null
                || currentEvent.startOffset != 0) {
            return;
        }

        if (infoList == null) {
            return;
        }

        for (int i = 0; i < infoList.size(); i++) {
            if (currentEvent.isSameAs(infoList.get(i))) {
                setEvent(infoList.get(i));
                break;
            }
        }
    }

    /**
     * The lock-out can only be on while the full version is not unlocked.
     */
    public void setAllowed(boolean yes) {
        allowed = !MainActivity.fullVersionUnlocked && yes;
    }

    public float getAlpha() {
        return alpha;
    }

    /**
     * Moves the pending seek by offset for URL playback, starting from the player position; the
     * result is clamped to 0..1.
     */
    public void offsetSeek(float offset) {
        if (currentUrl == null) {
            return;
        }

        // For example position 150000 of 600000 ms starts at 0.25, and an offset of 0.1 gives
        // 0.35.
        if (seekFraction < 0) {
            long total = player.getDuration();

            if (total <= 0) {
                return;
            }

            seekFraction = (float) player.getPosition() / total;
        }

        seekFraction += offset;

        if (seekFraction > 1) {
            seekFraction = 1;
        } else if (seekFraction < 0) {
            seekFraction = 0;
        }
    }

    /**
     * Subclass hook drawn after the clip is restored and before the icon row.
     */
    protected abstract void drawExtra(Canvas canvas);

    /**
     * Subclass hook that lays out the first programme row, given the image width in pixels.
     */
    protected abstract void drawTopLine(Canvas canvas, float offset);

    /**
     * Reports whether the bar is in a visibility period; with canLockOut, an active lock-out
     * always reports hidden.
     */
    public boolean isVisible(boolean canLockOut) {
        if (canLockOut && allowed) {
            return false;
        }

        long now = System.currentTimeMillis();

        // For a 4000 ms timeout the bar counts as visible until 4000 ms after lastShownTime.
        return timeoutMs == -1 ? false
                : (timeoutMs == 0 || now - lastShownTime < timeoutMs);
    }

    public int getTimeout() {
        return timeoutMs;
    }

    protected abstract void drawFooter(Canvas canvas);

    /**
     * A hidden bar gets timeout 0 and stays up; a visible one gets 250 ms, which the fade-out
     * turns into a 250 ms fade to 0.
     */
    public void show() {
        setTimeout(isVisible(false) ? 250 : 0);
    }

    /**
     * On a visible bar, flips the bubble between sliding in and sliding out and restarts its 250
     * ms animation; otherwise closes the bubble.
     */
    public void toggle() {
        if (isVisible(true)) {
            epgAnimState = epgAnimState != 0 ? 0 : 250;
            epgAnimTime = System.currentTimeMillis();
        } else {
            hide();
        }
    }

    /**
     * Releases only the detail bubble and its state; the bar's own timeout is unchanged.
     */
    public void hide() {
        if (epgWindow != null) {
            epgWindow.releaseItems();
            epgWindow = null;
        }

        epgAnimState = -1;
        epgAnimTime = 0;
    }

    /**
     * The next getTimeoutMs rereads the preference.
     */
    public static void resetTimeout() {
        cachedTimeout = -1;
    }

    /**
     * Subclass hook that draws an icon block and returns the block to keep for the next frame;
     * draw_frame is true only for the resolution icon.
     */
    protected abstract BitmapItem drawIconElement(Canvas canvas,
                                                  BitmapItem lastBlock,
                                                  Bitmap image,
                                                  boolean draw_frame);
    /**
     * Subclass hook that places an icon block after offset and returns the width it took, which
     * the callers add to rowOffset.
     */
    protected abstract float drawTextElement(Canvas canvas,
                                             BitmapItem lastBlock,
                                             float offset);
    /**
     * Subclass hook that lays out the file name row, given the image width in pixels.
     */
    protected abstract void drawBottomLine(Canvas canvas, float offset);
    /**
     * Subclass hook that places the next title, given the image width, the icon row width and the
     * width of the Next word.
     */
    protected abstract void layoutText(Canvas canvas,
                                         float offset, float height,
                                         float width);

    public int getMode() {
        return infoModeValue;
    }

    /**
     * Creates the effect drawn over the bar background once, from the current bar geometry; later
     * calls keep the first one.
     */
    public void initEpgWindow() {
        if (progressIndicator == null) {
            progressIndicator = new SnowEffect(
                    logoX, barHeightFraction, barWidthFraction, barTop);
        }
    }
}
