/*
 * Simulates one car of a racing scene: its speed tier, angular motion, vertical suspension, wheel
 * blocking, AI state, contact damage and the texture of its mesh. Every routine reads and writes
 * state on game, a RaceScene, including game.actors[0], game.player2 and the stuck timers cursorX
 * and cursorY, and some also write into other Actor objects. Angles and rates are fixed-point ints
 * advanced by products with dt. updatePhysics clamps pitchAngle and delay to ±2097152 unless
 * childCount is at least 25600, and integrate reverses its torques outside that range. Path data
 * is packed as five shorts per node, with x at offset 0, z at 1 and an angle at 2, and world
 * positions are node coordinates shifted left by 4.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.VertexArray;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class Actor implements PlayerListener {

    public static MIDlet midlet;
    public static String title;

    /**
     * tracked value from the previous integrate call; the spring step runs only when this is 4.
     */
    private int lastMode;
    /**
     * ground value from the previous integrate call, used to derive the ground's vertical
     * velocity.
     */
    private int bumpTimer;
    /**
     * Scratch actor moved by resolveCollision in updateWheels; it must be non-null for a human
     * car.
     */
    private Actor probe;
    private int curvature;
    /**
     * Lateral offset from the path node that updateSteering last accepted; it is the reference for
     * switching paths.
     */
    private int lastAngle;
    private int holdTimer;
    /**
     * updateState only ever sets this to true.
     */
    private boolean checkpointMask;
    /**
     * Accumulates dt in updateSteering and is reset to 0 on each path switch.
     */
    private int ageMillis;
    private int idleTimer;
    private int boostTimer2;
    private int bestScore2;
    /**
     * Set to 1500 when the meter is refilled; a refill needs it to be 0 or below.
     */
    private int impactCooldown;
    /**
     * Four wheel actors; updateWheels tests the pairs 0-1, 2-3, 0-2 and 1-3.
     */
    public Actor[] wheels;
    /**
     * Damage counter; 25600 disables angle clamping, 89600 ends the race for the human, 5120
     * disables a dirty car.
     */
    public int childCount;
    public short[] pathPoints;
    public int animType;
    public int aiState;
    public int nodeCount;
    public int barX;
    public int barH;
    public int entryCount;
    public boolean effectsEnabled;
    public Actor[] attackers;
    public short[] currentPath;
    public short[] adjacent;
    public boolean isHuman;
    public String[] meshNames;
    public RaceScene game;
    public int posX;
    public boolean police;
    public Mesh mesh;
    public Actor copy;
    public int[] bounds;
    public int carType;
    public Mesh shadowMesh;
    public int frictionCoef;
    public int lapProgress;
    public Actor[] followers;
    public int kind;
    public boolean appearanceChanged;
    public int slotIndex;
    public int subIndex;
    public boolean backwards;
    public int[] bestLapsA;
    public int cursor;
    public VertexArray vertices;
    public int[] bestLapsB;
    public int angularVel;
    public int[] colorSlots;
    public int cameraDist;
    public boolean dirty;
    public int distAlong;
    public int dragCoef;
    public int worldZ;
    public int status;
    public int delay;
    public String meshName;
    public boolean finished;
    public int frameRate;
    public int worldX;
    public int worldY;
    public int depthZ;
    public int maxSpeed;
    public int blue;
    public int count;
    /**
     * Read from game.actors[0] by updateState to compare heights.
     */
    public int altitude;
    public int green;
    public int animSpeed;
    public int heading;
    public int posZ;
    public int yawAngle;
    public int rollAngle;
    public int rollRate;
    public int pitchAngle;

    /**
     * Returns early unless carType is 0 to 4, that car has a HUD image and appearanceChanged is
     * set; appearanceChanged is left as it is. Each call allocates new pixel arrays and a new
     * Image2D and Texture2D.
     */
    public void applyWingTexture() {
        if (carType < 0 || carType >= 5 || game.hudImages[carType] == null || !appearanceChanged) {
            return;
        }
        // side1 is chosen from carType and colorSlots[2]: a slot of 1 picks the first value, any
        // larger slot picks the second, and a slot of 0 or below, or carType 4, leaves -1. For
        // example, carType 2 with slot 3 gives 0xc.
        int side1 = -1;
        if (colorSlots[0x2] >= 1) {
            switch (carType) {
            case 0x0:
                side1 = (colorSlots[0x2] == 1) ? 0x24 : 0x20;
                break;
            case 0x1:
                side1 = (colorSlots[0x2] == 1) ? 0x1a : 0x16;
                break;
            case 0x2:
                side1 = (colorSlots[0x2] == 1) ? 0x10 : 0xc;
                break;
            case 0x3:
                side1 = (colorSlots[0x2] == 1) ? 0x6 : 0x2;
                break;
            case 0x4:
                side1 = -1;
                break;
            }
        }
        // side2 follows the same rule with colorSlots[3], e.g. carType 0 with slot 1 gives 0x92.
        int side2 = -1;
        if (colorSlots[0x3] >= 1) {
            switch (carType) {
            case 0x0:
                side2 = (colorSlots[0x3] == 1) ? 0x92 : 0x8e;
                break;
            case 0x1:
                side2 = (colorSlots[0x3] == 1) ? 0x88 : 0x84;
                break;
            case 0x2:
                side2 = (colorSlots[0x3] == 1) ? 0x7e : 0x7a;
                break;
            case 0x3:
                side2 = (colorSlots[0x3] == 1) ? 0x74 : 0x70;
                break;
            case 0x4:
                side2 = -1;
                break;
            }
        }
        // Anchor 20 is TOP|LEFT, so the HUD image is drawn from the origin, clipped to its own
        // size.
        game.bufferGraphics2.setClip(0, 0,
                         game.hudImages[carType].getWidth(),
                         game.hudImages[carType].getHeight());
        game.bufferGraphics2.drawImage(game.hudImages[carType], 0, 0, 20);
        game.bufferGraphics2.setClip(0, 0,
                         game.hudImages[carType].getWidth(),
                         game.hudImages[carType].getHeight());
        renderAppearance(game.bufferGraphics2, side1);

        int w = game.hudImages[carType].getWidth();
        int h = game.hudImages[carType].getHeight();
        // Pixels are read and drawn back at the hudImages size.
        int[] src = new int[w * h];
        // bannerImage must be at least w by h, or getRGB throws.
        game.bannerImage.getRGB(src, 0, w, 0, 0, w, h);
        // tintPalette gets the pixels in src and an identical copy in tint; only src is drawn
        // back, with alpha processing on.
        int[] tint = new int[src.length];
        System.arraycopy(src, 0, tint, 0, src.length);
        tintPalette(src, tint);
        game.bufferGraphics2.drawRGB(src, 0, w, 0, 0, w, h, true);
        renderAppearance(game.bufferGraphics2, side2);
        Image texImg = game.bannerImage;
        Mesh wingMesh = null;
        // Two wing meshes per car type: index carType*2 + slot - 1, so carType 3 with slot 2 takes
        // index 7. Slot values above 2 reach into the next type's entries.
        if (colorSlots[0x1] > 0) {
            Mesh[] meshes = game.loadMeshes("wings.m3g", 1);
            wingMesh = meshes[carType * 2 + (colorSlots[0x1] - 1)];
        }
        // shadowMesh becomes null when colorSlots[1] is 0 or below.
        shadowMesh = wingMesh;
        // The composed bannerImage becomes an RGB texture, so alpha is dropped; nearest filtering,
        // repeat wrapping and replace blending show its pixels unlit.
        Image2D img = new Image2D(Image2D.RGB, texImg);
        Texture2D tex = new Texture2D(img);
        tex.setFiltering(Texture2D.FILTER_BASE_LEVEL,
                         Texture2D.FILTER_NEAREST);
        tex.setWrapping(Texture2D.WRAP_REPEAT,
                        Texture2D.WRAP_REPEAT);
        tex.setBlending(Texture2D.FUNC_REPLACE);
        // mesh must be set, and the texture goes to its first appearance's unit 0.
        Appearance appearance = mesh.getAppearance(0);
        appearance.setTexture(0, tex);
        appearance.setCompositingMode(game.blendDefault);
    }

    public void setTier(int tier) {
        // A human car at tier 6 gets tier 5's values; any tier outside -1 to 6 zeroes all three.
        if (isHuman && tier == 0x6) {
            tier = 0x5;
        }
        switch (tier) {
        case 0x0:
            maxSpeed = 11900;
            frictionCoef = 68;
            dragCoef = 65;
            break;
        case 0x1:
            maxSpeed = 11900;
            frictionCoef = 68;
            dragCoef = 75;
            break;
        case 0x2:
            maxSpeed = 13020;
            frictionCoef = 63;
            dragCoef = 83;
            break;
        case 0x3:
            maxSpeed = 14000;
            frictionCoef = 85;
            dragCoef = 100;
            break;
        case 0x4:
            maxSpeed = 11200;
            frictionCoef = 42;
            dragCoef = 50;
            break;
        case 0x5:
            maxSpeed = 12600;
            frictionCoef = 51;
            dragCoef = 90;
            break;
        case 0x6:
            maxSpeed = 11200;
            frictionCoef = 68;
            dragCoef = 80;
            break;
        case -0x1:
            maxSpeed = 14000;
            frictionCoef = 85;
            dragCoef = 100;
            break;
        default:
            maxSpeed = 0;
            dragCoef = 0;
            frictionCoef = 0;
            break;
        }
        // handleContact divides by player2's cameraDist / 4 + 1, which is 33 with this value.
        cameraDist = 0x80;
        // An AI at tier 2, against a player2 kind other than 6 or 1, ends with maxSpeed 16275,
        // frictionCoef 84 and dragCoef 166.
        if (!isHuman) {
            if (game.player2.kind == 0x6 || game.player2.kind == 0x1) {
                maxSpeed = maxSpeed * 3 / 4;
            } else {
                maxSpeed = maxSpeed * 5 / 4;
            }
            frictionCoef = frictionCoef * 4 / 3;
        }
        // Doubling applies to human and AI cars alike, so a human at tier 3 ends with maxSpeed
        // 14000, frictionCoef 85 and dragCoef 200.
        dragCoef = 2 * dragCoef;
        if (dirty) {
            // dirty overrides maxSpeed after all scaling.
            maxSpeed = backwards ? 1750 : 3500;
        }
        // green and blue keep the final speed and friction; player2.blue is also the meter that
        // handleContact refills.
        green = maxSpeed;
        blue = frictionCoef;
    }

    public void updatePhysics(int dt) {
        // Manhattan distance from the camera on the x and z axes.
        animSpeed = Math.abs(worldX - game.cameraX) + Math.abs(worldZ - game.cameraZ);
        pitchAngle += frameRate * dt;
        delay += angularVel * dt;
        heading += lapProgress * dt;
        // never taken
        if (0 != 0) {
            rollAngle += frameRate * dt;
            rollRate += lapProgress * dt;
            if (Math.abs(rollAngle) > Math.abs(0x1000000)) {
                rollAngle = 0;
                Actor[] bullets = game.bullets;
            } else if (Math.abs(rollAngle) > Math.abs(6553600)) {
                entryCount -= 3584 * dt >> 10;
                if (cursor < 10) {
                    entryCount = 0;
                }
            } else {
                cursor += entryCount * dt >> 10;
            }
            if (Math.abs(rollRate) > Math.abs(0x1000000)) {
                rollRate = 0;
                Actor[] bullets2 = game.bullets;
            }
            if (delay > 1048576) {
                delay = 1048576;
            } else if (delay < -1048576) {
                delay = -1048576;
            }
        }
        // The transform is built from the angles before they are wrapped or clamped.
        updateTransform();
        // Example: pitchAngle 8388609 becomes 16777217, masks to 1 and ends as -8388607.
        if (childCount >= 25600) {
            // wrap both angles into a signed 24-bit range
            pitchAngle += 8388608;
            pitchAngle &= 0xffffff;
            pitchAngle -= 8388608;
            delay += 8388608;
            delay &= 0xffffff;
            delay -= 8388608;
            return;
        }
        // Below the damage threshold both angles stay within ±2097152, the range integrate treats
        // as upright.
        if (pitchAngle > 2097152) {
            pitchAngle = 2097152;
        } else if (pitchAngle < -2097152) {
            pitchAngle = -2097152;
        }
        if (delay > 2097152) {
            delay = 2097152;
        } else if (delay < -2097152) {
            delay = -2097152;
        }
    }

    private void updateState(int targetSpeed) {
        // Math.abs(barH) < 1 holds only when barH is 0; with the leader nearly still, this forces
        // state 7.
        if (Math.abs(game.actors[0x0].accel) < 1000 && Math.abs(barH) < 1) {
            aiState = 0x7;
            if (altitude > game.actors[0x0].altitude + 5000) {
                checkpointMask = true;
            }
        }
        // State 7 holds until count turns positive, then returns to 0.
        if (aiState == 0x7) {
            if (count > 0) {
                aiState = 0x0;
            }
            return;
        }
        if (aiState == 0x1) {
            if (barH < 8) {
                // From state 1, once barH drops below 8, the sign of nextRandom picks state 3 or
                // 2.
                aiState = (game.nextRandom() < 0) ? 0x3 : 0x2;
                animType = 0;
            }
            return;
        }
        // Each call with barH below -1 flips appearanceChanged, so it toggles every call while
        // that holds.
        if (barH < -1 && aiState != 0x6) {
            appearanceChanged = !appearanceChanged;
            return;
        }
        if (appearanceChanged) {
            return;
        }
        // Only states 0 and 6 reach the chase logic.
        if (aiState != 0x6 && aiState != 0x0) {
            return;
        }
        // The node gap is wrapped into half a loop: with nodeCount 100, a gap of -70 becomes 30.
        int dx = game.actors[0x0].barX - barX;
        if (dx < -nodeCount >> 1) {
            dx += nodeCount;
        } else if (dx > nodeCount >> 1) {
            dx -= nodeCount;
        }
        final int n = dx << 0x8;
        final int dist = game.actors[0x0].distAlong - distAlong;
        // relpos weights one node as 256 and distAlong by 1/64; a gap of 1 node and 640 units
        // gives 256 + 10 = 266.
        final int relpos = (n + (dist >> 6));
        if (relpos > -32) {
            curvature >>= 2;
        }
        // State 6 rejoins state 0 once relpos exceeds -250; state 0 drops to 7 when relpos falls
        // below -120.
        if (aiState == 0x6) {
            curvature >>= 2;
            if (relpos > -250) {
                aiState = 0x0;
            } else if (altitude > game.actors[0x0].altitude - 3000) {
                checkpointMask = true;
            }
        }
        else {
            if (relpos < 1024 && altitude > game.actors[0x0].altitude + 2000) {
                checkpointMask = true;
            }
            if (relpos < -120) {
                aiState = 0x7;
            }
        }
    }

    private void handleContact(int force, Actor coll) {
        // The police branch runs before the gameState check, so police count grows in any game
        // state.
        if (police) {
            // Police cars only count contact with a human, adding 2000 per call, and skip all
            // other handling.
            if (coll != null && coll.isHuman) {
                count += 2000;
            }
            return;
        }
        // Strength scales with force and is doubled for kind 5. Below 1000 it is ignored, and
        // above 15000 it is capped.
        int strength = (int)(game.aiScale * force);
        // All other contact is ignored unless gameState is 1.
        if (game.gameState != 0x1) {
            return;
        }
        if (game.player2.kind == 0x5) {
            strength <<= 1;
        }
        if (strength < 1000) {
            return;
        }
        if (strength > 15000) {
            strength = 15000;
        }
        if (isHuman) {
            // The meter is refilled only while impactCooldown is not positive, never past 100. The
            // timer is then set to 1500.
            if (game.player2.blue < 100 && impactCooldown <= 0) {
                impactCooldown = 1500;
                // Gain comes from aiCount and is zeroed for player2 kind 7, flags3 bit 4, or a
                // collider that is neither police nor dirty. Meter 95 with gain 10 stops at 100.
                int gain = game.aiCount;
                if (game.player2.kind == 0x7) {
                    gain = 0;
                }
                if ((game.flags3 & 0x4) != 0x0) {
                    gain = 0;
                }
                if (coll != null && !coll.police && !coll.dirty) {
                    gain = 0;
                }
                if (gain > 0) {
                    game.player2.blue += gain;
                    if (game.player2.blue > 100) {
                        game.player2.blue = 100;
                    }
                }
            }
            // Only a hard hit with a known collider gives an upward kick of strength/16 (937 at
            // the 15000 cap) and a random roll of up to 511.
            if (strength > 7000 && coll != null) {
                if (!game.player2.finished) {
                    game.boostTimer = 450;
                }
                entryCount += strength >> 4;
                frameRate += (game.nextRandom() & 0x1ff);
            }
            // flags3 bit 1 skips damage for the human.
            if ((game.flags3 & 0x1) != 0x0) {
                return;
            }
            // Damage needs a collider that is not dirty and is either police or met while player2
            // is kind 2 or 5.
            if (coll != null && !coll.dirty && (coll.police || game.player2.kind == 0x2 || game.player2.kind == 0x5)) {
                if (childCount < 89600) {
                    // This check runs before damage is added, so it sees the count from before
                    // this hit.
                    if (game.player2.appearanceChanged && (game.lastAnimSeq & 0x10) == 0x0 && game.actors[0].childCount > 0) {
                        game.aiChoice = 16;
                        game.setGameState(0x9);
                    }
                    // For player2 kinds 6 and 1 the human takes no damage here.
                    if (game.player2.kind != 0x6 && game.player2.kind != 0x1 || coll.dirty) {
                        childCount += strength;
                    }
                }
                if (childCount <= 44800) {}
                // At 89600 every alt slot below player2.count is set to state 4 before game state
                // 5.
                if (childCount >= 89600) {
                    for (int i = 0; i < game.player2.count; ++i) {
                        game.altSlots[i].aiState = 4;
                    }
                    game.setGameState(5);
                }
            }
            return;
        }
        // A dirty AI car accumulates until 5120; the call that crosses it sets state 4 and adds an
        // upward kick of 600.
        if (dirty) {
            if (childCount < 5120) {
                childCount += strength;
                if (childCount >= 5120) {
                    aiState = 4;
                    entryCount += 600;
                }
            }
            return;
        }
        // Other AI cars take damage only while player2 is kind 6 or 1; contact with the human is
        // divided (15000/33 gives 454), contact with another AI adds 0, and a null collider adds
        // full strength.
        if ((game.player2.kind == 0x6 || game.player2.kind == 0x1) && childCount < 89600) {
            if (game.player2.kind == 0x1 || game.player2.kind == 0x6) {
                if (coll != null) {
                    if (coll.isHuman) {
                        strength /= game.player2.cameraDist / 4 + 1;
                    }
                    else {
                        strength = 0;
                    }
                }
            }
            childCount += strength;
            if (childCount <= 44800) {}
            if (childCount >= 89600) {
                aiState = 4;
                entryCount += 600;
            }
        }
    }

    private void updateSteering(int dt) {
        // Dirty cars follow adjacent and only record their lateral offset, with no switching.
        if (dirty) {
            if (adjacent != null) {
                currentPath = adjacent;
                // The node angle is shifted down by 8 and negated; each sine and cosine term is
                // shifted by 4, with a final shift of 10.
                int theta = -currentPath[barX * 0x5 + 2] >> 8;
                final int dx = (worldX - (currentPath[barX * 0x5 + 0] << 4));
                final int dz = (worldZ - (currentPath[barX * 0x5 + 1] << 4));
                lastAngle = (dx * (-game.lookupSin(theta) >> 4) - dz * (-game.lookupCos(theta) >> 4) >> 10);
            }
        }
        else if (pathPoints != game.faces) {
            currentPath = pathPoints;
        }
        else {
            currentPath = game.edgeBuffer;
            int theta = -currentPath[barX * 0x5 + 2] >> 8;
            final int dx = (worldX - (currentPath[barX * 0x5 + 0] << 4));
            final int dz = (worldZ - (currentPath[barX * 0x5 + 1] << 4));
            // lateral offset from the current path node
            final int offset = (dx * (-game.lookupSin(theta) >> 4) - dz * (-game.lookupCos(theta) >> 4) >> 10);
            ageMillis += dt;
            // Switch margin q starts at 300; while the offset stays within 100 of lastAngle it
            // drops to 100 after 2000 and to 0 after 4000 of dt.
            int q = 300;
            if (Math.abs(lastAngle - offset) < 100) {
                if (ageMillis > 2000) {
                    q = 100;
                }
                if (ageMillis > 4000) {
                    q = 0;
                }
            }
            // On edgeBuffer, the car moves to faces when its offset exceeds |lastAngle| by more
            // than q: lastAngle 50, offset 400, q 300 gives 50 < 100, so it switches.
            if (effectsEnabled) {
                if (Math.abs(lastAngle) < Math.abs(offset) - q) {
                    effectsEnabled = false;
                    currentPath = game.faces;
                    ageMillis = 0;
                }
                else {
                    currentPath = game.edgeBuffer;
                    lastAngle = offset;
                }
            }
            else if (Math.abs(offset) < Math.abs(lastAngle) - q) {
                effectsEnabled = true;
                currentPath = game.edgeBuffer;
                ageMillis = 0;
                lastAngle = offset;
            }
            else {
                currentPath = game.faces;
            }
        }
    }

    private void integrate(int dt, int stiffness, int tracked, int contacts, int ground) {
        if (tracked == 0x4) {
            // The floor is ground - clearance, so with clearance 48 the height may sit 48 below
            // the quartered ground.
            int clearance = 0x30;
            ground >>= 2;
            // When bestLapsB[5] is below 32768, horizontal speed decays by 8% per call and the
            // floor rises to 200 above ground.
            if (bestLapsB[0x5] < 32768) {
                posX = (int) (posX * 0.92F);
                posZ = (int) (posZ * 0.92F);
                clearance = -200;
                // A human stuck in this condition accumulates game.cursorY; past 4000 all rates
                // are zeroed and the car returns to its node.
                if (isHuman) {
                    game.stateTimer = 0;
                    game.cursorY += dt;
                    if (game.cursorY > 4000) {
                        frameRate = 0;
                        pitchAngle = 0;
                        angularVel = 0;
                        delay = 0;
                        game.cursorY = 0;
                        // The node position is written only when its x and z entries lie inside
                        // pathPoints.
                        if (barX * 0x5 + 0x1 < pathPoints.length) {
                            worldX = pathPoints[barX * 0x5 + 0] << 4;
                            worldZ = pathPoints[barX * 0x5 + 1] << 4;
                        }
                        resetForTrack(barX);
                        return;
                    }
                }
            } else if (isHuman) {
                game.cursorY = 0;
            }
            // The spring runs only when the previous call was also tracked 4 with contacts. It
            // turns the height and velocity relative to the ground into a damped oscillation.
            if (lastMode == 0x4 && contacts > 0) {
                // groundVel is the ground's change since the last call scaled by stiffness/64; the
                // rest is taken relative to a rest point 8 below ground.
                int base = ground - 0x8;
                int groundVel = (ground - bumpTimer) * stiffness >> 6;
                int relVel = entryCount - groundVel << 8 << 8;
                int relHeight = cursor - base << 8;
                int phase = (relVel + relHeight * 39) / 2453;
                int decay = game.lookupCosTable(dt * -10000 >> 18);
                int angle = 100000 * dt >> 18;
                int cos = game.lookupCos(angle);
                int sin = game.lookupSin(angle);
                int spring = decay * (relHeight * cos + phase * sin >> 16) >> 14;
                // The spring displacement is floored at -2500 before its position is compared with
                // free fall.
                if (spring < -2500) {
                    spring = -2500;
                }
                // Ballistic height with gravity 3584: from rest, dt 32 drops the car by 3584*1024
                // >> 20 = 3.
                int freeHeight = cursor + (entryCount * dt >> 10) - (3584 * dt * dt >> 20);
                int springHeight = (spring >> 8) + base;
                int springVel = (-39 * spring + (2453 * decay >> 12) * (-relHeight * sin + phase * cos >> 18) >> 8 >> 8) + groundVel;
                // The higher of the two heights wins: above the spring the car is airborne and
                // keeps falling, otherwise it takes the spring's position and velocity.
                if (springHeight < freeHeight) {
                    cursor = freeHeight;
                    entryCount -= 3584 * dt >> 10;
                } else {
                    entryCount = springVel;
                    cursor = springHeight;
                }
                // Hitting the floor also lifts the vertical velocity up to the ground's own
                // velocity.
                if (cursor < ground - clearance) {
                    cursor = ground - clearance;
                    if (entryCount < groundVel) {
                        entryCount = groundVel;
                    }
                }
            } else {
                cursor += (entryCount * dt >> 10) - (3584 * dt * dt >> 20);
                entryCount -= 3584 * dt >> 10;
                if (cursor < ground - clearance) {
                    cursor = ground - clearance;
                }
            }
        }
        // Saved for the next call's spring test and ground-velocity difference.
        lastMode = tracked;
        bumpTimer = ground;
        idleTimer = contacts;
        // frameRate is driven by bounds[0] + bounds[1] minus bounds[2] + bounds[3], and angularVel
        // by bounds[0] + bounds[2] minus bounds[1] + bounds[3]. The signs flip when pitchAngle is
        // outside ±2097152 or delay crosses it.
        if (Math.abs(pitchAngle) <= 2097152) {
            frameRate += (bounds[0] - bounds[2] + (bounds[1] - bounds[3])) * dt >> 3;
            if (Math.abs(delay) > 2097152) {
                angularVel -= (bounds[0] - bounds[1] + (bounds[2] - bounds[3])) * dt >> 2;
            } else {
                angularVel += (bounds[0] - bounds[1] + (bounds[2] - bounds[3])) * dt >> 2;
            }
        } else {
            frameRate -= (bounds[0] - bounds[2] + (bounds[1] - bounds[3])) * dt >> 3;
            if (Math.abs(delay) < 2097152) {
                angularVel -= (bounds[0] - bounds[1] + (bounds[2] - bounds[3])) * dt >> 2;
            } else {
                angularVel += (bounds[0] - bounds[1] + (bounds[2] - bounds[3])) * dt >> 2;
            }
        }
        // A positive bestLapsB[5] halves the angular damping rate from 10 to 5 per contact.
        if (bestLapsB[0x5] > 0) {
            // Damping scales each rate by interpolateCos of an argument proportional to dt and
            // contacts, then shifts by 16; with no contacts the argument is 0.
            frameRate = frameRate * game.interpolateCos(-dt * 20 * contacts) >> 16;
            angularVel = angularVel * game.interpolateCos(-dt * 5 * contacts) >> 16;
        } else {
            frameRate = frameRate * game.interpolateCos(-dt * 20 * contacts) >> 16;
            angularVel = angularVel * game.interpolateCos(-dt * 10 * contacts) >> 16;
        }
    }

    private void updateWheels(int dt) {
        if (!isHuman) {
            return;
        }
        // dirX and dirZ form the heading direction; negDirX is used to push sideways.
        int dirX = -game.interpolateSin(heading >> 8);
        int dirZ = -game.readOffsetValue(heading >> 8);
        int negDirX = -dirX;
        int selection = 0;
        // probe is a scratch actor. It is placed at one wheel and moved toward another by
        // resolveCollision; any change means the way between the two is blocked.
        probe.bestScore = wheels[0].bestScore;
        probe.posX = wheels[0].posX;
        probe.elevation = wheels[0].elevation;
        probe.cellSize = wheels[0].cellSize;
        game.leftPanel.resolveCollision(wheels[1].bestScore, wheels[1].posX, probe);
        if (probe.bestScore != wheels[1].bestScore || probe.posX != wheels[1].posX) {
            // Each blocked pair moves the car 10*dt >> 14 times the direction: 0-1 backward, 2-3
            // forward, 0-2 and 1-3 to opposite sides.
            posX -= dirX * 10 * dt >> 14;
            posZ -= dirZ * 10 * dt >> 14;
            selection = 1;
        }
        probe.bestScore = wheels[2].bestScore;
        probe.posX = wheels[2].posX;
        probe.elevation = wheels[2].elevation;
        probe.cellSize = wheels[2].cellSize;
        game.leftPanel.resolveCollision(wheels[3].bestScore, wheels[3].posX, probe);
        if (probe.bestScore != wheels[3].bestScore || probe.posX != wheels[3].posX) {
            selection |= 2;
            posX += dirX * 10 * dt >> 14;
            posZ += dirZ * 10 * dt >> 14;
        }
        probe.bestScore = wheels[0].bestScore;
        probe.posX = wheels[0].posX;
        probe.elevation = wheels[0].elevation;
        probe.cellSize = wheels[0].cellSize;
        game.leftPanel.resolveCollision(wheels[2].bestScore, wheels[2].posX, probe);
        if (probe.bestScore != wheels[2].bestScore || probe.posX != wheels[2].posX) {
            posX += dirZ * 10 * dt >> 14;
            posZ += negDirX * 10 * dt >> 14;
            selection |= 4;
        }
        probe.bestScore = wheels[1].bestScore;
        probe.posX = wheels[1].posX;
        probe.elevation = wheels[1].elevation;
        probe.cellSize = wheels[1].cellSize;
        game.leftPanel.resolveCollision(wheels[3].bestScore, wheels[3].posX, probe);
        if (probe.bestScore != wheels[3].bestScore || probe.posX != wheels[3].posX) {
            selection |= 8;
            posX -= dirZ * 10 * dt >> 14;
            posZ -= negDirX * 10 * dt >> 14;
        }
        // selection is only tested against zero; any blocked pair adds dt to game.cursorX, and
        // past 4000 the car returns to its current node.
        if (selection == 0) {
            game.cursorX = 0;
        } else {
            game.cursorX += dt;
            if (game.cursorX > 4000) {
                worldX = pathPoints[barX * 0x5 + 0] << 4;
                worldZ = pathPoints[barX * 0x5 + 1] << 4;
                resetForTrack(barX);
            }
        }
    }
}
