/*
 * Holds the state and helpers of a Canvas game that renders Car objects through M3G and draws 2D
 * panels, text and sprites over them. All 2D helpers draw through the static screenGraphics, and
 * fillClippedRect reapplies the rectangle stored by setClipRect on each call, while the arrow and
 * corner helpers reset the clip to the full screen. Camera placement probes the track through
 * collisionNode.raycastTrack and writes three-entry cameraOffset and cameraAngles arrays. Sound
 * calls go through charNode, and screen or mode changes go through changeScreen, applyFlags and
 * setMode. startGame starts the Runnable on a thread, while hideNotify, showNotify and keyReleased
 * lock this instance, as do setEngineMode and playEffect.
 */
package unnamed;

import com.ixtatec.ff43d.FF43D;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.rms.RecordStore;

public final class Game extends Canvas implements Runnable {

   public int[][] frameTable;

   public int[] frameList;

   private static FF43D midlet;

   public static boolean debugMode;

   public static int bonusType;

   public static boolean debugFlag = false;

   public static Graphics screenGraphics;

   public static String statusText;

   public static boolean exitRequested = false;

   public Thread gameThread;

   public Transform worldTransform;

   public int flags;

   public int stateTime;

   public boolean dirty;

   public boolean ready;

   public Car font;

   public long startTime;

   public long frameEndTime;

   public Appearance[] appearances;

   public VertexBuffer[] vertexBuffers;

   public CompositingMode compositingMode;

   public CompositingMode additiveBlend;

   public CompositingMode compositingMode2;

   /**
    * Packed sprite records read by drawSpriteAt; each word holds two signed 16-bit halves.
    */
   public int[] spriteTable;

   public Image[] images;

   public byte[][] rawData;

   public Image[] altImages;

   public long lastTime;

   public boolean dirty2;

   public int screenWidth;

   public int screenHeight;

   public boolean paused;

   public boolean disposed;

   public int viewX;

   public int viewY;

   public int clipWidth;

   public int clipHeight;

   public boolean soundEnabled;

   public int soundLevel;

   public boolean demoMode;

   public boolean hasCatalog;

   public boolean active;

   public int columnCount;

   public int cheatFlags;

   public int animTick;

   public int animIndex;

   public int[] cameraOffset;

   public int[] cameraAngles;

   public int cameraMoved;

   public int cursorX;

   public int cursor;

   public int frameMode;

   public int gestureStage;

   public int previousState;

   public int buttonMask;

   public Transform cameraTransform;

   public Background background;

   public Graphics3D graphics3D;

   public float aspectRatio;

   public float playAspectRatio;

   public Camera camera;

   public Transform modelTransform;

   public float[] floatBuffer;

   public Image backBuffer;

   public Graphics backGraphics;

   /**
    * Table of 256 entries read by the sine helpers with the index masked to 0..255, so any angle
    * wraps.
    */
   public short[] shortTable;

   /**
    * Table read by interpolateCos and cosLookup at the negated angle, so only zero or negative
    * angles land inside it.
    */
   public int[] colorData;

   public int state;

   public byte encodingFlag;

   public short colorKey;

   public int configVersion;

   public int currentIndex;

   public boolean escapePressed;

   public int menuIndex;

   public int cameraPosX;

   public int cameraPosZ;

   public float fieldOfView;

   public int jumpFrames;

   public Car cameraNode;

   public CompositingMode compositingMode3;

   public Appearance appearance;

   public Mesh boardMesh;

   public int activeIndex;

   public Car[] actors;

   public Car[] trafficCars;

   public Car[] allCars;

   public boolean visible;

   public int angle;

   public int baseHeading;

   public int fogStart;

   public int fogEnd;

   public int fogColor;

   public int checkpointIndex;

   public int cameraPreset;

   public int trackPointCount;

   public Car collisionNode;

   public Car enemyNode;

   public int languageIndex;

   public String[] strings;

   public short[] propMeshIds;

   public int[] propPlacements;

   public int[] mapRowOffsets;

   public int messageEnd;

   public int messageSprite;

   public float cameraDistance;

   public int exitY;

   public int textColor;

   public int accelX;

   public int dragStart;

   public boolean onWall;

   public int hitFrames;

   public int knockbackY;

   public boolean endShown;

   public int wrappedLines;

   public Car commandQueue;

   public String[] cachedNames;

   public int[] cachedIndices;

   public byte dialogMode;

   public byte savedDialogMode;

   public int column;

   public boolean centered;

   public int menuCursor;

   public int listIndex;

   public int optionCount;

   public String currentText;

   public int drawColor;

   public int grayColor;

   public int panelMargin;

   public int panelY;

   public int pageLines;

   public boolean namingEnabled;

   public boolean backlightOn;

   public boolean suspended;

   public boolean collided;

   public boolean waitIconShown;

   public boolean repaintAgain;

   public boolean assetsLoaded;

   public int charCount;

   public Car charNode;

   public Random random;

   private void startMusic() {
      // Both catch paths end at logAssertFailure with the error's toString; the normal path
      // returns before reaching it.
      Throwable error;
      try {
         // Players are stopped and released before a new one is created, and a new one is created
         // only when soundLevel is above zero.
         this.stopMusic();
         if(this.soundLevel > 0) {
            this.startEngineTask(420);
            this.setEngineMode(420);
         }
         return;
      } catch (Exception caughtException) {
         error = caughtException;
         // Only Exception gets a stack trace; an Error is just logged below.
         error.printStackTrace();
      } catch (Error caughtError) {
         error = caughtError;
      }

      logAssertFailure(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_play_share.hpp", 90, error.toString());
   }

   private static void deleteLanguageStore() {
      try {
         // Any exception is ignored, including the one thrown when the store does not exist.
         RecordStore.deleteRecordStore("currentLanguage2");
      } catch (Exception ignored) {
         ;
      }

   }

   public final void sizeChanged(int width, int height) {
      // The width and height arguments are ignored and the sizes are read again from the Canvas.
      // The back buffer made by createOffscreen keeps its old size until that method runs again.
      this.screenWidth = this.getWidth();
      this.screenHeight = this.getHeight();
   }

   private int replicateByte(int value) {
      // Java evaluates operands left to right, so the first readChar result lands in bits 0 to 7
      // and the fourth lands in bits 24 to 31.
      return this.readChar(value) | (this.readChar(value) << 8 | (this.readChar(value) << 16 | this.readChar(value) << 24));
   }

   // Square root approximated through the inverse square root bit trick.
   private static float sqrtFast(float value) {
      float estimate = Float.intBitsToFloat(1597463007 - (Float.floatToIntBits(value) >> 1));
      // Multiplying the refined 1/sqrt(v) by v gives sqrt(v); for v = 4 the estimate is near 0.5,
      // and 0.5 times 4 gives 2.
      return estimate * (1.5F - value * 0.5F * estimate * estimate) * value;
   }

   // Inverse square root bit trick with one Newton step.
   private static float inverseSqrt(float value) {
      float estimate = Float.intBitsToFloat(1597463007 - (Float.floatToIntBits(value) >> 1));
      return estimate * (1.5F - value * 0.5F * estimate * estimate);
   }

   /**
    * Each spriteTable word packs two signed 16-bit halves. Word 0 holds an offset added to the base
    * point, word 1 holds width and height, and word 2's low half and word 3's high half hold the
    * origin subtracted from that point. Word 2's high half indexes another entry whose high half
    * is the image id.
    */
   public final void drawSpriteAt(int index, int baseX, int baseY) {
      int x1 = baseX + (short)((this.spriteTable[index + 0] & ~65535) >> 16);
      int y1 = baseY + (short)((this.spriteTable[index + 0] & 65535) >> 0);
      short w1 = (short)((this.spriteTable[index + 1] & ~65535) >> 16);
      short h1 = (short)((this.spriteTable[index + 1] & 65535) >> 0);
      int x2 = x1 - (short)((this.spriteTable[index + 2] & 65535) >> 0);
      int y2 = y1 - (short)((this.spriteTable[index + 3] & ~65535) >> 16);
      // The +0 means this is an absolute spriteTable index, and only the high half of that entry
      // is used as the image id.
      int imageEntry = (short)((this.spriteTable[index + 2] & ~65535) >> 16) + 0;
      this.drawClippedImage((short)((this.spriteTable[imageEntry] & ~65535) >> 16), x2, y2, x1, y1, w1, h1, false);
   }

   private void fillClippedRect(int x, int y, int w, int h, int color) {
      // The colour is left set on the shared screenGraphics after the fill.
      screenGraphics.setColor(color);
      // clipWidth and clipHeight serve as the clip width and height stored by setClipRect.
      screenGraphics.setClip(this.viewX, this.viewY, this.clipWidth, this.clipHeight);
      screenGraphics.fillRect(x, y, w, h);
   }

   private void setClipRect(int x, int y, int w, int h) {
      // Only stored here; the clip takes effect at the next fillClippedRect.
      this.viewX = x;
      this.viewY = y;
      this.clipWidth = w;
      this.clipHeight = h;
   }

   private void setCameraTarget(int targetX, int targetY) {
      // targetY ends up in animIndex, which returnToMenu later passes to setMode.
      this.animTick = targetX;
      this.animIndex = targetY;
      // A new probe Car is allocated each call to receive the raycast result.
      Car probe = new Car();
      // Camera position is shifted left 8 bits into raycast units, and heightOffset is shifted
      // right 8 bits back. The z axis is negated for the probe but stored unnegated in
      // cameraOffset.
      this.collisionNode.raycastTrack(this.cameraPosX << 8, -this.cameraPosZ << 8, probe);
      int height = probe.heightOffset >> 8;
      this.cameraOffset[0] = this.cameraPosX;
      this.cameraOffset[1] = this.cameraPosZ;
      this.cameraOffset[2] = height;
      this.cameraAngles[0] = this.baseHeading;
      this.cameraAngles[1] = 0;
      // Yaw minus 2^23 is half of the 2^24 range that resetRootNode masks yaw into.
      this.cameraAngles[2] = this.allCars[0].yaw - 8388608;
   }

   private void resetCameraFor(int index) {
      this.fogStart = 0;
      this.fogEnd = 0;
      this.fogColor = 0;
      this.checkpointIndex = 0;
      Car probe = new Car();
      // trackData holds five ints per point: entry 0 is x, entry 1 is z and entry 2 a heading;
      // index 2 reads trackData[10], [11] and [12].
      int base = index * 5;
      int xIndex = base + 0;
      // Track x and z are shifted 12 bits for the raycast but only 4 bits for cameraOffset, the
      // same 8-bit gap that setCameraTarget uses.
      this.collisionNode.raycastTrack(this.allCars[0].trackData[xIndex] << 12, -this.allCars[0].trackData[base + 1] << 12, probe);
      this.cameraOffset[0] = this.allCars[0].trackData[xIndex] << 4;
      this.cameraOffset[1] = this.allCars[0].trackData[base + 1] << 4;
      this.cameraOffset[2] = probe.heightOffset >> 8;
      this.cameraAngles[0] = 0;
      this.cameraAngles[1] = 0;
      // The heading is shifted 8 bits and offset by 2^22 + 2^23.
      this.cameraAngles[2] = (this.allCars[0].trackData[base + 2] << 8) + 4194304 + 8388608;
   }

   private void changeScreen(int screen) {
      // -3 is ~2, so only bit value 2 of cheatFlags is cleared.
      this.cheatFlags &= -3;
      this.gestureStage = 0;
      // The synchronous repaint runs with waitIconShown set before applyFlags blocks on unloading
      // and loading the scene.
      this.repaintNow();
      this.applyFlags(screen);
   }

   public final void requestState(int value) {
      this.releaseDataAsset(value);
   }

   private synchronized void setEngineMode(int value) {
      this.charNode.restartSound(value);
   }

   private void startEngineTask(int value) {
      this.charNode.createPlayer(value);
   }

   private synchronized void playEffect(int value) {
      this.charNode.playSoundOnce(value, true);
   }

   public final int sinAngle(int angleValue) {
      // Adds a quarter of the 65536-unit circle that interpolateSin reads, so the result is the
      // table value a quarter turn ahead.
      return this.interpolateSin(angleValue + 16384);
   }

   public final int sinTableAt(int angleValue) {
      return this.shortTable[angleValue & 255];
   }

   public final int cosTableAt(int angleValue) {
      // Adding 64 of the 256 entries is a quarter turn; the mask wraps it, so angle 200 reads
      // entry 8.
      return this.shortTable[angleValue + 64 & 255];
   }

   // Linear interpolation between neighbouring table entries; the low 8 bits are the fraction.
   public final int interpolateSin(int angleValue) {
      short lo = this.shortTable[angleValue >> 8 & 255];
      // angleValue & -256 clears the low byte, so the difference is the 0..255 fraction. For 384
      // the result is the midpoint of entries 1 and 2, and for 0xFF80 it blends entries 255 and 0.
      return lo + ((this.shortTable[1 + (angleValue >> 8) & 255] - lo) * (angleValue - (angleValue & -256)) >> 8);
   }

   public final int interpolateCos(int angleValue) {
      int neg = -angleValue;
      // No mask here: for -300, neg is 300, so entries 1 and 2 are blended with fraction 44. A
      // positive angle gives a negative index.
      int lo = this.colorData[neg >> 8];
      return lo + ((this.colorData[1 + (neg >> 8)] - lo) * (neg - (neg & -256)) >> 8);
   }

   public final int cosLookup(int angleValue) {
      return this.colorData[-angleValue];
   }

   public final int nextRandom() {
      // Spans the full int range, so results can be negative.
      return this.random.nextInt();
   }

   private void endEngineTick(boolean enabled) {
      this.charNode.updateVolume();
   }

   private void updateEngine() {
      this.charNode.releasePlayers();
   }

   private void resetEngine() {
      this.charNode.stopAllSounds();
   }

   private void releaseRenderTarget() {
      this.graphics3D.releaseTarget();
   }

   private void bindRenderTarget() {
      // Depth buffering is requested with hint 0; each bind must be matched by
      // releaseRenderTarget, as renderScene does.
      this.graphics3D.bindTarget(screenGraphics, true, 0);
      this.graphics3D.clear(this.background);
      this.graphics3D.setCamera(this.camera, this.cameraTransform);
   }

   private String textFileName(int index) {
      // Rows are text categories 0 to 3 and columns are languageIndex 0 to 4; index 1 with
      // language 2 gives "text_itl_controls.txt". The table is rebuilt on each call.
      return (new String[][]{{"text_eng_gamemodes.txt", "text_fre_gamemodes.txt", "text_itl_gamemodes.txt", "text_ger_gamemodes.txt", "text_spn_gamemodes.txt"}, {"text_eng_controls.txt", "text_fre_controls.txt", "text_itl_controls.txt", "text_ger_controls.txt", "text_spn_controls.txt"}, {"text_eng_about.txt", "text_fre_about.txt", "text_itl_about.txt", "text_ger_about.txt", "text_spn_about.txt"}, {"text_eng_credits.txt", "text_fre_credits.txt", "text_itl_credits.txt", "text_ger_credits.txt", "text_spn_credits.txt"}})[index][this.languageIndex];
   }

   private void drawCornerRight(int x, int y) {
      // The clip is reset to the whole screen because fillClippedRect leaves the stored view
      // rectangle applied.
      screenGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      screenGraphics.setColor(255, 174, 64);
      int x2 = x + 2;
      // Five rows make a triangle whose point is at (x, y+2) and whose flat side is the column
      // x+2.
      screenGraphics.drawLine(x2, y, x2, y);
      screenGraphics.drawLine(x + 1, y + 1, x2, y + 1);
      screenGraphics.drawLine(x, y + 2, x2, y + 2);
      screenGraphics.drawLine(x + 1, y + 3, x2, y + 3);
      screenGraphics.drawLine(x2, y + 4, x2, y + 4);
   }

   private void drawCornerLeft(int x, int y) {
      screenGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      screenGraphics.setColor(255, 174, 64);
      // Mirror of drawCornerRight: the flat side is column x and the point is at (x+2, y+2).
      screenGraphics.drawLine(x, y, x, y);
      screenGraphics.drawLine(x, y + 1, x + 1, y + 1);
      screenGraphics.drawLine(x, y + 2, x + 2, y + 2);
      screenGraphics.drawLine(x, y + 3, x + 1, y + 3);
      screenGraphics.drawLine(x, y + 4, x, y + 4);
   }

   private void drawArrowUp(int x, int y) {
      screenGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      screenGraphics.setColor(255, 174, 64);
      // Base from x-2 to x+2 on row y, with the apex three rows up at (x, y-3) and a centre line
      // filling the middle.
      screenGraphics.drawLine(x - 2, y, x + 2, y);
      screenGraphics.drawLine(x - 2, y, x, y - 3);
      screenGraphics.drawLine(x + 2, y, x, y - 3);
      screenGraphics.drawLine(x, y - 1, x, y - 2);
   }

   private void drawArrowDown(int x, int y) {
      screenGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      screenGraphics.setColor(255, 174, 64);
      // Same shape as drawArrowUp, with the apex three rows down at (x, y+3).
      screenGraphics.drawLine(x - 2, y, x + 2, y);
      screenGraphics.drawLine(x - 2, y, x, y + 3);
      screenGraphics.drawLine(x + 2, y, x, y + 3);
      screenGraphics.drawLine(x, y + 1, x, y + 2);
   }

   private void drawStatusBar() {
      // Uses the bottom 22 rows: black at height-22, white below it, three rows of one colour,
      // then the rest. For a 320-row screen the last fill covers rows 303 to 319.
      int y = this.screenHeight - 22;
      int y1 = y + 1;
      this.fillClippedRect(0, y, this.screenWidth, 1, 0);
      this.fillClippedRect(0, y1, this.screenWidth, 1, 16777215);
      int y2 = y1 + 1;
      this.fillClippedRect(0, y2, this.screenWidth, 3, 6646889);
      int x = this.screenWidth;
      int y3 = y2 + 3;
      this.fillClippedRect(0, y3, x, this.screenHeight - y3, 5592405);
   }

   private void drawHeaderBar(int y) {
      // The 26-row band leaves black rows y, y+1, y+24 and y+25, and white rows at y+2 and y+23
      // around the 20 coloured rows.
      this.fillClippedRect(0, y, this.screenWidth, 26, 0);
      y += 2;
      this.fillClippedRect(0, y, this.screenWidth, 22, 16777215);
      this.fillClippedRect(0, y + 1, this.screenWidth, 20, 6646889);
   }

   private void drawPanelFrame(int y) {
      // The first fill covers everything from y down, and the later fills draw the border over it.
      this.fillClippedRect(0, y, this.screenWidth, this.screenHeight - y, 5918286);
      this.fillClippedRect(0, y, this.screenWidth, 1, 5918286);
      ++y;
      this.fillClippedRect(0, y, this.screenWidth, 1, 16777215);
      ++y;
      // The 2-row and 74-row fills use the same colour, so they form one 76-row band from y+2 to
      // y+77.
      this.fillClippedRect(0, y, this.screenWidth, 2, 6708830);
      y += 2;
      this.fillClippedRect(0, y, this.screenWidth, 74, 6708830);
      y += 74;
      this.fillClippedRect(0, y, this.screenWidth, 1, 16777215);
      // A white row at y+78 comes first, then a 9-row strip starting 8 pixels from the left.
      this.fillClippedRect(8, y + 1, this.screenWidth, 9, 4340282);
   }

   private void drawCenteredText(int index) {
      // Draws the whole string with x at half the screen width and y at 2, passing 1 as the last
      // drawText argument.
      this.font.drawText(this.strings[index], 0, this.strings[index].length(), this.screenWidth >> 1, 2, 1);
   }

   private void setDisplayText(String text) {
      // The previous mode must be saved into savedDialogMode before it is overwritten. wrappedLines
      // takes whatever wrapLines returns for a width 40 pixels narrower than the screen.
      this.savedDialogMode = this.dialogMode;
      this.dialogMode = 4;
      this.column = 0;
      this.currentText = text;
      this.wrappedLines = this.font.wrapLines(this.currentText, 0, this.currentText.length(), this.screenWidth - 40, this.panelY + 3, 1, 0);
      this.listIndex = 0;
      this.optionCount = this.pageLines;
   }

   private void setTextFromTable(int index) {
      // The previous mode is kept in savedDialogMode before mode 4 is set.
      this.savedDialogMode = this.dialogMode;
      this.dialogMode = 4;
      this.column = 0;
      this.currentText = this.strings[index];
      // The wrap width leaves three panel margins, and text starts 5 rows below panelY. listIndex
      // 0 and optionCount = pageLines restart paging at the top.
      this.wrappedLines = this.font.wrapLines(this.strings[index], 0, this.strings[index].length(), this.screenWidth - this.panelMargin * 3, this.panelY + 5, 1, 0);
      this.listIndex = 0;
      this.optionCount = this.pageLines;
   }

   private void setTextFromTableAlt(int index) {
      this.savedDialogMode = this.dialogMode;
      // Same as setTextFromTable except for dialog mode 5.
      this.dialogMode = 5;
      this.column = 0;
      this.currentText = this.strings[index];
      this.wrappedLines = this.font.wrapLines(this.strings[index], 0, this.strings[index].length(), this.screenWidth - this.panelMargin * 3, this.panelY + 5, 1, 0);
      this.listIndex = 0;
      this.optionCount = this.pageLines;
   }

   private void resetSelection() {
      // Cached names and indices are dropped, and the two colours are taken again from grayColor
      // and drawColor.
      this.cachedNames = null;
      this.cachedIndices = null;
      this.centered = false;
      this.endShown = false;
      this.dialogMode = 0;
      this.textColor = this.grayColor;
      this.accelX = this.drawColor;
   }

   public final void stopGame() {
      // namingEnabled is cleared only after shutdown has run.
      this.shutdown();
      this.namingEnabled = false;
   }

   private void releaseGraphics() {
      // screenGraphics is static and used by all the 2D helpers, so drawing after this throws
      // NullPointerException until it is set again.
      screenGraphics = null;
      this.backGraphics = null;
      this.backBuffer = null;
   }

   public final void shutdown() {
      this.suspended = false;
      // The flags are set before finishShutdown runs.
      this.backlightOn = true;
      this.finishShutdown();
   }

   private void repaintNow() {
      this.waitIconShown = true;
      // serviceRepaints blocks until paint finishes, so waitIconShown is true only during that
      // synchronous paint. repaintAgain then makes the next key release or visibility change request
      // one more repaint.
      this.repaint();
      this.serviceRepaints();
      this.waitIconShown = false;
      this.repaintAgain = true;
   }

   private void setDefaultSound() {
      // Same result as applySoundLevel(1).
      this.soundEnabled = true;
      this.soundLevel = 1;
   }

   private void clearMessage() {
      this.messageEnd = 0;
      // -1 is used as the value for no message sprite.
      this.messageSprite = -1;
   }

   private void incrementFrameCounter() {
      ++this.exitY;
   }

   private void createOffscreen() {
      // Sized from the stored screen dimensions at the time of the call.
      this.backBuffer = Image.createImage(this.screenWidth, this.screenHeight);
      this.backGraphics = this.backBuffer.getGraphics();
   }

   private static String nrfFileName(int id) {
      // Only ids 9, 10 and 13 have a file; any other id logs and returns null, so callers get
      // null.
      switch(id) {
      case 9:
         return "2f2fFinishLose.nrf";
      case 10:
         return "2f2fFinishWin.nrf";
      case 13:
         return "2F2FLowStart.nrf";
      default:
         logAssertLine(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 1470);
         return null;
      }
   }

   private static void logOrPrompt(String prefix, String text) {
      // The condition is constant false, so output goes to System.out as prefix followed by text.
      if(0 != 0) {
         if(!exitRequested) {
            if(!debugFlag) {
               text = statusText;
            }

            // 131072 is TextField.UNEDITABLE, with at most 1000 characters.
            TextBox box = new TextBox("", text, 1000, 131072);
            Display.getDisplay(midlet).setCurrent(box);
            exitRequested = true;
         }
      } else {
         System.out.println(prefix.concat(text));
      }

   }

   /**
    * These three tests compare the static bonusType, which is shared by all instances.
    */
   public static boolean isModeOne() {
      return bonusType == 1;
   }

   public static boolean isModeThree() {
      return bonusType == 3;
   }

   public static boolean isModeTwo() {
      return bonusType == 2;
   }

   private static int findKeyframe(short[][] keys, int count, int time) {
      // Returns -1 for a zero count, a null array or a null first key.
      if(count != 0 && keys != null && keys[0] != null) {
         int best = 0;
         int next = 0;

         // keys[i][0] is a time in ascending order. With times {0, 10, -1, 30}, count 4 and time
         // 15, the -1 entry is skipped and the result is 1. A time before the first key still
         // gives 0.
         while(next < count - 1 && time >= keys[next][0]) {
            // skip entries marked with a negative time
            for(next = best + 1; keys[next][0] < 0; ++next) {
               ;
            }

            if(time >= keys[next][0]) {
               best = next;
            }
         }

         return best;
      } else {
         return -1;
      }
   }

   public static Texture2D createTexture(String name, Image image, boolean smooth) {
      // Names beginning "/a_" or "/A_" always get an RGBA image (100); otherwise smooth chooses
      // RGBA or RGB (99).
      if(name.startsWith("/a_") || name.startsWith("/A_")) {
         smooth = true;
      }

      Image2D img;
      if(smooth) {
         img = new Image2D(100, image);
      } else {
         img = new Image2D(99, image);
      }

      Texture2D texture = new Texture2D(img);
      // Base-level mipmap with nearest filtering, repeat wrapping on both axes and replace
      // blending.
      texture.setFiltering(208, 210);
      texture.setWrapping(241, 241);
      texture.setBlending(228);
      return texture;
   }

   private void setFieldOfView(float fov) {
      Camera cam;
      float aspect;
      // Bit 8192 of flags selects the play aspect ratio. The near plane is 0.5 and there is
      // no practical far limit.
      if((this.flags & 8192) == 0) {
         cam = this.camera;
         aspect = this.aspectRatio;
      } else {
         cam = this.camera;
         aspect = this.playAspectRatio;
      }

      cam.setPerspective(fov, aspect, 0.5F, Float.MAX_VALUE);
   }

   private void clearBuffers() {
      // Dropping the references lets the collector reclaim the arrays; arrays that are already
      // null are left alone.
      if(this.propMeshIds != null) {
         this.propMeshIds = null;
         this.propMeshIds = null;
      }

      if(this.propPlacements != null) {
         this.propPlacements = null;
         this.propPlacements = null;
      }

      if(this.mapRowOffsets != null) {
         this.mapRowOffsets = null;
         this.mapRowOffsets = null;
      }

   }

   private void updatePhase() {
      // Only phase 4 moves on, and only once stateTime is more than 27000 past menuCursor; for
      // example 1000 and 28001.
      switch(this.charCount) {
      case 4:
         if(this.stateTime - this.menuCursor > 27000) {
            this.charCount = 5;
         }
      default:
      }
   }

   private void resetRootNode() {
      if(this.actors[0].isHuman) {
         Car rootNode = this.actors[0];
         // Subtract 2^23, wrap into 24 bits, then add 2^23 back. Yaw 100 becomes -8388508, then
         // 8388708, then 16777316, which is 100 + 2^24, so yaw lands in [2^23, 3*2^23).
         rootNode.yaw -= 8388608;
         rootNode = this.actors[0];
         rootNode.yaw &= 16777215;
         rootNode = this.actors[0];
         rootNode.yaw += 8388608;
         this.actors[0].isHuman = false;
      }

      // cameraNode is always marked dirty, even when the actor is not human, and mode 4 is entered
      // unless already active.
      this.cameraNode.dirty = true;
      if(this.state != 4) {
         this.setMode(4);
      }

   }

   private int nextFrameValue() {
      // Mode 3 reads frameTable row 0 and mode 4 reads frameList, both advancing cursor; any other
      // mode returns 0 without advancing.
      if(this.frameMode == 3) {
         int colorIndex = this.cameraNode.colorIndex;
         return this.frameTable[0][this.cursor++];
      } else if(this.frameMode == 4) {
         return this.frameList[this.cursor++];
      } else {
         return 0;
      }
   }

   private boolean checkUnityDemo() {
      // The property must be exactly "Y"; a missing property or any other value clears demoMode.
      if(this.midlet.getAppProperty("UNITYDEMOMODE") != null && this.midlet.getAppProperty("UNITYDEMOMODE").equals("Y")) {
         this.demoMode = true;
         return true;
      } else {
         this.demoMode = false;
         return false;
      }
   }

   private void renderScene() {
      this.angle = 0;
      // Both the stored clip and the live clip are reset, so later fillClippedRect calls also
      // cover the full screen.
      this.setClipRect(0, 0, this.screenWidth, this.screenHeight);
      screenGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      this.worldTransform.setIdentity();
      this.worldTransform.postTranslate(0.0F, 0.2390625F, -3.90625F);
      // M3G postRotate takes degrees: knockbackY tilts about X, and hitFrames >> 5 turns about Y,
      // so 320 gives 10 degrees.
      this.worldTransform.postRotate(this.knockbackY, 1.0F, 0.0F, 0.0F);
      this.worldTransform.postRotate(this.hitFrames >> 5, 0.0F, 1.0F, 0.0F);
      this.setFieldOfView(90.0F);
      this.cameraTransform.setIdentity();
      this.bindRenderTarget();
      if(this.onWall) {
         // skid is cleared before each render, and the car is drawn only when onWall is set.
         // Release still runs after the bind either way.
         this.commandQueue.skid = 0;
         this.commandQueue.renderCar(0, this.worldTransform, false);
      }

      this.releaseRenderTarget();
   }

   public final void startGame() {
      this.lastTime = System.currentTimeMillis();
      System.currentTimeMillis();
      // Only the first call starts a thread; later calls just reset lastTime.
      if(this.gameThread == null) {
         this.active = true;
         this.assetsLoaded = false;
         this.gameThread = new Thread(this);
         this.gameThread.start();
      }

   }

   private void clearSaveFlag() {
      if(this.collided) {
         this.collided = false;
      }

   }

   private void stopMusic() {
      // setFrameRate(420) is called even when disposed; only releasing players depends on
      // disposed.
      this.charNode.setFrameRate(420);
      if(!this.disposed) {
         this.updateEngine();
      }

   }

   private void returnToMenu() {
      // Pause state 3 is not left here; any other state switches to the mode kept in animIndex.
      if(this.state != 3) {
         this.setMode(this.animIndex);
      }

   }

   private void enterPauseMenu() {
      this.buttonMask = 0;
      // State 2 stops music and sounds instead of pausing. previousState is not overwritten while
      // already in state 3, so the state to return to survives a second pause.
      if(this.state != 2) {
         if(this.state != 3) {
            this.previousState = this.state;
         }

         this.setMode(3);
      } else {
         this.escapePressed = true;
         this.stopMusic();
         this.resetEngine();
      }

   }

   public final synchronized void hideNotify() {
      // Sounds stop and any pending repaint is issued before state is reset and paused is set.
      System.gc();
      this.resetEngine();
      if(this.repaintAgain) {
         this.repaintAgain = false;
         this.repaint();
      }

      this.resetState(false);
      this.paused = true;
   }

   public final synchronized void showNotify() {
      this.paused = false;
      // lastTime restarts from now, then state is restored with resetState(true).
      this.lastTime = System.currentTimeMillis();
      this.resetState(true);
      if(this.repaintAgain) {
         this.repaintAgain = false;
         this.repaint();
      }

   }

   public final synchronized void keyReleased(int keyCode) {
      // Bit 8192 is tested first, so when both 8192 and 4096 are set only the state-1 branch can
      // run.
      int mask = keyToMask(keyCode);
      if(this.dirty) {
         if((this.flags & 8192) != 0) {
            if(this.state == 1) {
               this.buttonMask &= ~mask;
               this.encodingFlag = 0;
               this.colorKey = 0;
            }
         } else if((this.flags & 4096) != 0) {
            this.dragStart = 0;
            this.encodingFlag = 0;
            this.colorKey = 0;
         }
      }

      // Issues the one repaint that repaintNow left pending.
      if(this.repaintAgain) {
         this.repaintAgain = false;
         this.repaint();
      }

   }

   private void setFrameMode(int value) {
      this.cursor = 0;
      // cursor always restarts at 0, and cursorX is kept only for mode 3.
      if(value != 3) {
         this.cursorX = 0;
      }

      this.frameMode = value;
   }

   private void applyFlags(int value) {
      // The scene is unloaded unless both bits 2048 and 4096 of the old flags are set; with flags
      // 0x1800 unloading is skipped.
      if((this.flags & 6144) != 6144) {
         this.unloadScene();
      }

      System.gc();
      this.flags = value;
      this.loadScene();
   }

   private void startLevel(int level) {
      // A level of zero or below puts each of the first childCount traffic cars into state 4 and
      // enters mode 5. A positive level positions actor 0 and may enter mode 4 through
      // resetRootNode.
      if(level <= 0) {
         for(int i = 0; i < this.cameraNode.childCount; ++i) {
            // trafficCars must hold at least cameraNode.childCount entries.
            this.trafficCars[i].state = 4;
         }

         this.setMode(5);
      } else {
         this.activeIndex = level;
         this.actors[0].posX = this.cameraNode.posY;
         this.resetRootNode();
      }

   }

   private void applySoundLevel(int level) {
      this.soundLevel = level;
      boolean on;
      if(level <= 0) {
         on = false;
      } else {
         on = true;
      }

      // soundEnabled is true exactly when level is above zero.
      this.soundEnabled = on;
   }

   public static int indexOfChar(String text, int start, int end, char target) {
      // Returns end when the character is absent, or start unchanged when start >= end; for "a,b"
      // from 0 to 3, ',' gives 1.
      while(start < end && text.charAt(start) != target) {
         ++start;
      }

      return start;
   }

   // The first char holds the count; values above 32767 are stored as negatives.
   public static int[] parseIntArray(int offset, String text) {
      char length = text.charAt(offset);
      int pos = offset + 1;
      int[] values = new int[length];

      for(int i = 0; i < length; ++i) {
         int value = text.charAt(pos);
         ++pos;
         if(value > '\u7fff') {
            value = '\u7fff' - value;
         }

         values[i] = value;
      }

      return values;
   }

   public final String transformText(String text) {
      int length = text.length();
      char[] chars = text.toCharArray();

      for(int i = 0; i < length; ++i) {
         // Each encodeChar result is cut to 16 bits, and the returned string has the same length.
         chars[i] = (char)this.encodeChar(chars[i]);
      }

      return new String(chars);
   }

   private void drawLabel(int index, int mode) {
      this.font.setColorRgb(16777215);
      int x;
      Car target;
      String label;
      int length;
      int y;
      int align;
      // Mode 0 draws at x 3 with last argument 0, and any other mode draws at screenWidth - 3 with
      // last argument 2; both are 25 rows above the bottom in white.
      if(mode == 0) {
         x = 0;
         target = this.font;
         label = this.strings[index];
         length = this.strings[index].length();
         y = this.screenHeight - 25;
         align = 3;
      } else {
         target = this.font;
         label = this.strings[index];
         length = this.strings[index].length();
         align = this.screenWidth - 3;
         y = this.screenHeight - 25;
         x = 2;
      }

      target.drawText(label, 0, length, align, y, x);
   }

   private void initVertices(short[] verts, int count, int seed) {
      for(int i = 0; i < count; ++i) {
         // verts needs count * 5 entries: three coordinates with the second negated, slot 3 set to
         // -1 and slot 4 set to 0.
         int base = i * 5;
         verts[base + 0] = this.readShort(seed);
         verts[base + 1] = (short)(-this.readShort(seed));
         verts[base + 2] = this.readShort(seed);
         verts[base + 3] = -1;
         verts[base + 4] = 0;
      }

   }

   private void projectVertices(short[] verts, int count) {
      int y = -1;
      this.enemyNode.initDefaults();
      int x = -1;

      for(int i = 0; i < count; ++i) {
         // initDefaults is called again whenever the previous shifted coordinates differ from the
         // node's trackSegment and carIdField; the first pass compares against -1.
         if(x != this.enemyNode.trackSegment || y != this.enemyNode.carIdField) {
            this.enemyNode.initDefaults();
         }

         x = verts[i * 5 + 0] << 12;
         // Negating again restores the sign that initVertices flipped. The raycast's roadEdge
         // replaces the -1 placeholder in slot 3.
         y = -verts[i * 5 + 1] << 12;
         this.collisionNode.raycastTrack(x, y, this.enemyNode);
         verts[i * 5 + 3] = this.enemyNode.roadEdge;
      }

   }

   private void drawNumber(int[] glyphs, int value, int x, int y, int digits, int step) {
      // Digits are drawn right to left; 42 with 4 digits draws 2, 4, 0, 0 moving left by step. A
      // value of zero or below draws only zeros, and longer numbers are drawn in full.
      while(value > 0) {
         this.drawSpriteAt(glyphs[value % 10], x, y);
         x -= step;
         value /= 10;
         --digits;
      }

      while(digits > 0) {
         this.drawSpriteAt(glyphs[0], x, y);
         x -= step;
         --digits;
      }

   }

   private String ellipsizeText(String text, int start, int end) {
      int length = text.length();
      int width = this.font.measureText(text, 0, length);
      int dotsWidth = this.font.measureText("...", 0, 3);
      new String(text);
      // The space available is end - start; text that fits is returned unchanged.
      if(width <= end - start) {
         return text;
      } else {
         // One character is dropped per pass until text plus "..." fits; with 50 pixels and
         // 9-pixel dots, text is trimmed to 41 or less. The space must be at least the width of
         // "...".
         for(; width + dotsWidth > end - start; width = this.font.measureText(text, 0, length)) {
            text = text.substring(0, length - 1);
            length = text.length();
         }

         return new StringBuffer().append(text).append("...").toString();
      }
   }
}
