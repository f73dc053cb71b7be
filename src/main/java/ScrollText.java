/*
 * Breaks a string into lines that fit a width and draws them in a box that scrolls under key
 * control or by itself. setText splits at '\n' and wherever the next character would overflow. In
 * mode 0 it restarts 5 pixels narrower to leave room for a scrollbar once the lines outgrow the
 * height, then sizes the box from the flags; it must run before paintText. paintText draws the
 * lines visible from scrollOffset, clipped to the text column, plus the scrollbar. updateScroll,
 * called once per frame, moves scrollOffset from MainCanvas's key snapshots and returns true at
 * the text's end or when there is no text.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollText
{
    // 每项为一组按键的位掩码（见 MainCanvas.keyCodeToMask）
    public int[] scrollKeyMasks = new int[]
    {
            1 << 2
            | 1 << 12,
            1 << 8
            | 1 << 13,
            1 << 4
            | 1 << 14,
            1 << 6
            | 1 << 15
            | 1 << 18
            | 1 << 5
    };
    /**
     * 0 scrolls by keys, 1 steps whole pages, 2 crawls on its own and wraps.
     */
    public int mode;
    public int textColor;
    public int outlineColor;
    public int textWidth;
    public int boxWidth;
    public int boxHeight;
    public int backgroundColor;
    public int outlineMask = 0;
    public int anchor = Graphics.VCENTER | Graphics.LEFT;
    /**
     * Bit 1 shrinks the box width to the widest line, bit 2 shrinks its height to the text when it
     * all fits, bit 4 sizes the box to the whole text with no scrollbar.
     */
    public int flags;
    public int scrollBarColor = 0xFF666666;
    public int scrollThumbColor = 0xFFAAAAAA;
    /**
     * Pixels advanced per frame in mode 2, four times as many while key group 1 is held.
     */
    public int scrollStep = 1;
    /**
     * Set only by setText in mode 0 when the text outgrows the height; the text column is then 5
     * pixels narrower.
     */
    private  boolean hasScrollbar;
    private  int availableWidth;
    private  int availableHeight;
    private  String[] lines;
    /**
     * Tallest whole number of lines that fits: a 12-pixel font in a 100-pixel area gives (100 + 2)
     * / 14 * 14 = 98, the +2 because the last line needs no gap.
     */
    private  int pageHeight;
    private  int lineHeight;
    private  int totalHeight;
    /**
     * Consecutive frames a scroll key has been held; held keys repeat only once it passes 5.
     */
    private  int frameCounter = 0;
    /**
     * Pixel distance from the top of the text to the top of the box; negative in mode 2 while the
     * text is still below the top.
     */
    private  int scrollOffset;
    private  Font font = Platform.font;

    public ScrollText(int mode, int w, int h, int textColor, int outlineColor, int bgColor, int flags)
    {
        this.mode = mode;
        availableWidth = w;
        availableHeight = h;
        this.textColor = textColor;
        this.outlineColor = outlineColor;
        backgroundColor = bgColor;
        this.flags = flags;
    }

    public final void setMaxSize(int w, int h)
    {
        availableWidth = w;
        availableHeight = h;
    }

    public final void setText(String text)
    {
        clearText();
        // Two pixels of spacing below each line.
        lineHeight = font.getHeight() + 2;
        Vector lineVec = new Vector();
        int lineStart = 0;
        textWidth = availableWidth;
        hasScrollbar = false;

        for(int i = 0; i < text.length(); ++i)
        {
            if (text.charAt(i) == '\n')
            {
                lineVec.addElement(text.substring(lineStart, i));
                lineStart = i + 1;
            }
            else if (font.stringWidth(text.substring(lineStart, i + 1)) > textWidth)
            {
                // The line ends before the character that overflowed, and i is stepped back so
                // that character is measured again as the start of the next line.
                lineVec.addElement(text.substring(lineStart, i));
                lineStart = i;
                --i;
            }

            // 超出可用高度时，留出滚动条宽度后重新排版
            if (mode == 0 && !hasScrollbar && (flags & 4) == 0 && (lineVec.size() + 1) * lineHeight - 2 > availableHeight)
            {
                hasScrollbar = true;
                // i = -1 restarts the scan at index 0 after the loop increment; hasScrollbar keeps
                // this from happening more than once.
                i = -1;
                lineStart = 0;
                textWidth = availableWidth - 5;
                lineVec.removeAllElements();
            }
        }

        // The remainder becomes the last line even if empty, so text ending in '\n' gets an empty
        // final line.
        lineVec.addElement(text.substring(lineStart, text.length()));
        lines = new String[lineVec.size()];
        lineVec.copyInto(lines);
        // The last line's gap is left out: 3 lines of lineHeight 14 give 40.
        totalHeight = lines.length * lineHeight - 2;
        if ((flags & 1) != 0)
        {
            textWidth = 0;

            for(int i = 0; i < lines.length; ++i)
            {
                int lineWidth;
                if ((lineWidth = font.stringWidth(lines[i])) > textWidth)
                {
                    textWidth = lineWidth;
                }
            }

            boxWidth = textWidth;
            if (hasScrollbar)
            {
                boxWidth += 5;
            }
        }
        else
        {
            boxWidth = availableWidth;
        }

        if ((flags & 4) != 0)
        {
            boxHeight = totalHeight;
            pageHeight = totalHeight;
        }
        else
        {
            pageHeight = (availableHeight + 2) / lineHeight * lineHeight;
            if ((flags & 2) != 0)
            {
                // If everything fits, the box hugs the text; otherwise it shows whole lines minus
                // the trailing gap.
                boxHeight = totalHeight <= availableHeight ? totalHeight : pageHeight - 2;
            }
            else
            {
                boxHeight = availableHeight;
            }
        }

        // Mode 2 starts with the text a full box height below the top, so it crawls in from the
        // bottom.
        this.scrollOffset = this.mode == 2 ? -this.boxHeight : 0;
    }

    public final void clearText()
    {
        lines = null;
    }

    public final void paintText(Graphics g, int x, int y)
    {
        // The background covers the full box, scrollbar included; the clip below is only textWidth
        // wide so lines never draw over the bar.
        Platform.fillRect(g, x, y, boxWidth, boxHeight, backgroundColor);
        int fontHeight = font.getHeight();
        int lineStep = fontHeight + 2;
        int clipOriginalX = g.getClipX();
        int clipOriginalY = g.getClipY();
        int clipOriginalWidth = g.getClipWidth();
        int clipOriginalHeight = g.getClipHeight();
        // clipRect intersects with the caller's clip, which is saved above and restored after
        // drawing.
        g.clipRect(x, y, textWidth, boxHeight);
        int firstLine;
        int lineY;
        if (mode == 2 && scrollOffset < 0)
        {
            firstLine = 0;
            lineY = -scrollOffset;
        }
        else
        {
            firstLine = scrollOffset / lineStep;
            lineY = -scrollOffset % lineStep;
        }

        int visibleHeight = mode == 1 ? pageHeight : boxHeight;
        // drawText reads Platform.font, so this object's font is swapped in and the previous one
        // restored afterwards.
        Font originalFont = Platform.font;
        Platform.font = font;

        for(int i = firstLine; i < lines.length && lineY < visibleHeight; lineY += lineStep)
        {
            Platform.drawText(g, lines[i], textColor, outlineColor, x, y + lineY, textWidth, fontHeight, outlineMask, anchor);

            ++i;
        }

        Platform.font = originalFont;
        g.setClip(clipOriginalX, clipOriginalY, clipOriginalWidth, clipOriginalHeight);
        // Two 5x5 end boxes with three-dot arrows and a track between; the thumb's length is the
        // visible share of the text and its position the share of the largest offset.
        if (hasScrollbar)
        {
            int barX = x + boxWidth - 5;
            int trackY = y + 5 - 1;
            int trackHeight = boxHeight - 8;
            Platform.drawBox(g, barX, y, 5, 5, 1, scrollBarColor);
            Platform.drawBox(g, barX, y + boxHeight - 5, 5, 5, 1, scrollBarColor);
            Platform.drawBox(g, barX, trackY, 5, trackHeight, 1, scrollBarColor);
            int thumbHeight;
            if ((thumbHeight = (trackHeight - 2) * boxHeight / totalHeight) < 1)
            {
                thumbHeight = 1;
            }

            // With trackHeight 90, boxHeight 98 and totalHeight 196 the thumb is 44 pixels, and at
            // offset 49 it sits at (88 - 44) * 49 / 98 + 1 = 23.
            int thumbY = (trackHeight - 2 - thumbHeight) * scrollOffset / (totalHeight - boxHeight) + 1;
            Platform.fillRect(g, barX + 2, y + 1, 1, 1, scrollThumbColor);
            Platform.fillRect(g, barX + 1, y + 2, 1, 1, scrollThumbColor);
            Platform.fillRect(g, barX + 3, y + 2, 1, 1, scrollThumbColor);
            Platform.fillRect(g, barX + 2, y + boxHeight - 2, 1, 1, scrollThumbColor);
            Platform.fillRect(g, barX + 1, y + boxHeight - 3, 1, 1, scrollThumbColor);
            Platform.fillRect(g, barX + 3, y + boxHeight - 3, 1, 1, scrollThumbColor);
            Platform.fillRect(g, barX + 1, trackY + thumbY, 3, thumbHeight, scrollThumbColor);
        }

    }

    /**
     * Returns true when there is no text (before setText or after clearText) or when the current
     * mode reaches the end of the text.
     */
    public final boolean updateScroll()
    {
        if (lines != null && lines.length != 0)
        {
            switch(mode)
            {
                case 0:
                    // Groups are checked in order 0, 1, 2, 3 and only the first match acts: 0 back
                    // a line, 1 forward a line (the negated test below sends group 1 to the final
                    // else), 2 back a page, 3 forward a page. Each acts on a fresh press or on a
                    // hold longer than 5 frames.
                    if (frameCounter > 5 && MainCanvas.isHeld(scrollKeyMasks[0]) || MainCanvas.isJustPressed(scrollKeyMasks[0]))
                    {
                        scrollOffset -= lineHeight;
                    }
                    else if ((frameCounter <= 5 || !MainCanvas.isHeld(scrollKeyMasks[1])) && !MainCanvas.isJustPressed(scrollKeyMasks[1]))
                    {
                        if ((frameCounter > 5 && MainCanvas.isHeld(scrollKeyMasks[2])) || MainCanvas.isJustPressed(scrollKeyMasks[2]))
                        {
                            scrollOffset -= pageHeight;
                        }
                        else if ((frameCounter > 5 && MainCanvas.isHeld(scrollKeyMasks[3])) || MainCanvas.isJustPressed(scrollKeyMasks[3]))
                        {
                            // Paging down while already at the bottom, or with text shorter than
                            // the box, reports the end instead of scrolling.
                            if (scrollOffset >= totalHeight - boxHeight)
                            {
                                return true;
                            }

                            scrollOffset += pageHeight;
                        }
                    }
                    else
                    {
                        scrollOffset += lineHeight;
                    }

                    // The counter resets as soon as no group is held.
                    frameCounter = MainCanvas.isHeld(scrollKeyMasks[0] | scrollKeyMasks[1] | scrollKeyMasks[2] | scrollKeyMasks[3]) ? frameCounter + 1 : 0;
                    // Clamped to 0 through totalHeight - boxHeight; the lower bound is applied
                    // last so text shorter than the box stays at offset 0.
                    if (scrollOffset + boxHeight > totalHeight)
                    {
                        scrollOffset = totalHeight - boxHeight;
                    }

                    if (scrollOffset < 0)
                    {
                        scrollOffset = 0;
                    }

                    return false;
                case 1:

                    // One page per fresh press; stepping past the end undoes the step and reports
                    // the end, so 40-pixel text with 98-pixel pages stays at 0 and returns true.
                    if (MainCanvas.isJustPressed(scrollKeyMasks[3]))
                    {
                        scrollOffset += pageHeight;

                        if (scrollOffset >= totalHeight)
                        {
                            scrollOffset -= pageHeight;
                            return true;
                        }
                    }
                    return false;
                case 2:
                    // Holding group 0 pauses the crawl; holding group 1 speeds it up, so a
                    // scrollStep of 1 becomes 4.
                    if (!MainCanvas.isHeld(scrollKeyMasks[0]))
                    {
                        scrollOffset += MainCanvas.isHeld(scrollKeyMasks[1]) ? scrollStep << 2 : scrollStep;
                    }

                    // Once the last line has scrolled past the top, the text restarts below the
                    // box and true is returned for that one frame.
                    if (scrollOffset >= totalHeight)
                    {
                        scrollOffset = -boxHeight;
                        return true;
                    }

                    return false;
                default:
                    return false;
            }
        }
        else
        {
            return true;
        }
    }
}
