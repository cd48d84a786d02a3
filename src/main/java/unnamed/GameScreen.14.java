package unnamed;

import com.ixtatec.ff43d.FF43D;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * ゲームの主画面クラス。
 * シーン遷移・キー入力・3D描画を扱う。
 */
public final class GameScreen extends BaseCanvas implements Runnable {
    // レンダリング状態 / バッファ
    public int[] packedData;
    public Image[] frameImages = new Image[29];
    public byte[][] dataBlocks = new byte[11][];
    public Image[] iconImages = new Image[29];
    public long startTime;
    // [semantic] : The int field representing the game screen width.
    public int screenWidth;
    // [semantic] : The int field representing the game screen height.
    public int screenHeight;
    public boolean ready;
    public int clipX;
    // デモモード (UNITYDEMOMODE=Y) のとき true
    public boolean boosting;
    public boolean hasCatalogUrl;
    public String catalogUrl;
    public static boolean debugMode;

    // 入力コード
    public int cursorX;
    public int cursorY;

    // 入力されたキー列
    public int[] highScores = new int[5];
    public int cooldown;
    public int count;
    public boolean active;
    public boolean dirty;
    public boolean exitRequested;
    public boolean firstRun;

    public TextPainter painter;

    public boolean muted;

    // フレームタイミング
    public long frameStartTime;
    public long elapsed;
    public long deadline;

    // メッシュリソース
    public Mesh[] meshes;
    public Appearance[] appearances;
    public VertexBuffer[] vertexBuffers;
    public TriangleStripArray[] stripArrays;
    public Mesh[] meshes2;

    // 3D レンダリングリソース
    public PolygonMode frontPolygonMode;
    public PolygonMode backPolygonMode;
    public CompositingMode blendMode2;
    public CompositingMode blendModeAdditive;
    public Background background;
    public Graphics3D graphics3D;
    public float aspectRatio = 1.0F;
    public float scale = 1.0F;
    public Camera camera;
    public Transform cameraTransform2;
    public Transform modelTransform;
    public Transform viewTransform;
    public float[] matrixScratch;

    public byte menuMode;
    public short inputCooldown;
    public int gameTime;
    public int difficulty2;
    public int countdown;

    public int[] keyStates;
    public boolean actionPending;
    public boolean showBarFlash;
    public boolean fireHeld;

    public Transform cameraTransform;
    public InputHandler collisionState;

    public int angleY;
    public int angleX;
    public int loadStep;
    public int resumeFlag;

    // カメラ・ゲームデータ状態
    public int cameraX;
    public int cameraZ;
    public float cameraDistance;
    public int cameraShake;
    public int tickAccumulator;
    public GameData gameData;
    public LevelData config;

    public Image backBuffer2 = Image.createImage(128, 128);
    public Graphics backBufferGraphics = null;
    public CompositingMode shadowMode = new CompositingMode();
    public Appearance appearance = new Appearance();

    public ModelPart[] actors;
    public int boneCount;
    public short[] boneIndices;
    public int[] boneWeights;
    public int sceneState;
    public byte flags;

    public final int[] fixedStates;
    // メッシュの読み込みに失敗したとき true
    private boolean failed;
    // 隠しコマンド入力を始めるキー列
    public final int[] bufferSizes;
    // 隠しコマンドのキー列 (-1 で終端)
    public final int[][] memoryBudgets;
    public static boolean useStoredMessage = false;

    // MIDlet 本体
    private static FF43D midlet;
    // 3D 描画先の Graphics
    public static Graphics screenGraphics;
    public static boolean dialogShown = false;

    /**
     * Builds the trail's vertex positions row by row. Each of the ribRows rows gets samplesPerRib
     * points of three shorts, so trailVertices must hold ribRows * samplesPerRib * 3 entries.
     * controlPoints holds six values per row: the left x, y, z, then the right x, y, z.
     */
    private void computeTrailVertices(int[] morphWeights, int ribRows, short[] controlPoints,
                                              int[] ribDeltasA, int cubicBlock, int samplesPerRib,
                                              boolean leftSide, short[] trailVertices,
                                              int keyCount, int[] segStarts, int[] segRibsBase) {
        float[] rib = new float[2], tang = new float[3];
        int rA = cubicBlock + segRibsBase[0] * samplesPerRib,
            rB = rA, nSeg = ribRows, si = 0;
        float t = 0.0F;
        for (int ri = 0; ri < ribRows; ri++) {
            // --- ribライン方向の計算 ---
            rib[0] = controlPoints[ri * 6 + 0] * 0.03125F - morphWeights[ri * 5 + 0] * 0.00390625F;
            rib[1] = controlPoints[ri * 6 + 1] * 0.03125F - morphWeights[ri * 5 + 1] * 0.00390625F;
            float invLen = inverseSqrt(rib[0] * rib[0] + rib[1] * rib[1]);
            rib[0] *= invLen; rib[1] *= invLen;
            // --- スプライン区間の切替 ---
            if (si < keyCount) {
                if (ri < segStarts[si]) {
                    t = (nSeg - (segStarts[si] - ri)) / (float)nSeg;
                } else {
                    t = 0.0F;
                    // Once the last key has been passed, rA and rB point at the same block, so the
                    // rest of the rows use one offset set with t held at 0.
                    if (++si == keyCount) {
                        nSeg = ribRows - segStarts[si - 1];
                        rB = rA = cubicBlock + segRibsBase[si - 1] * samplesPerRib;
                    } else {
                        nSeg = segStarts[si] - segStarts[si - 1];
                        rA = cubicBlock + segRibsBase[si - 1] * samplesPerRib;
                        rB = cubicBlock + segRibsBase[si] * samplesPerRib;
                    }
                }
            }
            // --- 各サンプル点の位置をrib方向とオフセットから合成 ---
            for (int c = 0; c < samplesPerRib; c++) {
                tang[0] = rib[0]; tang[1] = rib[1];
                int prevDeltaX = ribDeltasA[(c + rA) * 2 + 0],
                    nxtDeltaX  = ribDeltasA[(c + rB) * 2 + 0];
                tang[0] *= prevDeltaX + t * (nxtDeltaX - prevDeltaX);
                int prevDeltaY = ribDeltasA[(c + rA) * 2 + 0],
                    nxtDeltaY  = ribDeltasA[(c + rB) * 2 + 0];
                tang[1] *= prevDeltaY + t * (nxtDeltaY - prevDeltaY);
                int prevZ = ribDeltasA[(c + rA) * 2 + 1],
                    nxtZ  = ribDeltasA[(c + rB) * 2 + 1];
                tang[2] = prevZ + t * (nxtZ - prevZ);
                // The offsets are 1/256 units. The control points added next are 1/32 units, and
                // the multiply by 32 below turns the sum back into 1/32 fixed point.
                tang[0] *= 0.00390625F; tang[1] *= 0.00390625F; tang[2] *= 0.00390625F;
                if (leftSide) {
                    tang[0] += controlPoints[ri * 6 + 0] * 0.03125F;
                    tang[1] += controlPoints[ri * 6 + 1] * 0.03125F;
                    tang[2] += controlPoints[ri * 6 + 2] * 0.03125F;
                } else {
                    tang[0] += controlPoints[ri * 6 + 3] * 0.03125F;
                    tang[1] += controlPoints[ri * 6 + 4] * 0.03125F;
                    tang[2] += controlPoints[ri * 6 + 5] * 0.03125F;
                }
                trailVertices[ri * samplesPerRib * 3 + c * 3 + 0] = (short)(tang[0] * 32.0F);
                trailVertices[ri * samplesPerRib * 3 + c * 3 + 1] = (short)(tang[1] * 32.0F);
                trailVertices[ri * samplesPerRib * 3 + c * 3 + 2] = (short)(tang[2] * 32.0F);
            }
        }
        // --- 最後の3ribを先頭ribの値でパディング ---
        for (int c = 0; c < samplesPerRib; c++) {
            trailVertices[(ribRows - 1) * samplesPerRib * 3 + c * 3 + 0] = trailVertices[c * 3 + 0];
            trailVertices[(ribRows - 1) * samplesPerRib * 3 + c * 3 + 1] = trailVertices[c * 3 + 1];
            trailVertices[(ribRows - 1) * samplesPerRib * 3 + c * 3 + 2] = trailVertices[c * 3 + 2];
        }
        for (int c = 0; c < samplesPerRib; c++) {
            trailVertices[(ribRows - 2) * samplesPerRib * 3 + c * 3 + 0] = trailVertices[c * 3 + 0];
            trailVertices[(ribRows - 2) * samplesPerRib * 3 + c * 3 + 1] = trailVertices[c * 3 + 1];
            trailVertices[(ribRows - 2) * samplesPerRib * 3 + c * 3 + 2] = trailVertices[c * 3 + 2];
        }
        for (int c = 0; c < samplesPerRib; c++) {
            trailVertices[(ribRows - 3) * samplesPerRib * 3 + c * 3 + 0] = trailVertices[c * 3 + 0];
            trailVertices[(ribRows - 3) * samplesPerRib * 3 + c * 3 + 1] = trailVertices[c * 3 + 1];
            trailVertices[(ribRows - 3) * samplesPerRib * 3 + c * 3 + 2] = trailVertices[c * 3 + 2];
        }
    }

    /**
     * Fills the texture coordinates for a strip laid out as vertex pairs. ivLen must be even,
     * because the loop reads vertex i + 1.
     */
    private void fillTexCoords(boolean alternating, int ivLen, short[] ivBlock, VertexBuffer vb,
                                       int[] cuspData, int startIdx, int stride, int size,
                                       VertexArray tcArray, short[] origin, int originIdx,
                                       boolean swap) {
        float[] org = {cuspData[startIdx * 4 + 0], cuspData[startIdx * 4 + 1], 0.0F};
        // The larger size is, the slower the T coordinate grows. For example, size 512 gives scale
        // 0.5.
        float scale = 1.0F / (size * 0.00390625F);
        int n = ivLen;
        short[] tc = new short[n * 2];
        short v1 = 0, v2 = 0;
        // S alternates between 256 and 0 across each pair, which is 1.0 and 0.0 after the 1/256
        // scale. When swap is set, the two sides trade values.
        int si = swap ? 1 : 0, ei = swap ? 0 : 1;
        for (int i = si; i < n; i += 2)
            tc[i * 2 + 0] = 256;  // S座標
        for (int i = ei; i < n; i += 2)
            tc[i * 2 + 0] = 0;
        // T starts where the previous strip ended, so the texture continues without a seam.
        tc[1] = origin[originIdx]; tc[3] = origin[originIdx + 1];
        for (int i = 2; i < n; i += 2) {
            float d2, d1;
            d1  = (ivBlock[i * 3 + 0] - ivBlock[(i - 2) * 3 + 0]) * 0.03125F;
            d1 *= d1;
            d2  = (ivBlock[i * 3 + 1] - ivBlock[(i - 2) * 3 + 1]) * 0.03125F;
            d1 += d2 * d2;
            d2  = (ivBlock[i * 3 + 2] - ivBlock[(i - 2) * 3 + 2]) * 0.03125F;
            d1  = sqrt(d1 + d2 * d2);
            d2  = (ivBlock[(i + 1) * 3 + 0] - ivBlock[(i - 1) * 3 + 0]) * 0.03125F;
            d2 *= d2;
            float d3  = (ivBlock[(i + 1) * 3 + 1] - ivBlock[(i - 1) * 3 + 1]) * 0.03125F;
            d2 += d3 * d3;
            float d4  = (ivBlock[(i + 1) * 3 + 2] - ivBlock[(i - 1) * 3 + 2]) * 0.03125F;
            d2 = sqrt(d2 + d4 * d4);
            // T advances by the average length of the pair's two edges (positions are 1/32 units)
            // times 256 * scale. For example, two edges of 1.0 with size 256 add 256, which is one
            // texture repeat.
            float step = (d1 + d2) * (128.0F * scale);
            tc[i * 2 + 1]       = v1 = (short)(step + tc[(i - 2) * 2 + 1]);
            tc[(i + 1) * 2 + 1] = v2 = (short)(step + tc[(i - 1) * 2 + 1]);
        }
        // Only the low 8 bits are kept. The next strip still lands at the same point inside the
        // repeat, and T stays small enough for a short.
        origin[originIdx]     = (short)(v1 & 0xFF);
        origin[originIdx + 1] = (short)(v2 & 0xFF);
        tcArray.set(0, n, tc);
        vb.setTexCoords(0, tcArray, 0.00390625F, org);
    }

    // 指定ファイルのメッシュを読み込んで配置物用メッシュとする。
    private void setMeshes(String mLow) {
        if (mLow == null || mLow == "NONE")
            return;
        Mesh[] arr;
        // A failed load leaves meshes2 unchanged and sets failed instead.
        if ((arr = loadMeshes(mLow)) == null) {
            failed = true;
            return;
        }
        meshes2 = arr;
    }

    /**
     * .m3g ファイルから Mesh 配列を取得する。
     */
    public Mesh[] loadMeshes(String fname) {
        Object3D[] objects = null;
        Object err = null;
        try {
            objects = Loader.load("/" + fname);
        } catch (Exception e) {
            e.printStackTrace();
            assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp", 1782, e.toString());
            failed = true;
        } catch (Error error) {
            assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp", 1782, error.toString());
            failed = true;
        }
        // Load errors are reported and give null. A file with no meshes gives an empty array, not
        // null.
        if (objects == null)
            return null;

        // The first pass counts the meshes so the result array is exactly that size. The second
        // pass keeps the meshes in file order and drops every other object.
        int meshCount = 0;
        int i = 0;
        while (i < objects.length) {
            if (objects[i] instanceof Mesh)
                meshCount++;
            i++;
        }

        Mesh[] arr = new Mesh[meshCount];
        int j = 0;
        i = 0;
        while (i < objects.length) {
            if (objects[i] instanceof Mesh)
                arr[j++] = (Mesh) objects[i];
            i++;
        }

        return arr;
    }

    // .png ファイルからテクスチャ用の Image を読み込む。
    public static Image loadTextureImage(String fname) {
        Image img = null;
        try {
            // ".png" must appear after the first character, otherwise the name is rejected.
            if (fname.indexOf(".png") <= 0) {
                assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp", 1861, "LoadTexImage: Invalid image name: ".concat(fname));
                return null;
            }
            // The name is made relative to the root of the resources. The method returns null on
            // any error.
            img = Image.createImage(fname = "/".concat(fname));
        } catch (Exception e) {
            e.printStackTrace();
            assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp", 1877, e.toString());
        } catch (Error error) {
            assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp", 1877, error.toString());
        }
        return img;
    }

    /**
     * Image から Texture2D を生成する。
     * 名前が "/a_" か "/A_" で始まる場合はアルファ付きで作る。
     */
    public static Texture2D createTexture(String fname, Image img, boolean flag) {

        Object err = null;
        // The prefix check includes the leading "/", so the name must be given as a resource path.
        // A matching prefix can force the flag to true but never to false.
        if (fname.startsWith("/a_") || fname.startsWith("/A_"))
            flag = true;

        Image2D image2D = flag ? new Image2D(100, img) : new Image2D(99, img);
        Texture2D tex = new Texture2D(image2D);
        tex.setFiltering(208, 210);
        tex.setWrapping(241, 241);
        tex.setBlending(228);
        return tex;
    }

    private void beginFrame() {
        // Every beginFrame must be paired with endFrame, because the target stays bound until
        // releaseTarget is called.
        graphics3D.bindTarget(screenGraphics, true, 0);
        graphics3D.clear(background);
        graphics3D.setCamera(camera, cameraTransform);
    }

    private void endFrame() {
        graphics3D.releaseTarget();
    }

    // 遠景の背景画像を地平線の高さに合わせて横方向に並べて描画する。
    private void drawBackdrop() {
        viewTransform.set(cameraTransform);
        viewTransform.transpose();
        camera.getProjection(modelTransform);
        modelTransform.postMultiply(viewTransform);
        modelTransform.postTranslate(0.0F, 0.0F, -10000.0F);
        modelTransform.get(matrixScratch);
        // --- 遠方点を投影して背景のY位置を求める ---
        int offsetY;
        // The point 10000 units ahead is projected, and its NDC y is mapped into the band between
        // 36 and screenHeight - 16, then shifted. For example, an NDC y of -1 gives -62, which is
        // clamped to -36.
        if ((offsetY = (int)((-matrixScratch[7] / matrixScratch[15] + 1.0F) / 2.0F * (screenHeight - 36 - 16) + 36.0F) - 128 + 30) > 36)
            offsetY = 36;
        else if (offsetY < -36)
            offsetY = -36;
        // --- Draw sprites. ---
        int i = ((angleY >> 8) * 640 >> 16) % 64;
        // The loop moves the first tile to x <= 0 so that the left edge is always covered.
        while (i > 0) {
            i -= 64;
        }
        while (i < screenWidth) {
            drawSpriteAt(config.backdropTile, i, offsetY);
            i += 64;
        }
    }

    // カメラ付近の配置物だけを描画する。
    private void drawSprites() {
        int camX, camZ;
        camX = cameraX >> 3;
        camZ = cameraZ >> 3;
        for (int i = 0; i < boneCount; i++) {
            int base = i * 4;
            // Each entry uses four ints: x, y, z and rotation.
            int x = boneWeights[base] >> 3, z = boneWeights[base + 2] >> 3;
            int dx = x - camX >> 3, dz = z - camZ >> 3;
            // Both positions are shifted by 6 in total before squaring. The limit of 600000 is a
            // radius of about 775 steps of 64 raw units, which is about 194 world units at 1/256.
            if (dx * dx + dz * dz < 600000)
                drawMeshPart(boneIndices[i], boneWeights[base], boneWeights[base + 1], boneWeights[base + 2], boneWeights[base + 3]);
        }
    }

    // 先頭の位置の前後の区間だけを描画する。
    private void drawMeshes() {
        // Draws 32 ring slots, from 16 behind the lead actor's segment to 15 ahead of it. A single
        // wrap is enough while that segment lies within the array and the array holds at least 16
        // slots. Empty slots are skipped.
        int start = actors[0].positions[0].segment - 16;
        for (int i = start, k = start + 32, j = 0; i < k; i++) {
            int id = i - j;
            if (id < 0)
                id += vertexBuffers.length;
            if (id >= vertexBuffers.length)
                id -= vertexBuffers.length;
            if (vertexBuffers[id] != null)
                graphics3D.render(vertexBuffers[id], stripArrays[id], appearances[id], null);
        }
    }

    private void drawMeshPart(int mIndexs, int x, int y, int z, int rot) {
        cameraTransform2.setIdentity();
        // Positions are 1/256 units. The rotation is a 24-bit full turn about Y, so 0x400000 is 90
        // degrees.
        cameraTransform2.postTranslate((float) x * 0.00390625F, (float) y * 0.00390625F, (float) z * 0.00390625F);
        cameraTransform2.postRotate((float) rot * 2.1457672E-005F, 0.0F, 1.0F, 0.0F);
        graphics3D.render(meshes2[mIndexs], cameraTransform2);
    }

    // カメラの透視投影を設定する。
    private void applyPerspective(float fov) {
        float aspect;
        // Bit 0x2000 of cooldown selects scale instead of aspectRatio.
        if ((cooldown & 0x2000) != 0)
            aspect = scale;
        else
            aspect = aspectRatio;
        camera.setPerspective(fov, aspect, 0.5F, 500.0F);
    }

    private void initScene() throws Exception {
        boosting = false;
        dirty = false;
        firstRun = false;
        sceneState = 0;
        hasCatalogUrl = false;
        catalogUrl = null;
        // These are application properties read once at startup. A missing property leaves its
        // default in place.
        if (midlet.getAppProperty("UNITYDEMOMODE") != null
            && midlet.getAppProperty("UNITYDEMOMODE").equals("Y"))
            boosting = true;
        if (midlet.getAppProperty("UNITYGAMECATALOGURL") != null) {
            hasCatalogUrl = true;
            catalogUrl = new String(midlet.getAppProperty("UNITYGAMECATALOGURL"));
        }
        painter = new TextPainter(this, null);
        painter.init();
        painter.start(548);
        midlet.prepare();
        resetGame();
        initSceneObjects();
        // Setting 0x4000 before enterScene makes the first scene the menu branch.
        cooldown = 0x4000;
        count = 0;
        active = true;
        enterScene();
        frameStartTime = System.currentTimeMillis();
        elapsed = 0L;
        deadline = 1L;
        muted = false;
    }

    // 終了時の後始末。
    private void shutdownScene() {
        saveConfig();
        if (painter != null) {
            painter.stop();
        }
        releaseSceneObjects();
        resumeGame();
        collectGarbage();
    }

    private void enterScene() throws Exception {
        try {
            // The scene bits are checked in the fixed order 0x2000, 0x1000, 0x4000, and only the
            // first one set is used. leaveScene, updateScene and the key handlers follow the same
            // order.
            if ((cooldown & 0x2000) != 0) {
                initRenderer();
                loadSceneData2();
            } else if ((cooldown & 0x1000) != 0) {
                initRenderer();
                loadStage();
            } else if ((cooldown & 0x4000) != 0) {
                startController(420);
                handleSelect();
                resetScene();
            }
            // dirty becomes true only if setup finishes. If an error is caught, dirty keeps its
            // earlier value.
            dirty = true;
            exitRequested = false;
        } catch (Exception e) {
            e.printStackTrace();
            assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 222, e.toString());
        } catch (Error error) {
            assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 222, error.toString());
        }
    }

    // Called before switching to a new scene.
    private void leaveScene() {
        // dirty is cleared first so that updates and key presses stop while the scene is torn
        // down.
        dirty = false;
        exitRequested = false;
        try {
            if ((cooldown & 0x2000) != 0) {
                unloadScene();
                releaseRenderer();
            } else if ((cooldown & 0x1000) != 0) {
                resetStage();
                releaseRenderer();
            } else if ((cooldown & 0x4000) != 0) {
                releaseMenu();
            }
        } catch (Exception e) {
            e.printStackTrace();
            assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 260, e.toString());
        } catch (Error error) {
            assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 260, error.toString());
        }
    }

    // メニュー状態をリセットし、start が true ならゲームを再開する。
    private void restartScene(boolean start) {
        menuMode = 0;
        inputCooldown = 0;
        if (start) {
            if ((cooldown & 0x2000) != 0) {
                try {
                    resumeOrRestart();
                } catch (Exception e) {
                    e.printStackTrace();
                    assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 292, e.toString());
                } catch (Error error) {
                    assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 292, error.toString());
                }
            } else {
                startGameplay();
                firstRun = true;
            }
        }
    }

    // メニュー状態をリセットし、skip が false ならゲームを再開する。
    private void startScene(boolean skip) {
        menuMode = 0;
        inputCooldown = 0;
        if (!skip) {
            try {
                restartScene(true);
            } catch (Exception e) {
                e.printStackTrace();
                assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 346, e.toString());
            } catch (Error error) {
                assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 346, error.toString());
            }
        }
    }

    // シーンを切り替える。
    private void switchScene(int newState) throws Exception {
        // When 0x1000 and 0x800 are both set, the current scene is not left before the new one is
        // entered.
        if ((cooldown & 0x1800) != 0x1800)
            leaveScene();
        // Collecting garbage between leaving and entering frees the old scene's resources before
        // the new scene loads.
        System.gc();
        cooldown = newState;
        enterScene();
    }

    // 現在のシーンを1フレーム分更新する。
    private void updateScene(int deltaTime) throws Exception {
        if (!dirty)
            return;
        // count only advances while active. The scene itself is still updated.
        if (active)
            count += deltaTime;
        try {
            if ((cooldown & 0x2000) != 0)
                updateState(deltaTime);
            else if ((cooldown & 0x1000) != 0)
                updateRenderScene(deltaTime);
            else if ((cooldown & 0x4000) != 0)
                update(deltaTime);
        } catch (Exception e) {
            e.printStackTrace();
            assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 446, e.toString());
        } catch (Error error) {
            assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 446, error.toString());
        }
        // exitRequested is set even when the update failed, because the error is caught above.
        exitRequested = true;
    }

    // デバッグ用コマンドを実行する。該当しなければ現在のシーンに渡す。
    private void handleDebugKey(int keyCode) throws Exception {
        if (keyCode == 1) {
            gameData.credits += 10000;
        } else if (keyCode == 6) {
            gameData.energy = 100;
            config.energy = 100;
        } else if (keyCode == 7) {
            config.energy = 0;
            // Clears energy and toggles bit 4 of cursorY.
            if ((cursorY & 0x4) != 0)
                cursorY &= ~4;
            else
                cursorY |= 4;
        } else if (keyCode == 11) {
            muted = !muted;
        } else if (keyCode == 0) {
            gameData.stage = 3;
            gameData.allUnlocked = true;
            for (int i = 0; i < 4; i++)
                gameData.itemCounts[i] = 99;
        } else if (keyCode == 5) {
            cursorY ^= 1;
        } else if (keyCode == 8) {
            cursorY ^= 8;
        } else if (keyCode == 9) {
            cursorY ^= 2;
        } else if (keyCode == 18) {
            useStoredMessage = !useStoredMessage;
            dialogShown = false;
        } else if ((cooldown & 0x2000) != 0)
            handleMenuKey(keyCode);
        else if ((cooldown & 0x1000) != 0)
            handleSpecialKey(keyCode);
    }

    private void handleKeyPress(int keyCode) throws Exception {
        if (!dirty)
            return;
        // デバッグコードのキー入力受け付け
        if (cursorX >= 1) {
            int cmd = -1, i = 0;
            boolean ok = false;
            cursorX++;
            highScores[cursorX - 2] = keyCode;
            while (i < 19) {
                ok = true;
                for (int j = 0; j <= cursorX - 2; j++) {
                    if (memoryBudgets[i][j] != highScores[j]) {
                        ok = false;
                        break;
                    }
                }
                if (ok && memoryBudgets[i][cursorX - 1] == -1) {
                    cmd = i;
                    break;
                }
                ok = false;
                i++;
            }
            // ok can only be true here if a row matched, because it is reset after every row that
            // fails.
            if (ok) {
                handleDebugKey(cmd);
                cursorX = 0;
                return;
            }
            // After five stored keys, the highScores limit, entry starts over.
            if (cursorX - 2 >= 4) {
                cursorX = 0;
            }
        } else {
            cursorX = keyCode == bufferSizes[cursorX] ? (cursorX + 1) : 0;
        }

        // Keys still reach the scene unless a command has just matched.
        if ((cooldown & 0x2000) != 0)
            updateStateSecondary(keyCode);
        else if ((cooldown & 0x1000) != 0)
            handleKeys(keyCode);
        else if ((cooldown & 0x4000) != 0)
            handleInput(keyCode);
    }

}
