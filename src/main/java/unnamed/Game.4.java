/*
 * Game drives a canvas-based game whose menus, image sets, 3D rendering state and level data are
 * set up and torn down through the methods in this part. initLevelState derives screen-layout
 * values from screenWidth, screenHeight and font, and unloadLevel later drops level arrays and
 * scene objects. init3D creates the camera, background and compositing modes that release3D nulls
 * again. buildNodeTree wires the menu tree of Car nodes, which enterMenu, setActiveMenu and the
 * option steppers then walk through activeMenu. loadImages and unloadImages, loadProps and
 * loadCollisionData pull asset data by numeric id, and their reads must follow the asset's layout
 * in order.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexBuffer;

public final class Game extends Canvas implements Runnable {
   /**
    * Together with indexCounts, altMenuIcons, edgeOffsets, cornerIcons and faceCounts, holds image
    * asset ids indexed by languageIndex; loadImages and unloadImages each take one id from every
    * one of these arrays.
    */
   public int[] frameRanges;
   public int[] indexCounts;
   public int[] altMenuIcons;
   public int[] edgeOffsets;
   public int[] cornerIcons;
   public int[] faceCounts;
   /**
    * Only the first three entries are read here, as image asset ids that loadImages loads and
    * unloadImages releases.
    */
   public int[] scratchIndices;
   /**
    * Chooses the layout of projectile, cloud and owner nodes in buildNodeTree; only the values 1,
    * 2 and 3 build those nodes.
    */
   public static int bonusType;
   /**
    * Static alias of backGraphics, assigned in initLevelState after createOffscreen has run.
    */
   public static Graphics screenGraphics;
   public CompositingMode alphaBlend;
   public Car activeNode;
   public boolean onScreen;
   public boolean winning;
   public Car font;
   public Mesh[] meshes;
   public Appearance[] appearances;
   public VertexBuffer[] vertexBuffers;
   public TriangleStripArray[] stripArrays;
   public PolygonMode frontPolygonMode;
   public PolygonMode backPolygonMode;
   public CompositingMode overlayMode;
   public CompositingMode depthWriteOverlayMode;
   public CompositingMode additiveBlend;
   public CompositingMode additiveOverlay;
   public CompositingMode opaqueMode;
   public CompositingMode alphaDepthWriteOverlay;
   public int[] spriteTable;
   public Image[] images;
   public byte[][] rawData;
   public Image[] altImages;
   public long startTime;
   /**
    * While true, unloadLevel releases the level arrays and scene objects; unloadLevel clears it,
    * so a second call skips that work.
    */
   public boolean dirty2;
   public int screenWidth;
   public int screenHeight;
   public boolean paused;
   public boolean disposed;
   public int clipHeight;
   public boolean soundEnabled;
   /**
    * Kept between 0 and 5 by stepPrevOption and stepNextOption.
    */
   public int soundLevel;
   public boolean demoMode;
   public boolean hasCatalog;
   public int levelNum;
   public int[] checkpoints;
   public int[] cameraOffset;
   public int[] cameraAngles;
   public Transform cameraTransform;
   public Background background;
   public Graphics3D graphics3D;
   public float aspectRatio;
   public float playAspectRatio;
   public Camera camera;
   public Transform propTransform;
   public Transform modelTransform;
   public Transform transform;
   public float[] matrixValues;
   /**
    * Sixteen floats, one 4x4 matrix; init3D zeroes it if it already exists rather than allocating
    * again, and release3D leaves it in place.
    */
   public float[] floatBuffer;
   public Graphics backGraphics;
   public byte encodingFlag;
   public int lapTime;
   public int playState;
   public int configVersion;
   public int nextState;
   public int currentIndex;
   public Car board;
   public Car cameraNode;
   public Appearance appearance;
   public Mesh bossMesh;
   public int fogStart;
   public int cooldown;
   public int trackPointCount;
   public int altTrackPointCount;
   /**
    * Average approximate distance between consecutive track points, computed in loadCollisionData
    * before the points are projected.
    */
   public int trackPointSpacing;
   /**
    * Five shorts per point; altTrackPoints uses the same stride.
    */
   public short[] trackPoints;
   public short[] altTrackPoints;
   /**
    * Index into the per-language image id arrays; it must not change between loadImages and
    * unloadImages, or a different set of ids is released than was loaded.
    */
   public int languageIndex;
   public Car[] doorNodes;
   public Car doorNode;
   public Car[] switchNodes;
   public Car overlayScript;
   public Car[] platformNodes;
   public Car mainScreen;
   public Car[] ladderNodes;
   public Car ladderNode;
   public Car[] spikeNodes;
   public Car helpScreen;
   public Car[] coinNodes;
   public Car aboutScreen;
   public Car[] keyNodes;
   public Car keyNode;
   public Car[] chestNodes;
   public Car chestNode;
   public Car[] potNodes;
   public Car potNode;
   public Car[] signNodes;
   public Car signNode;
   public Car[] npcNodes;
   public Car npcNode;
   public Car[] cloudNodes;
   public int propCount;
   public short[] propMeshIds;
   /**
    * Four 32-bit values per prop, so prop i occupies entries i*4 through i*4+3.
    */
   public int[] propPlacements;
   public int mapWidth;
   /**
    * Two ints per map column: an unsigned 16-bit value then a signed one; stays null when the map
    * width is 0.
    */
   public int[] mapRowOffsets;
   /**
    * The ten image ids 198 down to 162 in steps of 4, set by loadImages after those images load
    * and nulled by unloadImages.
    */
   public int[] gaugeIcons;
   public int lastInputX;
   public int lastInputY;
   public int elapsed;
   public int carIndex;
   public int swapTime;
   public int pageOffset;
   public int knockbackX;
   public int ammoReserve;
   public boolean endShown;
   public boolean AND_INPUT;
   public Car ownerNode;
   public Car[] projectileNodes;
   public Car projectileNode;
   public Car[] debrisNodes;
   public Car[] gemNodes;
   public Car gemNode;
   public Car[] turretNodes;
   public Car[] mineNodes;
   public Car mineNode;
   public Car[] bombNodes;
   public Car bombNode;
   public Car[] flagNodes;
   public Car defaultMenu;
   /**
    * The menu currently shown; enterMenu, the option steppers and setActiveMenu all read its
    * posRaw, posZ and carsList.
    */
   public Car activeMenu;
   public Car commandQueue;
   public byte dialogMode;
   public int charWidth;
   public boolean firing;
   public boolean colorsSet;
   /**
    * Wraps within 0..3 in the option steppers and is clamped to at most 3 when taken from
    * board.heightOffset.
    */
   public int difficulty;
   public int panelMargin;
   public int panelWidth;
   public int itemY;
   public int itemHeight;
   public int panelY;
   public int panelX;
   public int pageLines;
   public boolean backlightOn;
   public short[] rowIndices;
   public short[] colIndices;
   public short[][][] cellData;
   public short[] cellFlags;
   public short[][] cellRows;
   public short[][][][] animKeys;
   public int[] startDeltas;
   public int[] endDeltas;
   public int[] controlDeltas;
   public int[] keyPosition;
   public int[] angleKeys;
   public int[] blockHeights;
   public Transform cutsceneTransform;
   public float[] cutsceneMatrix;

   /**
    * Needs font and board to be non-null, since both are dereferenced. knockbackX and charWidth
    * both take the font height, and carIndex takes board.distance before that value is queued
    * through queueCarSwap.
    */
   private void initLevelState() {
      this.endShown = false;
      this.dialogMode = 0;
      this.knockbackX = this.font.getFontHeight();
      this.charWidth = this.knockbackX;
      // Example on 240x320: lastInputX = 320 - 26 = 294, panelWidth = 240 - 30 = 210,
      // panelX = 120 - 105 = 15 (which centres a 210-wide panel), itemY = 160 + 40 = 200,
      // pageLines = 10.
      this.lastInputX = this.screenHeight - 4 - 22;
      this.lastInputY = 4;
      this.firing = false;
      this.ammoReserve = 0;
      this.difficulty = 0;
      this.panelMargin = 15;
      this.panelWidth = this.screenWidth - this.panelMargin * 2;
      // 80 / 2 is folded into 40, so itemY sits 40 pixels below the screen centre.
      this.itemY = this.screenHeight / 2 + 80 / 2;
      this.itemHeight = 18;
      this.panelY = 50;
      this.panelX = this.screenWidth / 2 - this.panelWidth / 2;
      this.pageLines = this.itemY / 20;
      // Must run before the next line, which publishes backGraphics through the static screenGraphics.
      this.createOffscreen();
      screenGraphics = this.backGraphics;
      // The clip is reset to the whole screen only after screenGraphics points at the new back
      // buffer.
      this.setClipRect(0, 0, this.screenWidth, this.screenHeight);
      this.carIndex = this.board.distance;
      this.queueCarSwap(this.carIndex);
      this.cooldown = 0;
   }

   /**
    * Synchronized, so it cannot overlap another synchronized method of this instance. paused is
    * set before any release starts. The heavy release runs only while dirty2 is set, so repeated
    * calls are cheap.
    */
   public final synchronized void unloadLevel() {
      this.paused = true;
      if (this.dirty2) {
         this.unloadScene();
         this.milestone();
         // font may already be null here, so the release is guarded.
         if (this.font != null) {
            this.font.releaseResources();
         }

         this.cameraOffset = null;
         this.cameraAngles = null;
         this.rowIndices = null;
         this.colIndices = null;
         this.cellData = (short[][][])null;
         this.cellFlags = null;
         this.cellRows = (short[][])null;
         this.animKeys = (short[][][][])null;
         this.startDeltas = null;
         this.endDeltas = null;
         this.controlDeltas = null;
         this.keyPosition = null;
         this.angleKeys = null;
         this.blockHeights = null;
         this.cutsceneTransform = null;
         this.cutsceneMatrix = null;
         // Collecting right after the level arrays are dropped frees their memory before the scene
         // references below are cleared.
         System.gc();
         this.board = null;
         this.cameraNode = null;
         this.bossMesh = null;
         this.cameraTransform = null;
         this.colorsSet = false;
         // When not disposed, updateEngine runs here and again after the block, so a full unload
         // calls it twice.
         if (!this.disposed) {
            this.updateEngine();
         }

         // Image 394 is released with the level, and spriteTable is dropped after it.
         this.unloadImage(394);
         System.gc();
         this.spriteTable = null;
         this.dirty2 = false;
      }

      this.updateEngine();
      System.currentTimeMillis();
   }

   // Releases the 3D scene objects created by init3D.
   private void release3D() {
      // Each slot is nulled before the array itself, so no reference to a mesh stays through a
      // shared array.
      if (this.meshes != null) {
         for(int i = 0; i < this.meshes.length; ++i) {
            this.meshes[i] = null;
         }

         this.meshes = null;
      }

      // The loop indexes vertexBuffers and stripArrays by the appearances index, so both must be
      // at least as long as appearances whenever appearances is non-null.
      if (this.appearances != null) {
         for(int i = 0; i < this.appearances.length; ++i) {
            this.appearances[i] = null;
            this.vertexBuffers[i] = null;
            this.stripArrays[i] = null;
         }

         this.appearances = null;
         this.vertexBuffers = null;
         this.stripArrays = null;
      }

      // graphics3D, propTransform, floatBuffer and the aspect ratios are not cleared here, so they
      // survive until init3D runs again.
      this.frontPolygonMode = null;
      this.backPolygonMode = null;
      this.opaqueMode = null;
      this.depthWriteOverlayMode = null;
      this.overlayMode = null;
      this.alphaBlend = null;
      this.alphaDepthWriteOverlay = null;
      this.additiveBlend = null;
      this.additiveOverlay = null;
      this.modelTransform = null;
      this.transform = null;
      this.matrixValues = null;
      this.background = null;
      this.camera = null;
   }

   // Sets up the camera, background, polygon and compositing modes used for 3D rendering.
   private void init3D() {
      // Leaves out 70 rows (48 + 22) of screen height; on 240x320 this gives 240 / 250 = 0.96,
      // against aspectRatio 240 / 320 = 0.75.
      this.playAspectRatio = (float)this.screenWidth / (this.screenHeight - 48 - 22);
      this.aspectRatio = (float)this.screenWidth / this.screenHeight;
      this.graphics3D = Graphics3D.getInstance();
      this.background = new Background();
      this.background.setColor(5732756);
      // Only the depth buffer is cleared each frame, so whatever was drawn in colour before the 3D
      // pass stays visible.
      this.background.setColorClearEnable(false);
      this.background.setDepthClearEnable(true);
      this.camera = new Camera();
      // The far plane is Float.MAX_VALUE, so nothing is cut off by distance.
      this.camera.setPerspective(80.0F, this.aspectRatio, 0.5F, Float.MAX_VALUE);
      this.frontPolygonMode = new PolygonMode();
      this.backPolygonMode = new PolygonMode();
      this.opaqueMode = new CompositingMode();
      this.depthWriteOverlayMode = new CompositingMode();
      this.overlayMode = new CompositingMode();
      this.alphaBlend = new CompositingMode();
      this.alphaDepthWriteOverlay = new CompositingMode();
      this.additiveBlend = new CompositingMode();
      this.additiveOverlay = new CompositingMode();
      // The two polygon modes differ only in perspective correction: culling and shading are set
      // the same on both.
      this.backPolygonMode.setPerspectiveCorrectionEnable(false);
      this.backPolygonMode.setCulling(160);
      this.backPolygonMode.setShading(164);
      this.frontPolygonMode.setPerspectiveCorrectionEnable(true);
      this.frontPolygonMode.setCulling(160);
      this.frontPolygonMode.setShading(164);
      // Modes whose names contain Overlay disable the depth test; the others test depth. Of each
      // blending pair, the overlay variant draws over the scene regardless of depth.
      this.overlayMode.setDepthTestEnable(false);
      this.overlayMode.setDepthWriteEnable(false);
      this.additiveBlend.setDepthTestEnable(true);
      this.additiveBlend.setDepthWriteEnable(false);
      this.additiveBlend.setBlending(65);
      this.additiveOverlay.setDepthTestEnable(false);
      this.additiveOverlay.setDepthWriteEnable(false);
      this.additiveOverlay.setBlending(65);
      this.alphaBlend.setDepthTestEnable(true);
      this.alphaBlend.setDepthWriteEnable(false);
      this.alphaBlend.setBlending(64);
      this.alphaDepthWriteOverlay.setDepthTestEnable(false);
      this.alphaDepthWriteOverlay.setDepthWriteEnable(true);
      this.alphaDepthWriteOverlay.setBlending(64);
      // opaqueMode is the only mode here that both tests and writes depth.
      this.opaqueMode.setDepthTestEnable(true);
      this.opaqueMode.setDepthWriteEnable(true);
      this.depthWriteOverlayMode.setDepthTestEnable(false);
      this.depthWriteOverlayMode.setDepthWriteEnable(true);
      new Transform();
      new Transform();
      this.propTransform = new Transform();
      new Transform();
      if (this.floatBuffer != null) {
         // Zeroed from the end down; any existing length is kept.
         for(int i = this.floatBuffer.length - 1; i >= 0; --i) {
            this.floatBuffer[i] = 0.0F;
         }
      } else {
         this.floatBuffer = new float[16];
      }

      this.modelTransform = new Transform();
      this.transform = new Transform();
      this.matrixValues = new float[16];
   }

   /**
    * With a parent, goes back one level; without one, the call acts at the top level and changes
    * selection and text instead of navigating.
    */
   private void enterMenu() {
      if (this.activeMenu.parentCar != null) {
         // go back to the parent menu
         this.pageOffset = 0;
         // dialogMode 2 is reset when leaving any menu; other values are left alone unless the
         // branch below resets them.
         if (this.dialogMode == 2) {
            this.dialogMode = 0;
         }

         // Leaving chestNode or mainScreen restores the pending delay from board.distance and
         // resets dialogMode.
         if (this.activeMenu != this.chestNode && this.activeMenu != this.mainScreen) {
            this.setActiveMenu(this.activeMenu.parentCar);
         } else {
            this.queueCarSwap(this.board.distance);
            this.dialogMode = 0;
            this.setActiveMenu(this.activeMenu.parentCar);
         }

         // swapTime is 2000 past elapsed.
         this.swapTime = this.elapsed + 2000;
      } else {
         // top level: select the last entry of the default menu
         this.defaultMenu.posRaw = this.defaultMenu.nodeCount - 1;
         this.activeMenu.carsList[this.activeMenu.posRaw].trackSegment = 1;
         this.setTextFromTable(31);
      }
   }

   /**
    * Called for a step back on the current option; it acts only on sound-level entries and on
    * menus whose posZ is 3 or 4.
    */
   private void stepPrevOption() {
      // Entries flagged 8192 adjust soundLevel, which stays in 0..5. Going down to 0 stops the music,
      // and rising from 0 in stepNextOption starts it.
      if ((this.activeMenu.carsList[this.activeMenu.posRaw].trackSegment & 8192) != 0) {
         // At level 0 the value is not lowered, yet stopMusic and milestone still run on each
         // press.
         if (this.soundLevel > 0) {
            this.soundLevel--;
            this.applySoundLevel(this.soundLevel);
            this.endEngineTick(false);
         }

         if (this.soundLevel == 0) {
            this.stopMusic();
         }

         this.milestone();
      }

      if (this.activeMenu.posZ == 4 || this.activeMenu.posZ == 3) {
         // Wraps downward: from 0 it becomes -1 and then 3.
         this.difficulty--;
         if (this.difficulty < 0) {
            this.difficulty = 3;
         }
      }

   }

   /**
    * Mirror of stepPrevOption for a step forward.
    */
   private void stepNextOption() {
      if ((this.activeMenu.carsList[this.activeMenu.posRaw].trackSegment & 8192) != 0) {
         // The old value is kept so startMusic runs only on the step from 0 to 1.
         int previousLevel = this.soundLevel;
         // At level 5 nothing changes, but milestone still runs; soundEnabled is set on each
         // increase.
         if (this.soundLevel < 5) {
            this.soundLevel++;
            this.soundEnabled = true;
            this.applySoundLevel(this.soundLevel);
            this.endEngineTick(false);
         }

         if (previousLevel == 0 && this.soundLevel > 0) {
            this.startMusic();
         }

         this.milestone();
      }

      if (this.activeMenu.posZ == 4 || this.activeMenu.posZ == 3) {
         // Wraps upward: from 3 it becomes 4 and then 0.
         this.difficulty++;
         if (this.difficulty >= 4) {
            this.difficulty = 0;
         }
      }

   }

   /**
    * Makes menu the active one and sets its starting selection from saved state, then redraws
    * through refreshMenu. Every menu first gets ammoReserve 0; only projectileNode sets it back to
    * 1.
    */
   private void setActiveMenu(Car menu) {
      System.gc();
      this.activeMenu = menu;
      this.ammoReserve = 0;
      if (this.activeMenu == this.projectileNode) {
         // The start entry depends on the device mode: 0 in mode one, otherwise 5.
         this.activeMenu.posRaw = isModeOne() ? 0 : 5;
         this.ammoReserve = 1;
      }

      if (this.activeMenu == this.mainScreen) {
         this.activeMenu.posRaw = this.carIndex;
      } else if (this.activeMenu == this.ladderNode) {
         this.activeMenu.selectPart(this.commandQueue.colors[0]);
      } else if (this.activeMenu == this.helpScreen) {
         this.activeMenu.selectPart(this.commandQueue.colors[3]);
      } else if (this.activeMenu == this.keyNode) {
         this.activeMenu.selectPart(this.commandQueue.colors[1]);
      } else if (this.activeMenu == this.aboutScreen) {
         this.activeMenu.selectPart(this.commandQueue.colors[2]);
      } else if (this.activeMenu == this.overlayScript) {
         // Taken from board.heightOffset and capped at 3: for example heightOffset 6 gives
         // difficulty 3, and posRaw then reads board.partIdx[3], itself capped at 3.
         this.difficulty = this.board.heightOffset;
         if (this.difficulty >= 4) {
            this.difficulty = 3;
         }

         this.activeMenu.posRaw = this.board.partIdx[this.difficulty];
         if (this.activeMenu.posRaw >= 4) {
            this.activeMenu.posRaw = 3;
         }
      }

      this.refreshMenu();
   }

   // Builds the menu tree; its layout depends on bonusType and the device mode.
   private void buildNodeTree() {
      this.switchNodes = new Car[4];
      this.switchNodes[0] = new Car(270, 264, 0, null);
      this.switchNodes[1] = new Car(270, 264, 1, null);
      this.switchNodes[2] = new Car(270, 264, 2, null);
      this.switchNodes[3] = new Car(270, 264, 3, null);
      this.overlayScript = new Car(79, this.switchNodes, 4, 3);
      this.platformNodes = new Car[4];
      this.platformNodes[0] = new Car(70, 16, 0, null);
      this.platformNodes[1] = new Car(71, 16, 1, null);
      this.platformNodes[2] = new Car(73, 16, 2, null);
      this.platformNodes[3] = new Car(74, 16, 3, null);
      this.mainScreen = new Car(105, this.platformNodes, 4, 1);
      this.coinNodes = new Car[3];
      this.coinNodes[0] = new Car(226, 8388608, 0, null);
      this.coinNodes[1] = new Car(227, 8388608, 1, null);
      this.coinNodes[2] = new Car(228, 8388608, 2, null);
      this.aboutScreen = new Car(229, this.coinNodes, 3, 2);
      this.keyNodes = new Car[3];
      this.keyNodes[0] = new Car(226, 4194304, 0, null);
      this.keyNodes[1] = new Car(227, 4194304, 1, null);
      this.keyNodes[2] = new Car(228, 4194304, 2, null);
      this.keyNode = new Car(230, this.keyNodes, 3, 2);
      this.spikeNodes = new Car[3];
      this.spikeNodes[0] = new Car(226, 2097152, 0, null);
      this.spikeNodes[1] = new Car(227, 2097152, 1, null);
      this.spikeNodes[2] = new Car(228, 2097152, 2, null);
      this.helpScreen = new Car(231, this.spikeNodes, 3, 2);
      this.ladderNodes = new Car[13];
      this.ladderNodes[0] = new Car(255, 1048576, 1546498, null);
      this.ladderNodes[1] = new Car(255, 1048576, 740097, null);
      this.ladderNodes[2] = new Car(255, 1048576, 132761, null);
      this.ladderNodes[3] = new Car(255, 1048576, 2134711, null);
      this.ladderNodes[4] = new Car(255, 1048576, 8324610, null);
      this.ladderNodes[5] = new Car(255, 1048576, 13769216, null);
      this.ladderNodes[6] = new Car(255, 1048576, 13284864, null);
      this.ladderNodes[7] = new Car(255, 1048576, 10184192, null);
      this.ladderNodes[8] = new Car(255, 1048576, 10045442, null);
      this.ladderNodes[9] = new Car(255, 1048576, 7275138, null);
      this.ladderNodes[10] = new Car(255, 1048576, 10027638, null);
      this.ladderNodes[11] = new Car(255, 1048576, 10921638, null);
      this.ladderNodes[12] = new Car(255, 1048576, 328965, null);
      this.ladderNode = new Car(232, this.ladderNodes, 13, 1);
      this.chestNodes = new Car[2];
      // The chest and pot groups hold entries that link to groups built above, so this order of
      // construction is required.
      this.chestNodes[0] = new Car(232, 4, 0, this.ladderNode);
      this.chestNodes[1] = new Car(231, 4, 0, this.helpScreen);
      this.chestNode = new Car(106, this.chestNodes, 2, 1);
      this.potNodes = new Car[2];
      this.potNodes[0] = new Car(106, 4, 0, this.chestNode);
      this.potNodes[1] = new Car(105, 4, 0, this.mainScreen);
      this.potNode = new Car(82, this.potNodes, 2, 1);
      this.doorNodes = new Car[5];
      this.doorNodes[0] = new Car(15, 16384, 0, null);
      this.doorNodes[1] = new Car(18, 16384, 1, null);
      this.doorNodes[2] = new Car(19, 16384, 2, null);
      this.doorNodes[3] = new Car(16, 16384, 3, null);
      this.doorNodes[4] = new Car(17, 16384, 4, null);
      this.doorNode = new Car(14, this.doorNodes, 5, 0);
      this.signNodes = new Car[3];
      this.signNodes[0] = new Car(203, 8192, 0, null);
      this.signNodes[1] = new Car(260, 32768, 0, null);
      this.signNodes[2] = new Car(14, 4, 0, this.doorNode);
      // In modes two and three the third sign entry is dropped by nulling it and passing a count
      // of 2, so the group uses only the first two entries.
      if (!isModeTwo() && !isModeThree()) {
         this.signNode = new Car(7, this.signNodes, 3, 0);
      } else {
         this.signNodes[2] = null;
         this.signNode = new Car(7, this.signNodes, 2, 0);
      }
      this.npcNodes = new Car[4];
      this.npcNodes[0] = new Car(27, 2048, 0, null);
      this.npcNodes[1] = new Car(28, 2048, 1, null);
      this.npcNodes[2] = new Car(29, 2048, 2, null);
      this.npcNodes[3] = new Car(30, 2048, 3, null);
      this.npcNode = new Car(8, this.npcNodes, 4, 0);
      this.bombNodes = new Car[1];
      this.bombNodes[0] = new Car(119, 33554432, 0, null);
      this.bombNode = new Car(183, this.bombNodes, 1, 22);
      this.turretNodes = new Car[1];
      this.turretNodes[0] = new Car(119, 0, 0, null);
      new Car(273, this.turretNodes, 1, 21);
      this.gemNodes = new Car[1];
      this.gemNodes[0] = new Car(119, 268435456, 1, null);
      this.gemNode = new Car(274, this.gemNodes, 1, 20);
      this.mineNodes = new Car[1];
      this.mineNodes[0] = new Car(119, 134217728, 1, null);
      this.mineNode = new Car(274, this.mineNodes, 1, 25);
      // The array always has 10 slots; bonusType 1 fills only the first five and passes 5 as the
      // count.
      this.projectileNodes = new Car[10];
      // If bonusType is not 1, 2 or 3, projectileNode, activeNode and ownerNode are not assigned
      // here.
      if (bonusType == 1) {
         this.projectileNodes[0] = new Car(132, 67108868, 5, this.bombNode);
         this.projectileNodes[1] = new Car(131, 67108868, 4, this.bombNode);
         this.projectileNodes[2] = new Car(130, 67108868, 3, this.bombNode);
         this.projectileNodes[3] = new Car(129, 67108868, 2, this.bombNode);
         this.projectileNodes[4] = new Car(128, 67108868, 1, this.bombNode);
         this.projectileNode = new Car(183, this.projectileNodes, 5, 0);
      } else if (bonusType == 2 || bonusType == 3) {
         this.projectileNodes[0] = new Car(175, 67108868, 10, this.bombNode);
         this.projectileNodes[1] = new Car(174, 67108868, 9, this.bombNode);
         this.projectileNodes[2] = new Car(173, 67108868, 8, this.bombNode);
         this.projectileNodes[3] = new Car(172, 67108868, 7, this.bombNode);
         this.projectileNodes[4] = new Car(171, 67108868, 6, this.bombNode);
         this.projectileNodes[5] = new Car(170, 67108868, 5, this.bombNode);
         this.projectileNodes[6] = new Car(169, 67108868, 4, this.bombNode);
         this.projectileNodes[7] = new Car(168, 67108868, 3, this.bombNode);
         this.projectileNodes[8] = new Car(167, 67108868, 2, this.bombNode);
         this.projectileNodes[9] = new Car(166, 67108868, 1, this.bombNode);
         this.projectileNode = new Car(183, this.projectileNodes, 10, 0);
      }

      // Four slots; bonusType 2 fills all four, 3 fills three and 1 fills two, matching the counts
      // passed to ownerNode below.
      this.cloudNodes = new Car[4];
      if (bonusType == 2) {
         this.debrisNodes = new Car[1];
         this.debrisNodes[0] = new Car(119, 0, 154, null);
         this.activeNode = new Car(163, this.debrisNodes, 1, 24);
         this.cloudNodes[3] = new Car(165, Integer.MIN_VALUE, 0, null);
         this.cloudNodes[2] = new Car(163, 536870916, 0, this.activeNode);
         this.cloudNodes[1] = new Car(161, 268435460, 0, this.gemNode);
         this.cloudNodes[0] = new Car(127, 4, 0, this.projectileNode);
      } else if (bonusType == 3) {
         this.debrisNodes = new Car[1];
         this.debrisNodes[0] = new Car(119, 0, 154, null);
         this.activeNode = new Car(163, this.debrisNodes, 1, 24);
         this.cloudNodes[0] = new Car(161, 268435460, 0, this.gemNode);
         this.cloudNodes[1] = new Car(127, 4, 0, this.projectileNode);
         this.cloudNodes[2] = new Car(164, 536870916, 0, this.activeNode);
      } else if (bonusType == 1) {
         this.cloudNodes[0] = new Car(161, 268435460, 0, this.gemNode);
         this.cloudNodes[1] = new Car(127, 4, 0, this.projectileNode);
      }

      if (bonusType == 2) {
         this.ownerNode = new Car(159, this.cloudNodes, 4, 0);
      } else if (bonusType == 1) {
         this.ownerNode = new Car(126, this.cloudNodes, 2, 0);
      } else if (bonusType == 3) {
         this.ownerNode = new Car(160, this.cloudNodes, 3, 0);
      }

      // Six entries, plus one when hasCatalog is set.
      int flagCount = 6;
      if (this.hasCatalog) {
         ++flagCount;
      }

      this.flagNodes = new Car[flagCount];
      int flagIndex = 0;
      this.flagNodes[flagIndex++] = new Car(79, 4, 0, this.overlayScript);
      this.flagNodes[flagIndex++] = new Car(82, 4, 0, this.potNode);
      this.flagNodes[flagIndex++] = new Car(7, 4, 0, this.signNode);
      this.flagNodes[flagIndex++] = new Car(8, 4, 0, this.npcNode);
      // With backlightOn the owner entry is skipped and the count lowered to match. For example,
      // without a catalog, indices 0..3 and 4 are filled and the count is 5, leaving slot 5 of the
      // six-slot array null.
      if (!this.backlightOn) {
         if (bonusType == 2) {
            this.flagNodes[flagIndex++] = new Car(159, 4, 0, this.ownerNode);
         } else if (bonusType == 1) {
            this.flagNodes[flagIndex++] = new Car(126, 4, 0, this.ownerNode);
         } else if (bonusType == 3) {
            this.flagNodes[flagIndex++] = new Car(160, 4, 0, this.ownerNode);
         }
      } else {
         --flagCount;
      }

      if (this.hasCatalog) {
         this.flagNodes[flagIndex++] = new Car(9, 131072, 0, null);
      }

      // Always stored last, after the optional catalog entry.
      this.flagNodes[flagIndex] = new Car(10, 1, 0, null);
      this.defaultMenu = new Car(37, this.flagNodes, flagCount, 1);
      this.activeMenu = this.defaultMenu;
      this.endShown = false;
      this.AND_INPUT = false;
   }

   /**
    * Releases the same ids that loadImages loads, so the two lists must stay in step when either
    * is changed.
    */
   private void unloadImages() {
      this.unloadImage(202);

      for(int i = 0; i < 3; ++i) {
         this.unloadImage(this.scratchIndices[i]);
      }

      this.unloadImage(this.frameRanges[this.languageIndex]);
      this.unloadImage(this.edgeOffsets[this.languageIndex]);
      this.unloadImage(this.indexCounts[this.languageIndex]);
      this.unloadImage(this.altMenuIcons[this.languageIndex]);
      this.unloadImage(198);
      this.unloadImage(194);
      this.unloadImage(190);
      this.unloadImage(186);
      this.unloadImage(182);
      this.unloadImage(178);
      this.unloadImage(174);
      this.unloadImage(170);
      this.unloadImage(166);
      this.unloadImage(162);
      this.gaugeIcons = null;
      this.unloadImage(214);
      this.unloadImage(210);
      this.unloadImage(158);
      this.unloadImage(154);
      this.unloadImage(146);
      this.unloadImage(142);
      this.unloadImage(this.cornerIcons[this.languageIndex]);
      this.unloadImage(this.faceCounts[this.languageIndex]);
      this.unloadImage(138);
      this.unloadImage(206);
      System.gc();
   }

   /**
    * Loads the menu and interface images in a fixed order.
    */
   private void loadImages() {
      try {
         this.loadImageAsset(202, false);

         for(int i = 0; i < 3; ++i) {
            this.loadImageAsset(this.scratchIndices[i], false);
         }

         this.loadImageAsset(this.frameRanges[this.languageIndex], false);
         this.loadImageAsset(this.edgeOffsets[this.languageIndex], false);
         this.loadImageAsset(this.indexCounts[this.languageIndex], false);
         this.loadImageAsset(this.altMenuIcons[this.languageIndex], false);
         this.loadImageAsset(198, false);
         this.loadImageAsset(194, false);
         this.loadImageAsset(190, false);
         this.loadImageAsset(186, false);
         this.loadImageAsset(182, false);
         this.loadImageAsset(178, false);
         this.loadImageAsset(174, false);
         this.loadImageAsset(170, false);
         this.loadImageAsset(166, false);
         this.loadImageAsset(162, false);
         this.gaugeIcons = new int[10];
         this.gaugeIcons[0] = 198;
         this.gaugeIcons[1] = 194;
         this.gaugeIcons[2] = 190;
         this.gaugeIcons[3] = 186;
         this.gaugeIcons[4] = 182;
         this.gaugeIcons[5] = 178;
         this.gaugeIcons[6] = 174;
         this.gaugeIcons[7] = 170;
         this.gaugeIcons[8] = 166;
         this.gaugeIcons[9] = 162;
         this.loadImageAsset(214, false);
         this.loadImageAsset(210, false);
         this.loadImageAsset(158, false);
         this.loadImageAsset(154, false);
         this.loadImageAsset(146, false);
         this.loadImageAsset(142, false);
         this.loadImageAsset(this.cornerIcons[this.languageIndex], false);
         this.loadImageAsset(this.faceCounts[this.languageIndex], false);
         this.loadImageAsset(138, false);
         this.loadImageAsset(206, false);
      } catch (Throwable e) {
      }

   }

   /**
    * Reads prop placements and the map column table from one data asset, then releases the asset.
    * The reads take values in stream order, so their sequence sets the layout: count, then per
    * prop one short and sixteen bytes, then map width and its pairs.
    */
   private void loadProps(int assetId) {
      // An id of -1 means no prop data. All prop and map fields then keep their previous values.
      if (assetId != -1) {
         int assetPos = this.readAssetHeader(assetId);
         this.propCount = this.readShort(assetPos);
         this.propMeshIds = new short[this.propCount];
         // Each prop stores one short followed by four 32-bit values (16 bytes), so this array
         // holds 4 ints per prop.
         this.propPlacements = new int[this.propCount * 4];

         for(int propIdx = 0; propIdx < this.propCount; ++propIdx) {
            this.propMeshIds[propIdx] = this.readShort(assetPos);
            // four little-endian 32-bit values per prop
            int a = this.readChar(assetPos);
            int b = this.readChar(assetPos);
            int c = this.readChar(assetPos);
            int d = this.readChar(assetPos);
            // The four bytes are combined least significant first: bytes 16, 39, 0, 0 give 16 + 39
            // * 256 = 10000.
            this.propPlacements[propIdx * 4 + 0] = a | b << 8 | c << 16 | d << 24;
            a = this.readChar(assetPos);
            b = this.readChar(assetPos);
            c = this.readChar(assetPos);
            d = this.readChar(assetPos);
            this.propPlacements[propIdx * 4 + 1] = a | b << 8 | c << 16 | d << 24;
            a = this.readChar(assetPos);
            b = this.readChar(assetPos);
            c = this.readChar(assetPos);
            d = this.readChar(assetPos);
            this.propPlacements[propIdx * 4 + 2] = a | b << 8 | c << 16 | d << 24;
            a = this.readChar(assetPos);
            b = this.readChar(assetPos);
            c = this.readChar(assetPos);
            d = this.readChar(assetPos);
            this.propPlacements[propIdx * 4 + 3] = a | b << 8 | c << 16 | d << 24;
         }

         // Cleared first so that a width of 0 leaves no table from an earlier load.
         this.mapRowOffsets = null;
         this.mapWidth = this.readShort(assetPos);
         logAssertBool(this.mapWidth >= 0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 1364);
         if (this.mapWidth > 0) {
            this.mapRowOffsets = new int[this.mapWidth * 2];

            for(int x = 0; x < this.mapWidth; ++x) {
               // The first value of each pair is masked to 0..65535, so a stored -1 becomes 65535;
               // the second keeps its sign.
               this.mapRowOffsets[x * 2 + 0] = this.readShort(assetPos) & '\uffff';
               this.mapRowOffsets[x * 2 + 1] = this.readShort(assetPos);
            }
         }

         this.releaseDataAsset(assetId);
      }
   }

   /**
    * Reads two point sets from one asset: the main track points and then the alternate set, each
    * as a count followed by five shorts per point. Spacing is measured on the main set before
    * projectVertices changes it.
    */
   private void loadCollisionData(int assetId) {
      int assetPos = this.readAssetHeader(assetId);
      this.trackPointCount = this.readShort(assetPos);
      // Each point takes five shorts, so the array holds count * 5 entries. The second point set
      // (altTrackPoints) uses the same stride and is read from the same stream right after its own count.
      this.trackPoints = new short[this.trackPointCount * 5];
      this.initVertices(this.trackPoints, this.trackPointCount, assetPos);
      short[] points = this.trackPoints;
      int count = this.trackPointCount;
      int sum = 0;

      // average distance between consecutive points, using an integer approximation of the length
      int dx;
      // The last point has no successor, so a set of count points adds count - 1 gaps.
      for(int row = 0; row < count; ++row) {
         if (row + 1 < count) {
            int nextBase = (row + 1) * 5;
            dx = points[row * 5 + 0] - points[nextBase + 0];
            int dy = points[row * 5 + 1] - points[nextBase + 1];
            if (dx < 0) {
               dx = -dx;
            }

            if (dy < 0) {
               dy = -dy;
            }

            // a holds the larger of the two axis distances and b the smaller.
            int a = dx;
            int b = dy;
            if (dx < dy) {
               a = dy;
               b = dx;
            }

            // Approximates sqrt(a*a + b*b) as (1007a + 441b) / 1024, with a correction when a is
            // under 16 times b. Example dx 30, dy 40: 40280 + 13230 - 1600 + 512 = 52422, shifted
            // right by 10 gives 51 against a true length of 50.
            int approx = a * 1007 + b * 441;
            if (a < b << 4) {
               approx -= a * 40;
            }

            approx += 512;
            approx >>= 10;
            sum += approx;
         }
      }

      // Divides by the point count, not the gap count: ten points with nine gaps of 50 give 450 /
      // 10 = 45. A count of 0 throws ArithmeticException here.
      this.trackPointSpacing = sum / count;
      this.projectVertices(this.trackPoints, this.trackPointCount);
      // The alternate count is read right after the main points are consumed, so initVertices must
      // have advanced past exactly those points.
      this.altTrackPointCount = this.readShort(assetPos);
      this.altTrackPoints = new short[this.altTrackPointCount * 5];
      this.initVertices(this.altTrackPoints, this.altTrackPointCount, assetPos);
      this.projectVertices(this.altTrackPoints, this.altTrackPointCount);
      this.releaseDataAsset(assetId);
   }
}
