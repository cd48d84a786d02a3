package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * Game canvas. This part holds the per-car 3D drawing and the setup of the item panel screen.
 */
public final class CarRenderer extends BaseCanvas implements Runnable 
{
  public int[] packedData;

  public Image[] frameImages = new Image[29];

  public byte[][] dataBlocks = new byte[11][];

  public Image[] iconImages = new Image[29];

  public long startTime;
  public boolean paused;
  public int screenWidth;
  public int screenHeight;
  public boolean ready;

  public int clipX;
  public int clipY;

  public int timer;
  public int frameCount;

  public boolean busy;

  public int stage;
  public boolean boosting;
  public String statusText;
  public boolean connected;
  public int colorPhase;
  public Thread gameThread;
  public static boolean debugMode;
  public int cursorX;

  public int cursorY;

  public int[] highScores = new int[5];

  public int cooldown;

  public int count;

  public boolean active;

  public boolean dirty;
  public boolean exitRequested;

  public boolean firstRun;

  public GameLoop painter;
  public boolean muted;

  public PolygonMode backPolygonMode;

  public CompositingMode compositingMode;

  public CompositingMode blendModeTestOn;

  public CompositingMode blendMode2;

  public Graphics3D graphics3D;

  public float aspectRatio = 1.0F;

  public int mode;

  public byte menuMode;

  public short inputCooldown;

  public int selectedIndex;
  public Mesh sceneMesh;
  public int angleY;

  public CarData gameData;
  public CarInfo config;

  /**
   * Scratch image where car textures are recolored. It is 128x128 because the whole image becomes
   * an M3G texture, so every car texture must fit inside it.
   */
  public Image backBuffer2 = Image.createImage(128, 128);
  public Graphics backBufferGraphics = null;

  public CompositingMode shadowMode = new CompositingMode();

  public Appearance appearance = new Appearance();

  public Transform tempTransform = new Transform();

  public Mesh currentMesh = null;

  public Mesh lightMeshA = null;

  public Mesh lightMeshB = null;

  /**
   * One cached body texture per variant 0–4. Variants 5 and above never fill a slot.
   */
  public Image[] textures = new Image[5];

  public CarState[] bones;

  public HudPanel bannerMenu;

  public HudPanel barMenu;
  public SceneRenderer itemPanel;
  public boolean visible;
  public int stateCode;
  public int level;
  public boolean introPending;
  public boolean hasScene;
  public boolean introDone;
  public boolean pendingReset;

  public final int[] lookupTable;

  public static Graphics screenGraphics;

  // One car model: recolored body texture, wheels, ground shadow, lights and boost effects.
  final class SceneRenderer {
    public boolean dirty;
    public int variant;
    public int[] state;
    public Mesh[] parts = new Mesh[] { null, null, null };
    public Mesh shadow;
    public String texturePath;
    public boolean enhanced;
    public int baseAngle;
    public int tilt;
    public int yaw;
    public VertexArray vertices;
    public VertexBuffer buffer;
    public int[] stripLengths;
    public TriangleStripArray strips;
    public short[] vertexData;
    public short[] heights;
    public float[][] wheelPositions;
    public float[][] lampPositions;
    public float[] centerOffset;
    public float[][] flamePositions;
    public Appearance speedAppearance;
    public Appearance speedNitroAppearance;
    public VertexBuffer effectBuffer;
    public TriangleStripArray effectStrips;
    public Appearance[] nitroAppearances;
    public VertexBuffer nitroBuffer;
    public TriangleStripArray nitroStrips;
    public float[][] glowPositions;
    public int[] glowPhases;
    public int glowAngle;
    public int nitroFrame;
    public float glowScale;
    public Mesh bodyMesh;

    {
      // These buffers must exist before init(true) below, because init writes vertexData into
      // vertices.
      this.vertices = new VertexArray(4, 3, 2);
      this.buffer = new VertexBuffer();
      this.stripLengths = new int[] { 4 };
      this.strips = new TriangleStripArray(0, this.stripLengths);
      this.vertexData = new short[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

      this.heights = new short[4];
      this.wheelPositions = new float[4][4];
      this.lampPositions = new float[4][3];
      this.centerOffset = new float[3];
      this.flamePositions = new float[2][3];

      this.nitroAppearances = new Appearance[3];
      this.glowPositions = new float[7][3];
      this.glowPhases = new int[7];

      this.bodyMesh = null;

      // -1 matches no real variant, so the first selectVariant call always loads a model.
      this.variant = -1;
      init(true);
    }

    private void markDirty() {
      this.dirty = true;
    }

    /**
     * Marks the texture dirty only on a real change, so repeating the same value never causes a
     * rebuild.
     */
    public final void setColorChannel(int index, int value) {
      if (this.state[index] != value) {
        markDirty();
        this.state[index] = value;
      }

    }

    /**
     * Needs at least four entries; all four slots of state are compared.
     */
    public final void setColors(int[] colors) {
      for (int i = 0; i < 4; i++)
      {
        if (this.state[i] != colors[i]) {
          markDirty();
          this.state[i] = colors[i];
        } 
      }
    }

    /**
     * Random pick: & 0x3 keeps the result in 0–3 even when Math.abs leaves Integer.MIN_VALUE
     * negative. Any value outside the listed cases reaches assertFailed.
     */
    public final void setPreset(int preset) {
      if (preset == -1)
        preset = Math.abs(CarRenderer.this.nextRandom()) & 0x3; 
      switch (preset) {
        case 0:
          this.state[0] = 8324610;
          this.state[3] = -1;
          this.state[1] = -1;
          this.state[2] = -1;
          break;
        case 1:
          this.state[0] = 2134711;
          this.state[3] = 1;
          this.state[1] = 1;
          this.state[2] = -1;
          break;
        case 2:
          this.state[0] = 7275138;
          this.state[3] = 2;
          this.state[1] = 1;
          this.state[2] = -1;
          break;
        case 3:
          this.state[0] = 10045442;
          this.state[3] = -1;
          this.state[1] = 2;
          this.state[2] = 1;
          break;

        case 768:
          this.state[0] = 7275138;
          this.state[3] = -1;
          this.state[1] = -1;
          this.state[2] = -1;
          break;

        case 1026:
          this.state[0] = 10045442;
          this.state[3] = -1;
          this.state[1] = -1;
          this.state[2] = -1;
          break;

        case 1281:
          this.state[0] = 16253994;
          this.state[3] = -1;
          this.state[1] = -1;
          this.state[2] = -1;
          break;
        default:
          CarRenderer.assertFailed(0, "d:\\ptotest\\ff_fugitive_low\\src\\carappearance_shared.h", 133);
          break;
      } 
      // Always dirty, even when the values did not change, so the next updateGlow rebuilds the
      // texture.
      this.dirty = true;
    }

    /**
     * Reselecting the current variant skips the reload and only refreshes the texture if asked.
     */
    public final void selectVariant(int variant, boolean enhanced, boolean updateGlow) {
      CarRenderer.assertCondition((variant >= 0), "d:\\ptotest\\ff_fugitive_low\\src\\carappearance_shared.h", 146);
      this.enhanced = enhanced;
      if (this.variant == variant && variant >= 0) {
        if (updateGlow)
          updateGlow(); 
        return;
      } 
      this.variant = variant;
      // Variants 0 and 5 share a model, and so do 2 and 4. Any other value loads nothing but is
      // still stored as the current variant.
      switch (variant) {
        case 0:
        case 5:
          loadModel("car_tuner.m3g", "wheel.m3g", 423, updateGlow);
          break;
        case 1:
          loadModel("car_sports.m3g", "wheel.m3g", 427, updateGlow);
          break;
        case 2:
        case 4:
          loadModel("car_performance.m3g", "wheel.m3g", 433, updateGlow);
          break;
        case 3:
          loadModel("car_exotic.m3g", "wheel.m3g", 435, updateGlow);
          break;
        case 6:
          loadModel("car_police_suv.m3g", "wheel.m3g", 425, updateGlow);
          break;
      } 
    }

    /**
     * state[0] is the tint color. Any value below 1 turns tinting off in tintPixels.
     */
    public final void resetColors() {
      for (int i = 0; i < 4; i++)
        this.state[i] = -1; 
      this.state[0] = 10921638;
      this.baseAngle = 0;
      this.tilt = 0;
      this.yaw = 0;
    }

    // Only the green channel is used; red and blue are derived from it.
    private void toHsvPacked(int[] out, int r, int g, int b) {
      int maxVal = (g > 190) ? ((g - 190) * 190 / 65) : 0;
      rgbToHsv(out, maxVal, g, maxVal);
    }

    /**
     * Despite the name, the third output is lightness ((max+min)/2), not value. Hue runs 0–256
     * with 85 per third of the circle, and saturation is scaled to 256.
     */
    private static void rgbToHsv(int[] out, int r, int g, int b) {
      int minRGB = Math.min(r, Math.min(g, b));
      int maxRGB = Math.max(r, Math.max(g, b));
      int diff = maxRGB - minRGB;
      int avg = (maxRGB + minRGB) / 2;
      int h = 0;
      int s;
      if (diff == 0) {
        h = 0;
        s = 0;
      } else {
        s = (avg < 128) ? (diff << 8) / (maxRGB + minRGB) : (diff << 8) / (512 - maxRGB - minRGB);
        int rD = ((maxRGB - r >> 3) + (diff >> 1) << 8) / diff;
        int gD = ((maxRGB - g >> 3) + (diff >> 1) << 8) / diff;
        int bD = ((maxRGB - b >> 3) + (diff >> 1) << 8) / diff;
        if (r == maxRGB) {
          h = bD - gD;
        } else if (g == maxRGB) {
          h = 85 + rD - bD;
        } else if (b == maxRGB) {
          h = 170 + gD - rD;
        } 
        if (h < 0) {
          h += 256;
        } else if (h > 256) {
          h -= 256;
        } 
      } 
      out[0] = h;
      out[1] = s;
      out[2] = avg;
    }

    /**
     * Inverse of rgbToHsv: v is lightness, and the channels sit 85 hue steps (a third of the
     * circle) apart.
     */
    private int hsvToRgb(int h, int s, int v) {
      int g, b, r;
      if (s == 0) {
        r = g = b = v;
      } else {
        int q = (v < 128) ? (v * (255 + s) >> 8) : (v + s - (s * v >> 8));
        int p = 2 * v - q;
        r = hueChannel(p, q, h + 85);
        g = hueChannel(p, q, h);
        b = hueChannel(p, q, h - 85);
        if (r > 255) r = 255; 
        if (g > 255) g = 255; 
        if (b > 255) b = 255;
      } 
      return r << 16 | g << 8 | b;
    }

    /**
     * Piecewise hue ramp over 0–256: it rises in the first sixth, holds q up to half, falls until
     * about 170, then stays at p.
     */
    private static int hueChannel(int p, int q, int h) {
      if (h < 0) h += 256; 
      if (h > 256) h -= 256; 
      if (h * 6 < 256)
        return p + ((q - p) * 6 * h >> 8); 
      if (h * 2 < 256)
        return q; 
      if (h * 3 < 512) {
        return p + ((q - p) * (170 - h) * 6 >> 8);
      }
      return p;
    }

    private void init(boolean updateGlow) {
      this.enhanced = updateGlow;
      this.state = new int[4];
      resetColors();
      for (int i = 0; i < this.parts.length; i++)
        this.parts[i] = null;  
      this.shadow = null;
      // 68 is CompositingMode.REPLACE. The shared shadowMode and appearance belong to the outer
      // canvas, so every new SceneRenderer sets them up again.
      CarRenderer.this.shadowMode.setBlending(68);
      CarRenderer.this.shadowMode.setDepthTestEnable(false);
      CarRenderer.this.shadowMode.setDepthWriteEnable(true);
      CarRenderer.this.appearance.setPolygonMode(CarRenderer.this.backPolygonMode);
      CarRenderer.this.appearance.setCompositingMode(CarRenderer.this.shadowMode);
      this.vertices.set(0, 4, this.vertexData);
      this.buffer.setPositions(this.vertices, 0.03125F, null);
      this.buffer.setDefaultColor(-14869219);
      // The Graphics for the scratch image is created once and shared by all renderers.
      if (CarRenderer.this.backBufferGraphics == null) {
        CarRenderer.this.backBufferGraphics = CarRenderer.this.backBuffer2.getGraphics();
      }
      this.glowScale = 0.0F;
      this.glowPhases[0] = 0;
      // The second glow strip starts half a cycle (32768 of 65536) ahead of the first.
      this.glowPhases[1] = 32768;
      this.glowAngle = 0;
    }

    private void loadModel(String meshFile, String wheelPath, int boneOffset, boolean updateGlow) {
      Throwable error;
      try {
        Mesh[] meshs = CarRenderer.this.loadMeshes(meshFile);
        for (int i = 0; i < this.parts.length; i++)
          this.parts[i] = (i < meshs.length) ? meshs[i] : this.parts[i - 1]; 
        loadBones(boneOffset, wheelPath);
        // Variants 5 and above get geometry only: no texture load and no recolor.
        if (this.variant >= 5)
          return; 
        // For example, "car_tuner.m3g" becomes "car_tuner_texture.png".
        this.texturePath = meshFile.substring(0, meshFile.lastIndexOf('.'));
        this.texturePath = String.valueOf(this.texturePath) + "_texture.png";
        if (CarRenderer.this.textures[this.variant] == null)
          CarRenderer.this.textures[this.variant] = CarRenderer.loadTextureImage(this.texturePath); 
        this.dirty = true;
        if (updateGlow)
          updateGlow(); 
        return;
      } catch (Exception e) {
        error = e;
        e.printStackTrace();
      } catch (Error e) {
        error = e;
      } 
      CarRenderer.assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\carappearance_java.h", 226, error.toString());
    }

    private void loadBones(int offset, String carName) {
      if (offset < 0)
        return; 
      short[] buf = new short[4];
      // Bone coordinates are fixed point with 10 fractional bits, so 1024 becomes 1.0.
      float div = 1024.0F;
      int addr = CarRenderer.this.readShortAt(offset);
      // A record's place among the 18 decides its slot. Wheels use index i (0–3), lamps i-4,
      // flames i-9 and glow points i-11. Each point's axes are stored as (x, z, -y).
      for (int i = 0; i < 18; i++) {
        int type = CarRenderer.this.readShort(addr);
        switch (type) {
          case 1:
            buf[3] = CarRenderer.this.readShort(addr);
            buf[0] = CarRenderer.this.readShort(addr);
            buf[1] = CarRenderer.this.readShort(addr);
            buf[2] = CarRenderer.this.readShort(addr);
            this.wheelPositions[i][0] = buf[0] / div;
            this.wheelPositions[i][1] = buf[2] / div;
            this.wheelPositions[i][2] = -(buf[1] / div);
            this.wheelPositions[i][3] = buf[3] / div;
            break;
          case 2:
            buf[3] = CarRenderer.this.readShort(addr);
            buf[0] = CarRenderer.this.readShort(addr);
            buf[1] = CarRenderer.this.readShort(addr);
            buf[2] = CarRenderer.this.readShort(addr);
            this.lampPositions[i - 4][0] = buf[0] / div;
            this.lampPositions[i - 4][1] = buf[2] / div;
            this.lampPositions[i - 4][2] = -(buf[1] / div);
            break;
          case 3:
            buf[0] = CarRenderer.this.readShort(addr);
            buf[1] = CarRenderer.this.readShort(addr);
            buf[2] = CarRenderer.this.readShort(addr);
            this.centerOffset[0] = buf[0] / div;
            this.centerOffset[1] = buf[2] / div;
            this.centerOffset[2] = -(buf[1] / div);
            break;
          case 4:
            buf[0] = CarRenderer.this.readShort(addr);
            buf[1] = CarRenderer.this.readShort(addr);
            buf[2] = CarRenderer.this.readShort(addr);
            this.flamePositions[i - 9][0] = buf[0] / div;
            this.flamePositions[i - 9][1] = buf[2] / div;
            this.flamePositions[i - 9][2] = -(buf[1] / div);
            break;
          case 5:
            buf[0] = CarRenderer.this.readShort(addr);
            buf[1] = CarRenderer.this.readShort(addr);
            buf[2] = CarRenderer.this.readShort(addr);
            this.glowPositions[i - 11][0] = buf[0] / div;
            this.glowPositions[i - 11][1] = buf[2] / div;
            this.glowPositions[i - 11][2] = -(buf[1] / div);
            break;
        } 
      } 
      CarRenderer.this.jumpTo(offset);
      loadLights();
      loadBody(carName);
    }

    private void loadLights() {
      // Light meshes are loaded once and shared by every renderer. lights.m3g must hold at least
      // three meshes, in this order.
      if (CarRenderer.this.lightMeshA != null)
        return; 
      Mesh[] m = CarRenderer.this.loadMeshes("lights.m3g");
      CarRenderer.this.lightMeshA = m[0];
      Appearance a = CarRenderer.this.lightMeshA.getAppearance(0);
      a.setCompositingMode(CarRenderer.this.compositingMode);
      Texture2D t = a.getTexture(0);
      // 228 is Texture2D.FUNC_REPLACE: the texture color replaces the lit color.
      t.setBlending(228);
      CarRenderer.this.currentMesh = m[1];
      a = CarRenderer.this.currentMesh.getAppearance(0);
      a.setCompositingMode(CarRenderer.this.compositingMode);
      t = a.getTexture(0);
      t.setBlending(228);
      CarRenderer.this.lightMeshB = m[2];
      a = CarRenderer.this.lightMeshB.getAppearance(0);
      a.setCompositingMode(CarRenderer.this.compositingMode);
      t = a.getTexture(0);
      t.setBlending(228);
    }

    private void loadBody(String meshFile) {
      // Loaded once, from the path passed to loadModel. This mesh is drawn at every wheel
      // position.
      if (CarRenderer.this.sceneMesh == null) {
        Mesh[] m = CarRenderer.this.loadMeshes(meshFile);
        CarRenderer.this.sceneMesh = m[0];
      } 
      this.bodyMesh = CarRenderer.this.sceneMesh;
      if (this.enhanced)
        loadEffects(); 
    }

    private boolean loadEffects() {
      VertexArray va = new VertexArray(3, 3, 2);
      VertexArray ta = new VertexArray(3, 2, 2);
      // Glow triangle with a 0.001 scale: 0.16 wide and 1.5 long.
      short[] vpos = { -80, 0, 0, 0, 0, 1500, 80, 0, 0 };
      short[] ttex = { 0, 0, 1, 1, 2, 0 };
      va.set(0, 3, vpos);
      ta.set(0, 3, ttex);
      this.effectBuffer = new VertexBuffer();
      this.effectBuffer.setDefaultColor(-65536);
      this.effectBuffer.setPositions(va, 0.001F, null);
      this.effectBuffer.setTexCoords(0, ta, 0.5F, null);
      int[] strips = { 0, 1, 2 };
      int[] lengths = { 3 };
      this.effectStrips = new TriangleStripArray(strips, lengths);
      short[] npos = { -250, 0, 0, -250, 0, 1200, 250, 0, 1200, 250, 0, 0 };
      short[] ntex = { 0, 0, 0, 1, 1, 1, 1, 0 };
      VertexArray nva = new VertexArray(4, 3, 2);
      VertexArray nta = new VertexArray(4, 2, 2);
      nva.set(0, 4, npos);
      nta.set(0, 4, ntex);
      this.nitroBuffer = new VertexBuffer();
      this.nitroBuffer.setDefaultColor(-65536);
      this.nitroBuffer.setPositions(nva, 0.001F, null);
      this.nitroBuffer.setTexCoords(0, nta, 1.0F, null);
      // Strip order 0,1,3,2 turns the corners, listed around the quad, into two triangles.
      int[] nstrips = { 0, 1, 3, 2 };
      int[] nlengths = { 4 };
      this.nitroStrips = new TriangleStripArray(nstrips, nlengths);
      Image speedImg = CarRenderer.loadTextureImage("speed_effect.png");
      Texture2D speedTex = CarRenderer.bindTexture("speed_effect.png", speedImg, true);
      this.speedAppearance = new Appearance();
      this.speedAppearance.setTexture(0, speedTex);
      this.speedAppearance.setPolygonMode(CarRenderer.this.backPolygonMode);
      this.speedAppearance.setCompositingMode(CarRenderer.this.blendMode2);
      Image spNitroImg = CarRenderer.loadTextureImage("speedNitro_effect.png");
      Texture2D spNitroTex = CarRenderer.bindTexture("speedNitro_effect.png", spNitroImg, true);
      this.speedNitroAppearance = new Appearance();
      this.speedNitroAppearance.setTexture(0, spNitroTex);
      this.speedNitroAppearance.setPolygonMode(CarRenderer.this.backPolygonMode);
      this.speedNitroAppearance.setCompositingMode(CarRenderer.this.blendMode2);
      Image n1Img = CarRenderer.loadTextureImage("nitro_01.png");
      Texture2D n1Tex = CarRenderer.bindTexture("nitro_01.png", n1Img, true);
      this.nitroAppearances[0] = new Appearance();
      this.nitroAppearances[0].setTexture(0, n1Tex);
      this.nitroAppearances[0].setPolygonMode(CarRenderer.this.backPolygonMode);
      this.nitroAppearances[0].setCompositingMode(CarRenderer.this.blendMode2);
      Image n2Img = CarRenderer.loadTextureImage("nitro_02.png");
      Texture2D n2Tex = CarRenderer.bindTexture("nitro_02.png", n2Img, true);
      this.nitroAppearances[1] = new Appearance();
      this.nitroAppearances[1].setTexture(0, n2Tex);
      this.nitroAppearances[1].setPolygonMode(CarRenderer.this.backPolygonMode);
      this.nitroAppearances[1].setCompositingMode(CarRenderer.this.blendMode2);
      Image n3Img = CarRenderer.loadTextureImage("nitro_03.png");
      Texture2D n3Tex = CarRenderer.bindTexture("nitro_03.png", n3Img, true);
      this.nitroAppearances[2] = new Appearance();
      this.nitroAppearances[2].setTexture(0, n3Tex);
      this.nitroAppearances[2].setPolygonMode(CarRenderer.this.backPolygonMode);
      this.nitroAppearances[2].setCompositingMode(CarRenderer.this.blendMode2);
      this.nitroFrame = 0;
      return true;
    }

    private static int noSeed() { return -1; }
    private int nitroFrameIndex() {
      // state[3] picks the decal. Below 1, and for variants 4 and up, there is none (-1).
      int level = state[3];
      if (level < 1)
        return -1; 
      switch (this.variant) {
        case 0:
          if (level == 1) {
            return 48;
          }
          return 44;
        case 1:
          if (level == 1) {
            return 38;
          }
          return 34;
        case 2:
          if (level == 1) {
            return 28;
          }
          return 24;
        case 3:
          if (level == 1) {
            return 18;
          }
          return 14;
      } 
      return -1;
    }

    public final void updateGlow() {
      Throwable error;
      try {
        if (this.variant < 0 || this.variant >= 5)
          return; 
        if (CarRenderer.this.textures[this.variant] == null)
          return; 
        // The texture is rebuilt only after a color or preset change.
        if (!this.dirty)
          return; 
        // noSeed always gives -1, so the first overlay pass draws nothing.
        int noSeedIdx = noSeed();
        int nitroIdx = nitroFrameIndex();
        CarRenderer.this.backBufferGraphics.setClip(0, 0, CarRenderer.this.textures[this.variant].getWidth(), CarRenderer.this.textures[this.variant].getHeight());
        // 20 is Graphics.TOP | Graphics.LEFT.
        CarRenderer.this.backBufferGraphics.drawImage(CarRenderer.this.textures[this.variant], 0, 0, 20);
        CarRenderer.this.backBufferGraphics.setClip(0, 0, CarRenderer.this.textures[this.variant].getWidth(), CarRenderer.this.textures[this.variant].getHeight());
        renderGlow(CarRenderer.this.backBufferGraphics, noSeedIdx);
        int pixels = CarRenderer.this.textures[this.variant].getWidth() * CarRenderer.this.textures[this.variant].getHeight();
        int[] rgb = new int[pixels];
        CarRenderer.this.backBuffer2.getRGB(rgb, 0, CarRenderer.this.textures[this.variant].getWidth(), 0, 0, CarRenderer.this.textures[this.variant].getWidth(), CarRenderer.this.textures[this.variant].getHeight());
        int[] orig = new int[pixels];
        System.arraycopy(rgb, 0, orig, 0, pixels);
        // Tinting reads the untouched copy, so every pixel is compared against its original color.
        tintPixels(rgb, orig);
        CarRenderer.this.backBufferGraphics.drawRGB(rgb, 0, CarRenderer.this.backBuffer2.getWidth(), 0, 0, CarRenderer.this.backBuffer2.getWidth(), CarRenderer.this.backBuffer2.getHeight(), true);
        // The decal is drawn after tinting, so it keeps its own colors.
        renderGlow(CarRenderer.this.backBufferGraphics, nitroIdx);
        Image combined = CarRenderer.this.backBuffer2;
        this.shadow = null;
        // 99 is Image2D.RGB. The whole 128x128 scratch image is uploaded.
        Image2D img2d = new Image2D(99, combined);
        Texture2D tex2d = new Texture2D(img2d);
        // 208, 210 and 241 are FILTER_BASE_LEVEL, FILTER_NEAREST and WRAP_REPEAT. One texture is
        // shared by all three body parts.
        tex2d.setFiltering(208, 210);
        tex2d.setWrapping(241, 241);
        tex2d.setBlending(228);
        for (int i = 0; i < 3; i++) {
          Appearance app = this.parts[i].getAppearance(0);
          app.setTexture(0, tex2d);
          app.setCompositingMode(CarRenderer.this.blendModeTestOn);
        } 
        return;
      } catch (Exception e) {
        error = e;
        e.printStackTrace();
      } catch (Error e) {
        error = e;
      } 
      CarRenderer.assertError(0, "d:\\ptotest\\ff_fugitive_low\\src\\carappearance_java.h", 770, error.toString());
    }

    private void tintPixels(int[] now, int[] orig) {
      // state[0] below 1 leaves the texture unchanged.
      if (this.state[0] < 1)
        return; 
      int pixels = now.length;
      int color = this.state[0];
      int[] hsvBase = new int[3];
      int[] hsvLayer1 = new int[3];
      int[] hsvLayer2 = new int[3];
      // Pixel 0 of the original texture is the reference the target color's saturation and
      // lightness are measured against.
      rgbToHsv(hsvBase, (orig[0] & 0xFF0000) >> 16, (orig[0] & 0xFF00) >> 8, orig[0] & 0xFF);
      rgbToHsv(hsvLayer1, (color & 0xFF0000) >> 16, (color & 0xFF00) >> 8, color & 0xFF);
      // 255 plus the difference. Equal saturations give 255, which keeps a pixel's saturation at
      // about 255/256 of its own value.
      int s1Diff = 255 + hsvLayer1[1] - hsvBase[1];
      int v1Diff = 255 + hsvLayer1[2] - hsvBase[2];
      for (int i = 0; i < pixels; i++) {
        int r = (orig[i] & 0xFF0000) >> 16;
        int g = (orig[i] & 0xFF00) >> 8;
        int b = orig[i] & 0xFF;
        // Only pixels whose green is more than twice their red are recolored. All others keep
        // their original color.
        if (g <= r * 2)
          continue; 
        toHsvPacked(hsvLayer2, r, g, b);
        int newS = hsvLayer2[1] * s1Diff >> 8;
        if (newS > 255)
          newS = 255; 
        int newV = hsvLayer2[2] * v1Diff >> 8;
        if (newV > 255)
          newV = 255; 
        now[i] = 0xFF000000 | hsvToRgb(hsvLayer1[0], newS, newV);
      } 
    }

    private void renderGlow(Graphics g, int spriteIdx) {
      // Covers the -1 returned by noSeed and nitroFrameIndex.
      if (spriteIdx < 1)
        return; 
      if (g == null) {
        CarRenderer.assertFailed(0, "d:\\ptotest\\ff_fugitive_low\\src\\carappearance_java.h", 863);
      }
      try {
        // drawSpriteAt draws to the static screenGraphics, so it is pointed at the scratch image
        // for this draw and restored afterward.
        Graphics oldG = CarRenderer.screenGraphics;
        CarRenderer.screenGraphics = g;
        CarRenderer.this.loadSpriteRef(spriteIdx, false);
        CarRenderer.this.drawSpriteAt(spriteIdx, 0, 0);
        CarRenderer.this.releaseSpriteRef(spriteIdx);
        g.setClip(0, 0, CarRenderer.this.backBuffer2.getWidth(), CarRenderer.this.backBuffer2.getHeight());
        CarRenderer.screenGraphics = oldG;
      } catch (Throwable t) {
        CarRenderer.this.releaseSpriteRef(spriteIdx);
        renderGlow(g, spriteIdx);
      } 
    }

    private void drawNitro(Transform xform) {
      if (CarRenderer.this.bones == null)
        return; 
      if (CarRenderer.this.bones[0].nitro <= 0)
        return; 
      // Cycles through the three flame textures.
      if (this.nitroFrame > 2)
        this.nitroFrame = 0; 
      Appearance app = this.nitroAppearances[this.nitroFrame];
      for (int i = 0; i < 2; i++) {
        CarRenderer.this.tempTransform.set(xform);
        CarRenderer.this.tempTransform.postTranslate(this.flamePositions[i][0], this.flamePositions[i][1], this.flamePositions[i][2]);
        CarRenderer.this.graphics3D.render(this.nitroBuffer, this.nitroStrips, app, CarRenderer.this.tempTransform);
      } 
      // In mode 3 the flame frame holds still.
      if (CarRenderer.this.mode != 3)
        this.nitroFrame++; 
    }

    private void drawGlow(Transform xform) {
      if (CarRenderer.this.bones == null)
        return; 
      if (CarRenderer.this.bones[0].nitro <= 0)
        return; 
      if (this.effectBuffer == null)
        return; 
      this.glowAngle = this.baseAngle;
      if (this.glowPositions[0] == null)
        return; 
      // Example: speed 8000 and nitro 3000 give alphaVal 10000, a target scale of 2.0.
      int sign = CarRenderer.this.bones[0].speed / 4 - 2000;
      int alphaVal = 10000 + (3000 - CarRenderer.this.bones[0].nitro) / 2 + sign;
      if (alphaVal < 0)
        return; 
      float scale = alphaVal * 0.0002F;
      if (this.glowAngle - this.baseAngle > 8388608) {
        this.glowAngle -= 16777216;
      } else if (this.glowAngle - this.baseAngle < -8388608) {
        this.glowAngle += 16777216;
      } 
      this.glowAngle -= this.baseAngle;
      int tilt = (CarRenderer.this.lookupCosineInterp(-800) >> 4) * (this.glowAngle >> 4) >> 8;
      this.glowAngle = this.baseAngle + tilt;
      Appearance app = this.speedNitroAppearance;
      // Eases toward the target: 90% old, 10% new each frame.
      this.glowScale = (this.glowScale * 9.0F + scale) / 10.0F;
      for (int i = 0; i < 7; i++) {
        CarRenderer.this.tempTransform.set(xform);
        CarRenderer.this.tempTransform.postTranslate(this.glowPositions[i][0], this.glowPositions[i][1], this.glowPositions[i][2]);
        // 2.1457672E-5 is 360/2^24, which turns 24-bit angle units into degrees. A half turn,
        // 8388608, becomes 180.
        CarRenderer.this.tempTransform.postRotate((this.glowAngle - this.baseAngle) * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
        CarRenderer.this.tempTransform.postRotate(-(CarRenderer.this.bones[0].pitch * 2.1457672E-5F), 1.0F, 0.0F, 0.0F);
        CarRenderer.this.tempTransform.postScale(this.glowScale, 1.0F, this.glowScale);
        if (CarRenderer.this.mode != 3) {
          // The phase advances by about 0.415 per unit of speed and wraps at 16 bits.
          this.glowPhases[i] = this.glowPhases[i] + (CarRenderer.this.bones[0].speed * 1700 >> 12);
          this.glowPhases[i] = this.glowPhases[i] & 0xFFFF;
        } 
        ((Transformable)app.getTexture(0)).setTranslation(0.0F, this.glowPhases[i] * -7.6293945E-6F, 0.0F);
        ((Transformable)app.getTexture(0)).translate(0.0F, CarRenderer.this.bones[0].speed * -7.6293945E-6F, 0.0F);
        // 49152 is three quarters of the 16-bit cycle. Alpha is centered on 128.
        int alpha = 128 + (CarRenderer.this.lookupSineInterp(this.glowPhases[i] + 49152) >> 7);
        int argb = alpha << 24 | 0xFFFFFF;
        this.effectBuffer.setDefaultColor(argb);
        CarRenderer.this.graphics3D.render(this.effectBuffer, this.effectStrips, app, CarRenderer.this.tempTransform);
      } 
    }

    public final void render(int index, Transform xform, boolean drawLights) {
      if (this.parts[index] != null)
        CarRenderer.this.graphics3D.render(this.parts[index], xform); 
      for (int i = 0; i < 4; i++)
        drawWheel(xform, i); 
      if (this.shadow != null)
        CarRenderer.this.graphics3D.render(this.shadow, xform); 
      if (drawLights && CarRenderer.this.lightMeshA != null) {
        // The difference is wrapped into ±half a turn of the 24-bit angle range.
        int diff = this.baseAngle - (CarRenderer.this.angleY & 0xFFFFFF);
        if (diff > 8388608) {
          diff -= 16777216;
        } else if (diff < -8388608) {
          diff += 16777216;
        } 
        float angle = Math.abs(diff) * 2.1457672E-5F;
        if (angle < 90.0F) {
          // Headlights shrink as the angle grows: 0° gives 0.7, 30° gives 0.35, and 60° or more
          // draws nothing.
          float scale = (60.0F - angle) / 60.0F * 0.7F;
          if (scale > 0.0F) {
            CarRenderer.this.tempTransform.set(xform);
            CarRenderer.this.tempTransform.postTranslate(this.lampPositions[2][0], this.lampPositions[2][1], this.lampPositions[2][2]);
            CarRenderer.this.tempTransform.postScale(scale, scale, scale);
            CarRenderer.this.graphics3D.render(CarRenderer.this.lightMeshA, CarRenderer.this.tempTransform);
            CarRenderer.this.tempTransform.set(xform);
            CarRenderer.this.tempTransform.postTranslate(this.lampPositions[3][0], this.lampPositions[3][1], this.lampPositions[3][2]);
            CarRenderer.this.tempTransform.postScale(scale, scale, scale);
            CarRenderer.this.graphics3D.render(CarRenderer.this.lightMeshA, CarRenderer.this.tempTransform);
          } 
        } 
      } 
      // While bit 12 of cooldown is set, flames and glow are skipped.
      if (this.enhanced && (CarRenderer.this.cooldown & 0x1000) != 4096) {
        drawNitro(xform);
        drawGlow(xform);
      } 
    }

    private void drawWheel(Transform xform, int wheelIdx) {
      CarRenderer.this.tempTransform.set(xform);
      // heights is in 1/256 units.
      CarRenderer.this.tempTransform.postTranslate(this.wheelPositions[wheelIdx][0], this.wheelPositions[wheelIdx][1] + this.heights[wheelIdx] * 0.00390625F, this.wheelPositions[wheelIdx][2]);
      // Only wheels 0 and 1 turn with yaw.
      if (wheelIdx < 2)
        CarRenderer.this.tempTransform.postRotate(this.yaw >> 7, 0.0F, 1.0F, 0.0F); 
      CarRenderer.this.tempTransform.postRotate(-this.tilt >> 5, 1.0F, 0.0F, 0.0F);
      // Wheels on the positive-x side are turned 180° so the single wheel mesh serves both sides.
      if (this.wheelPositions[wheelIdx][0] > 0.0F)
        CarRenderer.this.tempTransform.postRotate(180.0F, 0.0F, 1.0F, 0.0F); 
      CarRenderer.this.graphics3D.render(this.bodyMesh, CarRenderer.this.tempTransform);
    }

    public final void updateWheels(CarPoint[] rays) {
      // Ray points are shifted right by 11 and stored as (x, z+4, -y). With the 1/32 position
      // scale, the +4 raises the shadow quad by 0.125. The rays must come in triangle-strip order.
      this.vertexData[0] = (short)(rays[0].x >> 11);
      this.vertexData[1] = (short)((rays[0].z >> 11) + 4);
      this.vertexData[2] = (short)(-rays[0].y >> 11);
      this.vertexData[3] = (short)(rays[1].x >> 11);
      this.vertexData[4] = (short)((rays[1].z >> 11) + 4);
      this.vertexData[5] = (short)(-rays[1].y >> 11);
      this.vertexData[6] = (short)(rays[2].x >> 11);
      this.vertexData[7] = (short)((rays[2].z >> 11) + 4);
      this.vertexData[8] = (short)(-rays[2].y >> 11);
      this.vertexData[9] = (short)(rays[3].x >> 11);
      this.vertexData[10] = (short)((rays[3].z >> 11) + 4);
      this.vertexData[11] = (short)(-rays[3].y >> 11);
      this.vertices.set(0, 4, this.vertexData);
      // A null transform renders the quad in world coordinates.
      CarRenderer.this.graphics3D.render(this.buffer, this.strips, CarRenderer.this.appearance, null);
    }

    public final boolean drawLights(Transform xform, int turn, int flash) {
      if (CarRenderer.this.lightMeshA == null || CarRenderer.this.lightMeshB == null)
        return true; 
      int phase = (Math.abs(turn) + 1) * 100;
      // A flash of 19200 or more hides both lamps.
      if (flash < 19200) {
        // (count+phase) is shifted right by 7, so each step lasts 128 counts. Steps 0, 1, 2, 3
        // light none, left, both, right, then repeat.
        boolean right = ((CarRenderer.this.count + phase >> 7 & 0x2) == 2);
        if (right) {
          CarRenderer.this.tempTransform.set(xform);
          CarRenderer.this.tempTransform.postTranslate(this.lampPositions[2][0], this.lampPositions[2][1], this.lampPositions[2][2]);
          CarRenderer.this.graphics3D.render(CarRenderer.this.lightMeshB, CarRenderer.this.tempTransform);
        } 
        boolean left = (((CarRenderer.this.count + phase >> 7) + 1 & 0x2) == 2);
        if (left) {
          CarRenderer.this.tempTransform.set(xform);
          CarRenderer.this.tempTransform.postTranslate(this.lampPositions[3][0], this.lampPositions[3][1], this.lampPositions[3][2]);
          CarRenderer.this.graphics3D.render(CarRenderer.this.lightMeshA, CarRenderer.this.tempTransform);
        } 
      } 
      return true;
    }
  }

  private void buildItemPanel() throws Exception {
    initLayout();
    if (itemPanel == null) {
      itemPanel = new SceneRenderer();
    } 
    // Colors are set before the variant, so the dirty flag is already raised when selectVariant
    // calls updateGlow.
    this.itemPanel.setColors(this.gameData.colors[this.level]);
    // level serves as both the color set index and the car variant.
    this.itemPanel.selectVariant(this.level, true, true);
    this.introPending = false;
    this.introDone = false;
    this.hasScene = true;
    // The scene is loaded only the first time the panel is shown.
    if (!this.visible) {
      loadScene();
      this.visible = true;
      this.firstRun = false;
    } 
    loadSpriteRef(338, false);
    loadSpriteRef(332, false);
    loadSpriteRef(286, false);
    loadSpriteRef(318, false);
    loadSpriteRef(326, false);
    loadSpriteRef(322, false);
    setScreen(this.barMenu);
    if (this.config.showBanner)
      setScreen(this.bannerMenu); 
    this.menuMode = 0;
    this.inputCooldown = 0;
    this.introDone = false;
    this.stateCode = 3;
    if (this.pendingReset) {
      // Cleared before queueAlert, so the alert is queued once.
      this.pendingReset = false;
      queueAlert();
    } 
  }
}
