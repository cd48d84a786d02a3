/*
 * Builds the drawable track for the current race from a scene asset. loadSplineMeshes uses
 * cameraNode.raceState to pick an asset offset. It then reads the stream in a fixed order:
 * textures, per-path texture and edge tables, and for each spline its keys and path points. Each
 * spline becomes short triangle-strip pieces for the centre ribbon, the A-side edges and the
 * B-side walls, written into the parallel arrays appearances, vertexBuffers and stripArrays
 * through one running slot counter. Each spline's ribbon also goes to collisionNode, and any
 * caught exception or error sets failed, which decides the return value.
 */
package unnamed;

import com.ixtatec.ff43d.FF43D;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * A Canvas that also runs as a Runnable and keeps the game's state in public fields. The spline
 * loader below reads cameraNode, collisionNode and the polygon and compositing modes, and writes
 * the appearance, vertex-buffer and strip arrays plus failed.
 */
public final class Game extends Canvas implements Runnable {

    /**
     * These three fields are volatile, so a write made on one thread is seen by reads on another;
     * the class is a Runnable and holds a gameThread.
     */
    public volatile int   loadStep;
    public volatile boolean busy;
    public volatile int   expectedCode;
    public          int[] frameRanges;
    public          int[] balloonTimers;
    public          int[][] cheatCodes;
    public          int[] menuTextIndex;
    public          int[] indexCounts;
    public          int[] altMenuIcons;
    public          int[] edgeOffsets;
    public          int[] cornerIcons;
    public          int[] faceCounts;
    public          int[] scratchIndices;
    public          int[][] frameRows;
    public          int[][] frameSets;
    public          int[][] costTable;
    public          int[] altVertices;
    public          int[][] frameTable;
    public          int[] frameList;
    private static  FF43D parent;
    public  static          boolean debugMode;
    public  static          int bonusType;
    public  static          String modeNameIpc = "IPC";
    public  static          String modeNameSpr = "SPR";
    public  static          String modeNameCng = "CNG";
    public  static          boolean debugFlag = false;
    public  static          Graphics screenGraphics;
    public  static          String statusText;
    public  static          boolean  exitRequested = false;
    public CompositingMode blendMode;
    public Thread gameThread;
    public Car board;
    public Transform worldTransform;
    public boolean canRequest;
    public int flags;
    public int stateTime;
    public boolean hasTexture;
    public boolean dirty;
    public boolean levelLoaded;
    public boolean ready;
    public Car raceCamera;
    public boolean paintPending;
    public long startTime;
    public long frameEndTime;
    public long elapsedTime;
    /**
     * Sized to the scene's object count by loadSplineMeshes, together with the three arrays that
     * follow.
     */
    public Mesh[] meshes;
    /**
     * Parallel arrays: slot n of appearances, vertexBuffers and stripArrays together describe one
     * strip piece, and loadSplineMeshes fills them in order through its outIdx counter.
     */
    public Appearance[] appearances;
    public VertexBuffer[] vertexBuffers;
    public TriangleStripArray[] stripArrays;
    public Mesh[] propMeshes;
    /**
     * Set on every texture appearance the spline loader creates.
     */
    public PolygonMode frontPolygonMode;
    public PolygonMode backPolygonMode;
    public CompositingMode compositingMode;
    public CompositingMode alphaBlend;
    public CompositingMode additiveBlend;
    public CompositingMode compositeModeW;
    /**
     * Set as the compositing mode of every texture appearance the spline loader creates.
     */
    public CompositingMode textureBlend;
    public CompositingMode compositingMode2;
    public int[] spriteTable;
    public Image[] images;
    public byte[][] rawData;
    public Image[] altImages;
    public long lastTime;
    public boolean dirty2;
    public int screenWidth;
    public int screenHeight;
    public boolean paused;
    public boolean disposed;
    public int viewX;
    public int viewY;
    public int clipWidth;
    public int clipHeight;
    public boolean soundEnabled;
    public int soundLevel;
    public boolean demoMode;
    public boolean hasCatalog;
    public String catalogUrl;
    public boolean active;
    public int currentStage;
    public int frameCounter;
    public int columnCount;
    public int[] checkpoints;
    public int animTick;
    public int animIndex;
    public int[] cameraOffset;
    public int[] cameraAngles;
    public boolean animating;
    public boolean bounceEnabled;
    public boolean fadeEnabled;
    public boolean scaleEnabled;
    public boolean cameraMoved;
    public int totalTimer;
    public int animCounter;
    public int frameDuration;
    public int cursorX;
    public int cursorY;
    public int cursor;
    public boolean needsReset;
    public int frameMode;
    public int endFrame;
    public int currentPart;
    public int partCount;
    public int gestureStage;
    public boolean  actionPending;
    public int pendingAction;
    public int previousState;
    public int buttonMask;
    public Transform cameraTransform;
    public Background background;
    public Graphics3D graphics3D;
    public float aspectRatio;
    public float playAspectRatio;
    public Camera camera;
    public Transform propTransform;
    public Transform modelTransform;
    public Transform transform;
    public float [] matrixValues;
    public float[] floatBuffer;
    public Image backBuffer;
    public Graphics backGraphics;
    public short[]          backgroundColors;
    public int[] colorData;
    public int state;
    public byte encodingFlag;
    public short colorKey;
    public int elapsedMs;
    public long bytesRead;
    public int lapTime;
    public int configVersion;
    public int currentIndex;
    public int loadingStage;
    public boolean escapePressed;
    public int menuIndex;
    public int raceTimer;
    public int cameraPosX;
    public int cameraPosZ;
    public int cameraPosY;
    public int idleTime;
    public float fieldOfView;
    public int jumpFrames;
    public int blinkTimer;
    public Car board2;
    /**
     * Its raceState selects which scene asset offset loadSplineMeshes reads from.
     */
    public Car cameraNode;
    public Image backBuffer2;
    public Graphics graphics;
    public CompositingMode compositingMode3;
    public Appearance appearance;
    public Transform meshTransform;
    public Mesh boardMesh;
    public Mesh enemyMesh;
    public Mesh itemMesh;
    public Image[] hudImages;
    public int activeIndex;
    public Car[] actors;
    public Car[] trafficCars;
    public Car[] sortedCars;
    public Car[] allCars;
    public int   effectCount;
    public int   activeTrafficCount;
    public int   damageValue;
    public Mesh bossMesh;
    public boolean visible;
    public Car bossNode;
    public int angle;
    public int baseHeading;
    public int viewDistance;
    public int fogStart;
    public int fogEnd;
    public int fogColor;
    public int checkpointIndex;
    public int cameraPreset;
    public int cooldown;
    public int trackPointCount;
    public int altTrackPointCount;
    public int trackPointSpacing;
    public short[] trackPoints;
    public short[] altTrackPoints;
    /**
     * Receives each spline's ribbon vertices and its segment-to-piece table through
     * buildTrackMesh.
     */
    public Car collisionNode;
    public Car enemyNode;
    public int cursorRow;
    public int languageIndex;
    public String[] strings;
    public Car[] doorNodes;
    public Car  doorNode;
    public Car[] switchNodes;
    public Car overlayScript;
    public Car[] platformNodes;
    public Car  mainScreen;
    public Car[] ladderNodes;
    public Car  ladderNode;
    public Car[] spikeNodes;
    public Car  helpScreen;
    public Car[] coinNodes;
    public Car  aboutScreen;
    public Car[] keyNodes;
    public Car  keyNode;
    public Car[] chestNodes;
    public Car  chestNode;
    public Car[] potNodes;
    public Car  potNode;
    public Car[] signNodes;
    public Car  signNode;
    public Car[] npcNodes;
    public Car  npcNode;
    public Car[] cloudNodes;
    public int cloudCount;
    public int propCount;
    public short[] propMeshIds;
    public int[] propPlacements;
    public int mapWidth;
    public int[] mapRowOffsets;
    public int messageEnd;
    public int messageSprite;
    public int[] gaugeIcons;
    public int animSpeed;
    public int stepAccumulator;
    public int pauseRow;
    public int hitboxHeight;
    public int brakeRate;
    public int gripLevel;
    public int spawnDistance;
    public int spriteHeight;
    public float cameraDistance;
    public int fadeAlpha;
    public int lastStep;
    public boolean gameOver;
    public String tempText;
    public int cmdDelay;
    public int exitY;
    public int catalogStep;
    public int cameraX;
    public int pageCount;
    public int lastInputX;
    public int lastInputY;
    public int bgColor;
    public boolean hasPendingAction;
    public int fillColor;
    public int textColor;
    public int accelX;
    public int elapsed;
    public int dragStart;
    public int carIndex;
    public int nextIndex;
    public int swapTime;
    public boolean onGround;
    public boolean onWall;
    public boolean done;
    public int hitFrames;
    public int pageOffset;
    public int knockbackX;
    public int knockbackY;
    public int ammoReserve;
    public boolean endShown;
    public boolean firing;
    public int wrappedLines;
    public Car ownerNode;
    public Car[] projectileNodes;
    public Car projectileNode;
    public Car[] debrisNodes;
    public Car[] gemNodes;
    public Car gemNode;
    public Car[] turretNodes;
    public Car[] mineNodes;
    public Car mineNode;
    public Car[] bombNodes;
    public Car bombNode;
    public Car[] flagNodes;
    public Car defaultMenu;
    public Car activeMenu;
    public Car commandQueue;
    public String[] cachedNames;
    public int[] cachedIndices;
    public byte dialogMode;
    public byte savedDialogMode;
    public int column;
    public int scrollPos;
    public int charWidth;
    public boolean centered;
    public int fontSize;
    public boolean colorsSet;
    public int lineSpacing;
    public boolean ignoreInput;
    public boolean centerText;
    public boolean showDetails;
    /**
     * Set by loadSplineMeshes when loading throws, and never cleared there, so once it is set
     * every later call returns false.
     */
    public boolean failed;
    public int[] counters;
    public long[] entryScores;
    public String[] entryNames;
    public String inputText;
    public String playerName;
    public String footerText;
    public String hintText;
    public String errorText;
    public String infoLine3;
    public String infoLine4;
    public String debugText;
    public String buttonText;
    public String[] keypadLabels;
    public int menuCursor;
    public int lastKey;
    public int lastKeyTime;
    public int codeLength;
    public int listIndex;
    public int optionCount;
    public String currentText;
    public int difficulty;
    public int drawColor;
    public int grayColor;
    public int panelMargin;
    public int panelWidth;
    public int itemY;
    public int itemHeight;
    public int panelY;
    public int panelX;
    public int pageLines;
    public boolean networkReady;
    public boolean connected;
    public int retryCount;
    public boolean namingEnabled;
    public boolean backlightOn;
    public boolean suspended;
    public boolean collided;
    public int batteryLevel;
    public short frameCount;
    public short colStride;
    public short[] rowIndices;
    public short[] colIndices;
    public short[][][] cellData;
    public short cellWidth;
    public short cellHeight;
    public short[] cellFlags;
    public short[][] cellRows;
    public short[][][][] animKeys;
    public int[] startDeltas;
    public int[] endDeltas;
    public int[] controlDeltas;
    public int[] keyPosition;
    public int[] angleKeys;
    public int[] blockHeights;
    public Transform cutsceneTransform;
    public float[] cutsceneMatrix;
    public boolean waitIconShown;
    public boolean repaintAgain;
    public boolean assetsLoaded;
    public int nameLength;
    public char currentChar;
    public int charIndex;
    public int charCount;
    public String charSet;
    public boolean nameMode;
    public int charOffset;
    public char[] nameChars;
    public char[] codeChars;
    public Car charNode;
    public Random random;
    public short fillValue;

    public Game() {}

    /**
     * Loads every spline of the selected scene into the shared draw arrays and returns true unless
     * failed has been set. Reads run in stream order, so they must not be reordered: header,
     * textures, path tables, object and spline counts, then per spline its keys, path points and
     * pieces. The System.gc calls before the large allocations ask for a collection before each
     * new buffer is made.
     */
    private boolean loadSplineMeshes() {
        try {
            System.gc();
            int offs = 0;

            // Each handled raceState maps to one fixed asset offset, for example state 465 reads
            // from 449; any other state reports through logAssertLine and leaves offs at 0.
            switch (cameraNode.raceState) {
                case 465: offs = 449; break;
                case 467: offs = 451; break;
                case 469: offs = 453; break;
                case 471: offs = 463; break;
                case 490: offs = 474; break;
                case 492: offs = 476; break;
                case 494: offs = 478; break;
                case 496: offs = 488; break;
                case 515: offs = 499; break;
                case 517: offs = 501; break;
                case 519: offs = 503; break;
                case 521: offs = 513; break;
                case 540: offs = 524; break;
                case 542: offs = 526; break;
                case 544: offs = 528; break;
                case 546: offs = 538; break;
                default:  logAssertLine(0, "d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp", 335);
            }

            // The returned handle is passed to every readShort and replicateByte call below;
            // successive calls with it return successive values, so the read order has to match
            // the asset layout exactly.
            int scene = readAssetHeader(offs);

            //---- TEXTURES ----
            short numTex = readShort(scene);
            // Four ints per texture, filled by loadTextures and later handed to every
            // buildTrackTexCoords call.
            int[] texDescs = new int[numTex * 4];
            Texture2D[] textures = loadTextures(scene, numTex, texDescs);

            // One appearance per loaded texture, all sharing frontPolygonMode and textureBlend;
            // each piece later picks one by the texture index in the first short of its table row.
            Appearance[] textureAppearances = new Appearance[textures.length];

            for (int a = 0; a < textureAppearances.length; a++) {
                textureAppearances[a] = new Appearance();
                textureAppearances[a].setTexture(0, textures[a]);
                textureAppearances[a].setPolygonMode(frontPolygonMode);
                textureAppearances[a].setCompositingMode(textureBlend);
            }

            // Path count first, then the total number of A-edge and B-edge entries over all paths,
            // which size the flat edge tables below.
            short numPaths   = readShort(scene);
            short numEdgeA   = readShort(scene);
            short numEdgeB   = readShort(scene);

            // Each edge entry takes two shorts in edgeIdxA or edgeIdxB and three texture shorts in
            // edgeA or edgeB; each path takes three texture shorts plus its own A and B edge
            // counts.
            int[] edgeIdxA  = new int[numEdgeA * 2];
            int[] edgeIdxB  = new int[numEdgeB * 2];
            int[] pathTextures = new int[numPaths * 3];
            int[] edgeA     = new int[numEdgeA * 3];
            int[] edgeB     = new int[numEdgeB * 3];
            int[] edgeCounts  = new int[numPaths];
            int[] edgeCountsB = new int[numPaths];

            // k and j run across all paths, so each path's edges are appended after the previous
            // path's; with two paths of 3 and 2 A edges, the second path's first A edge lands at k
            // = 3.
            int k = 0, j = 0;

            for (int i = 0; i < numPaths; i++) {
                pathTextures[i * 3 + 0] = readShort(scene);
                pathTextures[i * 3 + 1] = readShort(scene);
                pathTextures[i * 3 + 2] = readShort(scene);

                // A path's two edge counts come before its edge entries, because they bound the
                // two inner loops that read those entries.
                edgeCounts[i] = readShort(scene);
                edgeCountsB[i] = readShort(scene);

                for (int u = 0; u < edgeCounts[i]; u++) {
                    edgeIdxA[k * 2 + 0] = readShort(scene);
                    edgeIdxA[k * 2 + 1] = readShort(scene);

                    edgeA[k * 3 + 0] = readShort(scene);
                    edgeA[k * 3 + 1] = readShort(scene);
                    edgeA[k * 3 + 2] = readShort(scene);
                    k++;
                }

                for (int u = 0; u < edgeCountsB[i]; u++) {
                    edgeIdxB[j * 2 + 0] = readShort(scene);
                    edgeIdxB[j * 2 + 1] = readShort(scene);

                    edgeB[j * 3 + 0] = readShort(scene);
                    edgeB[j * 3 + 1] = readShort(scene);
                    edgeB[j * 3 + 2] = readShort(scene);
                    j++;
                }
            }

            //---- MESH OBJECTS ----
            short numObjects   = readShort(scene);
            // One strip loop per spline; numObjects, read just before, sizes the output arrays.
            short numSplines   = readShort(scene);

            System.out.println("******************* Total objects: " + numObjects);


            // Every piece built below takes the next slot, so numObjects has to cover all pieces
            // of all splines; an overrun throws and is handled by the catch blocks.
            meshes = new Mesh[numObjects];
            appearances = new Appearance[numObjects];
            vertexBuffers = new VertexBuffer[numObjects];
            stripArrays = new TriangleStripArray[numObjects];

            // edgeStartA and edgeStartB hold the first edge-table row of the current spline;
            // outIdx is the next free output slot and keeps counting across splines.
            int edgeStartA = 0;
            int outIdx = 0;
            int edgeStartB = 0;

        // Per spline: read its key table and path points, build the ribbon and both edge vertex
        // sets, then cut the path into overlapping windows and emit a centre, A-side and B-side
        // piece set for each window.
        for (int i = 0; i < numSplines; i++) {

            // splineIndex selects this spline's path entry, whose edge counts and texture row are
            // used throughout.
            short splineIndex   = readShort(scene);
            short splineLength  = readShort(scene);
            short numKeys       = readShort(scene);

            // keyA holds the path point where each key section starts and is compared with seg;
            // keyB holds that section's row offset into the texture tables and feeds every k1
            // below.
            int[] keyA = new int[numKeys];
            int[] keyB = new int[numKeys];

            for (int t = 0; t < numKeys; t++) {
                keyA[t] = readShort(scene);
                keyB[t] = readShort(scene);
            }

            short pathLength = readShort(scene);
            // Five ints per path point, in the order x, y, z, c, d.
            int[] path = new int[pathLength * 5];

            // The window logic below is built for five points per strip; any other value logs and
            // returns false at once, without setting failed.
            short pointsPerStrip = readShort(scene);
            if (pointsPerStrip != 5) {
                logAssertLine(0, "d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp", 475);
                return false;
            }

            // Filled at i*(pathLength-1)+seg+l with the slot of the centre piece covering that
            // segment, then given to collisionNode.buildTrackMesh.
            int[] triangles = new int[numSplines * pathLength];

            for (int u = 0; u < pathLength; u++) {
                // x, y and z come from replicateByte, while c and d come from readShort, so the
                // point record is mixed and the calls must stay in this order.
                int x = replicateByte(scene);
                int y = replicateByte(scene);
                int z = replicateByte(scene);
                short c = readShort(scene);
                short d = readShort(scene);

                path[u * 5 + 0] = x;
                path[u * 5 + 1] = y;
                path[u * 5 + 2] = z;
                path[u * 5 + 3] = c;
                path[u * 5 + 4] = d;
            }

            // ribbonVertices holds two points per path point, at indices v*2+0 and v*2+1, three shorts each.
            // These are the two sides of the centre ribbon.
            short[] ribbonVertices = buildSplineVertices(path, pathLength);

            // The ribbon is done, so a collection is requested before the edge buffers are
            // allocated.
            System.gc();

            // Layout is (v * edgeCount + e) * 3. Edge e of path point v lies outward from side 0
            // of ribbonVertices; the wall vertices built below lie outward from side 1.
            short[] vertices =
                    new short[pathLength * edgeCounts[splineIndex] * 3];

            // Fills vertices with edgeCounts[splineIndex] points per path point for the A side,
            // reading this spline's rows of edgeIdxA from edgeStartA; apart from the tables and
            // output array, the true flag is the only argument that differs from the B-side call.
            buildRibbonVertices(
                    path,
                    pathLength,
                    ribbonVertices,
                    edgeIdxA,
                    edgeStartA,
                    edgeCounts[splineIndex],
                    true,
                    vertices,
                    numKeys,
                    keyA,
                    keyB
            );
            // decIdx only fills the template index list below.
            int decIdx = 0;
            // Two vertices per path point, one for each side, so a full window of 5 points is a
            // 10-vertex strip.
            int pathPoints = pointsPerStrip * 2;

                System.gc();

                // The B-side counterpart of vertices, with edgeCountsB[splineIndex] points per
                // path point and the same layout.
                short[] wallVertices =
                        new short[pathLength * edgeCountsB[splineIndex] * 3];

                // Same builder with the B edge tables and the false flag; its output lies outward
                // from side 1 of the ribbon.
                buildRibbonVertices(
                        path,
                        pathLength,
                        ribbonVertices,
                        edgeIdxB,
                        edgeStartB,
                        edgeCountsB[splineIndex],
                        false,
                        wallVertices,
                        numKeys,
                        keyA,
                        keyB
                );

                System.gc();

                // Position template; every strip gets its own duplicate
                Object3D array = new VertexArray(pathPoints,      3, 2);
                // Two short components per vertex; passed to buildTrackTexCoords as the output for
                // texture coordinates.
                VertexArray tex   = new VertexArray(pathPoints,      2, 2);
                // Indices 0..n-1 in a single strip, so vertices are drawn in the order written;
                // alternating two rows this way gives n-2 triangles, 8 for a full window.
                int[] indices     = new int[pathPoints];
                for(; decIdx < pathPoints; decIdx++) {
                    indices[decIdx] = decIdx;
                }

                int[] stripLengths = new int[] { pathPoints };

                // One index strip is shared by every piece of the same length, so the same tsa
                // object is stored in many slots.
                TriangleStripArray tsa =
                        new TriangleStripArray(indices, stripLengths);

                // Two-short scratch for the centre piece; the edge pieces use wallTextureA and
                // wallTextureB instead.
                short[] uv = new short[2];

                VertexBuffer vb;
                VertexArray positions;

                int p;

                int seg = 0;

                // Two shorts per edge; each edge uses its own pair, found by the offset e*2 or u*2
                // passed with it.
                short[] wallTextureA = new short[edgeCounts [splineIndex] * 2];
                short[] wallTextureB  = new short[edgeCountsB[splineIndex] * 2];

                // With keyA = {0, 12}, the first window at seg 0 moves this to 0, and the window
                // at seg 12 moves it to 1.
                int texStart = -1; // key section that the current segment falls in

                // Windows of pointsPerStrip points overlap by one point. With pathLength 11 they
                // start at 0, 4 and 8, and the last one is shortened to 3 points.
                while (seg < pathLength - 1) {

                    // The index moves on at most one section per window, once seg reaches the
                    // start of the next section.
                    if (texStart + 1 < keyA.length)
                        if (seg >= keyA[texStart + 1]) {
                            texStart++;
                        }

                    // Only the first two points of the window are compared; when they coincide the
                    // whole window is skipped and produces no pieces.
                    if (    path[ seg      * 5 + 0]
                            ==
                            path[(seg + 1) * 5 + 0]
                            &&
                            path[ seg      * 5 + 1]
                                    ==
                                    path[(seg + 1) * 5 + 1]
                            &&
                            path[ seg      * 5 + 2]
                                    ==
                                    path[(seg + 1) * 5 + 2]
                            )
                    {
                        // Skip segments whose two points coincide.
                        seg += pointsPerStrip - 1;
                        continue;
                    }

                    // The last strip of the spline may be shorter.
                    if (seg + pointsPerStrip > pathLength) {
                        // For pathLength 11 and seg 8 this gives (11-8)*2 = 6 vertices; the
                        // shorter template, indices and strip replace the full ones for the rest
                        // of this spline.
                        pathPoints =
                                (pathLength - seg) * 2;

                        array = new VertexArray(pathPoints, 3, 2);
                        tex   = new VertexArray(pathPoints, 2, 2);

                        indices     = new int[pathPoints];
                        for(int t = 0; t < pathPoints; t++) {
                            indices[t] = t;
                        }
                        stripLengths = new int[] { pathPoints };

                        tsa =
                                new TriangleStripArray(indices, stripLengths);
                    }

                    // Sized to the current window; every piece of the window overwrites it in turn
                    // before its positions are copied out.
                    short[] vertexBuffer =
                            new short[pathPoints * 3];

                    // p starts at -1 because every write pre-increments it, so the first value
                    // goes to index 0.
                    p = -1;
                    for (int v = seg; v < seg + pointsPerStrip && v < pathLength; v++) {
                        // Every piece reorders the axes to x, z, -y while copying; in the centre
                        // piece side 1 of each point is written before side 0.
                        vertexBuffer[++p] = ribbonVertices[((v * 2 + 1)) * 3 + 0];
                        vertexBuffer[++p] = ribbonVertices[((v * 2 + 1)) * 3 + 2];
                        vertexBuffer[++p] = (short) -ribbonVertices[((v * 2 + 1)) * 3 + 1];

                        vertexBuffer[++p] = ribbonVertices[((v * 2 + 0)) * 3 + 0];
                        vertexBuffer[++p] = ribbonVertices[((v * 2 + 0)) * 3 + 2];
                        vertexBuffer[++p] = (short) -ribbonVertices[((v * 2 + 0)) * 3 + 1];
                    }

                    // duplicate gives each piece its own VertexArray object, so set fills this
                    // piece's positions and leaves the template as it is.
                    positions = (VertexArray) array.duplicate();
                    positions.set(0, pathPoints, vertexBuffer);

                    vb = new VertexBuffer();
                    // Scale 0.03125 is 1/32, so a stored short of 32 becomes one unit; the null
                    // bias adds no offset.
                    vb.setPositions(positions, 0.03125f, null);

                    // Row into pathTextures for this key section: the spline's entry plus the
                    // section's keyB offset.
                    int k1 =        splineIndex          + keyB[texStart];

                    // The centre piece passes uv and offset 0; like the A-side calls it ends with
                    // true, while the B-side calls end with false.
                    buildTrackTexCoords(
                            false,
                            pathPoints,
                            vertexBuffer,
                            vb,
                            texDescs,
                            pathTextures [k1 * 3 + 0],	// texture index
                            pathTextures [k1 * 3 + 1],
                            pathTextures [k1 * 3 + 2],
                            tex,
                            uv,
                            0,
                            true
                    );

                    // The piece's look comes from the first short of its texture row, used as the
                    // index into textureAppearances.
                    appearances[outIdx] = textureAppearances[pathTextures[k1 * 3]];

                    vertexBuffers [outIdx] = vb;
                    stripArrays  [outIdx]  = tsa;

                    // Points the strip's segments (seg..seg+3, or fewer on a shortened last strip)
                    // at this centre strip; the collision mesh uses them.
                    for (int l = 0; l < pathPoints / 2 - 1; l++) {
                        // A full window covers pathPoints/2-1 = 4 segments, so with seg 4 entries
                        // 4 to 7 of this spline's row point at this slot.
                        triangles[i * (pathLength - 1) + seg + l] = outIdx;
                    }

                    outIdx++;

                    // First A-side piece: side 0 of the ribbon paired with edge 0 at each point,
                    // the inner point first.
                    p = -1;
                    for (int v = seg; v < seg + pointsPerStrip && v < pathLength; v++) {
                        int center = ((v * 2 + 0)) * 3;
                        int edge = (((v * edgeCounts[splineIndex] + 0)) * 3);

                        vertexBuffer[++p] = (short)((ribbonVertices[center + 0]));			// X
                        vertexBuffer[++p] = (short)((ribbonVertices[center + 2]));			// Z
                        vertexBuffer[++p] = (short)(-(ribbonVertices[center + 1]));			// Y

                        vertexBuffer[++p] = (short)((vertices[edge + 0]));		// X
                        vertexBuffer[++p] = (short)((vertices[edge + 2]));		// Z
                        vertexBuffer[++p] = (short)(-(vertices[edge + 1]));		// Y
                    }

                    positions = (VertexArray) array.duplicate();
                    positions.set(0, pathPoints, vertexBuffer);

                    vb = new VertexBuffer();
                    vb.setPositions(positions, 0.03125f, null);

                    // Row in edgeA: the spline's first row plus section times edge count; with
                    // edgeStartA 6, keyB 2 and 3 edges this is 12, and edge 1 would use 13.
                    k1 =        edgeStartA          +
                                   keyB[texStart] * edgeCounts[splineIndex];

                    buildTrackTexCoords(
                            false,
                            pathPoints,			// Vertex count
                            vertexBuffer,		// Incoming vertices
                            vb,					// Store output here
                            texDescs,			// Texture Descriptors
                            edgeA       [k1 * 3 + 0],	// texture index
                            edgeA       [k1 * 3 + 1],
                            edgeA       [k1 * 3 + 2],
                            tex,							// Store Output Tex Coords here
                            wallTextureA,
                            0,
                            true
                    );

                    appearances[outIdx]		= textureAppearances[edgeA[k1 * 3]];
                    vertexBuffers    [outIdx]		= vb;
                    stripArrays		 [outIdx++]		= tsa;

                    // One more piece between edges e-1 and e for each further A edge; with 3 A
                    // edges this adds 2, so the A side gives edgeCounts pieces per window.
                    for (int e = 1; e < edgeCounts[splineIndex]; e++) {
                            p = -1;
                            for (int v = seg; v < seg + pointsPerStrip && v < pathLength; v++) {
                                int prev = (((v * edgeCounts[splineIndex] + e - 1)) * 3);
                                int cur = (((v * edgeCounts[splineIndex] + e)) * 3);

                                vertexBuffer[++p] = (short)((vertices[prev + 0]));	// X
                                vertexBuffer[++p] = (short)((vertices[prev + 2]));	// Z
                                vertexBuffer[++p] = (short)(-(vertices[prev + 1]));	// Y

                                vertexBuffer[++p] = (short)((vertices[cur + 0]));	// X
                                vertexBuffer[++p] = (short)((vertices[cur + 2]));	// Z
                                vertexBuffer[++p] = (short)(-(vertices[cur + 1]));	// Y
                            }
                                positions = (VertexArray) array.duplicate();
                                positions.set(0,
                                        pathPoints, vertexBuffer);

                                vb = new VertexBuffer();
                                vb.setPositions(positions, 0.03125f, null);

                                // Same row rule as the first A piece, shifted by the edge number
                                // e.
                                k1 =        edgeStartA + e          +
                                               keyB[texStart] * edgeCounts[splineIndex];

                                buildTrackTexCoords(
                                        false,
                                        pathPoints,			// Vertex count
                                        vertexBuffer,		// Incoming vertices
                                        vb,					// Store output here
                                        texDescs,			// Texture Descriptors
                                        edgeA       [k1 * 3 + 0],	// texture index
                                        edgeA       [k1 * 3 + 1],
                                        edgeA       [k1 * 3 + 2],
                                        tex,							// Store Output Tex Coords here
                                        wallTextureA,
                                        e * 2,
                                        true
                                );

                                appearances[outIdx]		= textureAppearances[edgeA[k1 * 3]];
                                vertexBuffers    [outIdx]		= vb;
                                stripArrays		 [outIdx++]		= tsa;
                    }



                    // First B-side piece: wall edge 0 paired with side 1 of the ribbon, the outer
                    // point first, the reverse of the A side; the separate ++p steps store the
                    // same sequence as the pre-increment form.
                    p = -1;
                    for (int v = seg; v < seg + pointsPerStrip && v < pathLength; v++) {
                        ++p;
                        int edge =
                                (((v * edgeCountsB[splineIndex] + 0)) * 3);

                        vertexBuffer[p] = (short)((wallVertices[edge + 0]));	// X
                        ++p;
                        vertexBuffer[p] = (short)((wallVertices[edge + 2]));	// Z
                        ++p;
                        vertexBuffer[p] = (short)(-(wallVertices[edge + 1]));// Y
                        ++p;

                        int center = ((v * 2 + 1)) * 3;

                        vertexBuffer[p] = (short)((ribbonVertices[center + 0]));			// X
                        ++p;
                        vertexBuffer[p] = (short)((ribbonVertices[center + 2]));			// Z
                        ++p;
                        vertexBuffer[p] = (short)(-(ribbonVertices[center + 1]));			// Y
                    }

                    positions = (VertexArray) array.duplicate();
                    positions.set(0, pathPoints, vertexBuffer);

                    vb = new VertexBuffer();
                    vb.setPositions(positions, 0.03125f, null);

                    // Row in edgeB, built like the A-side row but with the B edge counts and
                    // edgeStartB.
                    k1 =        edgeStartB			  +
                                edgeCountsB[splineIndex] * keyB[texStart];

                    // Unlike the A side, the B-side calls pass false as their last argument.
                    buildTrackTexCoords(
                            false,
                            pathPoints,			// Vertex count
                            vertexBuffer,		// Incoming vertices
                            vb,					// Store output here
                            texDescs,			// Texture Descriptors
                            edgeB        [k1 * 3 + 0],	// texture index
                            edgeB        [k1 * 3 + 1],
                            edgeB        [k1 * 3 + 2],
                            tex,									// Store Output Tex Coords here
                            wallTextureB,
                            0,
                            false
                    );

                    appearances[outIdx] = textureAppearances[edgeB[k1 * 3]];

                    vertexBuffers     [outIdx] = vb;

                    stripArrays[outIdx++]    = tsa;

                    // Further B pieces between edges u-1 and u, again writing the outer edge
                    // first; each window thus uses 1 + edgeCounts + edgeCountsB slots, 6 for 3 A
                    // edges and 2 B edges.
                    for (int u = 1; u < edgeCountsB[splineIndex]; u++) {
                        p = -1;
                        for (int l = seg; l < seg + pointsPerStrip && l < pathLength; l++) {
                            int cur = ((l * edgeCountsB[splineIndex] + 			u)) * 3;
                            int prev = ((l * edgeCountsB[splineIndex] + (u - 1))) * 3;

                            vertexBuffer[++p] = (short)((wallVertices[cur + 0]));				// X
                            vertexBuffer[++p] = (short)((wallVertices[cur + 2]));				// Z
                            vertexBuffer[++p] = (short)(-(wallVertices[cur + 1]));			// Y

                            vertexBuffer[++p] = (short)((wallVertices[prev + 0]));
                            vertexBuffer[++p] = (short)((wallVertices[prev + 2]));
                            vertexBuffer[++p] = (short)(-(wallVertices[prev + 1]));
                    }
                        positions = (VertexArray) array.duplicate();
                        positions.set(0, pathPoints, vertexBuffer);

                        vb = new VertexBuffer();
                    vb.setPositions(positions, 0.03125f, null);

                        // Same row rule as the first B piece, shifted by the edge number u.
                        k1 = 		edgeStartB					   +
                                edgeCountsB[splineIndex] * keyB[texStart] +
                                u;

                        buildTrackTexCoords(
                                false,
                                pathPoints,			// Vertex count
                                vertexBuffer,		// Incoming vertices
                                vb,					// Store output here
                                texDescs,			// Texture Descriptors
                                edgeB		[k1 * 3 + 0],		// texture index
                                edgeB		[k1 * 3 + 1],
                                edgeB		[k1 * 3 + 2],
                                tex,							// Store Output Tex Coords here
                                wallTextureB,
                                u * 2,
                                false
                        );

                        appearances
                                          [outIdx]		= textureAppearances[edgeB[k1 * 3]];
                        vertexBuffers     [outIdx]		= vb;
                        stripArrays[outIdx++]		= tsa;
                    }



                    // Consecutive strips share their boundary point.
                    seg += (pointsPerStrip - 1);
                }

            // Moves to the next spline's rows: splineLength rows of edgeCounts entries each,
            // matching the rows that keyB selects for this spline.
            edgeStartA += edgeCounts [splineIndex] * splineLength;
            edgeStartB += edgeCountsB[splineIndex] * splineLength;

            // Passes the centre ribbon and the segment-to-piece table, so each collision segment
            // can refer back to its draw slot.
            collisionNode.buildTrackMesh(ribbonVertices, pathLength, triangles, true);
        }

            // Reached only when every spline was built without throwing, and it requests the same
            // offset that selected the asset.
            requestState(offs);
        } catch (Exception e) {
            // Exceptions are printed and logged, then failed is set; the method still runs the
            // final collection and returns.
            e.printStackTrace();
            logAssertFailure(0, "d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp", 938, e.toString());
            failed = true;
        } catch (Error e) {
            // Errors, for example an OutOfMemoryError from the large buffers, are logged and set
            // failed as well, but print no stack trace.
            logAssertFailure(0, "d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp", 938, e.toString());
            failed = true;
        }

        // Runs on every path out of the try, including after a caught failure, so the discarded
        // temporary arrays can be collected.
        System.gc();
        // A caught exception or error sets failed, so false means a spline was not built.
        return !failed;
    }

}
