/*
 * Draws the game's screens onto the shared static screenGraphics. drawCurrentState dispatches on
 * state to the background, result, main-menu, loading and message screens. drawScreenMode draws
 * the name and code entry, scrolled text and notice pages chosen by screenMode. drawScreen draws
 * the menu layer chosen by activeMenu.state, including board progress and score-table pages. These
 * methods read many fields set elsewhere (strings, spriteTable, stateTime, the
 * scrollLine/partCount/endFrame text window) and write back a few (tempText, knockbackY,
 * hitFrames, networkReady, cameraNode.raceDelta).
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.TriangleStripArray;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Declared volatile, so a write from another thread is seen by the drawing code; when true,
	 * the online pages in drawScreen show their content, and when false they show a status line
	 * instead.
	 */
	public volatile boolean busy;

	/**
	 * Indexed by difficulty in drawScreen to choose the strings entry drawn as the board heading.
	 */
	public int[] menuTextIndex;

	/**
	 * Indexed by languageIndex to choose the sprite drawn on result states 4 and 6; altMenuIcons
	 * is used the same way for state 5.
	 */
	public int[] menuIcons;

	public int[] altMenuIcons;

	/**
	 * Chooses the heading in screenMode 4: 1, 2 or 3 each pick a strings entry, and any other
	 * value draws no heading.
	 */
	public static int bonusType;

	/**
	 * Static target for every fill, line and clip call in these methods.
	 */
	public static Graphics screenGraphics;

	/**
	 * Free-running time value whose bit 9 (mask 512) drives blinking arrows and bars, and whose
	 * bit 10 (mask 1024) drives the page-button blink.
	 */
	public int stateTime;

	public Actor font;

	public long startTime;

	public TriangleStripArray[] triangleStrips;

	/**
	 * Per-sprite packed data: entries 151 and 287 hold two signed 16-bit halves, the high half
	 * read as a width and the low half as a height.
	 */
	public int[] spriteTable;

	public byte[][] rawData;

	public Image[] altImages;

	public long lastTime;

	public boolean dirty;

	public int screenWidth;

	public int screenHeight;

	public boolean paused;

	public int viewY;

	public int counter;

	public boolean animating;

	public int messageMode;

	public int cursorX;

	public int messageIcon;

	public int messageTimer;

	public int endFrame;

	/**
	 * First visible line of a scrolled wrapped text; partCount is the number of lines shown and
	 * endFrame the total, so the window is scrollLine..scrollLine+partCount.
	 */
	public int scrollLine;

	public int partCount;

	public int gestureStage;

	public float aspectRatio;

	public float[] pathPoints;

	public Image backBuffer;

	public Graphics backGraphics;

	/**
	 * Selects the screen in drawCurrentState: 1 play, 2 loading, 3 main menu, 4 to 6 result, 7
	 * play with label, 8 message; other values draw nothing.
	 */
	public int state;

	public short colorKey;

	public int menuIndex;

	public int selectionTimer;

	public Actor board;

	public Actor cameraNode;

	public int activeIndex;

	public Actor[] actors;

	public int stepCount;

	public short[] collisionMap;

	public short[] indexB;

	public int languageIndex;

	public String[] strings;

	public Actor mainScreen;

	public Actor ladderNode;

	public Actor helpScreen;

	public Actor aboutScreen;

	public Actor keyNode;

	public int lastStep;

	public boolean gameOver;

	/**
	 * Scratch string reused by several draw paths; drawMessage and drawScreen overwrite it before
	 * drawing it.
	 */
	public String tempText;

	/**
	 * Written by drawScreen on page state 2 as a base value plus pageOffset * 32.
	 */
	public int hitFrames;

	public int pageOffset;

	/**
	 * Reset to 30 on every drawScreen call, then set to 23, 29 or 37 for page state 2 depending on
	 * which screen is active.
	 */
	public int knockbackY;

	public Actor activeMenu;

	public byte dialogMode;

	/**
	 * Compared against counters[i] to highlight a table row; when nonzero, it is also drawn under
	 * the table as a number.
	 */
	public int lineSpacing;

	public boolean showDetails;

	/**
	 * Chooses between strings 145 and 146 on the online pages whenever busy is false.
	 */
	public boolean failed;

	/**
	 * counters, entryScores and entryNames are parallel arrays read for table rows 0 to 4 in
	 * drawScreen.
	 */
	public int[] counters;

	public long[] entryScores;

	public String[] entryNames;

	public String inputText;

	public String infoLine3;

	public String errorText;

	public String hintText;

	public String infoLine4;

	public String debugText;

	public String buttonText;

	public int difficulty;

	public boolean networkReady;

	public boolean connected;

	/**
	 * Row limit for the state-20 table: rows with an index above it are drawn as empty, and a
	 * value of 0 or less skips the rows entirely.
	 */
	public int batteryLevel;

	public int screenMode;

	public String charSet;

	public boolean nameMode;

	public char[] nameChars;

	public char[] codeChars;

	/**
	 * Draws the in-play status area: a needle, stacked segment marks, three damage panels, a
	 * progress bar and, in state 1, a bottom strip sprite.
	 */
	private void drawStatus() {
		setClipRect(0, 0, screenWidth, screenHeight);
		drawSpriteAt(206, 0, 0);
		// Needle angle is three times actors[0].distance, clamped at 0; the line runs from (19,18)
		// with length set by the sine values shifted down 10 bits.
		int angle = actors[0].distance * 3;
		if (angle < 0) {
			angle = 0;
		}
		int startX = 19;
		int startY = 18;
		int endX = startX + (interpolateSin(angle - 21000) >> 10);
		int endY = startY + (-sinAngle(angle - 21000) >> 10);
		screenGraphics.setClip(0, 0, screenWidth, screenHeight);
		screenGraphics.setColor(16775581);
		screenGraphics.drawLine(startX, startY, endX, endY);
		int segment = 0;
		// One mark per curSegment, each 6 pixels higher: segment 0 at y 22, segment 1 at y 16.
		while (segment < actors[0].curSegment) {
			drawSpriteAt(202, 86, 22 - segment * 6);
			segment++;
		}
		// Each of the three panels takes its colour from the damage minus 25600 times its
		// position, so damage 30000 gives the values 30000, 4400 and -21200.
		int crash = actors[0].crashDamage;
		fillClippedRect(98, 8, 24, 19, levelToColor(crash));
		drawSpriteAt(210, 98, 8);
		crash -= 25600;
		fillClippedRect(123, 8, 24, 19, levelToColor(crash));
		drawSpriteAt(154, 123, 8);
		crash -= 25600;
		fillClippedRect(148, 8, 24, 19, levelToColor(crash));
		drawSpriteAt(142, 148, 8);
		// Clamping writes back into cameraNode.raceDelta, so the stored value never exceeds 100
		// after a draw.
		if (cameraNode.raceDelta > 100) {
			cameraNode.raceDelta = 100;
		}
		// Scales 0..100 to 0..144 pixels in 8-bit fixed point: 50 gives 12800 / 100 = 128, then
		// 128 * 144 >> 8 = 72; 100 gives 256 * 144 >> 8 = 144.
		int fillWidth = (cameraNode.raceDelta << 8) / 100 * 144 >> 8;
		if (fillWidth > 0) {
			int barColor = 16558596;
			// A full bar drops to colour 0 whenever stateTime bit 9 (mask 512) is clear, so it
			// alternates with that bit.
			if (fillWidth >= 144 && (stateTime & 512) == 0) {
				barColor = 0;
			}
			fillClippedRect(25, 38, fillWidth, 5, barColor);
		}
		setClipRect(0, 0, screenWidth, screenHeight);
		drawStatusBar();
		if (state == 1) {
			// The low 16 bits of spriteTable[151] are read as a signed height h, and (22 - h) >> 1
			// centres it in the bottom 22-pixel strip. For example, h = 10 puts it at screenHeight
			// - 16.
			drawSpriteAt(150, 0, (22 - (short) ((spriteTable[151] & 65535) >> 0) >> 1) + (screenHeight - 22));
		}
	}

	/**
	 * Dispatches on state to one screen routine; states not tested here draw nothing.
	 */
	private void drawCurrentState() {
		int screenState = this.state;
		if (screenState == 1) {
			drawBackground();
		} else if (screenState == 4 || screenState == 6 || screenState == 5) {
			int textIndex;
			// activeIndex 1, 2 and 3 map to strings 217, 218 and 219; any other value maps to 220.
			if (activeIndex != 1) {
				if (activeIndex == 2) {
					textIndex = 218;
				} else if (activeIndex == 3) {
					textIndex = 219;
				} else {
					textIndex = 220;
				}
			} else {
				textIndex = 217;
			}
			// gestureStage 0 draws over the play background, 1 draws a full-screen panel, and any
			// other value returns before the bottom label is drawn.
			if (gestureStage != 0) {
				if (gestureStage != 1) {
					return;
				}
				setClipRect(0, 0, screenWidth, screenHeight);
				setClipRect(0, 0, screenWidth, screenHeight);
				fillClippedRect(0, 0, screenWidth, screenHeight, 6646889);
				font.setColor(255, 255, 255);
				Actor target;
				String message;
				int len;
				int textX;
				int textY;
				if (this.state == 6) {
					target = font;
					message = strings[206];
					len = strings[206].length();
					textX = screenWidth >> 1;
					textY = 20;
					target.drawText(message, 0, len, textX, textY, 1);
				} else if (this.state == 5) {
					target = font;
					message = strings[117];
					len = strings[117].length();
					textX = screenWidth >> 1;
					textY = 40;
					target.drawText(message, 0, len, textX, textY, 1);
				} else if (gameOver) {
					font.drawWrapped(strings[98], 0, strings[98].length(), screenWidth - 16, screenWidth >> 1, 40, 1, 0,
							-1, -1);
				} else {
					font.drawText(strings[239], 0, strings[239].length(), screenWidth >> 1, 40, 1);
					if (cameraNode.posRaw > 0) {
						font.drawText(strings[textIndex], 0, strings[textIndex].length(), screenWidth >> 1, 60, 1);
					}
					// tempText is drawn right after this call, so the line shows whatever tempText
					// holds once formatTime(menuIndex) has run.
					formatTime(menuIndex);
					target = font;
					message = tempText;
					len = tempText.length();
					textX = screenWidth >> 1;
					textY = 80;
					target.drawText(message, 0, len, textX, textY, 1);
				}
			} else {
				drawBackground();
				font.setColor(255, 255, 255);
				setClipRect(0, 0, screenWidth, screenHeight);
				// State 5 uses altMenuIcons and skips the extra line; states 4 and 6 use
				// menuIcons, and only state 4 adds the extra line when posRaw is positive.
				if (this.state != 5) {
					drawSpriteAt(menuIcons[languageIndex], (screenWidth >> 1) - 62, screenHeight >> 1);
					int colorIndex = cameraNode.colorIndex;
					if (0 == 0 && cameraNode.posRaw > 0 && this.state != 6) {
						font.drawText(strings[textIndex], 0, strings[textIndex].length(), screenWidth >> 1, (screenHeight >> 1) + 25 + 3, 1);
					}
				} else {
					drawSpriteAt(altMenuIcons[languageIndex], (screenWidth >> 1) - 62, screenHeight >> 1);
				}
				drawStatusBar();
			}
			drawLabel(265, 0);
		} else if (screenState == 3) {
			paintMainMenu();
		} else if (screenState != 2) {
			if (screenState == 7) {
				drawBackground();
				drawStatusBar();
				// Same bottom-strip placement as in drawStatus, centred by the low 16 bits of
				// spriteTable[151].
				drawSpriteAt(150, 0, (22 - (short) ((spriteTable[151] & 65535) >> 0) >> 1) + (screenHeight - 22));
				drawLabel(269, 1);
			} else if (screenState == 8) {
				drawMessage();
			}
		} else {
			drawLoadingBar();
		}
	}

	/**
	 * Fills the background and a header band, then draws the page selected by screenMode; modes
	 * outside 1 to 7 draw only the background and status bar.
	 */
	private void drawScreenMode() {
		setClipRect(0, 0, screenWidth, screenHeight);
		fillClippedRect(0, 0, screenWidth, screenHeight, 5063493);
		fillClippedRect(0, 10, screenWidth, 17, 5984079);
		drawStatusBar();
		switch (screenMode) {
			case 1 :
				{
					drawCenteredText(139);
					// The margin is one sixteenth of the width on each side: a 240-pixel screen
					// gives a margin of 15 and a box width of 210.
					int margin = screenWidth >> 4;
					int boxWidth = screenWidth - (margin << 1);
					int boxHeight = 20;
					int nameBoxY = screenHeight >> 2;
					int codeBoxY = nameBoxY + 60;
					int labelY = nameBoxY - 20;
					String str = null;
					int cursorYPos;
					// nameMode decides which box gets the white frame, drawn 1 pixel larger on
					// every side than the box.
					if (nameMode) {
						cursorYPos = nameBoxY;
					} else {
						cursorYPos = codeBoxY;
					}
					fillClippedRect(margin - 1, cursorYPos - 1 + 5, boxWidth + 2, boxHeight + 2, 16777215);
					fillClippedRect(margin, nameBoxY + 5, boxWidth, boxHeight, 5592405);
					str = new String(nameChars);
					font.drawText(strings[140], 0, strings[140].length(), margin, labelY - 10, 0);
					font.drawText(str, 0, str.length(), margin, nameBoxY + 0, 0);
					// The code box and its label are added only when isModeTwo() or isModeThree()
					// holds; otherwise only the name is drawn.
					if (isModeTwo() || isModeThree()) {
						str = new String(codeChars);
						fillClippedRect(margin, codeBoxY, boxWidth, boxHeight, 5592405);
						font.drawText(strings[143], 0, strings[143].length(), margin, labelY + 60, 0);
						font.drawText(str, 0, str.length(), margin, codeBoxY + 0, 0);
					}
					drawLabel(13, 1);
					drawLabel(11, 0);
					return;
				}
			case 2 :
				drawCenteredText(139);
				font.drawWrapped(charSet, 0, charSet.length(), screenWidth - 5, screenWidth / 2, screenHeight >> 2, 1, 0, scrollLine, scrollLine + partCount);
				// The down arrow shows only while lines remain past the visible window
				// scrollLine..scrollLine+partCount, and both arrows need stateTime bit 9. The arrow
				// sits below partCount rows of 21 pixels.
				if (scrollLine + partCount + 1 < endFrame && (stateTime >> 9 & 1) == 1) {
					drawArrowDown(screenWidth >> 1, (screenHeight >> 2) + partCount * 21 + 10);
				}
				if (scrollLine > 0 && (stateTime >> 9 & 1) == 1) {
					drawArrowUp(screenWidth >> 1, (screenHeight >> 2) + 0);
				}
				drawLabel(11, 0);
				return;
			case 3 :
				{
					int y2 = 2;
					// The header band height is 17 pixels per wrapped line of strings[259].
					int h2 = 17 * font.wrapLines(strings[259], 0, strings[259].length(), screenWidth, y2, 1, 1);
					fillClippedRect(0, 10, screenWidth, h2, 5984079);
					font.drawWrapped(strings[259], 0, strings[259].length(), screenWidth, screenWidth >> 1, y2, 1, 1, 0, 1);
					// charSet is drawn only when it is not null.
					if (charSet != null) {
						font.drawWrapped(charSet, 0, charSet.length(), screenWidth - 16, screenWidth >> 1, screenHeight >> 2, 1, 0, -1, -1);
					}
					drawLabel(13, 1);
					return;
				}
			case 4 :
				switch (bonusType) {
					case 1 :
						drawCenteredText(126);
						break;
					case 2 :
						drawCenteredText(159);
						break;
					case 3 :
						drawCenteredText(160);
						break;
				}
				font.drawText(strings[146], 0, strings[146].length(), screenWidth >> 1, screenHeight >> 1, 1);
				return;
			case 5 :
				drawCenteredText(145);
				font.drawWrapped(strings[181], 0, strings[181].length(), screenWidth - 16, screenWidth >> 1, screenHeight >> 2, 1, 0, -1, -1);
				drawLabel(12, 0);
				return;
			case 6 :
				drawNameEntry();
				return;
			case 7 :
				drawMenuOptions();
				return;
			default :
				return;
		}
	}

	/**
	 * messageMode 1 draws scrolling text strings[cursorX] in a framed panel, mode 3 draws it
	 * wrapped on black, and every mode ends with the bottom label.
	 */
	private void drawMessage() {
		if (messageMode == 1) {
			setClipRect(0, 0, screenWidth, screenHeight);
			fillClippedRect(0, 0, screenWidth, screenHeight, 5918286);
			int startY = (screenHeight >> 1) - (screenHeight >> 5);
			drawPanelFrame((screenHeight >> 1) + 63);
			drawPanelFrame(169);
			drawSpriteAt(8, 0, 16);
			drawSpriteAt(messageIcon, 0, 38);
			// The text block starts half the height minus 1/32, plus 1/16 of the height; the
			// arrows and wrapped lines are positioned from this value.
			int textY = startY + (screenHeight >> 4);
			if (scrollLine + partCount + 1 < endFrame && (stateTime >> 9 & 1) == 1) {
				drawArrowDown(screenWidth >> 1, textY + 63 + 6);
			}
			if (scrollLine > 0 && (stateTime >> 9 & 1) == 1) {
				drawArrowUp(screenWidth >> 1, textY + 5);
			}
			font.drawWrapped(strings[cursorX], 0, strings[cursorX].length(), screenWidth - 5, screenWidth / 2, textY + 8, 1, 0, scrollLine, scrollLine + partCount);
			// Only message 104 appends strings[237] followed by lastStep, placed 12 pixels per
			// line of endFrame below the text.
			if (cursorX == 104) {
				startY = textY + 15 + endFrame * 12;
				tempText = "" + lastStep;
				String message = new String(strings[237]);
				message = message + tempText;
				font.drawText(message, 0, message.length(), screenWidth >> 1, startY, 1);
			}
		} else if (messageMode == 3) {
			fillClippedRect(0, 0, screenWidth, screenHeight, 0);
			int startY = screenHeight >> 1;
			font.drawWrapped(strings[cursorX], 0, strings[cursorX].length(), screenWidth - 16, screenWidth >> 1, startY, 1, 0, -1, -1);
		}
		drawLabel(265, 0);
	}

	/**
	 * Clips to the top offset rows, fills the menu colour, draws either the board view or the 3D
	 * scene, then overlays the text for the current activeMenu.state.
	 */
	private void drawScreen(int offset) {
		setClipRect(0, 0, screenWidth, offset);
		fillClippedRect(0, 0, screenWidth, screenHeight, 0);
		screenGraphics.setColor(5063493);
		screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
		if (activeMenu.state == 4 || activeMenu.state == 3) {
			drawSpriteAt(338, 0, 0);
			int modeIndex = difficulty;
			font.drawText(strings[menuTextIndex[modeIndex]], 0, strings[menuTextIndex[modeIndex]].length(), screenWidth >> 1, 0, 1);
			// This shift must stay paired with the translate(0, 10) below. Returning between them
			// would leave every later draw on screenGraphics offset by 10 pixels.
			screenGraphics.translate(0, -10);
			// The layers are cumulative: heightOffset 2 draws the first two layers, and the fourth
			// also appears whenever board.active is set.
			if (board.heightOffset > 0) {
				drawSpriteAt(298, 0, 0);
			}
			if (board.heightOffset > 1) {
				drawSpriteAt(290, 0, 0);
			}
			if (board.heightOffset > 2) {
				drawSpriteAt(302, 0, 0);
			}
			if (board.heightOffset > 3 || board.active) {
				drawSpriteAt(294, 0, 0);
			}
			// difficulty 0 to 3 selects where the marker sprite goes; other values draw no marker.
			switch (modeIndex) {
				case 0 :
					drawSpriteAt(318, 16, 125);
					break;
				case 1 :
					drawSpriteAt(318, 70, 126);
					break;
				case 2 :
					drawSpriteAt(318, 136, 156);
					break;
				case 3 :
					drawSpriteAt(318, 192, 176);
					break;
			}
			screenGraphics.translate(0, 10);
			if (activeMenu.state != 3) {
				tempText = "";
				tempText = tempText + strings[237];
				tempText = tempText + board.bestScore;
				font.drawText(tempText, 0, tempText.length(), screenWidth >> 1, 40, 1);
			}
			if (dialogMode == 0) {
				// offsetX is 11 when stateTime bit 9 is set, otherwise 12. Both arrows then step 1
				// pixel outward together: left x 2 versus 3, right x screenWidth-20 versus
				// screenWidth-21.
				int offsetX = 12 + (short) ((stateTime >> 9 & 1) == 1 ? -1 : 0);
				drawSpriteAt(326, offsetX - 9, (screenHeight >> 1) + 12);
				drawSpriteAt(322, screenWidth - offsetX - 9, (screenHeight >> 1) + 12);
			}
		} else {
			drawSpriteAt(332, 0, 0);
			renderScene();
		}
		int centerY = screenHeight >> 1;
		int centerX = screenWidth >> 1;
		String message;
		// States 22, 25, 24, 23 and 20 or 21 each pick their own text; when busy is false, most
		// show strings 145 or 146 depending on failed.
		if (activeMenu.state == 22) {
			int nextY = screenHeight >> 2;
			message = new String(strings[133]);
			if (busy) {
				// The debug text starts 20 pixels per wrapped line of message below it, and the
				// strings[184] prompt goes 40 pixels below that.
				int y2 = nextY + font.wrapLines(message, 0, message.length(), screenWidth - 16, nextY, 1, 0) * 20;
				font.drawWrapped(message, 0, message.length(), screenWidth - 16, screenWidth >> 1, nextY, 1, 0, -1, -1);
				font.drawWrapped(debugText, 0, debugText.length(), screenWidth - 16, screenWidth >> 1, y2, 1, 0, -1, -1);
				String tapMessage = new String(strings[184]);
				font.drawWrapped(tapMessage, 0, tapMessage.length(), screenWidth - 16, screenWidth >> 1, y2 + 40, 1, 0, -1, -1);
			} else {
				if (!failed) {
					font.drawText(strings[146], 0, strings[146].length(), centerX, centerY, 1);
				} else {
					font.drawText(strings[145], 0, strings[145].length(), centerX, centerY, 1);
				}
			}
		}
		if (activeMenu.state == 25) {
			int offsetY = screenHeight >> 2;
			if (busy) {
				font.drawWrapped(buttonText, 0, buttonText.length(), screenWidth - 5, screenWidth / 2, offsetY, 1, 0, scrollLine, scrollLine + partCount);
				if (scrollLine + partCount + 1 < endFrame && (stateTime >> 9 & 1) == 1) {
					drawArrowDown(screenWidth >> 1, offsetY + partCount * 21 + 10);
				}
				if (scrollLine > 0 && (stateTime >> 9 & 1) == 1) {
					drawArrowUp(screenWidth >> 1, offsetY);
				}
			} else {
				if (failed) {
					font.drawText(strings[145], 0, strings[145].length(), centerX, centerY, 1);
				} else {
					font.drawText(strings[146], 0, strings[146].length(), centerX, centerY, 1);
				}
			}
		}
		if (activeMenu.state == 24) {
			if (busy) {
				int enterY = screenHeight >> 3;
				// inputText is trimmed in place, so the field itself keeps the trimmed value; an
				// empty result shows strings[178] instead.
				inputText = inputText.trim();
				if (inputText.length() > 0) {
					int nameY = enterY + 20 * (font.wrapLines(strings[177], 0, strings[177].length(), screenWidth - 16, enterY + 20, 1, 0) + 1);
					message = "";
					font.drawWrapped(strings[177], 0, strings[177].length(), screenWidth - 16, screenWidth >> 1, enterY + 20, 1, 0, -1, -1);
					message = new String(message);
					message = message + inputText;
					font.drawWrapped(message, 0, message.length(), screenWidth - 16, screenWidth >> 1, nameY, 1, 0, -1, -1);
				} else {
					font.drawWrapped(strings[178], 0, strings[178].length(), screenWidth - 16, screenWidth >> 1, centerY, 1, 0, -1, -1);
				}
			} else {
				if (!failed) {
					font.drawText(strings[146], 0, strings[146].length(), centerX, centerY, 1);
				} else {
					font.drawText(strings[145], 0, strings[145].length(), centerX, centerY, 1);
				}
			}
		} else if (activeMenu.state == 23) {
			if (busy) {
				if (showDetails) {
					font.drawText(strings[246], 0, strings[246].length(), screenWidth >> 1, 80, 1);
					font.drawText(infoLine3, 0, infoLine3.length(), screenWidth >> 1, 100, 1);
					font.drawText(strings[247], 0, strings[247].length(), screenWidth >> 1, 130, 1);
					font.drawText(errorText, 0, errorText.length(), screenWidth >> 1, 150, 1);
					font.drawText(strings[245], 0, strings[245].length(), screenWidth >> 1, 180, 1);
					font.drawText(hintText, 0, hintText.length(), screenWidth >> 1, 200, 1);
					font.drawText(strings[248], 0, strings[248].length(), screenWidth >> 1, 230, 1);
					font.drawText(infoLine4, 0, infoLine4.length(), screenWidth >> 1, 250, 1);
				} else {
					font.drawWrapped(strings[155], 0, strings[155].length(), screenWidth - 16, screenWidth >> 1, screenHeight >> 2, 1, 0, -1, -1);
				}
			} else {
				if (!failed) {
					font.drawText(strings[146], 0, strings[146].length(), centerX, centerY, 1);
				} else {
					font.drawText(strings[145], 0, strings[145].length(), centerX, centerY, 1);
				}
			}
		}
		if (activeMenu.state == 20 || activeMenu.state == 21) {
			if (busy) {
				// rank counts rows drawn through the filled path. It stays 0 when batteryLevel is
				// 0 or less, or when every state-20 row is empty, and strings[155] is then drawn
				// over the table.
				int rank = 0;
				int rowHeight = 20;
				int leftX = 5 + 33;
				int rightX = screenWidth - 72 - 10;
				int y = 70;
				if (batteryLevel > 0) {
					for (int i = 0; i < 5; i++) {
						boolean highlight = false;
						String sName = new String("");
						String sRank = new String("");
						String sScore = new String("");
						if (activeMenu.state == 20) {
							// Because the test is i > batteryLevel, batteryLevel 2 allows rows 0,
							// 1 and 2 to be filled, while rows 3 and 4 show dashes.
							if (i > batteryLevel || entryNames[i] == null) {
								// empty table row: position number and dashes
								message = new String("");
								message = message + (i + 1);
								font.drawText(message, 0, message.length(), 2, y, 0);
								font.drawText("-", 0, "-".length(), leftX, y, 0);
								font.drawText("-", 0, "-".length(), rightX, y, 0);
								y += rowHeight;
								continue;
							}
							sName = ellipsizeText(entryNames[i], leftX, rightX);
							sRank = new StringBuffer(sRank).append(counters[i]).toString();
							sScore = new StringBuffer(sScore).append(entryScores[i]).toString();
							if (lineSpacing == counters[i]) {
								highlight = true;
							}
						}
						// The highlight bar sits 7 pixels below the row's text y and is one pixel
						// shorter than a row.
						if (highlight) {
							fillClippedRect(0, y + 7, screenWidth, rowHeight - 1, 32768);
						}
						rank++;
						font.drawText(sRank, 0, sRank.length(), 2, y, 0);
						font.drawText(sName, 0, sName.length(), leftX, y, 0);
						font.drawText(sScore, 0, sScore.length(), rightX, y, 0);
						y += rowHeight;
					}
				}
				// A nonzero lineSpacing adds strings[157] and the number one extra row down, but
				// only in state 20; zero shows strings[158] in both states.
				if (lineSpacing != 0) {
					if (activeMenu.state == 20) {
						String rankMsg = new String("");
						rankMsg = new StringBuffer(rankMsg).append(lineSpacing).toString();
						message = strings[157];
						message = new String(message);
						message = message + " " + rankMsg;
						y += rowHeight;
						font.drawWrapped(message, 0, message.length(), screenWidth - 16, centerX, y, 1, 0, -1, -1);
					}
				} else {
					font.drawWrapped(strings[158], 0, strings[158].length(), screenWidth - 16, screenWidth >> 1, y, 1, 0, -1, -1);
				}
				if (rank == 0) {
					message = strings[155];
					message = new String(message);
					font.drawWrapped(message, 0, message.length(), screenWidth - 16, centerX, centerY - 20, 1, 0, -1, -1);
				}
			} else {
				// Without a connection, strings[252] replaces the status line whatever failed
				// holds.
				if (connected) {
					if (!failed) {
						font.drawText(strings[146], 0, strings[146].length(), centerX, centerY, 1);
					} else {
						font.drawText(strings[145], 0, strings[145].length(), centerX, centerY, 1);
					}
				} else {
					font.drawText(strings[252], 0, strings[252].length(), centerX, centerY, 1);
				}
			}
		}
		knockbackY = 30;
		if (activeMenu.state == 2 || activeMenu.state == 1) {
			if (activeMenu.state == 2) {
				if (activeMenu == aboutScreen) {
					knockbackY = 23;
					hitFrames = 6560;
				} else if (activeMenu == keyNode) {
					knockbackY = 29;
					hitFrames = 960;
				} else {
					knockbackY = 37;
					hitFrames = 4320;
				}
				// pageOffset adds 32 per step: keyNode with pageOffset 3 gives 960 + 96 = 1056.
				hitFrames += pageOffset << 5;
				// The 1 and 3 page buttons are drawn only while stateTime bit 10 is clear, so they
				// blink.
				if ((stateTime & 1024) == 0) {
					int buttonY = screenHeight - 26 - 20;
					font.drawText("1", 0, "1".length(), 30, buttonY - 8, 1);
					drawCornerRight(18, buttonY);
					int rightX = screenWidth - 30 + 0;
					font.drawText("3", 0, "3".length(), rightX, buttonY - 8, 1);
					drawCornerLeft(rightX + 12, buttonY);
				}
			} else {
				if (activeMenu == mainScreen) {
					drawOptions();
				}
			}
			if (activeMenu == ladderNode || activeMenu == helpScreen || activeMenu == aboutScreen || activeMenu == keyNode) {
				drawLevelInfo();
			}
			// Drawing this sprite also sets networkReady to true, so that flag changes whenever
			// this page is painted with isCurrentAboveLimit() true.
			if (activeMenu == mainScreen && isCurrentAboveLimit()) {
				// spriteTable[287] packs two signed 16-bit values, the high half used against the
				// width and the low half against the height. This centres the image horizontally
				// and lifts it 10 + 50 pixels above the middle.
				drawSpriteAt(286, (screenWidth >> 1) - ((short) ((spriteTable[287] & -65536) >> 16) >> 1),
						(screenHeight >> 1) - ((short) ((spriteTable[287] & 65535) >> 0) + 10) - 50);
				networkReady = true;
			}
		}
	}

}
