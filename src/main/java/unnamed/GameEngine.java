package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class GameEngine extends BaseCanvas implements Runnable {
	public int[] intTable;
	public Image[] images = new Image[29];
	public byte[][] dataBlocks = new byte[11][];
	public Image[] overlayImages = new Image[29];
	public long startTime;
	public boolean running;
	public int canvasWidth;
	public int canvasHeight;
	public boolean initialized;
	public int keyCode;
	public int lastKeyCode;
	public int menuIndex;
	public int menuSize;
	public boolean menuVisible;
	public int selectedItem;
	public boolean soundEnabled;
	public String messageText;
	public boolean messageShown;
	public int messageTimer;
	public Thread thread;
	public static boolean soundMuted;
	public int state;
	public int cheatFlags;
	public int[] scores = new int[5];
	public int displayFlags;
	public int frameCount;
	public boolean repaintPending;
	public boolean exitPending;
	public boolean pausePending;
	public boolean resumePending;
	public Panel panel;
	public boolean hasFocus;
	public long frameStart;
	public long frameTime;
	public long lastFrame;
	public Mesh[] sceneMeshes;
	public Transform[] sceneTransforms;
	public Appearance[] sceneAppearances;
	public VertexBuffer[] sceneVertexBuffers;
	public TriangleStripArray[] sceneStrips;
	public Mesh[] propMeshes;
	public PolygonMode cullingPolygonMode;
	public PolygonMode polygonMode;
	public CompositingMode opaqueCompositing;
	public CompositingMode alphaCompositing;
	public CompositingMode additiveCompositing;
	public CompositingMode overlayCompositing;
	public CompositingMode carCompositing;
	public CompositingMode effectCompositing;
	public CompositingMode spriteCompositing;
	public Background background;
	public Graphics3D g3d;
	public float scaleX = 1.0F;
	public float scaleY = 1.0F;
	public Camera camera;
	public Transform cameraTransform;
	public Transform viewTransform;
	public Transform worldTransform;
	public float[] cameraMatrix;
	public float[] matrixBuffer;
	public Image backBuffer;
	public Graphics backGraphics;
	public short[] sinTable;
	public int[] lookupTable;
	public int gameState;
	public byte subState;
	public short stateTimer;
	public int raceTime;
	public long raceStartTime;
	public int lapCount;
	public int position;
	public int totalLaps;
	public int loadStep;
	public boolean raceFinished;
	public int countdown;
	public int lapEvent;
	public int bestLap;
	public int lapTime;
	public int[] lapTimes;
	public int[] splitTimes;
	public boolean hudVisible;
	public boolean mapVisible;
	public boolean speedoVisible;
	public boolean timerVisible;
	public boolean bannerVisible;
	public int bannerTimer;
	public int bannerX;
	public int bannerY;
	public int hudX;
	public int hudY;
	public int hudAlpha;
	public boolean flashOn;
	public int flashTimer;
	public int scoreValue;
	public int bonusValue;
	public int comboCount;
	public int comboTimer;
	public boolean rumble;
	public int rumbleTimer;
	public int rumbleStrength;
	public int keyState;
	public Transform carTransform;
	public Mesh wheelMesh;
	public boolean stuntActive;
	public boolean bumped;
	public GroundPoint cameraPoint;
	public int cameraAngle;
	public int cameraPitch;
	public int cameraRoll;
	public int cameraDistance;
	public int cameraHeight;
	public int cameraTargetX;
	public int cameraTargetZ;
	public int cameraTargetY;
	public int cameraShake;
	public int cameraMode;
	public int blurTime;
	public int hitTimer;
	public int bumpTimer;
	public int waypointCount;
	public int altWaypointCount;
	public int racingLineInfo;
	public short[] racingLine;
	public short[] altLine;
	public int startWaypoint;
	public int finishWaypoint;
	public TrackCollision collision;
	public int cameraX;
	public int cameraZ;
	public int cameraY;
	public int sceneryCount;
	public Career career;
	public RaceSetup raceSetup;
	public Image paintImage = Image.createImage(128, 128);
	public Graphics paintGraphics = null;
	public CompositingMode shadowCompositing = new CompositingMode();
	public Appearance shadowAppearance = new Appearance();
	public Transform tempTransform = new Transform();
	public Mesh frontLightMesh = null;
	public Mesh brakeLightMesh = null;
	public Mesh flashLightMesh = null;
	public Image[] carTextures = new Image[5];
	public Car[] racers;
	public Car[] policeCars;
	public Car[] carsByRank;
	public Car[] allCars;
	public int stuckTime;
	public int flipTime;
	public int catchUpDistance;
	public int catchUpBoost;
	public int slowDownDistance;
	public int slowDownAmount;
	public int chaseSteerLimit;
	public float impactScale;
	public int heatPerHit;
	public final int[] levelTable;
	private boolean loadFailed;
	public static Graphics currentGraphics;
	public static boolean gameCompleted = false;

	// Runs one step of level loading per call.
	private void updateLoading(int delta) throws Exception {
		// A negative loadStep means no load is running. Steps 0, 6 and 7 only advance the counter.
		// After step 11 the counter reaches 12, and later calls do nothing.
		if (loadStep < 0) {
			return;
		}
		if (loadStep < 12) {
			switch (loadStep) {
			case 1:
				prepareLoading();
				loadPack(417);
				break;
			case 2: {
				// Difficulty comes from raceSetup.level in pairs: levels 0–1 use the first tier,
				// 2–3 the second, 4–5 the third, and 6 and up the last. chaseSteerLimit grows by
				// 100 per level, so level 3 gives 400.
				chaseSteerLimit = 100 + raceSetup.level * 100;
				int tier = raceSetup.level / 2;
				if (tier == 0) {
					catchUpDistance = 12;
					catchUpBoost = 4;
					slowDownDistance = 0;
					slowDownAmount = 60;
					impactScale = 1.0F;
					heatPerHit = 5;
				} else if (tier == 1) {
					catchUpDistance = 12;
					catchUpBoost = 8;
					slowDownDistance = 1;
					slowDownAmount = 40;
					impactScale = 1.2F;
					heatPerHit = 8;
				} else if (tier == 2) {
					catchUpDistance = 10;
					catchUpBoost = 10;
					slowDownDistance = 1;
					slowDownAmount = 30;
					impactScale = 1.2F;
					heatPerHit = 12;
				} else {
					catchUpDistance = 8;
					catchUpBoost = 10;
					slowDownDistance = 3;
					slowDownAmount = 30;
					impactScale = 1.4F;
					heatPerHit = 17;
				}
				// The starting heat is the career value plus a tier bonus, capped at 85, while
				// onImpact lets hits raise it to 100. From level 8 on no bonus is added. For
				// example, a base of 40 at level 4 gives 95, which is stored as 85.
				raceSetup.heat = career.baseHeat;
				int bonusTier = raceSetup.level / 2;
				if (bonusTier == 0) {
					raceSetup.heat += 25;
				} else if (bonusTier == 1) {
					raceSetup.heat += 35;
				} else if (bonusTier == 2) {
					raceSetup.heat += 55;
				} else if (bonusTier == 3) {
					raceSetup.heat += 75;
				}
				if (raceSetup.heat > 85) {
					raceSetup.heat = 85;
				}
				cameraMode = 0;
				updateFeedback();
				loadTrack(raceSetup.trackId);
				// Each waypoint takes 5 shorts: x, z, angle, segment and an index field.
				cameraX = racingLine[startWaypoint * 5 + 0] << 4;
				cameraZ = racingLine[startWaypoint * 5 + 1] << 4;
				cameraY = 0;
				// A quarter turn in 24-bit angle units.
				cameraAngle = 4194304;
				break;
			}
			case 3:
				System.gc();
				prepareScenery();
				configureLevel(raceSetup.alternate, false);
				loadSky(raceSetup.skyId);
				System.gc();
				loadSoundSet(raceSetup.soundSetId);
				break;
			case 4:
				// All three racers stay disabled here, so update, updatePhysics, collide and
				// render skip them until something enables them.
				for (int i = 0; i < 3; i++) {
					racers[i] = new Car(this);
					racers[i].reset(i);
					racers[i].setRoute(racingLine, waypointCount, racingLineInfo);
					racers[i].snapToRoute();
					racers[i].disabled = true;
					racers[i].setHandling(0);
				}
				break;
			case 5:
				for (int i = 0; i < 3; i++) {
					policeCars[i] = new Car(this);
					// Police cars get car indices -1 to -3, and renderSiren derives each car's
					// blink phase from them.
					policeCars[i].reset(-(i + 1));
					policeCars[i].setRoute(racingLine, waypointCount, racingLineInfo);
					policeCars[i].disabled = true;
					policeCars[i].police = true;
					// This is heavier than the default 64, so pushApart and applySpin move the
					// police car less and the car it hits more.
					policeCars[i].mass = 112;
					if (i == 0) {
						policeCars[i].appearance.setModel(6, false, false);
					} else {
						// The second and third police cars share the first car's appearance, and
						// the appearance reset created for them is dropped. setModel and paint on
						// car 0 therefore show on all three.
						policeCars[i].appearance = policeCars[0].appearance;
					}
					policeCars[i].setHandling(6);
				}
				break;
			case 8:
				// The labelled block lets a successful buildScene skip the error report. After a
				// failure, loading carries on with only loadFailed set.
				load: {
					Throwable error;
					try {
						buildScene();
						break load;
					} catch (Exception e) {
						error = e;
						e.printStackTrace();
					} catch (Error e) {
						error = e;
					}
					reportError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_levelloading_share.hpp", 674,
							error.toString());
					loadFailed = true;
				}
				// This is set even when building the scene failed.
				racers[0].appearance.effectsEnabled = true;
				break;
			case 9:
				try {
					// The racers are first placed on the start point and snapped, because
					// snapToRoute gives racers[0] the heading that the next loop uses for the
					// grid.
					for (int i = 0; i < 3; i++) {
						racers[i].posX = cameraX;
						racers[i].posZ = cameraZ;
						racers[i].posY = 0;
						racers[i].snapToRoute();
					}
					int forwardX = -sinFixed(racers[0].heading >> 8);
					int forwardZ = -cosFixed(racers[0].heading >> 8);
					int sideAngle = racers[0].heading + 4194304;
					int sideX = -sinFixed(sideAngle >> 8);
					int sideZ = -cosFixed(sideAngle >> 8);
					boolean rightLane = false;
					// Line the racers up behind each other on alternating sides.
					for (int i = 0; i < 3; i++) {
						// Car i sits 1 + 1000·i units along the heading (unit vectors carry 14
						// fraction bits) and 400 units to alternating sides, starting at -400 for
						// car 0. Snapping again resets each car's waypoint and heading.
						int offsetX = forwardX * (1 + i * 1000) >> 14;
						int offsetZ = forwardZ * (1 + i * 1000) >> 14;
						racers[i].posX = cameraX + offsetX;
						racers[i].posZ = cameraZ + offsetZ;
						int lane = rightLane ? 400 : -400;
						racers[i].posX += sideX * lane >> 14;
						racers[i].posZ += sideZ * lane >> 14;
						rightLane = !rightLane;
						racers[i].snapToRoute();
					}
					int firstX = racers[0].route[0] << 4;
					int lastX = racers[0].route[(racers[0].routeLength - 1) * 5 + 0] << 4;
					Math.abs(lastX - firstX);
					break;
				} catch (Exception e) {
					e.printStackTrace();
					reportError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_levelloading_share.hpp", 767,
							e.toString());
					loadFailed = true;
					break;
				} catch (Error e) {
					reportError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_levelloading_share.hpp", 767,
							e.toString());
					loadFailed = true;
					break;
				}
			case 10:
				try {
					// A negative policeCount means the setup left it open: levels 0–1 get one
					// police car, 2–5 get two, and 6 and up get three.
					if (raceSetup.policeCount < 0) {
						if (raceSetup.level < 2) {
							raceSetup.policeCount = 1;
						} else if (raceSetup.level < 6) {
							raceSetup.policeCount = 2;
						} else {
							raceSetup.policeCount = 3;
						}
					}
					// Both arrays hold the three racers followed by the three police cars.
					// findCarAhead expects six entries, with each car's rank being its index in
					// carsByRank.
					carsByRank = new Car[6];
					allCars = new Car[6];
					for (int i = 0; i < 3; i++) {
						carsByRank[i] = racers[i];
					}
					for (int i = 0; i < 3; i++) {
						carsByRank[i + 3] = policeCars[i];
					}
					for (int i = 0; i < 3; i++) {
						allCars[i] = racers[i];
					}
					for (int i = 0; i < 3; i++) {
						allCars[i + 3] = policeCars[i];
					}
					// Settle the racers on the ground before the start.
					for (int pass = 0; pass < 2; pass++) {
						for (int j = 0; j < 3; j++) {
							racers[j].update(delta, 1310);
						}
						// Velocities are cleared after each update so the settling steps cannot
						// move cars off the grid. This uses stiffness 1310, twice the value
						// respawn uses.
						for (int j = 0; j < 3; j++) {
							racers[j].velX = 0;
							racers[j].velZ = 0;
							racers[j].velY = 0;
						}
						for (int j = 1; j < 3; j++) {
							racers[0].collide(racers[j], delta, 1310);
						}
						for (int j = 0; j < 3; j++) {
							racers[j].updatePhysics(delta, 1310);
						}
					}
					setProgress(100);
					finishLoading();
					break;
				} catch (Exception e) {
					e.printStackTrace();
					reportError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_levelloading_share.hpp", 868,
							e.toString());
					loadFailed = true;
					break;
				} catch (Error e) {
					reportError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_levelloading_share.hpp", 868,
							e.toString());
					loadFailed = true;
					break;
				}
			case 11:
				// Mode 2 switches state without starting the race. loadStep still becomes 12,
				// which ends the load.
				if (raceSetup.mode == 2) {
					switchState(4);
					break;
				}
				playTrack(13, 1);
				beginRace(0);
				break;
			default:
				break;
			}
			loadStep++;
		}
	}

	// Physics and AI state of one car; positions are fixed point with 8 fraction bits.
	static final class Car {
		public CarAppearance appearance;
		public boolean police;
		public boolean player;
		private boolean braking;
		private int brakeTimer;
		public boolean reversing;
		public boolean wrongWay;
		public boolean backwards;
		public boolean traffic;
		public boolean disabled;
		private boolean culled;
		public boolean parked;
		private boolean onAltLine;
		private int altLineTime;
		public int throttle;
		public int nitroTime;
		public int nitroCount;
		private int steerInput;
		/**
		 * Positions carry 8 fraction bits, and route coordinates are shifted left by 4 to match
		 * them.
		 */
		public int posX;
		public int posZ;
		public int posY;
		public int velX;
		public int velZ;
		public int velY;
		public int pitch;
		public int roll;
		/**
		 * heading, pitch and roll are 24-bit fractions of a turn (16777216 per turn). heading >> 8
		 * gives the 16-bit angles that the route and the sine helpers use.
		 */
		public int heading;
		public int pitchRate;
		public int rollRate;
		public int yawRate;
		public int speed;
		private int topSpeed;
		private int contactWheels;
		private int trackedWheels;
		private int groundHeight;
		public int distanceToCamera;
		private int[] matrix;
		private int[] wheelOffset;
		public GroundPoint[] wheels;
		private GroundPoint probe;
		public int lastBumpTime;
		private int[] suspension;
		private int impactTimer;
		public short[] route;
		public short[] guideLine;
		public short[] laneLine;
		public int routeLength;
		public int waypoint;
		public int lap;
		public int gapToPlayer;
		public int carIndex;
		public int relativeWaypoint;
		public int rank;
		public int maxSpeed;
		public int acceleration;
		public int grip;
		public int baseMaxSpeed;
		public int baseGrip;
		public int rollFactor;
		public int averageSpeed;
		public int reverseTimer;
		public int forwardSpeed;
		public int unseenTime;
		public int elapsed;
		public int aiMode;
		public int aiModeTime;
		public int damage;
		public int damageLevel;
		private int maxDisplaySpeed;
		private int lateralOffset;
		public int steerBias;
		public int segmentProgress;
		public Transform transform;
		private int trackDirX;
		private int trackDirZ;
		private int targetAngle;
		private int curvature;
		private int lateral;
		private int distanceToNext;
		private int prevVelX;
		private int prevVelZ;
		public int forwardX;
		public int forwardZ;
		public int rightX;
		public int rightZ;
		public int speedForward;
		private int speedSide;
		private int wheelAngle;
		private int wheelSideX;
		private int wheelSideZ;
		private boolean autoBrake;
		/**
		 * A scratch array for returning three values. policeSteering reads and writes [desired,
		 * difference, bias], findCarAhead writes [rank index, lateral offset, gap], and steerAi
		 * reads [2] as the steer bias target.
		 */
		private int[] aiResult;
		private int overlapSide;
		private int overlapFront;
		private int otherOverlapSide;
		private int otherOverlapFront;
		private int cornerExtent;
		private int cornerSide;
		private int cornerFront;
		public int halfWidth;
		public int halfLength;
		public int wheelTrack;
		public int wheelBase;
		public int mass;
		private int tolSide;
		private int tolFront;
		private int otherTolSide;
		private int otherTolFront;
		private int deltaX;
		private int deltaZ;
		private int localX;
		private int localZ;
		private int otherLocalX;
		private int otherLocalZ;
		private int normalX;
		private int normalZ;
		private int contactX;
		private int contactZ;
		private int penetration;
		private int tolerance;
		private int gripDivisor;
		private int driftTime;
		private int damageCooldown;
		private int chaseTimer;
		public boolean stunt;
		public int stuntPitch;
		public int stuntYaw;
		private final GameEngine game;

		Car(GameEngine game) {
			this.game = game;
			init();
		}

		/**
		 * The arrays are allocated once here. release drops them, after which the car cannot be
		 * stepped.
		 */
		private void init() {
			carIndex = -1;
			matrix = new int[16];
			wheels = new GroundPoint[4];
			suspension = new int[4];
			wheelOffset = new int[3];
			aiResult = new int[3];
			appearance = null;
			probe = new GroundPoint();
			transform = new Transform();
			for (int i = 0; i < 4; i++) {
				wheels[i] = new GroundPoint();
			}
		}

		public final void reset(int index) {
			// The appearance survives resets, so the meshes loaded for a car are kept when the car
			// is reused.
			if (appearance == null) {
				appearance = new CarAppearance(game);
			}
			carIndex = index;
			route = null;
			routeLength = 0;
			guideLine = null;
			laneLine = null;
			police = false;
			player = false;
			damageCooldown = 0;
			chaseTimer = 0;
			braking = false;
			reversing = false;
			wrongWay = false;
			backwards = false;
			traffic = false;
			disabled = false;
			culled = false;
			parked = false;
			onAltLine = false;
			altLineTime = 0;
			throttle = 0;
			nitroTime = 0;
			nitroCount = 3;
			steerInput = 0;
			posY = 0;
			posZ = 0;
			posX = 0;
			velY = 0;
			velZ = 0;
			velX = 0;
			heading = 0;
			roll = 0;
			pitch = 0;
			yawRate = 0;
			rollRate = 0;
			pitchRate = 0;
			speed = 0;
			topSpeed = 0;
			contactWheels = 0;
			trackedWheels = 0;
			groundHeight = 0;
			distanceToCamera = 0;
			impactTimer = 0;
			waypoint = 0;
			lap = 0;
			gapToPlayer = 0;
			relativeWaypoint = 0;
			rank = 0;
			// These defaults equal setHandling types -1 and 3 before the non-player scaling.
			maxSpeed = 12000;
			baseMaxSpeed = 12000;
			acceleration = 100;
			grip = 80;
			baseGrip = 80;
			rollFactor = 128;
			averageSpeed = maxSpeed;
			reverseTimer = 0;
			forwardSpeed = 0;
			unseenTime = 0;
			elapsed = 0;
			aiMode = 0;
			aiModeTime = 0;
			damage = 0;
			damageLevel = 0;
			maxDisplaySpeed = 0;
			lateralOffset = 0;
			steerBias = 0;
			segmentProgress = 0;
			trackDirX = 0;
			trackDirZ = 0;
			targetAngle = 0;
			curvature = 0;
			lateral = 0;
			distanceToNext = 0;
			prevVelX = 0;
			prevVelZ = 0;
			forwardX = 0;
			forwardZ = 0;
			rightX = 0;
			rightZ = 0;
			speedForward = 0;
			speedSide = 0;
			wheelAngle = 0;
			wheelSideX = 0;
			wheelSideZ = 0;
			autoBrake = false;
			overlapSide = 0;
			overlapFront = 0;
			otherOverlapSide = 0;
			otherOverlapFront = 0;
			cornerExtent = 0;
			cornerSide = 0;
			cornerFront = 0;
			tolSide = 0;
			tolFront = 0;
			halfWidth = 250;
			halfLength = 540;
			wheelTrack = 210;
			wheelBase = 580;
			otherTolSide = 0;
			otherTolFront = 0;
			deltaX = 0;
			deltaZ = 0;
			localX = 0;
			localZ = 0;
			otherLocalX = 0;
			otherLocalZ = 0;
			normalX = 0;
			normalZ = 0;
			contactX = 0;
			contactZ = 0;
			penetration = 0;
			tolerance = 0;
			stunt = false;
			stuntPitch = 0;
			stuntYaw = 0;
			brakeTimer = 0;
			gripDivisor = 0;
			driftTime = 0;
			mass = 64;
			lastBumpTime = 0;
			new GroundPoint();
		}

		public final void setRoute(short[] points, int count, int info) {
			route = points;
			routeLength = count;
		}

		public final void setHandling(int type) {
			// A player car never gets type 6; it is given type 5 instead.
			if (player && type == 6) {
				type = 5;
			}
			switch (type) {
			case -1:
				maxSpeed = 12000;
				acceleration = 100;
				grip = 80;
				rollFactor = 128;
				break;
			case 0:
				maxSpeed = 10200;
				acceleration = 65;
				grip = 64;
				rollFactor = 178;
				break;
			case 1:
				maxSpeed = 10200;
				acceleration = 75;
				grip = 64;
				rollFactor = 128;
				break;
			case 2:
				maxSpeed = 11160;
				acceleration = 83;
				grip = 60;
				rollFactor = 178;
				break;
			case 3:
				maxSpeed = 12000;
				acceleration = 100;
				grip = 80;
				rollFactor = 128;
				break;
			case 4:
				maxSpeed = 9600;
				acceleration = 50;
				grip = 40;
				rollFactor = 256;
				break;
			case 5:
				maxSpeed = 7200;
				acceleration = 60;
				grip = 48;
				rollFactor = 256;
				break;
			case 6:
				maxSpeed = 9600;
				acceleration = 80;
				grip = 64;
				rollFactor = 256;
				break;
			default:
				maxSpeed = 0;
				acceleration = 0;
				grip = 0;
				rollFactor = 128;
				break;
			}
			// AI cars get 25% more top speed and a third more grip, so type 6 becomes 12000 and
			// 85. Acceleration doubles for every car.
			if (!player) {
				maxSpeed = maxSpeed * 5 / 4;
				grip = grip * 4 / 3;
			}
			acceleration *= 2;
			// traffic and backwards must be set before this call. They replace the top speed with
			// 3000, or 1500 when the car drives against the route.
			if (traffic) {
				if (backwards) {
					maxSpeed = 1500;
				} else {
					maxSpeed = 3000;
				}
			}
			// updatePhysics copies these back into maxSpeed and grip on every step.
			baseMaxSpeed = maxSpeed;
			baseGrip = grip;
		}

		public final void release() {
			matrix = null;
			wheels = null;
			suspension = null;
			wheelOffset = null;
			aiResult = null;
			if (!traffic && appearance != null) {
				appearance = null;
				appearance = null;
			}
		}

		public final void snapToRoute() {
			// posX and posZ must already be set. The heading is the nearest waypoint's angle plus
			// a quarter turn, widened to 24 bits, and trackRoute adds the same quarter turn to
			// route angles.
			wheels[0].reset();
			wheels[1].reset();
			wheels[2].reset();
			wheels[3].reset();
			waypoint = findNearestWaypoint();
			heading = (route[waypoint * 5 + 2] & 0xffff) + 16384 << 8;
		}

		private void placeAt(int index) {
			// All four wheels start at the waypoint centre. Ground points carry 8 more fraction
			// bits than positions and a negated z, and the height is found once for wheel 0 and
			// copied to the others.
			wheels[0].segment = route[index * 5 + 3];
			wheels[0].x = route[index * 5 + 0] << 12;
			wheels[0].z = -route[index * 5 + 1] << 12;
			wheels[1].segment = route[index * 5 + 3];
			wheels[1].x = route[index * 5 + 0] << 12;
			wheels[1].z = -route[index * 5 + 1] << 12;
			wheels[2].segment = route[index * 5 + 3];
			wheels[2].x = route[index * 5 + 0] << 12;
			wheels[2].z = -route[index * 5 + 1] << 12;
			wheels[3].segment = route[index * 5 + 3];
			wheels[3].x = route[index * 5 + 0] << 12;
			wheels[3].z = -route[index * 5 + 1] << 12;
			game.collision.computeHeight(wheels[0]);
			wheels[0].y = wheels[0].y >> 8;
			wheels[1].y = wheels[0].y;
			wheels[2].y = wheels[0].y;
			wheels[3].y = wheels[0].y;
		}

		public final void respawn(int index) {
			// Callers set posX and posZ to the waypoint first. Two settle steps at half stiffness
			// (655), with all rates and velocities cleared after each, let the body find its
			// height without moving the car.
			placeAt(index);
			posY = wheels[0].y >> 8;
			groundHeight = posY;
			contactWheels = 0;
			pitch = 0;
			roll = 0;
			pitchRate = 0;
			rollRate = 0;
			yawRate = 0;
			velX = 0;
			velZ = 0;
			velY = 0;
			forwardSpeed = 0;
			update(100, 655);
			updatePhysics(100, 655);
			pitchRate = 0;
			rollRate = 0;
			yawRate = 0;
			velX = 0;
			velZ = 0;
			velY = 0;
			groundHeight = posY;
			update(100, 655);
			updatePhysics(100, 655);
			pitchRate = 0;
			rollRate = 0;
			yawRate = 0;
			velX = 0;
			velZ = 0;
			velY = 0;
		}

		private void resetHeight(int index) {
			placeAt(index);
			velY = 0;
			posY = wheels[0].y >> 8;
			groundHeight = posY;
			contactWheels = 0;
		}

		// Pushes the player back when a wheel pair crosses the track edge; respawns after being stuck too long.
		private void checkWalls(int dt) {
			if (player) {
				// This only runs for the player. Wheels 0/1 and 2/3 are the two axle pairs, and
				// wheels 0/2 and 1/3 are the two sides. A pair counts as blocked when locate,
				// moving the probe from one wheel to the other, does not end exactly on the second
				// wheel.
				int dirX = -game.sinFixed(heading >> 8);
				int dirZ = -game.cosFixed(heading >> 8);
				int sideX = dirZ;
				int sideZ = -dirX;
				int blocked = 0;
				probe.x = wheels[0].x;
				probe.z = wheels[0].z;
				probe.y = wheels[0].y;
				probe.segment = wheels[0].segment;
				game.collision.locate(wheels[1].x, wheels[1].z, probe);
				if (probe.x != wheels[1].x || probe.z != wheels[1].z) {
					// Each blocked pair adds a velocity of 10 per millisecond along or across the
					// heading (400 for a 40 ms step), and the bits record which pairs were
					// blocked.
					velX -= dirX * 10 * dt >> 14;
					velZ -= dirZ * 10 * dt >> 14;
					blocked = 1;
				}
				probe.x = wheels[2].x;
				probe.z = wheels[2].z;
				probe.y = wheels[2].y;
				probe.segment = wheels[2].segment;
				game.collision.locate(wheels[3].x, wheels[3].z, probe);
				if (probe.x != wheels[3].x || probe.z != wheels[3].z) {
					velX += dirX * 10 * dt >> 14;
					velZ += dirZ * 10 * dt >> 14;
					blocked |= 2;
				}
				probe.x = wheels[0].x;
				probe.z = wheels[0].z;
				probe.y = wheels[0].y;
				probe.segment = wheels[0].segment;
				game.collision.locate(wheels[2].x, wheels[2].z, probe);
				if (probe.x != wheels[2].x || probe.z != wheels[2].z) {
					velX += sideX * 10 * dt >> 14;
					velZ += sideZ * 10 * dt >> 14;
					blocked |= 4;
				}
				probe.x = wheels[1].x;
				probe.z = wheels[1].z;
				probe.y = wheels[1].y;
				probe.segment = wheels[1].segment;
				game.collision.locate(wheels[3].x, wheels[3].z, probe);
				if (probe.x != wheels[3].x || probe.z != wheels[3].z) {
					velX -= sideX * 10 * dt >> 14;
					velZ -= sideZ * 10 * dt >> 14;
					blocked |= 8;
				}
				// After more than 4000 ms of continuous blocking, with no clear step in between,
				// the car is put back on the centre of its current waypoint.
				if (blocked != 0) {
					game.stuckTime += dt;
					if (game.stuckTime > 4000) {
						posX = route[waypoint * 5 + 0] << 4;
						posZ = route[waypoint * 5 + 1] << 4;
						respawn(waypoint);
						return;
					}
				} else {
					game.stuckTime = 0;
				}
			}
		}

		public final void updatePhysics(int dt, int stiffness) {
			if (disabled) {
				return;
			}
			boolean restoreVelocity = false;
			int savedVelX = velX;
			int savedVelZ = velZ;
			// Cars not drawn near the camera for more than 3 s skip ground contact and only coast;
			// see freeze.
			if (unseenTime > 3000) {
				freeze(dt);
				return;
			}
			// A parked car gets its velocity from before the step back, so the wall and ground
			// pushes of this step are dropped.
			if (parked) {
				parked = false;
				restoreVelocity = true;
			}
			// The transform supplies the body axes in 16.16 fixed point. matrix[5] is the vertical
			// component of the body's up axis, and it is negative when the car is upside down.
			transform.get(game.matrixBuffer);
			for (int i = 0; i < 16; i++) {
				matrix[i] = (int) (game.matrixBuffer[i] * 65536.0F);
			}
			int longX = matrix[8];
			int longZ = -matrix[10];
			int longY = -matrix[6];
			int latX = matrix[0];
			int latZ = -matrix[2];
			int latY = matrix[4];
			int rideHeight = 70;
			// Upside down, the wheel probes sit much lower. matrix[5] >> 16 is -1 for any negative
			// value, so the ride height becomes 420 instead of 70.
			if (matrix[5] < 0) {
				rideHeight = 70 + (matrix[5] >> 16) * -350;
			}
			int offsetX = 0;
			int offsetZ = 0;
			int offsetY = 0;
			int heightSum = 0;
			int contacts = 0;
			int tracked = 0;
			// Each wheel is tested where the current velocity puts it after dt. Since pos +=
			// vel·dt/1024, a velocity of 1024 moves 1000 units in 1000 ms. The prediction is
			// redone after every wheel, so later wheels see the pushes from earlier ones.
			int nextX = posX + (velX * dt >> 10);
			int nextZ = posZ + (velZ * dt >> 10);
			for (int w = 0; w < 4; w++) {
				wheelOffset[0] = offsetX;
				wheelOffset[1] = offsetZ;
				wheelOffset[2] = offsetY;
				computeWheelOffset(w, rideHeight, longX, longZ, longY, latX, latZ, latY);
				offsetX = wheelOffset[0];
				offsetZ = wheelOffset[1];
				offsetY = wheelOffset[2];
				suspension[w] = 0;
				int wheelX = nextX + offsetX;
				int wheelZ = nextZ + offsetZ;
				game.collision.locate(wheelX << 8, -wheelZ << 8, wheels[w]);
				// A segment of -1 means the wheel is off the track geometry, and it then adds no
				// push, contact or height.
				if (wheels[w].segment != -1) {
					int ground = wheels[w].y >> 8;
					if (offsetY < ground) {
						contacts++;
						suspension[w] = ground - offsetY;
					}
					tracked++;
					heightSum += ground;
					// The push is how far locate moved the wheel back. Scaled by stiffness, it is
					// taken off the velocity: a 1-unit push (256 after the shift) at stiffness
					// 1310 gives (4·1310) >> 8 = 20.
					int pushX = (wheelX << 8) - wheels[w].x;
					int pushZ = (wheelZ << 8) + wheels[w].z;
					int impulseX = (pushX >> 6) * stiffness >> 8;
					int impulseZ = (pushZ >> 6) * stiffness >> 8;
					velX -= impulseX;
					velZ -= impulseZ;
					int force;
					// Only impulses longer than about 2024 (squared >> 12 above 1000) count as an
					// impact.
					if ((impulseX != 0 || impulseZ != 0) && (force = impulseX * impulseX + impulseZ * impulseZ >> 12) > 1000) {
						onImpact(force, null);
					}
					applySideImpact(pushX, pushZ, offsetX, offsetZ);
				}
				nextX = posX + (velX * dt >> 10);
				nextZ = posZ + (velZ * dt >> 10);
			}
			if (player) {
				if (contacts > 0) {
					// Blur only starts if the previous contact step is more than 100 ms old.
					if (lastBumpTime < game.raceTime - 100) {
						game.blurTime = 1000;
					}
					game.bumpTimer = 0;
					game.bumped = true;
					game.updateFeedback();
					lastBumpTime = game.raceTime;
				} else if (lastBumpTime < game.raceTime && velY > 0) {
					if (game.allCars[0].lateralOffset > 0) {}
					game.bumpTimer = 0;
				}
			}
			// This restores the limits that nitro or other code changed during the previous step.
			maxSpeed = baseMaxSpeed;
			grip = baseGrip;
			posX = nextX;
			posZ = nextZ;
			if (restoreVelocity) {
				velX = savedVelX;
				velZ = savedVelZ;
			}
			// updateBody runs before the transform is rebuilt, and checkWalls runs after it, using
			// the wheels located in this step.
			if (!stunt) {
				updateBody(dt, stiffness, tracked, contacts, heightSum);
			}
			updateTransform();
			checkWalls(dt);
		}

		// Vertical spring of the body and pitch/roll response to the wheel compression.
		private void updateBody(int dt, int stiffness, int tracked, int contacts, int height) {
			// This only runs with all four wheels on the track geometry, and height is then their
			// average.
			if (tracked == 4) {
				height >>= 2;
				// floor is how far below the ground height the body may sink. When matrix[5] is
				// under 32768 (the up axis tilted beyond 60 degrees), the body is instead held 200
				// above the ground and the car loses 8% of its speed per step.
				int floor = 48;
				if (matrix[5] < 32768) {
					floor = -200;
					velX = (int) (velX * 0.92F);
					velZ = (int) (velZ * 0.92F);
					if (player) {
						game.keyState = 0;
						game.flipTime += dt;
						// A player car that stays tilted for more than 4000 ms is righted and put
						// back on its current waypoint.
						if (game.flipTime > 4000) {
							pitchRate = 0;
							pitch = 0;
							rollRate = 0;
							roll = 0;
							game.flipTime = 0;
							posX = route[waypoint * 5 + 0] << 4;
							posZ = route[waypoint * 5 + 1] << 4;
							respawn(waypoint);
							return;
						}
					}
				} else if (player) {
					game.flipTime = 0;
				}
				if (trackedWheels == 4 && contacts > 0) {
					// climb is the vertical speed the ground adds as it rises under the car. A
					// rise of 10 between steps at stiffness 1310 gives 204.
					int climb = (height - groundHeight) * stiffness >> 6;
					// The spring step is a closed-form damped oscillation over dt towards a rest
					// height 8 below the ground average. The downward offset is limited to -2500,
					// which is about 10 units.
					int rest = height - 8;
					int relativeVel = (velY - climb) << 8;
					int relativePos = (posY - rest) << 8;
					int coefficient = ((relativeVel << 8) + relativePos * 39) / 2453;
					int damping = game.expPrecise(dt * -10000 >> 18);
					int sinStep = game.sinPrecise(100000 * dt >> 18);
					int cosStep = game.cosPrecise(100000 * dt >> 18);
					int newPos;
					if ((newPos = damping * (relativePos * sinStep + coefficient * cosStep >> 16) >> 14) < -2500) {
						newPos = -2500;
					}
					int newVel = -39 * newPos + (2453 * damping >> 12) * (-relativePos * cosStep + coefficient * sinStep >> 18)
							>> 8;
					int springY = (newPos >> 8) + rest;
					int springVel = (newVel >> 8) + climb;
					// Gravity is 3584 per 1024 ms, so a 40 ms step lowers velY by 140 and posY by
					// an extra 5.
					int fallY = posY + (velY * dt >> 10) - (3584 * dt * dt >> 20);
					// When the spring would put the body lower than free fall does, the car falls
					// freely instead, so the spring never pulls it down faster than gravity.
					if (springY < fallY) {
						posY = fallY;
						velY -= 3584 * dt >> 10;
					} else {
						velY = springVel;
						posY = springY;
					}
					// The body never sinks below height - floor, and at that limit it cannot move
					// down faster than the ground rises.
					if (posY < height - floor) {
						posY = height - floor;
						if (velY < climb) {
							velY = climb;
						}
					}
				} else {
					posY += (velY * dt >> 10) - (3584 * dt * dt >> 20);
					velY -= 3584 * dt >> 10;
					if (posY < height - floor) {
						posY = height - floor;
					}
				}
			}
			trackedWheels = tracked;
			groundHeight = height;
			contactWheels = contacts;
			// Front-minus-rear compression drives pitch, and left-minus-right compression drives
			// roll. Past 45 degrees of pitch (2097152) the pitch response is reversed, and the
			// roll response is reversed when exactly one of pitch and roll is past 45 degrees.
			if (Math.abs(pitch) > 2097152) {
				pitchRate -= (suspension[0] - suspension[2] + (suspension[1] - suspension[3])) * dt >> 3;
				if (Math.abs(roll) < 2097152) {
					rollRate = rollRate - ((suspension[0] - suspension[1] + (suspension[2] - suspension[3])) * dt >> 2);
				} else {
					rollRate = rollRate + ((suspension[0] - suspension[1] + (suspension[2] - suspension[3])) * dt >> 2);
				}
			} else {
				pitchRate += (suspension[0] - suspension[2] + (suspension[1] - suspension[3])) * dt >> 3;
				if (Math.abs(roll) > 2097152) {
					rollRate = rollRate - ((suspension[0] - suspension[1] + (suspension[2] - suspension[3])) * dt >> 2);
				} else {
					rollRate = rollRate + ((suspension[0] - suspension[1] + (suspension[2] - suspension[3])) * dt >> 2);
				}
			}
			// The more wheels touch, the stronger the damping. Roll damps twice as fast when the
			// car is upside down.
			if (matrix[5] > 0) {
				pitchRate = pitchRate * game.expFixed(-dt * 20 * contacts) >> 16;
				rollRate = rollRate * game.expFixed(-dt * 5 * contacts) >> 16;
			} else {
				pitchRate = pitchRate * game.expFixed(-dt * 20 * contacts) >> 16;
				rollRate = rollRate * game.expFixed(-dt * 10 * contacts) >> 16;
			}
		}

		private void computeWheelOffset(int wheel, int rideHeight, int longX, int longZ, int longY, int latX, int latZ,
				int latY) {
			int x;
			int z;
			int heightAlong;
			int track;
			// Wheels 0 and 1 sit at +wheelBase and wheels 2 and 3 at -wheelBase; wheels 0 and 2
			// sit at +wheelTrack and wheels 1 and 3 at -wheelTrack. The axis components are 16.16,
			// hence the shift. The y result is the wheel bottom: posY minus the ride height plus
			// the tilt terms.
			switch (wheel) {
			case 0:
				x = longX * wheelBase + latX * wheelTrack >> 16;
				z = longZ * wheelBase + latZ * wheelTrack >> 16;
				heightAlong = longY * wheelBase;
				track = wheelTrack;
				break;
			case 1:
				x = longX * wheelBase + latX * -wheelTrack >> 16;
				z = longZ * wheelBase + latZ * -wheelTrack >> 16;
				heightAlong = longY * wheelBase;
				track = -wheelTrack;
				break;
			case 2:
				x = longX * -wheelBase + latX * wheelTrack >> 16;
				z = longZ * -wheelBase + latZ * wheelTrack >> 16;
				heightAlong = longY * -wheelBase;
				track = wheelTrack;
				break;
			default:
				x = longX * -wheelBase + latX * -wheelTrack >> 16;
				z = longZ * -wheelBase + latZ * -wheelTrack >> 16;
				heightAlong = longY * -wheelBase;
				track = -wheelTrack;
				break;
			}
			int y = (heightAlong + latY * track >> 16) + (posY - rideHeight);
			wheelOffset[0] = x;
			wheelOffset[1] = z;
			wheelOffset[2] = y;
		}

		private void applySideImpact(int pushX, int pushZ, int offsetX, int offsetZ) {
			// torque is the cross product of the push with the wheel's arm. The yaw rate is only
			// ever raised in the torque's direction, never lowered. impactTimer at 1024 suspends
			// slide steering for the next 1024 ms (see applySlip).
			int torque = (pushZ >> 8) * offsetX - (pushX >> 8) * offsetZ >> 6;
			boolean hit = false;
			if (torque > 0) {
				hit = true;
				impactTimer = 1024;
				if (contactWheels >= 0 && yawRate < torque) {
					yawRate = torque;
				}
			} else if (torque < 0) {
				hit = true;
				impactTimer = 1024;
				if (contactWheels >= 0 && yawRate > torque) {
					yawRate = torque;
				}
			}
			// Any side hit ends a stunt.
			if (stunt && hit) {
				stunt = false;
				stuntPitch = 0;
				stuntYaw = 0;
				game.stuntActive = false;
			}
		}

		private void freeze(int dt) {
			// A coasting car keeps its horizontal velocity but loses height and tilt. Setting
			// contactWheels to 4 keeps the drive code running, and trackedWheels at 0 keeps the
			// spring in updateBody off on the next step. render puts the car back on the ground
			// when it comes near again.
			parked = true;
			velY = 0;
			posX += velX * dt >> 10;
			posZ += velZ * dt >> 10;
			trackedWheels = 0;
			groundHeight = 0;
			contactWheels = 4;
			pitchRate = 0;
			rollRate = 0;
			pitch = 0;
			roll = 0;
			updateTransform();
		}

		private int findNearestWaypoint() {
			int best = 0;
			int bestDistance = 1073741824;
			for (int i = 0; i < routeLength; i++) {
				int dx = posX - (route[i * 5 + 0] << 4);
				int dz = posZ - (route[i * 5 + 1] << 4);
				// Distances are shifted to route units before squaring so the squares fit in an
				// int. Ties keep the lower index, and an empty route returns 0.
				int scaledX = dx >> 4;
				int scaledZ = dz >> 4;
				int distance = scaledX * scaledX + scaledZ * scaledZ;
				if (bestDistance > distance) {
					bestDistance = distance;
					best = i;
				}
			}
			return best;
		}

		public final void update(int dt, int stiffness) {
			if (damageCooldown > 0) {
				damageCooldown -= dt;
			}
			if (chaseTimer > 0) {
				chaseTimer -= dt;
			}
			updateVectors();
			// Disabled cars still refresh their vectors, and relativeWaypoint is set to
			// Integer.MIN_VALUE as a marker.
			if (disabled) {
				relativeWaypoint = Integer.MIN_VALUE;
				return;
			}
			aiModeTime += dt;
			unseenTime += dt;
			elapsed += dt;
			appearance.wheelSpin += speedForward;
			appearance.steerAngle = steerInput;
			for (int w = 0; w < 4; w++) {
				int offset;
				// The wheel drop used for rendering is the compression minus 80, clamped to ±36.
				if ((offset = suspension[w] - 70 - 10) > 36) {
					offset = 36;
				} else if (offset < -36) {
					offset = -36;
				}
				appearance.wheelHeights[w] = (short) offset;
			}
			if (topSpeed < speedForward) {
				topSpeed = speedForward;
			}
			speed = speedForward;
			if (displaySpeed() > maxDisplaySpeed) {
				maxDisplaySpeed = displaySpeed();
			}
			// This moving average keeps 7/8 of the old value, so 8000 with speed 0 becomes 7000.
			// accelerateAi uses it to detect a stuck car.
			averageSpeed = averageSpeed * 224 + speedForward * 32 >> 8;
			// Order matters here. Route tracking sets targetAngle, lateral and trackDir;
			// updateDirection then turns them round for backwards or wrong-way cars; only after
			// that do steering and driving read them.
			trackRoute(dt);
			updateRelativePosition();
			updateDirection();
			if (player) {
				if (!stunt) {
					steerPlayer(dt);
				}
			} else if (!stunt) {
				steerAi(dt);
			}
			// Throttle and grip only act while at least two wheels touch the ground.
			if (contactWheels >= 2) {
				if (player) {
					drivePlayer(dt);
				} else {
					driveAi(dt);
				}
			}
			updateBodyRates();
			impactTimer -= dt;
			if (impactTimer < 0) {
				impactTimer = 0;
			}
		}

		private void updateVectors() {
			prevVelX = velX;
			prevVelZ = velZ;
			// forward is (-sin, -cos) of the heading with 14 fraction bits, and right is forward
			// turned a quarter turn. The wheel angle adds steerInput / 32 to the 16-bit heading,
			// so a steerInput of 16384 adds 512.
			forwardX = -game.sinFixed(heading >> 8);
			forwardZ = -game.cosFixed(heading >> 8);
			rightX = forwardZ;
			rightZ = -forwardX;
			speedForward = velX * forwardX + velZ * forwardZ >> 14;
			speedSide = velX * rightX + velZ * rightZ >> 14;
			wheelAngle = heading + steerInput * 8 >> 8;
			wheelSideX = -game.cosFixed(wheelAngle);
			wheelSideZ = game.sinFixed(wheelAngle);
			autoBrake = false;
		}

		private void trackRoute(int dt) {
			if (backwards) {
				trackBackward();
			} else {
				trackForward(dt);
			}
			// Route angles are a quarter turn off car headings (see snapToRoute).
			targetAngle += 16384;
		}

		private void trackBackward() {
			int steps = 0;
			int previous;
			int dx;
			int dz;
			while (true) {
				// This mirrors trackForward: it moves back at most one waypoint per step and takes
				// a lap off when it wraps to the last waypoint.
				if ((previous = waypoint - 1) <= 0) {
					previous = routeLength - 1;
				}
				dx = posX - (route[previous * 5 + 0] << 4);
				dz = posZ - (route[previous * 5 + 1] << 4);
				targetAngle = route[previous * 5 + 2] + 32768 & 0xffff;
				trackDirZ = -game.cosPrecise(-targetAngle >> 8) >> 4;
				trackDirX = -game.sinPrecise(-targetAngle >> 8) >> 4;
				distanceToNext = dx * trackDirX + dz * trackDirZ;
				if (distanceToNext < 0 || steps > 0) {
					break;
				}
				steps++;
				waypoint = previous;
				if (previous == routeLength - 1) {
					lap--;
				}
			}
			lateral = dx * trackDirZ - dz * trackDirX >> 10;
			lateralOffset = lateral;
			int currentX = posX - (route[waypoint * 5 + 0] << 4);
			int currentZ = posZ - (route[waypoint * 5 + 1] << 4);
			int along = currentX * trackDirX + currentZ * trackDirZ;
			int span = -distanceToNext + along >> 10;
			segmentProgress = span == 0 ? 0 : (along << 4) / span;
			if (player) {
				setTargetAngle(previous, false);
			} else {
				lookAheadBackward(along, previous);
			}
			if (traffic && laneLine != null) {
				guideLine = laneLine;
				short angle = guideLine[waypoint * 5 + 2];
				int laneX = posX - (guideLine[waypoint * 5 + 0] << 4);
				int laneZ = posZ - (guideLine[waypoint * 5 + 1] << 4);
				// The sign is the opposite of the one in chooseGuideLine because updateDirection
				// negates lateral again for backwards cars.
				lateral = -(laneX * (-game.cosPrecise(-angle >> 8) >> 4) - laneZ * (-game.sinPrecise(-angle >> 8) >> 4) >> 10);
			}
		}

		private void setTargetAngle(int index, boolean forward) {
			int angle;
			if (forward) {
				angle = route[index * 5 + 2];
			} else {
				angle = route[index * 5 + 2] + 32768;
			}
			targetAngle = angle & 0xffff;
		}

		private void lookAheadBackward(int along, int previous) {
			// This is the same look-ahead with indices counting backwards along the route.
			int scaled = speedForward * 200 >> 8;
			int ahead = speedForward >> 12;
			int fraction = scaled - (ahead << 12);
			if (ahead < 0) {
				ahead = 0;
				fraction = 0;
			}
			int first = waypoint - 1 - ahead;
			int second = waypoint - 2 - ahead;
			if (first < 0) {
				first += routeLength;
			}
			if (second < 0) {
				second += routeLength;
			}
			targetAngle = route[first * 5 + 2] + 32768 & 0xffff;
			int nextAngle;
			if ((nextAngle = route[second * 5 + 2] + 32768 & 0xffff) - targetAngle > 32768) {
				nextAngle -= 65536;
			}
			if (nextAngle - targetAngle < -32768) {
				nextAngle += 65536;
			}
			int span = -distanceToNext + along >> 10;
			int blend = span == 0 ? 0 : (along + (fraction * (-distanceToNext + along) >> 12) << 4) / span;
			targetAngle += (nextAngle - targetAngle) * blend >> 14;
			int behind;
			if ((behind = previous - 5) < 0) {
				behind += routeLength;
			}
			curvature = (route[waypoint * 5 + 2] & 0xffff) - (route[behind * 5 + 2] & 0xffff) & 0xffff;
			if (curvature > 32768) {
				curvature -= 65536;
			} else if (curvature < -32768) {
				curvature += 65536;
			}
		}

		private void trackForward(int dt) {
			int steps = 0;
			int next;
			int dx;
			int dz;
			// The car moves on to the next waypoint once it has passed it along the segment
			// direction, meaning the projected distance is no longer negative. This happens at
			// most once per step. Passing waypoint 0 completes a lap only in game state 1.
			while (true) {
				if ((next = waypoint + 1) >= routeLength) {
					next = 0;
				}
				dx = posX - (route[next * 5 + 0] << 4);
				dz = posZ - (route[next * 5 + 1] << 4);
				targetAngle = route[waypoint * 5 + 2] & 0xffff;
				trackDirZ = -game.cosPrecise(-targetAngle >> 8) >> 4;
				trackDirX = -game.sinPrecise(-targetAngle >> 8) >> 4;
				distanceToNext = dx * trackDirX + dz * trackDirZ;
				if (distanceToNext < 0 || steps > 0) {
					break;
				}
				steps++;
				waypoint = next;
				if (next == 0 && game.gameState == 1) {
					completeLap();
				}
			}
			lateral = dx * trackDirZ - dz * trackDirX >> 10;
			lateralOffset = lateral;
			chooseGuideLine(dt);
			int currentX = posX - (route[waypoint * 5 + 0] << 4);
			int currentZ = posZ - (route[waypoint * 5 + 1] << 4);
			int along = currentX * trackDirX + currentZ * trackDirZ;
			// span is the segment length >> 10, so progress runs from 0 to 16384 over a segment;
			// halfway gives about 8192.
			int span = -distanceToNext + along >> 10;
			if (span == 0) {
				segmentProgress = 0;
			} else {
				segmentProgress = (along << 4) / span;
			}
			// The player only needs the current segment's angle. AI cars steer by a look-ahead on
			// the chosen guide line.
			if (player) {
				setTargetAngle(waypoint, true);
			} else if (guideLine != null) {
				lookAhead(guideLine, along, next);
			}
			// Non-traffic cars choose their guide line again on every step.
			if (!traffic) {
				guideLine = null;
			}
		}

		// Picks between the racing line and the alternative line.
		private void chooseGuideLine(int dt) {
			// Traffic cars follow their lane line and measure lateral against it.
			if (traffic) {
				if (laneLine != null) {
					guideLine = laneLine;
					short angle = guideLine[waypoint * 5 + 2];
					int laneX = posX - (guideLine[waypoint * 5 + 0] << 4);
					int laneZ = posZ - (guideLine[waypoint * 5 + 1] << 4);
					lateral = laneX * (-game.cosPrecise(-angle >> 8) >> 4) - laneZ * (-game.sinPrecise(-angle >> 8) >> 4) >> 10;
				}
				return;
			}
			if (route == game.racingLine) {
				guideLine = game.altLine;
				short angle = guideLine[waypoint * 5 + 2];
				int lineX = posX - (guideLine[waypoint * 5 + 0] << 4);
				int lineZ = posZ - (guideLine[waypoint * 5 + 1] << 4);
				int altLateral = lineX * (-game.cosPrecise(-angle >> 8) >> 4) - lineZ * (-game.sinPrecise(-angle >> 8) >> 4) >> 10;
				altLineTime += dt;
				// This is hysteresis: a car only switches line when the other line is closer by
				// more than margin. If both lines are within 100 of each other, margin drops to
				// 100 after 2 s and to 0 after 4 s on the current choice.
				int margin = 300;
				if (Math.abs(lateral - altLateral) < 100) {
					if (altLineTime > 2000) {
						margin = 100;
					}
					if (altLineTime > 4000) {
						margin = 0;
					}
				}
				if (onAltLine) {
					if (Math.abs(lateral) < Math.abs(altLateral) - margin) {
						onAltLine = false;
						guideLine = game.racingLine;
						altLineTime = 0;
					} else {
						guideLine = game.altLine;
						lateral = altLateral;
					}
				} else {
					if (Math.abs(altLateral) >= Math.abs(lateral) - margin) {
						guideLine = game.racingLine;
						return;
					}
					onAltLine = true;
					guideLine = game.altLine;
					altLineTime = 0;
					lateral = altLateral;
				}
			} else {
				// Cars whose route is not the racing line follow their own route.
				guideLine = route;
			}
		}

		private void lookAhead(short[] line, int along, int next) {
			// The faster the car goes, the further it looks ahead. ahead counts whole waypoints
			// (one per 4096 of speed), and fraction adds part of a segment, so at speed 12000
			// ahead is 2 and fraction is 1183. The angle change between the two waypoints is
			// wrapped to ±32768 so the blend takes the short way round.
			int scaled = speedForward * 200 >> 8;
			int ahead = speedForward >> 12;
			int fraction = scaled - (ahead << 12);
			if (ahead < 0) {
				ahead = 0;
				fraction = 0;
			}
			int first = waypoint + ahead;
			int second = waypoint + 1 + ahead;
			if (first >= routeLength) {
				first -= routeLength;
			}
			if (second >= routeLength) {
				second -= routeLength;
			}
			targetAngle = line[first * 5 + 2] & 0xffff;
			int nextAngle;
			if ((nextAngle = line[second * 5 + 2] & 0xffff) - targetAngle > 32768) {
				nextAngle -= 65536;
			}
			if (nextAngle - targetAngle < -32768) {
				nextAngle += 65536;
			}
			int extra = fraction * (-distanceToNext + along) >> 12;
			int span = -distanceToNext + along >> 10;
			int blend = span == 0 ? 0 : (along + extra << 4) / span;
			targetAngle += (nextAngle - targetAngle) * blend >> 14;
			int farIndex;
			// curvature compares the current waypoint's angle with the one six ahead, wrapped to
			// ±32768. accelerateAi brakes on it.
			if ((farIndex = next + 5) >= routeLength) {
				farIndex -= routeLength;
			}
			curvature = (line[waypoint * 5 + 2] & 0xffff) - (line[farIndex * 5 + 2] & 0xffff) & 0xffff;
			if (curvature > 32768) {
				curvature -= 65536;
			} else if (curvature < -32768) {
				curvature += 65536;
			}
		}

		private void completeLap() {
			// Only racers count laps.
			if (!police && !traffic) {
				lap++;
				game.lapEvent = 0;
			}
		}

		private void updateRelativePosition() {
			if (traffic) {
				updateTrafficPosition();
			} else {
				relativeWaypoint = waypoint - game.racers[0].waypoint;
			}
			// The value is wrapped to within half a lap, so with 200 waypoints a raw 150 becomes
			// -50.
			if (relativeWaypoint > routeLength >> 1) {
				relativeWaypoint -= routeLength;
			} else if (relativeWaypoint < -routeLength >> 1) {
				relativeWaypoint += routeLength;
			}
		}

		private void updateTrafficPosition() {
			int index;
			// Field 4 of a lane waypoint is the matching racing-line index. Negative values hold
			// -(index+1), so -1 means index 0.
			if ((index = route[waypoint * 5 + 4]) < 0) {
				index = -index - 1;
			}
			relativeWaypoint = index - game.racers[0].waypoint;
			short angle = game.racingLine[index * 5 + 2];
			int lineX = posX - (game.racingLine[index * 5 + 0] << 4);
			int lineZ = posZ - (game.racingLine[index * 5 + 1] << 4);
			lateralOffset = lineX * (-game.cosPrecise(-angle >> 8) >> 4) - lineZ * (-game.sinPrecise(-angle >> 8) >> 4) >> 10;
			segmentProgress = 0;
		}

		private void updateDirection() {
			if (backwards) {
				trackDirX = -trackDirX;
				trackDirZ = -trackDirZ;
				lateral = -lateral;
				targetAngle += 32768;
				lateralOffset = -lateralOffset;
				// forwardSpeed is a smoothed speed along the track (200/256 old, 56/256 new). The
				// ±64 thresholds give hysteresis so the backwards flag does not flicker. For
				// backwards or wrong-way cars the track frame is turned round, so later code works
				// in the car's own direction of travel.
				forwardSpeed = forwardSpeed * 200 + (velX * trackDirX + velZ * trackDirZ >> 10) * 56;
				forwardSpeed >>= 8;
				if (forwardSpeed > 64) {
					backwards = false;
				}
			} else {
				forwardSpeed = forwardSpeed * 200 + (velX * trackDirX + velZ * trackDirZ >> 10) * 56;
				forwardSpeed >>= 8;
				if (forwardSpeed < -64) {
					backwards = true;
				}
			}
			if (wrongWay) {
				trackDirX = -trackDirX;
				trackDirZ = -trackDirZ;
				lateral = -lateral;
				targetAngle += 32768;
			}
			targetAngle &= 0xffff;
		}

		private void steerPlayer(int dt) {
			if (contactWheels >= 2) {
				int response = 40;
				// Braking sharpens the steering response: at throttle -1024 it rises from 40 to
				// 52.
				if (throttle <= 0) {
					response = 40 + (12 * (-throttle >> 4) >> 6);
				}
				int limit = playerSteerLimit();
				// Key bits 4 and 0x100000 steer one way, and bits 8 and 0x400000 steer the other.
				// With neither pressed the input decays. Steering keys have no effect during the
				// first 5000 ms of race time.
				if ((game.keyState & 4) != 4 && (game.keyState & 0x100000) != 1048576) {
					if ((game.keyState & 8) != 8 && (game.keyState & 0x400000) != 4194304) {
						steerInput = steerInput * game.expFixed(-dt * 20) >> 16;
						driftTime -= dt * 2;
					} else if (game.raceTime > 5000) {
						if (yawRate > 0) {
							limit += yawRate * 2;
						}
						if (limit > 16384) {
							limit = 16384;
						}
						// Shifting by the limit, decaying and shifting back moves steerInput
						// exponentially towards ±limit. The limit grows with an opposing yaw rate
						// and is capped at 16384.
						steerInput += limit;
						steerInput = steerInput * game.expFixed(-dt * response) >> 16;
						steerInput -= limit;
					}
				} else if (game.raceTime > 5000) {
					if (yawRate < 0) {
						limit -= yawRate * 2;
					}
					if (limit > 16384) {
						limit = 16384;
					}
					steerInput -= limit;
					steerInput = steerInput * game.expFixed(-dt * response) >> 16;
					steerInput += limit;
				}
				if (driftTime > 2000) {
					driftTime = 2000;
				} else if (driftTime < 0) {
					driftTime = 0;
				}
				if (driftTime > 2000) {}
				// drivePlayer divides by gripDivisor, which is zero after reset until this line
				// has run.
				gripDivisor = 9;
				// The same pattern as above: the yaw rate relaxes towards steerInput, both
				// exponentially and by 4 per millisecond.
				yawRate -= steerInput;
				yawRate = yawRate * game.expFixed(-dt * 125) >> 16;
				if (yawRate > 0) {
					yawRate -= dt * 4;
					if (yawRate < 0) {
						yawRate = 0;
					}
				} else {
					yawRate += dt * 4;
					if (yawRate > 0) {
						yawRate = 0;
					}
				}
				yawRate += steerInput;
				applySlip(dt);
				return;
			}
			// In the air there is no steering; the yaw rate just decays and the drift timer
			// resets.
			yawRate = yawRate * game.expFixed(-dt * 8) >> 16;
			driftTime = 0;
		}

		private void steerAi(int dt) {
			// AI cars only steer on the ground, after the first 5 s, and outside mode 4.
			if (contactWheels >= 2 && aiMode != 4 && game.raceTime > 5000) {
				int target = targetAngle;
				// Police in modes 2 and 3 aim a quarter turn to one side or the other.
				if (police) {
					if (aiMode == 3) {
						target += 16384;
					} else if (aiMode == 2) {
						target -= 16384;
					}
				}
				heading &= 0xffffff;
				int difference;
				if ((difference = targetAngle - (heading >> 8)) > 32768) {
					target -= 65536;
				} else if (difference < -32768) {
					target += 65536;
				}
				int limit = aiSteerLimit(difference);
				int correction;
				// Four times the lateral offset from the line pulls the car back, limited by the
				// steer limit and reversed while the car is backing up.
				if ((correction = lateral << 2) > limit) {
					correction = limit;
				} else if (correction < -limit) {
					correction = -limit;
				}
				if (reverseTimer > 0) {
					correction = -correction;
				}
				int desired = target - correction;
				if (police) {
					aiResult[0] = desired;
					aiResult[1] = difference;
					aiResult[2] = 0;
					policeSteering();
					desired = aiResult[0];
				} else {
					aiResult[2] = 0;
					avoidCars();
				}
				int steer;
				if ((steer = desired + approachBias(dt, aiResult[2]) - (heading >> 8)) > limit) {
					steer = limit;
				} else if (steer < -limit) {
					steer = -limit;
				}
				// A police car sliding sideways at more than two thirds of its forward speed goes
				// into mode 8 for 2 s, with steering off and yaw damped.
				if (police && aiMode != 8 && Math.abs(speedSide) * 3 > Math.abs(speedForward) << 1) {
					aiMode = 8;
					aiModeTime = 0;
				}
				if (police && aiMode == 8) {
					if (aiModeTime > 2000) {
						aiMode = 0;
						aiModeTime = 0;
					}
					yawRate = yawRate * game.expFixed(-dt * 8) >> 16;
				} else {
					yawRate -= steer;
					yawRate = yawRate * game.expFixed(-dt * 75) >> 16;
					if (yawRate > 0) {
						yawRate -= dt * 4;
						if (yawRate < 0) {
							yawRate = 0;
						}
					} else {
						yawRate += dt * 4;
						if (yawRate > 0) {
							yawRate = 0;
						}
					}
					yawRate = yawRate + steer;
				}
				applyAiSlip(dt);
				return;
			}
			yawRate = yawRate * game.expFixed(-dt * 8) >> 16;
		}

		private void policeSteering() {
			int desired = aiResult[0];
			int difference = aiResult[1];
			int bias = aiResult[2];
			// Mode 7 aims straight at racers[0], converting the 24-bit atan2 result to a 16-bit
			// angle.
			if (aiMode == 7) {
				targetAngle = (GameEngine.atan2(-(game.racers[0].posX - posX) << 16, -(game.racers[0].posZ - posZ) << 16)
						& 0xffffff) >> 8;
				desired = targetAngle;
				if ((difference = targetAngle - (heading >> 8)) > 32768) {
					desired -= 65536;
				} else if (difference < -32768) {
					desired += 65536;
				}
				steerBias = 0;
			} else {
				int gap;
				// Otherwise, police more than 90/256 of a waypoint ahead of racers[0] close in
				// sideways. In mode 6 they use twice the lateral gap, capped by chaseSteerLimit +
				// gap/4 and never below 0; a limit of 400 with a gap of -400 gives a cap of 300.
				// In mode 0 they use half the gap, capped by chaseSteerLimit.
				if (!wrongWay && (aiMode == 0 || aiMode == 6) && (gap = distanceToPlayer()) < -90) {
					if (aiMode == 6) {
						bias = game.racers[0].lateralOffset - lateralOffset << 1;
						int cap;
						if ((cap = game.chaseSteerLimit + (gap >> 2)) < 0) {
							cap = 0;
						}
						if (bias > cap) {
							bias = cap;
						} else if (bias < -cap) {
							bias = -cap;
						}
						desired += bias;
						steerBias = bias;
					} else {
						if ((bias = game.racers[0].lateralOffset - lateralOffset) > game.chaseSteerLimit) {
							bias = game.chaseSteerLimit;
						} else if (bias < -game.chaseSteerLimit) {
							bias = -game.chaseSteerLimit;
						}
						desired += bias / 2;
					}
				}
			}
			aiResult[0] = desired;
			aiResult[1] = difference;
			aiResult[2] = bias;
		}

		private int playerSteerLimit() {
			int limit;
			// The steer limit falls with speed and scales with grip: at speed 10000 and grip 64 it
			// is 2593. It is then scaled by speed up to full strength at 1024, taking the sign of
			// the speed so steering flips in reverse. Braking adds up to half, so 2593 becomes
			// 3889 at throttle -1024.
			if ((limit = (1104000 - Math.abs(speedForward) * 44 >> 8) * grip >> 6) > 16384) {
				limit = 16384;
			}
			int factor;
			if ((factor = speedForward >> 2) > 256) {
				factor = 256;
			} else if (factor < -256) {
				factor = -256;
			}
			int result = limit * factor >> 8;
			if (throttle <= 0 && (result += result * (-throttle >> 4) >> 7) > 16384) {
				result = 16384;
			}
			return result;
		}

		private int aiSteerLimit(int difference) {
			int limit;
			// This works like playerSteerLimit but without grip. The factor uses the absolute
			// speed, so AI steering does not flip in reverse. Police facing more than half a turn
			// off their target get three times the limit.
			if ((limit = 1104000 - Math.abs(speedForward) * 44 >> 8) > 16384) {
				limit = 16384;
			}
			if (braking) {
				limit += limit >> 9;
			}
			if (limit > 16384) {
				limit = 16384;
			}
			if (police && Math.abs(difference) > 32768 && (limit *= 3) > 16384) {
				limit = 16384;
			}
			int factor;
			if ((factor = Math.abs(speedForward >> 2)) > 256) {
				factor = 256;
			}
			return limit * factor >> 8;
		}

		private void applySlip(int dt) {
			int slip;
			if ((slip = speedSide * 80 >> 8) > 16384) {
				slip = 16384;
			} else if (slip < -16384) {
				slip = -16384;
			}
			// Sideways speed turns the car into the slide. Right after a hit (impactTimer 1024)
			// this has no effect, and it returns to full strength over 1024 ms.
			int effective = slip * (1024 - impactTimer) >> 10;
			yawRate -= effective * dt * 20 >> 11;
		}

		private void avoidCars() {
			if (game.raceTime > 10000) {
				// After 10 s, an AI car within about 2260 units of racers[0] (squared distance in
				// 1/16 units below 20000) steers away from it. The bias grows linearly as the cars
				// close, up to 5000; at a squared distance of 10000 it is 2500.
				int dx = game.racers[0].posX - posX >> 4;
				int dz = game.racers[0].posZ - posZ >> 4;
				int distanceSquared;
				if ((distanceSquared = dx * dx + dz * dz) < 20000) {
					if (game.racers[0].lateralOffset - lateralOffset < 0) {
						steerBias = 5000;
					} else {
						steerBias = -5000;
					}
					steerBias = steerBias * (20000 - distanceSquared) / 20000;
					return;
				}
			}
			if (traffic) {
				return;
			}
			int bias = aiResult[2];
			int range = 750;
			if (traffic) {
				range = 600;
			}
			if (findCarAhead(range)) {
				int index = aiResult[0];
				int offset = aiResult[1];
				int distance = aiResult[2];
				Car other;
				// A racer ahead within 200 gets a fixed sidestep of 1100, halved under 90. A
				// police or traffic car within 300 gets a push of 3500, or 5000 when closing by
				// more than 5000 or when the other car is nearly stopped. The push is reduced by
				// the offset, never crosses zero and is capped at ±5000.
				if (!(other = game.carsByRank[index]).police && !other.traffic) {
					if (distance < 200) {
						bias = offset > 0 ? -1100 : 1100;
						if (distance < 90) {
							bias >>= 1;
						}
						steerBias = bias;
					}
				} else if (distance < 300) {
					int push = 3500;
					if (speed - other.speed > 5000 || other.speed < 1000) {
						push = 5000;
					}
					if (push != 0) {
						if (offset > 0 ? (bias = -push + offset) > 0 : (bias = push + offset) < 0) {
							bias = 0;
						}
						if (bias > 5000) {
							bias = 5000;
						} else if (bias < -5000) {
							bias = -5000;
						}
						steerBias = bias;
					} else {
						steerBias = 0;
					}
				}
			}
			aiResult[2] = bias;
		}

		private boolean findCarAhead(int range) {
			// This scans cars ranked ahead on the same waypoint, then cars ranked behind until one
			// is more than a waypoint ahead. The gap is in 1/256 waypoints and must lie between 0
			// (10 in the second scan) and 400, with a lateral offset under range.
			for (int i = rank - 1; i >= 0; i--) {
				Car other;
				int gap;
				int offset;
				if (!(other = game.carsByRank[i]).disabled && other.waypoint - waypoint == 0
						&& (gap = other.segmentProgress - segmentProgress >> 6) > 0 && gap < 400
						&& Math.abs(offset = other.lateralOffset - lateralOffset) < range) {
					aiResult[0] = i;
					aiResult[1] = offset;
					aiResult[2] = gap;
					return true;
				}
			}
			for (int i = rank + 1; i < 6; i++) {
				Car other;
				if (!(other = game.carsByRank[i]).disabled) {
					int waypointGap;
					if ((waypointGap = other.waypoint - waypoint) > 1) {
						return false;
					}
					int gap;
					int offset;
					if ((gap = (waypointGap << 8) + (other.segmentProgress - segmentProgress >> 6)) > 10 && gap < 400
							&& Math.abs(offset = other.lateralOffset - lateralOffset) < range) {
						aiResult[0] = i;
						aiResult[1] = offset;
						aiResult[2] = gap;
						return true;
					}
				}
			}
			return false;
		}

		private int distanceToPlayer() {
			int waypointGap;
			// The result is positive when racers[0] is ahead, in 1/256 waypoints, wrapped to half
			// a lap.
			if ((waypointGap = game.racers[0].waypoint - waypoint) < -routeLength >> 1) {
				waypointGap += routeLength;
			} else if (waypointGap > routeLength >> 1) {
				waypointGap -= routeLength;
			}
			return (waypointGap << 8) + (game.racers[0].segmentProgress - segmentProgress >> 6);
		}

		private int approachBias(int dt, int target) {
			// steerBias moves towards the target at 2 per millisecond and stops when it reaches
			// it.
			if (steerBias < target) {
				steerBias += dt << 1;
				if (steerBias > target) {
					steerBias = target;
				}
			} else if (steerBias > target) {
				steerBias -= dt << 1;
				if (steerBias < target) {
					steerBias = target;
				}
			}
			return steerBias;
		}

		private void applyAiSlip(int dt) {
			int slip;
			if ((slip = speedSide * 80 >> 8) > 16384) {
				slip = 16384;
			} else if (slip < -16384) {
				slip = -16384;
			}
			int effective = slip * (1024 - impactTimer) >> 10;
			yawRate -= effective * dt * 20 >> 11;
		}

		// Throttle, brake, reverse and nitro from the keys, then sideways grip.
		private void drivePlayer(int dt) {
			braking = false;
			reversing = false;
			// Key bits 2 and 0x1000000 brake. Without them the throttle is held full in game state
			// 1. Bits 0x200000 and 0x100 fire nitro, which needs a charge left, no nitro already
			// running and more than 5 s of race time.
			if ((game.keyState & 2) != 2 && (game.keyState & 0x1000000) != 16777216) {
				if ((game.keyState & 0x200000) == 0 && (game.keyState & 0x100) == 0) {
					if (game.gameState == 1) {
						throttle = 500000000;
					}
				} else if (game.raceTime > 5000 && nitroCount > 0 && nitroTime <= 0) {
					nitroTime = 3000;
					game.blurTime = 3000;
					nitroCount--;
				}
			} else {
				throttle = -1024;
				braking = true;
			}
			if (nitroTime > 0) {
				nitroTime -= dt;
				if (nitroTime < 0) {
					nitroTime = 0;
				}
			}
			if (throttle <= 0 && nitroTime <= 0) {
				// Braking below speed 64 drives backwards: speed approaches -15000 exponentially,
				// and braking is cleared so the brake lights go out.
				if (braking && speedForward < 64) {
					int reverseSpeed = speedForward;
					reverseSpeed += 15000;
					int newSpeed = reverseSpeed * game.expFixed(-dt >> 1) >> 16;
					newSpeed -= 15000;
					velX += forwardX * (newSpeed - speedForward) >> 14;
					velZ += forwardZ * (newSpeed - speedForward) >> 14;
					reversing = true;
					braking = false;
				} else if (speedForward > 0) {
					int brake;
					// Braking removes 4 per millisecond at throttle -1024 (160 in 40 ms) and never
					// passes zero.
					if ((brake = dt * 4 * -throttle >> 10) > speedForward) {
						brake = speedForward;
					}
					velX -= forwardX * brake >> 14;
					velZ -= forwardZ * brake >> 14;
				} else if (speedForward < 0) {
					int brake;
					if ((brake = dt * 4 * -throttle >> 10) > -speedForward) {
						brake = -speedForward;
					}
					velX += forwardX * brake >> 14;
					velZ += forwardZ * brake >> 14;
				}
			} else if (speedForward > -16) {
				int current = speedForward;
				int newSpeed;
				// Nitro raises the target speed by 3000 and the acceleration by 300, for this step
				// only.
				if (nitroTime > 0) {
					maxSpeed += 3000;
					newSpeed = ((current - maxSpeed) * game.expFixed(-(dt * (acceleration + 300)) >> 8) >> 16) + maxSpeed;
					maxSpeed -= 3000;
				} else {
					newSpeed = ((current - maxSpeed) * game.expFixed(-(dt * acceleration) >> 8) >> 16) + maxSpeed;
				}
				velX += forwardX * (newSpeed - speedForward) >> 14;
				velZ += forwardZ * (newSpeed - speedForward) >> 14;
			} else {
				// When accelerating while rolling backwards faster than 16, the car first brakes
				// towards zero at 4 per millisecond.
				int brake;
				if ((brake = dt * 4) > -speedForward) {
					brake = -speedForward;
				}
				velX += forwardX * brake >> 14;
				velZ += forwardZ * brake >> 14;
			}
			int sideSpeed;
			// Grip removes sideways speed across the front wheels by up to dt·grip/gripDivisor per
			// step, never past zero; grip 64 over 40 ms removes up to 284.
			if ((sideSpeed = velX * wheelSideX + velZ * wheelSideZ >> 14) > 0) {
				int friction;
				if ((friction = dt * grip / gripDivisor) > sideSpeed) {
					friction = sideSpeed;
				}
				velX -= wheelSideX * friction >> 14;
				velZ -= wheelSideZ * friction >> 14;
			} else {
				int friction;
				if ((friction = dt * grip / gripDivisor) > -sideSpeed) {
					friction = -sideSpeed;
				}
				velX += wheelSideX * friction >> 14;
				velZ += wheelSideZ * friction >> 14;
			}
		}

		private void driveAi(int dt) {
			if (brakeTimer > 0) {
				brakeTimer -= dt;
			}
			braking = autoBrake;
			// Modes 2 and 3 brake and time out after 3000 ms. Modes 4 and 9 always brake.
			if (aiMode == 2 || aiMode == 3) {
				if (aiModeTime > 3000) {
					aiMode = 0;
				}
				braking = true;
			}
			if (aiMode == 4 || aiMode == 9) {
				braking = true;
			}
			if (wrongWay) {
				// gapToPlayer counts whole waypoints including laps and is positive when racers[0]
				// is ahead. Wrong-way cars count in the other direction.
				gapToPlayer = -game.racers[0].waypoint + (game.racers[0].lap + 1) * routeLength - -waypoint
						- (lap + 1) * routeLength;
			} else {
				gapToPlayer = game.racers[0].waypoint + game.racers[0].lap * routeLength - waypoint - lap * routeLength;
			}
			// Police that are ahead of racers[0] brake.
			if (police && gapToPlayer < 0) {
				braking = true;
			}
			if (!braking) {
				accelerateAi(dt);
			}
			if (braking) {
				brakeAi(dt);
			}
			int sideSpeed;
			if ((sideSpeed = velX * wheelSideX + velZ * wheelSideZ >> 14) > 0) {
				int friction;
				// AI grip uses dt·grip/8, while the player uses /9.
				if ((friction = dt * grip >> 3) > sideSpeed) {
					friction = sideSpeed;
				}
				velX -= wheelSideX * friction >> 14;
				velZ -= wheelSideZ * friction >> 14;
			} else {
				int friction;
				if ((friction = dt * grip >> 3) > -sideSpeed) {
					friction = -sideSpeed;
				}
				velX += wheelSideX * friction >> 14;
				velZ += wheelSideZ * friction >> 14;
			}
		}

		private void accelerateAi(int dt) {
			reverseTimer -= dt;
			// reverseTimer runs down to -4000 and stays there. Once it is there, an average speed
			// under maxSpeed/32 (398 for 12750) counts as stuck, and the car reverses for 1500 ms,
			// or 3000 ms for police. Police and traffic only reverse when racers[0] is more than
			// two waypoints ahead.
			if (reverseTimer < -4000) {
				reverseTimer = -4000;
				if (averageSpeed < maxSpeed >> 5) {
					reverseTimer = 1500;
					if (police) {
						reverseTimer += 1500;
					}
				}
			}
			if (reverseTimer > 0 && (!police && !traffic || gapToPlayer > 2)) {
				int reverseSpeed = speedForward;
				reverseSpeed += 15000;
				int newSpeed = reverseSpeed * game.expFixed(-dt >> 1) >> 16;
				newSpeed -= 15000;
				velX += forwardX * (newSpeed - speedForward) >> 14;
				velZ += forwardZ * (newSpeed - speedForward) >> 14;
				return;
			}
			if (speedForward > -64) {
				int target = maxSpeed;
				if (!traffic) {
					// Rubber band: speed up when behind the player, slow down when ahead.
					int adjust = 0;
					// Being far enough behind adds catchUpBoost·256 (1024 in the first tier).
					// Being ahead by slowDownDistance or more takes off slowDownAmount·256. Closer
					// than that, the reduction is divided by (slowDownDistance + gap), which is at
					// least 1 in that branch: with distance 3 and amount 30, a gap of -1 takes off
					// 3840 and a gap of -2 takes off 7680.
					if (gapToPlayer > 0) {
						if (gapToPlayer >= game.catchUpDistance) {
							adjust = game.catchUpBoost << 8;
						}
					} else if (gapToPlayer < 0) {
						adjust = gapToPlayer <= -game.slowDownDistance ? -(game.slowDownAmount << 8)
								: -(game.slowDownAmount << 8) / (game.slowDownDistance + gapToPlayer);
					}
					// The target never drops below 6400.
					if ((target += adjust) < 6400) {
						target = 6400;
					}
					if (police) {
						policeTactics(target);
					} else {
						// Racer targets are spread by car index: index 1 is unchanged, index 2 is
						// an eighth lower and index 0 an eighth higher.
						target -= (carIndex - 1) * (maxSpeed >> 3);
					}
				}
				// Corner braking applies when speed times |curvature|/256 exceeds 384000, and it
				// holds for 1000 ms; a curvature of 8192 brakes above speed 12000.
				if (!braking && speedForward * (Math.abs(curvature) >> 8) <= 384000) {
					int rate;
					// Above the target and without a brake hold, speed falls at a rate of
					// dt·acceleration/24, about ten times the rate (dt·acceleration/256) at which
					// it rises.
					if (speedForward >= target && brakeTimer <= 0) {
						if (speedForward <= target) {
							return;
						}
						rate = -(dt * acceleration) / 24;
					} else {
						rate = -(dt * acceleration) >> 8;
					}
					int newSpeed = ((speedForward - target) * game.expFixed(rate) >> 16) + target;
					velX += forwardX * (newSpeed - speedForward) >> 14;
					velZ += forwardZ * (newSpeed - speedForward) >> 14;
					return;
				}
				braking = true;
				brakeTimer = 1000;
			} else {
				braking = true;
			}
		}

		private void policeTactics(int targetSpeed) {
			// When racers[0] has nearly stopped on the same waypoint, police ram it directly (mode
			// 7), braking if they are 5000 faster. Mode 7 ends as soon as chaseTimer is positive,
			// which a hit by the player causes.
			if (Math.abs(game.racers[0].forwardSpeed) < 1000 && Math.abs(gapToPlayer) < 1) {
				aiMode = 7;
				if (speed > game.racers[0].speed + 5000) {
					braking = true;
				}
			}
			if (aiMode == 7) {
				if (chaseTimer <= 0) {
					return;
				}
				aiMode = 0;
				return;
			}
			// Mode 1 waits until racers[0] is within 8 waypoints, then picks side mode 2 or 3 from
			// the sign of a random value.
			if (aiMode == 1) {
				if (gapToPlayer < 8) {
					if (game.random() >= 0) {
						aiMode = 2;
					} else {
						aiMode = 3;
					}
					aiModeTime = 0;
				}
				return;
			}
			if (gapToPlayer < -1 && aiMode != 6) {
				wrongWay = !wrongWay;
				return;
			}
			if (wrongWay || aiMode != 6 && aiMode != 0) {
				return;
			}
			int waypointGap;
			if ((waypointGap = game.racers[0].waypoint - waypoint) < -routeLength >> 1) {
				waypointGap += routeLength;
			} else if (waypointGap > routeLength >> 1) {
				waypointGap -= routeLength;
			}
			int gap;
			// Near racers[0] (gap above -32) the corner braking is quartered, and in mode 6 it is
			// quartered again.
			if ((gap = (waypointGap << 8) + (game.racers[0].segmentProgress - segmentProgress >> 6)) > -32) {
				curvature >>= 2;
			}
			if (aiMode == 6) {
				curvature >>= 2;
				// Mode 6 holds back while far ahead (gap -250 or less), braking unless already
				// 3000 slower. Mode 0 brakes when within 4 waypoints and 2000 faster, and switches
				// to mode 7 once more than 120 ahead.
				if (gap <= -250) {
					if (speed > game.racers[0].speed - 3000) {
						braking = true;
					}
					return;
				}
				aiMode = 0;
			} else {
				if (gap < 1024 && speed > game.racers[0].speed + 2000) {
					braking = true;
				}
				if (gap >= -120) {
					return;
				}
				aiMode = 7;
			}
		}

		private void brakeAi(int dt) {
			// Braking removes 4 per millisecond, or 6 for police, and never passes zero.
			int rate = 4;
			if (police) {
				rate = 6;
			}
			if (speedForward > 0) {
				int brake;
				if ((brake = dt * rate) > speedForward) {
					brake = speedForward;
				}
				velX -= forwardX * brake >> 14;
				velZ -= forwardZ * brake >> 14;
			} else if (speedForward < 0) {
				int brake;
				if ((brake = dt * rate) > -speedForward) {
					brake = -speedForward;
				}
				velX += forwardX * brake >> 14;
				velZ += forwardZ * brake >> 14;
			}
		}

		private void updateBodyRates() {
			int deltaVelX = velX - prevVelX;
			int deltaVelZ = velZ - prevVelZ;
			// Forward acceleration pitches the body, except during stunts. Acceleration across the
			// front wheels rolls it, scaled by rollFactor/256.
			int along = deltaVelX * forwardX + deltaVelZ * forwardZ >> 14;
			if (!stunt) {
				pitchRate += along << 1;
			}
			int across = deltaVelX * wheelSideX + deltaVelZ * wheelSideZ >> 14;
			rollRate -= rollFactor * across >> 8;
			appearance.heading = heading & 0xffffff;
		}

		public final void collide(Car other, int dt, int stiffness) {
			if (disabled) {
				return;
			}
			if (other.disabled) {
				return;
			}
			// The pair is skipped when both cars have been unseen for more than 2 s.
			if (other.unseenTime > 2000 && unseenTime > 2000) {
				return;
			}
			Car self = this;
			int sinSelf = game.sinFixed(self.heading >> 8);
			int cosSelf = -game.cosFixed(self.heading >> 8);
			int sinOther = game.sinFixed(other.heading >> 8);
			int cosOther = -game.cosFixed(other.heading >> 8);
			// Each tolerance is the distance the relative velocity covers in this step along one
			// car's axis, so fast cars meet before they can pass through each other.
			tolSide = (Math.abs(cosSelf * (self.velX - other.velX) + sinSelf * (self.velZ - other.velZ)) >> 14) * dt >> 10;
			tolFront = (Math.abs(-sinSelf * (self.velX - other.velX) + cosSelf * (self.velZ - other.velZ)) >> 14) * dt >> 10;
			otherTolSide = (Math.abs(cosOther * (self.velX - other.velX) + sinOther * (self.velZ - other.velZ)) >> 14) * dt
					>> 10;
			otherTolFront = (Math.abs(-sinOther * (self.velX - other.velX) + cosOther * (self.velZ - other.velZ)) >> 14) * dt
					>> 10;
			short cornerScale = game.sinTable[(other.heading - self.heading >> 16 & 0x3f) + 32];
			short sideScale = game.sinTable[other.heading - self.heading >> 16 & 0x7f];
			short frontScale = game.sinTable[(other.heading - self.heading >> 16) + 64 & 0x7f];
			// The other car's rotated box is approximated in this car's frame by a corner reach of
			// halfWidth·√2 (92682 is √2 in 16.16) plus terms for the length beyond the width.
			self.cornerExtent = cornerScale * (self.halfWidth * 92682 >> 8) >> 22;
			self.cornerSide = sideScale * (self.halfLength - self.halfWidth) >> 14;
			self.cornerFront = frontScale * (self.halfLength - self.halfWidth) >> 14;
			other.cornerExtent = cornerScale * (other.halfWidth * 92682 >> 8) >> 22;
			other.cornerSide = sideScale * (other.halfLength - other.halfWidth) >> 14;
			other.cornerFront = frontScale * (other.halfLength - other.halfWidth) >> 14;
			deltaX = other.posX - self.posX;
			deltaZ = other.posZ - self.posZ;
			localX = -deltaX * cosSelf - deltaZ * sinSelf >> 14;
			localZ = deltaX * sinSelf - deltaZ * cosSelf >> 14;
			otherLocalX = deltaX * cosOther + deltaZ * sinOther >> 14;
			otherLocalZ = -deltaX * sinOther + deltaZ * cosOther >> 14;
			overlapSide = Math.abs(localX) - other.cornerExtent - other.cornerSide - self.halfWidth;
			overlapFront = Math.abs(localZ) - other.cornerExtent - other.cornerFront - self.halfLength;
			otherOverlapSide = Math.abs(otherLocalX) - self.cornerExtent - self.cornerSide - other.halfWidth;
			otherOverlapFront = Math.abs(otherLocalZ) - self.cornerExtent - self.cornerFront - other.halfLength;
			// Contact needs overlap, within tolerance, on all four axes.
			if (overlapSide - tolSide < 0 && overlapFront - tolFront < 0 && otherOverlapSide - otherTolSide < 0
					&& otherOverlapFront - otherTolFront < 0) {
				computeContact(other);
				resolveCollision(other, dt, stiffness);
			}
		}

		// Chooses the axis of least overlap and computes the contact normal and point.
		private void computeContact(Car other) {
			Car self = this;
			int sinSelf = game.sinFixed(self.heading >> 8);
			int cosSelf = -game.cosFixed(self.heading >> 8);
			int sinOther = game.sinFixed(other.heading >> 8);
			int cosOther = -game.cosFixed(other.heading >> 8);
			normalX = 0;
			normalZ = 1;
			contactX = 0;
			contactZ = 0;
			// The axis with the largest overlap value, which is the smallest penetration, is
			// chosen, and ties favour this car's own axes. The normal always points from this car
			// towards the other, which is why the results in the other car's frame are negated.
			if (otherOverlapSide > otherOverlapFront && otherOverlapSide > overlapSide && otherOverlapSide > overlapFront
					|| otherOverlapSide <= otherOverlapFront && otherOverlapFront > overlapSide
							&& otherOverlapFront > overlapFront) {
				if (otherOverlapSide > otherOverlapFront) {
					resolveOtherSide(self, other, cosOther, sinOther);
					return;
				}
				resolveOtherEnd(self, other, cosOther, sinOther);
				return;
			}
			if (overlapSide > overlapFront) {
				resolveOwnSide(self, other, cosSelf, sinSelf);
				return;
			}
			resolveOwnEnd(self, other, cosSelf, sinSelf);
		}

		private void resolveOtherSide(Car self, Car other, int cos, int sin) {
			int reach = self.cornerExtent + self.cornerSide + self.otherTolSide;
			int offset = game.sinTable[(self.heading - other.heading >> 16 & 0x7f) + 64] * (self.halfLength - self.halfWidth)
					>> 14;
			if (otherLocalX < 0) {
				reach = -reach;
				offset = -offset;
				normalX = cos;
				normalZ = sin;
			} else {
				normalX = -cos;
				normalZ = -sin;
			}
			normalX = -normalX;
			normalZ = -normalZ;
			contactX = self.posX + (cos * reach - sin * offset >> 14);
			contactZ = self.posZ + (sin * reach + cos * offset >> 14);
			penetration = otherOverlapSide;
			tolerance = otherTolSide;
		}

		private void resolveOtherEnd(Car self, Car other, int cos, int sin) {
			int reach = self.cornerExtent + self.cornerFront + self.otherTolFront;
			int offset = game.sinTable[((other.heading - self.heading >> 16) + 64 & 0x7f) + 64]
					* (self.halfLength - self.halfWidth) >> 14;
			if (otherLocalZ < 0) {
				reach = -reach;
				offset = -offset;
				normalX = -sin;
				normalZ = cos;
			} else {
				normalX = sin;
				normalZ = -cos;
			}
			normalX = -normalX;
			normalZ = -normalZ;
			contactX = self.posX + (cos * offset - sin * reach >> 14);
			contactZ = self.posZ + (sin * offset + cos * reach >> 14);
			penetration = otherOverlapFront;
			tolerance = otherTolFront;
		}

		private void resolveOwnSide(Car self, Car other, int cos, int sin) {
			int reach = other.cornerExtent + other.cornerSide + other.tolSide;
			int offset = game.sinTable[(other.heading - self.heading >> 16 & 0x7f) + 64]
					* (other.halfLength - other.halfWidth) >> 14;
			if (localX < 0) {
				reach = -reach;
				offset = -offset;
				normalX = cos;
				normalZ = sin;
			} else {
				normalX = -cos;
				normalZ = -sin;
			}
			contactX = other.posX + (cos * reach - sin * offset >> 14);
			contactZ = other.posZ + (sin * reach + cos * offset >> 14);
			penetration = overlapSide;
			tolerance = tolSide;
		}

		private void resolveOwnEnd(Car self, Car other, int cos, int sin) {
			int reach = other.cornerExtent + other.cornerFront + other.tolFront;
			int offset = game.sinTable[((self.heading - other.heading >> 16) + 64 & 0x7f) + 64]
					* (other.halfLength - other.halfWidth) >> 14;
			if (localZ < 0) {
				reach = -reach;
				offset = -offset;
				normalX = -sin;
				normalZ = cos;
			} else {
				normalX = sin;
				normalZ = -cos;
			}
			contactX = other.posX + (cos * offset - sin * reach >> 14);
			contactZ = other.posZ + (sin * offset + cos * reach >> 14);
			penetration = overlapFront;
			tolerance = tolFront;
		}

		private void resolveCollision(Car other, int dt, int stiffness) {
			Car self = this;
			// penetration ends up as the raw overlap again. A real overlap (negative) adds a
			// separating push of depth·dt/4. A gap that is still open but within tolerance
			// subtracts an allowance, so the cars close it instead of bouncing early.
			penetration -= tolerance;
			int depth;
			int push = (depth = -penetration - tolerance) < 0 ? 0 : depth * dt >> 2;
			int slack;
			int allowance = (slack = penetration + tolerance) < 0 ? 0 : slack * stiffness >> 6;
			int approach;
			// A positive approach means the cars are closing along the normal, and both cars then
			// take an impact.
			if ((approach = (self.velX - other.velX) * normalX + (self.velZ - other.velZ) * normalZ >> 14) > 0) {
				other.onImpact(approach, self);
				self.onImpact(approach, other);
			}
			int selfArmX = contactX - self.posX;
			int selfArmZ = contactZ - self.posZ;
			int selfArm = normalZ * selfArmX - normalX * selfArmZ >> 14;
			int otherArmX = contactX - other.posX;
			int otherArmZ = contactZ - other.posZ;
			int otherArm = normalZ * otherArmX - normalX * otherArmZ >> 14;
			int spinImpulse;
			// The relative speed at the contact also counts each car's yaw rate times its lever
			// arm about the contact point.
			if ((spinImpulse = approach - ((selfArm * (self.yawRate >> 8) - otherArm * (other.yawRate >> 8) >> 8) * 1608 >> 16)
					- allowance) > 0) {
				applySpin(self, other, spinImpulse, selfArm, otherArm);
			}
			int impulse;
			if ((impulse = ((self.velX - other.velX) * normalX + (self.velZ - other.velZ) * normalZ >> 14)
					- ((selfArm * (self.yawRate >> 8) - otherArm * (other.yawRate >> 8) >> 8) * 1608 >> 16) - allowance
					+ push) > 0) {
				applyImpulse(self, other, impulse);
			}
		}

		private static void applySpin(Car first, Car second, int impulse, int firstArm, int secondArm) {
			if (!first.police) {
				first.impactTimer = 1024;
			}
			if (!second.police) {
				second.impactTimer = 1024;
			}
			// Each car's change is weighted by the other car's mass, so a 64 car against a 112
			// police car takes 112/176 of the shared spin. Police cars do not get impactTimer, so
			// they keep their slide steering after a hit.
			int share = (impulse << 8) / (first.mass + second.mass);
			first.yawRate += firstArm * share * second.mass >> 13;
			second.yawRate -= secondArm * share * first.mass >> 13;
		}

		private void applyImpulse(Car first, Car second, int impulse) {
			if (!first.police) {
				first.impactTimer = 1024;
			}
			if (!second.police) {
				second.impactTimer = 1024;
			}
			if ((!second.player || !first.police) && (!first.player || !second.police) && first.player && second.traffic) {
				Math.abs((first.heading >> 16 & 0xff) - (second.heading >> 16 & 0xff));
			}
			pushApart(first, second, impulse);
		}

		// Applies heat, damage and chase reactions of a hit.
		private void onImpact(int force, Car other) {
			// Police only record hits by the player: each one extends chaseTimer by 2000 ms, which
			// ends ram mode in policeTactics.
			if (police) {
				if (other != null && other.player) {
					chaseTimer += 2000;
				}
				return;
			}
			// Strength is scaled by the difficulty's impactScale. Outside game state 1 nothing
			// happens; hits under 1000 are ignored, and strength is capped at 15000.
			int strength = (int) (game.impactScale * force);
			if (game.gameState != 1) {
				return;
			}
			if (strength < 1000) {
				return;
			}
			if (strength > 15000) {
				strength = 15000;
			}
			if (player) {
				// Heat rises by heatPerHit at most once per 1500 ms, up to 100. Cheat bit 4 stops
				// it, and hits by racers add none, while walls (other null) do add heat.
				if (game.raceSetup.heat < 100 && damageCooldown <= 0) {
					damageCooldown = 1500;
					int amount = game.heatPerHit;
					if ((game.cheatFlags & 4) != 0) {
						amount = 0;
					}
					if (other != null && !other.police && !other.traffic) {
						amount = 0;
					}
					if (amount > 0) {
						game.raceSetup.heat += amount;
						if (game.raceSetup.heat > 100) {
							game.raceSetup.heat = 100;
						}
					}
				}
				// Hard hits by cars throw the car up by strength/16 and add a random pitch.
				if (strength > 7000 && other != null) {
					game.hitTimer = 0;
					velY += strength >> 4;
					pitchRate += game.random() & 0x1ff;
				}
				if ((game.cheatFlags & 1) != 0) {
					return;
				}
				if (other == null) {
					return;
				}
				if (other.traffic) {
					return;
				}
				if (!other.police) {
					return;
				}
				// Damage only comes from police hits, and cheat bit 1 blocks it. At 15000 per hit,
				// 3 hits pass 38400 (level 1) and 6 reach 90000 (level 2). Once the car is
				// wrecked, every later police hit sets all police to mode 4 and fires event 5
				// again.
				if (damage < 76800) {
					damage += strength;
				}
				if (damage > 38400) {
					damageLevel = 1;
				}
				if (damage >= 76800) {
					damageLevel = 2;
					for (int i = 0; i < game.raceSetup.policeCount; i++) {
						game.policeCars[i].aiMode = 4;
					}
					game.triggerEvent(5);
				}
			}
		}

		private void pushApart(Car first, Car second, int impulse) {
			// This is integer division, so impulses smaller than the mass sum (176 for a racer and
			// a police car) move nothing. For example, an impulse of 17600 with masses 64 and 112
			// along a unit normal changes the first car's velocity by 5600 and the second's by
			// 3200.
			int share = impulse / (first.mass + second.mass);
			first.velX -= normalX * share * second.mass >> 15;
			first.velZ -= normalZ * share * second.mass >> 15;
			second.velX += normalX * share * first.mass >> 15;
			second.velZ += normalZ * share * first.mass >> 15;
			first.rollRate += impulse * (-normalX * first.forwardZ + normalX * first.forwardX >> 14) >> 15;
			second.rollRate += impulse * (normalX * second.forwardZ - normalX * second.forwardX >> 14) >> 15;
		}

		private void updateCameraDistance() {
			distanceToCamera = Math.abs(posX - game.cameraX) + Math.abs(posZ - game.cameraZ);
		}

		public final void integrate(int dt) {
			updateCameraDistance();
			// The transform is rebuilt before the clamp, so it shows this step's unclamped angles.
			// Up to 25600 damage the body is held within ±45 degrees; beyond that, pitch and roll
			// turn freely and are wrapped to a signed 24-bit range.
			pitch += pitchRate * dt;
			roll += rollRate * dt;
			heading += yawRate * dt;
			if (stunt) {
				updateStunt(dt);
			}
			updateTransform();
			if (!stunt) {
				if (damage < 25600) {
					if (pitch > 2097152) {
						pitch = 2097152;
					} else if (pitch < -2097152) {
						pitch = -2097152;
					}
					if (roll > 2097152) {
						roll = 2097152;
					} else if (roll < -2097152) {
						roll = -2097152;
					}
				} else {
					pitch += 8388608;
					pitch &= 0xffffff;
					pitch -= 8388608;
					roll += 8388608;
					roll &= 0xffffff;
					roll -= 8388608;
				}
			}
		}

		private void updateStunt(int dt) {
			// A stunt ends after a full turn (16777216) of pitch or yaw. Past 6553600 of pitch
			// (about 141 degrees) gravity acts; before that the car moves with velY alone. Roll
			// stays within ±22.5 degrees.
			stuntPitch += pitchRate * dt;
			stuntYaw += yawRate * dt;
			if (Math.abs(stuntPitch) > 16777216) {
				stunt = false;
				stuntPitch = 0;
				game.stuntActive = false;
			} else if (Math.abs(stuntPitch) > 6553600) {
				velY -= 3584 * dt >> 10;
				if (posY < 10) {
					velY = 0;
				}
			} else {
				posY += velY * dt >> 10;
			}
			if (Math.abs(stuntYaw) > 16777216) {
				stunt = false;
				stuntYaw = 0;
				game.stuntActive = false;
			}
			if (roll > 1048576) {
				roll = 1048576;
			} else if (roll < -1048576) {
				roll = -1048576;
			}
		}

		public final void updateTransform() {
			transform.setIdentity();
			// Positions carry 8 fraction bits, so 1/256 gives world units. 2.1457672e-05 is
			// 360/2^24, which turns 24-bit angles into degrees. The rotations apply heading, then
			// pitch, then roll.
			transform.postTranslate(posX * 0.00390625F, (posY + 20) * 0.00390625F, posZ * 0.00390625F);
			transform.postRotate(heading * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
			transform.postRotate(pitch * 2.1457672e-05F, 1.0F, 0.0F, 0.0F);
			transform.postRotate(roll * 2.1457672e-05F, 0.0F, 0.0F, 1.0F);
		}

		public final void render() {
			if (disabled) {
				return;
			}
			// In camera mode 2 the player car is not drawn, but it still counts as seen so its
			// physics keeps running in full.
			if (player && game.cameraMode == 2) {
				unseenTime = 0;
				return;
			}
			int viewX = -game.sinFixed(game.cameraAngle >> 8);
			int viewZ = -game.cosFixed(game.cameraAngle >> 8);
			// Cars more than 1536 units (6 world units) behind the camera plane are culled.
			culled = (posX - game.cameraX) * viewX + (posZ - game.cameraZ) * viewZ < -25165824;
			if (!culled) {
				if (player && game.gameState != 7) {
					appearance.renderShadow(wheels);
				}
				// Only cars within a city-block distance of 25000 are drawn and have unseenTime
				// reset; the others freeze after 3 s. A parked car is put back on the ground
				// before it is drawn.
				if (distanceToCamera < 25000) {
					unseenTime = 0;
					if (parked) {
						resetHeight(waypoint);
						updateTransform();
					}
					appearance.render(damageLevel, transform, braking);
					if (police) {
						appearance.renderSiren(transform, carIndex, damage);
					}
				}
			}
		}

		private int displaySpeed() {
			int scaled = game.racers[0].speed * 1000 >> 2;
			return (scaled >> 8) * 572 >> 16;
		}
	}

	// Meshes, paint and effects of one car model.
	static final class CarAppearance {
		public boolean dirty;
		public int model;
		public int[] colors;
		public Mesh[] bodyMeshes;
		public Mesh extraMesh;
		public String texturePath;
		public boolean effectsEnabled;
		public int heading;
		public int wheelSpin;
		public int steerAngle;
		public VertexArray shadowPositions;
		public VertexBuffer shadowBuffer;
		public int[] shadowStripLengths;
		public TriangleStripArray shadowStrip;
		public short[] shadowVertices;
		public short[] wheelHeights;
		public float[][] wheelPositions;
		public float[][] lightPositions;
		public float[] centerPosition;
		public float[][] flamePositions;
		public Appearance speedAppearance;
		public Appearance nitroSpeedAppearance;
		public VertexBuffer streakBuffer;
		public TriangleStripArray streakStrip;
		public Appearance[] flameAppearances;
		public VertexBuffer flameBuffer;
		public TriangleStripArray flameStrip;
		public float[][] streakPositions;
		public int[] streakOffsets;
		public int smoothedHeading;
		public int flameFrame;
		public float streakScale;
		public Mesh wheel;
		private final GameEngine game;

		CarAppearance(GameEngine game) {
			this.game = game;
			// There is one body mesh per damage level, 0 to 2.
			bodyMeshes = new Mesh[]{null, null, null};
			shadowPositions = new VertexArray(4, 3, 2);
			shadowBuffer = new VertexBuffer();
			shadowStripLengths = new int[]{4};
			shadowStrip = new TriangleStripArray(0, shadowStripLengths);
			shadowVertices = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
			wheelHeights = new short[4];
			wheelPositions = new float[4][4];
			lightPositions = new float[4][3];
			centerPosition = new float[3];
			flamePositions = new float[2][3];
			flameAppearances = new Appearance[3];
			streakPositions = new float[7][3];
			streakOffsets = new int[7];
			wheel = null;
			model = -1;
			init(false);
		}

		private void markDirty() {
			dirty = true;
		}

		public final void setColor(int index, int color) {
			// The appearance is only marked dirty on a change, and applyPaint does nothing while
			// it is not dirty.
			if (colors[index] != color) {
				markDirty();
				colors[index] = color;
			}
		}

		public final void setColors(int[] newColors) {
			for (int i = 0; i < 4; i++) {
				if (colors[i] != newColors[i]) {
					markDirty();
					colors[i] = newColors[i];
				}
			}
		}

		public final void applyPaintScheme(int scheme) {
			// -1 picks one of schemes 0 to 3 at random. colors[3] selects the stripe, with -1
			// meaning none. Any other scheme number asserts.
			if (scheme == -1) {
				scheme = Math.abs(game.random()) & 3;
			}
			switch (scheme) {
			case 0:
				colors[0] = 8324610;
				colors[3] = -1;
				colors[1] = -1;
				colors[2] = -1;
				break;
			case 1:
				colors[0] = 2134711;
				colors[3] = 1;
				colors[1] = 1;
				colors[2] = -1;
				break;
			case 2:
				colors[0] = 7275138;
				colors[3] = 2;
				colors[1] = 1;
				colors[2] = -1;
				break;
			case 3:
				colors[0] = 10045442;
				colors[3] = -1;
				colors[1] = 2;
				colors[2] = 1;
				break;
			case 768:
				colors[0] = 7275138;
				colors[3] = -1;
				colors[1] = -1;
				colors[2] = -1;
				break;
			case 1026:
				colors[0] = 10045442;
				colors[3] = -1;
				colors[1] = -1;
				colors[2] = -1;
				break;
			case 1281:
				colors[0] = 16253994;
				colors[3] = -1;
				colors[1] = -1;
				colors[2] = -1;
				break;
			default:
				GameEngine.assertFail(0, "d:\\ptotest\\ff_fugitive_low\\src\\carappearance_shared.h", 133);
				break;
			}
			dirty = true;
		}

		public final void setModel(int newModel, boolean effects, boolean paint) {
			GameEngine.assertTrue(newModel >= 0, "d:\\ptotest\\ff_fugitive_low\\src\\carappearance_shared.h", 146);
			effectsEnabled = effects;
			// Setting the same model again only repaints. Models 0/5 and 2/4 share meshes. model
			// is changed before loading, so an unknown model leaves it changed with nothing
			// loaded.
			if (model == newModel && newModel >= 0) {
				if (paint) {
					applyPaint();
				}
				return;
			}
			model = newModel;
			switch (newModel) {
			case 0:
			case 5:
				loadModel("car_tuner.m3g", "wheel.m3g", 423, paint);
				break;
			case 1:
				loadModel("car_sports.m3g", "wheel.m3g", 427, paint);
				break;
			case 2:
			case 4:
				loadModel("car_performance.m3g", "wheel.m3g", 433, paint);
				break;
			case 3:
				loadModel("car_exotic.m3g", "wheel.m3g", 435, paint);
				break;
			case 6:
				loadModel("car_police_suv.m3g", "wheel.m3g", 425, paint);
				break;
			default:
				return;
			}
		}

		public final void resetColors() {
			for (int i = 0; i < 4; i++) {
				colors[i] = -1;
			}
			colors[0] = 10921638;
			heading = 0;
			wheelSpin = 0;
			steerAngle = 0;
		}

		private void toHslFromGreen(int[] out, int red, int green, int blue) {
			int level;
			// Marker pixels are rebuilt from green alone. Red and blue become 0 up to green 190
			// and then rise to 190 at green 255 (green 220 gives 87), which lowers the saturation
			// of bright markers. The red and blue inputs are ignored.
			if (green > 190) {
				level = (green - 190) * 190 / 65;
			} else {
				level = 0;
			}
			int blueLevel = level;
			int redLevel = level;
			rgbToHsl(out, redLevel, green, blueLevel);
		}

		// Converts a colour to hue, saturation and lightness, each in 0..255.
		private static void rgbToHsl(int[] out, int red, int green, int blue) {
			int hue = 0;
			int min = red < (green < blue ? green : blue) ? red : green < blue ? green : blue;
			int max;
			int delta = (max = red > (green > blue ? green : blue) ? red : green > blue ? green : blue) - min;
			// Hue, saturation and lightness all use 0 to 255, with 85 and 170 marking the thirds
			// of the hue circle. Grey (delta 0) gives a hue and saturation of 0.
			int lightness = (max + min) / 2;
			int saturation;
			if (delta == 0) {
				hue = 0;
				saturation = 0;
			} else {
				int numerator;
				int denominator;
				if (lightness < 128) {
					numerator = delta << 8;
					denominator = max + min;
				} else {
					numerator = delta << 8;
					denominator = 512 - max - min;
				}
				saturation = numerator / denominator;
				int deltaRed = ((max - red >> 3) + (delta >> 1) << 8) / delta;
				int deltaGreen = ((max - green >> 3) + (delta >> 1) << 8) / delta;
				int deltaBlue = ((max - blue >> 3) + (delta >> 1) << 8) / delta;
				if (red == max) {
					hue = deltaBlue - deltaGreen;
				} else if (green == max) {
					hue = 85 + deltaRed - deltaBlue;
				} else if (blue == max) {
					hue = 170 + deltaGreen - deltaRed;
				}
				if (hue < 0) {
					hue += 256;
				} else if (hue > 256) {
					hue -= 256;
				}
			}
			out[0] = hue;
			out[1] = saturation;
			out[2] = lightness;
		}

		private int hslToRgb(int hue, int saturation, int lightness) {
			int red;
			int green;
			int blue;
			if (saturation == 0) {
				red = lightness;
				green = lightness;
				blue = lightness;
			} else {
				// Red uses hue + 85 and blue uses hue - 85, and each channel is capped at 255.
				int high = lightness < 128 ? lightness * (255 + saturation) >> 8
						: lightness + saturation - (saturation * lightness >> 8);
				int low = 2 * lightness - high;
				red = hueToChannel(low, high, hue + 85);
				green = hueToChannel(low, high, hue);
				blue = hueToChannel(low, high, hue - 85);
				if (red > 255) {
					red = 255;
				}
				if (green > 255) {
					green = 255;
				}
				if (blue > 255) {
					blue = 255;
				}
			}
			return red << 16 | green << 8 | blue;
		}

		private static int hueToChannel(int low, int high, int hue) {
			if (hue < 0) {
				hue += 256;
			}
			if (hue > 256) {
				hue -= 256;
			}
			// The channel rises over the first sixth of the hue circle, stays high up to half,
			// falls up to two thirds and is low after that.
			if (hue * 6 < 256) {
				return low + ((high - low) * 6 * hue >> 8);
			}
			if (hue * 2 < 256) {
				return high;
			}
			if (hue * 3 < 512) {
				return low + ((high - low) * (170 - hue) * 6 >> 8);
			}
			return low;
		}

		/**
		 * The shadow settings go into objects on GameEngine that all cars share, so
		 * game.polygonMode must exist before the first appearance is built. Shadow positions are
		 * scaled by 1/32 to match the >> 11 in renderShadow.
		 */
		private void init(boolean effects) {
			effectsEnabled = effects;
			colors = new int[4];
			resetColors();
			for (int i = 0; i < bodyMeshes.length; i++) {
				bodyMeshes[i] = null;
			}
			extraMesh = null;
			game.shadowCompositing.setBlending(68);
			game.shadowCompositing.setDepthTestEnable(false);
			game.shadowCompositing.setDepthWriteEnable(true);
			game.shadowAppearance.setPolygonMode(game.polygonMode);
			game.shadowAppearance.setCompositingMode(game.shadowCompositing);
			shadowPositions.set(0, 4, shadowVertices);
			shadowBuffer.setPositions(shadowPositions, 0.03125F, null);
			shadowBuffer.setDefaultColor(-14869219);
			if (game.paintGraphics == null) {
				game.paintGraphics = game.paintImage.getGraphics();
			}
			streakScale = 0.0F;
			streakOffsets[0] = 0;
			streakOffsets[1] = 32768;
			smoothedHeading = 0;
		}

		private void loadModel(String meshFile, String wheelFile, int layoutId, boolean paint) {
			Throwable error;
			try {
				Mesh[] meshes = game.loadMeshes(meshFile);
				// Files with fewer than three meshes reuse the last mesh for the higher damage
				// levels.
				for (int i = 0; i < bodyMeshes.length; i++) {
					if (i < meshes.length) {
						bodyMeshes[i] = meshes[i];
					} else {
						bodyMeshes[i] = bodyMeshes[i - 1];
					}
				}
				loadLayout(layoutId, wheelFile);
				// Models 5 and up keep their mesh texture unchanged. carTextures holds one loaded
				// texture per model 0 to 4, shared by all cars.
				if (model >= 5) {
					return;
				}
				texturePath = meshFile.substring(0, meshFile.lastIndexOf('.'));
				texturePath = new StringBuffer().append(texturePath).append("_texture.png").toString();
				if (game.carTextures[model] == null) {
					game.carTextures[model] = GameEngine.loadImage(texturePath);
				}
				dirty = true;
				if (paint) {
					applyPaint();
				}
				return;
			} catch (Exception e) {
				error = e;
				e.printStackTrace();
			} catch (Error e) {
				error = e;
			}
			GameEngine.reportError(0, "d:\\ptotest\\ff_fugitive_low\\src\\carappearance_java.h", 226, error.toString());
		}

		// Reads wheel, light and effect positions of the model from a resource.
		private void loadLayout(int resourceId, String wheelFile) {
			if (resourceId < 0) {
				return;
			}
			short[] values = new short[4];
			float scale = 1024.0F;
			int handle = game.openResource(resourceId);
			// There are 18 records, each a type short followed by its values, and the record index
			// selects the slot: wheels 0–3, lights 4–7, flames 9–10 and streaks 11–17. The stored
			// axes are (x, z, -y) of the file's, divided by 1024. Type 1 also keeps a fourth
			// value, and unknown types read nothing more.
			for (int i = 0; i < 18; i++) {
				switch (game.readShort(handle)) {
				case 1:
					values[3] = game.readShort(handle);
					values[0] = game.readShort(handle);
					values[1] = game.readShort(handle);
					values[2] = game.readShort(handle);
					wheelPositions[i][0] = values[0] / scale;
					wheelPositions[i][1] = values[2] / scale;
					wheelPositions[i][2] = -(values[1] / scale);
					wheelPositions[i][3] = values[3] / scale;
					break;
				case 2:
					values[3] = game.readShort(handle);
					values[0] = game.readShort(handle);
					values[1] = game.readShort(handle);
					values[2] = game.readShort(handle);
					lightPositions[i - 4][0] = values[0] / scale;
					lightPositions[i - 4][1] = values[2] / scale;
					lightPositions[i - 4][2] = -(values[1] / scale);
					break;
				case 3:
					values[0] = game.readShort(handle);
					values[1] = game.readShort(handle);
					values[2] = game.readShort(handle);
					centerPosition[0] = values[0] / scale;
					centerPosition[1] = values[2] / scale;
					centerPosition[2] = -(values[1] / scale);
					break;
				case 4:
					values[0] = game.readShort(handle);
					values[1] = game.readShort(handle);
					values[2] = game.readShort(handle);
					flamePositions[i - 9][0] = values[0] / scale;
					flamePositions[i - 9][1] = values[2] / scale;
					flamePositions[i - 9][2] = -(values[1] / scale);
					break;
				case 5:
					values[0] = game.readShort(handle);
					values[1] = game.readShort(handle);
					values[2] = game.readShort(handle);
					streakPositions[i - 11][0] = values[0] / scale;
					streakPositions[i - 11][1] = values[2] / scale;
					streakPositions[i - 11][2] = -(values[1] / scale);
					break;
				default:
					continue;
				}
			}
			game.closeResource(resourceId);
			loadLights();
			loadWheel(wheelFile);
		}

		private void loadLights() {
			// These are loaded once for all cars: the brake, front and flash light meshes, in that
			// order.
			if (game.brakeLightMesh != null) {
				return;
			}
			Mesh[] meshes = game.loadMeshes("lights.m3g");
			game.brakeLightMesh = meshes[0];
			Appearance brakeLights = game.brakeLightMesh.getAppearance(0);
			brakeLights.setCompositingMode(game.additiveCompositing);
			brakeLights.getTexture(0).setBlending(228);
			game.frontLightMesh = meshes[1];
			Appearance frontLights = game.frontLightMesh.getAppearance(0);
			frontLights.setCompositingMode(game.additiveCompositing);
			frontLights.getTexture(0).setBlending(228);
			game.flashLightMesh = meshes[2];
			Appearance flashLights = game.flashLightMesh.getAppearance(0);
			flashLights.setCompositingMode(game.additiveCompositing);
			flashLights.getTexture(0).setBlending(228);
		}

		private void loadWheel(String file) {
			// The wheel mesh is loaded once and shared. Effects are only built if they are enabled
			// when the model loads.
			if (game.wheelMesh == null) {
				Mesh[] meshes = game.loadMeshes(file);
				game.wheelMesh = meshes[0];
			}
			wheel = game.wheelMesh;
			if (effectsEnabled) {
				createEffects();
			}
		}

		private boolean createEffects() {
			VertexArray streakVertices = new VertexArray(3, 3, 2);
			VertexArray streakCoords = new VertexArray(3, 2, 2);
			// At a scale of 0.001, the streak is one triangle 0.16 wide and 1.5 long, and the
			// flame quad is 0.5 wide and 1.2 long. The index order 0, 1, 3, 2 forms the quad's two
			// strip triangles.
			short[] streakPoints = {-80, 0, 0, 0, 0, 1500, 80, 0, 0};
			short[] streakUv = {0, 0, 1, 1, 2, 0};
			streakVertices.set(0, 3, streakPoints);
			streakCoords.set(0, 3, streakUv);
			streakBuffer = new VertexBuffer();
			streakBuffer.setDefaultColor(-65536);
			streakBuffer.setPositions(streakVertices, 0.001F, null);
			streakBuffer.setTexCoords(0, streakCoords, 0.5F, null);
			int[] streakIndices = {0, 1, 2};
			int[] streakLengths = {3};
			streakStrip = new TriangleStripArray(streakIndices, streakLengths);
			short[] flamePoints = {-250, 0, 0, -250, 0, 1200, 250, 0, 1200, 250, 0, 0};
			short[] flameUv = {0, 0, 0, 1, 1, 1, 1, 0};
			VertexArray flameVertices = new VertexArray(4, 3, 2);
			VertexArray flameCoords = new VertexArray(4, 2, 2);
			flameVertices.set(0, 4, flamePoints);
			flameCoords.set(0, 4, flameUv);
			flameBuffer = new VertexBuffer();
			flameBuffer.setDefaultColor(-65536);
			flameBuffer.setPositions(flameVertices, 0.001F, null);
			flameBuffer.setTexCoords(0, flameCoords, 1.0F, null);
			int[] flameIndices = {0, 1, 3, 2};
			int[] flameLengths = {4};
			flameStrip = new TriangleStripArray(flameIndices, flameLengths);
			Texture2D speedTexture = GameEngine.createTexture("speed_effect.png", GameEngine.loadImage("speed_effect.png"), true);
			speedAppearance = new Appearance();
			speedAppearance.setTexture(0, speedTexture);
			speedAppearance.setPolygonMode(game.polygonMode);
			speedAppearance.setCompositingMode(game.effectCompositing);
			Texture2D nitroSpeedTexture = GameEngine.createTexture("speedNitro_effect.png",
					GameEngine.loadImage("speedNitro_effect.png"), true);
			nitroSpeedAppearance = new Appearance();
			nitroSpeedAppearance.setTexture(0, nitroSpeedTexture);
			nitroSpeedAppearance.setPolygonMode(game.polygonMode);
			nitroSpeedAppearance.setCompositingMode(game.effectCompositing);
			Texture2D flameTexture1 = GameEngine.createTexture("nitro_01.png", GameEngine.loadImage("nitro_01.png"), true);
			flameAppearances[0] = new Appearance();
			flameAppearances[0].setTexture(0, flameTexture1);
			flameAppearances[0].setPolygonMode(game.polygonMode);
			flameAppearances[0].setCompositingMode(game.effectCompositing);
			Texture2D flameTexture2 = GameEngine.createTexture("nitro_02.png", GameEngine.loadImage("nitro_02.png"), true);
			flameAppearances[1] = new Appearance();
			flameAppearances[1].setTexture(0, flameTexture2);
			flameAppearances[1].setPolygonMode(game.polygonMode);
			flameAppearances[1].setCompositingMode(game.effectCompositing);
			Texture2D flameTexture3 = GameEngine.createTexture("nitro_03.png", GameEngine.loadImage("nitro_03.png"), true);
			flameAppearances[2] = new Appearance();
			flameAppearances[2].setTexture(0, flameTexture3);
			flameAppearances[2].setPolygonMode(game.polygonMode);
			flameAppearances[2].setCompositingMode(game.effectCompositing);
			flameFrame = 0;
			return true;
		}

		private static int decalSprite() {
			return -1;
		}

		private int stripeSprite() {
			int stripe;
			// A colors[3] below 1 means no stripe. A value of 1 selects one sprite per model, and
			// anything higher selects the other.
			if ((stripe = colors[3]) < 1) {
				return -1;
			}
			switch (model) {
			case 0:
				if (stripe == 1) {
					return 48;
				}
				return 44;
			case 1:
				if (stripe == 1) {
					return 38;
				}
				return 34;
			case 2:
				if (stripe == 1) {
					return 28;
				}
				return 24;
			case 3:
				if (stripe == 1) {
					return 18;
				}
				return 14;
			default:
				return -1;
			}
		}

		// Repaints the model texture with the current colours and decals.
		public final void applyPaint() {
			Throwable error;
			try {
				if (model >= 0 && model < 5) {
					if (game.carTextures[model] == null) {
						return;
					}
					if (!dirty) {
						return;
					}
					int decal = decalSprite();
					int stripe = stripeSprite();
					// The order is base texture, decal, read back and recolour, then the stripe on
					// top so it keeps its own colours. The read uses the texture width as the row
					// length and the write uses paintImage's width, so a texture must be 128 wide
					// for the two to line up.
					game.paintGraphics.setClip(0, 0, game.carTextures[model].getWidth(), game.carTextures[model].getHeight());
					game.paintGraphics.drawImage(game.carTextures[model], 0, 0, 20);
					game.paintGraphics.setClip(0, 0, game.carTextures[model].getWidth(), game.carTextures[model].getHeight());
					drawDecal(game.paintGraphics, decal);
					int size;
					int[] pixels = new int[size = game.carTextures[model].getWidth() * game.carTextures[model].getHeight()];
					game.paintImage.getRGB(pixels, 0, game.carTextures[model].getWidth(), 0, 0,
							game.carTextures[model].getWidth(), game.carTextures[model].getHeight());
					int[] original = new int[size];
					System.arraycopy(pixels, 0, original, 0, size);
					recolor(pixels, original);
					game.paintGraphics.drawRGB(pixels, 0, game.paintImage.getWidth(), 0, 0, game.paintImage.getWidth(),
							game.paintImage.getHeight(), true);
					drawDecal(game.paintGraphics, stripe);
					Image painted = game.paintImage;
					extraMesh = null;
					Image2D image = new Image2D(99, painted);
					// The same texture goes on all three damage meshes.
					Texture2D texture = new Texture2D(image);
					texture.setFiltering(208, 210);
					texture.setWrapping(241, 241);
					texture.setBlending(228);
					for (int i = 0; i < 3; i++) {
						Appearance bodyAppearance = bodyMeshes[i].getAppearance(0);
						bodyAppearance.setTexture(0, texture);
						bodyAppearance.setCompositingMode(game.carCompositing);
					}
					return;
				}
				return;
			} catch (Exception e) {
				error = e;
				e.printStackTrace();
			} catch (Error e) {
				error = e;
			}
			GameEngine.reportError(0, "d:\\ptotest\\ff_fugitive_low\\src\\carappearance_java.h", 770, error.toString());
		}

		// Shifts the green marker pixels of the texture to the body colour.
		private void recolor(int[] pixels, int[] original) {
			// A colors[0] below 1 disables recolouring. The top-left pixel of the texture is the
			// reference colour. Pixels whose green exceeds twice their red are paint markers: they
			// take the target hue, and their saturation and lightness shift by the difference
			// between target and reference, capped at 255.
			if (colors[0] < 1) {
				return;
			}
			int length = pixels.length;
			int color = colors[0];
			int[] baseHsl = new int[3];
			int[] targetHsl = new int[3];
			int[] pixelHsl = new int[3];
			rgbToHsl(baseHsl, (0xff0000 & original[0]) >> 16, (0xff00 & original[0]) >> 8, 0xff & original[0]);
			rgbToHsl(targetHsl, (0xff0000 & color) >> 16, (0xff00 & color) >> 8, 0xff & color);
			int saturationScale = 255 + targetHsl[1] - baseHsl[1];
			int lightnessScale = 255 + targetHsl[2] - baseHsl[2];
			for (int i = 0; i < length; i++) {
				int red = (0xff0000 & original[i]) >> 16;
				int green = (0xff00 & original[i]) >> 8;
				int blue = 0xff & original[i];
				if (green > red * 2) {
					toHslFromGreen(pixelHsl, red, green, blue);
					int saturation;
					if ((saturation = pixelHsl[1] * saturationScale >> 8) > 255) {
						saturation = 255;
					}
					int lightness;
					if ((lightness = pixelHsl[2] * lightnessScale >> 8) > 255) {
						lightness = 255;
					}
					pixels[i] = 0xff000000 | hslToRgb(targetHsl[0], saturation, lightness);
				}
			}
		}

		private void drawDecal(Graphics graphics, int sprite) {
			// Sprites below 1 are never drawn. currentGraphics is switched so drawSprite paints
			// into the texture, then switched back.
			if (sprite < 1) {
				return;
			}
			if (graphics == null) {
				GameEngine.assertFail(0, "d:\\ptotest\\ff_fugitive_low\\src\\carappearance_java.h", 863);
			}
			try {
				Graphics previous = GameEngine.currentGraphics;
				GameEngine.currentGraphics = graphics;
				game.loadSprite(sprite, false);
				game.drawSprite(sprite, 0, 0);
				game.unloadSprite(sprite);
				graphics.setClip(0, 0, game.paintImage.getWidth(), game.paintImage.getHeight());
				GameEngine.currentGraphics = previous;
			} catch (Throwable e) {
				game.unloadSprite(sprite);
				drawDecal(graphics, sprite);
			}
		}

		private void renderFlames(Transform transform) {
			if (game.racers == null) {
				return;
			}
			// Flames and streaks follow racers[0]'s nitro, whichever car is being drawn. The three
			// flame frames cycle, and the cycle pauses in game state 3.
			if (game.racers[0].nitroTime <= 0) {
				return;
			}
			if (flameFrame > 2) {
				flameFrame = 0;
			}
			Appearance flame = flameAppearances[flameFrame];
			for (int i = 0; i < 2; i++) {
				game.tempTransform.set(transform);
				game.tempTransform.postTranslate(flamePositions[i][0], flamePositions[i][1], flamePositions[i][2]);
				game.g3d.render(flameBuffer, flameStrip, flame, game.tempTransform);
			}
			if (game.gameState != 3) {
				flameFrame++;
			}
		}

		private void renderStreaks(Transform transform) {
			if (game.racers == null) {
				return;
			}
			if (game.racers[0].nitroTime <= 0) {
				return;
			}
			if (streakBuffer == null) {
				return;
			}
			smoothedHeading = heading;
			int speedTerm;
			int intensity;
			if (streakPositions[0] != null && (intensity = (speedTerm = game.racers[0].speed / 4 - 2000)
					+ ((3000 - game.racers[0].nitroTime) / 2 + 10000)) >= 0) {
				float target = intensity * 0.0002F;
				if (smoothedHeading - heading > 8388608) {
					smoothedHeading -= 16777216;
				} else if (smoothedHeading - heading < -8388608) {
					smoothedHeading += 16777216;
				}
				smoothedHeading -= heading;
				smoothedHeading = (smoothedHeading >> 4) * (game.expFixed(-800) >> 4) >> 8;
				smoothedHeading += heading;
				Appearance streak = nitroSpeedAppearance;
				streakScale = (streakScale * 9.0F + target) / 10.0F;
				for (int i = 0; i < 7; i++) {
					game.tempTransform.set(transform);
					game.tempTransform.postTranslate(streakPositions[i][0], streakPositions[i][1], streakPositions[i][2]);
					game.tempTransform.postRotate((smoothedHeading - heading) * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
					game.tempTransform.postRotate(-(game.racers[0].pitch * 2.1457672e-05F), 1.0F, 0.0F, 0.0F);
					game.tempTransform.postScale(streakScale, 1.0F, streakScale);
					if (game.gameState != 3) {
						// The seven streaks scroll their texture with speed. The offsets wrap at
						// 16 bits and pause in game state 3.
						streakOffsets[i] += game.racers[0].speed * 1700 >> 12;
						streakOffsets[i] &= 0xffff;
					}
					streak.getTexture(0).setTranslation(0.0F, streakOffsets[i] * -7.6293945e-06F, 0.0F);
					streak.getTexture(0).translate(0.0F, game.racers[0].speed * -7.6293945e-06F, 0.0F);
					int alpha = 128 + (game.sinFixed(streakOffsets[i] + 49152) >> 7);
					streakBuffer.setDefaultColor(alpha << 24 | 0xffffff);
					game.g3d.render(streakBuffer, streakStrip, streak, game.tempTransform);
				}
			}
		}

		public final void render(int damageLevel, Transform transform, boolean brakeLights) {
			if (bodyMeshes[damageLevel] != null) {
				game.g3d.render(bodyMeshes[damageLevel], transform);
			}
			for (int i = 0; i < 4; i++) {
				renderWheel(transform, i);
			}
			if (extraMesh != null) {
				game.g3d.render(extraMesh, transform);
			}
			if (brakeLights && game.brakeLightMesh != null) {
				int angle;
				// Brake lights only show while the car points within 90 degrees of the camera
				// direction. They shrink from size 0.7 at 0 degrees to nothing at 60, so 30
				// degrees gives 0.35.
				if ((angle = heading - (game.cameraAngle & 0xffffff)) > 8388608) {
					angle -= 16777216;
				} else if (angle < -8388608) {
					angle += 16777216;
				}
				float degrees = Math.abs(angle) * 2.1457672e-05F;
				float size;
				if (degrees < 90.0F && (size = 0.7F * ((60.0F - degrees) / 60.0F)) > 0.0F) {
					game.tempTransform.set(transform);
					game.tempTransform.postTranslate(lightPositions[2][0], lightPositions[2][1], lightPositions[2][2]);
					game.tempTransform.postScale(size, size, size);
					game.g3d.render(game.brakeLightMesh, game.tempTransform);
					game.tempTransform.set(transform);
					game.tempTransform.postTranslate(lightPositions[3][0], lightPositions[3][1], lightPositions[3][2]);
					game.tempTransform.postScale(size, size, size);
					game.g3d.render(game.brakeLightMesh, game.tempTransform);
				}
			}
			// The displayFlags bit 0x1000 turns the effects off.
			if (effectsEnabled && (game.displayFlags & 0x1000) != 4096) {
				renderFlames(transform);
				renderStreaks(transform);
			}
		}

		private void renderWheel(Transform transform, int index) {
			game.tempTransform.set(transform);
			game.tempTransform.postTranslate(wheelPositions[index][0],
					wheelPositions[index][1] + wheelHeights[index] * 0.00390625F, wheelPositions[index][2]);
			// Only wheels 0 and 1 steer. Wheels with a positive x are turned half a turn about the
			// vertical axis.
			if (index < 2) {
				game.tempTransform.postRotate(steerAngle >> 7, 0.0F, 1.0F, 0.0F);
			}
			game.tempTransform.postRotate(-wheelSpin >> 5, 1.0F, 0.0F, 0.0F);
			if (wheelPositions[index][0] > 0.0F) {
				game.tempTransform.postRotate(180.0F, 0.0F, 1.0F, 0.0F);
			}
			game.g3d.render(wheel, game.tempTransform);
		}

		public final void renderShadow(GroundPoint[] points) {
			// Ground points carry 16 fraction bits, so >> 11 leaves world·32, which the 1/32
			// vertex scale undoes. The +4 lifts the shadow by 0.125 units, and z is negated back
			// to scene axes.
			shadowVertices[0] = (short) (points[0].x >> 11);
			shadowVertices[1] = (short) ((points[0].y >> 11) + 4);
			shadowVertices[2] = (short) (-points[0].z >> 11);
			shadowVertices[3] = (short) (points[1].x >> 11);
			shadowVertices[4] = (short) ((points[1].y >> 11) + 4);
			shadowVertices[5] = (short) (-points[1].z >> 11);
			shadowVertices[6] = (short) (points[2].x >> 11);
			shadowVertices[7] = (short) ((points[2].y >> 11) + 4);
			shadowVertices[8] = (short) (-points[2].z >> 11);
			shadowVertices[9] = (short) (points[3].x >> 11);
			shadowVertices[10] = (short) ((points[3].y >> 11) + 4);
			shadowVertices[11] = (short) (-points[3].z >> 11);
			shadowPositions.set(0, 4, shadowVertices);
			game.g3d.render(shadowBuffer, shadowStrip, game.shadowAppearance, null);
		}

		// Alternating flashing lights of a police car, shown while it is not wrecked.
		public final boolean renderSiren(Transform transform, int index, int damage) {
			if (game.brakeLightMesh != null && game.flashLightMesh != null) {
				// phase is 200, 300 or 400 for indices -1, -2 and -3, so the cars blink out of
				// step. With n = (frameCount + phase) >> 7, the flash light shows when n mod 4 is
				// 2 or 3, and the brake light when it is 1 or 2. No lights show once damage
				// reaches 19200. The method always returns true.
				int phase = (Math.abs(index) + 1) * 100;
				if (damage < 19200) {
					if ((game.frameCount + phase >> 7 & 2) == 2) {
						game.tempTransform.set(transform);
						game.tempTransform.postTranslate(lightPositions[2][0], lightPositions[2][1], lightPositions[2][2]);
						game.g3d.render(game.flashLightMesh, game.tempTransform);
					}
					if (((game.frameCount + phase >> 7) + 1 & 2) == 2) {
						game.tempTransform.set(transform);
						game.tempTransform.postTranslate(lightPositions[3][0], lightPositions[3][1], lightPositions[3][2]);
						game.g3d.render(game.brakeLightMesh, game.tempTransform);
					}
				}
			}
			return true;
		}
	}
}
