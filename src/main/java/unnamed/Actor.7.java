/*
 * Simulates one car in a race, one frame at a time. update() first advances timers and statistics
 * and copies some state into the copy actor. It then tracks waypoints and relative track position,
 * steers (steerPlayer for the human, steerAi otherwise), and once idleTimer reaches 2 changes the
 * velocity through updateEngine for the human or updateAutopilot for other cars. Velocity is the
 * pair (posX, boostTimer); it is pushed along (accelX, carType) and slip along (forwardX, cosLook)
 * is removed, both directions with 16384 as one. Track position is a node index barX into
 * pathPoints plus a lap count barY. advanceAlongTrack and retreatAlongTrack move barX by at most
 * one node per call and refresh frameAngle, lastAngle, curvature and distAlong, which the steering
 * and speed code read; angles use 65536 per turn.
 */
package unnamed;
import javax.microedition.m3g.VertexArray;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class Actor implements PlayerListener {
    public static MIDlet midlet;
    public static String midletInfo;

    /**
     * Counts down by the elapsed ms in update and stops at 0; steerAi scales its slip correction
     * by (1024 - grip) / 1024, so the correction is full once it reaches 0.
     */
    private int grip;
    private int frameIndex;
    private int normalX;
    private int cosHeading;
    private int frameAngle;
    private int curvature;
    private int lastAngle;

    private int forwardDist;
    private int prevDistance;
    private int lateralSpeed;

    private int forwardX;
    private int cosLook;

    private boolean braking;
    /**
     * Milliseconds during which updateAutopilot keeps taking its approach branch after braking for
     * a bend; set to 1000 there and decremented while positive.
     */
    private int cooldown;

    private int gear;
    private int brakeTimer;
    private int idleTimer;
    private int gripDivisor;
    private int impactCooldown;

    public int childCount;
    public int animFrame;
    /**
     * Track nodes, five shorts each: slots 0 and 1 are x and z, multiplied by 16 to compare with
     * worldX and worldZ, and slot 2 is an unsigned 16-bit angle. update reads slot 4 as a face
     * index, where a negative value v means face -v-1.
     */
    public short[] pathPoints;
    public int animType;
    /**
     * Values the code acts on: 2 and 3 offset the police target by a quarter turn and brake, 4 and
     * 9 brake, and 8 is the police skid state.
     */
    public int aiState;
    public int nodeCount;
    /**
     * barX is the current node index into pathPoints, in 0..nodeCount-1; barY counts laps and
     * changes when the index wraps past node 0.
     */
    public int barX;
    public int barY;
    public int barW;
    public int barH;
    public int contactCount;
    public int labelY;
    public short[] currentPath;
    public int accelX;
    public short[] adjacent;
    public boolean isHuman;

    public RaceScene game;

    public int posX;
    public boolean police;

    public Actor copy;

    public int[] bounds;
    public int carType;
    /**
     * Three ints exchanged with updateAiTarget or updateOpponentSteer: the target angle, the
     * wrapped heading difference, and a bias target returned in slot 2.
     */
    public int[] aiResult;
    public int frictionCoef;
    public Actor[] rivals;
    public int lapProgress;
    public int kind;
    public boolean appearanceChanged;
    /**
     * Remaining boost time in ms, counted down to 0 in updateEngine.
     */
    public int flagMask;
    /**
     * Signed millisecond timer in updateAutopilot. A positive value means the car is reversing out
     * of a stuck state, and steerAi flips its centring term while it is positive.
     */
    public int lap;
    public int[] colorSlots;
    public boolean isCoasting;
    public VertexArray vertices;
    public int angularVel;
    public int[] auxData;
    /**
     * Drive mode for updateEngine: positive drives forward, and a negative value sets the braking
     * rate as -hitTimer/1024 times 4 per ms.
     */
    public int hitTimer;
    public int cameraDist;
    public boolean dirty;
    public int distAlong;
    public int dragCoef;
    public int worldZ;
    public int appearanceIndex;
    public int count3;
    public int count4;
    public int avgSpeed;
    public boolean finished;
    public int frameRate;
    public int worldX;
    public int ageMillis;
    public int lapTime;
    public int maxSpeed;
    public int count;
    public int altitude;
    /**
     * Angle with 8 extra fraction bits; masked to 24 bits and shifted right by 8 it gives a 16-bit
     * angle.
     */
    public int heading;
    public int boostTimer;
    /**
     * Treated throughout as the current forward speed, compared with maxSpeed and the autopilot
     * target.
     */
    public int brakeForce;
    public int boostCharges;
    public int bestScore;

    /**
     * Aims an AI car at the track direction, corrected for its offset from the node line and a
     * bias from aiResult, and moves lapProgress toward the clamped error. Until idleTimer reaches
     * 2, aiState leaves 4 and game.animStep passes 5000, lapProgress only decays.
     */
    private void steerAi(int elapsedMs) {
        if ((this.idleTimer >= 2) && (this.aiState != 4) && (this.game.animStep > 5000)) {
            int desiredAngle = this.frameAngle;

            if (this.police) {
                if (this.aiState != 3) {
                    if (this.aiState == 2) {
                        desiredAngle -= 16384;
                    }
                } else {
                    desiredAngle += 16384;
                }
            }

            // Masking keeps heading within 24 bits, so heading >> 8 stays a 16-bit angle however
            // many turns the car has made.
            this.heading &= 0xFFFFFF;
            int difference = this.frameAngle - (this.heading >> 8);

            // Unwraps the target to within half a turn of the heading. With frameAngle 1000 and a
            // heading angle of 65000, difference is -64000, so desiredAngle becomes 66536, only
            // 1536 past the heading.
            if (difference <= 32768) {
                if (difference < -32768) {
                    desiredAngle += 65536;
                }
            } else {
                desiredAngle -= 65536;
            }
            
            int absSpeed = Math.abs(this.brakeForce);
            // The steering limit falls as speed rises: speed 0 gives 1104000 >> 8 = 4312, and
            // speed 10000 gives 664000 >> 8 = 2593.
            int maxSteer = (1104000 - absSpeed * 44) >> 8;
            
            if (maxSteer > 16384) {
                maxSteer = 16384;
            }

            if (this.braking) {
                // Braking widens the limit by 1/512 of itself.
                maxSteer += (maxSteer >> 9);
            }

            if (maxSteer > 16384) {
                maxSteer = 16384;
            }

            // Police facing more than half a turn away from the track get three times the limit,
            // still capped at a quarter turn.
            if ((this.police) && (Math.abs(difference) > 32768)) {
                maxSteer *= 3;
                if (maxSteer > 16384) {
                    maxSteer = 16384;
                }
            }

            // Scales the limit by speed/1024, capped at one (256): speed 512 halves it, and a
            // stopped car gets a limit of 0 and cannot turn.
            int steerMult = Math.abs(this.brakeForce >> 2);

            if (steerMult > 256) {
                steerMult = 256;
            }

            maxSteer = maxSteer * steerMult >> 8;

            // The centring term is four times the lateral offset lastAngle, clamped to the limit;
            // subtracting it aims the car back toward the node line.
            int desired = this.lastAngle << 2;

            if (desired <= maxSteer) {
                if (desired < -maxSteer) {
                    desired = -maxSteer;
                }
            } else {
                desired = maxSteer;
            }

            // While lap is positive the autopilot is reversing the car, so the centring term
            // changes sign.
            if (this.lap > 0) {
                desired = -desired;
            }

            desiredAngle -= desired;

            int adjustment;

            // Police hand the target and the wrapped difference to updateAiTarget and take the new
            // target from aiResult[0]. Both paths read a bias target from aiResult[2], which is
            // reset to 0 before the call.
            if (this.police) {
                aiResult[0] = desiredAngle;
                aiResult[1] = difference;
                aiResult[2] = 0;

                updateAiTarget();
                desiredAngle = aiResult[0];
            } else {
                aiResult[2] = 0;

                updateOpponentSteer();
            }
            
            int biasTarget = aiResult[2];

            // animFrame follows the bias target at 2 per ms without overshoot: from 0 toward 100
            // it reaches 60 after 30 ms and 100 on the next step.
            if (this.animFrame < biasTarget) {
                this.animFrame += (elapsedMs << 1);
                if (this.animFrame > biasTarget) {
                    this.animFrame = biasTarget;
                }
            } else if (this.animFrame > biasTarget) {
                this.animFrame -= (elapsedMs << 1);
                if (this.animFrame < biasTarget) {
                    this.animFrame = biasTarget;
                }
            }

            // Heading error to the biased target, clamped to the speed-dependent limit.
            adjustment = desiredAngle + this.animFrame - (this.heading >> 8);

            if (adjustment <= maxSteer) {
                if (adjustment < -maxSteer) {
                    adjustment = -maxSteer;
                }
            } else {
                adjustment = maxSteer;
            }

            // Police enter aiState 8 once sideways speed exceeds two thirds of forward speed.
            // animType, which update increases by the elapsed ms, restarts at 0, and the state
            // ends after 2000 ms.
            if ((this.police) && (this.aiState != 8) && (Math.abs(this.lateralSpeed) * 3 > Math.abs(this.brakeForce) << 1)) {
                this.aiState = 8;
                this.animType = 0;
            }

            if ((this.police) && (this.aiState == 8)) {
                if (this.animType > 2000) {
                    this.aiState = 0;
                    this.animType = 0;
                }

                // In state 8 no steering is added; lapProgress only decays by the interpolateCos
                // result over 65536.
                this.lapProgress = this.lapProgress * this.game.interpolateCos(-elapsedMs << 3) >> 16;
            } else {
                // Removing adjustment here and adding it back after the decay and the 4-per-ms
                // pull toward zero makes lapProgress relax toward the clamped error rather than
                // toward zero.
                this.lapProgress -= adjustment;
                this.lapProgress = this.lapProgress * this.game.interpolateCos(-elapsedMs * 75) >> 16;

                if (this.lapProgress > 0) {
                    this.lapProgress -= (elapsedMs << 2);
                    if (this.lapProgress < 0) {
                        this.lapProgress = 0;
                    }
                } else {
                    this.lapProgress += (elapsedMs << 2);
                    if (this.lapProgress > 0) {
                        this.lapProgress = 0;
                    }
                }

                this.lapProgress += adjustment;
            }

            // Counter-steer against slip. lateralSpeed 1000 gives 312; with grip 0 and 16 ms the
            // subtraction is ((312 * 1024 >> 10) * 16 * 20) >> 11 = 48.
            adjustment = this.lateralSpeed * 80 >> 8;

            if (adjustment <= 16384) {
                if (adjustment < -16384) {
                    adjustment = -16384;
                }
            } else {
                adjustment = 16384;
            }

            this.lapProgress -= (adjustment * (1024 - this.grip) >> 10) * elapsedMs * 20 >> 11;
        } else {
            // Without active steering any turning dies out.
            this.lapProgress = this.lapProgress * this.game.interpolateCos(-elapsedMs << 3) >> 16;
        }
    }

    /**
     * Turns the human's input bits in game.difficulty2 into braking, a boost or forward drive,
     * then changes the velocity along (accelX, carType) and removes slip. hitTimer is set to -1024
     * on a brake bit and to a large positive value in gameState 1 otherwise. When no bit is set
     * outside gameState 1 it keeps its old value.
     */
    private void updateEngine(int elapsedMs) {
        this.braking = false;
        this.isCoasting = false;
        if (((this.game.difficulty2 & 0x2) == 2) || ((this.game.difficulty2 & 0x1000000) == 16777216)) {
            this.hitTimer = -1024;
            this.braking = true;
        } else if (((this.game.difficulty2 & 0x200000) != 0) || ((this.game.difficulty2 & 0x100) != 0)) {
            // A boost needs animStep over 5000, a charge left and no boost running. It lasts 3000
            // ms, and the same value goes to game.dropTimer.
            if (this.game.animStep > 5000 && this.boostCharges > 0 && this.flagMask <= 0) {
                this.flagMask = 3000;
                this.game.dropTimer = this.flagMask;
                this.boostCharges--;
            }
        } else if (this.game.gameState == 1) {
            this.hitTimer = 500000000;
        }
        
        if (this.flagMask > 0) {
            this.flagMask -= elapsedMs;
            if (this.flagMask < 0) {
                this.flagMask = 0;
            }
        }
        
        int sideSpeed;
        int acceleration;

        // A positive hitTimer or a running boost drives the car forward.
        if ((this.hitTimer > 0) || (this.flagMask > 0)) {
            if (this.brakeForce > -16) {
                if (this.flagMask <= 0) {
                    // Speed approaches maxSpeed exponentially with rate dragCoef. The change is
                    // applied to the velocity (posX, boostTimer) along (accelX, carType), a
                    // direction scaled so that 16384 is one.
                    acceleration = this.maxSpeed + ((this.brakeForce - this.maxSpeed) * this.game.interpolateCos(-(elapsedMs * this.dragCoef) >> 8) >> 16);
                } else {
                    // A boost temporarily raises the target by 3000 and the rate by 300.
                    // maxSpeed is restored right after, so the boost never changes it
                    // permanently.
                    this.maxSpeed += 3000;
                    acceleration = this.maxSpeed + ((this.brakeForce - this.maxSpeed) * this.game.interpolateCos(-(elapsedMs * (this.dragCoef + 300)) >> 8) >> 16);
                    this.maxSpeed -= 3000;
                }
                
                this.posX += this.accelX * (acceleration - this.brakeForce) >> 14;
                this.boostTimer += this.carType * (acceleration - this.brakeForce) >> 14;
            } else {
                // When rolling backward faster than 16 while driving forward, reverse speed is
                // removed at 4 per ms and stops at zero. Speed -100 with 30 ms gives 120, which is
                // capped to 100.
                acceleration = elapsedMs << 2;
                
                if (acceleration > -this.brakeForce) {
                    acceleration = -this.brakeForce;
                }

                this.posX += this.accelX * acceleration >> 14;
                this.boostTimer += this.carType * acceleration >> 14;
            }
        } else if (this.braking && (this.brakeForce < 64)) {
            acceleration = -15000 + ((this.brakeForce + 15000) * this.game.interpolateCos(-elapsedMs >> 1) >> 16);

            this.posX += this.accelX * (acceleration - this.brakeForce) >> 14;
            this.boostTimer += this.carType * (acceleration - this.brakeForce) >> 14;
            this.isCoasting = true;
            this.braking = false;
        } else {
            // Without drive, speed slows toward zero by 4 per ms times -hitTimer/1024 and never
            // crosses it: hitTimer -1024, 20 ms and speed 5000 lose 80. hitTimer is never positive
            // here, because a positive value takes the first branch.
            int brakeAmount;

            if (this.brakeForce > 0) {
                brakeAmount = (elapsedMs << 2) * -this.hitTimer >> 10;
                
                if (brakeAmount > this.brakeForce) {
                    brakeAmount = this.brakeForce;
                }

                this.posX -= this.accelX * brakeAmount >> 14;
                this.boostTimer -= this.carType * brakeAmount >> 14;
            } else if (this.brakeForce < 0) {
                brakeAmount = (elapsedMs << 2) * -this.hitTimer >> 10;
                
                if (brakeAmount > -this.brakeForce) {
                    brakeAmount = -this.brakeForce;
                }
                
                this.posX += this.accelX * brakeAmount >> 14;
                this.boostTimer += this.carType * brakeAmount >> 14;
            }
        }

        // Slip component of the velocity along (forwardX, cosLook), cut toward zero at
        // frictionCoef/gripDivisor per ms without changing sign.
        sideSpeed = this.posX * this.forwardX + this.boostTimer * this.cosLook >> 14;

        if (sideSpeed > 0) {
            // gripDivisor must not be zero here, or the division throws.
            acceleration = elapsedMs * this.frictionCoef / this.gripDivisor;

            if (acceleration > sideSpeed) {
                acceleration = sideSpeed;
            }

            this.posX -= this.forwardX * acceleration >> 14;
            this.boostTimer -= this.cosLook * acceleration >> 14;
        } else {
            acceleration = elapsedMs * this.frictionCoef / this.gripDivisor;

            if (acceleration > -sideSpeed) {
                acceleration = -sideSpeed;
            }

            this.posX += this.forwardX * acceleration >> 14;
            this.boostTimer += this.cosLook * acceleration >> 14;
        }
    }

    /**
     * Picks a target speed for a non-human car and moves the velocity toward it. It reverses when
     * stuck and brakes in aiState 2, 3, 4 and 9, in sharp bends, and for police ahead of
     * actors[0]. Slip is then cut by elapsed * frictionCoef >> 3.
     */
    private void updateAutopilot(int elapsedMs) {
        
        int friction;
        int checkGradient;

        int brakeCheck;

        int stuckSpeed;
        
        if (this.cooldown > 0) {
            this.cooldown -= elapsedMs;
        }

        this.braking = false;
        // aiState 2 and 3 end once animType passes 3000 ms, but this call still brakes.
        if ((this.aiState == 2) || (this.aiState == 3)) {
            if (this.animType > 3000) {
                this.aiState = 0;
            }
            this.braking = true;
        }
        if ((this.aiState == 4) || (this.aiState == 9)) {
            this.braking = true;
        }

        if (!this.appearanceChanged) {
            // Gap in nodes to actors[0], counting laps. With nodeCount 100, actors[0] at lap 2
            // node 10 (210) and this car at lap 1 node 90 (190), the gap is 20. appearanceChanged
            // mirrors the node order and shifts the lap by one.
            brakeCheck = this.game.actors[0].barX + this.game.actors[0].barY * this.nodeCount - (this.barX + this.barY * this.nodeCount);
        } else {
            brakeCheck = -this.game.actors[0].barX + (this.game.actors[0].barY + 1) * this.nodeCount - (-this.barX + (this.barY + 1) * this.nodeCount);
        }
        
        this.barH = brakeCheck;
        // A police car ahead of actors[0] brakes.
        if ((this.police) && (brakeCheck < 0)) {
            this.braking = true;
        }
        
        if (!this.braking) {
            // lap acts as a timer here. Once it has run down to -4000 and the average speed is
            // below maxSpeed/32, the car is treated as stuck and reverses for 1500 ms, or 3000
            // ms for police.
            this.lap -= elapsedMs;
            if (this.lap < -4000) {
                this.lap = -4000;

                stuckSpeed = this.maxSpeed >> 5;
                if (this.avgSpeed < stuckSpeed) {
                    this.lap = 1500;
                    if (this.police) {
                        this.lap += 1500;
                    }
                }
            }
            // Reverse toward -15000 while the stuck timer is positive. Cars that are neither
            // police nor dirty always do; police or dirty cars do only when more than 2 nodes
            // behind.
            if ((this.lap > 0) && ((!this.police && !this.dirty) || (this.barH > 2))) {
                checkGradient = -15000 + ((this.brakeForce + 15000) * this.game.interpolateCos(-elapsedMs >> 1) >> 16);

                this.posX += this.accelX * (checkGradient - this.brakeForce) >> 14;
                this.boostTimer += this.carType * (checkGradient - this.brakeForce) >> 14;
            } else if (this.brakeForce > -64) {
                brakeCheck = this.maxSpeed;
                
                // adjust the target speed to the gap to the first actor
                if (!this.dirty) {
                    checkGradient = 0;

                    // When leading actors[0], the target drops by aiDelay << 8 divided by the
                    // nodes left before aiBrake, reaching the full amount at a lead of aiBrake.
                    // With aiBrake 10 and aiDelay 4, a lead of 2 costs 1024/8 = 128 and a lead of
                    // 9 costs 1024. When aiSpeed or more nodes behind, the target rises by aiSteer
                    // << 8.
                    if (this.barH <= 0) {
                        if (this.barH < 0) {
                            if (this.barH > -this.game.aiBrake) {
                                checkGradient = -(this.game.aiDelay << 8) / (this.game.aiBrake + this.barH);
                            } else {
                                checkGradient = -(this.game.aiDelay << 8);
                            }
                        }
                    } else {
                        if (this.barH >= this.game.aiSpeed) {
                            checkGradient = this.game.aiSteer << 8;
                        }
                    }

                    // Mode kind 2 doubles the adjustment; the target is then held at 6400 or more
                    // before the contact penalty.
                    if (this.game.player2.kind == 2) {
                        checkGradient <<= 1;
                    }

                    brakeCheck += checkGradient;
                    if (brakeCheck < 6400) {
                        brakeCheck = 6400;
                    }

                    if (!this.police) {
                        // Each extra contact lowers the target by one eighth of maxSpeed.
                        brakeCheck -= (this.contactCount - 1) * (this.maxSpeed >> 3);
                    } else {
                        updateState(brakeCheck);
                    }
                }

                // A sharp bend forces braking: curvature 8192 gives a factor of 32, so any speed
                // over 9600 brakes and starts a 1000 ms cooldown.
                if ((this.braking) || ((this.brakeForce * (Math.abs(this.curvature) >> 8) > 307200))) {
                    this.braking = true;
                    this.cooldown = 1000;
                } else if ((this.brakeForce < brakeCheck) || (this.cooldown > 0)) {
                    checkGradient = -(elapsedMs * this.dragCoef) >> 8;
                    brakeCheck += ((this.brakeForce - brakeCheck) * this.game.interpolateCos(checkGradient) >> 16);

                    this.posX += this.accelX * (brakeCheck - this.brakeForce) >> 14;
                    this.boostTimer += this.carType * (brakeCheck - this.brakeForce) >> 14;
                } else if (this.brakeForce > brakeCheck) {
                    // Above target the interpolateCos argument is elapsed * dragCoef / 24 instead
                    // of / 256, about ten times larger than when speeding up.
                    friction = -(elapsedMs * this.dragCoef) / 24;
                    brakeCheck += ((this.brakeForce - brakeCheck) * this.game.interpolateCos(friction) >> 16);

                    this.posX += this.accelX * (brakeCheck - this.brakeForce) >> 14;
                    this.boostTimer += this.carType * (brakeCheck - this.brakeForce) >> 14;
                }
            } else {
                // Rolling backward faster than 64 with no reversal running counts as braking.
                this.braking = true;
            }
        }

        // updateAirborne runs for every braking case in this method.
        if (this.braking) {
            updateAirborne(elapsedMs);
        }

        int sideSpeed = this.posX * this.forwardX + this.boostTimer * this.cosLook >> 14;

        if (sideSpeed <= 0) {
            friction = elapsedMs * this.frictionCoef >> 3;

            if (friction > -sideSpeed) {
                friction = -sideSpeed;
            }

            this.posX += this.forwardX * friction >> 14;
            this.boostTimer += this.cosLook * friction >> 14;
        } else {
            friction = elapsedMs * this.frictionCoef >> 3;

            if (friction > sideSpeed) {
                friction = sideSpeed;
            }

            this.posX -= this.forwardX * friction >> 14;
            this.boostTimer -= this.cosLook * friction >> 14;
        }
    }

    /**
     * Per-frame step for the actor. Timers, statistics and copy come first, then waypoints and
     * relative position, steering and the velocity change, and finally frameRate and angularVel
     * from the change in velocity. A finished actor runs only computeDirections and the two
     * countdowns.
     */
    public void update(int elapsedMs, int tick) {
        int startIndex;
        int checkCursor;
        int dirtyOrInitial;
        int gradient;

        // impactCooldown and count only count down while positive, so they can end slightly below
        // zero.
        if (this.impactCooldown > 0) {
            this.impactCooldown -= elapsedMs;
        }

        if (this.count > 0) {
            this.count -= elapsedMs;
        }

        computeDirections();
        if (!this.finished) {
            this.animType += elapsedMs;
            this.ageMillis += elapsedMs;
            this.lapTime += elapsedMs;
            
            // copy receives the accumulated distance, the gear, and four bounds values offset by
            // 80 and clamped to ±36; bounds and copy.adjacent need at least four entries.
            this.copy.distAlong += this.brakeForce;
            this.copy.childCount = this.gear;

            for (startIndex = 0; startIndex < 4; startIndex++) {
                checkCursor = this.bounds[startIndex] - 70 - 10;
                if (checkCursor <= 36) {
                    if (checkCursor < -36) {
                        checkCursor = -36;
                    }
                } else {
                    checkCursor = 36;
                }

                this.copy.adjacent[startIndex] = (short) checkCursor;
            }

            if (this.brakeTimer < this.brakeForce) {
                this.brakeTimer = this.brakeForce;
            }

            this.altitude = this.brakeForce;
            if (displaySpeed() > this.bestScore) {
                this.bestScore = displaySpeed();
            }

            // Running average with 7/8 weight on the old value and 1/8 on the speed: from 0 at
            // speed 8000 it becomes 1000.
            this.avgSpeed = (this.avgSpeed * 224 + this.brakeForce * 32) >> 8;

            switch (this.game.player2.kind) {
                case 3:
                case 16:
                    // In waypoint modes 3 and 16, barW indexes edgeVectors, three ints per point,
                    // up to game.dirtyFlag. Distance is |dx| + |dz| minus half the smaller one: dx
                    // 2000 and dz 1000 give 2500, under 2560, so barW advances.
                    if (this.barW < this.game.dirtyFlag) {
                        gradient = this.game.edgeVectors[this.barW * 3 + 0] - this.worldX;

                        checkCursor = this.game.edgeVectors[this.barW * 3 + 1] - this.worldZ;
                        startIndex = Math.abs(gradient) + Math.abs(checkCursor);
                        
                        if (Math.abs(gradient) >= Math.abs(checkCursor)) {
                            gradient = checkCursor;
                        }

                        gradient = startIndex - (Math.abs(gradient) >> 1);
                        if (gradient < 2560) {
                            this.barW++;

                            if (this.isHuman) {
                                this.game.setText(this.game.labels2[350], false);
                            }
                        }
                    }

                    break;
                default:
                    break;
            }

            updateTrail(elapsedMs);

            if ((this.dirty) && (!this.game.player2.finished)) {
                // Slot 4 of the current node selects a face, a negative v meaning face -v-1.
                // frameIndex becomes the signed offset from that face's line, and distAlong is
                // cleared.
                startIndex = this.pathPoints[this.barX * 5 + 4];
                if (startIndex < 0) {
                    startIndex = -startIndex - 1;
                }

                this.labelY = startIndex - this.game.actors[0].barX;
                checkCursor = -this.game.faces[startIndex * 5 + 2] >> 8;
                gradient = this.worldX - (this.game.faces[startIndex * 5 + 0] << 4);

                startIndex = this.worldZ - (this.game.faces[startIndex * 5 + 1] << 4);
                this.frameIndex = gradient * (-this.game.lookupSin(checkCursor) >> 4) - startIndex * (-this.game.lookupCos(checkCursor) >> 4) >> 10;
                this.distAlong = 0;
            } else {
                this.labelY = this.barX - this.game.actors[0].barX;
            }

            // Wraps the node gap to about half a lap either side: with 100 nodes, 70 becomes -30
            // and -70 becomes 30.
            if (this.labelY <= this.nodeCount >> 1) {
                if (this.labelY < -this.nodeCount >> 1) {
                    this.labelY += this.nodeCount;
                }
            } else {
                this.labelY -= this.nodeCount;
            }

            updateDirection();

            // dirtyOrInitial is 0 here, so the steering call and the frameRate update below always
            // run.
            dirtyOrInitial = 0;

            if (this.isHuman) {
                if (dirtyOrInitial == 0) {
                    steerPlayer(elapsedMs);
                }
            } else {
                if (dirtyOrInitial == 0) {
                    steerAi(elapsedMs);
                }
            }

            // Engine and autopilot run only once idleTimer reaches 2, the same gate steerAi uses.
            if (this.idleTimer >= 2) {
                if (this.isHuman) {
                    updateEngine(elapsedMs);
                } else {
                    updateAutopilot(elapsedMs);
                }
            }
            
            // Change of velocity since (prevDistance, appearanceIndex). Twice its forward part is
            // added to frameRate, and angularVel drops by cameraDist/256 times its sideways part.
            checkCursor = this.posX - this.prevDistance;
            startIndex = this.boostTimer - this.appearanceIndex;

            gradient = checkCursor * this.accelX + startIndex * this.carType >> 14;
            if (dirtyOrInitial == 0) {
                this.frameRate += (gradient << 1);
            }

            checkCursor = checkCursor * this.forwardX + startIndex * this.cosLook >> 14;
            this.angularVel -= this.cameraDist * checkCursor >> 8;

            // copy.animFrame gets the heading masked to 24 bits.
            this.copy.animFrame = this.heading & 0xFFFFFF;

            this.grip -= elapsedMs;
            if (this.grip < 0) {
                this.grip = 0;
            }
        } else {
            // A finished actor gets Integer.MIN_VALUE in labelY instead of a node gap.
            this.labelY = -2147483648;
        }
    }

    /**
     * Moves barX forward at most one node per call and counts laps at node 0. It refreshes the
     * segment data: frameAngle, the direction (normalX, cosHeading), forwardDist past the next
     * node, the lateral offset lastAngle and the fraction distAlong. Non-human cars with a
     * currentPath also get a speed-dependent look-ahead heading and the curvature ahead.
     */
    private void advanceAlongTrack(int elapsedMs) {
        boolean passedCheckpoint = false;
        
        int nextNode;
        int along;
        int frameMatrix;

        int fraction;
        int nodeSum;

        int fromCursor;
        int toAngle;
        int blend;

        int distanceX;
        int distanceZ;

        while (true) {
            nextNode = this.barX + 1;

            if (nextNode >= this.nodeCount) {
                nextNode = 0;
            }
            
            // Offset from the next node; stored coordinates are multiplied by 16 to match worldX
            // and worldZ.
            distanceX = this.worldX - (this.pathPoints[nextNode * 5 + 0] << 4);
            distanceZ = this.worldZ - (this.pathPoints[nextNode * 5 + 1] << 4);

            this.frameAngle = 65535 & this.pathPoints[this.barX * 5 + 2];
            // Segment direction from the lookup tables, using the node angle reduced to 8 bits.
            this.cosHeading = -this.game.lookupSin(-this.frameAngle >> 8) >> 4;
            this.normalX = -this.game.lookupCos(-this.frameAngle >> 8) >> 4;
            this.forwardDist = distanceX * this.normalX + distanceZ * this.cosHeading;

            // A non-negative projection means the car is past the next node. After one step the
            // loop recomputes for the new segment, then stops because passedCheckpoint is set.
            if ((this.forwardDist >= 0) && (!passedCheckpoint)) {
                this.barX = nextNode;
                passedCheckpoint = true;

                if (nextNode == 0) {
                    // Crossing node 0 in gameState 1 counts a lap for a racing car that is neither
                    // police nor dirty. In mode kind 7, with barY above -1, a human's lap time in
                    // game.elapsedMs becomes the best in player2.frictionCoef when lower, checked
                    // before the timer resets.
                    if ((this.game.gameState == 1) && (!this.police && !this.dirty) && !this.game.player2.finished) {
                        if ((this.game.player2.kind == 7) && (this.barY > -1) && this.isHuman) {
                            if (this.game.elapsedMs < this.game.player2.frictionCoef) {
                                this.game.player2.frictionCoef = this.game.elapsedMs;
                            }
                        }
                        
                        this.barY++;
                        this.game.elapsedMs = 0;
                    }
                }
            } else {
                break;
            }
        }

        // Signed lateral offset from the next node's line, the cross product of offset and
        // direction, divided by 1024.
        this.lastAngle = distanceX * this.cosHeading - distanceZ * this.normalX >> 10;
        this.frameIndex = this.lastAngle;

        if (this.game.player2.kind != 2) {
            updateSteering(elapsedMs);
        }

        distanceX = this.worldX - (this.pathPoints[this.barX * 5 + 0] << 4);
        distanceZ = this.worldZ - (this.pathPoints[this.barX * 5 + 1] << 4);
        // distAlong is 16384 at the next node: along is the projection from the current node and
        // (along - forwardDist) >> 10 the segment length, so halfway gives 8192. A zero length
        // gives 0.
        along = distanceX * this.normalX + distanceZ * this.cosHeading;
        frameMatrix = -this.forwardDist + along >> 10;

        this.distAlong = frameMatrix != 0 ? (along << 4) / frameMatrix : 0;

        if (!this.isHuman) {
            if (this.currentPath != null) {
                // look ahead along the path by an amount that grows with speed
                frameMatrix = this.brakeForce * 200 >> 8;
                // Speed 3000 looks 2343 ahead: no whole node and a fraction of 2343 out of 4096. A
                // negative speed gives no look-ahead.
                nodeSum = this.brakeForce >> 12;

                fraction = frameMatrix - (nodeSum << 12);
                if (nodeSum < 0) {
                    nodeSum = 0;
                    fraction = 0;
                }

                // Each index wraps by one lap only.
                fromCursor = this.barX + nodeSum;
                nodeSum += this.barX + 1;
                if (fromCursor >= this.nodeCount) {
                    fromCursor -= this.nodeCount;
                }
                if (nodeSum >= this.nodeCount) {
                    nodeSum -= this.nodeCount;
                }

                this.frameAngle = 65535 & this.currentPath[fromCursor * 5 + 2];
                toAngle = 65535 & this.currentPath[nodeSum * 5 + 2];
                // Unwraps toAngle to within half a turn of frameAngle, so the blend never goes the
                // long way round.
                if (toAngle - this.frameAngle > 32768) {
                    toAngle -= 65536;
                }
                if (toAngle - this.frameAngle < -32768) {
                    toAngle += 65536;
                }

                // blend is the segment fraction plus the look-ahead fraction on the 16384 scale;
                // frameAngle moves that share of the way to the next angle.
                blend = fraction * (-this.forwardDist + along) >> 12;
                nodeSum = -this.forwardDist + along >> 10;

                blend = nodeSum != 0 ? (along + blend << 4) / nodeSum : 0;
                this.frameAngle += (toAngle - this.frameAngle) * blend >> 14;

                nodeSum = nextNode + 5;

                if (nodeSum >= this.nodeCount) {
                    nodeSum -= this.nodeCount;
                }

                // Curvature is the heading change to the node five past nextNode, kept within
                // half a turn either way.
                this.curvature = (this.currentPath[this.barX * 5 + 2] & 0xFFFF) - (this.currentPath[nodeSum * 5 + 2] & 0xFFFF) & 0xFFFF;
                if (this.curvature <= 32768) {
                    if (this.curvature < -32768) {
                        this.curvature += 65536;
                    }
                } else {
                    this.curvature -= 65536;
                }
            }
        } else {
            setAngleFromTable(this.barX, true);
        }

        // currentPath is kept only while dirty; otherwise the look-ahead runs only on a call where
        // it was set again beforehand.
        if (!this.dirty) {
            this.currentPath = null;
        }
    }

    /**
     * Counterpart of advanceAlongTrack for moving backward. It steps barX back at most one node
     * and takes a lap off barY when wrapping to the last node while player2 is unfinished. Node
     * angles are turned half a turn so the same forward tests apply. Stepping back from node 0
     * after player2 finished with barY at 0 or below returns before any geometry is updated.
     */
    private void retreatAlongTrack() {
        int steps = 0;
        int checkCursor;
        
        int offsetX;
        int offsetZ;
        int distanceX;
        int distanceZ;
        int along;
        int lookAhead;
        int wholeNodes;
        int fraction;
        int fromCursor;
        int toCursor;
        int toAngle;
        int curveCursor;
        int blend;

        while (true) {
            checkCursor = this.barX - 1;
            if (checkCursor < 0) {
                if (this.game.player2.finished && (this.barY <= 0)) {
                    return;
                }
                checkCursor = this.nodeCount - 1;
            }
            
            distanceX = this.worldX - (this.pathPoints[checkCursor * 5 + 0] << 4);
            distanceZ = this.worldZ - (this.pathPoints[checkCursor * 5 + 1] << 4);

            // Adding 32768 reverses the node angle, so forwardDist turns non-negative once the car
            // is behind the previous node.
            this.frameAngle = this.pathPoints[checkCursor * 5 + 2] + 32768 & 0xFFFF;
            this.cosHeading = -this.game.lookupSin(-this.frameAngle >> 8) >> 4;
            this.normalX = -this.game.lookupCos(-this.frameAngle >> 8) >> 4;
            this.forwardDist = distanceX * this.normalX + distanceZ * this.cosHeading;
            if ((this.forwardDist >= 0) && (steps <= 0)) {
                this.barX = checkCursor;
                steps++;
                // Wrapping to the last node loses a lap unless player2 has finished.
                if ((checkCursor == this.nodeCount - 1) && !this.game.player2.finished) {
                    this.barY--;
                }
            } else {
                break;
            }
        }

        this.lastAngle = distanceX * this.cosHeading - distanceZ * this.normalX >> 10;
        this.frameIndex = this.lastAngle;

        offsetX = this.worldX - (this.pathPoints[this.barX * 5 + 0] << 4);
        offsetZ = this.worldZ - (this.pathPoints[this.barX * 5 + 1] << 4);
        along = offsetX * this.normalX + offsetZ * this.cosHeading;
        // Same 16384-scale fraction as in advanceAlongTrack, measured on the reversed segment.
        this.distAlong = (along << 4) / (-this.forwardDist + along >> 10);

        if (!this.isHuman) {
            // look back along the path by an amount that grows with speed
            lookAhead = this.brakeForce * 200 >> 8;
            wholeNodes = this.brakeForce >> 12;

            fraction = lookAhead - (wholeNodes << 12);
            if (wholeNodes < 0) {
                wholeNodes = 0;
                fraction = 0;
            }
            
            // Looks back by whole nodes from the node before barX, with the same speed-based
            // fraction as advanceAlongTrack.
            fromCursor = this.barX - 1 - wholeNodes;
            toCursor = this.barX - 2 - wholeNodes;
            
            if (fromCursor < 0) {
                fromCursor += this.nodeCount;
            }
            if (toCursor < 0) {
                toCursor += this.nodeCount;
            }

            this.frameAngle = this.pathPoints[fromCursor * 5 + 2] + 32768 & 0xFFFF;
            toAngle = this.pathPoints[toCursor * 5 + 2] + 32768 & 0xFFFF;
            if (toAngle - this.frameAngle > 32768) {
                toAngle -= 65536;
            }
            if (toAngle - this.frameAngle < -32768) {
                toAngle += 65536;
            }

            // Five nodes before the last candidate node, used for the curvature.
            curveCursor = checkCursor - 5;
            blend = (along + (fraction * (-this.forwardDist + along) >> 12) << 4) / (-this.forwardDist + along >> 10);

            this.frameAngle += (toAngle - this.frameAngle) * blend >> 14;

            if (curveCursor < 0) {
                curveCursor += this.nodeCount;
            }

            this.curvature = (this.pathPoints[this.barX * 5 + 2] & 0xFFFF) - (this.pathPoints[curveCursor * 5 + 2] & 0xFFFF) & 0xFFFF;

            if (this.curvature <= 32768) {
                if (this.curvature < -32768) {
                    this.curvature += 65536;
                }
            } else {
                this.curvature -= 65536;
            }
        } else {
            // Human cars take their angle from the table at the previous node, passing false where
            // advanceAlongTrack passes true.
            setAngleFromTable(checkCursor, false);
        }

        // When dirty and an adjacent path exists, that path becomes currentPath and lastAngle
        // becomes the negated offset from its node line, so steering centres on it.
        if ((this.dirty) && (this.adjacent != null)) {
            this.currentPath = this.adjacent;
            checkCursor = -this.currentPath[this.barX * 5 + 2] >> 8;

            offsetX = this.worldX - (this.currentPath[this.barX * 5 + 0] << 4);
            offsetZ = this.worldZ - (this.currentPath[this.barX * 5 + 1] << 4);

            checkCursor = offsetX * (-this.game.lookupSin(checkCursor) >> 4) - offsetZ * (-this.game.lookupCos(checkCursor) >> 4) >> 10;

            this.lastAngle = -checkCursor;
        }
    }
}
