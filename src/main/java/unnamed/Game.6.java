/*
 * Canvas game screen that drives its own loop thread and loads scene data, images, binary model
 * tables and text lines from JAR resources. The run method initializes once, then each pass
 * measures the frame time, calls updateScene, repaints and sleeps, until the thread is replaced or
 * terminate is set. Resources go through assetTable, whose entries pack two 16-bit halves: a
 * record keeps a reference count in the low half and a storage slot or file number in the high
 * half. The load methods raise that count and read the resource only on the first reference, and
 * the matching release or unload must follow once per load, because the resource is dropped when
 * the count returns to zero.
 */
package unnamed;

import com.ixtatec.ff43d.FF43D;

import java.io.DataInputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements Runnable {

    /**
     * MIDlet that owns this canvas; run casts it to MIDlet to call notifyDestroyed on shutdown.
     */
    private static FF43D midlet;

    /**
     * Public switch that other code can read; the methods here never test it.
     */
    public static boolean DEBUG_MODE;

    /**
     * When already true, run leaves its loop with a plain break instead of hiding, releasing and
     * destroying the MIDlet itself.
     */
    public static boolean isQuitting = false;

    /**
     * The loop in run keeps going only while this field refers to the running thread, so clearing
     * it or assigning another thread ends that loop after the current pass.
     */
    public Thread gameThread;
    /**
     * Mode bits: loadScene tests 0x2000, 0x1000 and 0x4000 in that order of priority, and
     * resetState tests 0x2000.
     */
    public int flags;
    public boolean dirty;
    public boolean levelLoaded;
    public boolean ready;
    public Sprite activeSprite;
    public long lastTime;
    /**
     * Frame work time in milliseconds; run sleeps 16 minus this value when it is below 16, so for
     * 10 the loop sleeps 6 ms.
     */
    public long deltaMS;
    public Appearance[] appearances;
    // asset table: entries pack two 16-bit values per int
    public int[] assetTable;
    /**
     * Images indexed by the slot stored in the high half of an image record.
     */
    public Image[] images;
    /**
     * Loaded data blobs indexed by the id in the high half of a data record; null while the
     * record's count is zero.
     */
    public byte[][] rawData;
    /**
     * Second image per slot, read from the "/f/" folder only when loadImageAsset is asked for it
     * on a first reference.
     */
    public Image[] altImages;
    /**
     * Time of the previous frame, used by run to compute the next frame's delta.
     */
    public long lastFrameTime;
    public boolean frameReady;
    public int tickCount;
    public boolean paused;
    /**
     * Once set, run stops updating and shuts the MIDlet down on its next pass.
     */
    public boolean terminate;
    public int currentMode;
    public int stageIndex;
    public boolean shown;
    public boolean initializing;
    public int frameCount;
    public int cursorY;
    public int[] intBuffer;
    public int subtype;
    public boolean enabled;
    public int phase;
    public int offsetY;
    public Background background;
    /**
     * Little-endian 16-bit values read from data asset 446 by loadScene.
     */
    public short[] shortTable;
    /**
     * 32-bit colour values read from data asset 440, lowest byte first.
     */
    public int[] colorData;
    public int loadMode;
    public byte inputState;
    /**
     * Cleared together with inputState on every call to resetState.
     */
    public short inputValue;
    public int elapsed;
    public long lastEventTime;
    public int eventCount;
    /**
     * Language number checked by loadStrings.
     */
    public int configVersion;
    /**
     * Set by readAssetHeader to the full packed entry at the requested index.
     */
    public int currentIndex;
    public boolean highlight;
    public int gridCount;
    public int iauxPos;
    public int jposauxPos;
    public Sprite targetSprite;
    public CompositingMode compositingMode;
    public int scale;
    public Sprite[] sprites;
    public Sprite[] spawnTab;
    public Sprite[] extraSprites;
    public Sprite[] effectSprites;
    public int targetX;
    public int targetY;
    public int spawnIndex;
    public boolean firstFrame;
    public Sprite ai;
    public int hauxPos;
    public int xpos;
    public int tick;
    public int rowIndex;
    public int colIndex;
    public int layerIndex;
    public short[] tileMap;
    public short[] bricks;
    public Sprite player;
    public Sprite speed;
    public int spawnTimer;
    public int timer;
    public int arowup;
    public int animSpeed;
    public boolean finished;
    public int frameDelay;
    public int blit;
    public short faceStride;
    /**
     * Table of faceStride values read right after the header of the model file.
     */
    public short[] faces;
    /**
     * Record counts of the three tables in srcPosition.
     */
    public short[] lineOffset;
    public short[][][] srcPosition;
    public short groupCount;
    public short indexCount;
    public short[] indices;
    public short[][] groupSizes;
    public short[][][][] groupEntries;
    public boolean initialized;
    /**
     * Second short of the model file, stored without further use here.
     */
    public short byteGrid;

    /**
     * Sets up the scene according to the mode bits; any exception or error ends in reportError and
     * skips the dirty and levelLoaded updates at the end.
     */
    private void loadScene() {
        Throwable error;
        try {
            if ((flags & 0x2000) != 0) {
                resetBuffers();
                createOffscreen();
                animSpeed = 0;
                startMusic();
                // Loads data asset 446 and raises its reference count, which releaseDataAsset
                // below lowers again once the values have been copied out.
                int assetAddr = readAssetHeader(446);
                // High half of entry 447, sign-extended by the short cast; a size of 10 gives 5
                // values in the loop below.
                short size = (short) ((assetTable[447] & ~0xffff) >> 16);
                shortTable = new short[size >> 1];
                for (int i = 0; i < size >> 1; i++) {
                    // Java evaluates operands left to right, so the first readChar gives the low
                    // byte and the second the high byte.
                    short s = (short) (readChar(assetAddr) | readChar(assetAddr) << 8);
                    shortTable[i] = s;
                }
                // Copied into shortTable, so the raw blob is no longer needed and its count can go
                // back down.
                releaseDataAsset(446);
                int colorAddr = readAssetHeader(440);
                // Byte count from the high half of entry 441; each colour uses four bytes, so 16
                // bytes give 4 colours.
                short colorSize = (short) ((assetTable[441] & ~0xffff) >> 16);
                colorData = new int[colorSize >> 2];
                for (int i = 0; i < colorSize >> 2; i++) {
                    int argb = 0;
                    // The first read fills the lowest byte and the fourth read the highest.
                    argb |= (readChar(colorAddr) << 0);
                    argb |= (readChar(colorAddr) << 8);
                    argb |= (readChar(colorAddr) << 16);
                    argb |= (readChar(colorAddr) << 24);

                    colorData[i] = argb;
                }
                releaseDataAsset(440);

                // init game object
                loadMode = 2;
                setGameMode(2);
                sprites = new Sprite[3];
                spawnTab = new Sprite[3];
                gridCount = 0;
                iauxPos = 0;
                jposauxPos = 0;
                hauxPos = 0;
                xpos = 0;
                tileMap = null;
                bricks = null;
                rowIndex = 0;
                colIndex = 0;
                layerIndex = 0;
                scale = 1;
                player = new Sprite(false, false, false);
                speed = new Sprite();
                ai = new Sprite();
                extraSprites = null;
                effectSprites = null;
                spawnIndex = 0;
                spawnTimer = 0;
                offsetY = 0;
                elapsed = 0;
                targetX = 0;
                targetY = 0;
                // Starts far below zero rather than at zero.
                lastEventTime = -100000L;
                eventCount = 0;
                timer = 0;
                arowup = -1;
                phase = 1;
                firstFrame = true;
                finished = false;
                // targetSprite must already exist here; a null value throws, and reportError
                // handles it.
                targetSprite.active = false;
            } else if ((flags & 0x1000) == 0) {
                // Only reached when neither 0x2000 nor 0x1000 is set; with 0x4000 also clear
                // nothing is loaded, but the flags below are still updated.
                if ((flags & 0x4000) != 0) {
                    startEngineTask(420);
                    updateEngine();
                    // The value -99 is kept as it is; any other value is reset to zero.
                    if (blit != -99) {
                        blit = 0;
                    }
                    frameDelay = 1; // 1 frame delay
                }
            } else {
                // The 0x1000 branch only resets the buffers and moves the state forward.
                resetBuffers();
                updateState();
            }
            // Only reached when no exception was thrown; the catch paths fall through to
            // reportError instead.
            dirty = true;
            levelLoaded = false;
            return;
        } catch (Exception e) {
            error = e;
            error.printStackTrace();
        } catch (Error e) {
            error = e;
        }
        reportError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 222, error.toString());
    }

    /**
     * Thread body: performs one-time initialization, then runs the frame loop until the thread is
     * replaced, terminate is set or the screen is quitting.
     */
    public final void run() {
        if (!initialized) {
            initializing = true;
            try {
                initialize();
            } catch (Exception e) {
                e.printStackTrace();
                terminate = true;
                initialized = true;
                return;
            }
            initializing = false;
            frameCount = 0;
            // Starts the frame clock at the end of initialization so the first delta does not
            // include loading time.
            this.lastFrameTime = System.currentTimeMillis();
            initialized = true;
        }

        // main game loop
        while (gameThread == Thread.currentThread()) {
            // While paused the pass does nothing and the loop checks its condition again at once.
            if (!paused) {
                if (!terminate) {
                    try {
                        long current_frame_time = System.currentTimeMillis();
                        int delta_time = (int) (current_frame_time - this.lastFrameTime);
                        this.lastFrameTime = current_frame_time;
                        // The absolute value is taken and capped at 100 ms, so a 250 ms stall
                        // counts as 100 and a clock step of -30 ms counts as 30.
                        int abs = Math.abs(delta_time);
                        if (abs > 100) {
                            abs = 100;
                        }
                        if (!initializing && !terminate) {
                            updateScene(abs);
                        }
                    } catch (Throwable e) {
                        reportError(0, "Run", 24637, e.toString());
                    }
                    frameCount++;
                    if (!terminate) {
                        // serviceRepaints blocks until the requested paint has finished, so
                        // drawing completes before the sleep.
                        repaint();
                        serviceRepaints();
                        try {
                            if (deltaMS < 16) {
                                Thread.sleep(16 - deltaMS);
                            }
                            continue;
                        } catch (Exception e) {
                            e.printStackTrace();
                            reportError(0, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\thegamej2me.hpp", 1015,
                                    e.toString());
                            continue;
                        } catch (Error e) {
                            reportError(0, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\thegamej2me.hpp", 1015,
                                    e.toString());
                            continue;
                        }
                    }
                    // Shutdown path when terminate was set during this pass.
                    if (!isQuitting) {
                        hideNotify();
                        releaseAll();
                        ((MIDlet) midlet).notifyDestroyed();
                        return;
                    }
                    break;
                }
                // Shutdown path when terminate was already set before the pass began.
                if (!isQuitting) {
                    hideNotify();
                    releaseAll();
                    ((MIDlet) midlet).notifyDestroyed();
                    return;
                }
                break;
            }
        }
    }

    /**
     * With keepState only the input is cleared. Otherwise play mode (0x2000) stops the music
     * without setting ready, and any other mode opens the pause menu and sets ready.
     */
    private void resetState(boolean keepState) {
        // Runs for both values of keepState.
        inputState = 0;
        inputValue = 0;
        if (!keepState) {
            Throwable error;
            try {
                inputState = 0;
                inputValue = 0;
                if (1 != 0) {
                    // In play mode only the music is stopped; the method returns without opening
                    // the pause menu or setting ready.
                    if ((flags & 0x2000) != 0) {
                        try {
                            stopMusic();
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            reportError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 292, e.toString());
                            return;
                        } catch (Error e) {
                            reportError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 292, e.toString());
                            return;
                        }
                    }
                    // Every other mode opens the pause menu and marks the screen ready.
                    enterPauseMenu();
                    ready = true;
                }
                return;
            } catch (Exception e) {
                error = e;
                error.printStackTrace();
            } catch (Error e) {
                error = e;
            }
            reportError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 346, error.toString());
        }
    }

    /**
     * Loads the data asset at entry fileID+1 and returns the size stored in its record, or -1
     * after reportError. For example, if entry fileID+1 holds 0x00050020, the record is at 32, and
     * if entry 32 holds 0x01000001, the size returned is 256. The loaded asset must later be
     * released with releaseDataAsset on the same index.
     */
    public final int readAssetHeader(int fileID) {
        Throwable th;
        try {
            loadDataAsset(fileID);
            int bufferPointer = (short) ((assetTable[fileID + 1] & 0xffff) >> 0); // ptr to blob
            short size = (short) ((assetTable[bufferPointer] & 0xffff0000) >> 16); // uncompressed size
            // Masking with 0xffffffff keeps every bit, so the whole packed entry is copied.
            currentIndex = (assetTable[fileID + (0)] & 0xffffffff);
            return size;
        } catch (Exception e) {
            e.printStackTrace();
            th = e;
        } catch (Error e) {
            th = e;
        }
        reportError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 856, th.toString());
        return -1;
    }

    /**
     * Runs through the child list of the entry at count+1 and drops one image reference for each
     * child.
     */
    public final void unloadChildren(int count) {
        short ptr = (short) ((assetTable[count + 1] & 0xffff) >> 0);
        // high half of the first entry holds the number of children
        short header = (short) ((assetTable[ptr + 0] & 0xffff0000) >> 16);
        for (int i = 0; i < header; i++) {
            // getHalfword gives a child position, and the entry right after it holds the child's
            // image entry number in its low half.
            int index = getHalfword(ptr, i) + 1;
            unloadImage((short) ((assetTable[index] & 0xffff) >> 0));
        }
    }

    public final void loadChildren(int count) {
        short ptr = (short) ((assetTable[count + 1] & 0xffff) >> 0);
        // high half of the first entry holds the number of children
        short header = (short) ((assetTable[ptr + 0] & 0xffff0000) >> 16);
        for (int i = 0; i < header; i++) {
            int index = getHalfword(ptr, i) + 1;
            // Children are loaded without the alternate image.
            loadImageAsset((short) ((assetTable[index] & 0xffff) >> 0), false);
        }
    }

    // Asset entries keep a reference count in the low 16 bits and a slot index in the high 16 bits.
    public final void unloadImage(int count) {
        // Image entries keep the position of their record in the high half of the entry at
        // count+2.
        short r = (short) ((assetTable[count + 2] & 0xffff0000) >> 16);
        int refCount = ((short) ((assetTable[r + 0] & 0xffff) >> 0)) - 1;
        short ind = (short) ((assetTable[r + 0] & 0xffff0000) >> 16);
        // The image is cleared only when this call brings the count down to zero.
        if (refCount == 0) {
            checkAssert(images[ind] != null, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\asset_java.hpp", 1518);
            images[ind] = null;
        }
        // Unloading an image whose count is already zero stores 0 instead of -1 and leaves the
        // slot unchanged.
        if (refCount < 0)
            refCount = 0;
        // Keeps the high half (the slot) and replaces the low half with the new count.
        int v = assetTable[r + 0] & ~0xffff | refCount << 0;
        assetTable[r + 0] = v;
    }

    /**
     * Lowers the reference count of the data record pointed to by entry count+1 and frees the blob
     * when the count reaches zero.
     */
    public final void releaseDataAsset(int count) {
        short ind = (short) ((assetTable[count + 1] & 0xffff) >> 0);
        int refCount = (short) ((assetTable[ind + 0] & 0xffff) >> 0);
        // Every release must match an earlier loadDataAsset; releasing with a count of zero trips
        // this check.
        checkAssert(refCount != 0, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\asset_java.hpp", 1713);
        refCount--;
        if (refCount == 0) {
            short assetID = (short) ((assetTable[ind + 0] & 0xffff0000) >> 16);
            checkAssert(rawData[assetID] != null, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\asset_java.hpp", 1718);
            rawData[assetID] = null;
            // Asks for collection right away so the freed blob's memory can be reused before the
            // next load.
            System.gc();
        }
        int v = assetTable[ind + 0] & ~0xffff | refCount << 0;
        assetTable[ind + 0] = v;
    }

    /**
     * Raises the reference count of an image record and, on the first reference, reads the image
     * from the JAR. The record found through the high half of entry count+2 keeps the count in its
     * low half and the slot in its high half, and the next entry keeps the file number in its low
     * half.
     */
    public final void loadImageAsset(int count, boolean hasAlpha) {
        try {
            short ref = (short) ((assetTable[count + 2] & 0xffff0000) >> 16);
            short refCount = (short) ((assetTable[ref + 0] & 0xffff) >> 0);

            short ind = (short) ((assetTable[ref + 0] & 0xffff0000) >> 16);
            short ind2 = (short) ((assetTable[ref + 0 + 1] & 0xffff) >> 0);

            checkAssert(refCount >= 0, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\asset_java.hpp", 1318);
            int newCount = refCount + 1;

            if (0 == refCount) // first reference
            {
                // File number 7, for example, is read from "/7.png".
                String fileName = "/" + Integer.toString(ind2) + ".png";
                images[ind] = Image.createImage(fileName);

                // hasAlpha matters only on the first reference; later loads never add the
                // alternate image.
                if (hasAlpha) {
                    altImages[ind] = Image.createImage("/f/" + Integer.toString(ind2) + ".png");
                }
            }
            int v = assetTable[ref + 0] & ~0xffff | newCount << 0;
            assetTable[ref + 0] = v;
        } catch (Throwable thrown) {
            // Any failure, including a missing resource, is passed to the caller through rethrow.
            throw rethrow(thrown);
        }
    }

    /**
     * Raises the reference count of the data record pointed to by entry fileID+1 and reads the
     * blob "/<id>.dat" into rawData on the first reference.
     */
    public final void loadDataAsset(int fileID) {
        try {
            short dataPtr = (short) ((assetTable[fileID + 1] & 0xffff) >> 0);
            short refCount = (short) ((assetTable[dataPtr + 0] & 0xffff) >> 0);
            checkAssert(refCount >= 0, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\asset_java.hpp", 1662);
            int newCount = refCount + 1;

            if (0 == refCount) // first reference
            {
                short id = (short) ((assetTable[dataPtr + 0] & 0xffff0000) >> 16);
                // A slot that is still filled while the count is zero means earlier loads and
                // releases did not pair up.
                checkAssert(rawData[id] == null, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\asset_java.hpp", 1671);
                String cname = "/" + Integer.toString(id) + ".dat";
                DataInputStream i = new DataInputStream(getClass().getResourceAsStream(cname));
                // DataInputStream reads the length as a big-endian int, and exactly that many
                // bytes follow it.
                byte[] nh = new byte[i.readInt()];
                rawData[id] = nh;
                i.readFully(rawData[id]);
                i.close();
            }
            int v = assetTable[dataPtr + 0] & ~0xffff | newCount << 0;
            assetTable[dataPtr + 0] = v;
        } catch (Throwable eh) {
            throw rethrow(eh);
        }
    }

    /**
     * Reads the model file for the current subtype as little-endian shorts and splits it into the
     * face, table, index and group arrays; returns the number of shorts consumed, or -1 when there
     * is no file name or reading fails.
     */
    private int loadModelData() {
        if (nrfFileName(subtype) != null) {
            short[] asset;
            try {
                DataInputStream i = new DataInputStream(getClass().getResourceAsStream("/" + nrfFileName(subtype)));
                // The stream length comes from available(), halved, so an odd trailing byte is not
                // read.
                int sz = i.available() >> 1;
                asset = new short[sz];
                for (int j = 0; j < sz; j++) {
                    asset[j] = (short) ((short) i.readUnsignedByte() | (short) i.readUnsignedByte() << 8);
                }
                i.close();
            } catch (Exception e) {
                return -1;
            }

            // Dropping the old arrays before allocating new ones lets the collector reclaim them
            // first.
            faces = null;
            lineOffset = null;
            srcPosition = null;
            indices = null;
            groupSizes = null;
            groupEntries = null;
            System.gc();

            byteGrid = asset[1];
            lineOffset = new short[3];
            faceStride = asset[2];
            faces = new short[faceStride];
            // Reading starts after the three header shorts; with faceStride 2 the faces are at 3
            // and 4 and the first table count is at 5.
            int ptr = 3;
            for (int j = 0; j < faceStride; j++) {
                faces[j] = asset[ptr];
                ptr++;
            }

            // three tables of four-value records, each preceded by its record count
            srcPosition = new short[3][][];
            for (int t = 0; t < 3; t++) {
                lineOffset[t] = asset[ptr];
                srcPosition[t] = new short[lineOffset[t]][4];
                ptr++;
                for (int j = 0; j < lineOffset[t]; j++) {
                    for (int k = 0; k < 4; k++) {
                        srcPosition[t][j][k] = asset[ptr];
                        ptr++;
                    }
                }
            }

            // The group count and the index count come right after the three tables, followed by
            // that many index values.
            groupCount = asset[ptr];
            ptr++;
            indexCount = asset[ptr];
            ptr++;
            groupSizes = new short[groupCount][4];
            indices = new short[indexCount];
            for (int j = 0; j < indexCount; j++) {
                indices[j] = asset[ptr];
                ptr++;
            }

            // each group holds four tables of four-value records, each preceded by its record count
            groupEntries = new short[groupCount][4][][];
            for (int g = 0; g < groupCount; g++) {
                for (int t = 0; t < 4; t++) {
                    groupSizes[g][t] = asset[ptr];
                    groupEntries[g][t] = new short[groupSizes[g][t]][4];
                    ptr++;
                    for (int j = 0; j < groupSizes[g][t]; j++) {
                        for (int k = 0; k < 4; k++) {
                            groupEntries[g][t][j][k] = asset[ptr];
                            ptr++;
                        }
                    }
                }
            }
            System.gc();
            // ptr now points just past the last value read.
            return ptr;
        }
        return -1;
    }

    /**
     * Fills strings with the lines of a UTF-8 resource, one line per slot, dropping carriage
     * returns and passing each character through encodeChar. Returns the number of newlines
     * consumed, capped at count; for count 3, the text "a\nb\nc\nd" fills "a", "b", "c" and
     * returns 3.
     */
    private int loadStrings(String[] strings, String filename, int count) {
        int result = 0;
        int ptr = 0;
        boolean exiting = false;

        // Clears every slot first, so slots past the last line stay null.
        for (int k = 0; k < count; k++) {
            strings[k] = null;
        }

        Throwable error;
        try {
            result = 0;
            DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/" + filename));
            InputStreamReader tl = new InputStreamReader(is, "UTF-8");
            boolean newLine = true;
            while (!exiting) {
                result = ptr;
                // A slot is created as an empty string before characters are appended to it.
                if (strings[ptr] == null) {
                    strings[ptr] = "";
                }
                if (newLine) {
                    int ch = tl.read();
                    char c = (char) ch;
                    if (ch <= -1) {// end of the file
                        newLine = false;
                        exiting = true;
                    } else if (c != '\n' && c != '\r') {// append char
                        int c2 = encodeChar(ch);
                        strings[ptr] = strings[ptr] + (char) c2;
                    } else if (c == '\n' && ++ptr < count) {// start a new string
                        strings[ptr] = "";
                    }
                } else {// add lang string
                    switch (configVersion) {
                        case 0:
                            strings[ptr++] = "English!";
                            break;
                        case 1:
                            strings[ptr++] = "French!";
                            break;
                        case 2:
                            strings[ptr++] = "Italian!";
                            break;
                        case 3:
                            strings[ptr++] = "German!";
                            break;
                        case 4:
                            strings[ptr++] = "Spanish!";
                            break;
                        default:
                            strings[ptr++] = "Random!";
                            break;
                    }
                }

                // Stops as soon as all count slots are used, even if the file has more text.
                if (ptr >= count) {
                    exiting = true;// the string array is filled
                }
            }
            result = ptr;
            tl.close();
            return ptr;
        } catch (Exception e) {
            error = e;
            error.printStackTrace();
        } catch (Error f) {
            error = f;
        }
        // On failure the method returns the slot index reached in the last loop pass.
        reportError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_utils.hpp", 514, error.toString());
        return result;
    }
}
