package unnamed;

import com.ixtatec.ff43d.FF43D;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Full-screen canvas that runs the splash, language and intro scenes and owns the image and data
 * caches indexed through packedData.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
    // Each asset entry packs two 16-bit halves: the high half holds the slot or id, the low half a reference count or offset.
    public int[] packedData;
    public byte[][] dataBlocks = new byte[11][];
    public Image[] frameImages = new Image[29];
    public Image[] iconImages = new Image[29];
    public long startTime;
    public boolean paused;
    public int screenWidth;
    public int screenHeight;
    public boolean ready;
    public int clipX;
    public int clipY;
    public int timer;
    public int frameCount3;
    public boolean busy;
    public int level2;
    public boolean hasCatalogUrl;
    public String catalogUrl;
    public boolean connected;
    public static boolean debugMode;
    public int[] highScores = new int[5];
    public int count2;
    public int count;
    public boolean active;
    public boolean dirty;
    public boolean enabled;
    public boolean firstRun;
    public TextPainter painter;
    public boolean muted;
    public long frameStartTime;
    public long lastTime;
    public long deadline;
    public Mesh[] meshes;
    public Transform[] transforms;
    public Appearance[] appearances;
    public VertexBuffer[] vertexBuffers;
    public boolean repaintPending;
    public boolean repaintDone;
    public Image backBuffer;
    public Graphics graphics;
    public int selectedIndex;
    public int cameraTimer;
    public int[] keyStates;
    public int boostTime;
    public int pauseTime;
    public int barStyle;
    public int faceCount;
    public GameData gameData;
    public Image backBuffer2 = Image.createImage(128, 128);
    public Graphics backBufferGraphics = null;
    public Appearance appearance = new Appearance();
    public float fadeAlpha;
    public int sceneTimer;
    public int sceneState;
    public int maxDepth;
    public int menuChoice;
    public int cutsceneIndex = 0;
    public String[] strings = new String[277];
    public int languageIndex;
    public boolean initialized2;
    public Random random;
    private boolean failed;
    private boolean closing;
    private static FF43D midlet;
    public static Graphics screenGraphics;

    /**
     * Loads the image only on its first reference, when the count is 0, then raises the count. The
     * file number comes from the low half of the next entry. Example: entry 0x00030000 (slot 3,
     * count 0) loads "/<id>.png" into frameImages[3] and becomes 0x00030001.
     */
    private void loadImage(final int index, final boolean loadIcon) throws Exception {
        int index2 = (short)((this.packedData[index + 0] & 0xFFFF) >> 0);
        final short n = (short)((this.packedData[index + 0] & 0xFFFF0000) >> 16);
        final short index3 = (short)((this.packedData[index + 0 + 1] & 0xFFFF) >> 0);
        this.assertCondition(index2 >= 0, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\asset_java.hpp", 1318);
        // The post-increment tests the old count, so a second load only bumps the count and does
        // not reopen the file.
        if (0 == index2++) {
            final String name = "/" + Integer.toString(index3) + ".png";
            this.frameImages[n] = Image.createImage(name);
            // Icons go in the same slot, read from the "/f/" folder.
            if (loadIcon) {
                this.iconImages[n] = Image.createImage("/f/" + Integer.toString(index3) + ".png");
            }
        }
        // Only the low half is rewritten, so the slot in the high half is kept.
        this.packedData[index + 0] = ((this.packedData[index + 0] & 0xFFFF0000) | index2 << 0);
    }

    /**
     * Drops the frame image when the last reference goes. The count is clamped at 0 so an extra
     * release cannot leave a negative count that would stop the next load from creating the image.
     */
    private void unloadImage(final int index) {
        int index2 = (short)((this.packedData[index + 0] & 0xFFFF) >> 0);
        final short n = (short)((this.packedData[index + 0] & 0xFFFF0000) >> 16);
        if (--index2 == 0) {
            this.assertCondition(this.frameImages[n] != null, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\asset_java.hpp", 1518);
            this.frameImages[n] = null;
        }
        if (index2 < 0) {
            index2 = 0;
        }
        this.packedData[index + 0] = ((this.packedData[index + 0] & 0xFFFF0000) | index2 << 0);
    }

    /**
     * Intersects the box (n4, n5, width n6, height n7) with the clip window (clipX, clipY, timer
     * wide, frameCount3 high), then draws the whole image at (n2, n3), so only the part inside the
     * box shows. Example: clipX 0, n4 -5, n6 20 gives n4 0, n6 15.
     */
    public final void drawClipped(final int n, final int n2, final int n3, int n4, int n5, int n6, int n7, final boolean b) {
        if (n4 < this.clipX) {
            n6 -= this.clipX - n4;
            n4 = this.clipX;
        }
        if (n4 + n6 > this.clipX + this.timer) {
            n6 = this.clipX + this.timer - n4;
        }
        if (n5 < this.clipY) {
            n7 -= this.clipY - n5;
            n5 = this.clipY;
        }
        if (n5 + n7 > this.clipY + this.frameCount3) {
            n7 = this.clipY + this.frameCount3 - n5;
        }
        // A box wholly outside the window draws nothing and leaves the old clip in place.
        if (n6 <= 0 || n7 <= 0) {
            return;
        }
        // The clip is set before the null check, so it stays changed even when the image is not
        // loaded.
        GameScreen.screenGraphics.setClip(n4, n5, n6, n7);
        if (this.frameImages[n] == null || (b && this.iconImages[n] == null)) {
            return;
        }
        if (b) {
            this.assertCondition(this.iconImages[n] != null, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\asset_java.hpp", 1612);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            GameScreen.screenGraphics.drawImage(this.iconImages[n], n2, n3, 20);
        }
        else {
            GameScreen.screenGraphics.drawImage(this.frameImages[n], n2, n3, 20);
        }
    }

    /**
     * Same counting scheme as loadImage. Here the high half is the slot in dataBlocks, and the
     * file "/<slot>.dat" starts with a big-endian int length followed by that many bytes.
     */
    private void loadData(final int n) throws Exception {
        int index;
        this.assertCondition((index = (short)((this.packedData[n + 0] & 0xFFFF) >> 0)) >= 0, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\asset_java.hpp", 1662);
        if (0 == index++) {
            final short index2 = (short)((this.packedData[n + 0] & 0xFFFF0000) >> 16);
            this.assertCondition(this.dataBlocks[index2] == null, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\asset_java.hpp", 1671);
            final DataInputStream dataInputStream;
            final byte[] b = new byte[(dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/" + Integer.toString(index2) + ".dat"))).readInt()];
            this.dataBlocks[index2] = b;
            // readFully throws if the file is shorter than its length header; the block is already
            // stored by then.
            dataInputStream.readFully(b);
            dataInputStream.close();
        }
        this.packedData[n + 0] = ((this.packedData[n + 0] & 0xFFFF0000) | index << 0);
    }

    /**
     * The count must be above 0 here. The block is freed only when it drops to 0.
     */
    private void unloadData(final int n) {
        int n2 = (short)((this.packedData[n + 0] & 0xFFFF) >> 0);
        this.assertCondition(n2 != 0, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\asset_java.hpp", 1713);
        if (--n2 == 0) {
            final short index = (short)((this.packedData[n + 0] & 0xFFFF0000) >> 16);
            this.assertCondition(this.dataBlocks[index] != null, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\asset_java.hpp", 1718);
            this.dataBlocks[index] = null;
            // Asks for a collection right away, because the blocks can be large on small heaps.
            System.gc();
        }
        this.packedData[n + 0] = ((this.packedData[n + 0] & 0xFFFF0000) | n2 << 0);
    }

    public final void loadSprite(final int n) throws Exception {
        this.loadData((short)((this.packedData[n + 1] & 0xFFFF) >> 0));
    }

    public final void unloadSprite(final int n) {
        this.unloadData((short)((this.packedData[n + 1] & 0xFFFF) >> 0));
    }

    public final void loadSpriteRef(final int n, final boolean b) throws Exception {
        this.loadImage((short)((this.packedData[n + 2] & 0xFFFF0000) >> 16), b);
    }

    public final void releaseSpriteRef(final int n) {
        this.unloadImage((short)((this.packedData[n + 2] & 0xFFFF0000) >> 16));
    }

    /**
     * Sprite entry layout: n holds the x and y offset added to the position; n+1 the width and
     * height; n+2 the image entry (high) and the source x in the sheet (low); n+3 the source y
     * (high). The sheet is shifted so its source box lands on the position. Example: position
     * 10,20 with source 32,0 draws the sheet at -22,20 clipped to the box at 10,20.
     */
    public final void drawSpriteAt(final int n, int n2, int n3) {
        n2 += (short)((this.packedData[n + 0] & 0xFFFF0000) >> 16);
        n3 += (short)((this.packedData[n + 0] & 0xFFFF) >> 0);
        final short n4 = (short)((this.packedData[n + 1] & 0xFFFF0000) >> 16);
        final short n5 = (short)((this.packedData[n + 1] & 0xFFFF) >> 0);
        final short n6 = (short)((this.packedData[n + 2] & 0xFFFF) >> 0);
        final short n7 = (short)((this.packedData[n + 3] & 0xFFFF0000) >> 16);
        this.drawClipped((short)((this.packedData[(short)((this.packedData[n + 2] & 0xFFFF0000) >> 16) + 0] & 0xFFFF0000) >> 16), n2 - n6, n3 - n7, n2, n3, n4, n5, false);
    }

    private void drawPart(final int n) throws Exception {
        this.loadSpriteRef((short)((this.packedData[n + 1] & 0xFFFF) >> 0), false);
    }

    private void releasePart(final int n) {
        this.releaseSpriteRef((short)((this.packedData[n + 1] & 0xFFFF) >> 0));
    }

    /**
     * n+1 points to a list entry whose high half is the item count; each item is read with
     * getShort and loaded as a part.
     */
    public final void drawParts(final int n) throws Exception {
        for (short n2 = (short)((this.packedData[n + 1] & 0xFFFF) >> 0), n3 = (short)((this.packedData[n2 + 0] & 0xFFFF0000) >> 16), n4 = 0; n4 < n3; ++n4) {
            this.drawPart(this.getShort(n2, n4));
        }
    }

    public final void releaseParts(final int n) {
        for (short n2 = (short)((this.packedData[n + 1] & 0xFFFF) >> 0), n3 = (short)((this.packedData[n2 + 0] & 0xFFFF0000) >> 16), n4 = 0; n4 < n3; ++n4) {
            this.releasePart(this.getShort(n2, n4));
        }
    }

    /**
     * Uses the full int range, negatives included.
     */
    public final int nextRandom() {
        return this.random.nextInt();
    }

    /**
     * Stops loading, then sets ready and closing.
     */
    private void pause() {
        this.setLoading(false);
        this.ready = true;
        this.closing = true;
    }

    /**
     * Resets startTime so the time spent paused is not counted as elapsed time.
     */
    private void resume() {
        this.ready = false;
        this.startTime = System.currentTimeMillis();
        this.setLoading(true);
    }

    private void setLevel(final int level2) {
        this.level2 = level2;
        // busy follows level2: true for any positive level.
        this.busy = (level2 > 0);
    }

    /**
     * serviceRepaints blocks until paint has run, so repaintPending is true for that whole paint.
     */
    private void repaintNow() {
        this.repaintPending = true;
        this.repaint();
        this.serviceRepaints();
        this.repaintPending = false;
        this.repaintDone = true;
    }

    /**
     * Only the first 4 ints (marker 38, busy, level2, selectedIndex) are written, as 16 big-endian
     * bytes.
     */
    private void saveConfig() {
        final int[] array = new int[24];
        array[0] = 38;
        array[1] = (this.busy ? 1 : 0);
        array[2] = this.level2;
        array[3] = this.selectedIndex;
        this.assertCondition(true, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\system_java.hpp", 195);
        final byte[] array2 = new byte[16];
        for (int i = 0; i < 4; ++i) {
            int n = array[i];
            array2[i << 2] = (byte)(n >> 24);
            array2[(i << 2) + 1] = (byte)(n >> 16);
            array2[(i << 2) + 2] = (byte)(n >> 8);
            array2[(i << 2) + 3] = (byte)(n >> 0);
        }
        try {
            final RecordStore recordStore = RecordStore.openRecordStore("config", true);
            // The first save adds record 1; later saves overwrite it.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(array2, 0, array2.length);
            }
            else {
                recordStore.setRecord(1, array2, 0, array2.length);
            }
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {}
    }

    /**
     * Defaults are set first, so every early return leaves usable values. A missing store is
     * created with those defaults, and a record without the 38 marker is rewritten with them.
     */
    private void loadConfig() {
        this.resetSelection();
        this.resetOptions();
        final byte[] array = new byte[4 * 24];
        final int[] array2 = new int[24];
        try {
            final RecordStore recordStore = RecordStore.openRecordStore("config", false);
            recordStore.getRecord(1, array, 0);
            recordStore.closeRecordStore();
        }
        catch (RecordStoreNotFoundException ex2) {
            this.saveConfig();
            return;
        }
        catch (Exception ex) {
            this.resetSelection();
            this.resetOptions();
            this.saveConfig();
            return;
        }
        for (int i = 0; i < 24; ++i) {
            // Rebuilds big-endian ints, the reverse of saveConfig.
            array2[i] = ((array[i << 2] & 0xFF) << 24 | (array[(i << 2) + 1] & 0xFF) << 16 | (array[(i << 2) + 2] & 0xFF) << 8 | (array[(i << 2) + 3] & 0xFF));
        }
        if (array2[0] != 38) {
            this.saveConfig();
            return;
        }
        this.busy = (array2[1] != 0);
        this.level2 = array2[2];
        this.busy = true;
        // The byte cast keeps the -1 default for selectedIndex.
        this.selectedIndex = (byte)array2[3];
        this.assertCondition(true, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\system_java.hpp", 308);
    }

    private void fillRect(final int n, final int n2, final int n3, final int n4, final int color) {
        GameScreen.screenGraphics.setColor(color);
        GameScreen.screenGraphics.setClip(this.clipX, this.clipY, this.timer, this.frameCount3);
        GameScreen.screenGraphics.fillRect(n, n2, n3, n4);
    }

    /**
     * Returns n when c is not found before n.
     */
    public static int indexOfChar(final String s, int i, final int n, final char c) {
        while (i < n && s.charAt(i) != c) {
            ++i;
        }
        return i;
    }

    private void setClipRect(final int clipX, final int clipY, final int timer, final int frameCount3) {
        this.clipX = clipX;
        this.clipY = clipY;
        this.timer = timer;
        this.frameCount3 = frameCount3;
    }

    /**
     * Runs only once until stop clears paused. Full-screen mode is set before reading the size so
     * the clip window covers the whole screen. The config is loaded before setLevel so busy
     * follows the stored level.
     */
    private void start2() throws Exception {
        if (!this.paused) {
            this.setFullScreenMode(true);
            this.screenWidth = this.getWidth();
            this.screenHeight = this.getHeight();
            this.clipX = 0;
            this.clipY = 0;
            this.timer = this.screenWidth;
            this.frameCount3 = this.screenHeight;
            this.createController();
            this.loadResources();
            this.loadConfig();
            this.setLevel(this.level2);
            this.initBackBuffer2();
            this.paused = true;
            this.closing = false;
            this.failed = false;
            Display.getDisplay(GameScreen.midlet).setCurrent(this);
        }
    }

    /**
     * Releases resources only if start2 ran. ready is set in both cases.
     */
    private void stop() {
        this.ready = true;
        if (this.paused) {
            this.releaseAppearance();
            this.releaseBackBufferGraphics();
            this.releaseData();
            this.paused = false;
        }
    }

    private void resetSelection() {
        this.selectedIndex = -1;
    }

    private void resetOptions() {
        this.busy = true;
        this.level2 = 1;
    }

    private void resetScene() throws Exception {
        if (this.sceneState != -99) {
            this.sceneState = 0;
        }
        this.sceneTimer = 1;
    }

    private void releaseMenu() {
        this.releaseSpriteRef(378);
        this.releaseSpriteRef(374);
        this.releaseSpriteRef(388);
        this.releaseSpriteRef(384);
    }

    /**
     * n is the elapsed time since the last call. A gap over 10000, such as after a suspend, counts
     * as 100 so no scene is skipped.
     */
    private void update(int n) throws Exception {
        if (n > 10000) {
            n = 100;
        }
        if (this.sceneTimer <= 3000) {
            // States 3, 4, 6 and -99 keep sceneTimer at 1000 so they never time out. They wait for
            // input, or for another state change, instead.
            this.sceneTimer = ((this.sceneState == 4 || this.sceneState == 3 || this.sceneState == -99 || this.sceneState == 6) ? 1000 : this.sceneTimer + n);
        }
        if (this.sceneState == 0) {
            return;
        }
        if (this.sceneState == 6) {
            this.updateTimedState();
        }
        else if (this.sceneState == 1) {
            this.loadSpriteRef(388, false);
            this.loadSpriteRef(384, false);
            this.loadSpriteRef(378, false);
            this.loadSpriteRef(374, false);
            this.maxDepth = 1;
            this.gameData.reset();
            this.hasCatalogUrl = false;
            this.catalogUrl = null;
            if (GameScreen.midlet.getAppProperty("UNITYGAMECATALOGURL") != null) {
                this.hasCatalogUrl = true;
                this.catalogUrl = new String(GameScreen.midlet.getAppProperty("UNITYGAMECATALOGURL"));
            }
            // 3001 makes the check below advance the state on this same call.
            this.sceneTimer = 3001;
        }
        if (this.sceneTimer > 3000) {
            this.sceneState++;
            this.sceneTimer = 0;
            // A saved language skips the picker. Without one, the spr and cng variants use
            // language 0 and skip it too.
            if (this.sceneState == 3) {
                if (this.loadLanguage()) {
                    setLanguage2(this.cutsceneIndex);
                    ++this.sceneState;
                }
                else if (isSprVariant() || isCngVariant()) {
                    this.setLanguage(0);
                    this.saveLanguage();
                    ++this.sceneState;
                }
            }
            if (this.sceneState == 5) {
                ++this.sceneState;
            }
            // State 6 is entered only when initialized2 is set. Otherwise the scene goes to 7.
            if (this.sceneState == 6) {
                if (this.initialized2) {
                    this.sceneState = 6;
                    this.resetGame3();
                }
                else {
                    this.sceneState = 7;
                }
            }
            this.sceneTimer = 0;
        }
        if (this.sceneState >= 9) {
            this.tickScene(4096);
        }
    }

    /**
     * Draws only while sceneTimer is strictly between 0 and 3000.
     */
    private void drawScene() {
        if (this.sceneTimer >= 3000 || this.sceneTimer <= 0) {
            return;
        }
        this.setClipRect(0, 0, this.screenWidth, this.screenHeight);
        this.fillRect(0, 0, this.screenWidth, this.screenHeight, 16777215);
        final int n = this.screenWidth >> 1;
        switch (this.sceneState) {
            case -99:
            case 5:
                // These states draw nothing and move straight to the next one.
                this.sceneTimer = 0;
                ++this.sceneState;
                break;
            case 0:
            case 1:
                this.drawSpriteAt(394, this.screenWidth - 16 >> 1, this.screenHeight - 24 >> 1);
                if (this.sceneState == 0) {
                    ++this.sceneState;
                    break;
                }
                break;
            case 2:
                // Centers the sprite. Its own x offset is subtracted because drawSpriteAt adds it
                // back. Example: width 128, sprite 64 wide, offset 0 gives x 32.
                this.drawSpriteAt(378, this.screenWidth - (short)((this.packedData[379] & 0xFFFF0000) >> 16) - (short)((this.packedData[378] & 0xFFFF0000) >> 16) >> 1, this.screenHeight - (short)((this.packedData[379] & 0xFFFF) >> 0) >> 1);
                break;
            case 3: {
                this.fillRect(0, 0, this.screenWidth, this.screenHeight, 6646889);
                // Highlight bar for the row of menuChoice. Rows are 25 pixels apart and start at y
                // 8, matching the labels at 12, 37, 62, 87 and 112.
                this.fillRect(4, 8 + this.menuChoice * 25, this.screenWidth - 4, 25, 8429708);
                this.painter.drawString("English", 0, "English".length(), n, 12, 1);
                this.painter.drawString("Fran]ais", 0, "Fran]ais".length(), n, 37, 1);
                this.painter.drawString("Italiano", 0, "Italiano".length(), n, 62, 1);
                this.painter.drawString("Deutsch", 0, "Deutsch".length(), n, 87, 1);
                this.painter.drawString("Espa^ol", 0, "Espa^ol".length(), n, 112, 1);
                this.drawSpriteAt(384, 0, this.screenHeight - (short)((this.packedData[385] & 0xFFFF) >> 0));
                break;
            }
            case 4: {
                this.fillRect(0, 0, this.screenWidth, this.screenHeight, 6646889);
                this.painter.selectLanguage(this.languageIndex);
                this.painter.drawWrapped(this.strings[0], 0, this.strings[0].length(), this.screenWidth - 24, this.screenWidth / 2, this.screenHeight / 3, 1, 0, -1, -1);
                this.painter.drawWrapped(this.strings[1], 0, this.strings[1].length(), this.screenWidth - 24, this.screenWidth / 2, this.screenHeight / 2, 1, 0, -1, -1);
                this.drawFrame();
                this.drawText(2, 0);
                this.drawText(3, 1);
                break;
            }
            case 6: {
                drawCurrentScreen();
                break;
            }
            case 7:
                this.drawSpriteAt(374, this.screenWidth - (short)((this.packedData[375] & 0xFFFF0000) >> 16) - (short)((this.packedData[374] & 0xFFFF0000) >> 16) >> 1, this.screenHeight - (short)((this.packedData[375] & 0xFFFF) >> 0) >> 1);
                break;
            case 8:
                this.drawSpriteAt(388, this.screenWidth - (short)((this.packedData[389] & 0xFFFF0000) >> 16) - (short)((this.packedData[388] & 0xFFFF0000) >> 16) >> 1, this.screenHeight - (short)((this.packedData[389] & 0xFFFF) >> 0) >> 1);
                break;
        }
    }

    /**
     * n is a bitmask of pressed keys.
     */
    private void handleInput(int n) throws Exception {
        if (this.sceneState == 6) {
            this.handleKeyState(n);
            return;
        }
        if (this.sceneState >= 9) {
            return;
        }
        // Input is ignored for the first 400 ms of any scene, and for 1000 ms on the splash states
        // 2, 7 and 8, so a held key does not skip them.
        if (this.sceneTimer < 1000 && (this.sceneState == 2 || this.sceneState == 7 || this.sceneState == 8)) {
            return;
        }
        if (this.sceneTimer < 400) {
            return;
        }
        if (this.sceneState == 3) {
            // Any of these three keys confirms the highlighted language.
            if ((n & 0x80) == 0x80 || (n & 0x100) == 0x100 || (n & 0x200000) == 0x200000) {
                this.setLanguage(this.menuChoice);
                this.saveLanguage();
                setLanguage2(this.menuChoice);
                this.sceneTimer = 0;
                ++this.sceneState;
                return;
            }
            if (((n & 0x4) == 0x4 || (n & 0x100000) == 0x100000) && this.menuChoice > 0) {
                --this.menuChoice;
            }
            else if ((n & 0x8) == 0x8 || (n & 0x400000) == 0x400000) {
                // menuChoice stays in 0..4, one for each listed language.
                if (this.menuChoice < 4) {
                    ++this.menuChoice;
                }
            }
            if (((n & 0x1) == 0x1 || (n & 0x40000) == 0x40000) && this.menuChoice > 0) {
                --this.menuChoice;
            }
            else if (((n & 0x2) == 0x2 || (n & 0x1000000) == 0x1000000) && this.menuChoice < 4) {
                ++this.menuChoice;
            }
        }
        else {
            if (this.sceneState == 4) {
                // 0x80 keeps a positive level and sets level 2 when it is 0 or below. 0x40 sets 0.
                // Any other key leaves state 4 in place.
                if ((n & 0x80) == 0x80) {
                    if (this.level2 <= 0) {
                        this.level2 = 2;
                    }
                }
                else {
                    if ((n & 0x40) != 0x40) {
                        return;
                    }
                    this.level2 = 0;
                }
                this.setLevel(this.level2);
            }
            // Every other state advances on any key once the wait is over.
            this.sceneTimer = 3001;
        }
    }

    private void createBackBuffer() {
        this.backBuffer = Image.createImage(this.screenWidth, this.screenHeight);
        this.graphics = this.backBuffer.getGraphics();
    }

    private void releaseBackBuffer() {
        // Also clears the shared static screenGraphics, so nothing can draw until it is set again.
        GameScreen.screenGraphics = null;
        this.graphics = null;
        this.backBuffer = null;
    }

    /**
     * The arrows are small 3-pixel-wide triangles in the same orange, drawn with the clip reset to
     * the full screen.
     */
    private void drawLeftArrow(final int n, final int n2) {
        GameScreen.screenGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        GameScreen.screenGraphics.setColor(255, 174, 64);
        GameScreen.screenGraphics.drawLine(n, n2, n, n2);
        GameScreen.screenGraphics.drawLine(n, n2 + 1, n + 1, n2 + 1);
        GameScreen.screenGraphics.drawLine(n, n2 + 2, n + 2, n2 + 2);
        GameScreen.screenGraphics.drawLine(n, n2 + 3, n + 1, n2 + 3);
        GameScreen.screenGraphics.drawLine(n, n2 + 4, n, n2 + 4);
    }

    private void drawRightArrow(final int n, final int n2) {
        GameScreen.screenGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        GameScreen.screenGraphics.setColor(255, 174, 64);
        GameScreen.screenGraphics.drawLine(n + 2, n2, n + 2, n2);
        GameScreen.screenGraphics.drawLine(n + 1, n2 + 1, n + 2, n2 + 1);
        GameScreen.screenGraphics.drawLine(n, n2 + 2, n + 2, n2 + 2);
        GameScreen.screenGraphics.drawLine(n + 1, n2 + 3, n + 2, n2 + 3);
        GameScreen.screenGraphics.drawLine(n + 2, n2 + 4, n + 2, n2 + 4);
    }

    private void drawUpArrow(final int n, final int n2) {
        GameScreen.screenGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        GameScreen.screenGraphics.setColor(255, 174, 64);
        GameScreen.screenGraphics.drawLine(n - 2, n2, n + 2, n2);
        GameScreen.screenGraphics.drawLine(n - 2, n2, n, n2 + 3);
        GameScreen.screenGraphics.drawLine(n + 2, n2, n, n2 + 3);
        GameScreen.screenGraphics.drawLine(n, n2 + 1, n, n2 + 2);
    }

    private void drawDownArrow(final int n, final int n2) {
        GameScreen.screenGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        GameScreen.screenGraphics.setColor(255, 174, 64);
        GameScreen.screenGraphics.drawLine(n - 2, n2, n + 2, n2);
        GameScreen.screenGraphics.drawLine(n - 2, n2, n, n2 - 3);
        GameScreen.screenGraphics.drawLine(n + 2, n2, n, n2 - 3);
        GameScreen.screenGraphics.drawLine(n, n2 - 1, n, n2 - 2);
    }

    /**
     * Replaces each character with its charToIndex value, narrowed to a char.
     */
    public final String mapString(final String s) {
        final int length = s.length();
        final char[] value = s.toCharArray();
        for (int i = 0; i < length; ++i) {
            value[i] = (char) this.charToIndex(value[i]);
        }
        return new String(value);
    }
}
