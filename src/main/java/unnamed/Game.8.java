/*
 * Runs a race on an M3G canvas: staged level loading, a per-frame race update, traffic spawning, a
 * keyframed camera and car sequence, and end-of-race scoring. runStage runs one loading stage per
 * call. Stage 4 builds three actors, stage 8 builds three trafficCars, and stage 10 joins all six
 * into allCars and sortedCars. updateGame and advanceFrame depend on those arrays. All four
 * methods share cameraNode, board and elapsedMs. World integers are 256 per M3G unit, so positions
 * are multiplied by 0.00390625 (1/256) on the way into a Transform and by 256 on the way back.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

public final class Game extends Canvas implements Runnable {

	/**
	 * updateRaceState subtracts this from elapsedMs, and the timers in updateGame and
	 * spawnOpponent use the same 5000 ms threshold.
	 */
	public static final int part2 = 5000;

	/**
	 * updateGame spends its tick accumulator in chunks of this size.
	 */
	private static final int physicsStep = 31;
	/**
	 * 65536 / 31 truncates to 2114, so this is the reciprocal of physicsStep in 16.16 form, the
	 * same form updateGame computes as 65536 / i.
	 */
	private static final int inverseStep = 2114;

	/**
	 * Passed to setDifficulty for every traffic car, where the player's actors get 0.
	 */
	private static final int carTypeOffset = 6;

	/**
	 * Truncating to int after each multiply makes small speeds shrink by whole units: 100 becomes
	 * 95 and 19 becomes 18.
	 */
	private static final float velocityDamping = 0.95f;

	/**
	 * 1.0 in 16.16 fixed point; advanceFrame divides it by blockHeights[2].
	 */
	private static final int fixedOne = 0x00010000;

	/** Number of car slots (player + traffic). */
	private static final int carCount = 6;

	public int[][] frameRows;
	public CompositingMode additiveBlend;
	public int stateTime;
	public long frameEndTime;
	public CompositingMode blendMode;
	public int[] colorData;
	public Image[] images;
	public byte[][] rawData;
	public Image[] altImages;
	public long lastTime;
	public boolean paused;

	// Screen
	public int screenWidth;
	public int screenHeight;

	public boolean escapePressed;
	public boolean visible;
	public int clipHeight;
	public boolean demoMode;
	public int idleTime;
	/**
	 * Bit 8 freezes totalTimer and raceTimer in updateGame.
	 */
	public int cheatFlags;
	public int[] checkpoints;
	public int animTick;
	public int[] cameraOffset;
	public int[] cameraAngles;
	public boolean animating;
	public int totalTimer;
	public int frameCounter;
	public int gestureStage;
	public int effectCount;
	public int buttonMask;
	public Transform cameraTransform;
	public Background background;

	// Render
	public Graphics3D graphics3D;
	public short[] shortTable;
	public int[] blockOffsets2;

	// Race state
	public int state;
	public byte encodingFlag;
	public int elapsedMs;
	public int lapTime;
	public int lapCount;
	public int loadingStage;
	public boolean disposed;
	public int menuIndex;
	public int raceTimer;
	public int cameraPosX;
	public int cameraPosZ;
	public int cameraPosY;
	public int previousState;
	public float fieldOfView;
	public Car board;
	public Car cameraNode;
	public int activeIndex;
	public Car[] actors;
	public Car[] trafficCars;
	/**
	 * Reordered by trackDelta every updateGame frame, so collision pairs are formed in track
	 * order.
	 */
	public Car[] sortedCars;
	public Car[] allCars;
	public int spawnTimer;
	public int activeTrafficCount;
	public boolean dirty;
	public int angle;
	public int baseHeading;
	/**
	 * Kept in 0..2 by the button handler in updateGame.
	 */
	public int cameraPreset;
	public int cooldown;
	public int trackPointCount;
	public int trackPointSpacing;
	public short[] trackPoints;
	/**
	 * Holds leftover ticks below one physicsStep between frames.
	 */
	public int stepAccumulator;
	public int hitboxHeight;
	public int boostLevel;
	public int gripLevel;
	public int spawnDistance;
	public int spriteHeight;
	public float cameraDistance;
	public int fadeAlpha;
	public int lastStep;
	public boolean gameOver;
	public boolean collided;

	// Keyframe animation
	public short frameCount;
	public short[] colIndices;
	public short[][][] cellData;
	public short cellWidth;
	public short[][] cellRows;
	public short[][][][] animKeys;
	public int[] keyPosition;
	public int[] angleKeys;
	public int[] blockHeights;
	public Transform cutsceneTransform;
	public float[] cutsceneMatrix;
	/**
	 * Last animation frame that advanceFrame still interpolates; past it, the sequence ends.
	 */
	public short fillValue;

	/**
	 * Plays one step of the keyframed sequence, or ends it. Cars are un-hidden first, and only
	 * those whose two track lookups succeed are posed again. Each call adds i to frameCount and
	 * samples every track at frameCount in 16.16 time. At the end, it settles the three actors
	 * with ten physics ticks and returns to the menu.
	 */
	private void advanceFrame(int i) {
		// Clear all hidden flags before interpolation
		for (int ii = 0; ii < cellWidth; ii++) {
			allCars[ii].destroyed = false;
		}

		// The comparison is inclusive, so frame fillValue itself is still drawn. The end branch
		// runs on the next call after that.
		if (frameCount <= this.fillValue) {
			frameCount += i;

			// Animation time in 16.16 fixed point
			int animTime = frameCount << 16;

			// If the first camera track throws, the model data is reloaded and the lookup retried
			// once. A second failure calls returnToMenu.
			try { interpolateSpanEdges(keyPosition, animTime, this.cellData[0], this.colIndices[0]); }
			catch (Exception e1) {
				loadModelData();
				try {
					interpolateSpanEdges(keyPosition, animTime, this.cellData[0], this.colIndices[0]);
				} catch (Exception e2) {
					returnToMenu();
				}
			}

			interpolateSpanFlat(angleKeys, animTime, this.cellData[1], this.colIndices[1]);
			// blockHeights[2] must be nonzero, because the integer division below throws
			// ArithmeticException on zero. With 32768 it yields fieldOfView 2.
			interpolateSpanFlat(blockHeights, animTime, this.cellData[2], this.colIndices[2]);

			// Scale factor
			this.fieldOfView = fixedOne / blockHeights[2];
			setFieldOfView(this.fieldOfView);

			// Offset positions to world coords
			cameraPosX = cameraOffset[0];
			cameraPosZ = cameraOffset[1];
			cameraPosY = cameraOffset[2];

			// Keyframe angles are shifted left 8 to match the 24-bit angle scale that the yaw
			// masks in spawnOpponent use.
			baseHeading = cameraAngles[0] + (angleKeys[0] << 8);
			angle = cameraAngles[2] - (angleKeys[1] << 8);

			// Build interpolation matrix
			cutsceneTransform.setIdentity();
			// 2.1457672e-05 times 2^24 is 360, so this factor turns 24-bit angles into the degrees
			// postRotate expects. Rotating before translating expresses the key offset in the
			// rotated frame.
			cutsceneTransform.postRotate(cameraAngles[2] * 2.1457672e-05F, 0f, 1f, 0f);
			cutsceneTransform.postRotate(cameraAngles[0] * 2.1457672e-05F, 1f, 0f, 0f);
			cutsceneTransform.postTranslate(-(keyPosition[0] * 0.00390625f), -(keyPosition[1] * 0.00390625f), (keyPosition[2] * 0.00390625f));
			cutsceneTransform.get(cutsceneMatrix);

			// Accumulate translation
			cameraPosX = (int) (cameraPosX + cutsceneMatrix[3] * 256.0f);
			// Elements 3, 7 and 11 are the translation column of the row-major 4x4 matrix; x is
			// element 3, y is element 7 and z is element 11. They are scaled by 256 back to world
			// units; Y goes to cameraPosZ and Z to cameraPosY.
			cameraPosZ = (int) (cameraPosZ + cutsceneMatrix[11] * 256.0f);
			cameraPosY = (int) (cameraPosY + cutsceneMatrix[7] * 256.0f);

			// Build final view transform
			cameraTransform.setIdentity();
			// Translating first and rotating second places the camera at its world position before
			// orienting it.
			cameraTransform.postTranslate(cameraPosX * 0.00390625f, cameraPosY * 0.00390625f, cameraPosZ * 0.00390625f);
			cameraTransform.postRotate(angle * 2.1457672e-05F, 0f, 1f, 0f);
			cameraTransform.postRotate(-(baseHeading * 2.1457672e-05F), 1f, 0f, 0f);

			// Interpolate each visible car with its own animation
			for (int ii = 0; ii < cellWidth; ii++) {
				int effectiveIndex;

				// Animations are taken in reverse order in tick state 13
				if (animTick == 13) {
					// Only the source of the animation is reversed; the result is still written to
					// allCars[ii]. With cellWidth 6, car 0 takes animation 5.
					effectiveIndex = cellWidth - 1 - ii;
				} else {
					effectiveIndex = ii;
				}

				// Short-circuit order matters: the angle track is only sampled if the position
				// track succeeds. A car whose lookup fails keeps its previous pose.
				if (interpolateSpanEdges(keyPosition, animTime, this.animKeys[effectiveIndex][0], this.cellRows[effectiveIndex][0])
						&& interpolateSpanFlat(angleKeys, animTime, this.animKeys[effectiveIndex][1], this.cellRows[effectiveIndex][1])) {
					// Set car position to interpolated values
					allCars[ii].posXCoord = cameraOffset[0];
					allCars[ii].posZ = cameraOffset[1];
					allCars[ii].height = cameraOffset[2];

					allCars[ii].pitch = cameraAngles[0] + (angleKeys[0] << 8);
					allCars[ii].angularVel = cameraAngles[1] + (angleKeys[2] << 8);
					allCars[ii].yaw = cameraAngles[2] - (angleKeys[1] << 8);

					// Build per-car interpolation matrix
					cutsceneTransform.setIdentity();
					cutsceneTransform.postRotate(cameraAngles[2] * 2.1457672e-05F, 0f, 1f, 0f);
					cutsceneTransform.postTranslate(-(keyPosition[0] * 0.00390625f), -(keyPosition[1] * 0.00390625f), (keyPosition[2] * 0.00390625f));
					cutsceneTransform.get(cutsceneMatrix);

					allCars[ii].posXCoord = (int) (allCars[ii].posXCoord + cutsceneMatrix[3] * 256.0f);
					allCars[ii].posZ = (int) (allCars[ii].posZ + cutsceneMatrix[11] * 256.0f);
					allCars[ii].height = (int) (allCars[ii].height + cutsceneMatrix[7] * 256.0f);

					// A fixed value is written for every animated car before its transform is
					// rebuilt.
					allCars[ii].distToCamera = 24999;
					allCars[ii].updateTransform();
				}
			}

		} else {
			// Animation finished: run 10 ticks of simulation, then leave
			frameCount = 0;

			// The same settle pattern runs in loading stage 10. Integrate, clear velocities,
			// resolve collisions of the player against actors 1 and 2, then apply physics. The
			// 1310 passed here equals 65536 / 50 truncated.
			for (int sim = 0; sim < 10; sim++) {
				for (int ii = 0; ii < 3; ii++)
					actors[ii].update(i, 1310);
				for (int ii = 0; ii < 3; ii++) {
					actors[ii].velX = 0;
					actors[ii].posX = 0;
					actors[ii].heightVel = 0;
				}
				for (int ii = 1; ii < 3; ii++)
					actors[0].checkCollision(actors[ii], i, 1310);
				for (int ii = 0; ii < 3; ii++)
					actors[ii].updatePhysics(i, 1310);
			}

			// Runs after the ten ticks, so the actors are left at rest before the menu takes over.
			returnToMenu();
		}
	}

	/**
	 * Each call runs at most one loading stage and then increments loadingStage. Later stages read
	 * what earlier ones built: stage 5 and stage 9 need the actors from stage 4, and stage 10
	 * needs both car sets.
	 */
	private void runStage(int deltaTicks) {
		// Runs at most one loading stage per call; stages 0, 6 and 7 have no case but still
		// advance loadingStage, and nothing runs once it reaches 12.
		if (loadingStage < 0 || loadingStage >= 12)
			return;

		switch (loadingStage) {
		case 1: {
			// The collector runs before each of the two mesh loads.
			System.gc();
			loadSplineMeshes();
			setStatusText(cameraNode.heightOffset, false);
			setCurDist(cameraNode.curDist);
			System.gc();
			loadPropMeshes(cameraNode.modelName);
			break;
		}
		case 2: {
			// Model 5, for example, gives 600.
			spriteHeight = 100 + cameraNode.carModel * 100;

			// carModel is grouped in pairs into a class. Classes 0 to 2 have their own tuning, and
			// any higher class gets the last set.
			switch (cameraNode.carModel / 2) {
			case 0:
				boostLevel = 4;
				hitboxHeight = 12;
				gripLevel = 0;
				spawnDistance = 60;
				cameraDistance = 1.0f;
				fadeAlpha = 5;
				break;
			case 1:
				boostLevel = 8;
				hitboxHeight = 12;
				gripLevel = 1;
				spawnDistance = 40;
				cameraDistance = 1.2f;
				fadeAlpha = 8;
				break;
			case 2:
				boostLevel = 10;
				hitboxHeight = 10;
				gripLevel = 1;
				spawnDistance = 30;
				cameraDistance = 1.2f;
				fadeAlpha = 12;
				break;
			default:
				boostLevel = 10;
				hitboxHeight = 8;
				gripLevel = 3;
				spawnDistance = 30;
				cameraDistance = 1.4f;
				fadeAlpha = 17;
				break;
			}

			// The starting progress is the board's curDist plus a class bonus, capped at 85. Class
			// 4 or higher adds nothing. Example: curDist 40 with class 2 gives 95, which is cut to
			// 85.
			this.cameraNode.raceDelta = this.board.curDist;
			switch (cameraNode.carModel / 2) {
			case 0:
				cameraNode.raceDelta += 25;
				break;
			case 1:
				cameraNode.raceDelta += 35;
				break;
			case 2:
				cameraNode.raceDelta += 55;
				break;
			case 3:
				cameraNode.raceDelta += 75;
				break;
			}
			if (cameraNode.raceDelta > 85)
				cameraNode.raceDelta = 85;

			// The preset is reset before applying it, so every race starts on preset 0.
			cameraPreset = 0;
			updateCameraPreset();

			setRaceState(cameraNode.raceState);
			// trackPoints holds 5 shorts per point; <<4 scales them to world units.
			cameraPosX = trackPoints[0 * 5 + 0] << 4;
			cameraPosZ = trackPoints[0 * 5 + 1] << 4;
			cameraPosY = 0;
			// A quarter of the 24-bit turn, since 2^24 / 4 is 4194304.
			angle = 4194304;
			break;
		}
		case 3:
			initRaceState();
			break;
		case 5:
			try {
				setupSprites();
			} catch (Exception e) {
				e.printStackTrace();
				logAssertFailure(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_levelloading_share.hpp", 674, e.toString());
			} catch (Error e) {
				logAssertFailure(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_levelloading_share.hpp", 674, e.toString());
			}
			// Runs even if setupSprites failed; actors[0] must exist from stage 4.
			actors[0].shadow.active = true;
			break;
		case 4:
			// All three actors start hidden, with difficulty 0, and are placed by stage 9.
			for (int i = 0; i < 3; i++) {
				actors[i] = new Car(this, false, false);
				actors[i].resetState(i);
				actors[i].setTrackPoints(trackPoints, trackPointCount, trackPointSpacing);
				actors[i].updatePosition();
				actors[i].destroyed = true;
				actors[i].setDifficulty(0);
			}
			break;
		case 8:
			for (int i = 0; i < 3; i++) {
				trafficCars[i] = new Car(this, false, false);
				// Traffic slots use negative ids -1, -2 and -3, where the actors use 0, 1 and 2.
				trafficCars[i].resetState(-(i + 1));
				trafficCars[i].setTrackPoints(trackPoints, trackPointCount, trackPointSpacing);
				trafficCars[i].destroyed = true;
				trafficCars[i].isPlayer = true;
				trafficCars[i].mass = 112;

				// Only slot 0 gets its appearance set; slots 1 and 2 reuse slot 0's shadow object.
				if (i != 0) {
					trafficCars[i].shadow = trafficCars[0].shadow;
				} else {
					trafficCars[i].shadow.setCarAppearance(6, false, false);
				}

				trafficCars[i].setDifficulty(carTypeOffset); // 6
			}
			break;
		case 9: {
			try {
				// Initial placement at track start
				for (int i = 0; i < 3; i++) {
					actors[i].posXCoord = this.cameraPosX;
					actors[i].posZ = this.cameraPosZ;
					actors[i].height = 0;
					actors[i].updatePosition();
				}

				// Compute forward and side direction vectors
				int fwdX = -interpolateSin(actors[0].yaw >> 8);
				// yaw is shifted down 8 to the lookup's angle range. Adding a quarter turn gives
				// the sideways vector.
				int fwdZ = -sinAngle(actors[0].yaw >> 8);
				int yawOpposite = actors[0].yaw + 4194304;
				int sideX = -interpolateSin(yawOpposite >> 8);
				int sideZ = -sinAngle(yawOpposite >> 8);

				int side = 0;
				for (int i = 0; i < 3; i++) {
					// Offsets along the track are 1, 1001 and 2001 units. The >>14 scales the
					// product back down, so a direction component of 16384 moves actor 1 by 1001.
					int spacing = i * 1000 + 1;
					actors[i].posXCoord = this.cameraPosX + (spacing * fwdX >> 14);
					actors[i].posZ = this.cameraPosZ + (spacing * fwdZ >> 14);

					// Sides alternate -400, +400, -400 for actors 0, 1 and 2.
					int sideDist;
					if (side == 0)
						sideDist = -400;
					else
						sideDist = 400;
					actors[i].posXCoord += sideDist * sideX >> 14;
					actors[i].posZ += sideDist * sideZ >> 14;

					if (side != 0)
						side = 0;
					else
						side = 1;

					actors[i].updatePosition();
				}

				// Distance between first and last track point (result unused)
				int trackStartX = actors[0].trackData[0] << 4;
				Math.abs((actors[0].trackData[(actors[0].trackLength - 1) * 5 + 0] << 4) - trackStartX);
			} catch (Exception e) {
				e.printStackTrace();
				logAssertFailure(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_levelloading_share.hpp", 767, e.toString());
			} catch (Error e) {
				logAssertFailure(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_levelloading_share.hpp", 767, e.toString());
			}
			break;
		}
		case 10: {
			try {
				// Determine AI difficulty based on car type
				if (cameraNode.cosHeading < 0) {
					// A negative cosHeading means no traffic limit is set yet. Models 0–1 get 1,
					// models 2–5 get 2, and 6 or more get 3. This never exceeds the three traffic
					// slots.
					if (cameraNode.carModel >= 2) {
						if (cameraNode.carModel < 6)
							cameraNode.cosHeading = 2;
						else
							cameraNode.cosHeading = 3;
					} else {
						cameraNode.cosHeading = 1;
					}
				}

				// Set up traffic car nodes
				sortedCars = new Car[carCount]; // 6
				// Both arrays must hold six cars, because the loops in updateGame run j from 0 to
				// 5 over them.
				allCars = new Car[carCount];

				// Both arrays hold the same six cars; updateGame re-sorts sortedCars every frame,
				// while allCars keeps this fixed order.
				for (int i = 0; i < 3; i++)
					sortedCars[i] = actors[i];
				for (int i = 0; i < 3; i++)
					sortedCars[i + 3] = trafficCars[i];
				for (int i = 0; i < 3; i++)
					allCars[i] = actors[i];
				for (int i = 0; i < 3; i++)
					allCars[i + 3] = trafficCars[i];

				// Warm up physics for 2 ticks
				for (int sim = 0; sim < 2; sim++) {
					for (int ii = 0; ii < 3; ii++)
						actors[ii].update(deltaTicks, 1310);
					for (int ii = 0; ii < 3; ii++) {
						actors[ii].velX = 0;
						actors[ii].posX = 0;
						actors[ii].heightVel = 0;
					}
					for (int ii = 1; ii < 3; ii++)
						actors[0].checkCollision(actors[ii], deltaTicks, 1310);
					for (int ii = 0; ii < 3; ii++)
						actors[ii].updatePhysics(deltaTicks, 1310);
				}

				// Gives the camera a fixed 100-tick update so it starts settled.
				updateAngle(100);
				refreshCamera(); // camera transform update
			} catch (Exception e) {
				e.printStackTrace();
				logAssertFailure(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_levelloading_share.hpp", 868, e.toString());
			} catch (Error e) {
				logAssertFailure(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_levelloading_share.hpp", 868, e.toString());
			}
			break;
		}
		case 11:
			// A cameraNode.height of 2 picks frame mode 4 instead of the camera target setup.
			if (this.cameraNode.height != 2) {
				setCameraTarget(13, 1);
				resetCameraFor(0);
			} else {
				setFrameMode(4);
			}
			break;
		}
		// Incremented after every stage, including failed ones, so a stage is never retried.
		loadingStage++;
	}

	/**
	 * Advances the race by i ticks. It sorts cars by progress, integrates motion, runs fixed
	 * physics steps, handles nearby collisions and traffic, then applies the final physics. It
	 * also updates the player's place, damping and camera. The physics part is skipped when i is
	 * 0, but timers, angle and camera still update.
	 */
	private void updateGame(int i) {
		// Bit 8 of cheatFlags stops both counters. raceTimer starts once elapsedMs exceeds 4000: at
		// 4001, 999/1000 truncates to 0.
		if ((cheatFlags & 8) == 0) {
			totalTimer += i;
			if ((5000 - elapsedMs) / 1000 <= 0) {
				raceTimer += i;
			}
		}

		// cooldown counts down and stops at 0.
		cooldown -= i;
		if (cooldown < 0) {
			cooldown = 0;
		}

		// The cycle button advances the preset 0→1→2→0. Its bit is cleared here, so one press
		// moves only one step.
		if ((buttonMask & 0x10000) == 0x10000) {
			cameraPreset++;
			if (cameraPreset >= 3) {
				cameraPreset = 0;
			}
			updateCameraPreset();
			buttonMask &= -65537;
		}

		if (i != 0) {
			// Guarded by i != 0 to avoid dividing by zero. For example, i 50 gives 1310.
			int inverseDelta = 65536 / i;

			// Insertion sort by track progress
			for (int j = 1; j < 6; j++) {
				// Insertion sort, ascending by trackDelta. The strict > keeps cars with equal
				// trackDelta in their current order.
				int k = j;
				int temp = sortedCars[j].trackDelta;
				Car tempCar = sortedCars[j];
				while (sortedCars[k - 1].trackDelta > temp) {
					sortedCars[k] = sortedCars[k - 1];
					k--;
					if (k <= 0)
						break;
				}
				sortedCars[k] = tempCar;
			}

			for (int j = 0; j < 6; j++) {
				allCars[j].integrateMotion(i);
			}

			// Run simulation in fixed-size steps
			this.stepAccumulator = this.stepAccumulator + i;
			while (true) {
				// Steps run only while more than 31 ticks remain, so exactly 31 waits a frame.
				// Example: 10 carried plus i 60 is 70, which runs two steps and leaves 8.
				if (this.stepAccumulator <= physicsStep) // 31
					break;
				for (int j = 0; j < 6; j++) {
					allCars[j].update(physicsStep, inverseStep);
				}
				this.stepAccumulator -= physicsStep;
			}

			// First 5 seconds: zero all velocities
			if (elapsedMs < 5000) {
				// During the first 5000 ms cars may integrate but are stopped each frame.
				for (int j = 0; j < 6; j++) {
					sortedCars[j].velX = 0;
					sortedCars[j].posX = 0;
					sortedCars[j].airTime = 0;
				}
			}

			// Pairwise collisions between nearby cars
			for (int j = 0; j < 6; j++) {
				// Each pair is checked once, by the earlier car in sorted order. Cars must be
				// visible, have raceTime at most 2000, and be within 1500 units on both X and Z.
				if (!sortedCars[j].destroyed && sortedCars[j].raceTime <= 2000) {
					for (int k = j + 1; k < 6; k++) {
						if (!sortedCars[k].destroyed && sortedCars[k].raceTime <= 2000 && Math.abs(
							sortedCars[j].posXCoord - sortedCars[k].posXCoord) < 1500
							&& Math.abs(sortedCars[j].posZ - sortedCars[k].posZ) < 1500) {
							sortedCars[j].checkCollision(sortedCars[k], i, inverseDelta);
						}
					}
				}
			}

			// AI control updates
			if (!cameraNode.dirty) {
				// Skipped while cameraNode.dirty is set.
				spawnOpponent(i);
			}

			// Final update
			for (int j = 0; j < 6; j++) {
				allCars[j].updatePhysics(i, inverseDelta);
			}
		}

		// Player's place: one plus the cars ahead of it
		if (state == 1) {
			// actors 1..posRaw are counted, so posRaw must stay below 3 because stage 4 fills only
			// indices 0 to 2. A rival counts as ahead if its lapDelta is negative, or equal at 0
			// with a larger raceDelta. Example: actor 1 at lapDelta -1 and actor 2 level but
			// further on give place 3.
			int place = 1;
			int count = cameraNode.posRaw + 1;
			for (int j = 1; j < count; j++) {
				if (actors[j].lapDelta < 0 ||
					(actors[j].lapDelta == 0 &&
					 actors[0].raceDelta < actors[j].raceDelta)) {
					place++;
				}
			}
			activeIndex = place;
		}

		// Reaching the lap target set in cameraNode.posY resets the root node.
		if (actors[0].lapNumber >= cameraNode.posY) {
			resetRootNode();
		}

		// Decay velocity in states 4 and 5
		if (state == 4 || state == 5) {
			actors[0].velX = (int) (actors[0].velX * velocityDamping);
			actors[0].posX = (int) (actors[0].posX * velocityDamping);

			// Only the first cosHeading traffic slots are damped, matching the slots spawnOpponent
			// may activate.
			for (int j = 0; j < cameraNode.cosHeading; j++) {
				trafficCars[j].velX = (int) (trafficCars[j].velX * velocityDamping);
				trafficCars[j].posX = (int) (trafficCars[j].posX * velocityDamping);
			}
		}

		// Runs even when i is 0, so the camera is always refreshed.
		elapsedMs += i;
		updateAngle(i);
		refreshCamera();
	}

	/**
	 * Activates or hides traffic cars once the player's raceDelta reaches 100 and 15000 ms have
	 * passed. The local carCount hides the class constant and counts the player plus posRaw
	 * rivals.
	 */
	private void spawnOpponent(int dt) {
		int carCount = cameraNode.posRaw + 1;
		int limit = cameraNode.cosHeading; // limit is max AI car count
		int activeCount = 0;

		if (cameraNode.raceDelta >= 100 && elapsedMs >= 15000) {
			// With no rivals, the full limit is used. Otherwise, only rivals past 5000 raceTime
			// count, capped at limit: limit 2 with rivals at 6000 and 7000 gives 2.
			if (carCount == 1) {
				activeCount = limit;
			} else if (carCount > 1) {
				for (int j = 1; j < carCount; j++) {
					if (actors[j].raceTime > 5000 && activeCount < limit) {
						activeCount++;
					}
				}
			}

			// Update spawn timing accumulator
			spawnTimer += dt;
			// spawnTimer grows only while the outer gate holds, and any activation resets it.
			boolean shouldSpawn;
			if (activeCount > 0 && spawnTimer > 5000 &&
				actors[0].yawRate > 2000) {
				shouldSpawn = true;
			} else {
				shouldSpawn = false;
			}

			if (shouldSpawn) {
				// Activates the first hidden slot below activeCount, then breaks, so at most one
				// car appears per call.
				for (int j = 0; j < activeCount; j++) {
					if (trafficCars[j].destroyed) {
						int spawnAhead;
						int spawnIdx;

						// Activate this AI slot
						trafficCars[j].destroyed = false;
						trafficCars[j].crashDamage = 0;
						trafficCars[j].lapNumber = actors[0].lapNumber;
						activeTrafficCount++;
						// The new car takes the player's lap, adjusted below if its index wraps.
						// Its yaw comes from the point's third short shifted left 8, plus a
						// quarter turn, masked to 24 bits.
						int playerIdx = actors[0].trackIndex;

						// Always true: the reversed spawn in the else branch is never used
						if (0 == 0) {
							if (nextRandom() < 0x6A000000) {
								// Spawn behind the player
								trafficCars[j].raceState = 0;
								// Index wraps with the lap: playerIdx 1 on a 100-point track gives
								// 99 and one lap fewer.
								spawnIdx = playerIdx - 2;
								if (spawnIdx < 0) {
									spawnIdx += trafficCars[j].trackLength;
									trafficCars[j].lapNumber--;
								}
								// The behind spawn starts at 3000 plus the player's distance, but
								// never below a quarter of its own maxSpeedLimit.
								spawnAhead = 3000 + actors[0].distance;
								if (spawnAhead < trafficCars[j].maxSpeedLimit >> 2) {
									spawnAhead = trafficCars[j].maxSpeedLimit >> 2;
								}
							} else {
								// Spawn ahead of the player
								spawnIdx = playerIdx + 12;
								trafficCars[j].raceState = 6;
								if (spawnIdx >= trafficCars[j].trackLength) {
									spawnIdx -= trafficCars[j].trackLength;
									trafficCars[j].lapNumber++;
								}
								// The ahead spawn starts at half the player's distance.
								spawnAhead = actors[0].distance >> 1;
							}

							// Face along the track
							trafficCars[j].yaw =
								(trafficCars[j].trackData[spawnIdx * 5 + 2] << 8) + 4194304 & 0x00FFFFFF;
							trafficCars[j].reversed = false;
							trafficCars[j].dirty = false;
						} else {
							// Spawn ahead, facing against the track
							spawnIdx = playerIdx + 12;
							trafficCars[j].raceState = 4;
							if (spawnIdx >= trafficCars[j].trackLength) {
								spawnIdx -= trafficCars[j].trackLength;
								trafficCars[j].lapNumber++;
							}
							trafficCars[j].yaw =
								(trafficCars[j].trackData[spawnIdx * 5 + 2] << 8) + 8388608 & 0x00FFFFFF;
							trafficCars[j].reversed = true;
							trafficCars[j].dirty = true;
							spawnAhead = 0;
						}

						// Spawn on track at computed position
						trafficCars[j].posZ = trafficCars[j].trackData[spawnIdx * 5 + 1] << 4;
						// Position comes from the first two shorts of the point, scaled by 16 like
						// the track start in runStage.
						trafficCars[j].posXCoord = trafficCars[j].trackData[spawnIdx * 5 + 0] << 4;
						trafficCars[j].trackIndex = spawnIdx;
						trafficCars[j].placeOnTrack(spawnIdx);

						// 2000 is the largest raceTime that the collision pass in updateGame still
						// accepts.
						trafficCars[j].raceTime = 2000;
						trafficCars[j].totalTime = 0;
						trafficCars[j].crashDamage = 0;
						trafficCars[j].carId = 0;

						// Set movement vector from heading angle
						trafficCars[j].velX = -interpolateSin(trafficCars[j].yaw >> 8) * spawnAhead >> 14;
						// Speed is split along the yaw the same way stage 9 spaces the grid, with
						// >>14 scaling back down.
						trafficCars[j].posX = -sinAngle(trafficCars[j].yaw >> 8) * spawnAhead >> 14;
						trafficCars[j].distance = 0;
						trafficCars[j].onGround = false;
						trafficCars[j].yawRate = 0;
						trafficCars[j].speedLimitLevel = trafficCars[j].maxSpeedLimit;
						trafficCars[j].posRaw = 0;
						// Cooldown before next AI activation
						spawnTimer = 0;
						break; // Only activate one car per call
					}
				}
			}

			// Hiding is also gated on the player's yawRate. A car is hidden once both its raceTime
			// and totalTime exceed 5000.
			if (actors[0].yawRate > 2000) {
				for (int j = 0; j < limit; j++) {
					// Hide AI cars that have been active long enough
					if (!trafficCars[j].destroyed &&
						trafficCars[j].raceTime > 5000 &&
						trafficCars[j].totalTime > 5000) {
						trafficCars[j].destroyed = true;
						activeTrafficCount--;
					}
				}
			}
		}
	}


	// Update race state (timers, rank, results)
	private void updateRaceState() {
		// Clears the input and state used during the race before computing results.
		stateTime = 0;
		gestureStage = 0;
		buttonMask = 0;

		collided = false;
		actors[0].volumeLevel = 0;
		actors[0].carIdField = 0;

		// Race time excludes the first 5000 ms.
		menuIndex = elapsedMs - part2;
		formatTime(menuIndex);

		gameOver = false;
		cameraNode.active = false;
		// In states 5 and 6 the player is ranked last, posRaw + 1, which keeps them from the bonus
		// below.
		if (state == 5 || state == 6)
			activeIndex = cameraNode.posRaw + 1;

		// The bonus path runs only for a flipped cameraNode, a first place, and a state other than
		// 5 or 6.
		if (cameraNode.flipped && state != 5 && state != 6
				&& activeIndex == 1) {
			cameraNode.active = true;
		}

		if (cameraNode.active) {
			animating = true;

			// If either progress value has reached 100, both are cut to 85.
			if (board.curDist >= 100 || cameraNode.raceDelta >= 100) {
				board.curDist = 85;
				cameraNode.raceDelta = 85;
			}

			// Target time looked up by car class and bestScore; the row and column must be in
			// range.
			int bonusCollisionLogic = frameRows[cameraNode.carModel / 2][cameraNode.bestScore];

			int carryover = menuIndex;
			// Multiplier drops with crash damage, never below 1
			int maxSpeed = 9;
			// Damage lowers the multiplier linearly. 38400 gives 9 - 4 = 5, and 76800 or more
			// gives 0, which is raised to 1.
			if (actors[0].crashDamage != 0) {
				maxSpeed = 9 - (int) (9.0f * ((float) actors[0].crashDamage / 76800));
				if (maxSpeed < 1) {
					maxSpeed = 1;
				}
			}

			// Integer division truncates seconds toward zero, and a time over the target gives a
			// negative amount. Example: 60000 target, 45000 time, multiplier 5 gives 15 * 5 = 75.
			int speed = (bonusCollisionLogic - carryover) / 1000 * maxSpeed;
			board.posZ += speed;

			// In either mode, only collided is set; otherwise startRequest is sent the new
			// board.posZ.
			if (isModeThree() || isModeOne()) {
				collided = true;
			} else {
				startRequest(board.posZ);
			}

			// Increase player progress
			board.bestScore += cameraNode.turnSin;
			// lastStep keeps the increment just added to bestScore.
			lastStep = cameraNode.turnSin;

			int carModelDiv = cameraNode.carModel / 2;
			// Outside demo mode, a bestScore at or above the stored part index moves that index
			// past it. resetProfile runs whenever that happens.
			if (!demoMode && board.partIdx[carModelDiv] <= cameraNode.bestScore) {
				board.partIdx[carModelDiv] = cameraNode.bestScore + 1;
				if (board.partIdx[carModelDiv] >= 4) {
					// Four parts in a class advance heightOffset. distance follows it up to 3, and
					// past 3 gameOver is set. Both progress values restart at 0.
					board.heightOffset++;
					if (board.heightOffset <= 3) {
						board.distance = board.heightOffset;
					}
					if (board.heightOffset > 3) {
						gameOver = true;
					}
					board.curDist = 0;
					cameraNode.raceDelta = 0;
				}
				board.resetProfile();
			}
		} else {
			animating = false;
		}

		// State 6 sets gestureStage 1 after the reset at the top.
		if (state == 6) {
			stateTime = 0;
			gestureStage = 1;
		}
	}
}
