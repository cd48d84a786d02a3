package unnamed;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexArray;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class Actor implements PlayerListener
{
    public static String title;
    public static boolean ready = true;
    public static MIDlet midlet;

    public Mesh shadowMesh;
    public boolean effectsEnabled;
    public int frameRate;
    public int cameraDist;

    public VertexArray vertices;
    public int hitTimer;
    public int delay;
    public int lap;

    public boolean finished;
    public int lapTime;

    public int bonus;
    public int distAlong;
    public int accel;
    public int frictionCoef;
    public int dragCoef;

    private int lastMode;

    public int halfLength, halfWidth;
    public int cameraHeight;
    public int elevation;

    public RaceScene game;
    public Player player;
    public Transform transform;
    public int posX, worldX;
    public int worldZ, altitude;
    public int heading;
    private int frameAngle;
    public int avgSpeed;
    public int lapProgress;
    public int aiState, jumpHeight, green;
    public boolean isCoasting;
    public int pitchAngle, angularVel;
    public int ageMillis;
    public int cursor;
    private int dustTimer;
    public int count;
    private int brakeTimer;
    private int frameIndex;
    private int idleTimer;
    public int blue;
    public short[] currentPath;
    public int nodeCount;
    public short[] adjacent;
    public short cellSize;
    public boolean isHuman;
    public int contactCount;

    private Actor parentActor;
    public Actor[] wheels;
    public int animType;
    private int cosHeading, normalZ;
    private int forwardDist;
    private int lastAngle;
    public short[] pathPoints;
    public Actor[] rivals;
    public int entryCount, brakeForce;
    public Actor[] attackers;
    public boolean behindCamera;
    public int bestScore;
    private int flashState;
    private int count2;
    public boolean assistSteer;
    public int animSpeed;
    public Actor followTarget;
    public int animFrame, accelX;
    public int cameraAngle;
    private int gear2;
    private int ammoCount;
    public int labelY, kind;
    private int bumpTimer;
    private int cosLook;
    private int blinkTimer;
    private int gapLeft;
    private int contactY;
    public int carType;
    private int forwardX;
    private int prevDistance;
    private int checkpoint;
    private int backLimit;
    private int endLimit;
    private int axisProjY, axisProjZ;
    public int barX, barY;
    public Actor copy;
    public int barW, barH;
    private int contactDepth;
    private int bonusTimer, gapRight;
    public int lastPlayer;

    public int health;
    public String[] labels;
    public int[] bestLapsB;
    private int count3;
    public int[] colorSlots;
    public int boostCharges;
    private int lapCount;
    private int axisProjW;
    public Actor[] partners;
    public int[] bounds;
    public boolean autoPilot;
    private int bumpCount;
    private int gapTop;
    public char[] fontGlyphs;
    private int lateralSpeed;
    private int cameraLimit;
    private int angleTimer;
    private boolean airborne;
    private int cooldown;
    private int grip;
    private int brake;
    private int frameCount;
    private int angleStep;
    public int rollAngle;
    public int rollRate;
    public Actor[] parts;
    public int[] aiResult;
    public boolean appearanceChanged;
    public boolean justSpawned;
    public Mesh mesh;
    public boolean dirty;
    public int boostTimer;
    public int childCount;
    private int curvature;
    public int appearanceIndex;
    public int duration;
    private int axisProjX;
    private int contactX;


    public void selectByKey(int keyY)
    {
        // Scans the first boostTimer parts. heading keeps its old value when no posX matches.
        for (int i = 0; i < this.boostTimer; i++)
        {
            if (this.parts[i].posX == keyY)
            {
                this.heading = i;
                break;
            }
        }
    }

    public void setPalette(int[] colors)
    {
        for (int i = 0; i < 4; i++)
        {
            // appearanceChanged is set only when a slot actually changes.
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

    public void setColor(int rgb)
    {
        // 0xRRGGBB is split into heading, green and blue. For example, 0x102030 gives 16, 32, 48.
        this.heading = (rgb >> 16) & 0xff;
        this.green = (rgb >> 8) & 0xff;
        this.blue = rgb & 0xff;
        if (this.cursor >= 0) this.findNearestWaypoint2();
    }

    public void setRgb(int r, int g, int b)
    {
        this.heading = r;
        this.green = g;
        this.blue = b;
        if (this.cursor >= 0) this.findNearestWaypoint2();
    }

    public void setVolume(int id, int volume)
    {
        // Maps volume 0..5 to a 0..100 level, so 3 gives 60.
        int level = volume * 100 / 5;
        Controllable player2 = this.findPlayerById(id);
        if (player2 != null)
        {
            ((VolumeControl) player2.getControl("VolumeControl")).setLevel(level);
        }
    }

    public void applyVolume()
    {
        int level = this.game.difficulty5 * 100 / 5;
        for (int i = 0; i < 3; i++)
        {
            if (this.partners[i] == null) continue;
            ((VolumeControl) ((Controllable) this.partners[i].player).getControl("VolumeControl")).setLevel(level);
        }
    }

    public void resetSounds()
    {
        try
        {
            for (int i = 0; i < 3; i++)
            {
                if (this.partners[i] == null) continue;
                this.stopPlayer(this.partners[i].player);
            }
            if (RaceScene.debugOutput)
            {
                this.game.difficulty5 = 0;
                this.applyVolume();
            }
        }
        catch (Error | Exception exception)
        {
            return;
        }
    }

    public void playLooped(int id)
    {
        Player player2 = this.findPlayerById(id);
        if (player2 == null)
            player2 = this.loadPlayer(id);
        if (player2 == null)
            return;
        try
        {
            for (int i = 0; i < 3; i++)
            {
                if (this.partners[i] == null) continue;
                this.stopPlayer(this.partners[i].player);
            }
            // -1 loops indefinitely. In MMAPI the loop count must be set while the player is
            // stopped, which is why the partners are stopped first.
            player2.setLoopCount(-1);
            player2.start();
        }
        catch (Error | Exception exception)
        {
        }
    }

    // plays a sound once; the same sound is not restarted within 1000 ms unless forced
    public void playOnce(int id, boolean retrigger)
    {
        // Returns only when not forced, the id matches the last one and under 1000 ms have passed.
        // After stopAll both fields are -1, so the next non-negative id always plays.
        if (!(retrigger || id != this.boostCharges || this.game.clock - this.bestScore >= 1000)) return;
        // boostCharges and bestScore serve here as the last sound id and its start time. reset and
        // clearLists also assign boostCharges.
        this.boostCharges = id;
        this.bestScore = this.game.clock;
        Player player2 = this.findPlayerById(id);
        if (player2 == null)
        {
            player2 = this.loadPlayer(id);
        }
        if (player2 == null)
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
            player2.setLoopCount(1);
            player2.start();
        }
        catch (Error | Exception exception)
        {
        }
    }

    public void stopAll()
    {
        this.bestScore = -1;
        this.boostCharges = -1;
        for (int i = 0; i < 3; i++)
        {
            if (this.partners[i] == null) continue;
            try
            {
                // Release order is stop, unlisten, deallocate, close. If any step throws, that
                // slot keeps its reference and the loop moves on to the next slot.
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

    public void clearLists()
    {
        int i;
        if (this.rivals != null)
        {
            // Only the counted entries are nulled. The counts are zeroed with the arrays so later
            // loops see nothing.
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

    // smooths accel and flips the swing direction once it passes +/-64
    private void updateSwing()
    {
        if (this.autoPilot == false)
        {
            // New accel = (old * 200 + projection * 56) / 256, so about 78% old and 22% new. From
            // 0 with a projection of 256 it becomes 56.
            this.accel = this.accel * 200 + (this.posX * this.normalZ + this.boostTimer * this.cosHeading >> 10) * 56;
            this.accel >>= 8;
            // Hysteresis: the mode switches on below -64 and back only above 64, so values in
            // between never toggle it.
            this.autoPilot = this.accel < -64 ? true : false;
        } else
        {
            // In flipped mode the axes are negated before projecting, so the projection is
            // measured against the reversed direction.
            this.normalZ = -this.normalZ;
            this.cosHeading = -this.cosHeading;
            this.lastAngle = -this.lastAngle;
            // Adding 32768 turns a 16-bit angle by half a turn. The mask below keeps it in
            // 0..65535.
            this.frameAngle += 32768;
            this.frameIndex = -this.frameIndex;
            this.accel = this.accel * 200 + (this.posX * this.normalZ + this.boostTimer * this.cosHeading >> 10) * 56;
            this.accel >>= 8;
            this.autoPilot = this.accel > 64 ? false : true;
        }
        // When both apply, this second negation cancels the one at the top of the flipped branch.
        if (this.appearanceChanged)
        {
            this.normalZ = -this.normalZ;
            this.cosHeading = -this.cosHeading;
            this.lastAngle = -this.lastAngle;
            this.frameAngle += 32768;
        }
        this.frameAngle &= 65535;
    }


    public void reset(int minimapIndex)
    {
        // copy is allocated once and reused by later resets.
        if (this.copy == null)
        {
            this.copy = new Actor(this.game, false);
        }
        this.contactCount = minimapIndex;
        this.pathPoints = null;
        this.nodeCount = 0;
        this.currentPath = null;
        this.adjacent = null;
        this.assistSteer = false;
        this.isHuman = false;
        this.count2 = 0;
        this.count = 0;
        this.airborne = false;
        this.isCoasting = false;
        this.appearanceChanged = false;
        this.autoPilot = false;
        this.dirty = false;
        this.finished = false;
        this.behindCamera = false;
        this.justSpawned = false;
        this.effectsEnabled = false;
        this.angleTimer = 0;
        this.hitTimer = 0;
        this.lastPlayer = 0;
        this.boostCharges = 3;
        this.count3 = 0;
        this.cursor = 0;
        this.worldZ = 0;
        this.worldX = 0;
        this.entryCount = 0;
        this.boostTimer = 0;
        this.posX = 0;
        this.heading = 0;
        this.delay = 0;
        this.pitchAngle = 0;
        this.lapProgress = 0;
        this.angularVel = 0;
        this.frameRate = 0;
        this.altitude = 0;
        this.brakeTimer = 0;
        this.idleTimer = 0;
        this.lastMode = 0;
        this.bumpTimer = 0;
        this.animSpeed = 0;
        this.grip = 0;
        this.barX = 0;
        this.barY = 0;
        this.barW = 0;
        this.barH = 0;
        this.labelY = 0;
        this.jumpHeight = 14000;
        this.green = 14000;
        this.dragCoef = 100;
        this.frictionCoef = 85;
        this.blue = 85;
        this.cameraDist = 128;
        // Must follow the jumpHeight assignment, since it copies that value.
        this.avgSpeed = this.jumpHeight;
        this.lap = 0;
        this.accel = 0;
        this.ageMillis = 0;
        this.lapTime = 0;
        this.aiState = 0;
        this.animType = 0;
        this.childCount = 0;
        this.bestScore = 0;
        this.frameIndex = 0;
        this.animFrame = 0;
        this.distAlong = 0;
        this.normalZ = 0;
        this.cosHeading = 0;
        this.frameAngle = 0;
        this.curvature = 0;
        this.lastAngle = 0;
        this.forwardDist = 0;
        this.prevDistance = 0;
        this.appearanceIndex = 0;
        this.accelX = 0;
        this.carType = 0;
        this.kind = 0;
        this.bonus = 0;
        this.brakeForce = 0;
        this.lateralSpeed = 0;

        this.frameCount = 0;
        this.forwardX = 0;
        this.cosLook = 0;
        this.gapLeft = 0;
        this.gapRight = 0;
        this.gapTop = 0;
        this.dustTimer = 0;
        this.duration = 0;

        this.cameraLimit = 0;
        this.bumpCount = 0;
        this.blinkTimer = 0;
        this.flashState = 0;

        this.cameraHeight = 250;
        this.halfLength = 540;
        this.halfWidth = 210;
        this.elevation = 580;

        this.backLimit = 0;
        this.endLimit = 0;
        this.lapCount = 0;
        this.checkpoint = 0;
        this.axisProjX = 0;
        this.axisProjY = 0;
        this.axisProjZ = 0;
        this.axisProjW = 0;

        this.ammoCount = 0;
        this.bonusTimer = 0;
        this.contactX = 0;
        this.contactY = 0;
        this.contactDepth = 0;

        this.angleStep = 0;
        this.rollAngle = 0;
        this.rollRate = 0;
        this.cooldown = 0;
        this.gear2 = 0;
        this.brake = 0;
        this.cameraAngle = 112;
        this.health = 0;
        new Actor();
    }


    // reads the glyph table of the font stored in resource 663
    public void loadFont(int resourceId)
    {
        // Events still queued for the previous font are run before cursor is switched to the new
        // one.
        if (this.cursor >= 0) this.game.runQueuedEvents(this.cursor);
        int index = 0;
        this.cursor = resourceId;
        this.game.runEvents(this.cursor);
        this.findNearestWaypoint2();
        int stream = this.game.readInt(663);
        // Glyph count is the top 16 bits of counters[664]. The short cast makes values above 32767
        // negative, which new char[] would reject.
        short glyphCount = (short) ((this.game.counters[664] & 0xFFFF0000) >> 16);
        this.fontGlyphs = new char[glyphCount];

        while (index < glyphCount)
        {
            this.fontGlyphs[index] = this.game.getChar(stream);
            ++index;
        }

        // The first two glyph entries, combined high byte first, must equal 143.
        RaceScene.assertCondition(((this.fontGlyphs[0] & 0xff) << 8 | this.fontGlyphs[1] & 0xff) == 143, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndshare\\cfont_share.hpp", 97);

        // angularVel carries the glyph count, and measureText bounds its table lookups with it.
        this.angularVel = glyphCount;
        this.game.showPage(663);
    }


    private void applyDrive(int dt)
    {
        // Brake is applied at 4 units per ms, or 6 with assistSteer, never exceeding |brakeForce|.
        // With dt 16 and accelX 16384 (1.0 in Q14), posX drops by 64.
        int flag = 4;

        if (this.assistSteer)
        {
            flag += 2;
        }
        if (this.brakeForce > 0)
        {
            int step = dt * flag;
            int amount = step <= this.brakeForce ? step : this.brakeForce;
            this.posX -= this.accelX * amount >> 14;
            this.boostTimer -= this.carType * amount >> 14;
        } else if (this.brakeForce < 0)
        {
            int amount = dt * flag;
            if (amount > -this.brakeForce) amount = -this.brakeForce;
            this.posX += this.accelX * amount >> 14;
            this.boostTimer += this.carType * amount >> 14;
        }
    }


    private void rotatePoint(int quadrant, int baseZ, int x, int y, int z, int cx, int cy, int cz)
    {
        int dstX;
        int dstY;
        int dstZ;
        switch (quadrant)
        {

            // quadrant chooses the signs of elevation and halfWidth: 0 (+,+), 1 (+,-), 2 (-,+), 3
            // (-,-). Products are 16.16, so >> 16 returns whole units.
            case 0:
                dstX = (x * this.elevation + cx * this.halfWidth) >> 16;
                dstY = (y * this.elevation + cy * this.halfWidth) >> 16;
                dstZ = (z * this.elevation + cz * this.halfWidth) >> 16;
                break;
            case 1:
                dstX = (x * this.elevation + cx * -this.halfWidth) >> 16;
                dstY = (y * this.elevation + cy * -this.halfWidth) >> 16;
                dstZ = (z * this.elevation + cz * -this.halfWidth) >> 16;
                break;
            case 2:
                dstX = (x * -this.elevation + cx * this.halfWidth) >> 16;
                dstY = (y * -this.elevation + cy * this.halfWidth) >> 16;
                dstZ = (z * -this.elevation + cz * this.halfWidth) >> 16;
                break;
            default:
                dstX = (x * -this.elevation + cx * -this.halfWidth) >> 16;
                dstY = (y * -this.elevation + cy * -this.halfWidth) >> 16;
                dstZ = (z * -this.elevation + cz * -this.halfWidth) >> 16;
        }
        dstZ += this.cursor - baseZ;
        // colorSlots[0..2] act as the output of this method, overwriting any palette values held
        // there.
        this.colorSlots[0] = dstX;
        this.colorSlots[1] = dstY;
        this.colorSlots[2] = dstZ;
    }

    // copies one path point into the four wheel contacts and looks up its ground height
    private void loadWheels(int wNum)
    {
        Actor dim;
        // pathPoints has 5 shorts per point: x at 0, y at 1 (negated), cell at 3. Coordinates are
        // shifted left 12 into the wheel scale.
        int base = wNum * 5;

        int c = base + 3;
        this.wheels[0].cellSize = this.pathPoints[c];
        int x = base + 0;
        this.wheels[0].bestScore = this.pathPoints[x] << 12;
        int y = base + 1;
        this.wheels[0].posX = -this.pathPoints[y] << 12;
        this.wheels[1].cellSize = this.pathPoints[c];
        this.wheels[1].bestScore = this.pathPoints[x] << 12;
        this.wheels[1].posX = -this.pathPoints[y] << 12;
        this.wheels[2].cellSize = this.pathPoints[c];
        this.wheels[2].bestScore = this.pathPoints[x] << 12;
        this.wheels[2].posX = -this.pathPoints[y] << 12;
        this.wheels[3].cellSize = this.pathPoints[c];
        this.wheels[3].bestScore = this.pathPoints[x] << 12;
        this.wheels[3].posX = -this.pathPoints[y] << 12;

        dim = this.game.leftPanel;
        Actor dimWheel = this.wheels[0];
        VertexArray vertexArray = dim.vertices;
        // Height is sampled only for wheel 0 and copied to the rest. Without a cell, wheel 0 keeps
        // its previous elevation.
        if (dimWheel.cellSize != -1) {
            int r2 = dim.toWorldY(dim.heightAt(dimWheel.cellSize, dim.toScaledDepth(dimWheel.bestScore), dim.toScaledX(dimWheel.posX)));
            dimWheel.elevation = r2;
        }
        this.wheels[1].elevation = this.wheels[0].elevation;
        this.wheels[2].elevation = this.wheels[0].elevation;
        this.wheels[3].elevation = this.wheels[0].elevation;
    }


    public Actor(RaceScene game, boolean unused, boolean initTransforms)
    {
        this.game = game;
        // contactCount stays -1 until reset assigns a minimap index.
        this.contactCount = -1;
        this.bestLapsB = new int[16];
        this.wheels = new Actor[4];
        this.bounds = new int[4];
        this.colorSlots = new int[3];
        this.aiResult = new int[3];
        this.copy = null;
        this.parentActor = new Actor();
        this.transform = new Transform();
        for (int i = 0; i < 4; ++i)
        {
            this.wheels[i] = new Actor();
        }
    }


    public int measureText(String text, int start, int length)
    {
        // cursor must be non-negative, which loadFont guarantees.
        RaceScene.assertCondition(this.cursor >= 0, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\cfont_java.hpp", 15);
        int end = start + length;

        int result = 0;
        while (start < end)
        {
            // Entry for a character is 10 + code * 10, so 'A' (65) reads index 660. Width is that
            // entry plus 8, and indices at or past the table size add nothing.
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
        // Lightness is (max + min) / 2 in 0..255. Saturation divides by the sum, or by 512 minus
        // the sum once lightness reaches 128.
        int min = g >= b ? b : g;
        min = r >= min ? min : r;
        int max = g <= b ? b : g;
        max = r <= max ? (g <= b ? b : g) : r;
        int delta = max - min;
        int lightness = (max + min) / 2;
        int hue, saturation;

        if (delta != 0)
        {

            if (lightness < 128)
            {
                saturation = (delta << 8) / (max + min);
            }
            else
            {
                saturation = (delta << 8) / (512 - max - min);
            }

            int rPart = (((((max - r) >> 3) + (delta >> 1)) << 8) / delta);
            int gPart = ((((max - g) >> 3) + (delta >> 1)) << 8) / delta;
            int bPart = ((((max - b) >> 3) + (delta >> 1)) << 8) / delta;

            // Hue spans 256 steps: red 0, green 85, blue 170. Pure red 255,0,0 gives bPart = gPart
            // = 158, so hue 0, with saturation 256.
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

            if (hue < 0)
            {
                hue += 256;
            } else if (hue > 256)
            {
                hue -= 256;
            }
        } else
        {

            // Grey input has no hue. Skipping the divisions also avoids dividing by a zero delta.
            saturation = 0;
            hue = 0;
        }
        dst[0] = hue;
        dst[1] = saturation;
        dst[2] = lightness;
    }


    public void update2(int dt, int pushScale)
    {
        if (this.finished) return;

        // Once older than 3000 ms, and while player2 is neither kind 2 nor finished, only
        // advanceMotion runs and all ground probing is skipped.
        if (this.ageMillis > 3000 && this.game.player2.kind != 2 && !this.game.player2.finished)
        {
            this.advanceMotion(dt);
            return;
        }

        boolean restore = false;

        // When justSpawned is set, the corner pushes below still move worldX/worldZ, but the
        // velocities are put back to these values afterwards.
        int savedPosX = this.posX;
        int savedBoostTimer = this.boostTimer;

        if (this.justSpawned)
        {
            restore = true;
            this.justSpawned = false;
        }

        this.transform.get(this.game.matrixB);
        for (int x = 0; x < 16; ++x)
        {
            // Converts the transform matrix to 16.16 fixed point. M3G's Transform.get fills it
            // row-major, so index 5 is the Y component of the local Y axis.
            this.bestLapsB[x] = (int) (this.game.matrixB[x] * 65536.0F);
        }

        int fl = 70;

        // A negative index 5 means the body is tipped past horizontal. The shift rounds any value
        // in (-1.0, 0) down to -1, so fl becomes 70 + 350 = 420 whether partly or fully inverted.
        if (this.bestLapsB[5] < 0)
        {
            fl += (this.bestLapsB[5] >> 16) * -350;
        }

        int xA = this.worldX + (this.posX * dt >> 10);
        int zA = this.worldZ + (this.boostTimer * dt >> 10);
        int offsetX = 0;
        int offsetY = 0;
        int contacts = 0;
        int below = 0;
        int heightSum = 0;
        int offsetZ = 0;


        for (int corner = 0; corner < 4; ++corner)
        {
            this.colorSlots[0] = offsetX;
            this.colorSlots[1] = offsetY;
            this.colorSlots[2] = offsetZ;

            this.rotatePoint(corner, fl, bestLapsB[8], -bestLapsB[10], -bestLapsB[6], bestLapsB[0], -bestLapsB[2], bestLapsB[4]);

            offsetX = this.colorSlots[0];
            offsetY = this.colorSlots[1];
            offsetZ = this.colorSlots[2];

            this.bounds[corner] = 0;
            int cornerZ = zA + offsetY;
            int cornerX = xA + offsetX;
            // Corner coordinates go to walkTriangle shifted left by 8 with Z negated.
            // wheels[corner] receives the hit cell and ground height, and cellSize -1 means no
            // ground was found.
            this.game.leftPanel.walkTriangle(cornerX << 8, -cornerZ << 8, this.wheels[corner]);

            if (this.wheels[corner].cellSize != -1)
            {
                int ground = this.wheels[corner].elevation >> 8;
                // bounds[corner] holds the penetration depth of a corner below the ground, and 0
                // otherwise.
                if (offsetZ < ground)
                {
                    below++;
                    this.bounds[corner] = ground - offsetZ;
                }
                ++contacts;
                int dx = (cornerX << 8) - this.wheels[corner].bestScore;
                // Push is the corner's offset from the ground point, scaled by pushScale/256. For
                // example, dx 6400 with pushScale 256 gives (100 * 256) >> 8 = 100.
                int pushX = (dx >> 6) * pushScale >> 8;
                heightSum += ground;
                int dz = (cornerZ << 8) + this.wheels[corner].posX;
                this.posX -= pushX;
                int pushZ = (dz >> 6) * pushScale >> 8;
                this.boostTimer -= pushZ;
                if (pushX != 0 || pushZ != 0)
                {
                    // Squared push >> 13. It exceeds 1000 once the combined push is above about
                    // 2862, since 2862² / 8192 ≈ 1000.
                    int impact = (pushX * pushX + pushZ * pushZ) >> 13;
                    if (impact > 1000)
                    {
                        this.handleContact(impact, null);
                    }
                }
                this.adjustSlope(dx, dz, offsetX, offsetY);
            }
            // Position is recomputed after every corner, so each later corner is probed with the
            // velocity already pushed by the earlier ones. Changing the corner order changes the
            // result.
            xA = this.worldX + (this.posX * dt >> 10);
            zA = this.worldZ + (this.boostTimer * dt >> 10);
        }


        // For the human car, any corner below ground refreshes health to raceLength and clears
        // dropCount. With no corner down, dropCount is raised only when health has fallen more
        // than 200 behind raceLength and entryCount is positive.
        if (this.isHuman)
        {
            if (below <= 0)
            {
                if (this.health < this.game.raceLength - 200 && this.entryCount > 0)
                {
                    if (this.game.effects[0].frameIndex > 0)
                    {
                        this.game.dropCount = 1;
                    } else
                    {
                        this.game.dropCount = 2;
                    }
                }
            } else
            {
                if (this.health < this.game.raceLength - 100)
                {
                    this.game.dropTimer = 1000;
                }
                this.game.dropCount = 0;
                this.game.cameraActive = true;
                this.game.applyRenderState();
                this.health = this.game.raceLength;
            }
        }

        this.jumpHeight = this.green;
        this.frictionCoef = this.blue;
        this.worldX = xA;
        this.worldZ = zA;

        if (restore)
        {
            this.posX = savedPosX;
            this.boostTimer = savedBoostTimer;
        }

        boolean skipIntegration = false;
        if (!skipIntegration)
        {
            this.integrate(dt, pushScale, contacts, below, heightSum);
        }

        this.updateTransform();
        this.updateWheels(dt);
    }

    // shifts pixels whose green outweighs twice their red toward the colour in colorSlots[0]
    private void tintPalette(int[] out, int[] src)
    {
        // A colour of zero or below leaves out untouched.
        if (this.colorSlots[0] < 1)
            return;

        int tgtRgb = this.colorSlots[0];

        int[] baseHsl = new int[3];
        int[] targetHsl = new int[3];
        int[] pixelHsl = new int[3];

        rgbToHsv(baseHsl, (src[0] & 0xff0000) >> 16, (src[0] & 0xff00) >> 8, src[0] & 0xff);
        rgbToHsv(targetHsl, (tgtRgb & 0xff0000) >> 16, (tgtRgb & 0xff00) >> 8, tgtRgb & 0xff);

        // Scale factors in 1/256 units. 255 plus the difference between the target's and the base
        // colour's saturation or lightness.
        int satScale = 255 + targetHsl[1] - baseHsl[1];
        int lightScale = 255 + targetHsl[2] - baseHsl[2];

        int length = out.length;
        for (int i = 0; i < length; i++)
        {
            // Only pixels with green above twice their red are rewritten. Others keep what out
            // already holds, and src must be at least as long as out.
            int red2 = ((src[i] & 0xff0000) >> 16) * 2;
            int pixelGreen = (src[i] & 0xff00) >> 8;
            int pixel = src[i];
            if (pixelGreen > red2)
            {
                int grey;
                // Above 190, grey rises from 0 to 190 at green 255, since (255 - 190) * 190 / 65 =
                // 190, which lightens the brightest greens.
                if (pixelGreen > 190)
                {
                    grey = (pixelGreen - 190) * 190 / 65;
                } else
                {
                    grey = 0;
                }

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
                        // HSL to RGB in 0..255 units: upper is L(1 + S) below half lightness and L
                        // + S - LS above it.
                        upper = light * (255 + sat) >> 8;
                    } else
                    {
                        upper = light + sat - (sat * light >> 8);
                    }
                    int lower = 2 * light - upper;
                    // ±85 is a third of the 256-step hue circle for red and blue. The green result
                    // reuses light.
                    outRed = hueToChannel(lower, upper, hue + 85);
                    light = hueToChannel(lower, upper, hue);
                    outBlue = hueToChannel(lower, upper, hue - 85);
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
                    outBlue = light;
                    outRed = light;
                }

                // Alpha is forced fully opaque.
                out[i] = 0xff000000 | (outRed << 16 | light << 8 | outBlue);
            }
        }
    }

}
