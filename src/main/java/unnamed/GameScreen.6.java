package unnamed;

import com.ixtatec.ff43d.FF43D;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexBuffer;

public final class GameScreen extends BaseCanvas implements Runnable {

    public int[] packedData;
    public Image[] frameImages = new Image[29];
    public byte[][] dataBlocks = new byte[11][];
    public Image[] iconImages = new Image[29];
    public long startTime;
    public boolean connected;

    // ── Screen state ──────────────────────────────────────────────────────────
    public int screenWidth;
    public int screenHeight;
    public boolean paused;
    public boolean exitRequested2;
    public int frameCount;
    public boolean dirty;
    public Thread gameThread;
    public int cursorY;
    public int cooldown;
    public int count;
    public boolean active;
    public boolean ready;
    public boolean firstRun;
    public TextPainter painter;
    public long deadline;

    // ── 3D objects ────────────────────────────────────────────────────────────
    public VertexBuffer[] vertexBuffers;
    public Mesh[] meshes2;
    public PolygonMode frontPolygonMode;
    public PolygonMode backPolygonMode;
    public CompositingMode blendMode;
    public CompositingMode altBlendMode;
    public CompositingMode blendModeTestOn;
    public CompositingMode altDepthMode;
    public Background background;
    public float scale = 1.0f;
    public Camera camera;
    public Transform modelTransform;
    public Transform viewTransform;
    public Transform auxTransform;
    public float[] matrixScratch;
    public float[] matrixBuffer;
    public Image backBuffer;
    public Graphics graphics;
    public short[] shortData;

    // ── Input state ───────────────────────────────────────────────────────────
    public byte menuMode;
    public short inputCooldown;
    public int stepCounter;
    public int[] indexData;
    public int lineCount;
    public int scrollOffset;
    public Transform cameraTransform;
    public int angleY;
    public float cameraDistance;
    public int cameraShake;
    public GameData gameData;
    public LevelData config;
    public Mesh currentMesh = null;
    public String displayText = "";
    public String[] strings = new String[277];

    // ── Menu state ────────────────────────────────────────────────────────────
    public MenuState barMenu;
    public MenuState currentMenu;
    public SceneRenderer itemPanel;

    // ── Label / string table ──────────────────────────────────────────────────
    public String[] labels;
    /** Low byte: number of wrapped lines; 0x100: centred; 0x400: highlighted. */
    public int[] labelFlags;
    public byte flags;
    public byte prevState;
    public int cursorRow;
    public int barOffset;
    public int lineHeight;
    public boolean barHidden;
    public int hitCounter;
    public boolean visible;
    public int labelCount;
    public int barMax;
    public int textY;
    public int stateCode;
    public int fontId;
    public int bottomLimit;
    public int pendingKeys;
    public int level;
    public boolean hasScene;
    public int yawAngle;
    public int pitchAngle;
    public boolean confirmed;
    public int listSize;
    public int firstVisible;
    public int languageIndex;
    public int fadeLevel2;
    public int pageSize;
    public Transform worldTransform = new Transform();
    /** Indexed by [level][stat]. */
    public final int[][] costTable;
    private static FF43D midlet;
    public static Graphics screenGraphics;

    /**
     * Sprite references and the back buffer are released before System.gc so the collector can
     * reclaim them. handleSelect runs only when no exit was requested.
     */
    private void resetStage() {
        currentMenu = null;
        releaseSpriteRef(338);
        releaseSpriteRef(332);
        releaseSpriteRef(318);
        releaseSpriteRef(326);
        releaseSpriteRef(322);
        releaseSpriteRef(286);
        releaseBackBuffer();
        visible = false;
        if (!exitRequested2) handleSelect();
        active = true;
        stateCode = 2;
        itemPanel = null;
        itemPanel = null;
        System.gc();
    }

    /**
     * gc runs first so the 128-entry arrays can be allocated. Labels past 128 are not loaded.
     */
    private void loadLabels(String sceneKey) throws Exception {
        System.gc();
        labels = new String[128];
        labelFlags = new int[128];
        labelCount = loadStrings(labels, sceneKey, 128);
        parseLabels();
    }

    /**
     * Restores the text colours fontId and bottomLimit from fadeLevel2 and languageIndex, undoing
     * any change made while labels were shown.
     */
    private void clearLabels() {
        labels = null;
        labelFlags = null;
        barHidden = false;
        confirmed = false;
        flags = 0;
        fontId = fadeLevel2;
        bottomLimit = languageIndex;
    }

    private void openLabelScreen(String key, boolean barHidden) throws Exception {
        textY = 4;
        this.fontId = fadeLevel2;
        this.bottomLimit = languageIndex;
        loadLabels(key);
        this.barHidden = barHidden;
        this.confirmed = false;
        // flags 1 selects the label-screen branch of handleKeys.
        this.flags = 1;
        this.barOffset = 0;
        this.hitCounter = 0;
    }

    private void parseLabels() {
        barMax = 1;
        int alignment = 0;

        // Each labelFlags entry keeps the line count in the low byte and the alignment bits above
        // it. barMax starts at 1, so it ends as the total wrapped line count plus one.
        for (int i = 0; i < labelCount; i++) {
            // A highlight applies to a single label only
            if ((alignment & 0x500) == 0x500) {
                // Clearing 0x500 also drops centring, so the label after a highlighted one is
                // left-aligned unless it sets \c itself.
                alignment &= ~0x500;
            }

            // Escapes: \c centre, \h highlight, \l left; \a, \v, \n insert the application's
            // name, vendor and version
            if (labels[i].length() >= 2 && labels[i].charAt(0) == 92) {
                boolean keep = true;

                switch (labels[i].charAt(1)) {
                    case 104: // 'h'
                        alignment = 0x500;
                        break;
                    case 99: // 'c'
                        alignment = 0x100;
                        break;
                    case 108: // 'l'
                        alignment &= ~0x100;
                        break;
                    case 118: // 'v'
                        labels[i] = "" + GameScreen.midlet.getAppProperty("MIDlet-Vendor");
                        keep = false;
                        break;
                    case 97: // 'a'
                        labels[i] = "" + GameScreen.midlet.getAppProperty("MIDlet-Name");
                        keep = false;
                        break;
                    case 110: // 'n'
                        labels[i] = "v" + GameScreen.midlet.getAppProperty("MIDlet-Version");
                        keep = false;
                        break;
                }

                // Unknown escapes are also stripped of their two-character prefix. Only \v, \a and
                // \n replace the whole label. A missing property concatenates as the text "null".
                if (keep) {
                    labels[i] = labels[i].substring(2);
                }
            }

            // Drop the previous label's line count before OR-ing in this label's.
            alignment = alignment & ~0xFF;

            int lines = painter.countLines(labels[i], 0, labels[i].length(), screenWidth - 8 - 0, 0, 1, 0);
            // An empty label still takes one line, so every label advances drawing.
            if (lines < 1) {
                lines = 1;
            }
            // The count must fit the low byte masked with 0xFF, or it would spill into the
            // alignment bits.
            assertCondition(lines < 0xFF, "d:\\ptotest\\ff_fugitive_low\\src\\menu_share.hpp", 3000);

            barMax += lines;
            alignment |= lines;
            labelFlags[i] = alignment;
        }
    }

    /**
     * scrollPos carries 8 fractional bits, so only its integer part becomes the top y. startLine
     * is clamped to 0..barMax+1; past the last label nothing is drawn.
     */
    private void drawLabels(int scrollPos, int startLine, int count) {
        int y = (scrollPos >> 8) + 0;
        int lineCount = 0;
        int skip = 0;

        if (startLine < 0) {
            startLine = 0;
        }
        if (startLine > barMax + 1) {
            startLine = barMax + 1;
        }

        // Find the label that contains the first visible line
        int i = 0;
        while (i < labelCount) {
            int lines = labelFlags[i] & 0xFF;
            // The first visible line may fall inside a wrapped label. That label is drawn from its
            // own start, shifted up by the skipped lines. count grows by the same amount because
            // line below starts at startLine but then advances by whole labels. Example: labels of
            // 2 and 3 lines with startLine 3 give skip 1 and y moved up one lineHeight.
            if (lineCount + lines > startLine) {
                skip = startLine - lineCount;
                y -= skip * lineHeight;
                count += skip;
                break;
            }
            lineCount += lines;
            i++;
        }

        int end = count + startLine;
        for (int line = startLine; line < end && i < labelCount; i++) {
            int lines = labelFlags[i] & 0xFF;

            if ((labelFlags[i] & 0x400) == 0x400) {
                fillRect(4, y + 1, (screenWidth - 4 - 5), lines * lineHeight, 8947848);
                painter.setColor(bottomLimit);
            } else {
                painter.setColor(fontId);
            }

            if (labels[i] != null && labels[i].length() > 0) {
                if ((labelFlags[i] & 0x100) == 256) {
                    // textY is passed as the x position for left-aligned labels. Centred labels
                    // are anchored at mid-screen.
                    painter.drawWrapped(labels[i], 0, labels[i].length(), (screenWidth - 8 - 0),
                        (screenWidth / 2), y, 1, 0, -1, -1);
                } else {
                    painter.drawWrapped(labels[i], 0, labels[i].length(), (screenWidth - 8 - 0),
                        textY, y, 0, 0, -1, -1);
                }
            }

            y += lineHeight * lines;
            line += lines;
        }
    }

    private void resetInput() {
        pendingKeys = 0;
        menuMode = 0;
        inputCooldown = 0;
    }

    private void prevItem() {
        boolean found = false;
        // Wraps round and skips items whose action is 0. At least one item must have a non-zero
        // action, or this loop never ends.
        while (!found) {
            currentMenu.selected--;
            if (currentMenu.selected < 0) {
                currentMenu.selected = ((currentMenu.itemCount - 1));
            }
            MenuItem item = currentMenu.items[((currentMenu.selected))];
            if (item.action != 0) found = true;
        }
        refreshMenu();
    }

    private void nextItem() {
        boolean found = false;
        // Same rule as prevItem, moving forward with wrap to 0.
        while (!found) {
            currentMenu.selected++;
            if (currentMenu.selected >= currentMenu.itemCount) {
                currentMenu.selected = ((0));
            }
            MenuItem item = currentMenu.items[((currentMenu.selected))];
            if (item.action != 0) found = true;
        }
        refreshMenu();
    }

    private void handleKeys(int keys) throws Exception {
        // All input is ignored until count reaches 400.
        if (count < 400) { return; }
        this.pendingKeys = keys;
        if (firstRun) {
            initOnFirstRun();
            firstRun = false;
        }

        // State 1 runs once on the first accepted key and moves to state 2. Either the demo setup
        // or updateState follows.
        if (stateCode == 1) {
            releaseSpriteRef(368);
            stateCode++;
            copyNameToField();
            if (detectDemoMode()) {
                int initial = gameData.startValue * 2;
                setDataSource(4);
                config.mode = 2;
                config.start(initial, -1);
                config.phase = 0;
                config.stage = 3;
                config.speed = 2;
                config.running = true;
                config.timer = 0;
                repaintNow();
                loadScene(8192);
            } else {
                updateState();
            }
            return;
        }

        // Menu handling below runs only in state 3.
        if (stateCode != 3) { return; }

        if (currentMenu.menuId == 24 && (keys & 0x40) != 64) { return; }

        if (currentMenu.menuId == 20 || currentMenu.menuId == 24
                || currentMenu.menuId == 22 || currentMenu.menuId == 25) {
            if (isIdle()) { return; }
        }

        if (currentMenu.menuId == 20 && (keys & 0x40) != 64) { return; }

        if ((keys & 0x80) == 128) {
            if (currentMenu.menuId == 20) { return; }
            if (currentMenu.menuId == 24) { return; }
            // On 0x80, menus 21 and 22 only make the repeated advanceCommand calls and skip all
            // other handling.
            if (currentMenu.menuId == 21) { for (int _i = 0; _i < 3; _i++) { advanceCommand(); } return; }
            if (currentMenu.menuId == 22) { for (int _i = 0; _i < 2; _i++) { advanceCommand(); } return; }
        }

        if (currentMenu.menuId == 25) {
            // Scroll up
            if ((keys & 0x40000) == 262144 || (keys & 0x0001) == 1) {
                if (scrollOffset > 0) {
                    scrollOffset--;
                }
            }
            // Scroll down, seven lines are visible at once
            if ((keys & 0x1000000) == 16777216 || (keys & 0x0002) == 2) {
                // Seven lines are shown, so scrollOffset stays within 0..lineCount-7.
                if (lineCount > 7) {
                    if ((scrollOffset + 7) < lineCount) {
                        scrollOffset++;
                    }
                }
            }
        }

        // Two-row prompt: cursorRow stays 0 or 1. Only row 1 with 0x80, 0x100 or 0x200000 runs the
        // action. Every other exit clears the pending request.
        if (flags == 4) {
            if ((keys & 0x80) == 128 || (keys & 0x40) == 64
                    || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152
                    || (keys & 0x200) == 512) {
                flags = prevState;
                if ((keys & 0x80) == 128 || (keys & 0x100) == 256
                        || (keys & 0x200000) == 2097152) {
                    if (cursorRow == 1) { flags = 0; handleActionCommand(); }
                    else { flags = 0; clearPendingRequest(); }
                } else {
                    flags = 0;
                    clearPendingRequest();
                }
            }

            if ((keys & 0x000004) == 4 || (keys & 0x00100000) == 1048576) {
                if (cursorRow < 1) { cursorRow++; }
            }
            if ((keys & 0x000008) == 8 || (keys & 0x00400000) == 4194304) {
                if (cursorRow > 0) { cursorRow--; }
            }

            if ((keys & 1) == 1 || (keys & 0x40000) == 262144) {
                if (firstVisible > 0) { firstVisible--; }
            }
            if ((keys & 2) == 2 || (keys & 0x1000000) == 16777216) {
                if (listSize > pageSize) {
                    // The top row stops while firstVisible+pageSize is no longer below listSize-1.
                    // Example: listSize 10, pageSize 4 stops at 5.
                    if ((firstVisible + pageSize) < (listSize - 1)) {
                        firstVisible++;
                    }
                }
            }

        } else if (flags == 5) {
            if ((keys & 0x80) == 128 || (keys & 0x40) == 64
                    || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152
                    || (keys & 0x200) == 512) {
                // Closing moves the view forward by up to one page, bounded by
                // listSize-pageSize-1.
                for (int _i = 0; _i < pageSize; _i++) {
                    if (firstVisible < (listSize - pageSize) - 1) {
                        firstVisible++;
                    }
                }
                flags = prevState;
                flags = 0;
                if (confirmed) { confirmed = false; }
            }

            if ((keys & 1) == 1 || (keys & 0x40000) == 262144) {
                if (firstVisible > 0) { firstVisible--; }
            }
            if ((keys & 2) == 2 || (keys & 0x1000000) == 16777216) {
                if (listSize > pageSize) {
                    // Here the bound is listSize-1, not the page-based bound used for flags 4.
                    if (firstVisible < (listSize - 1)) {
                        firstVisible++;
                    }
                }
            }

        } else if (flags == 1) {
            // menuMode remembers a held scroll direction while the bar is shown. Any other key
            // state stops it.
            if (!barHidden) {
                if ((keys & 1) == 1 || (keys & 0x40000) == 262144) {
                    menuMode = 1;
                } else if ((keys & 2) == 2 || (keys & 0x1000000) == 16777216) {
                    menuMode = 2;
                } else {
                    menuMode = 0;
                    inputCooldown = 0;
                }
            }
            if ((keys & 0x40) == 64 || (keys & 0x200) == 512) {
                clearLabels();
                cooldown = 0x1000;
            }

        } else if (currentMenu == barMenu) {
            if ((keys & 4) == 4 || (keys & 0x100000) == 1048576) {
                prevItem();
                menuMode = 1;
                inputCooldown = 0;
            } else if ((keys & 8) == 8 || (keys & 0x400000) == 4194304) {
                nextItem();
                menuMode = 2;
                inputCooldown = 0;
            }

        } else {
            // Value changes and row moves are separate ifs, so both can happen in one call. Each
            // resets inputCooldown so key repeat starts over.
            if ((keys & 4) == 4 || (keys & 0x100000) == 1048576) {
                handleDecrement();
                menuMode = 4;
                inputCooldown = 0;
            } else if ((keys & 8) == 8 || (keys & 0x400000) == 4194304) {
                handleIncrement();
                menuMode = 8;
                inputCooldown = 0;
            }
            if ((keys & 1) == 1 || (keys & 0x40000) == 262144) {
                prevItem();
                menuMode = 1;
                inputCooldown = 0;
            } if ((keys & 2) == 2 || (keys & 0x1000000) == 16777216) {
                nextItem();
                menuMode = 2;
                inputCooldown = 0;
            }
            if ((keys & 0x0080) == 128 || (keys & 0x0100) == 256
                    || (keys & 0x00200000) == 2097152) {
                processCommand();
            }
            if ((keys & 0x40) == 64 || (keys & 0x200) == 512) {
                advanceCommand();
            }
        }
    }

    private void renderScene() {
        angleY = 0;
        setClipRect(0, 0, screenWidth, screenHeight);
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        worldTransform.setIdentity();
        // Translation is applied after the rotations, so the model turns about its own origin and
        // is then placed. Z is -1000/256, about -3.906.
        worldTransform.postTranslate(0.0F, 0.2390625F, -1000.0F / 256.0F);
        worldTransform.postRotate(pitchAngle, 1.0F, 0.0F, 0.0F);
        // yawAngle holds 32 units per degree. Example: 2880 gives 90 degrees.
        worldTransform.postRotate(yawAngle >> 5, 0.0F, 1.0F, 0.0F);

        setFieldOfView(90.0F);
        cameraTransform.setIdentity();
        prepareCamera();

        if (hasScene) {
            // The scene is always drawn at frame 0.
            itemPanel.frame = 0;
            itemPanel.render(0, worldTransform, false);
        }
        applyShake();
    }

    private void drawStatBars() {
        if (!hasScene) { return; }

        int accuracy, strength, charm;
        switch (level) {
            case 0:  accuracy = 85;  strength = 65;  charm = 80;  break;
            case 1:  accuracy = 85;  strength = 75;  charm = 80;  break;
            case 2:  accuracy = 93;  strength = 83;  charm = 75;  break;
            case 3:  accuracy = 100; strength = 100; charm = 100; break;
            case 4:  accuracy = 80;  strength = 50;  charm = 50;  break;
            case 5:  accuracy = 60;  strength = 60;  charm = 60;  break;
            default: accuracy = 50;  strength = 50;  charm = 50;  break;
        }

        // Bars show the part of each value above 50
        accuracy -= 50;
        strength -= 50;
        charm    -= 50;
        int barWidth = 42;

        // A one-pixel grey border around a black panel.
        fillRect(9, 9, 102, 49, 8421504);
        fillRect(10, 10, 100, 47, 0);
        painter.setColor(16777215);
        painter.drawString(strings[249], 0, strings[249].length(),
            15, 16 - 3, 0);

        // Each bar is a 44x9 white outline around a 42x7 black trough, filled from the left.
        fillRect(54, 17, barWidth + 2, 9, 16777215);
        fillRect(55, 18, barWidth, 7, 0);
        fillRect(55, 18, accuracy * barWidth / 50, 7, 10502208);
        painter.drawString(strings[250], 0, strings[250].length(),
            15, 25 + 5 - 5, 0);

        fillRect(54, 29, barWidth + 2, 9, 16777215);
        fillRect(55, 30, barWidth, 7, 0);
        fillRect(55, 30, strength * barWidth / 50, 7, 4235328);
        painter.drawString(strings[251], 0, strings[251].length(),
            15, 37 + 5 - 5, 0);

        fillRect(54, 41, barWidth + 2, 9, 16777215);
        fillRect(55, 42, barWidth, 7, 0);
        fillRect(55, 42, charm * barWidth / 50, 7, 4210848);

        // Marks the level the player currently holds.
        if (level == gameData.currentLevel) {
            painter.drawString(strings[223], 0, strings[223].length(),
                15, 61, 0);
        }
    }

    private void drawUnitInfo() {
        MenuItem item = currentMenu.items[((currentMenu.selected))];
        int stat = keyToIndex(item.action);
        int current = item.value;
        int max = gameData.currentLevel;
        // The limit comes from the player's current level, while the cost is read for the shown
        // level.
        int limit = gameData.statLimits[max][stat];
        this.displayText = "" + gameData.balance;
        // The length covers the prefix plus displayText, so the whole concatenation is drawn.
        painter.drawString(strings[237] + displayText, 0, strings[237].length() + displayText.length(),
            screenWidth >> 1, 12, 1);
        if (current != limit) {
            // Nothing is charged while the stat is still 0. At the limit, strings[223] replaces
            // the cost.
            int cost = 0;
            if (current > 0) {
                cost = costTable[level][stat];
            }
            this.displayText = " " + cost;
            painter.drawString(strings[209] + displayText, 0, strings[209].length() + displayText.length(),
                screenWidth >> 1, 12 + 6 + 6, 1);
        } else {
            painter.drawString(strings[223], 0, strings[223].length(),
                screenWidth >> 1, 12 + 6 + 6, 1);
        }
    }
}
