/*
 * Actor objects take one of several roles, set by the constructor that built them and the methods
 * then called, and many fields change meaning between roles. A stage actor picks model files and
 * sprite indices for a stage and lane, and a sound actor keeps up to three MIDI players in its
 * partners slots. A font actor loads a glyph table into fontGlyphs and then measures, wraps and
 * draws text, so loadFont must run before any text call. A ground actor holds vertices in rivals
 * and triangles in attackers, filled by loadData or submit, and walks probe actors across them.
 * There, boostTimer, background and posX are the mesh origin and bestScore the scale shift, while
 * a probe keeps its x in bestScore, z in posX, height in elevation and triangle in cellSize. A
 * profile actor keeps settings in a fixed 271-byte record store entry, and static helpers send
 * POST requests with a common header and read the replies.
 */
package unnamed;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class Actor
    implements PlayerListener {
    /**
     * Set by init and read by every network helper for its application properties, so init must
     * run before any request.
     */
    public static MIDlet midlet;
    /**
     * Written as a UTF string into each request header by openRequest; it stays empty until init
     * sets it.
     */
    public static String languageId = "";
    public static boolean active = true;
    private int lastMode;
    private int baseHeight;
    private Actor ownerActor;
    private int contactTimer;
    private int bumpTimer;
    private int idleTimer;
    private int blinkTimer;
    private int targetHeading;
    private int skidTimer;
    private int dustTimer;
    private int smokeTimer;
    private int prevDistance;
    private int distance;
    private int frameCount;
    private int forwardX;
    private int cosLook;
    private int angleTimer;
    private int brakeTimer;
    private int boostCharges;
    private boolean airborne;
    private int lapTime;
    private int animSpeed;
    private int gear;
    private int rollRate;
    private int felt;
    private int bonusTimer;
    private int cooldown;
    private int duration;
    private int shake;
    private int health;
    private int brake;
    private int barW;
    private int barH;
    private int barX;
    private int barY;
    private int animType;
    private int halfLength;
    private int avgSpeed;
    private int gapLeft;
    private int gapRight;
    private int gapTop;
    public int lapProgress;
    private int salvoTimer;
    private int bumpCount;
    private int smokeTimer2;
    private int dustTimer2;
    private int cameraLimit;
    /**
     * snapToPath resets the counters of entries 0 to 3, so this must hold at least four actors
     * before it runs.
     */
    public Actor wheels[];
    public int propModelA;
    public VertexBuffer colorBuffer;
    public int propModelB;
    public TriangleStripArray shadowStrip;
    // five shorts per node: x, z, heading and two more values
    public short pathPoints[];
    public int paintColor;
    public float frontPoints[][];
    public int aiState;
    public int nodeCount;
    public int nearestNode;
    public float glowScale;
    public int nodeSteps;
    public int contactX;
    public int contactY;
    public int contactDepth;
    public int normalX;
    /**
     * Sound slots: each non-null entry is an actor made by the (id, Player) constructor, with the
     * sound id in carType and the player in player; only the first three entries are used.
     */
    public Actor partners[];
    public Player player;
    public int entryCount;
    public boolean effectsEnabled;
    public short vertexCount;
	public short spriteFrame;
	public VertexArray vertexArray;
    public int liveryColors[][];
    /**
     * Members of a group built by the group constructor; selectByKey compares each one's posX with
     * a key.
     */
    public Actor someObjects[];
    /**
     * Triangle role: indexes into the ground actor's rivals for the three corners; a negative
     * entry marks that edge as reversed, and its low 15 bits still give the vertex.
     */
    public short currentPath[];
    public short pitch2;
    public int accelX;
    /**
     * Triangle role: the neighbour triangle across each edge, edge k running from corner k to the
     * next corner; -1 means no neighbour, so that edge blocks movement.
     */
    public short adjacent[];
    public Actor previousMenu;
    /**
     * Holds the height of a mesh vertex, the flag bits of a triangle, or the current triangle of a
     * probe, where -1 means the probe is off the mesh.
     */
    public short cellSize;
    public int elevation;
    public boolean showLabel;
    public String labels[];
    public GameScreen game;
    public int posX;
    public int errorFlag;
    public boolean isHuman;
    public Mesh mesh;
    public Actor parent;
    public int bounds[];
    public int carType;
    /**
     * The profile keeps 15 chars here, but loadFont replaces the array with the whole glyph table:
     * a 6-char header, then 10 chars per character code.
     */
    public char fontGlyphs[];
    public Mesh shadowMesh;
    public int aiResult[];
    public int background;
    /**
     * Ground role: mesh vertices, each with x in spriteFrame, z in vertexCount and height in
     * cellSize; carType counts the entries in use.
     */
    public Actor rivals[];
    public String entryValues[];
    public int lateralSpeed;
    /**
     * Ground role: mesh triangles, counted by boostCharges.
     */
    public Actor attackers[];
    public int kind;
    public boolean appearanceChanged;
    /**
     * Ground role: a neighbour triangle is entered only if its flag bits share a bit with this
     * mask; loadData and submit set it to all bits.
     */
    public int flagMask;
    public int lap;
    public boolean autoPilot;
    public int bestLapsA[];
    public int cursor;
    public boolean carOnly;
    public VertexArray normals;
    public int bestLapsB[];
    public int angularVel;
    public boolean justSpawned;
    /**
     * Four colour values; chooseLivery and setPalette write them, and tintPalette uses entry 0 as
     * the target colour.
     */
    public int colorSlots[];
    public int lapCount;
    public boolean behindCamera;
    public VertexBuffer exhaustBuffer;
    public int cameraDist;
    public boolean dirty;
    public int grid[][];
    public int propModelC;
    public TriangleStripArray collisionStrips;
    public int salvo;
    public int worldZ;
    public float matrices[][];
    public int appearanceIndex;
    public int shape;
    public float vertexData[][];
    public int delay;
    public String meshName;
    public float centerPoint[];
    public int sceneId;
    public float bodyPoints[][];
    public boolean simpleScene;
    public int frameRate;
    public Appearance datlAppearance;
    public int worldX;
    public Appearance sdatlAppearance;
    public int bodySprite;
    public Appearance appearances[];
    public int baseSprite;
    public VertexBuffer shadowBuffer;
    public int signModel;
    public TriangleStripArray bodyStrip;
    public int frameIndex;
    public int blue;
    public int altitude2;
    public int altitude;
    public Transform transform;
    public int green;
    public int red;
    public int heading;
    public int boostTimer;
    public int bonus;
    public int brakeForce;
    public int accel;
    public int grip;
    public int mass;
    public int drag;
    public int traction;
    public int cameraAngle;
    public int hitX;
    public int hitZ;
    public int pitchAngle;
    /**
     * Reused by role: the ground actor's scale shift, a probe's x, the start time of the last
     * playOnce sound, and a saved profile value.
     */
    public int bestScore;
    public int camPitchMode;

	/**
	 * Subtracted from the stored scale shift in loadData, so a stored 11 gives a shift of 3.
	 */
	private static final int OFFSET = 8;

    /** Size in bytes of the saved profile record. */
    private static final int profilerec = 271;

    /**
     * Reads a big-endian 16-bit value; only the low byte is masked, so the high byte's sign
     * carries through and the result lies in -32768..32767, e.g. bytes 0xFF 0x10 give -240.
     */
    private static int readShort(byte data[], int off) {
        return
            (data[off + 0] << 8)
            | (data[off + 1] & 255);
    }

    /**
     * Reads a big-endian 32-bit value; the lower three bytes are masked so their sign bits cannot
     * spread into the higher bytes.
     */
    private static int readInt(byte data[], int off) {
        return
            (data[off + 0] << 24)
            | ((data[off + 1] & 255) << 16)
            | ((data[off + 2] & 255) << 8)
            | (data[off + 3] & 255);
    }

    /**
     * Writes v most significant byte first, the layout readInt expects; each byte cast keeps just
     * the low 8 bits of its shift.
     */
    private static void writeInt(byte data[], int v, int off) {
        data[off + 0] = (byte) (v >> 24);
        data[off + 1] = (byte) (v >> 16);
        data[off + 2] = (byte) (v >> 8);
        data[off + 3] = (byte) v;
    }

    /**
     * Writes the low 16 bits of v in big-endian order and drops the rest; loadProfile casts the
     * value read back to char, which restores any 16-bit char.
     */
    private static void writeShort(byte data[], int v, int off) {
        data[off + 0] = (byte) (v >> 8);
        data[off + 1] = (byte) v;
    }

    /**
     * loadPlayer adds this actor as the listener of each player it creates, and every event
     * delivered here is ignored.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
    }

    /**
     * Opens the HTTP connection named by an application property; any failure, including a missing
     * property whose trim throws, leaves through rethrow$ as an unchecked throwable.
     */
    public static HttpConnection openEntryConnection() {
        try {
            String uri = midlet.getAppProperty("UNITYENTRYPOINT").trim();
            return (HttpConnection) Connector.open(uri);
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    /**
     * Must run before any request helper, since they read properties through midlet and write
     * languageId into the header.
     */
    public static void init(MIDlet midletInstance, String language) {
        midlet = midletInstance;
        languageId = language;
    }

    /**
     * Chooses the object model file, scene id and prop models from the stage, then sprite indices
     * from the lane; lanes 0 to 3 set paintColor, lanes 11 to 14 also set baseSprite and aiState,
     * and stages 1, 3, 5 and 7 ignore the lane.
     */
    public void loadStage(int stage, int lane) {
        cameraDist = stage;
        lap = lane;
        // A negative lane takes the next of four lanes in turn: with appearanceIndex 6 the lane is
        // 2 and the counter becomes 7.
        if (lap < 0) {
            lap = appearanceIndex % 4;
            appearanceIndex++;
        }
        // Reset first so that values from an earlier stage do not survive into this one.
        altitude2 = -1;
        background = 0;
        aiState = -1;
        appearanceChanged = false;
        effectsEnabled = false;
        behindCamera = false;
        // isSwapped stays false while loading and is set true only after a known stage; an unknown
        // stage returns early and leaves it false.
        game.isSwapped = false;
        switch (cameraDist) {
        case 0:
            loadModels("la_objects.m3g", 572, false, 696, 700, 698);
            switch (lap) {
            case 0:
                setSpriteIndices(712, -1, -1, 49214);
                break;

            case 1:
                setSpriteIndices(710, -1, -1, 3740);
                break;

            case 2:
                setSpriteIndices(708, -1, -1, 17341);
                break;

            case 3:
                setSpriteIndices(706, -1, -1, 48055);
                break;

            // Lanes 11 and up add a base sprite and an aiState id but no paint colour; any other
            // lane falls to the default, which sets no aiState.
            case 11:
                setSpriteIndices(712, 694, -1, -1);
                aiState = 704;
                break;

            case 12:
                setSpriteIndices(712, 694, -1, -1);
                aiState = 702;
                break;

            default:
                setSpriteIndices(712, 694, -1, -1);
                break;
            }
            break;

        case 1:
            loadModels("desert_objects.m3g", 554, true, 0, 783, 779);
            setSpriteIndices(781, -1, -1, -1);
            break;

        case 2:
            loadModels("sf_objects.m3g", 578, false, 740, 744, 742);
            switch (lap) {
            case 0:
                setSpriteIndices(760, -1, -1, 56477);
                break;

            case 1:
                setSpriteIndices(758, -1, -1, 37658);
                break;

            case 2:
                setSpriteIndices(756, -1, -1, 27965);
                break;

            case 3:
                setSpriteIndices(754, -1, -1, 58269);
                break;

            case 11:
                setSpriteIndices(760, 738, -1, -1);
                aiState = 752;
                break;

            case 12:
                setSpriteIndices(760, 738, -1, -1);
                aiState = 750;
                break;

            case 13:
                setSpriteIndices(758, 738, -1, -1);
                aiState = 748;
                break;

            case 14:
                setSpriteIndices(756, 738, -1, -1);
                aiState = 746;
                break;

            default:
                setSpriteIndices(760, 738, -1, -1);
                break;
            }
            break;

        case 3:
            loadModels("prairie_objects.m3g", 560, true, 0, 775, 771);
            setSpriteIndices(773, -1, -1, -1);
            break;

        case 4:
            loadModels("br_objects.m3g", 584, false, 671, 675, 673);
            switch (lap) {
            case 0:
                setSpriteIndices(691, -1, -1, 2763);
                break;

            case 1:
                setSpriteIndices(689, -1, -1, 31);
                break;

            case 2:
                setSpriteIndices(687, -1, -1, 2535);
                break;

            case 3:
                setSpriteIndices(685, -1, -1, 491);
                break;

            case 11:
                setSpriteIndices(691, 669, -1, -1);
                aiState = 683;
                break;

            case 12:
                setSpriteIndices(691, 669, -1, -1);
                aiState = 681;
                break;

            case 13:
                setSpriteIndices(689, 669, -1, -1);
                aiState = 679;
                break;

            case 14:
                setSpriteIndices(687, 669, -1, -1);
                aiState = 677;
                break;

            default:
                setSpriteIndices(691, 669, -1, -1);
                break;
            }
            break;

        // Stages 5 and 7 share the same swamp model set.
        case 5:
        case 7:
            loadModels("swamp_objects.m3g", 566, true, 0, 769, 765);
            setSpriteIndices(767, -1, -1, -1);
            break;

        case 6:
            loadModels("m_objects.m3g", 548, false, 717, 721, 719);
            switch (lap) {
            case 0:
                setSpriteIndices(735, -1, -1, 43257);
                break;

            case 1:
                setSpriteIndices(733, -1, -1, 10875);
                break;

            case 2:
                setSpriteIndices(731, -1, -1, 26067);
                break;

            case 3:
                setSpriteIndices(729, -1, -1, 23867);
                break;

            case 11:
                setSpriteIndices(735, 715, -1, -1);
                aiState = 727;
                break;

            case 12:
                setSpriteIndices(735, 715, -1, -1);
                aiState = 725;
                break;

            case 13:
                setSpriteIndices(731, 715, -1, -1);
                aiState = 723;
                break;

            default:
                setSpriteIndices(735, 715, -1, -1);
                break;
            }
            break;

        default:
            return;
        }
        game.isSwapped = true;
    }

    /**
     * Delegates to the private five-flag constructor, which stores only the screen.
     */
    public Actor(GameScreen gameCanvas, Actor other) {
        this(gameCanvas, false, false, false, false);
    }

    public Actor(boolean flag, boolean flag1, boolean flag2) {
    }

    public Actor(boolean flag, boolean flag1) {
    }

    public Actor(Actor other) {
    }

    /**
     * Builds a profile actor: the arrays must exist before setDefaultProfile fills them, and their
     * sizes match the fixed record layout in saveProfile and loadProfile.
     */
    public Actor(boolean flag) {
        liveryColors = new int[7][4];
        fontGlyphs = new char[15];
        bestLapsA = new int[4];
        bestLapsB = new int[4];
        colorSlots = new int[4];
        bounds = new int[4];
        grid = new int[4][4];
        aiResult = new int[4];
        setDefaultProfile();
    }

    /**
     * Stores the caller's array itself, so later changes to it are seen by snapToPath and
     * setTargetHeading; count must not exceed the nodes the array holds at five shorts each.
     */
    public void setPath(short path[], int count, int unused) {
        pathPoints = path;
        nodeCount = count;
    }

    /**
     * Only records which model file and model ids the stage uses; nothing is loaded here.
     */
    private void loadModels(String meshName, int sceneId, boolean simpleScene, int signModel, int propA, int propB) {
        this.meshName = meshName;
        this.sceneId = sceneId;
        this.simpleScene = simpleScene;
        this.signModel = signModel;
        propModelA = propA;
        propModelB = propB;
    }

    /**
     * The third argument goes to green and the fourth to paintColor; -1 is passed where a stage or
     * lane has no value.
     */
    private void setSpriteIndices(int bodySprite, int baseSprite, int green, int color) {
        this.bodySprite = bodySprite;
        paintColor = color;
        this.baseSprite = baseSprite;
        this.green = green;
    }

    public Actor(int accelX, int elevation, int posX, Actor parent) {
        this.accelX = accelX;
        this.elevation = elevation;
        this.posX = posX;
        this.parent = parent;
    }

    /**
     * appearanceIndex starts at a random 0 to 3; even Math.abs of Integer.MIN_VALUE, which stays
     * negative, gives 0 after % 4, so loadStage's rotation starts in range.
     */
    public Actor(GameScreen gameCanvas, boolean flag, boolean flag1, boolean flag2) {
        game = gameCanvas;
        appearanceIndex = Math.abs(gameCanvas.nextRandom()) % 4;
    }

    private Actor(GameScreen gameCanvas, boolean flag, boolean flag1, boolean flag2, boolean flag3) {
        game = gameCanvas;
    }

    public Actor(GameScreen gameCanvas, boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
        game = gameCanvas;
    }

    /**
     * Builds the sound actor with three empty slots.
     */
    public Actor(GameScreen gameCanvas) {
        partners = new Actor[3];
        game = gameCanvas;
    }

    /**
     * Builds a triangle for the ground mesh, with room for three corner indices and three
     * neighbours.
     */
    public Actor(Actor other, boolean flag) {
        currentPath = new short[3];
        adjacent = new short[3];
    }

    /**
     * Builds a sound slot pairing a sound id, kept in carType, with its player.
     */
    public Actor(int id, Player player1) {
        player = player1;
        carType = id;
    }

    /**
     * Builds a probe: resetCounters sets cellSize to -1, so the first walkTriangle goes straight
     * to a full search.
     */
    public Actor() {
        resetCounters();
    }

    /**
     * count must not exceed objects.length. Every object with a parent gets its parent's previousMenu
     * pointed back at this group.
     */
    public Actor(int background, Actor objects[], int count, int cameraAngle) {
        this.cameraAngle = cameraAngle;
        someObjects = objects;
        boostTimer = count;
        this.background = background;
        // boostTimer keeps the item count that selectByKey scans.
        for (int l = 0; l < boostTimer; l++)
            if (someObjects[l].parent != null)
                someObjects[l].parent.previousMenu = this;
    }

    /**
     * Drops the references to these arrays; parent is cleared only when dirty is false.
     */
    public void releaseArrays() {
        bestLapsB = null;
        wheels = null;
        bounds = null;
        colorSlots = null;
        aiResult = null;
        if (!dirty && parent != null) {
            parent = null;
            parent = null;
        }
    }

    /**
     * Positions are in 256ths of a unit (0.00390625 is 1/256) and angles use 2^24 steps per turn
     * (2.1457672E-05 is 360/2^24 degrees), so heading 0x400000 is a 90 degree turn; the height is
     * cursor raised by 20/256.
     */
    public void updateTransform() {
        // Order matters: translate, then yaw about y, pitch about x and roll about z, each applied
        // in the already rotated frame.
        transform.setIdentity();
        transform.postTranslate(worldX * 0.00390625F, (cursor + 20) * 0.00390625F, worldZ * 0.00390625F);
        transform.postRotate(heading * 2.1457672E-05F, 0.0F, 1.0F, 0.0F);
        transform.postRotate(pitchAngle * 2.1457672E-05F, 1.0F, 0.0F, 0.0F);
        transform.postRotate(delay * 2.1457672E-05F, 0.0F, 0.0F, 1.0F);
    }

    /**
     * Treats posX and boostTimer as the x and z velocity, takes sine values for heading >> 8 (a
     * 16-bit angle), and projects the velocity onto the facing axes; the >> 14 drops 14 fractional
     * bits from each product.
     */
    private void computeDirections() {
        prevDistance = posX;
        appearanceIndex = boostTimer;
        accelX = -game.lookupSineInterp(heading >> 8);
        carType = -game.lookupSineOffset(heading >> 8);
        kind = carType;
        bonus = -accelX;
        brakeForce = (posX * accelX + boostTimer * carType) >> 14;
        distance = (posX * kind + boostTimer * bonus) >> 14;
        // gear shifts the look direction: gear << 3 is added before the >> 8, so each gear step
        // turns it by 8/256 of a 16-bit angle step.
        frameCount = heading + (gear << 3) >> 8;
        forwardX = -game.lookupSineOffset(frameCount);
        cosLook = game.lookupSineInterp(frameCount);
    }

    /**
     * Moves the world position by velocity times time with 10 fractional bits removed, e.g. posX
     * 2048 and time 512 add 1024 to worldX, then zeroes pitch, roll and spin and rebuilds the
     * transform.
     */
    private void advanceMotion(int time) {
        justSpawned = true;
        entryCount = 0;
        worldX += (posX * time) >> 10;
        worldZ += (boostTimer * time) >> 10;
        lastMode = 0;
        baseHeight = 0;
        felt = 4;
        frameRate = 0;
        angularVel = 0;
        pitchAngle = 0;
        delay = 0;
        updateTransform();
    }

    /**
     * Returns the smallest of the positions GameScreen.indexOfChar reports for ' ', '=' and '>' in
     * start..end.
     */
    private int findTokenEnd(String text, int start, int end) {
        int space = GameScreen.indexOfChar(text, start, end, ' ');
        int equals = GameScreen.indexOfChar(text, start, end, '=');
        int close = GameScreen.indexOfChar(text, start, end, '>');
        int nearest;
        // Picks the smaller of the '=' and '>' positions first, then compares the space position
        // with it; when positions are equal every choice gives the same index.
        if (equals >= close) {
            nearest = close;
        } else {
            nearest = equals;
        }
        if (space >= nearest) {
            if (equals >= close) {
                return close;
            }
            return equals;
        }
        return space;
    }

    // one colour channel of a hue on a 0..256 circle, blended between low and high
    private static int hueChannel(int low, int high, int hue) {
        // One wrap brings hue back into 0..256 for inputs within one turn of that range, e.g. -85
        // becomes 171.
        if (hue < 0) {
            hue += 256;
        }
        if (hue > 256) {
            hue -= 256;
        }
        // Four segments of the circle: below 256/6 the value ramps from low to high, up to 128 it
        // stays high, up to 512/3 it ramps back down, and past that it stays low; e.g. low 0, high
        // 255 and hue 21 give 255*6*21 >> 8 = 125.
        if (hue * 6 >= 256) {
            if (hue * 2 >= 256) {
                if (hue * 3 < 512) {
                    return low + ((high - low) * (170 - hue) * 6 >> 8);
                }
                return low;
            }
            return high;
        }
        return low + ((high - low) * 6 * hue >> 8);
    }

    /**
     * The node heading is the third of the node's five shorts; reversing adds half a turn and the
     * mask wraps, so 40000 reversed gives 72768 & 0xffff = 7232.
     */
    private void setTargetHeading(int node, boolean forward) {
        int angle;
        if (forward) {
            angle = pathPoints[node * 5 + 2];
        } else {
            angle = pathPoints[node * 5 + 2] + 32768;
        }
        targetHeading = angle & 0xffff;
    }

    /**
     * Resets the four wheels, finds the path node closest to the world position and turns to face
     * along it.
     */
    public void snapToPath() {
        wheels[0].resetCounters();
        wheels[1].resetCounters();
        wheels[2].resetCounters();
        wheels[3].resetCounters();
        int best = 1073741824;
        int bestIndex = 0;
        for (int node = 0; node < nodeCount; node++) {
            // Path x and z are shifted left 4 to match world units, and the difference is shifted
            // right 4 so the squared sum stays within int range; the shift binds after the
            // subtraction.
            int dx = worldX - (pathPoints[node * 5 + 0] << 4) >> 4;
            int dz = worldZ - (pathPoints[node * 5 + 1] << 4) >> 4;
            int distSq = dx * dx + dz * dz;
            // Strict comparison keeps the earlier node on ties; a node no closer than 2^30 is
            // never chosen, leaving node 0.
            if (best > distSq) {
                best = distSq;
                bestIndex = node;
            }
        }
        nearestNode = bestIndex;
        // A quarter turn (16384) is added to the node's 16-bit angle and the sum gets 8 fractional
        // bits, the form heading has in updateTransform.
        heading = (pathPoints[nearestNode * 5 + 2] & 0xffff) + 16384 << 8;
    }

    /**
     * Sets slot 0 to a default colour, marks the other three slots -1 as empty, then zeroes the
     * prop model ids.
     */
    public void resetColors() {
        for (int i = 0; i < 4; i++) {
            colorSlots[i] = -1;
        }
        colorSlots[0] = 10921638;
        propModelB = 0;
        propModelC = 0;
        propModelA = 0;
    }

    /**
     * Mesh conversions: local = (world - origin) >> bestScore, and a negative bestScore shifts
     * left instead; toLocalY uses background as its origin and toLocalZ uses boostTimer.
     */
    private int toLocalY(int value) {
        int offset = value - background;
        if (bestScore >= 0) {
            return offset >> bestScore;
        }
        return offset << -bestScore;
    }

    /**
     * With bestScore 3 and boostTimer 1000, toLocalZ(1800) is 100 and toWorldZ(100) gives back
     * 1800.
     */
    private int toLocalZ(int value) {
        int offset = value - boostTimer;
        if (bestScore >= 0) {
            return offset >> bestScore;
        }
        return offset << -bestScore;
    }

    /**
     * Inverse conversions: world = (local << bestScore) + origin; toWorldX uses posX, which serves
     * as the height origin when a probe's elevation is set.
     */
    private int toWorldX(int value) {
        int scaled;
        if (bestScore < 0) {
            scaled = value >> -bestScore;
        } else {
            scaled = value << bestScore;
        }
        return scaled + posX;
    }

    private int toWorldZ(int value) {
        int scaled;
        if (bestScore < 0) {
            scaled = value >> -bestScore;
        } else {
            scaled = value << bestScore;
        }
        return scaled + boostTimer;
    }

    private int toWorldY(int value) {
        int scaled;
        if (bestScore < 0) {
            scaled = value >> -bestScore;
        } else {
            scaled = value << bestScore;
        }
        return scaled + background;
    }

    /**
     * Returns the first short of the font's packed data plus 2; the short cast sign-extends, and
     * the assertion requires a loaded font.
     */
    public int lineHeight() {
        boolean valid;
        if (cursor < 0) {
            valid = false;
        } else {
            valid = true;
        }
        GameScreen.assertCondition(valid, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndshare\\cfont_share.hpp", 240);
        return (short) ((game.packedData[cursor + 0] & 0xffff) >> 0) + 2;
    }

    /**
     * Adds one to flagMask, which changes which triangle flags walkTriangle accepts, and zeroes
     * posX.
     */
    public void nextPhase() {
        flagMask++;
        posX = 0;
    }

    /**
     * cursor -1 means no font is loaded and worldX -1 means no colour entry is chosen; drawString
     * asserts against both.
     */
    public void resetState() {
        cursor = -1;
        worldX = -1;
        heading = 0;
        green = 0;
        blue = 0;
        carType = 0;
    }

    /**
     * cellSize -1 marks a probe as off the mesh.
     */
    public void resetCounters() {
        cellSize = -1;
        elevation = 0;
        posX = 0;
        bestScore = 0;
    }

    public void releaseModel() {
        // -1 means no font, so parts are released only for a real cursor.
        if (cursor >= 0) {
            game.releaseParts(cursor);
        }
        cursor = -1;
    }

    /**
     * Deletes the stored profile, where a missing store is fine and other failures reset to
     * defaults, then writes the current in-memory profile into a new record.
     */
    public void resetProfile() {
        try {
            RecordStore.deleteRecordStore("FFF_profile");
        } catch (RecordStoreNotFoundException notfound) {
        } catch (RecordStoreException exception) {
            clearProfile();
        }
        saveProfile(false);
    }

    /**
     * Deletes the store, ignoring failure, and resets the fields to defaults; nothing is written
     * back, so loadProfile or saveProfile creates the next record.
     */
    public void clearProfile() {
        try {
            RecordStore.deleteRecordStore("FFF_profile");
        } catch (RecordStoreException recordstoreexception) {
        }
        setDefaultProfile();
        System.err.println("Profile Cleared");
    }

    /**
     * Stops only a started player; a MediaException from stop is ignored, so callers go on with
     * the remaining players.
     */
    private static void stopPlayer(Player pPlayer) {
        try {
            if (pPlayer.getState() == Player.STARTED) {
                pPlayer.stop();
            }
        } catch (MediaException mex) {
        }
    }

    /**
     * Returns an input stream placed after the reply header, skipping a long, an int, a UTF string
     * and an int; a status other than 200, or an IOException while reading it (taken as 0), gives
     * null.
     */
    public static DataInputStream openDataStream(HttpConnection connection) {
        try {
            int code;
            try {
                code = connection.getResponseCode();
            } catch (IOException ioex) {
                code = 0;
            }
            if (code == HttpConnection.HTTP_OK) {
                DataInputStream dis = ((InputConnection) connection).openDataInputStream();
                dis.readLong();
                dis.readInt();
                dis.readUTF();
                dis.readInt();
                return dis;
            }
            // A null return makes the caller's next readInt throw NullPointerException, which its
            // catch block turns into the default result.
            return null;
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    /**
     * -1 stops every sound through resetSounds; any other id stops only its own player, which
     * stays loaded for reuse.
     */
    public void stopSound(int index) {
        if (index != -1) {
            Player player = findPlayerById(index);
            try {
                if (player != null) {
                    stopPlayer(player);
                }
            } catch (Exception e) {
            } catch (Error e) {
            }
        } else {
            resetSounds();
        }
    }

    /**
     * Returns the player of the first slot whose id matches, or null when the sound is not loaded.
     */
    private Player findPlayerById(int id) {
        for (int i = 0; i < 3; i++) {
            if (partners[i] != null && partners[i].carType == id) {
                return partners[i].player;
            }
        }

        return null;
    }

    /**
     * Releases the first matching sound in order (stop, remove this listener, deallocate, close),
     * then empties the slot so loadPlayer can reuse it.
     */
    public void stopPlayerById(int index) {
        try {
            for (int i = 0; i < 3; i++) {
                if (partners[i] != null && partners[i].carType == index) {
                    partners[i].player.stop();
                    partners[i].player.removePlayerListener(this);
                    partners[i].player.deallocate();
                    partners[i].player.close();
                    partners[i].player = null;
                    partners[i].carType = 0;
                    partners[i] = null;
                    return;
                }
            }
        } catch (Exception e) {
        } catch (Error e) {
        }
    }


    /**
     * Sets heading to the index of the first member whose posX equals keyY; heading is unchanged
     * when no member matches.
     */
    public void selectByKey(int keyY)
    {
        for (int i = 0; i < this.boostTimer; i++)
        {
            if (this.someObjects[i].posX == keyY)
            {
                this.heading = i;
                break;
            }
        }
    }

    /**
     * colors must hold at least four values; appearanceChanged is raised only when a slot really
     * changes and is not cleared here.
     */
    public void setPalette(int[] colors)
    {
        for (int i = 0; i < 4; i++)
        {
            if (this.colorSlots[i] != colors[i])
            {
                this.appearanceChanged = true;
                this.colorSlots[i] = colors[i];
            }
        }
    }

    public void setPaletteEntry(int slot, int color)
    {
        if (this.colorSlots[slot] != color)
        {
            this.appearanceChanged = true;
            this.colorSlots[slot] = color;
        }
    }

    /**
     * Splits 0xRRGGBB into heading, green and blue, e.g. 0x3366FF gives 51, 102 and 255, and with
     * a font loaded picks the closest colour entry into worldX.
     */
    public void setColor(int rgb)
    {
        this.heading = (rgb >> 16) & 0xff;
        this.green = (rgb >> 8) & 0xff;
        this.blue = rgb & 0xff;
        if (this.cursor >= 0) this.findNearestNode();
    }

    public void setRgb(int r, int g, int b)
    {
        this.heading = r;
        this.green = g;
        this.blue = b;
        if (this.cursor >= 0) this.findNearestNode();
    }

    /**
     * Maps a 0 to 5 volume onto the 0 to 100 level scale, e.g. 3 gives 60; nothing happens when
     * the sound is not loaded.
     */
    public void setVolume(int id, int volume)
    {
        int level = volume * 100 / 5;
        Controllable sound = this.findPlayerById(id);
        if (sound != null)
        {
            ((VolumeControl) sound.getControl("VolumeControl")).setLevel(level);
        }
    }

    /**
     * Applies game.volume, scaled the same way, to every loaded sound.
     */
    public void applyVolume()
    {
        int level = this.game.volume * 100 / 5;
        for (int i = 0; i < 3; i++)
        {
            if (this.partners[i] == null) continue;
            ((VolumeControl) ((Controllable) this.partners[i].player).getControl("VolumeControl")).setLevel(level);
        }
    }

    /**
     * Stops every loaded player without releasing it; when debugMode is set, the volume is forced
     * to 0 for all of them.
     */
    public void resetSounds()
    {
        try
        {
            for (int i = 0; i < 3; i++)
            {
                if (this.partners[i] == null) continue;
                this.stopPlayer(this.partners[i].player);
            }
            if (GameScreen.debugMode)
            {
                this.game.volume = 0;
                this.applyVolume();
            }
        }
        catch (Error | Exception exception)
        {
            return;
        }
    }

    /**
     * One sound plays at a time: all loaded players are stopped before this one starts, and loop
     * count -1 repeats it until it is stopped.
     */
    public void playLooped(int id)
    {
        Player sound = this.findPlayerById(id);
        if (sound == null)
            sound = this.loadPlayer(id);
        if (sound == null)
            return;
        try
        {
            for (int i = 0; i < 3; i++)
            {
                if (this.partners[i] == null) continue;
                this.stopPlayer(this.partners[i].player);
            }
            sound.setLoopCount(-1);
            sound.start();
        }
        catch (Error | Exception exception)
        {
        }
    }

    // plays a sound once; the same sound is not restarted within 1000 ms unless forced
    public void playOnce(int id, boolean retrigger)
    {
        // boostCharges keeps the last id and bestScore its start time from game.count; e.g. id 5
        // started at 4000 is skipped at 4600 and plays again at 5000, while a different id or
        // retrigger plays at once.
        if (!(retrigger || id != this.boostCharges || this.game.count - this.bestScore >= 1000)) return;
        this.boostCharges = id;
        this.bestScore = this.game.count;
        Player sound = this.findPlayerById(id);
        if (sound == null)
        {
            sound = this.loadPlayer(id);
        }
        if (sound == null)
        {
            return;
        }
        try
        {
            for (int i = 0; i < 3; i++)
            {
                if (this.partners[i] == null) continue;
                this.stopPlayer(this.partners[i].player);
            }
            // Loop count 1 plays the sound a single time.
            sound.setLoopCount(1);
            sound.start();
        }
        catch (Error | Exception exception)
        {
        }
    }

    /**
     * Clearing both throttle fields lets the next playOnce of any id play at once; every slot is
     * then fully released.
     */
    public void stopAll()
    {
        this.bestScore = -1;
        this.boostCharges = -1;
        for (int i = 0; i < 3; i++)
        {
            if (this.partners[i] == null) continue;
            try
            {
                this.partners[i].player.stop();
                this.partners[i].player.removePlayerListener(this);
                this.partners[i].player.deallocate();
                this.partners[i].player.close();
                this.partners[i].player = null;
                this.partners[i].carType = 0;
                this.partners[i] = null;
            }
            catch (Error | Exception exception)
            {
            }
        }
    }

    /**
     * Drops the ground mesh: carType and boostCharges are the vertex and triangle counts, so each
     * entry in use is nulled before the arrays go.
     */
    public void clearLists()
    {
        int i;
        if (this.rivals != null)
        {
            for (i = 0; i < this.carType; ++i)
            {
                this.rivals[i] = null;
            }
        }
        this.rivals = null;
        this.carType = 0;
        if (this.attackers != null)
        {
            for (i = 0; i < this.boostCharges; ++i)
            {
                this.attackers[i] = null;
            }
        }
        this.attackers = null;
        this.boostCharges = 0;
    }

    // reads the glyph table of the font stored in resource 663
    public void loadFont(int resourceId) throws Exception
    {
        // The previous font's parts are released before cursor is switched to the new one.
        if (this.cursor >= 0) this.game.releaseParts(this.cursor);
        int index = 0;
        // cursor must be set before findNearestNode, which reads the colour table through it.
        this.cursor = resourceId;
        this.game.loadParts(this.cursor);
        // Picks the colour entry for the current heading, green and blue into worldX, which
        // drawString needs.
        this.findNearestNode();
        int stream = this.game.openBlock(663);
        // Glyph count is the top 16 bits of packedData[664]. The short cast makes values above 32767
        // negative, which new char[] would reject.
        short glyphCount = (short) ((this.game.packedData[664] & 0xFFFF0000) >> 16);
        this.fontGlyphs = new char[glyphCount];

        while (index < glyphCount)
        {
            this.fontGlyphs[index] = this.game.readChar(stream);
            ++index;
        }

        // Checks that the first two glyph chars, read as a big-endian short, match the expected
        // header value.
        GameScreen.assertCondition(((this.fontGlyphs[0] & 0xff) << 8 | this.fontGlyphs[1] & 0xff) == 143, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndshare\\cfont_share.hpp", 97);

        // angularVel keeps the glyph count as the bound measureText checks before indexing.
        this.angularVel = glyphCount;
        this.game.closeBlock(663);
    }

    /**
     * Adds, for each character, the width stored at offset 4 of its 10-char record plus 8 spacing;
     * e.g. 'A' (65) reads fontGlyphs[660], and a code whose record lies past the table adds 0.
     */
    public int measureText(String text, int start, int length)
    {
        GameScreen.assertCondition(this.cursor >= 0, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\cfont_java.hpp", 15);
        int end = start + length;

        int result = 0;
        while (start < end)
        {
            int glyph = 6 + (text.charAt(start) * 10) + 4;
            if (glyph < this.angularVel)
            {
                result += (this.fontGlyphs[glyph] + 8);
            } else result += 0;
            start++;
        }
        return result;
    }


    // fills dst with hue, saturation and lightness (0..255 steps) of the given colour
    private static void rgbToHsv(int[] dst, int r, int g, int b)
    {
        // min and max are the smallest and largest of the three channels, and lightness is their
        // mean on 0..255.
        int min = g >= b ? b : g;
        min = r >= min ? min : r;
        int max = g <= b ? b : g;
        max = r <= max ? (g <= b ? b : g) : r;
        int delta = max - min;
        int lightness = (max + min) / 2;
        int hue, saturation;

        if (delta != 0)
        {

            // Saturation is delta*256 over max+min for dark colours and over 512-max-min for light
            // ones, so fully saturated colours reach 256.
            if (lightness < 128)
            {
                saturation = (delta << 8) / (max + min);
            }
            else
            {
                saturation = (delta << 8) / (512 - max - min);
            }

            // Each part is the channel's distance below max as a fraction of delta on a 256/6
            // scale, rounded to nearest; e.g. 255,128,0 gives rPart 0, gPart 21 and bPart 43, so
            // hue is 43 - 21 = 22.
            int rPart = (((max - r) << 8) / 6 + (delta >> 1)) / delta;
            int gPart = (((max - g) << 8) / 6 + (delta >> 1)) / delta;
            int bPart = (((max - b) << 8) / 6 + (delta >> 1)) / delta;

            // Hue spans 256 steps: red 0, green 85, blue 170. Pure red 255,0,0 gives bPart = gPart
            // = 43, so hue 0, with saturation 256.
            if (r == max)
            {
                hue = bPart - gPart;
            } else if (g == max)
            {
                hue = 85 + rPart - bPart;
            } else if (b == max)
            {
                hue = (170 + gPart - rPart);
            } else
            {
                hue = 0;
            }

            // Wraps hue into 0..256; the red case goes negative when blue outweighs green.
            if (hue < 0)
            {
                hue += 256;
            } else if (hue > 256)
            {
                hue -= 256;
            }
        } else
        {

            // A grey has no hue, so both values are 0.
            saturation = 0;
            hue = 0;
        }
        dst[0] = hue;
        dst[1] = saturation;
        dst[2] = lightness;
    }

    // shifts pixels whose green outweighs twice their red toward the colour in colorSlots[0]
    private void tintPalette(int[] out, int[] src)
    {
        // A target below 1 leaves out untouched, which covers the -1 empty mark; pixels that are
        // not tinted are not written, so out should already hold the source colours.
        if (this.colorSlots[0] < 1)
            return;

        int tgtRgb = this.colorSlots[0];

        int[] baseHsl = new int[3];
        int[] targetHsl = new int[3];
        int[] pixelHsl = new int[3];

        // The first source pixel is the base colour the target is compared with.
        rgbToHsv(baseHsl, (src[0] & 0xff0000) >> 16, (src[0] & 0xff00) >> 8, src[0] & 0xff);
        rgbToHsv(targetHsl, (tgtRgb & 0xff0000) >> 16, (tgtRgb & 0xff00) >> 8, tgtRgb & 0xff);

        // Differences from base to target become scale factors around 255, e.g. target saturation
        // 200 over base 100 gives 355, about 1.39 times, clamped to 255 below.
        int satScale = 255 + targetHsl[1] - baseHsl[1];
        int lightScale = 255 + targetHsl[2] - baseHsl[2];

        int length = out.length;
        // Loops over out's length, so src must be at least as long.
        for (int i = 0; i < length; i++)
        {
            int red2 = ((src[i] & 0xff0000) >> 16) * 2;
            int pixelGreen = (src[i] & 0xff00) >> 8;
            int pixel = src[i];
            if (pixelGreen > red2)
            {
                int grey;
                if (pixelGreen > 190)
                {
                    // A green channel above 190 gains equal red and blue in proportion, e.g. green
                    // 255 gives 65*190/65 = 190, so bright greens keep their highlights.
                    grey = (pixelGreen - 190) * 190 / 65;
                } else
                {
                    grey = 0;
                }

                // Only the green value and this grey matter here; the pixel's own red and blue are
                // replaced.
                rgbToHsv(pixelHsl, grey, pixelGreen, grey);

                int sat = pixelHsl[1] * satScale >> 8;
                if (sat > 255)
                {
                    sat = 255;
                }

                int light = pixelHsl[2] * lightScale >> 8;
                if (light > 255)
                {
                    light = 255;
                }

                int hue = targetHsl[0];
                int outRed;
                int outBlue;
                if (sat != 0)
                {
                    int upper;
                    if (light < 128)
                    {
                        // upper and lower are the two HSL blend limits: light*(1+s) for dark
                        // colours, light+s-light*s for light ones, and lower is 2*light - upper.
                        upper = light * (255 + sat) >> 8;
                    } else
                    {
                        upper = light + sat - (sat * light >> 8);
                    }
                    int lower = 2 * light - upper;
                    // Channels are sampled a third of the circle apart (85 of 256): red ahead of
                    // the hue, green at it, blue behind; light is reused to hold green.
                    outRed = hueChannel(lower, upper, hue + 85);
                    light = hueChannel(lower, upper, hue);
                    outBlue = hueChannel(lower, upper, hue - 85);
                    if (outRed > 255)
                    {
                        outRed = 255;
                    }
                    if (light > 255)
                    {
                        light = 255;
                    }
                    if (outBlue > 255)
                    {
                        outBlue = 255;
                    }
                } else
                {
                    // Without saturation, all three channels equal the lightness.
                    outBlue = light;
                    outRed = light;
                }

                // Alpha is forced to opaque.
                out[i] = 0xff000000 | (outRed << 16 | light << 8 | outBlue);
            }
        }
    }

	/**
	 * Wraps text[startPos, startPos+width) into lines no wider than height pixels as measured by
	 * measureText, and draws them with drawString; ' ', '=' and '>' separate words, and a '!', '.'
	 * or '?' right after a separator stays on the same line.
	 */
	public void drawText(String text, int startPos, int width, int height, int xPos, int yPos, int alignment, int lineHeight, int startLine, int endLine)
	{
		// lineIndex counts every line with text, drawn or not, so startLine and endLine select
		// lines by their place in the whole wrapped text.
		int lineIndex = 0;
		int endPos = startPos + width;

		// 4 centres the text block vertically, 8 aligns its bottom
		if ((alignment & 0xC) != 0)
		{
			// e.g. a 42-pixel block moves yPos up 21 with bit 4 and up 42 with bit 8.
			int textHeight = measureHeight(text, startPos, width, height, lineHeight);

			if ((alignment & 4) != 0)
			{
				textHeight >>= 1;
				yPos -= textHeight;
			}
			else if ((alignment & 8) != 0)
			{
				yPos -= textHeight;
			}
			// The vertical offset is already in yPos, so only the horizontal bits go on to
			// drawString.
			alignment = alignment & 3 | 0;
		}
		int pos;
		// Leading separators are skipped so no line starts with one.
		while (startPos < endPos && (text.charAt(startPos) == ' ' || text.charAt(startPos) == '='
				|| text.charAt(startPos) == '>'))
		{
			startPos++;
		}
		while (startPos < endPos)
		{
			pos = startPos;
			startPos = findTokenEnd(text, startPos, endPos);
			if (startPos + 1 < endPos && (text.charAt(startPos + 1) == '!' || text.charAt(startPos + 1) == '.'
					|| text.charAt(startPos + 1) == '?'))
			{
				startPos = findTokenEnd(text, startPos + 1, endPos);
			}

			// Greedily adds following words while the text from pos to the next word end still
			// fits in height.
			while (startPos < endPos - 1)
			{
				int szEnd = findTokenEnd(text, startPos + 1, endPos);

				if (szEnd + 1 < endPos && (text.charAt(szEnd + 1) == '!' || text.charAt(szEnd + 1) == '.'
						|| text.charAt(szEnd + 1) == '?'))
				{
					szEnd = findTokenEnd(text, szEnd + 1, endPos);
				}
				if (measureText(text, pos, szEnd - pos) > height)
				{
					break;
				}
				startPos = szEnd;
			}
			// A single word wider than the limit is cut one character at a time; the assertion
			// requires at least one character to remain.
			while (measureText(text, pos, startPos - pos) > height)
			{
				GameScreen.assertCondition(--startPos > pos
						, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndshare\\cfont_share.hpp", 532);
			}

			int lineEnd;
			// Trailing spaces are dropped from the part that is drawn.
			for (lineEnd = startPos; lineEnd >= pos && (text.charAt(lineEnd - 1)) == ' '; lineEnd--)
			{
				;
			}
			if (pos < lineEnd)
			{
				// -1 in either bound draws every line; otherwise only lines startLine to endLine
				// are drawn, and drawing stops after endLine.
				if (startLine == -1 || endLine == -1 || lineIndex >= startLine && lineIndex <= endLine)
				{
					drawString(text, pos, lineEnd - pos, xPos, yPos, alignment);
					// Each drawn line moves down by the font's line height plus the extra
					// lineHeight spacing.
					yPos += lineHeight() + lineHeight;
				}
				lineIndex++;
				if (lineIndex > endLine && endLine != -1)
				{
					return;
				}
			}
			else
			{
				// A line with nothing left to draw ends the loop, which also stops a wrap that
				// makes no progress.
				return;
			}

			// Skips separators before the next line starts.
			while (startPos < endPos && (text.charAt(startPos) == ' ' || text.charAt(startPos) == '='
					|| text.charAt(startPos) == '>'))
			{
				startPos++;
			}
		}
	}

	/**
	 * Counts the non-empty wrapped lines of text[startPos, startPos+width) under the same width
	 * limit as drawText, but splits words at spaces only and draws nothing.
	 */
	public int countLines(String text, int startPos, int width, int height, int xPos, int alignment, int lineHeight)
	{
		int endPos = startPos + width;
		int lineIndex = 0;

		// With a vertical alignment bit set, measureHeight runs for its side effect of leaving the
		// widest line's width in carType.
		if ((alignment & 0xC) != 0)
		{
			measureHeight(text, startPos, width, height, lineHeight);
		}
		int pos;
		while (startPos < endPos && (text.charAt(startPos) == ' '))
		{
			startPos++;
		}
		while (startPos < endPos)
		{
			pos = startPos;
			startPos = GameScreen.indexOfChar(text, startPos, endPos, ' ');
			if (startPos + 1 < endPos && (text.charAt(startPos + 1) == '!' || text.charAt(startPos + 1) == '.'
					|| text.charAt(startPos + 1) == '?'))
			{
				startPos = findTokenEnd(text, startPos + 1, endPos);
			}
			
			while (startPos < endPos - 1)
			{
				int szEnd = GameScreen.indexOfChar(text, startPos + 1, endPos, ' ');

				if (szEnd + 1 < endPos && (text.charAt(szEnd + 1) == '!' || text.charAt(szEnd + 1) == '.'
						|| text.charAt(szEnd + 1) == '?'))
				{
					szEnd = findTokenEnd(text, szEnd + 1, endPos);
				}
				if (measureText(text, pos, szEnd - pos) > height)
				{
					break;
				}
				startPos = szEnd;
			}
			// Overlong words are cut as in drawText.
			while (measureText(text, pos, startPos - pos) > height)
			{
				GameScreen.assertCondition(--startPos > pos
						, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndshare\\cfont_share.hpp", 398);
			}

			int lineEnd;
			for (lineEnd = startPos; lineEnd >= pos && (text.charAt(lineEnd - 1)) == ' '; lineEnd--)
			{
				;
			}
			if (pos < lineEnd)
			{
				lineIndex++;
				lineHeight();
			}
			else
			{
				return lineIndex;
			}

			while (startPos < endPos && (text.charAt(startPos)) == ' ')
			{
				startPos++;
			}
		}
		return lineIndex;
	}

	// returns the height of the wrapped text; the widest line's width is left in carType
	private int measureHeight(String text, int startPos, int width, int height, int lineHeight)
	{
		// Wraps at spaces only, without the punctuation rule, and adds font line height plus
		// lineHeight per line; e.g. three lines with a font height of 12 and spacing 2 give 42.
		int total = 0;
		int endPos = startPos + width;
		int pos;
		// carType is reset so the widest width is measured for this text alone.
		carType = 0;
		while (startPos < endPos && (text.charAt(startPos)) == ' ')
		{
			startPos++;
		}
		while (startPos < endPos)
		{
			pos = startPos;
			startPos = GameScreen.indexOfChar(text, startPos, endPos, ' ');
			while (startPos < endPos - 1)
			{
				int szEnd = GameScreen.indexOfChar(text, startPos + 1, endPos, ' ');
				if (measureText(text, pos, szEnd - pos) > height)
				{
					break;
				}
				startPos = szEnd;
			}
			int szWidth;
			while ((szWidth = measureText(text, pos, startPos - pos)) > height)
			{
				GameScreen.assertCondition(--startPos > pos, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndshare\\cfont_share.hpp", 303);
			}
			if (carType < szWidth)
			{
				carType = szWidth;
			}
			total += lineHeight() + lineHeight;

			while (startPos < endPos && (text.charAt(startPos)) == ' ')
			{
				startPos++;
			}
		}
		return total;
	}

	// interpolates the height of the given triangle at the given point
	private int heightAt(int triangle, int x, int z)
	{
		// Finds the height on the plane through the triangle's three corners at local (x, z), with
		// corner coordinates scaled by 256 to match; the result is in 256ths of a vertex height.
		Actor tri = attackers[triangle];
		Actor a = rivals[tri.currentPath[0] & 0x7FFF];
		Actor b = rivals[tri.currentPath[1] & 0x7FFF];
		Actor c = rivals[tri.currentPath[2] & 0x7FFF];

		// Longs keep the products of 256-scaled coordinates from overflowing int.
		long px = x - ((long) (a.spriteFrame) << 8);
		long pz = z - ((long) (a.vertexCount) << 8);
		long cbX = ((long) (c.spriteFrame - b.spriteFrame)) << 8;
		long cbZ = ((long) (c.vertexCount - b.vertexCount)) << 8;

		long baX = ((long) (b.spriteFrame - a.spriteFrame)) << 8;
		long baZ = ((long) (b.vertexCount - a.vertexCount)) << 8;
		// det is twice the triangle's signed area; a degenerate triangle with det 0 returns corner
		// a's height.
		long det = cbX * baZ - cbZ * baX;
		long y = ((long) (a.cellSize)) << 8;
		if (det != 0L)
		{
			long cbY = ((long) (c.cellSize - b.cellSize)) << 8;
			long baY = ((long) (b.cellSize - a.cellSize)) << 8;
			// Cramer's rule gives the height change across the plane. With a at (0,0,0), b at
			// (1,0,0), c at (1,1,10) and the point (256,128), det is -65536, cTerm is 2560 *
			// -32768 and the height is 1280, that is 5 units.
			long cTerm = cbY * (px * baZ - pz * baX);
			long bTerm = baY * (pz * cbX - px * cbZ);
			long dot = (cTerm + bTerm) / det;
			y += (int) dot;
		}

		return (int) y;
	}
	
	// moves 'from' towards the target across neighbouring triangles, sliding along blocked edges
	public void walkTriangle(int rx, int rz, Actor from)
	{
		// The probe and the target move into mesh-local units, which heightAt and the edge tests
		// compare with vertex coordinates shifted left 8.
		from.bestScore = toLocalZ(from.bestScore);
		from.posX = toLocalY(from.posX);
		rx = toLocalZ(rx);
		rz = toLocalY(rz);

		// startTri and lastEdge remember the triangle and edge of the last slide, so a second
		// blocked edge in the same triangle can be told from the first.
		int startTri = from.cellSize;
		int lastEdge = -1;
		// At most seven steps; a walk that does not settle, or leaves the mesh, ends in
		// searchTriangle.
		for (int i = 0; i <= 6 && from.cellSize != -1; i++)
		{
			int edge;
			Actor tri = attackers[from.cellSize];
			for (edge = 0; edge < 3; edge++)
			{
				int nextEdge = edge < 2 ? edge + 1 : 0;

				boolean revert = false;
				Actor edgeStart, edgeEnd;

				// A negative corner index marks a reversed edge: its endpoints are swapped and
				// every sign test below is inverted.
				if (tri.currentPath[edge] >= 0)
				{
					edgeStart = rivals[tri.currentPath[edge] & 0x7FFF];
					edgeEnd = rivals[tri.currentPath[nextEdge] & 0x7FFF];
				}
				else
				{
					revert = true;
					edgeStart = rivals[tri.currentPath[nextEdge] & 0x7FFF];
					edgeEnd = rivals[tri.currentPath[edge] & 0x7FFF];
				}

				// Cross product of the edge direction with the target's offset from the edge
				// start: for a normal edge a positive value means the target lies beyond it.
				long dot = (rx - ((long) edgeStart.spriteFrame << 8)) * ((long) (edgeEnd.vertexCount - edgeStart.vertexCount) << 8)
						+ (rz - ((long) edgeStart.vertexCount << 8)) * ((long) (edgeStart.spriteFrame - edgeEnd.spriteFrame) << 8);

				// target lies on the inner side of this edge
				if (revert)
				{
					if (dot > 0)
					{
						continue;
					}
				}
				else
				{
					if (dot <= 0)
					{
						continue;
					}
				}

				// side1 and side2 place the edge endpoints on either side of the line from probe
				// to target; startDot checks whether the probe itself already lies beyond the
				// edge.
				int dz = rz - from.posX;
				int dx = from.bestScore - rx;
				long side1 = (long) ((edgeStart.spriteFrame << 8) - from.bestScore) * dz + (long) ((edgeStart.vertexCount << 8) - from.posX) * dx;
				long side2 = (long) ((edgeEnd.spriteFrame << 8) - from.bestScore) * dz + (long) ((edgeEnd.vertexCount << 8) - from.posX) * dx;
				long startDot = (from.bestScore - ((long) edgeStart.spriteFrame << 8)) * ((long) (edgeEnd.vertexCount - edgeStart.vertexCount) << 8)
						+ (from.posX - ((long) edgeStart.vertexCount << 8)) * ((long) (edgeStart.spriteFrame - edgeEnd.spriteFrame) << 8);

				// does the path from the current position to the target cross this edge
				boolean hit;
				if (!revert)
				{
					hit = side1 > 0L && side2 <= 0L || startDot > 0L;
				}
				else
				{
					hit = side1 <= 0L && side2 > 0L || startDot <= 0L;
				}
				if (!hit)
				{
					continue;
				}

				short nextTri = tri.adjacent[edge];
				// A neighbour is entered only if it exists and its flag bits meet flagMask;
				// entering clears lastEdge.
				if (nextTri >= 0 && (attackers[nextTri].cellSize & flagMask) != 0)
				{
					startTri = from.cellSize;
					from.cellSize = nextTri;
					lastEdge = -1;
				}
				else
				{
					// The same edge blocking again from the same triangle is skipped so that the
					// next edge is tried.
					if (lastEdge == edge && startTri == from.cellSize)
					{
						lastEdge = edge;
						continue;
					}

					if (lastEdge != -1 && startTri == from.cellSize)
					{
						// blocked twice: stay at the current position
						rx = from.bestScore;
						rz = from.posX;
						edge = 3;
					}
					else
					{
						// project the target back onto the blocking edge
						lastEdge = edge;
						long edgeX = (long) (edgeEnd.spriteFrame - edgeStart.spriteFrame) << 8;
						long edgeZ = (long) (edgeEnd.vertexCount - edgeStart.vertexCount) << 8;
						// Pushes the target back across the edge line by 5/4 of its distance,
						// ending just inside. For an edge from (0,0) to (1,0) and a target 100
						// beyond, cross is 25600 * 5 = 128000 and lenSq 262144, so rz moves 125
						// and ends 25 inside.
						long lenSq = (edgeZ * edgeZ + edgeX * edgeX) * 4;
						long cross = (edgeZ * (rx - (edgeStart.spriteFrame << 8)) - edgeX * (rz - (edgeStart.vertexCount << 8))) * 5;
						rx -= (int) (cross * edgeZ / lenSq);
						rz += (int) (edgeX * cross / lenSq);
					}
				}
				// Any crossed edge ends the edge scan, and the next step starts over in the
				// triangle now current with the target as it now stands.
				break;
			}

			// edge 3 means every edge passed, so the target lies in this triangle; world x, z and
			// height are written back.
			if (edge == 3)
			{
				if (from.cellSize >= 0)
				{
					from.bestScore = toWorldZ(rx);
					from.posX = toWorldY(rz);
					from.elevation = toWorldX(heightAt(from.cellSize, rx, rz));
				}
				return;
			}
		}

		searchTriangle(rx, rz, from);
	}

	/**
	 * Tests every triangle, without flagMask, for the first one containing the target; if none
	 * does, cellSize stays -1 and the probe's position is left as it was.
	 */
	private void searchTriangle(int rx, int rz, Actor from)
	{
		from.cellSize = -1;
		for (int i = 0; i < boostCharges; i++)
		{
			int edge = 0;
			Actor lt = attackers[i];
			for (; edge < 3; edge++)
			{
				boolean revert = false;
				Actor cp, pRep;

				int nextEdge = edge < 2 ? edge + 1 : 0;
				if (lt.currentPath[edge] >= 0)
				{
					cp = rivals[lt.currentPath[edge] & 0x7FFF];
					pRep = rivals[lt.currentPath[nextEdge] & 0x7FFF];
				}
				else
				{
					revert = true;
					cp = rivals[lt.currentPath[nextEdge] & 0x7FFF];
					pRep = rivals[lt.currentPath[edge] & 0x7FFF];
				}

				long cpToDestX = (long) (rx - (long) (cp.spriteFrame << 8));
				long cpToDestZ = (long) (rz - (long) (cp.vertexCount << 8));
				long cpToPrevZ = (long) ((long) ((pRep.vertexCount - cp.vertexCount) << 8));

				// The same edge test as walkTriangle; the first edge with the target outside stops
				// the checks for this triangle.
				long dot = cpToDestX * cpToPrevZ + (long) (cpToDestZ * (cp.spriteFrame - pRep.spriteFrame << 8));

				if (revert)
				{
					if (dot <= 0)
					{
						break;
					}
				}
				else
				{
					if (dot > 0)
					{
						break;
					}
				}
			}

			if (edge == 3)
			{
				from.cellSize = (short) i;
				from.bestScore = toWorldZ(rx);
				from.posX = toWorldY(rz);
				from.elevation = toWorldX(heightAt(i, rx, rz));
				return;
			}
		}
	}

	/**
	 * Layout: three 32-bit origins as high and low shorts (boostTimer, background, posX), the
	 * scale shift plus OFFSET, the vertex count with x, z, height triples, then the triangle count
	 * with each triangle's flags, three corners and three neighbours.
	 */
	public void loadData(short[] data)
	{
		flagMask = 0xFFFFFFFF;

		int i = 0;
		// The high short is sign-extended by the shift and the low one is masked, so 0x0001 and
		// 0x8000 give 0x18000.
		boostTimer = data[i] << 16;
		boostTimer |= (data[i + 1] & 0xFFFF);
		background = data[i + 2] << 16;
		background |= (data[i + 3] & 0xFFFF);
		posX = data[i + 4] << 16;
		posX |= (data[i + 5] & 0xFFFF);

		bestScore = data[i + 6] - OFFSET;
		i += 7;

		// With a non-negative shift the low bits of each origin are cleared, e.g. shift 3 turns
		// 1005 into 1000, so origins fall on whole local steps.
		if (bestScore >= 0)
		{
			boostTimer >>= bestScore;
			boostTimer <<= bestScore;
			background >>= bestScore;
			background <<= bestScore;
			posX >>= bestScore;
			posX <<= bestScore;
		}

		carType = data[i++];
		rivals = new Actor[carType];

		for (int k = 0; k < carType; k++)
		{
			// Each vertex takes x, z and height from the next three shorts.
			rivals[k] = new Actor(this);
			rivals[k].spriteFrame = data[i++];
			rivals[k].vertexCount = data[i++];
			rivals[k].cellSize = data[i++];
		}

		int j = i;
		boostCharges = data[j++];
		attackers = new Actor[boostCharges];

		for (i = 0; i < boostCharges; i++)
		{
			attackers[i] = new Actor(this, false);
			attackers[i].cellSize = data[j++];
			attackers[i].currentPath[0] = data[j++];
			attackers[i].currentPath[1] = data[j++];
			attackers[i].currentPath[2] = data[j++];
			attackers[i].adjacent[0] = data[j++];
			attackers[i].adjacent[1] = data[j++];
			attackers[i].adjacent[2] = data[j++];
		}
	}

	/**
	 * Closes each non-null resource separately, so one failing close does not keep the others
	 * open; IOExceptions are dropped.
	 */
	public static void closeAll(DataInputStream dis, DataOutputStream dos, HttpConnection hc)
	{
		if (dos != null)
		{
			try
			{
				dos.close();
			}
			catch (IOException exc)
			{
			}
		}
		if (dis != null)
		{
			try
			{
				dis.close();
			}
			catch (IOException exc)
			{
			}
		}
		if (hc != null)
		{
			try
			{
				hc.close();
			}
			catch (IOException exc)
			{
			}
		}
	}

	/**
	 * Sends the shared header with request type 1, the command and the rating, and returns the
	 * reply's first int; any failure leaves 0.
	 */
	public static int rateGame(int rating, String userMessage)
	{
		HttpConnection hc = null;
		DataOutputStream dos = null;
		DataInputStream dis = null;
		int ret = 0;

		try
		{
			hc = openEntryConnection();

			dos = openRequest(hc, 1);
			dos.writeUTF("RATEGAME");
			dos.writeInt(rating);

			dis = openDataStream(hc);
			ret = dis.readInt();
		}
		catch (Exception e)
		{
		}
		finally
		{
			closeAll(dis, dos, hc);
		}
		return ret;
	}

	/**
	 * The password is written only when present; the reply's int is returned and its message
	 * appended, with 0 on failure.
	 */
	public static int registerUser(String userName, String password, StringBuffer errorMessage)
	{
		HttpConnection hc = null;
		DataInputStream dis = null;
		DataOutputStream dos = null;
		int ret = 0;

		try
		{
			hc = openEntryConnection();

			dos = openRequest(hc, 1);
			dos.writeUTF("REGISTERUSER");
			dos.writeUTF(userName);
			if (password != null)
			{
				dos.writeUTF(password);
			}

			dis = openDataStream(hc);
			ret = dis.readInt();
			errorMessage.append(dis.readUTF());
		}
		catch (Exception e)
		{
		}
		finally
		{
			closeAll(dis, dos, hc);
		}
		return ret;
	}

	/**
	 * The same exchange as registerUser, carrying only the user name.
	 */
	public static int lookupUserProp(String userName, StringBuffer errorMessage)
	{
		HttpConnection hc = null;
		DataInputStream dis = null;
		DataOutputStream dos = null;
		int ret = 0;

		try
		{
			hc = openEntryConnection();

			dos = openRequest(hc, 1);
			dos.writeUTF("LookupUserProp");
			dos.writeUTF(userName);

			dis = openDataStream(hc);
			ret = dis.readInt();
			errorMessage.append(dis.readUTF());
		}
		catch (Exception e)
		{
		}
		finally
		{
			closeAll(dis, dos, hc);
		}
		return ret;
	}

	/**
	 * The default result is -1 here, not 0 as in the other requests; the score is followed by two
	 * empty strings.
	 */
	public static int addHighScore(int score, String leaderBoardName, String tag, StringBuffer errorMessage)
	{
		DataInputStream dis = null;
		DataOutputStream dos = null;
		HttpConnection hc = null;
		int ret = -1;
		try
		{
			hc = openEntryConnection();

			dos = openRequest(hc, 1);
			dos.writeUTF("addHighScore");
			dos.writeInt(score);
			dos.writeUTF("");
			dos.writeUTF("");

			dis = openDataStream(hc);
			ret = dis.readInt();
			errorMessage.append(dis.readUTF());
		}
		catch (Exception e)
		{
		}
		finally
		{
			closeAll(dis, dos, hc);
		}
		return ret;
	}

	// returns the open response stream, or null when the request failed
	public static DataInputStream getHighScore(int scoreGetRule, int tag, String leaderBoardName)
	{
		HttpConnection hc = null;
		DataInputStream dis = null;
		DataOutputStream dos = null;
		DataInputStream ret = null;

		try
		{
			hc = openEntryConnection();

			dos = openRequest(hc, 1);
			dos.writeUTF("getHighScore");
			dos.writeInt(scoreGetRule);
			dos.writeInt(tag);
			dos.writeUTF("");

			dis = openDataStream(hc);
			int responseCode = dis.readInt();
			// A negative response code leaves dis and hc set, so finally closes them and null is
			// returned.
			if (responseCode >= 0)
			{
				// On a non-negative response the stream passes to the caller, who must close it.
				// Nulling dis and hc keeps the finally block from closing them: MicroEmulator's
				// connection close disconnects, which ends the stream too.
				ret = dis;
				dis = null;
				hc = null;
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			closeAll(dis, dos, hc);
		}
		return ret;
	}

	public static DataOutputStream openRequest(HttpConnection hc, int requestType)
	{
		DataOutputStream dos = null;
		try
		{
			hc.setRequestMethod("POST");

			String s = midlet.getAppProperty("UNITYCONTENTTYPE");
			if (s != null)
			{
				s = s.trim();
				if ("NONE".equals(s))
				{
					s = null;
				}
			}
			else
			{
				s = "*/*";
			}
			if (s != null)
			{
				hc.setRequestProperty("content-type", s);
			}
			hc.setRequestProperty("accept", "*/*");
			dos = new DataOutputStream(hc.openOutputStream());

			String userStr;
			// The user tag property names which application property holds the user string.
			if (midlet.getAppProperty("UNITYUSERTAG") != null)
			{
				userStr = midlet.getAppProperty("UNITYUSERTAG").trim();
			}
			else
			{
				userStr = "UNITYUSERID";
			}
			// Every request starts with this header, in order: 90001, the user string, device id,
			// game id, languageId, 0, and the request type.
			dos.writeInt(90001);
			dos.writeUTF(midlet.getAppProperty(userStr).trim());
			// The device id must be present and numeric, otherwise the exception leaves through
			// rethrow$; a missing or non-numeric game id becomes -1 instead.
			dos.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim()));
			int gameId = -1;
			try
			{
				s = midlet.getAppProperty("UNITYGAMEID");
				if (s != null)
				{
					gameId = Integer.parseInt(s.trim());
				}
			}
			catch (Exception e)
			{
				gameId = -1;
			}
			dos.writeInt(gameId);
			dos.writeUTF(languageId);
			dos.writeInt(0);
			dos.writeInt(requestType);
			return dos;
		}
		catch (Throwable undeclared)
		{
			throw rethrow$(undeclared);
		}
	}

	/**
	 * Skips a string and an int, keeps the next int in accelX, skips one more and reads the entry
	 * count; then reads that many entries of int, string, int, string into aiResult, labels,
	 * bounds and entryValues.
	 */
	public int readFrom(DataInputStream din)
	{
		int statusCode = -1;

		try
		{
			din.readUTF();
			din.readInt();
			accelX = din.readInt();
			din.readInt();
			statusCode = din.readInt();

			// More entries than are cached drops the old arrays so they are rebuilt at the new
			// size; a smaller count keeps them.
			if (statusCode > entryCount)
			{
				aiResult = null;
				labels = null;
				bounds = null;
				entryValues = null;
				entryCount = 0;
			}

			for (int i = 0; i < statusCode; i++)
			{
				ensureEntryCapacity(i + 1, statusCode);
				aiResult[i] = din.readInt();
				labels[i] = din.readUTF();
				bounds[i] = din.readInt();
				entryValues[i] = null;
				entryValues[i] = din.readUTF();
				if (entryCount <= i)
				{
					entryCount = i + 1;
				}
			}
			// entryCount ends as the count just read; after an IOException the method returns -1,
			// and entryCount covers only the entries that were finished.
			entryCount = statusCode;
		}
		catch (IOException e)
		{
			statusCode = -1;
		}
		finally
		{
			try
			{
				// The stream is closed whatever happens, so the caller must not read from it
				// afterwards.
				din.close();
			}
			catch (IOException e)
			{
			}
		}
		return statusCode;
	}

	// grows the entry arrays as entries arrive, up to the announced total
	private void ensureEntryCapacity(int needed, int total)
	{
		// Doubles the capacity but never past total: for total 10 the sizes run 1, 2, 4, 8, then
		// 10. All four arrays keep the same length.
		int size = aiResult == null ? 0 : aiResult.length;
		if (size >= needed)
		{
			return;
		}
		size = Math.max(needed, size * 2);
		if (size > total)
		{
			size = total;
		}
		int[] newResult = new int[size];
		String[] newLabels = new String[size];
		int[] newBounds = new int[size];
		String[] newValues = new String[size];
		if (aiResult != null)
		{
			System.arraycopy(aiResult, 0, newResult, 0, aiResult.length);
			System.arraycopy(labels, 0, newLabels, 0, labels.length);
			System.arraycopy(bounds, 0, newBounds, 0, bounds.length);
			System.arraycopy(entryValues, 0, newValues, 0, entryValues.length);
		}
		aiResult = newResult;
		labels = newLabels;
		bounds = newBounds;
		entryValues = newValues;
	}

    /**
     * -1 picks a random livery 0 to 3, and other ids come from the fixed table, where an unknown
     * id fails the assertion. Slot 0 gets the base colour used by tintPalette, and slots 1 to 3
     * get small values or -1.
     */
    public void chooseLivery(int liveryId) {
        int livery;

        if (liveryId == -1) {
            // Retries until the draw differs from the last random livery kept in accelX, so two
            // random picks in a row never repeat.
            do {
                livery = Math.abs(game.nextRandom()) & 3;
            } while (livery == accelX);
            accelX = livery;
        } else {
            livery = liveryId;
        }

        switch (livery) {
            case 0:
                colorSlots[0] = 8324610;
                colorSlots[3] = -1;
                colorSlots[1] = -1;
                colorSlots[2] = -1;
                break;

            case 1:
                colorSlots[0] = 2134711;
                colorSlots[3] = 1;
                colorSlots[1] = 1;
                colorSlots[2] = -1;
                break;

            case 2:
                colorSlots[0] = 7275138;
                colorSlots[3] = 2;
                colorSlots[1] = 1;
                colorSlots[2] = -1;
                break;

            case 3:
                colorSlots[0] = 10045442;
                colorSlots[3] = -1;
                colorSlots[1] = 2;
                colorSlots[2] = 1;
                break;

            case 768:
                colorSlots[0] = 7275138;
                colorSlots[3] = -1;
                colorSlots[1] = -1;
                colorSlots[2] = -1;
                break;

            case 1026:
                colorSlots[0] = 10045442;
                colorSlots[3] = -1;
                colorSlots[1] = -1;
                colorSlots[2] = -1;
                break;

            case 1281:
                colorSlots[0] = 16253994;
                colorSlots[3] = -1;
                colorSlots[1] = -1;
                colorSlots[2] = -1;
                break;

            case 1539:
                colorSlots[0] = 16711680;
                colorSlots[3] = 1;
                colorSlots[1] = 1;
                colorSlots[2] = 2;
                break;

            case 2562:
                colorSlots[0] = 16580352;
                colorSlots[3] = 1;
                colorSlots[1] = 1;
                colorSlots[2] = 2;
                break;

            case 2816:
                colorSlots[0] = 16743432;
                colorSlots[3] = -1;
                colorSlots[1] = -1;
                colorSlots[2] = -1;
                break;

            case 3073:
                colorSlots[0] = 10921638;
                colorSlots[3] = -1;
                colorSlots[1] = -1;
                colorSlots[2] = -1;
                break;

            case 3329:
                colorSlots[0] = 740097;
                colorSlots[3] = 1;
                colorSlots[1] = 1;
                colorSlots[2] = 2;
                break;

            case 3586:
                colorSlots[0] = 13769216;
                colorSlots[3] = -1;
                colorSlots[1] = -1;
                colorSlots[2] = -1;
                break;

            case 3841:
                colorSlots[0] = 10045442;
                colorSlots[3] = 1;
                colorSlots[1] = 1;
                colorSlots[2] = 2;
                break;

            case 3842:
                colorSlots[0] = 10921638;
                colorSlots[3] = -1;
                colorSlots[1] = -1;
                colorSlots[2] = -1;
                break;

            case 3843:
                colorSlots[0] = 6619217;
                colorSlots[3] = 1;
                colorSlots[1] = 1;
                colorSlots[2] = 2;
                break;

            case 4101:
                colorSlots[0] = 740097;
                colorSlots[3] = 1;
                colorSlots[1] = 1;
                colorSlots[2] = 2;
                break;

            case 4357:
                colorSlots[0] = 15086080;
                colorSlots[3] = 1;
                colorSlots[1] = 1;
                colorSlots[2] = 2;
                break;

            case 4609:
                colorSlots[0] = 10526880;
                colorSlots[3] = 1;
                colorSlots[1] = 1;
                colorSlots[2] = 2;
                break;

            case 4864:
                colorSlots[0] = 7275138;
                colorSlots[3] = 1;
                colorSlots[1] = 1;
                colorSlots[2] = 2;
                break;

            default:
                GameScreen.assertFailed(0, "d:\\ptotest\\ff_fugitive\\src\\carappearance_shared.h", 242);
                break;
        }

        // Raised for every id, even one giving the same colours as before.
        appearanceChanged = true;
    }

    /**
     * The arrays must already exist, as the profile constructor ensures; 59999999 fills the unset
     * entries, only liveryColors rows 0, 1, 2, 3 and 5 get colours, and rows 4 to 6 are not saved.
     */
    private void setDefaultProfile()
    {
        lapProgress = 0;
        for( int slot = 0; slot < 4; slot++ )
        {
            bestLapsA[slot] = 0;
            bestLapsB[slot] = 0;
        }

        posX = 0;
        errorFlag = 0;

        for( int i = 0; i < 15; i++ )
        {
            fontGlyphs[i] = 0;
        }

        for( int i = 0; i < 4; i++ )
        {
            colorSlots[i] = 59999999;
            bounds[i] = 0;

            for( int j = 0; j < 4; j++ )
            {
                grid[i][j] = 59999999;
            }

            aiResult[i] = 59999999;
        }

        for( int i = 0; i < 7; i++ )
        {
            for( int j = 0; j < 4; j++ )
            {
                liveryColors[i][j] = 0;
            }
        }

        liveryColors[2][0] = 7275138;
        liveryColors[5][0] = 10045442;
        liveryColors[0][0] = 2134711;
        liveryColors[1][0] = 13284864;
        liveryColors[3][0] = 13769216;

        bestScore = 0;
        pitchAngle = 0;
        cameraAngle = 0;
        effectsEnabled = false;
        appearanceChanged = false;
        camPitchMode = 0;
    }

    /**
     * First calls saveProfile(true), which writes a default record when the store does not hold
     * exactly one, then reads record 1 back; a wrong length, a missing marker byte 36 or a wrong
     * record count resets to defaults.
     */
    public void loadProfile()
    {
        saveProfile( true );

        try
        {
            RecordStore rst = RecordStore.openRecordStore( "FFF_profile", false );

            if( rst.getNumRecords() == 1 )
            {
                // A new store numbers its first record 1, so the single record is read by that id.
                byte[] data = rst.getRecord( 1 );

                rst.closeRecordStore();

                if( data == null )
                {
                    clearProfile();
                }
                else
                {
                    if( data.length == profilerec )
                    {
                        if( data[0] != (byte)36 )
                        {
                            clearProfile();
                        }
                        else
                        {
                            // Fields are read in exactly the order saveProfile writes them; the
                            // assertion checks that the total reaches 271.
                            int offset = 0;
                            offset++;

                            lapProgress = readInt( data, offset );    offset += 4;
                            posX = readInt( data, offset );         offset += 4;
                            errorFlag = readInt( data, offset );    offset += 4;
                            bestScore = readInt( data, offset );       offset += 4;
                            pitchAngle = readInt( data, offset );        offset += 4;

                            for( int i = 0; i < 4; i++ )
                            {
                                bestLapsA[i] = readInt( data, offset );
                                offset += 4;
                                bestLapsB[i] = readInt( data, offset );
                                offset += 4;
                            }

                            for( int i = 0; i < 4; i++ )
                            {
                                for( int j = 0; j < 4; j++ )
                                {
                                    liveryColors[i][j] = readInt( data, offset );
                                    offset += 4;
                                }
                            }

                            cameraAngle = readInt( data, offset );
                            offset += 4;

                            for( int i = 0; i < 15; i++ )
                            {
                                fontGlyphs[i] = (char)readShort( data, offset );
                                offset += 2;
                            }

                            for( int i = 0; i < 4; i++ )
                            {
                                colorSlots[i] = readInt( data, offset );
                                offset += 4;

                                bounds[i] = readInt( data, offset );
                                offset += 4;

                                for( int j = 0; j < 4; j++ )
                                {
                                    grid[i][j] = readInt( data, offset );
                                    offset += 4;
                                }

                                aiResult[i] = readInt( data, offset );
                                offset += 4;
                            }

                            effectsEnabled = readShort( data, offset ) == 0 ? false : true;
                            offset += 2;

                            appearanceChanged = readShort( data, offset ) == 0 ? false : true;
                            offset += 2;

                            camPitchMode = readInt( data, offset );            offset += 4;

                            GameScreen.assertCondition( offset == profilerec, "d:\\ptotest\\ff_fugitive\\src\\metagame.h", 218 );
                        }
                    }
                    else
                    {
                        clearProfile();
                    }
                }
            }
            else
            {
                rst.closeRecordStore();

                clearProfile();
            }
            return;
        }
        catch( RecordStoreFullException excp )
        {
            // A full store sets debugMode, and a later successful saveProfile clears it.
            GameScreen.debugMode = true;
        }
        catch( RecordStoreException excp )
        {
        }

        // Any record store failure ends with defaults in memory.
        clearProfile();
    }

    /**
     * Only creates a record: with exactly one record stored nothing is written, so later changes
     * reach storage through resetProfile, which deletes the store first. With inRst true the
     * defaults are applied before the new record is written.
     */
    private void saveProfile( boolean inRst )
    {
        byte[] data = null;

        try {
            RecordStore rst = RecordStore.openRecordStore( "FFF_profile", true );

            // An existing single record is kept; anything else is replaced by a fresh one.
            if( rst.getNumRecords() != 1 )
            {
                if( rst.getNumRecords() > 0 )
                {
                    rst.closeRecordStore();
                    RecordStore.deleteRecordStore( "FFF_profile" );
                    rst = RecordStore.openRecordStore( "FFF_profile", true );
                }

                if( inRst )
                {
                    setDefaultProfile();
                }

                data = new byte[profilerec];

                int offset = 0;
                // The marker byte 36 is what loadProfile checks first.
                data[offset] = (byte)36;
                offset++;

                writeInt( data, lapProgress, offset );  offset += 4;
                writeInt( data, posX, offset );       offset += 4;
                writeInt( data, errorFlag, offset );  offset += 4;
                writeInt( data, bestScore, offset );     offset += 4;
                writeInt( data, pitchAngle, offset );      offset += 4;

                for( int i = 0; i < 4; i++ )
                {
                    writeInt( data, bestLapsA[i], offset );
                    offset += 4;
                    writeInt( data, bestLapsB[i], offset );
                    offset += 4;
                }

                for( int i = 0; i < 4; i++ )
                {
                    for( int j = 0; j < 4; j++ )
                    {
                        writeInt( data, liveryColors[i][j], offset );
                        offset += 4;
                    }
                }

                writeInt( data, cameraAngle, offset );
                offset += 4;

                for( int i = 0; i < 15; i++ )
                {
                    writeShort( data, fontGlyphs[i], offset );
                    offset += 2;
                }

                for( int i = 0; i < 4; i++ )
                {
                    writeInt( data, colorSlots[i], offset );
                    offset += 4;

                    writeInt( data, bounds[i], offset );
                    offset += 4;

                    for( int j = 0; j < 4; j++ )
                    {
                        writeInt( data, grid[i][j], offset );
                        offset += 4;
                    }

                    writeInt( data, aiResult[i], offset );
                    offset += 4;
                }

                int tempInt = effectsEnabled == false ? 0 : 1;
                writeShort( data, tempInt, offset );
                offset += 2;

                tempInt = appearanceChanged == false ? 0 :1;
                writeShort( data, tempInt, offset );
                offset += 2;

                writeInt( data, camPitchMode, offset );
                offset += 4;

                GameScreen.assertCondition( offset == profilerec, "d:\\ptotest\\ff_fugitive\\src\\metagame.h", 281 );
                rst.addRecord( data, 0, profilerec );
            }

            rst.closeRecordStore();

            GameScreen.debugMode = false;
            return;
        }
        catch( RecordStoreFullException excp )
        {
            GameScreen.debugMode = true;
        }
        catch( RecordStoreException excp )
        {
        }

        // Other failures fall back to defaults, which also deletes the store.
        clearProfile();
    }

    /** Stores in worldX the table entry nearest to (heading, green, blue). */
    private void findNearestNode() {
        // Squared 3D distance from (heading, green, blue) to each table entry, keeping the
        // resource offset of the closest one.
        int bestDistance = Integer.MAX_VALUE;
        int index = 0;
        int nearest = -1;
        // The table offset is the second short of the font's packed data, and the table's first
        // high short is its entry count.
        short table = (short) ((game.packedData[cursor + 1] & 0xffff) >> 0);
        short count = (short) ((game.packedData[table + 0] & ~0xffff) >> 16);
        while (index < count) {
            int node = game.getShort(table, index);
            short nodeX = (short) ((game.packedData[node + 0] & ~0xffff) >> 16);
            short nodeY = (short) ((game.packedData[node + 0] & 0xffff) >> 0);
            short nodeZ = (short) ((game.packedData[node + 1] & ~0xffff) >> 16);
            // Entries with an x above 255 are passed over and the best so far is kept; if nothing
            // is chosen yet, such an entry becomes the choice until an in-range one follows.
            if (nodeX > 255) {
                if (nearest != -1) {
                    node = nearest;
                }
            } else {
                int distance = (nodeX - heading) * (nodeX - heading) + (nodeY - green) * (nodeY - green) + (nodeZ - blue) * (nodeZ - blue);
                // Ties keep the earlier entry.
                if (distance >= bestDistance) {
                    node = nearest;
                } else {
                    bestDistance = distance;
                }
            }
            index++;
            nearest = node;
        }
        worldX = nearest;
    }

    /** Draws part of a string with the bitmap font; anchor bits 1/2 centre/right-align, 4/8 centre/bottom-align. */
    public void drawString(String text, int start, int length, int x, int y, int anchor) {
        // Anchoring uses the same width as measureText and the font line height.
        int width = measureText(text, start, length);
        int height = lineHeight();
        if ((anchor & 1) != 0) {
            width >>= 1;
            x -= width;
        } else if ((anchor & 2) != 0) {
            x -= width;
        }
        if ((anchor & 4) == 0) {
            if ((anchor & 8) != 0) {
                y -= height;
            }
        } else {
            height >>= 1;
            y -= height;
        }
        GameScreen.assertCondition(cursor >= 0, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\cfont_java.hpp", 120);
        GameScreen.assertCondition(worldX >= 0, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\cfont_java.hpp", 121);
        int fontOffset = cursor;
        int entry = worldX + 1;
        // The font image is found through packedData: the entry after worldX gives a header, the
        // header gives the image entry, and that entry's high half is the image.
        int header = (short) ((game.packedData[entry] & 0xffff) >> 0) + 2;
        int imageEntry = (short) ((game.packedData[header] & ~0xffff) >> 16) + 0;
        short image = (short) ((game.packedData[imageEntry] & ~0xffff) >> 16);
        int end = start + length;
        for (; start < end; start++) {
            // Each glyph's 10-char record gives a vertical offset (chars 2-3), a width (4), a
            // height (5) and two 16-bit values (6-7, 8-9) subtracted from the pen position;
            // drawClipped copies from the font image at twice the stored width and height.
            int glyph = 6 + text.charAt(start) * 10;
            int srcX = x - ((fontGlyphs[glyph + 6] & 0xff) << 8 | fontGlyphs[glyph + 6 + 1] & 0xff) * 2;
            int srcY = y - ((fontGlyphs[glyph + 8] & 0xff) << 8 | fontGlyphs[glyph + 8 + 1] & 0xff) * 2;
            char glyphWidth = fontGlyphs[glyph + 4];
            int glyphHeight = fontGlyphs[glyph + 5] * 2;
            int offsetY = (fontGlyphs[glyph + 2] & 0xff) << 8 | fontGlyphs[glyph + 2 + 1] & 0xff;
            game.drawClipped(image, srcX, srcY + offsetY * 2, x, y + offsetY * 2, glyphWidth * 2, glyphHeight, false);
            // The pen advances by the width plus 8, the same step measureText adds.
            x += glyphWidth + 8;
        }
    }

    /**
     * Returns the loaded player for the id, or copies the id's MIDI bytes out of dataBlocks,
     * creates, realizes and prefetches a player and stores it in the first free slot; if all three
     * are taken the player is returned but not tracked, and any failure returns null.
     */
    public Player loadPlayer(int index) {
        Player existing = findPlayerById(index);
        if (existing != null) {
            return existing;
        }

        try {
            game.loadSprite(index);
            // locate the MIDI data of this chunk in the packed store
            int descriptor = (short) (game.packedData[index + 1] & 0xffff);
            short bufferIndex = (short) ((game.packedData[descriptor] & 0xffff0000) >> 16);
            int offset = game.packedData[index];
            short length = (short) ((game.packedData[index + 1] & 0xffff0000) >> 16);
            // A length above 32767 turns negative in the short cast and makes the array creation
            // throw, which is caught and gives null.
            byte[] data = new byte[length];
            for (int k = 0; k < length; k++) {
                data[k] = game.dataBlocks[bufferIndex][offset + k];
            }

            ByteArrayInputStream stream = new ByteArrayInputStream(data, 0, data.length);
            Player player = Manager.createPlayer(stream, "audio/midi");
            player.addPlayerListener(this);
            player.realize();
            player.prefetch();
            // The slot is filled before setVolume, which finds the player through the slots.
            for (int i = 0; i < 3; i++) {
                if (partners[i] == null) {
                    partners[i] = new Actor(index, player);
                    break;
                }
            }
            setVolume(index, game.volume);
            stream.close();
            // The sprite chunk is released once its bytes are copied into data.
            game.unloadSprite(index);
            return player;
        } catch (MediaException ex) {
            return null;
        } catch (Exception e) {
            return null;
        } catch (Error e) {
            return null;
        }
    }

    /**
     * Throws any throwable without declaring it: the unchecked cast to T lets checked exceptions
     * pass as if unchecked. It never returns normally, so callers write throw rethrow$(...) to end
     * the method.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // sets the probe's elevation to the ground height of its triangle; without one it is left as it was
    public void computeHeight(Actor probe) {
        if (probe.cellSize != -1) {
            // Converts the probe's world x and z to mesh-local units, takes the plane height there
            // and converts it back with posX as origin.
            probe.elevation = toWorldX(heightAt(probe.cellSize, toLocalZ(probe.bestScore), toLocalY(probe.posX)));
        }
    }

    /**
     * Appends one track section to the ground mesh: two edge points (x, z, height) per sample, at
     * 1/32 of a unit like the track meshes, so a probe (256ths of a unit) is 8 times finer and
     * bestScore is 3. Each step becomes two counter-clockwise triangles with walls on both sides.
     * Each section joins the end of the one before, and the last one joins the start of the first.
     * The mesh ids and the flag are not used.
     */
    public void submit(short edges[], int samples, int meshIds[], boolean flag) {
        int first = carType;
        int firstTri = boostCharges;
        // The new arrays hold the old entries plus two vertices per sample and two triangles per
        // step; carType and boostCharges grow as entries are added.
        Actor vertices[] = new Actor[first + samples * 2];
        Actor triangles[] = new Actor[firstTri + (samples - 1) * 2];
        if (rivals != null) {
            System.arraycopy(rivals, 0, vertices, 0, first);
            System.arraycopy(attackers, 0, triangles, 0, firstTri);
        }
        rivals = vertices;
        attackers = triangles;
        flagMask = 0xFFFFFFFF;
        bestScore = 3;
        // edges holds samples*2 points of three shorts each: x, z and height.
        for (int k = 0; k < samples * 2; k++) {
            rivals[carType] = new Actor(this);
            rivals[carType].spriteFrame = edges[k * 3];
            rivals[carType].vertexCount = edges[k * 3 + 1];
            rivals[carType++].cellSize = edges[k * 3 + 2];
        }
        for (int k = 0; k < samples - 1; k++) {
            // a is this sample's point on the +normal side, a + 1 the other, a + 2 and a + 3 the
            // next sample's; triangle t is (a, a + 2, a + 3) and t + 1 is (a, a + 3, a + 1).
            int a = first + k * 2;
            int t = boostCharges;
            attackers[t] = new Actor(this, false);
            attackers[t].cellSize = 1;
            attackers[t].currentPath[0] = (short) a;
            attackers[t].currentPath[1] = (short) (a + 2);
            attackers[t].currentPath[2] = (short) (a + 3);
            // Edge 0 of t (a to a+2) is a wall, edge 1 (a+2 to a+3) leads to the next step's
            // second triangle t+3, and edge 2 (a+3 to a) to t+1.
            attackers[t].adjacent[0] = -1;
            attackers[t].adjacent[1] = (short) (t + 3);
            attackers[t].adjacent[2] = (short) (t + 1);
            attackers[t + 1] = new Actor(this, false);
            attackers[t + 1].cellSize = 1;
            attackers[t + 1].currentPath[0] = (short) a;
            attackers[t + 1].currentPath[1] = (short) (a + 3);
            attackers[t + 1].currentPath[2] = (short) (a + 1);
            // t+1 shares edge 0 with t, has a wall on edge 1 (a+3 to a+1), and edge 2 (a+1 to a)
            // reaches the previous step's first triangle t-2; for the very first step that is -2
            // until the closing links below replace it.
            attackers[t + 1].adjacent[0] = (short) t;
            attackers[t + 1].adjacent[1] = -1;
            attackers[t + 1].adjacent[2] = (short) (t - 2);
            boostCharges += 2;
        }
        // A later section's first t+1 already points back at the previous section's last t, and
        // this makes that t point forward to it.
        if (firstTri > 0) {
            attackers[firstTri - 2].adjacent[1] = (short) (firstTri + 1);
        }
        // Closes the loop: the newest last t points to triangle 1, the first step's second
        // triangle, and triangle 1 points back; the mesh needs at least one step so that
        // boostCharges - 2 is a valid index.
        attackers[boostCharges - 2].adjacent[1] = 1;
        attackers[1].adjacent[2] = (short) (boostCharges - 2);
    }

}
