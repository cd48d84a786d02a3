/*
 * Loads the text for a language, runs scripted story events, runs the entry actions for each game
 * state, and draws a race frame from a camera placed behind the player. setState stores the new
 * state and runs its setup. For state 8 it reads the next script value and passes it to
 * handleEvent, which can call setState(1) or setState(7) in turn. renderFrame calls updateCamera
 * first, except in states 7 and 3. updateCamera rebuilds cameraTransform from cameraPosX/Y/Z,
 * angle, fogStart, fogEnd, fogColor and checkpointIndex. renderFrame then draws the tiled
 * background, track segments, props, cars and HUD, in that order.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexBuffer;

// The game canvas: switches language text, changes game state and positions the camera.
public final class Game extends Canvas implements Runnable {

    /**
     * Shared 2D target: renderFrame sets its clip to the 3D viewport between the 48-pixel top band
     * and the 22-pixel bottom band.
     */
    public static Graphics screenGraphics;
    /**
     * Set by setLanguage to the memory-full message for the chosen language; an unknown language
     * index leaves it unchanged.
     */
    public static String statusText;
    public CompositingMode blendMode;
    public int flags;
    public int stateTime;
    public boolean disposed;
    public Car font;
    public Appearance[] appearances;
    public VertexBuffer[] vertexBuffers;
    public TriangleStripArray[] stripArrays;
    public Mesh[] propMeshes;
    public int[] cameraOffset;
    public byte[][] rawData;
    public long lastTime;
    public boolean dirty;
    public int screenWidth;
    public int screenHeight;
    public boolean dirty2;
    public int clipHeight;
    public int columnCount;
    public int animTick;
    public int raceTimer;
    public int[] spriteTable;
    public int totalTimer;
    public int animCounter;
    public int frameDuration;
    public int cursorX;
    public int cursorY;
    public int cursor;
    public boolean needsReset;
    public int frameMode;
    public int endFrame;
    public int currentPart;
    public int partCount;
    public int buttonMask2;
    public boolean actionPending;
    public int pendingAction;
    public int elapsedMs2;
    public int buttonMask;
    public Transform cameraTransform;
    public Graphics3D graphics3D;
    public Camera camera;
    public Transform propTransform;
    public Transform modelTransform;
    public Transform transform;
    /**
     * Receives the 16 row-major values from Transform.get in renderFrame, so it needs at least 16
     * elements; only entries 7 and 15 are read.
     */
    public float[] matrixValues;
    public Graphics backGraphics;
    public int state;
    public int elapsedMs;
    public long bytesRead;
    public int lapTime;
    public int configVersion;
    public int previousState;
    public int loadingStage;
    public boolean escapePressed;
    public int currentIndex;
    public int cameraPosX;
    public int cameraPosZ;
    public int cameraPosY;
    public int fixedHeading;
    /**
     * Recomputed by updateCamera each call and clamped to the range 40 to 120; it also sets the
     * probe distance ahead of the car.
     */
    public float fieldOfView;
    public int viewCounter;
    public Car board;
    public Car cameraNode;
    public Car[] actors;
    public Car[] sortedCars;
    public Car[] allCars;
    public boolean visible;
    public Car bossNode;
    /**
     * Heading in units of 2^24 per turn: multiplying by 2.1457672e-05 gives degrees (16777216 ×
     * 2.1457672e-05 = 360), and angle >> 8 gives the 65536-step index used by interpolateSin and
     * sinAngle.
     */
    public int angle;
    public int baseHeading;
    public int viewDistance;
    public int fogStart;
    public int fogEnd;
    public int fogColor;
    public int checkpointIndex;
    public int cameraPreset;
    public int cooldown;
    public Car collisionNode;
    public int languageIndex;
    public String[] strings;
    public int propCount;
    public short[] propMeshIds;
    /**
     * Four ints per prop (x, y, z, heading) in world units, which are 1/256 of a 3D unit, the same
     * scale as cameraPosX/Y/Z.
     */
    public int[] propPlacements;
    public int stepAccumulator;
    public int pauseRow;
    public boolean gameOver;
    public byte dialogMode;
    public short frameCount;

    /**
     * Records the language in languageIndex and configVersion, then loads 277 strings into the
     * existing strings array. Any index outside 0 to 4 falls back to the English file. A short
     * count is logged, and exceptions or errors while loading are logged and not rethrown, so the
     * method still goes on to choose the status message.
     */
    private void setLanguage(int language) {
        languageIndex = language;
        this.configVersion = language;
        try {
            final String[] strings = this.strings;
            String fileName;
            switch (languageIndex) {
                case 0: {
                    fileName = "text_eng.txt";
                    break;
                }
                case 1: {
                    fileName = "text_fre.txt";
                    break;
                }
                case 2: {
                    fileName = "text_itl.txt";
                    break;
                }
                case 3: {
                    fileName = "text_ger.txt";
                    break;
                }
                case 4: {
                    fileName = "text_spn.txt";
                    break;
                }
                default: {
                    fileName = "text_eng.txt";
                    break;
                }
            }
            // loadStrings returns how many entries it filled; anything other than exactly 277 is
            // reported but still kept.
            if (loadStrings(strings, fileName, 277) != 277) {
                logAssertLine(0, "d:\\ptotest\\ff_fugitive_low\\src\\gametext.hpp", 96); // 0x60
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            logAssertFailure(0, "d:\\ptotest\\ff_fugitive_low\\src\\gametext.hpp", 99, e1.toString()); // 0x63
        } catch (Error e2) {
            logAssertFailure(0, "d:\\ptotest\\ff_fugitive_low\\src\\gametext.hpp", 99, e2.toString()); // 0x63
        }
        String message;
        switch (language) {
            case 0: {
                String text = Car.sharedText;
                if (0 != 0) {
                    message = "Memory is full. Please ensure all applications and data connections  are closed and try     again. If this problem  persists try  turning the   phone off and on again. If this problem still  persists please contact help@publisher.example.";
                } else {
                    message = "Memory is full. Please ensure all applications and data connections are closed and try again. If this problem persists try turning the phone off and on again. If this problem still persists please contact help@publisher.example";
                }
                break;
            }
            case 1: {
                String text = Car.sharedText;
                if (0 == 0) {
                    message = "M\u00e9moire pleine. V\u00e9rifie que toutes les applications et les connections de donn\u00e9es sont d\u00e9sactiv\u00e9es et r\u00e9essaie. Si le probl\u00e8me persiste, essaie d'\u00e9teindre et de rallumer ton t\u00e9l\u00e9phone. Si ce probl\u00e8me continue, contacte help@publisher.example";
                } else {
                    message = "M\u00e9moire pleine. V\u00e9rifie que toutes les        applications et les    connections de donn\u00e9es sont d\u00e9sactiv\u00e9es et    r\u00e9essaie.Si le probl\u00e8me persiste, essaie      d'\u00e9teindre et de       rallumer ton t\u00e9l\u00e9phone. Si ce probl\u00e8me        continue, contacte     help@publisher.example";
                }
                break;
            }
            case 2: {
                String text = Car.sharedText;
                if (0 == 0) {
                    message = "Memoria piena. Chiudere tutte le applicazioni e connessioni e ritentare. Se il problema persiste, spegnere e riaccendere il telefono. Se neanche ci\u00f2 dovesse risolvere, contattare help@publisher.example";
                } else {
                    message = "Memoria piena.         Chiudere tutte le      applicazioni e         connessioni e          ritentare. Se il       problema persiste,     spegnere e riaccendere il telefono. Se neanche ci\u00f2 dovesse risolvere, contattare             help@publisher.example";
                }
                break;
            }
            case 3: {
                String text = Car.sharedText;
                if (0 != 0) {
                    message = "Speicher ist voll.     Stelle sicher, dass    alle Anwendungen und   Datenverbindungen      beendet wurden, und    versuche es erneut.    Gibt es weiterhin      Probleme, schalte das  Handy aus und wieder   ein, oder schreibe an  help@publisher.example";
                } else {
                    message = "Speicher ist voll. Stelle sicher, dass alle Anwendungen und Datenverbindungen beendet wurden, und versuche es erneut. Gibt es weiterhin Probleme, schalte das Handy aus und wieder ein, oder schreibe an help@publisher.example";
                }
                break;
            }
            case 4: {
                String text = Car.sharedText;
                if (0 == 0) {
                    message = "Memoria llena. Aseg\u00farate de que todas las aplicaciones y conexiones est\u00e1n cerradas e int\u00e9ntalo de nuevo. Si el problema persiste apaga el tel\u00e9fono y vu\u00e9lvelo a encender. Si el problema todav\u00eda persiste, contacta help@publisher.example";
                } else {
                    message = "Memoria llena.         Aseg\u00farate de que todas las aplicaciones y     conexiones est\u00e1n       cerradas e int\u00e9ntalo de nuevo. Si el problema persiste apaga el      tel\u00e9fono y vu\u00e9lvelo a  encender. Si el        problema todav\u00eda       persiste, contacta     help@publisher.example";
                }
                break;
            }
            // Unknown language codes leave statusText as it was, even though the English text file
            // was loaded above.
            default:
                return;
        }
        statusText = message;
    }

    /**
     * Handles one script event code read by setState in state 8, or a code passed directly. It
     * returns true when the event was consumed, except for -99 and -5, which return false.
     * frameDuration is cleared on entry and set to 1 only by event -1.
     */
    private boolean handleEvent(int event) {
        frameDuration = 0;
        boolean isHandled = false;
        switch (event) {
            case -99: {
                break;
            }
            // Ends the story step. Unless frameMode is 3, it clears the camera node's flip and
            // restores the board's profile from cameraNode.raceDelta before leaving the screen.
            case -5: {
                if (frameMode != 3) {
                    cameraNode.flipped = false;
                    final Car car = board;
                    car.profileValue = cameraNode.raceDelta;
                    car.resetProfile();
                }
                cursor = 0;
                try {
                    // 6144 is 2048 | 4096; the screen changes only when at least one of those two
                    // flag bits is clear, to 4098 after a game over and otherwise to 4097.
                    if ((flags & 6144) != 6144) {
                        if (!gameOver) {
                            changeScreen(4097);
                        } else {
                            changeScreen(4098);
                        }
                    }
                    isHandled = false;
                } catch (Exception e1) {
                    e1.printStackTrace();
                    logAssertFailure(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_story_share.hpp", 530, e1.toString()); // 0x212
                    isHandled = false;
                } catch (Error e2) {
                    logAssertFailure(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_story_share.hpp", 530, e2.toString()); // 0x212
                }
                break;
            }
            case -4: {
                setState(1);
                isHandled = true;
                break;
            }
            // Sets up a race from the script. The first value is the camera target, the second is
            // the actor count, and then one value follows for each actor. The count must not
            // exceed the length of actors.
            case -2: {
                int x = nextFrameValue();
                repaintNow();
                setCameraTarget(x, 8);
                resetCameraFor(0);
                int val2 = nextFrameValue();
                for (int i = 0; i < val2; i++) {
                    x = nextFrameValue();
                    actors[i].isHuman = false;
                    actors[i].destroyed = false;
                    // The value picks the shadow's colouring: above 255 it is passed whole as a
                    // paint scheme (for example 0x103 gives scheme 259, and the low byte 3 is used
                    // for appearance and difficulty). Values 4 to 255 clear colours 1 to 3 to -1,
                    // and values 0 to 3 use scheme -1.
                    if (x > 0xff) {
                        Car shadow;
                        shadow = actors[i].shadow;
                        shadow.setPaintScheme(x);
                    } else if (x >= 4) {
                        Car shadow4;
                        shadow4 = actors[i].shadow;
                        shadow4.colors[3] = -1;
                        shadow4.colors[1] = -1;
                        shadow4.colors[2] = -1;
                    } else {
                        Car shadow5;
                        shadow5 = actors[i].shadow;
                        shadow5.setPaintScheme(-1);
                    }
                    actors[i].shadow.setCarAppearance(x & 255, false, true);
                    actors[i].setDifficulty(x & 255);
                }
                // Entering state 7 runs its setup at once, which loads model data for the actors
                // just configured.
                setState(7);
                isHandled = true;
                break;
            }
            // Shows a text page: two script values give the cursor row and a string index into
            // strings, which must be below the 277 loaded entries.
            case -1: {
                cursorY = nextFrameValue();
                cursorX = nextFrameValue();
                frameDuration = 1;
                Car car = font;
                String content = strings[cursorX];
                // Wraps the chosen string to screenWidth - 24 pixels wide and (screenHeight >> 1)
                // + 15 high; the wrap result is stored in endFrame, and paging restarts at part 0
                // of 2.
                endFrame = car.wrapLines(content, 0, content.length(), screenWidth - 24, (screenHeight >> 1) + 15, 1, 0);
                currentPart = 0;
                partCount = 2;
                isHandled = true;
                break;
            }
            // Any other code is logged and treated as handled, so the script does not stall on it.
            default: {
                logAssertLine(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_story_share.hpp", 553); // 0x229
                isHandled = true;
                break;
            }
        }
        return isHandled;
    }

    /**
     * Stores the state and runs its entry actions, each guarded so a failure is logged rather than
     * thrown. The state is cast to byte, so codes outside -128 to 127 wrap. Every state except 3
     * repaints first and opens the pause menu afterwards if escape was pressed during setup.
     */
    public final void setState(int i) {
        state = (byte) i;
        if (i != 3) {
            repaintNow();
        }
        try {
            // Race start: clears timers and input, sets bytesRead 1000 below elapsedMs, hands
            // actor 0 to the player, and runs two updateGame(100) steps before the first drawn
            // frame.
            if (i == 1) {
                try {
                    stepAccumulator = 0;
                    buttonMask = 0;
                    lapTime = 0;
                    bytesRead = (long) (elapsedMs - 1000);
                    clearMessage();
                    totalTimer = 0;
                    actors[0].isHuman = true;
                    actors[0].shadow.active = true;
                    for (int loopIndex = 0; loopIndex < 2; loopIndex++) {
                        updateGame(100);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    logAssertFailure(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 708, e1.toString()); // 0x2c4
                } catch (Error e2) {
                    logAssertFailure(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 708, e2.toString()); // 0x2c4
                }
            } else if (i == 2) {
                try {
                    repaintNow();
                    // Clearing escapePressed here means the pause check at the end of this method
                    // never fires for state 2.
                    loadingStage = -2;
                    buttonMask = 0;
                    escapePressed = false;
                } catch (Exception e1) {
                    e1.printStackTrace();
                    logAssertFailure(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 716, e1.toString()); // 0x2cc
                } catch (Error e2) {
                    logAssertFailure(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 716, e2.toString()); // 0x2cc
                }
            } else if (i == 3) {
                // State 3 stops music and resets the engine; it skips both repaints and the pause
                // check at the end.
                try {
                    buttonMask = 0;
                    stateTime = 0;
                    actionPending = false;
                    pendingAction = 0;
                    stopMusic();
                    resetEngine();
                    pauseRow = 0;
                    dialogMode = 0;
                } catch (Exception e1) {
                    e1.printStackTrace();
                    logAssertFailure(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 724, e1.toString()); // 0x2d4
                } catch (Error e2) {
                    logAssertFailure(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 724, e2.toString()); // 0x2d4
                }
            } else if (i == 4 || i == 5 || state == 6) {
                try {
                    updateRaceState();
                } catch (Exception e1) {
                    e1.printStackTrace();
                    logAssertFailure(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 732, e1.toString()); // 0x2dc
                } catch (Error e2) {
                    logAssertFailure(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 732, e2.toString()); // 0x2dc
                }
            } else if (i == 7) {
                try {
                    frameCount = 0;
                    cameraPreset = 0;
                    actors[0].carIdField = 0;
                    cooldown = 0;
                    for (int idx = 0; idx < 6; idx++) {
                        // All six groups start destroyed. If the model data fails to load, the
                        // game goes back to the menu before stateTime is cleared.
                        sortedCars[idx].destroyed = true;
                    }
                    // loadModelData returning -1 sends the game back to the menu, but stateTime is
                    // still cleared afterwards.
                    if (loadModelData() == -1) {
                        returnToMenu();
                    }
                    stateTime = 0;
                } catch (Exception e1) {
                    e1.printStackTrace();
                    logAssertFailure(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 740, e1.toString()); // 0x2e4
                } catch (Error e2) {
                    logAssertFailure(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 740, e2.toString()); // 0x2e4
                }
            } else if (i == 8) {
                try {
                    // needsReset makes the two image loads happen once, until something clears it
                    // again.
                    if (!needsReset) {
                        loadImageAsset(2, false);
                        loadImageAsset(8, false);
                        needsReset = true;
                    }
                    // Once event -5 has been read into animCounter, later calls in state 8 read no
                    // more script values. handleEvent may re-enter setState, for example -4 leads
                    // to state 1 and -2 leads to state 7.
                    if (animCounter != -5) {
                        animCounter = nextFrameValue();
                        handleEvent(animCounter);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    logAssertFailure(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 748, e1.toString()); // 0x2ec
                } catch (Error e2) {
                    logAssertFailure(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 748, e2.toString()); // 0x2ec
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            logAssertFailure(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 751, e1.toString()); // 0x2ef
        } catch (Error e2) {
            logAssertFailure(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 751, e2.toString()); // 0x2ef
        }
        // A pending escape opens the pause menu only after the entry actions above have run.
        if (i != 3) {
            if (escapePressed) {
                try {
                    escapePressed = false;
                    enterPauseMenu();
                } catch (Exception e1) {
                    e1.printStackTrace();
                    logAssertFailure(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 760, e1.toString()); // 0x2f8
                } catch (Error e2) {
                    logAssertFailure(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 760, e2.toString()); // 0x2f8
                }
            }
        }
    }

    /**
     * Draws one race frame in a fixed order. The order is: camera update, background tiles on
     * screenGraphics, then a bound 3D pass for track segments, nearby props and cars, then release
     * and HUD. lapTime counts frames drawn.
     */
    private void renderFrame() {
        if ((state != 7) && (state != 3)) {
            updateCamera();
        }
        // The viewport starts at y = 48 and is screenHeight - 70 high, leaving 48 pixels above and
        // 22 below for the HUD.
        setClipRect(0, 48, screenWidth, (screenHeight - 48) - 22);
        transform.set(cameraTransform);
        transform.transpose();
        camera.getProjection(modelTransform);
        modelTransform.postMultiply(transform);
        // The resulting matrix is projection × transposed camera transform × a point 10000 units
        // along -z. Entries 7 and 15 give its projected y and w, which are used to place the
        // horizon.
        modelTransform.postTranslate(0.0F, 0.0F, -10000.0F);
        modelTransform.get(matrixValues);
        // horizon for tiled background
        int horizon = (int) ((-matrixValues[7] / matrixValues[15] + 1.0F) / 2.0F * (screenHeight - 48 - 22) + 48.0F) - 192 + 30;
        if (horizon > 48) {
            horizon = 48;
        } else if (horizon < -48) {
            horizon = -48;
        }
        int tileWidth = 96;
        // 65536 heading steps map to 960 pixels, which is ten 96-pixel tiles per turn. Example: a
        // quarter turn (16384) gives 240 % 96 = 48, and the loop then starts drawing at -48.
        int cx = ((angle >> 8) * 960 >> 16) % tileWidth;
        while (cx > 0) {
            cx -= tileWidth;
        }
        while (cx < screenWidth) {
            drawSpriteAt(cameraNode.heightOffset, cx, horizon);
            cx += tileWidth;
        }
        screenGraphics.setClip(0, 48, screenWidth, (screenHeight - 48) - 22);
        bindRenderTarget();
        // map rendering
        int i = allCars[0].parts[0].carId - 16;
        int i0 = vertexBuffers.length;
        int i1 = i + 32;
        for (int i2 = i; i2 < i1; i2++) {
            int i3 = i2;
            if (i3 < 0) {
                i3 = i3 + i0;
            }
            if (i3 >= i0) {
                i3 = i3 - i0;
            }
            if (vertexBuffers[i3] != null) {
                graphics3D.render(vertexBuffers[i3], stripArrays[i3], appearances[i3], null);
            }
        }
        int gridOriginX = cameraPosX >> 3;
        int gridOriginZ = cameraPosZ >> 3;
        // object rendering
        for (int objectIndex = 0; objectIndex < propCount; objectIndex++) {
            // propPlacements holds four ints per object: x, y, z and heading. propMeshIds picks the
            // mesh for the same object.
            int arrayOffset = objectIndex * 4;
            // Distance check in coarse units: both coordinates are reduced by 64 in total, and the
            // squared length must be below 600000. That is about 774 coarse units, or roughly
            // 49500 world units.
            int x = (propPlacements[arrayOffset + 0] >> 3) - gridOriginX;
            int z = (propPlacements[arrayOffset + 2] >> 3) - gridOriginZ;
            x >>= 3;
            z >>= 3;
            int objectDistanceSq = x * x + z * z;
            if (objectDistanceSq < 600000) {
                short meshIndex = propMeshIds[objectIndex];
                int x2 = propPlacements[arrayOffset + 0];
                int y2 = propPlacements[arrayOffset + 1];
                int z2 = propPlacements[arrayOffset + 2];
                int angle2 = propPlacements[arrayOffset + 3];

                // 0.00390625 is 1/256, converting world units to 3D units; the heading factor
                // converts 2^24-per-turn units to degrees.
                float x3 = x2 * 0.00390625F;
                float y3 = y2 * 0.00390625F;
                float z3 = z2 * 0.00390625F;
                float angle3 = angle2 * 2.1457672e-05F;
                propTransform.setIdentity();
                propTransform.postTranslate(x3, y3, z3);
                propTransform.postRotate(angle3, 0, 1, 0);
                graphics3D.render(propMeshes[meshIndex], propTransform);
            }
        }
        int i8;
        // Cars are drawn from sortedCars index 5 down to 0 normally and from 0 up to 5 when actor
        // 0 is dirty; destroyed entries are skipped.
        if (!actors[0].dirty) {
            for (i8 = 5; i8 > -1; i8--) {
                if (!sortedCars[i8].destroyed) {
                    sortedCars[i8].updateVisibility();
                }
            }
        } else {
            for (i8 = 0; i8 < 6; i8++) {
                if (!sortedCars[i8].destroyed) {
                    sortedCars[i8].updateVisibility();
                }
            }
        }
        releaseRenderTarget();
        drawHud();
        lapTime++;
    }

    /**
     * Rebuilds cameraTransform from the player's state and the camera preset. Presets 2 and 10 use
     * a fixed heading at distance fogStart. Other presets follow angle and pull the camera in
     * toward track hits found by two probes ahead of the car.
     */
    private void updateCamera() {
        // In state 7 the field of view is not reset to 50, so the additions below build on the
        // previous value.
        if (state != 7) {
            fieldOfView = 50.0F;
        }
        if (0 == 0) {
            // Widens the view with speed and boost. For example, distance 25000 adds 10. A
            // carIdField of 400 adds 400 / 40 = 10, and a carIdField of 1000 adds (3000 - 1000) /
            // 100 = 20.
            fieldOfView += ((float) actors[0].distance) / 2500;
            if (actors[0].carIdField > 0) {
                if (actors[0].carIdField > 750) {
                    fieldOfView += (float) (3000 - actors[0].carIdField) / 100;
                } else {
                    fieldOfView += actors[0].carIdField / 40.0f;
                }
            }
            if (!(fieldOfView >= 120.0f)) {
                if (fieldOfView <= 40.0f) {
                    fieldOfView = 40.0f;
                }
            } else {
                fieldOfView = 120.0f;
            }
        }
        if (visible) {
            setFieldOfView(fieldOfView);
        }
        if (cameraPreset != 2 && cameraPreset != 10) {
            // Camera distance is distance >> 5 clamped to -300..500, then adjusted by (carIdField
            // - 1500) / 50 while positive (1000 gives -10), then offset by fogStart.
            viewDistance = (actors[0].distance >> 5);
            if (viewDistance < -300) {
                viewDistance = -300;
            } else {
                if (viewDistance > 500) {
                    viewDistance = 500;
                }
            }
            if (actors[0].carIdField > 0) {
                viewDistance += ((actors[0].carIdField - 1500) / 50);
            }
            viewDistance += fogStart;
        } else {
            viewDistance = fogStart;
        }
        int width = viewDistance;
        // Both products are shifted right by 14. Example: a table value of 16384 with width 400
        // moves the camera 400 world units along that axis.
        int offX = interpolateSin(angle >> 8) * width >> 14;
        int offZ = sinAngle(angle >> 8) * width >> 14;
        cameraTransform.setIdentity();
        // fogEnd is added as the camera's height above cameraPosY; all three coordinates are
        // divided by 256 into 3D units.
        cameraTransform.postTranslate(0.00390625F * (cameraPosX + offX), 0.00390625F * (cameraPosY + fogEnd), 0.00390625F * (cameraPosZ + offZ));
        int tilt = fogColor;
        int yawOffset = checkpointIndex;
        if (cameraPreset == 2) {
            cameraTransform.postRotate(fixedHeading * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
            cameraTransform.postRotate(tilt * 2.1457672e-05F, 1.0F, 0.0F, 0.0F);
            cameraTransform.postRotate(0.0F, 0.0F, 0.0F, 1.0F);
            cameraTransform.postRotate(yawOffset * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
        } else if (cameraPreset == 10) {
            // 8388608 is 2^23, half of the 2^24 turn, so preset 10 looks 180 degrees away from the
            // fixed heading.
            cameraTransform.postRotate((fixedHeading + 8388608) * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
            cameraTransform.postRotate(tilt * 2.1457672e-05F, 1.0F, 0.0F, 0.0F);
            cameraTransform.postRotate(0.0F, 0.0F, 0.0F, 1.0F);
            cameraTransform.postRotate(yawOffset * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
        } else {
            cameraTransform.postRotate(angle * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
            cameraTransform.postRotate(tilt * 2.1457672e-05F, 1.0F, 0.0F, 0.0F);
            cameraTransform.postRotate(0.0F, 0.0F, 0.0F, 1.0F);
            cameraTransform.postRotate(yawOffset * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
            // Probe distance falls as the view widens: 1408 at 60 degrees, 1152 at 120 and about
            // 1493 at 40.
            int lookAhead = (int) ((6.5f - fieldOfView / 60.0f) * 256.0f);
            // probe the track on both sides ahead of the car and pull the camera in to the nearer hit
            bossNode.trackSegment = actors[0].parts[2].trackSegment;
            bossNode.carIdField = actors[0].parts[2].carIdField;
            bossNode.heightOffset = actors[0].parts[2].heightOffset;
            bossNode.roadEdge = actors[0].parts[2].roadEdge;
            int dirX = interpolateSin(angle >> 8);
            int dirZ = sinAngle(angle >> 8);
            int negDirZ = -dirZ;
            // Left probe: lookAhead along the heading, shifted 300 units sideways; the right probe
            // below uses the opposite sideways shift.
            int leftX = cameraPosX + (dirX * lookAhead >> 14) + (negDirZ * -300 >> 14);
            int leftZ = cameraPosZ + (dirZ * lookAhead >> 14) + (dirX * -300 >> 14);
            // raycastTrack takes coordinates scaled by 256 with z negated, and the results are
            // read back the same way. A roadEdge of -1 means no hit, so the probe point itself at
            // camera height is used.
            collisionNode.raycastTrack(leftX << 8, -leftZ << 8, bossNode);
            if (bossNode.roadEdge == -1) {
                bossNode.trackSegment = leftX << 8;
                bossNode.carIdField = -leftZ << 8;
                bossNode.heightOffset = cameraPosY << 8;
            }
            // Depth is the hit point's offset from the camera projected onto the heading
            // direction, shifted right by 14.
            int leftDepth = ((bossNode.trackSegment >> 8) - cameraPosX) * dirX + ((-bossNode.carIdField >> 8) - cameraPosZ) * dirZ >> 14;
            bossNode.trackSegment = actors[0].parts[3].trackSegment;
            bossNode.carIdField = actors[0].parts[3].carIdField;
            bossNode.heightOffset = actors[0].parts[3].heightOffset;
            bossNode.roadEdge = actors[0].parts[3].roadEdge;
            int rightX = cameraPosX + (dirX * lookAhead >> 14) - (negDirZ * -300 >> 14);
            int rightZ = cameraPosZ + (dirZ * lookAhead >> 14) - (dirX * -300 >> 14);
            collisionNode.raycastTrack(rightX << 8, -rightZ << 8, bossNode);
            if (bossNode.roadEdge == -1) {
                bossNode.trackSegment = rightX << 8;
                bossNode.carIdField = -rightZ << 8;
                bossNode.heightOffset = cameraPosY << 8;
            }
            int depth = ((bossNode.trackSegment >> 8) - cameraPosX) * dirX + ((-bossNode.carIdField >> 8) - cameraPosZ) * dirZ >> 14;
            // The camera uses the nearer of the two hits, so the side with the closer track edge
            // decides the pull-in.
            if (leftDepth <= depth) {
                depth = leftDepth;
            }
            baseHeading -= 0;
            // Multiplying by 200 >> 8 shrinks baseHeading toward zero each call; for example, 1000
            // becomes 781.
            baseHeading = (baseHeading * 200) >> 8;
            baseHeading += 0;
            cameraTransform.postRotate(-(baseHeading * 2.1457672e-05F), 1.0F, 0.0F, 0.0F);
            // Lifts the camera 2 units and moves it by depth / 256 along z; for example, a depth
            // of 1408 gives 5.5.
            cameraTransform.postTranslate(0.0F, 2.0F, depth * 0.00390625F * 256.0F * 0.00390625F);
        }
    }
}
