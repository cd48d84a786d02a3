/*
 * Runs a canvas-based game loop driven by two selectors: the integer `state` picks the input
 * handler and the per-state update, and the bits 8192, 4096 and 16384 in `flags` pick which kind
 * of scene is updated, drawn and torn down, always tested in that order. `handleStateInput` and
 * `handleMenuKeys` turn key bit masks into changes of selection, dialog and pending-action fields.
 * `updateScene` consumes those fields on the next update: for example, a `pendingAction` queued in
 * state 3 runs there once `actionPending` is set. `stateTime` is summed in `updateScene` and gates
 * input in the handlers. `dirty` and `levelLoaded` gate both `updateScene` and `paint`, and
 * `unloadScene` clears them before releasing anything. `drawHud` overlays countdown sprites, timed
 * messages and an optional readout of the first actor's values.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexBuffer;

public final class Game extends Canvas implements Runnable {
    /**
     * Indexed by `languageIndex` in `drawHud`. Each value is used both as a sprite id for the last
     * countdown step and as the base index of its two `spriteTable` entries.
     */
    public int[] frameRanges;
    /**
     * Indexed by `languageIndex`. Holds the sprite id that `drawHud` draws once the first actor's
     * airborne-distance condition has held for more than 1500 ms.
     */
    public int[] edgeOffsets;
    /**
     * Sprite ids for countdown steps 1 to 3, read at index `charIndex - 1`, so at least three
     * entries are needed.
     */
    public int[] scratchIndices;
    /**
     * Static, and non-null only while `paint` is running past its first check.
     */
    public static Graphics screenGraphics;
    public CompositingMode blendMode;
    public Thread gameThread;
    /**
     * Scene selector bits. 8192, 4096 and 16384 choose the update, draw and teardown branches.
     * When several bits are set, the first in that order wins.
     */
    public int flags;
    /**
     * Milliseconds summed in `updateScene` while `hasTexture` is set. Input handlers ignore keys
     * below 400. States 4 to 6 advance `gestureStage` once it passes 10000.
     */
    public int stateTime;
    public boolean hasTexture;
    /**
     * While false, `updateScene` returns at once and `paint` draws nothing. `unloadScene` clears
     * it before teardown.
     */
    public boolean dirty;
    /**
     * Set after each update of a dirty scene; `paint` draws only while this is true.
     */
    public boolean levelLoaded;
    public boolean ready;
    public Car font;
    /**
     * When set, `paint` overlays a frames-per-second number in the top-right area.
     */
    public boolean paintPending;
    /**
     * `paint` stores the end time of each drawn frame here. The next paint measures `elapsedTime`
     * from this value.
     */
    public long startTime;
    public long frameEndTime;
    public long elapsedTime;
    public VertexBuffer[] vertexBuffers;
    public Mesh[] propMeshes;
    public PolygonMode polygonMode;
    public PolygonMode backPolygonMode;
    public CompositingMode compositingMode;
    public CompositingMode alphaBlend;
    public CompositingMode additiveBlend;
    public CompositingMode compositeModeW;
    /**
     * Each int packs two 16-bit values. A sprite's two consecutive entries hold its high-half
     * offsets and low-half heights, as read in `drawHud`.
     */
    public int[] spriteTable;
    public Image[] images;
    public byte[][] rawData;
    public Image[] altImages;
    public long lastTime;
    public int screenWidth;
    public int screenHeight;
    public boolean paused;
    public boolean disposed;
    public int clipWidth;
    public int clipHeight;
    public boolean soundEnabled;
    public int soundLevel;
    public boolean hasCatalog;
    public boolean active;
    public int columnCount;
    /**
     * Bit 2 turns on the numeric readout of the first actor at the end of `drawHud`.
     */
    public int cheatFlags;
    public int[] cameraOffset;
    public int[] cameraAngles;
    public boolean animating;
    public boolean bounceEnabled;
    public boolean fadeEnabled;
    public boolean scaleEnabled;
    public boolean cameraMoved;
    public int frameDuration;
    public int cursorX;
    public boolean needsReset;
    public int endFrame;
    public int currentPart;
    public int gestureStage;
    /**
     * A queued `pendingAction` is carried out in `updateScene` only while this is also true.
     */
    public boolean actionPending;
    /**
     * 0 means nothing queued. 1 and 2 are queued by state-3 input and cleared after `updateScene`
     * handles them.
     */
    public int pendingAction;
    /**
     * State restored when pause row 0 is confirmed.
     */
    public int previousState;
    /**
     * Key bits are only OR-ed in here in state 1, so a bit once pressed stays set for the timed
     * check against `elapsedMs`.
     */
    public int buttonMask;
    public Background background;
    public Camera camera;
    public Transform propTransform;
    public Transform transform;
    public float[] matrixValues;
    public short[] shortTable;
    public int[] colorData;
    /**
     * Chooses the branch in both `handleStateInput` and the 8192 update in `updateScene`.
     */
    public int state;
    public byte encodingFlag;
    public short colorKey;
    /**
     * Time compared against the countdown, message and key-window thresholds in `drawHud` and
     * `handleStateInput`.
     */
    public int elapsedMs;
    /**
     * Used in `drawHud` as the time of the last `drawStatus` call, so status is redrawn at most
     * once per second.
     */
    public long bytesRead;
    public int configVersion;
    public int currentIndex;
    public int loadingStage;
    public boolean escapePressed;
    public int cameraPosZ;
    public int jumpFrames;
    public int blinkTimer;
    public Car board;
    public Car cameraNode;
    public CompositingMode compositingMode3;
    public Appearance appearance;
    public Mesh boardMesh;
    public Car[] actors;
    public Car[] trafficCars;
    public Car[] sortedCars;
    public Car[] allCars;
    public boolean visible;
    public Car bossNode;
    public int fogStart;
    public int fogEnd;
    public int fogColor;
    public int cameraPreset;
    public int cooldown;
    public int trackPointCount;
    public int altTrackPointCount;
    public int trackPointSpacing;
    public short[] trackPoints;
    public short[] altTrackPoints;
    public Car collisionNode;
    public Car enemyNode;
    public int languageIndex;
    /**
     * `drawHud` shows `messageSprite` while `elapsedMs` is below this. Any leftover positive value
     * outside that window triggers `clearMessage`.
     */
    public int messageEnd;
    public int messageSprite;
    /**
     * Holds the `elapsedMs` at which the first actor's airborne condition began, or 0 when it is
     * not active.
     */
    public int animSpeed;
    /**
     * Selected pause row, kept within 0 to 4 by the wrapping loops in `handleStateInput`.
     */
    public int pauseRow;
    public String tempText;
    public int pageCount;
    public int lastInputX;
    /**
     * Phase of the menu key handler. 1 runs a one-time transition and moves to 2, and 3 processes
     * menu keys. `unloadScene` sets it to 2.
     */
    public int fillColor;
    public int dragStart;
    public boolean endShown;
    public int wrappedLines;
    public Car defaultMenu;
    public Car activeMenu;
    public Car commandQueue;
    /**
     * Sub-mode that decides how `handleMenuKeys` and state-3 input read keys. 1, 4, 5 and 7 have
     * dedicated branches.
     */
    public byte dialogMode;
    public byte savedDialogMode;
    /**
     * Column in the two-column dialog (`dialogMode` 4), kept to 0 or 1.
     */
    public int column;
    public int scrollPos;
    public int charWidth;
    public boolean centered;
    public boolean colorsSet;
    /**
     * First visible line of the scrolled dialog lists, never below 0.
     */
    public int listIndex;
    public int pageLines;
    public short frameCount;
    /**
     * While set, `paint` draws only the wait sprite and skips the scene.
     */
    public boolean waitIconShown;
    public boolean assetsLoaded;
    public short fillValue;
    /**
     * Processes menu-phase keys according to `fillColor`. Each direction is tested as a pair of
     * bits (1 or 262144, 2 or 16777216, 4 or 1048576, 8 or 4194304), so either bit of a pair has
     * the same effect. Bit 128 is the confirm key here, and 256 or 2097152 are accepted alongside
     * it for accepting. Several branches can run in one call, because the `posZ` 25 scroll falls
     * through to the dialog handling.
     */
    private void handleMenuKeys(int keys) {
        // This uses the same 400 gate on stateTime. Key events that arrive earlier are discarded, not
        // queued.
        if (stateTime >= 400) {
            // Records the raw key mask of every call that passes the time gate, even when a later
            // check returns early.
            dragStart = keys;
            // One-shot: music starts on the first accepted key after `ready` was set, and the flag
            // is cleared.
            if (ready) {
                startMusic();
                ready = false;
            }
            // `fillColor` moves to 2 right away, so this transition runs once. The phase-3
            // handling below is not reached in the same call.
            if (fillColor == 1) {
                unloadImage(368);
                fillColor++;
                copyNameToBuffer();
                // When `checkUnityDemo` returns true, `cameraNode` is configured and the scene is
                // switched to the 8192 kind through `applyFlags`. Otherwise `updateState` decides
                // what happens next.
                if (checkUnityDemo()) {
                    // Twice the board's height offset; a `heightOffset` of 3 passes set 6 to
                    // `setBuildingSet`.
                    int setIndex = board.heightOffset * 2;
                    setFrameMode(4);
                    cameraNode.height = 2;
                    cameraNode.setBuildingSet(setIndex, -1);
                    int colorBefore = cameraNode.colorIndex;
                    cameraNode.posY = 3;
                    cameraNode.posRaw = 2;
                    cameraNode.flipped = true;
                    int colorAfter = cameraNode.colorIndex;
                    repaintNow();
                    applyFlags(8192);
                } else {
                    updateState();
                }
            } else if (fillColor == 3) {
                // These early returns filter by menu. Menus 24 and 20 accept only calls that
                // include bit 64. Menus 20, 22, 24 and 25 accept nothing while `isIdle` is true.
                if (activeMenu.posZ == 24 && (keys & 64) != 64) {
                    return;
                }
                if ((activeMenu.posZ == 20 || activeMenu.posZ == 24 || activeMenu.posZ == 22 || activeMenu.posZ == 25) && isIdle()) {
                    return;
                }
                if (activeMenu.posZ == 20 && (keys & 64) != 64) {
                    return;
                }
                boolean confirmPressed = (keys & 128) == 128;
                if (confirmPressed) {
                    if (activeMenu.posZ == 20 || activeMenu.posZ == 24) {
                        return;
                    }
                    // On menus 21 and 22 a confirm skips three or two entries, and the call
                    // returns before any dialog handling.
                    if (activeMenu.posZ == 21) {
                        for (int i = 0; i < 3; i++) {
                            nextEntry();
                        }
                        return;
                    }
                    if (activeMenu.posZ == 22) {
                        for (int i = 0; i < 2; i++) {
                            nextEntry();
                        }
                        return;
                    }
                }
                // Menu 25 scrolls a seven-row window over `endFrame` entries. Its upper limit is
                // `endFrame - 7`: with `endFrame` 10, `currentPart` stops at 3 because 3 + 7 is
                // not below 10. With `endFrame` of 7 or less it never increases.
                if (activeMenu.posZ == 25) {
                    if ((keys & 1) == 1 || (keys & 262144) == 262144) {
                        if (currentPart > 0) {
                            currentPart--;
                        }
                    }
                    if ((keys & 2) == 2 || (keys & 16777216) == 16777216) {
                        if (endFrame > 7 && currentPart + 7 < endFrame) {
                            currentPart++;
                        }
                    }
                }
                if (dialogMode == 4) {
                    if (confirmPressed || (keys & 64) == 64 || (keys & 256) == 256 || (keys & 2097152) == 2097152 || (keys & 512) == 512) {
                        dialogMode = savedDialogMode;
                        // Only an accept bit in column 1 runs confirmSelection. Bit 64 or 512, or
                        // column 0, calls clearSaveFlag. dialogMode is 0 afterwards in both
                        // cases.
                        if ((confirmPressed || (keys & 256) == 256 || (keys & 2097152) == 2097152) && column == 1) {
                            dialogMode = 0;
                            confirmSelection();
                        } else {
                            dialogMode = 0;
                            clearSaveFlag();
                        }
                    }
                    // The two pairs move `column` between 0 and 1; presses beyond either end are
                    // ignored.
                    if ((keys & 4) == 4 || (keys & 1048576) == 1048576) {
                        if (column < 1) {
                            column++;
                        }
                    }
                    if ((keys & 8) == 8 || (keys & 4194304) == 4194304) {
                        if (column > 0) {
                            column--;
                        }
                    }
                    // `listIndex` never drops below 0, whatever the number of lines.
                    if ((keys & 1) == 1 || (keys & 262144) == 262144) {
                        if (listIndex > 0) {
                            listIndex--;
                        }
                    }
                    if ((keys & 2) == 2 || (keys & 16777216) == 16777216) {
                        // listIndex tops out at wrappedLines - pageLines - 1. For example, 10
                        // entries with 4 rows stops at 5. It only scrolls when there are more
                        // entries than rows.
                        if (wrappedLines > pageLines) {
                            if (listIndex + pageLines < wrappedLines - 1) {
                                listIndex++;
                            }
                        }
                    }
                } else if (dialogMode == 5) {
                    if (confirmPressed || (keys & 64) == 64 || (keys & 256) == 256 || (keys & 2097152) == 2097152 || (keys & 512) == 512) {
                        // Closing this dialog first moves listIndex forward up to pageLines
                        // steps, without passing wrappedLines - pageLines - 1.
                        for (int i = 0; i < pageLines; i++) {
                            if (listIndex < wrappedLines - pageLines - 1) {
                                listIndex++;
                            }
                        }
                        dialogMode = savedDialogMode;
                        dialogMode = 0;
                        // The end flag is dropped whenever this dialog is closed.
                        if (endShown) {
                            endShown = false;
                        }
                    }
                    if ((keys & 1) == 1 || (keys & 262144) == 262144) {
                        if (listIndex > 0) {
                            listIndex--;
                        }
                    }
                    if ((keys & 2) == 2 || (keys & 16777216) == 16777216) {
                        if (wrappedLines > pageLines) {
                            // Here the cap is wrappedLines - 1 rather than the window-based cap
                            // used for dialogMode 4.
                            if (listIndex < wrappedLines - 1) {
                                listIndex++;
                            }
                        }
                    }
                } else if (dialogMode == 1) {
                    // When not centered, `encodingFlag` records which vertical pair is held: 1 for
                    // bit 1 or 262144, 2 for bit 2 or 16777216. Otherwise it is 0 and `colorKey`
                    // is reset.
                    if (!centered) {
                        if ((keys & 1) == 1 || (keys & 262144) == 262144) {
                            encodingFlag = 1;
                        } else if ((keys & 2) == 2 || (keys & 16777216) == 16777216) {
                            encodingFlag = 2;
                        } else {
                            encodingFlag = 0;
                            colorKey = 0;
                        }
                    }
                    // `flags` is overwritten with 4096 directly rather than through `applyFlags`,
                    // so any other bits are dropped.
                    if ((keys & 64) == 64 || (keys & 512) == 512) {
                        resetSelection();
                        flags = 4096;
                    }
                } else {
                    // Outside `defaultMenu`, the horizontal pairs change tab and the vertical
                    // pairs change item, and both may apply in one call, leaving `encodingFlag` at
                    // the vertical value. On `defaultMenu` the horizontal pairs change item
                    // instead. `colorKey` is reset on every move.
                    if (activeMenu != defaultMenu) {
                        if ((keys & 4) == 4 || (keys & 1048576) == 1048576) {
                            selectPrevTab();
                            encodingFlag = 4;
                            colorKey = 0;
                        } else if ((keys & 8) == 8 || (keys & 4194304) == 4194304) {
                            selectNextTab();
                            encodingFlag = 8;
                            colorKey = 0;
                        }
                        if ((keys & 1) == 1 || (keys & 262144) == 262144) {
                            selectPrevItem();
                            encodingFlag = 1;
                            colorKey = 0;
                        }
                        if ((keys & 2) == 2 || (keys & 16777216) == 16777216) {
                            selectNextItem();
                            encodingFlag = 2;
                            colorKey = 0;
                        }
                    } else if ((keys & 4) == 4 || (keys & 1048576) == 1048576) {
                        selectPrevItem();
                        encodingFlag = 1;
                        colorKey = 0;
                    } else if ((keys & 8) == 8 || (keys & 4194304) == 4194304) {
                        selectNextItem();
                        encodingFlag = 2;
                        colorKey = 0;
                    }
                    // Accept and back are tested independently, so a mask holding both runs
                    // `dispatchFlags` and then `nextEntry`.
                    if (confirmPressed || (keys & 256) == 256 || (keys & 2097152) == 2097152) {
                        dispatchFlags();
                    }
                    if ((keys & 64) == 64 || (keys & 512) == 512) {
                        nextEntry();
                    }
                }
            }
        }
    }
    /**
     * Routes a key mask to the handling for the current `state`. The pause and cutscene states
     * require `stateTime` of at least 400. States 4 to 6 and 8 delegate to other handlers, and
     * unknown states ignore the key.
     */
    private void handleStateInput(int key) {
        switch (state) {
            case 1:
                // Every state-1 key resets `colorKey`, including the one that opens the pause
                // menu.
                colorKey = 0;
                if ((key & 128) == 128 || (key & 512) == 512) {
                    repaintNow();
                    enterPauseMenu();
                } else {
                    buttonMask |= key;
                    // Only inside the open window between 3900 and 4400 ms does an accumulated bit
                    // 1 or 262144 set `carIdField` and `cooldown` to 6000. Because `buttonMask`
                    // keeps earlier bits, a press before the window also counts once the window is
                    // reached.
                    if (elapsedMs < 4400 && elapsedMs > 3900) {
                        if ((buttonMask & 1) == 1 || (buttonMask & 262144) == 262144) {
                            actors[0].carIdField = 6000;
                            cooldown = 6000;
                        }
                    }
                }
                break;
            case 2:
                // Bit 512 only records `escapePressed`. It does not by itself leave this state.
                if ((key & 512) == 512) {
                    escapePressed = true;
                }
                // loadingStage must reach 12 before bit 128 leaves this state. The next state is 8
                // when cameraNode.height is 2, otherwise 7.
                if (loadingStage >= 12 && (key & 128) == 128) {
                    unloadImage(332);
                    int nextState = (cameraNode.height != 2) ? 7 : 8;
                    changeMode(nextState);
                }
                break;
            case 3:
                // Keys are dropped until stateTime reaches 400, and each accepted key resets it to 0.
                // That spaces accepted keys by at least 400 units of time summed in updateScene.
                // stateTime only grows while hasTexture is set.
                if (stateTime >= 400) {
                    stateTime = 0;
                    // `dialogMode` 1 is a scrolled text view handled at the bottom. The other
                    // modes use bit 64 to queue action 1, which `updateScene` turns into resuming
                    // the previous state.
                    if (dialogMode != 1) {
                        if ((key & 64) == 64) {
                            pendingAction = 1;
                            break;
                        } else if (dialogMode != 7) {
                            // Only masks with none of the accept or back bits (128, 256, 2097152,
                            // 512) navigate. A mask with any of them falls through to queue action
                            // 2 for the current row.
                            if ((key & 128) != 128 && (key & 256) != 256 && (key & 2097152) != 2097152 && (key & 512) != 512) {
                                if ((key & 1) == 1 || (key & 262144) == 262144) {
                                    // pauseRow wraps within 0..4 and skips rows that isInputAllowed
                                    // rejects. At least one of the five rows must be allowed, or
                                    // this loop never ends.
                                    do {
                                        pauseRow--;
                                        if (pauseRow < 0) {
                                            pauseRow = 4;
                                        }
                                    } while (!isInputAllowed(pauseRow));
                                } else {
                                    if ((key & 2) == 2 || (key & 16777216) == 16777216) {
                                        do {
                                            pauseRow++;
                                            if (pauseRow >= 5) {
                                                pauseRow = 0;
                                            }
                                        } while (!isInputAllowed(pauseRow));
                                    } else if (pauseRow == 2) {
                                        // On row 2 the horizontal bits change soundLevel within 0..5.
                                        // The config is saved and effect 417 played even when soundLevel
                                        // is already at its limit. Reaching 0 calls stopMusic,
                                        // and only an increase sets soundEnabled.
                                        if ((key & 4) != 4 && (key & 1048576) != 1048576) {
                                            if ((key & 8) != 8 && (key & 4194304) != 4194304) {
                                                break;
                                            }
                                            if (soundLevel < 5) {
                                                soundLevel++;
                                                soundEnabled = true;
                                                applySoundLevel(soundLevel);
                                                endEngineTick(false);
                                            }
                                        } else {
                                            if (soundLevel > 0) {
                                                soundLevel--;
                                                applySoundLevel(soundLevel);
                                                endEngineTick(false);
                                            }
                                            if (soundLevel == 0) {
                                                stopMusic();
                                            }
                                        }
                                        saveConfig();
                                        playEffect(417);
                                    }
                                }
                                break;
                            }
                            // An accept bit on any row except 2 queues action 2, which updateScene
                            // carries out once actionPending is set.
                            if (pauseRow != 2) {
                                pendingAction = 2;
                                break;
                            }
                            break;
                        } else if ((key & 128) == 128) {
                            pendingAction = 2;
                            break;
                        } else {
                            break;
                        }
                    } else {
                        // `scrollPos` can rise while `scrollPos + lastInputX / charWidth` stays
                        // below `pageCount`, so `charWidth` must be non-zero. With `lastInputX`
                        // 100, `charWidth` 12 and `pageCount` 20, integer division gives 8 and
                        // `scrollPos` stops at 12.
                        if ((key & 1) == 1 || (key & 262144) == 262144) {
                            if (scrollPos > 0) {
                                scrollPos--;
                                if (scrollPos < 0) {
                                    scrollPos = 0;
                                }
                            }
                        } else if ((key & 2) == 2 || (key & 16777216) == 16777216) {
                            if (scrollPos + lastInputX / charWidth < pageCount) {
                                scrollPos++;
                            }
                        }
                        if ((key & 64) == 64 || (key & 512) == 512) {
                            resetSelection();
                            break;
                        } else {
                            break;
                        }
                    }
                } else {
                    break;
                }
            // The three result states share one handler.
            case 4:
            case 5:
            case 6:
                handleResultInput(key);
                break;
            case 7:
                // Unlike state 3, accepted keys here do not reset `stateTime`, so after 400 ms
                // every key is acted on.
                if (stateTime >= 400) {
                    if ((key & 128) == 128 || (key & 512) == 512) {
                        try {
                            repaintNow();
                            enterPauseMenu();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            logAssertFailure(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_cutscene_share_java.hpp", 801, ex.toString());
                        } catch (Error err) {
                            logAssertFailure(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_cutscene_share_java.hpp", 801, err.toString());
                        }
                    } else if ((key & 64) == 64 || (key & 256) == 256 || (key & 2097152) == 2097152) {
                        // Accept keys jump `frameCount` to one less than `fillValue` and call
                        // `advanceFrame` with zero elapsed time.
                        frameCount = (short)(fillValue - 1);
                        advanceFrame(0);
                    }
                }
                break;
            case 8:
                // State 8 keys go to `handleMenuInput`.
                handleMenuInput(key);
                break;
        }
    }
    /**
     * Advances the active scene by `deltaTime` milliseconds. Nothing happens while `dirty` is
     * false. Otherwise `stateTime` may grow, the branch for the first set `flags` bit runs, and
     * `levelLoaded` is set afterwards. Exceptions and Errors from the update are logged, and
     * `levelLoaded` is still set, so `paint` keeps drawing.
     */
    private void updateScene(int deltaTime) {
        if (dirty) {
            if (hasTexture) {
                stateTime += deltaTime;
            }
            try {
                if ((flags & 8192) != 0) {
                    // disabled teardown branch
                    if (state == 2 && false) {
                        trackPoints = null;
                        altTrackPoints = null;
                        trackPointCount = 0;
                        altTrackPointCount = 0;
                        releaseTextures();
                        releaseBuffers();
                        releaseGraphics();
                        releaseTextures();
                        updateEngine();
                        unloadImage(cameraNode.heightOffset);
                        clearMessage();
                        clearBuffers();
                        if (propMeshes != null) {
                            for (int i = propMeshes.length - 1; i >= 0; i--) {
                                propMeshes[i] = null;
                            }
                            propMeshes = null;
                        }
                        if (actors != null) {
                            for (int i = actors.length - 1; i >= 0; i--) {
                                if (actors[i] != null) {
                                    actors[i].releaseArrays();
                                    actors[i] = null;
                                }
                            }
                        }
                        if (trafficCars != null) {
                            for (int i = trafficCars.length - 1; i >= 0; i--) {
                                if (trafficCars[i] != null) {
                                    trafficCars[i].releaseArrays();
                                    trafficCars[i] = null;
                                }
                            }
                        }
                        if (sortedCars != null) {
                            for (int i = sortedCars.length - 1; i >= 0; i--) {
                                sortedCars[i] = null;
                            }
                            sortedCars = null;
                        }
                        if (allCars != null) {
                            for (int i = allCars.length - 1; i >= 0; i--) {
                                allCars = null;
                            }
                            allCars = null;
                        }
                        System.gc();
                        try {
                            Thread.sleep(10);
                        } catch (Exception ex) {}
                        loadScene();
                    } else {
                        // In the 8192 scene the update depends on `state`; unknown states do
                        // nothing.
                        switch (state) {
                            case 1:
                                updateGame(deltaTime);
                                break;
                            case 2:
                                // Failures in the state-2 stage update, including running out of
                                // memory, are dropped without logging, and the next frame simply
                                // tries again.
                                try {
                                    runStage(deltaTime);
                                } catch (Exception | OutOfMemoryError ignore) {}
                                break;
                            case 3:
                                // Both fields are cleared after handling, so each queued action
                                // runs once, except for the row-1 branch, which returns early.
                                if (pendingAction != 0 && actionPending) {
                                    // Action 1 turns into action 2 with pauseRow set to 0, so it
                                    // falls straight into the row-0 branch below: it restores
                                    // previousState and calls startMusic. When dialogMode is
                                    // 7, action 1 only resets dialogMode.
                                    if (pendingAction == 1) {
                                        if (dialogMode != 7) {
                                            pendingAction = 2;
                                            pauseRow = 0;
                                        } else {
                                            dialogMode = 0;
                                        }
                                    }
                                    // With `dialogMode` 7, confirming resets the first actor's
                                    // `carIdField` and switches scenes with `applyFlags(4097)`.
                                    if (pendingAction == 2) {
                                        if (dialogMode != 7) {
                                            // Row 0 resumes `previousState` with music, row 1
                                            // switches to the 8192 scene unless `previousState` is
                                            // 2, row 3 parses text file 1 and row 4 opens
                                            // `dialogMode` 7. Row 2 has no action here because its
                                            // keys change the sound level directly.
                                            switch (pauseRow) {
                                                case 0:
                                                    state = previousState;
                                                    startMusic();
                                                    break;
                                                case 1:
                                                    if (previousState != 2) {
                                                        repaintNow();
                                                        applyFlags(8192);
                                                        // the pending action is kept
                                                        levelLoaded = true;
                                                        return;
                                                    }
                                                    break;
                                                case 2:
                                                default:
                                                    break;
                                                case 3:
                                                    repaintNow();
                                                    parseText(textFileName(1), false);
                                                    break;
                                                case 4:
                                                    dialogMode = 7;
                                                    break;
                                            }
                                        } else {
                                            actors[0].carIdField = 0;
                                            repaintNow();
                                            applyFlags(4097);
                                        }
                                    }
                                    pendingAction = 0;
                                    actionPending = false;
                                }
                                break;
                            case 4:
                            case 5:
                            case 6:
                                // States 4 to 6 run the game update only at gestureStage 0. Once
                                // stateTime passes 10000 the stage advances and the timer restarts,
                                // and this branch stops updating.
                                if (gestureStage == 0) {
                                    updateGame(deltaTime);
                                    if (stateTime > 10000) {
                                        gestureStage++;
                                        stateTime = 0;
                                    }
                                }
                                break;
                            case 7:
                                advanceFrame(deltaTime);
                                break;
                            case 8:
                                // Only with `frameDuration` 4 does `jumpFrames` count down.
                                // Overshoot above 30 ms is discarded, so at 20 ms per update the
                                // sum reaches 40 on the second update and `jumpFrames` drops once
                                // every two updates.
                                if (frameDuration == 4) {
                                    blinkTimer += deltaTime;
                                    if (blinkTimer > 30) {
                                        blinkTimer = 0;
                                        jumpFrames--;
                                    }
                                }
                                break;
                        }
                    }
                } else if ((flags & 4096) != 0) {
                    updateFrame(deltaTime);
                } else if ((flags & 16384) != 0) {
                    updateSceneTransition(deltaTime);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                logAssertFailure(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 446, ex.toString());
            } catch (Error err) {
                logAssertFailure(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 446, err.toString());
            }
        } else {
            return;
        }
        // Reached after any update of a dirty scene, even one whose exception was logged.
        levelLoaded = true;
    }
    /**
     * dirty and levelLoaded are cleared before teardown, so updateScene and paint stop working on
     * the scene while it is released. Only the branch for the first set flags bit runs, checked in
     * the order 8192, 4096, 16384.
     */
    private void unloadScene() {
        dirty = false;
        levelLoaded = false;
        try {
            if ((flags & 8192) != 0) {
                // In the 8192 teardown the menu return, graphics, textures and engine are handled
                // before the per-scene images and buffers. `releaseBuffers` comes last, after
                // every reference has been dropped.
                returnToMenu();
                releaseGraphics();
                releaseTextures();
                updateEngine();
                unloadImage(cameraNode.heightOffset);
                clearMessage();
                clearBuffers();
                // Images 2 and 8 are unloaded only when `needsReset` was set, and the flag is
                // cleared so this happens once.
                if (needsReset) {
                    unloadImage(2);
                    unloadImage(8);
                    needsReset = false;
                }
                // Only the first three slots are released. A non-null actors or trafficCars array
                // must therefore hold at least three entries; otherwise the exception is logged
                // and the rest of this teardown is skipped.
                for (int i = 0; i < 3 && actors != null; i++) {
                    if (actors[i] != null) {
                        actors[i].releaseArrays();
                    }
                }
                for (int i = 0; i < 3 && trafficCars != null; i++) {
                    if (trafficCars[i] != null) {
                        trafficCars[i].releaseArrays();
                    }
                }
                if (trackPoints != null) {
                    trackPoints = null;
                }
                if (altTrackPoints != null) {
                    altTrackPoints = null;
                }
                trackPointCount = 0;
                altTrackPointCount = 0;
                trackPointSpacing = 0;
                // `collisionNode` must be non-null here; it keeps its object while `enemyNode` and
                // `bossNode` are dropped.
                collisionNode.clearGeometry();
                enemyNode = null;
                bossNode = null;
                shortTable = null;
                colorData = null;
                releaseBuffers();
            } else if ((flags & 4096) != 0) {
                // The menu teardown drops the active menu and unloads six images before releasing
                // graphics.
                activeMenu = null;
                unloadImage(338);
                unloadImage(332);
                unloadImage(318);
                unloadImage(326);
                unloadImage(322);
                unloadImage(286);
                releaseGraphics();
                colorsSet = false;
                // The engine update is skipped once the canvas has been disposed.
                if (!disposed) {
                    updateEngine();
                }
                // hasTexture makes stateTime accumulate again in updateScene.
                hasTexture = true;
                // `fillColor` 2 is the phase after the one-time menu transition in
                // `handleMenuKeys`.
                fillColor = 2;
                commandQueue = null;
                commandQueue = null;
                System.gc();
                releaseBuffers();
            } else if ((flags & 16384) != 0) {
                // The transition scene only unloads its four images; no other state is reset.
                unloadImage(378);
                unloadImage(374);
                unloadImage(388);
                unloadImage(384);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logAssertFailure(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 260, ex.toString());
        } catch (Error err) {
            logAssertFailure(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 260, err.toString());
        }
    }
    /**
     * Draws one frame. Scene drawing needs the canvas not disposed, assets loaded, and both
     * `dirty` and `levelLoaded` set. It is synchronized, so two paints never share
     * `screenGraphics`. Errors while drawing are logged and the frame ends.
     */
    public final synchronized void paint(Graphics graphics) {
        if (disposed || !assetsLoaded) {
            return;
        }
        // The static screenGraphics holds the Graphics only for the length of this call and is cleared
        // before returning.
        screenGraphics = graphics;
        if (!waitIconShown) {
            if (!disposed && dirty && levelLoaded) {
                try {
                    if ((flags & 8192) != 0) {
                        drawCurrentState();
                    } else if ((flags & 4096) != 0) {
                        paintMenu();
                    } else if ((flags & 16384) != 0) {
                        drawSceneTransition();
                    }
                    // `elapsedTime` spans from the end of the previous drawn frame to now. It is
                    // kept at 1 ms or more so the division below cannot be by zero. An interval of
                    // 40 ms shows 25.
                    long now = System.currentTimeMillis();
                    frameEndTime = now;
                    elapsedTime = frameEndTime - startTime;
                    if (elapsedTime <= 0L)
                        elapsedTime = 1L;
                    if (paintPending) {
                        int fps = (int)(1000L / elapsedTime);
                        // A 32 by 14 area at the right edge is filled with value 0 before the
                        // number is drawn in white at `screenWidth - 16`.
                        fillClippedRect(screenWidth - 32, 8, 32, 14, 0);
                        font.setColorParts(255, 255, 255);
                        tempText = "" + fps;
                        font.drawText(tempText, 0, tempText.length(), screenWidth - 16, 8, 1);
                    }
                    // Taken after the overlay, so the overlay's own cost falls into the next
                    // frame's interval.
                    startTime = System.currentTimeMillis();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    logAssertFailure(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 833, ex.toString());
                } catch (Error err) {
                    logAssertFailure(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 833, err.toString());
                }
            }
        } else {
            // While waitIconShown is set, only this one item is drawn, offset by 16 and 24 from the
            // top-left corner. On a 240 by 320 screen it lands at 112, 148.
            drawSpriteAt(394, (screenWidth - 16) >> 1, (screenHeight - 24) >> 1);
        }
        // Cleared on every path that passed the first check, including after a logged exception.
        screenGraphics = null;
    }
    /**
     * Draws the race overlay on top of the scene. It throttles the status redraw, shows a sprite
     * after a sustained first-actor condition, and runs the countdown from `elapsedMs`. Afterwards
     * it shows a timed message and, when cheat bit 2 is set, raw actor values. `actors` must hold
     * a first entry, and the sprite tables must cover `languageIndex`.
     */
    private void drawHud() {
        long now = System.currentTimeMillis();
        if (now - bytesRead > 1000L) {
            drawStatus();
            bytesRead = now;
        }
        drawLapAndPosition();
        // The condition must hold for more than 1500 ms: starting at 10000 ms, the sprite appears
        // from 10001 ms onwards. Leaving the condition sets `animSpeed` back to 0. Starting
        // exactly at 0 ms leaves `animSpeed` at 0, so the start is taken again on the next call.
        if (actors[0].dirty && !actors[0].onGround && actors[0].distance > 0) {
            if (animSpeed != 0) {
                if (elapsedMs - animSpeed > 1500) {
                    int x = (screenWidth >> 1) - 88;
                    drawSpriteAt(edgeOffsets[languageIndex], x, screenHeight >> 1);
                }
            } else {
                animSpeed = elapsedMs;
            }
        } else if (animSpeed > 0) {
            animSpeed = 0;
        }
        // The clip is reset to the full screen so earlier drawing cannot restrict the overlay.
        setClipRect(0, 0, screenWidth, screenHeight);
        if (elapsedMs < 6000) {
            // countdown shown during the first seconds
            int charIndex = (5000 - elapsedMs) / 1000;
            // Past 5000 ms, truncation alone would give 0 (for example, -500 / 1000 is 0) and
            // redraw the last step, so negative differences are forced to -1.
            if (5000 - elapsedMs < 0)
                charIndex = -1;
            switch (charIndex) {
                case 0:
                    // Each spriteTable entry packs two 16-bit values. The high half is masked and
                    // shifted with >>, which keeps its sign; the low half is read through a short
                    // cast further down.
                    int charHeight = (spriteTable[frameRanges[languageIndex] + 1] & 0xFFFF0000) >> 16;
                    int charOffset = (spriteTable[frameRanges[languageIndex] + 0] & 0xFFFF0000) >> 16;
                    // `x` centres the sprite from its two high halves, and `y` centres it from the
                    // low halves. Subtraction binds tighter than the shift, so the whole
                    // difference is halved: with `screenHeight` 320 and halves 40 and -20, `y` is
                    // (320 - 40 + 20) >> 1 = 150.
                    int x = (screenWidth >> 1) - charOffset - (charHeight >> 1);
                    int y = (screenHeight - (short) (spriteTable[frameRanges[languageIndex] + 1] & 0xFFFF) - (short) (spriteTable[frameRanges[languageIndex] + 0] & 0xFFFF) >> 1);
                    setClipRect(0, 0, screenWidth, screenHeight);
                    drawSpriteAt(frameRanges[languageIndex], x, y);
                    // Steps 3, 2, 1 and 0 set `bounceEnabled`, `fadeEnabled`, `scaleEnabled` and
                    // `cameraMoved` in turn. Step 0 clears the first three, and step 3 clears
                    // `cameraMoved` the first time it sets `bounceEnabled`.
                    if (!cameraMoved)
                        cameraMoved = true;
                    bounceEnabled = false;
                    fadeEnabled = false;
                    scaleEnabled = false;
                    break;
                case 1:
                    // Steps 1 to 3 draw `scratchIndices[charIndex - 1]` at a fixed 32 pixels left
                    // of centre, halving the vertical difference the same way as step 0.
                    x = (screenWidth >> 1) - 32;
                    y = screenHeight - (short) (spriteTable[scratchIndices[charIndex - 1] + 1] & 0xFFFF) - (short) (spriteTable[scratchIndices[charIndex - 1] + 0] & 0xFFFF) >> 1;
                    setClipRect(0, 0, screenWidth, screenHeight);
                    drawSpriteAt(scratchIndices[charIndex - 1], x, y);
                    if (!scaleEnabled)
                        scaleEnabled = true;
                    break;
                case 2:
                    x = (screenWidth >> 1) - 32;
                    y = screenHeight - (short) (spriteTable[scratchIndices[charIndex - 1] + 1] & 0xFFFF) - (short) (spriteTable[scratchIndices[charIndex - 1] + 0] & 0xFFFF) >> 1;
                    setClipRect(0, 0, screenWidth, screenHeight);
                    drawSpriteAt(scratchIndices[charIndex - 1], x, y);
                    if (!fadeEnabled)
                        fadeEnabled = true;
                    break;
                case 3:
                    x = (screenWidth >> 1) - 32;
                    y = screenHeight - (short) (spriteTable[scratchIndices[charIndex - 1] + 1] & 0xFFFF) - (short) (spriteTable[scratchIndices[charIndex - 1] + 0] & 0xFFFF) >> 1;
                    setClipRect(0, 0, screenWidth, screenHeight);
                    drawSpriteAt(scratchIndices[charIndex - 1], x, y);
                    if (!bounceEnabled) {
                        bounceEnabled = true;
                        cameraMoved = false;
                    }
                    break;
            }
        } else if (messageEnd > elapsedMs && state == 1) {
            // After the countdown in state 1, messageSprite is shown until elapsedMs passes messageEnd. A
            // value of -1 ends this by moving messageEnd just behind the current time.
            if (messageSprite != -1) {
                setClipRect(0, 0, screenWidth, screenHeight);
                drawSpriteAt(messageSprite, (screenWidth >> 1) - 68, (screenHeight >> 1) - 20);
            } else {
                messageEnd = elapsedMs - 1;
            }
        } else if (messageEnd > 0) {
            clearMessage();
        }
        // debug values of the first actor
        if ((cheatFlags & 0x2) != 0) {
            // Each value is shifted right by 8, dropping its low 8 bits: 2560 shows as 10.
            tempText = "" + (actors[0].posXCoord >> 8);
            font.drawText(tempText, 0, tempText.length(), screenWidth - 68, screenHeight - 68, 0);
            tempText = "" + (actors[0].posZ >> 8);
            font.drawText(tempText, 0, tempText.length(), screenWidth - 68, screenHeight - 58, 0);
            tempText = "" + (actors[0].height >> 8);
            font.drawText(tempText, 0, tempText.length(), screenWidth - 68, screenHeight - 48, 0);
        }
    }
}
