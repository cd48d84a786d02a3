package unnamed;

import com.ixtatec.ff43d.FF43D;

import java.io.DataInputStream;
import java.io.InputStreamReader;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends BaseCanvas implements Runnable {
	public int[] packedData;
	public Image[] frameImages = new Image[29];
	public byte[][] dataBlocks = new byte[11][];
	public Image[] iconImages = new Image[29];
	public boolean firstRun;
	public int screenWidth;
	public int screenHeight;
	public boolean exitRequested;
	public boolean exitRequested2;
	public int clipX;
	public int clipY;
	public int timer;
	public int colorPhase;
	public boolean busy;
	public int level2;
	public String catalogUrl;
	public int difficulty;
	public Thread gameThread;
	public int[] keyStates = new int[5];
	public boolean dirty;
	public boolean paused;
	public boolean ready;
	public long frameStartTime;
	public long elapsed;
	public long deadline;
	public Mesh[] meshes;
	public Appearance[] appearances;
	public VertexBuffer[] vertexBuffers;
	public TriangleStripArray[] stripArrays;
	public Mesh[] meshes2;
	public PolygonMode polygonMode;
	public PolygonMode secondPolygonMode;
	public CompositingMode compositingMode;
	public CompositingMode secondCompositingMode;
	public CompositingMode thirdCompositingMode;
	public CompositingMode fourthCompositingMode;
	public short[] shortData;
	public int[] cosineTable;
	public int selectedIndex;
	public int difficulty2;
	public int[] highScores;
	public GameData gameData;
	public LevelData config;
	public String displayText = "";
	public MenuState mainMenu2;
	public MenuState pauseMenu;
	public MenuState helpMenu2;
	public MenuState barMenu;
	public MenuState currentMenu;
	public SceneRenderer itemPanel;
	public byte flags;
	public int waitCounter;
	public boolean refreshPending;
	public int currentTime;
	public int level;
	public int frameCount2;
	public int selectedIndex2;
	public int difficulty3;
	public boolean levelComplete;
	public int subState;
	public final int[][] costTable;
	public final int[] cameraDistances;
	private static FF43D midlet;


	// Maps a character code to its glyph index in the font table
	private int charToIndex(int ch) {
		int[] codes = {223, 194, 202, 206, 212, 219, 193, 201, 205, 211, 218, 192, 200, 204, 210, 217, 196, 203, 207, 214, 220, 209, 199, 244, 191, 161, 169, 176, 171, 187, 8222, 174, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 163, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 8364, 8203, 130, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 226, 92, 231, 241, 95, 8217, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 234, 238, 251, 225, 233, 237, 243, 250, 224, 232, 236, 242, 249, 228, 235, 239, 246, 252, 8221, 160};
		int[] table = {999999, 194, 202, 206, 212, 219, 193, 201, 205, 211, 218, 192, 200, 204, 210, 217, 196, 203, 207, 214, 220, 209, 199, 244, 191, 161, 169, 176, 171, 187, 8222, 174, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 163, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 8364, 8203, 130, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 226, 92, 231, 241, 95, 8217, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 234, 238, 251, 225, 233, 237, 243, 250, 224, 232, 236, 242, 249, 228, 235, 239, 246, 252, 8221, 160, 223, 8364, 8220};

		// The returned glyph index is the character's position in table.
		for (int n = 0; n < 143; n++) {
			if (ch == table[n]) {
				return n;
			}
		}

		// Typographic variants fall back to a plain lookalike glyph. Any other unknown character
		// maps to the glyph for code 32, which is in table, so the recursion ends.
		switch (ch) {
			case 133:
				return charToIndex(95);
			case 147:
				return charToIndex(34);
			case 148:
				return charToIndex(34);
			case 150:
				return charToIndex(45);
			case 145:
				return charToIndex(39);
			case 8211:
				return charToIndex(45);
			case 146:
				return charToIndex(39);
			case 8220:
				return charToIndex(34);
			case 186:
				return charToIndex(176);
			case 8221:
				return charToIndex(34);
		}
		return charToIndex(32);
	}


	// Reads up to maxLines lines of a UTF-8 resource, mapping each character to its glyph index
	private int loadStrings(String[] lines, String path, int maxLines) throws Exception {
		int finished = 0;
		int count = 0;

		// Clears every slot first so no text from an earlier load survives.
		for (int n = 0; n < maxLines; n++) {
			lines[n] = null;
		}
		Throwable error;
		try {
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/").append(path).toString()));
			InputStreamReader isr = new InputStreamReader(dis, "UTF-8");
			boolean reading = true;
			while (finished == 0) {
				if (lines[count] == null) {
					lines[count] = "";
				}
				if (reading) {
					int v = isr.read();
					char ch = (char) v;
					if (v <= -1) {
						finished = 1;
						reading = false;
					} else if (ch != '\n' && ch != '\r') {
						char glyph = (char) charToIndex(v);
						lines[count] = new StringBuffer().append(lines[count]).append(glyph).toString();
					} else if (ch == '\n' && ++count < maxLines) {
						lines[count] = "";
					}
				} else {
					switch (selectedIndex) {
						case 0:
							lines[count++] = "English!";
							break;
						case 1:
							lines[count++] = "French!";
							break;
						case 2:
							lines[count++] = "Italian!";
							break;
						case 3:
							lines[count++] = "German!";
							break;
						case 4:
							lines[count++] = "Spanish!";
							break;
						default:
							lines[count++] = "Random!";
					}
				}
				if (count >= maxLines) {
					finished = 1;
				}
			}
			isr.close();
			return count;
		} catch (Exception ex) {
			error = ex;
			ex.printStackTrace();
		} catch (Error e) {
			error = e;
		}
		assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_utils.hpp", 514, error.toString());
		return count;
	}

	// Formats milliseconds as mm:ss.cc into displayText
	private void formatTime(int milliseconds) {
		// Negative times show as zero. For example, 83456 ms becomes "01:23.45". Minutes are not
		// capped, so 100 minutes or more gives three digits.
		int time = milliseconds;
		if (time < 0)
			time = 0;
		int cs = time / 10;
		cs %= 100;
		int s = time / 1000;
		s %= 60;
		int m = time / 60000;
		StringBuffer stringbuffer;

		if (m < 10) {
			displayText = "0";
			stringbuffer = new StringBuffer();
			displayText = stringbuffer.append(displayText).append(m).toString();
		} else {
			stringbuffer = new StringBuffer();
			displayText = stringbuffer.append("").append(m).toString();
		}

		displayText = new StringBuffer().append(displayText).append(":").toString();
		if (s < 10) {
			displayText = new StringBuffer().append(displayText).append(0).toString();
		}
		displayText = new StringBuffer().append(displayText).append(s).toString();
		displayText = new StringBuffer().append(displayText).append(".").toString();
		if (cs < 10) {
			displayText = new StringBuffer().append(displayText).append(0).toString();
		}
		displayText = new StringBuffer().append(displayText).append(cs).toString();
	}


	// Linear interpolation between two entries of the 256-entry table
	public final int lookupSineInterp(int angle) {
		int idx = shortData[(angle >> 8) & 0xff];
		// Bits 8-15 of angle pick the entry and the low 8 bits interpolate toward the next one; "1
		// + x & 0xff" masks the sum, so entry 255 blends into entry 0. For example, 0x0180 gives
		// entry 1 plus half the step to entry 2.
		return idx + ((shortData[1 + (angle >> 8) & 0xff] - idx) * (angle - (angle & 0xffffff00)) >> 8);
	}

	public final int lookupSineOffset(int angle) {
		// Adding 16384 moves 64 entries, a quarter of the 256-entry table.
		return this.lookupSineInterp(angle + 16384);
	}

	public final int lookupSineDirect(int angle) {
		return shortData[angle & 0xff];
	}

	public final int lookupSinePhase(int angle) {
		return shortData[angle + 64 & 0xff];
	}

	public final int lookupCosineInterp(int angle) {
		// Nothing is masked here, so angle must be zero or negative and (-angle >> 8) + 1 must
		// stay inside cosineTable.
		int negAngle = -angle;
		int idx = cosineTable[(negAngle >> 8)];
		return idx + ((cosineTable[1 + (negAngle >> 8)] - idx) * (negAngle - (negAngle & 0xffffff00)) >> 8);
	}

	public final int lookupCosineNegated(int angle) {
		// Valid only for angles from 1 - cosineTable.length up to 0.
		return this.cosineTable[-angle];
	}


	/**
	 * Returns the upgrade slot for a single flag bit. Any other value, including several bits at
	 * once, returns -1.
	 */
	private static int keyToIndex(int bits) {
		switch (bits) {
			case 1048576:
				return 0;
			case 2097152:
				return 3;
			case 4194304:
				return 1;
			case 8388608:
				return 2;
			default:
				return -1;
		}
	}

	private boolean hasEnoughLevel() {
		MenuItem item = currentMenu.items[currentMenu.selection];
		int value = item.value;
		// Returns true only when the item's value is above the unlocked tier.
		if (value > gameData.unlockedTier) {
			return true;
		}
		return false;
	}

	// Runs the action bound to the selected menu item
	private void processCommand() throws Exception {
		MenuItem item = currentMenu.items[currentMenu.selection];
		int itemFlags = item.flags;
		if ((itemFlags & 1) != 0) {
			this.showMessage(31);
		}
		if ((itemFlags & 2) != 0)
			this.advanceCommand();
		// Only the first of submit, sync, connect and reset that matches runs.
		if ((itemFlags & 67108864) == 67108864)
			this.requestSubmit(item.value);
		else if ((itemFlags & 0x20000000) == 0x20000000)
			this.requestSync();
		else if ((itemFlags & 0x10000000) == 0x10000000) {
			if (currentMenu.id == 20 && subState == 0) {
				return;
			}
			boolean filter = false;
			if (item.value == 1) {
				filter = true;
			}
			// When the connection fails, the menu returns to its parent and the request is
			// finished early; no later flag is handled.
			if (!this.tryConnect(filter)) {
				this.setScreen(this.currentMenu.parent);
				finishRequest();
				return;
			}
		} else if ((itemFlags & 0x40000000) == 0x40000000) {
			this.requestReset();
		}

		if ((itemFlags & 0x8000) != 0) {
			showMessage(24);
		}
		if ((itemFlags & 0x4000) != 0) {
			showMessage(271);
		}
		if ((itemFlags & 16) != 0) {
			if (gameData.currentSlot == item.value) {
				showAlert(216);
			} else if (!hasEnoughLevel()) {
				showMessage(257);
			}
		}
		// The upgrade bits sit at bits 20-24; keyToIndex yields an index only when exactly one of
		// bits 20-23 is set and nothing else is.
		if ((itemFlags & 31 << 20) != 0) {
			int index = keyToIndex(itemFlags);
			int level = item.value;
			int levelIndex = gameData.currentSlot;
			int curLevel = gameData.upgrades[levelIndex][index];
			int price = costTable[this.level][index];
			if (level == curLevel) {
				showAlert(215);
			} else if (level <= 0) {
				showMessage(214);
			} else {
				if (gameData.money >= price) {
					showMessage(213);
				} else {
					showAlert(111);
				}
			}

			// Zeroing the flags skips every later flag check below, including opening a submenu.
			itemFlags = 0;
		}
		if ((itemFlags & 0x800) != 0) {
			repaintNow();
			openLabelScreen(getMenuTextFile(item.value), false);
		}
		if ((itemFlags & 0x20000) != 0) {
			showMessage(268);
		}

		if ((itemFlags & 256) != 0) {
			int page = difficulty3;
			// A level is playable only if its page is unlocked and its value does not exceed that
			// page's progress.
			if (page > gameData.unlockedTier) {
				return;
			}
			if (item.value > gameData.tierProgress[page]) {
				return;
			}
			int type = page * 2;
			this.setDataSource(4);

			config.mode = 2;
			config.load(type, item.value);
			config.stage = 3;
			config.rule = 2;
			config.active = true;
			config.counter = 0;
			int cost = config.variant;

			// The reward is a base from the page plus a bonus from the variant on pages 1 and 2;
			// for example page 1 with variant 2 gives 1300.
			if (difficulty3 == 0) {
				config.reward = 200;
			} else if (difficulty3 == 1) {
				config.reward = 1000;
				if (cost == 1) {
					config.reward += 200;
				} else if (cost == 2) {
					config.reward += 300;
				} else if (cost == 3) {
					config.reward += 350;
				}
			} else if (difficulty3 == 2) {
				config.reward = 5000;
				if (cost == 1) {
					config.reward += 200;
				} else if (cost == 2) {
					config.reward += 300;
				} else if (cost == 3) {
					config.reward += 350;
				}
			} else {
				config.reward = 6000;
			}
		}

		if ((itemFlags & 8) != 0) {
			repaintNow();
			this.applyFlags(8192);
		}

		if ((itemFlags & 4) != 0 && item.submenu != null) {
			item.submenu.parent = this.currentMenu;
			this.setScreen(item.submenu);
		}
	}

	private void finishRequest() {
		MenuItem item = currentMenu.items[currentMenu.selection];
		int data = item.flags;
		if ((data & 16) != 0) {
			queueLevel(item.value);
		} else if ((data & 31 << 20) != 0) {
			int index = keyToIndex(data);
			itemPanel.preview(index, item.value);
			refreshPending = true;
			waitCounter = 0;
		}


		// Holds off further input handling for 2000 time units from now.
		frameCount2 = currentTime + 2000;
	}

	private void handleIncrement()
			throws Exception {
		MenuItem item = currentMenu.items[currentMenu.selection];
		int langFlags = item.flags;
		if ((langFlags & 8192) != 0) {
			int lastLevel = level2;
			if (level2 < 5) {
				level2++;
				busy = true;
				setLevel(level2);
				handleSubmit(false);
			}
			// Playback starts only on the step from 0 to a nonzero level. level2 stays within
			// 0..5.
			if (lastLevel == 0 && level2 > 0) {
				startPlayback();
			}
			saveConfig();
		}
		if (currentMenu.id == 4 || currentMenu.id == 3) {
			// In menus 3 and 4, difficulty3 cycles through 0..3 and wraps at both ends.
			difficulty3++;
			if (difficulty3 >= 4) {
				difficulty3 = 0;
			}
		}
	}

	private void handleDecrement() throws Exception {
		MenuItem item = currentMenu.items[currentMenu.selection];
		int langFlags = item.flags;
		if ((langFlags & 8192) != 0) {
			if (level2 > 0) {
				level2--;
				setLevel(level2);
				handleSubmit(false);
			}
			// Stops playback whenever the level ends at 0, even if it was already 0.
			if (level2 == 0) {
				stopPlayback();
			}
			saveConfig();
		}
		if (currentMenu.id == 4 || currentMenu.id == 3) {
			difficulty3--;
			if (difficulty3 < 0) {
				difficulty3 = 3;
			}
		}
	}

	private void advanceCommand() throws Exception {
		if (currentMenu.parent != null) {

			selectedIndex2 = 0;
			if (flags == 2)
				flags = 0;

			if (currentMenu == pauseMenu || currentMenu == mainMenu2) {
				queueLevel(gameData.currentSlot);
				flags = 0;
			}
			setScreen(currentMenu.parent);

			frameCount2 = currentTime + 2000;
		} else {

			// At the root menu, back selects the last bar item and overwrites all of the current
			// item's flags with 1 before asking message 31.
			barMenu.selection = barMenu.itemCount - 1;
			MenuItem item = currentMenu.items[currentMenu.selection];
			item.flags = 1;
			showMessage(31);
		}
	}


	private void clearPendingRequest() {
		if (levelComplete) {
			levelComplete = false;
		}


	}

	//Performs special commands and movement between screens, behavior is mostly hard-coded
	private void handleActionCommand()
			throws Exception {
		if (levelComplete) {
			// A completed level takes priority over whatever menu item is selected.
			levelComplete = false;
			this.requestDownload(gameData.selectedLevel);
			helpMenu2.parent = barMenu;
			setScreen(helpMenu2);
			return;
		}
		MenuItem item = currentMenu.items[currentMenu.selection];
		int langFlags = item.flags;
		if ((langFlags & 131072) != 0) {
			try {
				// MIDP returns true when the MIDlet must exit before the request can be served, so
				// only then is exit flagged. A failing request is ignored.
				boolean ok = ((MIDlet) midlet).platformRequest(catalogUrl);
				if (ok) {
					exitRequested2 = true;
				}
			} catch (Exception ex) {
			}
		}
		if ((langFlags & 31 << 20) != 0) {
			int index = keyToIndex(langFlags);
			int levelIndex = gameData.currentSlot;
			gameData.upgrades[levelIndex][index] = item.value;
			// Only a value above zero charges the price. Bonus is floored at 0, but money is not.
			if (item.value > 0) {
				gameData.money -= costTable[this.level][index];
				gameData.bonus -= cameraDistances[index];
				if (gameData.bonus < 0) {
					gameData.bonus = 0;
				}
			}
			gameData.save();
			advanceCommand();
		} else {

			if ((langFlags & 16) != 0) {
				gameData.currentSlot = item.value;
				gameData.save();
				advanceCommand();
			} else if ((langFlags & 32768) != 0) {
				gameData.reset();
				gameData.save();
				queueLevel(gameData.currentSlot);
			} else {

				if ((langFlags & 16384) != 0) {
					repaintNow();
					setLanguage(item.value);
					saveLanguage();
					advanceCommand();
				} else if ((langFlags & 1) != 0) {
					exitRequested2 = true;
				}
			}
		}
	}

	private void handleSpecialKey(int key)
			throws Exception {
		if (key == 12) {
			// Clears the first 15 records and saves them before the screen changes.
			for (int slot = 0; slot < 15; slot++) {
				gameData.records[slot] = 0;
			}
			gameData.save();
			repaintNow();
			applyFlags(16384);
		} else if (key == 16) {
			int tier = gameData.unlockedTier;
			// Progress goes to the current tier, never past index 3. Reaching 4 unlocks the next
			// tier, which is clamped at 3.
			if (tier >= 4) {
				tier = 3;
			}
			gameData.tierProgress[tier]++;
			if (gameData.tierProgress[tier] >= 4) {
				gameData.unlockedTier++;
				if (gameData.unlockedTier >= 4) {
					gameData.unlockedTier = 3;
				}
			}
		} else if (key == 17) {
			gameData.unlockedTier++;
			if (gameData.unlockedTier >= 4) {
				gameData.unlockedTier = 3;
			}
		}
	}
}
