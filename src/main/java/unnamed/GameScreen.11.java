package unnamed;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexBuffer;

public final class GameScreen extends BaseCanvas implements Runnable {
    public int[] packedData;
    public Image[] frameImages = new Image[29];
    public byte[][] dataBlocks = new byte[11][];
    public Image[] iconImages = new Image[29];
    public long startTime;
    public boolean busy;
    public int hpBarX;
    public boolean ready;
    public int clipX;
    public int scrollOffset;
    public boolean redrawNeeded;
    public int visibleLines;
    public boolean levelComplete;
    public String statusText;
    public int selectedIndex;
    public int fadeLevel;
    public int baseX;
    public int count;
    public boolean paused;
    public Appearance[] appearances;
    public VertexBuffer[] vertexBuffers;
    public CompositingMode baseCompositing;
    public CompositingMode alphaCompositing;
    public CompositingMode additiveCompositing;
    public CompositingMode shadowCompositing;
    public CompositingMode overlayCompositing;
    public float scale = 1.0F;
    public Transform viewTransform;
    public Transform modelTransform;
    public float[] matrixScratch;
    public float[] matrixBuffer;
    public short[] shortData;
    public int[] cosineTable;
    public int mode;
    public byte menuMode;
    public short cinematicType;
    public int gameTime;
    public long lastCheckTime;
    public int frameCount;
    public int baseY;
    public int zoomLevel;
    public boolean finished;
    public int targetZoom;
    public int anim;
    public int finishTime;
    public int[] checkpointTimes;
    public int[] keyStates;
    public boolean showBarFlash;
    public boolean fireHeld;
    public boolean showBarLast;
    public boolean showIntro;
    public int pauseTime;
    public int hpBarY;
    public boolean pendingExit;
    public int hudTimer;
    public int revealProgress;
    public int shakeTimer;
    public boolean introDone;
    public int introTimer;
    public int difficulty;
    public int inputFlags;
    public Transform cameraTransform;
    public Mesh sceneMesh;
    public boolean replayMode;
    public boolean initialized;
    public InputHandler collisionState;
    public int angleY;
    public int angleX;
    public int turnAngle;
    public int cameraHeight;
    public int cameraPitch;
    public int cameraOffset;
    public int cameraShift;
    public int cameraTilt;
    public int cameraSwing;
    public int cameraPreset;
    public int boostTime;
    public int comboCount;
    public int comboTimer;
    public int vertexCount;
    public int barStyle;
    public int gameOverFlag;
    public short[] indices;
    public short[] vertexIndices;
    public int segmentCount;
    public int faceCount;
    public MeshSink meshSink;
    public InputHandler inputHandler;
    public int cameraX;
    public int cameraZ;
    public int cameraY;
    public GameData gameData;
    public LevelData config;
    public int currentLevelNo;
    public ModelPart[] bones;
    public ModelPart[] aiCars;
    public ModelPart[] allCarsA;
    public ModelPart[] actors;
    public int spawnTimer;
    public int activeOpponents;
    public int pedCount;
    public int pedTimer;
    public int messageTimer;
    public int messageImage;
    public int[] digitImages;
    public int idleStartTime;
    public String messageText;
    public boolean gameWon;
    public int cutsceneIndex = 0;
    public final int[] fontMapA;
    public final int[] ammoThresholds;
    public final int[] fontMapC;
    public final int[] fontMapD;
    public final int[] dashTable;
    public final int[] frameIndexA;
    public final int[] fixedStates;
    private boolean failed;
    private boolean closing;
    public short duration;
    public short elapsed2;

    private void setCamera(int anim, int finishTime) {
        this.anim = anim;
        this.finishTime = finishTime;
        InputHandler point = new InputHandler();
        // locate takes coordinates 256 times finer than cameraX and cameraZ, with z negated, and
        // returns height in that finer scale, hence the >> 8.
        meshSink.locate(cameraX << 8, -cameraZ << 8, point);
        int height = point.height >> 8;
        checkpointTimes[0] = cameraX;
        checkpointTimes[1] = cameraZ;
        checkpointTimes[2] = height;
        keyStates[0] = angleX;
        keyStates[1] = 0;
        // 8388608 is 4 * 2097152, the half-turn value of computeSlope's scale.
        keyStates[2] = actors[0].heading - 8388608;
    }

    private void setCameraFromKey(int index) {
        cameraHeight = 0;
        cameraPitch = 0;
        cameraOffset = 0;
        cameraShift = 0;
        cameraTilt = 0;
        cameraSwing = 0;
        InputHandler point = new InputHandler();
        // Waypoints are five ints apart; x and z are scaled by 4096 for locate and by 16 for
        // checkpointTimes, the same 256 ratio as setCamera uses between cameraX and locate.
        meshSink.locate(actors[0].waypoints[index * 5 + 0] * 4096, -actors[0].waypoints[index * 5 + 1] * 4096, point);
        checkpointTimes[0] = actors[0].waypoints[index * 5 + 0] << 4;
        checkpointTimes[1] = actors[0].waypoints[index * 5 + 1] << 4;
        checkpointTimes[2] = point.height >> 8;
        keyStates[0] = 0;
        keyStates[1] = 0;
        // The added constant is 4194304 + 8388608 = 12582912, six eighths of computeSlope's turn.
        keyStates[2] = (actors[0].waypoints[2] << 8) + 4096 * 1024 + 128 * 0x10000;
    }

    private void resetState2() {
        elapsed2 = 0;
        cameraPreset = 0;
        bones[0].progress = 0;
        comboCount = 0;
        boostTime = 0;
        comboTimer = 0;
        for (int i = 0; i < 6; i++) {
            allCarsA[i].visible = true;
        }

        // A result of -1 from loadSceneData moves on at once to the state held in finishTime.
        if (loadSceneData() == -1)
            applyPendingMode();

        count = 0;
    }

    private void applyPendingMode() {
        if (mode != 3)
            setState(finishTime);
    }

    private void handleCutsceneFlags(int tick) {
        // Input is ignored until count reaches 400; resetState2 sets count back to 0 on entering
        // state 7.
        if (count < 400)
            return;

        // Bits 0x80 or 0x200 leave the scene; this branch returns, so a tick that also carries a
        // skip bit does not skip as well.
        if ((tick & 0x80) == 128 || (tick & 0x200) == 512) {
            try {
                repaintNow();
                resumeOrRestart();
            } catch (Exception e) {
                Throwable cause = e;
                e.printStackTrace();
                assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_cutscene_share_java.hpp", 801, cause.toString());
            } catch (Error e) {
                assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_cutscene_share_java.hpp", 801, e.toString());
            }
            return;
        }

        if ((tick & 0x40) == 64 || (tick & 0x100) == 256 || (tick & 0x200000) == 2097152) {
            // Moving elapsed2 to duration - 1 and updating with tick 0 puts the scene one step
            // before its duration.
            elapsed2 = (short) (duration - 1);
            updateScene(0);
        }
    }

    private void initSceneObjects() throws Exception {
        hpBarY = 0;
        gameData = new GameData();
        config = new LevelData();
        sceneMesh = null;
        cameraTransform = new Transform();
        showBarFlash = false;
        fireHeld = false;
        showBarLast = false;
        showIntro = false;
        pendingExit = false;
        allocateBuffers();
    }

    // Picks the building model and its resource ids for a city and one of four variants.
    public final class LevelData {
        public int kind;
        public int variant;
        public int rotation;
        public int offsetX;
        public int offsetY;
        public int tileCount;
        public int tag;
        public int pendingId;
        public boolean loaded;
        public boolean visible;
        public boolean locked;
        public int slot;
        public int flag;
        public int frameCount3;
        public int nameIndex;
        public int posX;
        public String modelName;
        public int posZ;

        {
            rotation = 0;
            // Math.abs of Integer.MIN_VALUE stays negative, but MIN_VALUE % 4 is 0, so rotation
            // always starts in 0..3.
            rotation = Math.abs(GameScreen.this.nextRandom()) % 4;
            loaded = false;
        }

        private void setPosition(int newX, int newZ) {
            posX = newX;
            posZ = newZ;
        }

        /**
         * nameIndex is the sprite reference unloadScene releases.
         */
        private void setModel(String model, int index) {
            modelName = model;
            nameIndex = index;
        }

        public final void select(int newKind, int newVariant) {
            kind = newKind;
            variant = newVariant;

            // A negative variant cycles through the four variants in turn
            if (variant < 0) {
                // Because rotation starts at a random 0..3, the first cycled variant is random
                // too.
                variant = rotation % 4;
                rotation++;
            }

            pendingId = -1;

            switch (kind) {
                case 0:
                    setModel("la_buildings.m3g", 350);

                    // Each variant moves both coordinates down by 2 and posZ is always posX - 10;
                    // variants outside 0..3 use variant 0's position.
                    switch (variant) {
                        case 0:
                        default:
                            setPosition(496, 486);
                            break;
                        case 1:
                            setPosition(494, 484);
                            break;
                        case 2:
                            setPosition(492, 482);
                            break;
                        case 3:
                            setPosition(490, 480);
                            break;
                    }
                    break;

                case 2:
                    setModel("sf_buildings.m3g", 356);

                    switch (variant) {
                        case 0:
                        default:
                            setPosition(546, 536);
                            break;
                        case 1:
                            setPosition(544, 534);
                            break;
                        case 2:
                            setPosition(542, 532);
                            break;
                        case 3:
                            setPosition(540, 530);
                            break;
                    }
                    break;

                case 4:
                    setModel("br_buildings.m3g", 362);

                    switch (variant) {
                        case 0:
                        default:
                            setPosition(471, 461);
                            break;
                        case 1:
                            setPosition(469, 459);
                            break;
                        case 2:
                            setPosition(467, 457);
                            break;
                        case 3:
                            setPosition(465, 455);
                            break;
                    }
                    break;

                case 6:
                    setModel("m_buildings.m3g", 344);

                    switch (variant) {
                        case 0:
                        default:
                            setPosition(521, 511);
                            break;
                        case 1:
                            setPosition(519, 509);
                            break;
                        case 2:
                            setPosition(517, 507);
                            break;
                        case 3:
                            setPosition(515, 505);
                            break;
                    }
                    break;

                // Any kind other than 0, 2, 4 or 6 reports a failure and keeps the model and
                // position from the previous select.
                default:
                    GameScreen.assertFailed(0, "d:\\ptotest\\ff_fugitive_low\\src\\metagame.h", 954);
                    break;
            }
        }
    }

    private void releaseSceneObjects() {
        releaseBuffers();
        gameData = null;
        config = null;
        sceneMesh = null;
        cameraTransform = null;
    }

    private void loadSceneData2() throws Exception {
        createBackBuffer();
        idleStartTime = 0;
        resetVertexTables();
        loadShortTable();
        loadIntTable();
        mode = 2;
        setState(2);
        // Both arrays start with three null slots; unloadScene skips null entries.
        bones = new ModelPart[3];
        aiCars = new ModelPart[3];

        // resetFields runs after setState(2), so the entry step for state 2 still sees the earlier
        // values of the fields reset there.
        resetFields();
    }

    private void resetFields() throws Exception {
        cameraX = 0;
        cameraZ = 0;
        cameraY = 0;
        angleY = 0;
        angleX = 0;
        indices = null;
        vertexIndices = null;
        vertexCount = 0;
        barStyle = 0;
        gameOverFlag = 0;
        currentLevelNo = 1;
        meshSink = new MeshSink();
        inputHandler = new InputHandler();
        collisionState = new InputHandler();
        allCarsA = null;
        actors = null;
        pedCount = 0;
        pedTimer = 0;
        inputFlags = 0;
        gameTime = 0;
        segmentCount = 0;
        faceCount = 0;
        spawnTimer = 0;
        activeOpponents = 0;
        lastCheckTime = -100000L;
        frameCount = 0;
        messageTimer = 0;
        messageImage = -1;
        difficulty = 1;
        replayMode = false;
        initialized = true;
        gameWon = false;
        messageText = null;
        // config must already exist; initSceneObjects creates it and releaseSceneObjects nulls it.
        config.loaded = false;
    }

    private void freeResources() {
        releaseSpriteRef(202);

        for (int i = 0; i < 3; i++)
            releaseSpriteRef(fixedStates[i]);

        // cutsceneIndex must be a valid index into every table read here.
        releaseSpriteRef(frameIndexA[cutsceneIndex]);
        releaseSpriteRef(fontMapC[cutsceneIndex]);
        releaseSpriteRef(fontMapA[cutsceneIndex]);
        releaseSpriteRef(ammoThresholds[cutsceneIndex]);
        releaseSpriteRef(198);
        releaseSpriteRef(194);
        releaseSpriteRef(190);
        releaseSpriteRef(186);
        releaseSpriteRef(182);
        releaseSpriteRef(178);
        releaseSpriteRef(174);
        releaseSpriteRef(170);
        releaseSpriteRef(166);
        releaseSpriteRef(162);
        digitImages = null;
        releaseSpriteRef(214);
        releaseSpriteRef(210);
        releaseSpriteRef(158);
        releaseSpriteRef(154);
        releaseSpriteRef(146);
        releaseSpriteRef(142);
        releaseSpriteRef(fontMapD[cutsceneIndex]);
        releaseSpriteRef(dashTable[cutsceneIndex]);
        releaseSpriteRef(138);
        releaseSpriteRef(206);
        // Requests a collection after dropping the references so the released images can be
        // reclaimed.
        System.gc();
    }

    private void unloadScene() {
        applyPendingMode();
        releaseBackBuffer();
        freeResources();
        handleSelect();
        releaseSpriteRef(config.nameIndex);
        refreshView();
        clearSkeleton();
        disableInput();

        for (int i = 0; i < 3 && bones != null; i++)
            if (bones[i] != null)
                bones[i].dispose();

        for (int i = 0; i < 3 && aiCars != null; i++)
            if (aiCars[i] != null)
                aiCars[i].dispose();

        if (indices != null)
            indices = null;

        if (vertexIndices != null)
            vertexIndices = null;

        vertexCount = 0;
        barStyle = 0;
        gameOverFlag = 0;
        meshSink.clear();
        // loadVertexTables needs a new inputHandler from resetFields before it runs again.
        inputHandler = null;
        collisionState = null;
        shortData = null;
        cosineTable = null;
    }

    private void updateState(int tick) throws Exception {
        if (mode == 2) {
            // closing is cleared once it triggers a retry; failed is not cleared here, so while it
            // stays set each tick in mode 2 goes to retryLoad.
            if (closing) {
                closing = false;
                retryLoad();
                return;
            } else if (failed) {
                retryLoad();
                return;
            }
        }

        if (mode == 1) {
            playStep(tick);
            return;
        }

        if (mode == 2) {
            try {
                runLoadStep(tick);
            } catch (Exception e) {
                failed = true;
            } catch (OutOfMemoryError oom) {
                // skip this step and try again on the next one
            }
        } else if (mode == 3) {
            applyPendingAction();
        } else if (mode == 4 || mode == 5 || mode == 6) {
            chargeAction(tick);
        } else if (mode == 7) {
            updateScene(tick);
        } else if (mode == 8) {
            advanceTimer(tick);
        }
    }

    private void updateStateSecondary(int tick) throws Exception {
        if (mode == 1) {
            runMenuStep(tick);
        } else if (mode == 2) {
            handleFlags(tick);
        } else if (mode == 3) {
            handleTimedKey(tick);
        } else if (mode == 8) {
            handleKeys2(tick);
        } else if (mode == 7) {
            handleCutsceneFlags(tick);
        } else if (mode == 4 || mode == 5 || mode == 6) {
            handleActionKey(tick);
        }
    }

    private void updateIfState1(int tick) {
        if (mode == 1)
            updateLevelState(tick);
    }

    private void updateCurrentState() {
        if (mode == 1)
            tickLevel();
        else if (mode == 4 || mode == 6 || mode == 5)
            paintMessage();
        else if (mode == 3)
            paintMenu();
        else if (mode == 2)
            tickState();
        else if (mode == 7)
            drawHud();
        else if (mode == 8)
            drawScene2();
    }

    private void resumeOrRestart() throws Exception {
        inputFlags = 0;

        // While loading, finished is raised instead of switching state; the next setState into a
        // state other than 3 acts on it.
        if (mode == 2) {
            finished = true;
            initDifficulty();
            handleBack();
            return;
        }

        // The mode being left is kept in difficulty, except when already in 3, so re-entering 3
        // keeps the earlier value.
        if (mode != 3)
            difficulty = mode;

        setState(3);
    }

    public final void setState(int state) {
        // mode changes before the entry step runs, so the step and anything it calls already see
        // the new state.
        mode = (byte) state;

        if (state != 3)
            repaintNow();

        // Each entry step reports its own failure through assertError and falls through, so the
        // finished check below still runs.
        try {
            if (state == 1) {
                try {
                    startLoading();
                } catch (Exception e) {
                    Throwable cause = e;
                    e.printStackTrace();
                    assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 708, cause.toString());
                } catch (Error e) {
                    assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 708, e.toString());
                }
            } else if (state == 2) {
                try {
                    runGameStep();
                } catch (Exception e) {
                    Throwable cause = e;
                    e.printStackTrace();
                    assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 716, cause.toString());
                } catch (Error e) {
                    assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 716, e.toString());
                }
            } else if (state == 3) {
                try {
                    resetGame2();
                } catch (Exception e) {
                    Throwable cause = e;
                    e.printStackTrace();
                    assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 724, cause.toString());
                } catch (Error e) {
                    assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 724, e.toString());
                }
            } else if (state == 4 || state == 5 || mode == 6) {
                try {
                    startLevel();
                } catch (Exception e) {
                    Throwable cause = e;
                    e.printStackTrace();
                    assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 732, cause.toString());
                } catch (Error e) {
                    assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 732, e.toString());
                }
            } else if (state == 7) {
                try {
                    resetState2();
                } catch (Exception e) {
                    Throwable cause = e;
                    e.printStackTrace();
                    assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 740, cause.toString());
                } catch (Error e) {
                    assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 740, e.toString());
                }
            } else if (state == 8) {
                try {
                    enableInput();
                } catch (Exception e) {
                    Throwable cause = e;
                    e.printStackTrace();
                    assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 748, cause.toString());
                } catch (Error e) {
                    assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 748, e.toString());
                }
            }
        } catch (Exception e) {
            Throwable cause = e;
            e.printStackTrace();
            assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 751, cause.toString());
        } catch (Error e) {
            assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 751, e.toString());
        }

        // finished is cleared before the call because resumeOrRestart sets it again when mode is
        // 2.
        if (state != 3 && finished) {
            try {
                finished = false;
                resumeOrRestart();
            } catch (Exception e) {
                Throwable cause = e;
                e.printStackTrace();
                assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 760, cause.toString());
            } catch (Error e) {
                assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 760, e.toString());
            }
        }
    }

    private void loadMeshData(int index) {
        loadVertexTables(index);
    }

    private void loadVertexTables(int index) {
        int offset = readShortAt(index);
        vertexCount = readShort(offset);
        // Read order matters: the first count and its vertices, then the second count and its
        // vertices, consumed in sequence from the same offset.
        indices = new short[vertexCount * 5];
        fillVertices(indices, vertexCount, offset);
        // With points (0,0), (3,4), (6,8) the gaps 5 and 5 sum to 10, and 10 / 3 gives 3.
        gameOverFlag = computeAverageDistance(indices, vertexCount);
        // Needs inputHandler and meshSink, which resetFields creates and unloadScene nulls or
        // clears.
        computeVertexDepths(indices, vertexCount);
        barStyle = readShort(offset);
        vertexIndices = new short[barStyle * 5];
        fillVertices(vertexIndices, barStyle, offset);
        computeVertexDepths(vertexIndices, barStyle);
        jumpTo(index);
    }

    // Each vertex takes five shorts: x, -y, z, a lookup result (-1 until resolved) and 0.
    private void fillVertices(short[] verts, int count, int seed) {
        for (int i = 0; i < count; i++) {
            verts[i * 5 + 0] = readShort(seed);
            verts[i * 5 + 1] = (short) -readShort(seed);
            verts[i * 5 + 2] = readShort(seed);
            verts[i * 5 + 3] = -1;
            verts[i * 5 + 4] = 0;
        }
    }

    private int computeAverageDistance(short[] verts, int count) {
        int total = 0;

        for (int i = 0; i < count; i++) {
            if (i + 1 < count)
                total += approxLength(verts[i * 5 + 0] - verts[(i + 1) * 5 + 0], verts[i * 5 + 1] - verts[(i + 1) * 5 + 1]);
        }

        // count must be at least 1, or this divides by zero.
        return total / count;
    }

    private void computeVertexDepths(short[] verts, int count) {
        inputHandler.reset();
        // Starting at -1 makes the first vertex start a fresh lookup unless the handler's last
        // query point is (-1, -1).
        int lastX = -1;
        int lastY = -1;

        for (int i = 0; i < count; i++) {
            // Start a fresh lookup unless the previous one ended at the last queried point
            if (lastX != inputHandler.queryX || lastY != inputHandler.queryY)
                inputHandler.reset();

            // y was stored negated, so negating again restores the sign it was read with; the 4096
            // scale matches the waypoints in setCameraFromKey.
            lastX = (verts[i * 5 + 0]) << 12;
            lastY = -(verts[i * 5 + 1]) << 12;
            meshSink.locate(lastX, lastY, inputHandler);
            verts[i * 5 + 3] = inputHandler.faceIndex;
        }
    }

    private void loadShortTable() {
        int offset = readShortAt(446);
        // The byte count sits in the upper 16 bits of the entry after the offset and is cast to
        // short, so it must stay below 32768 or the array size turns negative.
        short size = (short) ((packedData[447] & 0xffff0000) >> 16);
        shortData = new short[size >> 1];

        for (int i = 0; i < size >> 1; i++) {
            char lo = readChar(offset);
            char hi = readChar(offset);
            // Two bytes per value, low byte first: 0x34 then 0x12 gives 0x1234.
            short value = (short) (hi << 8 | lo);
            shortData[i] = value;
        }

        jumpTo(446);
    }

    private void loadIntTable() {
        int offset = readShortAt(440);
        short size = (short) ((packedData[441] & 0xffff0000) >> 16);
        cosineTable = new int[size >> 2];

        for (int i = 0; i < size >> 2; i++) {
            char b0 = readChar(offset);
            char b1 = readChar(offset);
            char b2 = readChar(offset);
            char b3 = readChar(offset);
            // Four bytes per value, least significant first; size >> 2 drops trailing bytes that
            // don't fill a value.
            int value = b3 << 24 | b2 << 16 | b1 << 8 | b0;
            cosineTable[i] = value;
        }

        jumpTo(440);
    }

    // Approximate fixed-point angle of the vector (x, y), measured from the y axis.
    public static int computeSlope(int x, int y) {
        // 2097152 (1 << 21) is an eighth of a turn: x = y gives 2097152, a vector along +x gives
        // 4194304, along -y 8388608, so a full turn is 1 << 24.
        int unit = 2097152;
        int triple = 3 * unit;
        int absX = x;

        // Both tests use >> 16, so components below 65536 count as zero: with y in 0..65535 the
        // result is 0 or straight left or right, never in between.
        if (y >> 16 == 0) {
            if (x >> 16 == 0)
                return 0;
            else if (x < 0)
                return -unit * 2;
            else
                return unit * 2;
        } else {
            if (x < 0)
                absX = -x;

            int result = 0;

            if (y >= 0) {
                if (y + absX >> 16 != 0) {
                    // (y - |x|) divided by (y + |x|) in units of 65536 runs from -65536 to 65536;
                    // after >> 8 that is -256..256, and times 8192 spans one eighth of a turn
                    // either side of 2097152.
                    int quotient = (y - absX) / (y + absX >> 16);
                    result = unit - 8192 * (quotient >> 8);
                }
            } else {
                // A vector too short to give a nonzero divisor keeps result 0.
                if (absX - y >> 16 != 0) {
                    // Same mapping for the lower half, centred on 3 * 2097152, so results run from
                    // 2 to 4 eighths of a turn.
                    int quotient = (y + absX) / (absX - y >> 16);
                    result = triple - 8192 * (quotient >> 8);
                }
            }

            if (x < 0)
                return -result;
            else
                return result;
        }
    }

    // Approximates sqrt(dx * dx + dy * dy) without a square root.
    private static int approxLength(int dx, int dy) {
        int sum = 0;

        if (dx < 0)
            dx = -dx;

        if (dy < 0)
            dy = -dy;

        int lo, hi;
        if (dx < dy) {
            lo = dx;
            hi = dy;
        } else {
            lo = dy;
            hi = dx;
        }

        int big = hi;
        // Weights 1007/1024 and 441/1024 estimate the length from the larger and smaller side; for
        // dx=3, dy=4: 4028 + 1323 = 5351, minus 160 is 5191, and (5191 + 512) >> 10 = 5.
        int len = hi * 1007 + lo * 441;

        // The correction applies only when the smaller side is more than 1/16 of the larger; on an
        // axis (lo = 0) the result is about 0.98 of the length, e.g. (100, 0) gives 98.
        if (big < lo << 4)
            len -= big * 40;

        // Adding 512 before the shift rounds to nearest instead of down.
        return len + 512 >> 10;
    }
}
