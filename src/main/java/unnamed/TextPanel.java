/*
 * Breaks a caption into coloured segments that wrap by pixel width and draws them in one of four
 * modes chosen by type: a typed text box, a portrait dialogue box that slides in, an animation
 * followed by text, or a list of options. wrapText builds Line records keyed by row number, and
 * layout places the box from anchorX/anchorY according to the anchor flags. drawLines reveals one
 * character of the current segment per call within the visible page. advancePage and scrollForward
 * turn pages and set finished after the last one. currentLine, charIndex, scrollOffset and
 * needsScroll are shared state among these methods, so wrapText must run before any of them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPanel extends BaseScreen {

    /**
     * Top-left corner of the box after layout. The draw methods add their own padding to it.
     */
    private int textY = 0, textX;

    /**
     * The point that layout positions the box against, interpreted through anchor.
     */
    public int anchorX, anchorY;

    /**
     * One run of same-coloured text. Colour markers can split a row into several Line objects that
     * share lineNo, and x is the run's pixel offset within its row.
     */
    private final static class Line {

        public int x;
        public int lineNo = 0;
        public String text = "";

        public int colorIndex = 0;

        Line(int lineNo, int x, int colorIndex, String text) {
            this.lineNo = lineNo;
            this.x = x;
            this.colorIndex = colorIndex;
            this.text = text;
        }
    }

    /**
     * Kept in caption order, so lineNo never decreases along the array.
     */
    private Line[] lines;

    /**
     * Used only by the option mode. That constructor sets caption to "" so that render's null
     * check passes.
     */
    public String[] options = null;
    public String caption = null;

    /**
     * Equals visibleLines * lineHeight, and layout subtracts it for the bottom anchors.
     */
    private int contentHeight = 0;

    /**
     * Number of characters of the current segment shown so far. It restarts at 1 for each segment.
     */
    private int charIndex = 1;
    /**
     * Segments before this index are drawn whole, this one is typed, and later ones are hidden.
     * lines.length means all text is shown.
     */
    private int currentLine = 0;
    private int boxWidth = 0;

    private int scrollOffset = 0; // 当前滚动的行偏移
    private int visibleLines = 3; // 可见行数

    private int lineHeight = 0;

    /**
     * True when the next text to show lies beyond the visible page, or, in scrollable mode, when
     * the next call should turn the page.
     */
    public boolean needsScroll = false;
    public boolean scrollable = false;
    public boolean finished = false;

    /**
     * Indexed by the digit that follows '<' in the caption.
     */
    private int[] colors = {0x000000, 0xffffff, 0xff3300, 0x0000ff, 0xff0000, 0x00ff00, 0xffff00, 0x05631b};

    /**
     * Number of wrapped rows, set by wrapText.
     */
    public int rowCount = 0;

    //---------------------------animation
    private short scrollTicks = 0;
    /**
     * scrollTicks goes up once every fourth increment of frameCounter. drawAnimated increments
     * frameCounter once per segment drawn, not once per frame.
     */
    private short frameCounter = 0;
    /**
     * Set by drawAnimated when all rows fit, or when a full scroll cycle ends.
     */
    public boolean done = false;

    /**
     * The same font measures characters in wrapText and draws them, so the wrap widths depend on
     * it.
     */
    public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public int anchor = Graphics.TOP | Graphics.LEFT;

    /**
     * When true, each segment is drawn centred at half the box width plus its x offset.
     */
    public boolean centered = false;

    public byte type = 0;
    /**
     * Passed as the animation index to drawLoopingAnimationFrame in animated mode. Constructors
     * pick it from textSize or take it as an argument.
     */
    public byte align = 0;
    public byte iconIndex = 0;
    public byte speakerId = 0;
    public byte prevIconIndex = 0;
    /**
     * Set to 40 when a new portrait appears and reduced by 20 per tick, so it reaches 0 after two
     * ticks. The caption stays hidden until then.
     */
    public byte slideOffset = 0;
    public byte slideDirection = 0;

    /**
     * 13 when wrapping produced more than one segment; otherwise the final row's width divided by
     * 16.
     */
    public short textSize = 0;

    public String title;

    public TextPanel(MainCanvas game) {
        this.game = game;
        GraphicsUtil.animationEnded = false;
    }

    /**
     * Draws nothing while caption is null.
     */
    public final void render(Graphics g) {
        if (caption != null) {
            switch (type) {
                case TEXTRENDER_NORMAL:
                    drawLines(g);
                    if (finished) {
                        g.drawString("按0键继续", 88, 188, Graphics.TOP | Graphics.HCENTER);
                    }
                    break;

                case TEXTRENDER_INFOBOX:
                    //draw story avtar box
                    GraphicsUtil.drawFrames(g, game.resources.frameImage, game.resources.frameTiles, game.resources.frameLayers, 7, 88, 182 + slideOffset, 0);
                    //draw story avtar icon
                    if ((iconIndex > -1) && (iconIndex <= 3)) {
                        // Only icon indices 0 to 3 are drawn. Direction 0 anchors the face at the
                        // left edge, shifted out by slideOffset; direction 1 anchors it at the
                        // right edge.
                        if (slideDirection == 0) {
                            g.drawImage(StageResources.faceImages[iconIndex], 0 - slideOffset, 158, Graphics.LEFT | Graphics.BOTTOM);
                        } else {
                            g.drawImage(StageResources.faceImages[iconIndex], 176 + slideOffset, 158, Graphics.RIGHT | Graphics.BOTTOM);
                        }
                    }

                    // speakerId -1 hides the name tag.
                    if (speakerId != -1) {
                        //draw story avtar type box
                        if (slideDirection == 0) {
                            GraphicsUtil.drawFrames(g, game.resources.frameImage, game.resources.frameTiles, game.resources.frameLayers, 9, 128 + slideOffset, 146, 0);
                            //draw story avtar name
                            GraphicsUtil.drawTextOutline(g, title, 128 + slideOffset, 138, 0x20305b, 0x96e300, 1);
                        } else {
                            GraphicsUtil.drawFrames(g, game.resources.frameImage, game.resources.frameTiles, game.resources.frameLayers, 9, 48 - slideOffset, 146, 0);
                            GraphicsUtil.drawTextOutline(g, title, 48 - slideOffset, 138, 0x20305b, 0x96e300, 1);
                        }
                    }

                    if (slideOffset == 0) {
                        //draw story avtar caption
                        drawLines(g);
                    }
                    break;

                case TEXTRENDER_ANIMATED:

                    // align selects the animation, and the text appears only after
                    // GraphicsUtil.animationEnded is set.
                    GraphicsUtil.drawLoopingAnimationFrame(g, game.resources.frameImage, game.resources.frameTiles, game.resources.frameLayers, game.resources.frameAnimations, align, game.resources.frameAnimState, 88, 84, 0);

                    if (GraphicsUtil.animationEnded) {
                        drawLines(g);
                    }
                    break;

                case TEXTRENDER_OPTION:
                    // Each option's frame sits 40 px below the previous one and its label 42 px
                    // below. The entry at resources.selectedIndex uses 0xffff instead of white.
                    for (int i = 0, optlen = options.length; i < optlen; i++) {
                        GraphicsUtil.drawFrames(g, game.resources.frameImage, game.resources.frameTiles, game.resources.frameLayers, 3, 88, 52 + i * 40 - 30, 0);
                        if (i == game.resources.selectedIndex) {
                            g.setColor(0xffff);
                        } else {
                            g.setColor(0xffffff);
                        }
                        g.drawString(options[i], 88, 70 + i * 42 - 60, Graphics.TOP | Graphics.HCENTER);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    public final void update() {
    }

    public final void logic() {
    }

    /**
     * Only the dialogue mode animates here: slideOffset goes 40, 20, 0.
     */
    public final void tick() {
        logic();
        update();

        if (caption != null) {
            switch (type) {
                case TEXTRENDER_INFOBOX:
                    if (slideOffset != 0) {
                        slideOffset -= 20;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    static {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
    }

    /**
     * row becomes the render type, normally the option mode.
     */
    public TextPanel(MainCanvas game, String[] options, int row) {
        this.game = game;
        this.type = (byte) row;
        this.options = options;
        caption = "";
    }

    // 构造函数：初始化文本面板
    public TextPanel(MainCanvas game, String caption, boolean scrollable, int x, int y, int width, int row) {
        // scrollable and visibleLines must be set before wrapText, which reads them to pick
        // currentLine. The wrap width is boxWidth - 18, and layout runs last because it needs
        // boxWidth and contentHeight.
        this.game = game;
        this.anchorX = x;
        this.anchorY = y;
        this.textX = 0 + 2; // 文本 X 偏移
        this.textY = 0; // 文本 Y 偏移
        this.boxWidth = width; // 盒子宽度
        this.contentHeight = 0;
        this.lineHeight = 15; // 行高
        contentHeight = visibleLines * lineHeight; // 内容高度
        this.scrollable = scrollable; // 是否可滚动
        this.caption = caption; // 文本内容
        this.type = (byte) row; // 文本渲染模式
        wrapText(this.caption, this.boxWidth - 18);

        layout();
    }

    /**
     * prevIconIndex starts at 0 on each new panel, so any icon other than 0 starts a slide.
     * slideDirection also starts at 0, so it becomes 1 and the face comes from the right.
     */
    public TextPanel(MainCanvas game, String caption, boolean scrollable, int x, int y, int width, int rowEnd, byte icon, byte type, String title) {
        this.game = game;
        this.anchorX = x;
        this.anchorY = y;
        this.iconIndex = icon;
        this.speakerId = type;
        this.title = title;

        if (prevIconIndex != iconIndex) {
            slideOffset = 40;
            if (slideDirection == 1) {
                slideDirection = 0;
            } else {
                slideDirection = 1;
            }
        }
        prevIconIndex = iconIndex;
        // 初始化文本框尺寸和行高
        this.textX = 0 + 2; // 文本 X 偏移
        this.textY = 0; // 文本 Y 偏移
        this.boxWidth = width; // 盒子宽度
        this.contentHeight = 0;
        this.lineHeight = 20; // 行高
        contentHeight = visibleLines * lineHeight; // 内容高度
        this.scrollable = scrollable; // 是否可滚动
        this.caption = caption; // 文本内容
        this.type = (byte) rowEnd; // 文本渲染模式

        // 将文本按指定宽度折行
        wrapText(this.caption, this.boxWidth - 18);
        layout();
    }

    /**
     * The text wraps at boxWidth - 20 for captions of 14 or more characters and at the full 176
     * otherwise. textSize then picks align and the y offset. For example, a single 100 px row
     * gives textSize 6, so align is 2 and anchorY is y + 8.
     */
    public TextPanel(MainCanvas game, String t, int x, int y, int anchor) {
        this.game = game;
        GraphicsUtil.animationEnded = false;
        restartAnimation();

        this.type = TEXTRENDER_ANIMATED;
        this.textX = 0 + 2; // 文本 X 偏移
        this.textY = 0; // 文本 Y 偏移
        this.boxWidth = 176; // 盒子宽度
        this.contentHeight = 0;
        this.lineHeight = 20; // 行高
        contentHeight = visibleLines * lineHeight; // 内容高度
        this.scrollable = true; // 是否可滚动
        this.caption = t; // 文本内容

        // 较长的文本折行时减去 20 像素的填充
        if (this.caption.length() >= 14) {
            wrapText(this.caption, boxWidth - 20);
        } else {
            wrapText(this.caption, boxWidth);
        }

        if ((textSize > 0) && (textSize <= 9)) {
            align = 2;
            this.anchorX = x;
            this.anchorY = y + 8;
        } else if ((textSize > 9) && (textSize < 12)) {
            align = 3;
            this.anchorX = x;
            this.anchorY = y;
        } else if ((textSize >= 12) || (textSize == 0)) {
            align = 4;
            this.anchorX = x;
            this.anchorY = y;
        }
        this.anchor = anchor;
        layout();
    }

    /**
     * Clears the first frameAnimState entry, which render hands to drawLoopingAnimationFrame, before a
     * new animated panel starts.
     */
    private static void restartAnimation() {
        game.resources.frameAnimState[0] = (byte) 0;
    }

    /**
     * Setting currentLine to the first segment past the new page makes every segment before it
     * draw whole at once, which skips the typing effect for this page.
     */
    public final void setVisibleLines(int visibleLines) {
        this.visibleLines = visibleLines;
        contentHeight = this.visibleLines * lineHeight; // 更新内容高度

        if (scrollable) {
            boolean found = false;
            for (int i = 0; i < lines.length; i++) {
                if (scrollable && !found && lines[i].lineNo >= scrollOffset + this.visibleLines) {
                    currentLine = i;
                    found = true;
                }
            }
            if (!found) {
                currentLine = lines.length;
            }
        }
    }

    private void addLine(Vector v, int no, int x, int colorIdx, String str) {
        v.addElement(new Line(no, x, colorIdx, str));
    }

    /**
     * Worked example: for "ab<2cd>ef", '<' flushes "ab" at x 0 in colour 0, startX becomes the
     * width of "ab", and colour 2 is read. "cd" is flushed in colour 2 when '>' is reached, the
     * colour resets, and "ef" is flushed at the last character. Every flush keeps the current
     * lineNo.
     */
    private void wrapText(String fullText, int maxLineWidth) {
        Vector v = new Vector();
        int lineNum = 0, currWidth = 0, startX = 0; // 当前行号 // 当前行宽度 // 行起始 X 坐标
        StringBuffer buf = new StringBuffer(); // 字符缓冲区
        int colorIdx = 0; // 当前颜色索引

        // 遍历文本中的每个字符
        for (int i = 0; i < fullText.length(); i++) {
            char ch;

            // 检查颜色标记 '<'
            if ((ch = fullText.charAt(i)) == '<') {
                // A marker at position 0, or right after a flush, has nothing buffered to emit.
                if (i != 0 && buf.length() != 0) {
                    addLine(v, lineNum, startX, colorIdx, buf.toString());
                    buf.delete(0, buf.length());
                    startX = currWidth;
                }
                try {
                    // Exactly one character is read as the colour. A non-digit, or a marker at the
                    // end of the text, falls back to colour 0.
                    colorIdx = Integer.parseInt(fullText.substring(i + 1, i + 2));
                } catch (Exception e) {
                    colorIdx = 0;
                }
                // Skips the digit so that it is not added to the text.
                i++;
            } else if (ch == '>') {
                // If '>' is the final character, the buffered run is flushed by the end-of-text
                // branch below, still in the run's colour.
                if (i != fullText.length() - 1 && buf.length() != 0) {
                    addLine(v, lineNum, startX, colorIdx, buf.toString());
                    buf.delete(0, buf.length());
                    colorIdx = 0;
                    startX = currWidth;
                } else if (buf.length() == 0) {
                    // The run's last char wrapped the row and flushed it already.
                    colorIdx = 0;
                }
            } else {
                // '\n' also comes through here: it is measured and kept in the buffer, and the
                // check below then ends the row.
                currWidth += font.charWidth(fullText.charAt(i));
                buf.append(ch);
            }
            // Once the width reaches maxLineWidth, the character just added stays on the row being
            // flushed, and the next row starts at x 0.
            if (currWidth < maxLineWidth && (ch != '\n' || buf.length() == 0)) {
                if (i == fullText.length() - 1 && buf.length() != 0) {
                    addLine(v, lineNum, startX, colorIdx, buf.toString());
                    buf.delete(0, buf.length());
                }
            } else {
                currWidth = 0;
                addLine(v, lineNum, startX, colorIdx, buf.toString());
                startX = 0;
                buf.delete(0, buf.length());
                lineNum++;
            }
        }

        // 将累积的行转换为 Line 对象数组
        lines = new Line[v.size()];
        boolean found = false;
        for (int i = 0; i < v.size(); i++) {
            lines[i] = (Line) v.elementAt(i);

            // 标记滚动位置
            if (scrollable && !found && lines[i].lineNo >= scrollOffset + visibleLines) {
                currentLine = i;
                needsScroll = true;
                found = true;
            }
            // rowCount counts rows, not segments: last lineNo + 1. Empty text leaves lines
            // empty and rowCount unchanged.
            if (i == v.size() - 1) {
                rowCount = lines[i].lineNo + 1;
            }
        }
        if (scrollable && !found) {
            currentLine = lines.length;
        }

        // currWidth here is the width of the final row, so a single-segment caption 100 px wide
        // gives textSize 6.
        if (lines.length > 1) {
            textSize = 13;
        } else {
            textSize = (short) (currWidth / 16);
        }
    }

    /**
     * Call once per frame: each call reveals one more character of the current segment, then
     * returns so later segments stay hidden. For "abc" the calls draw "a", then "ab", then advance
     * currentLine, and from the next call the segment is drawn whole.
     */
    public final void drawLines(Graphics g) {
        g.setFont(font);
        final int drawX = textX + 10;
        final int drawY = textY + 4;
        for (int i = 0; i < lines.length; i++) {
            // Rows outside scrollOffset .. scrollOffset + visibleLines - 1 belong to other pages.
            if (lines[i].lineNo < scrollOffset || lines[i].lineNo >= scrollOffset + visibleLines) {
                continue;
            }
            if (i < currentLine) {
                g.setColor(colors[lines[i].colorIndex]);

                if (centered) {
                    g.drawString(lines[i].text, drawX + lines[i].x + (boxWidth / 2), drawY + (lines[i].lineNo - scrollOffset) * lineHeight, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawString(lines[i].text, drawX + lines[i].x, drawY + (lines[i].lineNo - scrollOffset) * lineHeight, Graphics.TOP | Graphics.LEFT);
                }

            } else if (i == currentLine) {
                g.setColor(colors[lines[i].colorIndex]);
                if (lines[i].text.length() != 0) {
                    if (charIndex > lines[i].text.length() - 1) {
                        charIndex = lines[i].text.length() - 1;
                    }

                    if (centered) {
                        g.drawString(lines[i].text.substring(0, charIndex), drawX + lines[i].x + (boxWidth / 2), drawY + (lines[i].lineNo - scrollOffset) * lineHeight, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        g.drawString(lines[i].text.substring(0, charIndex), drawX + lines[i].x, drawY + (lines[i].lineNo - scrollOffset) * lineHeight, Graphics.TOP | Graphics.LEFT);
                    }
                }

                charIndex++;

                if (charIndex > lines[i].text.length() - 1) {
                    charIndex = 1; // 重置字符索引
                    currentLine++; // 移动到下一行

                    // A page boundary sets needsScroll so the caller can turn the page. Running
                    // out of segments sets finished.
                    if (currentLine < lines.length) {
                        if (lines[currentLine].lineNo >= scrollOffset + visibleLines) {
                            needsScroll = true;
                        }
                    } else {
                        finished = true;
                    }
                }
                return;
            }
        }
    }

    /**
     * Pointing currentLine past the end shows all text at once.
     */
    public final void resetVisibleLines(int visibleLines) {
        this.visibleLines = visibleLines;
        contentHeight = this.visibleLines * lineHeight; // 更新内容高度
        currentLine = lines.length;
    }

    /**
     * Draws every segment with no typing. If the rows fit, they are drawn in place. Otherwise,
     * inside a clipped window, the text holds still for 50 ticks and then moves up 1 px per tick.
     * With rowCount 5, the cycle ends and resets once scrollTicks exceeds 200.
     */
    public final void drawAnimated(Graphics g) {
        g.setFont(font);
        final int drawX = textX + 9 + 1;
        final int drawY = textY + 9 + 5 + 1; // 内边距
        for (int i = 0; i < lines.length; i++) {
            g.setColor(colors[lines[i].colorIndex]);

            if (rowCount <= visibleLines) {
                g.drawString(lines[i].text, drawX + lines[i].x, drawY + (lines[i].lineNo - scrollOffset) * lineHeight, Graphics.TOP | Graphics.LEFT);
                done = true;
            } else {
                g.setClip(0, textY + 16 - 5, 176, visibleLines * lineHeight + 6);
                if (frameCounter++ >= 3) {
                    scrollTicks++;
                    frameCounter = 0;
                }
                if (scrollTicks < 50) {
                    g.drawString(lines[i].text, drawX + lines[i].x, drawY + (lines[i].lineNo - scrollOffset) * lineHeight, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString(lines[i].text, drawX + lines[i].x, drawY + (lines[i].lineNo - scrollOffset) * lineHeight - (scrollTicks - 50), Graphics.TOP | Graphics.LEFT);
                }

                if (scrollTicks - 50 > rowCount * 20 + 50) {
                    scrollTicks = 0;
                    done = true;
                }
                g.setClip(0, 0, 176, 208);
            }
        }
    }

    /**
     * Does nothing unless needsScroll is set. With rowCount 7 and 3 visible lines, scrollOffset
     * goes 0, 3, 6, and the next call sets finished because 6 + 3 is not below 7.
     */
    public final boolean advancePage() {
        if (needsScroll) {
            if (scrollOffset + visibleLines < rowCount) {
                scrollOffset += visibleLines;
                needsScroll = false;

                if (scrollable) {
                    boolean found = false;
                    for (int i = 0; i < lines.length; i++) {
                        if (scrollable && !found && lines[i].lineNo >= scrollOffset + visibleLines) {
                            currentLine = i;
                            found = true;
                        }
                    }
                    if (!found) {
                        currentLine = lines.length;
                    }
                }
            } else {
                finished = true;
            }

            // In scrollable mode the next call turns the page again without waiting for typing.
            if (scrollable) {
                needsScroll = true;
            }
        }
        return finished;
    }

    /**
     * The first press, with needsScroll false, completes the current page at once by moving
     * currentLine to the first segment past it, or to the end. The second press turns the page the
     * same way advancePage does. It returns finished.
     */
    public final boolean scrollForward() {
        if (!needsScroll) {
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].lineNo >= scrollOffset + visibleLines) {
                    currentLine = i;
                    charIndex = 1;
                    needsScroll = true;
                    break;
                }
            }
            if (!needsScroll) {
                currentLine = lines.length;
                needsScroll = true;
                charIndex = 1;
            }
        } else {
            if (scrollOffset + visibleLines < rowCount) {
                scrollOffset += visibleLines;
                needsScroll = false;

                if (scrollable) {
                    boolean found = false;
                    for (int i = 0; i < lines.length; i++) {
                        if (scrollable && !found && lines[i].lineNo >= scrollOffset + visibleLines) {
                            currentLine = i;
                            found = true;
                        }
                    }
                    if (!found) {
                        currentLine = lines.length;
                    }
                }
            } else {
                finished = true;
            }

            if (scrollable) {
                needsScroll = true;
            }
        }
        return finished;
    }

    /**
     * anchor holds Graphics flags. textX/textY
     * become the box's top-left corner; any other value keeps the position set by the constructor.
     */
    private void layout() {
        // For example, BOTTOM|HCENTER with anchorX 88, boxWidth 176 and 3 rows of 20 px gives
        // textX 0 and textY anchorY - 60.
        switch (anchor) {
            default:
                return;
            case Graphics.TOP | Graphics.HCENTER:
                textX = anchorX - (boxWidth >> 1);
                textY = anchorY;
                return;
            case Graphics.TOP | Graphics.LEFT:
                textX = anchorX;
                textY = anchorY;
                return;
            case Graphics.TOP | Graphics.RIGHT:
                textX = anchorX - boxWidth;
                textY = anchorY;
                return;
            case Graphics.BOTTOM | Graphics.HCENTER:
                textX = anchorX - (boxWidth >> 1);
                textY = anchorY - contentHeight;
                return;
            case Graphics.BOTTOM | Graphics.LEFT:
                textX = anchorX;
                textY = anchorY - contentHeight;
                return;
            case Graphics.BOTTOM | Graphics.RIGHT:
                textX = anchorX - boxWidth;
                textY = anchorY - contentHeight;
                return;
        }
    }

    /**
     * These values match type and the option constructors' row argument.
     */
    private static final int TEXTRENDER_NORMAL = 0;
    private static final int TEXTRENDER_INFOBOX = 1;
    private static final int TEXTRENDER_ANIMATED = 2;
    private static final int TEXTRENDER_OPTION = 3;

    public TextPanel(MainCanvas game, String t, boolean scrollable) {
        this.game = game;
        // Indexed by textSize - 4 for textSize 4 to 11. The last entry serves long or empty text,
        // and the second-to-last serves textSize 1 to 3.
        byte[] anchorXByLength = new byte[]{43, 35, 27, 19, 11, 3, -5, 55, 10};
        GraphicsUtil.animationEnded = false;
        restartAnimation();

        this.type = TEXTRENDER_ANIMATED;
        this.textX = 0 + 2; // 文本 X 偏移
        this.textY = 0; // 文本 Y 偏移
        this.boxWidth = 176; // 盒子宽度
        this.contentHeight = 0;
        this.lineHeight = 20; // 行高
        contentHeight = visibleLines * lineHeight; // 内容高度
        this.scrollable = scrollable; // 是否可滚动
        this.caption = t; // 文本内容

        // 将文本按指定宽度（减去 40 像素的填充）折行
        wrapText(this.caption, boxWidth - 40);

        // textSize 4 falls in the first branch and gets align 1. textSize 0 gets align 4, the same
        // as long text.
        if (textSize <= 4) {
            align = 1;
            if (textSize == 0) {
                align = 4;
            }
        } else if ((textSize > 4) && (textSize <= 9)) {
            align = 2;
        } else if ((textSize > 9) && (textSize < 12)) {
            align = 3;
        } else if (textSize >= 12) {
            align = 4;
        }

        // 根据文本内容调整锚点位置
        if ((textSize >= 4) && (textSize < 12)) {
            this.anchorX = anchorXByLength[textSize - 4];
            this.anchorY = 63 + 11; // 中等长度文本
        } else if (textSize >= 12) {
            this.anchorX = anchorXByLength[anchorXByLength.length - 1];
            this.anchorY = 63; // 长文本
        } else if (textSize == 0) {
            this.anchorX = anchorXByLength[anchorXByLength.length - 1];
            this.anchorY = 71;
        } else {
            this.anchorX = anchorXByLength[anchorXByLength.length - 2];
            this.anchorY = 71; // 短文本
        }
        layout();
    }

    public TextPanel(MainCanvas game, String t, boolean scrollable, int x) {
        // Only the last entry is read, so anchorX is 14.
        byte[] anchorXByLength = new byte[]{78, 70, 62, 54, 46, 38, 30, 22, 14};
        this.game = game;
        GraphicsUtil.animationEnded = false;
        restartAnimation();

        this.type = TEXTRENDER_ANIMATED;
        this.textX = 0 + 2; // 文本 X 偏移
        this.textY = 0; // 文本 Y 偏移
        this.boxWidth = 176; // 盒子宽度
        this.contentHeight = 0;
        this.lineHeight = 20; // 行高
        contentHeight = visibleLines * lineHeight; // 内容高度
        this.scrollable = scrollable; // 是否可滚动
        this.caption = t; // 文本内容

        // 将文本按指定宽度（减去 60 像素的填充）折行
        wrapText(this.caption, boxWidth - 60);
        // The caller's x sets the animation index directly instead of deriving it from textSize.
        this.align = (byte) x; // 文本对齐方式
        this.anchorX = anchorXByLength[anchorXByLength.length - 1];
        this.anchorY = 53; // 固定锚点
        layout();
    }

}
