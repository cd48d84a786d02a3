/*
 * Drives one car in a race scene and draws it. updateTrail either records this car's position into
 * a ring of waypoints or, for a follower, steers along the leader's ring, which it shares by
 * reference. avoidTraffic and followLeader pass targets through the three-slot avoidance array.
 * renderInView culls the car against the camera, draws its shadow from the model's shared buffers,
 * then calls draw on the model actor with this car's transform; draw renders body, wheels, lights,
 * exhaust and sparks. steerPlayer turns key flags into steerInput and steerVelocity through
 * exponential decay from scene.decay.
 */
package unnamed;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

// The car role of Actor: trail recording and following, rival avoidance,
// steering physics, and rendering of the shadow, body, wheels, lights, exhaust and sparks.
public final class Actor implements PlayerListener
{
    public static MIDlet   midlet;
    public static String   title;
    private int            previousHeight;
    private int            slip;
    private int            lateralOffset;
    private int            targetAngle;
    private int            yawRate;
    private boolean        showLights;
    private int            steerInput;
    private int            wheelsOnGround;
    private int            idleTimer;
    private int            stepCounter;
    private int            turboFrames;
    private int            turboCharge;
    /**
     * Four wheel actors; renderInView reads their posX, posY and posZ for the shadow corners, so
     * the array needs at least four entries.
     */
    public Actor[]         wheels;
    public int             steerAngle;
    public VertexBuffer    sparkVertices;
    public int             yaw;
    public TriangleStripArray sparkStrips;
    // trail of waypoints, five shorts each: x, z, heading, and two spare slots
    public short[]         trailPoints;
    public float[][]       sparkPositions;
    public int             aiState;
    /**
     * Number of five-short slots in the trail ring; waypoint wraps modulo this value.
     */
    public int             trailLength;
    /**
     * For the recording car, the next trail slot to write; for a follower, the slot it is steering
     * towards.
     */
    public int             waypoint;
    public float           sparkScale;
    public int             turnSignal;
    public int             engineForce;
    public boolean         effectsEnabled;
    /**
     * Twelve shorts, the x, y, z of four shadow vertices, rewritten by renderInView before each
     * shadow render.
     */
    public short[]         shadowPoints;
    /**
     * Per-wheel vertical offset in 1/256 units, since draw scales it by 0.00390625.
     */
    public short[]         wheelOffsets;
    public int             posY;
    public boolean         recordsTrail;
    public RaceScene       scene;
    public int             posZ;
    public boolean         signalling;
    public Mesh            bodyMesh;
    /**
     * Actor whose meshes, shadow buffers and light, wheel and exhaust positions are used to draw
     * this car; draw runs on it, so it also reads the model's own steerAngle, progress and yaw.
     */
    public Actor           model;
    /**
     * Per-spark texture scroll, kept in 16 bits by the mask in renderSparks.
     */
    public int[]           sparkScroll;
    public Mesh            detailMesh;
    // working {ranking index, lateral difference, gap / steer}
    public int[]           avoidance;
    public int             handling;
    public Actor[]         linkedActors;
    public int             steerVelocity;
    public Actor[]         nearbyActors;
    /**
     * Lags behind yaw; renderSparks tilts the sparks by the difference between the two.
     */
    public int             smoothedYaw;
    public boolean         finished;
    public int             throttle;
    public int             slot;
    public boolean         reversing;
    public int[]           markers;
    public int             baseHeight;
    public VertexArray     shadowPositions;
    public int             airTime;
    public boolean         needsReset;
    public int[]           params;
    public int             slope;
    public boolean         culled;
    public VertexBuffer    shadowBuffer;
    public boolean         crashed;
    public int             progress;
    public TriangleStripArray shadowStrips;
    public int             score;
    public int             worldZ;
    public float[][]       wheelPositions;
    public int             exhaustFrame;
    public int             rank;
    public float[][]       lightPositions;
    public int             spinTime;
    public float[][]       exhaustPositions;
    public boolean         disabled;
    public int             bump;
    public int             worldX;
    public Appearance      sparkAppearance;
    public int             variant;
    public Appearance[]    exhaustAppearances;
    public int             stuckTime;
    public VertexBuffer    exhaustVertices;
    public int             carType;
    public TriangleStripArray exhaustStrips;
    public int             topSpeed;
    public int             acceleration;
    public int             brakePower;
    public int             speed;
    public Transform       transform;
    public int             cameraDistance;
    public int             facing;
    public int             pitchRate;
    public int             wheelSpeed;
    public int             pitch;
    public int             posX;

    // records the player's trail, or follows the recorded trail of the leader
    private void updateTrail(int delta)
    {
        int heading;
        // Mode 2 is the trail mode: one car records and the others follow its trail.
        if (scene.raceConfig.mode == 2)
        {
            if (recordsTrail)
            {
                // Large starting distance, so the first point is stored when waypoint is zero.
                int lastDistance = 268435455;
                if (waypoint > 0)
                {
                    short lastX = trailPoints[(waypoint - 1) * 5 + 0];
                    short lastZ = trailPoints[(waypoint - 1) * 5 + 1];
                    // Positions are kept at world coordinates shifted right by four, the same
                    // scale the trail uses.
                    int dxPrev = lastX - (worldX >> 4);
                    int dzPrev = lastZ - (worldZ >> 4);
                    lastDistance = dxPrev * dxPrev + dzPrev * dzPrev;
                }
                // A new point is stored only once the car is at least 100 scaled units from the
                // last one, since 100 squared is 10000.
                if (lastDistance >= 10000)
                {
                    trailPoints[waypoint * 5 + 0] = (short) (worldX >> 4);
                    trailPoints[waypoint * 5 + 1] = (short) (worldZ >> 4);
                    // Heading is facing cut to 16 bits, less a quarter of the 65536 turn, masked
                    // to 16 bits before it is stored as a short.
                    trailPoints[waypoint * 5 + 2] = (short) ((facing >> 8) - 16384 & 0xffff);
                    if (waypoint > 0)
                    {
                        // Once a later point exists, the previous point's heading is replaced by
                        // the direction of the segment from it to this point, taken from the
                        // 24-bit angleOf result in the same way.
                        short segmentAngle = (short) (((RaceScene.angleOf(trailPoints[waypoint * 5 + 0] - trailPoints[(waypoint - 1) * 5 + 0], trailPoints[waypoint * 5 + 1] - trailPoints[(waypoint - 1) * 5 + 1])
                                & 0xffffff) >> 8) - 16384 & 0xffff);
                        trailPoints[(waypoint - 1) * 5 + 2] = segmentAngle;
                    }
                    waypoint = (waypoint + 1) % trailLength;
                }
                // Slots between this car and the follower (actors[1]) are filled with the current
                // position, so a follower that reaches them steers to where the recorder is now.
                // When the follower's index is lower, the fill wraps: with trailLength 50,
                // waypoint 40 and follower 10, slots 40 to 49 and 0 to 7 are filled.
                if (scene.actors[1].waypoint < waypoint)
                {
                    for (int point = waypoint; point < trailLength; point++)
                    {
                        trailPoints[point * 5 + 0] = (short) (worldX >> 4);
                        trailPoints[point * 5 + 1] = (short) (worldZ >> 4);
                        trailPoints[point * 5 + 2] = (short) ((facing >> 8) - 16384 & 0xffff);
                    }
                    for (int point = 0; point < scene.actors[1].waypoint - 2; point++)
                    {
                        trailPoints[point * 5 + 0] = (short) (worldX >> 4);
                        trailPoints[point * 5 + 1] = (short) (worldZ >> 4);
                        trailPoints[point * 5 + 2] = (short) ((facing >> 8) - 16384 & 0xffff);
                    }
                    return;
                }
                // Without wrap, waypoint 5 and follower 20 fill slots 5 to 17; if the follower is
                // two or fewer slots ahead nothing is written.
                for (int point = waypoint; point < scene.actors[1].waypoint - 2; point++)
                {
                    trailPoints[point * 5 + 0] = (short) (worldX >> 4);
                    trailPoints[point * 5 + 1] = (short) (worldZ >> 4);
                    trailPoints[point * 5 + 2] = (short) ((facing >> 8) - 16384 & 0xffff);
                }
                return;
            }
            // The follower uses the leader's array itself, so points written by the recorder are
            // seen at once.
            trailPoints = scene.actors[0].trailPoints;
            trailLength = scene.actors[0].trailLength;
            // Operator precedence subtracts first, then shifts: this is the leader-minus-self
            // vector in trail scale.
            int dx = scene.actors[0].worldX - worldX >> 4;
            int dz = scene.actors[0].worldZ - worldZ >> 4;
            int distanceSq = dx * dx + dz * dz;
            // far behind, stuck and slow: jump to the next waypoint
            if (distanceSq > 1000000 && stuckTime > 3000 && speed < 3000)
            {
                // The reset clears motion state, then places the car on the next waypoint; stored
                // coordinates are shifted back left by four.
                stuckTime = 0;
                waypoint = (waypoint + 1) % trailLength;
                bump = 0;
                pitch = 0;
                airTime = 0;
                spinTime = 0;
                steerVelocity = 0;
                worldX = trailPoints[waypoint * 5 + 0] << 4;
                worldZ = trailPoints[waypoint * 5 + 1] << 4;
                speed = 0;
                engineForce = 0;
                pitchRate = 0;
                posZ = 0;
                resetForTrack(waypoint);
            }
            // Within about 707 scaled units of the leader the car targets the slot just behind the
            // leader's, and dx and dz stay the vector to the leader, so the heading points at the
            // leader itself.
            if (distanceSq <= 500000)
            {
                if (scene.actors[0].waypoint > 0)
                {
                    waypoint = scene.actors[0].waypoint - 1;
                }
            }
            else
            {
                // Farther away, dx and dz become the vector to the current waypoint, which is
                // passed once the car is within about 224 units (50000 squared).
                dx = trailPoints[waypoint * 5 + 0] - (worldX >> 4);
                dz = trailPoints[waypoint * 5 + 1] - (worldZ >> 4);
                if (dx * dx + dz * dz < 50000)
                {
                    waypoint = (waypoint + 1) % trailLength;
                }
            }
            // The vector is negated and scaled up before angleOf; its result is masked to 24 bits
            // and shifted to a 16-bit heading.
            heading = (RaceScene.angleOf(-dx << 20, -dz << 20) & 0xffffff) >> 8;
        }
        else
        {
            if (!reversing)
            {
                advanceAlongTrack(delta);
            }
            else
            {
                retreatAlongTrack();
            }
            // Outside trail mode the heading is targetAngle plus a quarter of the 65536 turn, read
            // after the track step has run.
            heading = targetAngle + 16384;
        }
        targetAngle = heading;
    }

    // steers away from the leader when close, else away from the nearest rival ahead
    private void avoidTraffic()
    {
        // Leader avoidance applies only outside trail mode and after 10000 elapsed.
        if (scene.raceConfig.mode != 2 && scene.elapsed > 10000)
        {
            int dx = scene.actors[0].worldX - worldX >> 4;
            int dz = scene.actors[0].worldZ - worldZ >> 4;
            int distanceSq = dx * dx + dz * dz;
            // Within about 141 scaled units of the leader this branch sets yaw and returns,
            // skipping rival avoidance.
            if (distanceSq < 20000)
            {
                int push;
                // Push goes to the opposite side from the leader; a tie in lateral offset pushes
                // negative.
                if (scene.actors[0].lateralOffset - lateralOffset >= 0)
                {
                    push = -5000;
                }
                else
                {
                    push = 5000;
                }
                yaw = push;
                // The push falls linearly with distance: at distanceSq 5000 a push of -5000
                // becomes -5000 * 15000 / 20000 = -3750.
                yaw = yaw * (20000 - distanceSq) / 20000;
                return;
            }
        }
        if (!crashed)
        {
            int safeDistance = 750;
            // Starts from the last stored steer, so when no car is found the old value is written
            // back unchanged.
            int steer = avoidance[2];
            if (crashed)
            {
                safeDistance = 600;
            }
            boolean foundCar = false;
            for (int index = 0 - 1; index >= 0; index--)
            {
                Actor other = scene.ranking[index];
                if (!other.disabled && other.waypoint - waypoint == 0)
                {
                    int gap = other.progress - progress >> 6;
                    if (gap > 0 && gap < 400)
                    {
                        int side = other.lateralOffset - lateralOffset;
                        if (Math.abs(side) < safeDistance)
                        {
                            avoidance[0] = index;
                            avoidance[1] = side;
                            foundCar = true;
                            avoidance[2] = gap;
                            break;
                        }
                    }
                }
            }
            if (!foundCar)
            {
                // Scans ranking entries 1 to 9 in order and stops at the first enabled car more
                // than one waypoint ahead.
                for (int index = 0 + 1; index < 10; index++)
                {
                    Actor other = scene.ranking[index];
                    if (other.disabled)
                    {
                        continue;
                    }
                    int waypointGap = other.waypoint - waypoint;
                    if (waypointGap > 1)
                    {
                        break;
                    }
                    // Gap counts 256 per waypoint plus progress difference shifted right by six;
                    // one waypoint ahead with progress 6400 lower gives 256 - 100 = 156.
                    int gap = (waypointGap << 8) + (other.progress - progress >> 6);
                    // Only cars 11 to 399 units ahead and within 750 laterally are avoided; the
                    // first match wins.
                    if (gap > 10 && gap < 400)
                    {
                        int side = other.lateralOffset - lateralOffset;
                        if (Math.abs(side) < safeDistance)
                        {
                            foundCar = true;
                            avoidance[0] = index;
                            avoidance[1] = side;
                            avoidance[2] = gap;
                            break;
                        }
                    }
                }
            }
            if (foundCar)
            {
                int carIdx = avoidance[0];
                int side = avoidance[1];
                int gap = avoidance[2];
                Actor targetCar = scene.ranking[carIdx];
                // A car driving normally is sidestepped only within a gap of 200, by 1100 away
                // from its side, halved below 90: side 300 at gap 80 gives -550.
                if (!targetCar.signalling && !targetCar.crashed)
                {
                    if (gap < 200)
                    {
                        if (side > 0)
                        {
                            steer = -1100;
                        }
                        else
                        {
                            steer = 1100;
                        }
                        if (gap < 90)
                        {
                            steer >>= 1;
                        }
                        yaw = steer;
                    }
                }
                else if (gap < 300)
                {
                    // A signalling or crashed car gets a wider swerve within 300; the factor rises
                    // from 3500 to 5000 when this car is over 5000 faster or the other is below
                    // 1000.
                    int factor = 3500;
                    if (speed - targetCar.speed > 5000 || targetCar.speed < 1000)
                    {
                        factor = 5000;
                    }
                    int clamped;
                    if (factor != 0)
                    {
                        if (side > 0)
                        {
                            // Steer is factor plus the side offset: side 400 with factor 3500
                            // gives -3100; the result is kept from crossing zero.
                            steer = -factor + side;
                            if (steer > 0)
                            {
                                steer = 0;
                            }
                        }
                        else
                        {
                            steer = factor + side;
                            if (steer < 0)
                            {
                                steer = 0;
                            }
                        }
                        // The steer is clamped to ±5000 before it becomes yaw.
                        if (steer <= 5000)
                        {
                            if (steer >= -5000)
                            {
                                clamped = steer;
                            }
                            else
                            {
                                clamped = -5000;
                                steer = -5000;
                            }
                        }
                        else
                        {
                            clamped = 5000;
                            steer = 5000;
                        }
                    }
                    else
                    {
                        clamped = 0;
                    }
                    yaw = clamped;
                }
            }
            // Stored for the next call, and followLeader reads this slot as its push.
            avoidance[2] = steer;
        }
    }

    // mode 7 aims straight at the leader; modes 0 and 6 close in when the leader is behind
    private void followLeader()
    {
        // These values are written back unchanged when no branch below changes them.
        int target = avoidance[0];
        int angleDiff = avoidance[1];
        int push = avoidance[2];
        if (aiState != 7)
        {
            if (!finished && (aiState == 0 || aiState == 6))
            {
                // Waypoint gap to the leader is wrapped into half the ring either way: with
                // trailLength 100, -70 becomes 30 and 60 becomes -40.
                int waypointGap = scene.actors[0].waypoint - waypoint;
                if (waypointGap >= -trailLength >> 1)
                {
                    if (waypointGap > trailLength >> 1)
                    {
                        waypointGap -= trailLength;
                    }
                }
                else
                {
                    waypointGap += trailLength;
                }
                // Same gap units as avoidTraffic: 256 per waypoint plus progress difference
                // shifted right by six.
                int gap = (waypointGap << 8) + (scene.actors[0].progress - progress >> 6);
                // Only a leader more than 90 units behind triggers the close-in.
                if (gap < -90)
                {
                    if (aiState == 6)
                    {
                        // In state 6 the doubled lateral difference is clamped to a limit of
                        // catchUpLimit plus a quarter of the (negative) gap, floored at zero:
                        // catchUpLimit 2000 and gap -400 give 1900, so a side of 3000 yields a
                        // push of 1900.
                        int side = scene.actors[0].lateralOffset - lateralOffset << 1;
                        push = scene.catchUpLimit + (gap >> 2);
                        if (push < 0)
                        {
                            push = 0;
                        }
                        if (side <= push)
                        {
                            if (side < -push)
                            {
                                push = -push;
                            }
                            else
                            {
                                push = side;
                            }
                        }
                        yaw = push;
                        target += push;
                    }
                    else
                    {
                        // In state 0 the lateral difference is clamped to ±catchUpLimit and half
                        // of it is added to the target; yaw is left alone.
                        push = scene.actors[0].lateralOffset - lateralOffset;
                        if (push <= scene.catchUpLimit)
                        {
                            if (push < -scene.catchUpLimit)
                            {
                                push = -scene.catchUpLimit;
                            }
                        }
                        else
                        {
                            push = scene.catchUpLimit;
                        }
                        target += push / 2;
                    }
                }
            }
        }
        else
        {
            // State 7 aims at the leader: the negated, scaled vector to it goes through angleOf,
            // masked to 24 bits and shifted to 16.
            targetAngle = (RaceScene.angleOf(-(scene.actors[0].worldX - worldX) << 16, -(scene.actors[0].worldZ - worldZ) << 16) & 0xffffff) >> 8;
            target = targetAngle;
            // When facing and target differ by over half the 65536 turn, the target shifts a full
            // turn: target 1000 against facing 60000 gives diff -59000 and target 66536.
            angleDiff = targetAngle - (facing >> 8);
            if (angleDiff <= 32768)
            {
                if (angleDiff < -32768)
                {
                    target += 65536;
                }
            }
            else
            {
                target -= 65536;
            }
            yaw = 0;
        }
        avoidance[0] = target;
        avoidance[1] = angleDiff;
        avoidance[2] = push;
    }

    /**
     * Culls the car against the camera, draws its shadow and body, and blinks its indicators while
     * signalling.
     */
    public void renderInView()
    {
        if (!disabled)
        {
            // The recording car during raceState 2 only clears stuckTime and is not drawn.
            if (recordsTrail && scene.raceState == 2)
            {
                stuckTime = 0;
            }
            else
            {
                // View direction is taken from the camera yaw cut to 16 bits.
                int viewX = -scene.sin(scene.cameraYaw >> 8);
                int viewZ = -scene.cos(scene.cameraYaw >> 8);
                boolean behind;
                // Dot product of camera-to-car with the view direction; below the threshold the
                // car counts as behind the camera and is culled.
                if ((worldX - scene.cameraX) * viewX + (worldZ - scene.cameraZ) * viewZ < -25165824)
                {
                    behind = true;
                }
                else
                {
                    behind = false;
                }
                culled = behind;
                if (!culled)
                {
                    if (cameraDistance < 8000)
                    {
                        // shadow quad under the four wheels
                        model.shadowPoints[0] = (short) (wheels[0].posX >> 11);
                        // Each corner is a wheel position shifted right by 11, raised by 2, with z
                        // negated.
                        model.shadowPoints[1] = (short) ((wheels[0].posY >> 11) + 2);
                        model.shadowPoints[2] = (short) (-wheels[0].posZ >> 11);
                        model.shadowPoints[3] = (short) (wheels[1].posX >> 11);
                        model.shadowPoints[4] = (short) ((wheels[1].posY >> 11) + 2);
                        model.shadowPoints[5] = (short) (-wheels[1].posZ >> 11);
                        model.shadowPoints[6] = (short) (wheels[2].posX >> 11);
                        model.shadowPoints[7] = (short) ((wheels[2].posY >> 11) + 2);
                        model.shadowPoints[8] = (short) (-wheels[2].posZ >> 11);
                        model.shadowPoints[9] = (short) (wheels[3].posX >> 11);
                        model.shadowPoints[10] = (short) ((wheels[3].posY >> 11) + 2);
                        model.shadowPoints[11] = (short) (-wheels[3].posZ >> 11);
                        // The vertex array belongs to the model, so every car sharing the model
                        // rewrites it just before its own shadow render.
                        model.shadowPositions.set(0, 4, model.shadowPoints);
                        model.scene.graphics3D.render(model.shadowBuffer, model.shadowStrips, model.scene.shadowAppearance, null);
                    }
                    if (cameraDistance < 25000)
                    {
                        // Cleared on every frame the car is drawn near the camera, so the stuck
                        // respawn in updateTrail, which needs stuckTime over 3000, happens only
                        // while the car is culled or far away.
                        stuckTime = 0;
                        if (needsReset)
                        {
                            // Wheels are reloaded at the current waypoint and both height trackers
                            // are seeded from wheel 0 before the transform is rebuilt.
                            loadWheels(waypoint);
                            engineForce = 0;
                            baseHeight = wheels[0].posY >> 8;
                            previousHeight = baseHeight;
                            wheelsOnGround = 0;
                            updateTransform();
                        }
                        model.draw(transform, showLights);
                        if (signalling)
                        {
                            int signal = turnSignal;
                            int steer = steerAngle;
                            if (model.scene.enemyMesh != null && model.scene.indicatorMesh != null)
                            {
                                // Offset taken from turnSignal, so cars with different signals
                                // blink out of step.
                                int blinkOffset = (Math.abs(signal) + 1) * 100;
                                if (steer < 19200)
                                {
                                    // Bit 1 of the counter shifted by seven: the first light is on
                                    // when that value mod 4 is 2 or 3, the second, shifted by one,
                                    // when it is 1 or 2, so at 2 both are lit and at 0 neither.
                                    boolean firstOn = (model.scene.frameCounter + blinkOffset >> 7 & 2) == 2;
                                    if (firstOn)
                                    {
                                        model.scene.defaultTransform.set(transform);
                                        model.scene.defaultTransform.postTranslate(model.lightPositions[0][0], model.lightPositions[0][1], model.lightPositions[0][2]);
                                        model.scene.graphics3D.render(model.scene.indicatorMesh, model.scene.defaultTransform);
                                    }
                                    boolean secondOn = ((model.scene.frameCounter + blinkOffset >> 7) + 1 & 2) == 2;
                                    if (secondOn)
                                    {
                                        model.scene.defaultTransform.set(transform);
                                        model.scene.defaultTransform.postTranslate(model.lightPositions[1][0], model.lightPositions[1][1], model.lightPositions[1][2]);
                                        model.scene.graphics3D.render(model.scene.enemyMesh, model.scene.defaultTransform);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void renderSparks(Transform transform)
    {
        // Sparks depend on the player car (actors[0]) having throttle; otherwise smoothedYaw snaps
        // to yaw.
        if (scene.actors != null && scene.actors[0].throttle > 0 && sparkVertices != null)
        {
            if (sparkPositions[0] != null)
            {
                // Speed 20000 and throttle 1000 give 5000 - 2000 + 1000 + 10000 = 14000, so a
                // scale of 2.8.
                int intensity = scene.actors[0].speed / 4 - 2000 + ((3000 - scene.actors[0].throttle) / 2 + 10000);
                if (intensity >= 0)
                {
                    float scale = intensity * 0.0002F;
                    // wrap the yaw difference into the 24-bit angle range
                    if (smoothedYaw - yaw <= 8388608)
                    {
                        if (smoothedYaw - yaw < -8388608)
                        {
                            smoothedYaw += 16777216;
                        }
                    }
                    else
                    {
                        smoothedYaw -= 16777216;
                    }
                    // The offset from yaw is multiplied by decay(-800) as a 16.16 factor,
                    // shrinking it each frame so smoothedYaw eases towards yaw.
                    smoothedYaw -= yaw;
                    smoothedYaw = (smoothedYaw >> 4) * (scene.decay(-800) >> 4) >> 8;
                    smoothedYaw += yaw;
                    Appearance appearance = sparkAppearance;
                    // The displayed scale moves a tenth of the way to the new scale each call.
                    sparkScale = (sparkScale * 9.0F + scale) / 10.0F;
                    // Seven sparks, so sparkPositions and sparkScroll need at least seven entries.
                    for (int i = 0; i < 7; i++)
                    {
                        scene.defaultTransform.set(transform);
                        scene.defaultTransform.postTranslate(sparkPositions[i][0], sparkPositions[i][1], sparkPositions[i][2]);
                        // The factor turns 24-bit angle units into the degrees postRotate takes,
                        // so sparks lean by the yaw lag and the player's pitch.
                        scene.defaultTransform.postRotate((smoothedYaw - yaw) * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
                        scene.defaultTransform.postRotate(-(scene.actors[0].pitch * 2.1457672e-05F), 1.0F, 0.0F, 0.0F);
                        scene.defaultTransform.postScale(sparkScale, 1.0F, sparkScale);
                        // Stage 3 freezes the scroll.
                        if (scene.stage != 3)
                        {
                            // Scroll advances by speed * 1700 / 4096 per frame and wraps at 16
                            // bits.
                            sparkScroll[i] += scene.actors[0].speed * 1700 >> 12;
                            sparkScroll[i] &= 0xffff;
                        }
                        ((Transformable) appearance.getTexture(0)).setTranslation(0.0F, sparkScroll[i] * -7.6293945e-06F, 0.0F);
                        ((Transformable) appearance.getTexture(0)).translate(0.0F, scene.actors[0].speed * -7.6293945e-06F, 0.0F);
                        // Alpha is 128 plus the scaled sine of the scroll phase; the colour
                        // channels stay white.
                        int color = 128 + (scene.sin(sparkScroll[i] + 49152) >> 7) << 24 | 0xffffff;
                        sparkVertices.setDefaultColor(color);
                        scene.graphics3D.render(sparkVertices, sparkStrips, appearance, scene.defaultTransform);
                    }
                }
            }
        }
        else
        {
            smoothedYaw = yaw;
        }
    }

    /**
     * Renders the body, four wheels, detail mesh, front lights and effects, all placed from the
     * given transform.
     */
    public void draw(Transform transform, boolean drawLights)
    {
        if (bodyMesh != null)
        {
            scene.graphics3D.render(bodyMesh, transform);
        }
        for (int i = 0; i < 4; i++)
        {
            scene.defaultTransform.set(transform);
            // wheelOffsets are in 1/256 units, so 256 raises the wheel by one.
            scene.defaultTransform.postTranslate(wheelPositions[i][0],
                                     wheelPositions[i][1] + wheelOffsets[i] * 0.00390625F,
                                     wheelPositions[i][2]);
            // front wheels follow the steering
            if (i < 2)
            {
                scene.defaultTransform.postRotate(steerAngle >> 7, 0.0F, 1.0F, 0.0F);
            }
            // Precedence negates progress before the shift, so wheels spin by distance travelled.
            scene.defaultTransform.postRotate(-progress >> 5, 1.0F, 0.0F, 0.0F);
            // Wheels on the positive x side are turned half a turn about Y.
            if (wheelPositions[i][0] > 0.0F)
            {
                scene.defaultTransform.postRotate(180.0F, 0.0F, 1.0F, 0.0F);
            }
            scene.graphics3D.render(scene.carMesh, scene.defaultTransform);
        }
        if (detailMesh != null)
        {
            scene.graphics3D.render(detailMesh, transform);
        }
        // lights facing the camera, fading out with the angle
        if (drawLights && scene.enemyMesh != null)
        {
            // Angle between car yaw and camera yaw, wrapped into ±half of the 24-bit turn.
            int diff = yaw - (scene.cameraYaw & 0xffffff);
            if (diff <= 8388608)
            {
                if (diff < -8388608)
                {
                    diff += 16777216;
                }
            }
            else
            {
                diff -= 16777216;
            }
            // Converted to degrees with the same factor renderSparks uses.
            float angle = Math.abs(diff) * 2.1457672e-05F;
            if (angle < 90.0F)
            {
                // Scale is 0.7 head-on and falls to zero at 60 degrees: at 30 degrees it is 0.35.
                float scale = 0.7F * ((60.0F - angle) / 60.0F);
                if (scale > 0.0F)
                {
                    scene.defaultTransform.set(transform);
                    scene.defaultTransform.postTranslate(lightPositions[2][0], lightPositions[2][1], lightPositions[2][2]);
                    scene.defaultTransform.postScale(scale, scale, scale);
                    scene.graphics3D.render(scene.enemyMesh, scene.defaultTransform);
                    scene.defaultTransform.set(transform);
                    scene.defaultTransform.postTranslate(lightPositions[3][0], lightPositions[3][1], lightPositions[3][2]);
                    scene.defaultTransform.postScale(scale, scale, scale);
                    scene.graphics3D.render(scene.enemyMesh, scene.defaultTransform);
                }
            }
        }
        // Effects are skipped when display flag 0x1000 is set.
        if (effectsEnabled && (scene.displayFlags & 0x1000) != 4096)
        {
            if (scene.actors != null && scene.actors[0].throttle > 0)
            {
                // Exhaust cycles through appearances 0, 1, 2; stage 3 holds the current frame.
                if (exhaustFrame > 2)
                {
                    exhaustFrame = 0;
                }
                Appearance trailApp = exhaustAppearances[exhaustFrame];
                if (scene.stage != 3)
                {
                    exhaustFrame++;
                }
                for (int e = 0; e < 2; e++)
                {
                    scene.defaultTransform.set(transform);
                    scene.defaultTransform.postTranslate(exhaustPositions[e][0], exhaustPositions[e][1], exhaustPositions[e][2]);
                    scene.graphics3D.render(exhaustVertices, exhaustStrips, trailApp, scene.defaultTransform);
                }
            }
            // Called even without throttle so renderSparks can reset smoothedYaw.
            renderSparks(transform);
        }
    }

    // steering response to the left/right keys while at least two wheels touch the ground
    private void steerPlayer(int delta)
    {
        // With fewer than two wheels grounded steerVelocity only decays and turboCharge is
        // cleared.
        if (wheelsOnGround >= 2)
        {
            int forceFactor = 40;
            if (slope <= 0)
            {
                // Downhill (slope at or below zero) raises the response rate: slope -1024 gives 40
                // + 12 = 52.
                forceFactor = 40 + (12 * (-slope >> 4) >> 6);
            }
            // Steering authority falls as wheel speed rises, scaled by handling / 64 and capped at
            // 16384: wheelSpeed 10000 with handling 64 gives 2593.
            int targetSpeed = (1104000 - Math.abs(wheelSpeed) * 44 >> 8) * handling >> 6;
            if (targetSpeed > 16384)
            {
                targetSpeed = 16384;
            }
            // Quarter of the wheel speed clamped to ±256, so the limit grows until wheelSpeed 1024
            // and flips sign in reverse.
            int speedRatio = wheelSpeed >> 2;
            if (speedRatio <= 256)
            {
                if (speedRatio < -256)
                {
                    speedRatio = -256;
                }
            }
            else
            {
                speedRatio = 256;
            }
            int steerLimit = targetSpeed * speedRatio >> 8;
            if (slope <= 0)
            {
                // Downhill adds slope/2048 of the limit: slope -1024 adds half, still capped at
                // 16384.
                steerLimit += steerLimit * (-slope >> 4) >> 7;
                if (steerLimit > 16384)
                {
                    steerLimit = 16384;
                }
            }
            // Key bits 4 or 0x100000 steer one way, 8 or 0x400000 the other; with neither,
            // steerInput decays towards zero and turboCharge drains by two per delta unit.
            if ((scene.keyFlags & 4) != 4 && (scene.keyFlags & 0x100000) != 1048576)
            {
                if ((scene.keyFlags & 8) != 8 && (scene.keyFlags & 0x400000) != 4194304)
                {
                    steerInput = steerInput * scene.decay(-delta * 20) >> 16;
                    turboCharge -= delta * 2;
                }
                else
                {
                    if (steerVelocity > 0)
                    {
                        steerLimit += steerVelocity * 2;
                    }
                    if (steerLimit > 16384)
                    {
                        steerLimit = 16384;
                    }
                    // Adding, decaying and subtracting the limit moves steerInput exponentially
                    // towards -steerLimit: limit 1000, input 0 and a half factor give -500.
                    steerInput += steerLimit;
                    steerInput = steerInput * scene.decay(-delta * forceFactor) >> 16;
                    steerInput -= steerLimit;
                }
            }
            else
            {
                if (steerVelocity < 0)
                {
                    steerLimit -= steerVelocity * 2;
                }
                if (steerLimit > 16384)
                {
                    steerLimit = 16384;
                }
                // Mirror of the other key: steerInput eases towards +steerLimit.
                steerInput -= steerLimit;
                steerInput = steerInput * scene.decay(-delta * forceFactor) >> 16;
                steerInput += steerLimit;
            }
            if (turboCharge <= 2000)
            {
                if (turboCharge < 0)
                {
                    turboCharge = 0;
                }
            }
            else
            {
                turboCharge = 2000;
            }
            if (turboCharge <= 2000) {}
            turboFrames = 9;
            // steerInput is removed, the remainder decays at rate 125 and creeps towards zero by
            // four per delta unit without crossing it, then steerInput is added back.
            steerVelocity -= steerInput;
            steerVelocity = steerVelocity * scene.decay(-delta * 125) >> 16;
            if (steerVelocity <= 0)
            {
                steerVelocity += delta * 4;
                if (steerVelocity > 0)
                {
                    steerVelocity = 0;
                }
            }
            else
            {
                steerVelocity -= delta * 4;
                if (steerVelocity < 0)
                {
                    steerVelocity = 0;
                }
            }
            steerVelocity += steerInput;
            // Angular drag is yawRate * 80 / 256, clamped to ±16384, reduced by slip out of 1024
            // and scaled by delta: yawRate 1000, slip 0 and delta 16 give a correction of 48.
            int angularDrag = yawRate * 80 >> 8;
            if (angularDrag <= 16384)
            {
                if (angularDrag < -16384)
                {
                    angularDrag = -16384;
                }
            }
            else
            {
                angularDrag = 16384;
            }
            int correction = (angularDrag * (1024 - slip) >> 10) * delta * 20 >> 11;
            steerVelocity -= correction;
        }
        else
        {
            steerVelocity = steerVelocity * scene.decay(-delta * 8) >> 16;
            turboCharge = 0;
        }
    }
}
