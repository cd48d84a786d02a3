/*
 * Draws two menu-related screens of a Canvas game: an options panel and a general menu screen with
 * a title, a three-row scrolling item list, a modal dialog overlay and a loading indicator. Both
 * methods read shared public state (menuMode, optionIndex, optionValue, scroll and dialog
 * geometry, the texts table and the font Node) and mostly draw, but they also write textBuffer,
 * busy, softkeyShown, loadingIconShown and scrollTop. paintMenu can also call prepareText and
 * loadText, which shift textOffset. menuMode picks the layout: 1 is a scrolling text view, 4 to 6
 * add a dialog, and 7 in the options panel shows one wrapped message. Bit 9 of flags gates the
 * arrow hints in the lists and the dialog.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;

/**
 * Canvas that also implements Runnable; its public fields are the state that the paint methods
 * below read and partly update.
 */
public final class Game extends Canvas implements Runnable {
    /**
     * Indexed as [stageIndex][item index] to get the text id drawn for each stage entry in a list
     * whose items carry text id 270.
     */
    public int[][] stageNameIds;
    public Thread thread;
    public int currentState;
    public int flags;
    public boolean running;
    public Node font;
    public CompositingMode compositing;
    /**
     * Entry 327 is read as a signed short from its low 16 bits and used as a sprite height when
     * the root-menu side arrows are centred vertically.
     */
    public int[] spriteInfo;
    public Image[] images;
    public byte[][] resources;
    public Image[] extraImages;
    public long startTime;
    public boolean active;
    public int width;
    public int height;
    public boolean initialized;
    public int frameCount;
    public int tick;
    public int optionValue;
    public boolean repaintPending;
    public int[] values;
    public int subState;
    public boolean busy;
    /**
     * Any nonzero value makes paintOptions draw the busy sprite and set busy to true.
     */
    public int pendingTasks;
    public Camera camera;
    public short[] shortTable;
    public Node profile;
    public String[] texts;
    public int optionIndex;
    public String textBuffer;
    public int lineCount;
    public int viewHeight;
    public int screen;
    public int textColor;
    public int highlightColor;
    public int loadTarget;
    public int loadProgress;
    public boolean loading;
    public boolean loadingIconShown;
    public int scrollTop;
    public int dialogLineCount;
    public Node rootMenu;
    public Node currentMenu;
    public byte menuMode;
    /**
     * Index 0 or 1 into the two button columns of a menuMode 4 dialog; it picks which button gets
     * the highlight bar.
     */
    public int dialogChoice;
    public int scrollLine;
    public int lineHeight;
    public boolean hideScrollbar;
    public int textOffset;
    /**
     * Together with dialogVisibleLines, sets the range of wrapped lines passed to drawWrapped, and
     * so which arrows are shown.
     */
    public int dialogFirstLine;
    public int dialogVisibleLines;
    public String dialogText;
    public int stageIndex;
    public int dialogTextColor;
    public int dialogMargin;
    public int dialogWidth;
    public int dialogHeight;
    public int dialogButtonHeight;
    public int dialogY;
    public int dialogX;
    public boolean softkeyShown;
    public boolean showScore;

    // 옵션 화면 (menuMode == 1 이면 스크롤 텍스트 화면)
    private void paintOptions() {
        // menuMode 1 skips the whole panel and falls through to the scrolling text view at the end
        // of the method.
        if (menuMode != 1) {
            setClip(0, 0, width, this.height);
            int height = this.height;
            // Four nested rectangles, each inset one to three pixels from the last, draw a layered
            // border with the panel fill inside.
            fillRect(-2, -2, width - 0 + 4, height + 4, 0);
            fillRect(-1, -1, width - 0 + 2, height + 2, 16777215);
            fillRect(0, 0, width - 0, height, 5592405);
            fillRect(3, 3, width - 0 - 6, height - 6, 6646889);
            int leftSoftkey;
            if (menuMode != 7) {
                font.drawString(texts[34], 0, texts[34].length(), width >> 1, 17, 5);
                // The selection bar sits at 44 + 20 * optionIndex; index 2 gives a 20px bar from y
                // 84, which covers row 2's text at 87 when rows 0 and 1 are both visible.
                fillRect(0, 44 + 20 * optionIndex, width - 0, 20, 8947848);
                // y starts at 30 and each visible row adds 20 before its text is drawn at y - 3,
                // so rows shift up when earlier options are hidden. Row 0 is always drawn at the
                // fixed y 47.
                int y = 20 + 10;
                if (isOptionVisible(0)) {
                    y += 20;
                    font.drawString(texts[36], 0, texts[36].length(), width >> 1, 47, 5);
                }
                if (isOptionVisible(1)) {
                    y += 20;
                    font.drawString(texts[39], 0, texts[39].length(), width >> 1, y - 3, 5);
                }
                if (isOptionVisible(2)) {
                    y += 20;
                    textBuffer = "";
                    textBuffer = new StringBuffer().append(textBuffer).append(texts[203]).toString();
                    textBuffer = new StringBuffer().append(textBuffer).append(" ").toString();
                    textBuffer = new StringBuffer().append(textBuffer).append(optionValue).toString();
                    font.drawString(textBuffer, 0, textBuffer.length(), width >> 1, y - 3, 5);
                }
                // 값 조절 화살표 (0..5)
                if (optionIndex == 2 && (flags >> 9 & 1) == 1) {
                    if (optionValue > 0) {
                        drawLeftArrow(20, y - 3);
                    }
                    if (optionValue < 5) {
                        drawRightArrow(width - 20 - 4, y - 3);
                    }
                }
                if (isOptionVisible(3)) {
                    y += 20;
                    font.drawString(texts[28], 0, texts[28].length(), width >> 1, y - 3, 5);
                }
                // Row 4 does not advance y; its text goes one row below the current y.
                if (isOptionVisible(4)) {
                    font.drawString(texts[37], 0, texts[37].length(), width >> 1, y + 20 - 3, 5);
                }
                resetClip();
                drawSoftkey(36, 1);
                // While the numeric row 2 is selected, no left softkey is drawn.
                if (optionIndex != 2) {
                    leftSoftkey = 11;
                    drawSoftkey(leftSoftkey, 0);
                }
            } else {
                // In mode 7 the message is wrapped to width - 8 and centred both horizontally and
                // at half of viewHeight.
                leftSoftkey = 2;
                font.drawWrapped(texts[42], 0, texts[42].length(), width - 8, width >> 1, viewHeight >> 1, 5, 0, -1, -1);
                resetClip();
                drawSoftkey(3, 1);
                drawSoftkey(leftSoftkey, 0);
            }
            boolean isBusy;
            // The busy flag mirrors pendingTasks, and the sprite is centred on the screen, offset
            // by 8 and 12 pixels.
            if (pendingTasks != 0) {
                isBusy = true;
                drawSprite(394, (width >> 1) - 8, (this.height >> 1) - 12);
            } else {
                isBusy = false;
            }
            busy = isBusy;
            return;
        }
        fillRect(0, 0, width, this.height, 6646889);
        setClip(0, 4, width, viewHeight);
        // Text lines start from 1024 plus textOffset, and drawTextLines draws one more line than
        // fits fully, so a partly scrolled line is still covered.
        int top = 1024 + textOffset;
        drawTextLines(top, scrollLine, viewHeight / lineHeight + 1);
        int fillTop = top;
        fillRect(0, fillTop, width, viewHeight - fillTop, 255);
        // 스크롤바
        if (lineCount * lineHeight > viewHeight && !hideScrollbar) {
            setClip(0, 0, width, this.height);
            fillRect(width - 4, 4, 3, viewHeight, 16711680);
            int thumbY = (viewHeight - 6) * scrollLine / lineCount + 4;
            int thumbHeight = (viewHeight - 6) * (viewHeight / lineHeight) / lineCount;
            // The clamp keeps the thumb no longer than the track.
            if (thumbHeight > viewHeight - 6) {
                thumbHeight = viewHeight - 6;
            }
            fillRect(width - 3, 3 + thumbY, 1, thumbHeight, 16777215);
        }
        resetClip();
        drawSoftkey(13, 1);
    }

    // 메뉴 화면 그리기 (타이틀, 메뉴 목록, 대화상자)
    private void paintMenu() {
        setClip(0, 0, width, this.height);
        int height = this.height;
        int hasAction = 0;
        softkeyShown = false;
        if (screen != 1) {
            if (screen != 3) {
                return;
            }
            // In state 4098, outside text mode, the screen is cleared and a text resource is
            // loaded, after which textOffset is shifted down by the screen height. Exceptions and
            // Errors are only logged, so painting carries on after a failed load.
            if (currentState == 4098 && menuMode != 1) {
                fillRect(0, 0, width, this.height, 0);
                try {
                    prepareText();
                    loadText(getResourceName(3), true);
                    textOffset += this.height << 8;
                } catch (Exception e) {
                    e.printStackTrace();
                    logError(0, "d:\\ptotest\\ff_fugitive_low\\src\\menu_share.hpp", 3971, e.toString());
                } catch (Error e) {
                    logError(0, "d:\\ptotest\\ff_fugitive_low\\src\\menu_share.hpp", 3971, e.toString());
                }
            } else if (menuMode != 1) {
                if (currentMenu == null) {
                    return;
                }
                setClip(0, 0, width, height);
                drawMenuBackground(height);
                resetClip();
                // Flags of the selected item decide below whether a left action softkey is
                // offered.
                int itemFlags = currentMenu.items[currentMenu.value].flags;
                int rightSoftkey;
                // In dialog modes 4 to 6 the softkeys are fixed (11 and 267) whatever the menu
                // type.
                if (menuMode != 4 && menuMode != 5 && menuMode != 6) {
                    if (currentMenu.type != 22) {
                        if (currentMenu.type != 20) {
                            if (currentMenu.type != 24) {
                                if (currentMenu.type != 25) {
                                    // An action is offered when the selected item has nonzero
                                    // flags without bit 0x2000. For flags exactly 264, its value
                                    // must also be no more than profile.levels[stageIndex] and
                                    // stageIndex no more than maxLevel; for example, levels 2 and
                                    // value 3 gives no action.
                                    if (itemFlags != 0 && (currentMenu.items[currentMenu.value].flags & 0x2000) == 0 && (itemFlags != 264
                                            || itemFlags == 264 && currentMenu.items[currentMenu.value].value <= profile.levels[stageIndex] && stageIndex <= profile.maxLevel)) {
                                        hasAction = 1;
                                    }
                                } else if (!isMenuLocked()) {
                                    drawSoftkey(13, 1);
                                }
                            } else if (!isMenuLocked()) {
                                drawSoftkey(13, 1);
                            }
                        }
                    } else if (!isMenuLocked()) {
                        drawSoftkey(272, 0);
                    }
                    // Submenus get softkey 13 and the root gets 10. Types 20, 22, 24 and 25 get it
                    // only when isMenuLocked is false.
                    if (currentMenu != rootMenu) {
                        if (currentMenu.type != 25 && currentMenu.type != 24 && currentMenu.type != 20 && currentMenu.type != 22 || !isMenuLocked()) {
                            rightSoftkey = 13;
                            drawSoftkey(rightSoftkey, 1);
                        }
                    } else {
                        rightSoftkey = 10;
                        drawSoftkey(rightSoftkey, 1);
                    }
                } else {
                    drawSoftkey(11, 0);
                    rightSoftkey = 267;
                    drawSoftkey(rightSoftkey, 1);
                }
                if (menuMode == 3) {
                    font.setColor(textColor);
                    int length = ((Object[]) null).length;
                    Node renderer = font;
                    return;
                }
                // The list start depends on the menu: the root starts at height - 60 with no
                // title, types 20 to 24 start at 30 with a title, type 25 has no title, types 3
                // and 4 move down 40 with no title, and other types start mid-screen with a title.
                int centerX = width >> 1;
                int y = (this.height >> 1) + 0;
                int showTitle = 1;
                if (currentMenu != rootMenu) {
                    if (currentMenu.type != 20 && currentMenu.type != 21 && currentMenu.type != 24 && currentMenu.type != 23 && currentMenu.type != 22) {
                        if (currentMenu.type != 25) {
                            if (currentMenu == rootMenu || currentMenu.type == 4 || currentMenu.type == 3) {
                                y += 40;
                                showTitle = 0;
                            }
                        } else {
                            showTitle = 0;
                        }
                    } else {
                        y = 30;
                        showTitle = 1;
                    }
                } else {
                    y = this.height - 60;
                    showTitle = 0;
                }
                if (showTitle != 0) {
                    // Type 20 titles are wrapped across the full width; all other titles are drawn
                    // on one line.
                    if (currentMenu.type != 20) {
                        if (currentMenu.textId == 105) {
                            y += 0;
                        }
                        font.drawString(texts[currentMenu.textId], 0, texts[currentMenu.textId].length(), centerX, y, 1);
                    } else {
                        font.drawWrapped(texts[currentMenu.textId], 0, texts[currentMenu.textId].length(), width, width >> 1, y, 1, 1, 0, 1);
                    }
                    // The title takes 33px before the first row.
                    y += 33;
                }
                // softkeyShown was cleared at the start of the method, so the action softkey is
                // drawn only if nothing since then has set it.
                if (hasAction != 0 && !softkeyShown) {
                    drawSoftkey(11, 0);
                }
                // 선택 항목이 보이도록 스크롤 (한 화면에 3개)
                int first;
                // Keeps the selected item inside a three-row window. Example: scrollTop 0 and
                // value 4 gives 4 - 0 > 2, so scrollTop becomes 2 and rows 2, 3 and 4 show. A
                // value above scrollTop moves scrollTop up to that value.
                if (this.scrollTop <= currentMenu.value) {
                    if (currentMenu.value - this.scrollTop > 2) {
                        first = currentMenu.value - 3 + 1;
                        this.scrollTop = first;
                    }
                } else {
                    first = currentMenu.value;
                    this.scrollTop = first;
                }
                if (currentMenu != rootMenu) {
                    // The up arrow shows only in plain list mode, when rows are hidden above and
                    // flag bit 9 is set.
                    if (menuMode != 4 && menuMode != 5 && menuMode != 6 && this.scrollTop != 0 && (flags >> 9 & 1) != 0) {
                        drawUpArrow(width / 2, y);
                    }
                    int itemCount = currentMenu.count;
                    // Types 20, 21, 22, 24 and 25 list no rows; only their title or text is shown.
                    if (currentMenu.type == 20 || currentMenu.type == 21 || currentMenu.type == 24 || currentMenu.type == 25) {
                        itemCount = 0;
                    }
                    if (currentMenu.type == 22) {
                        itemCount = 0;
                    }
                    int index = this.scrollTop;
                    // Draws at most three rows from scrollTop, 25px apart, and highlights the
                    // selected one with the bar and highlightColor.
                    while (index < itemCount && index < this.scrollTop + 3) {
                        Node renderer;
                        int color;
                        if (index == currentMenu.value) {
                            drawSelectionBar(y + 1);
                            renderer = font;
                            color = this.highlightColor;
                        } else {
                            renderer = font;
                            color = textColor;
                        }
                        renderer.setColor(color);
                        int textId = currentMenu.items[index].textId;
                        if (textId != 255) {
                            Node textRenderer;
                            String text;
                            String measured;
                            if (textId == 79) {
                                // Percent is levels * 100 / 4, capped at 100; levels 3 gives 75%
                                // and levels 5 gives 125, which is capped to 100.
                                int percent = profile.levels[stageIndex] * 100 / 4;
                                if (percent > 100) {
                                    percent = 100;
                                }
                                this.textBuffer = "";
                                this.textBuffer = new StringBuffer().append(this.textBuffer).append(texts[textId]).toString();
                                this.textBuffer = new StringBuffer().append(this.textBuffer).append(" (").toString();
                                this.textBuffer = new StringBuffer().append(this.textBuffer).append(percent).toString();
                                this.textBuffer = new StringBuffer().append(this.textBuffer).append("%)").toString();
                                textRenderer = font;
                                text = this.textBuffer;
                                measured = this.textBuffer;
                                textRenderer.drawString(text, 0, measured.length(), centerX, y + 0, 1);
                            } else if (textId == 270) {
                                // The row text comes from stageNameIds. The icon sits left of the
                                // centred text at half its width plus 14.
                                int nameId = stageNameIds[stageIndex][index];
                                font.drawString(texts[nameId], 0, texts[nameId].length(), centerX, y + 0, 1);
                                int iconOffset = font.stringWidth(texts[nameId], 0, texts[nameId].length()) / 2 + 14;
                                int icon;
                                // Icon 310 when the row index is above levels[stageIndex] or the
                                // stage is above maxLevel, 306 when the index equals levels, and
                                // 314 when it is below.
                                if (index <= profile.levels[stageIndex] && stageIndex <= profile.maxLevel) {
                                    if (index >= profile.levels[stageIndex]) {
                                        icon = 306;
                                    } else {
                                        icon = 314;
                                    }
                                } else {
                                    icon = 310;
                                }
                                drawSprite(icon, centerX - iconOffset, y + 4);
                            } else if (textId == 203) {
                                this.textBuffer = "";
                                this.textBuffer = new StringBuffer().append(this.textBuffer).append(texts[textId]).toString();
                                this.textBuffer = new StringBuffer().append(this.textBuffer).append(" ").toString();
                                this.textBuffer = new StringBuffer().append(this.textBuffer).append(optionValue).toString();
                                font.drawString(this.textBuffer, 0, this.textBuffer.length(), centerX, y + 0, 1);
                                if (index == currentMenu.value && (flags >> 9 & 1) == 1) {
                                    if (optionValue > 0) {
                                        drawLeftArrow(20, y + 7);
                                    }
                                    if (optionValue < 5) {
                                        drawRightArrow(width - 20 - 4, y + 7);
                                    }
                                }
                            } else {
                                textRenderer = font;
                                text = texts[textId];
                                measured = texts[textId];
                                textRenderer.drawString(text, 0, measured.length(), centerX, y + 0, 1);
                            }
                        } else {
                            // 텍스트 없는 항목은 색 막대로 표시
                            int barWidth = width >> 2;
                            fillRect(centerX - (barWidth >> 1), y + 10, barWidth, 8, currentMenu.items[index].value);
                        }
                        index++;
                        y += 25;
                    }
                    // The down arrow shows only in plain list mode when rows remain after the last
                    // one drawn.
                    if (menuMode == 0 && index != currentMenu.count && itemCount > 0 && (flags >> 9 & 1) == 1) {
                        drawDownArrow(width / 2, y + 6);
                    }
                } else {
                    // The root menu shows only its selected item, with side sprites when flag bit
                    // 9 is clear, which is the opposite of the list arrows' condition.
                    drawSelectionBar(y + 1);
                    int selected = currentMenu.value;
                    int textId = currentMenu.items[selected].textId;
                    font.setColor(this.highlightColor);
                    font.drawString(texts[textId], 0, texts[textId].length(), centerX, y + 0, 1);
                    if (menuMode == 0 && (flags & 0x200) == 0) {
                        // Shift binds looser than minus, so this is (26 - h) >> 1; a sprite height
                        // of 10 centres the arrows 8px into the 26px row.
                        int arrowY = y + (26 - (short) ((spriteInfo[327] & 0xffff) >> 0) >> 1);
                        drawSprite(326, 3, arrowY + 1);
                        drawSprite(322, width - 12 - 9, arrowY + 1);
                    }
                }
            } else {
                // Text mode repeats the options panel's scrolling text view and its scrollbar
                // formula.
                fillRect(0, 0, width, this.height, 6646889);
                setClip(0, 4, width, viewHeight);
                drawTextLines(1024 + textOffset, scrollLine, viewHeight / lineHeight + 1);
                if (lineCount * lineHeight > viewHeight && !hideScrollbar) {
                    setClip(0, 0, width, this.height);
                    fillRect(width - 4, 4, 3, viewHeight, 16711680);
                    int thumbY = (viewHeight - 6) * scrollLine / lineCount + 4;
                    int thumbHeight = (viewHeight - 6) * (viewHeight / lineHeight) / lineCount;
                    if (thumbHeight > viewHeight - 6) {
                        thumbHeight = viewHeight - 6;
                    }
                    fillRect(width - 3, 3 + thumbY, 1, thumbHeight, 16777215);
                }
                setClip(0, 0, width, this.height);
                resetClip();
                drawSoftkey(13, 1);
            }
        } else {
            fillRect(0, 0, width, this.height, 0);
            drawSprite(368, 0, 0);
            // The splash text wraps to width - 16, centred at y 250.
            font.drawWrapped(texts[204], 0, texts[204].length(), width - 16, width >> 1, 250, 1, 0, -1, -1);
        }
        // 대화상자
        if (menuMode == 4 || menuMode == 5 || menuMode == 6) {
            fillRect(dialogX - 2, dialogY - 2, dialogWidth + 4, dialogHeight + dialogButtonHeight + 4, 0);
            fillRect(dialogX - 1, dialogY - 1, dialogWidth + 2, dialogHeight + dialogButtonHeight + 2, 16777215);
            fillRect(dialogX, dialogY - 0, dialogWidth, dialogHeight + 0, 6646889);
            fillRect(dialogX, dialogY + dialogHeight, dialogWidth, dialogButtonHeight, 5592405);
            font.setColor(dialogTextColor);
            fillRect(dialogX, dialogY - 0, dialogWidth, 5, 5592405);
            // The down arrow needs dialogFirstLine + dialogVisibleLines < dialogLineCount - 1, so
            // it hides while one unseen line remains.
            if (dialogFirstLine + dialogVisibleLines < dialogLineCount - 1 && (flags >> 9 & 1) == 1) {
                drawDownArrow(dialogX + (dialogWidth >> 1), dialogY + dialogHeight);
            }
            if (dialogFirstLine > 0 && (flags >> 9 & 1) == 1) {
                drawUpArrow(dialogX + (dialogWidth >> 1), dialogY + 3);
            }
            font.drawWrapped(dialogText, 0, dialogText.length(), width - dialogMargin * 3, width / 2, dialogY + 5 - 0, 1, 0, dialogFirstLine, dialogFirstLine + dialogVisibleLines);
            // The score line joins texts[156] with profile.type and sits 20px per line below the
            // dialog top, one line past dialogLineCount.
            if (showScore) {
                String label = new String(texts[156]);
                this.textBuffer = new StringBuffer().append("").append(profile.type).toString();
                String line = new StringBuffer().append(label).append(" ").append(this.textBuffer).toString();
                int lineY = dialogY + 20 * (dialogLineCount + 1);
                font.drawString(line, 0, line.length(), width >> 1, lineY, 1);
            }
            int buttonY;
            Node renderer;
            String buttonText;
            int length;
            int buttonX;
            // Two buttons: columns[1] = width / 3 and columns[0] = twice that, so width 240 puts
            // texts[3] at 160 and texts[2] at 80. The 80px bar goes under the column chosen by
            // dialogChoice.
            if (menuMode == 4) {
                // 두 개의 선택 버튼
                font.setColor(this.highlightColor);
                int[] positions = {0, 0};
                positions[1] = width / 3;
                int[] columns = positions;
                columns[0] = columns[1] * 2;
                buttonY = dialogY + dialogHeight + 1;
                fillRect(columns[dialogChoice] - 40, buttonY, 80, 16, 0);
                font.drawString(texts[3], 0, texts[3].length(), columns[0], buttonY - 1 - 6, 1);
                renderer = font;
                buttonText = texts[2];
                length = texts[2].length();
                buttonX = columns[1];
            } else {
                // Modes 5 and 6 have a single centred button using texts[12].
                font.setColor(this.highlightColor);
                buttonX = width >> 1;
                buttonY = dialogY + dialogHeight + 1;
                fillRect(buttonX - 40, buttonY, 80, 16, 0);
                renderer = font;
                buttonText = texts[12];
                length = texts[12].length();
            }
            renderer.drawString(buttonText, 0, length, buttonX, buttonY - 1 - 6, 1);
        }
        // The loading sprite shows while progress is below target, and loadingIconShown records
        // that it was drawn.
        if (loading && loadProgress < loadTarget) {
            drawSprite(394, (width >> 1) - 8, (this.height >> 1) - 12);
            loadingIconShown = true;
            return;
        }
    }
}
