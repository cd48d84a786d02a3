package unnamed;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexBuffer;

public final class GameScreen extends BaseCanvas implements Runnable {

    public int[] packedData;
    public Image[] frameImages = new Image[29];
    public byte[][] dataBlocks = new byte[11][];
    public long startTime;
    public boolean paused;
    public int screenWidth;
    public int screenHeight;
    public boolean ready;
    public int clipY;
    public boolean busy;
    public int level2;
    public boolean boosting;
    public int cursorY;
    public int count;
    public TextPainter painter;

    public Mesh[] meshes;
    public Transform[] transforms;
    public Appearance[] appearances;
    public VertexBuffer[] vertexBuffers;
    public TriangleStripArray[] stripArrays;

    public PolygonMode frontPolygonMode;
    public PolygonMode backPolygonMode;
    public CompositingMode blendMode;
    public CompositingMode altBlendMode;
    public CompositingMode blendModeTestOn;
    public CompositingMode altDepthMode;
    public CompositingMode compositingMode;
    public CompositingMode blendMode2;
    public CompositingMode blendModeAdditive;

    public Background background;
    public Graphics3D graphics3D;
    public float aspectRatio = 1.0f;
    public float scale = 1.0f;
    
    public Camera camera;
    public Transform cameraTransform2;
    public Transform modelTransform;
    public Transform viewTransform;
    public float[] matrixScratch;

    public float[] matrixBuffer;
    
    public int mode;
    public int twoPlayerMode;
    public int difficulty2;
    public boolean finished;
    public int scrollOffset2;
    public int cameraTimer;
    public int anim;
    public int finishTime;
    public int[] checkpointTimes;
    public int lineCount;
    public int scrollOffset;
    public int visibleLines;
    public int cameraPreset;
    public int boostTime;
    public int comboCount;
    public int comboTimer;
    public int pauseTime;
    public int barStyle;
    public int gameOverFlag;
    public short[] indices;
    public short[] vertexIndices;
    public int vertexCount;
    public int faceCount;
    public MeshSink meshSink;
    public InputHandler inputHandler;
    public int cameraX;
    public int cameraZ;
    public int cameraY;
    public ModelPart[] bones;
    public int boneCount;
    public short[] boneIndices;
    public int[] boneWeights;
    public int pairCount;
    public int[] pairs;
    public int sceneState;
    public int maxDepth;

    public String[] strings = new String[277];

    public int fadeLevel2;

    public boolean initialized2;
    public boolean confirmed2;
    public boolean hasSavedName;
    public boolean hardMode;
    public String playerName;

    public static int variant;

    public String[] keyLetters;
    public int roundStartTime;
    public int lastKeyCode;
    public int lastKeyTime;
    public int altTextLength;
    public int textLength;
    public char currentChar;
    public int charIndex;

    public int screenState;

    public String message;

    public boolean nameMode;

    public int subState2;
    public char[] charCache;
    public char[] codeBuffer;

    /**
     * Reads the bone table for resourceId; -1 means no skeleton and leaves the current arrays
     * untouched.
     */
    private void loadSkeleton(int resourceId) {
        if (resourceId == -1)
            return;
        int savedId = resourceId;
        int handle = readShortAt(savedId);
        boneCount = readShort(handle);
        boneIndices = new short[boneCount];
        boneWeights = new int[boneCount * 4];
        // Each bone: an index followed by four little-endian packed ints
        for (int bone = 0; bone < boneCount; bone++) {
            boneIndices[bone] = readShort(handle);
            char b0 = readChar(handle);
            char b1 = readChar(handle);
            char b2 = readChar(handle);
            char b3 = readChar(handle);
            boneWeights[bone * 4 + 0] = (b3 << 24 | b2 << 16 
                                           | b1 << 8 | b0);
            b0 = readChar(handle);
            b1 = readChar(handle);
            b2 = readChar(handle);
            b3 = readChar(handle);
            boneWeights[bone * 4 + 1] = (b3 << 24 | b2 << 16 
                                           | b1 << 8 | b0);
            b0 = readChar(handle);
            b1 = readChar(handle);
            b2 = readChar(handle);
            b3 = readChar(handle);
            boneWeights[bone * 4 + 2] = (b3 << 24 | b2 << 16 
                                           | b1 << 8 | b0);
            b0 = readChar(handle);
            b1 = readChar(handle);
            b2 = readChar(handle);
            b3 = readChar(handle);
            boneWeights[bone * 4 + 3] = (b3 << 24 | b2 << 16 
                                           | b1 << 8 | b0);
        }
        // With a pair count of zero, pairs stays null rather than an empty array.
        pairs = null;
        pairCount = readShort(handle);
        assertTrue(pairCount >= 0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 
                             1364);
        if (pairCount > 0) {
            pairs = new int[pairCount * 2];
            for (int pair = 0; pair < pairCount; pair++) {
                // The first value of each pair is masked to 0..65535; the second keeps readShort's
                // sign.
                pairs[pair * 2 + 0] = readShort(handle) & 0xffff;
                pairs[pair * 2 + 1] = readShort(handle);
            }
        }
        // Called with the original id after all reads. The id is kept in savedId for this call.
        jumpTo(savedId);
    }
    
    /**
     * Only the arrays are dropped; boneCount and pairCount keep their last values.
     */
    private void clearSkeleton() {
        if (boneIndices != null) {
            boneIndices = null;
            boneIndices = null;
        }
        if (boneWeights != null) {
            boneWeights = null;
            boneWeights = null;
        }
        if (pairs != null) {
            pairs = null;
            pairs = null;
        }
    }
    
    /**
     * Only mode 1 reacts: keys 3, 13, 14 and 15 pick levels 1 to 4, key 4 passes -1, and key 10
     * toggles reversal of bone 0.
     */
    private void handleMenuKey(int key) throws Exception {
        if (mode == 1) {
            if (key == 3)
                selectLevel(1);
            else if (key == 13)
                selectLevel(2);
            else if (key == 14)
                selectLevel(3);
            else if (key == 15)
                selectLevel(4);
            else if (key == 4)
                selectLevel(-1);
            else if (key == 10) {
                if (bones[0].reversed) {
                    // Shift the 24-bit value by half its range
                    bones[0].heading -= 8388608;
                    bones[0].heading &= 0xffffff;
                    bones[0].heading += 8388608;
                    bones[0].reversed = false;
                    // Bit 2 of cursorY is set only when reversal is cleared, not when it is
                    // switched on.
                    cursorY |= 2;
                } else
                    bones[0].reversed = true;
            }
        } 
    }

    /**
     * Indices other than 9, 10 and 13 reach the assertion call and then return null.
     */
    private static String getFileName(int i) {
        switch (i) {
        case 9:
            return "2f2fFinishLose.nrf";
        case 10:
            return "2f2fFinishWin.nrf";
        case 13:
            return "2F2FLowStart.nrf";
        default:
            assertNonZero(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp",
                             1470);
            return null;
        }
    }

    private void resetGame3() throws Exception {
        initInput();
    }

    /**
     * The name buffer has 11 slots and the code buffer 10; a length of -1 means empty. keyLetters
     * needs at least 10 entries, one per keypad digit.
     */
    private void initInput() {
        for (int i = 0; i < 11; i++) {
            charCache[i] = ' ';
        }
        for (int i = 0; i < 10; i++) {
            codeBuffer[i] = ' ';
        }
        textLength = -1;
        altTextLength = -1;
        lastKeyTime = 0;
        keyLetters[0] = "0_";
        keyLetters[1] = "1";
        keyLetters[2] = "ABC2";
        keyLetters[3] = "DEF3";
        keyLetters[4] = "GHI4";
        keyLetters[5] = "JKL5";
        keyLetters[6] = "MNO6";
        keyLetters[7] = "PQRS7";
        keyLetters[8] = "TUV8";
        keyLetters[9] = "WXYZ9";
        // This is the fallback state; selectState below replaces it once initialized2 is set.
        screenState = 4;
        roundStartTime = count;
        selectState();
        nameMode = true;
    }

    /**
     * Before initialization it only prepares save state and menus, leaving screenState as set by
     * the caller.
     */
    private void selectState() {
        if (! initialized2) {
            setSaveState();
            buildMenus();
            return;
        }
        loadSavedName();
        if (hasSavedName) {
            screenState = 6;
            subState2 = 0;
        } else {
            // Without a saved name, hard mode goes to state 5 and otherwise to the title in state
            // 7.
            screenState = hardMode ? 5 : 7;
        }
    }

    private void updateTimedState() throws Exception {
        switch (screenState) {
        case 2:
            return;
        case 6:
            return;
        case 0:
            return;
        case 5:
            return;
        case 4:
            // The prompt state moves on by itself after 27000 count units; every other state waits
            // for input.
            if ((count - roundStartTime) > 27000)
                screenState = 5;
            return;
        case 1:
            return;
        case 3:
            return;
        }
    }

    private void drawBackground() {
        fillRect(0, 0, screenWidth, screenHeight);
        fillRect(0, 0, screenWidth, screenHeight, 0x4d4345);
        // The band at y 10, 17 pixels high, lies behind the titles that drawCenteredText draws at
        // y 10.
        fillRect(0, 10, screenWidth, 17, 0x5b4f4f);
        drawFrame();
    }

    private void drawCenteredText(int i) {
        // Flag 1 centres the text on half the screen width.
        painter.drawString(strings[i], 0,
                                strings[i].length(), screenWidth >> 1, 10, 1);
    }
    
    private void fillRectWhite(int x, int y, int width, int height) {
        // 16777215 is 0xFFFFFF, white.
        fillRect(x, y, width, height, 16777215);
    }
    
    private void drawNameEntry() {
        drawCenteredText(139);
        // Margins are a sixteenth of the width on each side. For example, a width of 176 gives
        // left 11 and a box 154 wide.
        int left = screenWidth >> 4;
        int boxWidth = screenWidth - (left << 1);
        int nameY = screenHeight >> 2;
        int boxHeight = 16;
        // The code box sits 48 pixels below the name box, and each label is drawn 16 pixels above
        // its box.
        int codeY = nameY + 32 + 16;
        int nameLabelY = nameY - 16 + 0;
        int codeLabelY = codeY - 16;
        // Highlight the field currently being edited
        if (nameMode)
            fillRectWhite(left - 1, nameY - 1 + 0, boxWidth + 2, boxHeight + 2);
        else
            fillRectWhite(left - 1, codeY - 1 + 0, boxWidth + 2, boxHeight + 2);
        fillRect(left, nameY + 0, boxWidth, boxHeight, 5592405);
        // The text is built from all 11 slots, so trailing spaces are drawn too.
        String name = new String(charCache);
        painter.drawString(strings[140], 0,
                                strings[140].length(), left,
                                nameLabelY, 0);
        painter.drawString(name, 0, name.length(), left,
                                nameY + 0, 0);
        if (isSprVariant() || isCngVariant()) {
            String code = new String(codeBuffer);
            fillRect(left, codeY, boxWidth, boxHeight, 5592405);
            painter.drawString(strings[143], 0,
                                    strings[143].length(), left,
                                    codeLabelY, 0);
            // Since codeLabelY is codeY minus 16, this draws the code at codeY, inside its box.
            painter.drawString(code, 0, code.length(), left,
                                    codeLabelY + boxHeight, 0);
        }
        drawText(13, 1);
        drawText(11, 0);
    }
    
    /**
     * Draws nothing unless a saved name exists. Row 0 shows the name and row 1 the alternative,
     * with the band marking subState2.
     */
    private void drawResultScreen() {
        if (hasSavedName) {
            drawCenteredText(136);
            String string = new String(strings[137]);
            string = new StringBuffer().append(string)
                .append(" ").append(playerName)
                .toString();
            // The line is fitted between x 5 and the width minus 5.
            String fitted = fitText(string, 5, screenWidth - 5);
            int firstY = (screenHeight >> 2) + 20;
            int secondY = (screenHeight >> 2) + 40;
            if (subState2 == 0)
                drawHeaderBand(firstY);
            else
                drawHeaderBand(secondY);
            painter.drawString(fitted, 0,
                                    fitted.length(),
                                    screenWidth >> 1, firstY, 1);
            painter.setColor(fadeLevel2);
            painter.drawString(strings[138], 0,
                                    strings[138].length(),
                                    screenWidth >> 1, secondY, 1);
            drawFrame();
            drawText(11, 0);
        }
    }
    
    private void drawResultTitle() {
        drawCenteredText(135);
        int firstY = (screenHeight >> 2) + 20;
        int secondY = (screenHeight >> 2) + 40;
        if (subState2 == 0)
            drawHeaderBand(firstY);
        else
            drawHeaderBand(secondY);
        // Variants other than 1, 2 and 3 leave the first row blank.
        switch (variant) {
        case 1:
            painter.drawString(strings[141], 0,
                                    strings[141].length(),
                                    screenWidth >> 1, firstY, 1);
            break;
        case 3:
            painter.drawString(strings[180], 0,
                                    strings[180].length(),
                                    screenWidth >> 1, firstY, 1);
            break;
        case 2:
            painter.drawString(strings[179], 0,
                                    strings[179].length(),
                                    screenWidth >> 1, firstY, 1);
            break;
        }
        painter.setColor(fadeLevel2);
        painter.drawString(strings[138], 0,
                                strings[138].length(), screenWidth >> 1,
                                secondY, 1);
        drawFrame();
        drawText(11, 0);
    }

    private void drawPrompt() {
        switch (variant) {
        case 1:
            drawCenteredText(126);
            break;
        case 3:
            drawCenteredText(160);
            break;
        case 2:
            drawCenteredText(159);
            break;
        }
        painter.drawString(strings[146], 0,
                                strings[146].length(), screenWidth >> 1,
                                screenHeight >> 1, 1);
    }

    private void drawCurrentScreen() {
        drawBackground();
        switch (screenState) {
        case 2:
            drawCenteredText(139);
            // This state reads message.length(), so message must be non-null here.
            painter.drawWrapped(message, 0, message.length(),
                                    screenWidth - 5, screenWidth / 2, screenHeight >> 2,
                                    1, 0, scrollOffset, scrollOffset + visibleLines);
            // Blinking scroll indicators
            if ((scrollOffset + visibleLines + 1 < lineCount)
                && ((count >> 9 & 0x1) == 1))
                drawUpArrow(screenWidth >> 1,
                            (screenHeight >> 2) + visibleLines * 17 + 0);
            if ((scrollOffset > 0) && ((count >> 9 & 0x1) == 1))
                drawDownArrow(screenWidth >> 1,
                              (screenHeight >> 2) + 0);
            drawText(11, 0);
            break;
        case 3:
            drawCenteredText(259);
            if (message != null)
                painter.drawWrapped(message, 0, message.length(),
                                        screenWidth - 16, screenWidth >> 1,
                                        screenHeight >> 2, 1, 0, -1, -1);
            drawText(13, 1);
            break;
        case 5:
            drawCenteredText(145);
            painter.drawWrapped(strings[181], 0,
                                    strings[181].length(), screenWidth - 16,
                                    screenWidth >> 1, screenHeight >> 2, 1, 0, -1, -1);
            drawText(12, 0);
            break;
        case 1:
            drawNameEntry();
            break;
        case 6:
            drawResultScreen();
            break;
        case 7:
            drawResultTitle();
            break;
        case 4:
            drawPrompt();
            break;
        }
    }

    /**
     * A notice goes to state 3 with no line count. Otherwise the text is measured at width minus 5
     * and shown from its first line, six lines at a time.
     */
    public final void setMessage(String text, boolean notice) {
        message = text;
        if (notice)
            screenState = 3;
        else {
            if (message != null) {
                lineCount = painter.countLines(message, 0, message.length(),
                                          screenWidth - 5,
                                          screenHeight >> 2, 1, 0);
                scrollOffset = 0;
                visibleLines = 6;
            }
            screenState = 2;
        }
    }

    private void handleKeyState(int keys) throws Exception {
        switch (screenState) {
        case 2:
            if ((keys & 0x80) == 128 || (keys & 0x100) == 256
                || (keys & 0x200000) == 2097152) {
                int previousOffset = scrollOffset;
                // Page down first; only advance once the text is fully shown
                if (previousOffset + 7 < lineCount) {
                    for (int step = 0; step < 7; step++) {
                        if (scrollOffset < lineCount)
                            scrollOffset++;
                    }
                    // Leaving the switch here means the same key event is not also read as up or
                    // down.
                    if (previousOffset != scrollOffset)
                        break;
                }
                advanceTick();
            }
            // If the page step did not break out, the up and down bits are still tested in the
            // same event.
            if ((keys & 0x1) == 1 || (keys & 0x40000) == 262144) {
                if (scrollOffset > 0)
                    scrollOffset--;
            }
            if ((keys & 0x2) == 2 || (keys & 0x1000000) == 16777216) {
                if (lineCount > 7 && scrollOffset + 7 < lineCount)
                    scrollOffset++;
            }
            break;
        case 3:
            if ((keys & 0x40) == 64 || (keys & 0x100) == 256
                || (keys & 0x200000) == 2097152)
                screenState = 1;
            break;
        case 5:
            // This matches advanceTick, preceded by resetting the save state.
            if ((keys & 0x80) == 128) {
                setSaveState();
                sceneState++;
            }
            break;
        case 1:
            if ((keys & 0x40) == 64) {
                screenState = 7;
                break;
            }
            // screenState becomes 4 before submitName, which then resets roundStartTime for that
            // state's timeout.
            if ((keys & 0x80) == 128) {
                screenState = 4;
                submitName();
            } else if ((isSprVariant() || isCngVariant())
                       && ((keys & 0x2) == 2 || (keys & 0x1) == 1))
                nameMode = !nameMode;
            else
                handleTextKey(keys);
            break;
        case 6:
            // subState2 is kept within 0..maxDepth by the up and down keys.
            if ((keys & 0x1) == 1 || (keys & 0x40000) == 262144) {
                if (subState2 > 0)
                    subState2--;
                break;
            }
            if ((keys & 0x2) == 2 || (keys & 0x1000000) == 16777216) {
                if (subState2 < maxDepth)
                    subState2++;
                break;
            }
            if ((keys & 0x100) == 256 || (keys & 0x200000) == 2097152
                || (keys & 0x80) == 128) {
                // Option 0 continues; option 1 resets the save state and rebuilds the menus first.
                if (subState2 == 0) {
                    advanceTick();
                } else if (subState2 == 1) {
                    setSaveState();
                    buildMenus();
                    advanceTick();
                }
            }
            break;
        case 7:
            if ((keys & 0x1) == 1 || (keys & 0x40000) == 262144) {
                if (subState2 > 0)
                    subState2--;
                break;
            }
            if ((keys & 0x2) == 2 || (keys & 0x1000000) == 16777216) {
                if (subState2 < maxDepth)
                    subState2++;
                break;
            }
            if ((keys & 0x100) == 256 || (keys & 0x200000) == 2097152
                || (keys & 0x80) == 128) {
                // On the title, option 0 opens name entry and option 1 resets the save state
                // before continuing.
                if (subState2 == 0)
                    screenState = 1;
                else if (subState2 == 1) {
                    setSaveState();
                    advanceTick();
                }
            }
            break;
        case 0:
            break;
        case 4:
            break;
        default:
            break;
        }
    }

    private void submitName() {
        roundStartTime = count;
        String string = new String("");
        // Only the first 10 name slots are read, and every space is dropped, including inner ones.
        for (int i = 0; i < 10; i++) {
            if (charCache[i] != ' ')
                string = (new StringBuffer().append(string)
                          .append(charCache[i]).toString());
        }
        String trimmedCode = new String("");
        for (int i = 0; i < 10; i++) {
            if (codeBuffer[i] != ' ')
                trimmedCode = (new StringBuffer().append(trimmedCode)
                               .append(codeBuffer[i]).toString());
        }
        // The code is passed as the raw 10-character buffer with its space padding.
        String code = new String(codeBuffer);
        confirmed2 = false;
        // Only the spr and cng variants send a code; the others pass null.
        if (isSprVariant() || isCngVariant())
            beginLoad(string, code);
        else
            beginLoad(string, null);
    }

    /**
     * Multi-tap entry into the name or code field, whichever nameMode selects.
     */
    private void handleTextKey(int key) {
        boolean added = false;
        // A new key, or the same key after a pause, starts a new character
        if (nameMode) {
            // The name field allows 1000 count units between taps of the same key; the code field
            // allows only 60.
            if (lastKeyTime < count - 1000 || lastKeyCode != key) {
                // The length stops at 9, so a field holds at most 10 characters. Once full, a new
                // key rewrites slot 9 instead of appending.
                if (textLength < 9 && key != 64 && key != 1024
                     && key != 4 && key != 512) {
                    textLength++;
                    added = true;
                }
                currentChar = ' ';
                charIndex = 0;
            }
        } else if (lastKeyTime < count - 60
                    || lastKeyCode != key) {
            if (altTextLength < 9 && key != 64
                    && key != 1024 && key != 4 && key != 512) {
                altTextLength++;
                added = true;
            }
            currentChar = ' ';
            charIndex = 0;
        }
        lastKeyCode = key;
        switch (key) {
        case 64:
            screenState = 7;
            break;
        case 65536:
            cycleLetter(0);
            break;
        case 131072:
            cycleLetter(1);
            break;
        case 262144:
            cycleLetter(2);
            break;
        case 524288:
            cycleLetter(3);
            break;
        case 1048576:
            cycleLetter(4);
            break;
        case 2097152:
            cycleLetter(5);
            break;
        case 4194304:
            cycleLetter(6);
            break;
        case 33554432:
            cycleLetter(9);
            break;
        case 8388608:
            cycleLetter(7);
            break;
        case 16777216:
            cycleLetter(8);
            break;
        case 1024:
        // Keys 1024, 512 and 4 delete the last character of the active field. On an empty field
        // (length -1) they do nothing, and they never update lastKeyTime.
        case 512:
        case 4:
            if (nameMode) {
                if (textLength <= -1)
                    return;
                charCache[textLength--] = ' ';
            } else {
                if (altTextLength <= -1)
                    return;
                codeBuffer[altTextLength--] = ' ';
            }
            return;
        // An unmapped key undoes the slot advance made above, so the field length stays unchanged.
        default:
            if (added) {
                if (nameMode)
                    textLength--;
                else
                    altTextLength--;
            }
            return;
        }
        if (nameMode)
            charCache[textLength] = currentChar;
        else
            codeBuffer[altTextLength] = (char) (currentChar + '0');
        lastKeyTime = count;
    }

    private void cycleLetter(int key) {
        // In name mode repeated taps step through the key's letters and wrap: key 2 gives A, B, C,
        // 2, A. In code mode charIndex never advances, so the key number is used directly.
        if (charIndex < keyLetters[key].length()) {
            if (nameMode)
                currentChar = keyLetters[key].charAt(charIndex++);
            else
                currentChar = (char) key;
        }
        if (charIndex == keyLetters[key].length())
            charIndex = 0;
    }

    private void advanceTick() {
        sceneState++;
    }

    private void initRenderer() throws Exception {
        // screenHeight must exceed 52 for a positive scale. For example, 176x208 gives 176/156,
        // about 1.13, and an aspect of about 0.85.
        scale = (float) screenWidth / (screenHeight - 36 - 16);
        aspectRatio = (float) screenWidth / (float) screenHeight;
        graphics3D = Graphics3D.getInstance();
        background = new Background();
        background.setColor(0x577994);
        // The colour buffer is not cleared, only depth, so each frame must cover the whole screen
        // itself.
        background.setColorClearEnable(false);
        background.setDepthClearEnable(true);
        camera = new Camera();
        // 80 degree field of view, with a near plane at 0.5 and a far plane at 500.
        camera.setPerspective(80.0f, aspectRatio, 0.5f, 500.0f);
        initCompositingModes();
        new Transform();
        new Transform();
        cameraTransform2 = new Transform();
        new Transform();
        // A reused matrix buffer is zeroed in place; otherwise a 16-float 4x4 buffer is allocated.
        if (matrixBuffer != null) {
            for (int i = matrixBuffer.length - 1; i >= 0; i--)
                matrixBuffer[i] = 0.0f;
        } else
            matrixBuffer = new float[16];
        modelTransform = new Transform();
        viewTransform = new Transform();
        matrixScratch = new float[16];
    }

    private void releaseRenderer() {
        if (meshes != null) {
            for (int i = 0; i < meshes.length; i++)
                meshes[i] = null;
            meshes = null;
        }
        if (appearances != null) {
            // appearances, vertexBuffers and stripArrays are cleared by one index, so they must
            // have the same length.
            for (int i = 0; i < appearances.length; i++) {
                appearances[i] = null;
                vertexBuffers[i] = null;
                stripArrays[i] = null;
            }
            appearances = null;
            vertexBuffers = null;
            stripArrays = null;
        }
        if (transforms != null) {
            for (int i = 0; i < transforms.length; i++)
                transforms[i] = null;
            transforms = null;
        }
        frontPolygonMode = null;
        backPolygonMode = null;
        compositingMode = null;
        altBlendMode = null;
        blendMode = null;
        blendMode2 = null;
        blendModeAdditive = null;
        blendModeTestOn = null;
        altDepthMode = null;
        modelTransform = null;
        viewTransform = null;
        matrixScratch = null;
        background = null;
        camera = null;
    }

    private void initCompositingModes() {
        frontPolygonMode = new PolygonMode();
        backPolygonMode = new PolygonMode();
        compositingMode = new CompositingMode();
        altBlendMode = new CompositingMode();
        blendMode = new CompositingMode();
        blendMode2 = new CompositingMode();
        blendModeAdditive = new CompositingMode();
        blendModeTestOn = new CompositingMode();
        altDepthMode = new CompositingMode();
        backPolygonMode.setPerspectiveCorrectionEnable(false);
        // 160 is PolygonMode.CULL_BACK and 164 is SHADE_FLAT. The two polygon modes differ only in
        // perspective correction.
        backPolygonMode.setCulling(160);
        backPolygonMode.setShading(164);
        frontPolygonMode.setPerspectiveCorrectionEnable(true);
        frontPolygonMode.setCulling(160);
        frontPolygonMode.setShading(164);
        blendMode.setDepthTestEnable(false);
        blendMode.setDepthWriteEnable(false);
        blendModeTestOn.setDepthTestEnable(true);
        blendModeTestOn.setDepthWriteEnable(false);
        // 65 is CompositingMode.ALPHA_ADD.
        blendModeTestOn.setBlending(65);
        altDepthMode.setDepthTestEnable(false);
        altDepthMode.setDepthWriteEnable(false);
        altDepthMode.setBlending(65);
        blendMode2.setDepthTestEnable(true);
        blendMode2.setDepthWriteEnable(false);
        // 64 is CompositingMode.ALPHA; blendModeAdditive below uses the same value.
        blendMode2.setBlending(64);
        blendModeAdditive.setDepthTestEnable(false);
        blendModeAdditive.setDepthWriteEnable(true);
        blendModeAdditive.setBlending(64);
        // compositingMode, altBlendMode and blendMode keep the default blending and differ only in
        // depth test and write.
        compositingMode.setDepthTestEnable(true);
        compositingMode.setDepthWriteEnable(true);
        altBlendMode.setDepthTestEnable(false);
        altBlendMode.setDepthWriteEnable(true);
    }

    // Approximate 1/sqrt(f) with one Newton step
    private static float fastInvSqrt(float f) {
        // For example, f = 4 gives about 0.499 against an exact 0.5. Only positive finite inputs
        // give a meaningful result.
        int i = (1597463007 - (Float.floatToIntBits(f) >> 1));
        float estimate = Float.intBitsToFloat(i);
        return estimate * (1.5f - f * 0.5f * estimate * estimate);
    }

    // Approximate sqrt(f) as f * 1/sqrt(f)
    private static float fastSqrt(float f) {
        // For f = 0 the estimate stays finite, so the result is 0. For example, f = 4 gives about
        // 1.997.
        int i = (1597463007 - (Float.floatToIntBits(f) >> 1));
        float estimate = Float.intBitsToFloat(i);
        estimate = estimate * (1.5f - f * 0.5f * estimate * estimate);
        return estimate * f;
    }

    /**
     * Assembles four reads low byte first; reads of 1, 2, 0, 0 give 513.
     */
    private int readInt2(int handle) {
        char b0 = readChar(handle);
        char b1 = readChar(handle);
        char b2 = readChar(handle);
        char b3 = readChar(handle);
        return b3 << 24 | b2 << 16 | b1 << 8 | b0;
    }
}
