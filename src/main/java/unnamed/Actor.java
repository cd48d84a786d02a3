package unnamed;
import java.io.DataInputStream;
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
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class Actor
    implements PlayerListener {
    public static MIDlet midlet;
    public static String appName = "";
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
    private int lapProgress;
    private int salvoTimer;
    private int bumpCount;
    private int smokeTimer2;
    private int dustTimer2;
    private int cameraLimit;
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
    public Actor partners[];
    public Player player;
    public int entryCount;
    public boolean effectsEnabled;
    public short vertexCount;
    public int slotTable[][];
    public Actor someObjects[];
    public short currentPath[];
    public short pitch2;
    public int accelX;
    public short adjacent[];
    public Actor parts2;
    public short cellSize;
    public int elevation;
    public boolean showLabel;
    public String labels[];
    public GameCanvas game;
    public int posX;
    public boolean isHuman;
    public Mesh mesh;
    public Actor parent;
    public int delayTimersLeft[];
    public int carType;
    public char fontGlyphs[];
    public Mesh shadowMesh;
    public int delayTimersRight[];
    public int background;
    public Actor rivals[];
    public String entryValues[];
    public int lateralSpeed;
    public Actor attackers[];
    public int kind;
    public boolean appearanceChanged;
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
    public int bestScore;

    /**
     * Big-endian. The high byte is not masked, so its sign carries and the result lies in
     * -32768..32767.
     */
    private static int readShort(byte data[], int off) {
        return
            (data[off + 0] << 8)
            | (data[off + 1] & 255);
    }

    /**
     * Big-endian 32-bit read. The first byte's sign becomes the sign of the result.
     */
    private static int readInt(byte data[], int off) {
        return
            (data[off + 0] << 24)
            | ((data[off + 1] & 255) << 16)
            | ((data[off + 2] & 255) << 8)
            | (data[off + 3] & 255);
    }

    /**
     * Writes v big-endian into four bytes at off, the inverse of readInt.
     */
    private static void writeInt(byte data[], int v, int off) {
        data[off + 0] = (byte) (v >> 24);
        data[off + 1] = (byte) (v >> 16);
        data[off + 2] = (byte) (v >> 8);
        data[off + 3] = (byte) v;
    }

    /**
     * Only the low 16 bits of v are stored. Reading them back with readShort sign-extends them.
     */
    private static void writeShort(byte data[], int v, int off) {
        data[off + 0] = (byte) (v >> 8);
        data[off + 1] = (byte) v;
    }

    private int computeFrameIndex() {
        // Shifts apply after multiplying, so altitude * 1000 overflows int once altitude passes
        // about 2.1 million. Example: altitude 256 gives 256000 >> 2 = 64000, >> 8 = 250, * 572 =
        // 143000, >> 16 = 2.
        return ((game.actors[0].altitude * 1000 >> 2) >> 8) * 572 >> 16;
    }

    public void playerUpdate(Player player, String event, Object eventData) {
    }

    public static HttpConnection openEntryConnection() {
        try {
            // A missing property throws on trim(). That failure, like any from Connector.open,
            // goes through rethrow$.
            String uri = midlet.getAppProperty("UNITYENTRYPOINT").trim();
            return (HttpConnection) Connector.open(uri);
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    public static void init(MIDlet midletInstance, String name) {
        midlet = midletInstance;
        appName = name;
    }

    public void loadStage(int stage, int lane) {
        cameraDist = stage;
        lap = lane;
        // A negative lane picks the next of laps 0..3 in turn and advances appearanceIndex.
        if (lap < 0) {
            lap = appearanceIndex % 4;
            appearanceIndex++;
        }
        altitude2 = -1;
        background = 0;
        aiState = -1;
        appearanceChanged = false;
        effectsEnabled = false;
        behindCamera = false;
        // Cleared first and set again only at the end. An unknown stage returns early and leaves
        // it false.
        game.isSwapped = false;
        // Stages 1, 3, 5 and 7 ignore the lap. Lanes 11 and up also set aiState, and other lanes
        // leave it at -1.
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

        case 5:
        // Stages 5 and 7 load the same models.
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

    public Actor(GameCanvas gameCanvas, Actor other) {
        this(gameCanvas, false, false, false, false);
    }

    public Actor(boolean flag, boolean flag1, boolean flag2) {
    }

    public Actor(boolean flag, boolean flag1) {
    }

    public Actor(Actor other) {
    }

    public Actor(boolean flag) {
        slotTable = new int[7][4];
        fontGlyphs = new char[15];
        bestLapsA = new int[4];
        bestLapsB = new int[4];
        colorSlots = new int[4];
        delayTimersLeft = new int[4];
        grid = new int[4][4];
        delayTimersRight = new int[4];
        resetState2();
    }

    /**
     * Needs wheels filled in. The start height comes from wheel 0, scaled down by 8 bits.
     */
    public void settleOnTrack(int index) {
        setupForTrack(index);
        cursor = wheels[0].elevation >> 8;
        baseHeight = cursor;
        felt = 0;
        pitchAngle = 0;
        delay = 0;
        frameRate = 0;
        angularVel = 0;
        lateralSpeed = 0;
        posX = 0;
        boostTimer = 0;
        entryCount = 0;
        bodySprite = 0;
        // Two simulate/update passes run, and motion is zeroed after each one. This lets the actor
        // settle onto the ground without keeping any speed from the settling.
        simulate(100, 655);
        update(100, 655);
        frameRate = 0;
        angularVel = 0;
        lateralSpeed = 0;
        posX = 0;
        boostTimer = 0;
        entryCount = 0;
        baseHeight = cursor;
        simulate(100, 655);
        update(100, 655);
        frameRate = 0;
        angularVel = 0;
        lateralSpeed = 0;
        posX = 0;
        boostTimer = 0;
        entryCount = 0;
    }

    /**
     * The third argument is ignored. path must hold at least count * 5 shorts, five per node.
     */
    public void setPath(short path[], int count, int unused) {
        pathPoints = path;
        nodeCount = count;
    }

    private void loadModels(String meshName, int sceneId, boolean simpleScene, int signModel, int propA, int propB) {
        this.meshName = meshName;
        this.sceneId = sceneId;
        this.simpleScene = simpleScene;
        this.signModel = signModel;
        propModelA = propA;
        propModelB = propB;
    }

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

    public Actor(GameCanvas gameCanvas, boolean flag, boolean flag1, boolean flag2) {
        game = gameCanvas;
        appearanceIndex = Math.abs(gameCanvas.nextRandom()) % 4;
    }

    private Actor(GameCanvas gameCanvas, boolean flag, boolean flag1, boolean flag2, boolean flag3) {
        game = gameCanvas;
    }

    public Actor(GameCanvas gameCanvas, boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
        game = gameCanvas;
    }

    public Actor(GameCanvas gameCanvas) {
        partners = new Actor[3];
        game = gameCanvas;
    }

    public Actor(Actor other, boolean flag) {
        currentPath = new short[3];
        adjacent = new short[3];
    }

    public Actor(int id, Player player1) {
        player = player1;
        carType = id;
    }

    public Actor() {
        resetCounters();
    }

    /**
     * count must not exceed objects.length. Every object with a parent gets its parent's parts2
     * pointed back at this group.
     */
    public Actor(int background, Actor objects[], int count, int cameraAngle) {
        this.cameraAngle = cameraAngle;
        someObjects = objects;
        boostTimer = count;
        this.background = background;
        for (int l = 0; l < boostTimer; l++)
            if (someObjects[l].parent != null)
                someObjects[l].parent.parts2 = this;
    }

    public void releaseArrays() {
        bestLapsB = null;
        wheels = null;
        delayTimersLeft = null;
        colorSlots = null;
        delayTimersRight = null;
        // parent is released only when dirty is false.
        if (!dirty && parent != null) {
            parent = null;
            parent = null;
        }
    }

    public void updateTransform() {
        transform.setIdentity();
        // Positions are fixed point with 8 fractional bits (0.00390625 = 1/256). The height is
        // raised by 20/256 of a unit.
        transform.postTranslate(worldX * 0.00390625F, (cursor + 20) * 0.00390625F, worldZ * 0.00390625F);
        // Angles use 24 bits per full turn: 2.1457672E-05 is 360 / 2^24 degrees. Yaw, pitch and
        // roll are post-multiplied in that order.
        transform.postRotate(heading * 2.1457672E-05F, 0.0F, 1.0F, 0.0F);
        transform.postRotate(pitchAngle * 2.1457672E-05F, 1.0F, 0.0F, 0.0F);
        transform.postRotate(delay * 2.1457672E-05F, 0.0F, 0.0F, 1.0F);
    }

    private void computeDirections() {
        prevDistance = posX;
        appearanceIndex = boostTimer;
        // heading >> 8 turns the 24-bit angle into the 16-bit index the game tables take.
        accelX = -game.interpolateSin(heading >> 8);
        carType = -game.readOffsetValue(heading >> 8);
        kind = carType;
        bonus = -accelX;
        // Dot products of the velocity (posX, boostTimer) with the two direction pairs, shifted
        // down 14 bits.
        brakeForce = (posX * accelX + boostTimer * carType) >> 14;
        distance = (posX * kind + boostTimer * bonus) >> 14;
        // Addition binds before the shift, so this is (heading + gear * 8) >> 8.
        frameCount = heading + (gear << 3) >> 8;
        forwardX = -game.readOffsetValue(frameCount);
        cosLook = game.interpolateSin(frameCount);
    }

    private void advanceMotion(int time) {
        justSpawned = true;
        entryCount = 0;
        // Velocity times time, over 1024. Example: posX 512 and time 100 move worldX by 51200 >>
        // 10 = 50.
        worldX += (posX * time) >> 10;
        worldZ += (boostTimer * time) >> 10;
        lastMode = 0;
        baseHeight = 0;
        felt = 4;
        frameRate = 0;
        angularVel = 0;
        pitchAngle = 0;
        delay = 0;
        // Motion state is cleared before the transform is rebuilt, so the new position is drawn
        // with no tilt.
        updateTransform();
    }

    /**
     * Returns the smallest of the positions GameCanvas.indexOf reports for ' ', '=' and '>' in
     * start..end.
     */
    private int findTokenEnd(String text, int start, int end) {
        int space = GameCanvas.indexOf(text, start, end, ' ');
        int equals = GameCanvas.indexOf(text, start, end, '=');
        int close = GameCanvas.indexOf(text, start, end, '>');
        int nearest;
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
        // Wraps only once, so hue must lie within -256..512.
        if (hue < 0) {
            hue += 256;
        }
        if (hue > 256) {
            hue -= 256;
        }
        // hue 0..42 rises from low to high, 43..127 stays high, 128..170 falls back, and 171 and
        // up stays low. Example with low 0 and high 255: hue 21 gives 255 * 126 >> 8 = 125, and
        // hue 150 gives 255 * 120 >> 8 = 119.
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

    private void checkSideContact(int dirX, int dirZ, int velX, int velZ) {
        int touching = 0;
        // A 2D cross product of direction and velocity. Its sign says which side the velocity
        // points to.
        int side = (dirZ >> 8) * velX - (dirX >> 8) * velZ >> 6;
        if (side <= 0) {
            if (side < 0) {
                touching = 1;
                // Any nonzero side restarts the timer. lateralSpeed changes only while felt >= 0,
                // and only to a value further out on that side.
                contactTimer = 1024;
                if (felt >= 0 && lateralSpeed > side) {
                    lateralSpeed = side;
                    touching = 1;
                }
            }
        } else {
            touching = 1;
            contactTimer = 1024;
            if (felt >= 0 && lateralSpeed < side) {
                lateralSpeed = side;
                touching = 1;
            }
        }
        if (0 != 0 && touching != 0) {
            hitX = 0;
            hitZ = 0;
            Actor opponents[] = game.opponents;
        }
    }

    private void setTargetHeading(int node, boolean forward) {
        int angle;
        if (forward) {
            angle = pathPoints[node * 5 + 2];
        } else {
            // Adding 32768 turns the 16-bit angle half a turn. The mask keeps it in 0..65535.
            angle = pathPoints[node * 5 + 2] + 32768;
        }
        targetHeading = angle & 0xffff;
    }

    public void alignWith(int index) {
        int savedHeading = heading;
        int oldNode = nearestNode;
        // Path coordinates are shifted up 4 bits to match world units.
        int pathX = game.actors[index].pathPoints[game.actors[index].nearestNode * 5 + 0] << 4;
        int pathZ = game.actors[index].pathPoints[game.actors[index].nearestNode * 5 + 1] << 4;
        int dx = worldX - pathX;
        int dz = worldZ - pathZ;
        // The offset from the other actor's nearest node is moved onto the game origin.
        worldX = game.originX + dx;
        worldZ = game.originZ + dz;
        snapToPath();
        // snapToPath overwrites heading, so the saved value is put back.
        heading = savedHeading;
        int steps;
        if (oldNode <= nearestNode) {
            steps = nodeSteps - 1;
        } else {
            steps = nodeSteps + 1;
        }
        nodeSteps = steps;
    }

    public void snapToPath() {
        wheels[0].resetCounters();
        wheels[1].resetCounters();
        wheels[2].resetCounters();
        wheels[3].resetCounters();
        // 2^30 is larger than any distance found. If nodeCount is 0, node 0 is still used below.
        int best = 1073741824;
        int bestIndex = 0;
        for (int node = 0; node < nodeCount; node++) {
            // Subtraction binds before the shift. Scaling down by 16 before squaring keeps distSq
            // within int range.
            int dx = worldX - (pathPoints[node * 5 + 0] << 4) >> 4;
            int dz = worldZ - (pathPoints[node * 5 + 1] << 4) >> 4;
            int distSq = dx * dx + dz * dz;
            // On ties the first node found stays.
            if (best > distSq) {
                best = distSq;
                bestIndex = node;
            }
        }
        nearestNode = bestIndex;
        // The node angle is 16-bit. 16384 adds a quarter turn, and << 8 moves it into the 24-bit
        // heading.
        heading = (pathPoints[nearestNode * 5 + 2] & 0xffff) + 16384 << 8;
    }

    public void resetColors() {
        for (int i = 0; i < 4; i++) {
            colorSlots[i] = -1;
        }
        // Slot 0 alone gets a colour; the other three stay -1.
        colorSlots[0] = 10921638;
        propModelB = 0;
        propModelC = 0;
        propModelA = 0;
    }

    private int toLocalY(int value) {
        int offset = value - background;
        // bestScore is a shift. Positive values scale down toward local units and negative values
        // scale up. The toWorld methods invert this and lose the dropped low bits.
        if (bestScore >= 0) {
            return offset >> bestScore;
        }
        return offset << -bestScore;
    }

    private int toLocalZ(int value) {
        int offset = value - boostTimer;
        if (bestScore >= 0) {
            return offset >> bestScore;
        }
        return offset << -bestScore;
    }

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

    public int lineHeight() {
        boolean valid;
        if (cursor < 0) {
            valid = false;
        } else {
            valid = true;
        }
        GameCanvas.assertTrue(valid, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndshare\\cfont_share.hpp", 240);
        // The low 16 bits are read as a signed short, and 2 is added.
        return (short) ((game.fontData[cursor + 0] & 0xffff) >> 0) + 2;
    }

    public void nextPhase() {
        flagMask++;
        posX = 0;
    }

    public void resetState() {
        cursor = -1;
        worldX = -1;
        heading = 0;
        green = 0;
        blue = 0;
        carType = 0;
    }

    public void resetCounters() {
        cellSize = -1;
        elevation = 0;
        posX = 0;
        bestScore = 0;
    }

    public void releaseModel() {
        // -1 means no model, so queued events run only for a real cursor.
        if (cursor >= 0) {
            game.runQueuedEvents(cursor);
        }
        cursor = -1;
    }

    public void resetProfile() {
        try {
            // A missing store is fine. Any other failure falls back to clearProfile. A fresh
            // profile is saved in both cases.
            RecordStore.deleteRecordStore("FFF_profile");
        } catch (RecordStoreNotFoundException notfound) {
        } catch (RecordStoreException exception) {
            clearProfile();
        }
        saveProfile(false);
    }

    public void clearProfile() {
        try {
            RecordStore.deleteRecordStore("FFF_profile");
        } catch (RecordStoreException recordstoreexception) {
        }
        // State is reset even when the delete failed.
        resetState2();
        System.err.println("Profile Cleared");
    }

    private static void stopPlayer(Player pPlayer) {
        try {
            // Only a started player is stopped. A MediaException is ignored.
            if (pPlayer.getState() == Player.STARTED) {
                pPlayer.stop();
            }
        } catch (MediaException mex) {
        }
    }

    public static DataInputStream openDataStream(HttpConnection connection) {
        try {
            int code;
            try {
                // A failed status read counts as code 0, which returns null.
                code = connection.getResponseCode();
            } catch (IOException ioex) {
                code = 0;
            }
            if (code == HttpConnection.HTTP_OK) {
                DataInputStream dis = ((InputConnection) connection).openDataInputStream();
                // Skips a header of long, int, UTF string and int. The caller then reads from the
                // data that follows it.
                dis.readLong();
                dis.readInt();
                dis.readUTF();
                dis.readInt();
                return dis;
            }
            return null;
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    public void stopSound(int index) {
        // -1 stands for every sound.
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

    private Player findPlayerById(int id) {
        // Checks the three partner slots and returns the first match, or null.
        for (int i = 0; i < 3; i++) {
            if (partners[i] != null && partners[i].carType == id) {
                return partners[i].player;
            }
        }

        return null;
    }

    public void stopPlayerById(int index) {
        try {
            for (int i = 0; i < 3; i++) {
                if (partners[i] != null && partners[i].carType == index) {
                    // Stop, remove the listener, deallocate, then close. Only the first matching
                    // slot is released. If a step throws, the later steps and the slot clearing
                    // are skipped.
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

}
