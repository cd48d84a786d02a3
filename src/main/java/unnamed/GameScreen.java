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

public final class GameScreen extends BaseCanvas implements Runnable {
    public int[] pixelBuffer;
    public Image[] images = new Image[29];
    public byte[][] dataBlocks = new byte[11][];
    public Image[] altImages = new Image[29];
    public long lastFrameTime;
    public boolean paused;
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
    public TextPainter painter;
    public boolean firePressed;
    public long startTimeMs;
    public long pauseTimeMs;
    public long elapsedMs;
    public Mesh[] meshes;
    public Transform[] transforms;
    public Appearance[] appearances;
    public VertexBuffer[] vertexBuffers;
    public TriangleStripArray[] stripArrays;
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
    public int[] packedData;
    public int gameMode;
    public byte menuMode;
    public short trackId;
    public int gameTime;
    public long lastTickTime;
    public int menuCursor;
    public int selectedIndex;
    public int menuScroll;
    public int menuCount;
    public boolean menuOpen;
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
    public Sprite carSprite;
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
    public TrackData trackData;
    public Sprite effectSprite;
    public int effectX;
    public int effectY;
    public int effectFrame;
    public int effectTimer;
    public float effectScale;
    public int fadeLevel;
    public int fadeStep;
    public SoundManager soundManager;
    public SceneRenderer sceneRenderer;
    /**
     * Created when the object is built, so an out-of-memory failure here happens at construction.
     */
    public Image textureImage = Image.createImage(128, 128);
    public Graphics textureGraphics = null;
    public CompositingMode shadowMode = new CompositingMode();
    public Appearance shadowAppearance = new Appearance();
    public Transform shadowTransform = new Transform();
    public Mesh shadowMesh = null;
    public Mesh wheelMesh = null;
    public Mesh currentMesh = null;
    public Image[] statusImages = new Image[5];
    public int partCount;
    public ModelPart[] bones;
    public ModelPart[] aiCars;
    public ModelPart[] allCars;
    public ModelPart[] trafficCars;
    public int spawnTimer;
    public int activeOpponents;
    public int lapCount;
    public int carCount;
    public int startTime;
    public short[] indices;
    public int[] frameIndices;
    public int frameCount;
    public int[] digitImages;
    public int digitWidth;
    public int digitHeight;
    public int[] checkpointTimes;
    public int checkpointCount;
    public String titleText;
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
    public int cutsceneIndex = 0;
    /**
     * Sized to match the 277 entries setLanguage loads. Changing one without the other makes every
     * language load count as a failed assert.
     */
    public String[] strings = new String[277];
    public MenuItem[] mainItems;
    public MenuState mainMenu;
    public MenuItem[] bannerItems;
    public MenuState bannerMenu;
    public MenuItem[] tabItems;
    public MenuState tabMenu;
    public MenuItem[] colorItems;
    public MenuState colorMenu;
    public MenuItem[] levelItems;
    public MenuState levelMenu;
    public MenuItem[] rankItems;
    public MenuState rankMenu;
    public MenuItem[] scoreItems;
    public MenuState scoreMenu;
    public MenuItem[] pauseItems;
    public MenuState pauseMenu;
    public MenuItem[] topItems;
    public MenuState topMenu;
    public MenuItem[] optionItems;
    public MenuState optionMenu;
    public MenuItem[] helpItems;
    public MenuState helpMenu;
    public MenuItem[] actionItems;
    public MenuState actionMenu;
    public MenuItem[] languageItems;
    public MenuState languageMenu;
    public MenuItem[] extraItems;
    public MenuState extraMenu;
    public MenuItem[] warnItems;
    public MenuState warnMenu;
    public MenuItem[] hiddenItems;
    public MenuItem[] infoItems;
    public MenuState infoMenu;
    public MenuItem[] dialogItems;
    public MenuState dialogMenu;
    public MenuItem[] barItems;
    public MenuState barMenu;
    public MenuState currentMenu;
    public MeshSink meshSink;
    public String[] labels;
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
    public int requestState;
    public int screenState;
    public int pendingMode;
    public int labelPrimary;
    public int labelSecondary;
    public int selectLength;
    public int answeringPhase;
    public int difficulty;
    public boolean saveFailed;
    public boolean introPlayed;
    public boolean levelComplete;
    public int level;
    public int maxDepth;
    public int gameOverFlag;
    public int countdownMax;
    public int elapsed;
    public String errorText;
    public boolean errorShown;
    public boolean confirmDialog;
    public int bottomLimit;
    public int scrollBase;
    public int fontId;
    public String labelTertiary;
    public int middleLimit;
    public int hardMode;
    public int sceneState;
    public int sceneTimer;
    public int menuDepth;
    public int currentLevelNo;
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
    public String serverAddress;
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
    public int cooldown;
    public String typedName;
    public boolean nameMode;
    public int requestCode;
    public char[] charCache;
    public char[] codeBuffer;
    public AssetStore assetStore;
    public Random random;
    public final int[] deltaStart;
    public final int[] deltaEnd;
    public final int[] deltaMid;
    public final int[] positionValues;
    public final int[] rotationValues;
    public final int[] scaleValues;
    public final int[] cosineTable;
    public final int[] sineTable;
    public final int[][] routeSteps;
    public final int[][] animationFrames;
    public final int[][] costTable;
    public final int[] keyStates;
    public final int[][] spawnTable;
    public final int[] colorTable;
    private boolean assetsReady;
    private boolean exitRequested;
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
    public final int[] laneOffsets;
    public final int[][] laneTable;
    public static boolean useStoredMessage = false;
    private static FF43D midlet;
    public static Graphics screenGraphics;
    public boolean repaintPending;
    public boolean keysFrozen;
    public boolean repaintDone;
    public boolean caught;
    public static String memoryFullMessage;
    public static boolean dialogsEnabled = false;
    public static boolean dialogShown = false;

    private String getTextFileName() {
        // The index order 0 English, 1 French, 2 Italian, 3 German, 4 Spanish must match the
        // columns in getMenuTextFile and the cases in setLanguage. Unknown values fall back to the
        // English file.
        switch (cutsceneIndex) {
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
        // There is no default here. An index outside 0 to 3, or a cutsceneIndex outside 0 to 4,
        // throws ArrayIndexOutOfBoundsException. Row order is game modes, controls, about,
        // credits, and column order follows getTextFileName.
        return menuFiles[index][cutsceneIndex];
    }

    /**
     * Sets both cutsceneIndex and selectedIndex to the language index. It then reloads all strings
     * and picks the matching out-of-memory text.
     */
    private void setLanguage(int index) {
        cutsceneIndex = index;
        selectedIndex = index;
        try {
            // Load failures do not leave this method. A short count goes to reportAssert.
            // Exceptions and Errors, including OutOfMemoryError, are caught and reported, and the
            // method carries on to set the message.
            int count = loadStrings(strings, getTextFileName(), 277);
            if (count != 277) {
                reportAssert(0, "d:\\ptotest\\ff_fugitive_low\\src\\gametext.hpp", 96);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reportAssert(0, "d:\\ptotest\\ff_fugitive_low\\src\\gametext.hpp", 99, e.toString());
        } catch (Error e) {
            reportAssert(0, "d:\\ptotest\\ff_fugitive_low\\src\\gametext.hpp", 99, e.toString());
        }
        // An index outside 0 to 4 loads the English file through the default case in
        // getTextFileName, but leaves memoryFullMessage unchanged.
        switch (cutsceneIndex) {
            case 0:
                // The padded form has runs of extra spaces inside the sentences. When changing the
                // wording, keep both forms of each language in step.
                memoryFullMessage = GameConfig2.padMessages ?
                    "Memory is full. Please ensure all applications and data connections  are closed and try     again. If this problem  persists try  turning the   phone off and on again. If this problem still  persists please contact help@publisher.example" :
                    "Memory is full. Please ensure all applications and data connections are closed and try again. If this problem persists try turning the phone off and on again. If this problem still persists please contact help@publisher.example";
                break;
            case 1:
                memoryFullMessage = GameConfig2.padMessages ?
                    "Mémoire pleine. Vérifie que toutes les        applications et les    connections de données sont désactivées et    réessaie.Si le problème persiste, essaie      d'éteindre et de       rallumer ton téléphone. Si ce problème        continue, contacte     help@publisher.example" :
                    "Mémoire pleine. Vérifie que toutes les applications et les connections de données sont désactivées et réessaie. Si le problème persiste, essaie d'éteindre et de rallumer ton téléphone. Si ce problème continue, contacte help@publisher.example";
                break;
            case 2:
                memoryFullMessage = GameConfig2.padMessages ?
                    "Memoria piena.         Chiudere tutte le      applicazioni e         connessioni e          ritentare. Se il       problema persiste,     spegnere e riaccendere il telefono. Se neanche ciò dovesse risolvere, contattare             help@publisher.example" :
                    "Memoria piena. Chiudere tutte le applicazioni e connessioni e ritentare. Se il problema persiste, spegnere e riaccendere il telefono. Se neanche ciò dovesse risolvere, contattare help@publisher.example";
                break;
            case 3:
                memoryFullMessage = GameConfig2.padMessages ?
                    "Speicher ist voll.     Stelle sicher, dass    alle Anwendungen und   Datenverbindungen      beendet wurden, und    versuche es erneut.    Gibt es weiterhin      Probleme, schalte das  Handy aus und wieder   ein, oder schreibe an  help@publisher.example" :
                    "Speicher ist voll. Stelle sicher, dass alle Anwendungen und Datenverbindungen beendet wurden, und versuche es erneut. Gibt es weiterhin Probleme, schalte das Handy aus und wieder ein, oder schreibe an help@publisher.example";
                break;
            case 4:
                memoryFullMessage = GameConfig2.padMessages ?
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
            painter.drawSubstring(strings[index], 0, strings[index].length(),
                3, screenHeight - 13, 0);
        } else {
            painter.drawSubstring(strings[index], 0, strings[index].length(),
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
     * cutsceneIndex at 0 and returns false, so the caller still has to pick a language.
     */
    private boolean loadLanguage() {
        try {
            RecordStore recordStore = null;
            // Opened without create, so a missing store throws. That throw is handled by the
            // fallback at the end, which deletes the store and resets to index 0.
            recordStore = RecordStore.openRecordStore("currentLanguage2", false);
            if (recordStore.getNumRecords() == 1) {
                byte[] data = recordStore.getRecord(1);
                // The byte is read back as a signed value. A stored value of 5 or more, or a
                // negative one, is rejected by the range check below.
                cutsceneIndex = data[0];
                recordStore.closeRecordStore();
                if (cutsceneIndex > -1 && cutsceneIndex < 5) {
                    setLanguage(cutsceneIndex);
                    return true;
                }
                cutsceneIndex = 0;
                return false;
            } else {
                cutsceneIndex = 0;
                return false;
            }
        } catch (InvalidRecordIDException e) {
        } catch (Exception e) {
        }
        // Reached only through an exception. The store is removed so the next save starts from an
        // empty store with a single record.
        deleteLanguageRecord();
        cutsceneIndex = 0;
        return false;
    }

    private void saveLanguage() {
        try {
            RecordStore recordStore = null;
            recordStore = RecordStore.openRecordStore("currentLanguage2", true);
            byte[] data = new byte[1];
            data[0] = (byte) cutsceneIndex;
            // With exactly one record, the existing bytes are read and only byte 0 is written
            // back. That keeps record 1 as the one loadLanguage reads.
            if (recordStore.getNumRecords() == 1) {
                data = recordStore.getRecord(1);
                data[0] = (byte) cutsceneIndex;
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
            // saved, and the existing store is left in place.
            debugMode = true;
        } catch (Exception e) {
            // Any other failure removes the store, so the next loadLanguage finds nothing and
            // falls back to index 0.
            deleteLanguageRecord();
        }
    }

}
