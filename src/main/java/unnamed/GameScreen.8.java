package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;

/**
 * Game screen that owns the race state, steps the car simulation and draws the 3D view and loading
 * HUD. Angles are 24-bit (16777216 is a full turn), and 0.00390625 (1/256) scales world units to
 * scene units.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
	public int[] table;
	public Image[] images = new Image[29];
	public byte[][] rawData = new byte[11][];
	public Image[] backImages = new Image[29];
	public long timestamp;
	public boolean dirty;
	public int screenWidth;
	public int screenHeight;
	public boolean busy;
	public boolean exitRequested2;
	public int timer;
	public int colorPhase;
	public int barStyle;
	public int standing;
	public boolean paused;
	public int level2;
	public boolean exitRequested;
	public int difficulty2;
	public static boolean soundOn;
	public int cursorY;
	public int[] highScores = new int[5];
	public int deathCount;
	public boolean boosting;
	public TextPainter painter;
	public long lastFrameTime;
	public Mesh[] meshes2;
	public CompositingMode blendModeOpaque;
	public CompositingMode blendModeTestOn;
	public CompositingMode altDepthMode;
	public CompositingMode compositingMode;
	public CompositingMode blendMode2;
	public CompositingMode blendModeAdditive;
	public Background background;
	public Graphics3D graphics3D;
	public int[] valueTable;
	public int mode;
	public byte menuMode;
	public short inputCooldown;
	public int gameTime;
	public long lastCheckTime;
	public int frameCount;
	public int selectedIndex;
	public int colorPhase2;
	public int countdownTicks;					// loading progress; below 12 the progress bar is shown.
	public boolean keyHeld;
	public int finishCountdown;
	public int cameraTimer;
	public int gameTime1;
	public int finishTime;
	public int[] checkpointTimes;
	public int elapsedTime;
	public int pauseTime;
	public int inputFlags;
	public Transform cameraTransform;
	public boolean replayMode;
	public boolean initialized;
	public CarPoint collisionState;
	public int angleY;
	public int angleX;
	public int cameraYaw;
	public int cameraHeight;
	public int cameraPitch;
	public int cameraOffset;
	public int cameraTilt;
	public int cameraRoll;
	public int cameraSpin;
	public int cameraPreset;
	public int boostTime;
	public int comboCount;
	public int comboTimer;
	public int lastCursorY;
	public int energyBarY;
	public short[] indices;
	public short[] vertexIndices;
	public MeshSink meshSink;
	public int cameraX;
	public int cameraZ;
	public int cameraY;
	public int objectCount;
	public float cameraDistance;
	public int difficulty3;
	public int tickAccumulator;
	public CarData gameData;
	public LevelData config;
	public CompositingMode shadowMode = new CompositingMode();
	public int currentLevelNo;
	public ModelPart[] bones;
	public ModelPart[] aiCars;
	public ModelPart[] allCarsA;
	public ModelPart[] actors;
	public int spawnTimer;
	public int activeOpponents;
	public int stepCounter;
	public String[] texts = new String[277];
	public final int[][] animationFrames;		// text ids of the loading hints, by event type and stage.
	private boolean failed;
	public static Graphics screenGraphics;

	private void paintHud() {
		this.setClipArea(0, 0, this.screenWidth, this.screenHeight);
		this.fillRect(0, 0, this.screenWidth, this.screenHeight, 0);
		this.painter.setColor(255, 255, 255);

		final int barHeight = (int)(this.screenHeight * 0.04f);
		final int barWidth = (int)(this.screenWidth * 0.8f);
		final int barY = (int)(this.screenHeight - this.screenHeight * 0.1f);
		final int barX = (int)(this.screenWidth * 0.1f);
		final int fillHeight = (int)(this.screenHeight * 0.02f);
		final int fillWidth = (int)(this.screenWidth * 0.78f);
		final int fillY = barY + (barHeight - fillHeight) / 2;
		final int fillX = barX + (barWidth - fillWidth) / 2;

		int textY = barY - 24;
		if (this.countdownTicks < 12) {
			this.painter.drawSubstring(this.texts[32], 0, this.texts[32].length(), this.screenWidth >> 1, textY + 0, 1);
		}

		// Hints are indexed by eventType / 2. Only stages 0..3 have one.
		final int hintRow = this.config.eventType / 2;
		int hintColumn;
		if ((hintColumn = this.config.eventStage) < 4) {
			final int hintId = this.animationFrames[hintRow][hintColumn];
			textY -= 16;
			this.painter.drawSubstring(this.texts[hintId], 0, this.texts[hintId].length(), this.screenWidth >> 1, textY + 0, 1);
		}

		if (this.countdownTicks >= 12) {
			this.drawFrame();
			this.drawText(265, 0);
		}
		else {
			this.fillRect(barX, barY, barWidth, barHeight, 16777215);
			// The fill grows in twelfths, e.g. 6 ticks fills half of fillWidth.
			this.fillRect(fillX, fillY, this.countdownTicks * fillWidth / 12, fillHeight, 16711680);
		}

		// resetRace sets this to -2, so it reaches 0 after two paints.
		if (this.countdownTicks < 0) {
			++this.countdownTicks;
		}
		int textOffset = 0;
		if (this.selectedIndex == 2 || this.selectedIndex == 1 || this.selectedIndex == 4) {
			textOffset = -2;
		}
		this.painter.drawTextBox(this.texts[65], 0, this.texts[65].length(), this.screenWidth - 16, this.screenWidth >> 1, 8, 1, textOffset, -1, -1);
	}

	private void resetRace() throws Exception {
		this.repaintNow();
		// Negative so that paintHud counts it up.
		this.countdownTicks = -2;
		this.inputFlags = 0;
		this.keyHeld = false;
	}

	private void releaseObjects() {
		this.indices = null;
		this.vertexIndices = null;
		this.lastCursorY = 0;
		this.energyBarY = 0;
		this.freeResources();
		this.releaseRenderer();
		this.freeResources();
		this.handleSelect();
		this.setBusy(this.config.busyState);
		this.refreshView();
		this.clearSkeleton();
		// Arrays are cleared from the end, and each bone and AI car is released before its slot is
		// nulled.
		if (this.meshes2 != null) {
			int i = this.meshes2.length - 1;
			while (i >= 0) {
				this.meshes2[i] = null;
				--i;
			}
			this.meshes2 = null;
		}

		if (bones != null) {
			int i;
			for (i = bones.length - 1; i >= 0; --i) {
				if (this.bones[i] != null) {
					this.bones[i].release();
					this.bones[i] = null;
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
		this.initScene();
	}

	private void handleFlagInput(final int flags) throws Exception {
		this.inputCooldown = 0;
		// 0x80 or 0x200 resumes or restarts. Any other flags accumulate until clearInputFlags
		// removes them.
		if ((flags & 0x80) == 0x80 || (flags & 0x200) == 0x200) {
			this.repaintNow();
			this.resumeOrRestart();
		}
		else {
			this.inputFlags |= flags;
			// a key pressed in this window before the start gives a boost
			if (this.gameTime < 4400 && this.gameTime > 3900 && ((this.inputFlags & 1) == 0x1 || (this.inputFlags & 0x40000) == 0x40000)) {
				this.bones[0].boostTimer = 6000;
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
			this.updateSession();
			if (this.level2 > 0) {
				this.startController(420);
				this.handleKey(420);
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
		logError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_play_share.hpp", 90, t.toString());
	}

	private void updateSession() {
		this.handleCommand(420);
		if (!this.exitRequested2) {
			this.handleSelect();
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
				final int key = this.allCarsA[i].sortKey;
				final ModelPart part = this.allCarsA[i];
				int slot = i;
				while (this.allCarsA[slot - 1].sortKey > key) {
					this.allCarsA[slot] = this.allCarsA[slot - 1];
					if (--slot <= 0) {
						break;
					}
				}
				this.allCarsA[slot] = part;
			}
			for (int j = 0; j < 6; ++j) {
				this.actors[j].update(delta);
			}
			// physics runs in fixed steps of 31 ms
			this.stepCounter += delta;
			// Uses "> 31", so an exact 31 waits for the next call. The remainder carries over:
			// delta 100 gives three steps and leaves 7.
			while (this.stepCounter > 31) {
				for (int k2 = 0; k2 < 6; ++k2) {
					this.actors[k2].step(31, 2114);
				}
				this.stepCounter -= 31;
			}
			// Before 5000 ms nothing may move, so the results of the steps above are discarded.
			if (this.gameTime < 5000) {
				for (int k3 = 0; k3 < 6; ++k3) {
					this.allCarsA[k3].velocityX = 0;
					this.allCarsA[k3].velocityZ = 0;
					this.allCarsA[k3].turnRate = 0;
				}
			}
			for (int k4 = 0; k4 < 6; ++k4) {
				// Only cars within 2000 of the player are tested. Each pair is visited once (l >
				// k4), and only when both axis gaps are under 1500.
				if (this.allCarsA[k4].inactive || this.allCarsA[k4].distanceToPlayer > 2000) {
					continue;
				}
				for (int l = k4 + 1; l < 6; ++l) {
					if (!this.allCarsA[l].inactive && this.allCarsA[l].distanceToPlayer <= 2000) {
						int dx;
						if (Math.abs(dx = this.allCarsA[k4].posX - this.allCarsA[l].posX) < 1500) {
							int dz;
							if (Math.abs(dz = this.allCarsA[k4].posZ - this.allCarsA[l].posZ) < 1500) {
								this.allCarsA[k4].collide(this.allCarsA[l], delta, inverseDelta);
							}
						}
					}
				}
			}
			if (!this.config.raceFinished) {
				this.spawnOpponents(delta);
			}
			for (int k5 = 0; k5 < 6; ++k5) {
				this.actors[k5].integrate(delta, inverseDelta);
			}
		}
		this.checkFinish();
		if (this.mode == 4 || this.mode == 5) {
			// The 0.95 damping is applied per call, not per millisecond, so the slowdown depends
			// on the frame rate.
			this.bones[0].velocityX = (int)(this.bones[0].velocityX * 0.95f);
			this.bones[0].velocityZ = (int)(this.bones[0].velocityZ * 0.95f);
			for (int j = 0; j < this.config.chaserCount; ++j) {
				this.aiCars[j].velocityX = (int)(this.aiCars[j].velocityX * 0.95f);
				this.aiCars[j].velocityZ = (int)(this.aiCars[j].velocityZ * 0.95f);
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
			for (int i = 1; i < this.config.opponentCount + 1; ++i) {
				if (this.bones[i].lapOffset < 0 || (this.bones[i].lapOffset == 0 && this.bones[0].trackProgress < this.bones[i].trackProgress)) {
					++currentLevelNo;
				}
			}
			this.currentLevelNo = currentLevelNo;
		}
		if (this.bones[0].lap >= this.config.lapCount) {
			this.finishRace();
		}
	}

	private void setPosition(final int position) {
		// A non-positive position puts every chaser into aiState 4 and switches to state 5 instead
		// of finishing. A positive one forces the lap count so finishRace runs.
		if (position <= 0) {
			for (int i = 0; i < this.config.chaserCount; ++i) {
				this.aiCars[i].aiState = 4;
			}
			this.setState(5);
			return;
		}

		this.currentLevelNo = position;
		this.bones[0].lap = this.config.lapCount;
		this.finishRace();
	}

	private void finishRace() {
		// Wraps the heading into 8388608..25165823 by shifting half a turn, masking, and shifting
		// back. For example, 0 becomes 16777216.
		if (this.bones[0].facingBack) {
			(this.bones[0]).heading -= 8388608;
			final ModelPart player = this.bones[0];
			player.heading &= 0xFFFFFF;
			(this.bones[0]).heading += 8388608;
			this.bones[0].facingBack = false;
		}
		this.config.raceFinished = true;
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
		final int racers = this.config.opponentCount + 1;
		final int h = this.config.chaserCount;
		// Chasers appear only at heatLevel 100 or more and after 15000 ms. A lone racer allows all
		// h of them. Otherwise one is allowed per opponent more than 5000 away, capped at h.
		if (this.config.heatLevel >= 100 && this.gameTime >= 15000) {
			if (racers == 1) {
				min = h;
			}
			else if (racers > 1) {
				for (int i = 1; i < racers; ++i) {
					int distance;
					if ((distance = this.bones[i].distanceToPlayer) > 5000 && min < h) {
						++min;
					}
				}
			}
			this.spawnTimer += delta;
			// At most one car is activated per call, because of the break. respawnCar resets
			// spawnTimer, so spawns are at least 5000 ms apart.
			if (min > 0 && this.spawnTimer > 5000 && this.bones[0].runTime > 2000) {
				for (int j = 0; j < min; ++j) {
					if (this.aiCars[j].inactive) {
						this.aiCars[j].inactive = false;
						this.aiCars[j].stateTimer = 0;
						this.aiCars[j].lap = this.bones[0].lap;
						++this.activeOpponents;
						this.respawnCar(j, false);
						break;
					}
				}
			}
			if (this.bones[0].runTime > 2000) {
				for (int k = 0; k < h; ++k) {
					// A chaser is withdrawn only when it is both beyond 5000 and hidden for over
					// 5000 ms. activeOpponents tracks every switch in both directions.
					if (!this.aiCars[k].inactive && this.aiCars[k].distanceToPlayer > 5000 && this.aiCars[k].hiddenTime > 5000) {
						this.aiCars[k].inactive = true;
						--this.activeOpponents;
					}
				}
			}
		}
	}

	private void respawnCar(final int index, final boolean behind) {
		// Each node takes 5 ints: [0] x and [1] z (both shifted by 4 into world units), and [2] an
		// angle shifted by 8 into the 24-bit range.
		int node = this.bones[0].nodeIndex;
		boolean reverse;
		int launchSpeed;
		if (!behind) {
			boolean b = false;
			if (this.nextRandom() >= 1778384896) {
				// Twelve nodes ahead, wrapping past nodeCount into the next lap.
				node += 12;
				this.aiCars[index].aiState = 6;
				if (node >= this.aiCars[index].nodeCount) {
					node -= this.aiCars[index].nodeCount;
					++this.aiCars[index].lap;
				}
				launchSpeed = this.bones[0].speed >> 1;
			}
			else {
				// Two nodes back, wrapping below zero into the previous lap.
				node -= 2;
				this.aiCars[index].aiState = 0;
				if (node < 0) {
					node += this.aiCars[index].nodeCount;
					--this.aiCars[index].lap;
				}
				launchSpeed = this.bones[0].speed + 3000;
				// The launch speed never drops below a quarter of maxSpeed.
				if (launchSpeed < this.aiCars[index].maxSpeed >> 2) {
					launchSpeed = this.aiCars[index].maxSpeed >> 2;
				}
			}
			// Adds a quarter turn (4194304) to the node angle. The other branch adds a half turn
			// (8388608), giving a reversed heading.
			this.aiCars[index].heading = (this.aiCars[index].nodes[node * 5 + 2] << 8) + 4194304 & 0xFFFFFF;
			this.aiCars[index].spawnedBehind = false;
			reverse = b;
		}
		else {
			launchSpeed = 0;
			node += 12;
			this.aiCars[index].aiState = 4;
			if (node >= this.aiCars[index].nodeCount) {
				node -= this.aiCars[index].nodeCount;
				++this.aiCars[index].lap;
			}
			this.aiCars[index].heading = (this.aiCars[index].nodes[node * 5 + 2] << 8) + 8388608 & 0xFFFFFF;
			this.aiCars[index].spawnedBehind = true;
			reverse = true;
		}
		this.aiCars[index].facingReverse = reverse;
		this.aiCars[index].posZ = this.aiCars[index].nodes[node * 5 + 1] << 4;
		this.aiCars[index].posX = this.aiCars[index].nodes[node * 5 + 0] << 4;
		this.aiCars[index].nodeIndex = node;
		this.aiCars[index].placeAtNode(node);
		this.aiCars[index].distanceToPlayer = 2000;
		this.aiCars[index].hiddenTime = 0;
		this.aiCars[index].stateTimer = 0;
		this.aiCars[index].hitTimer = 0;
		// Sine values times speed, shifted by 14, give the velocity components. The same shift is
		// used for every lookup in this class.
		this.aiCars[index].velocityX = -this.lookupSineInterp(this.aiCars[index].heading >> 8) * launchSpeed >> 14;
		this.aiCars[index].velocityZ = -this.lookupSineOffset(this.aiCars[index].heading >> 8) * launchSpeed >> 14;
		this.aiCars[index].speed = 0;
		this.aiCars[index].crashed = false;
		this.aiCars[index].runTime = 0;
		this.aiCars[index].targetSpeed = this.aiCars[index].maxSpeed;
		this.aiCars[index].bumpCount = 0;
		this.spawnTimer = 0;
	}

	private void updateCameraView() {
		if (this.mode != 7 && this.mode != 3) {
			this.updateCamera();
		}
		// The 3D view leaves 36 pixels at the top and 16 at the bottom for the HUD.
		this.setClipArea(0, 36, this.screenWidth, this.screenHeight - 36 - 16);
		this.drawBackdrop();
		GameScreen.screenGraphics.setClip(0, 36, this.screenWidth, this.screenHeight - 36 - 16);
		this.drawTrack();
		this.drawHudLayer();
		this.drawSkyLayer();
		if (this.bones[0].facingReverse) {
			for (int i = 0; i < 6; ++i) {
				if (!this.allCarsA[i].inactive) {
					this.allCarsA[i].draw();
				}
			}
		}
		else {
			// Draw order follows the sortKey order. It runs backwards unless the player faces
			// reverse.
			for (int j = 5; j > -1; --j) {
				if (!this.allCarsA[j].inactive) {
					this.allCarsA[j].draw();
				}
			}
		}
		this.drawCarShadows();
		this.paintGame();
		++this.frameCount;
	}

	private void updateHeading(final int delta) {
		if (!this.initialized) {
			return;
		}
		this.cameraX = this.bones[0].posX;
		this.cameraZ = this.bones[0].posZ;
		this.cameraY = this.bones[0].posY;
		if (this.replayMode) {
			return;
		}

		this.objectCount = this.bones[0].heading;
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
			this.cameraDistance += this.bones[0].speed / 2500.0f;
			if (this.bones[0].boostTimer > 0) {
				if (this.bones[0].boostTimer > 750) {
					this.cameraDistance += (3000 - this.bones[0].boostTimer) / 100.0f;
				}
				else {
					this.cameraDistance += this.bones[0].boostTimer / 40f;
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
			this.setFieldOfView(this.cameraDistance);
		}
		int yaw;
		if (this.cameraPreset != 2 && this.cameraPreset != 10) {
			// The pull-back is speed >> 5 clamped to -300..500, then shifted by the boost timer
			// relative to 1500.
			this.cameraYaw = this.bones[0].speed >> 5;
			if (this.cameraYaw < -300) {
				this.cameraYaw = -300;
			}
			else if (this.cameraYaw > 500) {
				this.cameraYaw = 500;
			}
			if (this.bones[0].boostTimer > 0) {
				this.cameraYaw += (this.bones[0].boostTimer - 1500) / 50;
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
		this.collisionState.x = this.bones[0].contactPoints[2].x;
		this.collisionState.y = this.bones[0].contactPoints[2].y;
		this.collisionState.z = this.bones[0].contactPoints[2].z;
		this.collisionState.faceIndex = this.bones[0].contactPoints[2].faceIndex;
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
		this.meshSink.sampleGround(leftX << 8, -leftZ << 8, this.collisionState);
		if (this.collisionState.faceIndex == -1) {
			this.collisionState.x = leftX << 8;
			this.collisionState.y = -leftZ << 8;
			this.collisionState.z = this.cameraY << 8;
		}
		// Forward distance of the hit along the view direction. The smaller of the two sides is
		// kept.
		int nearest = ((this.collisionState.x >> 8) - this.cameraX) * lookupSineInterp + ((-this.collisionState.y >> 8) - this.cameraZ) * lookupSineOffset >> 14;
		this.collisionState.x = this.bones[0].contactPoints[3].x;
		this.collisionState.y = this.bones[0].contactPoints[3].y;
		this.collisionState.z = this.bones[0].contactPoints[3].z;
		this.collisionState.faceIndex = this.bones[0].contactPoints[3].faceIndex;
		final int aheadX2 = this.cameraX + (lookupSineInterp * offsetXA >> 14);
		final int aheadZ2 = this.cameraZ + (lookupSineOffset * offsetXA >> 14);
		final int rightX = aheadX2 - (sideX * -300 >> 14);
		final int rightZ = aheadZ2 - (sideZ * -300 >> 14);
		this.meshSink.sampleGround(rightX << 8, -rightZ << 8, this.collisionState);
		if (this.collisionState.faceIndex == -1) {
			this.collisionState.x = rightX << 8;
			this.collisionState.y = -rightZ << 8;
			this.collisionState.z = this.cameraY << 8;
		}
		final int rightDistance = ((this.collisionState.x >> 8) - this.cameraX) * lookupSineInterp + ((-this.collisionState.y >> 8) - this.cameraZ) * lookupSineOffset >> 14;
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
		this.resetMessage();
		this.comboCount = 0;
		this.elapsedTime = 0;
		this.bones[0].facingBack = true;
		this.bones[0].driver.active = true;
		// Runs 200 ms of simulation to settle positions and the camera. While gameTime is below
		// 5000, cars are held still.
		for (int i = 0; i < 2; ++i) {
			this.advanceTime(100);
		}
	}
}
