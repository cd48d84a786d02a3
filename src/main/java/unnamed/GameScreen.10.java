package unnamed;

import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;

public final class GameScreen extends BaseCanvas implements Runnable {

    public int[] numbers;
    public Image[] frameImages = new Image[29];
    public byte[][] dataBlocks = new byte[11][];
    public Image[] altFrameImages = new Image[29];
    public long startTime;
    public boolean ready;
    public int screenWidth;
    public int screenHeight;
    public boolean redrawNeeded;
    public int phase;
    public int mode;
    public int timer;
    public int difficulty;
    public int count;
    public boolean initialized;
    public TextPainter painter;
    public Transform modelTransform;
    public float[] matrixBuffer;
    public float[] vectorBuffer;
    public Image offscreenImage;
    public Graphics offscreenGraphics;
    public short[] shortData;
    public int[] intData;
    public int loadStep;
    public boolean running;
    public int selection;
    public int anim;
    public int[] checkpointTimes;
    public int[] keyStates;
    public int hudY;
    public int energyBarX;
    public int energyBarY;
    public int hpBarX;
    public int scriptPos;
    public boolean pendingExit;
    public int dataSource;
    public int lineCount;
    public int scrollOffset;
    public int visibleLines;
    public int cursor;
    public boolean cursorVisible;
    public int panX;
    public int panY;
    public int panZ;
    public Transform cameraTransform;
    public Mesh mesh;
    public boolean sceneLoaded;
    public int angleY;
    public int angleX;
    public int progress;
    public int cameraX;
    public int cameraY;
    public int cameraZ;
    public float cameraDistance;
    public int cameraShake;
    public int tickAccumulator;
    public MusicPlayer musicPlayer;
    public Story story;
    public ModelPart[] bones;
    public ModelPart[] actors;
    public int lastBonus;
    public boolean secondEnding;
    public String displayText = "";
    public String[] strings = new String[277];
    public final int[][] storyScripts;
    public final int[] fixedScript;
    public short duration;
    public short elapsed2;
    public short extraCount;
    public short[] extraValues;
    public short[] trackCounts;
    public short[][][] trackKeys;
    public short actorCount;
    public short indexCount;
    public short[] indexList;
    public short[][] partCounts;
    public short[][][][] partKeys;
    public int[] deltaStart;
    public int[] deltaEnd;
    public int[] deltaMid;
    public int[] positionValues;
    public int[] rotationValues;
    public int[] scaleValues;
    public Transform tempTransform2;
    public float[] matrixBuffer2;

    /**
     * Scrolls the story text and, on the confirm keys, advances the story
     * script.
     */
    private void handleKeys2(int keyCode) throws Exception {
        // Key input is ignored until count reaches 400.
        if (count < 400)
            return;

        if ((keyCode & 0x80) == 128
                || (keyCode & 0x100) == 256
                || (keyCode & 0x200000) == 2097152) {

            int previousOffset;
            // While a text box is open (1 or 4) and more than three lines remain below the offset,
            // confirm scrolls by up to three lines instead of advancing the script.
            if ((energyBarX == 1 || energyBarX == 4) && (previousOffset = this.scrollOffset) + 3 < this.lineCount) {
                for (int step = 0; step <= 2; ++step) {
                    if (this.scrollOffset < this.lineCount - 1) {
                        ++this.scrollOffset;
                    }
                }
                // only advance the script once the text cannot scroll further
                if (previousOffset != this.scrollOffset) {
                    return;
                }
            }

            // A true result from runOpcode ends this loop. Opcode -99 returns false and is stepped
            // over to the next value; -5 ends the script and leaves.
            while (true) {
                this.hudY = this.readNextValue();
                if (this.runOpcode(this.hudY)) {
                    break;
                }
                if (this.hudY == -5) {
                    return;
                }
            }
        }
        // runOpcode sets energyBarX to 0 first, so after the script advances these scroll keys
        // apply only if the new opcode was -1.
        if (energyBarX == 1 || energyBarX == 4) {
            if (((keyCode & 1) == 1
                    || (keyCode & 0x40000) == 262144) && this.scrollOffset > 0) {
                --this.scrollOffset;
            }
            if (((keyCode & 2) == 2
                    || (keyCode & 0x1000000) == 16777216) && this.lineCount > 2
                    && this.scrollOffset < this.lineCount - 2 - 1) {
                ++this.scrollOffset;
            }
        }
    }

    private void advanceTimer(int nak) throws Exception {
        if (energyBarX == 4) {
            // Ticks build up until they pass 30, then cameraShake drops by one and the excess is
            // discarded: 25 + 10 gives 0, not 5.
            if ((this.tickAccumulator += nak) > 30) {
                this.tickAccumulator = 0;
                --this.cameraShake;
            }
        }
    }

    private void drawTextBox(int y) {
        // Going down from y, the box has a 1-pixel line, a white line, a 76-pixel body in two
        // fills, another white line, and a 9-pixel strip starting 8 pixels in.
        fillRect(0, y, screenWidth, screenHeight - y, 0x5a4e4e);
        fillRect(0, y, screenWidth, 1, 0x5a4e4e);
        fillRect(0, y + 1, screenWidth, 1, 0xffffff);
        fillRect(0, y + 1 + 1, screenWidth, 2, 0x665e5e);
        fillRect(0, y + 1 + 1 + 2, screenWidth, 74, 0x665e5e);
        fillRect(0, y + 1 + 1 + 2 + 74, screenWidth, 1, 0xffffff);
        fillRect(8, y + 1 + 1 + 2 + 74 + 1, screenWidth, 9, 0x423a3a);
    }

    private void drawScene2() {
        if (energyBarX == 1) {
            setClipRect(0, 0, screenWidth, screenHeight);
            fillRect(0, 0, screenWidth, screenHeight, 0x5a4e4e);
            int y = (screenHeight >> 1) - (screenHeight >> 5);
            drawTextBox((screenHeight >> 1) + 13);
            drawTextBox(114);
            drawSpriteAt(8, 0, 0 + 16);
            drawSpriteAt(hpBarX, 0, 0 + 16);
            y += (screenHeight >> 4);

            // blinking scroll markers
            if (scrollOffset + visibleLines + 1 < lineCount) {
                // Bit 9 of count toggles every 512 counts, so the markers blink.
                if ((count >> 9 & 1) == 1) {
                    drawUpArrow(screenWidth >> 1, y + 63 + 0);
                }
            }
            if (scrollOffset > 0) {
                if ((count >> 9 & 1) == 1) {
                    drawDownArrow(screenWidth >> 1, y + 5);
                }
            }

            painter.drawParagraph(strings[energyBarY], 0, strings[energyBarY].length(), screenWidth - 5, screenWidth / 2, y + 8, 1, 0, scrollOffset, scrollOffset + visibleLines);
            if (energyBarY == 104) {
                // The bonus line goes 12 pixels per text line below the paragraph top.
                int bonusY = y + 5 + (lineCount * 12);

                displayText = new StringBuffer().append("").append(lastBonus).toString();
                String label = new String(strings[237]);
                String bo = new StringBuffer().append(label).append(displayText).toString();
                painter.drawString(bo, 0, bo.length(), screenWidth >> 1, bonusY, 1);
            }
        } else if (energyBarX == 3) {
            fillRect(0, 0, screenWidth, screenHeight, 0x000000);
            int y = (screenHeight >> 1);
            // Passing -1, -1 draws every line with no scroll window.
            painter.drawParagraph(strings[energyBarY], 0, strings[energyBarY].length(), screenWidth - 16, screenWidth >> 1, y, 1, 0, -1, -1);
        }
        // LAST
        drawText(265, 0);
    }

    /**
     * Executes one story script opcode. Returns false when the script has to
     * stop at this opcode.
     */
    private boolean runOpcode(int opcode) {
        boolean proceed = true;
        // Any opcode other than -1 closes the text box.
        energyBarX = 0;
        switch (opcode) {
            case -99:
                proceed = false;
                break;
            case -5:
                // For every script source except 3, the story's music track is played again.
                if (dataSource != 3) {
                    story.running = false;
                    musicPlayer.track = story.music;
                    musicPlayer.play();
                }
                scriptPos = 0;
                proceed = false;
                try {
                    if ((difficulty & 0x1800) != 6144) {
                        if (secondEnding) {
                            setState(4098);
                            break;
                        }
                        setState(4097);
                    }
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_story_share.hpp", 530, e.toString());
                    break;
                } catch (Error e) {
                    assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_story_share.hpp", 530, e.toString());
                    break;
                }
            case -4:
                enterMode(1);
                break;
            case -2: {
                // The operands are the level, an entry count, then that many values.
                int level = readNextValue();
                clearLevel();
                initLevel(level, 8);
                setupLevel(0);
                int entries = readNextValue();
                for (int entry = 0; entry < entries; entry++) {
                    setLevelValue(entry, readNextValue());
                }
                progress = 0;
                enterMode(7);
                break;
            }
            case -1:
                // There are two operands, a sprite index and a string index. The box starts at the
                // top with two lines shown.
                hpBarX = readNextValue();
                energyBarY = readNextValue();
                energyBarX = 1;
                lineCount = painter.countLines(strings[energyBarY], 0, strings[energyBarY].length(), screenWidth - 24, (screenHeight >> 1) + 15, 1, 0);
                scrollOffset = 0;
                visibleLines = 2;
                break;
            default:
                // An unknown opcode, including the 0 returned for an unknown source, reports an
                // assert and proceed stays true.
                assertFailed(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_story_share.hpp", 553);
                break;
        }
        return proceed;
    }

    private void selectScript(int source) {
        scriptPos = 0;
        // hudY is kept when switching to source 3.
        if (source != 3) {
            hudY = 0;
        }
        this.dataSource = source;
    }

    private int readNextValue() {
        if (dataSource == 3) {
            return storyScripts[story.scriptId][scriptPos++];
        }
        if (dataSource == 4) {
            return fixedScript[scriptPos++];
        }
        // Any other source returns 0 without advancing scriptPos. Reading past the end of a script
        // array throws ArrayIndexOutOfBoundsException.
        return 0;
    }

    private void enableInput() throws Exception {
        // Sprites 2 and 8 are loaded once and released by disableInput, with pendingExit guarding
        // both.
        if (!pendingExit) {
            loadSpriteRef(2, false);
            loadSpriteRef(8, false);
            pendingExit = true;
        }

        // 1 − 6 is -5, so after the end opcode no further value is read.
        if (this.hudY != 1 - 6) {
            this.hudY = this.readNextValue();
            this.runOpcode(this.hudY);
        }
    }

    private void disableInput() {
        if (pendingExit) {
            releaseSpriteRef(2);
            releaseSpriteRef(8);
            pendingExit = false;
        }
    }

    /**
     * Loads the cutscene tracks of the current animation from its resource
     * file (little-endian 16-bit words). Returns the number of words read, or
     * -1 on failure.
     */
    private int loadSceneData() {
        if (getFileName(anim) == null)
            return -1;
        int i = 0;
        short[] s;
        try {
            DataInputStream data = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/").append(getFileName(anim)).toString()));
            // The word count comes from available(), and an odd trailing byte is dropped.
            int words = data.available() >> 1;
            s = new short[words];
            for (int k = 0; k < words; k++) {
                int low = data.readUnsignedByte();
                int high = data.readUnsignedByte();
                s[k] = (short) (low | high << 8);
            }

            data.close();
        } catch (Exception exception) {
            return -1;
        }
        // The previous tables are dropped and collected before the new ones are built, so old and
        // new are not held at once. On a read failure above, the old tables stay in place.
        extraValues = null;
        trackCounts = null;
        trackKeys = null;
        indexList = null;
        partCounts = null;
        partKeys = null;
        System.gc();
        // Word 0 is skipped, word 1 is the duration and word 2 is the extra count, so the extras
        // start at index 3.
        i++;
        i++;

        duration = s[1];

        trackCounts = new short[3];
        i++;
        extraCount = s[2];
        extraValues = new short[extraCount];

        for (int j = 0; j < extraCount; j++)
            extraValues[j] = s[i++];

        trackKeys = new short[3][][];

        // Each track is a count followed by that many keys of four words: time, then x, y and z.
        trackCounts[0] = s[i++];
        trackKeys[0] = new short[trackCounts[0]][4];
        for (int j = 0; j < trackCounts[0]; j++)
            for (int k = 0; k < 4; k++)
                trackKeys[0][j][k] = s[i++];

        trackCounts[1] = s[i++];
        trackKeys[1] = new short[trackCounts[1]][4];
        for (int j = 0; j < trackCounts[1]; j++)
            for (int k = 0; k < 4; k++)
                trackKeys[1][j][k] = s[i++];

        trackCounts[2] = s[i++];
        trackKeys[2] = new short[trackCounts[2]][4];
        for (int j = 0; j < trackCounts[2]; j++)
            for (int k = 0; k < 4; k++)
                trackKeys[2][j][k] = s[i++];

        actorCount = s[i++];
        indexCount = s[i++];

        partCounts = new short[actorCount][4];
        indexList = new short[indexCount];

        for (int j = 0; j < indexCount; j++)
            indexList[j] = s[i++];

        // Each actor then has four tracks in the same key layout.
        partKeys = new short[actorCount][4][][];

        for (int j = 0; j < actorCount; j++) {
            partCounts[j][0] = s[i++];
            partKeys[j][0] = new short[partCounts[j][0]][4];
            for (int key = 0; key < partCounts[j][0]; key++)
                for (int field = 0; field < 4; field++)
                    partKeys[j][0][key][field] = s[i++];

            partCounts[j][1] = s[i++];
            partKeys[j][1] = new short[partCounts[j][1]][4];
            for (int key = 0; key < partCounts[j][1]; key++)
                for (int field = 0; field < 4; field++)
                    partKeys[j][1][key][field] = s[i++];

            partCounts[j][2] = s[i++];
            partKeys[j][2] = new short[partCounts[j][2]][4];
            for (int key = 0; key < partCounts[j][2]; key++)
                for (int field = 0; field < 4; field++)
                    partKeys[j][2][key][field] = s[i++];

            partCounts[j][3] = s[i++];
            partKeys[j][3] = new short[partCounts[j][3]][4];
            for (int key = 0; key < partCounts[j][3]; key++)
                for (int field = 0; field < 4; field++)
                    partKeys[j][3][key][field] = s[i++];
        }

        System.gc();
        // This is the number of words consumed, which can be less than the file length.
        return i;
    }

    /**
     * Finds the keyframe index for a given track at the given time. Walks
     * forward, skipping entries with a negative time, to the last keyframe
     * whose time is not after the given time; returns -1 if invalid.
     */
    private static int findKeyframe(short keys[][], int count, int time) {
        if (count == 0)
            return -1;

        if (keys == null)
            return -1;

        if (keys[0] == null)
            return -1;
        int found = 0, next = 0;
        // Negative-time entries are control points and are never returned, because the inner loop
        // jumps over them. With times {0, 10, -15, 20} and time 12 this returns 1; index 3 is not
        // taken because 20 is after 12.
        while (next < count - 1 && time >= keys[next][0]) {
            for (next = found + 1; keys[next][0] < 0; next++) {
            }
            if (time >= keys[next][0]) {
                found = next;
            }
        }
        return found;
    }

    /**
     * Angles use 65536 units per turn. j is moved by whole turns to within half a turn of i, so
     * the blend takes the shorter way, and the result can fall outside 0..65535. From 65000 to 500
     * at k = 32768, j becomes 66036 and the result is 65518.
     */
    private static int interpolateAngle(int i, int j, int k) {
        if (i < j) {
            while (j - i > 32768)
                j -= 65536;
        } else if (i > j) {
            while (i - j > 32768)
                j += 65536;
        }
        return i + ((j - i) * k >> 16);
    }

    /**
     * This applies the same unwrapping as interpolateAngle to each pair in turn. Both weights are
     * in 1/65536 units.
     */
    private static int interpolateSmooth(int from, int via, int to, int secondWeight, int firstWeight) {
        if (from < via) {
            while (via - from > 32768)
                via -= 65536;
        } else if (from > via) {
            while (from - via > 32768)
                via += 65536;
        }
        if (via < to) {
            while (to - via > 32768)
                to -= 65536;
        } else if (via > to) {
            while (via - to > 32768)
                to += 65536;
        }
        return from + ((via - from) * firstWeight >> 16) + ((to - via) * secondWeight >> 16);
    }

    private boolean sampleTrack(int outValues[], int i, short keys[][], int l) {
        if (l <= 0) {
            return false;
        }
        if (i < 0) {
            i = -i;
        }
        int k = findKeyframe(keys, l, i >> 16);
        int next = k;
        if (next != l - 1) {
            next++;
        }
        // negative times mark up to two control points before the next key
        int control1 = -1, control2 = -1;
        // A key with a negative time lies between k and the real next key. After one or two such
        // keys, the following key must have a non-negative time.
        if (keys[next][0] < 0) {
            control1 = next;
            control2 = next;
            next++;
            if (keys[next][0] < 0) {
                control2 = next;
                next++;
            }
            assertCondition(keys[next][0] >= 0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_cutscene_share_java.hpp", 368);
        }

        short startTime = keys[k][0], endTime = keys[next][0];
        // When k is the last key, next equals k, so past the last key the track holds that key's
        // values.
        if (startTime == endTime) {
            outValues[0] = keys[next][1];
            outValues[1] = keys[next][2];
            outValues[2] = keys[next][3];
        } else {
            if (control1 != -1) {
                for (int axis = 0; axis < 3; axis++) {
                    deltaStart[axis] = keys[control1][axis + 1] - keys[k][axis + 1];
                    deltaEnd[axis] = keys[next][axis + 1] - keys[control2][axis + 1];
                    deltaMid[axis] = keys[control2][axis + 1] - keys[control1][axis + 1];
                }
                // This fraction is the position between the two keys in 1/32768 steps. With keys
                // at 10 and 20 and i = 15 << 16 it is (15·32768 − 10·32768) / 10 = 16384, which is
                // halfway.
                int fraction = ((i >> 1) - (startTime << 15)) / (endTime - startTime);
                int half = fraction >> 1;

                int startWeight = lookupSineInterp(half) << 1,
                        endWeight = 32768 - (lookupSineOffset(half) << 1),
                        midWeight = (32768 - (lookupSineOffset(fraction) << 1)) >> 1;

                outValues[0] = keys[k][1] + (startWeight * deltaStart[0] >> 15)
                        + (endWeight * deltaEnd[0] >> 15)
                        + (midWeight * deltaMid[0] >> 15);
                outValues[1] = keys[k][2] + (startWeight * deltaStart[1] >> 15)
                        + (endWeight * deltaEnd[1] >> 15)
                        + (midWeight * deltaMid[1] >> 15);
                outValues[2] = keys[k][3] + (startWeight * deltaStart[2] >> 15)
                        + (endWeight * deltaEnd[2] >> 15)
                        + (midWeight * deltaMid[2] >> 15);
            } else {
                int fraction = ((i >> 1) - (startTime << 15)) / (endTime - startTime);
                outValues[0] = keys[k][1] + (fraction * (keys[next][1] - keys[k][1]) >> 15);
                outValues[1] = keys[k][2] + (fraction * (keys[next][2] - keys[k][2]) >> 15);
                outValues[2] = keys[k][3] + (fraction * (keys[next][3] - keys[k][3]) >> 15);
            }
        }
        return true;
    }

    private boolean sampleTrackBlend(int outValues[], int i, short keys[][],
            int l) {
        if (l <= 0) {
            return false;
        }
        if (i < 0) {
            i = -i;
        }
        int k = findKeyframe(keys, l, i >> 16);
        int next = k;
        if (next != l - 1) {
            next++;
        }
        // a negative time marks a control point; its negated time is the midpoint
        int control = -1, controlTime = -1;
        if (keys[next][0] < 0) {
            control = next;
            next++;
            controlTime = -keys[control][0];
            assertCondition(keys[next][0] >= 0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_cutscene_share_java.hpp", 433);
        }

        short startTime = keys[k][0], endTime = keys[next][0];
        if (startTime == endTime) {
            outValues[0] = keys[next][1];
            outValues[1] = keys[next][2];
            outValues[2] = keys[next][3];
        } else if (control != -1) {
            int blend;
            if ((i >> 16) < controlTime) {
                // Before the control point the blend runs 0..8192 and after it 8192..16384. It
                // reaches exactly 8192 at controlTime, whatever the lengths of the two spans.
                blend = (i - (startTime << 16)) / ((controlTime - startTime) << 3);
            } else {
                blend = 8192 + (i - (controlTime << 16)) / ((endTime - controlTime) << 3);
            }

            // Both weights are doubled once more below, because interpolateSmooth shifts by 16,
            // not 15.
            int secondWeight = 32768 - (lookupSineOffset(blend) << 1),
                    firstWeight = lookupSineInterp(blend) << 1;
            outValues[0] = interpolateSmooth(keys[k][1], keys[control][1],
                    keys[next][1], secondWeight << 1, firstWeight << 1);
            outValues[1] = interpolateSmooth(keys[k][2], keys[control][2],
                    keys[next][2], secondWeight << 1, firstWeight << 1);
            outValues[2] = interpolateSmooth(keys[k][3], keys[control][3],
                    keys[next][3], secondWeight << 1, firstWeight << 1);
        } else {
            // This fraction is in 1/65536 steps, the form interpolateAngle expects.
            int fraction = i - (startTime << 16);
            fraction /= endTime - startTime;
            outValues[0] = interpolateAngle(keys[k][1], keys[next][1], fraction);
            outValues[1] = interpolateAngle(keys[k][2], keys[next][2], fraction);
            outValues[2] = interpolateAngle(keys[k][3], keys[next][3], fraction);
        }
        return true;
    }

    private void allocateBuffers() {
        checkpointTimes = new int[3];
        keyStates = new int[3];

        elapsed2 = (short) 0;

        deltaStart = new int[3];
        deltaEnd = new int[3];
        deltaMid = new int[3];
        positionValues = new int[3];
        rotationValues = new int[3];
        scaleValues = new int[3];

        tempTransform2 = new Transform();
        matrixBuffer2 = new float[16];
    }

    private void releaseBuffers() {
        checkpointTimes = null;
        keyStates = null;
        extraValues = null;
        trackCounts = null;
        trackKeys = null;
        indexList = null;
        partCounts = null;
        partKeys = null;
        deltaStart = null;
        deltaEnd = null;
        deltaMid = null;
        positionValues = null;
        rotationValues = null;
        scaleValues = null;
        tempTransform2 = null;
        matrixBuffer2 = null;
        System.gc();
    }

    /**
     * Advances the cutscene by the given ticks and places the camera and the
     * actors from the sampled tracks.
     */
    private void updateScene(int nak) {
        // Every actor starts hidden on each update. Only actors whose part tracks sample below are
        // repositioned.
        for (int i = 0; i < actorCount; i++) {
            actors[i].visible = false;
        }

        // Past the end of the track, the time is reset, the bones run ten fixed iterations, and
        // the pending mode is applied instead of sampling.
        if (elapsed2 > duration) {
            elapsed2 = 0;
            // Each iteration runs in this order: step, clear velocities, blend bones 1 and 2 into
            // bone 0, integrate.
            for (int iteration = 0; iteration < 10; iteration++) {
                for (int bone = 0; bone < 3; bone++) {
                    bones[bone].step(nak, 1310);
                }

                for (int bone = 0; bone < 3; bone++) {
                    bones[bone].velocityX = 0;
                    bones[bone].velocityY = 0;
                    bones[bone].velocityZ = 0;
                }

                for (int bone = 1; bone < 3; bone++) {
                    bones[0].blend(bones[bone], nak, 1310);
                }

                for (int bone = 0; bone < 3; bone++) {
                    bones[bone].integrate(nak, 1310);
                }
            }
            applyPendingMode();
            return;
        }
        // Time is ticks in 16.16 fixed point. elapsed2 is a short, so the compound add wraps past
        // 32767.
        int time = (elapsed2 += nak) << 16;
        try {
            sampleTrack(positionValues, time, trackKeys[0], trackCounts[0]);
        } catch (Exception _ex) {
            loadSceneData();
            try {
                sampleTrack(positionValues, time, trackKeys[0], trackCounts[0]);
            } catch (Exception _ex2) {
                applyPendingMode();
            }
        }
        sampleTrackBlend(rotationValues, time, trackKeys[1], trackCounts[1]);
        sampleTrackBlend(scaleValues, time, trackKeys[2], trackCounts[2]);

        // This is integer division, so scaleValues[2] must not be zero, or it throws
        // ArithmeticException.
        cameraDistance = 65536 / scaleValues[2];
        setCameraDistance(cameraDistance);
        cameraX = checkpointTimes[0];
        cameraY = checkpointTimes[1];
        cameraZ = checkpointTimes[2];
        angleX = keyStates[0] + (rotationValues[0] << 8);
        angleY = keyStates[2] - (rotationValues[1] << 8);

        tempTransform2.setIdentity();
        // 2.1457672e-05 is 360/2^24, so these angles are in 1/16777216 of a turn. Track angles use
        // 65536 per turn and are shifted left by 8 to match.
        tempTransform2.postRotate(keyStates[2] * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
        tempTransform2.postRotate(keyStates[0] * 2.1457672e-05F, 1.0F, 0.0F, 0.0F);
        // Positions are in 1/256 units, and the matrix entries are scaled back by 256 below.
        tempTransform2.postTranslate(-(positionValues[0] * 0.00390625F), -(positionValues[1] * 0.00390625F), positionValues[2] * 0.00390625F);
        tempTransform2.get(matrixBuffer2);
        // get() fills the matrix row by row, so entries 3, 7 and 11 are the x, y and z of the
        // translation. Y and Z are swapped here and in the postTranslate below, so game Y is the
        // M3G Z axis.
        cameraX += matrixBuffer2[3] * 256;
        cameraY += matrixBuffer2[11] * 256;
        cameraZ += matrixBuffer2[7] * 256;

        cameraTransform.setIdentity();
        cameraTransform.postTranslate(cameraX * 0.00390625F, cameraZ * 0.00390625F, cameraY * 0.00390625F);
        cameraTransform.postRotate(angleY * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
        cameraTransform.postRotate(-(angleX * 2.1457672e-05F), 1.0F, 0.0F, 0.0F);

        for (int j2 = 0; j2 < actorCount; j2++) {
            // For anim 13 the parts are taken in reverse order, so actor 0 gets the last part.
            int part = anim == 13 ? (actorCount - 1) - j2 : j2;
            if (sampleTrack(positionValues, time, partKeys[part][0], partCounts[part][0])
                    && sampleTrackBlend(rotationValues, time, partKeys[part][1], partCounts[part][1])) {
                actors[j2].posX = checkpointTimes[0];
                actors[j2].posY = checkpointTimes[1];
                actors[j2].posZ = checkpointTimes[2];
                actors[j2].rotX = keyStates[0] + (rotationValues[0] << 8);
                actors[j2].rotY = keyStates[1] + (rotationValues[2] << 8);
                actors[j2].rotZ = keyStates[2] - (rotationValues[1] << 8);

                tempTransform2.setIdentity();
                tempTransform2.postRotate(keyStates[2] * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
                tempTransform2.postTranslate(-positionValues[0] * 0.00390625F, -(positionValues[1] * 0.00390625F), positionValues[2] * 0.00390625F);
                tempTransform2.get(matrixBuffer2);
                actors[j2].posX += matrixBuffer2[3] * 256;
                actors[j2].posY += matrixBuffer2[11] * 256;
                actors[j2].posZ += matrixBuffer2[7] * 256;
                actors[j2].depth = 24999;
                actors[j2].computeDepth();
            }
        }

    }

    private void drawHud() {
        updateCameraTimer();

        drawFrame();

        // hpValue is the low 16 bits of numbers[151], read as signed.
        short hpValue = (short) (((short) this.numbers[151]) & 0xFFFF);

        // The sprite sits half the shortfall below screenHeight − 16: hp 10 gives +3, and hp 16
        // gives +0.
        drawSpriteAt(150, 0, screenHeight - 16 + ((16 - hpValue) >> 1));

        drawText(269, 1);
    }
}
