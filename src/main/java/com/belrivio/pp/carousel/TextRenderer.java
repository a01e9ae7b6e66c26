package com.belrivio.pp.carousel;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.belrivio.pp.PlayerView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.util.BitmapPool;
import com.belrivio.pp.util.ScaledBitmap;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Text renderer that draws single or multi-line text from cached bitmaps.
 * <p/>
 * If you supply a region to draw in, and the text does not fit within the region, it will be ellipsized
 * (unless scrolling is enabled.) If there is extra space, the text is placed according to the gravity.
 */
public class TextRenderer {
    //Position
    private float leftFraction = 0, widthFraction = 0, topFraction = 0, heightFraction = 0, leftOffset = 0, widthOffset = 0,
            topOffset = 0, heightOffset = 0;
    private int color = 0; //Text Color
    private String text = null; //Text
    private boolean bold = false, scrollEnabled = false; //Styling Flags
    private int startPause = -1, endPause = -1; //Scrolling Variables
    private float scrollOffset = 0;
    private long lastScrollTime = 0, startPauseStart = 0, endPauseStart = 0;
    private ScaledBitmap bitmap = null; //Rendered copy of text
    private int bitmapType = -1, gravity = 0; //Bitmap type, gravity mode
    private String displayedText = null; //The text having been truncated
    private boolean truncated = false; //Indicates if text is truncated
    private float drawLeft = 0, drawTop = 0, drawWidth = 0, drawHeight = 0; //Draw region
    private RectF bounds2 = new RectF();  //Helper Objects
    private RectF tempRect = null;
    private Rect srcRect = null;
    private Rect dstRect = null;
    private RectF dstRectF = null;
    private long lastDrawTime = 0; //Last time the text was re-rendered after a size change
    private boolean scrollToggled = false, sizeChanged = false, dirty = false; //Dirty flags indicating that a toggle or rerender might be in order
    private int lastCanvasWidth = 0, lastCanvasHeight = 0; //Size of last canvas
    private float alpha = 1; //Fade state
    private float lineSpacing = 0;
    private int maxLineLength = 0;
    private boolean shadow = false;
    private ArrayList<String> lines = null;
    private boolean[] lineHighlight = null;
    private ScaledBitmap[] lineBitmaps = null;
    private LayoutTask layoutTask = null;
    private boolean layoutReady = false;
    private boolean async = false;
    private int mode = 1; //Draw mode
    Paint.FontMetrics fontMetrics = null;
    float lineHeight = 0;
    private boolean newlineSplit = false;
    private int lineCount = 0;
    private Paint paint2 = new Paint();
    private Paint linePaint = new Paint();

    /**
     * Base constructor for easy instantiation
     */
    public TextRenderer() {
    }

    /**
     * Constructor for easy instantiation
     *
     * @param text  Text to set
     * @param color Color to set
     */
    public TextRenderer(String text, int color) {
        setTextWithColor(text, color);
    }

    /**
     * Constructor for easy instantiation
     *
     * @param text  Text to set
     * @param color Color to set
     * @param Bold  True for bold text
     */
    public TextRenderer(String text, int color, boolean Bold) {
        setTextStyled(text, color, Bold);
    }

    /**
     * Renders the text as a bitmap if necessary.
     *
     * @param textHeight   Height of the text to render
     * @param maxDrawWidth The maximum bitmap width of the canvas
     */
    private void renderTextBitmap(float textHeight, int maxDrawWidth) {
        //When only the size changed while scrolling, skip re-rendering
        if (!dirty && !scrollToggled && scrollEnabled && sizeChanged) {
            sizeChanged = false;
            return;
        }

        //Managed refreshing
        if (!dirty && !scrollToggled && !scrollEnabled && sizeChanged) {
            // Width-only changes without scrolling re-render at most once every 3000 ms, so a
            // resize animation does not rebuild the bitmap every frame.
            if (lastDrawTime != 0 && lastDrawTime + 3000 > System.currentTimeMillis())
                return;
            else
                lastDrawTime = System.currentTimeMillis();
        }

        //Check for area
        if (drawWidth <= 0 || drawHeight <= 0)
            return;

        //Set up paint
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setTypeface(Typeface.create(paint.getTypeface(), bold ? Typeface.BOLD : Typeface.NORMAL));
        paint.setTextSize(textHeight);
        int textWidth;
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float fontHeight = metrics.bottom - metrics.top;
        boolean fitFound = true;

        //Calculate the maximum text visible when in ellipsize mode
        int virtualWidth;
        // Without scrolling, the width is measured in unscaled font units: the region's aspect
        // ratio times the font height, capped at the canvas bitmap limit. Example: font height 40,
        // region 300x60 gives 200.
        if (scrollEnabled || (virtualWidth = Math.round(fontHeight * drawWidth / drawHeight)) >= maxDrawWidth)
            virtualWidth = maxDrawWidth;

        //Calculate the width of the text
        String sourceText = displayedText;
        truncated = false;
        if (displayedText != null) {
            textWidth = Math.round(paint.measureText(displayedText));
            // A lone "…" is kept even when wider than the region, as no shorter form exists.
            if (textWidth <= virtualWidth || "…".equals(displayedText)) {
                if (!text.equals(displayedText)) {
                    // The cached text still fits; it only stays valid as an ellipsized result if
                    // adding back the next source character would overflow, otherwise a longer
                    // prefix may now fit and the search is rerun.
                    if (displayedText.length() >= 1 && Math.round(paint.measureText(displayedText.substring(0, displayedText.length() - 1) + text.charAt(displayedText.length() - 1) + (text.length() > displayedText.length() ? "…" : ""))) >= virtualWidth) {
                        truncated = true;
                    } else fitFound = false;
                }
            } else fitFound = false;
        } else {
            fitFound = false;
            textWidth = 0;
        }
        //Ellipsize text if needed
        if (!fitFound) {
            sourceText = text;
            textWidth = Math.round(paint.measureText(sourceText));
            if (textWidth > virtualWidth) {
                truncated = true;

                //Set initial
                sourceText = "…";
                float fittedWidth = paint.measureText(sourceText);

                //Fit the text
                if (fittedWidth < virtualWidth) {
                    //Set up binary search parameters
                    int maximumAt = text.length() - 1;
                    int minimumAt = 0;
                    sourceText = text.substring(0, maximumAt) + "…";
                    float maximumWidth = paint.measureText(sourceText);
                    float minimumWidth = fittedWidth;

                    //Perform a binary search to fit the text properly
                    while (maximumWidth > minimumWidth) {
                        // Interpolation search on the prefix length: guesses the cut point by
                        // assuming width grows linearly between the known shorter and longer
                        // prefixes, each ending in "…".
                        int stringAt = Math.round(minimumAt + (maximumAt - minimumAt) * (virtualWidth - minimumWidth) / (maximumWidth - minimumWidth));
                        sourceText = text.substring(0, stringAt) + "…";
                        float newWidth = paint.measureText(sourceText);
                        // Once the guess lands on a known bound the search cannot narrow further;
                        // if that prefix overflows, drop one more character so the result never
                        // exceeds virtualWidth.
                        if (stringAt != minimumAt && stringAt != maximumAt) {
                            if (newWidth == virtualWidth) {
                                fittedWidth = newWidth;
                                break;
                            }
                            if (newWidth < virtualWidth) {
                                minimumAt = stringAt;
                                minimumWidth = newWidth;
                            } else {
                                maximumAt = stringAt;
                                maximumWidth = newWidth;
                            }
                            fittedWidth = newWidth;
                        } else {
                            if (newWidth > virtualWidth && stringAt > 0) {
                                stringAt--;
                                sourceText = text.substring(0, stringAt) + "…";
                                fittedWidth = paint.measureText(sourceText);
                            } else fittedWidth = newWidth;
                            break;
                        }
                    }
                }

                //Update text width
                textWidth = Math.round(fittedWidth);
            }
        }

        //Check change to displayed text
        if (dirty || !sourceText.equals(displayedText) || (bitmap != null && bitmap.getSampleSize() > 0 && scrollEnabled != bitmap.isCached())) {
            //Unload and clean up old bitmap
            displayedText = sourceText;
            // Releases the old bitmap back to the pool before a new one is obtained.
            onShow();

            //Add room for the shadow
            float shadowOffset = shadow ? fontHeight * 0.045f : 0;
            textWidth = shadow ? textWidth + Math.round(shadowOffset) : textWidth;
            int newTextHeight = Math.round(fontHeight);
            // Width is capped at maxDrawWidth; wider text is cut off at the bitmap edge.
            bitmap = BitmapPool.obtain(bitmapType, bitmapType > 0 && scrollEnabled, textWidth <= maxDrawWidth ? textWidth : maxDrawWidth, newTextHeight, textWidth <= maxDrawWidth ? textWidth : maxDrawWidth);                                                                      //Create the appropriate sized bitmap
            Canvas texture = new Canvas(bitmap.getBitmap());
            if (shadow) {
                int curColor = paint.getColor();
                paint.setColor(ThemeManager.textShadow);
                // Baseline sits at -top so ascenders start at row 0 of the bitmap.
                texture.drawText(sourceText, shadowOffset, -paint.getFontMetrics().top + shadowOffset, paint);
                paint.setColor(curColor);
            }
            texture.drawText(sourceText, 0, -paint.getFontMetrics().top, paint);
        }

        //Reset dirty flag
        getPadding();
        dirty = false;
        scrollToggled = false;
        sizeChanged = false;
    }

    /**
     * Layout the text given the floating point parameters
     */
    private boolean layoutText(String sourceText, boolean Bold, float lineSpacing, boolean newlineSplit, int canvasHeight, float drawWidth, float fontSize, LayoutTask task) {
        //Set up paint
        linePaint.setAntiAlias(true);
        linePaint.setTypeface(Typeface.create(linePaint.getTypeface(), Bold ? Typeface.BOLD : Typeface.NORMAL));
        linePaint.setTextSize(fontSize);
        fontMetrics = linePaint.getFontMetrics();
        lineHeight = fontMetrics.bottom - fontMetrics.top;
        // Ratio of the on-screen line pitch to the measured line height; line widths are
        // multiplied by it to compare against drawWidth in screen pixels.
        float textScale = lineSpacing * canvasHeight / lineHeight;

        //Split by newlines, if requested
        if (newlineSplit) {
            StringTokenizer tokens = new StringTokenizer(sourceText, "\n");
            lines = new ArrayList<String>();
            // Starts at 1 so the scroll speed divisor is never zero, even with no lines.
            maxLineLength = 1;
            while (tokens.hasMoreTokens()) {
                String line = tokens.nextToken();
                lines.add(line);
                if (line != null && line.length() > maxLineLength)
                    maxLineLength = line.length();
            }
            lineCount = lines.size();
            lineHighlight = new boolean[lineCount];
            for (int i = 0; i < lineHighlight.length; i++) lineHighlight[i] = false; //Manually reset
            lineBitmaps = new ScaledBitmap[lineCount];
        }
        //Split by words, breaking lines where the width runs out or a newline starts a word
        else {
            //Break text into words by spaces, putting a space before each \n so that it starts a new word
            String padded = sourceText.replaceAll("\\\\n", "\n").replaceAll("\n", " \n"); //Unescape all escaped newlines.
            String trimmed = padded.trim();
            StringTokenizer tokens = new StringTokenizer(trimmed, " ");
            lines = new ArrayList<String>();
            boolean newLineNeeded;
            String nextWord = null;
            String currentWordGroup = "";
            String lastWordGroupValue = null;
            float maxLineWidth = 0;

            //Loop through each token, breaking lines as needed
            while (tokens.hasMoreTokens() || nextWord != null) {
                //Shutdown upon cancellation
                if (task != null && task.isCancelled()) {
                    return false; //Did not complete
                }

                //Determine if a line feed is needed, and get the next word if required
                newLineNeeded = false;
                if (nextWord == null) {
                    nextWord = tokens.nextToken();
                    if (nextWord != null && nextWord.contains("\n")) {
                        newLineNeeded = true;
                    }
                    // The newline was only a marker for a forced break; it is trimmed before
                    // measuring.
                    if (nextWord != null) nextWord = nextWord.trim();
                }

                //Append the next word and determine if it is too long
                currentWordGroup += ((currentWordGroup.length() == 0) ? "" : " ") + nextWord;
                // Braces are highlight markers and take no width.
                float textWidth = linePaint.measureText(currentWordGroup.replaceAll("[{}]", ""));
                if (textWidth > maxLineWidth) {
                    maxLineWidth = textWidth;
                }

                //Accept line if it is good, otherwise add the previous line and try again with the last word
                if (drawWidth <= (textWidth * textScale) || newLineNeeded) {
                    currentWordGroup = "";
                    if (lastWordGroupValue != null) {
                        lines.add(lastWordGroupValue);
                        lastWordGroupValue = null;
                        // Skips clearing nextWord so the pending word starts the next line.
                        continue;
                    } else {
                        lines.add(nextWord);
                    }
                } else {
                    lastWordGroupValue = currentWordGroup;
                }
                nextWord = null;
            }
            if (currentWordGroup.length() > 0) {
                lines.add(currentWordGroup);
            }

            //Set up the starting highlight state of each line
            lineCount = lines.size();
            lineHighlight = new boolean[lineCount];
            boolean highlight = false;
            for (int i = 0; i < lineCount; i++) {
                //Handle beginning line state
                lineHighlight[i] = highlight;

                //Figure out the ending state for the next iteration
                String line = lines.get(i);
                if (line != null) {
                    for (int j = line.length() - 1; j >= 0; j--) {
                        if (line.charAt(j) == '}') {
                            //Line ends on a "no highlighting" char. Handle state swap next iteration
                            highlight = false;
                            break;
                        } else if (line.charAt(j) == '{') {
                            //Line ends on highlighting char. Handle state swap next iteration
                            highlight = true;
                            break;
                        }
                    }
                }
            }
            lineBitmaps = new ScaledBitmap[lineCount];
            maxLineLength = 0;
            for (int i = 0; i < lineCount; i++) {
                // Brace markers are excluded from the length used for scroll speed; one is added
                // so it is never zero.
                int thisLineLen = lines.get(i).replaceAll("[{}]", "").length();
                if (thisLineLen > maxLineLength)
                    maxLineLength = thisLineLen;
            }
            maxLineLength += 1;
        }
        return true;
    }

    /**
     * Render the pieces of the layout to the individual lines
     */
    private boolean renderLines(int color, boolean shadow, int gravity, boolean newlineSplit, float scrollOffset, LayoutTask task) {
        if (lines == null)
            return false;

        //Recreate the line slots if they were released
        if (lineBitmaps == null) lineBitmaps = new ScaledBitmap[lineCount];

        //Draw all lines individually
        for (int ix = 0; ix < lineCount; ++ix) {
            //Shutdown upon cancellation
            if (task != null && task.isCancelled()) {
                return false; //Did not complete
            }

            //Skip lines that are not visible
            if (((ix + 1) * lineHeight < this.scrollOffset) || ((ix * lineHeight > this.scrollOffset + scrollOffset))) {
                //Reclaim line bitmap
                if (lineBitmaps[ix] != null) {
                    BitmapPool.release(lineBitmaps[ix]);
                    lineBitmaps[ix] = null;
                }
            }

            //Render the line
            else if (lineBitmaps[ix] == null && lines.get(ix) != null && lines.get(ix).trim().length() > 0) {
                String line = lines.get(ix);
                // Newline-split text draws braces literally, so only word-wrapped text strips them
                // for measuring.
                float lineWidth = linePaint.measureText(newlineSplit ? line : line.replaceAll("[{}]", ""));
                if (lineWidth > 0 && lineHeight > 0) {
                    lineBitmaps[ix] = BitmapPool.obtain(bitmapType, false, Math.round(lineWidth), Math.round(lineHeight), Math.round(lineWidth));
                    // Starting color carries highlighting across line breaks.
                    linePaint.setColor(lineHighlight[ix] ? ThemeManager.textHighlight : color);
                    float xOffset = 0;
                    float yOffset = -fontMetrics.top;
                    float shadowOffset = lineHeight * 0.045f;
                    Canvas canvas = new Canvas(lineBitmaps[ix].getBitmap());

                    //Draw whole lines directly to canvas
                    if (newlineSplit) {
                        // For right-to-left, x advances before drawing so each piece is placed
                        // from the right edge leftward.
                        if (PlayerView.rightToLeft)
                            xOffset += linePaint.measureText(line);
                        if (shadow) {
                            int lastlinePaintColor = linePaint.getColor();
                            linePaint.setColor(ThemeManager.textShadow);
                            canvas.drawText(line, (PlayerView.rightToLeft ? lineWidth - xOffset : xOffset) + shadowOffset, yOffset + shadowOffset, linePaint);
                            linePaint.setColor(lastlinePaintColor);
                        }
                        canvas.drawText(line, (PlayerView.rightToLeft ? lineWidth - xOffset : xOffset), yOffset, linePaint);
                    }
                    //Robust rendering that respects inline highlighting
                    else {
                        StringBuilder word = new StringBuilder();
                        for (int i = 0; i < line.length(); i++) {
                            char ch = line.charAt(i);
                            // Text is flushed in pieces at every brace and at the last character
                            // so each piece is drawn in the color active before the brace.
                            if (ch == '{' || ch == '}' || i == line.length() - 1) {
                                if (ch != '{' && ch != '}' && i == line.length() - 1)
                                    word.append(ch);
                                if (word.length() > 0) {
                                    String text = word.toString();
                                    if (PlayerView.rightToLeft)
                                        xOffset += linePaint.measureText(text);
                                    if (shadow) {
                                        int lastlinePaintColor = linePaint.getColor();
                                        linePaint.setColor(ThemeManager.textShadow);
                                        canvas.drawText(text, (PlayerView.rightToLeft ? lineWidth - xOffset : xOffset) + shadowOffset, yOffset + shadowOffset, linePaint);
                                        linePaint.setColor(lastlinePaintColor);
                                    }
                                    canvas.drawText(text, (PlayerView.rightToLeft ? lineWidth - xOffset : xOffset), yOffset, linePaint);
                                    if (!PlayerView.rightToLeft)
                                        xOffset += linePaint.measureText(text);
                                    word.setLength(0);
                                }
                                // Color switches after the preceding piece is drawn, so it applies
                                // to the following text.
                                if (ch == '{')
                                    linePaint.setColor(ThemeManager.textHighlight);
                                else if (ch == '}')
                                    linePaint.setColor(color);
                            } else word.append(ch);
                        }
                    }
                }
            }
        }

        //Return success
        return true;
    }

    /**
     * Computes the scroll frame of the laid out lines: visible height in layout units, scale and fade
     */
    private float[] computeScrollFrame(float lineSpacing, int canvasHeight, float drawHeight, boolean scrollCorrection) {
        //Scale that maps the laid out lines onto the requested line spacing
        float fullHeight = lineSpacing * lineCount * canvasHeight;
        // Falls back to 1 to avoid dividing by zero before any layout exists.
        float layoutHeight = (lineHeight == 0 || lines == null || lines.size() == 0) ? 1 : (lineHeight * lines.size());
        float scaleFactorHeight = fullHeight / layoutHeight;
        // Visible height expressed in layout units. Example: drawHeight 100 with scale 2 shows 50
        // units.
        float yScale = drawHeight / scaleFactorHeight;
        float fade = 1;

        //Advance the scroll position, pausing at the start and the end
        if (!scrollCorrection)
            if (drawHeight >= fullHeight || !scrollEnabled) {
                scrollOffset = 0;
            } else {
                long newScrollTime = System.currentTimeMillis();
                if (scrollOffset == 0) {
                    lastScrollTime = 0;
                    if (startPauseStart == 0) startPauseStart = newScrollTime;
                    // Scrolling starts after startPause ms; 0.1 marks it as moving so the next
                    // frame takes the moving branch.
                    if (newScrollTime - startPauseStart > startPause) {
                        startPauseStart = 0;
                        scrollOffset = 0.1f;
                    }
                } else if (endPauseStart > 0 || scrollOffset + yScale >= layoutHeight) {
                    if (endPauseStart == 0) endPauseStart = newScrollTime;
                    if (newScrollTime - endPauseStart > endPause) {
                        endPauseStart = 0;
                        scrollOffset = 0;
                    }
                    // During the last 500 ms of the end pause, fade runs from 1 down to 0 before
                    // jumping back to the top. Skipped while an external fade is below 1.
                    if (alpha == 1 && newScrollTime - endPauseStart > endPause - 500) {
                        float fadeLevel = -(float) (newScrollTime - endPauseStart - endPause) / 500.0f;
                        if (fadeLevel < 0) fade = 0;
                        else if (!(fadeLevel > 1)) fade = fadeLevel;
                    }
                } else {
                    // The first moving frame has no previous time, so it advances by a token step.
                    if (lastScrollTime == 0) scrollOffset += 0.1;
                    else scrollOffset += (lineSpacing * canvasHeight / maxLineLength / 35f * (newScrollTime - lastScrollTime));
                    if (scrollOffset + yScale > layoutHeight) {
                        endPauseStart = newScrollTime;
                        // Clamps at the end and starts the end pause.
                        scrollOffset = layoutHeight - yScale;
                    }
                    lastScrollTime = newScrollTime;
                }
            }

        return new float[]{yScale, scaleFactorHeight, fade};
    }

    /**
     * Draws the text to the canvas
     *
     * @param canvas Canvas the text should be rendered to
     * @return The width of the text drawn
     */
    private float drawSingleLine(Canvas canvas, ClipShape clipShape) {
        if (text == null || text.length() == 0)
            return 0f;                                                     //Don't do anything if there is no text

        //Determine text size
        if (canvas.getHeight() != lastCanvasHeight) {
            lastCanvasHeight = canvas.getHeight();
            dirty = true;
        }
        drawLeft = canvas.getWidth() * leftFraction + leftOffset;                                                                           //Determine the region that we should be drawing to, and with respect to the fraction and offset
        drawTop = canvas.getHeight() * topFraction + topOffset;
        drawWidth = canvas.getWidth() * widthFraction + widthOffset;
        drawHeight = canvas.getHeight() * heightFraction + heightOffset;
        bounds2.set(drawLeft, drawTop, drawLeft + drawWidth, drawTop + drawHeight);
        if (dirty || scrollToggled || sizeChanged)
            renderTextBitmap(drawHeight, canvas.getMaximumBitmapWidth());                                                             //Re-render

        //Bail if cache is blank
        if (bitmap == null) return 0f;

        //Scroll the text (if it is bigger than the minimum)
        float textscale = drawHeight / (bitmap.getHeight());          //Determine the scale factor
        float lowestOffset = 0;
        float ret;
        float alpha = 1;

        //Calculate where to move the text
        if (drawWidth / textscale < bitmap.getWidth()) {
            if (scrollEnabled) {
                long newScrollTime = System.currentTimeMillis();
                if (scrollOffset == 0) {
                    lastScrollTime = 0;
                    if (startPauseStart == 0) startPauseStart = newScrollTime;
                    if (newScrollTime - startPauseStart > startPause) {
                        startPauseStart = 0;
                        scrollOffset = 0.1f;
                    }
                } else if (endPauseStart > 0 || scrollOffset + drawWidth / textscale >= bitmap.getWidth()) {
                    if (endPauseStart == 0) endPauseStart = newScrollTime;
                    if (newScrollTime - endPauseStart > endPause) {
                        endPauseStart = 0;
                        scrollOffset = 0;
                    }
                    if (this.alpha == 1 && newScrollTime - endPauseStart > endPause - 500) {
                        alpha = -(float) (newScrollTime - endPauseStart - endPause) / 500.0f;
                        if (alpha < 0) alpha = 0;
                        else if (alpha > 1) alpha = 1;
                    } else alpha = 1;
                } else {
                    if (lastScrollTime == 0) scrollOffset += 0.1f;
                    else scrollOffset += 0.003 * bitmap.getHeight() * (newScrollTime - lastScrollTime);
                    if (scrollOffset + drawWidth / textscale > bitmap.getWidth()) {
                        endPauseStart = newScrollTime;
                        scrollOffset = bitmap.getWidth() - drawWidth / textscale;
                    }
                    lastScrollTime = newScrollTime;
                }
            } else scrollOffset = 0;
        } else {
            scrollOffset = 0;
            // Gravity 2 aligns right and 1 centers, using a negative offset to shift the text
            // right; ellipsized text fills the width and only right-to-left shifts it.
            if (!truncated) {
                if (gravity == 2) {
                    scrollOffset = -(drawWidth / textscale - bitmap.getWidth());
                } else if (gravity == 1) {
                    scrollOffset = -(drawWidth / textscale - bitmap.getWidth()) / 2f;
                }
            } else {
                if (PlayerView.rightToLeft)
                    scrollOffset = -(drawWidth / textscale - bitmap.getWidth());
            }
        }

        // For right-to-left, positions measure from the bitmap's right end so scrolling moves the
        // other way.
        if (PlayerView.rightToLeft) {
            lowestOffset = bitmap.getWidth() - drawWidth / textscale;
        }
        //Draw the text to the screen (scaled if necessary)
        paint2.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);                                                    //Set up draw data
        canvas.save();
        if (clipShape != null) clipShape.clip(canvas);
        canvas.clipRect(bounds2);                                                                      //Create a clipping area based on the bounds of this object
        // An external fade below 1 overrides the scroll-end fade.
        paint2.setAlpha(Math.round((this.alpha < 1 ? this.alpha : alpha) * 255f));                                                            //Set alpha based on current animation or fade in/out
        canvas.translate(lowestOffset > 0 ? drawLeft - (lowestOffset - scrollOffset) * textscale : drawLeft - scrollOffset * textscale, drawTop);                                                      //Transform position in case of scroll + right-to-left
        canvas.scale(textscale, textscale);                                                            //Scale the text
        // Bitmaps with a sample size are drawn through explicit rectangles so they fill their
        // reported size.
        if (bitmap.getSampleSize() <= 0)
            canvas.drawBitmap(bitmap.getBitmap(), 0, 0, paint2);
        else {
            if (srcRect == null) srcRect = new Rect();
            srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            if (dstRect == null) dstRect = new Rect();
            dstRect.set(srcRect);
            canvas.drawBitmap(bitmap.getBitmap(), srcRect, dstRect, paint2);
        }
        canvas.restore();

        //Return the width of the text
        ret = bitmap.getWidth() * textscale;                                                           //Assign return value
        return ret;                                                                                    //Return the value
    }

    /**
     * Draws multiple lines to the canvas
     *
     * @param canvas Canvas the text should be rendered to
     * @return The width of the text drawn
     */
    private float drawMultiLine(Canvas canvas, ClipShape clipShape) {
        if (text == null || text.length() == 0)
            return 0;                                                     //Don't do anything if there is no text
        // Zero line spacing gives zero font size and a zero scale, so nothing is drawn.
        if (lineSpacing == 0)
            return 0;

        //Determine text size
        if (canvas.getHeight() != lastCanvasHeight || canvas.getWidth() != lastCanvasWidth) {
            lastCanvasHeight = canvas.getHeight();
            lastCanvasWidth = canvas.getWidth();
            dirty = true;
        }
        drawLeft = canvas.getWidth() * leftFraction + leftOffset;                                                                           //Determine the region that we should be drawing to, and with respect to the fraction and offset
        drawTop = canvas.getHeight() * topFraction + topOffset;
        drawWidth = canvas.getWidth() * widthFraction + widthOffset;
        drawHeight = canvas.getHeight() * heightFraction + heightOffset;
        float xOffset = 0f;

        //When it comes time to re-render the text, divide into lines
        if (dirty) {
            if (async) {
                // A second dirty pass while a layout runs cancels it; onCancelled clears
                // layoutTask so the next frame starts a new one with current values.
                if (layoutTask == null) {
                    //Set up a execution state
                    onShow();
                    layoutTask = new LayoutTask(text, color, bold, lineSpacing, shadow, gravity, newlineSplit, canvas.getHeight(), drawWidth, drawHeight, lineSpacing * canvas.getHeight());
                    layoutTask.execute(new Void[0]);
                } else {
                    layoutTask.cancel(true);
                    layoutReady = false;
                }
            }
            //Execute synchronously
            else {
                onShow();
                //Lay out the text; the lines are rendered on demand when drawn
                layoutText(text, bold, lineSpacing, newlineSplit, canvas.getHeight(), drawWidth, lineSpacing * canvas.getHeight(), null);
                getPadding();
                dirty = false;
                layoutReady = true;
            }
        }
        // Nothing is drawn until a layout has completed.
        if (!layoutReady)
            return 0;

        //Get current scale frame
        float[] scale = computeScrollFrame(lineSpacing, canvas.getHeight(), drawHeight, false);

        //Transform to marks before rendering the lines
        paint2.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); //Set up draw data
        canvas.save();                                                      //Copy current canvas operations
        bounds2.set(drawLeft, drawTop, drawLeft + drawWidth, drawTop + drawHeight);       //Create destination region in which to draw the text to
        if (clipShape != null)
            clipShape.clip(canvas);                   //Clip to region (as appropriate)
        canvas.clipRect(bounds2);                                               //Clip to region (as appropriate)
        // Lines render lazily each frame; only those in view keep bitmaps.
        renderLines(color, shadow, gravity, newlineSplit, scale[0], null);

        //Draw the lines as needed
        paint2.setAlpha(Math.round((alpha < 1 ? alpha : scale[2]) * 255f));  //Set the alpha based on fading or animation
        canvas.scale(scale[1], scale[1]);                                   //Scale canvas-based on text scale
        int width = 0;
        if (lineBitmaps != null) for (int i = 0; i < lineBitmaps.length; i++) {
            if (lineBitmaps[i] != null) {
                width = lineBitmaps[i].getWidth() > width ? lineBitmaps[i].getWidth() : width;
                // Gravity 1 centers each line; otherwise right-to-left aligns right. Other
                // gravities align left.
                if (gravity == 1) {
                    xOffset = -(drawWidth / scale[1] - lineBitmaps[i].getWidth()) / 2f;
                } else if (PlayerView.rightToLeft) {
                    xOffset = -(drawWidth / scale[1] - lineBitmaps[i].getWidth());
                }

                //Draw the line
                if (lineBitmaps[i].getSampleSize() <= 0)
                    canvas.drawBitmap(lineBitmaps[i].getBitmap(), (drawLeft / scale[1] - xOffset), (drawTop + i * lineSpacing * canvas.getHeight()) / scale[1] - this.scrollOffset, paint2);
                else {
                    if (srcRect == null) srcRect = new Rect();
                    srcRect.set(0, 0, lineBitmaps[i].getWidth(), lineBitmaps[i].getHeight());
                    if (dstRectF == null) dstRectF = new RectF();
                    dstRectF.left = drawLeft / scale[1] - xOffset;
                    dstRectF.top = (drawTop + i * lineSpacing * canvas.getHeight()) / scale[1] - this.scrollOffset;
                    dstRectF.right = dstRectF.left + srcRect.right;
                    dstRectF.bottom = dstRectF.top + srcRect.bottom;
                    canvas.drawBitmap(lineBitmaps[i].getBitmap(), srcRect, dstRectF, paint2);
                }
            }
        }
        canvas.restore();

        //Return width of the widest buffer
        return width * scale[1];
    }

    /**
     * Resets the scroll state
     */
    private void getPadding() {
        scrollOffset = 0;
        lastScrollTime = 0;
        startPauseStart = 0;
        endPauseStart = 0;
    }

    /**
     * Draws the text to the canvas
     *
     * @param canvas Canvas the text should be rendered to
     * @return The width of the text drawn
     */
    public float draw(Canvas canvas) {
        return draw(canvas, null);
    }

    /**
     * Measures the text at the given size as a fraction of the canvas width
     */
    public float measureTextRatio(Canvas canvas, float height) {
        if (TextUtils.isEmpty(text) || canvas.getWidth() <= 0)
            return 0;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setTypeface(Typeface.create(paint.getTypeface(), bold ? Typeface.BOLD : Typeface.NORMAL));
        paint.setTextSize(height);
        return paint.measureText(text) / canvas.getWidth();
    }

    /**
     * Draws text with a clipping mask applied
     *
     * @param canvas Canvas the text should be rendered to
     * @return The width of the text drawn
     */
    public float draw(Canvas canvas, ClipShape clipShape) {
        //Respect the mode
        switch (mode) {
            case 1:
                return drawSingleLine(canvas, clipShape);
            case 2:
                return drawMultiLine(canvas, clipShape);
            default:
                return 0f;
        }
    }

    /**
     * Releases the cached bitmaps and cancels any pending layout
     */
    public void onShow() {
        //Unload and reclaim
        if (bitmap != null) {
            BitmapPool.release(bitmap);
            bitmap = null;
            dirty = true; //We must recreate
        }

        //Cancel the async layout if needed
        if (layoutTask != null) {
            layoutTask.cancel(true);
            dirty = true; //We must recreate
        }

        //Reclaim rendered lines if needed
        else if (lineBitmaps != null) {
            for (ScaledBitmap scaledBitmap : lineBitmaps) {
                //Reclaim line bitmap
                if (scaledBitmap != null) {
                    BitmapPool.release(scaledBitmap);
                }
                dirty = true;
            }
            lineBitmaps = null;
        }
    }

    /**
     * Sets the fade alpha
     *
     * @param alpha Alpha from 0 to 1
     */
    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    /**
     * Sets the size of the text, in fractions of the screen
     *
     * @param leftFraction  X location of the text
     * @param topFraction   Y location of the text
     * @param widthFraction Width of the text
     * @param heightFraction   Height of the text
     */
    public void setFractions(float leftFraction, float topFraction, float widthFraction, float heightFraction) {
        //Determine re-render
        switch (mode) {
            // In single-line mode a height change needs a new bitmap, but a width change only a
            // managed refresh.
            case 1:
                if (this.heightFraction != heightFraction)
                    dirty = true;
                else if (this.widthFraction != widthFraction)
                    sizeChanged = true;
                break;
            case 2:
                if (this.heightFraction != heightFraction || this.widthFraction != widthFraction)
                    dirty = true;
                break;
        }

        //Set the values
        this.leftFraction = leftFraction;
        this.widthFraction = widthFraction;
        this.topFraction = topFraction;
        this.heightFraction = heightFraction;
    }

    /**
     * Sets the draw mode (1 single line, 2 multiple lines)
     */
    public void setTimedColor(int color) {
        if (mode != color) {
            mode = color;
            dirty = true;
        }
    }

    /**
     * Sets the text
     *
     * @param text Text to render
     */
    public void setText(String text) {
        setTextStyled(text, this.color, false);
    }

    /**
     * Sets both the text and the color
     *
     * @param text  Text to set
     * @param color Color to set
     */
    public void setTextWithColor(String text, int color) {
        setTextStyled(text, color, false);
    }

    /**
     * Sets the text, color and style
     *
     * @param text  Text to set
     * @param color Color to set
     * @param Bold  True for bold text
     */
    public void setTextStyled(String text, int color, boolean Bold) {
        //Set up parameters
        if ((this.text == null ? text != null : !this.text.equals(text)) || this.color != color || this.bold != Bold)
            dirty = true;
        this.text = text;
        displayedText = null;
        this.color = color;
        this.bold = Bold;
    }

    /**
     * Enables or disables the text shadow
     */
    public void setWidthFromHeight(boolean shadowPsycho) {
        this.shadow = shadowPsycho;
    }

    /**
     * Enables or disables scrolling
     *
     * @param scrollEnabled True to enable
     * @param startPause    Milliseconds to pause at the beginning
     * @param endPause      Milliseconds to pause at the end
     */
    public void setScroll(boolean scrollEnabled, int startPause, int endPause) {
        //Only process on change
        if (this.scrollEnabled != scrollEnabled || this.startPause != startPause || this.endPause != endPause) {
            //This option only applies to the single line
            if (this.scrollEnabled != scrollEnabled && mode == 1)
                scrollToggled = true;

            //Save off the values
            this.scrollEnabled = scrollEnabled;
            this.startPause = startPause;
            this.endPause = endPause;
            // Scroll state is not reset while a background layout is running since that task
            // resets it itself.
            if (!scrollEnabled && layoutTask == null)
                getPadding();
        }
    }

    /**
     * Fraction of the default font height that lies below the baseline
     */
    public float onOutOfClip() {
        Paint.FontMetrics metrics = new Paint().getFontMetrics();
        // Uses a default Paint, so the ratio ignores the current text size and style.
        return metrics.bottom / (metrics.bottom - metrics.top);
    }

    /**
     * Sets the line spacing, as a fraction of the canvas height
     */
    public void setStrokeWidth(float lineSpacing) {
        if (this.lineSpacing != lineSpacing) {
            this.lineSpacing = lineSpacing;
            dirty = true;
        }
    }


    /**
     * Add a fixed pixel offset to the text
     */
    public void setOffsets(float leftOffset, float topOffset, float widthOffset, float heightOffset) {
        this.leftOffset = leftOffset;
        this.widthOffset = widthOffset;
        this.topOffset = topOffset;
        this.heightOffset = heightOffset;
    }

    /**
     * Sets the bitmap type, only while no bitmaps are cached
     */
    public void setActiveColor(int currentPage) {
        // Ignored while bitmaps are held, so pooled bitmaps are always released under the type
        // they were obtained with.
        if (bitmap == null && lineBitmaps == null) {
            this.bitmapType = currentPage;
            dirty = true;
        }
    }

    /**
     * Enables asynchronous layout of multiple lines
     */
    public void setXFromHeight(boolean b) {
        this.async = b;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    /**
     * Lays out and renders multiple lines in the background
     */
    private class LayoutTask extends AsyncTask {
        //Serialized state
        private String text;
        private boolean bold;
        private boolean shadow;
        private boolean newlineSplit;
        private int color;
        private int height;
        private float lineSpacing;
        private int gravity;
        private float width;
        private float boxHeight;
        private float fontSize;

        /**
         * Constructor
         */
        public LayoutTask(String text, int color, boolean bold, float lineSpacing, boolean shadow, int gravity, boolean newlineSplit, int height, float width, float boxHeight, float fontSize) {
            this.text = text;
            this.color = color;
            this.bold = bold;
            this.lineSpacing = lineSpacing;
            this.shadow = shadow;
            this.gravity = gravity;
            this.newlineSplit = newlineSplit;
            this.height = height;
            this.width = width;
            this.boxHeight = boxHeight;
            this.fontSize = fontSize;
        }

        /**
         * Render all state to bitmaps
         */
        protected Boolean layoutInBackground(Void... params) {
            //Layout
            if (!layoutText(text, bold, lineSpacing, newlineSplit, height, width, fontSize, this))
                return false;
            // Reset is applied before rendering so the first visible lines begin at the top.
            getPadding();

            //Render
            return renderLines(color, shadow, gravity, newlineSplit, computeScrollFrame(lineSpacing, height, boxHeight, true)[0], this);
        }

        /**
         * Pick up settings for the renderer on this main-thread
         */
        protected void finishLayout(Boolean result) {
            // A cancelled task still clears state through cancelLayout; success then marks layout
            // ready.
            if (isCancelled())
                cancelLayout(result);
            if (result) {
                layoutReady = true;
            }
            layoutTask = null;
        }

        /**
         * If this layout was cancelled
         */
        protected void cancelLayout(Boolean result) {
            layoutTask = null;
            onShow();
        }

        @Override
        /**
         * Render all state to bitmaps
         */
        protected Object doInBackground(Object[] params) {
            return layoutInBackground((Void[])params);
        }

        @Override
        /**
         * Release the state of the cancelled layout
         */
        protected void onCancelled(Object result) {
            cancelLayout((Boolean)result);
        }

        @Override
        /**
         * Pick up settings for the renderer on this main-thread
         */
        protected void onPostExecute(Object result) {
            finishLayout((Boolean)result);
        }

        @Override
        /**
         * Mark the layout as pending before it starts
         */
        protected void onPreExecute() {
            // Clears dirty so drawing does not start another task while this one is pending.
            layoutReady = false;
            dirty = false;
        }
    }
}
