/*
 * Holds the game's shared rendering state. Its nested CarAppearance builds and draws one car's
 * look. setModel loads the body meshes, then reads the wheel, light and effect positions from a
 * layout resource, then loads the shared light and wheel meshes and, when effects are on, the
 * nitro effects. Colour setters mark the appearance dirty, and applyPaint then repaints the model
 * texture through an HSL recolour. render draws the body, wheels, brake lights and nitro effects
 * each frame. Many resources live on the engine and serve every CarAppearance: paintImage,
 * tempTransform, carTextures, the light meshes and wheelMesh.
 */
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

/**
 * Game canvas and loop owner, holding the shared 3D state that the nested car appearance reads and
 * writes through its game reference.
 */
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
	/**
	 * One 128x128 scratch image that every CarAppearance paints into, so only one car texture can
	 * be built at a time.
	 */
	public Image paintImage = Image.createImage(128, 128);
	/**
	 * Created on first need by CarAppearance.init and then reused by every instance.
	 */
	public Graphics paintGraphics = null;
	/**
	 * Shadow blending and depth settings are written by each CarAppearance.init, so the last one
	 * built decides them for all shadows.
	 */
	public CompositingMode shadowCompositing = new CompositingMode();
	public Appearance shadowAppearance = new Appearance();
	/**
	 * Scratch transform overwritten by each wheel, light and effect draw; its value does not
	 * survive from one draw call to the next.
	 */
	public Transform tempTransform = new Transform();
	/**
	 * The front, brake and flash light meshes are filled together from lights.m3g by the first
	 * loadLights call and then shared.
	 */
	public Mesh frontLightMesh = null;
	public Mesh brakeLightMesh = null;
	public Mesh flashLightMesh = null;
	/**
	 * Base car textures cached by model number, so only models 0 to 4 are stored; the first load
	 * for a model fills its slot.
	 */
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
	/**
	 * Graphics target that drawSprite draws on; drawDecal points it at the paint image for a
	 * moment and then restores it.
	 */
	public static Graphics currentGraphics;
	public static boolean gameCompleted = false;

	// Meshes, paint and effects of one car model.
	static final class CarAppearance {
		/**
		 * Set when a colour or the model changes, and tested by applyPaint, which skips the
		 * repaint while it is false.
		 */
		public boolean dirty;
		/**
		 * Starts at -1 so the first setModel call always loads; applyPaint acts only for values 0
		 * to 4.
		 */
		public int model;
		/**
		 * Slot 0 is the body colour used by recolor, where a value below 1 means keep the texture
		 * as is; slot 3 chooses the stripe sprite.
		 */
		public int[] colors;
		/**
		 * Three body meshes chosen by render's damageLevel argument.
		 */
		public Mesh[] bodyMeshes;
		public Mesh extraMesh;
		public String texturePath;
		public boolean effectsEnabled;
		/**
		 * Angle in 24-bit units where 16777216 is a full turn; render and renderStreaks wrap
		 * differences to plus or minus 8388608.
		 */
		public int heading;
		public int wheelSpin;
		public int steerAngle;
		public VertexArray shadowPositions;
		public VertexBuffer shadowBuffer;
		public int[] shadowStripLengths;
		public TriangleStripArray shadowStrip;
		public short[] shadowVertices;
		/**
		 * Per-wheel vertical offsets in 1/256 units, added to the wheel position in renderWheel.
		 */
		public short[] wheelHeights;
		/**
		 * Per wheel: x, y, z and a fourth value from the layout record, all in model units after
		 * dividing by 1024.
		 */
		public float[][] wheelPositions;
		/**
		 * Slots 2 and 3 are drawn as brake and siren lights.
		 */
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
		/**
		 * 16-bit scroll offsets per streak, starting 0 and 32768 for the first two and 0 for the
		 * rest.
		 */
		public int[] streakOffsets;
		/**
		 * Heading that lags behind heading while nitro is on, used to tilt the streaks when the
		 * car turns.
		 */
		public int smoothedHeading;
		public int flameFrame;
		/**
		 * Streak width, eased toward a speed-based target in renderStreaks.
		 */
		public float streakScale;
		public Mesh wheel;
		// Set while drawDecal tries a failed draw again.
		private boolean decalRetry;
		private final GameEngine game;

		/**
		 * Allocates the fixed buffers once and leaves model at -1 so nothing is loaded until
		 * setModel. The shadow is four vertices of three shorts each, drawn as a single four-index
		 * strip starting at index 0.
		 */
		CarAppearance(GameEngine game) {
			this.game = game;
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
			if (colors[index] != color) {
				markDirty();
				colors[index] = color;
			}
		}

		/**
		 * Reads only the first four entries of newColors, so that array must have at least four.
		 * As in setColor, dirty is set only when a value changes.
		 */
		public final void setColors(int[] newColors) {
			for (int i = 0; i < 4; i++) {
				if (colors[i] != newColors[i]) {
					markDirty();
					colors[i] = newColors[i];
				}
			}
		}

		/**
		 * A scheme of -1 picks one of 0 to 3 at random; abs and the mask keep the result in that
		 * range. The higher scheme numbers set only the body colour and clear the stripe slots.
		 * dirty is set even when the colours are unchanged, but the texture is only rebuilt by a
		 * later applyPaint.
		 */
		public final void applyPaintScheme(int scheme) {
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

		/**
		 * For an unchanged model it only repaints when asked. Otherwise it picks a mesh file and a
		 * layout resource id by model; models 0 and 5 share one body, and so do 2 and 4. model is
		 * stored before the switch, so a value the switch does not list is recorded but loads
		 * nothing.
		 */
		public final void setModel(int newModel, boolean effects, boolean paint) {
			GameEngine.assertTrue(newModel >= 0, "d:\\ptotest\\ff_fugitive_low\\src\\carappearance_shared.h", 146);
			effectsEnabled = effects;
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

		/**
		 * Every colour slot becomes -1, so there are no stripe or recolour choices except the
		 * fixed body colour set just after.
		 */
		public final void resetColors() {
			for (int i = 0; i < 4; i++) {
				colors[i] = -1;
			}
			colors[0] = 10921638;
			heading = 0;
			wheelSpin = 0;
			steerAngle = 0;
		}

		/**
		 * Only green is used: red and blue are replaced by a level that rises from 0 at green 190
		 * to 190 at green 255. So bright greens turn paler before conversion; for example green
		 * 220 gives level 30*190/65 = 87, converting (87, 220, 87).
		 */
		private void toHslFromGreen(int[] out, int red, int green, int blue) {
			int level;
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
			// min and max of the three channels, found with nested ternaries.
			int min = red < (green < blue ? green : blue) ? red : green < blue ? green : blue;
			int max;
			int delta = (max = red > (green > blue ? green : blue) ? red : green > blue ? green : blue) - min;
			int lightness = (max + min) / 2;
			int saturation;
			if (delta == 0) {
				hue = 0;
				saturation = 0;
			} else {
				int numerator;
				int denominator;
				// Saturation is delta/(max+min) for dark colours and delta/(512-max-min) for light
				// ones, scaled by 256.
				if (lightness < 128) {
					numerator = delta << 8;
					denominator = max + min;
				} else {
					numerator = delta << 8;
					denominator = 512 - max - min;
				}
				saturation = numerator / denominator;
				// Each channel's distance from max, in sixths of the 256-step hue circle, rounded
				// by adding half of delta. Example (200, 100, 100): delta 100, lightness 150,
				// saturation 25600/212 = 120, deltaRed 0, deltaGreen and deltaBlue 43, so hue = 43
				// - 43 = 0.
				int deltaRed = (((max - red) << 8) / 6 + (delta >> 1)) / delta;
				int deltaGreen = (((max - green) << 8) / 6 + (delta >> 1)) / delta;
				int deltaBlue = (((max - blue) << 8) / 6 + (delta >> 1)) / delta;
				if (red == max) {
					hue = deltaBlue - deltaGreen;
				} else if (green == max) {
					// 85 and 170 are one and two thirds of the 256-step hue circle, the starting
					// hues for green-max and blue-max colours.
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

		/**
		 * Inverse of rgbToHsl in the same 0..255 scale, returning 0xRRGGBB with no alpha. Example
		 * hue 0, saturation 120, lightness 150: high = 270 - 70 = 200 and low = 100. Red samples
		 * hue 85 and gets high; green samples 0 and gets low; blue samples -85, which wraps to 171
		 * and gets low. The result is (200, 100, 100).
		 */
		private int hslToRgb(int hue, int saturation, int lightness) {
			int red;
			int green;
			int blue;
			if (saturation == 0) {
				red = lightness;
				green = lightness;
				blue = lightness;
			} else {
				// high and low are the top and bottom channel values of the colour; each channel
				// then sits between them depending on its hue.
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

		/**
		 * Piecewise hue curve over a 256 circle: a rise from low to high below 256/6, high up to
		 * 128, a fall back to low up to 512/3, and low after that. Negative hues are wrapped up by
		 * one turn first.
		 */
		private static int hueToChannel(int low, int high, int hue) {
			if (hue < 0) {
				hue += 256;
			}
			if (hue > 256) {
				hue -= 256;
			}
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
		 * Called only from the constructor. It resets colours and meshes and shapes the engine's
		 * shared shadow state: 68 is REPLACE blending in M3G, with no depth test but depth writes
		 * on. Shadow positions use scale 1/32, so renderShadow's values, already shifted right by
		 * 11, end up as ground units divided by 65536.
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

		/**
		 * Slots past the number of meshes in the file repeat the previous mesh; a one-mesh file
		 * fills all three damage levels with the same body. Models 5 and up return after the
		 * layout, without a base texture or paint. Others derive the texture name from the mesh
		 * file, so car_tuner.m3g becomes car_tuner_texture.png, and cache it per model. Exceptions
		 * and Errors are both reported, and only Exceptions also print a stack trace.
		 */
		private void loadModel(String meshFile, String wheelFile, int layoutId, boolean paint) {
			Throwable error;
			try {
				Mesh[] meshes = game.loadMeshes(meshFile);
				for (int i = 0; i < bodyMeshes.length; i++) {
					if (i < meshes.length) {
						bodyMeshes[i] = meshes[i];
					} else {
						bodyMeshes[i] = bodyMeshes[i - 1];
					}
				}
				loadLayout(layoutId, wheelFile);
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
			for (int i = 0; i < 18; i++) {
				switch (game.readShort(handle)) {
				case 1:
					// The wheel record stores its fourth value first, before x, y and z.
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
				// An unknown tag consumes only the tag itself, and its index still counts toward
				// the 18.
				default:
					continue;
				}
			}
			game.closeResource(resourceId);
			loadLights();
			loadWheel(wheelFile);
		}

		/**
		 * Runs the load once per engine, guarded by the brake mesh alone. All three light meshes
		 * blend additively, and 228 is FUNC_REPLACE, so the texture colour replaces the light's
		 * vertex colour.
		 */
		private void loadLights() {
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

		/**
		 * The shared wheel mesh comes from whichever file the first caller passes; later calls
		 * reuse it whatever file they name.
		 */
		private void loadWheel(String file) {
			if (game.wheelMesh == null) {
				Mesh[] meshes = game.loadMeshes(file);
				game.wheelMesh = meshes[0];
			}
			wheel = game.wheelMesh;
			if (effectsEnabled) {
				createEffects();
			}
		}

		/**
		 * Builds new streak and flame geometry and textures each time it is called, once per
		 * effects-enabled load. At scale 0.001 the streak is a triangle 0.16 wide and 1.5 long,
		 * and the flame is a quad 0.5 wide and 1.2 long.
		 */
		private boolean createEffects() {
			VertexArray streakVertices = new VertexArray(3, 3, 2);
			VertexArray streakCoords = new VertexArray(3, 2, 2);
			short[] streakPoints = {-80, 0, 0, 0, 0, 1500, 80, 0, 0};
			short[] streakUv = {0, 0, 1, 1, 2, 0};
			streakVertices.set(0, 3, streakPoints);
			streakCoords.set(0, 3, streakUv);
			streakBuffer = new VertexBuffer();
			streakBuffer.setDefaultColor(-65536);
			streakBuffer.setPositions(streakVertices, 0.001F, null);
			// UV scale 0.5 turns the streak coordinates into (0,0), (0.5,0.5) and (1,0).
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
			// Indices 0, 1, 3, 2 turn the corners, listed around the edge, into strip order for a
			// two-triangle quad.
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

		/**
		 * Always returns -1, so the decal pass in applyPaint draws nothing.
		 */
		private static int decalSprite() {
			return -1;
		}

		/**
		 * Stripe sprite for models 0 to 3: colors[3] of 1 picks one sprite and any larger value
		 * picks the other. For example model 2 gives 28 for 1 and 24 for 2; values below 1 or
		 * other models give -1, meaning no stripe.
		 */
		private int stripeSprite() {
			int stripe;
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
				// Nothing is painted until setModel has loaded a model from 0 to 4 and its base
				// texture.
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
					// top so it keeps its own colours. The read and the write both use the
					// texture's size, so the pixels go back where they were read.
					game.paintGraphics.setClip(0, 0, game.carTextures[model].getWidth(), game.carTextures[model].getHeight());
					game.paintGraphics.drawImage(game.carTextures[model], 0, 0, 20);
					game.paintGraphics.setClip(0, 0, game.carTextures[model].getWidth(), game.carTextures[model].getHeight());
					drawDecal(game.paintGraphics, decal);
					int size;
					// The pixel buffer matches the base texture's size, which is read out of the
					// larger paint image starting at its top-left corner.
					int[] pixels = new int[size = game.carTextures[model].getWidth() * game.carTextures[model].getHeight()];
					game.paintImage.getRGB(pixels, 0, game.carTextures[model].getWidth(), 0, 0,
							game.carTextures[model].getWidth(), game.carTextures[model].getHeight());
					int[] original = new int[size];
					// recolor reads the untouched copy and writes into pixels, so a pixel already
					// written is never read again.
					System.arraycopy(pixels, 0, original, 0, size);
					recolor(pixels, original);
					game.paintGraphics.drawRGB(pixels, 0, game.carTextures[model].getWidth(), 0, 0, game.carTextures[model].getWidth(),
							game.carTextures[model].getHeight(), true);
					drawDecal(game.paintGraphics, stripe);
					Image painted = game.paintImage;
					extraMesh = null;
					// 99 is the RGB format, so the texture keeps no alpha. The filters 208 and 210
					// are base level and nearest, 241 is repeat wrapping, and 228 replaces the
					// surface colour with the texture colour.
					Image2D image = new Image2D(99, painted);
					Texture2D texture = new Texture2D(image);
					texture.setFiltering(208, 210);
					texture.setWrapping(241, 241);
					texture.setBlending(228);
					// The same repainted texture goes on all three damage meshes.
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
			// The first pixel of the base texture is the reference colour: each marker pixel's
			// saturation and lightness are scaled by how far the target is from it, and its hue is
			// replaced outright. Example: target saturation 120 and reference 0 give a scale of
			// 375, so a pixel saturation of 200 becomes 292 and is clamped to 255.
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
				// Only pixels whose green is more than twice their red are treated as paint
				// markers; all others keep their pixels value.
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

		/**
		 * Sprite numbers below 1 mean no sprite. drawSprite uses the static currentGraphics, so
		 * that target is switched to the paint graphics and restored on both the normal and the
		 * failing path. The sprite is unloaded after each attempt.
		 */
		private void drawDecal(Graphics graphics, int sprite) {
			if (sprite < 1) {
				return;
			}
			if (graphics == null) {
				GameEngine.assertFail(0, "d:\\ptotest\\ff_fugitive_low\\src\\carappearance_java.h", 863);
			}
			Graphics previous = GameEngine.currentGraphics;
			try {
				GameEngine.currentGraphics = graphics;
				game.loadSprite(sprite, false);
				game.drawSprite(sprite, 0, 0);
				game.unloadSprite(sprite);
				graphics.setClip(0, 0, game.paintImage.getWidth(), game.paintImage.getHeight());
				GameEngine.currentGraphics = previous;
			} catch (Throwable e) {
				GameEngine.currentGraphics = previous;
				game.unloadSprite(sprite);
				// A failed draw is tried once more after the release.
				if (!decalRetry) {
					decalRetry = true;
					drawDecal(graphics, sprite);
					decalRetry = false;
				}
			}
		}

		/**
		 * Shows flames only while racers[0] has nitro time left. The three textures cycle once per
		 * call, except in game state 3, where the frame stays still.
		 */
		private void renderFlames(Transform transform) {
			if (game.racers == null) {
				return;
			}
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
				// The lagging heading starts from the car's own heading each time the nitro starts.
				smoothedHeading = heading;
				return;
			}
			if (streakBuffer == null) {
				return;
			}
			int speedTerm;
			int intensity;
			// Intensity = speed/4 - 2000 + (3000 - nitroTime)/2 + 10000. Speed 8000 with nitroTime
			// 3000 gives 10000, so target is 2.0. A negative intensity draws nothing that frame.
			if (streakPositions[0] != null && (intensity = (speedTerm = game.racers[0].speed / 4 - 2000)
					+ ((3000 - game.racers[0].nitroTime) / 2 + 10000)) >= 0) {
				float target = intensity * 0.0002F;
				// Moves smoothedHeading by a whole turn so its difference from heading is the
				// short way round.
				if (smoothedHeading - heading > 8388608) {
					smoothedHeading -= 16777216;
				} else if (smoothedHeading - heading < -8388608) {
					smoothedHeading += 16777216;
				}
				smoothedHeading -= heading;
				// The difference is multiplied by expFixed(-800); the shifts split the >> 16 so
				// the product stays inside int range.
				smoothedHeading = (smoothedHeading >> 4) * (game.expFixed(-800) >> 4) >> 8;
				smoothedHeading += heading;
				Appearance streak = nitroSpeedAppearance;
				// Eases 10% toward the target each frame: from 0 with target 2.0 it goes 0.2, then
				// 0.38.
				streakScale = (streakScale * 9.0F + target) / 10.0F;
				for (int i = 0; i < 7; i++) {
					game.tempTransform.set(transform);
					game.tempTransform.postTranslate(streakPositions[i][0], streakPositions[i][1], streakPositions[i][2]);
					// 2.1457672e-05 is 360/16777216, turning 24-bit angle units into degrees.
					game.tempTransform.postRotate((smoothedHeading - heading) * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
					game.tempTransform.postRotate(-(game.racers[0].pitch * 2.1457672e-05F), 1.0F, 0.0F, 0.0F);
					game.tempTransform.postScale(streakScale, 1.0F, streakScale);
					if (game.gameState != 3) {
						// Scrolls each streak by speed*1700/4096, wrapped to 16 bits. Multiplying
						// by -7.6293945e-06 (1/131072) makes a full wrap half a texture unit.
						streakOffsets[i] += game.racers[0].speed * 1700 >> 12;
						streakOffsets[i] &= 0xffff;
					}
					streak.getTexture(0).setTranslation(0.0F, streakOffsets[i] * -7.6293945e-06F, 0.0F);
					streak.getTexture(0).translate(0.0F, game.racers[0].speed * -7.6293945e-06F, 0.0F);
					// Alpha is centred on 128 and varies with each streak's own scroll offset, so
					// the streaks fade at different times.
					int alpha = 128 + (game.sinFixed(streakOffsets[i] + 49152) >> 7);
					streakBuffer.setDefaultColor(alpha << 24 | 0xffffff);
					game.g3d.render(streakBuffer, streakStrip, streak, game.tempTransform);
				}
			}
		}

		/**
		 * damageLevel must be 0 to 2 to index bodyMeshes.
		 */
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
				// Brake lights face the camera only when the car's heading is within 60 degrees of
				// the camera angle, which is masked to 24 bits first. Size shrinks linearly, so 30
				// degrees gives 0.7*30/60 = 0.35.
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
			// Display flag bit 0x1000 turns off the nitro flames and streaks.
			if (effectsEnabled && (game.displayFlags & 0x1000) != 4096) {
				renderFlames(transform);
				renderStreaks(transform);
			}
		}

		/**
		 * Only wheels 0 and 1 steer, by steerAngle/128 degrees; all spin by -wheelSpin/32 degrees.
		 * Wheels with positive x are turned 180 degrees so the mirrored side faces outward.
		 */
		private void renderWheel(Transform transform, int index) {
			game.tempTransform.set(transform);
			game.tempTransform.postTranslate(wheelPositions[index][0],
					wheelPositions[index][1] + wheelHeights[index] * 0.00390625F, wheelPositions[index][2]);
			if (index < 2) {
				game.tempTransform.postRotate(steerAngle >> 7, 0.0F, 1.0F, 0.0F);
			}
			game.tempTransform.postRotate(-wheelSpin >> 5, 1.0F, 0.0F, 0.0F);
			if (wheelPositions[index][0] > 0.0F) {
				game.tempTransform.postRotate(180.0F, 0.0F, 1.0F, 0.0F);
			}
			game.g3d.render(wheel, game.tempTransform);
		}

		/**
		 * Takes four ground corners in strip order; z is negated, and y is raised by 4 units of
		 * 1/32, the 0.125 lift applied in init. A null transform means the positions are drawn in
		 * world space.
		 */
		public final void renderShadow(GroundPoint[] points) {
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
				// Each index gets its own phase, so siren cars do not flash together.
				int phase = (Math.abs(index) + 1) * 100;
				if (damage < 19200) {
					// With n = (frameCount + phase) >> 7, the flash light shows for n mod 4 of 2
					// or 3 and the second light for n mod 4 of 1 or 2. Each is on half the time,
					// one step apart. Damage of 19200 or more turns both off.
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
