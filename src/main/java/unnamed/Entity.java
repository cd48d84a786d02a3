/*
 * Holds one car's 3D assets and tuning numbers, and also drives another Entity's stage setup.
 * setCarType picks a model by type; loadCarModel then reads 18 attachment-point records from the
 * game data and converts them to float vectors, and loadEffects builds the speed-line and
 * exhaust-quad geometry with their textured appearances. The light and wheel meshes are cached on
 * the shared RaceScene, so they are loaded only while those slots are null. The constructor must
 * run before any loading, because it allocates the arrays that loadCarModel and loadEffects fill.
 * The start methods and advanceState set this entity's animSpeed, duration and jumpHeight, and
 * load a stage, kind, drag and type into the Entity passed in.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class Entity implements PlayerListener	{
	public static MIDlet midlet;
	public static String title;
	public int aiState;
	public int count;
	public int worldZ;
	public int animSpeed;
	public int jumpHeight;
	public int distAlong;
	public int kind;
	public int duration;
	public int dragCoef;
	/**
	 * Starts at -1 in the constructor, so the first setCarType call with any type of zero or more
	 * never matches it and always loads a model.
	 */
	public int carType;
	public VertexArray vertices;
	public VertexBuffer shadowBuffer;
	public VertexBuffer colorBuffer;
	public VertexBuffer exhaustBuffer;
	public TriangleStripArray stripArray;
	public TriangleStripArray shadowStrip;
	public TriangleStripArray collisionStrips;
	public Appearance appearance;
	public Appearance alternateAppearance;
	/**
	 * Holds three nitro appearances in texture order nitro_01 to nitro_03; loadEffects fills it
	 * only when effects are enabled.
	 */
	public Appearance[] appearances;
	public int appearanceIndex;
	public boolean effectsEnabled;
	/**
	 * Four rows from kind-1 records, each stored as (x, z, -y) in units of 1/1024, with column 3
	 * holding the record's extra leading value.
	 */
	public float[][] wheelPositions;
	/**
	 * Rows 0 to 3 are filled by kind-2 records at positions 4 to 7, with the same axis swap as the
	 * wheel rows.
	 */
	public float[][] frontPoints;
	public float glowScale;
	public short[] adjacent;
	/**
	 * Rows 0 to 6 are filled by kind-5 records at positions 11 to 17.
	 */
	public float[][] sparkPositions;
	public int[] bounds;
	public float[] centerPoint;
	/**
	 * Rows 0 and 1 are filled by kind-4 records at positions 9 and 10.
	 */
	public float[][] exhaustPos;
	/**
	 * Twelve shorts form four vertices of three components each; the constructor copies them into
	 * vertices, and shadowBuffer reads them at a scale of 1/32.
	 */
	public short[] shadowPoints;
	public int[] shadowStripLengths;
	public Mesh mesh;
	public Mesh shadowMesh;
	public String[] labels;
	public int blue;
	public RaceScene game;
	public int[] colorSlots;
	public boolean appearanceChanged;
	public int states;
	public boolean dirty;
	public String meshName;

	private void renderAppearance(Graphics graphics, int index) {
		// Draws only for an index of 1 or more, and skips drawing while flag 0x2000 is set and
		// gameState is 3 at the same time.
		if(index >= 1 && ((game.flags & 0x2000) == 0 || game.gameState != 3)) {
			if(graphics == null) {
				RaceScene.assertCondition(false, "d:\\ptotest\\ff_fugitive\\src\\carappearance_java.h", 767);
			}
			try {
				game.acquireImage(index, false);
				// The sprite routine draws to the static screenGraphics, so the target is swapped
				// in for the call and the previous value is put back afterwards.
				Graphics previous = RaceScene.screenGraphics;
				RaceScene.screenGraphics = graphics;
				game.drawTableSprite(index, 0, 0);
				RaceScene.screenGraphics = previous;
				game.releaseImage(index);
				// Resets the clip to the full banner image size, which clears any clip the sprite
				// draw left behind.
				graphics.setClip(0, 0, game.bannerImage.getWidth(), game.bannerImage.getHeight());
			} catch(Exception exc) {
				exc.printStackTrace();
				RaceScene.assertCondition(false, "d:\\ptotest\\ff_fugitive\\src\\carappearance_java.h", 782, exc.toString());
			} catch(Error err) {
				RaceScene.assertCondition(false, "d:\\ptotest\\ff_fugitive\\src\\carappearance_java.h", 782, err.toString());
			}
		}
	}

	public void setCarType(int type, boolean effects, boolean applyTexture) {
		// If the assertion returns for a negative type, carType still takes that value and the
		// switch matches no case, so no model loads.
		RaceScene.assertCondition(type >= 0, "d:\\ptotest\\ff_fugitive\\src\\carappearance_shared.h", 255);
		effectsEnabled = effects;
		try {
			// When the same type is requested again, no model is reloaded; only the texture step
			// can run.
			if(carType == type && type >= 0) {
				if(applyTexture) {
					applyWingTexture();
				}
			} else {
				carType = type;
				// Types 2 and 4 share the performance model, and types 0 and 5 share the tuner
				// model. A type above 6 changes carType but loads nothing.
				switch(type) {
				case 1: // '\001'
					loadCarModel("car_sports.m3g", "wheel.m3g", 649, applyTexture);
					break;
				case 2: // '\002'
				case 4: // '\004'
					loadCarModel("car_performance.m3g", "wheel.m3g", 653, applyTexture);
					break;
				case 0: // '\0'
				case 5: // '\005'
					loadCarModel("car_tuner.m3g", "wheel.m3g", 645, applyTexture);
					break;
				case 6: // '\006'
					loadCarModel("car_police_suv.m3g", "wheel.m3g", 647, applyTexture);
					break;
				case 3: // '\003'
					loadCarModel("car_exotic.m3g", "wheel.m3g", 655, applyTexture);
					break;
				}
			}
		} catch(Exception exc) {
			exc.printStackTrace();
			RaceScene.assertCondition(false, "d:\\ptotest\\ff_fugitive\\src\\carappearance_shared.h", 323, exc.toString());
		} catch(Error err) {
			RaceScene.assertCondition(false, "d:\\ptotest\\ff_fugitive\\src\\carappearance_shared.h", 323, err.toString());
		}
	}

	/**
	 * Reads 18 fixed records and routes each by its kind. The kind must match the slot: kind 1
	 * only at records 0-3, 2 at 4-7, 3 at 8, 4 at 9-10 and 5 at 11-17. Otherwise the offset index
	 * falls outside wheelPositions, frontPoints, exhaustPos or sparkPositions.
	 */
	private void loadCarModel(String carFile, String wheelFile, int offset, boolean applyTexture) {
		// Takes only the first mesh returned. Every caller passes a non-negative offset, so the
		// record parsing below always runs.
		mesh = game.loadMeshes(carFile, 1)[0];
		if(offset >= 0) {
			short values[] = new short[4];
			// The int read at offset gives the position of the record table, which is then handed
			// to each readShort call.
			int pos = game.readInt(offset);
			// Each record starts with its kind, followed by fixed-point (1/1024) coordinates
			for(int point = 0; point < 18; point++)
				switch(game.readShort(pos)) {
				case 1: // '\001'
					// Kind 1 carries a fourth value ahead of the coordinates, kept in column 3 of
					// the wheel row.
					values[3] = game.readShort(pos);
					values[0] = game.readShort(pos);
					values[1] = game.readShort(pos);
					values[2] = game.readShort(pos);
					// The file's (x, y, z) becomes (x, z, -y) after dividing by 1024. For example,
					// the raw values 1024, 2048, 512 give (1.0, 0.5, -2.0).
					wheelPositions[point][0] = values[0] / 1024F;
					wheelPositions[point][1] = values[2] / 1024F;
					wheelPositions[point][2] = -(values[1] / 1024F);
					wheelPositions[point][3] = values[3] / 1024F;
					break;

				case 2: // '\002'
					// Kind 2 reads the same leading value as kind 1, but only the three
					// coordinates are stored.
					values[3] = game.readShort(pos);
					values[0] = game.readShort(pos);
					values[1] = game.readShort(pos);
					values[2] = game.readShort(pos);
					frontPoints[point - 4][0] = values[0] / 1024F;
					frontPoints[point - 4][1] = values[2] / 1024F;
					frontPoints[point - 4][2] = -(values[1] / 1024F);
					break;

				case 3: // '\003'
					values[0] = game.readShort(pos);
					values[1] = game.readShort(pos);
					values[2] = game.readShort(pos);
					centerPoint[0] = values[0] / 1024F;
					centerPoint[1] = values[2] / 1024F;
					centerPoint[2] = -(values[1] / 1024F);
					break;

				case 4: // '\004'
					values[0] = game.readShort(pos);
					values[1] = game.readShort(pos);
					values[2] = game.readShort(pos);
					exhaustPos[point - 9][0] = values[0] / 1024F;
					exhaustPos[point - 9][1] = values[2] / 1024F;
					exhaustPos[point - 9][2] = -(values[1] / 1024F);
					break;

				case 5: // '\005'
					values[0] = game.readShort(pos);
					values[1] = game.readShort(pos);
					values[2] = game.readShort(pos);
					sparkPositions[point - 11][0] = values[0] / 1024F;
					sparkPositions[point - 11][1] = values[2] / 1024F;
					sparkPositions[point - 11][2] = -(values[1] / 1024F);
					break;
				}

			// Called with the same offset once all 18 records have been parsed.
			game.showPage(offset);
			// The three light meshes are loaded once and shared by every car, so later cars skip
			// this block. lights.m3g must yield at least three meshes.
			if(game.enemyMesh == null)
				try {
					Mesh meshes[] = game.loadMeshes("lights.m3g", 1);
					game.enemyMesh = meshes[0];
					Appearance appearance = game.enemyMesh.getAppearance(0);
					appearance.setCompositingMode(game.additiveBlend);
					// 228 is Texture2D.FUNC_REPLACE, so texture colour replaces the fragment
					// colour before the additive compositing is applied.
					appearance.getTexture(0).setBlending(228);
					game.bodyMesh = meshes[1];
					appearance = game.bodyMesh.getAppearance(0);
					appearance.setCompositingMode(game.additiveBlend);
					appearance.getTexture(0).setBlending(228);
					game.shadowMesh = meshes[2];
					appearance = game.shadowMesh.getAppearance(0);
					appearance.setCompositingMode(game.additiveBlend);
					appearance.getTexture(0).setBlending(228);
				} catch(Exception exc) {
					exc.printStackTrace();
					RaceScene.assertCondition(false, "d:\\ptotest\\ff_fugitive\\src\\carappearance_java.h", 372, exc.toString());
				} catch(Error err) {
					RaceScene.assertCondition(false, "d:\\ptotest\\ff_fugitive\\src\\carappearance_java.h", 372, err.toString());
				}
			// Called after the records are read, so effectsEnabled, set by setCarType beforehand,
			// decides whether effect geometry is built.
			loadEffects(wheelFile);
		}
		// The texture path applies only to types 0 to 4 and indexes hudImages by type. Types 5 and
		// 6 keep their current meshName and appearance flag.
		if(carType < 5) {
			// Swaps the extension for _texture.png; for example, car_sports.m3g becomes
			// car_sports_texture.png.
			meshName = carFile.substring(0, carFile.lastIndexOf('.'));
			meshName = (new StringBuffer()).append(meshName).append("_texture.png").toString();
			// Each type's image is loaded only once; later cars of the same type reuse the cached
			// image.
			if(game.hudImages[carType] == null)
				game.hudImages[carType] = RaceScene.loadImage(meshName);
			appearanceChanged = true;
			if(applyTexture)
				applyWingTexture();
		}
	}

	private void loadEffects(String file) {
		// The wheel mesh is shared through the game object and loaded only while that slot is
		// still null.
		if(game.carMesh == null) {
			Mesh[] meshes = game.loadMeshes(file, 1);
			game.carMesh = meshes[0];
		}
		if(effectsEnabled) {
			// One triangle of three vertices with 2-byte components. With a position scale of
			// 0.001, it is 0.16 units wide at the base and its tip is 1.5 units along z.
			VertexArray linePositionArray = new VertexArray(3, 3, 2);
			VertexArray lineTexArray = new VertexArray(3, 2, 2);
			short[] linePositions = {
				-80, 0, 0,
				0, 0, 1500,
				80, 0, 0
			};
			short[] lineTexCoords = {
				0, 0,
				1, 1,
				2, 0
			};
			linePositionArray.set(0, 3, linePositions);
			lineTexArray.set(0, 3, lineTexCoords);
			colorBuffer = new VertexBuffer();
			colorBuffer.setDefaultColor(0xffff0000);
			colorBuffer.setPositions(linePositionArray, 0.001F, null);
			// The texture scale of 0.5 maps the integer coordinates 0, 1 and 2 to u values 0, 0.5
			// and 1, so the tip samples the middle of the texture.
			colorBuffer.setTexCoords(0, lineTexArray, 0.5F, null);
			int[] stripIndices = { 0, 1, 2 };
			int[] stripLengths = { 3 };
			stripArray = new TriangleStripArray(stripIndices, stripLengths);

			// A quad of 0.5 by 1.2 units once the 0.001 scale is applied, lying flat at y = 0.
			short[] quadPositions = {
				-250, 0, 0,
				-250, 0, 1200,
				250, 0, 1200,
				250, 0, 0
			};
			short[] quadTexCoords = {
				0, 0,
				0, 1,
				1, 1,
				1, 0
			};
			VertexArray quadPositionArray = new VertexArray(4, 3, 2);
			VertexArray quadTexArray = new VertexArray(4, 2, 2);
			quadPositionArray.set(0, 4, quadPositions);
			quadTexArray.set(0, 4, quadTexCoords);
			exhaustBuffer = new VertexBuffer();
			exhaustBuffer.setDefaultColor(0xffff0000);
			exhaustBuffer.setPositions(quadPositionArray, 0.001F, null);
			exhaustBuffer.setTexCoords(0, quadTexArray, 1.0F, null);
			// The strip order 0, 1, 3, 2 makes the two triangles (0,1,3) and (1,3,2), which
			// together cover the quad without a gap.
			int[] quadIndices = { 0, 1, 3, 2 };
			int[] quadLengths = { 4 };
			collisionStrips = new TriangleStripArray(quadIndices, quadLengths);
			Texture2D speedTexture = RaceScene.createTexture("speed_effect.png", RaceScene.loadImage("speed_effect.png"), true);
			// Assigning the appearance field replaces any previous one. The speed and nitro
			// appearances share the game's polygon and compositing modes, so a change to those
			// objects affects all of them.
			appearance = new Appearance();
			appearance.setTexture(0, speedTexture);
			appearance.setPolygonMode(game.polygonMode);
			appearance.setCompositingMode(game.blendMode);
			Texture2D nitroTexture = RaceScene.createTexture("speedNitro_effect.png", RaceScene.loadImage("speedNitro_effect.png"), true);
			alternateAppearance = new Appearance();
			alternateAppearance.setTexture(0, nitroTexture);
			alternateAppearance.setPolygonMode(game.polygonMode);
			alternateAppearance.setCompositingMode(game.blendMode);
			Texture2D nitro01Texture = RaceScene.createTexture("nitro_01.png", RaceScene.loadImage("nitro_01.png"), true);
			appearances[0] = new Appearance();
			appearances[0].setTexture(0, nitro01Texture);
			appearances[0].setPolygonMode(game.polygonMode);
			appearances[0].setCompositingMode(game.blendMode);
			Texture2D nitro02Texture = RaceScene.createTexture("nitro_02.png", RaceScene.loadImage("nitro_02.png"), true);
			appearances[1] = new Appearance();
			appearances[1].setTexture(0, nitro02Texture);
			appearances[1].setPolygonMode(game.polygonMode);
			appearances[1].setCompositingMode(game.blendMode);
			Texture2D nitro03Texture = RaceScene.createTexture("nitro_03.png", RaceScene.loadImage("nitro_03.png"), true);
			appearances[2] = new Appearance();
			appearances[2].setTexture(0, nitro03Texture);
			appearances[2].setPolygonMode(game.polygonMode);
			appearances[2].setCompositingMode(game.blendMode);
			// Resets the nitro frame to the first texture every time the effects are rebuilt.
			appearanceIndex = 0;
		}
	}

	public Entity(RaceScene game, boolean effectsEnabled) {
		this.game = game;
		vertices = new VertexArray(4, 3, 2);
		shadowBuffer = new VertexBuffer();
		shadowStripLengths = new int[] { 4 };
		// The strip uses implicit indices starting at 0 with one strip of length 4, so it draws
		// vertices 0 to 3 as two triangles.
		shadowStrip = new TriangleStripArray(0, shadowStripLengths);
		shadowPoints = new short[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		adjacent = new short[4];
		wheelPositions = new float[4][4];
		frontPoints = new float[4][3];
		centerPoint = new float[3];
		exhaustPos = new float[2][3];
		appearances = new Appearance[3];
		sparkPositions = new float[7][3];
		bounds = new int[6 + 1];
		carType = -1;
		this.effectsEnabled = effectsEnabled;
		colorSlots = new int[4];
		// colorSlots must be allocated before resetSlots is called.
		resetSlots();
		mesh = null;
		shadowMesh = null;
		// 68 is CompositingMode.REPLACE. These shared game objects are reconfigured again for
		// every Entity that is constructed.
		this.game.blendMode2.setBlending(68);
		this.game.blendMode2.setDepthTestEnable(true);
		this.game.blendMode2.setDepthWriteEnable(true);
		this.game.defaultAppearance.setPolygonMode(this.game.polygonMode);
		this.game.defaultAppearance.setCompositingMode(this.game.blendMode2);
		vertices.set(0, 4, shadowPoints);
		shadowBuffer.setPositions(vertices, 0.03125F, null);
		// The default colour is opaque dark grey, used because the shadow buffer has no per-vertex
		// colours.
		shadowBuffer.setDefaultColor(0xff1d1d1d);
		if(this.game.bufferGraphics2 == null)
			this.game.bufferGraphics2 = this.game.bannerImage.getGraphics();
		glowScale = 0.0F;
		bounds[0] = 0;
		bounds[1] = 32768;
		kind = 0;
	}

	public void startCountdown(Entity other, int phase) {
		other.dirty = true;
		// Writes to both entities: other's stage, kind and drag are set, while this entity's
		// animSpeed and duration are set. For example, phase 2 loads stage 5 with variant 0.
		other.jumpHeight = -2;
		animSpeed = phase;
		duration = 10000;
		other.loadStage(phase * 2 + 1, 0);
		other.kind = 1;
		other.distAlong = 2;
		other.carType = 1;
		other.count = 0;
		other.dragCoef = 180000;
		// Countdown clears player2's blue value; advanceState's phase 1, variant 4 sets the same
		// value to 100.
		game.player2.blue = 0;
	}

	public void startIdle(Entity other, int phase) {
		other.dirty = true;
		other.jumpHeight = -2;
		animSpeed = phase;
		// Idle differs from countdown by a duration of 0, drag 0, kind 0, aiState 763 and
		// jumpHeight 13 on this entity.
		duration = 0;
		other.loadStage(phase * 2 + 1, 0);
		other.aiState = 763;
		other.kind = 0;
		other.distAlong = 2;
		other.carType = 1;
		other.count = 0;
		other.dragCoef = 0;
		jumpHeight = 13;
	}
	
	public void startHidden(Entity other, int phase) {
		other.dirty = true;
		other.jumpHeight = -2;
		animSpeed = phase;
		// A duration of -1 marks the hidden state. Unlike the other start methods, this one leaves
		// other.count unchanged.
		duration = -1;
		other.loadStage(phase * 2 + 1, 0);
		other.kind = 0;
		other.distAlong = 2;
		other.carType = 0;
		other.dragCoef = 0;
	}
	
	public void startTransition(Entity other, int phase, int variant) {
		other.dirty = true;
		other.jumpHeight = -1;
		// A phase above 3 leaves this entity's jumpHeight unchanged, while the duration switch
		// below falls to the default of 6000.
		switch(phase) {
		case 0: // '\0'
			jumpHeight = 10;
			break;

		case 1: // '\001'
			jumpHeight = 11;
			break;

		case 2: // '\002'
			jumpHeight = 8;
			break;

		case 3: // '\003'
			jumpHeight = 12;
			break;
		}
		animSpeed = phase;
		switch(phase) {
		case 0: // '\0'
			duration = 200;
			break;

		case 1: // '\001'
			duration = 1000;
			// The variant adds extra time only in phases 1 and 2. For example, phase 1 with
			// variant 2 gives 1000 + 300 = 1300.
			switch(variant) {
			case 1: // '\001'
				duration += 200;
				break;

			case 2: // '\002'
				duration += 300;
				break;

			case 3: // '\003'
				duration += 350;
				break;
			}
			break;

		case 2: // '\002'
			duration = 5000;
			switch(variant) {
			case 1: // '\001'
				duration += 200;
				break;

			case 2: // '\002'
				duration += 300;
				break;

			case 3: // '\003'
				duration += 350;
				break;
			}
			break;

		default:
			duration = 6000;
			break;
		}
		// Uses the even stage number phase * 2, whereas the start methods above use phase * 2 + 1.
		other.loadStage(phase * 2, variant);
		other.kind = 0;
		other.distAlong = 2;
		other.carType = 2;
		other.dragCoef = 0;
	}

	public void advanceState(Entity other, int phase, int variant) {
		other.dirty = true;
		// The other entity's jumpHeight receives the raw variant, while this entity's jumpHeight
		// is set separately in each case below.
		other.jumpHeight = variant;
		animSpeed = phase;
		// Within phases 0 to 3, a variant with no case keeps duration at 0 and changes nothing
		// else on other beyond dirty and jumpHeight. A phase outside 0 to 3 leaves duration
		// unchanged as well.
		switch(animSpeed) {
		case 0: // '\0'
			duration = 0;
			switch(variant) {
			case 0: // '\0'
				jumpHeight = 2;
				other.loadStage(phase * 2, 3);
				other.kind = 0;
				other.distAlong = 3;
				other.carType = 2;
				other.dragCoef = 0;
				break;

			case 1: // '\001'
				jumpHeight = 2;
				other.loadStage(phase * 2, 12);
				other.kind = 3;
				other.distAlong = 3;
				other.carType = 0;
				other.dragCoef = 105000;
				break;

			case 2: // '\002'
				jumpHeight = 2;
				other.loadStage(phase * 2, 10);
				other.kind = 1;
				other.distAlong = 3;
				other.carType = 1;
				other.dragCoef = 180000;
				// Set after the case's other fields, so this variant is the only phase 0 entry
				// whose duration is not zero.
				duration = 200;
				break;
			}
			break;

		case 1: // '\001'
			duration = 0;
			switch(variant) {
			case 0: // '\0'
				jumpHeight = 3;
				other.loadStage(phase * 2, 12);
				other.kind = 3;
				other.distAlong = 3;
				other.carType = 0;
				other.dragCoef = 50000;
				break;

			case 1: // '\001'
				jumpHeight = 11;
				other.loadStage(phase * 2, 0);
				other.aiState = -1;
				other.kind = 0;
				other.distAlong = 3;
				other.carType = 1;
				other.dragCoef = 0;
				break;

			case 3: // '\003'
				jumpHeight = 3;
				other.loadStage(phase * 2, 13);
				other.kind = 3;
				other.distAlong = 3;
				other.carType = 0;
				other.dragCoef = 50000;
				break;

			case 5: // '\005'
				jumpHeight = 4;
				other.loadStage(phase * 2, 10);
				other.aiState = -1;
				other.kind = 1;
				other.distAlong = 3;
				other.carType = 1;
				other.dragCoef = 180000;
				break;

			case 2: // '\002'
				jumpHeight = 3;
				other.loadStage(phase * 2, 10);
				other.aiState = -1;
				other.kind = 2;
				other.distAlong = 1;
				other.carType = 1;
				other.dragCoef = 90000;
				duration = 1000;
				break;

			case 6: // '\006'
				jumpHeight = 5;
				other.loadStage(phase * 2, 14);
				other.kind = 3;
				other.distAlong = 3;
				other.carType = 0;
				other.dragCoef = 50000;
				duration = 1200;
				break;

			case 4: // '\004'
				jumpHeight = 11;
				other.loadStage(phase * 2, 10);
				other.kind = 2;
				other.distAlong = 3;
				other.carType = 2;
				other.dragCoef = 120000;
				other.count = 3;
				// This variant also changes player2 and sets a count of 3 on the other entity.
				game.player2.blue = 100;
				break;
			}
			break;

		case 2: // '\002'
			duration = 0;
			switch(variant) {
			case 0: // '\0'
				jumpHeight = 7;
				other.loadStage(phase * 2, 12);
				other.kind = 3;
				other.distAlong = 3;
				other.carType = 0;
				other.dragCoef = 48000;
				break;

			case 3: // '\003'
				jumpHeight = 7;
				other.loadStage(phase * 2, 13);
				other.kind = 3;
				other.distAlong = 3;
				other.carType = 0;
				other.dragCoef = 50000;
				break;

			case 2: // '\002'
				jumpHeight = 7;
				other.loadStage(phase * 2, 2);
				other.kind = 0;
				other.distAlong = 3;
				other.carType = 2;
				other.dragCoef = 0;
				duration = 4500;
				break;

			case 7: // '\007'
				jumpHeight = 8;
				other.loadStage(phase * 2, 10);
				other.aiState = -1;
				other.kind = 1;
				other.distAlong = 1;
				other.carType = 1;
				other.dragCoef = 180000;
				duration = 5500;
				break;

			case 6: // '\006'
				jumpHeight = 8;
				other.loadStage(phase * 2, 14);
				other.kind = 3;
				other.distAlong = 3;
				other.carType = 0;
				other.dragCoef = 30000;
				break;

			case 4: // '\004'
				jumpHeight = 8;
				other.loadStage(phase * 2, 10);
				other.aiState = -1;
				other.kind = 2;
				other.distAlong = 3;
				other.carType = 1;
				other.dragCoef = 90000;
				break;

			case 1: // '\001'
				jumpHeight = 1;
				other.loadStage(phase * 2, 10);
				other.aiState = -1;
				other.kind = 2;
				other.distAlong = 3;
				other.carType = 1;
				other.dragCoef = 90000;
				break;

			case 5: // '\005'
				jumpHeight = 9;
				other.loadStage(phase * 2, 10);
				other.aiState = -1;
				other.kind = 1;
				other.distAlong = 3;
				other.carType = 1;
				other.dragCoef = 120000;
				break;
			}
			break;

		case 3: // '\003'
			duration = 0;
			switch(variant) {
			case 0: // '\0'
				jumpHeight = 6;
				other.loadStage(phase * 2, 12);
				other.kind = 3;
				other.distAlong = 3;
				other.carType = 0;
				other.dragCoef = 40000;
				break;

			case 3: // '\003'
				jumpHeight = 6;
				other.loadStage(phase * 2, 13);
				other.kind = 3;
				other.distAlong = 3;
				other.carType = 0;
				other.dragCoef = 35000;
				break;

			case 4: // '\004'
				jumpHeight = 6;
				other.loadStage(phase * 2, 2);
				other.aiState = -1;
				other.kind = 0;
				other.distAlong = 3;
				other.carType = 3;
				other.dragCoef = 0;
				// The longest duration set in this file; it is paired with car type 3 and zero
				// drag.
				duration = 90000;
				break;

			case 1: // '\001'
				jumpHeight = 6;
				other.loadStage(phase * 2, 10);
				other.aiState = -1;
				other.kind = 1;
				other.distAlong = 3;
				other.carType = 1;
				other.dragCoef = 200000;
				break;

			case 2: // '\002'
				jumpHeight = 6;
				other.loadStage(phase * 2, 10);
				other.aiState = -1;
				other.kind = 2;
				other.distAlong = 3;
				other.carType = 1;
				other.dragCoef = 90000;
				break;
			}
			break;
		}
	}

}
