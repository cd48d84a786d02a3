/*
 * Sets up the state of a game screen that draws 2D images and M3G 3D meshes. The constructor
 * allocates fixed-size slots for images, strings, score entries and name/code input buffers. It
 * also creates the transforms, appearance and compositing mode used for 3D drawing and fills the
 * integer lookup tables through parseIntArray. The three meshes and the graphics field start null
 * and must be assigned before any drawing uses them. The midlet reference and statusText are
 * static, so every instance shares them.
 */
package unnamed;

import com.ixtatec.ff43d.FF43D;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;

public final class GameCanvas
  extends Canvas implements Runnable {
    public int[] frameRanges;
    public int[] keyCombo;
    public int[][] cheatCodes;
    public int[] menuTextIndex,
            indexCounts,
            altMenuIcons,
            edgeOffsets,
            cornerIcons,
            faceCounts;
    public int[] scratchIndices;
    public int[][] frameRows,
            frameSets,
            costTable;
    public int[] spriteTable;
    public int[][] frameTable;
    public int[] checkpoints;
    /**
     * Static, so each new GameCanvas replaces the reference held for all instances.
     */
    private static FF43D midlet;
    public static String statusText;
    public Transform worldTransform;
    public int[] frameList;
    public Image[] images;
    public byte[][] rawData;
    public Image[] altImages;
    public int currentIndex;
    public boolean active;
    public int[] counters;
    public float aspectRatio,
            playAspectRatio;
    public Image backBuffer2;
    public Graphics graphics;
    public CompositingMode compositingMode3;
    public Appearance appearance;
    public Transform meshTransform;
    public Mesh boardMesh,
            enemyMesh,
            itemMesh;
    public Image[] hudImages;
    public int languageIndex;
    public String[] strings;
    public String tempText;
    public int[] entryValues;
    public long[] entryScores;
    public String[] entryNames;
    public String inputText,
            hintText,
            errorText,
            infoLine3,
            infoLine4,
            usingTimeText,
            buttonText;
    public String[] keypadLabels;
    public boolean waitIconShown,
            repaintAgain;
    public char[] nameChars,
            codeChars;
    public TextNode charNode;
    public Random random;

    /**
     * this() runs first, so any value the no-argument constructor gives a field assigned below is
     * overwritten here.
     */
    public GameCanvas(FF43D _midlet) {
        this();
        // images and altImages both get 29 slots, so one index can address either set.
        this.images = new Image[29];
        rawData = new byte[11][];
        altImages = new Image[29];
        counters = new int[5];
        aspectRatio = 1.0F;
        playAspectRatio = 1.0F;
        // Image.createImage(width, height) returns a mutable 128 by 128 image that can be drawn
        // into off screen.
        backBuffer2 = Image.createImage(128, 128);
        graphics = null;
        compositingMode3 = new CompositingMode();
        appearance = new Appearance();
        meshTransform = new Transform();
        boardMesh = null;
        enemyMesh = null;
        itemMesh = null;
        hudImages = new Image[5];
        tempText = "";
        languageIndex = 0;
        // Sized for 277 text entries; languageIndex starts at 0.
        strings = new String[277];
        worldTransform = new Transform();
        // The three entry arrays share a length of 10, so one index can address a value, score and
        // name together.
        entryValues = new int[10];
        entryScores = new long[10];
        entryNames = new String[10];
        inputText = new String();
        hintText = new String();
        errorText = new String();
        new String();
        new String();
        infoLine3 = new String();
        infoLine4 = new String();
        usingTimeText = new String();
        buttonText = new String();
        keypadLabels = new String[10];
        // Name input holds up to 11 characters and code input up to 10.
        nameChars = new char[11];
        codeChars = new char[10];
        charNode = null;
        // Seeded from the clock, so random sequences differ between runs.
        random = new Random(System.currentTimeMillis());

        // lookup tables unpacked from encoded strings
        menuTextIndex = parseIntArray(10,
                "");
        // Each table is built by parseIntArray from a number and an encoded string.
        indexCounts = parseIntArray(94,
                "");
        altMenuIcons = parseIntArray(88,
                "");
        edgeOffsets = parseIntArray(66,
                "");
        cornerIcons = parseIntArray(39,
                "");
        faceCounts = parseIntArray(77,
                "");
        frameRanges = parseIntArray(55,
                "");
        scratchIndices = parseIntArray(35,
                "");
        frameRows = new int[][]{};
        // frameSets and costTable each hold four rows; frameTable below holds one.
        frameSets = new int[][]{parseIntArray(45,
                ""),
                parseIntArray(50,
                ""),
                parseIntArray(110,
                ""),
                parseIntArray(105,
                "")};
        parseIntArray(0, "");
        int[] amounts = {5000, 50000, 70000, 75000};
        costTable = new int[][]{parseIntArray(72,
                ""),
                parseIntArray(100,
                ""),
                parseIntArray(83,
                ""),
                parseIntArray(61,
                "")};
        spriteTable = parseIntArray(5,
                "");
        frameTable = new int[][]{parseIntArray(15,
                "")};
        checkpoints = parseIntArray(20,
                "");
        // keyCombo has a single element, 16.
        keyCombo = new int[]{16};
        cheatCodes = new int[][]{};
        waitIconShown = false;
        repaintAgain = false;

        // The static midlet reference is set only after every table above has been built.
        midlet = _midlet;

        // Reports through logAssertBool whether the platform double-buffers this canvas, passing
        // 215 along with the result.
        logAssertBool(isDoubleBuffered(), "", 215);
        // The canvas starts inactive.
        active = false;
        String label = TextNode.text;
        String status;
        if (0 != 0) {
            status = "";
        } else {
            status = "";
        }
        // statusText is static, so this value is seen by every instance until it is assigned
        // again.
        statusText = status;
    }
}
