package unnamed;

import com.ixtatec.ff43d.FF43D;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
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
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStoreNotFoundException;
import java.io.InputStreamReader;
import javax.microedition.midlet.MIDlet;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Object3D;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.m3g.Transformable;

/**
 * The game's full-screen canvas. It runs the splash, language and intro scenes, builds the menu
 * tree, unpacks /data.bin and owns the image and data caches indexed through packedData. It owns
 * the race state, steps the car simulation and draws the 3D view and loading HUD; loadSplines
 * fills the parallel mesh arrays from the level data stream, and the nested SceneRenderer draws
 * each car and sets up the item panel screen. The game thread loop does the frame timing, drawing
 * and key handling. Request threads are started on the midlet, and their replies come back
 * through the public callback methods, which report through dataReady and errorShown. Angles are
 * 24-bit (16777216 is a full turn), and 0.00390625 (1/256) scales world units to scene units.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
    // レンダリング状態 / バッファ
    // Each asset entry packs two 16-bit halves: the high half holds the slot or id, the low half a reference count or offset.
    public int[] packedData;
    public Image[] frameImages = new Image[29];
    public byte[][] dataBlocks = new byte[11][];
    public Image[] iconImages = new Image[29];
    public long lastFrameTime;
    public boolean started;

    // ── Screen state ──────────────────────────────────────────────────────────
    public int screenWidth;
    public int screenHeight;
    public boolean running;
    public boolean initialized;
    public int gameState;
    public int nextState;
    public int previousState;
    public int stateTimer;
    public boolean stateChanged;
    public int frameCounter;
    public boolean keysLocked;
    public boolean repaintNeeded;
    public String statusText;
    public boolean loading;
    public int loadStep;
    public Thread gameThread;
    public static boolean debugMode;
    public int keyCode;
    public int keyRepeat;

    // 入力されたキー列
    /**
     * Holds at most 5 key codes.
     */
    public int[] keyBuffer = new int[5];
    public int softKeyLeft;
    public int softKeyRight;
    public boolean upHeld;
    public boolean downHeld;
    public boolean leftHeld;
    public boolean rightHeld;
    public Actor painter;
    public boolean firePressed;
    public long startTimeMs;
    public long pauseTimeMs;
    public long elapsedMs;

    // メッシュリソース
    public Mesh[] meshes;
    public Transform[] transforms;

    // ── 3D objects ────────────────────────────────────────────────────────────
    public Mesh[] shadowMeshes;
    public PolygonMode polygonMode;
    public PolygonMode cullNoneMode;
    public CompositingMode alphaMode;
    public CompositingMode additiveMode;
    public CompositingMode replaceMode;
    public CompositingMode noDepthMode;
    public CompositingMode noDepthAlphaMode;
    public CompositingMode modulateMode;
    public CompositingMode overlayMode;
    public Background background;
    public Graphics3D graphics3D;
    public float aspectRatio = 1.0F;
    public float scale = 1.0F;
    public Camera camera;
    public Transform cameraTransform;
    public Transform modelTransform;
    public Transform viewTransform;
    public float[] matrixScratch;
    public float[] matrixBuffer;
    public Image backBuffer;
    public Graphics backBufferGraphics;
    public short[] shortData;
    public int[] cosineTable;
    public int mode;

    // ── Input state ───────────────────────────────────────────────────────────
    public byte menuMode;
    public short trackId;
    public int gameTime;
    public long lastTickTime;
    public int menuCursor;
    public int selectedIndex;
    public int menuScroll;
    public int menuCount;
    public boolean menuOpen;

    // カメラ・ゲームデータ状態
    public int cameraX;
    public int cameraY;
    public int cameraZ;
    public int cameraAngle;
    public int[] lapTimes;
    public int[] bestLapTimes;
    public boolean soundOn;
    public boolean vibrationOn;
    public boolean musicOn;
    public boolean raceStarted;
    public boolean raceFinished;
    public int playerSpeed;
    public int playerPosition;
    public int playerLap;
    public int playerRank;
    public int playerScore;
    public int playerHealth;
    // デモモード (UNITYDEMOMODE=Y) のとき true
    public boolean boosting;
    public int boostTimer;
    public int boostLevel;
    public int nitroCount;
    public int crashTimer;
    public int steerAngle;
    public boolean crashed;
    public int roadOffset;
    public int roadCurve;
    public int roadHeight;
    public Transform carTransform;
    public Mesh carMesh;
    public boolean carVisible;
    public boolean shadowVisible;
    public Actor carSprite;
    public int trackLength;
    public int segmentCount;
    public int segmentIndex;
    public int segmentOffset;
    public int opponentCount;
    public int opponentIndex;
    public int checkpointIndex;
    public int checkpointTimer;
    public int timeLimit;
    public int timeLeft;
    public int bonusTime;
    public int countdown;
    public int countdownTimer;
    public int finishTimer;
    public int resultTimer;
    public int resultState;
    public short[] trackPoints;
    public short[] trackSegments;
    public int trackPointCount;
    public int trackSegmentCount;
    public Actor trackData;
    public Actor effectSprite;
    public int effectX;
    public int effectY;
    public int effectFrame;
    public int effectTimer;
    public float effectScale;
    public int fadeLevel;
    public int fadeStep;
    public Actor soundManager;
    public SceneRenderer sceneRenderer;
    /**
     * Created when the object is built, so an out-of-memory failure here happens at construction.
     */
    public Image textureImage = Image.createImage(128, 128);
    public Graphics textureGraphics = null;
    public CompositingMode shadowMode = new CompositingMode();
    public Appearance shadowAppearance = new Appearance();
    public Transform tempTransform = new Transform();
    public Mesh currentMesh = null;
    public Mesh lightMeshA = null;
    public Mesh lightMeshB = null;
    public Image[] textures = new Image[5];
    public int partCount;
    public Car[] raceCars;
    public Car[] aiCars;
    public Car[] allCarsA;
    public Car[] actors;
    public int spawnTimer;
    public int activeOpponents;
    public int lapCount;
    public int carCount;
    public long startTime;
    public short[] indices;
    public int[] frameIndices;
    public int frameCount;
    public int[] digitImages;
    public int digitWidth;
    public int digitHeight;
    public int[] checkpointTimes;
    public int checkpointCount;
    public String titleText;

    // 入力コード
    public int cursorX;
    public int cursorY;
    public int labelCount;
    public int labelYOffset;
    public int labelBaseY;
    public int lineHeight;
    public int menuSpacing;
    public float scrollSpeed;
    public int scrollPosition;
    public int scrollTarget;
    public boolean scrolling;
    public String inputText = "";
    public int popupX;
    public int popupY;
    public int pageIndex;
    public int pageCount;
    public int languageIndex = 0;
    /**
     * Sized to match the 277 entries setLanguage loads. Changing one without the other makes every
     * language load count as a failed assert.
     */
    public String[] strings = new String[277];
    public Actor[] languageItems;
    public Actor languageMenu;
    public Actor[] careerItems;
    public Actor careerMenu;
    public Actor[] carItems;
    public Actor tabMenu;
    public Actor[] colorItems;
    public Actor colorMenu;
    public Actor[] decalItems;
    public Actor decalMenu;
    public Actor[] stripeItems;
    public Actor stripeMenu;
    public Actor[] spoilerItems;
    public Actor spoilerMenu;
    public Actor[] pauseItems;
    public Actor customizeMenu;
    public Actor[] garageItems;
    public Actor garageMenu;
    public Actor[] optionItems;
    public Actor optionMenu;
    public Actor[] helpItems;
    public Actor helpMenu;
    public Actor[] actionItems;
    public Actor actionMenu;
    public Actor[] ratingItems;
    public Actor ratingMenu;
    public Actor[] extraItems;
    public Actor extraMenu;
    public Actor[] warnItems;
    public Actor warnMenu;
    public Actor[] hiddenItems;
    public Actor[] highScoreItems;
    public Actor infoMenu;
    public Actor[] dialogItems;
    public Actor dialogMenu;
    public Actor[] barItems;

    // ── Menu state ────────────────────────────────────────────────────────────
    public Actor barMenu;
    public Actor currentMenu;
    public Actor meshSink;

    // ── Label / string table ──────────────────────────────────────────────────
    public String[] labels;
    /** Low byte: number of wrapped lines; 0x100: centred; 0x400: highlighted. */
    public int[] labelFlags;
    public byte inGameLang;
    public byte inGameLangPrev;
    public int menuTop;
    public int menuLine;
    public int menuItem;
    public boolean confirmed;
    public int actionTarget;
    public boolean inRequest;
    public int listSize;
    public int itemCount;
    public int pageSize;
    public int firstVisible;
    public int visibleCount;
    public boolean online;
    /**
     * These are volatile because they are shared with threads started on the midlet.
     */
    public volatile int requestState;
    public int screenState;
    public int pendingMode;
    public String labelPrimary;
    public String labelSecondary;
    public int selectLength;
    public int answeringPhase;
    public int difficulty;
    public boolean saveFailed;
    public boolean introPlayed;
    public boolean levelComplete;
    public int shownCar;
    public int maxDepth;
    public int gameOverFlag;
    public int countdownMax;
    public long elapsed;
    public String errorText;
    public boolean errorShown;
    public boolean confirmDialog;
    public int menuHighlightColor;
    public int scrollBase;
    public int menuTextColor;
    public String labelTertiary;
    public int middleLimit;
    public boolean mayBeRegistered;
    public int sceneState;
    public int sceneTimer;
    public int menuDepth;
    public int scriptIndex;
    public int activeEnemyIndex;
    public int enemyCount;
    public int menuChoice;
    public Transform worldTransform = new Transform();
    public boolean bannerShown;
    public volatile int sceneIndex;
    public volatile boolean dataReady;
    public volatile int loadProgress;
    public boolean introFinished;
    public boolean levelCleared;
    public int roadHead;
    public boolean assetsLoaded;
    public boolean complete;
    public boolean cleared;
    public boolean finalAnimActive;
    public int startDelay;
    public int levelNo;
    public boolean gameWon;
    public boolean cheatsEnabled;
    public boolean collected;
    public boolean scoreSaved;
    /**
     * highScores, highScoreTimes and highScoreNames are parallel arrays of 10 entries. Entries at
     * the same index belong together.
     */
    public int[] highScores = new int[10];
    public long[] highScoreTimes = new long[10];
    public String[] highScoreNames = new String[10];
    public String displayText = new String();
    public String cheatText;
    public String achieveText;
    public static int variant;
    public static String variantNameIpc = "IPC";
    public static String variantNameSpr = "SPR";
    public static String variantNameCng = "CNG";
    public String playerName = new String();
    public String defaultText = new String();
    public String message;
    public String registrationCode;
    public String popupText;
    public String emptyText;
    public String[] keyLetters;
    public int textLength;
    public int altTextLength;
    public int charIndex;
    public int charCode;
    public int lastKeyCode;
    public char currentChar;
    public int lastKeyTime;
    public int sceneFlags;
    public String typedName;
    public boolean nameMode;
    public volatile int requestCode;
    public char[] charCache;
    public char[] codeBuffer;
    public Actor sounds;
    public Random random;
    public int[] deltaStart;
    public int[] deltaEnd;
    public int[] deltaMid;
    public int[] positionValues;
    public int[] rotationValues;
    public int[] scaleValues;
    public int[] sineTable;
    public final int[][] routeSteps;
    public final int[][] animationFrames;
    /** Indexed by [car][stat]. */
    public final int[][] costTable;
    public int[] keyStates;
    public int[][] spawnTable;
    public int[] colorTable;
    private boolean assetsReady;
    private boolean sceneUpdated;
    public short keyframeCount;
    public short keyframeStride;
    public short boneCount;
    public short[] keyframeIndices;
    public short[] vertexIndices;
    public short[][][] keyframeData;
    public short morphCount;
    public short morphStride;
    public short[] morphIndices;
    public short[][] keyframeValues;
    public short[][][][] morphTargets;
    public int[] boneX;
    public int[] boneY;
    public int[] boneZ;
    public int[] boneYaw;
    public int[] bonePitch;
    public int[] boneRoll;
    public Transform boneTransform;
    public float[] boneMatrix;
    public int[] laneOffsets;
    public int[][] laneTable;
    public static boolean useStoredMessage = false;

    // MIDlet 本体
    private static FF43D midlet;
    // 3D 描画先の Graphics
    public static Graphics screenGraphics;
    public boolean repaintPending;
    public boolean keysFrozen;
    public boolean repaintDone;
    public boolean caught;
    public static String memoryFullMessage;
    public static boolean dialogsEnabled = false;
    public static boolean dialogShown = false;
    public volatile boolean ready;
    public boolean soundEnabled;
    public int volume;
    public boolean hasCatalogUrl;
    public String catalogUrl;
    public boolean connected;
    public int colorPhase;
    public int count;
    public int lineCount;
    public int scrollOffset;
    public int visibleLines;
    public int barStyle;
    public Actor gameData;
    public float fadeAlpha;
    public Actor carMenu;
    public Actor[] customizeItems;
    public Actor highScoreMenu;
    public boolean pendingReset;
    public boolean registered;
    public boolean communityEnabled;
    public boolean offline;
    public boolean hasSavedName;
    public int savedIndex;
    public String[] names = new String[10];
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public int count2;
    public boolean active;
    public boolean sceneReady;
    public boolean enabled;
    public boolean firstRun;
    public boolean muted;

    // フレームタイミング
    public long frameStartTime;
    public long lastTime;
    public long deadline;
    public Graphics graphics;
    public int cameraTimer;
    public int boostTime;
    public int pauseTime;
    public int faceCount;
    public Image backBuffer2 = Image.createImage(128, 128);
    public Appearance appearance = new Appearance();
    public int defaultHighlightColor;
    // メッシュの読み込みに失敗したとき true
    private boolean failed;
    private boolean closing;
	public boolean exitRequested;
	public Mesh[] propMeshes;
	public PolygonMode secondPolygonMode;
	public CompositingMode compositingMode;
	public CompositingMode secondCompositingMode;
	public CompositingMode thirdCompositingMode;
	public CompositingMode fourthCompositingMode;
    /**
     * Byte cursor into dataBlocks. readShort and readChar advance it.
     */
	public int readCursor;
	public LevelData levelData;
	public boolean isSwapped;
	public boolean hasMessage;
	public SceneRenderer itemPanel;
	public byte flags;
	public int heldTime;
	public boolean holdArmed;
	public int currentTime;
	public int inputHoldUntil;
	public int selectedIndex2;
	public int careerTier;
	public int subState;
	public final int[] cameraDistances;
	public long						timestamp;
	public boolean					visible;
	public boolean					skipSelect;
	public boolean					loaded;
	public int						frameIndex;
	public int						cursor;
	public int						ticks;
	public PolygonMode				overlayPolygonMode;
	public CompositingMode			compositing;
	public CompositingMode			alphaCompositing;
	public CompositingMode			additiveCompositing;
	public CompositingMode			overlayCompositing;
	public Transform				transform;
	public float[]					matrix;
	public float[]					vector;
	public Graphics					backGraphics;
	public byte						keyFlags;
	public short					repeatTimer;
	public int						layoutOffset;
	public int						stepCount;
	public int						moveCount;
	public int						turnCount;
	public Actor				progressMenu;
	public Actor				firstSlotMenu;
	public Actor				fourthSlotMenu;
	public Actor				thirdSlotMenu;
	public Actor				secondSlotMenu;
	public Actor				optionsMenu;
	public byte						screenMode;
	public byte						prevScreenMode;
	public int						popupTicks;
	public int						scrollLine;
	public int						scrollPixel;
	public boolean					introActive;
	public int						barMax;
	public int						barHeight;
	public int						textMargin;
	public int						stateCode;
	public int						textColor;
	public int						shadowColor;
	public int						pressedKey;
	public int						pendingCar;
	public boolean					carSwapPending;
	public boolean					carSwapReady;
	public boolean					waitIconShown;
	public int						yawAngle;
	public int						yawOffset;
	public int						charHeight;
	public int						pitchAngle;
	public boolean					alertShown;
	public boolean					pendingAlert;
	public int						popupLineCount;
	public int						popupFirstLine;
	public int						popupPageLines;
	public int						rankIndex;
	public int						foregroundColor;
	public int						dimColor;
	public int						popupMargin;
	public int						popupBoxWidth;
	public int						popupBoxHeight;
	public int						popupRowHeight;
	public int						popupTop;
	public volatile boolean			responseReady;
	public boolean					onlineEnabled;
	public boolean					submitted;
	public boolean					promptPending;
	public int						entryCount;
	public boolean					detailsAvailable;
	public boolean					requestFailed;
	public int[]					ranks				= new int[10];
	public long[]					scores				= new long[10];
	public String					firstStat			= new String();
	public String					secondStat			= new String();
	public String					thirdStat;
	public String					fourthStat;
	public String					resultMessage;
	public String					infoText;
	public final int[]				order;
	public static Graphics			sharedGraphics;
	public static boolean			lowMemory			= false;

    // 3D レンダリングリソース
    public PolygonMode frontPolygonMode;
    public PolygonMode backPolygonMode;
    public CompositingMode blendMode;
    public CompositingMode altBlendMode;
    public CompositingMode additiveDepthTestMode;
    public CompositingMode additiveNoDepthTestMode;
    public Transform auxTransform;
    public short inputCooldown;
    public int stepCounter;
    public int[] indexData;
    public int angleY;
    public float cameraDistance;
    public int cameraShake;
    public byte prevState;
    public int cursorRow;
    public int barOffset;
    public boolean barHidden;
    public int textY;
    public int pendingKeys;
    public boolean hasScene;
    public int defaultTextColor;
    public int introCounter;
    public int stringOffset;
    public byte phase;
    public boolean finished;
    public int popupWidth;
    public int popupBoxW;
    public int popupBoxH;
    public int popupRowH;
    public final int[] finishSprites;
    public final int[] bustedSprites;
    public final int[] wrongWaySprites;
    public final int[] positionSprites;
    public final int[] lapSprites;
    public final int[] goSprites;
    public final int[] fixedStates;
	public int standing;
	public int deathCount;
	public CompositingMode blendModeOpaque;
	public CompositingMode alphaDepthTestMode;
	public CompositingMode alphaNoDepthTestMode;
	public long lastCheckTime;
	public int colorPhase2;
	public boolean keyHeld;
	public int finishCountdown;
	public int gameTime1;
	public int finishTime;
	public int elapsedTime;
	public int inputFlags;
	public boolean replayMode;
	public Actor collisionState;
	public int angleX;
	public int cameraYaw;
	public int cameraHeight;
	public int cameraPitch;
	public int cameraOffset;
	public int cameraTilt;
	public int cameraRoll;
	public int cameraSpin;
	public int cameraPreset;
	public int comboCount;
	public int comboTimer;
	public int lastCursorY;
	public int storyTextId;
	public int objectCount;
	public int tickAccumulator;
   public int tick;
   public int lastKey;
   public int heldKeys;
   public boolean timeTrial;
   public int loadTotal;
   public int debugFlags;
   public boolean soundLoaded;
   public boolean musicPlaying;
   public long pauseStart;
   public float scaleX = 1.0F;
   public float scaleY = 1.0F;
   public Transform objectTransform;
   public long lastHudTime;
   public int startSpriteIndex;
   public int trackCount;
   public int cupIndex;
   public boolean qualified;
   public boolean threeShown;
   public boolean twoShown;
   public boolean oneShown;
   public boolean goShown;
   public int targetAngle;
   public int targetHeight;
   public boolean newRecord;
   public int musicTrack;
   public int effectVolume;
   public int vibration;
   public int resultStep;
   public boolean pauseConfirm;
   public int pauseAction;
   public int pauseTimer;
   public int driftTime;
   public int airTime;
   public int position;
   public int messageEnd;
   public int messageSprite;
   public int wrongWayStart;
   public String messageText;
   public int pauseCursor;
   public int lastReward;
   public boolean allCupsWon;
   public boolean scorePending;
   public final int[][] levelTable;
    public boolean redrawNeeded;
    public float[] vectorBuffer;
    public Image offscreenImage;
    public Graphics offscreenGraphics;
    public int[] intData;
    public int selection;
    public int anim;
    public int hudY;
    public int storyBox;
    public int storySprite;
    public int scriptPos;
    public boolean pendingExit;
    public int dataSource;
    public boolean cursorVisible;
    public int panX;
    public int panY;
    public int panZ;
    public Mesh mesh;
    public boolean sceneLoaded;
    public int progress;
    public int lastBonus;
    public boolean secondEnding;
    public final int[] storyScript;
    public short duration;
    public short cutsceneTime;
    public short extraCount;
    public short[] extraValues;
    public short[] trackCounts;
    public short[][][] trackKeys;
    public short actorCount;
    public short indexCount;
    public short[] indexList;
    public short[][] partCounts;
    public short[][][][] partKeys;
    public Transform cutsceneTransform;
    public float[] cutsceneMatrix;
    public int baseX;
    public CompositingMode baseCompositing;
    public CompositingMode shadowCompositing;
    public short cinematicType;
    public int baseY;
    public int zoomLevel;
    public int targetZoom;
    public boolean showBarFlash;
    public boolean fireHeld;
    public boolean showBarLast;
    public boolean showIntro;
    public int hpBarY;
    public int hudTimer;
    public int revealProgress;
    public int shakeTimer;
    public int introTimer;
    public Mesh sceneMesh;
    public int turnAngle;
    public int cameraShift;
    public int cameraSwing;
    public int vertexCount;
    public Actor inputHandler;
    public int pedCount;
    public int pedTimer;
    public int messageTimer;
    public int messageImage;
    public int idleStartTime;
    public Transform propTransform;
    public int twoPlayerMode;
    public int scrollOffset2;
    public short[] boneIndices;
    public int[] boneWeights;
    public int pairCount;
    public int[] pairs;
    public int roundStartTime;

    public int nameChoice;

   public int[] shipTextureIds;
   public boolean clearGameStats;
   public Mesh[] allMeshes;
   public Appearance[] allAppearances;
   public VertexBuffer[] allVertexBuffer;
   public TriangleStripArray[] allTSA;
   public PolygonMode commonPm;
   public CompositingMode commonCm;
   public int[] arrayStat;
   public int stage;
    public boolean actionPending;
    public int resumeFlag;
    // 隠しコマンド入力を始めるキー列
    public final int[] bufferSizes;
    // 隠しコマンドのキー列 (-1 で終端)
    public final int[][] memoryBudgets;
    public boolean softKeyLocked;
	public int startWaypoint;
	public int stuckTime;
	public int flipTime;
	public int catchUpDistance;
	public int catchUpBoost;
	public int slowDownDistance;
	public int slowDownAmount;
	public int chaseSteerLimit;
	public float impactScale;
	public int heatPerHit;


    private String getTextFileName() {
        // The index order 0 English, 1 French, 2 Italian, 3 German, 4 Spanish must match the
        // columns in getMenuTextFile and the cases in setLanguage. Unknown values fall back to the
        // English file.
        switch (languageIndex) {
            case 0: return "text_eng.txt";
            case 1: return "text_fre.txt";
            case 2: return "text_itl.txt";
            case 3: return "text_ger.txt";
            case 4: return "text_spn.txt";
            default: return "text_eng.txt";
        }
    }


    private String getMenuTextFile(int index) {
        // The table is rebuilt on every call.
        String[][] menuFiles = {
            {"text_eng_gamemodes.txt", "text_fre_gamemodes.txt", "text_itl_gamemodes.txt",
             "text_ger_gamemodes.txt", "text_spn_gamemodes.txt"},
            {"text_eng_controls.txt", "text_fre_controls.txt", "text_itl_controls.txt",
             "text_ger_controls.txt", "text_spn_controls.txt"},
            {"text_eng_about.txt", "text_fre_about.txt", "text_itl_about.txt",
             "text_ger_about.txt", "text_spn_about.txt"},
            {"text_eng_credits.txt", "text_fre_credits.txt", "text_itl_credits.txt",
             "text_ger_credits.txt", "text_spn_credits.txt"}
        };
        // There is no default here. An index outside 0 to 3, or a languageIndex outside 0 to 4,
        // throws ArrayIndexOutOfBoundsException. Row order is game modes, controls, about,
        // credits, and column order follows getTextFileName.
        return menuFiles[index][languageIndex];
    }


    /**
     * Sets both languageIndex and selectedIndex to the language index. It then reloads all strings
     * and picks the matching out-of-memory text.
     */
    private void setLanguage(int index) {
        languageIndex = index;
        selectedIndex = index;
        try {
            // Load failures do not leave this method. A short count goes to reportAssert.
            // Exceptions and Errors, including OutOfMemoryError, are caught and reported, and the
            // method carries on to set the message.
            int count = loadStrings(strings, getTextFileName(), 277);
            if (count != 277) {
                assertFailed(0, "d:\\ptotest\\ff_fugitive_low\\src\\gametext.hpp", 96);
            }
        } catch (Exception e) {
            e.printStackTrace();
            assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\gametext.hpp", 99, e.toString());
        } catch (Error e) {
            assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\gametext.hpp", 99, e.toString());
        }
        // An index outside 0 to 4 loads the English file through the default case in
        // getTextFileName, but leaves memoryFullMessage unchanged.
        switch (languageIndex) {
            case 0:
                // The padded form has runs of extra spaces inside the sentences. When changing the
                // wording, keep both forms of each language in step.
                memoryFullMessage = false ?
                    "Memory is full. Please ensure all applications and data connections  are closed and try     again. If this problem  persists try  turning the   phone off and on again. If this problem still  persists please contact help@publisher.example" :
                    "Memory is full. Please ensure all applications and data connections are closed and try again. If this problem persists try turning the phone off and on again. If this problem still persists please contact help@publisher.example";
                break;
            case 1:
                memoryFullMessage = false ?
                    "Mémoire pleine. Vérifie que toutes les        applications et les    connections de données sont désactivées et    réessaie.Si le problème persiste, essaie      d'éteindre et de       rallumer ton téléphone. Si ce problème        continue, contacte     help@publisher.example" :
                    "Mémoire pleine. Vérifie que toutes les applications et les connections de données sont désactivées et réessaie. Si le problème persiste, essaie d'éteindre et de rallumer ton téléphone. Si ce problème continue, contacte help@publisher.example";
                break;
            case 2:
                memoryFullMessage = false ?
                    "Memoria piena.         Chiudere tutte le      applicazioni e         connessioni e          ritentare. Se il       problema persiste,     spegnere e riaccendere il telefono. Se neanche ciò dovesse risolvere, contattare             help@publisher.example" :
                    "Memoria piena. Chiudere tutte le applicazioni e connessioni e ritentare. Se il problema persiste, spegnere e riaccendere il telefono. Se neanche ciò dovesse risolvere, contattare help@publisher.example";
                break;
            case 3:
                memoryFullMessage = false ?
                    "Speicher ist voll.     Stelle sicher, dass    alle Anwendungen und   Datenverbindungen      beendet wurden, und    versuche es erneut.    Gibt es weiterhin      Probleme, schalte das  Handy aus und wieder   ein, oder schreibe an  help@publisher.example" :
                    "Speicher ist voll. Stelle sicher, dass alle Anwendungen und Datenverbindungen beendet wurden, und versuche es erneut. Gibt es weiterhin Probleme, schalte das Handy aus und wieder ein, oder schreibe an help@publisher.example";
                break;
            case 4:
                memoryFullMessage = false ?
                    "Memoria llena.         Asegúrate de que todas las aplicaciones y     conexiones están       cerradas e inténtalo de nuevo. Si el problema persiste apaga el      teléfono y vuélvelo a  encender. Si el        problema todavía       persiste, contacta     help@publisher.example" :
                    "Memoria llena. Asegúrate de que todas las aplicaciones y conexiones están cerradas e inténtalo de nuevo. Si el problema persiste apaga el teléfono y vuélvelo a encender. Si el problema todavía persiste, contacta help@publisher.example";
                break;
        }
    }


    private void collectGarbage() {
        // This only requests a collection. The platform may run it later or not at all.
        System.gc();
    }


    // Draws a soft key label: left-aligned when side is 0, otherwise right-aligned.
    private void drawText(int index, int side) {
        painter.setColor(0xFFFFFF);
        if (side == 0) {
            // strings[index] must be non-null, because its length is read before drawing. The text
            // sits 3px in from the chosen edge.
            painter.drawString(strings[index], 0, strings[index].length(),
                3, screenHeight - 13, 0);
        } else {
            painter.drawString(strings[index], 0, strings[index].length(),
                screenWidth - 3, screenHeight - 13, 2);
        }
    }


    /**
     * Paints the bottom 16 rows as a soft key bar: a 1px black line, a 1px white line, a 3px band,
     * then the rest. With screenHeight 320 these are rows 304, 305, 306 to 308 and 309 to 319. The
     * soft key text at screenHeight - 13 lands on row 307, inside the 3px band.
     */
    private void drawFrame() {
        int y = screenHeight - 16;
        fillRect(0, y, screenWidth, 1, 0x000000);
        y++;
        fillRect(0, y, screenWidth, 1, 0xFFFFFF);
        y++;
        fillRect(0, y, screenWidth, 3, 0x656C69);
        y += 3;
        // The final fill height is screenHeight minus the advanced y, which is always 11 rows.
        fillRect(0, y, screenWidth, screenHeight - y, 0x555555);
    }


    private static void closeLanguageStore(RecordStore recordStore) {
        try {
            // Exceptions are ignored, so a store that failed to open or is already closed is
            // harmless.
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }


    private static void deleteLanguageRecord() {
        try {
            // Exceptions are ignored, so calling this when the store does not exist is harmless.
            RecordStore.deleteRecordStore("currentLanguage2");
        } catch (Exception e) {
        }
    }


    /**
     * Returns true only when the store holds exactly one record whose first byte is 0 to 4. In
     * that case setLanguage has already loaded the strings. Every other outcome leaves
     * languageIndex at 0 and returns false, so the caller still has to pick a language.
     */
    private boolean loadLanguage() {
        RecordStore recordStore = null;
        try {
            // Opened without create, so a missing store throws. That throw is handled by the
            // fallback at the end, which deletes the store and resets to index 0.
            recordStore = RecordStore.openRecordStore("currentLanguage2", false);
            if (recordStore.getNumRecords() == 1) {
                byte[] data = recordStore.getRecord(1);
                // The byte is read back as a signed value. A stored value of 5 or more, or a
                // negative one, is rejected by the range check below.
                languageIndex = data[0];
                recordStore.closeRecordStore();
                if (languageIndex > -1 && languageIndex < 5) {
                    setLanguage(languageIndex);
                    return true;
                }
                languageIndex = 0;
                return false;
            } else {
                recordStore.closeRecordStore();
                languageIndex = 0;
                return false;
            }
        } catch (InvalidRecordIDException e) {
        } catch (Exception e) {
        }
        // Reached only through an exception. The store is closed and removed so the next save
        // starts from an empty store with a single record.
        closeLanguageStore(recordStore);
        deleteLanguageRecord();
        languageIndex = 0;
        return false;
    }


    private void saveLanguage() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("currentLanguage2", true);
            byte[] data = new byte[1];
            data[0] = (byte) languageIndex;
            // With exactly one record, the existing bytes are read and only byte 0 is written
            // back. That keeps record 1 as the one loadLanguage reads.
            if (recordStore.getNumRecords() == 1) {
                data = recordStore.getRecord(1);
                data[0] = (byte) languageIndex;
                recordStore.setRecord(1, data, 0, 1);
            } else {
                // Any other record count means the store is not in the one-record form. Deleting
                // and recreating it means the addRecord below gets id 1 in the fresh store, the id
                // loadLanguage asks for.
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore("currentLanguage2");
                recordStore = RecordStore.openRecordStore("currentLanguage2", true);
                recordStore.addRecord(data, 0, 1);
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreFullException e) {
            // A full record store only raises the static debugMode flag. The language is not
            // saved, and the existing store is closed and left in place.
            closeLanguageStore(recordStore);
            debugMode = true;
        } catch (Exception e) {
            // Any other failure closes and removes the store, so the next loadLanguage finds
            // nothing and falls back to index 0.
            closeLanguageStore(recordStore);
            deleteLanguageRecord();
        }
    }


    private void buildMenus() {
        careerItems = new Actor[4];
        careerItems[0] = new Actor(270, 264, 0, null);
        careerItems[1] = new Actor(270, 264, 1, null);
        careerItems[2] = new Actor(270, 264, 2, null);
        careerItems[3] = new Actor(270, 264, 3, null);
        careerMenu = new Actor(79, careerItems, careerItems.length, 3);
        carItems = new Actor[4];
        carItems[0] = new Actor(70, 16, 0, null);
        carItems[1] = new Actor(71, 16, 1, null);
        carItems[2] = new Actor(73, 16, 2, null);
        carItems[3] = new Actor(74, 16, 3, null);
        carMenu = new Actor(105, carItems, carItems.length, 1);
        stripeItems = new Actor[3];
        stripeItems[0] = new Actor(226, 8388608, 0, null);
        stripeItems[1] = new Actor(227, 8388608, 1, null);
        stripeItems[2] = new Actor(228, 8388608, 2, null);
        stripeMenu = new Actor(229, stripeItems, stripeItems.length, 2);
        spoilerItems = new Actor[3];
        spoilerItems[0] = new Actor(226, 4194304, 0, null);
        spoilerItems[1] = new Actor(227, 4194304, 1, null);
        spoilerItems[2] = new Actor(228, 4194304, 2, null);
        spoilerMenu = new Actor(230, spoilerItems, spoilerItems.length, 2);
        decalItems = new Actor[3];
        decalItems[0] = new Actor(226, 2097152, 0, null);
        decalItems[1] = new Actor(227, 2097152, 1, null);
        decalItems[2] = new Actor(228, 2097152, 2, null);
        decalMenu = new Actor(231, decalItems, decalItems.length, 2);
        colorItems = new Actor[13];
        colorItems[0] = new Actor(255, 1048576, 1546498, null);
        colorItems[1] = new Actor(255, 1048576, 740097, null);
        colorItems[2] = new Actor(255, 1048576, 132761, null);
        colorItems[3] = new Actor(255, 1048576, 2134711, null);
        colorItems[4] = new Actor(255, 1048576, 8324610, null);
        colorItems[5] = new Actor(255, 1048576, 13769216, null);
        colorItems[6] = new Actor(255, 1048576, 13284864, null);
        colorItems[7] = new Actor(255, 1048576, 10184192, null);
        colorItems[8] = new Actor(255, 1048576, 10045442, null);
        colorItems[9] = new Actor(255, 1048576, 7275138, null);
        colorItems[10] = new Actor(255, 1048576, 10027638, null);
        colorItems[11] = new Actor(255, 1048576, 10921638, null);
        colorItems[12] = new Actor(255, 1048576, 328965, null);
        colorMenu = new Actor(232, colorItems, colorItems.length, 1);
        customizeItems = new Actor[2];
        customizeItems[0] = new Actor(232, 4, 0, colorMenu);
        customizeItems[1] = new Actor(231, 4, 0, decalMenu);
        customizeMenu = new Actor(106, customizeItems, customizeItems.length, 1);
        garageItems = new Actor[2];
        garageItems[0] = new Actor(106, 4, 0, customizeMenu);
        garageItems[1] = new Actor(105, 4, 0, carMenu);
        garageMenu = new Actor(82, garageItems, garageItems.length, 1);
        languageItems = new Actor[5];
        languageItems[0] = new Actor(15, 16384, 0, null);
        languageItems[1] = new Actor(18, 16384, 1, null);
        languageItems[2] = new Actor(19, 16384, 2, null);
        languageItems[3] = new Actor(16, 16384, 3, null);
        languageItems[4] = new Actor(17, 16384, 4, null);
        languageMenu = new Actor(14, languageItems, languageItems.length, 0);
        optionItems = new Actor[3];
        optionItems[0] = new Actor(203, 8192, 0, null);
        optionItems[1] = new Actor(260, 32768, 0, null);
        optionItems[2] = new Actor(14, 4, 0, languageMenu);
        if (!isSprVariant() && !isCngVariant())
            optionMenu = new Actor(7, optionItems, optionItems.length, 0);
        else {
            // SPR and CNG drop the third option. The slot is nulled and the count reduced, so the
            // menu shows only the first two.
            optionItems[2] = null;
            optionMenu = new Actor(7, optionItems, optionItems.length - 1, 0);
        }
        helpItems = new Actor[4];
        helpItems[0] = new Actor(27, 2048, 0, null);
        helpItems[1] = new Actor(28, 2048, 1, null);
        helpItems[2] = new Actor(29, 2048, 2, null);
        helpItems[3] = new Actor(30, 2048, 3, null);
        helpMenu = new Actor(8, helpItems, helpItems.length, 0);
        dialogItems = new Actor[1];
        dialogItems[0] = new Actor(119, 33554432, 0, null);
        dialogMenu = new Actor(183, dialogItems, 1, 22);
        hiddenItems = new Actor[1];
        hiddenItems[0] = new Actor(119, 0, 0, null);
        new Actor(273, hiddenItems, 1, 21);
        warnItems = new Actor[1];
        warnItems[0] = new Actor(119, 268435456, 1, null);
        warnMenu = new Actor(274, warnItems, 1, 20);
        highScoreItems = new Actor[1];
        highScoreItems[0] = new Actor(119, 134217728, 1, null);
        highScoreMenu = new Actor(274, highScoreItems, 1, 25);
        ratingItems = new Actor[10];
        if (variant == 1) {
            // Items run in reverse with ids 5 down to 1. unloadImage maps the same ids 1 to 5 back
            // to strings 128 to 132, so ids and string indexes must change together.
            ratingItems[0] = new Actor(132, 67108868, 5, dialogMenu);
            ratingItems[1] = new Actor(131, 67108868, 4, dialogMenu);
            ratingItems[2] = new Actor(130, 67108868, 3, dialogMenu);
            ratingItems[3] = new Actor(129, 67108868, 2, dialogMenu);
            ratingItems[4] = new Actor(128, 67108868, 1, dialogMenu);
            ratingMenu = new Actor(183, ratingItems, 5, 0);
        } else if (variant == 2 || variant == 3) {
            // The ten-entry list works the same way: ids 10 down to 1 pair with strings 175 down
            // to 166, which unloadImage reads for every variant other than 1.
            ratingItems[0] = new Actor(175, 67108868, 10, dialogMenu);
            ratingItems[1] = new Actor(174, 67108868, 9, dialogMenu);
            ratingItems[2] = new Actor(173, 67108868, 8, dialogMenu);
            ratingItems[3] = new Actor(172, 67108868, 7, dialogMenu);
            ratingItems[4] = new Actor(171, 67108868, 6, dialogMenu);
            ratingItems[5] = new Actor(170, 67108868, 5, dialogMenu);
            ratingItems[6] = new Actor(169, 67108868, 4, dialogMenu);
            ratingItems[7] = new Actor(168, 67108868, 3, dialogMenu);
            ratingItems[8] = new Actor(167, 67108868, 2, dialogMenu);
            ratingItems[9] = new Actor(166, 67108868, 1, dialogMenu);
            ratingMenu = new Actor(183, ratingItems, 10, 0);
        }
        actionItems = new Actor[4];
        if (variant == 1) {
            actionItems[0] = new Actor(161, 268435460, 0, warnMenu);
            actionItems[1] = new Actor(127, 4, 0, ratingMenu);
            actionMenu = new Actor(126, actionItems, 2, 0);
        } else if (variant == 2) {
            extraItems = new Actor[1];
            extraItems[0] = new Actor(119, 0, 154, null);
            extraMenu = new Actor(163, extraItems, 1, 24);
            // These are filled from slot 3 downward, but display order follows the index, so slot
            // 0, the language entry, comes first.
            // Item 165 is the only online item with no action: it starts the user stats
            // (0x40000000) and opens their screen, menu type 23, which no other menu has.
            actionItems[3] = new Actor(165, Integer.MIN_VALUE | 0x40000004, 0, new Actor(165, highScoreItems, 1, 23));
            actionItems[2] = new Actor(163, 536870916, 0, extraMenu);
            actionItems[1] = new Actor(161, 268435460, 0, warnMenu);
            actionItems[0] = new Actor(127, 4, 0, ratingMenu);
            actionMenu = new Actor(159, actionItems, 4, 0);
        } else if (variant == 3) {
            extraItems = new Actor[1];
            extraItems[0] = new Actor(119, 0, 154, null);
            extraMenu = new Actor(163, extraItems, 1, 24);
            actionItems[0] = new Actor(161, 268435460, 0, warnMenu);
            actionItems[1] = new Actor(127, 4, 0, ratingMenu);
            actionItems[2] = new Actor(164, 536870916, 0, extraMenu);
            actionMenu = new Actor(160, actionItems, 3, 0);
        }
        // Six entries cover banner, top, options, help, the variant's action entry and the final
        // entry. A catalog URL adds one more.
        int nitem = 6;
        if (hasCatalogUrl) {
            nitem++;
        }
        barItems = new Actor[nitem];
        int nextItem = 0;
        barItems[nextItem++] = new Actor(79, 4, 0, careerMenu);
        barItems[nextItem++] = new Actor(82, 4, 0, garageMenu);
        barItems[nextItem++] = new Actor(7, 4, 0, optionMenu);
        barItems[nextItem++] = new Actor(8, 4, 0, helpMenu);
        // Once offline is set the action entry is skipped, and nitem drops by one so the menu
        // count matches the filled slots. The spare last array slot stays null.
        if (offline) {
            nitem--;
        } else if (variant == 2) {
            barItems[nextItem++] = new Actor(159, 4, 0, actionMenu);
        } else if (variant == 1) {
            barItems[nextItem++] = new Actor(126, 4, 0, actionMenu);
        } else if (variant == 3) {
            barItems[nextItem++] = new Actor(160, 4, 0, actionMenu);
        }
        if (hasCatalogUrl) {
            barItems[nextItem++] = new Actor(9, 131072, 0, null);
        }
        barItems[nextItem] = new Actor(10, 1, 0, null);
        barMenu = new Actor(37, barItems, nitem, 1);
        currentMenu = barMenu;
        confirmed = false;
        pendingReset = false;
    }


    /**
     * Any index outside 0 to 4 falls back to "en".
     */
    private static void setRequestLanguage(int i) {
        String id = new String("");
        switch (i) {
            case 0:
                id = "en";
                break;
            case 1:
                id = "fr";
                break;
            case 2:
                id = "it";
                break;
            case 3:
                id = "de";
                break;
            case 4:
                id = "es";
                break;
            default:
                id = "en";
        }
        midlet.setLanguage(id);
    }


    public final void resetState() {
        initMenus();
        communityEnabled = false;
    }


    public static void setVariant(String model) {
        if (model != null) {
            // A null model leaves variant unchanged. An unknown one gives -99, which matches none
            // of the variant branches in buildMenus, so ratingMenu, actionMenu and the bar's
            // action entry stay unset.
            variant = model.equals(variantNameSpr) ? 2
                    : model.equals(variantNameCng) ? 3
                    : model.equals(variantNameIpc) ? 1 : -99;
        }
    }


    /**
     * This returns true without starting a thread when a saved name is already known. Variants 2
     * and 3 also need a non-null code.
     */
    private boolean requestRegister(String name, String code) {
        // After initMenus sets offline, every request and callback method returns at once
        // without touching state.
        if (offline)
            return false;
        if (hasSavedName) {
            return true;
        }
        if (variant == 2 || variant == 3) {
            if (code == null) {
                return false;
            }
            registrationCode = new String(code);
        }
        if (name == null)
            return false;
        playerName = new String(name);
        try {
            // Each request writes its own requestState before starting a thread on the midlet: 0
            // load, 1 download, 2 submit, 3 connect, 4 sync, 5 reset.
            requestState = 0;
            Thread t = new Thread(midlet);
            t.start();
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }


    private void loadSavedName() {
        if (offline)
            return;
        new String(gameData.fontGlyphs);
        boolean saveNameIsBlank = false;
        mayBeRegistered = true;
        // The flag turns true as soon as any of the first 15 chars is non-zero. An all-zero field
        // falls through to asking the midlet for a name.
        for (int i = 0; i < 15; i++) {
            if (gameData.fontGlyphs[i] != 0) {
                saveNameIsBlank = true;
                break;
            }
        }
        if (saveNameIsBlank == false) {
            // serviceRepaints blocks until the repaint finishes, so the frame for sceneTimer 1 is
            // drawn before readPlayerName runs.
            sceneTimer = 1;
            repaint();
            serviceRepaints();
            hasSavedName = false;
            dataReady = false;
            playerName = midlet.getNickname();
            hasSavedName = (playerName != null) && (playerName != "");
            // A failed fetch gives null: the name starts empty, as for an empty store.
            if (playerName == null) playerName = new String();
            return;
        }
        playerName = new String();
        // Zero chars are skipped rather than ending the name, so non-zero chars after a gap are
        // still appended.
        for (int j = 0; j < 15; j++) {
            if (gameData.fontGlyphs[j] != 0
                    && gameData.fontGlyphs[j] != '\0') {
                playerName = this.playerName + gameData.fontGlyphs[j];
            }
        }
        hasSavedName = true;
    }


    public final void setName(String name) {
        if (name == null) {
            hasSavedName = false;
            return;
        }
        hasSavedName = true;
        name = mapString(name);
        if (name != this.playerName) {
            playerName = name;
            // All 15 slots are written: the name's chars, then zeros. The check above compares
            // references, so an equal but distinct string is still written and saved.
            for (int k = 0; k < 15; k++) {
                gameData.fontGlyphs[k] = k < playerName.length() ? playerName.charAt(k) : 0;
            }
            gameData.resetProfile();
        }
    }


    public final void initMenus() {
        hasSavedName = false;
        offline = true;
        buildMenus();
    }


    private boolean requestLeaderboard(boolean flag) {
        if (offline)
            return false;
        dataReady = false;
        errorShown = false;
        // Without registration no thread starts, and the error flag is set at once.
        if (!registered) {
            dataReady = false;
            errorShown = true;
            return false;
        }

        {
            requestState = 3;
            pendingMode = 5;
            startWorker();
            return true;
        }

    }


    private boolean requestRecommendations() {
        if (offline)
            return false;
        errorShown = false;
        dataReady = false;
        requestState = 4;
        startWorker();
        return true;
    }


    private boolean requestScorePost(int x) {
        if (offline)
            return false;
        dataReady = false;
        errorShown = false;
        if (!online) {
            return false;
        }
        requestCode = x;
        requestState = 1;
        startWorker();
        return true;
    }


    private boolean requestRating(int x) {
        if (offline) {
            return false;
        }
        // Only one submit may be in flight at a time. inRequest is cleared in unloadImage whatever
        // id arrives.
        if (inRequest) {
            return false;
        } else {
            inRequest = true;
            errorShown = false;
            dataReady = false;
            requestCode = x;
            requestState = 2;
            startWorker();
            return true;
        }
    }


    public final void setLeaderboardReady(boolean success) {
        if (offline)
            return;
        if (success) {
            for (int i = 0; i < 10; i++) {
                if (names[i] != null) {
                    names[i] = mapString(names[i]);
                }
            }
            dataReady = true;
            count = 0;
        } else {
            errorShown = true;
            savedIndex = 0;
            dataReady = false;
        }
    }


    public final void setStatus(boolean error, String result) {
        if (offline)
            return;
        if (error) {
            dataReady = false;
            errorShown = true;
        } else if (result != null) {
            dataReady = true;
            typedName = mapString(result);
        } else {
            // A null result with no error sets both flags, so the reply reads as finished while
            // also carrying an error and no typed name.
            errorShown = true;
            dataReady = true;
            typedName = null;
        }
    }


    private void requestStats() {
        if (offline)
            return;
        requestCode = 0;
        requestState = 5;
        dataReady = false;
        errorShown = false;
        startWorker();
    }


    public final void setSaveState(boolean isNormal, boolean isSaving) {
        if (offline)
            return;
        // saveFailed ends true unless both flags are false. isSaving takes priority over isNormal.
        saveFailed = true;
        if (isSaving) {
            errorShown = true;
        } else if (isNormal) {
            dataReady = true;
            count = 0;
        } else {
            dataReady = true;
            saveFailed = false;
        }
    }


    public final void setHint(int mod) {
        if (offline)
            return;
        // This is cleared before the id check, so a mismatched reply still allows the next submit.
        inRequest = false;
        if (mod == requestCode) {
            String info = new String("");
            if (variant == 1) {
                switch (mod) {
                    case 1:
                        info = info + strings[128];
                        break;
                    case 2:
                        info = info + strings[129];
                        break;
                    case 3:
                        info = info + strings[130];
                        break;
                    case 4:
                        info = info + strings[131];
                        break;
                    case 5:
                        info = info + strings[132];
                        break;
                    default:
                        break;
                }
            } else {
                switch (mod) {
                    case 1:
                        info = info + strings[166];
                        break;
                    case 2:
                        info = info + strings[167];
                        break;
                    case 3:
                        info = info + strings[168];
                        break;
                    case 4:
                        info = info + strings[169];
                        break;
                    case 5:
                        info = info + strings[170];
                        break;
                    case 6:
                        info = info + strings[171];
                        break;
                    case 7:
                        info = info + strings[172];
                        break;
                    case 8:
                        info = info + strings[173];
                        break;
                    case 9:
                        info = info + strings[174];
                        break;
                    case 10:
                        info = info + strings[175];
                        break;
                    default:
                        break;
                }
            }
            dataReady = true;
            labelTertiary = info;
        } else {
            errorShown = true;
        }
    }


    public final void showError(int state, String message) {
        if (offline)
            return;
        message = mapString(message);
        errorText = message != null ? message : null;
        // A negative state sets errorFlag and saves it. The next non-negative call only clears the
        // flag and skips wrapping the message.
        if (state < 0) {
            errorShown = true;
            dataReady = false;
            gameData.errorFlag = 1;
            gameData.resetProfile();
            return;
        }
        dataReady = true;
        if (gameData.errorFlag == 1) {
            gameData.errorFlag = 0;
            gameData.resetProfile();
        } else {
            // message must be non-null on this path. The arguments are screenWidth - 5 and half
            // the height plus 15; a 240 by 320 screen gives 235 and 175.
            lineCount = painter.countLines(message, 0, message
                    .length(), screenWidth - 5, (screenHeight >> 1) + 15, 1,
                    0);
            scrollOffset = 0;
            visibleLines = 6;
        }
    }


    private void copyNameToField() {
        if (offline)
            return;
        char charData[] = playerName.toCharArray();
        // This copies at most 15 chars. Slots past a shorter name keep their old contents.
        for (int i = 0; i < 15 && i < charData.length; i++) {
            gameData.fontGlyphs[i] = charData[i];
        }
        gameData.resetProfile();
    }


    private void startWorker() {
        if (offline)
            return;
        try {
            Thread t = new Thread(midlet);
            t.start();
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }


    public static boolean isSprVariant() {
        if (variant == 2) {
            return true;
        }
        return false;
    }


    public static boolean isIpcVariant() {
        if (variant == 1) {
            return true;
        }
        return false;
    }


    public static boolean isCngVariant() {
        if (variant == 3) {
            return true;
        }
        return false;
    }


    /**
     * Every request clears both flags before starting, so this is true only while a reply is
     * outstanding or before any reply has arrived.
     */
    private boolean isIdle() {
        if (!dataReady && !errorShown) {
            return true;
        } else {
            return false;
        }
    }


    private String fitText(String text, int left, int right) {
        int len = text.length();
        int textWidth = painter.measureText(text, 0, len);
        int ellipsisWidth = painter.measureText("...", 0, 3);
        String resultText = new String(text);
        // Only text wider than right - left is trimmed. Characters come off the end one at a time until
        // the rest plus "..." fits, and text that already fits is returned as the same reference.
        if (textWidth > right - left) {
            while ((textWidth + ellipsisWidth) > (right - left)) {
                text = text.substring(0, len - 1);
                len = text.length();
                textWidth = painter.measureText(text, 0, len);
            }
            resultText = text + "...";
            return resultText;
        } else {
            return text;
        }
    }


    private void createSounds() throws Exception {
        sounds = new Actor(this);
    }


    private void loadSound(int i) throws Exception {
        sounds.loadPlayer(i);
    }


    /**
     * Synchronized on this screen, so playing a sound once and looping one never overlap.
     */
    private synchronized void playSound(int index) {
        sounds.playOnce(index, true);
    }


    private synchronized void playLooped(int index) {
        sounds.playLooped(index);
    }


    private void stopSound(int index) {
        sounds.stopSound(index);
    }


    private void resetSounds() {
        sounds.resetSounds();
    }


    private void stopSounds() {
        sounds.stopAll();
    }


    private void applyVolume(boolean flag) {
        sounds.applyVolume();
    }


    private void loadData() throws Exception {

        // Byte count followed by big-endian ints
        DataInputStream dis = new DataInputStream(this.getClass()
                .getResourceAsStream("/data.bin"));
        int intCount = dis.readInt();
        // The header is a byte count, so the array holds count / 4 ints. With a count of 10, all
        // 10 bytes are read but only 2 ints are built, and the last 2 bytes are dropped.
        packedData = new int[intCount >> 2];
        byte[] buf = new byte[intCount];
        dis.readFully(buf);
        int dataLen = intCount >> 2;
        for (int k = 0; k < dataLen; k++) {
            // The top byte needs no mask because shifting by 24 pushes its sign-extended bits out
            // of the int. The other three bytes are masked to stay unsigned. Bytes 0x12 0x34 0x56
            // 0x78 give 0x12345678.
            packedData[k] = (buf[k << 2] << 24)
                    | ((buf[(k << 2) + 1] & 0xFF) << 16)
                    | ((buf[(k << 2) + 2] & 0xFF) << 8)
                    | (buf[(k << 2) + 3] & 0xFF);
        }
        dis.close();
    }


    private void releaseData() {
        packedData = null;
    }


    // Each int holds two 16-bit values, high half first
    public final int getShort(int offset, int index) {
        // The index is shifted by one before halving, so odd shifted indexes read the low half and
        // even ones the high half. Index 0 reads the low 16 bits of packedData[offset], index 1
        // the high 16 bits of packedData[offset + 1], and index 2 the low 16 bits of
        // packedData[offset + 1]. Results are unsigned, 0 to 65535, and packedData must already be
        // loaded.
        index += 1;
        int slot = offset + (index >> 1);
        if ((index & 0x1) != 0) {
            return packedData[slot] & 0xFFFF;
        } else {
            return (packedData[slot] >> 16) & 0xFFFF;
        }
    }


    /**
     * Loads the image only on its first reference, when the count is 0, then raises the count. The
     * file number comes from the low half of the next entry. Example: entry 0x00030000 (slot 3,
     * count 0) loads "/<id>.png" into frameImages[3] and becomes 0x00030001.
     */
    private void loadImage(final int entry, final boolean loadIcon) throws Exception {
        int count = (short)(this.packedData[entry] & 0xFFFF);
        final short slot = (short)((this.packedData[entry] & 0xFFFF0000) >> 16);
        final short fileId = (short)(this.packedData[entry + 1] & 0xFFFF);
        this.assertCondition(count >= 0, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\asset_java.hpp", 1318);
        // The post-increment tests the old count, so a second load only bumps the count and does
        // not reopen the file.
        if (0 == count++) {
            final String name = "/" + Integer.toString(fileId) + ".png";
            this.frameImages[slot] = Image.createImage(name);
            // Icons go in the same slot, read from the "/f/" folder.
            if (loadIcon) {
                this.iconImages[slot] = Image.createImage("/f/" + Integer.toString(fileId) + ".png");
            }
        }
        // Only the low half is rewritten, so the slot in the high half is kept.
        this.packedData[entry] = ((this.packedData[entry] & 0xFFFF0000) | count);
    }


    /**
     * Drops the frame image when the last reference goes. The count is clamped at 0 so an extra
     * release cannot leave a negative count that would stop the next load from creating the image.
     */
    private void unloadImage(final int entry) {
        int count = (short)(this.packedData[entry] & 0xFFFF);
        final short slot = (short)((this.packedData[entry] & 0xFFFF0000) >> 16);
        if (--count == 0) {
            this.assertCondition(this.frameImages[slot] != null, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\asset_java.hpp", 1518);
            this.frameImages[slot] = null;
        }
        if (count < 0) {
            count = 0;
        }
        this.packedData[entry] = ((this.packedData[entry] & 0xFFFF0000) | count);
    }


    /**
     * Intersects the box (boxX, boxY, boxWidth wide, boxHeight high) with the clip window (clipX,
     * clipY, clipWidth wide, clipHeight high), then draws the whole image at (x, y), so only the
     * part inside the box shows. Example: clipX 0, boxX -5, boxWidth 20 gives boxX 0, boxWidth 15.
     */
    public final void drawClipped(final int image, final int x, final int y, int boxX, int boxY, int boxWidth, int boxHeight, final boolean icon) {
        if (boxX < this.clipX) {
            boxWidth -= this.clipX - boxX;
            boxX = this.clipX;
        }
        if (boxX + boxWidth > this.clipX + this.clipWidth) {
            boxWidth = this.clipX + this.clipWidth - boxX;
        }
        if (boxY < this.clipY) {
            boxHeight -= this.clipY - boxY;
            boxY = this.clipY;
        }
        if (boxY + boxHeight > this.clipY + this.clipHeight) {
            boxHeight = this.clipY + this.clipHeight - boxY;
        }
        // A box wholly outside the window draws nothing and leaves the old clip in place.
        if (boxWidth <= 0 || boxHeight <= 0) {
            return;
        }
        // The clip is set before the null check, so it stays changed even when the image is not
        // loaded.
        GameScreen.screenGraphics.setClip(boxX, boxY, boxWidth, boxHeight);
        if (this.frameImages[image] == null || (icon && this.iconImages[image] == null)) {
            return;
        }
        if (icon) {
            this.assertCondition(this.iconImages[image] != null, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\asset_java.hpp", 1612);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            GameScreen.screenGraphics.drawImage(this.iconImages[image], x, y, 20);
        }
        else {
            GameScreen.screenGraphics.drawImage(this.frameImages[image], x, y, 20);
        }
    }


    /**
     * Same counting scheme as loadImage. Here the high half is the slot in dataBlocks, and the
     * file "/<slot>.dat" starts with a big-endian int length followed by that many bytes.
     */
    private void loadData(final int entry) throws Exception {
        int count;
        this.assertCondition((count = (short)(this.packedData[entry] & 0xFFFF)) >= 0, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\asset_java.hpp", 1662);
        if (0 == count++) {
            final short slot = (short)((this.packedData[entry] & 0xFFFF0000) >> 16);
            this.assertCondition(this.dataBlocks[slot] == null, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\asset_java.hpp", 1671);
            final DataInputStream dataInputStream;
            final byte[] data = new byte[(dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/" + Integer.toString(slot) + ".dat"))).readInt()];
            this.dataBlocks[slot] = data;
            // readFully throws if the file is shorter than its length header; the block is already
            // stored by then.
            dataInputStream.readFully(data);
            dataInputStream.close();
        }
        this.packedData[entry] = ((this.packedData[entry] & 0xFFFF0000) | count);
    }


    /**
     * The count must be above 0 here. The block is freed only when it drops to 0.
     */
    private void unloadData(final int entry) {
        int count = (short)(this.packedData[entry] & 0xFFFF);
        this.assertCondition(count != 0, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\asset_java.hpp", 1713);
        if (--count == 0) {
            final short slot = (short)((this.packedData[entry] & 0xFFFF0000) >> 16);
            this.assertCondition(this.dataBlocks[slot] != null, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\asset_java.hpp", 1718);
            this.dataBlocks[slot] = null;
            // Asks for a collection right away, because the blocks can be large on small heaps.
            System.gc();
        }
        this.packedData[entry] = ((this.packedData[entry] & 0xFFFF0000) | count);
    }


    public final void loadSprite(final int sprite) throws Exception {
        this.loadData((short)(this.packedData[sprite + 1] & 0xFFFF));
    }


    public final void unloadSprite(final int sprite) {
        this.unloadData((short)(this.packedData[sprite + 1] & 0xFFFF));
    }


    public final void loadSpriteRef(final int sprite, final boolean icon) throws Exception {
        this.loadImage((short)((this.packedData[sprite + 2] & 0xFFFF0000) >> 16), icon);
    }


    public final void releaseSpriteRef(final int sprite) {
        this.unloadImage((short)((this.packedData[sprite + 2] & 0xFFFF0000) >> 16));
    }


    /**
     * Sprite entry layout: sprite holds the x and y offset added to the position; sprite+1 the
     * width and height; sprite+2 the image entry (high) and the source x in the sheet (low);
     * sprite+3 the source y (high). The sheet is shifted so its source box lands on the position.
     * Example: position 10,20 with source 32,0 draws the sheet at -22,20 clipped to the box at
     * 10,20.
     */
    public final void drawSpriteAt(final int sprite, int x, int y) {
        x += (short)((this.packedData[sprite] & 0xFFFF0000) >> 16);
        y += (short)(this.packedData[sprite] & 0xFFFF);
        final short width = (short)((this.packedData[sprite + 1] & 0xFFFF0000) >> 16);
        final short height = (short)(this.packedData[sprite + 1] & 0xFFFF);
        final short sourceX = (short)(this.packedData[sprite + 2] & 0xFFFF);
        final short sourceY = (short)((this.packedData[sprite + 3] & 0xFFFF0000) >> 16);
        this.drawClipped((short)((this.packedData[(short)((this.packedData[sprite + 2] & 0xFFFF0000) >> 16)] & 0xFFFF0000) >> 16), x - sourceX, y - sourceY, x, y, width, height, false);
    }


    private void loadPart(final int part) throws Exception {
        this.loadSpriteRef((short)(this.packedData[part + 1] & 0xFFFF), false);
    }


    private void releasePart(final int part) {
        this.releaseSpriteRef((short)(this.packedData[part + 1] & 0xFFFF));
    }


    /**
     * entry+1 points to a list entry whose high half is the item count; each item is read with
     * getShort and loaded as a part.
     */
    public final void loadParts(final int entry) throws Exception {
        for (short list = (short)(this.packedData[entry + 1] & 0xFFFF), count = (short)((this.packedData[list] & 0xFFFF0000) >> 16), i = 0; i < count; ++i) {
            this.loadPart(this.getShort(list, i));
        }
    }


    public final void releaseParts(final int entry) {
        for (short list = (short)(this.packedData[entry + 1] & 0xFFFF), count = (short)((this.packedData[list] & 0xFFFF0000) >> 16), i = 0; i < count; ++i) {
            this.releasePart(this.getShort(list, i));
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
        this.startScene(false);
        this.ready = true;
        this.closing = true;
    }


    /**
     * Resets startTime so the time spent paused is not counted as elapsed time.
     */
    private void resume() {
        this.ready = false;
        this.startTime = System.currentTimeMillis();
        this.startScene(true);
    }


    private void setVolume(final int volume) {
        this.volume = volume;
        // soundEnabled follows volume: true for any positive level.
        this.soundEnabled = (volume > 0);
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
     * Only the first 4 ints (marker 38, soundEnabled, volume, selectedIndex) are written, as 16
     * big-endian bytes.
     */
    private void saveConfig() {
        final int[] values = new int[24];
        values[0] = 38;
        values[1] = (this.soundEnabled ? 1 : 0);
        values[2] = this.volume;
        values[3] = this.selectedIndex;
        this.assertCondition(true, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\system_java.hpp", 195);
        final byte[] bytes = new byte[16];
        for (int i = 0; i < 4; ++i) {
            int value = values[i];
            bytes[i << 2] = (byte)(value >> 24);
            bytes[(i << 2) + 1] = (byte)(value >> 16);
            bytes[(i << 2) + 2] = (byte)(value >> 8);
            bytes[(i << 2) + 3] = (byte)value;
        }
        try {
            final RecordStore recordStore = RecordStore.openRecordStore("config", true);
            // The first save adds record 1; later saves overwrite it.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(bytes, 0, bytes.length);
            }
            else {
                recordStore.setRecord(1, bytes, 0, bytes.length);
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
        final byte[] bytes = new byte[4 * 24];
        final int[] values = new int[24];
        try {
            final RecordStore recordStore = RecordStore.openRecordStore("config", false);
            recordStore.getRecord(1, bytes, 0);
            recordStore.closeRecordStore();
        }
        catch (RecordStoreNotFoundException missing) {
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
            values[i] = ((bytes[i << 2] & 0xFF) << 24 | (bytes[(i << 2) + 1] & 0xFF) << 16 | (bytes[(i << 2) + 2] & 0xFF) << 8 | (bytes[(i << 2) + 3] & 0xFF));
        }
        if (values[0] != 38) {
            this.saveConfig();
            return;
        }
        this.soundEnabled = (values[1] != 0);
        this.volume = values[2];
        this.soundEnabled = true;
        // The byte cast keeps the -1 default for selectedIndex.
        this.selectedIndex = (byte)values[3];
        this.assertCondition(true, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\system_java.hpp", 308);
    }


    private void fillRect(final int x, final int y, final int width, final int height, final int color) {
        GameScreen.screenGraphics.setColor(color);
        GameScreen.screenGraphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        GameScreen.screenGraphics.fillRect(x, y, width, height);
    }


    /**
     * Returns end when c is not found before end.
     */
    public static int indexOfChar(final String text, int i, final int end, final char c) {
        while (i < end && text.charAt(i) != c) {
            ++i;
        }
        return i;
    }


    private void setClipRect(final int clipX, final int clipY, final int clipWidth, final int clipHeight) {
        this.clipX = clipX;
        this.clipY = clipY;
        this.clipWidth = clipWidth;
        this.clipHeight = clipHeight;
    }


    /**
     * Runs only once until stop clears started. Full-screen mode is set before reading the size so
     * the clip window covers the whole screen. The config is loaded before setVolume so soundEnabled
     * follows the stored level.
     */
    private void startUp() throws Exception {
        if (!this.started) {
            this.setFullScreenMode(true);
            this.screenWidth = this.getWidth();
            this.screenHeight = this.getHeight();
            this.clipX = 0;
            this.clipY = 0;
            this.clipWidth = this.screenWidth;
            this.clipHeight = this.screenHeight;
            this.createSounds();
            this.loadData();
            this.loadConfig();
            this.setVolume(this.volume);
            this.initScene();
            this.started = true;
            this.closing = false;
            this.failed = false;
            Display.getDisplay(GameScreen.midlet).setCurrent(this);
        }
    }


    /**
     * Releases resources only if startUp ran. ready is set in both cases.
     */
    private void stop() {
        this.ready = true;
        if (this.started) {
            this.leaveScene();
            this.shutdownScene();
            this.releaseData();
            this.started = false;
        }
    }


    private void resetSelection() {
        this.selectedIndex = -1;
    }


    private void resetOptions() {
        this.soundEnabled = true;
        this.volume = 1;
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
     * elapsed is the time since the last call. A gap over 10000, such as after a suspend, counts as
     * 100 so no scene is skipped.
     */
    private void update(int elapsed) throws Exception {
        if (elapsed > 10000) {
            elapsed = 100;
        }
        if (this.sceneTimer <= 3000) {
            // States 3, 4, 6 and -99 keep sceneTimer at 1000 so they never time out. They wait for
            // input, or for another state change, instead.
            this.sceneTimer = ((this.sceneState == 4 || this.sceneState == 3 || this.sceneState == -99 || this.sceneState == 6) ? 1000 : this.sceneTimer + elapsed);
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
            this.gameData.loadProfile();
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
                    setRequestLanguage(this.languageIndex);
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
            // State 6 is entered only when communityEnabled is set. Otherwise the scene goes to 7.
            if (this.sceneState == 6) {
                if (this.communityEnabled) {
                    this.sceneState = 6;
                    this.resetNameEntry();
                }
                else {
                    this.sceneState = 7;
                }
            }
            this.sceneTimer = 0;
        }
        if (this.sceneState >= 9) {
            this.switchScene(4096);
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
        final int centerX = this.screenWidth >> 1;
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
                this.painter.drawString("English", 0, "English".length(), centerX, 12, 1);
                this.painter.drawString("Fran]ais", 0, "Fran]ais".length(), centerX, 37, 1);
                this.painter.drawString("Italiano", 0, "Italiano".length(), centerX, 62, 1);
                this.painter.drawString("Deutsch", 0, "Deutsch".length(), centerX, 87, 1);
                this.painter.drawString("Espa^ol", 0, "Espa^ol".length(), centerX, 112, 1);
                this.drawSpriteAt(384, 0, this.screenHeight - (short)((this.packedData[385] & 0xFFFF) >> 0));
                break;
            }
            case 4: {
                this.fillRect(0, 0, this.screenWidth, this.screenHeight, 6646889);
                this.painter.setColor(this.defaultHighlightColor);
                this.painter.drawText(this.strings[0], 0, this.strings[0].length(), this.screenWidth - 24, this.screenWidth / 2, this.screenHeight / 3, 1, 0, -1, -1);
                this.painter.drawText(this.strings[1], 0, this.strings[1].length(), this.screenWidth - 24, this.screenWidth / 2, this.screenHeight / 2, 1, 0, -1, -1);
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
     * keys is a bitmask of pressed keys.
     */
    private void handleInput(int keys) throws Exception {
        if (this.sceneState == 6) {
            this.handleKeyState(keys);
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
            if ((keys & 0x80) == 0x80 || (keys & 0x100) == 0x100 || (keys & 0x200000) == 0x200000) {
                this.setLanguage(this.menuChoice);
                this.saveLanguage();
                setRequestLanguage(this.menuChoice);
                this.sceneTimer = 0;
                ++this.sceneState;
                return;
            }
            if (((keys & 0x4) == 0x4 || (keys & 0x100000) == 0x100000) && this.menuChoice > 0) {
                --this.menuChoice;
            }
            else if ((keys & 0x8) == 0x8 || (keys & 0x400000) == 0x400000) {
                // menuChoice stays in 0..4, one for each listed language.
                if (this.menuChoice < 4) {
                    ++this.menuChoice;
                }
            }
            if (((keys & 0x1) == 0x1 || (keys & 0x40000) == 0x40000) && this.menuChoice > 0) {
                --this.menuChoice;
            }
            else if (((keys & 0x2) == 0x2 || (keys & 0x1000000) == 0x1000000) && this.menuChoice < 4) {
                ++this.menuChoice;
            }
        }
        else {
            if (this.sceneState == 4) {
                // 0x80 keeps a positive level and sets level 2 when it is 0 or below. 0x40 sets 0.
                // Any other key leaves state 4 in place.
                if ((keys & 0x80) == 0x80) {
                    if (this.volume <= 0) {
                        this.volume = 2;
                    }
                }
                else {
                    if ((keys & 0x40) != 0x40) {
                        return;
                    }
                    this.volume = 0;
                }
                this.setVolume(this.volume);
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
    private void drawLeftArrow(final int x, final int y) {
        GameScreen.screenGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        GameScreen.screenGraphics.setColor(255, 174, 64);
        GameScreen.screenGraphics.drawLine(x, y, x, y);
        GameScreen.screenGraphics.drawLine(x, y + 1, x + 1, y + 1);
        GameScreen.screenGraphics.drawLine(x, y + 2, x + 2, y + 2);
        GameScreen.screenGraphics.drawLine(x, y + 3, x + 1, y + 3);
        GameScreen.screenGraphics.drawLine(x, y + 4, x, y + 4);
    }


    private void drawRightArrow(final int x, final int y) {
        GameScreen.screenGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        GameScreen.screenGraphics.setColor(255, 174, 64);
        GameScreen.screenGraphics.drawLine(x + 2, y, x + 2, y);
        GameScreen.screenGraphics.drawLine(x + 1, y + 1, x + 2, y + 1);
        GameScreen.screenGraphics.drawLine(x, y + 2, x + 2, y + 2);
        GameScreen.screenGraphics.drawLine(x + 1, y + 3, x + 2, y + 3);
        GameScreen.screenGraphics.drawLine(x + 2, y + 4, x + 2, y + 4);
    }


    private void drawUpArrow(final int x, final int y) {
        GameScreen.screenGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        GameScreen.screenGraphics.setColor(255, 174, 64);
        GameScreen.screenGraphics.drawLine(x - 2, y, x + 2, y);
        GameScreen.screenGraphics.drawLine(x - 2, y, x, y + 3);
        GameScreen.screenGraphics.drawLine(x + 2, y, x, y + 3);
        GameScreen.screenGraphics.drawLine(x, y + 1, x, y + 2);
    }


    private void drawDownArrow(final int x, final int y) {
        GameScreen.screenGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        GameScreen.screenGraphics.setColor(255, 174, 64);
        GameScreen.screenGraphics.drawLine(x - 2, y, x + 2, y);
        GameScreen.screenGraphics.drawLine(x - 2, y, x, y - 3);
        GameScreen.screenGraphics.drawLine(x + 2, y, x, y - 3);
        GameScreen.screenGraphics.drawLine(x, y - 1, x, y - 2);
    }


    /**
     * Replaces each character with its charToIndex value, narrowed to a char.
     */
    public final String mapString(final String text) {
        final int length = text.length();
        final char[] value = text.toCharArray();
        for (int i = 0; i < length; ++i) {
            value[i] = (char) this.charToIndex(value[i]);
        }
        return new String(value);
    }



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
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/" + path));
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
						lines[count] = lines[count] + glyph;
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

		if (m < 10) {
			displayText = "0";
			displayText = displayText + m;
		} else {
			displayText = "" + m;
		}

		displayText = displayText + ":";
		if (s < 10) {
			displayText = displayText + 0;
		}
		displayText = displayText + s;
		displayText = displayText + ".";
		if (cs < 10) {
			displayText = displayText + 0;
		}
		displayText = displayText + cs;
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


	private boolean isItemLocked() {
		Actor item = currentMenu.someObjects[currentMenu.heading];
		int value = item.posX;
		// Returns true only when the item's value is above the unlocked tier.
		if (value > gameData.lapProgress) {
			return true;
		}
		return false;
	}


	// Runs the action bound to the selected menu item
	private void processCommand() throws Exception {
		Actor item = currentMenu.someObjects[currentMenu.heading];
		int itemFlags = item.elevation;
		if ((itemFlags & 1) != 0) {
			this.showMessage(31);
		}
		if ((itemFlags & 2) != 0)
			this.advanceCommand();
		// Only the first of submit, sync, connect and reset that matches runs.
		if ((itemFlags & 67108864) == 67108864)
			this.requestRating(item.posX);
		else if ((itemFlags & 0x20000000) == 0x20000000)
			this.requestRecommendations();
		else if ((itemFlags & 0x10000000) == 0x10000000) {
			if (currentMenu.cameraAngle == 20 && playerRank == 0) {
				return;
			}
			boolean filter = false;
			if (item.posX == 1) {
				filter = true;
			}
			// When the connection fails, the menu returns to its parent and the request is
			// finished early; no later flag is handled.
			if (!this.requestLeaderboard(filter)) {
				this.setScreen(this.currentMenu.previousMenu);
				finishRequest();
				return;
			}
		} else if ((itemFlags & 0x40000000) == 0x40000000) {
			this.requestStats();
		}

		if ((itemFlags & 0x8000) != 0) {
			showMessage(24);
		}
		if ((itemFlags & 0x4000) != 0) {
			showMessage(271);
		}
		if ((itemFlags & 16) != 0) {
			if (gameData.pitchAngle == item.posX) {
				showAlert(216);
			} else if (!isItemLocked()) {
				showMessage(257);
			}
		}
		// The upgrade bits sit at bits 20-24; keyToIndex yields an index only when exactly one of
		// bits 20-23 is set and nothing else is.
		if ((itemFlags & 31 << 20) != 0) {
			int index = keyToIndex(itemFlags);
			int level = item.posX;
			int car = gameData.pitchAngle;
			int fittedLevel = gameData.liveryColors[car][index];
			int price = costTable[this.shownCar][index];
			if (level == fittedLevel) {
				showAlert(215);
			} else if (level <= 0) {
				showMessage(214);
			} else {
				if (gameData.bestScore >= price) {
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
			openLabelScreen(getMenuTextFile(item.posX), false);
		}
		if ((itemFlags & 0x20000) != 0) {
			showMessage(268);
		}

		if ((itemFlags & 256) != 0) {
			int page = careerTier;
			// A level is playable only if its page is unlocked and its value does not exceed that
			// page's progress.
			if (page > gameData.lapProgress) {
				return;
			}
			if (item.posX > gameData.bestLapsA[page]) {
				return;
			}
			int type = page * 2;
			this.selectScript(4);

			levelData.offsetX = 2;
			levelData.select(type, item.posX);
			levelData.laps = 3;
			levelData.opponentCount = 2;
			levelData.visible = true;
			levelData.flag = 0;
			int cost = levelData.variant;

			// The reward is a base from the page plus a bonus from the variant on pages 1 and 2;
			// for example page 1 with variant 2 gives 1300.
			if (careerTier == 0) {
				levelData.reward = 200;
			} else if (careerTier == 1) {
				levelData.reward = 1000;
				if (cost == 1) {
					levelData.reward += 200;
				} else if (cost == 2) {
					levelData.reward += 300;
				} else if (cost == 3) {
					levelData.reward += 350;
				}
			} else if (careerTier == 2) {
				levelData.reward = 5000;
				if (cost == 1) {
					levelData.reward += 200;
				} else if (cost == 2) {
					levelData.reward += 300;
				} else if (cost == 3) {
					levelData.reward += 350;
				}
			} else {
				levelData.reward = 6000;
			}
		}

		if ((itemFlags & 8) != 0) {
			repaintNow();
			this.switchScene(8192);
		}

		if ((itemFlags & 4) != 0 && item.parent != null) {
			item.parent.previousMenu = this.currentMenu;
			this.setScreen(item.parent);
		}
	}


	private void finishRequest() {
		Actor item = currentMenu.someObjects[currentMenu.heading];
		int data = item.elevation;
		if ((data & 16) != 0) {
			queueCarSwap(item.posX);
		} else if ((data & 31 << 20) != 0) {
			int index = keyToIndex(data);
			itemPanel.setColorChannel(index, item.posX);
			holdArmed = true;
			heldTime = 0;
		}


		// Holds off further input handling for 2000 time units from now.
		inputHoldUntil = currentTime + 2000;
	}


	private void handleIncrement()
			throws Exception {
		Actor item = currentMenu.someObjects[currentMenu.heading];
		int langFlags = item.elevation;
		if ((langFlags & 8192) != 0) {
			int lastLevel = volume;
			if (volume < 5) {
				volume++;
				soundEnabled = true;
				setVolume(volume);
				applyVolume(false);
			}
			// Playback starts only on the step from 0 to a nonzero level. volume stays within
			// 0..5.
			if (lastLevel == 0 && volume > 0) {
				runSafely();
			}
			saveConfig();
		}
		if (currentMenu.cameraAngle == 4 || currentMenu.cameraAngle == 3) {
			// In menus 3 and 4, careerTier cycles through 0..3 and wraps at both ends.
			careerTier++;
			if (careerTier >= 4) {
				careerTier = 0;
			}
		}
	}


	private void handleDecrement() throws Exception {
		Actor item = currentMenu.someObjects[currentMenu.heading];
		int langFlags = item.elevation;
		if ((langFlags & 8192) != 0) {
			if (volume > 0) {
				volume--;
				setVolume(volume);
				applyVolume(false);
			}
			// Stops playback whenever the level ends at 0, even if it was already 0.
			if (volume == 0) {
				stopMusic();
			}
			saveConfig();
		}
		if (currentMenu.cameraAngle == 4 || currentMenu.cameraAngle == 3) {
			careerTier--;
			if (careerTier < 0) {
				careerTier = 3;
			}
		}
	}


	private void advanceCommand() throws Exception {
		if (currentMenu.previousMenu != null) {

			selectedIndex2 = 0;
			if (screenMode == 2)
				screenMode = 0;

			if (currentMenu == customizeMenu || currentMenu == carMenu) {
				queueCarSwap(gameData.pitchAngle);
				screenMode = 0;
			}
			setScreen(currentMenu.previousMenu);

			inputHoldUntil = currentTime + 2000;
		} else {

			// At the root menu, back selects the last bar item and overwrites all of the current
			// item's flags with 1 before asking message 31.
			barMenu.heading = barMenu.boostTimer - 1;
			Actor item = currentMenu.someObjects[currentMenu.heading];
			item.elevation = 1;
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
			this.requestScorePost(gameData.posX);
			highScoreMenu.previousMenu = barMenu;
			setScreen(highScoreMenu);
			return;
		}
		Actor item = currentMenu.someObjects[currentMenu.heading];
		int langFlags = item.elevation;
		if ((langFlags & 131072) != 0) {
			try {
				// MIDP returns true when the MIDlet must exit before the request can be served, so
				// only then is exit flagged. A failing request is ignored.
				boolean ok = ((MIDlet) midlet).platformRequest(catalogUrl);
				if (ok) {
					exitRequested = true;
				}
			} catch (Exception ex) {
			}
		}
		if ((langFlags & 31 << 20) != 0) {
			int index = keyToIndex(langFlags);
			int levelIndex = gameData.pitchAngle;
			gameData.liveryColors[levelIndex][index] = item.posX;
			// Only a value above zero charges the price. Bonus is floored at 0, but money is not.
			if (item.posX > 0) {
				gameData.bestScore -= costTable[this.shownCar][index];
				gameData.cameraAngle -= cameraDistances[index];
				if (gameData.cameraAngle < 0) {
					gameData.cameraAngle = 0;
				}
			}
			gameData.resetProfile();
			advanceCommand();
		} else {

			if ((langFlags & 16) != 0) {
				gameData.pitchAngle = item.posX;
				gameData.resetProfile();
				advanceCommand();
			} else if ((langFlags & 32768) != 0) {
				gameData.clearProfile();
				gameData.resetProfile();
				queueCarSwap(gameData.pitchAngle);
			} else {

				if ((langFlags & 16384) != 0) {
					repaintNow();
					setLanguage(item.posX);
					saveLanguage();
					advanceCommand();
				} else if ((langFlags & 1) != 0) {
					exitRequested = true;
				}
			}
		}
	}


	private void handleSpecialKey(int key)
			throws Exception {
		if (key == 12) {
			// Clears the first 15 records and saves them before the screen changes.
			for (int slot = 0; slot < 15; slot++) {
				gameData.fontGlyphs[slot] = 0;
			}
			gameData.resetProfile();
			repaintNow();
			switchScene(16384);
		} else if (key == 16) {
			int tier = gameData.lapProgress;
			// Progress goes to the current tier, never past index 3. Reaching 4 unlocks the next
			// tier, which is clamped at 3.
			if (tier >= 4) {
				tier = 3;
			}
			gameData.bestLapsA[tier]++;
			if (gameData.bestLapsA[tier] >= 4) {
				gameData.lapProgress++;
				if (gameData.lapProgress >= 4) {
					gameData.lapProgress = 3;
				}
			}
		} else if (key == 17) {
			gameData.lapProgress++;
			if (gameData.lapProgress >= 4) {
				gameData.lapProgress = 3;
			}
		}
	}


	private void paintMenu(int height) {
		setClipRect(0, 0, screenWidth, height);
		fillRect(0, 0, screenWidth, screenHeight, 0);

		if (currentMenu.cameraAngle != 4 && currentMenu.cameraAngle != 3) {
			drawSpriteAt(332, 0, 0);
			renderScene();
		}
		else {
			drawSpriteAt(338, 0, 0);
			int rank = rankIndex;
			painter.drawString(strings[order[rank]], 0, strings[order[rank]].length(), screenWidth >> 1, 8, 1);
			if (gameData.lapProgress > 0)
				drawSpriteAt(298, 0, 0);
			if (gameData.lapProgress > 1)
				drawSpriteAt(290, 0, 0);
			if (gameData.lapProgress > 2)
				drawSpriteAt(302, 0, 0);
			// The last marker also shows once the game is completed, whatever the progress.
			if (gameData.lapProgress > 3 || gameData.effectsEnabled)
				drawSpriteAt(294, 0, 0);
			switch (rank) {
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
			if (currentMenu.cameraAngle != 3) {
				displayText = "";
				displayText = displayText + strings[237];
				displayText = displayText + gameData.bestScore;
				painter.drawString(displayText, 0, displayText.length(), screenWidth >> 1, 40, 1);
			}
			if (screenMode == 0) {
				int arrowInset = 12;
				// blink the side arrows
				if ((ticks >> 9 & 1) == 1)
					arrowInset--;
				drawSpriteAt(326, arrowInset - 9, (screenHeight >> 1) + 12);
				drawSpriteAt(322, screenWidth - arrowInset - 9, (screenHeight >> 1) + 12);
			}
		}
		int midY = screenHeight >> 1;
		int midX = screenWidth >> 1;
		if (currentMenu.cameraAngle == 22) {
			int topY = screenHeight >> 2;

			String heading = new String(strings[133]);
			// dataReady is volatile, so a change made on another thread is seen here. Until it
			// is set, a waiting or failure text is drawn instead.
			if (dataReady) {
				int lines = painter.countLines(heading, 0, heading.length(), screenWidth - 16, topY, 1, 0);
				painter.drawText(heading, 0, heading.length(), screenWidth - 16, screenWidth >> 1, topY, 1, 0, -1, -1);
				int y = topY + lines * 16;

				painter.drawText(labelTertiary, 0, labelTertiary.length(), screenWidth - 16, screenWidth >> 1, y,
						1, 0, -1, -1);
				y += 32;

				String footer = new String(strings[184]);

				painter.drawText(footer, 0, footer.length(), screenWidth - 16, screenWidth >> 1, y, 1, 0, -1, -1);
			}
			else
				if (errorShown)
					painter.drawString(strings[145], 0, strings[145].length(), midX, midY, 1);
				else
					painter.drawString(strings[146], 0, strings[146].length(), midX, midY, 1);
		}
		if (currentMenu.cameraAngle == 25) {
			final int lineY = screenHeight >> 2;
			if (dataReady) {
				painter.drawText(errorText, 0, errorText.length(), screenWidth - 5, screenWidth / 2, lineY, 1, 0,
						scrollOffset, scrollOffset + visibleLines);
				// Arrows blink every 512 ticks. The bottom arrow shows while lines remain below,
				// the top one once scrolled; rows are taken as 17 px apart.
				if (scrollOffset + visibleLines + 1 < lineCount && (ticks >> 9 & 1) == 1)
					drawUpArrow(screenWidth >> 1, lineY + visibleLines * 17 + 0);
				if (scrollOffset > 0 && (ticks >> 9 & 1) == 1)
					drawDownArrow(screenWidth >> 1, lineY);
			}
			else
				if (errorShown)
					painter.drawString(strings[145], 0, strings[145].length(), midX, midY, 1);
				else
					painter.drawString(strings[146], 0, strings[146].length(), midX, midY, 1);
		}
		if (currentMenu.cameraAngle == 24) {
			if (dataReady) {
				int top = screenHeight >> 3;

				typedName = typedName.trim();
				final String typedText;
				// An empty name after trimming shows the fallback text. Otherwise the name goes
				// one line below the wrapped heading.
				if (typedName.length() <= 0) {
					typedText = strings[178];
					painter.drawText(typedText, 0, typedText.length(), screenWidth - 16, screenWidth >> 1, midY, 1, 0, -1, -1);
				} else {
					int linesUsed = painter.countLines(strings[177], 0, strings[177].length(), screenWidth - 16, top + 16, 1, 0);

					++linesUsed;

					painter.drawText(strings[177], 0, strings[177].length(), screenWidth - 16, screenWidth >> 1, top + 16, 1, 0, -1, -1);
					typedText = "" + typedName;
					painter.drawText(typedText, 0, typedText.length(), screenWidth - 16, screenWidth >> 1, top + 16 * linesUsed, 1, 0, -1, -1);
				}
			}
			else
				if (errorShown)
					painter.drawString(strings[145], 0, strings[145].length(), midX, midY, 1);
				else
					painter.drawString(strings[146], 0, strings[146].length(), midX, midY, 1);
		}
		else
			if (currentMenu.cameraAngle == 23) {
				if (dataReady) {
					if (saveFailed) {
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
						painter.drawText(strings[155], 0, strings[155].length(), screenWidth - 16, screenWidth >> 1, screenHeight >> 2,
								1, 0, -1, -1);
				}
				else
					if (errorShown)
						painter.drawString(strings[145], 0, strings[145].length(), midX, midY, 1);
					else
						painter.drawString(strings[146], 0, strings[146].length(), midX, midY, 1);
			}
		if (currentMenu.cameraAngle == 20 || currentMenu.cameraAngle == 21) {
			if (dataReady) {
				// Up to five rows, 16 px apart, starting at y 56.
				int shown = 0;
				int scoreX = screenWidth - 48 + 0;
				int rowY = 56;
				if (entryCount > 0)
					for (int i = 0; i < 5; i++) {
						String name = new String("");
						String rank = new String("");
						String score = new String("");
						boolean highlight = false;
						// For type 21 the rank, name and score stay empty, but the row still
						// counts as shown.
						if (currentMenu.cameraAngle == 20) {
							// Missing slots draw a numbered placeholder row and are not counted in
							// shown.
							if (i > entryCount || names[i] == null) {
								String number = new String("");
								number = number + (i + 1);
								painter.drawString(number, 0, number.length(), 8, rowY, 0);
								painter.drawString("-", 0, "-".length(), 32, rowY, 0);
								painter.drawString("-", 0, "-".length(), scoreX, rowY, 0);
								rowY += 16;
								continue;
							}
							name = fitText(names[i], 32, scoreX);
							rank = rank + ranks[i];
							score = score + scores[i];
							if (playerRank == ranks[i])
								highlight = true;
						}
						// 32768 is 0x008000, a green bar behind the player's own row.
						if (highlight)
							fillRect(0, rowY + 2, screenWidth, 14, 32768);
						shown++;
						painter.drawString(rank, 0, rank.length(), 8, rowY, 0);

						painter.drawString(name, 0, name.length(), 32, rowY, 0);

						painter.drawString(score, 0, score.length(), scoreX, rowY, 0);

						rowY += 16;
					}

				// playerRank 0 means the player has no rank.
				if (playerRank == 0) {
					painter.drawText(strings[158], 0, strings[158].length(), screenWidth - 16, screenWidth >> 1, rowY, 1, 0, -1, -1);
				}
				else
					if (currentMenu.cameraAngle == 20) {
						rowY += 16;

						String rank = new String("");

						rank = rank + playerRank;

						String rankLabel = new String(strings[157]);
						String rankLine = rankLabel + " " + rank;

						painter.drawText(rankLine, 0, rankLine.length(), screenWidth - 16, midX, rowY,
								1, 0, -1, -1);
					}
				if (shown == 0) {
					final String noScores = new String(strings[155]);
					painter.drawText(noScores, 0, noScores.length(), screenWidth - 16, midX, midY - 16, 1, 0, -1, -1);
				}
			}
			else {
				if (!registered)
					painter.drawString(strings[252], 0, strings[252].length(), midX, midY, 1);
				else
					if (errorShown)
						painter.drawString(strings[145], 0, strings[145].length(), midX, midY, 1);
					else
						painter.drawString(strings[146], 0, strings[146].length(), midX, midY, 1);
			}
		}
		// Pitch resets every paint; only type-2 menus override it per slot.
		pitchAngle = 30;
		if (currentMenu.cameraAngle == 2 || currentMenu.cameraAngle == 1) {
			if (currentMenu.cameraAngle == 2) {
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
				if (currentMenu == decalMenu)
					drawStatBars();
			if (currentMenu == firstSlotMenu || currentMenu == fourthSlotMenu || currentMenu == thirdSlotMenu || currentMenu == secondSlotMenu)
				drawUnitInfo();
			if (currentMenu == decalMenu && isItemLocked()) {
				// sprite size is packed: width in the upper 16 bits, height in the lower 16 bits
				drawSpriteAt(286, (screenWidth >> 1) - ((short) ((packedData[287] & ~0xffff) >> 16) >> 1),
						(screenHeight >> 1) - ((short) ((packedData[287] & 0xffff) >> 0) + 10) + 0);
				// Set only when the level banner was actually drawn.
				bannerShown = true;
			}
		}
	}


	private void showMessage(int textId) {
		prevScreenMode = screenMode;
		screenMode = 4;
		cursorRow = 0;
		popupText = strings[textId];
		// The wrap width leaves three margins: a 240 px screen with margin 15 wraps at 195 px.
		// prevScreenMode keeps the mode to return to.
		listSize = painter.countLines(strings[textId], 0, strings[textId].length(), screenWidth - popupMargin * 3, popupY + 5, 1, 0);
		firstVisible = 0;
		selectLength = pageSize;
	}


	private void showAlert(int textId) {
		prevScreenMode = screenMode;
		screenMode = 5;
		cursorRow = 0;
		popupText = strings[textId];
		listSize = painter.countLines(strings[textId], 0, strings[textId].length(), screenWidth - popupMargin * 3, popupY + 5, 1, 0);
		firstVisible = 0;
		selectLength = pageSize;
	}


	private void showText(String text) {
		prevScreenMode = screenMode;
		screenMode = 4;
		cursorRow = 0;
		popupText = text;
		listSize = painter.countLines(popupText, 0, popupText.length(), screenWidth - 40, popupY + 3, 1, 0);
		firstVisible = 0;
		selectLength = pageSize;
	}


	/**
	 * Always schedules a swap: carSwapReady is forced true so the branch runs. It leaves
	 * carSwapPending true and carSwapReady false until advanceFrame swaps the cars, no sooner
	 * than 2000 ms later. While carSwapReady is false, updateHeldTimer cannot apply a
	 * held item.
	 */
	private void queueCarSwap(int car) {
		carSwapPending = false;
		carSwapReady = false;
		carSwapReady = true;
		if (carSwapReady) {
			carSwapPending = true;
			carSwapReady = false;
			pendingCar = car;
			inputHoldUntil = currentTime + 2000;
		}
	}


	private void setScreen(Actor menu) {
		System.gc();
		currentMenu = menu;
		menuTop = 0;
		// The options menu starts at item 0 in the variant build, otherwise at item 5, with
		// menuTop 1.
		if (menu == optionsMenu) {
			if (isIpcVariant())
				currentMenu.heading = 0;
			else
				currentMenu.heading = 5;
			menuTop = 1;
		}
		if (currentMenu == decalMenu)
			currentMenu.heading = shownCar;
		else if (currentMenu == firstSlotMenu)
			currentMenu.selectByKey(itemPanel.state[0]);
		else if (currentMenu == fourthSlotMenu)
			currentMenu.selectByKey(itemPanel.state[3]);
		else
			if (currentMenu == secondSlotMenu)
				currentMenu.selectByKey(itemPanel.state[1]);
			else
				if (currentMenu == thirdSlotMenu)
					currentMenu.selectByKey(itemPanel.state[2]);
				else
					if (currentMenu == progressMenu) {
						// rankIndex and the restored selection are both clamped to 3, which keeps
						// rankNameIds and the marker switch in paintMenu within 0..3.
						rankIndex = gameData.lapProgress;
						if (rankIndex >= 4)
							rankIndex = 3;
						currentMenu.heading = gameData.bestLapsA[rankIndex];
						if (currentMenu.heading >= 4)
							currentMenu.heading = 3;
					}
		finishRequest();
	}


	/**
	 * Before stage 3 the alert is only remembered in pendingAlert. After that it shows at most
	 * once until alertShown is cleared by resetGame or initLayout.
	 */
	private void queueAlert() {
		if (stateCode < 3) {
			pendingAlert = true;
			return;
		}
		if (!alertShown) {
			alertShown = true;
			showAlert(34);
		}
	}


	private void resetGame() throws Exception {
		stateCode = 0;
		heldTime = 0;
		holdArmed = false;
		// 0xFFFFFF white and 0x808080 grey; text starts grey with a white shadow.
		defaultHighlightColor = 16777215;
		defaultTextColor = 8421504;
		introActive = false;
		alertShown = false;
		screenMode = 0;
		// Sprite 394 stays loaded until resumeGame releases it.
		loadSpriteRef(394, false);
		buildMenus();
		menuTextColor = defaultTextColor;
		menuHighlightColor = defaultHighlightColor;
	}


	private void resumeGame() {
		introActive = false;
		if (!skipSelect)
			stopSounds();
		releaseSpriteRef(394);
	}


	private void updateHeldTimer(int elapsed) {
		if (currentMenu != null && holdArmed) {
			Actor menuitem = currentMenu.someObjects[currentMenu.heading];
			int flags = menuitem.elevation;
			// Only items with a bit in 0x1f00000 count hold time. After more than 1000 ms, and
			// only when no level switch is pending, the item is applied once and the hold is
			// disarmed.
			if ((flags & 0x1f00000) != 0) {
				heldTime += elapsed;
				if (heldTime > 1000 && carSwapReady) {
					repaintNow();
					itemPanel.updateGlow();
					holdArmed = false;
					heldTime = 0;
				}
			}
		}
	}


	private void advanceFrame(int elapsed) throws Exception {

		currentTime += elapsed;
		if (stateCode == 3) {
			if (debugMode) {
				showAlert(124);
				debugMode = false;
			}

			if (currentMenu != null) {
				if (currentMenu.cameraAngle == 2) {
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
					yawAngle += elapsed >> 1;
				}
			}
			updateHeldTimer(elapsed);
			// The swap needs all three: a queued swap, the wait icon shown and an expired
			// deadline. The old panel is released before the new car loads.
			if (carSwapPending && waitIconShown && inputHoldUntil < currentTime) {
				itemPanel.resetColors();
				shownCar = pendingCar;
				itemPanel.setColors(gameData.liveryColors[shownCar]);
				itemPanel.selectVariant(shownCar, true, true);
				carSwapPending = false;
				waitIconShown = false;
				carSwapReady = true;
				System.gc();
			}
			// Runs only on screen mode 0. showText switches to mode 4, so the prompt cannot reopen
			// until that popup closes. levelComplete clears at once when scores may not be posted
			// or the community is off (offline).
			if (sceneFlags != 4098 && screenMode == 0 && levelComplete)
				if (online) {
					if (!offline)
						showText(strings[176]);
					else
						levelComplete = false;
				}
				else
					levelComplete = false;
		}
		else {
			// The intro holds sprite 368, loaded in updateState, until ticks passes 10000 outside
			// demo mode. The return skips scrolling and key repeat for this frame.
			if (stateCode == 1 && ticks > 10000 && !detectDemoMode()) {
				releaseSpriteRef(368);
				stateCode++;
				copyNameToField();
				updateState();
				return;
			}
			// Until loading reaches stage 3, keep pushing the switch deadline 2000 ms ahead, so a
			// queued level swap waits at least that long after loading finishes.
			inputHoldUntil = currentTime + 2000;
		}
		// Popup modes 4 and 5 and above freeze both text scrolling and key repeat.
		if (screenMode >= 3)
			return;
		if (scrolling) {
			// scroll speed in 1/256 pixel units per second
			int scrollStep = 4608 * elapsed / 1000;
			scrollPixel -= scrollStep;
			if ((scrollPixel >> 8) <= -lineHeight) {
				scrollPixel = 0;
				scrollLine++;
				if (scrollLine >= barMax) {
					scrolling = false;
					handleKeys(64);
				}
			}
			return;
		}
		inputCooldown += elapsed;
		if (screenMode != 1) {
			if (inputCooldown > 400) {
				if (currentMenu == barMenu) {
					if ((menuMode & 4) == 4 || (menuMode & 0x100000) == 1048576) {
						prevItem();
						return;
					}
					if ((menuMode & 8) == 8 || (menuMode & 0x400000) == 4194304) {
						nextItem();
						return;
					}
				}
				else {
					if ((menuMode & 1) == 1 || (menuMode & 0x40000) == 262144) {
						prevItem();
						return;
					}
					if ((menuMode & 2) == 2 || (menuMode & 0x1000000) == 16777216) {
						nextItem();
						return;
					}
					if ((menuMode & 4) == 4 || (menuMode & 0x100000) == 1048576) {
						handleDecrement();
						return;
					}
					if ((menuMode & 8) == 8 || (menuMode & 0x400000) == 4194304) {
						handleIncrement();
					}
				}
			}
			return;
		}

		// In mode 1, a held key moves the text one line every 100 ms. Down stops once the last
		// visible line reaches scrollLimit.
		if (inputCooldown > 100) {
			inputCooldown = 0;
			if ((menuMode & 1) != 1 && (menuMode & 0x40000) != 262144) {
				if ((menuMode & 2) != 2 && (menuMode & 0x1000000) != 16777216 || scrollLine + barHeight / lineHeight >= barMax)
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
		switch (stateCode) {
			// Falls through to case 1 on purpose: the first call builds the layout and then starts
			// the intro in the same pass.
			case 0:
				initLayout();
				stateCode++;
			case 1:
				loadSpriteRef(368, false);
				resetSelection();
				introActive = true;
				firstRun = false;
				break;

			case 2:
				buildItemPanel();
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
		charHeight = painter.lineHeight();
		lineHeight = charHeight;
		// Rounded down to whole lines: a 320 px screen with 16 px lines gives 299 / 16 = 18 lines,
		// 288 px.
		barHeight = (screenHeight - 4 - 17) / lineHeight * lineHeight;
		textMargin = 4;
		scrolling = false;
		menuTop = 0;
		rankIndex = 0;
		popupMargin = 15;
		popupBoxW = screenWidth - popupMargin * 2;
		popupBoxH = screenHeight / 2 + 0;
		popupRowH = 18;
		popupY = 15;
		popupX = screenWidth / 2 - popupBoxW / 2;
		// Popup lines per page at 16 px each: a 160 px box holds 10.
		pageSize = popupBoxH / 16;
		createBackBuffer();
		// Must follow createBackBuffer so the shared reference points at the new buffer.
		sharedGraphics = backGraphics;
		setClipRect(0, 0, screenWidth, screenHeight);

		shownCar = gameData.pitchAngle;
		// Reloads the saved level through the same delayed switch as a menu change.
		queueCarSwap(shownCar);
		stepCount = 0;
		moveCount = 0;
		turnCount = 0;
	}


    /**
     * Sprite references and the back buffer are released before System.gc so the collector can
     * reclaim them. stopSounds runs only when no exit was requested.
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
        if (!exitRequested) stopSounds();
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
     * Restores the text colours menuTextColor and menuHighlightColor from defaultTextColor and
     * defaultHighlightColor, undoing any change made while labels were shown.
     */
    private void clearLabels() {
        labels = null;
        labelFlags = null;
        barHidden = false;
        confirmed = false;
        screenMode = 0;
        menuTextColor = defaultTextColor;
        menuHighlightColor = defaultHighlightColor;
    }


    private void openLabelScreen(String key, boolean barHidden) throws Exception {
        textY = 4;
        this.menuTextColor = defaultTextColor;
        this.menuHighlightColor = defaultHighlightColor;
        loadLabels(key);
        this.barHidden = barHidden;
        this.confirmed = false;
        // screenMode 1 selects the label-screen branch of handleKeys.
        this.screenMode = 1;
        this.barOffset = 0;
        this.scrollLine = 0;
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
                painter.setColor(menuHighlightColor);
            } else {
                painter.setColor(menuTextColor);
            }

            if (labels[i] != null && labels[i].length() > 0) {
                if ((labelFlags[i] & 0x100) == 256) {
                    // textY is passed as the x position for left-aligned labels. Centred labels
                    // are anchored at mid-screen.
                    painter.drawText(labels[i], 0, labels[i].length(), (screenWidth - 8 - 0),
                        (screenWidth / 2), y, 1, 0, -1, -1);
                } else {
                    painter.drawText(labels[i], 0, labels[i].length(), (screenWidth - 8 - 0),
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
            currentMenu.heading--;
            if (currentMenu.heading < 0) {
                currentMenu.heading = ((currentMenu.boostTimer - 1));
            }
            Actor item = currentMenu.someObjects[((currentMenu.heading))];
            if (item.elevation != 0) found = true;
        }
        finishRequest();
    }


    private void nextItem() {
        boolean found = false;
        // Same rule as prevItem, moving forward with wrap to 0.
        while (!found) {
            currentMenu.heading++;
            if (currentMenu.heading >= currentMenu.boostTimer) {
                currentMenu.heading = ((0));
            }
            Actor item = currentMenu.someObjects[((currentMenu.heading))];
            if (item.elevation != 0) found = true;
        }
        finishRequest();
    }


    private void handleKeys(int keys) throws Exception {
        // All input is ignored until count reaches 400.
        if (count < 400) { return; }
        this.pendingKeys = keys;
        if (firstRun) {
            runSafely();
            firstRun = false;
        }

        // State 1 runs once on the first accepted key and moves to state 2. Either the demo setup
        // or updateState follows.
        if (stateCode == 1) {
            releaseSpriteRef(368);
            stateCode++;
            copyNameToField();
            if (detectDemoMode()) {
                int initial = gameData.lapProgress * 2;
                selectScript(4);
                levelData.offsetX = 2;
                levelData.select(initial, -1);
                levelData.clipHeight = 0;
                levelData.laps = 3;
                levelData.opponentCount = 2;
                levelData.visible = true;
                levelData.flag = 0;
                repaintNow();
                switchScene(8192);
            } else {
                updateState();
            }
            return;
        }

        // Menu handling below runs only in state 3.
        if (stateCode != 3) { return; }

        if (currentMenu.cameraAngle == 24 && (keys & 0x40) != 64) { return; }

        if (currentMenu.cameraAngle == 20 || currentMenu.cameraAngle == 24
                || currentMenu.cameraAngle == 22 || currentMenu.cameraAngle == 25) {
            if (isIdle()) { return; }
        }

        if (currentMenu.cameraAngle == 20 && (keys & 0x40) != 64) { return; }

        if ((keys & 0x80) == 128) {
            if (currentMenu.cameraAngle == 20) { return; }
            if (currentMenu.cameraAngle == 24) { return; }
            // On 0x80, menus 21 and 22 only make the repeated advanceCommand calls and skip all
            // other handling.
            if (currentMenu.cameraAngle == 21) { for (int _i = 0; _i < 3; _i++) { advanceCommand(); } return; }
            if (currentMenu.cameraAngle == 22) { for (int _i = 0; _i < 2; _i++) { advanceCommand(); } return; }
        }

        if (currentMenu.cameraAngle == 25) {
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
        if (screenMode == 4) {
            if ((keys & 0x80) == 128 || (keys & 0x40) == 64
                    || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152
                    || (keys & 0x200) == 512) {
                screenMode = prevScreenMode;
                if ((keys & 0x80) == 128 || (keys & 0x100) == 256
                        || (keys & 0x200000) == 2097152) {
                    if (cursorRow == 1) { screenMode = 0; handleActionCommand(); }
                    else { screenMode = 0; clearPendingRequest(); }
                } else {
                    screenMode = 0;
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

        } else if (screenMode == 5) {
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
                screenMode = prevScreenMode;
                screenMode = 0;
                if (confirmed) { confirmed = false; }
            }

            if ((keys & 1) == 1 || (keys & 0x40000) == 262144) {
                if (firstVisible > 0) { firstVisible--; }
            }
            if ((keys & 2) == 2 || (keys & 0x1000000) == 16777216) {
                if (listSize > pageSize) {
                    // Here the bound is listSize-1, not the page-based bound used for screenMode 4.
                    if (firstVisible < (listSize - 1)) {
                        firstVisible++;
                    }
                }
            }

        } else if (screenMode == 1) {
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
                sceneFlags = 0x1000;
            }

        } else {
          // The bar moves with left and right; confirm and back below serve it as every menu.
          if (currentMenu == barMenu) {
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

        applyPerspective(90.0F);
        cameraTransform.setIdentity();
        beginFrame();

        if (hasScene) {
            // The scene is always drawn at frame 0.
            itemPanel.baseAngle = 0;
            itemPanel.render(0, worldTransform, false);
        }
        endFrame();
    }


    private void drawStatBars() {
        if (!hasScene) { return; }

        int speed, acceleration, grip;
        switch (shownCar) {
            case 0:  speed = 85;  acceleration = 65;  grip = 80;  break;
            case 1:  speed = 85;  acceleration = 75;  grip = 80;  break;
            case 2:  speed = 93;  acceleration = 83;  grip = 75;  break;
            case 3:  speed = 100; acceleration = 100; grip = 100; break;
            case 4:  speed = 80;  acceleration = 50;  grip = 50;  break;
            case 5:  speed = 60;  acceleration = 60;  grip = 60;  break;
            default: speed = 50;  acceleration = 50;  grip = 50;  break;
        }

        // Bars show the part of each value above 50
        speed -= 50;
        acceleration -= 50;
        grip    -= 50;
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
        fillRect(55, 18, speed * barWidth / 50, 7, 10502208);
        painter.drawString(strings[250], 0, strings[250].length(),
            15, 25 + 5 - 5, 0);

        fillRect(54, 29, barWidth + 2, 9, 16777215);
        fillRect(55, 30, barWidth, 7, 0);
        fillRect(55, 30, acceleration * barWidth / 50, 7, 4235328);
        painter.drawString(strings[251], 0, strings[251].length(),
            15, 37 + 5 - 5, 0);

        fillRect(54, 41, barWidth + 2, 9, 16777215);
        fillRect(55, 42, barWidth, 7, 0);
        fillRect(55, 42, grip * barWidth / 50, 7, 4210848);

        // Marks the level the player currently holds.
        if (shownCar == gameData.pitchAngle) {
            painter.drawString(strings[223], 0, strings[223].length(),
                15, 61, 0);
        }
    }


    private void drawUnitInfo() {
        Actor item = currentMenu.someObjects[((currentMenu.heading))];
        int stat = keyToIndex(item.elevation);
        int current = item.posX;
        int max = gameData.pitchAngle;
        // The limit comes from the player's current level, while the cost is read for the shown
        // level.
        int limit = gameData.liveryColors[max][stat];
        this.displayText = "" + gameData.bestScore;
        // The length covers the prefix plus displayText, so the whole concatenation is drawn.
        painter.drawString(strings[237] + displayText, 0, strings[237].length() + displayText.length(),
            screenWidth >> 1, 12, 1);
        if (current != limit) {
            // Nothing is charged while the stat is still 0. At the limit, strings[223] replaces
            // the cost.
            int cost = 0;
            if (current > 0) {
                cost = costTable[shownCar][stat];
            }
            this.displayText = " " + cost;
            painter.drawString(strings[209] + displayText, 0, strings[209].length() + displayText.length(),
                screenWidth >> 1, 12 + 6 + 6, 1);
        } else {
            painter.drawString(strings[223], 0, strings[223].length(),
                screenWidth >> 1, 12 + 6 + 6, 1);
        }
    }


    // ===================== Drawing =====================

    private void drawScreen() {
        // The clip is reset first because the scroll area below narrows it, and a narrowed clip
        // would otherwise carry into the next frame.
        setClipRect(0, 0, screenWidth, screenHeight);
        int clipHeight = screenHeight;
        boolean showHint = false;
        // Cleared every frame so a value left from an earlier frame cannot suppress the hint check
        // further down.
        bannerShown = false;
        if (stateCode == 1) {
            fillRect(0, 0, screenWidth, screenHeight, 0);
            drawSpriteAt(368, 0, 0);
            painter.drawText(strings[204], 0, strings[204].length(), screenWidth - 16, screenWidth >> 1, 135, 1, 0, -1, -1);
        } else {
            // Only states 1 and 3 draw anything. Other states return before the popup and the
            // overlay sprite as well.
            if (stateCode != 3) {
                return;
            }
            if (sceneFlags == 4098 && screenMode != 1) {
                fillRect(0, 0, screenWidth, screenHeight, 0);
                try {
                    repaintNow();
                    openLabelScreen(getMenuTextFile(3), true);
                    // Adds screenHeight times 256 to the scroll offset, the same offset that is
                    // added to 1024 when the labels are drawn.
                    barOffset += screenHeight << 8;
                } catch (Exception e) {
                    e.printStackTrace();
                    assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\menu_share.hpp", 3971, e.toString());
                } catch (Error e) {
                    assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\menu_share.hpp", 3971, e.toString());
                }
            } else if (screenMode == 1) {
                fillRect(0, 0, screenWidth, screenHeight, 6646889);
                setClipRect(0, 4, screenWidth, barHeight);
                // One row beyond the rows that fit whole is drawn, so a partly visible line still
                // shows at the bottom of the clip.
                drawLabels(1024 + barOffset, scrollLine, barHeight / lineHeight + 1);
                // scroll bar
                if (barMax * lineHeight > barHeight && !barHidden) {
                    setClipRect(0, 0, screenWidth, screenHeight);
                    fillRect(screenWidth - 4, 4, 3, barHeight, 16711680);
                    // The thumb position scales hitCounter over barMax into the track, which is
                    // barHeight - 6 tall and starts 4 pixels down. With barHeight 100, lineHeight
                    // 10, barMax 20 and hitCounter 5, thumbY is 94 * 5 / 20 + 4 = 27 and the thumb
                    // is 94 * 10 / 20 = 47 tall.
                    int thumbY = (barHeight - 6) * scrollLine / barMax + 4;
                    int thumbHeight;
                    if ((thumbHeight = (barHeight - 6) * (barHeight / lineHeight) / barMax) > barHeight - 6) {
                        thumbHeight = barHeight - 6;
                    }
                    fillRect(screenWidth - 3, 3 + thumbY, 1, thumbHeight, 16777215);
                }
                setClipRect(0, 0, screenWidth, screenHeight);
                drawFrame();
                drawText(13, 1);
            } else {
                // Returning here also skips the popup and the overlay sprite.
                if (currentMenu == null) {
                    return;
                }
                setClipRect(0, 0, screenWidth, clipHeight);
                paintMenu(clipHeight);
                drawFrame();
                Actor selected = currentMenu.someObjects[currentMenu.heading];
                int action = selected.elevation;
                if (screenMode != 4 && screenMode != 5 && screenMode != 6) {
                    if (currentMenu.cameraAngle == 22) {
                        if (!isIdle()) {
                            drawText(272, 0);
                        }
                    } else if (currentMenu.cameraAngle != 20) {
                        if (currentMenu.cameraAngle == 24) {
                            if (!isIdle()) {
                                drawText(13, 1);
                            }
                        } else if (currentMenu.cameraAngle == 25) {
                            if (!isIdle()) {
                                drawText(13, 1);
                            }
                        } else if (action != 0
                                && (currentMenu.someObjects[currentMenu.heading].elevation & 0x2000) == 0
                                && (action != 264 || action == 264 && currentMenu.someObjects[currentMenu.heading].posX <= gameData.bestLapsA[careerTier] && careerTier <= gameData.lapProgress)) {
                            showHint = true;
                        }
                    }
                    if (currentMenu == barMenu) {
                        drawText(10, 1);
                    } else if (currentMenu.cameraAngle != 25 && currentMenu.cameraAngle != 24 && currentMenu.cameraAngle != 20 && currentMenu.cameraAngle != 22 || !isIdle()) {
                        drawText(13, 1);
                    }
                } else {
                    drawText(11, 0);
                    drawText(267, 1);
                }
                // Mode 3 shows only the centred title text and returns, so no rows, popup or
                // overlay are drawn.
                if (screenMode == 3) {
                    painter.setColor(menuTextColor);
                    painter.drawString(titleText, 0, titleText.length(), screenWidth / 2, screenHeight / 2 - lineHeight, 1);
                    return;
                }
                int centerX = screenWidth >> 1;
                int y = screenHeight >> 2;
                if (currentMenu.cameraAngle == 4 || currentMenu.cameraAngle == 3) {
                    y = screenHeight >> 1;
                }
                boolean showTitle = true;
                if (currentMenu == barMenu) {
                    showTitle = false;
                    y = screenHeight - 40;
                } else if (currentMenu.cameraAngle != 20 && currentMenu.cameraAngle != 21 && currentMenu.cameraAngle != 24 && currentMenu.cameraAngle != 23 && currentMenu.cameraAngle != 22) {
                    if (currentMenu.cameraAngle == 25) {
                        showTitle = false;
                    } else if (currentMenu == barMenu || currentMenu.cameraAngle == 4 || currentMenu.cameraAngle == 3) {
                        showTitle = false;
                        y += 40;
                    }
                } else {
                    showTitle = true;
                    y = 24;
                }
                if (showTitle) {
                    if (currentMenu.background == 105) {
                        // This title is drawn 30 pixels lower than the others.
                        y += 30;
                    }
                    painter.drawString(strings[currentMenu.background], 0, strings[currentMenu.background].length(), centerX, y, 1);
                    y += 23;
                }
                int visibleRows = 3;
                if (currentMenu.cameraAngle == 4 || currentMenu.cameraAngle == 3) {
                    visibleRows = 1;
                }
                if (showHint && !bannerShown) {
                    drawText(11, 0);
                }
                // keep the selected row inside the visible window
                if (menuTop > currentMenu.heading) {
                    menuTop = currentMenu.heading;
                } else if (currentMenu.heading - menuTop > visibleRows - 1) {
                    menuTop = currentMenu.heading - visibleRows + 1;
                }
                if (currentMenu == barMenu) {
                    drawHeaderBand(y + 1);
                    int textId = currentMenu.someObjects[currentMenu.heading].accelX;
                    painter.setColor(menuHighlightColor);
                    painter.drawString(strings[textId], 0, strings[textId].length(), centerX, y + 2, 1);
                    // Bit 9 of count toggles the arrows, so they blink every 512 counts. The other
                    // list arrows test the same bit.
                    if (screenMode == 0 && (count & 0x200) == 0) {
                        drawSpriteAt(326, 3, y + 2);
                        drawSpriteAt(322, screenWidth - 12 - 9, y + 2);
                    }
                } else {
                    if (screenMode != 4 && screenMode != 5 && screenMode != 6 && menuTop != 0 && (count >> 9 & 1) != 0) {
                        drawDownArrow(screenWidth / 2, y);
                    }
                    int itemCount = currentMenu.boostTimer;
                    // These menu types list no rows, so a count of 0 skips the row loop.
                    if (currentMenu.cameraAngle == 20 || currentMenu.cameraAngle == 21 || currentMenu.cameraAngle == 24 || currentMenu.cameraAngle == 25) {
                        itemCount = 0;
                    }
                    if (currentMenu.cameraAngle == 22) {
                        itemCount = 0;
                    }
                    int row;
                    for (row = menuTop; row < itemCount && row < menuTop + visibleRows; row++) {
                        if (row != currentMenu.heading) {
                            painter.setColor(menuTextColor);
                        } else {
                            drawHeaderBand(y + 1);
                            painter.setColor(menuHighlightColor);
                        }
                        int textId;
                        if ((textId = currentMenu.someObjects[row].accelX) == 255) {
                            int barWidth = screenWidth >> 2;
                            fillRect(centerX - (barWidth >> 1), y + 6, barWidth, 8, currentMenu.someObjects[row].posX);
                        } else if (textId == 79) {
                            // Four progress steps make 100 percent, so progress 3 shows 75%.
                            // Higher progress is capped at 100.
                            int percent = gameData.bestLapsA[careerTier] * 100 / 4;
                            if (percent > 100) {
                                percent = 100;
                            }
                            displayText = "";
                            displayText = displayText + strings[textId];
                            displayText = displayText + " (";
                            displayText = displayText + percent;
                            displayText = displayText + "%)";
                            painter.drawString(displayText, 0, displayText.length(), centerX, y + 2, 1);
                        } else if (textId == 270) {
                            int nameId = animationFrames[careerTier][row];
                            painter.drawString(strings[nameId], 0, strings[nameId].length(), centerX, y + 2, 1);
                            int offset = painter.measureText(strings[nameId], 0, strings[nameId].length()) / 2;
                            offset += 14;
                            int sprite;
                            // Rows below the progress get sprite 314 and the row equal to it gets
                            // 306. Rows past it, or any row on a difficulty above
                            // unlockedDifficulty, get 310.
                            if (row <= gameData.bestLapsA[careerTier] && careerTier <= gameData.lapProgress) {
                                if (row < gameData.bestLapsA[careerTier]) {
                                    sprite = 314;
                                } else {
                                    sprite = 306;
                                }
                            } else {
                                sprite = 310;
                            }
                            drawSpriteAt(sprite, centerX - offset, y + 7);
                        } else if (textId == 203) {
                            displayText = "";
                            displayText = displayText + strings[textId];
                            displayText = displayText + " ";
                            displayText = displayText + volume;
                            painter.drawString(displayText, 0, displayText.length(), centerX, y + 2, 1);
                            if (row == currentMenu.heading && (count >> 9 & 1) == 1) {
                                if (volume > 0) {
                                    drawRightArrow(20, y + 7);
                                }
                                if (volume < 5) {
                                    drawLeftArrow(screenWidth - 20 - 4, y + 7);
                                }
                            }
                        } else {
                            painter.drawString(strings[textId], 0, strings[textId].length(), centerX, y + 2, 1);
                        }
                        y += 16;
                    }
                    // Shown when the loop stopped before the last item, meaning more rows lie
                    // below the window.
                    if (screenMode == 0 && row != currentMenu.boostTimer && itemCount > 0 && (count >> 9 & 1) == 1) {
                        drawUpArrow(screenWidth / 2, y + 3);
                    }
                }
            }
        }
        // popup box with its buttons
        if (screenMode == 4 || screenMode == 5 || screenMode == 6) {
            // Popup layers: a 2-pixel black border, a 1-pixel white border, the body, then a grey
            // strip of popupRowH for the buttons.
            fillRect(popupX - 2, popupY - 2, popupBoxW + 4, popupBoxH + popupRowH + 4, 0);
            fillRect(popupX - 1, popupY - 1, popupBoxW + 2, popupBoxH + popupRowH + 2, 16777215);
            fillRect(popupX, popupY - 0, popupBoxW, popupBoxH + 0, 6646889);
            fillRect(popupX, popupY + popupBoxH, popupBoxW, popupRowH, 5592405);
            painter.setColor(defaultHighlightColor);
            fillRect(popupX, popupY - 0, popupBoxW, 5, 5592405);
            // This arrow shows while wrapped lines remain after the visible window. The one at the
            // top shows while lines were skipped before it.
            if (firstVisible + selectLength < listSize - 1 && (count >> 9 & 1) == 1) {
                drawUpArrow(popupX + (popupBoxW >> 1), popupY + popupBoxH);
            }
            if (firstVisible > 0 && (count >> 9 & 1) == 1) {
                drawDownArrow(popupX + (popupBoxW >> 1), popupY + 3);
            }
            // Only wrapped lines firstVisible up to firstVisible + selectLength are drawn, which
            // makes the popup text scroll.
            painter.drawText(popupText, 0, popupText.length(), screenWidth - popupMargin * 3, screenWidth / 2, popupY + 5 - 0, 1, 0, firstVisible, firstVisible + selectLength);
            if (levelComplete) {
                String label = new String(strings[156]);
                displayText = "" + gameData.posX;
                String line = label + " " + displayText;
                // The total line sits one row of 16 pixels below the listSize rows of popup text.
                int lineY = popupY + 16 * (listSize + 1);
                painter.drawString(line, 0, line.length(), screenWidth >> 1, lineY, 1);
            }
            int buttonY;
            if (screenMode == 4) {
                painter.setColor(menuHighlightColor);
                // Index 1 sits at a third of the width and index 0 at two thirds; on a 240-wide
                // screen that is 80 and 160. cursorRow indexes this array, so it must be 0 or 1.
                int[] buttonX = new int[]{0, 0};
                buttonX[1] = screenWidth / 3;
                buttonX[0] = buttonX[1] * 2;
                buttonY = popupY + popupBoxH + 3;
                fillRect(buttonX[cursorRow] - 20, buttonY, 40, 13, 0);
                painter.drawString(strings[3], 0, strings[3].length(), buttonX[0], buttonY - 3 + 2, 1);
                painter.drawString(strings[2], 0, strings[2].length(), buttonX[1], buttonY - 3 + 2, 1);
            } else {
                painter.setColor(menuHighlightColor);
                int buttonCenter = screenWidth >> 1;
                buttonY = popupY + popupBoxH + 3;
                fillRect(buttonCenter - 20, buttonY, 40, 13, 0);
                painter.drawString(strings[12], 0, strings[12].length(), buttonCenter, buttonY - 3 + 2, 1);
            }
        }
        // The wait icon is drawn once inputHoldUntil falls below currentTime, and waitIconShown
        // records that it has been shown.
        if (carSwapPending && inputHoldUntil < currentTime) {
            drawSpriteAt(394, (screenWidth >> 1) - 8, (screenHeight >> 1) - 12);
            waitIconShown = true;
        }
    }


    /**
     * Draws a band 18 pixels high, with 2 black pixels, 1 white pixel and a 12-pixel body,
     * mirrored at the bottom.
     */
    private void drawHeaderBand(int y) {
        this.fillRect(0, y, this.screenWidth, 18, 0);
        this.fillRect(0, y + 2, this.screenWidth, 14, 16777215);
        this.fillRect(0, y + 3, this.screenWidth, 12, 6646889);
    }


    private void refreshView() {
        this.clearMessage();
    }


    private void handleLoadingKeys(int keys) throws Exception {
        // Flag 512 marks the game finished at any time. Flag 128 acts only once countdown reaches
        // 12: it releases sprite 332 first, then moves to state 8 in game mode 2 and to state 7
        // otherwise.
        if ((keys & 512) == 512) {
            this.finished = true;
        }

        if (this.countdown >= 12) {
            if ((keys & 128) == 128) {
                this.releaseSpriteRef(332);
                if (this.levelData.offsetX == 2) {
                    this.setState(8);
                } else {
                    this.setState(7);
                }
            }
        }
    }


    /**
     * Resets one enemy sprite. A state above 255 also serves as a skin id, and its low byte picks
     * the animation (0x103 plays animation 3 with skin 0x103). States 0 to 3 clear the skin.
     * States 4 to 255 keep the skin but clear animator slots 1 to 3.
     */
    private void setSpriteState(int index, int spriteState) {

        raceCars[index].player = false;
        raceCars[index].disabled = false;

        // states above 255 carry their own skin
        if (spriteState > 255) {
            raceCars[index].appearance.setPreset(spriteState);
        } else if (spriteState < 4) {
            raceCars[index].appearance.setPreset(-1);
        } else {
            raceCars[index].appearance.state[3] = -1;
            raceCars[index].appearance.state[1] = -1;
            raceCars[index].appearance.state[2] = -1;
        }

        // Only the low byte reaches the animator and the model, so the skin part of a large state
        // never becomes an animation index.
        raceCars[index].appearance.selectVariant(spriteState & 255, false, true);
        raceCars[index].setHandling(spriteState & 255);
    }


    private void initSprites() {
        int[] carChoices = new int[6];

        int i;
        for (i = 0; i < 6; ++i) {
            carChoices[i] = -1;
        }

        // hide default sprites
        for (i = 0; i < 3; ++i) {
            this.raceCars[i].disabled = true;
        }

        // player model
        if (carChoices[0] == -1) {
            carChoices[0] = this.gameData.pitchAngle;
        }

        // A selection up to 255 is an index into characterIds. A larger one is used as the skin id
        // directly.
        if (carChoices[0] <= 255) {
            this.raceCars[0].appearance.setPreset(this.gameData.bestLapsB[carChoices[0]]);
        } else {
            this.raceCars[0].appearance.setPreset(carChoices[0]);
        }

        this.raceCars[0].player = true;
        this.raceCars[0].disabled = false;
        this.raceCars[0].rollFactor = 128;
        this.raceCars[0].appearance.selectVariant(carChoices[0] & 255, true, true);
        this.raceCars[0].appearance.enhanced = true;
        this.raceCars[0].setHandling(carChoices[0] & 255);

        // Enemies fill raceCars 1 to enemyCount. carChoices holds 6 entries, so enemyCount must
        // stay at 5 or below.
        for (i = 1; i < this.levelData.opponentCount + 1; ++i) {
            this.raceCars[i].player = false;
            this.raceCars[i].disabled = false;
            if (carChoices[i] == -1) {
                // Random state per difficulty: 0 gives 0 to 1, 1 gives 0 to 2, 2 gives 1 to 2, 3
                // gives 2 to 3. Any other difficulty leaves the entry at -1.
                if (this.careerTier == 0) {
                    carChoices[i] = Math.abs(this.nextRandom()) % 2;
                } else if (this.careerTier == 1) {
                    carChoices[i] = Math.abs(this.nextRandom()) % 3;
                } else if (this.careerTier == 2) {
                    carChoices[i] = Math.abs(this.nextRandom()) % 2 + 1;
                } else if (this.careerTier == 3) {
                    carChoices[i] = Math.abs(this.nextRandom()) % 2 + 2;
                }
            }

            if (carChoices[i] <= 255) {
                this.raceCars[i].appearance.setPreset(-1);
            } else {
                this.raceCars[i].appearance.setPreset(carChoices[i]);
            }

            this.raceCars[i].appearance.selectVariant(carChoices[i] & 255, false, true);
            this.raceCars[i].setHandling(carChoices[i] & 255);
        }
    }


    // ===================== Assets =====================

    private void preloadImages() {
        // Any Throwable ends preloading quietly, and every ref after the failing one stays
        // unloaded.
        try {
            this.loadSpriteRef(202, false);

            int i;
            for (i = 0; i < 3; ++i) {
                this.loadSpriteRef(this.fixedStates[i], false);
            }

            this.loadSpriteRef(this.goSprites[this.languageIndex], false);
            this.loadSpriteRef(this.wrongWaySprites[this.languageIndex], false);
            this.loadSpriteRef(this.finishSprites[this.languageIndex], false);
            this.loadSpriteRef(this.bustedSprites[this.languageIndex], false);
            this.loadSpriteRef(198, false);
            this.loadSpriteRef(194, false);
            this.loadSpriteRef(190, false);
            this.loadSpriteRef(186, false);
            this.loadSpriteRef(182, false);
            this.loadSpriteRef(178, false);
            this.loadSpriteRef(174, false);
            this.loadSpriteRef(170, false);
            this.loadSpriteRef(166, false);
            this.loadSpriteRef(162, false);
            // Digit d maps to sprite ref 198 - 4 * d, so 7 maps to 170. These are the refs
            // preloaded just above, so number drawing finds them already loaded.
            this.digitImages = new int[10];
            this.digitImages[0] = 198;
            this.digitImages[1] = 194;
            this.digitImages[2] = 190;
            this.digitImages[3] = 186;
            this.digitImages[4] = 182;
            this.digitImages[5] = 178;
            this.digitImages[6] = 174;
            this.digitImages[7] = 170;
            this.digitImages[8] = 166;
            this.digitImages[9] = 162;
            this.loadSpriteRef(214, false);
            this.loadSpriteRef(210, false);
            this.loadSpriteRef(158, false);
            this.loadSpriteRef(154, false);
            this.loadSpriteRef(146, false);
            this.loadSpriteRef(142, false);
            this.loadSpriteRef(this.positionSprites[this.languageIndex], false);
            this.loadSpriteRef(this.lapSprites[this.languageIndex], false);
            this.loadSpriteRef(138, false);
            this.loadSpriteRef(206, false);

            return;
        } catch (Throwable var3) {
            return;
        }
    }


	private void drawLoadingScreen() {
		this.setClipRect(0, 0, this.screenWidth, this.screenHeight);
		this.fillRect(0, 0, this.screenWidth, this.screenHeight, 0);
		this.painter.setRgb(255, 255, 255);

		final int barHeight = (int)(this.screenHeight * 0.04f);
		final int barWidth = (int)(this.screenWidth * 0.8f);
		final int barY = (int)(this.screenHeight - this.screenHeight * 0.1f);
		final int barX = (int)(this.screenWidth * 0.1f);
		final int fillHeight = (int)(this.screenHeight * 0.02f);
		final int fillWidth = (int)(this.screenWidth * 0.78f);
		final int fillY = barY + (barHeight - fillHeight) / 2;
		final int fillX = barX + (barWidth - fillWidth) / 2;

		int textY = barY - 24;
		if (this.countdown < 12) {
			this.painter.drawString(this.strings[32], 0, this.strings[32].length(), this.screenWidth >> 1, textY + 0, 1);
		}

		// Hints are indexed by eventType / 2. Only stages 0..3 have one.
		final int hintRow = this.levelData.kind / 2;
		int hintColumn;
		if ((hintColumn = this.levelData.variant) < 4) {
			final int hintId = this.animationFrames[hintRow][hintColumn];
			textY -= 16;
			this.painter.drawString(this.strings[hintId], 0, this.strings[hintId].length(), this.screenWidth >> 1, textY + 0, 1);
		}

		if (this.countdown >= 12) {
			this.drawFrame();
			this.drawText(265, 0);
		}
		else {
			this.fillRect(barX, barY, barWidth, barHeight, 16777215);
			// The fill grows in twelfths, e.g. 6 ticks fills half of fillWidth.
			this.fillRect(fillX, fillY, this.countdown * fillWidth / 12, fillHeight, 16711680);
		}

		// resetRace sets this to -2, so it reaches 0 after two paints.
		if (this.countdown < 0) {
			++this.countdown;
		}
		int textOffset = 0;
		if (this.selectedIndex == 2 || this.selectedIndex == 1 || this.selectedIndex == 4) {
			textOffset = -2;
		}
		this.painter.drawText(this.strings[65], 0, this.strings[65].length(), this.screenWidth - 16, this.screenWidth >> 1, 8, 1, textOffset, -1, -1);
	}


	private void resetRace() throws Exception {
		this.repaintNow();
		// Negative so that drawLoadingScreen counts it up.
		this.countdown = -2;
		this.inputFlags = 0;
		this.keyHeld = false;
	}


	private void releaseObjects() {
		this.indices = null;
		this.vertexIndices = null;
		this.lastCursorY = 0;
		this.storyTextId = 0;
		this.freeResources();
		this.releaseRenderer();
		this.freeResources();
		this.stopSounds();
		this.releaseSpriteRef(this.levelData.nameIndex);
		this.refreshView();
		this.clearSkeleton();
		// Arrays are cleared from the end, and each bone and AI car is released before its slot is
		// nulled.
		if (this.propMeshes != null) {
			int i = this.propMeshes.length - 1;
			while (i >= 0) {
				this.propMeshes[i] = null;
				--i;
			}
			this.propMeshes = null;
		}

		if (raceCars != null) {
			int i;
			for (i = raceCars.length - 1; i >= 0; --i) {
				if (this.raceCars[i] != null) {
					this.raceCars[i].release();
					this.raceCars[i] = null;
				}
			}
		}

		if (this.aiCars != null) {
			int i = this.aiCars.length - 1;
			while (i >= 0) {
				if (this.aiCars[i] != null) {
					this.aiCars[i].release();
					this.aiCars[i] = null;
				}
				--i;
			}
		}
		if (this.allCarsA != null) {
			int i = this.allCarsA.length - 1;
			while (i >= 0) {
				this.allCarsA[i] = null;
				--i;
			}
			this.allCarsA = null;
		}
		if (this.actors != null) {
			int i = this.actors.length - 1;
			while (i >= 0) {
				this.actors = null;
				--i;
			}
			this.actors = null;
		}
		// Garbage collection is requested before resetLevel builds the next scene.
		System.gc();
		try {
			Thread.sleep(10L);
		}
		catch (Exception ignored) {
		}
	}


	private void resetLevel() throws Exception {
		this.releaseObjects();
		this.failed = false;
		this.enterScene();
	}


	private void handleDrivingKeys(final int keys) throws Exception {
		this.inputCooldown = 0;
		// 0x80 or 0x200 resumes or restarts. Any other keys accumulate until clearInputFlags
		// removes them.
		if ((keys & 0x80) == 0x80 || (keys & 0x200) == 0x200) {
			this.repaintNow();
			this.resumeOrRestart();
		}
		else {
			this.inputFlags |= keys;
			// a key pressed in this window before the start gives a boost
			if (this.gameTime < 4400 && this.gameTime > 3900 && ((this.inputFlags & 1) == 0x1 || (this.inputFlags & 0x40000) == 0x40000)) {
				this.raceCars[0].nitroTime = 6000;
				this.boostTime = 6000;
			}
		}
	}


	private void clearInputFlags(final int flags) {
		this.inputFlags &= ~flags;
		this.menuMode = 0;
		this.inputCooldown = 0;
	}


	private void runSafely() {
		Throwable t;
		try {
			this.stopMusic();
			if (this.volume > 0) {
				this.loadSound(420);
				this.playLooped(420);
			}
			return;
		}
		catch (Exception ex) {
			t = ex;
			ex.printStackTrace();
		}
		catch (Error error) {
			t = error;
		}
		assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_play_share.hpp", 90, t.toString());
	}


	private void stopMusic() {
		this.stopSound(420);
		if (!this.exitRequested) {
			this.stopSounds();
		}
	}


	private void advanceTime(final int delta) throws Exception {
		if ((this.cursorY & 0x8) == 0x0) {
			this.elapsedTime += delta;
			// Integer division truncates toward zero, so this holds once gameTime exceeds 4000.
			// For example, 4001 gives 999/1000 = 0, so cameraTimer runs through the last second
			// before the start.
			if ((5000 - this.gameTime) / 1000 <= 0) {
				this.cameraTimer += delta;
			}
		}
		if ((this.boostTime -= delta) < 0) {
			this.boostTime = 0;
		}
		this.cycleCameraPreset();
		if (delta != 0) {
			// Reciprocal of delta in 16.16 fixed point, e.g. delta 50 gives 1310. The delta != 0
			// guard above prevents division by zero.
			int inverseDelta = (int)(65536L / (long)delta);
			// keep the cars sorted by their sort key
			for (int i = 1; i < 6; i++) {
				final int key = this.allCarsA[i].relativeWaypoint;
				final Car part = this.allCarsA[i];
				int slot = i;
				while (this.allCarsA[slot - 1].relativeWaypoint > key) {
					this.allCarsA[slot] = this.allCarsA[slot - 1];
					if (--slot <= 0) {
						break;
					}
				}
				this.allCarsA[slot] = part;
			}
			for (int j = 0; j < 6; ++j) {
				this.actors[j].integrate(delta);
			}
			// physics runs in fixed steps of 31 ms
			this.stepCounter += delta;
			// Uses "> 31", so an exact 31 waits for the next call. The remainder carries over:
			// delta 100 gives three steps and leaves 7.
			while (this.stepCounter > 31) {
				for (int i = 0; i < 6; ++i) {
					this.actors[i].update(31, 2114);
				}
				this.stepCounter -= 31;
			}
			// Before 5000 ms nothing may move, so the results of the steps above are discarded.
			if (this.gameTime < 5000) {
				for (int i = 0; i < 6; ++i) {
					this.allCarsA[i].velX = 0;
					this.allCarsA[i].velZ = 0;
					this.allCarsA[i].yawRate = 0;
				}
			}
			for (int i = 0; i < 6; ++i) {
				// Only cars within 2000 of the player are tested. Each pair is visited once (j >
				// i), and only when both axis gaps are under 1500.
				if (this.allCarsA[i].disabled || this.allCarsA[i].distanceToCamera > 2000) {
					continue;
				}
				for (int j = i + 1; j < 6; ++j) {
					if (!this.allCarsA[j].disabled && this.allCarsA[j].distanceToCamera <= 2000) {
						int dx;
						if (Math.abs(dx = this.allCarsA[i].posX - this.allCarsA[j].posX) < 1500) {
							int dz;
							if (Math.abs(dz = this.allCarsA[i].posZ - this.allCarsA[j].posZ) < 1500) {
								this.allCarsA[i].collide(this.allCarsA[j], delta, inverseDelta);
							}
						}
					}
				}
			}
			if (!this.levelData.loaded) {
				this.spawnOpponents(delta);
			}
			for (int i = 0; i < 6; ++i) {
				this.actors[i].updatePhysics(delta, inverseDelta);
			}
		}
		this.checkFinish();
		if (this.mode == 4 || this.mode == 5) {
			// The 0.95 damping is applied per call, not per millisecond, so the slowdown depends
			// on the frame rate.
			this.raceCars[0].velX = (int)(this.raceCars[0].velX * 0.95f);
			this.raceCars[0].velZ = (int)(this.raceCars[0].velZ * 0.95f);
			for (int j = 0; j < this.levelData.chaserCount; ++j) {
				this.aiCars[j].velX = (int)(this.aiCars[j].velX * 0.95f);
				this.aiCars[j].velZ = (int)(this.aiCars[j].velZ * 0.95f);
			}
		}
		this.gameTime += delta;
		this.updateHeading(delta);
		this.updateCamera();
	}


	private void checkFinish() {
		if (this.mode == 1) {
			int currentLevelNo = 1;
			// Position is 1 plus each opponent that is a lap ahead (lapOffset < 0) or on the same
			// lap with more track progress.
			for (int i = 1; i < this.levelData.opponentCount + 1; ++i) {
				if (this.raceCars[i].gapToPlayer < 0 || (this.raceCars[i].gapToPlayer == 0 && this.raceCars[0].segmentProgress < this.raceCars[i].segmentProgress)) {
					++currentLevelNo;
				}
			}
			this.position = currentLevelNo;
		}
		if (this.raceCars[0].lap >= this.levelData.laps) {
			this.finishRace();
		}
	}


	private void setPosition(final int position) {
		// A non-positive position puts every chaser into aiState 4 and switches to state 5 instead
		// of finishing. A positive one forces the lap count so finishRace runs.
		if (position <= 0) {
			for (int i = 0; i < this.levelData.chaserCount; ++i) {
				this.aiCars[i].aiMode = 4;
			}
			this.setState(5);
			return;
		}

		this.position = position;
		this.raceCars[0].lap = this.levelData.laps;
		this.finishRace();
	}


	private void finishRace() {
		// Wraps the heading into 8388608..25165823 by shifting half a turn, masking, and shifting
		// back. For example, 0 becomes 16777216.
		if (this.raceCars[0].player) {
			(this.raceCars[0]).heading -= 8388608;
			final Car player = this.raceCars[0];
			player.heading &= 0xFFFFFF;
			(this.raceCars[0]).heading += 8388608;
			this.raceCars[0].player = false;
		}
		this.levelData.loaded = true;
		if (this.mode != 4) {
			this.setState(4);
		}
	}


	private void cycleCameraPreset() {
		if ((this.inputFlags & 0x10000) == 0x10000) {
			++this.cameraPreset;
			if (this.cameraPreset >= 3) {
				this.cameraPreset = 0;
			}
			this.updateCameraPreset();
			this.inputFlags &= ~0x10000;
		}
	}


	public final void updateCameraPreset() {
		if (!this.initialized) {
			return;
		}
		int cameraPreset = this.cameraPreset;
		// Any nonzero comboTimer overrides the selected preset with 11. A value of 1 picks the
		// side.
		if (this.comboTimer != 0) {
			cameraPreset = 11;
		}
		// Tilt and spin are 24-bit angles: -699050 is -15 degrees, -372827 is -8, 2097152 is 45,
		// 1631118 is 35 and 1165084 is 25.
		switch (cameraPreset) {
		case 0: {
			this.cameraHeight = -200;
			this.cameraPitch = 0;
			this.cameraOffset = -350;
			this.cameraTilt = -699050;
			this.cameraRoll = 0;
			this.cameraSpin = 0;
			break;
		}
		case 1: {
			this.cameraHeight = 10;
			this.cameraPitch = 0;
			this.cameraOffset = 20;
			this.cameraTilt = -372827;
			this.cameraRoll = 0;
			this.cameraSpin = 0;
			break;
		}
		case 2: {
			this.cameraHeight = 0;
			this.cameraPitch = 0;
			this.cameraOffset = 300;
			this.cameraTilt = 0;
			this.cameraRoll = 0;
			this.cameraSpin = 0;
			break;
		}
		case 3: {
			this.cameraHeight = 0;
			this.cameraPitch = 50;
			this.cameraOffset = 0;
			this.cameraTilt = 0;
			this.cameraRoll = 0;
			this.cameraSpin = -2097152;
			break;
		}
		case 4: {
			this.cameraHeight = 0;
			this.cameraPitch = -50;
			this.cameraOffset = 0;
			this.cameraTilt = 0;
			this.cameraRoll = 0;
			this.cameraSpin = 2097152;
			break;
		}
		case 10: {
			this.cameraHeight = -15000;
			this.cameraPitch = 0;
			this.cameraOffset = 400;
			this.cameraTilt = 0;
			this.cameraRoll = 0;
			this.cameraSpin = 1631118;
			break;
		}
		case 11: {
			this.cameraHeight = 0;
			this.cameraOffset = -350;
			this.cameraTilt = 0;
			this.cameraRoll = 0;
			if (this.comboTimer == 1) {
				this.cameraSpin = -1165084;
				this.cameraPitch = 25;
			}
			else {
				this.cameraSpin = 1165084;
				this.cameraPitch = -25;
			}
			break;
		}
		default:
			break;
		}
		// Tests the stored preset, not the override, so preset 11 also gets the +250.
		if (this.cameraPreset != 2) {
			this.cameraHeight += 250;
		}
		this.cameraYaw = this.cameraHeight;
	}


	private void spawnOpponents(final int delta) {
		int min = 0;
		final int racers = this.levelData.opponentCount + 1;
		final int h = this.levelData.chaserCount;
		// Chasers appear only at heat 100 or more and after 15000 ms. A lone racer allows all
		// h of them. Otherwise one is allowed per opponent more than 5000 away, capped at h.
		if (this.levelData.heat >= 100 && this.gameTime >= 15000) {
			if (racers == 1) {
				min = h;
			}
			else if (racers > 1) {
				for (int i = 1; i < racers; ++i) {
					int distance;
					if ((distance = this.raceCars[i].distanceToCamera) > 5000 && min < h) {
						++min;
					}
				}
			}
			this.spawnTimer += delta;
			// At most one car is activated per call, because of the break. respawnCar resets
			// spawnTimer, so spawns are at least 5000 ms apart.
			if (min > 0 && this.spawnTimer > 5000 && this.raceCars[0].elapsed > 2000) {
				for (int j = 0; j < min; ++j) {
					if (this.aiCars[j].disabled) {
						this.aiCars[j].disabled = false;
						this.aiCars[j].aiModeTime = 0;
						this.aiCars[j].lap = this.raceCars[0].lap;
						++this.activeOpponents;
						this.respawnCar(j, false);
						break;
					}
				}
			}
			if (this.raceCars[0].elapsed > 2000) {
				for (int k = 0; k < h; ++k) {
					// A chaser is withdrawn only when it is both beyond 5000 and hidden for over
					// 5000 ms. activeOpponents tracks every switch in both directions.
					if (!this.aiCars[k].disabled && this.aiCars[k].distanceToCamera > 5000 && this.aiCars[k].unseenTime > 5000) {
						this.aiCars[k].disabled = true;
						--this.activeOpponents;
					}
				}
			}
		}
	}


	private void respawnCar(final int index, final boolean behind) {
		// Each node takes 5 ints: [0] x and [1] z (both shifted by 4 into world units), and [2] an
		// angle shifted by 8 into the 24-bit range.
		int node = this.raceCars[0].waypoint;
		boolean reverse;
		int launchSpeed;
		if (!behind) {
			boolean b = false;
			if (this.nextRandom() >= 1778384896) {
				// Twelve nodes ahead, wrapping past nodeCount into the next lap.
				node += 12;
				this.aiCars[index].aiMode = 6;
				if (node >= this.aiCars[index].routeLength) {
					node -= this.aiCars[index].routeLength;
					++this.aiCars[index].lap;
				}
				launchSpeed = this.raceCars[0].speed >> 1;
			}
			else {
				// Two nodes back, wrapping below zero into the previous lap.
				node -= 2;
				this.aiCars[index].aiMode = 0;
				if (node < 0) {
					node += this.aiCars[index].routeLength;
					--this.aiCars[index].lap;
				}
				launchSpeed = this.raceCars[0].speed + 3000;
				// The launch speed never drops below a quarter of maxSpeed.
				if (launchSpeed < this.aiCars[index].maxSpeed >> 2) {
					launchSpeed = this.aiCars[index].maxSpeed >> 2;
				}
			}
			// Adds a quarter turn (4194304) to the node angle. The other branch adds a half turn
			// (8388608), giving a reversed heading.
			this.aiCars[index].heading = (this.aiCars[index].route[node * 5 + 2] << 8) + 4194304 & 0xFFFFFF;
			this.aiCars[index].reversing = false;
			reverse = b;
		}
		else {
			launchSpeed = 0;
			node += 12;
			this.aiCars[index].aiMode = 4;
			if (node >= this.aiCars[index].routeLength) {
				node -= this.aiCars[index].routeLength;
				++this.aiCars[index].lap;
			}
			this.aiCars[index].heading = (this.aiCars[index].route[node * 5 + 2] << 8) + 8388608 & 0xFFFFFF;
			this.aiCars[index].reversing = true;
			reverse = true;
		}
		this.aiCars[index].backwards = reverse;
		this.aiCars[index].posZ = this.aiCars[index].route[node * 5 + 1] << 4;
		this.aiCars[index].posX = this.aiCars[index].route[node * 5 + 0] << 4;
		this.aiCars[index].waypoint = node;
		this.aiCars[index].respawn(node);
		this.aiCars[index].distanceToCamera = 2000;
		this.aiCars[index].unseenTime = 0;
		this.aiCars[index].aiModeTime = 0;
		this.aiCars[index].lastBumpTime = 0;
		// Sine values times speed, shifted by 14, give the velocity components. The same shift is
		// used for every lookup in this class.
		this.aiCars[index].velX = -this.lookupSineInterp(this.aiCars[index].heading >> 8) * launchSpeed >> 14;
		this.aiCars[index].velZ = -this.lookupSineOffset(this.aiCars[index].heading >> 8) * launchSpeed >> 14;
		this.aiCars[index].speed = 0;
		this.aiCars[index].parked = false;
		this.aiCars[index].elapsed = 0;
		this.aiCars[index].maxSpeed = this.aiCars[index].baseMaxSpeed;
		this.aiCars[index].reverseTimer = 0;
		this.spawnTimer = 0;
	}


	private void updateCameraView() {
		if (this.mode != 7 && this.mode != 3) {
			this.updateCamera();
		}
		// The 3D view leaves 36 pixels at the top and 16 at the bottom for the HUD.
		this.setClipRect(0, 36, this.screenWidth, this.screenHeight - 36 - 16);
		this.drawBackdrop();
		GameScreen.screenGraphics.setClip(0, 36, this.screenWidth, this.screenHeight - 36 - 16);
		this.beginFrame();
		this.drawMeshes();
		this.drawSprites();
		if (this.raceCars[0].backwards) {
			for (int i = 0; i < 6; ++i) {
				if (!this.allCarsA[i].disabled) {
					this.allCarsA[i].render();
				}
			}
		}
		else {
			// Draw order follows the sortKey order. It runs backwards unless the player faces
			// reverse.
			for (int j = 5; j > -1; --j) {
				if (!this.allCarsA[j].disabled) {
					this.allCarsA[j].render();
				}
			}
		}
		this.endFrame();
		this.drawRaceHud();
		++this.frameCount;
	}


	private void updateHeading(final int delta) {
		if (!this.initialized) {
			return;
		}
		this.cameraX = this.raceCars[0].posX;
		this.cameraZ = this.raceCars[0].posZ;
		this.cameraY = this.raceCars[0].posY;
		if (this.replayMode) {
			return;
		}

		this.objectCount = this.raceCars[0].heading;
		if (this.mode == 5) {
			this.objectCount = this.angleY + 1048576;
		}
		this.objectCount &= 0xFFFFFF;

		// take the shorter way round the 24-bit angle
		if (this.angleY - this.objectCount > 8388608) {
			this.angleY -= 16777216;
		}
		else if (this.angleY - this.objectCount < -8388608) {
			this.angleY += 16777216;
		}
		this.angleY -= this.objectCount;
		// Eases angleY toward objectCount. The offset is pre-shifted by 4 and the cosine by 4 so
		// their product stays inside int range, then shifted by 8 more (16 bits in total). Here
		// the angle is relative to the target, so it is added back and masked afterwards.
		this.angleY = ((this.angleY >> 4) * (this.lookupCosineInterp(-12 * delta) >> 4) >> 8);
		this.angleY += this.objectCount;
		this.angleY &= 0xFFFFFF;
	}


	private void updateCamera() {
		if (this.mode != 7) {
			// The base distance is 50 plus speed/2500 plus the boost terms, clamped to 40..120. It
			// is fed to setFieldOfView. In replay, with a mode other than 7, it stays at 50.
			this.cameraDistance = 50.0f;
		}
		if (!this.replayMode) {
			this.cameraDistance += this.raceCars[0].speed / 2500.0f;
			if (this.raceCars[0].nitroTime > 0) {
				if (this.raceCars[0].nitroTime > 750) {
					this.cameraDistance += (3000 - this.raceCars[0].nitroTime) / 100.0f;
				}
				else {
					this.cameraDistance += this.raceCars[0].nitroTime / 40f;
				}
			}
			if (this.cameraDistance >= 120.0f) {
				this.cameraDistance = 120.0f;
			}
			else if (this.cameraDistance <= 40f) {
				this.cameraDistance = 40f;
			}
		}
		if (this.initialized) {
			this.applyPerspective(this.cameraDistance);
		}
		int yaw;
		if (this.cameraPreset != 2 && this.cameraPreset != 10) {
			// The pull-back is speed >> 5 clamped to -300..500, then shifted by the boost timer
			// relative to 1500.
			this.cameraYaw = this.raceCars[0].speed >> 5;
			if (this.cameraYaw < -300) {
				this.cameraYaw = -300;
			}
			else if (this.cameraYaw > 500) {
				this.cameraYaw = 500;
			}
			if (this.raceCars[0].nitroTime > 0) {
				this.cameraYaw += (this.raceCars[0].nitroTime - 1500) / 50;
			}
			yaw = this.cameraYaw + this.cameraHeight;
		}
		else {
			yaw = this.cameraHeight;
		}
		this.cameraYaw = yaw;
		final int offsetX = this.lookupSineInterp(this.angleY >> 8) * this.cameraYaw >> 14;
		final int offsetZ = this.lookupSineOffset(this.angleY >> 8) * this.cameraYaw >> 14;
		this.cameraTransform.setIdentity();
		this.cameraTransform.postTranslate((this.cameraX + offsetX) * 0.00390625f, (this.cameraY + this.cameraOffset) * 0.00390625f, (this.cameraZ + offsetZ) * 0.00390625f);
		final int cameraTilt = this.cameraTilt;
		final int cameraRoll = this.cameraRoll;
		final int cameraSpin = this.cameraSpin;
		if (this.cameraPreset == 2) {
			final int heading = this.objectCount;
			this.cameraTransform.postRotate(heading * 2.1457672E-5f, 0.0f, 1.0f, 0.0f);
			this.cameraTransform.postRotate(cameraTilt * 2.1457672E-5f, 1.0f, 0.0f, 0.0f);
			this.cameraTransform.postRotate(cameraRoll * 2.1457672E-5f, 0.0f, 0.0f, 1.0f);
			this.cameraTransform.postRotate(cameraSpin * 2.1457672E-5f, 0.0f, 1.0f, 0.0f);
			return;
		}
		if (this.cameraPreset == 10) {
			final int heading = this.objectCount + 8388608;
			this.cameraTransform.postRotate(heading * 2.1457672E-5f, 0.0f, 1.0f, 0.0f);
			this.cameraTransform.postRotate(cameraTilt * 2.1457672E-5f, 1.0f, 0.0f, 0.0f);
			this.cameraTransform.postRotate(cameraRoll * 2.1457672E-5f, 0.0f, 0.0f, 1.0f);
			this.cameraTransform.postRotate(cameraSpin * 2.1457672E-5f, 0.0f, 1.0f, 0.0f);
			return;
		}
		this.cameraTransform.postRotate(this.angleY * 2.1457672E-5f, 0.0f, 1.0f, 0.0f);
		this.cameraTransform.postRotate(cameraTilt * 2.1457672E-5f, 1.0f, 0.0f, 0.0f);
		this.cameraTransform.postRotate(cameraRoll * 2.1457672E-5f, 0.0f, 0.0f, 1.0f);
		this.cameraTransform.postRotate(cameraSpin * 2.1457672E-5f, 0.0f, 1.0f, 0.0f);
		// Look-ahead for the ground probe, e.g. distance 60 gives (6.5 - 1) * 256 = 1408.
		final int offsetXA = (int)((6.5f - this.cameraDistance / 60.0f) * 256.0f);

		// probe the ground on both sides ahead of the car and keep the nearer hit
		this.collisionState.bestScore = this.raceCars[0].wheels[2].bestScore;
		this.collisionState.posX = this.raceCars[0].wheels[2].posX;
		this.collisionState.elevation = this.raceCars[0].wheels[2].elevation;
		this.collisionState.cellSize = this.raceCars[0].wheels[2].cellSize;
		final int lookupSineInterp = this.lookupSineInterp(this.angleY >> 8);
		final int lookupSineOffset;
		final int sideX = -(lookupSineOffset = this.lookupSineOffset(this.angleY >> 8));
		final int sideZ = lookupSineInterp;
		final int aheadX = this.cameraX + (lookupSineInterp * offsetXA >> 14);
		final int aheadZ = this.cameraZ + (lookupSineOffset * offsetXA >> 14);
		final int leftX = aheadX + (sideX * -300 >> 14);
		final int leftZ = aheadZ + (sideZ * -300 >> 14);
		// Ground samples use x << 8 and the negated z << 8. A faceIndex of -1 means no hit, so the
		// probe point at camera height is used instead.
		this.meshSink.walkTriangle(leftX << 8, -leftZ << 8, this.collisionState);
		if (this.collisionState.cellSize == -1) {
			this.collisionState.bestScore = leftX << 8;
			this.collisionState.posX = -leftZ << 8;
			this.collisionState.elevation = this.cameraY << 8;
		}
		// Forward distance of the hit along the view direction. The smaller of the two sides is
		// kept.
		int nearest = ((this.collisionState.bestScore >> 8) - this.cameraX) * lookupSineInterp + ((-this.collisionState.posX >> 8) - this.cameraZ) * lookupSineOffset >> 14;
		this.collisionState.bestScore = this.raceCars[0].wheels[3].bestScore;
		this.collisionState.posX = this.raceCars[0].wheels[3].posX;
		this.collisionState.elevation = this.raceCars[0].wheels[3].elevation;
		this.collisionState.cellSize = this.raceCars[0].wheels[3].cellSize;
		final int aheadX2 = this.cameraX + (lookupSineInterp * offsetXA >> 14);
		final int aheadZ2 = this.cameraZ + (lookupSineOffset * offsetXA >> 14);
		final int rightX = aheadX2 - (sideX * -300 >> 14);
		final int rightZ = aheadZ2 - (sideZ * -300 >> 14);
		this.meshSink.walkTriangle(rightX << 8, -rightZ << 8, this.collisionState);
		if (this.collisionState.cellSize == -1) {
			this.collisionState.bestScore = rightX << 8;
			this.collisionState.posX = -rightZ << 8;
			this.collisionState.elevation = this.cameraY << 8;
		}
		final int rightDistance = ((this.collisionState.bestScore >> 8) - this.cameraX) * lookupSineInterp + ((-this.collisionState.posX >> 8) - this.cameraZ) * lookupSineOffset >> 14;
		if (nearest > rightDistance) {
			nearest = rightDistance;
		}
		this.angleX -= 0;
		this.angleX = this.angleX * 200 >> 8;
		this.angleX += 0;
		this.cameraTransform.postRotate(-(this.angleX * 2.1457672E-5f), 1.0f, 0.0f, 0.0f);
		// The scale factors reduce to nearest / 256.
		this.cameraTransform.postTranslate(0.0f, 2.0f, nearest * 0.00390625f * 256.0f * 0.00390625f);
	}


	private void restartRace() throws Exception {
		this.stepCounter = 0;
		this.inputFlags = 0;
		this.frameCount = 0;
		// Starts one second back so the first check after a restart is already due.
		this.lastCheckTime = this.gameTime - 1000;
		this.clearMessage();
		this.comboCount = 0;
		this.elapsedTime = 0;
		this.raceCars[0].player = true;
		this.raceCars[0].appearance.enhanced = true;
		// Runs 200 ms of simulation to settle positions and the camera. While gameTime is below
		// 5000, cars are held still.
		for (int i = 0; i < 2; ++i) {
			this.advanceTime(100);
		}
	}


   private void drawRaceHud() {
      long currentTimeMillis;
      // The panel is redrawn only when the millisecond clock has advanced since the last redraw.
      if ((currentTimeMillis = System.currentTimeMillis()) - this.lastHudTime > 0L) {
         this.drawHudPanel();
         this.lastHudTime = currentTimeMillis;
      }
      this.drawRaceInfo();
      if (this.raceCars[0].backwards && this.raceCars[0].player && this.raceCars[0].speed > 0) {
         if (this.wrongWayStart != 0) {
            // The warning shows only after 1500 ms of continuous wrong-way driving. wrongWayStart
            // holds when that began; 0 means no timing is running.
            if (this.gameTime - this.wrongWayStart > 1500) {
               int x = (this.screenWidth >> 1) - 88;
               this.drawSpriteAt(this.wrongWaySprites[this.languageIndex], x, this.screenHeight >> 1);
            }
         } else {
            this.wrongWayStart = this.gameTime;
         }
      } else if (this.wrongWayStart > 0) {
         this.wrongWayStart = 0;
      }
      this.setClipRect(0, 0, this.screenWidth, this.screenHeight);
      if (this.gameTime < 6000) {
         // Countdown: 3, 2, 1, then the start sprite
         int step = (5000 - this.gameTime) / 1000;
         // Java division truncates toward zero, so raceTime 5001 to 5999 would also give step 0
         // and keep the start sprite up. Forcing -1 ends it exactly at 5000.
         if (5000 - this.gameTime < 0) {
            step = -1;
         }
         switch (step) {
            case 0:
               {
                  // spriteInfo holds two packed ints per sprite. The high halves are horizontal
                  // (offset at +0, width at +1) and the low halves vertical (offset at +0, height
                  // at +1).
                  int halfWidth = (short) ((this.packedData[this.goSprites[this.startSpriteIndex] + 1] & ~0xffff) >> 16) >> 1;
                  short offsetX = (short) ((this.packedData[this.goSprites[this.startSpriteIndex] + 0] & ~0xffff) >> 16);
                  int x = (this.screenWidth >> 1) - offsetX - halfWidth;
                  this.setClipRect(0, 0, this.screenWidth, this.screenHeight);
                  // The shift binds looser than the minus, so y is (height - spriteHeight -
                  // offsetY) / 2.
                  this.drawSpriteAt(this.goSprites[this.languageIndex], x,
                        this.screenHeight - (short) (this.packedData[this.goSprites[this.startSpriteIndex] + 1] & 0xffff)
                        - (short) (this.packedData[this.goSprites[this.startSpriteIndex] + 0] & 0xffff) >> 1);
                  if (!this.goShown) {
                     this.goShown = true;
                  }
                  // The start step clears the 3, 2, 1 flags and step 3 clears goShown, so each
                  // flag is set once per countdown.
                  this.threeShown = false;
                  this.twoShown = false;
                  this.oneShown = false;
                  break;
               }
            case 1:
               this.setClipRect(0, 0, this.screenWidth, this.screenHeight);
               this.drawSpriteAt(this.fixedStates[step - 1], (this.screenWidth >> 1) - 32,
                     this.screenHeight - (short) (this.packedData[this.fixedStates[step - 1] + 1] & 0xffff)
                     - (short) (this.packedData[this.fixedStates[step - 1] + 0] & 0xffff) >> 1);
               if (!this.oneShown) {
                  this.oneShown = true;
               }
               break;
            case 2:
               this.setClipRect(0, 0, this.screenWidth, this.screenHeight);
               this.drawSpriteAt(this.fixedStates[step - 1], (this.screenWidth >> 1) - 32,
                     this.screenHeight - (short) (this.packedData[this.fixedStates[step - 1] + 1] & 0xffff)
                     - (short) (this.packedData[this.fixedStates[step - 1] + 0] & 0xffff) >> 1);
               if (!this.twoShown) {
                  this.twoShown = true;
               }
               break;
            case 3:
               this.setClipRect(0, 0, this.screenWidth, this.screenHeight);
               this.drawSpriteAt(this.fixedStates[step - 1], (this.screenWidth >> 1) - 32,
                     this.screenHeight - (short) (this.packedData[this.fixedStates[step - 1] + 1] & 0xffff)
                     - (short) (this.packedData[this.fixedStates[step - 1] + 0] & 0xffff) >> 1);
               if (!this.threeShown) {
                  this.threeShown = true;
                  this.goShown = false;
               }
               break;
            default:
               break;
         }
      } else if (this.messageEnd > this.gameTime && this.mode == 1) {
         if (this.messageText != null) {
            this.setClipRect(0, 0, this.screenWidth, this.screenHeight);
            this.painter.setRgb(255, 255, 255);
            this.painter.drawText(this.messageText, 0, this.messageText.length(), this.screenWidth - 16, this.screenWidth >> 1, (this.screenHeight >> 2) + 10, 1, 0, -1, -1);
         } else if (this.messageSprite != -1) {
            this.setClipRect(0, 0, this.screenWidth, this.screenHeight);
            this.drawSpriteAt(this.messageSprite, (this.screenWidth >> 1) - 68, (this.screenHeight >> 1) - 20);
         } else {
            // A message with neither text nor sprite ends at once. Its end moves just behind
            // raceTime, so the next frame clears it.
            this.messageEnd = this.gameTime - 1;
         }
      } else if (this.messageEnd > 0) {
         this.clearMessage();
      }
      if ((this.debugFlags & 2) != 0) {
         // Shows the player's coordinates with their low 8 bits dropped, only while debug bit 2 is
         // set.
         this.displayText = "" + (this.raceCars[0].posX >> 8);
         this.painter.drawString(this.displayText, 0, this.displayText.length(), this.screenWidth - 68, this.screenHeight - 68, 0);
         this.displayText = "" + (this.raceCars[0].posY >> 8);
         this.painter.drawString(this.displayText, 0, this.displayText.length(), this.screenWidth - 68, this.screenHeight - 58, 0);
         this.displayText = "" + (this.raceCars[0].posZ >> 8);
         this.painter.drawString(this.displayText, 0, this.displayText.length(), this.screenWidth - 68, this.screenHeight - 48, 0);
      }
   }


   private void drawRaceInfo() {
      this.setClipRect(0, 0, this.screenWidth, this.screenHeight);
      this.drawPosition();
      this.drawLap();
   }


   private void drawHudPanel() {
      this.setClipRect(0, 0, this.screenWidth, this.screenHeight);
      this.drawHudBackground();
      this.drawSpeedometer();
      this.drawNitroIcons();
      this.drawHeatBars();
      this.drawBoostBar();
      this.setClipRect(0, 0, this.screenWidth, this.screenHeight);
      this.drawFrame();
      if (this.mode == 1) {
         short spriteHeight = (short) (this.packedData[151] & 0xffff);
         // The height of sprite 150 is the low half of spriteInfo[151]. It is centered in a
         // 16-pixel strip at the bottom, so a 10-pixel sprite sits 3 pixels into it.
         this.drawSpriteAt(150, 0, this.screenHeight - 16 + (16 - spriteHeight >> 1));
      }
   }


   private void drawHudBackground() {
      this.drawSpriteAt(206, 0, 0);
   }


   private void drawSpeedometer() {
      int angle;
      // A negative speed would swing the needle below its rest angle, so it is clamped.
      if ((angle = this.raceCars[0].speed * 3) < 0) {
         angle = 0;
      }
      int needleX = this.lookupSineInterp(angle - 21000);
      int needleY = -this.lookupSineOffset(angle - 21000);
      screenGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      screenGraphics.setColor(16775581);
      // The needle pivots at (13, 13). Shifting the sin and cos results by 11 gives its pixel
      // offset.
      screenGraphics.drawLine(13, 13, 13 + (needleX >> 11), 13 + (needleY >> 11));
   }


   private void drawNitroIcons() {
      for (int i = 0; i < this.raceCars[0].nitroCount; i++) {
         this.drawSpriteAt(202, 63, 16 - i * 5);
      }
   }


   // Green to red by value; above the range the bar blinks red
   private int heatColor(int value) {
      // Negative means an earlier bar is not yet full; such a bar stays dark green.
      if (value < 0) {
         return 32768;
      }
      if (value > 25600) {
         // Alternates between dark red and red every 256 ms of count.
         if ((this.count & 0x100) != 0) {
            return 8388608;
         }
         return 16711680;
      }
      int red;
      int green;
      int clampedGreen;
      // Worked values: 6400 gives red 127, green 36 + 128 = 164; 12800 gives 255, 200; 25600 gives
      // red clamped from 510 to 255 and green 0.
      return ((red = value * 255 / 12800) > 255 ? 255 : red) << 16 | ((clampedGreen = (green = value < 12800 ? value * 72 / 12800 + 128
            : 200 - (value - 12800) * 200 / 12800) < 0 ? 0 : green) > 255 ? 255 : clampedGreen) << 8 | 0;
   }


   private void drawHeatBars() {
      // Each of the three bars covers 25600 of heat, 76800 in all, the same as maxHeat in
      // finishRace. Each later bar sees the heat less the bars before it. At heat 30000, bar 1
      // blinks (above 25600), bar 2 gets 4400 and bar 3 gets -21200.
      int heat = this.raceCars[0].damage;
      this.fillRect(71, 6, 18, 14, this.heatColor(heat));
      this.drawSpriteAt(210, 71, 6);
      heat -= 25600;
      this.fillRect(91, 6, 18, 14, this.heatColor(heat));
      this.drawSpriteAt(154, 90, 6);
      heat -= 25600;
      this.fillRect(108, 6, 18, 14, this.heatColor(heat));
      this.drawSpriteAt(142, 108, 6);
   }


   private void drawPosition() {
      this.drawSpriteAt(this.positionSprites[this.languageIndex], 72, 35);
      this.drawNumber(this.digitImages, this.position, 103, 38, 1, 8);
      // The field size is the opponents plus the player.
      this.drawNumber(this.digitImages, this.levelData.opponentCount + 1, 118, 38, 1, 8);
   }


   private void drawLap() {
      this.drawSpriteAt(this.lapSprites[this.languageIndex], 54, 47);
      int lap;
      // lap is zero-based and can pass the lap count after finishing, so the shown value stays
      // within 1..laps.
      if ((lap = this.raceCars[0].lap + 1) < 1) {
         lap = 1;
      } else if (lap > this.levelData.laps) {
         lap = this.levelData.laps;
      }
      this.drawNumber(this.digitImages, lap, 103, 49, 1, 8);
      this.drawNumber(this.digitImages, this.levelData.laps, 118, 49, 1, 8);
   }


   // Draws digits right to left, padding with zeros up to minDigits
   private void drawNumber(int[] digits, int value, int x, int y, int minDigits, int spacing) {
      // A value of 0 or below draws no digits here, so only the zero padding appears. Value 42 at
      // x 103 with spacing 8 puts the 2 at 103 and the 4 at 95.
      while (value > 0) {
         this.drawSpriteAt(digits[value % 10], x, y);
         minDigits--;
         value /= 10;
         x -= spacing;
      }
      while (minDigits > 0) {
         this.drawSpriteAt(digits[0], x, y);
         minDigits--;
         x -= spacing;
      }
   }


   private void drawBoostBar() {
      // The clamp writes back into levelData.heat, not only into the drawn value.
      if (this.levelData.heat > 100) {
         this.levelData.heat = 100;
      }
      int boost;
      int percent;
      int barWidth;
      // Width is boost scaled to 0..256, then to 108 pixels. Boost 50 gives 128, and 128 * 108 >>
      // 8 = 54. Zero or negative boost draws nothing.
      if ((barWidth = (percent = ((boost = this.levelData.heat) << 8) / 100) * 108 >> 8) > 0) {
         int color = 16558596;
         int seconds;
         // seconds - seconds / 2 equals seconds / 2 only for even seconds. A full bar is therefore
         // black during every even second of count.
         if (barWidth >= 108 && (seconds = this.count / 1000) - (seconds >> 1) == seconds >> 1) {
            color = 0;
         }
         this.fillRect(18, 28, barWidth, 5, color);
      }
   }


   private void clearMessage() {
      this.messageEnd = 0;
      this.messageSprite = -1;
      this.messageText = null;
   }


   private void handlePauseKeys(int keys) throws Exception {
      // Input is accepted at most once per 400 ms. count restarts on every accepted call, even
      // when no bit is handled.
      if (this.count < 400) {
         return;
      }
      this.count = 0;
      if (this.screenMode == 1) {
         if ((keys & 1) != 1 && (keys & 0x40000) != 0x40000) {
            // Scrolling stops once the last line is in view: scrollLine plus the visible lines
            // must stay below lineCount.
            if (((keys & 2) == 2 || (keys & 0x1000000) == 0x1000000) && this.scrollLine + this.barHeight / this.lineHeight < this.barMax) {
               this.scrollLine = this.scrollLine + 1;
            }
         } else if (this.scrollLine > 0) {
            this.scrollLine--;
            if (this.scrollLine < 0) {
               this.scrollLine = 0;
            }
         }
         if ((keys & 0x40) == 0x40 || (keys & 0x200) == 0x200) {
            this.clearLabels();
            return;
         }
      } else {
         if ((keys & 0x40) == 0x40) {
            this.pauseAction = 1;
            return;
         }
         if (this.screenMode == 7) {
            if ((keys & 0x80) == 0x80) {
               this.pauseAction = 2;
               return;
            }
         } else if ((keys & 0x80) != 0x80 && (keys & 0x100) != 0x100 && (keys & 0x200000) != 0x200000 && (keys & 0x200) != 0x200) {
            if ((keys & 1) == 1 || (keys & 0x40000) == 0x40000) {
               // Wraps over the five items and skips hidden ones. Items 0 and 2 are always
               // visible, so the loop ends.
               do {
                  this.pauseCursor--;
                  if (this.pauseCursor < 0) {
                     this.pauseCursor = 4;
                  }
               } while (!this.isPauseItemVisible(this.pauseCursor));
               return;
            }
            if ((keys & 2) == 2 || (keys & 0x1000000) == 0x1000000) {
               do {
                  this.pauseCursor++;
                  if (this.pauseCursor >= 5) {
                     this.pauseCursor = 0;
                  }
               } while (!this.isPauseItemVisible(this.pauseCursor));
               return;
            }
            if (this.pauseCursor == 2) {
               // Volume item: left lowers, right raises
               if ((keys & 4) != 4 && (keys & 0x100000) != 0x100000) {
                  if ((keys & 8) != 8 && (keys & 0x400000) != 0x400000) {
                     return;
                  }
                  // Volume ranges from 0 to 5. Raising it turns sound on; reaching 0 stops sound.
                  if (this.volume < 5) {
                     this.volume++;
                     this.soundOn = true;
                     this.setVolume(this.volume);
                     this.applyVolume(false);
                  }
               } else {
                  if (this.volume > 0) {
                     this.volume--;
                     this.setVolume(this.volume);
                     this.applyVolume(false);
                  }
                  if (this.volume == 0) {
                     this.stopMusic();
                  }
               }
               // Settings are applied after saving, then sound 417 plays as feedback at the new
               // volume.
               this.saveConfig();
               this.playSound(417);
            }
         } else if (this.pauseCursor != 2) {
            this.pauseAction = 2;
            return;
         }
      }
   }


   private boolean isPauseItemVisible(int item) {
      // In baseMode 2 only items 0 and 2 remain.
      if (this.difficulty == 2) {
         if (item == 4) {
            return false;
         }
         if (item == 1) {
            return false;
         }
         if (item == 3) {
            return false;
         }
      }
      return true;
   }


   private void processPauseAction() throws Exception {
      // Actions run only after drawPauseMenu has drawn the wait sprite 394 and set pauseConfirm.
      // The indicator is therefore on screen for a frame before endRace or restartRace runs.
      if (this.pauseAction != 0 && this.pauseConfirm) {
         if (this.pauseAction == 1) {
            if (this.screenMode == 7) {
               this.screenMode = 0;
            } else {
               // Back from the main menu takes the same path as item 0.
               this.pauseCursor = 0;
               this.pauseAction = 2;
            }
         }
         // Item 0 resumes with mode reset to difficulty, 1 leaves for state 8192, 3 opens text
         // resource 1, and 4 opens confirm screen 7. Confirming there ends the race and goes to
         // state 4097.
         if (this.pauseAction == 2) {
            if (this.screenMode == 7) {
               this.raceCars[0].nitroTime = 0;
               this.driftTime = 0;
               this.airTime = 0;
               this.repaintNow();
               this.switchScene(4097);
            } else if (this.pauseCursor == 0) {
               this.mode = this.difficulty;
               this.runSafely();
            } else if (this.pauseCursor == 3) {
               this.repaintNow();
               this.openLabelScreen(this.getMenuTextFile(1), false);
            } else if (this.pauseCursor == 1) {
               if (this.difficulty != 2) {
                  this.repaintNow();
                  this.switchScene(8192);
                  return;
               }
            } else if (this.pauseCursor == 4) {
               this.screenMode = 7;
            }
         }
         // Both are cleared so that an action runs only once.
         this.pauseAction = 0;
         this.pauseConfirm = false;
      }
   }


   private void drawPauseMenu() {
      if (this.screenMode == 1) {
         this.fillRect(0, 0, this.screenWidth, this.screenHeight, 6646889);
         this.setClipRect(0, 4, this.screenWidth, this.barHeight);
         int top = 1024 + this.barOffset;
         // lineHeight must be nonzero. One extra line is drawn to fill a partly visible last row.
         this.drawLabels(top, this.scrollLine, this.barHeight / this.lineHeight + 1);
         this.fillRect(0, top, this.screenWidth, this.barHeight - top, 255);
         if (this.barMax * this.lineHeight > this.barHeight && !this.barHidden) {
            this.setClipRect(0, 0, this.screenWidth, this.screenHeight);
            this.fillRect(this.screenWidth - 4, 4, 3, this.barHeight, 16711680);
            // The thumb scales the view to the whole text. With viewHeight 100, lineHeight 10,
            // lineCount 20 and scrollLine 5: thumbY = 94 * 5 / 20 + 4 = 27 and thumbHeight = 94 *
            // 10 / 20 = 47. lineCount is above 0 here because of the enclosing test.
            int thumbY = (this.barHeight - 6) * this.scrollLine / this.barMax + 4;
            int thumbHeight;
            if ((thumbHeight = (this.barHeight - 6) * (this.barHeight / this.lineHeight) / this.barMax) > this.barHeight - 6) {
               thumbHeight = this.barHeight - 6;
            }
            this.fillRect(this.screenWidth - 3, 3 + thumbY, 1, thumbHeight, 16777215);
         }
         this.drawFrame();
         this.drawText(13, 1);
         return;
      }
      this.setClipRect(0, 0, this.screenWidth, this.screenHeight);
      int menuHeight = this.screenHeight;
      this.fillRect(-2, -2, this.screenWidth + 4, menuHeight + 4, 0);
      this.fillRect(-1, -1, this.screenWidth + 2, menuHeight + 2, 16777215);
      this.fillRect(0, 0, this.screenWidth, menuHeight, 5592405);
      this.fillRect(3, 3, this.screenWidth - 6, menuHeight - 6, 6646889);
      int y = 16;
      if (this.screenMode == 7) {
         this.painter.drawText(this.strings[42], 0, this.strings[42].length(), this.screenWidth - 8, this.screenWidth >> 1, this.barHeight >> 1, 5, 0, -1, -1);
         this.drawFrame();
         this.drawText(3, 1);
         this.drawText(2, 0);
      } else {
         this.painter.drawString(this.strings[34], 0, this.strings[34].length(), this.screenWidth >> 1, 13, 5);
         y += 8;
         // The highlight row comes from the cursor index: 16-pixel rows starting at y 32.
         this.fillRect(0, 32 + 16 * this.pauseCursor, this.screenWidth, 16, 8947848);
         if (this.isPauseItemVisible(0)) {
            y += 16;
            this.painter.drawString(this.strings[36], 0, this.strings[36].length(), this.screenWidth >> 1, 37, 5);
         }
         if (this.isPauseItemVisible(1)) {
            y += 16;
            this.painter.drawString(this.strings[39], 0, this.strings[39].length(), this.screenWidth >> 1, y - 3, 5);
         }
         if (this.isPauseItemVisible(2)) {
            y += 16;
            this.displayText = "" + this.strings[203] + " " + this.volume;
            this.painter.drawString(this.displayText, 0, this.displayText.length(), this.screenWidth >> 1, y - 3, 5);
         }
         // The arrows blink on bit 9 of count, and each one hides at its end of the 0..5
         // range.
         if (this.pauseCursor == 2 && (this.count >> 9 & 1) == 1) {
            if (this.volume > 0) {
               this.drawLeftArrow(20, y - 3);
            }
            if (this.volume < 5) {
               this.drawRightArrow(this.screenWidth - 20 - 4, y - 3);
            }
         }
         if (this.isPauseItemVisible(3)) {
            y += 16;
            this.painter.drawString(this.strings[28], 0, this.strings[28].length(), this.screenWidth >> 1, y - 3, 5);
         }
         if (this.isPauseItemVisible(4)) {
            y += 16;
            this.painter.drawString(this.strings[37], 0, this.strings[37].length(), this.screenWidth >> 1, y - 3, 5);
         }
         this.drawFrame();
         this.drawText(36, 1);
         if (this.pauseCursor != 2) {
            this.drawText(11, 0);
         }
      }
      // pauseConfirm records whether the wait sprite was drawn this frame.
      if (this.pauseAction != 0) {
         this.drawSpriteAt(394, (this.screenWidth >> 1) - 8, (this.screenHeight >> 1) - 12);
         this.pauseConfirm = true;
      } else {
         this.pauseConfirm = false;
      }
   }


   private void initPause() throws Exception {
      this.pauseTimer = 0;
      this.count = 0;
      this.pauseConfirm = false;
      this.pauseAction = 0;
      this.stopMusic();
      this.resetInput();
      // Every pause opens on item 0 of the main menu.
      this.pauseCursor = 0;
      this.screenMode = 0;
   }


   private void handleResultKeys(int keys) throws Exception {
      if (this.count < 400) {
         return;
      }
      if (this.resultStep == 0) {
         if ((keys & 0x80) == 0x80 || (keys & 0x100) == 0x100 || (keys & 0x200000) == 0x200000) {
            // Demo sets count to 10000, the limit updateResults checks, instead of advancing
            // the step.
            if (false) {
               this.count = 10000;
               return;
            }
            this.count = 0;
            this.resultStep++;
            // A failed raceType 2 run goes straight to menu 8 with music 3.
            if (!this.qualified && this.levelData.offsetX == 2) {
               this.selectScript(3);
               this.setState(8);
            }
            return;
         }
      } else if (this.resultStep == 1) {
         if ((keys & 0x80) == 0x80 || (keys & 0x100) == 0x100 || (keys & 0x200000) == 0x200000) {
            this.count = 0;
            this.resultStep = 0;
            if (this.timeTrial) {
               this.leaveResults(4097);
               this.setScreen(this.barMenu);
            } else {
               if (this.levelData.offsetX == 2) {
                  if (!this.qualified) {
                     this.selectScript(3);
                  }
                  this.setState(8);
                  return;
               }
               this.leaveResults(4097);
            }
            this.resultState = 0;
            return;
         }
      } else {
         // Past step 1, only bit 0x80 continues a qualified run; raceType 2 then goes to state
         // 131072.
         if ((keys & 0x80) == 0x80 && this.qualified) {
            if (this.levelData.offsetX == 2) {
               this.leaveResults(131072);
               return;
            }
            this.leaveResults(4097);
            this.resultState = 0;
            return;
         }
         if ((keys & 0x80) == 0x80 || (keys & 0x100) == 0x100 || (keys & 0x200000) == 0x200000) {
            this.leaveResults(4097);
         }
      }
   }


   private void leaveResults(int state) throws Exception {
      // Turns off the coordinate readout drawn by drawHud.
      this.debugFlags &= ~2;
      this.resultStep = 0;
      this.repaintNow();
      this.switchScene(state);
   }


   private void updateResults(int keys) throws Exception {
      if (this.resultStep == 0) {
         // The race keeps simulating under the finish banner for 10000 ms before the summary.
         this.advanceTime(keys);
         if (this.count > 10000) {
            this.resultStep++;
            this.count = 0;
         }
      }
   }


   private void drawResults() {
      // Picks string 217, 218 or 219 for positions 1 to 3 and 220 for any other position.
      int positionText = this.position == 1 ? 217 : this.position == 2 ? 218 : this.position == 3 ? 219 : 220;
      if (this.resultStep == 0) {
         this.updateCameraView();
         this.painter.setRgb(255, 255, 255);
         this.setClipRect(0, 0, this.screenWidth, this.screenHeight);
         if (this.mode == 5) {
            this.drawSpriteAt(this.bustedSprites[this.languageIndex], (this.screenWidth >> 1) - 62, this.screenHeight >> 1);
         } else {
            this.drawSpriteAt(this.finishSprites[this.languageIndex], (this.screenWidth >> 1) - 62, this.screenHeight >> 1);
            if (this.levelData.flag == 0 && this.levelData.opponentCount > 0 && this.mode != 6) {
               this.painter.drawString(this.strings[positionText], 0, this.strings[positionText].length(), this.screenWidth >> 1, (this.screenHeight >> 1) + 25 + 3, 1);
            }
         }
         this.drawFrame();
      } else {
         // Steps beyond 1 draw nothing here, not even the soft key.
         if (this.resultStep != 1) {
            return;
         }
         this.clearScreen();
         this.painter.setRgb(255, 255, 255);
         if (this.mode == 6) {
            this.painter.drawString(this.strings[206], 0, this.strings[206].length(), this.screenWidth >> 1, 20, 1);
         } else if (this.mode == 5) {
            this.painter.drawString(this.strings[117], 0, this.strings[117].length(), this.screenWidth >> 1, 40, 1);
         } else if (this.allCupsWon) {
            this.painter.drawText(this.strings[98], 0, this.strings[98].length(), this.screenWidth - 16, this.screenWidth >> 1, 40, 1, 0, -1, -1);
         } else {
            this.painter.drawString(this.strings[239], 0, this.strings[239].length(), this.screenWidth >> 1, 40, 1);
            if (this.levelData.opponentCount > 0) {
               this.painter.drawString(this.strings[positionText], 0, this.strings[positionText].length(), this.screenWidth >> 1, 60, 1);
            }
            this.formatTime(this.finishTime);
            this.painter.drawString(this.displayText, 0, this.displayText.length(), this.screenWidth >> 1, 80, 1);
         }
      }
      this.drawText(265, 0);
   }


   private void clearScreen() {
      this.setClipRect(0, 0, this.screenWidth, this.screenHeight);
      this.setClipRect(0, 0, this.screenWidth, this.screenHeight);
      this.fillRect(0, 0, this.screenWidth, this.screenHeight, 6646889);
   }


   private void startLevel() throws Exception {
      this.count = 0;
      this.resultStep = 0;
      this.pauseTimer = 0;
      this.levelComplete = false;
      this.raceCars[0].impactTimer = 0;
      this.raceCars[0].nitroTime = 0;
      // raceTime includes the 5000 ms countdown, so finishTime counts from the start signal.
      this.finishTime = this.gameTime - 5000;
      this.formatTime(this.finishTime);
      this.allCupsWon = false;
      this.levelData.locked = false;
      // Modes 5 and 6 always place the player last.
      if (this.mode == 5 || this.mode == 6) {
         this.position = this.levelData.opponentCount + 1;
      }
      if (this.levelData.visible && this.mode != 5 && this.mode != 6 && this.position == 1) {
         this.levelData.locked = true;
      }
      if (this.levelData.locked) {
         this.qualified = true;
         // On a win, full boost from either source drops to 85.
         if (this.gameData.camPitchMode >= 100 || this.levelData.heat >= 100) {
            this.gameData.camPitchMode = 85;
            this.levelData.heat = 85;
         }
         // There is one row per pair of tracks and one column per stage.
         int parTime = this.levelTable[this.levelData.kind / 2][this.levelData.variant];
         int finishTime = this.finishTime;
         int maxHeat = 76800;
         // Points per second under par shrink with the car's heat
         int multiplier = 9;
         // The multiplier shrinks linearly with heat: 38400 gives 9 - (int) 4.5 = 5. At 76800 or
         // more it reaches 0 and is clamped to 1.
         if (this.raceCars[0].damage != 0 && (multiplier = 9 - (int) (9.0F * ((float) this.raceCars[0].damage / maxHeat))) < 1) {
            multiplier = 1;
         }
         // For example, par 90000 and finish 75000 with no heat give 15 * 9 = 135. A finish slower
         // than par subtracts points. Integer division means a difference under one second scores
         // 0.
         int points = (parTime - finishTime) / 1000 * multiplier;
         this.gameData.posX += points;
         // The score is held back through levelComplete, for the prompt in the menus, on the
         // IPC and CNG variants or in demo.
         if (!(isCngVariant() || isIpcVariant()) && !detectDemoMode()) {
            this.requestScorePost(this.gameData.posX);
         } else {
            this.levelComplete = true;
         }
         this.gameData.bestScore += this.levelData.reward;
         this.lastReward = this.levelData.reward;
         int cup = this.levelData.kind / 2;
         // Progress advances only on the furthest stage reached, and never in a time trial.
         if (!this.timeTrial && this.gameData.bestLapsA[cup] <= this.levelData.variant) {
            this.gameData.bestLapsA[cup] = this.levelData.variant + 1;
            // Stage 4 completes a cup. unlockedCup follows cupsWon up to 3, a fourth win sets
            // allCupsWon, and boost is zeroed.
            if (this.gameData.bestLapsA[cup] >= 4) {
               this.gameData.lapProgress++;
               if (this.gameData.lapProgress <= 3) {
                  this.gameData.pitchAngle = this.gameData.lapProgress;
               }
               if (this.gameData.lapProgress > 3) {
                  this.allCupsWon = true;
               }
               this.gameData.camPitchMode = 0;
               this.levelData.heat = 0;
            }
            // The profile is saved only when progress advanced; score and reward changes otherwise
            // are not saved here.
            this.gameData.resetProfile();
         }
      } else {
         this.qualified = false;
      }
      // Mode 6 skips the 10-second finish view and goes straight to the summary.
      if (this.mode == 6) {
         this.count = 0;
         this.resultStep = 1;
      }
   }


    /**
     * Scrolls the story text and, on the confirm keys, advances the story
     * script.
     */
    private void handleStoryKeys(int keyCode) throws Exception {
        // Key input is ignored until count reaches 400.
        if (count < 400)
            return;

        if ((keyCode & 0x80) == 128
                || (keyCode & 0x100) == 256
                || (keyCode & 0x200000) == 2097152) {

            int previousOffset;
            // While a text box is open (1 or 4) and more than three lines remain below the offset,
            // confirm scrolls by up to three lines instead of advancing the script.
            if ((storyBox == 1 || storyBox == 4) && (previousOffset = this.scrollOffset) + 3 < this.lineCount) {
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
        // runOpcode sets storyBox to 0 first, so after the script advances these scroll keys
        // apply only if the new opcode was -1.
        if (storyBox == 1 || storyBox == 4) {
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
        if (storyBox == 4) {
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


    private void drawStory() {
        if (storyBox == 1) {
            setClipRect(0, 0, screenWidth, screenHeight);
            fillRect(0, 0, screenWidth, screenHeight, 0x5a4e4e);
            int y = (screenHeight >> 1) - (screenHeight >> 5);
            drawTextBox((screenHeight >> 1) + 13);
            drawTextBox(114);
            drawSpriteAt(8, 0, 0 + 16);
            drawSpriteAt(storySprite, 0, 0 + 16);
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

            painter.drawText(strings[storyTextId], 0, strings[storyTextId].length(), screenWidth - 5, screenWidth / 2, y + 8, 1, 0, scrollOffset, scrollOffset + visibleLines);
            if (storyTextId == 104) {
                // The bonus line goes 12 pixels per text line below the paragraph top.
                int bonusY = y + 5 + (lineCount * 12);

                displayText = "" + lastBonus;
                String label = new String(strings[237]);
                String bo = label + displayText;
                painter.drawString(bo, 0, bo.length(), screenWidth >> 1, bonusY, 1);
            }
        } else if (storyBox == 3) {
            fillRect(0, 0, screenWidth, screenHeight, 0x000000);
            int y = (screenHeight >> 1);
            // Passing -1, -1 draws every line with no scroll window.
            painter.drawText(strings[storyTextId], 0, strings[storyTextId].length(), screenWidth - 16, screenWidth >> 1, y, 1, 0, -1, -1);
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
        storyBox = 0;
        switch (opcode) {
            case -99:
                proceed = false;
                break;
            case -5:
                // For every script source except 3, the race heat is kept in the profile and saved.
                if (dataSource != 3) {
                    levelData.visible = false;
                    gameData.camPitchMode = levelData.heat;
                    gameData.resetProfile();
                }
                scriptPos = 0;
                proceed = false;
                try {
                    if ((sceneFlags & 0x1800) != 6144) {
                        if (secondEnding) {
                            switchScene(4098);
                            break;
                        }
                        switchScene(4097);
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
                setState(1);
                break;
            case -2: {
                // The operands are the level, an entry count, then that many values.
                int level = readNextValue();
                repaintNow();
                setCamera(level, 8);
                setCameraFromKey(0);
                int entries = readNextValue();
                for (int entry = 0; entry < entries; entry++) {
                    setSpriteState(entry, readNextValue());
                }
                progress = 0;
                setState(7);
                break;
            }
            case -1:
                // There are two operands, a sprite index and a string index. The box starts at the
                // top with two lines shown.
                storySprite = readNextValue();
                storyTextId = readNextValue();
                storyBox = 1;
                lineCount = painter.countLines(strings[storyTextId], 0, strings[storyTextId].length(), screenWidth - 24, (screenHeight >> 1) + 15, 1, 0);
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
            return routeSteps[levelData.flag][scriptPos++];
        }
        if (dataSource == 4) {
            return storyScript[scriptPos++];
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
     * -1 on failure. A key that starts a cutscene loads it on the event thread while the game
     * thread may load it again from updateScene, so the two loads take turns on the canvas's lock.
     */
    private synchronized int loadSceneData() {
        if (getFileName(anim) == null)
            return -1;
        int i = 0;
        short[] s;
        try {
            DataInputStream data = new DataInputStream(getClass().getResourceAsStream("/" + getFileName(anim)));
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

        cutsceneTime = (short) 0;

        deltaStart = new int[3];
        deltaEnd = new int[3];
        deltaMid = new int[3];
        positionValues = new int[3];
        rotationValues = new int[3];
        scaleValues = new int[3];

        cutsceneTransform = new Transform();
        cutsceneMatrix = new float[16];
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
        cutsceneTransform = null;
        cutsceneMatrix = null;
        System.gc();
    }


    /**
     * Advances the cutscene by the given ticks and places the camera and the
     * actors from the sampled tracks.
     */
    private void updateScene(int tick) {
        // Every actor starts hidden on each update. Only actors whose part tracks sample below are
        // repositioned.
        for (int i = 0; i < actorCount; i++) {
            actors[i].parked = false;
        }

        // Past the end of the track, the time is reset, the race cars run ten fixed iterations, and
        // the pending mode is applied instead of sampling.
        if (cutsceneTime > duration) {
            cutsceneTime = 0;
            // Each iteration runs in this order: step, clear velocities, blend race cars 1 and 2 into
            // car 0, integrate.
            for (int iteration = 0; iteration < 10; iteration++) {
                for (int car = 0; car < 3; car++) {
                    raceCars[car].update(tick, 1310);
                }

                for (int car = 0; car < 3; car++) {
                    raceCars[car].velX = 0;
                    raceCars[car].velY = 0;
                    raceCars[car].velZ = 0;
                }

                for (int car = 1; car < 3; car++) {
                    raceCars[0].collide(raceCars[car], tick, 1310);
                }

                for (int car = 0; car < 3; car++) {
                    raceCars[car].updatePhysics(tick, 1310);
                }
            }
            applyPendingMode();
            return;
        }
        // Time is ticks in 16.16 fixed point. cutsceneTime is a short, so the compound add wraps past
        // 32767.
        int time = (cutsceneTime += tick) << 16;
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
        applyPerspective(cameraDistance);
        cameraX = checkpointTimes[0];
        cameraY = checkpointTimes[1];
        cameraZ = checkpointTimes[2];
        angleX = keyStates[0] + (rotationValues[0] << 8);
        angleY = keyStates[2] - (rotationValues[1] << 8);

        cutsceneTransform.setIdentity();
        // 2.1457672e-05 is 360/2^24, so these angles are in 1/16777216 of a turn. Track angles use
        // 65536 per turn and are shifted left by 8 to match.
        cutsceneTransform.postRotate(keyStates[2] * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
        cutsceneTransform.postRotate(keyStates[0] * 2.1457672e-05F, 1.0F, 0.0F, 0.0F);
        // Positions are in 1/256 units, and the matrix entries are scaled back by 256 below.
        cutsceneTransform.postTranslate(-(positionValues[0] * 0.00390625F), -(positionValues[1] * 0.00390625F), positionValues[2] * 0.00390625F);
        cutsceneTransform.get(cutsceneMatrix);
        // get() fills the matrix row by row, so entries 3, 7 and 11 are the x, y and z of the
        // translation. Y and Z are swapped here and in the postTranslate below, so game Y is the
        // M3G Z axis.
        cameraX += cutsceneMatrix[3] * 256;
        cameraY += cutsceneMatrix[11] * 256;
        cameraZ += cutsceneMatrix[7] * 256;

        cameraTransform.setIdentity();
        cameraTransform.postTranslate(cameraX * 0.00390625F, cameraZ * 0.00390625F, cameraY * 0.00390625F);
        cameraTransform.postRotate(angleY * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
        cameraTransform.postRotate(-(angleX * 2.1457672e-05F), 1.0F, 0.0F, 0.0F);

        for (int actor = 0; actor < actorCount; actor++) {
            // For anim 13 the parts are taken in reverse order, so actor 0 gets the last part.
            int part = anim == 13 ? (actorCount - 1) - actor : actor;
            if (sampleTrack(positionValues, time, partKeys[part][0], partCounts[part][0])
                    && sampleTrackBlend(rotationValues, time, partKeys[part][1], partCounts[part][1])) {
                actors[actor].posX = checkpointTimes[0];
                actors[actor].posY = checkpointTimes[1];
                actors[actor].posZ = checkpointTimes[2];
                actors[actor].pitch = keyStates[0] + (rotationValues[0] << 8);
                actors[actor].roll = keyStates[1] + (rotationValues[2] << 8);
                actors[actor].heading = keyStates[2] - (rotationValues[1] << 8);

                cutsceneTransform.setIdentity();
                cutsceneTransform.postRotate(keyStates[2] * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
                cutsceneTransform.postTranslate(-positionValues[0] * 0.00390625F, -(positionValues[1] * 0.00390625F), positionValues[2] * 0.00390625F);
                cutsceneTransform.get(cutsceneMatrix);
                actors[actor].posX += cutsceneMatrix[3] * 256;
                actors[actor].posY += cutsceneMatrix[11] * 256;
                actors[actor].posZ += cutsceneMatrix[7] * 256;
                actors[actor].distanceToCamera = 24999;
                actors[actor].updateTransform();
            }
        }

    }


    private void drawHud() {
        updateCameraView();

        drawFrame();

        // hpValue is the low 16 bits of numbers[151], read as signed.
        short hpValue = (short) (((short) this.packedData[151]) & 0xFFFF);

        // The sprite sits half the shortfall below screenHeight − 16: hp 10 gives +3, and hp 16
        // gives +0.
        drawSpriteAt(150, 0, screenHeight - 16 + ((16 - hpValue) >> 1));

        drawText(269, 1);
    }


    private void setCamera(int anim, int finishTime) {
        this.anim = anim;
        this.finishTime = finishTime;
        Actor point = new Actor();
        // locate takes coordinates 256 times finer than cameraX and cameraZ, with z negated, and
        // returns height in that finer scale, hence the >> 8.
        meshSink.walkTriangle(cameraX << 8, -cameraZ << 8, point);
        int height = point.elevation >> 8;
        checkpointTimes[0] = cameraX;
        checkpointTimes[1] = cameraZ;
        checkpointTimes[2] = height;
        keyStates[0] = angleX;
        keyStates[1] = 0;
        // 8388608 is 4 * 2097152, the half-turn value of computeSlope's scale.
        keyStates[2] = actors[0].heading - 8388608;
    }


    private void setCameraFromKey(int index) {
        cameraHeight = 0;
        cameraPitch = 0;
        cameraOffset = 0;
        cameraShift = 0;
        cameraTilt = 0;
        cameraSwing = 0;
        Actor point = new Actor();
        // Waypoints are five ints apart; x and z are scaled by 4096 for locate and by 16 for
        // checkpointTimes, the same 256 ratio as setCamera uses between cameraX and locate.
        meshSink.walkTriangle(actors[0].route[index * 5 + 0] * 4096, -actors[0].route[index * 5 + 1] * 4096, point);
        checkpointTimes[0] = actors[0].route[index * 5 + 0] << 4;
        checkpointTimes[1] = actors[0].route[index * 5 + 1] << 4;
        checkpointTimes[2] = point.elevation >> 8;
        keyStates[0] = 0;
        keyStates[1] = 0;
        // The added constant is 4194304 + 8388608 = 12582912, six eighths of computeSlope's turn.
        keyStates[2] = (actors[0].route[index * 5 + 2] << 8) + 4096 * 1024 + 128 * 0x10000;
    }


    private void startCutscene() {
        cutsceneTime = 0;
        cameraPreset = 0;
        raceCars[0].elapsed = 0;
        comboCount = 0;
        boostTime = 0;
        comboTimer = 0;
        for (int i = 0; i < 6; i++) {
            allCarsA[i].parked = true;
        }

        // A result of -1 from loadSceneData moves on at once to the state held in finishTime.
        if (loadSceneData() == -1)
            applyPendingMode();

        count = 0;
    }


    private void applyPendingMode() {
        if (mode != 3)
            setState(finishTime);
    }


    private void handleCutsceneKeys(int keys) {
        // Input is ignored until count reaches 400; startCutscene sets count back to 0 on entering
        // state 7.
        if (count < 400)
            return;

        // Bits 0x80 or 0x200 leave the scene; this branch returns, so keys that also carry a
        // skip bit do not skip as well.
        if ((keys & 0x80) == 128 || (keys & 0x200) == 512) {
            try {
                repaintNow();
                resumeOrRestart();
            } catch (Exception e) {
                Throwable cause = e;
                e.printStackTrace();
                assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_cutscene_share_java.hpp", 801, cause.toString());
            } catch (Error e) {
                assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_cutscene_share_java.hpp", 801, e.toString());
            }
            return;
        }

        if ((keys & 0x40) == 64 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152) {
            // Moving cutsceneTime to duration - 1 and updating with keys 0 puts the scene one step
            // before its duration.
            cutsceneTime = (short) (duration - 1);
            updateScene(0);
        }
    }


    private void initSceneObjects() throws Exception {
        hpBarY = 0;
        gameData = new Actor(false);
        levelData = new LevelData();
        sceneMesh = null;
        cameraTransform = new Transform();
        showBarFlash = false;
        fireHeld = false;
        showBarLast = false;
        showIntro = false;
        pendingExit = false;
        allocateBuffers();
    }


    // Picks the building model and its resource ids for a city and one of four variants.
    public final class LevelData {
        public int kind;
        public int variant;
        public int rotation;
        public int offsetX;
        public int laps;
        public int opponentCount;
        public int reward;
        public int chaserCount;
        public boolean loaded;
        public boolean visible;
        public boolean locked;
        public int heat;
        public int flag;
        public int clipHeight;
        public int nameIndex;
        public int posX;
        public String modelName;
        public int posZ;
        public boolean showBanner;

        {
            rotation = 0;
            // Math.abs of Integer.MIN_VALUE stays negative, but MIN_VALUE % 4 is 0, so rotation
            // always starts in 0..3.
            rotation = Math.abs(GameScreen.this.nextRandom()) % 4;
            loaded = false;
        }

        private void setPosition(int newX, int newZ) {
            posX = newX;
            posZ = newZ;
        }

        /**
         * nameIndex is the sprite reference unloadScene releases.
         */
        private void setModel(String model, int index) {
            modelName = model;
            nameIndex = index;
        }

        public final void select(int newKind, int newVariant) {
            kind = newKind;
            variant = newVariant;

            // A negative variant cycles through the four variants in turn
            if (variant < 0) {
                // Because rotation starts at a random 0..3, the first cycled variant is random
                // too.
                variant = rotation % 4;
                rotation++;
            }

            chaserCount = -1;

            switch (kind) {
                case 0:
                    setModel("la_buildings.m3g", 350);

                    // Each variant moves both coordinates down by 2 and posZ is always posX - 10;
                    // variants outside 0..3 use variant 0's position.
                    switch (variant) {
                        case 0:
                        default:
                            setPosition(496, 486);
                            break;
                        case 1:
                            setPosition(494, 484);
                            break;
                        case 2:
                            setPosition(492, 482);
                            break;
                        case 3:
                            setPosition(490, 480);
                            break;
                    }
                    break;

                case 2:
                    setModel("sf_buildings.m3g", 356);

                    switch (variant) {
                        case 0:
                        default:
                            setPosition(546, 536);
                            break;
                        case 1:
                            setPosition(544, 534);
                            break;
                        case 2:
                            setPosition(542, 532);
                            break;
                        case 3:
                            setPosition(540, 530);
                            break;
                    }
                    break;

                case 4:
                    setModel("br_buildings.m3g", 362);

                    switch (variant) {
                        case 0:
                        default:
                            setPosition(471, 461);
                            break;
                        case 1:
                            setPosition(469, 459);
                            break;
                        case 2:
                            setPosition(467, 457);
                            break;
                        case 3:
                            setPosition(465, 455);
                            break;
                    }
                    break;

                case 6:
                    setModel("m_buildings.m3g", 344);

                    switch (variant) {
                        case 0:
                        default:
                            setPosition(521, 511);
                            break;
                        case 1:
                            setPosition(519, 509);
                            break;
                        case 2:
                            setPosition(517, 507);
                            break;
                        case 3:
                            setPosition(515, 505);
                            break;
                    }
                    break;

                // Any kind other than 0, 2, 4 or 6 reports a failure and keeps the model and
                // position from the previous select.
                default:
                    GameScreen.assertFailed(0, "d:\\ptotest\\ff_fugitive_low\\src\\metagame.h", 954);
                    break;
            }
        }
    }


    private void releaseSceneObjects() {
        releaseBuffers();
        gameData = null;
        levelData = null;
        sceneMesh = null;
        cameraTransform = null;
    }


    private void loadRaceScene() throws Exception {
        createBackBuffer();
        idleStartTime = 0;
        runSafely();
        loadShortTable();
        loadIntTable();
        mode = 2;
        setState(2);
        // Both arrays start with three null slots; unloadScene skips null entries.
        raceCars = new Car[3];
        aiCars = new Car[3];

        // resetFields runs after setState(2), so the entry step for state 2 still sees the earlier
        // values of the fields reset there.
        resetFields();
    }


    private void resetFields() throws Exception {
        cameraX = 0;
        cameraZ = 0;
        cameraY = 0;
        angleY = 0;
        angleX = 0;
        indices = null;
        vertexIndices = null;
        vertexCount = 0;
        barStyle = 0;
        gameOverFlag = 0;
        position = 1;
        meshSink = new Actor();
        inputHandler = new Actor();
        collisionState = new Actor();
        allCarsA = null;
        actors = null;
        pedCount = 0;
        pedTimer = 0;
        inputFlags = 0;
        gameTime = 0;
        segmentCount = 0;
        faceCount = 0;
        spawnTimer = 0;
        activeOpponents = 0;
        lastCheckTime = -100000L;
        frameCount = 0;
        messageTimer = 0;
        messageImage = -1;
        difficulty = 1;
        replayMode = false;
        initialized = true;
        gameWon = false;
        messageText = null;
        // levelData must already exist; initSceneObjects creates it and releaseSceneObjects nulls it.
        levelData.loaded = false;
    }


    private void freeResources() {
        releaseSpriteRef(202);

        for (int i = 0; i < 3; i++)
            releaseSpriteRef(fixedStates[i]);

        // languageIndex must be a valid index into every table read here.
        releaseSpriteRef(goSprites[languageIndex]);
        releaseSpriteRef(wrongWaySprites[languageIndex]);
        releaseSpriteRef(finishSprites[languageIndex]);
        releaseSpriteRef(bustedSprites[languageIndex]);
        releaseSpriteRef(198);
        releaseSpriteRef(194);
        releaseSpriteRef(190);
        releaseSpriteRef(186);
        releaseSpriteRef(182);
        releaseSpriteRef(178);
        releaseSpriteRef(174);
        releaseSpriteRef(170);
        releaseSpriteRef(166);
        releaseSpriteRef(162);
        digitImages = null;
        releaseSpriteRef(214);
        releaseSpriteRef(210);
        releaseSpriteRef(158);
        releaseSpriteRef(154);
        releaseSpriteRef(146);
        releaseSpriteRef(142);
        releaseSpriteRef(positionSprites[languageIndex]);
        releaseSpriteRef(lapSprites[languageIndex]);
        releaseSpriteRef(138);
        releaseSpriteRef(206);
        // Requests a collection after dropping the references so the released images can be
        // reclaimed.
        System.gc();
    }


    private void unloadScene() {
        applyPendingMode();
        releaseBackBuffer();
        freeResources();
        stopSounds();
        releaseSpriteRef(levelData.nameIndex);
        refreshView();
        clearSkeleton();
        disableInput();

        for (int i = 0; i < 3 && raceCars != null; i++)
            if (raceCars[i] != null)
                raceCars[i].release();

        for (int i = 0; i < 3 && aiCars != null; i++)
            if (aiCars[i] != null)
                aiCars[i].release();

        if (indices != null)
            indices = null;

        if (vertexIndices != null)
            vertexIndices = null;

        vertexCount = 0;
        barStyle = 0;
        gameOverFlag = 0;
        meshSink.clearLists();
        // loadVertexTables needs a new inputHandler from resetFields before it runs again.
        inputHandler = null;
        collisionState = null;
        shortData = null;
        cosineTable = null;
    }


    private void updateState(int tick) throws Exception {
        if (mode == 2) {
            // closing is cleared once it triggers a retry; failed is not cleared here, so while it
            // stays set each tick in mode 2 goes to retryLoad.
            if (closing) {
                closing = false;
                resetLevel();
                return;
            } else if (failed) {
                resetLevel();
                return;
            }
        }

        if (mode == 1) {
            advanceTime(tick);
            return;
        }

        if (mode == 2) {
            try {
                updateLoading(tick);
            } catch (Exception e) {
                failed = true;
            } catch (OutOfMemoryError oom) {
                // skip this step and try again on the next one
            }
        } else if (mode == 3) {
            processPauseAction();
        } else if (mode == 4 || mode == 5 || mode == 6) {
            updateResults(tick);
        } else if (mode == 7) {
            updateScene(tick);
        } else if (mode == 8) {
            advanceTimer(tick);
        }
    }


    private void handleRaceSceneKeys(int keys) throws Exception {
        if (mode == 1) {
            handleDrivingKeys(keys);
        } else if (mode == 2) {
            handleLoadingKeys(keys);
        } else if (mode == 3) {
            handlePauseKeys(keys);
        } else if (mode == 8) {
            handleStoryKeys(keys);
        } else if (mode == 7) {
            handleCutsceneKeys(keys);
        } else if (mode == 4 || mode == 5 || mode == 6) {
            handleResultKeys(keys);
        }
    }


    private void releaseRaceKeys(int keys) {
        if (mode == 1)
            clearInputFlags(keys);
    }


    private void updateCurrentState() {
        if (mode == 1)
            updateCameraView();
        else if (mode == 4 || mode == 6 || mode == 5)
            drawResults();
        else if (mode == 3)
            drawPauseMenu();
        else if (mode == 2)
            drawLoadingScreen();
        else if (mode == 7)
            drawHud();
        else if (mode == 8)
            drawStory();
    }


    private void resumeOrRestart() throws Exception {
        inputFlags = 0;

        // While loading, finished is raised instead of switching state; the next setState into a
        // state other than 3 acts on it.
        if (mode == 2) {
            finished = true;
            stopMusic();
            resetSounds();
            return;
        }

        // The mode being left is kept in difficulty, except when already in 3, so re-entering 3
        // keeps the earlier value.
        if (mode != 3)
            difficulty = mode;

        setState(3);
    }


    public final void setState(int state) {
        // mode changes before the entry step runs, so the step and anything it calls already see
        // the new state.
        mode = (byte) state;

        if (state != 3)
            repaintNow();

        // Each entry step reports its own failure through assertError and falls through, so the
        // finished check below still runs.
        try {
            if (state == 1) {
                try {
                    restartRace();
                } catch (Exception e) {
                    Throwable cause = e;
                    e.printStackTrace();
                    assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 708, cause.toString());
                } catch (Error e) {
                    assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 708, e.toString());
                }
            } else if (state == 2) {
                try {
                    resetRace();
                } catch (Exception e) {
                    Throwable cause = e;
                    e.printStackTrace();
                    assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 716, cause.toString());
                } catch (Error e) {
                    assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 716, e.toString());
                }
            } else if (state == 3) {
                try {
                    initPause();
                } catch (Exception e) {
                    Throwable cause = e;
                    e.printStackTrace();
                    assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 724, cause.toString());
                } catch (Error e) {
                    assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 724, e.toString());
                }
            } else if (state == 4 || state == 5 || mode == 6) {
                try {
                    startLevel();
                } catch (Exception e) {
                    Throwable cause = e;
                    e.printStackTrace();
                    assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 732, cause.toString());
                } catch (Error e) {
                    assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 732, e.toString());
                }
            } else if (state == 7) {
                try {
                    startCutscene();
                } catch (Exception e) {
                    Throwable cause = e;
                    e.printStackTrace();
                    assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 740, cause.toString());
                } catch (Error e) {
                    assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 740, e.toString());
                }
            } else if (state == 8) {
                try {
                    enableInput();
                } catch (Exception e) {
                    Throwable cause = e;
                    e.printStackTrace();
                    assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 748, cause.toString());
                } catch (Error e) {
                    assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 748, e.toString());
                }
            }
        } catch (Exception e) {
            Throwable cause = e;
            e.printStackTrace();
            assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 751, cause.toString());
        } catch (Error e) {
            assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 751, e.toString());
        }

        // finished is cleared before the call because resumeOrRestart sets it again when mode is
        // 2.
        if (state != 3 && finished) {
            try {
                finished = false;
                resumeOrRestart();
            } catch (Exception e) {
                Throwable cause = e;
                e.printStackTrace();
                assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 760, cause.toString());
            } catch (Error e) {
                assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 760, e.toString());
            }
        }
    }


    private void loadMeshData(int index) {
        loadVertexTables(index);
    }


    private void loadVertexTables(int index) {
        int offset = openBlock(index);
        vertexCount = readShort(offset);
        // Read order matters: the first count and its vertices, then the second count and its
        // vertices, consumed in sequence from the same offset.
        indices = new short[vertexCount * 5];
        fillVertices(indices, vertexCount, offset);
        // With points (0,0), (3,4), (6,8) the gaps 5 and 5 sum to 10, and 10 / 3 gives 3.
        gameOverFlag = computeAverageDistance(indices, vertexCount);
        // Needs inputHandler and meshSink, which resetFields creates and unloadScene nulls or
        // clears.
        computeVertexDepths(indices, vertexCount);
        barStyle = readShort(offset);
        vertexIndices = new short[barStyle * 5];
        fillVertices(vertexIndices, barStyle, offset);
        computeVertexDepths(vertexIndices, barStyle);
        closeBlock(index);
    }


    // Each vertex takes five shorts: x, -y, z, a lookup result (-1 until resolved) and 0.
    private void fillVertices(short[] verts, int count, int seed) {
        for (int i = 0; i < count; i++) {
            verts[i * 5 + 0] = readShort(seed);
            verts[i * 5 + 1] = (short) -readShort(seed);
            verts[i * 5 + 2] = readShort(seed);
            verts[i * 5 + 3] = -1;
            verts[i * 5 + 4] = 0;
        }
    }


    private int computeAverageDistance(short[] verts, int count) {
        int total = 0;

        for (int i = 0; i < count; i++) {
            if (i + 1 < count)
                total += approxLength(verts[i * 5 + 0] - verts[(i + 1) * 5 + 0], verts[i * 5 + 1] - verts[(i + 1) * 5 + 1]);
        }

        // count must be at least 1, or this divides by zero.
        return total / count;
    }


    private void computeVertexDepths(short[] verts, int count) {
        inputHandler.resetCounters();
        // Starting at -1 makes the first vertex start a fresh lookup unless the handler's last
        // query point is (-1, -1).
        int lastX = -1;
        int lastY = -1;

        for (int i = 0; i < count; i++) {
            // Start a fresh lookup unless the previous one ended at the last queried point
            if (lastX != inputHandler.bestScore || lastY != inputHandler.posX)
                inputHandler.resetCounters();

            // y was stored negated, so negating again restores the sign it was read with; the 4096
            // scale matches the waypoints in setCameraFromKey.
            lastX = (verts[i * 5 + 0]) << 12;
            lastY = -(verts[i * 5 + 1]) << 12;
            meshSink.walkTriangle(lastX, lastY, inputHandler);
            verts[i * 5 + 3] = inputHandler.cellSize;
        }
    }


    private void loadShortTable() {
        int offset = openBlock(446);
        // The byte count sits in the upper 16 bits of the entry after the offset and is cast to
        // short, so it must stay below 32768 or the array size turns negative.
        short size = (short) ((packedData[447] & 0xffff0000) >> 16);
        shortData = new short[size >> 1];

        for (int i = 0; i < size >> 1; i++) {
            char lo = readChar(offset);
            char hi = readChar(offset);
            // Two bytes per value, low byte first: 0x34 then 0x12 gives 0x1234.
            short value = (short) (hi << 8 | lo);
            shortData[i] = value;
        }

        closeBlock(446);
    }


    private void loadIntTable() {
        int offset = openBlock(440);
        short size = (short) ((packedData[441] & 0xffff0000) >> 16);
        cosineTable = new int[size >> 2];

        for (int i = 0; i < size >> 2; i++) {
            char b0 = readChar(offset);
            char b1 = readChar(offset);
            char b2 = readChar(offset);
            char b3 = readChar(offset);
            // Four bytes per value, least significant first; size >> 2 drops trailing bytes that
            // don't fill a value.
            int value = b3 << 24 | b2 << 16 | b1 << 8 | b0;
            cosineTable[i] = value;
        }

        closeBlock(440);
    }


    // Approximate fixed-point angle of the vector (x, y), measured from the y axis.
    public static int computeSlope(int x, int y) {
        // 2097152 (1 << 21) is an eighth of a turn: x = y gives 2097152, a vector along +x gives
        // 4194304, along -y 8388608, so a full turn is 1 << 24.
        int unit = 2097152;
        int triple = 3 * unit;
        int absX = x;

        // Both tests use >> 16, so components below 65536 count as zero: with y in 0..65535 the
        // result is 0 or straight left or right, never in between.
        if (y >> 16 == 0) {
            if (x >> 16 == 0)
                return 0;
            else if (x < 0)
                return -unit * 2;
            else
                return unit * 2;
        } else {
            if (x < 0)
                absX = -x;

            int result = 0;

            if (y >= 0) {
                if (y + absX >> 16 != 0) {
                    // (y - |x|) divided by (y + |x|) in units of 65536 runs from -65536 to 65536;
                    // after >> 8 that is -256..256, and times 8192 spans one eighth of a turn
                    // either side of 2097152.
                    int quotient = (y - absX) / (y + absX >> 16);
                    result = unit - 8192 * (quotient >> 8);
                }
            } else {
                // A vector too short to give a nonzero divisor keeps result 0.
                if (absX - y >> 16 != 0) {
                    // Same mapping for the lower half, centred on 3 * 2097152, so results run from
                    // 2 to 4 eighths of a turn.
                    int quotient = (y + absX) / (absX - y >> 16);
                    result = triple - 8192 * (quotient >> 8);
                }
            }

            if (x < 0)
                return -result;
            else
                return result;
        }
    }


    // Approximates sqrt(dx * dx + dy * dy) without a square root.
    private static int approxLength(int dx, int dy) {
        int sum = 0;

        if (dx < 0)
            dx = -dx;

        if (dy < 0)
            dy = -dy;

        int lo, hi;
        if (dx < dy) {
            lo = dx;
            hi = dy;
        } else {
            lo = dy;
            hi = dx;
        }

        int big = hi;
        // Weights 1007/1024 and 441/1024 estimate the length from the larger and smaller side; for
        // dx=3, dy=4: 4028 + 1323 = 5351, minus 160 is 5191, and (5191 + 512) >> 10 = 5.
        int len = hi * 1007 + lo * 441;

        // The correction applies only when the smaller side is more than 1/16 of the larger; on an
        // axis (lo = 0) the result is about 0.98 of the length, e.g. (100, 0) gives 98.
        if (big < lo << 4)
            len -= big * 40;

        // Adding 512 before the shift rounds to nearest instead of down.
        return len + 512 >> 10;
    }


    /**
     * Reads the bone table for resourceId; -1 means no skeleton and leaves the current arrays
     * untouched.
     */
    private void loadSkeleton(int resourceId) {
        if (resourceId == -1)
            return;
        int handle = openBlock(resourceId);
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
        assertCondition(pairCount >= 0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 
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
        // Called with the original id after all reads. The id is kept in resourceId for this call.
        closeBlock(resourceId);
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
                setPosition(1);
            else if (key == 13)
                setPosition(2);
            else if (key == 14)
                setPosition(3);
            else if (key == 15)
                setPosition(4);
            else if (key == 4)
                setPosition(-1);
            else if (key == 10) {
                if (raceCars[0].player) {
                    // Shift the 24-bit value by half its range
                    raceCars[0].heading -= 8388608;
                    raceCars[0].heading &= 0xffffff;
                    raceCars[0].heading += 8388608;
                    raceCars[0].player = false;
                    // Bit 2 of cursorY is set only when reversal is cleared, not when it is
                    // switched on.
                    cursorY |= 2;
                } else
                    raceCars[0].player = true;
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
            assertFailed(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp",
                             1470);
            return null;
        }
    }


    private void resetNameEntry() throws Exception {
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
        // This is the fallback state; selectState below replaces it once communityEnabled is set.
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
        if (! communityEnabled) {
            clearPendingRequest();
            buildMenus();
            return;
        }
        loadSavedName();
        if (hasSavedName) {
            screenState = 6;
            nameChoice = 0;
        } else {
            // Without a saved name, a player who may be registered (the lookup did not answer
            // that no nickname is stored) goes to the failure in state 5, otherwise to the
            // register choice in state 7.
            screenState = mayBeRegistered ? 5 : 7;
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
        setClipRect(0, 0, screenWidth, screenHeight);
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
     * with the band marking nameChoice.
     */
    private void drawResultScreen() {
        if (hasSavedName) {
            drawCenteredText(136);
            String string = new String(strings[137]);
            string = string + " " + playerName;
            // The line is fitted between x 5 and the width minus 5.
            String fitted = fitText(string, 5, screenWidth - 5);
            int firstY = (screenHeight >> 2) + 20;
            int secondY = (screenHeight >> 2) + 40;
            if (nameChoice == 0)
                drawHeaderBand(firstY);
            else
                drawHeaderBand(secondY);
            painter.drawString(fitted, 0,
                                    fitted.length(),
                                    screenWidth >> 1, firstY, 1);
            painter.setColor(defaultTextColor);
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
        if (nameChoice == 0)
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
        painter.setColor(defaultTextColor);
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
            painter.drawText(message, 0, message.length(),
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
                painter.drawText(message, 0, message.length(),
                                        screenWidth - 16, screenWidth >> 1,
                                        screenHeight >> 2, 1, 0, -1, -1);
            drawText(13, 1);
            break;
        case 5:
            drawCenteredText(145);
            painter.drawText(strings[181], 0,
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
                clearPendingRequest();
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
            // nameChoice is kept within 0..maxDepth by the up and down keys.
            if ((keys & 0x1) == 1 || (keys & 0x40000) == 262144) {
                if (nameChoice > 0)
                    nameChoice--;
                break;
            }
            if ((keys & 0x2) == 2 || (keys & 0x1000000) == 16777216) {
                if (nameChoice < maxDepth)
                    nameChoice++;
                break;
            }
            if ((keys & 0x100) == 256 || (keys & 0x200000) == 2097152
                || (keys & 0x80) == 128) {
                // Option 0 continues; option 1 resets the save state and rebuilds the menus first.
                if (nameChoice == 0) {
                    advanceTick();
                } else if (nameChoice == 1) {
                    clearPendingRequest();
                    buildMenus();
                    advanceTick();
                }
            }
            break;
        case 7:
            if ((keys & 0x1) == 1 || (keys & 0x40000) == 262144) {
                if (nameChoice > 0)
                    nameChoice--;
                break;
            }
            if ((keys & 0x2) == 2 || (keys & 0x1000000) == 16777216) {
                if (nameChoice < maxDepth)
                    nameChoice++;
                break;
            }
            if ((keys & 0x100) == 256 || (keys & 0x200000) == 2097152
                || (keys & 0x80) == 128) {
                // On the title, option 0 opens name entry and option 1 resets the save state
                // before continuing.
                if (nameChoice == 0)
                    screenState = 1;
                else if (nameChoice == 1) {
                    clearPendingRequest();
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
                string = string + charCache[i];
        }
        String trimmedCode = new String("");
        for (int i = 0; i < 10; i++) {
            if (codeBuffer[i] != ' ')
                trimmedCode = trimmedCode + codeBuffer[i];
        }
        // The code is passed as the raw 10-character buffer with its space padding.
        String code = new String(codeBuffer);
        offline = false;
        // Only the spr and cng variants send a code; the others pass null.
        if (isSprVariant() || isCngVariant())
            requestRegister(string, code);
        else
            requestRegister(string, null);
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
        propTransform = new Transform();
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
        if (allAppearances != null) {
            // allAppearances, allVertexBuffer and allTSA are cleared by one index, so they must
            // have the same length.
            for (int i = 0; i < allAppearances.length; i++) {
                allAppearances[i] = null;
                allVertexBuffer[i] = null;
                allTSA[i] = null;
            }
            allAppearances = null;
            allVertexBuffer = null;
            allTSA = null;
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
        alphaDepthTestMode = null;
        alphaNoDepthTestMode = null;
        additiveDepthTestMode = null;
        additiveNoDepthTestMode = null;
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
        alphaDepthTestMode = new CompositingMode();
        alphaNoDepthTestMode = new CompositingMode();
        additiveDepthTestMode = new CompositingMode();
        additiveNoDepthTestMode = new CompositingMode();
        backPolygonMode.setPerspectiveCorrectionEnable(false);
        // The two polygon modes differ only in perspective correction.
        backPolygonMode.setCulling(PolygonMode.CULL_BACK);
        backPolygonMode.setShading(PolygonMode.SHADE_FLAT);
        frontPolygonMode.setPerspectiveCorrectionEnable(true);
        frontPolygonMode.setCulling(PolygonMode.CULL_BACK);
        frontPolygonMode.setShading(PolygonMode.SHADE_FLAT);
        blendMode.setDepthTestEnable(false);
        blendMode.setDepthWriteEnable(false);
        additiveDepthTestMode.setDepthTestEnable(true);
        additiveDepthTestMode.setDepthWriteEnable(false);
        additiveDepthTestMode.setBlending(CompositingMode.ALPHA_ADD);
        additiveNoDepthTestMode.setDepthTestEnable(false);
        additiveNoDepthTestMode.setDepthWriteEnable(false);
        additiveNoDepthTestMode.setBlending(CompositingMode.ALPHA_ADD);
        alphaDepthTestMode.setDepthTestEnable(true);
        alphaDepthTestMode.setDepthWriteEnable(false);
        alphaDepthTestMode.setBlending(CompositingMode.ALPHA);
        alphaNoDepthTestMode.setDepthTestEnable(false);
        alphaNoDepthTestMode.setDepthWriteEnable(true);
        alphaNoDepthTestMode.setBlending(CompositingMode.ALPHA);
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
    private int readIntLittleEndian(int handle) {
        char b0 = readChar(handle);
        char b1 = readChar(handle);
        char b2 = readChar(handle);
        char b3 = readChar(handle);
        return b3 << 24 | b2 << 16 | b1 << 8 | b0;
    }


   private boolean loadSplines() {
      try {
         System.gc();

         // Level-select the spline stream offset
         int streamOffset = 0;
         switch (levelData.posX) {
            // An unlisted level reports through assertFailed and, if that returns, reads from
            // offset 0.
            case 465: streamOffset = 449; break;
            case 467: streamOffset = 451; break;
            case 469: streamOffset = 453; break;
            case 471: streamOffset = 463; break;
            case 490: streamOffset = 474; break;
            case 492: streamOffset = 476; break;
            case 494: streamOffset = 478; break;
            case 496: streamOffset = 488; break;
            case 515: streamOffset = 499; break;
            case 517: streamOffset = 501; break;
            case 519: streamOffset = 503; break;
            case 521: streamOffset = 513; break;
            case 540: streamOffset = 524; break;
            case 542: streamOffset = 526; break;
            case 544: streamOffset = 528; break;
            case 546: streamOffset = 538; break;
            default:
               assertFailed(0, "d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp", 335);
               break;
         }

         // Parse texture list
         int currentByte = openBlock(streamOffset);
         int textureCount;
         // The same currentByte is passed to every read, so the order of calls alone decides which
         // field each returns. The sequence below must match the stream layout exactly.
         int[] textureParams = new int[(textureCount = readShort(currentByte)) * 4];
         Texture2D[] textures = loadTextures(currentByte, textureCount, textureParams);

         // One appearance per texture, sharing the common polygon and compositing modes
         Appearance[] appearances = new Appearance[textures.length];
         // Every appearance holds the same commonPm and commonCm objects, so changing either later
         // affects all of them. Appearance i uses texture i.
         for (int i = 0; i < appearances.length; i++) {
            appearances[i] = new Appearance();
            appearances[i].setTexture(0, textures[i]);
            appearances[i].setPolygonMode(commonPm);
            appearances[i].setCompositingMode(commonCm);
         }

         int polyCount = readShort(currentByte);
         int totalAllSeg = readShort(currentByte);
         int totalDiffSeg = readShort(currentByte);
         // Arrays are sized from the totals just read. The per-poly counts that follow must sum to
         // no more than totalAllSeg and totalDiffSeg, or filling throws and the load ends with
         // failed set.
         int[] topProfile = new int[totalAllSeg * 2];
         int[] bottomProfile = new int[totalDiffSeg * 2];
         int[] polyIndices = new int[polyCount * 3];
         int[] topSegmentTex = new int[totalAllSeg * 3];
         int[] bottomSegmentTex = new int[totalDiffSeg * 3];
         int[] topSegmentCount = new int[polyCount];
         int[] bottomSegmentCount = new int[polyCount];

         int topIdx = 0;
         int bottomIdx = 0;
         for (int polys = 0; polys < polyCount; ++polys) {
            polyIndices[polys * 3] = readShort(currentByte);
            polyIndices[1 + polys * 3] = readShort(currentByte);
            polyIndices[polys * 3 + 2] = readShort(currentByte);
            topSegmentCount[polys] = readShort(currentByte);
            bottomSegmentCount[polys] = readShort(currentByte);
            // topIdx runs across all polys, so poly k's entries follow those of polys 0..k-1.
            for (int l = 0; l < topSegmentCount[polys]; l++) {
               topProfile[topIdx * 2] = readShort(currentByte);
               topProfile[1 + topIdx * 2] = readShort(currentByte);
               topSegmentTex[topIdx * 3] = readShort(currentByte);
               topSegmentTex[1 + topIdx * 3] = readShort(currentByte);
               topSegmentTex[2 + topIdx * 3] = readShort(currentByte);
               ++topIdx;
            }
            for (int qq = 0; qq < bottomSegmentCount[polys]; qq++) {
               bottomProfile[bottomIdx * 2] = readShort(currentByte);
               bottomProfile[1 + bottomIdx * 2] = readShort(currentByte);
               bottomSegmentTex[bottomIdx * 3] = readShort(currentByte);
               bottomSegmentTex[1 + bottomIdx * 3] = readShort(currentByte);
               bottomSegmentTex[2 + bottomIdx * 3] = readShort(currentByte);
               ++bottomIdx;
            }
         }
         int objectCount = readShort(currentByte);
         int sectionCount = readShort(currentByte);

         System.out.println("******************* Total objects: " + objectCount);

         // Each drawn strip uses 1 + top count + bottom count slots (centre, top segments, bottom
         // segments). objectCount must cover every strip of every section.
         int currentMesh = 0;
         // allMeshes is only allocated here; the loop fills allAppearances, allVertexBuffer and
         // allTSA at the same index.
         allMeshes = new Mesh[objectCount];
         allAppearances = new Appearance[objectCount];
         allVertexBuffer = new VertexBuffer[objectCount];
         allTSA = new TriangleStripArray[objectCount];
         int topOffset = 0;
         int bottomOffset = 0;

         for (int section = 0; section < sectionCount; section++) {

            int firstPoly = readShort(currentByte);
            int variantCount = readShort(currentByte);
            int splineCount = readShort(currentByte);
            int[] segmentStart = new int[splineCount];
            int[] segmentVariant = new int[splineCount];
            for (int spl = 0; spl < splineCount; spl++) {
               segmentStart[spl] = readShort(currentByte);
               segmentVariant[spl] = readShort(currentByte);
            }
            int numOfSamples = readShort(currentByte);
            int[] sampleData = new int[numOfSamples * 5];
            int samplesPerStrip = readShort(currentByte);
            // Only 5 samples per strip is accepted. Any other value returns false before this
            // section builds anything, while meshes from earlier sections stay in place.
            if (samplesPerStrip != 5) {
               assertFailed(0, "d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp", 475);
               return false;
            }

            int[] meshSequence = new int[sectionCount * numOfSamples];
            for (int sample = 0; sample < numOfSamples; sample++) {
               int x = readIntLittleEndian(currentByte);
               int y = readIntLittleEndian(currentByte);
               int z = readIntLittleEndian(currentByte);
               short width = readShort(currentByte);
               short bank = readShort(currentByte);
               sampleData[sample * 5] = x;
               sampleData[1 + sample * 5] = y;
               sampleData[2 + sample * 5] = z;
               sampleData[3 + sample * 5] = width;
               sampleData[4 + sample * 5] = bank;
            }

            // Computing smooth vertex positions offsets
            short[] posOffset = computeStripOffsets(sampleData, numOfSamples);

            System.gc();
            // Computing section vertices, top part
            short[] topSection = new short[numOfSamples * topSegmentCount[firstPoly] * 3];

            this.computeTrailVertices(sampleData, numOfSamples, posOffset, topProfile, topOffset, topSegmentCount[firstPoly], true, topSection, splineCount, segmentStart, segmentVariant);
            System.gc();
            // Computing section vertices, bottom part
            short[] bottomSection = new short[numOfSamples * bottomSegmentCount[firstPoly] * 3];

            this.computeTrailVertices(sampleData, numOfSamples, posOffset, bottomProfile, bottomOffset, bottomSegmentCount[firstPoly], false, bottomSection, splineCount, segmentStart, segmentVariant);
            System.gc();

            int stripVertexCount = samplesPerStrip * 2;
            new VertexArray(stripVertexCount, 3, 2);
            new VertexArray(stripVertexCount, 2, 2);

            int[] collStrip = new int[stripVertexCount];
            for (int i = 0; i < stripVertexCount; i++) {
               collStrip[i] = i;
            }
            int[] stripLen = new int[1];
            stripLen[0] = stripVertexCount;
            // A single strip indexing vertices 0..n-1. Every mesh of a strip shares it, which
            // works only because all of them have stripVertexCount vertices.
            TriangleStripArray collTSATmp = new TriangleStripArray(collStrip, stripLen);
            short[] tmpTexCoords = new short[2];
            short[] topTexCoords = new short[topSegmentCount[firstPoly] * 2];
            short[] bottomTexCoords = new short[bottomSegmentCount[firstPoly] * 2];
            int currentSubSample = -1;

            // Consecutive strips share their boundary sample
            int sampleIndex = 0;
            // Strips start every samplesPerStrip - 1 = 4 samples, so neighbouring strips share
            // their boundary sample. With 10 samples, strips start at 0, 4 and 8, and the one at 8
            // holds only samples 8-9.
            while (sampleIndex < numOfSamples - 1) {
               // currentSubSample starts at -1 and advances at most once per strip, when
               // sampleIndex reaches the next segmentStart. segmentStart[0] must not exceed the
               // first drawn strip's start, or segmentVariant is read at -1. Two starts inside one
               // 4-sample step advance it only once.
               if (currentSubSample + 1 < segmentStart.length && sampleIndex >= segmentStart[currentSubSample + 1]) {
                  currentSubSample++;
               }

               // If a sample has the same x, y, z as the next one, the whole strip starting there
               // is skipped. No meshes are made, and its meshSequence entries keep their initial
               // 0.
               if (sampleData[sampleIndex * 5] == sampleData[(sampleIndex + 1) * 5]
                     && sampleData[sampleIndex * 5 + 1] == sampleData[(sampleIndex + 1) * 5 + 1]
                     && sampleData[sampleIndex * 5 + 2] == sampleData[(sampleIndex + 1) * 5 + 2]) {
                  sampleIndex += (samplesPerStrip - 1);
                  continue;
               }

               // The last strip may hold fewer samples
               if (sampleIndex + samplesPerStrip > numOfSamples) {
                  // In that example stripVertexCount becomes (10 - 8) * 2 = 4. The shortened strip
                  // is always the last one, because the next start is past numOfSamples - 1.
                  stripVertexCount = (numOfSamples - sampleIndex) * 2;
                  new VertexArray(stripVertexCount, 3, 2);
                  new VertexArray(stripVertexCount, 2, 2);
                  collStrip = new int[stripVertexCount];
                  for (int s = 0; s < stripVertexCount; s++) {
                     collStrip[s] = s;
                  }
                  stripLen = new int[1];
                  stripLen[0] = stripVertexCount;
                  collTSATmp = new TriangleStripArray(collStrip, stripLen);
               }

               short[] centreVertices = new short[stripVertexCount * 3];
               // Centre strip between both edges of the road
               int l = -1;
               for (int m = sampleIndex; m < sampleIndex + samplesPerStrip && m < numOfSamples; m++) {
                  // Two vertices per sample, each stored as (x, third, negated second) of the
                  // source point. The centre strip runs from the second edge point to the first.
                  int f = (m * 2 + 1) * 3;
                  int j = (m * 2) * 3;

                  centreVertices[++l] = posOffset[f];
                  centreVertices[++l] = posOffset[f + 2];
                  centreVertices[++l] = (short) -posOffset[f + 1];
                  centreVertices[++l] = posOffset[j];
                  centreVertices[++l] = posOffset[j + 2];
                  centreVertices[++l] = (short) -posOffset[j + 1];
               }

               VertexArray vaC = new VertexArray(stripVertexCount, 3, 2);

               vaC.set(0, stripVertexCount, centreVertices);

               VertexBuffer collVB = new VertexBuffer();
               collVB.setPositions(vaC, 1 / 32f, null);

               // A section's variants use consecutive poly records from firstPoly, but segment
               // counts come only from firstPoly; the other variants' counts are not used here.
               int polyIdx = firstPoly + segmentVariant[currentSubSample];
               int polyTexture = polyIndices[polyIdx * 3];
               fillTexCoords(false, stripVertexCount, centreVertices, collVB, textureParams, polyTexture,
                     polyIndices[polyIdx * 3 + 1], polyIndices[polyIdx * 3 + 2],
                     new VertexArray(stripVertexCount, 2, 2), tmpTexCoords, 0, true);

               allAppearances[currentMesh] = appearances[polyTexture];
               allVertexBuffer[currentMesh] = collVB;
               allTSA[currentMesh] = collTSATmp;
               // Records the strip's centre mesh index for each of its sample steps (4, or fewer
               // on a shortened last strip).
               for (int r = 0; r < stripVertexCount / 2 - 1; r++) {
                  meshSequence[section * (numOfSamples - 1) + sampleIndex + r] = currentMesh;
               }
               currentMesh++;


               // TOP part
               l = -1;
               for (int m = sampleIndex; m < sampleIndex + samplesPerStrip && m < numOfSamples; m++) {
                  int j = (m * 2) * 3;
                  int f = (m * topSegmentCount[firstPoly]) * 3;

                  centreVertices[++l] = posOffset[j];
                  centreVertices[++l] = posOffset[j + 2];
                  centreVertices[++l] = (short) -posOffset[j + 1];
                  centreVertices[++l] = topSection[f];
                  centreVertices[++l] = topSection[f + 2];
                  centreVertices[++l] = (short) -topSection[f + 1];
               }

               VertexArray vaT = new VertexArray(stripVertexCount, 3, 2);

               vaT.set(0, stripVertexCount, centreVertices);

               VertexBuffer vbT = new VertexBuffer();
               vbT.setPositions(vaT, 1 / 32f, null);

               // Each section's profile entries hold variantCount blocks of topSegmentCount
               // entries, starting at topOffset. With 3 segments and variant 2, the first segment
               // is topOffset + 6.
               int topSeg = topOffset + segmentVariant[currentSubSample] * topSegmentCount[firstPoly];
               int topTexture = topSegmentTex[topSeg * 3];
               fillTexCoords(false, stripVertexCount, centreVertices, vbT, textureParams, topTexture,
                     topSegmentTex[topSeg * 3 + 1], topSegmentTex[topSeg * 3 + 2],
                     new VertexArray(stripVertexCount, 2, 2), topTexCoords, 0, true);

               allAppearances[currentMesh] = appearances[topTexture];
               allVertexBuffer[currentMesh] = vbT;
               allTSA[currentMesh] = collTSATmp;
               currentMesh++;


               // Other top segments
               for (int ii = 1; ii < topSegmentCount[firstPoly]; ii++) {
                  l = -1;
                  for (int m = sampleIndex; m < sampleIndex + samplesPerStrip && m < numOfSamples; m++) {
                     int t = (m * topSegmentCount[firstPoly] + ii - 1) * 3;
                     int j = (m * topSegmentCount[firstPoly] + ii) * 3;

                     centreVertices[++l] = topSection[t];
                     centreVertices[++l] = topSection[t + 2];
                     centreVertices[++l] = (short) -topSection[t + 1];
                     centreVertices[++l] = topSection[j];
                     centreVertices[++l] = topSection[j + 2];
                     centreVertices[++l] = (short) -topSection[j + 1];
                  }

                  VertexArray vaTT = new VertexArray(stripVertexCount, 3, 2);

                  vaTT.set(0, stripVertexCount, centreVertices);

                  VertexBuffer vbTT = new VertexBuffer();
                  vbTT.setPositions(vaTT, 1 / 32f, null);

                  int seg = topOffset + ii + segmentVariant[currentSubSample] * topSegmentCount[firstPoly];
                  int segTexture = topSegmentTex[seg * 3];
                  fillTexCoords(false, stripVertexCount, centreVertices, vbTT, textureParams, segTexture,
                        topSegmentTex[seg * 3 + 1], topSegmentTex[seg * 3 + 2],
                        new VertexArray(stripVertexCount, 2, 2), topTexCoords, ii * 2, true);

                  allAppearances[currentMesh] = appearances[segTexture];
                  allVertexBuffer[currentMesh] = vbTT;
                  allTSA[currentMesh] = collTSATmp;
                  currentMesh++;
               }

               // BOTTOM part
               l = -1;
               for (int m = sampleIndex; m < sampleIndex + samplesPerStrip && m < numOfSamples; m++) {
                  int j = (m * bottomSegmentCount[firstPoly]) * 3;
                  int f = (m * 2 + 1) * 3;

                  centreVertices[++l] = bottomSection[j];
                  centreVertices[++l] = bottomSection[j + 2];
                  centreVertices[++l] = (short) -bottomSection[j + 1];
                  centreVertices[++l] = posOffset[f];
                  centreVertices[++l] = posOffset[f + 2];
                  centreVertices[++l] = (short) -posOffset[f + 1];
               }

               VertexArray vaTB;
               vaTB = new VertexArray(stripVertexCount, 3, 2);

               vaTB.set(0, stripVertexCount, centreVertices);

               VertexBuffer vbTB = new VertexBuffer();
               vbTB.setPositions(vaTB, 1 / 32f, null);

               int bottomSeg = bottomOffset + segmentVariant[currentSubSample] * bottomSegmentCount[firstPoly];
               int bottomTexture = bottomSegmentTex[bottomSeg * 3];
               fillTexCoords(false, stripVertexCount, centreVertices, vbTB, textureParams, bottomTexture,
                     bottomSegmentTex[bottomSeg * 3 + 1], bottomSegmentTex[bottomSeg * 3 + 2],
                     new VertexArray(stripVertexCount, 2, 2), bottomTexCoords, 0, false);

               allAppearances[currentMesh] = appearances[bottomTexture];
               allVertexBuffer[currentMesh] = vbTB;
               allTSA[currentMesh] = collTSATmp;
               currentMesh++;

               // Other bottom segments
               for (int ii = 1; ii < bottomSegmentCount[firstPoly]; ii++) {
                  l = -1;
                  for (int m = sampleIndex; m < sampleIndex + samplesPerStrip && m < numOfSamples; m++) {
                     int j = (m * bottomSegmentCount[firstPoly] + ii) * 3;
                     int f = (m * bottomSegmentCount[firstPoly] + ii - 1) * 3;

                     centreVertices[++l] = bottomSection[j];
                     centreVertices[++l] = bottomSection[j + 2];
                     centreVertices[++l] = (short) -bottomSection[j + 1];
                     centreVertices[++l] = bottomSection[f];
                     centreVertices[++l] = bottomSection[f + 2];
                     centreVertices[++l] = (short) -bottomSection[f + 1];
                  }

                  VertexArray vaTT = new VertexArray(stripVertexCount, 3, 2);

                  vaTT.set(0, stripVertexCount, centreVertices);

                  VertexBuffer vbTT = new VertexBuffer();
                  vbTT.setPositions(vaTT, 1 / 32f, null);

                  int seg = bottomOffset + ii + segmentVariant[currentSubSample] * bottomSegmentCount[firstPoly];
                  int segTexture = bottomSegmentTex[seg * 3];
                  fillTexCoords(false, stripVertexCount, centreVertices, vbTT, textureParams, segTexture,
                        bottomSegmentTex[seg * 3 + 1], bottomSegmentTex[seg * 3 + 2],
                        new VertexArray(stripVertexCount, 2, 2), bottomTexCoords, ii * 2, false);

                  allAppearances[currentMesh] = appearances[segTexture];
                  allVertexBuffer[currentMesh] = vbTT;
                  allTSA[currentMesh] = collTSATmp;
                  currentMesh++;
               }
               sampleIndex += (samplesPerStrip - 1);
            }
            // Steps past this section's blocks so the next section indexes its own entries.
            topOffset += topSegmentCount[firstPoly] * variantCount;
            bottomOffset += bottomSegmentCount[firstPoly] * variantCount;

            meshSink.submit(posOffset, numOfSamples, meshSequence, true);

         }
         closeBlock(streamOffset);
      } catch (Exception ex) {
         ex.printStackTrace();
         assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp", 938, ex.toString());

         failed = true;
      } catch (Error err) {
         assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp", 938, err.toString());

         failed = true;
      }

      System.gc();
      return !failed;
   }


   /**
    * Reads textureCount names, each a length char followed by that many chars, and makes one
    * texture per name in stream order. Only slots 0 and 1 of each 4-int textureParams record are
    * set here, to 0.
    */
   private Texture2D[] loadTextures(int currentByte, int textureCount, int[] textureParams) {
      StringBuffer imgName = new StringBuffer();

      Texture2D[] textures = new Texture2D[textureCount];
      for (int i = 0; i < textureCount; i++) {
         textureParams[i * 4] = 0;
         textureParams[1 + i * 4] = 0;
         int len = (readChar(currentByte));
         for (int k = 0; k < len; k++) {
            imgName.append(readChar(currentByte));
         }
         String imgFileName = imgName.toString();
         // Empties the buffer so the next name does not start with this one.
         imgName.setLength(0);
         Image img = loadTextureImage(imgFileName);
         textures[i] = createTexture(imgFileName, img, false);
      }
      return textures;
   }


   /**
    * Offsets each sample sideways by its width along the horizontal normal, giving two edge points
    * per sample at one eighth of the raw scale.
    */
   private short[] computeStripOffsets(int[] sampleData, int numOfSamples) {
      // Six shorts per sample. The first edge point (x, y, z) on the +normal side is at 0-2, and
      // the second on the -normal side is at 3-5.
      short[] posOffset = new short[numOfSamples * 2 * 3];

      // Computing smooth vertex positions offsets
      float[] stepIn = new float[2];
      float[] stepOut = new float[2];
      float[] normalIn = new float[2];
      float[] normalOut = new float[2];
      float[] normal = new float[2];
      for (int sample = 0; sample < numOfSamples; sample++) {
         boolean skip = false;

         if (sample == 0) {
            // (dy, -dx) is perpendicular to the step in the x-y plane. Dividing by 256f only
            // changes its length, which the width scaling normalises away.
            stepOut[0] = (sampleData[(sample + 1) * 5] - sampleData[sample * 5]) / 256f;
            stepOut[1] = (sampleData[1 + (sample + 1) * 5] - sampleData[1 + sample * 5]) / 256f;

            normal[0] = stepOut[1];
            normal[1] = - stepOut[0];

         } else if (sample == numOfSamples - 1) {
            stepIn[0] = (sampleData[sample * 5] - sampleData[(sample - 1) * 5]) / 256f;
            stepIn[1] = (sampleData[1 + sample * 5] - sampleData[1 + (sample - 1) * 5]) / 256f;

            normal[0] = stepIn[1];
            normal[1] = - stepIn[0];

         } else if (sampleData[sample * 5] == sampleData[(sample - 1) * 5]
               && sampleData[sample * 5 + 1] == sampleData[(sample - 1) * 5 + 1]
               && sampleData[sample * 5 + 2] == sampleData[(sample - 1) * 5 + 2]) {
            posOffset[sample * 6] = posOffset[(sample - 1) * 6];
            posOffset[sample * 6 + 1] = posOffset[(sample - 1) * 6 + 1];
            posOffset[sample * 6 + 2] = posOffset[(sample - 1) * 6 + 2];
            posOffset[sample * 6 + 3] = posOffset[(sample - 1) * 6 + 3];
            posOffset[sample * 6 + 4] = posOffset[(sample - 1) * 6 + 4];
            posOffset[sample * 6 + 5] = posOffset[(sample - 1) * 6 + 5];
            skip = true;
         } else {
            stepIn[0] = (sampleData[sample * 5] - sampleData[(sample - 1) * 5]) / 256f;
            stepIn[1] = (sampleData[1 + sample * 5] - sampleData[1 + (sample - 1) * 5]) / 256f;
            stepOut[0] = (sampleData[(sample + 1) * 5] - sampleData[sample * 5]) / 256f;
            stepOut[1] = (sampleData[1 + (sample + 1) * 5] - sampleData[1 + sample * 5]) / 256f;

            normalIn[0] = stepIn[1];
            normalIn[1] = - stepIn[0];
            normalOut[0] = stepOut[1];
            normalOut[1] = - stepOut[0];

            float scale = fastInvSqrt(normalIn[0] * normalIn[0] + normalIn[1] * normalIn[1]);
            normalIn[0] *= scale;
            normalIn[1] *= scale;

            scale = fastInvSqrt(normalOut[0] * normalOut[0] + normalOut[1] * normalOut[1]);
            normalOut[0] *= scale;
            normalOut[1] *= scale;

            // The sum of the unit normals of the incoming and outgoing steps points along the
            // bisector of the bend. It is rescaled to the width below.
            normal[0] = normalIn[0] + normalOut[0];
            normal[1] = normalIn[1] + normalOut[1];
         }

         if (skip == false) {

            float dist = 1f;
            float scale = fastInvSqrt(normal[0] * normal[0] + normal[1] * normal[1]) * dist;
            // The normal now has length equal to the width, so the two edge points lie 2 * width
            // apart. For example, width 512 gives edges 1024 raw apart, or 128 once stored.
            normal[0] *= scale * sampleData[3 + sample * 5];
            normal[1] *= scale * sampleData[3 + sample * 5];

            // Stored values are raw / 8 and are drawn with scale 1/32, so raw x 2560 becomes 320
            // here and 10.0 after scaling. Raw values beyond about ±262136 do not fit a short and
            // wrap on the narrowing cast.
            posOffset[sample * 6] = (short) ((sampleData[sample * 5] + normal[0]) / 8f);
            posOffset[sample * 6 + 1] = (short) ((sampleData[1 + sample * 5] + normal[1]) / 8f);
            posOffset[sample * 6 + 2] = (short) (sampleData[2 + sample * 5] >> 3);

            posOffset[sample * 6 + 3] = (short) ((sampleData[sample * 5] - normal[0]) / 8f);
            posOffset[sample * 6 + 4] = (short) ((sampleData[1 + sample * 5] - normal[1]) / 8f);
            posOffset[sample * 6 + 5] = (short) (sampleData[2 + sample * 5] >> 3);

            // Bank lifts one edge by bank>>4 on top of z>>3. Bank 32 raises the first edge by 2;
            // bank -64 raises the second edge by 4, since z - (-4). Zero bank leaves both edges
            // level. The shift rounds toward minus infinity, so bank -1 still lifts the second
            // edge by 1.
            if (sampleData[4 + sample * 5] > 0) {
               posOffset[sample * 6 + 2] = (short) ((sampleData[2 + sample * 5] >> 3) + (sampleData[4 + sample * 5] >> 4));
            } else {
               posOffset[sample * 6 + 5] = (short) ((sampleData[2 + sample * 5] >> 3) - (sampleData[4 + sample * 5] >> 4));
            }
         }
      }

      // After the loop the last three samples are overwritten with sample 0's edge points,
      // discarding what was computed for them, so the strip ends on the points it starts from.
      // This needs at least 3 samples; with fewer the index goes negative and throws
      // ArrayIndexOutOfBoundsException.
      posOffset[(numOfSamples - 1) * 6] = posOffset[0];
      posOffset[(numOfSamples - 1) * 6 + 1] = posOffset[1];
      posOffset[(numOfSamples - 1) * 6 + 2] = posOffset[2];
      posOffset[(numOfSamples - 1) * 6 + 3] = posOffset[3];
      posOffset[(numOfSamples - 1) * 6 + 4] = posOffset[4];
      posOffset[(numOfSamples - 1) * 6 + 5] = posOffset[5];

      posOffset[(numOfSamples - 2) * 6] = posOffset[0];
      posOffset[(numOfSamples - 2) * 6 + 1] = posOffset[1];
      posOffset[(numOfSamples - 2) * 6 + 2] = posOffset[2];
      posOffset[(numOfSamples - 2) * 6 + 3] = posOffset[3];
      posOffset[(numOfSamples - 2) * 6 + 4] = posOffset[4];
      posOffset[(numOfSamples - 2) * 6 + 5] = posOffset[5];

      posOffset[(numOfSamples - 3) * 6] = posOffset[0];
      posOffset[(numOfSamples - 3) * 6 + 1] = posOffset[1];
      posOffset[(numOfSamples - 3) * 6 + 2] = posOffset[2];
      posOffset[(numOfSamples - 3) * 6 + 3] = posOffset[3];
      posOffset[(numOfSamples - 3) * 6 + 4] = posOffset[4];
      posOffset[(numOfSamples - 3) * 6 + 5] = posOffset[5];

      return posOffset;
   }


    /**
     * Builds the trail's vertex positions row by row. Each of the ribRows rows gets samplesPerRib
     * points of three shorts, so trailVertices must hold ribRows * samplesPerRib * 3 entries.
     * controlPoints holds six values per row: the left x, y, z, then the right x, y, z.
     */
    private void computeTrailVertices(int[] morphWeights, int ribRows, short[] controlPoints,
                                              int[] ribDeltasA, int cubicBlock, int samplesPerRib,
                                              boolean leftSide, short[] trailVertices,
                                              int keyCount, int[] segStarts, int[] segRibsBase) {
        float[] rib = new float[2], tang = new float[3];
        int rA = cubicBlock + segRibsBase[0] * samplesPerRib,
            rB = rA, nSeg = ribRows, si = 0;
        float t = 0.0F;
        for (int ri = 0; ri < ribRows; ri++) {
            // --- ribライン方向の計算 ---
            rib[0] = controlPoints[ri * 6 + 0] * 0.03125F - morphWeights[ri * 5 + 0] * 0.00390625F;
            rib[1] = controlPoints[ri * 6 + 1] * 0.03125F - morphWeights[ri * 5 + 1] * 0.00390625F;
            float invLen = fastInvSqrt(rib[0] * rib[0] + rib[1] * rib[1]);
            rib[0] *= invLen; rib[1] *= invLen;
            // --- スプライン区間の切替 ---
            if (si < keyCount) {
                if (ri < segStarts[si]) {
                    t = (nSeg - (segStarts[si] - ri)) / (float)nSeg;
                } else {
                    t = 0.0F;
                    // Once the last key has been passed, rA and rB point at the same block, so the
                    // rest of the rows use one offset set with t held at 0.
                    if (++si == keyCount) {
                        nSeg = ribRows - segStarts[si - 1];
                        rB = rA = cubicBlock + segRibsBase[si - 1] * samplesPerRib;
                    } else {
                        nSeg = segStarts[si] - segStarts[si - 1];
                        rA = cubicBlock + segRibsBase[si - 1] * samplesPerRib;
                        rB = cubicBlock + segRibsBase[si] * samplesPerRib;
                    }
                }
            }
            // --- 各サンプル点の位置をrib方向とオフセットから合成 ---
            for (int c = 0; c < samplesPerRib; c++) {
                tang[0] = rib[0]; tang[1] = rib[1];
                int prevDeltaX = ribDeltasA[(c + rA) * 2 + 0],
                    nxtDeltaX  = ribDeltasA[(c + rB) * 2 + 0];
                tang[0] *= prevDeltaX + t * (nxtDeltaX - prevDeltaX);
                int prevDeltaY = ribDeltasA[(c + rA) * 2 + 0],
                    nxtDeltaY  = ribDeltasA[(c + rB) * 2 + 0];
                tang[1] *= prevDeltaY + t * (nxtDeltaY - prevDeltaY);
                int prevZ = ribDeltasA[(c + rA) * 2 + 1],
                    nxtZ  = ribDeltasA[(c + rB) * 2 + 1];
                tang[2] = prevZ + t * (nxtZ - prevZ);
                // The offsets are 1/256 units. The control points added next are 1/32 units, and
                // the multiply by 32 below turns the sum back into 1/32 fixed point.
                tang[0] *= 0.00390625F; tang[1] *= 0.00390625F; tang[2] *= 0.00390625F;
                if (leftSide) {
                    tang[0] += controlPoints[ri * 6 + 0] * 0.03125F;
                    tang[1] += controlPoints[ri * 6 + 1] * 0.03125F;
                    tang[2] += controlPoints[ri * 6 + 2] * 0.03125F;
                } else {
                    tang[0] += controlPoints[ri * 6 + 3] * 0.03125F;
                    tang[1] += controlPoints[ri * 6 + 4] * 0.03125F;
                    tang[2] += controlPoints[ri * 6 + 5] * 0.03125F;
                }
                trailVertices[ri * samplesPerRib * 3 + c * 3 + 0] = (short)(tang[0] * 32.0F);
                trailVertices[ri * samplesPerRib * 3 + c * 3 + 1] = (short)(tang[1] * 32.0F);
                trailVertices[ri * samplesPerRib * 3 + c * 3 + 2] = (short)(tang[2] * 32.0F);
            }
        }
        // --- 最後の3ribを先頭ribの値でパディング ---
        for (int c = 0; c < samplesPerRib; c++) {
            trailVertices[(ribRows - 1) * samplesPerRib * 3 + c * 3 + 0] = trailVertices[c * 3 + 0];
            trailVertices[(ribRows - 1) * samplesPerRib * 3 + c * 3 + 1] = trailVertices[c * 3 + 1];
            trailVertices[(ribRows - 1) * samplesPerRib * 3 + c * 3 + 2] = trailVertices[c * 3 + 2];
        }
        for (int c = 0; c < samplesPerRib; c++) {
            trailVertices[(ribRows - 2) * samplesPerRib * 3 + c * 3 + 0] = trailVertices[c * 3 + 0];
            trailVertices[(ribRows - 2) * samplesPerRib * 3 + c * 3 + 1] = trailVertices[c * 3 + 1];
            trailVertices[(ribRows - 2) * samplesPerRib * 3 + c * 3 + 2] = trailVertices[c * 3 + 2];
        }
        for (int c = 0; c < samplesPerRib; c++) {
            trailVertices[(ribRows - 3) * samplesPerRib * 3 + c * 3 + 0] = trailVertices[c * 3 + 0];
            trailVertices[(ribRows - 3) * samplesPerRib * 3 + c * 3 + 1] = trailVertices[c * 3 + 1];
            trailVertices[(ribRows - 3) * samplesPerRib * 3 + c * 3 + 2] = trailVertices[c * 3 + 2];
        }
    }


    /**
     * Fills the texture coordinates for a strip laid out as vertex pairs. ivLen must be even,
     * because the loop reads vertex i + 1.
     */
    private void fillTexCoords(boolean alternating, int ivLen, short[] ivBlock, VertexBuffer vb,
                                       int[] cuspData, int startIdx, int stride, int size,
                                       VertexArray tcArray, short[] origin, int originIdx,
                                       boolean swap) {
        float[] org = {cuspData[startIdx * 4 + 0], cuspData[startIdx * 4 + 1], 0.0F};
        // The larger size is, the slower the T coordinate grows. For example, size 512 gives scale
        // 0.5.
        float scale = 1.0F / (size * 0.00390625F);
        int n = ivLen;
        short[] tc = new short[n * 2];
        short v1 = 0, v2 = 0;
        // S alternates between 256 and 0 across each pair, which is 1.0 and 0.0 after the 1/256
        // scale. When swap is set, the two sides trade values.
        int si = swap ? 1 : 0, ei = swap ? 0 : 1;
        for (int i = si; i < n; i += 2)
            tc[i * 2 + 0] = 256;  // S座標
        for (int i = ei; i < n; i += 2)
            tc[i * 2 + 0] = 0;
        // T starts where the previous strip ended, so the texture continues without a seam.
        tc[1] = origin[originIdx]; tc[3] = origin[originIdx + 1];
        for (int i = 2; i < n; i += 2) {
            float d2, d1;
            d1  = (ivBlock[i * 3 + 0] - ivBlock[(i - 2) * 3 + 0]) * 0.03125F;
            d1 *= d1;
            d2  = (ivBlock[i * 3 + 1] - ivBlock[(i - 2) * 3 + 1]) * 0.03125F;
            d1 += d2 * d2;
            d2  = (ivBlock[i * 3 + 2] - ivBlock[(i - 2) * 3 + 2]) * 0.03125F;
            d1  = fastSqrt(d1 + d2 * d2);
            d2  = (ivBlock[(i + 1) * 3 + 0] - ivBlock[(i - 1) * 3 + 0]) * 0.03125F;
            d2 *= d2;
            float d3  = (ivBlock[(i + 1) * 3 + 1] - ivBlock[(i - 1) * 3 + 1]) * 0.03125F;
            d2 += d3 * d3;
            float d4  = (ivBlock[(i + 1) * 3 + 2] - ivBlock[(i - 1) * 3 + 2]) * 0.03125F;
            d2 = fastSqrt(d2 + d4 * d4);
            // T advances by the average length of the pair's two edges (positions are 1/32 units)
            // times 256 * scale. For example, two edges of 1.0 with size 256 add 256, which is one
            // texture repeat.
            float step = (d1 + d2) * (128.0F * scale);
            tc[i * 2 + 1]       = v1 = (short)(step + tc[(i - 2) * 2 + 1]);
            tc[(i + 1) * 2 + 1] = v2 = (short)(step + tc[(i - 1) * 2 + 1]);
        }
        // Only the low 8 bits are kept. The next strip still lands at the same point inside the
        // repeat, and T stays small enough for a short.
        origin[originIdx]     = (short)(v1 & 0xFF);
        origin[originIdx + 1] = (short)(v2 & 0xFF);
        tcArray.set(0, n, tc);
        vb.setTexCoords(0, tcArray, 0.00390625F, org);
    }


    // 指定ファイルのメッシュを読み込んで配置物用メッシュとする。
    private void setMeshes(String mLow) {
        if (mLow == null || mLow.equals("NONE"))
            return;
        Mesh[] arr;
        // A failed load leaves propMeshes unchanged and sets failed instead.
        if ((arr = loadMeshes(mLow)) == null) {
            failed = true;
            return;
        }
        propMeshes = arr;
    }


    /**
     * .m3g ファイルから Mesh 配列を取得する。
     */
    public Mesh[] loadMeshes(String fname) {
        Object3D[] objects = null;
        try {
            objects = Loader.load("/" + fname);
        } catch (Exception e) {
            e.printStackTrace();
            assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp", 1782, e.toString());
            failed = true;
        } catch (Error error) {
            assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp", 1782, error.toString());
            failed = true;
        }
        // Load errors are reported and give null. A file with no meshes gives an empty array, not
        // null.
        if (objects == null)
            return null;

        // The first pass counts the meshes so the result array is exactly that size. The second
        // pass keeps the meshes in file order and drops every other object.
        int meshCount = 0;
        int i = 0;
        while (i < objects.length) {
            if (objects[i] instanceof Mesh)
                meshCount++;
            i++;
        }

        Mesh[] arr = new Mesh[meshCount];
        int j = 0;
        i = 0;
        while (i < objects.length) {
            if (objects[i] instanceof Mesh)
                arr[j++] = (Mesh) objects[i];
            i++;
        }

        return arr;
    }


    // .png ファイルからテクスチャ用の Image を読み込む。
    public static Image loadTextureImage(String fname) {
        Image img = null;
        try {
            // ".png" must appear after the first character, otherwise the name is rejected.
            if (fname.indexOf(".png") <= 0) {
                assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp", 1861, "LoadTexImage: Invalid image name: ".concat(fname));
                return null;
            }
            // The name is made relative to the root of the resources. The method returns null on
            // any error.
            img = Image.createImage(fname = "/".concat(fname));
        } catch (Exception e) {
            e.printStackTrace();
            assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp", 1877, e.toString());
        } catch (Error error) {
            assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp", 1877, error.toString());
        }
        return img;
    }


    /**
     * Image から Texture2D を生成する。
     * 名前が "/a_" か "/A_" で始まる場合はアルファ付きで作る。
     */
    public static Texture2D createTexture(String fname, Image img, boolean flag) {

        // The prefix check includes the leading "/", so the name must be given as a resource path.
        // A matching prefix can force the flag to true but never to false.
        if (fname.startsWith("/a_") || fname.startsWith("/A_"))
            flag = true;

        Image2D image2D = flag ? new Image2D(Image2D.RGBA, img) : new Image2D(Image2D.RGB, img);
        Texture2D tex = new Texture2D(image2D);
        tex.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
        tex.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
        tex.setBlending(Texture2D.FUNC_REPLACE);
        return tex;
    }


    private void beginFrame() {
        // Every beginFrame must be paired with endFrame, because the target stays bound until
        // releaseTarget is called.
        graphics3D.bindTarget(screenGraphics, true, 0);
        graphics3D.clear(background);
        graphics3D.setCamera(camera, cameraTransform);
    }


    private void endFrame() {
        graphics3D.releaseTarget();
    }


    // 遠景の背景画像を地平線の高さに合わせて横方向に並べて描画する。
    private void drawBackdrop() {
        viewTransform.set(cameraTransform);
        viewTransform.transpose();
        camera.getProjection(modelTransform);
        modelTransform.postMultiply(viewTransform);
        modelTransform.postTranslate(0.0F, 0.0F, -10000.0F);
        modelTransform.get(matrixScratch);
        // --- 遠方点を投影して背景のY位置を求める ---
        int offsetY;
        // The point 10000 units ahead is projected, and its NDC y is mapped into the band between
        // 36 and screenHeight - 16, then shifted. For example, an NDC y of -1 gives -62, which is
        // clamped to -36.
        if ((offsetY = (int)((-matrixScratch[7] / matrixScratch[15] + 1.0F) / 2.0F * (screenHeight - 36 - 16) + 36.0F) - 128 + 30) > 36)
            offsetY = 36;
        else if (offsetY < -36)
            offsetY = -36;
        // --- Draw sprites. ---
        int i = ((angleY >> 8) * 640 >> 16) % 64;
        // The loop moves the first tile to x <= 0 so that the left edge is always covered.
        while (i > 0) {
            i -= 64;
        }
        while (i < screenWidth) {
            drawSpriteAt(levelData.nameIndex, i, offsetY);
            i += 64;
        }
    }


    // カメラ付近の配置物だけを描画する。
    private void drawSprites() {
        int camX, camZ;
        camX = cameraX >> 3;
        camZ = cameraZ >> 3;
        for (int i = 0; i < boneCount; i++) {
            int base = i * 4;
            // Each entry uses four ints: x, y, z and rotation.
            int x = boneWeights[base] >> 3, z = boneWeights[base + 2] >> 3;
            int dx = x - camX >> 3, dz = z - camZ >> 3;
            // Both positions are shifted by 6 in total before squaring. The limit of 600000 is a
            // radius of about 775 steps of 64 raw units, which is about 194 world units at 1/256.
            if (dx * dx + dz * dz < 600000)
                drawMeshPart(boneIndices[i], boneWeights[base], boneWeights[base + 1], boneWeights[base + 2], boneWeights[base + 3]);
        }
    }


    // 先頭の位置の前後の区間だけを描画する。
    private void drawMeshes() {
        // Draws 32 ring slots, from 16 behind the lead actor's segment to 15 ahead of it. A single
        // wrap is enough while that segment lies within the array and the array holds at least 16
        // slots. Empty slots are skipped.
        int start = actors[0].wheels[0].cellSize - 16;
        for (int i = start, k = start + 32, j = 0; i < k; i++) {
            int id = i - j;
            if (id < 0)
                id += allVertexBuffer.length;
            if (id >= allVertexBuffer.length)
                id -= allVertexBuffer.length;
            if (allVertexBuffer[id] != null)
                graphics3D.render(allVertexBuffer[id], allTSA[id], allAppearances[id], null);
        }
    }


    private void drawMeshPart(int mIndexs, int x, int y, int z, int rot) {
        propTransform.setIdentity();
        // Positions are 1/256 units. The rotation is a 24-bit full turn about Y, so 0x400000 is 90
        // degrees.
        propTransform.postTranslate((float) x * 0.00390625F, (float) y * 0.00390625F, (float) z * 0.00390625F);
        propTransform.postRotate((float) rot * 2.1457672E-005F, 0.0F, 1.0F, 0.0F);
        graphics3D.render(propMeshes[mIndexs], propTransform);
    }


    // カメラの透視投影を設定する。
    private void applyPerspective(float fov) {
        float aspect;
        // Bit 0x2000 of sceneFlags selects scale instead of aspectRatio.
        if ((sceneFlags & 0x2000) != 0)
            aspect = scale;
        else
            aspect = aspectRatio;
        camera.setPerspective(fov, aspect, 0.5F, 500.0F);
    }


    private void initScene() throws Exception {
        boosting = false;
        sceneReady = false;
        firstRun = false;
        sceneState = 0;
        hasCatalogUrl = false;
        catalogUrl = null;
        // These are application properties read once at startup. A missing property leaves its
        // default in place.
        if (midlet.getAppProperty("UNITYDEMOMODE") != null
            && midlet.getAppProperty("UNITYDEMOMODE").equals("Y"))
            boosting = true;
        if (midlet.getAppProperty("UNITYGAMECATALOGURL") != null) {
            hasCatalogUrl = true;
            catalogUrl = new String(midlet.getAppProperty("UNITYGAMECATALOGURL"));
        }
        painter = new Actor(this, null);
        painter.resetState();
        painter.loadFont(548);
        midlet.readAppProperties();
        resetGame();
        initSceneObjects();
        // Setting 0x4000 before enterScene makes the first scene the menu branch.
        sceneFlags = 0x4000;
        count = 0;
        active = true;
        enterScene();
        frameStartTime = System.currentTimeMillis();
        elapsed = 0L;
        deadline = 1L;
        muted = false;
    }


    // 終了時の後始末。
    private void shutdownScene() {
        saveConfig();
        if (painter != null) {
            painter.releaseModel();
        }
        releaseSceneObjects();
        resumeGame();
        collectGarbage();
    }


    private void enterScene() throws Exception {
        try {
            // The scene bits are checked in the fixed order 0x2000, 0x1000, 0x4000, and only the
            // first one set is used. leaveScene, updateScene and the key handlers follow the same
            // order.
            if ((sceneFlags & 0x2000) != 0) {
                initRenderer();
                loadRaceScene();
            } else if ((sceneFlags & 0x1000) != 0) {
                initRenderer();
                updateState();
            } else if ((sceneFlags & 0x4000) != 0) {
                loadSound(420);
                stopSounds();
                resetScene();
            }
            // sceneReady becomes true only if setup finishes. If an error is caught, it keeps its
            // earlier value.
            sceneReady = true;
            sceneUpdated = false;
        } catch (Exception e) {
            e.printStackTrace();
            assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 222, e.toString());
        } catch (Error error) {
            assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 222, error.toString());
        }
    }


    // Called before switching to a new scene.
    private void leaveScene() {
        // sceneReady is cleared first so that updates and key presses stop while the scene is
        // torn down.
        sceneReady = false;
        sceneUpdated = false;
        try {
            if ((sceneFlags & 0x2000) != 0) {
                unloadScene();
                releaseRenderer();
            } else if ((sceneFlags & 0x1000) != 0) {
                resetStage();
                releaseRenderer();
            } else if ((sceneFlags & 0x4000) != 0) {
                releaseMenu();
            }
        } catch (Exception e) {
            e.printStackTrace();
            assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 260, e.toString());
        } catch (Error error) {
            assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 260, error.toString());
        }
    }


    // メニュー状態をリセットし、start が true ならゲームを再開する。
    private void restartScene(boolean start) {
        menuMode = 0;
        inputCooldown = 0;
        if (start) {
            if ((sceneFlags & 0x2000) != 0) {
                try {
                    resumeOrRestart();
                } catch (Exception e) {
                    e.printStackTrace();
                    assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 292, e.toString());
                } catch (Error error) {
                    assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 292, error.toString());
                }
            } else {
                runSafely();
                firstRun = true;
            }
        }
    }


    // メニュー状態をリセットし、skip が false ならゲームを再開する。
    private void startScene(boolean skip) {
        menuMode = 0;
        inputCooldown = 0;
        if (!skip) {
            try {
                restartScene(true);
            } catch (Exception e) {
                e.printStackTrace();
                assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 346, e.toString());
            } catch (Error error) {
                assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 346, error.toString());
            }
        }
    }


    // シーンを切り替える。
    private void switchScene(int newState) throws Exception {
        // When 0x1000 and 0x800 are both set, the current scene is not left before the new one is
        // entered.
        if ((sceneFlags & 0x1800) != 0x1800)
            leaveScene();
        // Collecting garbage between leaving and entering frees the old scene's resources before
        // the new scene loads.
        System.gc();
        sceneFlags = newState;
        enterScene();
    }


    // 現在のシーンを1フレーム分更新する。
    private void updateFrame(int deltaTime) throws Exception {
        if (!sceneReady)
            return;
        // count only advances while active. The scene itself is still updated.
        if (active)
            count += deltaTime;
        try {
            if ((sceneFlags & 0x2000) != 0)
                updateState(deltaTime);
            else if ((sceneFlags & 0x1000) != 0)
                advanceFrame(deltaTime);
            else if ((sceneFlags & 0x4000) != 0)
                update(deltaTime);
        } catch (Exception e) {
            e.printStackTrace();
            assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 446, e.toString());
        } catch (Error error) {
            assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 446, error.toString());
        }
        // sceneUpdated is set even when the update failed, because the error is caught above.
        sceneUpdated = true;
    }


    // デバッグ用コマンドを実行する。該当しなければ現在のシーンに渡す。
    private void handleDebugKey(int keyCode) throws Exception {
        if (keyCode == 1) {
            gameData.bestScore += 10000;
        } else if (keyCode == 6) {
            gameData.camPitchMode = 100;
            levelData.heat = 100;
        } else if (keyCode == 7) {
            levelData.heat = 0;
            // Clears energy and toggles bit 4 of cursorY.
            if ((cursorY & 0x4) != 0)
                cursorY &= ~4;
            else
                cursorY |= 4;
        } else if (keyCode == 11) {
            muted = !muted;
        } else if (keyCode == 0) {
            gameData.lapProgress = 3;
            gameData.effectsEnabled = true;
            for (int i = 0; i < 4; i++)
                gameData.bestLapsA[i] = 99;
        } else if (keyCode == 5) {
            cursorY ^= 1;
        } else if (keyCode == 8) {
            cursorY ^= 8;
        } else if (keyCode == 9) {
            cursorY ^= 2;
        } else if (keyCode == 18) {
            useStoredMessage = !useStoredMessage;
            dialogShown = false;
        } else if ((sceneFlags & 0x2000) != 0)
            handleMenuKey(keyCode);
        else if ((sceneFlags & 0x1000) != 0)
            handleSpecialKey(keyCode);
    }


    private void handleKeyPress(int keyCode) throws Exception {
        if (!sceneReady)
            return;
        // デバッグコードのキー入力受け付け
        if (cursorX >= 1) {
            int cmd = -1, i = 0;
            boolean ok = false;
            cursorX++;
            keyBuffer[cursorX - 2] = keyCode;
            while (i < 19) {
                ok = true;
                for (int j = 0; j <= cursorX - 2; j++) {
                    if (memoryBudgets[i][j] != keyBuffer[j]) {
                        ok = false;
                        break;
                    }
                }
                if (ok && memoryBudgets[i][cursorX - 1] == -1) {
                    cmd = i;
                    break;
                }
                ok = false;
                i++;
            }
            // ok can only be true here if a row matched, because it is reset after every row that
            // fails.
            if (ok) {
                handleDebugKey(cmd);
                cursorX = 0;
                return;
            }
            // After five stored keys, the highScores limit, entry starts over.
            if (cursorX - 2 >= 4) {
                cursorX = 0;
            }
        } else {
            cursorX = keyCode == bufferSizes[cursorX] ? (cursorX + 1) : 0;
        }

        // Keys still reach the scene unless a command has just matched.
        if ((sceneFlags & 0x2000) != 0)
            handleRaceSceneKeys(keyCode);
        else if ((sceneFlags & 0x1000) != 0)
            handleKeys(keyCode);
        else if ((sceneFlags & 0x4000) != 0)
            handleInput(keyCode);
    }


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
        if (!this.sceneReady) {
            return;
        }

        // As in updateAndDraw, bit 0x2000 takes priority over 0x1000. With neither set, a release
        // does nothing.
        if ((this.sceneFlags & 0x2000) != 0) {
            this.releaseRaceKeys(code);
        }
        else if ((this.sceneFlags & 0x1000) != 0) {
            this.resetInput();
        }
    }


    private void updateAndDraw() {
        // Nothing is updated or drawn unless both flags are set.
        if (!this.sceneReady || !this.sceneUpdated) {
            return;
        }

        try {
            // State bits are tested in order, so 0x2000 wins over 0x1000, and 0x1000 over 0x4000.
            if ((this.sceneFlags & 0x2000) != 0) {
                this.updateCurrentState();
            }
            else if ((this.sceneFlags & 0x1000) != 0) {
                this.drawScreen();
            }
            else if ((this.sceneFlags & 0x4000) != 0) {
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
                this.painter.setRgb(255, 255, 255);
                this.displayText = "" + fps;
                this.painter.drawString(this.displayText, 0, this.displayText.length(), this.screenWidth - 16, 8, 1);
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


    public final int openBlock(final int entry) {
        try {
            this.loadSprite(entry);
            // The low 16 bits of the next entry index a second entry. The short cast makes an
            // index from 0x8000 up negative, which throws and returns -1.
            final short slotEntry = (short) (this.packedData[entry + 1] & 0xFFFF);
            // The high half is sign-extended. An entry of 0xFFFE0003 yields -2.
            final int value = (short) ((this.packedData[slotEntry] & 0xFFFF0000) >> 16);
            // The entry itself becomes the byte cursor used by readShort and readChar.
            this.readCursor = this.packedData[entry];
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


    public final void closeBlock(final int entry) {
        this.unloadSprite(entry);
    }


    public final short readShort(final int block) {
        // Reads from the block at the cursor readCursor, which openBlock sets. The cursor and the
        // cursor plus one must both lie inside the block.
        int byte1 = this.dataBlocks[block][this.readCursor];
        int byte2 = this.dataBlocks[block][this.readCursor + 1];
        if (byte1 < 0) {
            byte1 += 256;
        }
        if (byte2 < 0) {
            byte2 += 256;
        }
        // Moves the cursor past both bytes so consecutive reads walk the block.
        this.readCursor += 2;
        // Little-endian: the first byte is the low one. Bytes 0x34, 0x12 give 0x1234. Values from
        // 0x8000 up come back negative because of the short cast.
        return (short) ((byte1 & 0xFF) | (byte2 & 0xFF) << 8);
    }


    public final char readChar(final int block) {
        final byte data = this.dataBlocks[block][this.readCursor];
        ++this.readCursor;
        // Turns the signed byte into 0 to 255, so a stored -1 comes back as 255.
        return (char) (data < 0 ? data + 256 : data);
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
        sounds = null;
        // Seeded from the clock, so sequences differ between runs.
        random = new Random(System.currentTimeMillis());
        order = new int[]{75, 76, 77, 78};
        finishSprites = new int[]{76, 102, 250, 128, 276};
        bustedSprites = new int[]{80, 106, 254, 132, 280};
        wrongWaySprites = new int[]{60, 86, 234, 112, 260};
        positionSprites = new int[]{72, 98, 246, 124, 272};
        lapSprites = new int[]{68, 94, 242, 120, 268};
        goSprites = new int[]{64, 90, 238, 116, 264};
        fixedStates = new int[]{228, 224, 220};
        levelTable = new int[][]{{300000, 350000, 420000, 550000}, {570000, 600000, 750000, 800000}, {1000000, 1200000, 1500000, 1800000}, {2200000, 3300000, 6000000, 8000000}};
        animationFrames = new int[][]{{187, 188, 189, 190}, {191, 192, 193, 194}, {195, 196, 197, 198}, {199, 200, 201, 202}};
        final int[] frameCounts = {3, 7, 8, 5};
        final int[] timeOut = {5000, 50000, 70000, 75000};
        costTable = new int[][]{{150, 125, 100, 75}, {1000, 750, 500, 250}, {3000, 2750, 2400, 2000}, {5000, 4200, 3700, 3000}};
        cameraDistances = new int[]{50, 40, 30, 25};
        routeSteps = new int[][]{{-1, 2, 99, -5}};
        storyScript = new int[]{-1, 2, 102, -2, 13, 0, -4, -1, 2, 103, -1, 2, 104, -5};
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
        memoryFullMessage = false ? "Memory is full. Please ensure all applications and data connections  are closed and try     again. If this problem  persists try  turning the   phone off and on again. If this problem still  persists please contact help@publisher.example." : "Memory is full. Please ensure all applications and data connections are closed and try again. If this problem persists try turning the phone off and on again. If this problem still persists please contact help@publisher.example.";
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
        this.resetSounds();
        if (this.repaintDone) {
            this.repaintDone = false;
            this.repaint();
        }
        this.pause();
    }


    public final synchronized void shutdownGame() {
        this.stop();
        this.stopSounds();
        System.currentTimeMillis();
    }


    public final synchronized void keyPressed(final int keyCode) {
        int action = 0;
        try {
            // Codes with (keyCode & 0xFFFF0) == 0x90000, such as 0x90000 to 0x9000F, are not mapped and
            // press action 0.
            if ((keyCode & 0xFFFF0) != 589824) {
                action = keyCodeToAction(keyCode);
            }
            this.handleKeyPress(action);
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


    public final synchronized void keyReleased(final int keyCode) {
        this.releaseAction(keyCodeToAction(keyCode));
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
        if (this.exitRequested) {
            return;
        }
        if (this.assetsLoaded) {
            // The static Graphics is valid only inside paint, so it is cleared afterwards.
            GameScreen.screenGraphics = screenGraphics;
            if (this.repaintPending) {
                // Centers by offsets of 16 and 24. On a 176x208 screen it draws at (80, 92).
                this.drawSpriteAt(394, this.screenWidth - 16 >> 1, this.screenHeight - 24 >> 1);
            }
            else if (!this.exitRequested) {
                this.updateAndDraw();
            }
            GameScreen.screenGraphics = null;
        }
    }


    private static void reportMessage(final String heading, String detail) {
        // Until the game thread has loaded assets, messages only go to standard output.
        if (!GameScreen.dialogsEnabled) {
            System.out.println(heading.concat(detail));
            return;
        }
        // Only the first message opens a dialog. Later ones are dropped.
        if (!GameScreen.dialogShown) {
            final String title = "";
            // useStoredMessage starts false, so the dialog shows the memory-full text instead of
            // the assert detail.
            if (!GameScreen.useStoredMessage) {
                detail = GameScreen.memoryFullMessage;
            }
            // The box holds up to 1000 characters.
            Display.getDisplay(GameScreen.midlet).setCurrent(new TextBox(title, detail, 1000, TextField.UNEDITABLE));
            GameScreen.dialogShown = true;
        }
    }


    public static void assertFailed(final int condition, final String file, final int line) {
        // A zero condition means the assertion failed.
        if (condition == 0) {
            reportMessage("Assert", file + " Line=" + line);
        }
    }


    public static void assertCondition(final boolean condition, final String file, final int line) {
        if (!condition) {
            reportMessage("Assert", file + " Line=" + line);
        }
    }


    public static void assertError(final int condition, final String file, final int line, final String error) {
        if (condition == 0) {
            reportMessage("Assert", file + " Line=" + line + " Error: " + error);
        }
    }

    static {
        useStoredMessage = false;
    }


    public final void run() {
        // Loading happens once. On failure both flags are set so paint draws nothing, and the
        // thread ends without destroying the MIDlet.
        if (!this.assetsLoaded) {
            this.connected = true;
            try {
                this.startUp();
            }
            catch (Exception ex) {
                ex.printStackTrace();
                this.exitRequested = true;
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
            // While ready is set, the body is skipped and no sleep happens; ready is volatile so this
            // spinning loop sees showNotify clear it.
            if (!this.ready) {
                if (this.exitRequested) {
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
                    final int delta = (int) (currentTimeMillis - this.startTime);
                    this.startTime = currentTimeMillis;
                    int frameTime = Math.abs(delta);
                    // Frame delta is absolute and capped at 100 ms. Resuming after a 3 s pause
                    // passes 100, and a clock step backwards still gives a positive value.
                    if (frameTime > 100) {
                        frameTime = 100;
                    }
                    // No update while connected, which is set during loading.
                    if (!this.connected && !this.exitRequested) {
                        this.updateFrame(frameTime);
                    }
                }
                catch (Throwable t2) {
                    assertError(0, "Run", 24637, t2.toString());
                }
                ++this.colorPhase;
                if (this.exitRequested) {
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


    public final void sizeChanged(final int width, final int height) {
        // Takes the size from the canvas itself and ignores the arguments.
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
    }


	// Runs one step of level loading per call.
	private void updateLoading(int delta) throws Exception {
		// A negative loadStep means no load is running. Steps 0, 6 and 7 only advance the counter.
		// After step 11 the counter reaches 12, and later calls do nothing.
		if (countdown < 0) {
			return;
		}
		if (countdown < 12) {
			switch (countdown) {
			case 1:
				preloadImages();
				loadSound(417);
				break;
			case 2: {
				// Difficulty comes from levelData.kind in pairs: levels 0–1 use the first tier,
				// 2–3 the second, 4–5 the third, and 6 and up the last. chaseSteerLimit grows by
				// 100 per level, so level 3 gives 400.
				chaseSteerLimit = 100 + levelData.kind * 100;
				int tier = levelData.kind / 2;
				if (tier == 0) {
					catchUpDistance = 12;
					catchUpBoost = 4;
					slowDownDistance = 0;
					slowDownAmount = 60;
					impactScale = 1.0F;
					heatPerHit = 5;
				} else if (tier == 1) {
					catchUpDistance = 12;
					catchUpBoost = 8;
					slowDownDistance = 1;
					slowDownAmount = 40;
					impactScale = 1.2F;
					heatPerHit = 8;
				} else if (tier == 2) {
					catchUpDistance = 10;
					catchUpBoost = 10;
					slowDownDistance = 1;
					slowDownAmount = 30;
					impactScale = 1.2F;
					heatPerHit = 12;
				} else {
					catchUpDistance = 8;
					catchUpBoost = 10;
					slowDownDistance = 3;
					slowDownAmount = 30;
					impactScale = 1.4F;
					heatPerHit = 17;
				}
				// The starting heat is the career value plus a tier bonus, capped at 85, while
				// onImpact lets hits raise it to 100. From level 8 on no bonus is added. For
				// example, a base of 40 at level 4 gives 95, which is stored as 85.
				levelData.heat = gameData.camPitchMode;
				int bonusTier = levelData.kind / 2;
				if (bonusTier == 0) {
					levelData.heat += 25;
				} else if (bonusTier == 1) {
					levelData.heat += 35;
				} else if (bonusTier == 2) {
					levelData.heat += 55;
				} else if (bonusTier == 3) {
					levelData.heat += 75;
				}
				if (levelData.heat > 85) {
					levelData.heat = 85;
				}
				cameraPreset = 0;
				updateCameraPreset();
				loadMeshData(levelData.posX);
				// Each waypoint takes 5 shorts: x, z, angle, segment and an index field.
				cameraX = indices[startWaypoint * 5 + 0] << 4;
				cameraZ = indices[startWaypoint * 5 + 1] << 4;
				cameraY = 0;
				// A quarter turn in 24-bit angle units.
				angleY = 4194304;
				break;
			}
			case 3:
				System.gc();
				loadSplines();
				loadSpriteRef(levelData.nameIndex, false);
				loadSkeleton(levelData.posZ);
				System.gc();
				setMeshes(levelData.modelName);
				break;
			case 4:
				// All three racers stay disabled here, so update, updatePhysics, collide and
				// render skip them until something enables them.
				for (int i = 0; i < 3; i++) {
					raceCars[i] = new Car(this);
					raceCars[i].reset(i);
					raceCars[i].setRoute(indices, vertexCount, gameOverFlag);
					raceCars[i].snapToRoute();
					raceCars[i].disabled = true;
					raceCars[i].setHandling(0);
				}
				break;
			case 5:
				for (int i = 0; i < 3; i++) {
					aiCars[i] = new Car(this);
					// Police cars get car indices -1 to -3, and renderSiren derives each car's
					// blink phase from them.
					aiCars[i].reset(-(i + 1));
					aiCars[i].setRoute(indices, vertexCount, gameOverFlag);
					aiCars[i].disabled = true;
					aiCars[i].police = true;
					// This is heavier than the default 64, so pushApart and applySpin move the
					// police car less and the car it hits more.
					aiCars[i].mass = 112;
					if (i == 0) {
						aiCars[i].appearance.selectVariant(6, false, false);
					} else {
						// The second and third police cars share the first car's appearance, and
						// the appearance reset created for them is dropped. setModel and paint on
						// car 0 therefore show on all three.
						aiCars[i].appearance = aiCars[0].appearance;
					}
					aiCars[i].setHandling(6);
				}
				break;
			case 8:
				// The labelled block lets a successful buildScene skip the error report. After a
				// failure, loading carries on with only loadFailed set.
				load: {
					Throwable error;
					try {
						initSprites();
						break load;
					} catch (Exception e) {
						error = e;
						e.printStackTrace();
					} catch (Error e) {
						error = e;
					}
					assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_levelloading_share.hpp", 674,
							error.toString());
					failed = true;
				}
				// This is set even when building the scene failed.
				raceCars[0].appearance.enhanced = true;
				break;
			case 9:
				try {
					// The racers are first placed on the start point and snapped, because
					// snapToRoute gives racers[0] the heading that the next loop uses for the
					// grid.
					for (int i = 0; i < 3; i++) {
						raceCars[i].posX = cameraX;
						raceCars[i].posZ = cameraZ;
						raceCars[i].posY = 0;
						raceCars[i].snapToRoute();
					}
					int forwardX = -lookupSineInterp(raceCars[0].heading >> 8);
					int forwardZ = -lookupSineOffset(raceCars[0].heading >> 8);
					int sideAngle = raceCars[0].heading + 4194304;
					int sideX = -lookupSineInterp(sideAngle >> 8);
					int sideZ = -lookupSineOffset(sideAngle >> 8);
					boolean rightLane = false;
					// Line the racers up behind each other on alternating sides.
					for (int i = 0; i < 3; i++) {
						// Car i sits 1 + 1000·i units along the heading (unit vectors carry 14
						// fraction bits) and 400 units to alternating sides, starting at -400 for
						// car 0. Snapping again resets each car's waypoint and heading.
						int offsetX = forwardX * (1 + i * 1000) >> 14;
						int offsetZ = forwardZ * (1 + i * 1000) >> 14;
						raceCars[i].posX = cameraX + offsetX;
						raceCars[i].posZ = cameraZ + offsetZ;
						int lane = rightLane ? 400 : -400;
						raceCars[i].posX += sideX * lane >> 14;
						raceCars[i].posZ += sideZ * lane >> 14;
						rightLane = !rightLane;
						raceCars[i].snapToRoute();
					}
					int firstX = raceCars[0].route[0] << 4;
					int lastX = raceCars[0].route[(raceCars[0].routeLength - 1) * 5 + 0] << 4;
					Math.abs(lastX - firstX);
					break;
				} catch (Exception e) {
					e.printStackTrace();
					assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_levelloading_share.hpp", 767,
							e.toString());
					failed = true;
					break;
				} catch (Error e) {
					assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_levelloading_share.hpp", 767,
							e.toString());
					failed = true;
					break;
				}
			case 10:
				try {
					// A negative policeCount means the setup left it open: levels 0–1 get one
					// police car, 2–5 get two, and 6 and up get three.
					if (levelData.chaserCount < 0) {
						if (levelData.kind < 2) {
							levelData.chaserCount = 1;
						} else if (levelData.kind < 6) {
							levelData.chaserCount = 2;
						} else {
							levelData.chaserCount = 3;
						}
					}
					// Both arrays hold the three racers followed by the three police cars.
					// findCarAhead expects six entries, with each car's rank being its index in
					// carsByRank.
					allCarsA = new Car[6];
					actors = new Car[6];
					for (int i = 0; i < 3; i++) {
						allCarsA[i] = raceCars[i];
					}
					for (int i = 0; i < 3; i++) {
						allCarsA[i + 3] = aiCars[i];
					}
					for (int i = 0; i < 3; i++) {
						actors[i] = raceCars[i];
					}
					for (int i = 0; i < 3; i++) {
						actors[i + 3] = aiCars[i];
					}
					// Settle the racers on the ground before the start.
					for (int pass = 0; pass < 2; pass++) {
						for (int j = 0; j < 3; j++) {
							raceCars[j].update(delta, 1310);
						}
						// Velocities are cleared after each update so the settling steps cannot
						// move cars off the grid. This uses stiffness 1310, twice the value
						// respawn uses.
						for (int j = 0; j < 3; j++) {
							raceCars[j].velX = 0;
							raceCars[j].velZ = 0;
							raceCars[j].velY = 0;
						}
						for (int j = 1; j < 3; j++) {
							raceCars[0].collide(raceCars[j], delta, 1310);
						}
						for (int j = 0; j < 3; j++) {
							raceCars[j].updatePhysics(delta, 1310);
						}
					}
					updateHeading(100);
					updateCamera();
					break;
				} catch (Exception e) {
					e.printStackTrace();
					assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_levelloading_share.hpp", 868,
							e.toString());
					failed = true;
					break;
				} catch (Error e) {
					assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_levelloading_share.hpp", 868,
							e.toString());
					failed = true;
					break;
				}
			case 11:
				// Mode 2 switches state without starting the race. loadStep still becomes 12,
				// which ends the load.
				if (levelData.offsetX == 2) {
					selectScript(4);
					break;
				}
				setCamera(13, 1);
				setCameraFromKey(0);
				break;
			default:
				break;
			}
			countdown++;
		}
	}


	// Physics and AI state of one car; positions are fixed point with 8 fraction bits.
	static final class Car {
		public SceneRenderer appearance;
		public boolean police;
		public boolean player;
		private boolean braking;
		private int brakeTimer;
		public boolean reversing;
		public boolean wrongWay;
		public boolean backwards;
		public boolean traffic;
		public boolean disabled;
		private boolean culled;
		public boolean parked;
		private boolean onAltLine;
		private int altLineTime;
		public int throttle;
		public int nitroTime;
		public int nitroCount;
		private int steerInput;
		/**
		 * Positions carry 8 fraction bits, and route coordinates are shifted left by 4 to match
		 * them.
		 */
		public int posX;
		public int posZ;
		public int posY;
		public int velX;
		public int velZ;
		public int velY;
		public int pitch;
		public int roll;
		/**
		 * heading, pitch and roll are 24-bit fractions of a turn (16777216 per turn). heading >> 8
		 * gives the 16-bit angles that the route and the sine helpers use.
		 */
		public int heading;
		public int pitchRate;
		public int rollRate;
		public int yawRate;
		public int speed;
		private int topSpeed;
		private int contactWheels;
		private int trackedWheels;
		private int groundHeight;
		public int distanceToCamera;
		private int[] matrix;
		private int[] wheelOffset;
		public Actor[] wheels;
		private Actor probe;
		public int lastBumpTime;
		private int[] suspension;
		private int impactTimer;
		public short[] route;
		public short[] guideLine;
		public short[] laneLine;
		public int routeLength;
		public int waypoint;
		public int lap;
		public int gapToPlayer;
		public int carIndex;
		public int relativeWaypoint;
		public int rank;
		public int maxSpeed;
		public int acceleration;
		public int grip;
		public int baseMaxSpeed;
		public int baseGrip;
		public int rollFactor;
		public int averageSpeed;
		public int reverseTimer;
		public int forwardSpeed;
		public int unseenTime;
		public int elapsed;
		public int aiMode;
		public int aiModeTime;
		public int damage;
		public int damageLevel;
		private int maxDisplaySpeed;
		private int lateralOffset;
		public int steerBias;
		public int segmentProgress;
		public Transform transform;
		private int trackDirX;
		private int trackDirZ;
		private int targetAngle;
		private int curvature;
		private int lateral;
		private int distanceToNext;
		private int prevVelX;
		private int prevVelZ;
		public int forwardX;
		public int forwardZ;
		public int rightX;
		public int rightZ;
		public int speedForward;
		private int speedSide;
		private int wheelAngle;
		private int wheelSideX;
		private int wheelSideZ;
		private boolean autoBrake;
		/**
		 * A scratch array for returning three values. policeSteering reads and writes [desired,
		 * difference, bias], findCarAhead writes [rank index, lateral offset, gap], and steerAi
		 * reads [2] as the steer bias target.
		 */
		private int[] aiResult;
		private int overlapSide;
		private int overlapFront;
		private int otherOverlapSide;
		private int otherOverlapFront;
		private int cornerExtent;
		private int cornerSide;
		private int cornerFront;
		public int halfWidth;
		public int halfLength;
		public int wheelTrack;
		public int wheelBase;
		public int mass;
		private int tolSide;
		private int tolFront;
		private int otherTolSide;
		private int otherTolFront;
		private int deltaX;
		private int deltaZ;
		private int localX;
		private int localZ;
		private int otherLocalX;
		private int otherLocalZ;
		private int normalX;
		private int normalZ;
		private int contactX;
		private int contactZ;
		private int penetration;
		private int tolerance;
		private int gripDivisor;
		private int driftTime;
		private int damageCooldown;
		private int chaseTimer;
		public boolean stunt;
		public int stuntPitch;
		public int stuntYaw;
		private final GameScreen game;

		Car(GameScreen game) {
			this.game = game;
			init();
		}

		/**
		 * The arrays are allocated once here. release drops them, after which the car cannot be
		 * stepped.
		 */
		private void init() {
			carIndex = -1;
			matrix = new int[16];
			wheels = new Actor[4];
			suspension = new int[4];
			wheelOffset = new int[3];
			aiResult = new int[3];
			appearance = null;
			probe = new Actor();
			transform = new Transform();
			for (int i = 0; i < 4; i++) {
				wheels[i] = new Actor();
			}
		}

		public final void reset(int index) {
			// The appearance survives resets, so the meshes loaded for a car are kept when the car
			// is reused.
			if (appearance == null) {
				appearance = new SceneRenderer(game);
			}
			carIndex = index;
			route = null;
			routeLength = 0;
			guideLine = null;
			laneLine = null;
			police = false;
			player = false;
			damageCooldown = 0;
			chaseTimer = 0;
			braking = false;
			reversing = false;
			wrongWay = false;
			backwards = false;
			traffic = false;
			disabled = false;
			culled = false;
			parked = false;
			onAltLine = false;
			altLineTime = 0;
			throttle = 0;
			nitroTime = 0;
			nitroCount = 3;
			steerInput = 0;
			posY = 0;
			posZ = 0;
			posX = 0;
			velY = 0;
			velZ = 0;
			velX = 0;
			heading = 0;
			roll = 0;
			pitch = 0;
			yawRate = 0;
			rollRate = 0;
			pitchRate = 0;
			speed = 0;
			topSpeed = 0;
			contactWheels = 0;
			trackedWheels = 0;
			groundHeight = 0;
			distanceToCamera = 0;
			impactTimer = 0;
			waypoint = 0;
			lap = 0;
			gapToPlayer = 0;
			relativeWaypoint = 0;
			rank = 0;
			// These defaults equal setHandling types -1 and 3 before the non-player scaling.
			maxSpeed = 12000;
			baseMaxSpeed = 12000;
			acceleration = 100;
			grip = 80;
			baseGrip = 80;
			rollFactor = 128;
			averageSpeed = maxSpeed;
			reverseTimer = 0;
			forwardSpeed = 0;
			unseenTime = 0;
			elapsed = 0;
			aiMode = 0;
			aiModeTime = 0;
			damage = 0;
			damageLevel = 0;
			maxDisplaySpeed = 0;
			lateralOffset = 0;
			steerBias = 0;
			segmentProgress = 0;
			trackDirX = 0;
			trackDirZ = 0;
			targetAngle = 0;
			curvature = 0;
			lateral = 0;
			distanceToNext = 0;
			prevVelX = 0;
			prevVelZ = 0;
			forwardX = 0;
			forwardZ = 0;
			rightX = 0;
			rightZ = 0;
			speedForward = 0;
			speedSide = 0;
			wheelAngle = 0;
			wheelSideX = 0;
			wheelSideZ = 0;
			autoBrake = false;
			overlapSide = 0;
			overlapFront = 0;
			otherOverlapSide = 0;
			otherOverlapFront = 0;
			cornerExtent = 0;
			cornerSide = 0;
			cornerFront = 0;
			tolSide = 0;
			tolFront = 0;
			halfWidth = 250;
			halfLength = 540;
			wheelTrack = 210;
			wheelBase = 580;
			otherTolSide = 0;
			otherTolFront = 0;
			deltaX = 0;
			deltaZ = 0;
			localX = 0;
			localZ = 0;
			otherLocalX = 0;
			otherLocalZ = 0;
			normalX = 0;
			normalZ = 0;
			contactX = 0;
			contactZ = 0;
			penetration = 0;
			tolerance = 0;
			stunt = false;
			stuntPitch = 0;
			stuntYaw = 0;
			brakeTimer = 0;
			gripDivisor = 0;
			driftTime = 0;
			mass = 64;
			lastBumpTime = 0;
			new Actor();
		}

		public final void setRoute(short[] points, int count, int info) {
			route = points;
			routeLength = count;
		}

		public final void setHandling(int type) {
			// A player car never gets type 6; it is given type 5 instead.
			if (player && type == 6) {
				type = 5;
			}
			switch (type) {
			case -1:
				maxSpeed = 12000;
				acceleration = 100;
				grip = 80;
				rollFactor = 128;
				break;
			case 0:
				maxSpeed = 10200;
				acceleration = 65;
				grip = 64;
				rollFactor = 178;
				break;
			case 1:
				maxSpeed = 10200;
				acceleration = 75;
				grip = 64;
				rollFactor = 128;
				break;
			case 2:
				maxSpeed = 11160;
				acceleration = 83;
				grip = 60;
				rollFactor = 178;
				break;
			case 3:
				maxSpeed = 12000;
				acceleration = 100;
				grip = 80;
				rollFactor = 128;
				break;
			case 4:
				maxSpeed = 9600;
				acceleration = 50;
				grip = 40;
				rollFactor = 256;
				break;
			case 5:
				maxSpeed = 7200;
				acceleration = 60;
				grip = 48;
				rollFactor = 256;
				break;
			case 6:
				maxSpeed = 9600;
				acceleration = 80;
				grip = 64;
				rollFactor = 256;
				break;
			default:
				maxSpeed = 0;
				acceleration = 0;
				grip = 0;
				rollFactor = 128;
				break;
			}
			// AI cars get 25% more top speed and a third more grip, so type 6 becomes 12000 and
			// 85. Acceleration doubles for every car.
			if (!player) {
				maxSpeed = maxSpeed * 5 / 4;
				grip = grip * 4 / 3;
			}
			acceleration *= 2;
			// traffic and backwards must be set before this call. They replace the top speed with
			// 3000, or 1500 when the car drives against the route.
			if (traffic) {
				if (backwards) {
					maxSpeed = 1500;
				} else {
					maxSpeed = 3000;
				}
			}
			// updatePhysics copies these back into maxSpeed and grip on every step.
			baseMaxSpeed = maxSpeed;
			baseGrip = grip;
		}

		public final void release() {
			matrix = null;
			wheels = null;
			suspension = null;
			wheelOffset = null;
			aiResult = null;
			if (!traffic && appearance != null) {
				appearance = null;
				appearance = null;
			}
		}

		public final void snapToRoute() {
			// posX and posZ must already be set. The heading is the nearest waypoint's angle plus
			// a quarter turn, widened to 24 bits, and trackRoute adds the same quarter turn to
			// route angles.
			wheels[0].resetCounters();
			wheels[1].resetCounters();
			wheels[2].resetCounters();
			wheels[3].resetCounters();
			waypoint = findNearestWaypoint();
			heading = (route[waypoint * 5 + 2] & 0xffff) + 16384 << 8;
		}

		private void placeAt(int index) {
			// All four wheels start at the waypoint centre. Ground points carry 8 more fraction
			// bits than positions and a negated z, and the height is found once for wheel 0 and
			// copied to the others.
			wheels[0].cellSize = route[index * 5 + 3];
			wheels[0].bestScore = route[index * 5 + 0] << 12;
			wheels[0].posX = -route[index * 5 + 1] << 12;
			wheels[1].cellSize = route[index * 5 + 3];
			wheels[1].bestScore = route[index * 5 + 0] << 12;
			wheels[1].posX = -route[index * 5 + 1] << 12;
			wheels[2].cellSize = route[index * 5 + 3];
			wheels[2].bestScore = route[index * 5 + 0] << 12;
			wheels[2].posX = -route[index * 5 + 1] << 12;
			wheels[3].cellSize = route[index * 5 + 3];
			wheels[3].bestScore = route[index * 5 + 0] << 12;
			wheels[3].posX = -route[index * 5 + 1] << 12;
			game.meshSink.computeHeight(wheels[0]);
			wheels[0].elevation = wheels[0].elevation >> 8;
			wheels[1].elevation = wheels[0].elevation;
			wheels[2].elevation = wheels[0].elevation;
			wheels[3].elevation = wheels[0].elevation;
		}

		public final void respawn(int index) {
			// Callers set posX and posZ to the waypoint first. Two settle steps at half stiffness
			// (655), with all rates and velocities cleared after each, let the body find its
			// height without moving the car.
			placeAt(index);
			posY = wheels[0].elevation >> 8;
			groundHeight = posY;
			contactWheels = 0;
			pitch = 0;
			roll = 0;
			pitchRate = 0;
			rollRate = 0;
			yawRate = 0;
			velX = 0;
			velZ = 0;
			velY = 0;
			forwardSpeed = 0;
			update(100, 655);
			updatePhysics(100, 655);
			pitchRate = 0;
			rollRate = 0;
			yawRate = 0;
			velX = 0;
			velZ = 0;
			velY = 0;
			groundHeight = posY;
			update(100, 655);
			updatePhysics(100, 655);
			pitchRate = 0;
			rollRate = 0;
			yawRate = 0;
			velX = 0;
			velZ = 0;
			velY = 0;
		}

		private void resetHeight(int index) {
			placeAt(index);
			velY = 0;
			posY = wheels[0].elevation >> 8;
			groundHeight = posY;
			contactWheels = 0;
		}

		// Pushes the player back when a wheel pair crosses the track edge; respawns after being stuck too long.
		private void checkWalls(int dt) {
			if (player) {
				// This only runs for the player. Wheels 0/1 and 2/3 are the two axle pairs, and
				// wheels 0/2 and 1/3 are the two sides. A pair counts as blocked when locate,
				// moving the probe from one wheel to the other, does not end exactly on the second
				// wheel.
				int dirX = -game.lookupSineInterp(heading >> 8);
				int dirZ = -game.lookupSineOffset(heading >> 8);
				int sideX = dirZ;
				int sideZ = -dirX;
				int blocked = 0;
				probe.bestScore = wheels[0].bestScore;
				probe.posX = wheels[0].posX;
				probe.elevation = wheels[0].elevation;
				probe.cellSize = wheels[0].cellSize;
				game.meshSink.walkTriangle(wheels[1].bestScore, wheels[1].posX, probe);
				if (probe.bestScore != wheels[1].bestScore || probe.posX != wheels[1].posX) {
					// Each blocked pair adds a velocity of 10 per millisecond along or across the
					// heading (400 for a 40 ms step), and the bits record which pairs were
					// blocked.
					velX -= dirX * 10 * dt >> 14;
					velZ -= dirZ * 10 * dt >> 14;
					blocked = 1;
				}
				probe.bestScore = wheels[2].bestScore;
				probe.posX = wheels[2].posX;
				probe.elevation = wheels[2].elevation;
				probe.cellSize = wheels[2].cellSize;
				game.meshSink.walkTriangle(wheels[3].bestScore, wheels[3].posX, probe);
				if (probe.bestScore != wheels[3].bestScore || probe.posX != wheels[3].posX) {
					velX += dirX * 10 * dt >> 14;
					velZ += dirZ * 10 * dt >> 14;
					blocked |= 2;
				}
				probe.bestScore = wheels[0].bestScore;
				probe.posX = wheels[0].posX;
				probe.elevation = wheels[0].elevation;
				probe.cellSize = wheels[0].cellSize;
				game.meshSink.walkTriangle(wheels[2].bestScore, wheels[2].posX, probe);
				if (probe.bestScore != wheels[2].bestScore || probe.posX != wheels[2].posX) {
					velX += sideX * 10 * dt >> 14;
					velZ += sideZ * 10 * dt >> 14;
					blocked |= 4;
				}
				probe.bestScore = wheels[1].bestScore;
				probe.posX = wheels[1].posX;
				probe.elevation = wheels[1].elevation;
				probe.cellSize = wheels[1].cellSize;
				game.meshSink.walkTriangle(wheels[3].bestScore, wheels[3].posX, probe);
				if (probe.bestScore != wheels[3].bestScore || probe.posX != wheels[3].posX) {
					velX -= sideX * 10 * dt >> 14;
					velZ -= sideZ * 10 * dt >> 14;
					blocked |= 8;
				}
				// After more than 4000 ms of continuous blocking, with no clear step in between,
				// the car is put back on the centre of its current waypoint.
				if (blocked != 0) {
					game.stuckTime += dt;
					if (game.stuckTime > 4000) {
						posX = route[waypoint * 5 + 0] << 4;
						posZ = route[waypoint * 5 + 1] << 4;
						respawn(waypoint);
						return;
					}
				} else {
					game.stuckTime = 0;
				}
			}
		}

		public final void updatePhysics(int dt, int stiffness) {
			if (disabled) {
				return;
			}
			boolean restoreVelocity = false;
			int savedVelX = velX;
			int savedVelZ = velZ;
			// Cars not drawn near the camera for more than 3 s skip ground contact and only coast;
			// see freeze.
			if (unseenTime > 3000) {
				freeze(dt);
				return;
			}
			// A parked car gets its velocity from before the step back, so the wall and ground
			// pushes of this step are dropped.
			if (parked) {
				parked = false;
				restoreVelocity = true;
			}
			// The transform supplies the body axes in 16.16 fixed point. matrix[5] is the vertical
			// component of the body's up axis, and it is negative when the car is upside down.
			transform.get(game.matrixBuffer);
			for (int i = 0; i < 16; i++) {
				matrix[i] = (int) (game.matrixBuffer[i] * 65536.0F);
			}
			int longX = matrix[8];
			int longZ = -matrix[10];
			int longY = -matrix[6];
			int latX = matrix[0];
			int latZ = -matrix[2];
			int latY = matrix[4];
			int rideHeight = 70;
			// Upside down, the wheel probes sit much lower. matrix[5] >> 16 is -1 for any negative
			// value, so the ride height becomes 420 instead of 70.
			if (matrix[5] < 0) {
				rideHeight = 70 + (matrix[5] >> 16) * -350;
			}
			int offsetX = 0;
			int offsetZ = 0;
			int offsetY = 0;
			int heightSum = 0;
			int contacts = 0;
			int tracked = 0;
			// Each wheel is tested where the current velocity puts it after dt. Since pos +=
			// vel·dt/1024, a velocity of 1024 moves 1000 units in 1000 ms. The prediction is
			// redone after every wheel, so later wheels see the pushes from earlier ones.
			int nextX = posX + (velX * dt >> 10);
			int nextZ = posZ + (velZ * dt >> 10);
			for (int w = 0; w < 4; w++) {
				wheelOffset[0] = offsetX;
				wheelOffset[1] = offsetZ;
				wheelOffset[2] = offsetY;
				computeWheelOffset(w, rideHeight, longX, longZ, longY, latX, latZ, latY);
				offsetX = wheelOffset[0];
				offsetZ = wheelOffset[1];
				offsetY = wheelOffset[2];
				suspension[w] = 0;
				int wheelX = nextX + offsetX;
				int wheelZ = nextZ + offsetZ;
				game.meshSink.walkTriangle(wheelX << 8, -wheelZ << 8, wheels[w]);
				// A segment of -1 means the wheel is off the track geometry, and it then adds no
				// push, contact or height.
				if (wheels[w].cellSize != -1) {
					int ground = wheels[w].elevation >> 8;
					if (offsetY < ground) {
						contacts++;
						suspension[w] = ground - offsetY;
					}
					tracked++;
					heightSum += ground;
					// The push is how far locate moved the wheel back. Scaled by stiffness, it is
					// taken off the velocity: a 1-unit push (256 after the shift) at stiffness
					// 1310 gives (4·1310) >> 8 = 20.
					int pushX = (wheelX << 8) - wheels[w].bestScore;
					int pushZ = (wheelZ << 8) + wheels[w].posX;
					int impulseX = (pushX >> 6) * stiffness >> 8;
					int impulseZ = (pushZ >> 6) * stiffness >> 8;
					velX -= impulseX;
					velZ -= impulseZ;
					int force;
					// Only impulses longer than about 2024 (squared >> 12 above 1000) count as an
					// impact.
					if ((impulseX != 0 || impulseZ != 0) && (force = impulseX * impulseX + impulseZ * impulseZ >> 12) > 1000) {
						onImpact(force, null);
					}
					applySideImpact(pushX, pushZ, offsetX, offsetZ);
				}
				nextX = posX + (velX * dt >> 10);
				nextZ = posZ + (velZ * dt >> 10);
			}
			if (player) {
				if (contacts > 0) {
					// Blur only starts if the previous contact step is more than 100 ms old.
					if (lastBumpTime < game.gameTime - 100) {
						game.boostTime = 1000;
					}
					game.comboTimer = 0;
					game.initialized = true;
					game.updateCameraPreset();
					lastBumpTime = game.gameTime;
				} else if (lastBumpTime < game.gameTime && velY > 0) {
					if (game.actors[0].lateralOffset > 0) {}
					game.comboTimer = 0;
				}
			}
			// This restores the limits that nitro or other code changed during the previous step.
			maxSpeed = baseMaxSpeed;
			grip = baseGrip;
			posX = nextX;
			posZ = nextZ;
			if (restoreVelocity) {
				velX = savedVelX;
				velZ = savedVelZ;
			}
			// updateBody runs before the transform is rebuilt, and checkWalls runs after it, using
			// the wheels located in this step.
			if (!stunt) {
				updateBody(dt, stiffness, tracked, contacts, heightSum);
			}
			updateTransform();
			checkWalls(dt);
		}

		// Vertical spring of the body and pitch/roll response to the wheel compression.
		private void updateBody(int dt, int stiffness, int tracked, int contacts, int height) {
			// This only runs with all four wheels on the track geometry, and height is then their
			// average.
			if (tracked == 4) {
				height >>= 2;
				// floor is how far below the ground height the body may sink. When matrix[5] is
				// under 32768 (the up axis tilted beyond 60 degrees), the body is instead held 200
				// above the ground and the car loses 8% of its speed per step.
				int floor = 48;
				if (matrix[5] < 32768) {
					floor = -200;
					velX = (int) (velX * 0.92F);
					velZ = (int) (velZ * 0.92F);
					if (player) {
						game.inputFlags = 0;
						game.flipTime += dt;
						// A player car that stays tilted for more than 4000 ms is righted and put
						// back on its current waypoint.
						if (game.flipTime > 4000) {
							pitchRate = 0;
							pitch = 0;
							rollRate = 0;
							roll = 0;
							game.flipTime = 0;
							posX = route[waypoint * 5 + 0] << 4;
							posZ = route[waypoint * 5 + 1] << 4;
							respawn(waypoint);
							return;
						}
					}
				} else if (player) {
					game.flipTime = 0;
				}
				if (trackedWheels == 4 && contacts > 0) {
					// climb is the vertical speed the ground adds as it rises under the car. A
					// rise of 10 between steps at stiffness 1310 gives 204.
					int climb = (height - groundHeight) * stiffness >> 6;
					// The spring step is a closed-form damped oscillation over dt towards a rest
					// height 8 below the ground average. The downward offset is limited to -2500,
					// which is about 10 units.
					int rest = height - 8;
					int relativeVel = (velY - climb) << 8;
					int relativePos = (posY - rest) << 8;
					int coefficient = ((relativeVel << 8) + relativePos * 39) / 2453;
					int damping = game.lookupCosineNegated(dt * -10000 >> 18);
					int sinStep = game.lookupSinePhase(100000 * dt >> 18);
					int cosStep = game.lookupSineDirect(100000 * dt >> 18);
					int newPos;
					if ((newPos = damping * (relativePos * sinStep + coefficient * cosStep >> 16) >> 14) < -2500) {
						newPos = -2500;
					}
					int newVel = -39 * newPos + (2453 * damping >> 12) * (-relativePos * cosStep + coefficient * sinStep >> 18)
							>> 8;
					int springY = (newPos >> 8) + rest;
					int springVel = (newVel >> 8) + climb;
					// Gravity is 3584 per 1024 ms, so a 40 ms step lowers velY by 140 and posY by
					// an extra 5.
					int fallY = posY + (velY * dt >> 10) - (3584 * dt * dt >> 20);
					// When the spring would put the body lower than free fall does, the car falls
					// freely instead, so the spring never pulls it down faster than gravity.
					if (springY < fallY) {
						posY = fallY;
						velY -= 3584 * dt >> 10;
					} else {
						velY = springVel;
						posY = springY;
					}
					// The body never sinks below height - floor, and at that limit it cannot move
					// down faster than the ground rises.
					if (posY < height - floor) {
						posY = height - floor;
						if (velY < climb) {
							velY = climb;
						}
					}
				} else {
					posY += (velY * dt >> 10) - (3584 * dt * dt >> 20);
					velY -= 3584 * dt >> 10;
					if (posY < height - floor) {
						posY = height - floor;
					}
				}
			}
			trackedWheels = tracked;
			groundHeight = height;
			contactWheels = contacts;
			// Front-minus-rear compression drives pitch, and left-minus-right compression drives
			// roll. Past 45 degrees of pitch (2097152) the pitch response is reversed, and the
			// roll response is reversed when exactly one of pitch and roll is past 45 degrees.
			if (Math.abs(pitch) > 2097152) {
				pitchRate -= (suspension[0] - suspension[2] + (suspension[1] - suspension[3])) * dt >> 3;
				if (Math.abs(roll) < 2097152) {
					rollRate = rollRate - ((suspension[0] - suspension[1] + (suspension[2] - suspension[3])) * dt >> 2);
				} else {
					rollRate = rollRate + ((suspension[0] - suspension[1] + (suspension[2] - suspension[3])) * dt >> 2);
				}
			} else {
				pitchRate += (suspension[0] - suspension[2] + (suspension[1] - suspension[3])) * dt >> 3;
				if (Math.abs(roll) > 2097152) {
					rollRate = rollRate - ((suspension[0] - suspension[1] + (suspension[2] - suspension[3])) * dt >> 2);
				} else {
					rollRate = rollRate + ((suspension[0] - suspension[1] + (suspension[2] - suspension[3])) * dt >> 2);
				}
			}
			// The more wheels touch, the stronger the damping. Roll damps twice as fast when the
			// car is upside down.
			if (matrix[5] > 0) {
				pitchRate = pitchRate * game.lookupCosineInterp(-dt * 20 * contacts) >> 16;
				rollRate = rollRate * game.lookupCosineInterp(-dt * 5 * contacts) >> 16;
			} else {
				pitchRate = pitchRate * game.lookupCosineInterp(-dt * 20 * contacts) >> 16;
				rollRate = rollRate * game.lookupCosineInterp(-dt * 10 * contacts) >> 16;
			}
		}

		private void computeWheelOffset(int wheel, int rideHeight, int longX, int longZ, int longY, int latX, int latZ,
				int latY) {
			int x;
			int z;
			int heightAlong;
			int track;
			// Wheels 0 and 1 sit at +wheelBase and wheels 2 and 3 at -wheelBase; wheels 0 and 2
			// sit at +wheelTrack and wheels 1 and 3 at -wheelTrack. The axis components are 16.16,
			// hence the shift. The y result is the wheel bottom: posY minus the ride height plus
			// the tilt terms.
			switch (wheel) {
			case 0:
				x = longX * wheelBase + latX * wheelTrack >> 16;
				z = longZ * wheelBase + latZ * wheelTrack >> 16;
				heightAlong = longY * wheelBase;
				track = wheelTrack;
				break;
			case 1:
				x = longX * wheelBase + latX * -wheelTrack >> 16;
				z = longZ * wheelBase + latZ * -wheelTrack >> 16;
				heightAlong = longY * wheelBase;
				track = -wheelTrack;
				break;
			case 2:
				x = longX * -wheelBase + latX * wheelTrack >> 16;
				z = longZ * -wheelBase + latZ * wheelTrack >> 16;
				heightAlong = longY * -wheelBase;
				track = wheelTrack;
				break;
			default:
				x = longX * -wheelBase + latX * -wheelTrack >> 16;
				z = longZ * -wheelBase + latZ * -wheelTrack >> 16;
				heightAlong = longY * -wheelBase;
				track = -wheelTrack;
				break;
			}
			int y = (heightAlong + latY * track >> 16) + (posY - rideHeight);
			wheelOffset[0] = x;
			wheelOffset[1] = z;
			wheelOffset[2] = y;
		}

		private void applySideImpact(int pushX, int pushZ, int offsetX, int offsetZ) {
			// torque is the cross product of the push with the wheel's arm. The yaw rate is only
			// ever raised in the torque's direction, never lowered. impactTimer at 1024 suspends
			// slide steering for the next 1024 ms (see applySlip).
			int torque = (pushZ >> 8) * offsetX - (pushX >> 8) * offsetZ >> 6;
			boolean hit = false;
			if (torque > 0) {
				hit = true;
				impactTimer = 1024;
				if (contactWheels >= 0 && yawRate < torque) {
					yawRate = torque;
				}
			} else if (torque < 0) {
				hit = true;
				impactTimer = 1024;
				if (contactWheels >= 0 && yawRate > torque) {
					yawRate = torque;
				}
			}
			// Any side hit ends a stunt.
			if (stunt && hit) {
				stunt = false;
				stuntPitch = 0;
				stuntYaw = 0;
				game.replayMode = false;
			}
		}

		private void freeze(int dt) {
			// A coasting car keeps its horizontal velocity but loses height and tilt. Setting
			// contactWheels to 4 keeps the drive code running, and trackedWheels at 0 keeps the
			// spring in updateBody off on the next step. render puts the car back on the ground
			// when it comes near again.
			parked = true;
			velY = 0;
			posX += velX * dt >> 10;
			posZ += velZ * dt >> 10;
			trackedWheels = 0;
			groundHeight = 0;
			contactWheels = 4;
			pitchRate = 0;
			rollRate = 0;
			pitch = 0;
			roll = 0;
			updateTransform();
		}

		private int findNearestWaypoint() {
			int best = 0;
			int bestDistance = 1073741824;
			for (int i = 0; i < routeLength; i++) {
				int dx = posX - (route[i * 5 + 0] << 4);
				int dz = posZ - (route[i * 5 + 1] << 4);
				// Distances are shifted to route units before squaring so the squares fit in an
				// int. Ties keep the lower index, and an empty route returns 0.
				int scaledX = dx >> 4;
				int scaledZ = dz >> 4;
				int distance = scaledX * scaledX + scaledZ * scaledZ;
				if (bestDistance > distance) {
					bestDistance = distance;
					best = i;
				}
			}
			return best;
		}

		public final void update(int dt, int stiffness) {
			if (damageCooldown > 0) {
				damageCooldown -= dt;
			}
			if (chaseTimer > 0) {
				chaseTimer -= dt;
			}
			updateVectors();
			// Disabled cars still refresh their vectors, and relativeWaypoint is set to
			// Integer.MIN_VALUE as a marker.
			if (disabled) {
				relativeWaypoint = Integer.MIN_VALUE;
				return;
			}
			aiModeTime += dt;
			unseenTime += dt;
			elapsed += dt;
			appearance.tilt += speedForward;
			appearance.yaw = steerInput;
			for (int w = 0; w < 4; w++) {
				int offset;
				// The wheel drop used for rendering is the compression minus 80, clamped to ±36.
				if ((offset = suspension[w] - 70 - 10) > 36) {
					offset = 36;
				} else if (offset < -36) {
					offset = -36;
				}
				appearance.heights[w] = (short) offset;
			}
			if (topSpeed < speedForward) {
				topSpeed = speedForward;
			}
			speed = speedForward;
			if (displaySpeed() > maxDisplaySpeed) {
				maxDisplaySpeed = displaySpeed();
			}
			// This moving average keeps 7/8 of the old value, so 8000 with speed 0 becomes 7000.
			// accelerateAi uses it to detect a stuck car.
			averageSpeed = averageSpeed * 224 + speedForward * 32 >> 8;
			// Order matters here. Route tracking sets targetAngle, lateral and trackDir;
			// updateDirection then turns them round for backwards or wrong-way cars; only after
			// that do steering and driving read them.
			trackRoute(dt);
			updateRelativePosition();
			updateDirection();
			if (player) {
				if (!stunt) {
					steerPlayer(dt);
				}
			} else if (!stunt) {
				steerAi(dt);
			}
			// Throttle and grip only act while at least two wheels touch the ground.
			if (contactWheels >= 2) {
				if (player) {
					drivePlayer(dt);
				} else {
					driveAi(dt);
				}
			}
			updateBodyRates();
			impactTimer -= dt;
			if (impactTimer < 0) {
				impactTimer = 0;
			}
		}

		private void updateVectors() {
			prevVelX = velX;
			prevVelZ = velZ;
			// forward is (-sin, -cos) of the heading with 14 fraction bits, and right is forward
			// turned a quarter turn. The wheel angle adds steerInput / 32 to the 16-bit heading,
			// so a steerInput of 16384 adds 512.
			forwardX = -game.lookupSineInterp(heading >> 8);
			forwardZ = -game.lookupSineOffset(heading >> 8);
			rightX = forwardZ;
			rightZ = -forwardX;
			speedForward = velX * forwardX + velZ * forwardZ >> 14;
			speedSide = velX * rightX + velZ * rightZ >> 14;
			wheelAngle = heading + steerInput * 8 >> 8;
			wheelSideX = -game.lookupSineOffset(wheelAngle);
			wheelSideZ = game.lookupSineInterp(wheelAngle);
			autoBrake = false;
		}

		private void trackRoute(int dt) {
			if (backwards) {
				trackBackward();
			} else {
				trackForward(dt);
			}
			// Route angles are a quarter turn off car headings (see snapToRoute).
			targetAngle += 16384;
		}

		private void trackBackward() {
			int steps = 0;
			int previous;
			int dx;
			int dz;
			while (true) {
				// This mirrors trackForward: it moves back at most one waypoint per step and takes
				// a lap off when it wraps to the last waypoint.
				if ((previous = waypoint - 1) < 0) {
					previous = routeLength - 1;
				}
				dx = posX - (route[previous * 5 + 0] << 4);
				dz = posZ - (route[previous * 5 + 1] << 4);
				targetAngle = route[previous * 5 + 2] + 32768 & 0xffff;
				trackDirZ = -game.lookupSineDirect(-targetAngle >> 8) >> 4;
				trackDirX = -game.lookupSinePhase(-targetAngle >> 8) >> 4;
				distanceToNext = dx * trackDirX + dz * trackDirZ;
				if (distanceToNext < 0 || steps > 0) {
					break;
				}
				steps++;
				waypoint = previous;
				if (previous == routeLength - 1) {
					lap--;
				}
			}
			lateral = dx * trackDirZ - dz * trackDirX >> 10;
			lateralOffset = lateral;
			int currentX = posX - (route[waypoint * 5 + 0] << 4);
			int currentZ = posZ - (route[waypoint * 5 + 1] << 4);
			int along = currentX * trackDirX + currentZ * trackDirZ;
			int span = -distanceToNext + along >> 10;
			segmentProgress = span == 0 ? 0 : (along << 4) / span;
			if (player) {
				setTargetAngle(previous, false);
			} else {
				lookAheadBackward(along, previous);
			}
			if (traffic && laneLine != null) {
				guideLine = laneLine;
				short angle = guideLine[waypoint * 5 + 2];
				int laneX = posX - (guideLine[waypoint * 5 + 0] << 4);
				int laneZ = posZ - (guideLine[waypoint * 5 + 1] << 4);
				// The sign is the opposite of the one in chooseGuideLine because updateDirection
				// negates lateral again for backwards cars.
				lateral = -(laneX * (-game.lookupSineDirect(-angle >> 8) >> 4) - laneZ * (-game.lookupSinePhase(-angle >> 8) >> 4) >> 10);
			}
		}

		private void setTargetAngle(int index, boolean forward) {
			int angle;
			if (forward) {
				angle = route[index * 5 + 2];
			} else {
				angle = route[index * 5 + 2] + 32768;
			}
			targetAngle = angle & 0xffff;
		}

		private void lookAheadBackward(int along, int previous) {
			// This is the same look-ahead with indices counting backwards along the route.
			int scaled = speedForward * 200 >> 8;
			int ahead = speedForward >> 12;
			int fraction = scaled - (ahead << 12);
			if (ahead < 0) {
				ahead = 0;
				fraction = 0;
			}
			int first = waypoint - 1 - ahead;
			int second = waypoint - 2 - ahead;
			if (first < 0) {
				first += routeLength;
			}
			if (second < 0) {
				second += routeLength;
			}
			targetAngle = route[first * 5 + 2] + 32768 & 0xffff;
			int nextAngle;
			if ((nextAngle = route[second * 5 + 2] + 32768 & 0xffff) - targetAngle > 32768) {
				nextAngle -= 65536;
			}
			if (nextAngle - targetAngle < -32768) {
				nextAngle += 65536;
			}
			int span = -distanceToNext + along >> 10;
			int blend = span == 0 ? 0 : (along + (fraction * (-distanceToNext + along) >> 12) << 4) / span;
			targetAngle += (nextAngle - targetAngle) * blend >> 14;
			int behind;
			if ((behind = previous - 5) < 0) {
				behind += routeLength;
			}
			curvature = (route[waypoint * 5 + 2] & 0xffff) - (route[behind * 5 + 2] & 0xffff) & 0xffff;
			if (curvature > 32768) {
				curvature -= 65536;
			} else if (curvature < -32768) {
				curvature += 65536;
			}
		}

		private void trackForward(int dt) {
			int steps = 0;
			int next;
			int dx;
			int dz;
			// The car moves on to the next waypoint once it has passed it along the segment
			// direction, meaning the projected distance is no longer negative. This happens at
			// most once per step. Passing waypoint 0 completes a lap only in game state 1.
			while (true) {
				if ((next = waypoint + 1) >= routeLength) {
					next = 0;
				}
				dx = posX - (route[next * 5 + 0] << 4);
				dz = posZ - (route[next * 5 + 1] << 4);
				targetAngle = route[waypoint * 5 + 2] & 0xffff;
				trackDirZ = -game.lookupSineDirect(-targetAngle >> 8) >> 4;
				trackDirX = -game.lookupSinePhase(-targetAngle >> 8) >> 4;
				distanceToNext = dx * trackDirX + dz * trackDirZ;
				if (distanceToNext < 0 || steps > 0) {
					break;
				}
				steps++;
				waypoint = next;
				if (next == 0 && game.mode == 1) {
					completeLap();
				}
			}
			lateral = dx * trackDirZ - dz * trackDirX >> 10;
			lateralOffset = lateral;
			chooseGuideLine(dt);
			int currentX = posX - (route[waypoint * 5 + 0] << 4);
			int currentZ = posZ - (route[waypoint * 5 + 1] << 4);
			int along = currentX * trackDirX + currentZ * trackDirZ;
			// span is the segment length >> 10, so progress runs from 0 to 16384 over a segment;
			// halfway gives about 8192.
			int span = -distanceToNext + along >> 10;
			if (span == 0) {
				segmentProgress = 0;
			} else {
				segmentProgress = (along << 4) / span;
			}
			// The player only needs the current segment's angle. AI cars steer by a look-ahead on
			// the chosen guide line.
			if (player) {
				setTargetAngle(waypoint, true);
			} else if (guideLine != null) {
				lookAhead(guideLine, along, next);
			}
			// Non-traffic cars choose their guide line again on every step.
			if (!traffic) {
				guideLine = null;
			}
		}

		// Picks between the racing line and the alternative line.
		private void chooseGuideLine(int dt) {
			// Traffic cars follow their lane line and measure lateral against it.
			if (traffic) {
				if (laneLine != null) {
					guideLine = laneLine;
					short angle = guideLine[waypoint * 5 + 2];
					int laneX = posX - (guideLine[waypoint * 5 + 0] << 4);
					int laneZ = posZ - (guideLine[waypoint * 5 + 1] << 4);
					lateral = laneX * (-game.lookupSineDirect(-angle >> 8) >> 4) - laneZ * (-game.lookupSinePhase(-angle >> 8) >> 4) >> 10;
				}
				return;
			}
			if (route == game.indices) {
				guideLine = game.vertexIndices;
				short angle = guideLine[waypoint * 5 + 2];
				int lineX = posX - (guideLine[waypoint * 5 + 0] << 4);
				int lineZ = posZ - (guideLine[waypoint * 5 + 1] << 4);
				int altLateral = lineX * (-game.lookupSineDirect(-angle >> 8) >> 4) - lineZ * (-game.lookupSinePhase(-angle >> 8) >> 4) >> 10;
				altLineTime += dt;
				// This is hysteresis: a car only switches line when the other line is closer by
				// more than margin. If both lines are within 100 of each other, margin drops to
				// 100 after 2 s and to 0 after 4 s on the current choice.
				int margin = 300;
				if (Math.abs(lateral - altLateral) < 100) {
					if (altLineTime > 2000) {
						margin = 100;
					}
					if (altLineTime > 4000) {
						margin = 0;
					}
				}
				if (onAltLine) {
					if (Math.abs(lateral) < Math.abs(altLateral) - margin) {
						onAltLine = false;
						guideLine = game.indices;
						altLineTime = 0;
					} else {
						guideLine = game.vertexIndices;
						lateral = altLateral;
					}
				} else {
					if (Math.abs(altLateral) >= Math.abs(lateral) - margin) {
						guideLine = game.indices;
						return;
					}
					onAltLine = true;
					guideLine = game.vertexIndices;
					altLineTime = 0;
					lateral = altLateral;
				}
			} else {
				// Cars whose route is not the racing line follow their own route.
				guideLine = route;
			}
		}

		private void lookAhead(short[] line, int along, int next) {
			// The faster the car goes, the further it looks ahead. ahead counts whole waypoints
			// (one per 4096 of speed), and fraction adds part of a segment, so at speed 12000
			// ahead is 2 and fraction is 1183. The angle change between the two waypoints is
			// wrapped to ±32768 so the blend takes the short way round.
			int scaled = speedForward * 200 >> 8;
			int ahead = speedForward >> 12;
			int fraction = scaled - (ahead << 12);
			if (ahead < 0) {
				ahead = 0;
				fraction = 0;
			}
			int first = waypoint + ahead;
			int second = waypoint + 1 + ahead;
			if (first >= routeLength) {
				first -= routeLength;
			}
			if (second >= routeLength) {
				second -= routeLength;
			}
			targetAngle = line[first * 5 + 2] & 0xffff;
			int nextAngle;
			if ((nextAngle = line[second * 5 + 2] & 0xffff) - targetAngle > 32768) {
				nextAngle -= 65536;
			}
			if (nextAngle - targetAngle < -32768) {
				nextAngle += 65536;
			}
			int extra = fraction * (-distanceToNext + along) >> 12;
			int span = -distanceToNext + along >> 10;
			int blend = span == 0 ? 0 : (along + extra << 4) / span;
			targetAngle += (nextAngle - targetAngle) * blend >> 14;
			int farIndex;
			// curvature compares the current waypoint's angle with the one six ahead, wrapped to
			// ±32768. accelerateAi brakes on it.
			if ((farIndex = next + 5) >= routeLength) {
				farIndex -= routeLength;
			}
			curvature = (line[waypoint * 5 + 2] & 0xffff) - (line[farIndex * 5 + 2] & 0xffff) & 0xffff;
			if (curvature > 32768) {
				curvature -= 65536;
			} else if (curvature < -32768) {
				curvature += 65536;
			}
		}

		private void completeLap() {
			// Only racers count laps.
			if (!police && !traffic) {
				lap++;
				game.cameraTimer = 0;
			}
		}

		private void updateRelativePosition() {
			if (traffic) {
				updateTrafficPosition();
			} else {
				relativeWaypoint = waypoint - game.raceCars[0].waypoint;
			}
			// The value is wrapped to within half a lap, so with 200 waypoints a raw 150 becomes
			// -50.
			if (relativeWaypoint > routeLength >> 1) {
				relativeWaypoint -= routeLength;
			} else if (relativeWaypoint < -routeLength >> 1) {
				relativeWaypoint += routeLength;
			}
		}

		private void updateTrafficPosition() {
			int index;
			// Field 4 of a lane waypoint is the matching racing-line index. Negative values hold
			// -(index+1), so -1 means index 0.
			if ((index = route[waypoint * 5 + 4]) < 0) {
				index = -index - 1;
			}
			relativeWaypoint = index - game.raceCars[0].waypoint;
			short angle = game.indices[index * 5 + 2];
			int lineX = posX - (game.indices[index * 5 + 0] << 4);
			int lineZ = posZ - (game.indices[index * 5 + 1] << 4);
			lateralOffset = lineX * (-game.lookupSineDirect(-angle >> 8) >> 4) - lineZ * (-game.lookupSinePhase(-angle >> 8) >> 4) >> 10;
			segmentProgress = 0;
		}

		private void updateDirection() {
			if (backwards) {
				trackDirX = -trackDirX;
				trackDirZ = -trackDirZ;
				lateral = -lateral;
				targetAngle += 32768;
				lateralOffset = -lateralOffset;
				// forwardSpeed is a smoothed speed along the track (200/256 old, 56/256 new). The
				// ±64 thresholds give hysteresis so the backwards flag does not flicker. For
				// backwards or wrong-way cars the track frame is turned round, so later code works
				// in the car's own direction of travel.
				forwardSpeed = forwardSpeed * 200 + (velX * trackDirX + velZ * trackDirZ >> 10) * 56;
				forwardSpeed >>= 8;
				if (forwardSpeed > 64) {
					backwards = false;
				}
			} else {
				forwardSpeed = forwardSpeed * 200 + (velX * trackDirX + velZ * trackDirZ >> 10) * 56;
				forwardSpeed >>= 8;
				if (forwardSpeed < -64) {
					backwards = true;
				}
			}
			if (wrongWay) {
				trackDirX = -trackDirX;
				trackDirZ = -trackDirZ;
				lateral = -lateral;
				targetAngle += 32768;
			}
			targetAngle &= 0xffff;
		}

		private void steerPlayer(int dt) {
			if (contactWheels >= 2) {
				int response = 40;
				// Braking sharpens the steering response: at throttle -1024 it rises from 40 to
				// 52.
				if (throttle <= 0) {
					response = 40 + (12 * (-throttle >> 4) >> 6);
				}
				int limit = playerSteerLimit();
				// Key bits 4 and 0x100000 steer one way, and bits 8 and 0x400000 steer the other.
				// With neither pressed the input decays. Steering keys have no effect during the
				// first 5000 ms of race time.
				if ((game.inputFlags & 4) != 4 && (game.inputFlags & 0x100000) != 1048576) {
					if ((game.inputFlags & 8) != 8 && (game.inputFlags & 0x400000) != 4194304) {
						steerInput = steerInput * game.lookupCosineInterp(-dt * 20) >> 16;
						driftTime -= dt * 2;
					} else if (game.gameTime > 5000) {
						if (yawRate > 0) {
							limit += yawRate * 2;
						}
						if (limit > 16384) {
							limit = 16384;
						}
						// Shifting by the limit, decaying and shifting back moves steerInput
						// exponentially towards ±limit. The limit grows with an opposing yaw rate
						// and is capped at 16384.
						steerInput += limit;
						steerInput = steerInput * game.lookupCosineInterp(-dt * response) >> 16;
						steerInput -= limit;
					}
				} else if (game.gameTime > 5000) {
					if (yawRate < 0) {
						limit -= yawRate * 2;
					}
					if (limit > 16384) {
						limit = 16384;
					}
					steerInput -= limit;
					steerInput = steerInput * game.lookupCosineInterp(-dt * response) >> 16;
					steerInput += limit;
				}
				if (driftTime > 2000) {
					driftTime = 2000;
				} else if (driftTime < 0) {
					driftTime = 0;
				}
				if (driftTime > 2000) {}
				// drivePlayer divides by gripDivisor, which is zero after reset until this line
				// has run.
				gripDivisor = 9;
				// The same pattern as above: the yaw rate relaxes towards steerInput, both
				// exponentially and by 4 per millisecond.
				yawRate -= steerInput;
				yawRate = yawRate * game.lookupCosineInterp(-dt * 125) >> 16;
				if (yawRate > 0) {
					yawRate -= dt * 4;
					if (yawRate < 0) {
						yawRate = 0;
					}
				} else {
					yawRate += dt * 4;
					if (yawRate > 0) {
						yawRate = 0;
					}
				}
				yawRate += steerInput;
				applySlip(dt);
				return;
			}
			// In the air there is no steering; the yaw rate just decays and the drift timer
			// resets.
			yawRate = yawRate * game.lookupCosineInterp(-dt * 8) >> 16;
			driftTime = 0;
		}

		private void steerAi(int dt) {
			// AI cars only steer on the ground, after the first 5 s, and outside mode 4.
			if (contactWheels >= 2 && aiMode != 4 && game.gameTime > 5000) {
				int target = targetAngle;
				// Police in modes 2 and 3 aim a quarter turn to one side or the other.
				if (police) {
					if (aiMode == 3) {
						target += 16384;
					} else if (aiMode == 2) {
						target -= 16384;
					}
				}
				heading &= 0xffffff;
				int difference;
				if ((difference = targetAngle - (heading >> 8)) > 32768) {
					target -= 65536;
				} else if (difference < -32768) {
					target += 65536;
				}
				int limit = aiSteerLimit(difference);
				int correction;
				// Four times the lateral offset from the line pulls the car back, limited by the
				// steer limit and reversed while the car is backing up.
				if ((correction = lateral << 2) > limit) {
					correction = limit;
				} else if (correction < -limit) {
					correction = -limit;
				}
				if (reverseTimer > 0) {
					correction = -correction;
				}
				int desired = target - correction;
				if (police) {
					aiResult[0] = desired;
					aiResult[1] = difference;
					aiResult[2] = 0;
					policeSteering();
					desired = aiResult[0];
				} else {
					aiResult[2] = 0;
					avoidCars();
				}
				int steer;
				if ((steer = desired + approachBias(dt, aiResult[2]) - (heading >> 8)) > limit) {
					steer = limit;
				} else if (steer < -limit) {
					steer = -limit;
				}
				// A police car sliding sideways at more than two thirds of its forward speed goes
				// into mode 8 for 2 s, with steering off and yaw damped.
				if (police && aiMode != 8 && Math.abs(speedSide) * 3 > Math.abs(speedForward) << 1) {
					aiMode = 8;
					aiModeTime = 0;
				}
				if (police && aiMode == 8) {
					if (aiModeTime > 2000) {
						aiMode = 0;
						aiModeTime = 0;
					}
					yawRate = yawRate * game.lookupCosineInterp(-dt * 8) >> 16;
				} else {
					yawRate -= steer;
					yawRate = yawRate * game.lookupCosineInterp(-dt * 75) >> 16;
					if (yawRate > 0) {
						yawRate -= dt * 4;
						if (yawRate < 0) {
							yawRate = 0;
						}
					} else {
						yawRate += dt * 4;
						if (yawRate > 0) {
							yawRate = 0;
						}
					}
					yawRate = yawRate + steer;
				}
				applyAiSlip(dt);
				return;
			}
			yawRate = yawRate * game.lookupCosineInterp(-dt * 8) >> 16;
		}

		private void policeSteering() {
			int desired = aiResult[0];
			int difference = aiResult[1];
			int bias = aiResult[2];
			// Mode 7 aims straight at racers[0], converting the 24-bit atan2 result to a 16-bit
			// angle.
			if (aiMode == 7) {
				targetAngle = (GameScreen.computeSlope(-(game.raceCars[0].posX - posX) << 16, -(game.raceCars[0].posZ - posZ) << 16)
						& 0xffffff) >> 8;
				desired = targetAngle;
				if ((difference = targetAngle - (heading >> 8)) > 32768) {
					desired -= 65536;
				} else if (difference < -32768) {
					desired += 65536;
				}
				steerBias = 0;
			} else {
				int gap;
				// Otherwise, police more than 90/256 of a waypoint ahead of racers[0] close in
				// sideways. In mode 6 they use twice the lateral gap, capped by chaseSteerLimit +
				// gap/4 and never below 0; a limit of 400 with a gap of -400 gives a cap of 300.
				// In mode 0 they use half the gap, capped by chaseSteerLimit.
				if (!wrongWay && (aiMode == 0 || aiMode == 6) && (gap = distanceToPlayer()) < -90) {
					if (aiMode == 6) {
						bias = game.raceCars[0].lateralOffset - lateralOffset << 1;
						int cap;
						if ((cap = game.chaseSteerLimit + (gap >> 2)) < 0) {
							cap = 0;
						}
						if (bias > cap) {
							bias = cap;
						} else if (bias < -cap) {
							bias = -cap;
						}
						desired += bias;
						steerBias = bias;
					} else {
						if ((bias = game.raceCars[0].lateralOffset - lateralOffset) > game.chaseSteerLimit) {
							bias = game.chaseSteerLimit;
						} else if (bias < -game.chaseSteerLimit) {
							bias = -game.chaseSteerLimit;
						}
						desired += bias / 2;
					}
				}
			}
			aiResult[0] = desired;
			aiResult[1] = difference;
			aiResult[2] = bias;
		}

		private int playerSteerLimit() {
			int limit;
			// The steer limit falls with speed and scales with grip: at speed 10000 and grip 64 it
			// is 2593. It is then scaled by speed up to full strength at 1024, taking the sign of
			// the speed so steering flips in reverse. Braking adds up to half, so 2593 becomes
			// 3889 at throttle -1024.
			if ((limit = (1104000 - Math.abs(speedForward) * 44 >> 8) * grip >> 6) > 16384) {
				limit = 16384;
			}
			int factor;
			if ((factor = speedForward >> 2) > 256) {
				factor = 256;
			} else if (factor < -256) {
				factor = -256;
			}
			int result = limit * factor >> 8;
			if (throttle <= 0 && (result += result * (-throttle >> 4) >> 7) > 16384) {
				result = 16384;
			}
			return result;
		}

		private int aiSteerLimit(int difference) {
			int limit;
			// This works like playerSteerLimit but without grip. The factor uses the absolute
			// speed, so AI steering does not flip in reverse. Police facing more than half a turn
			// off their target get three times the limit.
			if ((limit = 1104000 - Math.abs(speedForward) * 44 >> 8) > 16384) {
				limit = 16384;
			}
			if (braking) {
				limit += limit >> 9;
			}
			if (limit > 16384) {
				limit = 16384;
			}
			if (police && Math.abs(difference) > 32768 && (limit *= 3) > 16384) {
				limit = 16384;
			}
			int factor;
			if ((factor = Math.abs(speedForward >> 2)) > 256) {
				factor = 256;
			}
			return limit * factor >> 8;
		}

		private void applySlip(int dt) {
			int slip;
			if ((slip = speedSide * 80 >> 8) > 16384) {
				slip = 16384;
			} else if (slip < -16384) {
				slip = -16384;
			}
			// Sideways speed turns the car into the slide. Right after a hit (impactTimer 1024)
			// this has no effect, and it returns to full strength over 1024 ms.
			int effective = slip * (1024 - impactTimer) >> 10;
			yawRate -= effective * dt * 20 >> 11;
		}

		private void avoidCars() {
			if (game.gameTime > 10000) {
				// After 10 s, an AI car within about 2260 units of racers[0] (squared distance in
				// 1/16 units below 20000) steers away from it. The bias grows linearly as the cars
				// close, up to 5000; at a squared distance of 10000 it is 2500.
				int dx = game.raceCars[0].posX - posX >> 4;
				int dz = game.raceCars[0].posZ - posZ >> 4;
				int distanceSquared;
				if ((distanceSquared = dx * dx + dz * dz) < 20000) {
					if (game.raceCars[0].lateralOffset - lateralOffset < 0) {
						steerBias = 5000;
					} else {
						steerBias = -5000;
					}
					steerBias = steerBias * (20000 - distanceSquared) / 20000;
					return;
				}
			}
			if (traffic) {
				return;
			}
			int bias = aiResult[2];
			int range = 750;
			if (traffic) {
				range = 600;
			}
			if (findCarAhead(range)) {
				int index = aiResult[0];
				int offset = aiResult[1];
				int distance = aiResult[2];
				Car other;
				// A racer ahead within 200 gets a fixed sidestep of 1100, halved under 90. A
				// police or traffic car within 300 gets a push of 3500, or 5000 when closing by
				// more than 5000 or when the other car is nearly stopped. The push is reduced by
				// the offset, never crosses zero and is capped at ±5000.
				if (!(other = game.allCarsA[index]).police && !other.traffic) {
					if (distance < 200) {
						bias = offset > 0 ? -1100 : 1100;
						if (distance < 90) {
							bias >>= 1;
						}
						steerBias = bias;
					}
				} else if (distance < 300) {
					int push = 3500;
					if (speed - other.speed > 5000 || other.speed < 1000) {
						push = 5000;
					}
					if (push != 0) {
						if (offset > 0 ? (bias = -push + offset) > 0 : (bias = push + offset) < 0) {
							bias = 0;
						}
						if (bias > 5000) {
							bias = 5000;
						} else if (bias < -5000) {
							bias = -5000;
						}
						steerBias = bias;
					} else {
						steerBias = 0;
					}
				}
			}
			aiResult[2] = bias;
		}

		private boolean findCarAhead(int range) {
			// This scans cars ranked ahead on the same waypoint, then cars ranked behind until one
			// is more than a waypoint ahead. The gap is in 1/256 waypoints and must lie between 0
			// (10 in the second scan) and 400, with a lateral offset under range.
			for (int i = rank - 1; i >= 0; i--) {
				Car other;
				int gap;
				int offset;
				if (!(other = game.allCarsA[i]).disabled && other.waypoint - waypoint == 0
						&& (gap = other.segmentProgress - segmentProgress >> 6) > 0 && gap < 400
						&& Math.abs(offset = other.lateralOffset - lateralOffset) < range) {
					aiResult[0] = i;
					aiResult[1] = offset;
					aiResult[2] = gap;
					return true;
				}
			}
			for (int i = rank + 1; i < 6; i++) {
				Car other;
				if (!(other = game.allCarsA[i]).disabled) {
					int waypointGap;
					if ((waypointGap = other.waypoint - waypoint) > 1) {
						return false;
					}
					int gap;
					int offset;
					if ((gap = (waypointGap << 8) + (other.segmentProgress - segmentProgress >> 6)) > 10 && gap < 400
							&& Math.abs(offset = other.lateralOffset - lateralOffset) < range) {
						aiResult[0] = i;
						aiResult[1] = offset;
						aiResult[2] = gap;
						return true;
					}
				}
			}
			return false;
		}

		private int distanceToPlayer() {
			int waypointGap;
			// The result is positive when racers[0] is ahead, in 1/256 waypoints, wrapped to half
			// a lap.
			if ((waypointGap = game.raceCars[0].waypoint - waypoint) < -routeLength >> 1) {
				waypointGap += routeLength;
			} else if (waypointGap > routeLength >> 1) {
				waypointGap -= routeLength;
			}
			return (waypointGap << 8) + (game.raceCars[0].segmentProgress - segmentProgress >> 6);
		}

		private int approachBias(int dt, int target) {
			// steerBias moves towards the target at 2 per millisecond and stops when it reaches
			// it.
			if (steerBias < target) {
				steerBias += dt << 1;
				if (steerBias > target) {
					steerBias = target;
				}
			} else if (steerBias > target) {
				steerBias -= dt << 1;
				if (steerBias < target) {
					steerBias = target;
				}
			}
			return steerBias;
		}

		private void applyAiSlip(int dt) {
			int slip;
			if ((slip = speedSide * 80 >> 8) > 16384) {
				slip = 16384;
			} else if (slip < -16384) {
				slip = -16384;
			}
			int effective = slip * (1024 - impactTimer) >> 10;
			yawRate -= effective * dt * 20 >> 11;
		}

		// Throttle, brake, reverse and nitro from the keys, then sideways grip.
		private void drivePlayer(int dt) {
			braking = false;
			reversing = false;
			// Key bits 2 and 0x1000000 brake. Without them the throttle is held full in game state
			// 1. Bits 0x200000 and 0x100 fire nitro, which needs a charge left, no nitro already
			// running and more than 5 s of race time.
			if ((game.inputFlags & 2) != 2 && (game.inputFlags & 0x1000000) != 16777216) {
				if ((game.inputFlags & 0x200000) == 0 && (game.inputFlags & 0x100) == 0) {
					if (game.mode == 1) {
						throttle = 500000000;
					}
				} else if (game.gameTime > 5000 && nitroCount > 0 && nitroTime <= 0) {
					nitroTime = 3000;
					game.boostTime = 3000;
					nitroCount--;
				}
			} else {
				throttle = -1024;
				braking = true;
			}
			if (nitroTime > 0) {
				nitroTime -= dt;
				if (nitroTime < 0) {
					nitroTime = 0;
				}
			}
			if (throttle <= 0 && nitroTime <= 0) {
				// Braking below speed 64 drives backwards: speed approaches -15000 exponentially,
				// and braking is cleared so the brake lights go out.
				if (braking && speedForward < 64) {
					int reverseSpeed = speedForward;
					reverseSpeed += 15000;
					int newSpeed = reverseSpeed * game.lookupCosineInterp(-dt >> 1) >> 16;
					newSpeed -= 15000;
					velX += forwardX * (newSpeed - speedForward) >> 14;
					velZ += forwardZ * (newSpeed - speedForward) >> 14;
					reversing = true;
					braking = false;
				} else if (speedForward > 0) {
					int brake;
					// Braking removes 4 per millisecond at throttle -1024 (160 in 40 ms) and never
					// passes zero.
					if ((brake = dt * 4 * -throttle >> 10) > speedForward) {
						brake = speedForward;
					}
					velX -= forwardX * brake >> 14;
					velZ -= forwardZ * brake >> 14;
				} else if (speedForward < 0) {
					int brake;
					if ((brake = dt * 4 * -throttle >> 10) > -speedForward) {
						brake = -speedForward;
					}
					velX += forwardX * brake >> 14;
					velZ += forwardZ * brake >> 14;
				}
			} else if (speedForward > -16) {
				int current = speedForward;
				int newSpeed;
				// Nitro raises the target speed by 3000 and the acceleration by 300, for this step
				// only.
				if (nitroTime > 0) {
					maxSpeed += 3000;
					newSpeed = ((current - maxSpeed) * game.lookupCosineInterp(-(dt * (acceleration + 300)) >> 8) >> 16) + maxSpeed;
					maxSpeed -= 3000;
				} else {
					newSpeed = ((current - maxSpeed) * game.lookupCosineInterp(-(dt * acceleration) >> 8) >> 16) + maxSpeed;
				}
				velX += forwardX * (newSpeed - speedForward) >> 14;
				velZ += forwardZ * (newSpeed - speedForward) >> 14;
			} else {
				// When accelerating while rolling backwards faster than 16, the car first brakes
				// towards zero at 4 per millisecond.
				int brake;
				if ((brake = dt * 4) > -speedForward) {
					brake = -speedForward;
				}
				velX += forwardX * brake >> 14;
				velZ += forwardZ * brake >> 14;
			}
			int sideSpeed;
			// Grip removes sideways speed across the front wheels by up to dt·grip/gripDivisor per
			// step, never past zero; grip 64 over 40 ms removes up to 284.
			if ((sideSpeed = velX * wheelSideX + velZ * wheelSideZ >> 14) > 0) {
				int friction;
				if ((friction = dt * grip / gripDivisor) > sideSpeed) {
					friction = sideSpeed;
				}
				velX -= wheelSideX * friction >> 14;
				velZ -= wheelSideZ * friction >> 14;
			} else {
				int friction;
				if ((friction = dt * grip / gripDivisor) > -sideSpeed) {
					friction = -sideSpeed;
				}
				velX += wheelSideX * friction >> 14;
				velZ += wheelSideZ * friction >> 14;
			}
		}

		private void driveAi(int dt) {
			if (brakeTimer > 0) {
				brakeTimer -= dt;
			}
			braking = autoBrake;
			// Modes 2 and 3 brake and time out after 3000 ms. Modes 4 and 9 always brake.
			if (aiMode == 2 || aiMode == 3) {
				if (aiModeTime > 3000) {
					aiMode = 0;
				}
				braking = true;
			}
			if (aiMode == 4 || aiMode == 9) {
				braking = true;
			}
			if (wrongWay) {
				// gapToPlayer counts whole waypoints including laps and is positive when racers[0]
				// is ahead. Wrong-way cars count in the other direction.
				gapToPlayer = -game.raceCars[0].waypoint + (game.raceCars[0].lap + 1) * routeLength - -waypoint
						- (lap + 1) * routeLength;
			} else {
				gapToPlayer = game.raceCars[0].waypoint + game.raceCars[0].lap * routeLength - waypoint - lap * routeLength;
			}
			// Police that are ahead of racers[0] brake.
			if (police && gapToPlayer < 0) {
				braking = true;
			}
			if (!braking) {
				accelerateAi(dt);
			}
			if (braking) {
				brakeAi(dt);
			}
			int sideSpeed;
			if ((sideSpeed = velX * wheelSideX + velZ * wheelSideZ >> 14) > 0) {
				int friction;
				// AI grip uses dt·grip/8, while the player uses /9.
				if ((friction = dt * grip >> 3) > sideSpeed) {
					friction = sideSpeed;
				}
				velX -= wheelSideX * friction >> 14;
				velZ -= wheelSideZ * friction >> 14;
			} else {
				int friction;
				if ((friction = dt * grip >> 3) > -sideSpeed) {
					friction = -sideSpeed;
				}
				velX += wheelSideX * friction >> 14;
				velZ += wheelSideZ * friction >> 14;
			}
		}

		private void accelerateAi(int dt) {
			reverseTimer -= dt;
			// reverseTimer runs down to -4000 and stays there. Once it is there, an average speed
			// under maxSpeed/32 (398 for 12750) counts as stuck, and the car reverses for 1500 ms,
			// or 3000 ms for police. Police and traffic only reverse when racers[0] is more than
			// two waypoints ahead.
			if (reverseTimer < -4000) {
				reverseTimer = -4000;
				if (averageSpeed < maxSpeed >> 5) {
					reverseTimer = 1500;
					if (police) {
						reverseTimer += 1500;
					}
				}
			}
			if (reverseTimer > 0 && (!police && !traffic || gapToPlayer > 2)) {
				int reverseSpeed = speedForward;
				reverseSpeed += 15000;
				int newSpeed = reverseSpeed * game.lookupCosineInterp(-dt >> 1) >> 16;
				newSpeed -= 15000;
				velX += forwardX * (newSpeed - speedForward) >> 14;
				velZ += forwardZ * (newSpeed - speedForward) >> 14;
				return;
			}
			if (speedForward > -64) {
				int target = maxSpeed;
				if (!traffic) {
					// Rubber band: speed up when behind the player, slow down when ahead.
					int adjust = 0;
					// Being far enough behind adds catchUpBoost·256 (1024 in the first tier).
					// Being ahead by slowDownDistance or more takes off slowDownAmount·256. Closer
					// than that, the reduction is divided by (slowDownDistance + gap), which is at
					// least 1 in that branch: with distance 3 and amount 30, a gap of -1 takes off
					// 3840 and a gap of -2 takes off 7680.
					if (gapToPlayer > 0) {
						if (gapToPlayer >= game.catchUpDistance) {
							adjust = game.catchUpBoost << 8;
						}
					} else if (gapToPlayer < 0) {
						adjust = gapToPlayer <= -game.slowDownDistance ? -(game.slowDownAmount << 8)
								: -(game.slowDownAmount << 8) / (game.slowDownDistance + gapToPlayer);
					}
					// The target never drops below 6400.
					if ((target += adjust) < 6400) {
						target = 6400;
					}
					if (police) {
						policeTactics(target);
					} else {
						// Racer targets are spread by car index: index 1 is unchanged, index 2 is
						// an eighth lower and index 0 an eighth higher.
						target -= (carIndex - 1) * (maxSpeed >> 3);
					}
				}
				// Corner braking applies when speed times |curvature|/256 exceeds 384000, and it
				// holds for 1000 ms; a curvature of 8192 brakes above speed 12000.
				if (!braking && speedForward * (Math.abs(curvature) >> 8) <= 384000) {
					int rate;
					// Above the target and without a brake hold, speed falls at a rate of
					// dt·acceleration/24, about ten times the rate (dt·acceleration/256) at which
					// it rises.
					if (speedForward >= target && brakeTimer <= 0) {
						if (speedForward <= target) {
							return;
						}
						rate = -(dt * acceleration) / 24;
					} else {
						rate = -(dt * acceleration) >> 8;
					}
					int newSpeed = ((speedForward - target) * game.lookupCosineInterp(rate) >> 16) + target;
					velX += forwardX * (newSpeed - speedForward) >> 14;
					velZ += forwardZ * (newSpeed - speedForward) >> 14;
					return;
				}
				braking = true;
				brakeTimer = 1000;
			} else {
				braking = true;
			}
		}

		private void policeTactics(int targetSpeed) {
			// When racers[0] has nearly stopped on the same waypoint, police ram it directly (mode
			// 7), braking if they are 5000 faster. Mode 7 ends as soon as chaseTimer is positive,
			// which a hit by the player causes.
			if (Math.abs(game.raceCars[0].forwardSpeed) < 1000 && Math.abs(gapToPlayer) < 1) {
				aiMode = 7;
				if (speed > game.raceCars[0].speed + 5000) {
					braking = true;
				}
			}
			if (aiMode == 7) {
				if (chaseTimer <= 0) {
					return;
				}
				aiMode = 0;
				return;
			}
			// Mode 1 waits until racers[0] is within 8 waypoints, then picks side mode 2 or 3 from
			// the sign of a random value.
			if (aiMode == 1) {
				if (gapToPlayer < 8) {
					if (game.nextRandom() >= 0) {
						aiMode = 2;
					} else {
						aiMode = 3;
					}
					aiModeTime = 0;
				}
				return;
			}
			if (gapToPlayer < -1 && aiMode != 6) {
				wrongWay = !wrongWay;
				return;
			}
			if (wrongWay || aiMode != 6 && aiMode != 0) {
				return;
			}
			int waypointGap;
			if ((waypointGap = game.raceCars[0].waypoint - waypoint) < -routeLength >> 1) {
				waypointGap += routeLength;
			} else if (waypointGap > routeLength >> 1) {
				waypointGap -= routeLength;
			}
			int gap;
			// Near racers[0] (gap above -32) the corner braking is quartered, and in mode 6 it is
			// quartered again.
			if ((gap = (waypointGap << 8) + (game.raceCars[0].segmentProgress - segmentProgress >> 6)) > -32) {
				curvature >>= 2;
			}
			if (aiMode == 6) {
				curvature >>= 2;
				// Mode 6 holds back while far ahead (gap -250 or less), braking unless already
				// 3000 slower. Mode 0 brakes when within 4 waypoints and 2000 faster, and switches
				// to mode 7 once more than 120 ahead.
				if (gap <= -250) {
					if (speed > game.raceCars[0].speed - 3000) {
						braking = true;
					}
					return;
				}
				aiMode = 0;
			} else {
				if (gap < 1024 && speed > game.raceCars[0].speed + 2000) {
					braking = true;
				}
				if (gap >= -120) {
					return;
				}
				aiMode = 7;
			}
		}

		private void brakeAi(int dt) {
			// Braking removes 4 per millisecond, or 6 for police, and never passes zero.
			int rate = 4;
			if (police) {
				rate = 6;
			}
			if (speedForward > 0) {
				int brake;
				if ((brake = dt * rate) > speedForward) {
					brake = speedForward;
				}
				velX -= forwardX * brake >> 14;
				velZ -= forwardZ * brake >> 14;
			} else if (speedForward < 0) {
				int brake;
				if ((brake = dt * rate) > -speedForward) {
					brake = -speedForward;
				}
				velX += forwardX * brake >> 14;
				velZ += forwardZ * brake >> 14;
			}
		}

		private void updateBodyRates() {
			int deltaVelX = velX - prevVelX;
			int deltaVelZ = velZ - prevVelZ;
			// Forward acceleration pitches the body, except during stunts. Acceleration across the
			// front wheels rolls it, scaled by rollFactor/256.
			int along = deltaVelX * forwardX + deltaVelZ * forwardZ >> 14;
			if (!stunt) {
				pitchRate += along << 1;
			}
			int across = deltaVelX * wheelSideX + deltaVelZ * wheelSideZ >> 14;
			rollRate -= rollFactor * across >> 8;
			appearance.baseAngle = heading & 0xffffff;
		}

		public final void collide(Car other, int dt, int stiffness) {
			if (disabled) {
				return;
			}
			if (other.disabled) {
				return;
			}
			// The pair is skipped when both cars have been unseen for more than 2 s.
			if (other.unseenTime > 2000 && unseenTime > 2000) {
				return;
			}
			Car self = this;
			int sinSelf = game.lookupSineInterp(self.heading >> 8);
			int cosSelf = -game.lookupSineOffset(self.heading >> 8);
			int sinOther = game.lookupSineInterp(other.heading >> 8);
			int cosOther = -game.lookupSineOffset(other.heading >> 8);
			// Each tolerance is the distance the relative velocity covers in this step along one
			// car's axis, so fast cars meet before they can pass through each other.
			tolSide = (Math.abs(cosSelf * (self.velX - other.velX) + sinSelf * (self.velZ - other.velZ)) >> 14) * dt >> 10;
			tolFront = (Math.abs(-sinSelf * (self.velX - other.velX) + cosSelf * (self.velZ - other.velZ)) >> 14) * dt >> 10;
			otherTolSide = (Math.abs(cosOther * (self.velX - other.velX) + sinOther * (self.velZ - other.velZ)) >> 14) * dt
					>> 10;
			otherTolFront = (Math.abs(-sinOther * (self.velX - other.velX) + cosOther * (self.velZ - other.velZ)) >> 14) * dt
					>> 10;
			short cornerScale = game.shortData[(other.heading - self.heading >> 16 & 0x3f) + 32];
			short sideScale = game.shortData[other.heading - self.heading >> 16 & 0x7f];
			short frontScale = game.shortData[(other.heading - self.heading >> 16) + 64 & 0x7f];
			// The other car's rotated box is approximated in this car's frame by a corner reach of
			// halfWidth·√2 (92682 is √2 in 16.16) plus terms for the length beyond the width.
			self.cornerExtent = cornerScale * (self.halfWidth * 92682 >> 8) >> 22;
			self.cornerSide = sideScale * (self.halfLength - self.halfWidth) >> 14;
			self.cornerFront = frontScale * (self.halfLength - self.halfWidth) >> 14;
			other.cornerExtent = cornerScale * (other.halfWidth * 92682 >> 8) >> 22;
			other.cornerSide = sideScale * (other.halfLength - other.halfWidth) >> 14;
			other.cornerFront = frontScale * (other.halfLength - other.halfWidth) >> 14;
			deltaX = other.posX - self.posX;
			deltaZ = other.posZ - self.posZ;
			localX = -deltaX * cosSelf - deltaZ * sinSelf >> 14;
			localZ = deltaX * sinSelf - deltaZ * cosSelf >> 14;
			otherLocalX = deltaX * cosOther + deltaZ * sinOther >> 14;
			otherLocalZ = -deltaX * sinOther + deltaZ * cosOther >> 14;
			overlapSide = Math.abs(localX) - other.cornerExtent - other.cornerSide - self.halfWidth;
			overlapFront = Math.abs(localZ) - other.cornerExtent - other.cornerFront - self.halfLength;
			otherOverlapSide = Math.abs(otherLocalX) - self.cornerExtent - self.cornerSide - other.halfWidth;
			otherOverlapFront = Math.abs(otherLocalZ) - self.cornerExtent - self.cornerFront - other.halfLength;
			// Contact needs overlap, within tolerance, on all four axes.
			if (overlapSide - tolSide < 0 && overlapFront - tolFront < 0 && otherOverlapSide - otherTolSide < 0
					&& otherOverlapFront - otherTolFront < 0) {
				computeContact(other);
				resolveCollision(other, dt, stiffness);
			}
		}

		// Chooses the axis of least overlap and computes the contact normal and point.
		private void computeContact(Car other) {
			Car self = this;
			int sinSelf = game.lookupSineInterp(self.heading >> 8);
			int cosSelf = -game.lookupSineOffset(self.heading >> 8);
			int sinOther = game.lookupSineInterp(other.heading >> 8);
			int cosOther = -game.lookupSineOffset(other.heading >> 8);
			normalX = 0;
			normalZ = 1;
			contactX = 0;
			contactZ = 0;
			// The axis with the largest overlap value, which is the smallest penetration, is
			// chosen, and ties favour this car's own axes. The normal always points from this car
			// towards the other, which is why the results in the other car's frame are negated.
			if (otherOverlapSide > otherOverlapFront && otherOverlapSide > overlapSide && otherOverlapSide > overlapFront
					|| otherOverlapSide <= otherOverlapFront && otherOverlapFront > overlapSide
							&& otherOverlapFront > overlapFront) {
				if (otherOverlapSide > otherOverlapFront) {
					resolveOtherSide(self, other, cosOther, sinOther);
					return;
				}
				resolveOtherEnd(self, other, cosOther, sinOther);
				return;
			}
			if (overlapSide > overlapFront) {
				resolveOwnSide(self, other, cosSelf, sinSelf);
				return;
			}
			resolveOwnEnd(self, other, cosSelf, sinSelf);
		}

		private void resolveOtherSide(Car self, Car other, int cos, int sin) {
			int reach = self.cornerExtent + self.cornerSide + self.otherTolSide;
			int offset = game.shortData[(self.heading - other.heading >> 16 & 0x7f) + 64] * (self.halfLength - self.halfWidth)
					>> 14;
			if (otherLocalX < 0) {
				reach = -reach;
				offset = -offset;
				normalX = cos;
				normalZ = sin;
			} else {
				normalX = -cos;
				normalZ = -sin;
			}
			normalX = -normalX;
			normalZ = -normalZ;
			contactX = self.posX + (cos * reach - sin * offset >> 14);
			contactZ = self.posZ + (sin * reach + cos * offset >> 14);
			penetration = otherOverlapSide;
			tolerance = otherTolSide;
		}

		private void resolveOtherEnd(Car self, Car other, int cos, int sin) {
			int reach = self.cornerExtent + self.cornerFront + self.otherTolFront;
			int offset = game.shortData[((other.heading - self.heading >> 16) + 64 & 0x7f) + 64]
					* (self.halfLength - self.halfWidth) >> 14;
			if (otherLocalZ < 0) {
				reach = -reach;
				offset = -offset;
				normalX = -sin;
				normalZ = cos;
			} else {
				normalX = sin;
				normalZ = -cos;
			}
			normalX = -normalX;
			normalZ = -normalZ;
			contactX = self.posX + (cos * offset - sin * reach >> 14);
			contactZ = self.posZ + (sin * offset + cos * reach >> 14);
			penetration = otherOverlapFront;
			tolerance = otherTolFront;
		}

		private void resolveOwnSide(Car self, Car other, int cos, int sin) {
			int reach = other.cornerExtent + other.cornerSide + other.tolSide;
			int offset = game.shortData[(other.heading - self.heading >> 16 & 0x7f) + 64]
					* (other.halfLength - other.halfWidth) >> 14;
			if (localX < 0) {
				reach = -reach;
				offset = -offset;
				normalX = cos;
				normalZ = sin;
			} else {
				normalX = -cos;
				normalZ = -sin;
			}
			contactX = other.posX + (cos * reach - sin * offset >> 14);
			contactZ = other.posZ + (sin * reach + cos * offset >> 14);
			penetration = overlapSide;
			tolerance = tolSide;
		}

		private void resolveOwnEnd(Car self, Car other, int cos, int sin) {
			int reach = other.cornerExtent + other.cornerFront + other.tolFront;
			int offset = game.shortData[((self.heading - other.heading >> 16) + 64 & 0x7f) + 64]
					* (other.halfLength - other.halfWidth) >> 14;
			if (localZ < 0) {
				reach = -reach;
				offset = -offset;
				normalX = -sin;
				normalZ = cos;
			} else {
				normalX = sin;
				normalZ = -cos;
			}
			contactX = other.posX + (cos * offset - sin * reach >> 14);
			contactZ = other.posZ + (sin * offset + cos * reach >> 14);
			penetration = overlapFront;
			tolerance = tolFront;
		}

		private void resolveCollision(Car other, int dt, int stiffness) {
			Car self = this;
			// penetration ends up as the raw overlap again. A real overlap (negative) adds a
			// separating push of depth·dt/4. A gap that is still open but within tolerance
			// subtracts an allowance, so the cars close it instead of bouncing early.
			penetration -= tolerance;
			int depth;
			int push = (depth = -penetration - tolerance) < 0 ? 0 : depth * dt >> 2;
			int slack;
			int allowance = (slack = penetration + tolerance) < 0 ? 0 : slack * stiffness >> 6;
			int approach;
			// A positive approach means the cars are closing along the normal, and both cars then
			// take an impact.
			if ((approach = (self.velX - other.velX) * normalX + (self.velZ - other.velZ) * normalZ >> 14) > 0) {
				other.onImpact(approach, self);
				self.onImpact(approach, other);
			}
			int selfArmX = contactX - self.posX;
			int selfArmZ = contactZ - self.posZ;
			int selfArm = normalZ * selfArmX - normalX * selfArmZ >> 14;
			int otherArmX = contactX - other.posX;
			int otherArmZ = contactZ - other.posZ;
			int otherArm = normalZ * otherArmX - normalX * otherArmZ >> 14;
			int spinImpulse;
			// The relative speed at the contact also counts each car's yaw rate times its lever
			// arm about the contact point.
			if ((spinImpulse = approach - ((selfArm * (self.yawRate >> 8) - otherArm * (other.yawRate >> 8) >> 8) * 1608 >> 16)
					- allowance) > 0) {
				applySpin(self, other, spinImpulse, selfArm, otherArm);
			}
			int impulse;
			if ((impulse = ((self.velX - other.velX) * normalX + (self.velZ - other.velZ) * normalZ >> 14)
					- ((selfArm * (self.yawRate >> 8) - otherArm * (other.yawRate >> 8) >> 8) * 1608 >> 16) - allowance
					+ push) > 0) {
				applyImpulse(self, other, impulse);
			}
		}

		private static void applySpin(Car first, Car second, int impulse, int firstArm, int secondArm) {
			if (!first.police) {
				first.impactTimer = 1024;
			}
			if (!second.police) {
				second.impactTimer = 1024;
			}
			// Each car's change is weighted by the other car's mass, so a 64 car against a 112
			// police car takes 112/176 of the shared spin. Police cars do not get impactTimer, so
			// they keep their slide steering after a hit.
			int share = (impulse << 8) / (first.mass + second.mass);
			first.yawRate += firstArm * share * second.mass >> 13;
			second.yawRate -= secondArm * share * first.mass >> 13;
		}

		private void applyImpulse(Car first, Car second, int impulse) {
			if (!first.police) {
				first.impactTimer = 1024;
			}
			if (!second.police) {
				second.impactTimer = 1024;
			}
			if ((!second.player || !first.police) && (!first.player || !second.police) && first.player && second.traffic) {
				Math.abs((first.heading >> 16 & 0xff) - (second.heading >> 16 & 0xff));
			}
			pushApart(first, second, impulse);
		}

		// Applies heat, damage and chase reactions of a hit.
		private void onImpact(int force, Car other) {
			// Police only record hits by the player: each one extends chaseTimer by 2000 ms, which
			// ends ram mode in policeTactics.
			if (police) {
				if (other != null && other.player) {
					chaseTimer += 2000;
				}
				return;
			}
			// Strength is scaled by the difficulty's impactScale. Outside game state 1 nothing
			// happens; hits under 1000 are ignored, and strength is capped at 15000.
			int strength = (int) (game.impactScale * force);
			if (game.mode != 1) {
				return;
			}
			if (strength < 1000) {
				return;
			}
			if (strength > 15000) {
				strength = 15000;
			}
			if (player) {
				// Heat rises by heatPerHit at most once per 1500 ms, up to 100. Cheat bit 4 stops
				// it, and hits by racers add none, while walls (other null) do add heat.
				if (game.levelData.heat < 100 && damageCooldown <= 0) {
					damageCooldown = 1500;
					int amount = game.heatPerHit;
					if ((game.cursorY & 4) != 0) {
						amount = 0;
					}
					if (other != null && !other.police && !other.traffic) {
						amount = 0;
					}
					if (amount > 0) {
						game.levelData.heat += amount;
						if (game.levelData.heat > 100) {
							game.levelData.heat = 100;
						}
					}
				}
				// Hard hits by cars throw the car up by strength/16 and add a random pitch.
				if (strength > 7000 && other != null) {
					game.comboCount = 0;
					velY += strength >> 4;
					pitchRate += game.nextRandom() & 0x1ff;
				}
				if ((game.cursorY & 1) != 0) {
					return;
				}
				if (other == null) {
					return;
				}
				if (other.traffic) {
					return;
				}
				if (!other.police) {
					return;
				}
				// Damage only comes from police hits, and cheat bit 1 blocks it. At 15000 per hit,
				// 3 hits pass 38400 (level 1) and 6 reach 90000 (level 2). Once the car is
				// wrecked, every later police hit sets all police to mode 4 and fires event 5
				// again.
				if (damage < 76800) {
					damage += strength;
				}
				if (damage > 38400) {
					damageLevel = 1;
				}
				if (damage >= 76800) {
					damageLevel = 2;
					for (int i = 0; i < game.levelData.chaserCount; i++) {
						game.aiCars[i].aiMode = 4;
					}
					game.setState(5);
				}
			}
		}

		private void pushApart(Car first, Car second, int impulse) {
			// This is integer division, so impulses smaller than the mass sum (176 for a racer and
			// a police car) move nothing. For example, an impulse of 17600 with masses 64 and 112
			// along a unit normal changes the first car's velocity by 5600 and the second's by
			// 3200.
			int share = impulse / (first.mass + second.mass);
			first.velX -= normalX * share * second.mass >> 15;
			first.velZ -= normalZ * share * second.mass >> 15;
			second.velX += normalX * share * first.mass >> 15;
			second.velZ += normalZ * share * first.mass >> 15;
			first.rollRate += impulse * (-normalX * first.forwardZ + normalX * first.forwardX >> 14) >> 15;
			second.rollRate += impulse * (normalX * second.forwardZ - normalX * second.forwardX >> 14) >> 15;
		}

		private void updateCameraDistance() {
			distanceToCamera = Math.abs(posX - game.cameraX) + Math.abs(posZ - game.cameraZ);
		}

		public final void integrate(int dt) {
			updateCameraDistance();
			// The transform is rebuilt before the clamp, so it shows this step's unclamped angles.
			// Up to 25600 damage the body is held within ±45 degrees; beyond that, pitch and roll
			// turn freely and are wrapped to a signed 24-bit range.
			pitch += pitchRate * dt;
			roll += rollRate * dt;
			heading += yawRate * dt;
			if (stunt) {
				updateStunt(dt);
			}
			updateTransform();
			if (!stunt) {
				if (damage < 25600) {
					if (pitch > 2097152) {
						pitch = 2097152;
					} else if (pitch < -2097152) {
						pitch = -2097152;
					}
					if (roll > 2097152) {
						roll = 2097152;
					} else if (roll < -2097152) {
						roll = -2097152;
					}
				} else {
					pitch += 8388608;
					pitch &= 0xffffff;
					pitch -= 8388608;
					roll += 8388608;
					roll &= 0xffffff;
					roll -= 8388608;
				}
			}
		}

		private void updateStunt(int dt) {
			// A stunt ends after a full turn (16777216) of pitch or yaw. Past 6553600 of pitch
			// (about 141 degrees) gravity acts; before that the car moves with velY alone. Roll
			// stays within ±22.5 degrees.
			stuntPitch += pitchRate * dt;
			stuntYaw += yawRate * dt;
			if (Math.abs(stuntPitch) > 16777216) {
				stunt = false;
				stuntPitch = 0;
				game.replayMode = false;
			} else if (Math.abs(stuntPitch) > 6553600) {
				velY -= 3584 * dt >> 10;
				if (posY < 10) {
					velY = 0;
				}
			} else {
				posY += velY * dt >> 10;
			}
			if (Math.abs(stuntYaw) > 16777216) {
				stunt = false;
				stuntYaw = 0;
				game.replayMode = false;
			}
			if (roll > 1048576) {
				roll = 1048576;
			} else if (roll < -1048576) {
				roll = -1048576;
			}
		}

		public final void updateTransform() {
			transform.setIdentity();
			// Positions carry 8 fraction bits, so 1/256 gives world units. 2.1457672e-05 is
			// 360/2^24, which turns 24-bit angles into degrees. The rotations apply heading, then
			// pitch, then roll.
			transform.postTranslate(posX * 0.00390625F, (posY + 20) * 0.00390625F, posZ * 0.00390625F);
			transform.postRotate(heading * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
			transform.postRotate(pitch * 2.1457672e-05F, 1.0F, 0.0F, 0.0F);
			transform.postRotate(roll * 2.1457672e-05F, 0.0F, 0.0F, 1.0F);
		}

		public final void render() {
			if (disabled) {
				return;
			}
			// In camera mode 2 the player car is not drawn, but it still counts as seen so its
			// physics keeps running in full.
			if (player && game.cameraPreset == 2) {
				unseenTime = 0;
				return;
			}
			int viewX = -game.lookupSineInterp(game.angleY >> 8);
			int viewZ = -game.lookupSineOffset(game.angleY >> 8);
			// Cars more than 1536 units (6 world units) behind the camera plane are culled.
			culled = (posX - game.cameraX) * viewX + (posZ - game.cameraZ) * viewZ < -25165824;
			if (!culled) {
				if (player && game.mode != 7) {
					appearance.updateWheels(wheels);
				}
				// Only cars within a city-block distance of 25000 are drawn and have unseenTime
				// reset; the others freeze after 3 s. A parked car is put back on the ground
				// before it is drawn.
				if (distanceToCamera < 25000) {
					unseenTime = 0;
					if (parked) {
						resetHeight(waypoint);
						updateTransform();
					}
					appearance.render(damageLevel, transform, braking);
					if (police) {
						appearance.drawLights(transform, carIndex, damage);
					}
				}
			}
		}

		private int displaySpeed() {
			int scaled = game.raceCars[0].speed * 1000 >> 2;
			return (scaled >> 8) * 572 >> 16;
		}
	}


  // One car model: recolored body texture, wheels, ground shadow, lights and boost effects.
  static final class SceneRenderer {
    public boolean dirty;
    public int variant;
    public int[] state;
    public Mesh[] parts = new Mesh[] { null, null, null };
    public Mesh shadow;
    public String texturePath;
    public boolean enhanced;
    public int baseAngle;
    public int tilt;
    public int yaw;
    public VertexArray vertices;
    public VertexBuffer buffer;
    public int[] stripLengths;
    public TriangleStripArray strips;
    public short[] vertexData;
    public short[] heights;
    public float[][] wheelPositions;
    public float[][] lampPositions;
    public float[] centerOffset;
    public float[][] flamePositions;
    public Appearance speedAppearance;
    public Appearance speedNitroAppearance;
    public VertexBuffer effectBuffer;
    public TriangleStripArray effectStrips;
    public Appearance[] nitroAppearances;
    public VertexBuffer nitroBuffer;
    public TriangleStripArray nitroStrips;
    public float[][] glowPositions;
    public int[] glowPhases;
    public int glowAngle;
    public int nitroFrame;
    public float glowScale;
    public Mesh bodyMesh;
    // Set while renderGlow tries a failed draw again.
    private boolean glowRetry;

    private final GameScreen game;

    SceneRenderer(GameScreen game) {
      this.game = game;
      // These buffers must exist before init(true) below, because init writes vertexData into
      // vertices.
      this.vertices = new VertexArray(4, 3, 2);
      this.buffer = new VertexBuffer();
      this.stripLengths = new int[] { 4 };
      this.strips = new TriangleStripArray(0, this.stripLengths);
      this.vertexData = new short[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

      this.heights = new short[4];
      this.wheelPositions = new float[4][4];
      this.lampPositions = new float[4][3];
      this.centerOffset = new float[3];
      this.flamePositions = new float[2][3];

      this.nitroAppearances = new Appearance[3];
      this.glowPositions = new float[7][3];
      this.glowPhases = new int[7];

      this.bodyMesh = null;

      // -1 matches no real variant, so the first selectVariant call always loads a model.
      this.variant = -1;
      init(true);
    }

    private void markDirty() {
      this.dirty = true;
    }

    /**
     * Marks the texture dirty only on a real change, so repeating the same value never causes a
     * rebuild.
     */
    public final void setColorChannel(int index, int value) {
      if (this.state[index] != value) {
        markDirty();
        this.state[index] = value;
      }

    }

    /**
     * Needs at least four entries; all four slots of state are compared.
     */
    public final void setColors(int[] colors) {
      for (int i = 0; i < 4; i++)
      {
        if (this.state[i] != colors[i]) {
          markDirty();
          this.state[i] = colors[i];
        } 
      }
    }

    /**
     * Random pick: & 0x3 keeps the result in 0–3 even when Math.abs leaves Integer.MIN_VALUE
     * negative. Any value outside the listed cases reaches assertFailed.
     */
    public final void setPreset(int preset) {
      if (preset == -1)
        preset = Math.abs(game.nextRandom()) & 0x3; 
      switch (preset) {
        case 0:
          this.state[0] = 8324610;
          this.state[3] = -1;
          this.state[1] = -1;
          this.state[2] = -1;
          break;
        case 1:
          this.state[0] = 2134711;
          this.state[3] = 1;
          this.state[1] = 1;
          this.state[2] = -1;
          break;
        case 2:
          this.state[0] = 7275138;
          this.state[3] = 2;
          this.state[1] = 1;
          this.state[2] = -1;
          break;
        case 3:
          this.state[0] = 10045442;
          this.state[3] = -1;
          this.state[1] = 2;
          this.state[2] = 1;
          break;

        case 768:
          this.state[0] = 7275138;
          this.state[3] = -1;
          this.state[1] = -1;
          this.state[2] = -1;
          break;

        case 1026:
          this.state[0] = 10045442;
          this.state[3] = -1;
          this.state[1] = -1;
          this.state[2] = -1;
          break;

        case 1281:
          this.state[0] = 16253994;
          this.state[3] = -1;
          this.state[1] = -1;
          this.state[2] = -1;
          break;
        default:
          GameScreen.assertFailed(0, "d:\\ptotest\\ff_fugitive_low\\src\\carappearance_shared.h", 133);
          break;
      } 
      // Always dirty, even when the values did not change, so the next updateGlow rebuilds the
      // texture.
      this.dirty = true;
    }

    /**
     * Reselecting the current variant skips the reload and only refreshes the texture if asked.
     */
    public final void selectVariant(int variant, boolean enhanced, boolean updateGlow) {
      GameScreen.assertCondition((variant >= 0), "d:\\ptotest\\ff_fugitive_low\\src\\carappearance_shared.h", 146);
      this.enhanced = enhanced;
      if (this.variant == variant && variant >= 0) {
        if (updateGlow)
          updateGlow(); 
        return;
      } 
      this.variant = variant;
      // Variants 0 and 5 share a model, and so do 2 and 4. Any other value loads nothing but is
      // still stored as the current variant.
      switch (variant) {
        case 0:
        case 5:
          loadModel("car_tuner.m3g", "wheel.m3g", 423, updateGlow);
          break;
        case 1:
          loadModel("car_sports.m3g", "wheel.m3g", 427, updateGlow);
          break;
        case 2:
        case 4:
          loadModel("car_performance.m3g", "wheel.m3g", 433, updateGlow);
          break;
        case 3:
          loadModel("car_exotic.m3g", "wheel.m3g", 435, updateGlow);
          break;
        case 6:
          loadModel("car_police_suv.m3g", "wheel.m3g", 425, updateGlow);
          break;
      } 
    }

    /**
     * state[0] is the tint color. Any value below 1 turns tinting off in tintPixels.
     */
    public final void resetColors() {
      for (int i = 0; i < 4; i++)
        this.state[i] = -1; 
      this.state[0] = 10921638;
      this.baseAngle = 0;
      this.tilt = 0;
      this.yaw = 0;
    }

    // Only the green channel is used; red and blue are derived from it.
    private void toHsvPacked(int[] out, int r, int g, int b) {
      int maxVal = (g > 190) ? ((g - 190) * 190 / 65) : 0;
      rgbToHsv(out, maxVal, g, maxVal);
    }

    /**
     * Despite the name, the third output is lightness ((max+min)/2), not value. Hue runs 0–256
     * with 85 per third of the circle, and saturation is scaled to 256.
     */
    private static void rgbToHsv(int[] out, int r, int g, int b) {
      int minRGB = Math.min(r, Math.min(g, b));
      int maxRGB = Math.max(r, Math.max(g, b));
      int diff = maxRGB - minRGB;
      int avg = (maxRGB + minRGB) / 2;
      int h = 0;
      int s;
      if (diff == 0) {
        h = 0;
        s = 0;
      } else {
        s = (avg < 128) ? (diff << 8) / (maxRGB + minRGB) : (diff << 8) / (512 - maxRGB - minRGB);
        int rD = (((maxRGB - r) << 8) / 6 + (diff >> 1)) / diff;
        int gD = (((maxRGB - g) << 8) / 6 + (diff >> 1)) / diff;
        int bD = (((maxRGB - b) << 8) / 6 + (diff >> 1)) / diff;
        if (r == maxRGB) {
          h = bD - gD;
        } else if (g == maxRGB) {
          h = 85 + rD - bD;
        } else if (b == maxRGB) {
          h = 170 + gD - rD;
        } 
        if (h < 0) {
          h += 256;
        } else if (h > 256) {
          h -= 256;
        } 
      } 
      out[0] = h;
      out[1] = s;
      out[2] = avg;
    }

    /**
     * Inverse of rgbToHsv: v is lightness, and the channels sit 85 hue steps (a third of the
     * circle) apart.
     */
    private int hsvToRgb(int h, int s, int v) {
      int g, b, r;
      if (s == 0) {
        r = g = b = v;
      } else {
        int q = (v < 128) ? (v * (255 + s) >> 8) : (v + s - (s * v >> 8));
        int p = 2 * v - q;
        r = hueChannel(p, q, h + 85);
        g = hueChannel(p, q, h);
        b = hueChannel(p, q, h - 85);
        if (r > 255) r = 255; 
        if (g > 255) g = 255; 
        if (b > 255) b = 255;
      } 
      return r << 16 | g << 8 | b;
    }

    /**
     * Piecewise hue ramp over 0–256: it rises in the first sixth, holds q up to half, falls until
     * about 170, then stays at p.
     */
    private static int hueChannel(int p, int q, int h) {
      if (h < 0) h += 256; 
      if (h > 256) h -= 256; 
      if (h * 6 < 256)
        return p + ((q - p) * 6 * h >> 8); 
      if (h * 2 < 256)
        return q; 
      if (h * 3 < 512) {
        return p + ((q - p) * (170 - h) * 6 >> 8);
      }
      return p;
    }

    private void init(boolean updateGlow) {
      this.enhanced = updateGlow;
      this.state = new int[4];
      resetColors();
      for (int i = 0; i < this.parts.length; i++)
        this.parts[i] = null;  
      this.shadow = null;
      // The shared shadowMode and appearance belong to the outer canvas, so every new
      // SceneRenderer sets them up again.
      game.shadowMode.setBlending(CompositingMode.REPLACE);
      game.shadowMode.setDepthTestEnable(false);
      game.shadowMode.setDepthWriteEnable(true);
      game.shadowAppearance.setPolygonMode(game.backPolygonMode);
      game.shadowAppearance.setCompositingMode(game.shadowMode);
      this.vertices.set(0, 4, this.vertexData);
      this.buffer.setPositions(this.vertices, 0.03125F, null);
      this.buffer.setDefaultColor(-14869219);
      // The Graphics for the scratch image is created once and shared by all renderers.
      if (game.textureGraphics == null) {
        game.textureGraphics = game.textureImage.getGraphics();
      }
      this.glowScale = 0.0F;
      this.glowPhases[0] = 0;
      // The second glow strip starts half a cycle (32768 of 65536) ahead of the first.
      this.glowPhases[1] = 32768;
      this.glowAngle = 0;
    }

    private void loadModel(String meshFile, String wheelPath, int boneOffset, boolean updateGlow) {
      Throwable error;
      try {
        Mesh[] meshs = game.loadMeshes(meshFile);
        for (int i = 0; i < this.parts.length; i++)
          this.parts[i] = (i < meshs.length) ? meshs[i] : this.parts[i - 1]; 
        loadBones(boneOffset, wheelPath);
        // Variants 5 and above get geometry only: no texture load and no recolor.
        if (this.variant >= 5)
          return; 
        // For example, "car_tuner.m3g" becomes "car_tuner_texture.png".
        this.texturePath = meshFile.substring(0, meshFile.lastIndexOf('.'));
        this.texturePath = String.valueOf(this.texturePath) + "_texture.png";
        if (game.textures[this.variant] == null)
          game.textures[this.variant] = GameScreen.loadTextureImage(this.texturePath); 
        this.dirty = true;
        if (updateGlow)
          updateGlow(); 
        return;
      } catch (Exception e) {
        error = e;
        e.printStackTrace();
      } catch (Error e) {
        error = e;
      } 
      GameScreen.assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\carappearance_java.h", 226, error.toString());
    }

    private void loadBones(int offset, String carName) {
      if (offset < 0)
        return; 
      short[] buf = new short[4];
      // Bone coordinates are fixed point with 10 fractional bits, so 1024 becomes 1.0.
      float div = 1024.0F;
      int addr = game.openBlock(offset);
      // A record's place among the 18 decides its slot. Wheels use index i (0–3), lamps i-4,
      // flames i-9 and glow points i-11. Each point's axes are stored as (x, z, -y).
      for (int i = 0; i < 18; i++) {
        int type = game.readShort(addr);
        switch (type) {
          case 1:
            buf[3] = game.readShort(addr);
            buf[0] = game.readShort(addr);
            buf[1] = game.readShort(addr);
            buf[2] = game.readShort(addr);
            this.wheelPositions[i][0] = buf[0] / div;
            this.wheelPositions[i][1] = buf[2] / div;
            this.wheelPositions[i][2] = -(buf[1] / div);
            this.wheelPositions[i][3] = buf[3] / div;
            break;
          case 2:
            buf[3] = game.readShort(addr);
            buf[0] = game.readShort(addr);
            buf[1] = game.readShort(addr);
            buf[2] = game.readShort(addr);
            this.lampPositions[i - 4][0] = buf[0] / div;
            this.lampPositions[i - 4][1] = buf[2] / div;
            this.lampPositions[i - 4][2] = -(buf[1] / div);
            break;
          case 3:
            buf[0] = game.readShort(addr);
            buf[1] = game.readShort(addr);
            buf[2] = game.readShort(addr);
            this.centerOffset[0] = buf[0] / div;
            this.centerOffset[1] = buf[2] / div;
            this.centerOffset[2] = -(buf[1] / div);
            break;
          case 4:
            buf[0] = game.readShort(addr);
            buf[1] = game.readShort(addr);
            buf[2] = game.readShort(addr);
            this.flamePositions[i - 9][0] = buf[0] / div;
            this.flamePositions[i - 9][1] = buf[2] / div;
            this.flamePositions[i - 9][2] = -(buf[1] / div);
            break;
          case 5:
            buf[0] = game.readShort(addr);
            buf[1] = game.readShort(addr);
            buf[2] = game.readShort(addr);
            this.glowPositions[i - 11][0] = buf[0] / div;
            this.glowPositions[i - 11][1] = buf[2] / div;
            this.glowPositions[i - 11][2] = -(buf[1] / div);
            break;
        } 
      } 
      game.closeBlock(offset);
      loadLights();
      loadBody(carName);
    }

    private void loadLights() {
      // Light meshes are loaded once and shared by every renderer. lights.m3g must hold at least
      // three meshes, in this order.
      if (game.lightMeshA != null)
        return; 
      Mesh[] m = game.loadMeshes("lights.m3g");
      game.lightMeshA = m[0];
      Appearance a = game.lightMeshA.getAppearance(0);
      a.setCompositingMode(game.compositingMode);
      Texture2D t = a.getTexture(0);
      // The texture color replaces the lit color.
      t.setBlending(Texture2D.FUNC_REPLACE);
      game.currentMesh = m[1];
      a = game.currentMesh.getAppearance(0);
      a.setCompositingMode(game.compositingMode);
      t = a.getTexture(0);
      t.setBlending(Texture2D.FUNC_REPLACE);
      game.lightMeshB = m[2];
      a = game.lightMeshB.getAppearance(0);
      a.setCompositingMode(game.compositingMode);
      t = a.getTexture(0);
      t.setBlending(Texture2D.FUNC_REPLACE);
    }

    private void loadBody(String meshFile) {
      // Loaded once, from the path passed to loadModel. This mesh is drawn at every wheel
      // position.
      if (game.sceneMesh == null) {
        Mesh[] m = game.loadMeshes(meshFile);
        game.sceneMesh = m[0];
      } 
      this.bodyMesh = game.sceneMesh;
      if (this.enhanced)
        loadEffects(); 
    }

    private boolean loadEffects() {
      VertexArray va = new VertexArray(3, 3, 2);
      VertexArray ta = new VertexArray(3, 2, 2);
      // Glow triangle with a 0.001 scale: 0.16 wide and 1.5 long.
      short[] vpos = { -80, 0, 0, 0, 0, 1500, 80, 0, 0 };
      short[] ttex = { 0, 0, 1, 1, 2, 0 };
      va.set(0, 3, vpos);
      ta.set(0, 3, ttex);
      this.effectBuffer = new VertexBuffer();
      this.effectBuffer.setDefaultColor(-65536);
      this.effectBuffer.setPositions(va, 0.001F, null);
      this.effectBuffer.setTexCoords(0, ta, 0.5F, null);
      int[] strips = { 0, 1, 2 };
      int[] lengths = { 3 };
      this.effectStrips = new TriangleStripArray(strips, lengths);
      short[] npos = { -250, 0, 0, -250, 0, 1200, 250, 0, 1200, 250, 0, 0 };
      short[] ntex = { 0, 0, 0, 1, 1, 1, 1, 0 };
      VertexArray nva = new VertexArray(4, 3, 2);
      VertexArray nta = new VertexArray(4, 2, 2);
      nva.set(0, 4, npos);
      nta.set(0, 4, ntex);
      this.nitroBuffer = new VertexBuffer();
      this.nitroBuffer.setDefaultColor(-65536);
      this.nitroBuffer.setPositions(nva, 0.001F, null);
      this.nitroBuffer.setTexCoords(0, nta, 1.0F, null);
      // Strip order 0,1,3,2 turns the corners, listed around the quad, into two triangles.
      int[] nstrips = { 0, 1, 3, 2 };
      int[] nlengths = { 4 };
      this.nitroStrips = new TriangleStripArray(nstrips, nlengths);
      Image speedImg = GameScreen.loadTextureImage("speed_effect.png");
      Texture2D speedTex = GameScreen.createTexture("speed_effect.png", speedImg, true);
      this.speedAppearance = new Appearance();
      this.speedAppearance.setTexture(0, speedTex);
      this.speedAppearance.setPolygonMode(game.backPolygonMode);
      this.speedAppearance.setCompositingMode(game.alphaDepthTestMode);
      Image spNitroImg = GameScreen.loadTextureImage("speedNitro_effect.png");
      Texture2D spNitroTex = GameScreen.createTexture("speedNitro_effect.png", spNitroImg, true);
      this.speedNitroAppearance = new Appearance();
      this.speedNitroAppearance.setTexture(0, spNitroTex);
      this.speedNitroAppearance.setPolygonMode(game.backPolygonMode);
      this.speedNitroAppearance.setCompositingMode(game.alphaDepthTestMode);
      Image n1Img = GameScreen.loadTextureImage("nitro_01.png");
      Texture2D n1Tex = GameScreen.createTexture("nitro_01.png", n1Img, true);
      this.nitroAppearances[0] = new Appearance();
      this.nitroAppearances[0].setTexture(0, n1Tex);
      this.nitroAppearances[0].setPolygonMode(game.backPolygonMode);
      this.nitroAppearances[0].setCompositingMode(game.alphaDepthTestMode);
      Image n2Img = GameScreen.loadTextureImage("nitro_02.png");
      Texture2D n2Tex = GameScreen.createTexture("nitro_02.png", n2Img, true);
      this.nitroAppearances[1] = new Appearance();
      this.nitroAppearances[1].setTexture(0, n2Tex);
      this.nitroAppearances[1].setPolygonMode(game.backPolygonMode);
      this.nitroAppearances[1].setCompositingMode(game.alphaDepthTestMode);
      Image n3Img = GameScreen.loadTextureImage("nitro_03.png");
      Texture2D n3Tex = GameScreen.createTexture("nitro_03.png", n3Img, true);
      this.nitroAppearances[2] = new Appearance();
      this.nitroAppearances[2].setTexture(0, n3Tex);
      this.nitroAppearances[2].setPolygonMode(game.backPolygonMode);
      this.nitroAppearances[2].setCompositingMode(game.alphaDepthTestMode);
      this.nitroFrame = 0;
      return true;
    }

    private static int noSeed() { return -1; }
    private int nitroFrameIndex() {
      // state[3] picks the decal. Below 1, and for variants 4 and up, there is none (-1).
      int level = state[3];
      if (level < 1)
        return -1; 
      switch (this.variant) {
        case 0:
          if (level == 1) {
            return 48;
          }
          return 44;
        case 1:
          if (level == 1) {
            return 38;
          }
          return 34;
        case 2:
          if (level == 1) {
            return 28;
          }
          return 24;
        case 3:
          if (level == 1) {
            return 18;
          }
          return 14;
      } 
      return -1;
    }

    public final void updateGlow() {
      Throwable error;
      try {
        if (this.variant < 0 || this.variant >= 5)
          return; 
        if (game.textures[this.variant] == null)
          return; 
        // The texture is rebuilt only after a color or preset change.
        if (!this.dirty)
          return; 
        // noSeed always gives -1, so the first overlay pass draws nothing.
        int noSeedIdx = noSeed();
        int nitroIdx = nitroFrameIndex();
        game.textureGraphics.setClip(0, 0, game.textures[this.variant].getWidth(), game.textures[this.variant].getHeight());
        // 20 is Graphics.TOP | Graphics.LEFT.
        game.textureGraphics.drawImage(game.textures[this.variant], 0, 0, 20);
        game.textureGraphics.setClip(0, 0, game.textures[this.variant].getWidth(), game.textures[this.variant].getHeight());
        renderGlow(game.textureGraphics, noSeedIdx);
        int pixels = game.textures[this.variant].getWidth() * game.textures[this.variant].getHeight();
        int[] rgb = new int[pixels];
        game.textureImage.getRGB(rgb, 0, game.textures[this.variant].getWidth(), 0, 0, game.textures[this.variant].getWidth(), game.textures[this.variant].getHeight());
        int[] orig = new int[pixels];
        System.arraycopy(rgb, 0, orig, 0, pixels);
        // Tinting reads the untouched copy, so every pixel is compared against its original color.
        tintPixels(rgb, orig);
        game.textureGraphics.drawRGB(rgb, 0, game.textures[this.variant].getWidth(), 0, 0, game.textures[this.variant].getWidth(), game.textures[this.variant].getHeight(), true);
        // The decal is drawn after tinting, so it keeps its own colors.
        renderGlow(game.textureGraphics, nitroIdx);
        Image combined = game.textureImage;
        this.shadow = null;
        // The whole 128x128 scratch image is uploaded.
        Image2D img2d = new Image2D(Image2D.RGB, combined);
        Texture2D tex2d = new Texture2D(img2d);
        // One texture is shared by all three body parts.
        tex2d.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
        tex2d.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
        tex2d.setBlending(Texture2D.FUNC_REPLACE);
        for (int i = 0; i < 3; i++) {
          Appearance app = this.parts[i].getAppearance(0);
          app.setTexture(0, tex2d);
          app.setCompositingMode(game.additiveDepthTestMode);
        } 
        return;
      } catch (Exception e) {
        error = e;
        e.printStackTrace();
      } catch (Error e) {
        error = e;
      } 
      GameScreen.assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\carappearance_java.h", 770, error.toString());
    }

    private void tintPixels(int[] now, int[] orig) {
      // state[0] below 1 leaves the texture unchanged.
      if (this.state[0] < 1)
        return; 
      int pixels = now.length;
      int color = this.state[0];
      int[] hsvBase = new int[3];
      int[] hsvTarget = new int[3];
      int[] hsvPixel = new int[3];
      // Pixel 0 of the original texture is the reference the target color's saturation and
      // lightness are measured against.
      rgbToHsv(hsvBase, (orig[0] & 0xFF0000) >> 16, (orig[0] & 0xFF00) >> 8, orig[0] & 0xFF);
      rgbToHsv(hsvTarget, (color & 0xFF0000) >> 16, (color & 0xFF00) >> 8, color & 0xFF);
      // 255 plus the difference. Equal saturations give 255, which keeps a pixel's saturation at
      // about 255/256 of its own value.
      int saturationScale = 255 + hsvTarget[1] - hsvBase[1];
      int valueScale = 255 + hsvTarget[2] - hsvBase[2];
      for (int i = 0; i < pixels; i++) {
        int r = (orig[i] & 0xFF0000) >> 16;
        int g = (orig[i] & 0xFF00) >> 8;
        int b = orig[i] & 0xFF;
        // Only pixels whose green is more than twice their red are recolored. All others keep
        // their original color.
        if (g <= r * 2)
          continue; 
        toHsvPacked(hsvPixel, r, g, b);
        int newS = hsvPixel[1] * saturationScale >> 8;
        if (newS > 255)
          newS = 255; 
        int newV = hsvPixel[2] * valueScale >> 8;
        if (newV > 255)
          newV = 255; 
        now[i] = 0xFF000000 | hsvToRgb(hsvTarget[0], newS, newV);
      } 
    }

    private void renderGlow(Graphics g, int spriteIdx) {
      // Covers the -1 returned by noSeed and nitroFrameIndex.
      if (spriteIdx < 1)
        return; 
      if (g == null) {
        GameScreen.assertFailed(0, "d:\\ptotest\\ff_fugitive_low\\src\\carappearance_java.h", 863);
      }
      // drawSpriteAt draws to the static screenGraphics, so it is pointed at the scratch image
      // for this draw and restored afterward.
      Graphics oldG = GameScreen.screenGraphics;
      try {
        GameScreen.screenGraphics = g;
        game.loadSpriteRef(spriteIdx, false);
        game.drawSpriteAt(spriteIdx, 0, 0);
        game.releaseSpriteRef(spriteIdx);
        g.setClip(0, 0, game.textureImage.getWidth(), game.textureImage.getHeight());
        GameScreen.screenGraphics = oldG;
      } catch (Throwable t) {
        GameScreen.screenGraphics = oldG;
        game.releaseSpriteRef(spriteIdx);
        // A failed draw is tried once more after the release.
        if (!this.glowRetry) {
          this.glowRetry = true;
          renderGlow(g, spriteIdx);
          this.glowRetry = false;
        }
      } 
    }

    private void drawNitro(Transform xform) {
      if (game.raceCars == null)
        return; 
      if (game.raceCars[0].nitroTime <= 0)
        return; 
      // Cycles through the three flame textures.
      if (this.nitroFrame > 2)
        this.nitroFrame = 0; 
      Appearance app = this.nitroAppearances[this.nitroFrame];
      for (int i = 0; i < 2; i++) {
        game.tempTransform.set(xform);
        game.tempTransform.postTranslate(this.flamePositions[i][0], this.flamePositions[i][1], this.flamePositions[i][2]);
        game.graphics3D.render(this.nitroBuffer, this.nitroStrips, app, game.tempTransform);
      } 
      // In mode 3 the flame frame holds still.
      if (game.mode != 3)
        this.nitroFrame++; 
    }

    private void drawGlow(Transform xform) {
      if (game.raceCars == null)
        return; 
      if (game.raceCars[0].nitroTime <= 0) {
        // The lagging angle starts from the car's own heading each time the nitro starts.
        this.glowAngle = this.baseAngle;
        return; 
      }
      if (this.effectBuffer == null)
        return; 
      if (this.glowPositions[0] == null)
        return; 
      // Example: speed 8000 and nitro 3000 give alphaVal 10000, a target scale of 2.0.
      int sign = game.raceCars[0].speed / 4 - 2000;
      int alphaVal = 10000 + (3000 - game.raceCars[0].nitroTime) / 2 + sign;
      if (alphaVal < 0)
        return; 
      float scale = alphaVal * 0.0002F;
      if (this.glowAngle - this.baseAngle > 8388608) {
        this.glowAngle -= 16777216;
      } else if (this.glowAngle - this.baseAngle < -8388608) {
        this.glowAngle += 16777216;
      } 
      this.glowAngle -= this.baseAngle;
      int tilt = (game.lookupCosineInterp(-800) >> 4) * (this.glowAngle >> 4) >> 8;
      this.glowAngle = this.baseAngle + tilt;
      Appearance app = this.speedNitroAppearance;
      // Eases toward the target: 90% old, 10% new each frame.
      this.glowScale = (this.glowScale * 9.0F + scale) / 10.0F;
      for (int i = 0; i < 7; i++) {
        game.tempTransform.set(xform);
        game.tempTransform.postTranslate(this.glowPositions[i][0], this.glowPositions[i][1], this.glowPositions[i][2]);
        // 2.1457672E-5 is 360/2^24, which turns 24-bit angle units into degrees. A half turn,
        // 8388608, becomes 180.
        game.tempTransform.postRotate((this.glowAngle - this.baseAngle) * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
        game.tempTransform.postRotate(-(game.raceCars[0].pitch * 2.1457672E-5F), 1.0F, 0.0F, 0.0F);
        game.tempTransform.postScale(this.glowScale, 1.0F, this.glowScale);
        if (game.mode != 3) {
          // The phase advances by about 0.415 per unit of speed and wraps at 16 bits.
          this.glowPhases[i] = this.glowPhases[i] + (game.raceCars[0].speed * 1700 >> 12);
          this.glowPhases[i] = this.glowPhases[i] & 0xFFFF;
        } 
        ((Transformable)app.getTexture(0)).setTranslation(0.0F, this.glowPhases[i] * -7.6293945E-6F, 0.0F);
        ((Transformable)app.getTexture(0)).translate(0.0F, game.raceCars[0].speed * -7.6293945E-6F, 0.0F);
        // 49152 is three quarters of the 16-bit cycle. Alpha is centered on 128.
        int alpha = 128 + (game.lookupSineInterp(this.glowPhases[i] + 49152) >> 7);
        int argb = alpha << 24 | 0xFFFFFF;
        this.effectBuffer.setDefaultColor(argb);
        game.graphics3D.render(this.effectBuffer, this.effectStrips, app, game.tempTransform);
      } 
    }

    public final void render(int index, Transform xform, boolean drawLights) {
      if (this.parts[index] != null)
        game.graphics3D.render(this.parts[index], xform); 
      for (int i = 0; i < 4; i++)
        drawWheel(xform, i); 
      if (this.shadow != null)
        game.graphics3D.render(this.shadow, xform); 
      if (drawLights && game.lightMeshA != null) {
        // The difference is wrapped into ±half a turn of the 24-bit angle range.
        int diff = this.baseAngle - (game.angleY & 0xFFFFFF);
        if (diff > 8388608) {
          diff -= 16777216;
        } else if (diff < -8388608) {
          diff += 16777216;
        } 
        float angle = Math.abs(diff) * 2.1457672E-5F;
        if (angle < 90.0F) {
          // Headlights shrink as the angle grows: 0° gives 0.7, 30° gives 0.35, and 60° or more
          // draws nothing.
          float scale = (60.0F - angle) / 60.0F * 0.7F;
          if (scale > 0.0F) {
            game.tempTransform.set(xform);
            game.tempTransform.postTranslate(this.lampPositions[2][0], this.lampPositions[2][1], this.lampPositions[2][2]);
            game.tempTransform.postScale(scale, scale, scale);
            game.graphics3D.render(game.lightMeshA, game.tempTransform);
            game.tempTransform.set(xform);
            game.tempTransform.postTranslate(this.lampPositions[3][0], this.lampPositions[3][1], this.lampPositions[3][2]);
            game.tempTransform.postScale(scale, scale, scale);
            game.graphics3D.render(game.lightMeshA, game.tempTransform);
          } 
        } 
      } 
      // While bit 12 of sceneFlags is set, flames and glow are skipped.
      if (this.enhanced && (game.sceneFlags & 0x1000) != 4096) {
        drawNitro(xform);
        drawGlow(xform);
      } 
    }

    private void drawWheel(Transform xform, int wheelIdx) {
      game.tempTransform.set(xform);
      // heights is in 1/256 units.
      game.tempTransform.postTranslate(this.wheelPositions[wheelIdx][0], this.wheelPositions[wheelIdx][1] + this.heights[wheelIdx] * 0.00390625F, this.wheelPositions[wheelIdx][2]);
      // Only wheels 0 and 1 turn with yaw.
      if (wheelIdx < 2)
        game.tempTransform.postRotate(this.yaw >> 7, 0.0F, 1.0F, 0.0F); 
      game.tempTransform.postRotate(-this.tilt >> 5, 1.0F, 0.0F, 0.0F);
      // Wheels on the positive-x side are turned 180° so the single wheel mesh serves both sides.
      if (this.wheelPositions[wheelIdx][0] > 0.0F)
        game.tempTransform.postRotate(180.0F, 0.0F, 1.0F, 0.0F); 
      game.graphics3D.render(this.bodyMesh, game.tempTransform);
    }

    public final void updateWheels(Actor[] rays) {
      // Ray points are shifted right by 11 and stored as (x, z+4, -y). With the 1/32 position
      // scale, the +4 raises the shadow quad by 0.125. The rays must come in triangle-strip order.
      this.vertexData[0] = (short)(rays[0].bestScore >> 11);
      this.vertexData[1] = (short)((rays[0].elevation >> 11) + 4);
      this.vertexData[2] = (short)(-rays[0].posX >> 11);
      this.vertexData[3] = (short)(rays[1].bestScore >> 11);
      this.vertexData[4] = (short)((rays[1].elevation >> 11) + 4);
      this.vertexData[5] = (short)(-rays[1].posX >> 11);
      this.vertexData[6] = (short)(rays[2].bestScore >> 11);
      this.vertexData[7] = (short)((rays[2].elevation >> 11) + 4);
      this.vertexData[8] = (short)(-rays[2].posX >> 11);
      this.vertexData[9] = (short)(rays[3].bestScore >> 11);
      this.vertexData[10] = (short)((rays[3].elevation >> 11) + 4);
      this.vertexData[11] = (short)(-rays[3].posX >> 11);
      this.vertices.set(0, 4, this.vertexData);
      // A null transform renders the quad in world coordinates.
      game.graphics3D.render(this.buffer, this.strips, game.shadowAppearance, null);
    }

    public final boolean drawLights(Transform xform, int turn, int flash) {
      if (game.lightMeshA == null || game.lightMeshB == null)
        return true; 
      int phase = (Math.abs(turn) + 1) * 100;
      // A flash of 19200 or more hides both lamps.
      if (flash < 19200) {
        // (count+phase) is shifted right by 7, so each step lasts 128 counts. Steps 0, 1, 2, 3
        // light none, left, both, right, then repeat.
        boolean right = ((game.count + phase >> 7 & 0x2) == 2);
        if (right) {
          game.tempTransform.set(xform);
          game.tempTransform.postTranslate(this.lampPositions[2][0], this.lampPositions[2][1], this.lampPositions[2][2]);
          game.graphics3D.render(game.lightMeshB, game.tempTransform);
        } 
        boolean left = (((game.count + phase >> 7) + 1 & 0x2) == 2);
        if (left) {
          game.tempTransform.set(xform);
          game.tempTransform.postTranslate(this.lampPositions[3][0], this.lampPositions[3][1], this.lampPositions[3][2]);
          game.graphics3D.render(game.lightMeshA, game.tempTransform);
        } 
      } 
      return true;
    }
  }


  private void buildItemPanel() throws Exception {
    initLayout();
    if (itemPanel == null) {
      itemPanel = new SceneRenderer(this);
    } 
    // Colors are set before the variant, so the dirty flag is already raised when selectVariant
    // calls updateGlow.
    this.itemPanel.setColors(this.gameData.liveryColors[this.shownCar]);
    // shownCar serves as both the color set index and the car variant.
    this.itemPanel.selectVariant(this.shownCar, true, true);
    this.carSwapPending = false;
    this.waitIconShown = false;
    this.hasScene = true;
    // The scene is loaded only the first time the panel is shown.
    if (!this.visible) {
      runSafely();
      this.visible = true;
      this.firstRun = false;
    } 
    loadSpriteRef(338, false);
    loadSpriteRef(332, false);
    loadSpriteRef(286, false);
    loadSpriteRef(318, false);
    loadSpriteRef(326, false);
    loadSpriteRef(322, false);
    setScreen(this.barMenu);
    if (this.levelData.showBanner)
      setScreen(this.careerMenu); 
    this.menuMode = 0;
    this.inputCooldown = 0;
    this.waitIconShown = false;
    this.stateCode = 3;
    if (this.pendingReset) {
      // Cleared before queueAlert, so the alert is queued once.
      this.pendingReset = false;
      queueAlert();
    } 
  }
}
