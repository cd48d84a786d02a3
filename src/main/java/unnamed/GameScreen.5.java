package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexBuffer;

public final class GameScreen extends BaseCanvas implements Runnable
{
	public int[]					packedData;
	public Image[]					images				= new Image[29];
	public long						timestamp;
	public boolean					active;
	public int						screenWidth;
	public int						screenHeight;
	public boolean					visible;
	public boolean					skipSelect;
	public boolean					loaded;
	public int						frameIndex;
	public boolean					initialized;
	public static boolean			debugMode;
	public int						cursor;
	public int						gameMode;
	public int						ticks;
	public boolean					dirty;
	public boolean					firstRun;
	public TextPainter				painter;
	public Transform[]				transforms;
	public Appearance[]				appearances;
	public VertexBuffer[]			vertexBuffers;
	public TriangleStripArray[]		stripArrays;
	public Mesh[]					meshes;
	public PolygonMode				polygonMode;
	public PolygonMode				overlayPolygonMode;
	public CompositingMode			compositing;
	public CompositingMode			alphaCompositing;
	public CompositingMode			additiveCompositing;
	public CompositingMode			overlayCompositing;
	public Background				background;
	public Graphics3D				graphics3D;
	public float					scale				= 1.0F;
	public Transform				transform;
	public float[]					matrix;
	public float[]					vector;
	public Image					backBuffer;
	public Graphics					backGraphics;
	public byte						keyFlags;
	public short					repeatTimer;
	public int						layoutOffset;
	public int						lineCount;
	public int						scrollOffset;
	public int						visibleLines;
	public int						stepCount;
	public int						moveCount;
	public int						turnCount;
	public GameData					gameData;
	public Mesh						currentMesh			= null;
	public String					displayText			= "";
	public String[]					strings				= new String[277];
	public MenuState				progressMenu;
	public MenuState				levelMenu;
	public MenuState				firstSlotMenu;
	public MenuState				fourthSlotMenu;
	public MenuState				thirdSlotMenu;
	public MenuState				secondSlotMenu;
	public MenuState				optionsMenu;
	public MenuState				barMenu;
	public MenuState				currentMenu;
	public SceneRenderer			itemPanel;
	public byte						screenMode;
	public byte						prevScreenMode;
	public int						popupTicks;
	public int						scrollLine;
	public int						lineHeight;
	public boolean					scrolling;
	public int						scrollPixel;
	public boolean					introActive;
	public int						scrollLimit;
	public int						scrollAreaHeight;
	public int						textMargin;
	public int						heldTime;
	public boolean					holdArmed;
	public int						loadStage;
	public int						textColor;
	public int						shadowColor;
	public int						currentTime;
	public int						pressedKey;
	public int						level;
	public int						pendingLevel;
	public int						levelSwitchTime;
	public boolean					levelSwitchPending;
	public boolean					levelSwitchReady;
	public boolean					levelDataLoaded;
	public int						yawAngle;
	public int						yawOffset;
	public int						charHeight;
	public int						pitchAngle;
	public int						menuTop;
	public boolean					alertShown;
	public boolean					pendingAlert;
	public int						popupLineCount;
	public int						popupFirstLine;
	public int						popupPageLines;
	public String					popupText;
	public int						rankIndex;
	public int						foregroundColor;
	public int						dimColor;
	public int						popupMargin;
	public int						popupBoxWidth;
	public int						popupBoxHeight;
	public int						popupRowHeight;
	public int						popupTop;
	public int						popupX;
	public int						pageSize;
	public boolean					bannerShown;
	public volatile boolean			responseReady;
	public boolean					onlineEnabled;
	public boolean					connected;
	public boolean					submitted;
	public boolean					promptPending;
	public int						entryCount;
	public int						playerRank;
	public boolean					detailsAvailable;
	public boolean					requestFailed;
	public int[]					ranks				= new int[10];
	public long[]					scores				= new long[10];
	public String[]					names				= new String[10];
	public String					typedName			= new String();
	public String					firstStat			= new String();
	public String					secondStat			= new String();
	public String					thirdStat;
	public String					fourthStat;
	public String					resultMessage;
	public String					infoText;
	public final int[]				rankNameIds;
	public static Graphics			sharedGraphics;
	public static boolean			lowMemory			= false;

	private void paintMenu(int i1) {
		setClipRect(0, 0, screenWidth, i1);
		fillRect(0, 0, screenWidth, screenHeight, 0);

		if (currentMenu.type != 4 && currentMenu.type != 3) {
			drawSpriteAt(332, 0, 0);
			renderScene();
		}
		else {
			drawSpriteAt(338, 0, 0);
			int j1 = rankIndex;
			painter.drawString(strings[rankNameIds[j1]], 0, strings[rankNameIds[j1]].length(), screenWidth >> 1, 8, 1);
			if (gameData.progress > 0)
				drawSpriteAt(298, 0, 0);
			if (gameData.progress > 1)
				drawSpriteAt(290, 0, 0);
			if (gameData.progress > 2)
				drawSpriteAt(302, 0, 0);
			// The last marker also shows once the game is completed, whatever the progress.
			if (gameData.progress > 3 || gameData.completed)
				drawSpriteAt(294, 0, 0);
			switch (j1) {
				case 0:
					drawSpriteAt(318, 16, 57);
					break;

				case 1:
					drawSpriteAt(318, 41, 58);
					break;

				case 2:
					drawSpriteAt(318, 70, 71);
					break;

				case 3:
					drawSpriteAt(318, 95, 80);
					break;
			}
			if (currentMenu.type != 3) {
				displayText = "";
				displayText = new StringBuffer().append(displayText).append(strings[237]).toString();
				displayText = new StringBuffer().append(displayText).append(gameData.score).toString();
				painter.drawString(displayText, 0, displayText.length(), screenWidth >> 1, 40, 1);
			}
			if (screenMode == 0) {
				int l1 = 12;
				// blink the side arrows
				if ((ticks >> 9 & 1) == 1)
					l1--;
				drawSpriteAt(326, l1 - 9, (screenHeight >> 1) + 12);
				drawSpriteAt(322, screenWidth - l1 - 9, (screenHeight >> 1) + 12);
			}
		}
		Object obj = null;
		int j2 = screenHeight >> 1;
		int l2 = screenWidth >> 1;
		if (currentMenu.type == 22) {
			int k3 = screenHeight >> 2;

			String s2 = new String(strings[133]);
			// responseReady is volatile, so a change made on another thread is seen here. Until it
			// is set, a waiting or failure text is drawn instead.
			if (responseReady) {
				int l3 = painter.countLines(s2, 0, s2.length(), screenWidth - 16, k3, 1, 0);
				painter.drawWrapped(s2, 0, s2.length(), screenWidth - 16, screenWidth >> 1, k3, 1, 0, -1, -1);
				int y = k3 + l3 * 16;

				painter.drawWrapped(resultMessage, 0, resultMessage.length(), screenWidth - 16, screenWidth >> 1, y,
						1, 0, -1, -1);
				y += 32;

				String s4 = new String(strings[184]);

				painter.drawWrapped(s4, 0, s4.length(), screenWidth - 16, screenWidth >> 1, y, 1, 0, -1, -1);
			}
			else
				if (requestFailed)
					painter.drawString(strings[145], 0, strings[145].length(), l2, j2, 1);
				else
					painter.drawString(strings[146], 0, strings[146].length(), l2, j2, 1);
		}
		if (currentMenu.type == 25) {
			final int lineY = screenHeight >> 2;
			if (responseReady) {
				painter.drawWrapped(infoText, 0, infoText.length(), screenWidth - 5, screenWidth / 2, lineY, 1, 0,
						scrollOffset, scrollOffset + visibleLines);
				// Arrows blink every 512 ticks. The bottom arrow shows while lines remain below,
				// the top one once scrolled; rows are taken as 17 px apart.
				if (scrollOffset + visibleLines + 1 < lineCount && (ticks >> 9 & 1) == 1)
					drawUpArrow(screenWidth >> 1, lineY + visibleLines * 17 + 0);
				if (scrollOffset > 0 && (ticks >> 9 & 1) == 1)
					drawDownArrow(screenWidth >> 1, lineY);
			}
			else
				if (requestFailed)
					painter.drawString(strings[145], 0, strings[145].length(), l2, j2, 1);
				else
					painter.drawString(strings[146], 0, strings[146].length(), l2, j2, 1);
		}
		if (currentMenu.type == 24) {
			if (responseReady) {
				int l3 = screenHeight >> 3;

				typedName = typedName.trim();
				final String typedText;
				// An empty name after trimming shows the fallback text. Otherwise the name goes
				// one line below the wrapped heading.
				if (typedName.length() <= 0) {
					typedText = strings[178];
					painter.drawWrapped(typedText, 0, typedText.length(), screenWidth - 16, screenWidth >> 1, j2, 1, 0, -1, -1);
				} else {
					int linesUsed = painter.countLines(strings[177], 0, strings[177].length(), screenWidth - 16, l3 + 16, 1, 0);

					++linesUsed;

					painter.drawWrapped(strings[177], 0, strings[177].length(), screenWidth - 16, screenWidth >> 1, l3 + 16, 1, 0, -1, -1);
					typedText = new StringBuffer().append(new String("")).append(typedName).toString();
					painter.drawWrapped(typedText, 0, typedText.length(), screenWidth - 16, screenWidth >> 1, l3 + 16 * linesUsed, 1, 0, -1, -1);
				}
			}
			else
				if (requestFailed)
					painter.drawString(strings[145], 0, strings[145].length(), l2, j2, 1);
				else
					painter.drawString(strings[146], 0, strings[146].length(), l2, j2, 1);
		}
		else
			if (currentMenu.type == 23) {
				if (responseReady) {
					if (detailsAvailable) {
						final int centerX = screenWidth >> 1;
						painter.drawString(strings[246], 0, strings[246].length(), centerX, 64, 1);
						painter.drawString(firstStat, 0, firstStat.length(), centerX, 80, 1);
						painter.drawString(strings[247], 0, strings[247].length(), centerX, 104, 1);
						painter.drawString(secondStat, 0, secondStat.length(), centerX, 120, 1);
						painter.drawString(strings[245], 0, strings[245].length(), centerX, 144, 1);
						painter.drawString(thirdStat, 0, thirdStat.length(), centerX, 160, 1);
						painter.drawString(strings[248], 0, strings[248].length(), centerX, 184, 1);
						painter.drawString(fourthStat, 0, fourthStat.length(), centerX, 200, 1);
					}
					else
						painter.drawWrapped(strings[155], 0, strings[155].length(), screenWidth - 16, screenWidth >> 1, screenHeight >> 2,
								1, 0, -1, -1);
				}
				else
					if (requestFailed)
						painter.drawString(strings[145], 0, strings[145].length(), l2, j2, 1);
					else
						painter.drawString(strings[146], 0, strings[146].length(), l2, j2, 1);
			}
		if (currentMenu.type == 20 || currentMenu.type == 21) {
			if (responseReady) {
				// Up to five rows, 16 px apart, starting at y 56.
				int shown = 0;
				int l4 = screenWidth - 48 + 0;
				int l3 = 56;
				if (entryCount > 0)
					for (int i = 0; i < 5; i++) {
						String s3 = new String("");
						String s4 = new String("");
						String s5 = new String("");
						boolean highlight = false;
						// For type 21 the rank, name and score stay empty, but the row still
						// counts as shown.
						if (currentMenu.type == 20) {
							// Missing slots draw a numbered placeholder row and are not counted in
							// shown.
							if (i > entryCount || names[i] == null) {
								String s6 = new String("");
								s6 = new StringBuffer().append(s6).append(i + 1).toString();
								painter.drawString(s6, 0, s6.length(), 8, l3, 0);
								painter.drawString("-", 0, "-".length(), 32, l3, 0);
								painter.drawString("-", 0, "-".length(), l4, l3, 0);
								l3 += 16;
								continue;
							}
							s3 = fitText(names[i], 32, l4);
							s4 = new StringBuffer().append(s4).append(ranks[i]).toString();
							s5 = new StringBuffer().append(s5).append(scores[i]).toString();
							if (playerRank == ranks[i])
								highlight = true;
						}
						// 32768 is 0x008000, a green bar behind the player's own row.
						if (highlight)
							fillRect(0, l3 + 2, screenWidth, 14, 32768);
						shown++;
						painter.drawString(s4, 0, s4.length(), 8, l3, 0);

						painter.drawString(s3, 0, s3.length(), 32, l3, 0);

						painter.drawString(s5, 0, s5.length(), l4, l3, 0);

						l3 += 16;
					}

				// playerRank 0 means the player has no rank.
				if (playerRank == 0) {
					painter.drawWrapped(strings[158], 0, strings[158].length(), screenWidth - 16, screenWidth >> 1, l3, 1, 0, -1, -1);
				}
				else
					if (currentMenu.type == 20) {
						l3 += 16;

						String s4 = new String("");

						s4 = new StringBuffer().append(s4).append(playerRank).toString();

						String s7 = new String(strings[157]);
						String rankLine = new StringBuffer().append(s7).append(" ").append(s4).toString();

						painter.drawWrapped(rankLine, 0, rankLine.length(), screenWidth - 16, l2, l3,
								1, 0, -1, -1);
					}
				if (shown == 0) {
					final String s6h = new String(strings[155]);
					painter.drawWrapped(s6h, 0, s6h.length(), screenWidth - 16, l2, j2 - 16, 1, 0, -1, -1);
				}
			}
			else {
				if (!connected)
					painter.drawString(strings[252], 0, strings[252].length(), l2, j2, 1);
				else
					if (requestFailed)
						painter.drawString(strings[145], 0, strings[145].length(), l2, j2, 1);
					else
						painter.drawString(strings[146], 0, strings[146].length(), l2, j2, 1);
			}
		}
		// Pitch resets every paint; only type-2 menus override it per slot.
		pitchAngle = 30;
		if (currentMenu.type == 2 || currentMenu.type == 1) {
			if (currentMenu.type == 2) {
				if (currentMenu == thirdSlotMenu) {
					yawAngle = 6560;
					pitchAngle = 23;
				}
				else
					if (currentMenu == secondSlotMenu) {
						yawAngle = 960;
						pitchAngle = 29;
					}
					else {
						yawAngle = 4320;
						pitchAngle = 37;
					}

				// Each yawOffset step adds 32 units: an offset of 5 adds 160.
				yawAngle += yawOffset << 5;

				// The "1"/"3" hints are shown for 1024 ticks, then hidden for 1024.
				if ((ticks & 0x400) == 0) {
					final int y = screenHeight - 26 + 0;
					painter.drawString("1", 0, "1".length(), 30, y - 8, 1);
					drawRightArrow(18, y);
					int x = screenWidth - 30 + 0;
					painter.drawString("3", 0, "3".length(), x, y - 8, 1);
					drawLeftArrow(x + 12, y);
				}
			}
			else
				if (currentMenu == levelMenu)
					drawStatBars();
			if (currentMenu == firstSlotMenu || currentMenu == fourthSlotMenu || currentMenu == thirdSlotMenu || currentMenu == secondSlotMenu)
				drawUnitInfo();
			if (currentMenu == levelMenu && hasEnoughLevel()) {
				// sprite size is packed: width in the upper 16 bits, height in the lower 16 bits
				drawSpriteAt(286, (screenWidth >> 1) - ((short) ((packedData[287] & ~0xffff) >> 16) >> 1),
						(screenHeight >> 1) - ((short) ((packedData[287] & 0xffff) >> 0) + 10) + 0);
				// Set only when the level banner was actually drawn.
				bannerShown = true;
			}
		}
	}

	private void showMessage(int i1) {
		prevScreenMode = screenMode;
		screenMode = 4;
		popupTicks = 0;
		popupText = strings[i1];
		// The wrap width leaves three margins: a 240 px screen with margin 15 wraps at 195 px.
		// prevScreenMode keeps the mode to return to.
		popupLineCount = painter.countLines(strings[i1], 0, strings[i1].length(), screenWidth - popupMargin * 3, popupTop + 5, 1, 0);
		popupFirstLine = 0;
		popupPageLines = pageSize;
	}

	private void showAlert(int i1) {
		prevScreenMode = screenMode;
		screenMode = 5;
		popupTicks = 0;
		popupText = strings[i1];
		popupLineCount = painter.countLines(strings[i1], 0, strings[i1].length(), screenWidth - popupMargin * 3, popupTop + 5, 1, 0);
		popupFirstLine = 0;
		popupPageLines = pageSize;
	}

	private void showText(String s1) {
		prevScreenMode = screenMode;
		screenMode = 4;
		popupTicks = 0;
		popupText = s1;
		popupLineCount = painter.countLines(popupText, 0, popupText.length(), screenWidth - 40, popupTop + 3, 1, 0);
		popupFirstLine = 0;
		popupPageLines = pageSize;
	}

	/**
	 * Always schedules a switch: levelSwitchReady is forced true so the branch runs. It leaves
	 * levelSwitchPending true and levelSwitchReady false until advanceFrame swaps levels, no
	 * sooner than 2000 ms later. While levelSwitchReady is false, updateHeldTimer cannot apply a
	 * held item.
	 */
	private void queueLevel(int i1) {
		levelSwitchPending = false;
		levelSwitchReady = false;
		levelSwitchReady = true;
		if (levelSwitchReady) {
			levelSwitchPending = true;
			levelSwitchReady = false;
			pendingLevel = i1;
			levelSwitchTime = currentTime + 2000;
		}
	}

	private void setScreen(MenuState menu) {
		System.gc();
		currentMenu = menu;
		menuTop = 0;
		// The options menu starts at item 0 in the variant build, otherwise at item 5, with
		// menuTop 1.
		if (menu == optionsMenu) {
			if (isVariantBuild())
				currentMenu.selected = 0;
			else
				currentMenu.selected = 5;
			menuTop = 1;
		}
		if (currentMenu == levelMenu)
			currentMenu.selected = level;
		else if (currentMenu == firstSlotMenu)
			currentMenu.select(itemPanel.slots[0]);
		else if (currentMenu == fourthSlotMenu)
			currentMenu.select(itemPanel.slots[3]);
		else
			if (currentMenu == secondSlotMenu)
				currentMenu.select(itemPanel.slots[1]);
			else
				if (currentMenu == thirdSlotMenu)
					currentMenu.select(itemPanel.slots[2]);
				else
					if (currentMenu == progressMenu) {
						// rankIndex and the restored selection are both clamped to 3, which keeps
						// rankNameIds and the marker switch in paintMenu within 0..3.
						rankIndex = gameData.progress;
						if (rankIndex >= 4)
							rankIndex = 3;
						currentMenu.selected = gameData.lastChoices[rankIndex];
						if (currentMenu.selected >= 4)
							currentMenu.selected = 3;
					}
		refreshMenu();
	}

	/**
	 * Before stage 3 the alert is only remembered in pendingAlert. After that it shows at most
	 * once until alertShown is cleared by resetGame or initLayout.
	 */
	private void queueAlert() {
		if (loadStage < 3) {
			pendingAlert = true;
			return;
		}
		if (!alertShown) {
			alertShown = true;
			showAlert(34);
		}
	}

	private void resetGame() throws Exception {
		loadStage = 0;
		heldTime = 0;
		holdArmed = false;
		// 0xFFFFFF white and 0x808080 grey; text starts grey with a white shadow.
		foregroundColor = 16777215;
		dimColor = 8421504;
		introActive = false;
		alertShown = false;
		screenMode = 0;
		// Sprite 394 stays loaded until resumeGame releases it.
		loadSpriteRef(394, false);
		buildMenus();
		textColor = dimColor;
		shadowColor = foregroundColor;
	}

	private void resumeGame() {
		introActive = false;
		if (!skipSelect)
			handleSelect();
		releaseSpriteRef(394);
	}

	private void updateHeldTimer(int i1) {
		if (currentMenu != null && holdArmed) {
			MenuItem menuitem = currentMenu.items[currentMenu.selected];
			int j1 = menuitem.flags;
			// Only items with a bit in 0x1f00000 count hold time. After more than 1000 ms, and
			// only when no level switch is pending, the item is applied once and the hold is
			// disarmed.
			if ((j1 & 0x1f00000) != 0) {
				heldTime += i1;
				if (heldTime > 1000 && levelSwitchReady) {
					applyHeldItem();
					itemPanel.reload();
					holdArmed = false;
					heldTime = 0;
				}
			}
		}
	}

	private void advanceFrame(int i1) throws Exception {

		currentTime += i1;
		if (loadStage == 3) {
			if (debugMode) {
				showAlert(124);
				debugMode = false;
			}

			if (currentMenu != null) {
				if (currentMenu.type == 2) {
					if (pressedKey == 131072)
						yawOffset += 5;
					else
						if (pressedKey == 524288)
							yawOffset -= 5;
						else
							if (pressedKey == 262144)
								yawOffset = 0;
				}
				else {
					// Outside type-2 menus the model spins by half a yaw unit per elapsed ms.
					yawAngle += i1 >> 1;
				}
			}
			updateHeldTimer(i1);
			// The swap needs all three: a queued switch, loaded level data and an expired
			// deadline. The old panel is released before the new level loads.
			if (levelSwitchPending && levelDataLoaded && levelSwitchTime < currentTime) {
				itemPanel.release();
				level = pendingLevel;
				itemPanel.load(gameData.levels[level]);
				itemPanel.show(level, true, true);
				levelSwitchPending = false;
				levelDataLoaded = false;
				levelSwitchReady = true;
				System.gc();
			}
			// Runs only on screen mode 0. showText switches to mode 4, so the prompt cannot reopen
			// until that popup closes. promptPending clears only when offline or already
			// submitted.
			if (gameMode != 4098 && screenMode == 0 && promptPending)
				if (onlineEnabled) {
					if (!submitted)
						showText(strings[176]);
					else
						promptPending = false;
				}
				else
					promptPending = false;
		}
		else {
			// The intro holds sprite 368, loaded in updateState, until ticks passes 10000 outside
			// demo mode. The return skips scrolling and key repeat for this frame.
			if (loadStage == 1 && ticks > 10000 && !detectDemoMode()) {
				releaseSpriteRef(368);
				loadStage++;
				copyNameToField();
				updateState();
				return;
			}
			// Until loading reaches stage 3, keep pushing the switch deadline 2000 ms ahead, so a
			// queued level swap waits at least that long after loading finishes.
			levelSwitchTime = currentTime + 2000;
		}
		// Popup modes 4 and 5 and above freeze both text scrolling and key repeat.
		if (screenMode >= 3)
			return;
		if (scrolling) {
			// scroll speed in 1/256 pixel units per second
			int k1 = 4608 * i1 / 1000;
			scrollPixel -= k1;
			if ((scrollPixel >> 8) <= -lineHeight) {
				scrollPixel = 0;
				scrollLine++;
				if (scrollLine >= scrollLimit) {
					scrolling = false;
					handleKeys(64);
				}
			}
			return;
		}
		repeatTimer += i1;
		if (screenMode != 1) {
			if (repeatTimer > 400) {
				if (currentMenu == barMenu) {
					if ((keyFlags & 4) == 4 || (keyFlags & 0x100000) == 1048576) {
						prevItem();
						return;
					}
					if ((keyFlags & 8) == 8 || (keyFlags & 0x400000) == 4194304) {
						nextItem();
						return;
					}
				}
				else {
					if ((keyFlags & 1) == 1 || (keyFlags & 0x40000) == 262144) {
						prevItem();
						return;
					}
					if ((keyFlags & 2) == 2 || (keyFlags & 0x1000000) == 16777216) {
						nextItem();
						return;
					}
					if ((keyFlags & 4) == 4 || (keyFlags & 0x100000) == 1048576) {
						handleDecrement();
						return;
					}
					if ((keyFlags & 8) == 8 || (keyFlags & 0x400000) == 4194304) {
						handleIncrement();
					}
				}
			}
			return;
		}

		// In mode 1, a held key moves the text one line every 100 ms. Down stops once the last
		// visible line reaches scrollLimit.
		if (repeatTimer > 100) {
			repeatTimer = 0;
			if ((keyFlags & 1) != 1 && (keyFlags & 0x40000) != 262144) {
				if ((keyFlags & 2) != 2 && (keyFlags & 0x1000000) != 16777216 || scrollLine + scrollAreaHeight / lineHeight >= scrollLimit)
					return;
				scrollLine = scrollLine + 1;
			}
			else {
				if (scrollLine <= 0)
					return;
				scrollLine--;
				if (scrollLine >= 0)
					return;
				scrollLine = 0;
			}
		}
	}

	private void updateState() throws Exception {
		switch (loadStage) {
			// Falls through to case 1 on purpose: the first call builds the layout and then starts
			// the intro in the same pass.
			case 0:
				initLayout();
				loadStage++;
			case 1:
				loadSpriteRef(368, false);
				resetSelection();
				introActive = true;
				firstRun = false;
				break;

			case 2:
				playState();
				break;

			default:
				break;
		}
		// ticks restarts at every stage change; stage 1 only advances once ticks passes 10000
		// after this reset.
		ticks = 0;
	}

	private void initLayout() throws Exception {
		alertShown = false;
		screenMode = 0;
		charHeight = painter.getLineHeight();
		lineHeight = charHeight;
		// Rounded down to whole lines: a 320 px screen with 16 px lines gives 299 / 16 = 18 lines,
		// 288 px.
		scrollAreaHeight = (screenHeight - 4 - 17) / lineHeight * lineHeight;
		textMargin = 4;
		scrolling = false;
		menuTop = 0;
		rankIndex = 0;
		popupMargin = 15;
		popupBoxWidth = screenWidth - popupMargin * 2;
		popupBoxHeight = screenHeight / 2 + 0;
		popupRowHeight = 18;
		popupTop = 15;
		popupX = screenWidth / 2 - popupBoxWidth / 2;
		// Popup lines per page at 16 px each: a 160 px box holds 10.
		pageSize = popupBoxHeight / 16;
		createBackBuffer();
		// Must follow createBackBuffer so the shared reference points at the new buffer.
		sharedGraphics = backGraphics;
		setClipRect(0, 0, screenWidth, screenHeight);

		level = gameData.currentLevel;
		// Reloads the saved level through the same delayed switch as a menu change.
		queueLevel(level);
		stepCount = 0;
		moveCount = 0;
		turnCount = 0;
	}
}
