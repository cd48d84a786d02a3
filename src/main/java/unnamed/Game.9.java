/*
 * Drives the menu, setup and preview screens of a game canvas. The selected entry of activeMenu
 * carries a bit mask in trackSegment. confirmSelection and dispatchFlags branch on that mask to
 * change paint choices, start loader steps, open submenus or show help text. updateState builds
 * the phase held in fillColor, and tickTimers advances timers each tick: it moves phase 1 to phase
 * 2, swaps the previewed car in phase 3, and repeats held keys or scrolls text. handleSetupInput,
 * handleMenuInput and handleMenuState read key bit masks for the setup steps counted by exitY, a
 * paged list positioned by currentPart, and the sub-screens chosen by charCount.
 */
package unnamed;

import com.ixtatec.ff43d.FF43D;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.midlet.MIDlet;

public final class Game
    extends Canvas
    implements Runnable
{
    /**
     * Written together with busy and expectedCode just before each startLoader() call. Being
     * volatile, a write here is seen by other threads without further locking.
     */
    public volatile int loadStep;
    public volatile boolean busy;
    public volatile int expectedCode;
    /**
     * Indexed as [carIndex][part index]. The cost is compared with carFact.bestScore when a paint
     * option is highlighted and subtracted from it when one is bought.
     */
    public int[][] costTable;
    /**
     * Indexed by part index. The value is taken from carFact.points on purchase, and points is
     * then clamped at 0.
     */
    public int[] pointCosts;
    private static FF43D midlet;
    public static boolean noticePending;
    public boolean promptEnabled;
    public int gameState;
    /**
     * Cleared by every updateState call. Phase 1 lasts until it passes 10000, handleMenuInput
     * ignores keys until it reaches 400, and a name submit copies it into menuCursor.
     */
    public int stateTime;
    public boolean soundOn;
    public boolean ready;
    public boolean vibrationOn;
    public long startTime;
    public Appearance[] appearances;
    public VertexBuffer[] vertexBuffers;
    public TriangleStripArray[] stripArrays;
    public Mesh[] meshes;
    public PolygonMode polygonMode;
    public PolygonMode polygonModeAlt;
    public CompositingMode opaqueCompositing;
    public CompositingMode blendCompositing;
    public CompositingMode overlayCompositing;
    public int[] colorTable;
    public Image[] images;
    public byte[][] resourceData;
    public Image[] fontImages;
    public long lastFrameTime;
    public boolean started;
    public boolean loaded;
    public boolean exitRequested;
    public int cameraPreset;
    public boolean keyLock;
    public int soundLevel;
    public boolean repaintNeeded;
    public String downloadUrl;
    public boolean textVisible;
    public int textOffset;
    public int[] scoreTable;
    public int menuLevel;
    public int[] menuItems;
    public int animCounter;
    public int frameDuration;
    public int endFrame;
    public int currentPart;
    public int selectedItem;
    public Background background;
    public Graphics3D graphics3D;
    public Transform transform;
    public float[] matrixValues;
    public Graphics backGraphics;
    public short[] vertexData;
    public byte encodingFlag;
    /**
     * Accumulates tick deltas for key repeat: 400 before held navigation keys act, or 100 per step
     * in text view mode 1. updateState sets it back to 0.
     */
    public short colorKey;
    public int soundIndex;
    public int loadProgress;
    public Car carFact;
    public Car carMenu;
    public Mesh backgroundMesh;
    public Car rootMenu;
    /**
     * Locale choice on setup step 3, kept in the range 0 to 4.
     */
    public int localeCursor;
    public String[] strings;
    public Car overlayScript;
    /**
     * Gates setup input: keys count only from 400, or from 1000 on steps 2, 7 and 8.
     */
    public int setupTimer;
    /**
     * Setup step counter. Step 6 hands keys to handleMenuState, and steps from 9 up ignore input
     * here.
     */
    public int exitY;
    public int catalogStep;
    public int totalLines;
    public int viewHeight;
    public int previewTimer;
    public boolean previewPending;
    /**
     * Phase number read by updateState and tickTimers. Values 0 to 3 are handled, and 3 is the
     * running menu phase.
     */
    public int fillColor;
    /**
     * Running sum of every delta passed to tickTimers. swapTime is measured against it.
     */
    public int elapsed;
    /**
     * While the menu with posZ 2 is active, 131072 turns rotation up by 5 per tick, 524288 turns
     * it down by 5, and 262144 sets it back to 0.
     */
    public int dragState;
    public int carIndex;
    public int nextIndex;
    /**
     * A pending car swap waits until elapsed passes this value. Outside phase 3 it is kept 2000
     * ahead of elapsed.
     */
    public int swapTime;
    /**
     * onGround and done must both be true before the preview car is swapped to nextIndex. The swap
     * clears both and sets onWall again.
     */
    public boolean onGround;
    public boolean onWall;
    public boolean done;
    public int driftOffset;
    public int rotation;
    public boolean endShown;
    public boolean firing;
    public Car resultMenu;
    public Car defaultMenu;
    public Car activeMenu;
    public Car commandQueue;
    public byte viewMode;
    /**
     * First visible text line. Manual scrolling in viewMode 1 moves it by one, and auto scroll
     * advances it until totalLines.
     */
    public int scrollLine;
    public int lineHeight;
    public boolean autoScroll;
    public int scrollOffset;
    public boolean colorsSet;
    public int lineSpacing;
    public boolean ignoreInput;
    public boolean failed;
    public int menuCursor;
    public int difficulty;
    public boolean backlightOn;
    public boolean resultPending;
    /**
     * Selects the sub-screen handled by handleMenuState: 1 name entry, 2 seven-row list, 3 notice,
     * 5 exit confirm, 6 and 7 two-choice dialogs.
     */
    public int charCount;
    public boolean nameMode;
    /**
     * Cursor for the choice dialogs, kept between 0 and catalogStep.
     */
    public int charOffset;
    /**
     * Both arrays are read at indexes 0 to 9 on submit, so each must hold at least 10 chars or the
     * loop throws ArrayIndexOutOfBoundsException.
     */
    public char[] nameChars;
    public char[] codeChars;

    /**
     * Acts on the confirmed entry. A pending result takes precedence; otherwise the entry's
     * trackSegment bits are tested in a fixed order, and the first of part slot, 0x10, 0x8000,
     * 0x4000 or bit 1 that matches decides the outcome.
     */
    private void confirmSelection()
    {
        if(!resultPending)
        {
            Car current = activeMenu.entries[activeMenu.posRaw];
            int i = current.trackSegment;
            // platformRequest returning true means, in MIDP, that the MIDlet must exit before the
            // request is served, so exit is requested only then. Exceptions are swallowed, and the
            // remaining bits are still tested afterwards.
            if((i & 0x20000) != 0)
            {
                try
                {
                    if(((MIDlet) midlet).platformRequest(downloadUrl))
                        exitRequested = true;
                }
                catch(Exception e) { }
            }
            // Any bit in 0x1f00000 marks a part slot. maskToIndex turns the mask into column idx,
            // and the entry's posRaw becomes the chosen option in the paintTable row for the
            // current distance.
            if((i & 0x1f00000) != 0)
            {
                int idx = maskToIndex(i);
                int distIdx = carFact.distance;
                carFact.paintTable[distIdx][idx] = current.posRaw;
                // Only options above 0 cost anything. For example, points 30 with pointCosts[idx]
                // 50 ends at 0, while bestScore is reduced by the full costTable value.
                if(current.posRaw > 0)
                {
                    carFact.bestScore -= costTable[carIndex][idx];
                    carFact.points -= pointCosts[idx];
                    if(carFact.points < 0)
                        carFact.points = 0;
                }
                carFact.recalculate();
                refreshState();
                return;
            }
            // Nested inverted tests give the priority 0x10 (choose distance), then 0x8000
            // (commit), then 0x4000 (set index), then bit 1 (exit). An entry with none of these
            // does nothing.
            if((i & 0x10) == 0)
            {
                if((i & 0x8000) == 0)
                {
                    if((i & 0x4000) == 0)
                    {
                        if((i & 1) != 0)
                            exitRequested = true;
                        return;
                    }
                    resetPending();
                    setIndex(current.posRaw);
                    clearMessage();
                    refreshState();
                    return;
                }
                // The commit runs before recalculate, and the swap is queued for the distance as
                // it stands after both.
                carFact.commit();
                carFact.recalculate();
                queueCarSwap(carFact.distance);
                return;
            }
            carFact.distance = current.posRaw;
            carFact.recalculate();
            refreshState();
            return;
        }
        // The flag is cleared before the request starts, so the next confirm goes back to handling
        // menu entries. resultMenu returns to defaultMenu when closed.
        resultPending = false;
        startRequest(carFact.posZ);
        resultMenu.parentCar = defaultMenu;
        openMenu(resultMenu);
    }

    /**
     * Reacts to the highlighted entry by showing help text and starting side actions. Unlike
     * confirmSelection, several bits can act in one call, except where a branch returns early or
     * clears i.
     */
    private void dispatchFlags()
    {
        Car current = activeMenu.entries[activeMenu.posRaw];
        int i = current.trackSegment;

        if((i & 1) != 0)
            setTextFromTable(31);
        if((i & 2) != 0)
        {
            refreshState();
        }
        // Only one of the four loader bits acts, checked in the order 0x4000000, 0x20000000,
        // 0x10000000, 0x40000000. Each loader start is skipped while backlightOn is set.
        if((i & 0x4000000) == 67108864)
        {
            int pos = current.posRaw;

            if(!backlightOn && !ignoreInput)
            {
                // Setting ignoreInput here blocks a second start from this bit until ignoreInput
                // is cleared again.
                ignoreInput = true;
                failed = false;
                busy = false;
                expectedCode = pos;
                loadStep = 2;
                startLoader();
            }
        } else
        if((i & 0x20000000) == 536870912)
        {
            if(!backlightOn)
            {
                failed = false;
                busy = false;
                loadStep = 4;
                startLoader();
            }
        } else
        if((i & 0x10000000) == 268435456)
        {
            // On the menu with posZ 20 and lineSpacing 0 the method returns at once, so no later
            // bit in this entry acts.
            if(activeMenu.posZ == 20 && lineSpacing == 0)
                return;

            boolean flag = false;
            if(current.posRaw == 1)
                flag = true;

            // posRaw 1 requests with true and any other value with false. If the request cannot
            // start, the parent menu is reopened and the menu closed.
            if(!startSecondaryRequest(flag))
            {
                openMenu(activeMenu.parentCar);
                closeMenu();
                return;
            }
        } else
        if((i & 0x40000000) == 1073741824)
        {
            if(!backlightOn)
            {
                expectedCode = 0;
                loadStep = 5;
                busy = false;
                failed = false;
                startLoader();
            }
        }
        if((i & 0x8000) != 0)
            setTextFromTable(24);
        if((i & 0x4000) != 0)
            setTextFromTable(271);
        // For a distance entry, help text 257 shows only if it differs from the current distance
        // and isCurrentAboveLimit() is false. Alt text 216 marks the current one.
        if((i & 0x10) != 0)
        {
            if(carFact.distance != current.posRaw)
            {
                if(!isCurrentAboveLimit())
                    setTextFromTable(257);
            } else
            {
                setTextFromTableAlt(216);
            }
        }
        // Text choice for a part option: 215 if already chosen, 214 for options of 0 or less, 111
        // if bestScore is below the cost (for example 40 against 60), otherwise 213.
        if((i & 0x1f00000) != 0)
        {
            int idx = maskToIndex(i);
            int pos = current.posRaw;
            int distIdx = carFact.distance;
            int cur = carFact.paintTable[distIdx][idx];
            int cost = costTable[carIndex][idx];
            if(pos != cur)
            {
                if(pos <= 0)
                {
                    setTextFromTable(214);
                } else
                {
                    if(carFact.bestScore < cost)
                        setTextFromTableAlt(111);
                    else
                        setTextFromTable(213);
                }
            } else
            {
                setTextFromTableAlt(215);
            }
            // Clearing i makes every later bit test fail, so a part slot shows only its price
            // text.
            i = 0;
        }
        if((i & 0x800) != 0)
        {
            resetPending();
            String s = textFileName(current.posRaw);
            parseText(s, false);
        }
        if((i & 0x20000) != 0)
            setTextFromTable(268);
        // The entry's posRaw must not exceed partIdx[difficulty], and difficulty must not exceed
        // carFact.heightOffset. Otherwise the method returns, skipping bits 8 and 4.
        if((i & 0x100) != 0)
        {
            if(difficulty > carFact.heightOffset || current.posRaw > carFact.partIdx[difficulty])
                return;

            // The building set is chosen by difficulty times two, so difficulty 2 passes 4.
            int bestScore = difficulty << 1;
            setFrameMode(4);
            carMenu.height = 2;
            carMenu.setBuildingSet(bestScore, current.posRaw);
            carMenu.posY = 3;
            carMenu.posRaw = 2;
            carMenu.flipped = true;
            int height = carMenu.colorIndex;
            int dist = carMenu.bestScore;

            // Base turn value by difficulty: 0 gives 200, 1 gives 1000, 2 gives 5000, any other
            // gives 6000. For 1 and 2, the carMenu.bestScore read as dist adds 200, 300 or 350 for
            // dist 1, 2 or 3, so difficulty 2 with dist 3 gives 5350.
            switch(difficulty)
            {
            default:
                carMenu.turnSin = 6000;
                break;

            case 0: // '\0'
                carMenu.turnSin = 200;
                break;

            case 1: // '\001'
                carMenu.turnSin = 1000;
                switch(dist)
                {
                case 1: // '\001'
                    carMenu.turnSin += 200;
                    break;

                case 2: // '\002'
                    carMenu.turnSin += 300;
                    break;

                case 3: // '\003'
                    carMenu.turnSin += 350;
                    break;
                }
                break;

            case 2: // '\002'
                carMenu.turnSin = 5000;
                switch(dist)
                {
                case 1: // '\001'
                    carMenu.turnSin += 200;
                    break;

                case 2: // '\002'
                    carMenu.turnSin += 300;
                    break;

                case 3: // '\003'
                    carMenu.turnSin += 350;
                    break;
                }
                break;
            }
        }
        if((i & 8) != 0)
        {
            resetPending();
            applyFlags(8192);
        }
        // The submenu gets the current menu as its parent, so leaving it returns here.
        if((i & 4) != 0 && current.shadow != null)
        {
            current.shadow.parentCar = activeMenu;
            openMenu(current.shadow);
        }
    }

    /**
     * Builds the phase given by fillColor. Phase 0 prepares the board, bumps to 1 and falls
     * through into phase 1's loading of image 368 and music. Phase 2 builds the preview car and
     * opens the menus, then sets phase 3. Phase 3 and other values do nothing here.
     */
    private void updateState()
    {
        switch(fillColor)
        {
        case 0: // '\0'
            prepareBoard();
            fillColor++;

        case 1: // '\001'
            loadImageAsset(368, false);
            startMusic();
            colorsSet = true;
            ready = false;
            break;

        case 2: // '\002'
            prepareBoard();
            // The preview car object is created on the first visit only and reused afterwards.
            if(commandQueue == null)
                commandQueue = new Car(this, true);

            // The preview car takes the paintTable row at carIndex.
            commandQueue.setColors(carFact.paintTable[carIndex]);
            commandQueue.setCarAppearance(carIndex,true, true);
            onGround = false;
            done = false;
            onWall = true;
            // Music starts here only when phase 1 has not already started it.
            if(!colorsSet)
            {
                startMusic();
                colorsSet = true;
                ready = false;
            }
            loadImageAsset(338, false);
            loadImageAsset(332, false);
            loadImageAsset(286, false);
            loadImageAsset(318, false);
            loadImageAsset(326, false);
            loadImageAsset(322, false);
            openMenu(defaultMenu);
            // overlayScript is opened after defaultMenu when carMenu.dirty is set.
            if(carMenu.dirty)
                openMenu(overlayScript);
            // Key repeat state is cleared so keys held while loading do not repeat at once in the
            // menu.
            encodingFlag = 0;
            colorKey = 0;
            done = false;
            fillColor = 3;
            // fillColor was just set to 3, so a pending firing flag is cleared here. Alt text 34
            // shows on the first such pass only, guarded by endShown.
            if(firing)
            {
                firing = false;
                if(fillColor >= 3)
                {
                    if(!endShown)
                    {
                        endShown = true;
                        setTextFromTableAlt(34);
                        break;
                    }
                    break;
                }
                firing = true;
            }
            break;
        default:
            break;
        }
        // Every call restarts stateTime; tickTimers waits for it to pass 10000 while fillColor is 1
        // before moving on to state 2.
        stateTime = 0;
    }

    /**
     * Called with the time since the last tick. In phase 3 it runs rotation, preview refresh, car
     * swap and result prompt. In other phases it watches for the end of phase 1. Then, while
     * viewMode is below 3, it handles key repeat or text scrolling.
     */
    private void tickTimers(int delta)
    {
        elapsed += delta;
        if(fillColor == 3)
        {
            if(noticePending)
            {
                setTextFromTableAlt(124);
                noticePending = false;
            }
            if(activeMenu != null)
            {
                if(activeMenu.posZ == 2)
                {
                    if(dragState != 131072)
                    {
                        if(dragState != 524288)
                        {
                            if(dragState == 262144)
                                rotation = 0;
                        } else
                        {
                            rotation -= 5;
                        }
                    } else
                    {
                        rotation += 5;
                    }
                } else
                {
                    // Any other menu drifts by half the delta, so 33 adds 16.
                    driftOffset += delta >> 1;
                }
            }
            // The preview refreshes only while a part slot is highlighted, after more than 1000
            // accumulated delta, and only when onWall is set.
            if(activeMenu != null && previewPending && (activeMenu.entries[activeMenu.posRaw].trackSegment & 0x1f00000) != 0)
            {
                previewTimer += delta;
                if(previewTimer > 1000 && onWall)
                {
                    resetPending();
                    commandQueue.refresh();
                    previewPending = false;
                    previewTimer = 0;
                }
            }
            if(onGround && done && swapTime < elapsed)
            {
                // Resources of the old selection are released before carIndex changes, then
                // the collector is asked to run.
                commandQueue.releaseGpuResources();
                // The paint row and appearance are taken for the new carIndex, mirroring how
                // updateState builds the first preview.
                carIndex = nextIndex;
                commandQueue.setColors(carFact.paintTable[carIndex]);
                commandQueue.setCarAppearance(carIndex, true, true);
                onGround = false;
                done = false;
                onWall = true;
                System.gc();
            }
            // The result prompt shows only outside gameState 4098, in viewMode 0. Without
            // promptEnabled, or with backlightOn set, the pending result is dropped instead.
            if(gameState != 4098 && viewMode == 0 && resultPending)
            {
                if(promptEnabled)
                {
                    if(!backlightOn)
                        setDisplayText(strings[176]);
                    else
                        resultPending = false;
                } else
                {
                    resultPending = false;
                }
            }
        } else
        {
            // State 1 ends only after stateTime passes 10000 and checkUnityDemo() returns false;
            // image 368 is freed before the play state is built.
            if(fillColor == 1 && stateTime > 10000 && !checkUnityDemo())
            {
                unloadImage(368);
                fillColor++;
                // After the play state is entered, updateState runs at once with fillColor 2 and
                // builds the menu phase in the same tick.
                enterPlayState();
                updateState();
                return;
            }
            // Keeping swapTime ahead while not in phase 3 delays the first swap until 2000 after
            // the last tick outside phase 3.
            swapTime = elapsed + 2000;
        }
        if(viewMode < 3)
        {
            if(!autoScroll)
            {
                // colorKey is not reset in the viewMode other than 1, so once past 400 a held key
                // acts on every tick until updateState clears it.
                colorKey += delta;
                if(viewMode != 1)
                {
                    if(colorKey > 400)
                    {
                        // Outside defaultMenu, bits 1 and 2 move between items and bits 4 and 8
                        // step back or forward. In defaultMenu, bits 4 and 8 move between items.
                        if(activeMenu != defaultMenu)
                        {
                            byte keys = this.encodingFlag;
                            if((keys & 1) == 1 || (keys & 0x40000) == 262144)
                            {
                                selectPrevItem();
                                return;
                            }
                            if((keys & 2) == 2 || (keys & 0x1000000) == 16777216)
                            {
                                selectNextItem();
                                return;
                            }
                            if((keys & 4) != 4 && (keys & 0x100000) != 1048576)
                            {
                                if((keys & 8) == 8 || (keys & 0x400000) == 4194304)
                                {
                                    stepForward();
                                    return;
                                }
                            } else
                            {
                                stepBack();
                            }
                        } else
                        {
                            if((this.encodingFlag & 4) == 4 || (this.encodingFlag & 0x100000) == 1048576)
                            {
                                selectPrevItem();
                                return;
                            }
                            if((this.encodingFlag & 8) == 8 || (this.encodingFlag & 0x400000) == 4194304)
                            {
                                selectNextItem();
                                return;
                            }
                        }
                    }
                } else
                if(colorKey > 100)
                {
                    // In text view mode 1, held keys scroll one line per 100 of delta. With
                    // viewHeight 200 and lineHeight 20, ten lines fit, so 25 lines stop scrolling
                    // down at scrollLine 15.
                    colorKey = 0;
                    int line;
                    if((this.encodingFlag & 1) != 1 && (this.encodingFlag & 0x40000) != 262144)
                    {
                        if((this.encodingFlag & 2) != 2 && (this.encodingFlag & 0x1000000) != 16777216 || scrollLine + viewHeight / lineHeight >= totalLines)
                            return;
                        line = scrollLine + 1;
                    } else
                    {
                        if(scrollLine <= 0)
                            return;
                        scrollLine--;
                        if(scrollLine >= 0)
                            return;
                        line = 0;
                    }
                    scrollLine = line;
                    return;
                }
            } else
            {
                // automatic scrolling, offset kept in 1/256 units
                int step = 4608 * delta / 1000;
                // 4608 units per 1000 of delta is 18 pixels, so a delta of 50 moves 230 units.
                scrollOffset -= step;
                // Shifting by 8 turns units back into pixels. The line advances once a full
                // lineHeight has scrolled, and after the last line auto scroll stops and drag
                // state 64 is set.
                if(scrollOffset >> 8 <= -lineHeight)
                {
                    scrollOffset = 0;
                    scrollLine++;
                    if(scrollLine >= totalLines)
                    {
                        autoScroll = false;
                        setDragState(64);
                        return;
                    }
                }
            }
        }
    }

    /**
     * On step 3, keys 4 and 1 move the locale cursor down and 8 and 2 move it up, within 0 to 4.
     * Confirm keys 0x80, 0x100 or 0x200000 apply the locale, restart the timer and advance the
     * step.
     */
    private void handleSetupInput(int keys)
    {
        if(exitY == 6)
        {
            handleMenuState(keys);
            return;
        }
        // Steps 2, 7 and 8 need setupTimer at 1000 and the others at 400. Steps 9 and above take
        // no input.
        if(exitY < 9 && (setupTimer >= 1000 || exitY != 2 && exitY != 7 && exitY != 8) && setupTimer >= 400)
        {
            if(exitY != 3)
            {
                // On step 4, key 0x80 turns sound on at level 2 when it is off, and 0x40 turns it
                // off. Any other key leaves the step unchanged.
                if(exitY == 4)
                {
                    if((keys & 0x80) == 128)
                    {
                        if(soundLevel <= 0)
                            soundLevel = 2;
                    } else
                    {
                        if((keys & 0x40) != 64)
                            return;
                        soundLevel = 0;
                    }
                    applySoundLevel(soundLevel);
                    setupTimer = 3001;
                    return;
                }
                // On the remaining steps any accepted key sets setupTimer to 3001.
                setupTimer = 3001;
                return;
            }
            if((keys & 0x80) != 128 && (keys & 0x100) != 256 && (keys & 0x200000) != 2097152)
            {
                if((keys & 4) != 4 && (keys & 0x100000) != 1048576 || localeCursor <= 0)
                {
                    if(((keys & 8) == 8 || (keys & 0x400000) == 4194304) && localeCursor < 4)
                        localeCursor++;
                } else
                {
                    localeCursor--;
                }
                if(((keys & 1) == 1 || (keys & 0x40000) == 262144) && localeCursor > 0)
                {
                    localeCursor--;
                    return;
                }
                if(((keys & 2) == 2 || (keys & 0x1000000) == 16777216) && localeCursor < 4)
                {
                    localeCursor++;
                    return;
                }
            } else
            {
                setIndex(localeCursor);
                clearMessage();
                setLocale(localeCursor);
                setupTimer = 0;
                exitY++;
            }
        }
    }

    /**
     * Drives a paged list in frame modes 1 and 4. Confirm keys first page forward three entries
     * when more than three remain. Otherwise frame values are drawn until one is accepted or -5 is
     * returned, and on acceptance the arrow keys are still handled.
     */
    private void handleMenuInput(int keys)
    {
        // Input is ignored until stateTime reaches 400.
        if(this.stateTime >= 400)
        {
            if((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152)
            {
                if(this.frameDuration == 1 || this.frameDuration == 4)
                {
                    int before = this.currentPart;

                    // With currentPart 2 and endFrame 10, confirm pages to 5. With currentPart 7,
                    // no paging happens and the frame loop runs.
                    if(before + 3 < this.endFrame)
                    {
                        for(int j = 0; j <= 2; j++)
                        {
                            if(this.currentPart < this.endFrame - 1)
                                this.currentPart++;
                        }

                        if(before != this.currentPart)
                            return;
                    }
                }

                boolean accepted;
                // Each candidate from nextFrameValue is stored in animCounter before acceptFrame
                // checks it. -5 ends the loop unaccepted.
                do
                {
                    this.animCounter = this.nextFrameValue();
                    accepted = this.acceptFrame(this.animCounter);
                } while(!accepted && this.animCounter != -5);

                if(!accepted)
                    return;
            }

            if(this.frameDuration == 1 || this.frameDuration == 4)
            {
                if((keys & 1) == 1 || (keys & 0x40000) == 262144)
                {
                    if(this.currentPart > 0)
                        this.currentPart--;
                }

                if((keys & 2) == 2 || (keys & 0x1000000) == 16777216)
                {
                    // Down moves only while currentPart is below endFrame minus 3, so endFrame 10
                    // stops at 7.
                    if(this.endFrame > 2 && this.currentPart < this.endFrame - 2 - 1)
                    {
                        this.currentPart++;
                        return;
                    }
                }

            }
        }
    }

    /**
     * Handles key input for the sub-screen chosen by charCount. Only cases 6 and 7 can reach the
     * final incrementFrameCounter, through break. Case 4 and unknown values ignore keys.
     */
    private void handleMenuState(int keys)
    {
        switch(this.charCount)
        {
        case 1: // '\001'
            if((keys & 0x40) == 64)
            {
                this.charCount = 7;
                return;
            }
            // Submit: the name is built from the first 10 entries of nameChars with spaces
            // dropped, and menuCursor records stateTime. The raw code, spaces kept, is sent only
            // in modes two and three.
            if((keys & 0x80) == 128)
            {
                this.charCount = 4;
                this.menuCursor = this.stateTime;
                String name = new String("");
                for(int j = 0; j < 10; j++)
                    if(nameChars[j] != ' ')
                        name += String.valueOf(nameChars[j]);

                String code = new String("");
                for(int j = 0; j < 10; j++)
                    if(codeChars[j] != ' ')
                        code += String.valueOf(codeChars[j]);

                String rawCode = new String(codeChars);
                backlightOn = false;
                if(isModeTwo() || isModeThree())
                    startSession(name, rawCode);
                else
                    startSession(name, null);
                return;
            }
            // In modes two and three, bits 1 and 2 switch between the name and code fields. Other
            // keys go to handleKeyInput.
            if((isModeTwo() || isModeThree()) && ((keys & 2) == 2 || (keys & 1) == 1))
            {
                boolean nextFlag;
                if(!nameMode)
                    nextFlag = true;
                else
                    nextFlag = false;
                nameMode = nextFlag;
            } else
            {
                handleKeyInput(keys);
            }
            return;

        case 2: // '\002'
            if((keys & 0x80) == 128 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152)
            {
                // The seven-row list pages by 7 when more than 7 entries remain: with endFrame 20
                // and currentPart 10, confirm gives 17. Near the end, confirm advances the frame
                // counter instead.
                int before = this.currentPart;

                if(before + 7 < endFrame)
                {
                    for(int j = 0; j < 7; j++)
                        if(currentPart < endFrame)
                            currentPart++;

                    if(before != this.currentPart)
                        return;
                }

                incrementFrameCounter();
            }
            if((keys & 1) == 1 || (keys & 0x40000) == 262144)
            {
                if(this.currentPart > 0)
                    this.currentPart--;
            }
            if((keys & 2) == 2 || (keys & 0x1000000) == 16777216)
            {
                // Down moves only while seven rows still fit after currentPart.
                if(this.endFrame > 7 && this.currentPart + 7 < this.endFrame)
                {
                    this.currentPart++;
                    return;
                }
            }
            return;

        case 3: // '\003'
            if((keys & 0x40) == 64 || (keys & 0x100) == 256 || (keys & 0x200000) == 2097152)
                charCount = 1;
            return;

        case 5: // '\005'
            if((keys & 0x80) == 128)
            {
                shutdown();
                exitY++;
            }
            return;

        // Two-choice dialog: 0 keeps the screen and advances the frame counter, and 1 shuts down
        // and pops the menu before the frame counter advances.
        case 6: // '\006'
            if((keys & 1) == 1 || (keys & 0x40000) == 262144)
            {
                if(charOffset > 0)
                    charOffset--;
                return;
            }
            if((keys & 2) == 2 || (keys & 0x1000000) == 16777216)
            {
                if(charOffset < catalogStep)
                    charOffset++;
                return;
            }
            if((keys & 0x100) != 256 && (keys & 0x200000) != 2097152 && (keys & 0x80) != 128)
                return;
            if(charOffset == 0)
                break;
            if(charOffset == 1)
            {
                shutdown();
                popMenu();
                break;
            }
            return;

        // Two-choice dialog: 0 returns to the name screen, and 1 shuts down and then advances the
        // frame counter.
        case 7: // '\007'
            if((keys & 1) == 1 || (keys & 0x40000) == 262144)
            {
                if(charOffset > 0)
                    charOffset--;
                return;
            }
            if((keys & 2) == 2 || (keys & 0x1000000) == 16777216)
            {
                if(charOffset < catalogStep)
                    charOffset++;
                return;
            }
            if((keys & 0x100) != 256 && (keys & 0x200000) != 2097152 && (keys & 0x80) != 128)
                return;
            if(charOffset == 0)
            {
                charCount = 1;
                return;
            }
            if(charOffset == 1)
            {
                shutdown();
                break;
            }
            return;

        default:
            return;
        }
        incrementFrameCounter();
    }
}
