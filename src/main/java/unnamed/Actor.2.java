/*
 * Actor simulates one vehicle in an M3G race scene, with fixed-point integers throughout.
 * updateMotion is the per-frame step. It copies the Transform into bestLapsB, places four body
 * corners with rotatePoint, probes the track under each corner into the matching wheels entry, and
 * pushes the velocity (posX, boostTimer) back toward the probed surface. It then calls integrate,
 * updateTransform and updateWheels in that order. colorSlots and bounds are scratch arrays shared
 * between updateMotion and rotatePoint, and reset returns a pooled Actor to its starting values so
 * it can be reused.
 */
package unnamed;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexArray;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class Actor implements PlayerListener
{
    public static String title;
    /**
     * Starts true for the whole class; nothing shown here clears it.
     */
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
    public Transform transform;
    public int posX, worldX;
    public int worldZ, altitude;
    public int heading;
    private int frameAngle;
    public int avgSpeed;
    public int lapProgress;
    public int aiState, maxSpeed, green;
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

    private Actor probe;
    /**
     * Four probe records, one per body corner, created in the constructor; a cellSize of -1 on a
     * probe means the last track lookup found no surface.
     */
    public Actor[] wheels;
    public int animType;
    private int cosHeading, normalZ;
    private int forwardDist;
    private int lastAngle;
    /**
     * Five shorts per path node: index 0 is X, index 1 is Y (stored negated in the wheels) and
     * index 3 is the track cell.
     */
    public short[] pathPoints;
    public int entryCount, brakeForce;
    public boolean behindCamera;
    public int bestScore;
    private int flashState;
    private int count2;
    public boolean police;
    public int animSpeed;
    public Actor followTarget;
    public int animFrame, accelX;
    public int cameraAngle;
    private int gripDivisor;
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
    /**
     * Holds the 4x4 transform matrix as 16.16 fixed point, refreshed at the start of each
     * collision pass in updateMotion.
     */
    public int[] bestLapsB;
    private int count3;
    /**
     * Output of rotatePoint: the corner offset as X, Y and Z.
     */
    public int[] colorSlots;
    public int boostCharges;
    private int lapCount;
    private int axisProjW;
    /**
     * Per-corner depth below the ground from the last collision pass, or 0 when that corner is not
     * below it.
     */
    public int[] bounds;
    public boolean backwards;
    private int bumpCount;
    private int gapTop;
    private int lateralSpeed;
    private int cameraLimit;
    private int angleTimer;
    private boolean braking;
    private int cooldown;
    private int grip;
    private int brake;
    private int frameCount;
    private int angleStep;
    public int rollAngle;
    public int rollRate;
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



    // smooths accel and flips the swing direction once it passes +/-64
    private void updateDirection()
    {
        if (this.backwards == false)
        {
            // Exponential smoothing: old accel keeps 200/256 and the new projection of velocity
            // onto (normalZ, cosHeading) adds 56/256. From accel 0 with a projection of 256, accel
            // becomes 56.
            this.accel = this.accel * 200 + (this.posX * this.normalZ + this.boostTimer * this.cosHeading >> 10) * 56;
            this.accel >>= 8;
            // Hysteresis: the state turns backwards only below -64 and returns forward only above
            // 64, so values between them keep the current state.
            this.backwards = this.accel < -64 ? true : false;
        } else
        {
            // While backwards, the reference direction is mirrored and frameAngle is turned half a
            // circle (32768 of 65536) before smoothing, so the projection is taken against the
            // reversed axis.
            this.normalZ = -this.normalZ;
            this.cosHeading = -this.cosHeading;
            this.lastAngle = -this.lastAngle;
            this.frameAngle += 32768;
            this.frameIndex = -this.frameIndex;
            this.accel = this.accel * 200 + (this.posX * this.normalZ + this.boostTimer * this.cosHeading >> 10) * 56;
            this.accel >>= 8;
            this.backwards = this.accel > 64 ? false : true;
        }
        if (this.appearanceChanged)
        {
            this.normalZ = -this.normalZ;
            this.cosHeading = -this.cosHeading;
            this.lastAngle = -this.lastAngle;
            this.frameAngle += 32768;
        }
        // Keeps frameAngle in 0..65535 after any half-turn additions.
        this.frameAngle &= 65535;
    }


    public void reset(int minimapIndex)
    {
        if (this.copy == null)
        {
            // The copy is created only once and then kept across later resets.
            this.copy = new Actor(this.game, false);
        }
        this.contactCount = minimapIndex;
        this.pathPoints = null;
        this.nodeCount = 0;
        this.currentPath = null;
        this.adjacent = null;
        this.police = false;
        this.isHuman = false;
        this.count2 = 0;
        this.count = 0;
        this.braking = false;
        this.isCoasting = false;
        this.appearanceChanged = false;
        this.backwards = false;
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
        // maxSpeed and green start equal; updateMotion restores maxSpeed from green each frame,
        // and frictionCoef from blue the same way.
        this.maxSpeed = 14000;
        this.green = 14000;
        this.dragCoef = 100;
        this.frictionCoef = 85;
        this.blue = 85;
        this.cameraDist = 128;
        // Must follow the maxSpeed assignment, since it copies that value.
        this.avgSpeed = this.maxSpeed;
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
        this.gripDivisor = 0;
        this.brake = 0;
        this.cameraAngle = 112;
        this.health = 0;
        new Actor();
    }



    private void applyDrive(int dt)
    {
        // Brake is applied at 4 units per ms, or 6 for police, never exceeding |brakeForce|.
        // With dt 16 and accelX 16384 (1.0 in Q14), posX drops by 64.
        int brakeRate = 4;

        if (this.police)
        {
            brakeRate += 2;
        }
        // A positive brakeForce slows the velocity along (accelX, carType) and a negative one
        // speeds it up; in both cases the amount is capped at brakeForce's magnitude. For police
        // with dt 16, the step is 96, so a brakeForce of 50 is applied as 50.
        if (this.brakeForce > 0)
        {
            int step = dt * brakeRate;
            int amount = step <= this.brakeForce ? step : this.brakeForce;
            this.posX -= this.accelX * amount >> 14;
            this.boostTimer -= this.carType * amount >> 14;
        } else if (this.brakeForce < 0)
        {
            int amount = dt * brakeRate;
            if (amount > -this.brakeForce) amount = -this.brakeForce;
            this.posX += this.accelX * amount >> 14;
            this.boostTimer += this.carType * amount >> 14;
        }
    }


    /**
     * Places one corner of the body box by combining two axis vectors, each in 16.16, scaled by
     * ±elevation and ±halfWidth, then shifting out the 16 fraction bits.
     */
    private void rotatePoint(int quadrant, int baseZ, int x, int y, int z, int cx, int cy, int cz)
    {
        int dstX;
        int dstY;
        int dstZ;
        // Quadrant picks the sign pair (elevation, halfWidth): 0 is (+,+), 1 is (+,-), 2 is (-,+),
        // and 3 or any other value is (-,-). With x at 65536 (1.0), cx at 0 and elevation 580,
        // corner 0 gets dstX 580.
        switch (quadrant)
        {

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
        // Shifts the height from the body centre to ride height, so baseZ raises the corners as
        // seen by ground checks.
        dstZ += this.cursor - baseZ;
        this.colorSlots[0] = dstX;
        this.colorSlots[1] = dstY;
        this.colorSlots[2] = dstZ;
    }

    // copies one path point into the four wheel contacts and looks up its ground height
    private void loadWheels(int node)
    {
        Actor trackMesh;
        // Node 2, for example, reads pathPoints[10], [11] and [13].
        int base = node * 5;

        int c = base + 3;
        this.wheels[0].cellSize = this.pathPoints[c];
        int x = base + 0;
        // Path coordinates are widened by 12 bits to the wheel coordinate scale.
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

        trackMesh = this.game.leftPanel;
        Actor wheel = this.wheels[0];
        // Only wheel 0 is sampled. If it has no cell, it keeps its previous elevation, and that
        // value is still copied to the other three wheels.
        if (wheel.cellSize != -1) {
            int height = trackMesh.toWorldY(trackMesh.heightAt(wheel.cellSize, trackMesh.toScaledDepth(wheel.bestScore), trackMesh.toScaledX(wheel.posX)));
            wheel.elevation = height;
        }
        this.wheels[1].elevation = this.wheels[0].elevation;
        this.wheels[2].elevation = this.wheels[0].elevation;
        this.wheels[3].elevation = this.wheels[0].elevation;
    }


    public Actor(RaceScene game, boolean unused, boolean initTransforms)
    {
        this.game = game;
        // Stays -1 until reset assigns a minimap index.
        this.contactCount = -1;
        this.bestLapsB = new int[16];
        this.wheels = new Actor[4];
        this.bounds = new int[4];
        this.colorSlots = new int[3];
        this.aiResult = new int[3];
        this.copy = null;
        this.probe = new Actor();
        this.transform = new Transform();
        for (int i = 0; i < 4; ++i)
        {
            this.wheels[i] = new Actor();
        }
    }



    public void updateMotion(int dt, int pushScale)
    {
        // A finished vehicle is frozen: no motion and no collision pass.
        if (this.finished) return;

        // After 3000 ms of age, while player2 is neither kind 2 nor finished, motion is delegated
        // to advanceMotion and the four-corner collision pass is skipped.
        if (this.ageMillis > 3000 && this.game.player2.kind != 2 && !this.game.player2.finished)
        {
            this.advanceMotion(dt);
            return;
        }

        boolean restore = false;

        int savedPosX = this.posX;
        int savedBoostTimer = this.boostTimer;

        // On the first frame after spawning, velocity is saved and restored after the corner
        // pushes. Position still advances, but the pushes do not change the spawn velocity.
        if (this.justSpawned)
        {
            restore = true;
            this.justSpawned = false;
        }

        this.transform.get(this.game.matrixB);
        for (int x = 0; x < 16; ++x)
        {
            // Converts each float matrix entry to 16.16 fixed point, so 1.0 becomes 65536.
            this.bestLapsB[x] = (int) (this.game.matrixB[x] * 65536.0F);
        }

        int rideHeight = 70;

        // A negative index 5 means the body is tipped past horizontal. The shift rounds any value
        // in (-1.0, 0) down to -1, so rideHeight becomes 70 + 350 = 420 whether partly or fully
        // inverted.
        if (this.bestLapsB[5] < 0)
        {
            rideHeight += (this.bestLapsB[5] >> 16) * -350;
        }

        // Predicted position is velocity times dt in ms, divided by 1024; a posX of 1024 over 16
        // ms moves 16 units.
        int nextX = this.worldX + (this.posX * dt >> 10);
        int nextZ = this.worldZ + (this.boostTimer * dt >> 10);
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

            // Each corner reuses two matrix axes with sign swaps to match the track's axis
            // convention; the result comes back through colorSlots.
            this.rotatePoint(corner, rideHeight, bestLapsB[8], -bestLapsB[10], -bestLapsB[6], bestLapsB[0], -bestLapsB[2], bestLapsB[4]);

            offsetX = this.colorSlots[0];
            offsetY = this.colorSlots[1];
            offsetZ = this.colorSlots[2];

            this.bounds[corner] = 0;
            int cornerZ = nextZ + offsetY;
            int cornerX = nextX + offsetX;
            // Coordinates are widened by 8 bits and Z is negated for the track lookup, which fills
            // this corner's wheel with the surface point, cell and elevation.
            this.game.leftPanel.walkTriangle(cornerX << 8, -cornerZ << 8, this.wheels[corner]);

            if (this.wheels[corner].cellSize != -1)
            {
                // Elevation is narrowed back by 8 bits to the corner offset scale before comparing
                // heights.
                int ground = this.wheels[corner].elevation >> 8;
                if (offsetZ < ground)
                {
                    below++;
                    this.bounds[corner] = ground - offsetZ;
                }
                ++contacts;
                int dx = (cornerX << 8) - this.wheels[corner].bestScore;
                // The push is the gap between the corner and the surface point, divided by 64 and
                // scaled by pushScale/256. A dx of 6400 with pushScale 655 gives 100*655>>8 = 255.
                int pushX = (dx >> 6) * pushScale >> 8;
                heightSum += ground;
                int dz = (cornerZ << 8) + this.wheels[corner].posX;
                this.posX -= pushX;
                int pushZ = (dz >> 6) * pushScale >> 8;
                this.boostTimer -= pushZ;
                if (pushX != 0 || pushZ != 0)
                {
                    // impact is the push length squared divided by 8192, so the threshold of 1000
                    // is crossed when the push length exceeds about 2862.
                    int impact = (pushX * pushX + pushZ * pushZ) >> 13;
                    if (impact > 1000)
                    {
                        this.handleContact(impact, null);
                    }
                }
                this.adjustSlope(dx, dz, offsetX, offsetY);
            }
            // The prediction is recomputed after each corner, so later corners see the velocity
            // already changed by earlier pushes.
            nextX = this.worldX + (this.posX * dt >> 10);
            nextZ = this.worldZ + (this.boostTimer * dt >> 10);
        }


        if (this.isHuman)
        {
            // No corner is below the ground. If health has fallen more than 200 below raceLength
            // and entryCount is positive, dropCount becomes 1 or 2 depending on the first effect's
            // frame index.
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
                // At least one corner is grounded. dropTimer is armed only when health lags
                // raceLength by more than 100, and health is then refilled to raceLength.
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

        // Undoes any per-frame changes to top speed and friction by copying back the base values.
        this.maxSpeed = this.green;
        this.frictionCoef = this.blue;
        this.worldX = nextX;
        this.worldZ = nextZ;

        if (restore)
        {
            this.posX = savedPosX;
            this.boostTimer = savedBoostTimer;
        }

        boolean skipIntegration = false;
        if (!skipIntegration)
        {
            // The corner counts and the summed ground height from the loop feed the integration
            // step.
            this.integrate(dt, pushScale, contacts, below, heightSum);
        }

        // The transform must be rebuilt before the wheels are positioned from it.
        this.updateTransform();
        this.updateWheels(dt);
    }

    private int displaySpeed() {
        // Reads the first actor's altitude, not this one's, and scales it by 1000/1024 and then
        // 572/65536. An altitude of 1024 shows as 8. The multiply by 1000 overflows int above
        // 2147483.
        return ((game.actors[0].altitude * 1000 >> 2) >> 8) * 572 >> 16;
    }

    public void settleOnTrack(int index) {
        setupForTrack(index);
        // Sets the height reference from the probed ground under wheel 0, narrowed by 8 bits.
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
        // Two 100 ms settle passes, with velocities zeroed after each, let the body drop onto the
        // surface without carrying any drift into the race.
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

    private void checkSideContact(int dirX, int dirZ, int velX, int velZ) {
        int touching = 0;
        // Cross product of the direction, narrowed by 8 bits, with the velocity, divided by 64:
        // its sign tells which side the velocity points to. With dirX 0 and dirZ 65536, side is 4
        // times velX.
        int side = (dirZ >> 8) * velX - (dirX >> 8) * velZ >> 6;
        if (side <= 0) {
            // A side of 0 changes nothing. A non-zero side arms contactTimer, and while felt is
            // not negative, lateralSpeed is pushed outward to side: down for negative values, up
            // for positive ones.
            if (side < 0) {
                touching = 1;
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

    public void alignWith(int index) {
        int savedHeading = heading;
        int oldNode = nearestNode;
        // Path coordinates are widened by 4 bits to world scale.
        int pathX = game.actors[index].pathPoints[game.actors[index].nearestNode * 5 + 0] << 4;
        int pathZ = game.actors[index].pathPoints[game.actors[index].nearestNode * 5 + 1] << 4;
        int dx = worldX - pathX;
        int dz = worldZ - pathZ;
        // Keeps this actor's offset from the reference actor's nearest node but rebases it on the
        // game origin. worldX 5000 with a node X of 300 (4800) becomes originX + 200.
        worldX = game.originX + dx;
        worldZ = game.originZ + dz;
        snapToPath();
        // Heading is restored because snapToPath may change it.
        heading = savedHeading;
        int steps;
        // nodeSteps is decreased when the nearest node index stays the same or rises after the
        // snap, and increased when it falls.
        if (oldNode <= nearestNode) {
            steps = nodeSteps - 1;
        } else {
            steps = nodeSteps + 1;
        }
        nodeSteps = steps;
    }
}
