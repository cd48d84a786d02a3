package unnamed;

import com.ixtatec.ff43d.FF43D;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.midlet.MIDlet;

// Game canvas: frame timing and drawing, key handling, the game thread loop,
// and readers for packed data blocks.
public final class GameScreen extends BaseCanvas implements Runnable {

    public int[] packedData;
    public Image[] frameImages = new Image[29];
    public byte[][] dataBlocks = new byte[11][];
    public long startTime;
    public int screenWidth;
    public int screenHeight;
    public boolean ready;
    public boolean exitRequested2;
    public boolean busy;
    public int level2;
    public boolean boosting;
    public boolean connected;
    public int colorPhase;
    public Thread gameThread;
    public int cursorX;
    public int cursorY;
    public int stateFlags;
    public int count;
    public boolean active;
    public boolean dirty;
    public boolean exitRequested;
    public TextPainter painter;
    public boolean muted;
    public long frameStartTime;
    public long elapsed;
    public long deadline;
    public Transform[] transforms;
    public Transform modelTransform;
    public short[] shortData;
    public long lastCheckTime;
    /**
     * Byte cursor into dataBlocks. readShort and readChar advance it.
     */
    public int difficulty2;
    public boolean actionPending;
    public boolean fireHeld;
    public boolean showBarLast;
    public boolean showIntro;
    public int cameraOffset;
    public Transform tempTransform = new Transform();
    public Mesh currentMesh = null;
    public String displayText = "";
    public String labelPrimary;
    public String labelSecondary;
    public String labelTertiary;
    public String errorText;
    public String[] keyLetters;
    public char[] charCache;
    public char[] codeBuffer;
    public AssetStore assetStore;
    public Random random;
    public final int[] order;
    public final int[] fontMapA;
    public final int[] ammoThresholds;
    public final int[] fontMapC;
    public final int[] fontMapD;
    public final int[] dashTable;
    public final int[] frameIndexA;
    public final int[] fixedStates;
    public final int[][] levelTable;
    public final int[][] animationFrames;
    public final int[][] costTable;
    public final int[] cameraDistances;
    public final int[][] routeSteps;
    public final int[] patrolScript;
    public final int[] bufferSizes;
    public final int[][] memoryBudgets;
    public static boolean useStoredMessage;
    public static String memoryFullMessage;
    public static boolean dialogsEnabled = false;
    public static boolean dialogShown = false;

    // Maps a key code to its action bit.
    private static int keyCodeToAction(int k) {
        // Digit keys '0' to '9' map to bits 16 to 25. '*' and '#' map to 32 and 16. Every code
        // gets a distinct single bit, and unknown codes give 0.
        if (k == 48) return 65536;
        if (k == 49) return 131072;
        if (k == 50) return 262144;
        if (k == 51) return 524288;
        if (k == 52) return 1048576;
        if (k == 53) return 2097152;
        if (k == 54) return 4194304;
        if (k == 55) return 8388608;
        if (k == 56) return 16777216;
        if (k == 57) return 33554432;
        if (k == -1) return 1;
        if (k == -2) return 2;
        if (k == -3) return 4;
        if (k == -4) return 8;
        if (k == -6) return 128;
        if (k == -7) return 64;
        if (k == 42) return 32;
        if (k == 35) return 16;
        if (k == -5) return 256;
        if (k == -8) return 1024;
        return 0;
    }

    private void releaseAction(int code) {
        if (!this.dirty) {
            return;
        }

        // As in updateAndDraw, bit 0x2000 takes priority over 0x1000. With neither set, a release
        // does nothing.
        if ((this.stateFlags & 0x2000) != 0) {
            this.updateIfState1(code);
        }
        else if ((this.stateFlags & 0x1000) != 0) {
            this.resetInput();
        }
    }

    private void updateAndDraw() {
        // Nothing is updated or drawn unless both flags are set.
        if (!this.dirty || !this.exitRequested) {
            return;
        }

        try {
            // State bits are tested in order, so 0x2000 wins over 0x1000, and 0x1000 over 0x4000.
            if ((this.stateFlags & 0x2000) != 0) {
                this.updateCurrentState();
            }
            else if ((this.stateFlags & 0x1000) != 0) {
                this.drawScreen();
            }
            else if ((this.stateFlags & 0x4000) != 0) {
                this.drawScene();
            }

            this.elapsed = System.currentTimeMillis();
            // Time since the end of the previous draw, so it covers update, sleep and draw. The
            // run loop sleeps only when this is under 16 ms.
            this.deadline = this.elapsed - this.frameStartTime;
            if (this.deadline <= 0L) {
                // Clamped to at least 1 so the division below never divides by zero.
                this.deadline = 1L;
            }

            if (this.muted) {
                // For example, a 40 ms interval shows 25.
                final int fps = (int) (1000L / this.deadline);
                this.fillRect(this.screenWidth - 32, 8, 32, 14, 0);
                this.painter.setColor(255, 255, 255);
                this.displayText = "" + fps;
                this.painter.drawSubstring(this.displayText, 0, this.displayText.length(), this.screenWidth - 16, 8, 1);
            }
            // Reset after the overlay so the next interval is measured from the end of this draw.
            this.frameStartTime = System.currentTimeMillis();
        }
        catch (Exception e) {
            e.printStackTrace();
            assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 833, e.toString());
        }
        catch (Error e2) {
            assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 833, e2.toString());
        }
    }

    public final int readShortAt(final int n) {
        try {
            this.loadSprite(n);
            // The low 16 bits of the entry after n index a second entry. The short cast makes an
            // index from 0x8000 up negative, which throws and returns -1.
            final short n4 = (short) ((this.packedData[n + 1] & 0xFFFF) >> 0);
            // The high half is sign-extended. An entry of 0xFFFE0003 yields -2.
            final int value = (short) ((this.packedData[n4 + 0] & 0xFFFF0000) >> 16);
            // Entry n becomes the byte cursor used by readShort and readChar.
            this.difficulty2 = (this.packedData[n + 0] & 0xFFFFFFFF) >> 0;
            return value;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 856, ex.toString());
            return -1;
        }
        catch (Error error) {
            assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 856, error.toString());
            return -1;
        }
    }

    public final void jumpTo(final int n) {
        this.unloadSprite(n);
    }

    public final short readShort(final int n) {
        // Reads from block n at the cursor difficulty2, which readShortAt sets. The cursor and the
        // cursor plus one must both lie inside the block.
        int byte1 = this.dataBlocks[n][this.difficulty2];
        int byte2 = this.dataBlocks[n][this.difficulty2 + 1];
        if (byte1 < 0) {
            byte1 += 256;
        }
        if (byte2 < 0) {
            byte2 += 256;
        }
        // Moves the cursor past both bytes so consecutive reads walk the block.
        this.difficulty2 += 2;
        // Little-endian: the first byte is the low one. Bytes 0x34, 0x12 give 0x1234. Values from
        // 0x8000 up come back negative because of the short cast.
        return (short) ((byte1 & 0xFF) | (byte2 & 0xFF) << 8);
    }

    public final char readChar(final int n) {
        final byte b = this.dataBlocks[n][this.difficulty2];
        ++this.difficulty2;
        int n2 = 0;
        // Turns the signed byte into 0 to 255, so a stored -1 comes back as 255.
        final char c = (char) ((n2 = b) < 0 ? (n2 + 256) : n2);
        return c;
    }

    /** Reads the demo-mode flag from the application properties. */
    private boolean detectDemoMode() {
        // Demo mode is on only when the property is exactly "Y". The boosting field mirrors the
        // result.
        if (((MIDlet)midlet).getAppProperty("UNITYDEMOMODE") != null && ((MIDlet)midlet).getAppProperty("UNITYDEMOMODE").equals("Y")) {
            boosting = true;
            return true;
        } else {
            boosting = false;
            return false;
        }
    }

    public GameScreen(final FF43D midlet) {
        new String();
        new String();
        labelPrimary = new String();
        labelSecondary = new String();
        labelTertiary = new String();
        errorText = new String();
        keyLetters = new String[10];
        charCache = new char[11];
        codeBuffer = new char[10];
        assetStore = null;
        // Seeded from the clock, so sequences differ between runs.
        random = new Random(System.currentTimeMillis());
        order = new int[]{75, 76, 77, 78};
        fontMapA = new int[]{76, 102, 250, 128, 276};
        ammoThresholds = new int[]{80, 106, 254, 132, 280};
        fontMapC = new int[]{60, 86, 234, 112, 260};
        fontMapD = new int[]{72, 98, 246, 124, 272};
        dashTable = new int[]{68, 94, 242, 120, 268};
        frameIndexA = new int[]{64, 90, 238, 116, 264};
        fixedStates = new int[]{228, 224, 220};
        levelTable = new int[][]{{300000, 350000, 420000, 550000}, {570000, 600000, 750000, 800000}, {1000000, 1200000, 1500000, 1800000}, {2200000, 3300000, 6000000, 8000000}};
        animationFrames = new int[][]{{187, 188, 189, 190}, {191, 192, 193, 194}, {195, 196, 197, 198}, {199, 200, 201, 202}};
        final int[] frameCounts = {3, 7, 8, 5};
        final int[] timeOut = {5000, 50000, 70000, 75000};
        costTable = new int[][]{{150, 125, 100, 75}, {1000, 750, 500, 250}, {3000, 2750, 2400, 2000}, {5000, 4200, 3700, 3000}};
        cameraDistances = new int[]{50, 40, 30, 25};
        routeSteps = new int[][]{{-1, 2, 99, -5}};
        patrolScript = new int[]{-1, 2, 102, -2, 13, 0, -4, -1, 2, 103, -1, 2, 104, -5};
        failed = false;
        closing = false;
        bufferSizes = new int[]{16};
        memoryBudgets = new int[][]{{4194304, 8388608, 524288, 4194304, -1}, {262144, 262144, 8388608, 1048576, -1}, {262144, 262144, 8388608, 8388608, -1}, {33554432, 1048576, 4194304, 1048576, -1}, {524288, 524288, 16777216, 1048576, -1}, {1048576, 262144, 8388608, 16777216, -1}, {262144, 4194304, 8388608, 8388608, -1}, {524288, 8388608, 524288, 33554432, -1}, {16777216, 1048576, 4194304, 524288, -1}, {4194304, 262144, 8388608, 8388608, -1}, {16777216, 4194304, 16777216, 8388608, -1}, {262144, 65536, 65536, 2097152, -1}, {8388608, 8388608, 524288, 16777216, -1}, {33554432, 1048576, 4194304, 262144, -1}, {33554432, 1048576, 4194304, 524288, -1}, {33554432, 1048576, 4194304, 2097152, -1}, {33554432, 1048576, 4194304, 8388608, -1}, {33554432, 1048576, 4194304, 16777216, -1}, {524288, 524288, 262144, 1048576, -1}};
        repaintPending = false;
        repaintDone = false;
        softKeyLocked = false;
        GameScreen.midlet = midlet;
        // A canvas that is not double-buffered is reported through the assert dialog.
        assertCondition(this.isDoubleBuffered(), "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\thegamej2me.hpp", 215);
        this.connected = false;
        memoryFullMessage = GameConfig2.paddedText ? "Memory is full. Please ensure all applications and data connections  are closed and try     again. If this problem  persists try  turning the   phone off and on again. If this problem still  persists please contact help@publisher.example." : "Memory is full. Please ensure all applications and data connections are closed and try again. If this problem persists try turning the phone off and on again. If this problem still persists please contact help@publisher.example.";
    }

    public final synchronized void showNotify() {
        this.resume();
        if (this.repaintDone) {
            this.repaintDone = false;
            this.repaint();
        }
    }

    public final synchronized void hideNotify() {
        System.gc();
        this.handleBack();
        if (this.repaintDone) {
            this.repaintDone = false;
            this.repaint();
        }
        this.pause();
    }

    public final synchronized void shutdownGame() {
        this.stop();
        this.handleSelect();
        System.currentTimeMillis();
    }

    public final synchronized void keyPressed(final int n) {
        int n2 = 0;
        try {
            // Codes with (n & 0xFFFF0) == 0x90000, such as 0x90000 to 0x9000F, are not mapped and
            // press action 0.
            if ((n & 0xFFFF0) != 589824) {
                n2 = keyCodeToAction(n);
            }
            this.pressAction(n2);
        }
        catch (Throwable t) {
            assertError(0, "keyPressed", 24342, t.toString());
        }
        // Any key press clears the soft-key lock.
        if (this.softKeyLocked) {
            this.softKeyLocked = false;
        }
        // At most one repaint is requested per set of repaintDone.
        if (this.repaintDone) {
            this.repaintDone = false;
            this.repaint();
        }
    }

    public final synchronized void keyReleased(final int n) {
        this.releaseAction(keyCodeToAction(n));
        if (this.repaintDone) {
            this.repaintDone = false;
            this.repaint();
        }
    }

    public final void startGame() throws Exception {
        this.startTime = System.currentTimeMillis();
        System.currentTimeMillis();
        // Calling this again while the thread exists starts nothing.
        if (this.gameThread == null) {
            this.connected = true;
            // Cleared so run loads the assets and paint stays blank until they are ready.
            this.assetsLoaded = false;
            (this.gameThread = new Thread(this)).start();
        }
    }

    public final synchronized void paint(final Graphics screenGraphics) {
        // Once exit is requested nothing is drawn. Before assets finish loading the canvas stays
        // blank.
        if (this.exitRequested2) {
            return;
        }
        if (this.assetsLoaded) {
            // The static Graphics is valid only inside paint, so it is cleared afterwards.
            GameScreen.screenGraphics = screenGraphics;
            if (this.repaintPending) {
                // Centers by offsets of 16 and 24. On a 176x208 screen it draws at (80, 92).
                this.drawSpriteAt(394, this.screenWidth - 16 >> 1, this.screenHeight - 24 >> 1);
            }
            else if (!this.exitRequested2) {
                this.updateAndDraw();
            }
            GameScreen.screenGraphics = null;
        }
    }

    private static void reportMessage(final String s, String s2) {
        // Until the game thread has loaded assets, messages only go to standard output.
        if (!GameScreen.dialogsEnabled) {
            System.out.println(s.concat(s2));
            return;
        }
        // Only the first message opens a dialog. Later ones are dropped.
        if (!GameScreen.dialogShown) {
            final String title = "";
            // useStoredMessage starts false, so the dialog shows the memory-full text instead of
            // the assert detail.
            if (!GameScreen.useStoredMessage) {
                s2 = GameScreen.memoryFullMessage;
            }
            // 131072 is the UNEDITABLE constraint, and the box holds up to 1000 characters.
            Display.getDisplay(GameScreen.midlet).setCurrent(new TextBox(title, s2, 1000, 131072));
            GameScreen.dialogShown = true;
        }
    }

    public static void assertFailed(final int n, final String str, final int i) {
        // A zero n means the assertion failed.
        if (n == 0) {
            reportMessage("Assert", new StringBuffer().append(str).append(" Line=").append(i).toString());
        }
    }

    public static void assertCondition(final boolean b, final String str, final int i) {
        if (!b) {
            reportMessage("Assert", new StringBuffer().append(str).append(" Line=").append(i).toString());
        }
    }

    public static void assertError(final int n, final String s, final int line, final String str) {
        if (n == 0) {
            reportMessage("Assert", new StringBuffer().append(s).append(" Line=").append(line).append(" Error: ").append(str).toString());
        }
    }
    static {
        useStoredMessage = false;
    }
    private static FF43D midlet;
    public static Graphics screenGraphics;
    private boolean failed;
    private boolean closing;
    public boolean repaintPending;
    public boolean repaintDone;
    public boolean softKeyLocked;
    public boolean assetsLoaded;

    public final void run() {
        // Loading happens once. On failure both flags are set so paint draws nothing, and the
        // thread ends without destroying the MIDlet.
        if (!this.assetsLoaded) {
            this.connected = true;
            try {
                this.start2();
            }
            catch (Exception ex) {
                ex.printStackTrace();
                this.exitRequested2 = true;
                this.assetsLoaded = true;
                return;
            }
            this.connected = false;
            this.colorPhase = 0;
            this.startTime = System.currentTimeMillis();
            this.assetsLoaded = true;
        }
        // Set only after loading, so load-time asserts are printed rather than shown.
        dialogsEnabled = true;
        // The loop ends as soon as gameThread refers to a different thread.
        while (this.gameThread == Thread.currentThread()) {
            // While ready is set, the body is skipped and no sleep happens.
            if (!this.ready) {
                if (this.exitRequested2) {
                    // If a dialog is showing, the thread returns without destroying the MIDlet, so
                    // the message stays on screen.
                    if (!dialogShown) {
                        this.hideNotify();
                        this.shutdownGame();
                        midlet.notifyDestroyed();
                    }
                    return;
                }
                try {
                    final long currentTimeMillis = System.currentTimeMillis();
                    final int n = (int) (currentTimeMillis - this.startTime);
                    this.startTime = currentTimeMillis;
                    int abs = Math.abs(n);
                    // Frame delta is absolute and capped at 100 ms. Resuming after a 3 s pause
                    // passes 100, and a clock step backwards still gives a positive value.
                    if (abs > 100) {
                        abs = 100;
                    }
                    // No update while connected, which is set during loading.
                    if (!this.connected && !this.exitRequested2) {
                        this.updateFrame(abs);
                    }
                }
                catch (Throwable t2) {
                    assertError(0, "Run", 24637, t2.toString());
                }
                ++this.colorPhase;
                if (this.exitRequested2) {
                    if (!dialogShown) {
                        this.hideNotify();
                        this.shutdownGame();
                        midlet.notifyDestroyed();
                    }
                    return;
                }
                this.repaint();
                // Forces the paint to finish before the loop sleeps.
                this.serviceRepaints();
                try {
                    if (this.deadline < 16L) {
                        // A frame that took 10 ms sleeps 6 ms. Slower frames do not sleep at all.
                        Thread.sleep(16L - this.deadline);
                    }
                }
                catch (Exception ex2) {
                    ex2.printStackTrace();
                    assertError(0, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\thegamej2me.hpp", 1015, ex2.toString());
                }
                catch (Error error) {
                    assertError(0, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\thegamej2me.hpp", 1015, error.toString());
                }
            }
        }
    }

    public final void sizeChanged(final int n, final int n2) {
        // Takes the size from the canvas itself and ignores the arguments.
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
    }
}
