/*
 * Renders a horizontal strip of 27 cells, a "0" cell followed by A to Z, and keeps one selected
 * cell index. The index can be set from a character or stepped with wraparound. The letters are
 * painted through the drawExtra hook. Their text renderers are re-shown whenever the bar leaves
 * its clip.
 */
package com.belrivio.pp.f.clock;

import android.graphics.Canvas;

import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.carousel.ClipShape;
import com.belrivio.pp.carousel.TextRenderer;

public class AlphabetBar extends WrappedIndicator {

    private TextRenderer[] letterLayers = new TextRenderer[27]; //"0" followed by the letters a-z
    private int selected = 0;

    public AlphabetBar() {
        super(false);
        // Turns on the drawExtra hook so that the inherited drawing paints the letter cells.
        drawExtraEnabled = true;
        initLayers();
    }

    private void initLayers() {
        for (int i = 0; i < letterLayers.length; i++) {
            letterLayers[i] = new TextRenderer();
        }
    }

    @Override
    public int draw(Canvas canvas, ClipShape clip) {
        return super.draw(canvas, clip);
    }

    public void select(char c) { //characters other than digits and letters leave the selection unchanged
        if (Character.isDigit(c)) {
            selected = 0;
        } else {
            c = Character.toLowerCase(c);
            if (c < 'a' || c > 'z') {
                return;
            } else {
                // 'a' maps to 1 and 'z' maps to 26, because index 0 is the digit cell.
                selected = c - 97 + 1;
                if (selected < 0 || selected >= letterLayers.length) {
                    selected = 0;
                }
            }
        }
    }

    @Override
    public void onOutOfClip() {
        super.onOutOfClip();
        for (TextRenderer layer : letterLayers) {
            layer.onShow();
        }
    }

    @Override
    protected void drawExtra(Canvas canvas, ClipShape clip) {
        float hilightPadding = 0.015f * canvas.getHeight();
        float centeringOffset = (float) (padding[3] - padding[1]) / 2f * canvas.getHeight();
        ClipShape upperClip = new ClipShape(clip, getBounds());

        // i walks from 'A' to 'Z' but is not advanced for cell 0, so cell 1 shows A and cell 26
        // shows Z.
        for (char i = 'A', j = 0; j < letterLayers.length; j++) {
            char c;
            String text;
            if (j == 0) {
                c = i;
                text = "0";
            } else {
                c = i++;
                text = Character.toString(c);
            }
            // The selected cell uses the split-style button color when that theme style is on and
            // the selection background otherwise; every other cell uses the window title color.
            letterLayers[j].setTextStyled(text, j == selected ? ThemeManager.isSplitStyle() ? ThemeManager.buttonSelected : ThemeManager.selectionBg : ThemeManager.windowTitle, j == selected);
            letterLayers[j].setGravity(1);
            // Each cell is wFrac/27 wide, and the 0.06-wide text is centered in it: with wFrac 2.7
            // a cell is 0.1 wide, the inset is 0.02, and cell 3 starts at xFrac + 0.32.
            letterLayers[j].setFractions(xFrac + (j * wFrac) / letterLayers.length + (wFrac / letterLayers.length - 0.06f) / 2, yFrac, 0.06f, hFrac);
            letterLayers[j].setOffsets(hilightPadding - centeringOffset, hilightPadding, -2 * hilightPadding, -2 * hilightPadding);
            letterLayers[j].draw(canvas, upperClip);
        }
    }

    public void selectNext() {
        // Wraps from 26 (Z) back to 0.
        selected = (selected + 1) % letterLayers.length;
    }

    public void selectPrevious() {
        selected--;
        if (selected < 0) {
            // Stepping back from 0 wraps to Z.
            selected = letterLayers.length - 1;
        }
    }

    public char getSelectedChar() {
        // Returns lowercase letters even though the cells draw uppercase text; selected 3 yields
        // 'c'.
        if (selected == 0) return '0';
        char c = 'a';
        for (int i = 1; i < selected; i++) {
            ++c;
        }
        return c;
    }

}
