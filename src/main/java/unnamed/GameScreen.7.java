package unnamed;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Transform;

public final class GameScreen extends BaseCanvas implements Runnable {

    public int[] table;
    public Image[] frameImages = new Image[29];
    public byte[][] dataBlocks = new byte[11][];
    public Image[] iconImages = new Image[29];
    public long startTime;
    public boolean ready;
    public int screenWidth;
    public int screenHeight;
    public boolean paused;
    public int mode;
    public int introCounter;
    public int level2;
    public Thread gameThread;
    public int cooldown;
    public int count;
    public boolean dirty;
    public TextPainter painter;
    public Transform[] transforms;
    public CompositingMode blendMode;
    public CompositingMode altBlendMode;
    public short[] shortData;
    public int[] cosineTable;
    public int stringOffset;
    public byte phase;
    public int countdown;
    public boolean finished;
    public int timer;
    public GameData gameData;
    public LevelData config;
    public ModelPart[] bones;
    public int[] digitImages;
    public String displayText = "";
    public int cutsceneIndex = 0;
    public String[] strings = new String[277];
    public MenuState barMenu;
    public MenuState currentMenu;
    public byte menuMode;
    public int cursorRow;
    public int hitCounter;
    public int lineHeight;
    public boolean barHidden;
    public int barOffset;
    public int barMax;
    public int barHeight;
    public int stateCode;
    public int fontId;
    public int bottomLimit;
    public int currentTime;
    public int frameCount2;
    public boolean introPending;
    public boolean introDone;
    public int menuTop;
    public String titleText;
    public int listSize;
    public int firstVisible;
    public int selectLength;
    public String popupText;
    public int difficulty3;
    public int languageIndex;
    public int popupWidth;
    public int popupBoxW;
    public int popupBoxH;
    public int popupRowH;
    public int popupY;
    public int popupX;
    public boolean bannerShown;
    public boolean levelComplete;
    public final int[] fontMapA;
    public final int[] ammoThresholds;
    public final int[] fontMapC;
    public final int[] fontMapD;
    public final int[] dashTable;
    public final int[] frameIndexA;
    public final int[] fixedStates;
    public final int[][] animationFrames;

    // ===================== Drawing =====================

    private void drawScreen() {
        // The clip is reset first because the scroll area below narrows it, and a narrowed clip
        // would otherwise carry into the next frame.
        setClipRect(0, 0, screenWidth, screenHeight);
        int clipHeight = screenHeight;
        boolean showHint = false;
        // Cleared every frame so a value left from an earlier frame cannot suppress the hint check
        // further down.
        bannerShown = false;
        if (stateCode == 1) {
            fillRect(0, 0, screenWidth, screenHeight, 0);
            drawSpriteAt(368, 0, 0);
            painter.drawWrapped(strings[204], 0, strings[204].length(), screenWidth - 16, screenWidth >> 1, 135, 1, 0, -1, -1);
        } else {
            // Only states 1 and 3 draw anything. Other states return before the popup and the
            // overlay sprite as well.
            if (stateCode != 3) {
                return;
            }
            if (cooldown == 4098 && menuMode != 1) {
                fillRect(0, 0, screenWidth, screenHeight, 0);
                try {
                    repaintNow();
                    openLabelScreen(getMenuTextFile(3), true);
                    // Adds screenHeight times 256 to the scroll offset, the same offset that is
                    // added to 1024 when the labels are drawn.
                    barOffset += screenHeight << 8;
                } catch (Exception e) {
                    e.printStackTrace();
                    assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\menu_share.hpp", 3971, e.toString());
                } catch (Error e) {
                    assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\menu_share.hpp", 3971, e.toString());
                }
            } else if (menuMode == 1) {
                fillRect(0, 0, screenWidth, screenHeight, 6646889);
                setClipRect(0, 4, screenWidth, barHeight);
                // One row beyond the rows that fit whole is drawn, so a partly visible line still
                // shows at the bottom of the clip.
                drawLabels(1024 + barOffset, hitCounter, barHeight / lineHeight + 1);
                // scroll bar
                if (barMax * lineHeight > barHeight && !barHidden) {
                    setClipRect(0, 0, screenWidth, screenHeight);
                    fillRect(screenWidth - 4, 4, 3, barHeight, 16711680);
                    // The thumb position scales hitCounter over barMax into the track, which is
                    // barHeight - 6 tall and starts 4 pixels down. With barHeight 100, lineHeight
                    // 10, barMax 20 and hitCounter 5, thumbY is 94 * 5 / 20 + 4 = 27 and the thumb
                    // is 94 * 10 / 20 = 47 tall.
                    int thumbY = (barHeight - 6) * hitCounter / barMax + 4;
                    int thumbHeight;
                    if ((thumbHeight = (barHeight - 6) * (barHeight / lineHeight) / barMax) > barHeight - 6) {
                        thumbHeight = barHeight - 6;
                    }
                    fillRect(screenWidth - 3, 3 + thumbY, 1, thumbHeight, 16777215);
                }
                setClipRect(0, 0, screenWidth, screenHeight);
                drawFrame();
                drawText(13, 1);
            } else {
                // Returning here also skips the popup and the overlay sprite.
                if (currentMenu == null) {
                    return;
                }
                setClipRect(0, 0, screenWidth, clipHeight);
                paintMenu(clipHeight);
                drawFrame();
                MenuItem selected = currentMenu.items[currentMenu.selectedIndex];
                int action = selected.action;
                if (menuMode != 4 && menuMode != 5 && menuMode != 6) {
                    if (currentMenu.type == 22) {
                        if (!isIdle()) {
                            drawText(272, 0);
                        }
                    } else if (currentMenu.type != 20) {
                        if (currentMenu.type == 24) {
                            if (!isIdle()) {
                                drawText(13, 1);
                            }
                        } else if (currentMenu.type == 25) {
                            if (!isIdle()) {
                                drawText(13, 1);
                            }
                        } else if (action != 0
                                && (currentMenu.items[currentMenu.selectedIndex].action & 0x2000) == 0
                                && (action != 264 || action == 264 && currentMenu.items[currentMenu.selectedIndex].value <= gameData.progress[difficulty3] && difficulty3 <= gameData.unlockedDifficulty)) {
                            showHint = true;
                        }
                    }
                    if (currentMenu == barMenu) {
                        drawText(10, 1);
                    } else if (currentMenu.type != 25 && currentMenu.type != 24 && currentMenu.type != 20 && currentMenu.type != 22 || !isIdle()) {
                        drawText(13, 1);
                    }
                } else {
                    drawText(11, 0);
                    drawText(267, 1);
                }
                // Mode 3 shows only the centred title text and returns, so no rows, popup or
                // overlay are drawn.
                if (menuMode == 3) {
                    painter.setFont(fontId);
                    painter.drawString(titleText, 0, titleText.length(), screenWidth / 2, screenHeight / 2 - lineHeight, 1);
                    return;
                }
                int centerX = screenWidth >> 1;
                int y = screenHeight >> 2;
                if (currentMenu.type == 4 || currentMenu.type == 3) {
                    y = screenHeight >> 1;
                }
                boolean showTitle = true;
                if (currentMenu == barMenu) {
                    showTitle = false;
                    y = screenHeight - 40;
                } else if (currentMenu.type != 20 && currentMenu.type != 21 && currentMenu.type != 24 && currentMenu.type != 23 && currentMenu.type != 22) {
                    if (currentMenu.type == 25) {
                        showTitle = false;
                    } else if (currentMenu == barMenu || currentMenu.type == 4 || currentMenu.type == 3) {
                        showTitle = false;
                        y += 40;
                    }
                } else {
                    showTitle = true;
                    y = 24;
                }
                if (showTitle) {
                    if (currentMenu.titleId == 105) {
                        // This title is drawn 30 pixels lower than the others.
                        y += 30;
                    }
                    painter.drawString(strings[currentMenu.titleId], 0, strings[currentMenu.titleId].length(), centerX, y, 1);
                    y += 23;
                }
                int visibleRows = 3;
                if (currentMenu.type == 4 || currentMenu.type == 3) {
                    visibleRows = 1;
                }
                if (showHint && !bannerShown) {
                    drawText(11, 0);
                }
                // keep the selected row inside the visible window
                if (menuTop > currentMenu.selectedIndex) {
                    menuTop = currentMenu.selectedIndex;
                } else if (currentMenu.selectedIndex - menuTop > visibleRows - 1) {
                    menuTop = currentMenu.selectedIndex - visibleRows + 1;
                }
                if (currentMenu == barMenu) {
                    drawHeaderBand(y + 1);
                    int textId = currentMenu.items[currentMenu.selectedIndex].textId;
                    painter.setFont(bottomLimit);
                    painter.drawString(strings[textId], 0, strings[textId].length(), centerX, y + 2, 1);
                    // Bit 9 of count toggles the arrows, so they blink every 512 counts. The other
                    // list arrows test the same bit.
                    if (menuMode == 0 && (count & 0x200) == 0) {
                        drawSpriteAt(326, 3, y + 2);
                        drawSpriteAt(322, screenWidth - 12 - 9, y + 2);
                    }
                } else {
                    if (menuMode != 4 && menuMode != 5 && menuMode != 6 && menuTop != 0 && (count >> 9 & 1) != 0) {
                        drawDownArrow(screenWidth / 2, y);
                    }
                    int itemCount = currentMenu.itemCount;
                    // These menu types list no rows, so a count of 0 skips the row loop.
                    if (currentMenu.type == 20 || currentMenu.type == 21 || currentMenu.type == 24 || currentMenu.type == 25) {
                        itemCount = 0;
                    }
                    if (currentMenu.type == 22) {
                        itemCount = 0;
                    }
                    int row;
                    for (row = menuTop; row < itemCount && row < menuTop + visibleRows; row++) {
                        if (row != currentMenu.selectedIndex) {
                            painter.setFont(fontId);
                        } else {
                            drawHeaderBand(y + 1);
                            painter.setFont(bottomLimit);
                        }
                        int textId;
                        if ((textId = currentMenu.items[row].textId) == 255) {
                            int barWidth = screenWidth >> 2;
                            fillRect(centerX - (barWidth >> 1), y + 6, barWidth, 8, currentMenu.items[row].value);
                        } else if (textId == 79) {
                            // Four progress steps make 100 percent, so progress 3 shows 75%.
                            // Higher progress is capped at 100.
                            int percent = gameData.progress[difficulty3] * 100 / 4;
                            if (percent > 100) {
                                percent = 100;
                            }
                            displayText = "";
                            displayText = displayText + strings[textId];
                            displayText = displayText + " (";
                            displayText = displayText + percent;
                            displayText = displayText + "%)";
                            painter.drawString(displayText, 0, displayText.length(), centerX, y + 2, 1);
                        } else if (textId == 270) {
                            int nameId = animationFrames[difficulty3][row];
                            painter.drawString(strings[nameId], 0, strings[nameId].length(), centerX, y + 2, 1);
                            int offset = painter.stringWidth(strings[nameId], 0, strings[nameId].length()) / 2;
                            offset += 14;
                            int sprite;
                            // Rows below the progress get sprite 314 and the row equal to it gets
                            // 306. Rows past it, or any row on a difficulty above
                            // unlockedDifficulty, get 310.
                            if (row <= gameData.progress[difficulty3] && difficulty3 <= gameData.unlockedDifficulty) {
                                if (row < gameData.progress[difficulty3]) {
                                    sprite = 314;
                                } else {
                                    sprite = 306;
                                }
                            } else {
                                sprite = 310;
                            }
                            drawSpriteAt(sprite, centerX - offset, y + 7);
                        } else if (textId == 203) {
                            displayText = "";
                            displayText = displayText + strings[textId];
                            displayText = displayText + " ";
                            displayText = displayText + level2;
                            painter.drawString(displayText, 0, displayText.length(), centerX, y + 2, 1);
                            if (row == currentMenu.selectedIndex && (count >> 9 & 1) == 1) {
                                if (level2 > 0) {
                                    drawRightArrow(20, y + 7);
                                }
                                if (level2 < 5) {
                                    drawLeftArrow(screenWidth - 20 - 4, y + 7);
                                }
                            }
                        } else {
                            painter.drawString(strings[textId], 0, strings[textId].length(), centerX, y + 2, 1);
                        }
                        y += 16;
                    }
                    // Shown when the loop stopped before the last item, meaning more rows lie
                    // below the window.
                    if (menuMode == 0 && row != currentMenu.itemCount && itemCount > 0 && (count >> 9 & 1) == 1) {
                        drawUpArrow(screenWidth / 2, y + 3);
                    }
                }
            }
        }
        // popup box with its buttons
        if (menuMode == 4 || menuMode == 5 || menuMode == 6) {
            // Popup layers: a 2-pixel black border, a 1-pixel white border, the body, then a grey
            // strip of popupRowH for the buttons.
            fillRect(popupX - 2, popupY - 2, popupBoxW + 4, popupBoxH + popupRowH + 4, 0);
            fillRect(popupX - 1, popupY - 1, popupBoxW + 2, popupBoxH + popupRowH + 2, 16777215);
            fillRect(popupX, popupY - 0, popupBoxW, popupBoxH + 0, 6646889);
            fillRect(popupX, popupY + popupBoxH, popupBoxW, popupRowH, 5592405);
            painter.setFont(languageIndex);
            fillRect(popupX, popupY - 0, popupBoxW, 5, 5592405);
            // This arrow shows while wrapped lines remain after the visible window. The one at the
            // top shows while lines were skipped before it.
            if (firstVisible + selectLength < listSize - 1 && (count >> 9 & 1) == 1) {
                drawUpArrow(popupX + (popupBoxW >> 1), popupY + popupBoxH);
            }
            if (firstVisible > 0 && (count >> 9 & 1) == 1) {
                drawDownArrow(popupX + (popupBoxW >> 1), popupY + 3);
            }
            // Only wrapped lines firstVisible up to firstVisible + selectLength are drawn, which
            // makes the popup text scroll.
            painter.drawWrapped(popupText, 0, popupText.length(), screenWidth - popupWidth * 3, screenWidth / 2, popupY + 5 - 0, 1, 0, firstVisible, firstVisible + selectLength);
            if (levelComplete) {
                String label = new String(strings[156]);
                displayText = "" + gameData.total;
                String line = label + " " + displayText;
                // The total line sits one row of 16 pixels below the listSize rows of popup text.
                int lineY = popupY + 16 * (listSize + 1);
                painter.drawString(line, 0, line.length(), screenWidth >> 1, lineY, 1);
            }
            int buttonY;
            if (menuMode == 4) {
                painter.setFont(bottomLimit);
                // Index 1 sits at a third of the width and index 0 at two thirds; on a 240-wide
                // screen that is 80 and 160. cursorRow indexes this array, so it must be 0 or 1.
                int[] buttonX = new int[]{0, 0};
                buttonX[1] = screenWidth / 3;
                buttonX[0] = buttonX[1] * 2;
                buttonY = popupY + popupBoxH + 3;
                fillRect(buttonX[cursorRow] - 20, buttonY, 40, 13, 0);
                painter.drawString(strings[3], 0, strings[3].length(), buttonX[0], buttonY - 3 + 2, 1);
                painter.drawString(strings[2], 0, strings[2].length(), buttonX[1], buttonY - 3 + 2, 1);
            } else {
                painter.setFont(bottomLimit);
                int buttonCenter = screenWidth >> 1;
                buttonY = popupY + popupBoxH + 3;
                fillRect(buttonCenter - 20, buttonY, 40, 13, 0);
                painter.drawString(strings[12], 0, strings[12].length(), buttonCenter, buttonY - 3 + 2, 1);
            }
        }
        // The overlay sprite is drawn once frameCount2 falls below currentTime, and introDone
        // records that it has been shown.
        if (introPending && frameCount2 < currentTime) {
            drawSpriteAt(394, (screenWidth >> 1) - 8, (screenHeight >> 1) - 12);
            introDone = true;
        }
    }

    /**
     * Draws a band 18 pixels high, with 2 black pixels, 1 white pixel and a 12-pixel body,
     * mirrored at the bottom.
     */
    private void drawHeaderBand(int y) {
        this.fillRect(0, y, this.screenWidth, 18, 0);
        this.fillRect(0, y + 2, this.screenWidth, 14, 16777215);
        this.fillRect(0, y + 3, this.screenWidth, 12, 6646889);
    }

    private void refreshView() {
        this.resetMessage();
    }

    // ===================== Sprites =====================

    private void handleFlags(int var1) throws Exception {
        // Flag 512 marks the game finished at any time. Flag 128 acts only once countdown reaches
        // 12: it releases sprite 332 first, then moves to state 8 in game mode 2 and to state 7
        // otherwise.
        if ((var1 & 512) == 512) {
            this.finished = true;
        }

        if (this.countdown >= 12) {
            if ((var1 & 128) == 128) {
                this.releaseSpriteRef(332);
                if (this.config.gameMode == 2) {
                    this.setState(8);
                } else {
                    this.setState(7);
                }
            }
        }
    }

    /**
     * Resets one enemy sprite. A state above 255 also serves as a skin id, and its low byte picks
     * the animation (0x103 plays animation 3 with skin 0x103). States 0 to 3 clear the skin.
     * States 4 to 255 keep the skin but clear animator slots 1 to 3.
     */
    private void setSpriteState(int index, int spriteState) {

        bones[index].active = false;
        bones[index].hidden = false;

        // states above 255 carry their own skin
        if (spriteState > 255) {
            bones[index].animator.setSkin(spriteState);
        } else if (spriteState < 4) {
            bones[index].animator.setSkin(-1);
        } else {
            bones[index].animator.slots[3] = -1;
            bones[index].animator.slots[1] = -1;
            bones[index].animator.slots[2] = -1;
        }

        // Only the low byte reaches the animator and the model, so the skin part of a large state
        // never becomes an animation index.
        bones[index].animator.play(spriteState & 255, false, true);
        bones[index].applyState(spriteState & 255);
    }

    private void initSprites() {
        int[] playerStates = new int[6];

        int var3;
        for (var3 = 0; var3 < 6; ++var3) {
            playerStates[var3] = -1;
        }

        // hide default sprites
        for (var3 = 0; var3 < 3; ++var3) {
            this.bones[var3].hidden = true;
        }

        // player model
        if (playerStates[0] == -1) {
            playerStates[0] = this.gameData.selectedCharacter;
        }

        // A selection up to 255 is an index into characterIds. A larger one is used as the skin id
        // directly.
        if (playerStates[0] <= 255) {
            this.bones[0].animator.setSkin(this.gameData.characterIds[playerStates[0]]);
        } else {
            this.bones[0].animator.setSkin(playerStates[0]);
        }

        this.bones[0].active = true;
        this.bones[0].hidden = false;
        this.bones[0].alpha = 128;
        this.bones[0].animator.play(playerStates[0] & 255, true, true);
        this.bones[0].animator.looping = true;
        this.bones[0].applyState(playerStates[0] & 255);

        // Enemies fill bones 1 to enemyCount. playerStates holds 6 entries, so enemyCount must
        // stay at 5 or below.
        for (var3 = 1; var3 < this.config.enemyCount + 1; ++var3) {
            this.bones[var3].active = false;
            this.bones[var3].hidden = false;
            if (playerStates[var3] == -1) {
                // Random state per difficulty: 0 gives 0 to 1, 1 gives 0 to 2, 2 gives 1 to 2, 3
                // gives 2 to 3. Any other difficulty leaves the entry at -1.
                if (this.difficulty3 == 0) {
                    playerStates[var3] = Math.abs(this.nextRandom()) % 2;
                } else if (this.difficulty3 == 1) {
                    playerStates[var3] = Math.abs(this.nextRandom()) % 3;
                } else if (this.difficulty3 == 2) {
                    playerStates[var3] = Math.abs(this.nextRandom()) % 2 + 1;
                } else if (this.difficulty3 == 3) {
                    playerStates[var3] = Math.abs(this.nextRandom()) % 2 + 2;
                }
            }

            if (playerStates[var3] <= 255) {
                this.bones[var3].animator.setSkin(-1);
            } else {
                this.bones[var3].animator.setSkin(playerStates[var3]);
            }

            this.bones[var3].animator.play(playerStates[var3] & 255, false, true);
            this.bones[var3].applyState(playerStates[0] & 255);
        }
    }

    // ===================== Assets =====================

    private void preloadImages() {
        // Any Throwable ends preloading quietly, and every ref after the failing one stays
        // unloaded.
        try {
            this.loadSpriteRef(202, false);

            int var1;
            for (var1 = 0; var1 < 3; ++var1) {
                this.loadSpriteRef(this.fixedStates[var1], false);
            }

            this.loadSpriteRef(this.frameIndexA[this.cutsceneIndex], false);
            this.loadSpriteRef(this.fontMapC[this.cutsceneIndex], false);
            this.loadSpriteRef(this.fontMapA[this.cutsceneIndex], false);
            this.loadSpriteRef(this.ammoThresholds[this.cutsceneIndex], false);
            this.loadSpriteRef(198, false);
            this.loadSpriteRef(194, false);
            this.loadSpriteRef(190, false);
            this.loadSpriteRef(186, false);
            this.loadSpriteRef(182, false);
            this.loadSpriteRef(178, false);
            this.loadSpriteRef(174, false);
            this.loadSpriteRef(170, false);
            this.loadSpriteRef(166, false);
            this.loadSpriteRef(162, false);
            // Digit d maps to sprite ref 198 - 4 * d, so 7 maps to 170. These are the refs
            // preloaded just above, so number drawing finds them already loaded.
            this.digitImages = new int[10];
            this.digitImages[0] = 198;
            this.digitImages[1] = 194;
            this.digitImages[2] = 190;
            this.digitImages[3] = 186;
            this.digitImages[4] = 182;
            this.digitImages[5] = 178;
            this.digitImages[6] = 174;
            this.digitImages[7] = 170;
            this.digitImages[8] = 166;
            this.digitImages[9] = 162;
            this.loadSpriteRef(214, false);
            this.loadSpriteRef(210, false);
            this.loadSpriteRef(158, false);
            this.loadSpriteRef(154, false);
            this.loadSpriteRef(146, false);
            this.loadSpriteRef(142, false);
            this.loadSpriteRef(this.fontMapD[this.cutsceneIndex], false);
            this.loadSpriteRef(this.dashTable[this.cutsceneIndex], false);
            this.loadSpriteRef(138, false);
            this.loadSpriteRef(206, false);

            return;
        } catch (Throwable var3) {
            return;
        }
    }

}
