/*
 * Builds and textures track-ribbon geometry, loads images and meshes from resources, saves
 * settings to the record store, draws the options panel and the lap and race-position readout,
 * handles keys on the result screen, and eases the camera. buildSplineVertices emits six shorts
 * per node, which are two three-component vertices. That is the layout fillTexCoords reads when it
 * lays texture coordinates along a strip and carries the V phase between calls in a caller's
 * array. Load failures go to logAssertFailure and return null. stateTime and gestureStage pace
 * handleResultInput, and angle plus the camera fields hold state between per-frame calls.
 */
package unnamed;

import com.ixtatec.ff43d.FF43D;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class Game extends Canvas implements Runnable {

	/**
	 * startSession resets this to 0 just before it starts the loader thread.
	 */
	public volatile int loadStep;
	public int[] cornerIcons;
	public int[] faceCounts;
	public int[] scratchIndices;
	private static FF43D midlet;
	public static boolean debugMode;
	public static int bonusType;
	/**
	 * handleResultInput ignores keys until this reaches 400 and sets it back to 0 on each stage
	 * change.
	 */
	public int stateTime;
	public boolean paused;
	public Car font;
	public int[] scratchValues;
	public Image[] images;
	public Image[] altImages;
	public long timestamp;
	public boolean enabled;
	public int screenWidth;
	public int screenHeight;
	public boolean ready;
	public int cameraPosX;
	public int cameraPosZ;
	public int cameraPosY;
	public boolean soundEnabled;
	public int soundLevel;
	public boolean demoMode;
	public int viewX;
	public int[] spriteTable;
	public boolean animating;
	public int cursor;
	/**
	 * Result-screen stage: 0 and 1 alternate on confirm keys, and any other value takes the final
	 * branch of handleResultInput.
	 */
	public int gestureStage;
	public Graphics3D graphics3D;
	public Transform modelTransform;
	public Transform cameraTransform;
	public Image backBuffer;
	public short[] shortBuffer;
	public int state;
	public int configVersion;
	public int checkpointIndex;
	public int fogStart;
	public int fogEnd;
	public int fogColor;
	public Car selectedCar;
	public Car cameraNode;
	public int currentLap;
	public Car[] actors;
	public boolean visible;
	/**
	 * A 24-bit angle that updateAngle keeps within 0..0xFFFFFF, treating 0x1000000 as one full
	 * turn when it unwraps.
	 */
	public int angle;
	public int viewDistance;
	public int cameraDistance;
	public int cameraHeight;
	public int cameraPitch;
	public int cameraYaw;
	public int cameraPreset;
	public int auxValue;
	public int languageIndex;
	public String[] strings;
	public int[] gaugeIcons;
	public int carIndex;
	public boolean onWall;
	public Car defaultMenu;
	public byte statusByte;
	public String playerName;
	public String footerText;
	/**
	 * While true, startLoader and startSession return before starting any thread.
	 */
	public boolean backlightOn;
	public boolean suspended;

	/**
	 * Nodes are five ints each: x, y, z, width and an edge lift. Each node becomes a left and a
	 * right vertex, scaled down by 8. nodes must hold nodeCount*5 ints, and nodeCount must be at
	 * least 3, because the closing copy writes at (nodeCount-3)*6.
	 */
	private short[] buildSplineVertices(int[] nodes, int nodeCount) {
		short[] verts = new short[nodeCount * 6];

		float[] seg0 = new float[2];
		float[] seg1 = new float[2];
		float[] n0 = new float[2];
		float[] n1 = new float[2];
		float[] normal = new float[2];

		for (int node = 0; node < nodeCount; node++) {
			boolean useDup = false;

			if (node == 0) {
				// First node: forward direction from node 0 to node 1.
				int n = (node + 1) * 5;
				seg1[0] = (nodes[n + 0] - nodes[node * 5 + 0]) * 0.00390625f;
				seg1[1] = (nodes[n + 1] - nodes[node * 5 + 1]) * 0.00390625f;
				// The normal (seg.y, -seg.x) is perpendicular to the segment in the x-y plane, so
				// a segment of (1, 0) gives (0, -1). Deltas are divided by 256 first to keep the
				// squared lengths small.
				normal[0] = seg1[1];
				normal[1] = -seg1[0];
			} else if (node == nodeCount - 1) {
				// Last node: backward direction from node (n-1) to node n.
				int p = (node - 1) * 5;
				seg0[0] = (nodes[node * 5 + 0] - nodes[p + 0]) * 0.00390625f;
				seg0[1] = (nodes[node * 5 + 1] - nodes[p + 1]) * 0.00390625f;
				normal[0] = seg0[1];
				normal[1] = -seg0[0];
			} else {
				// Interior node: sum of the normals of both neighboring segments.
				int cur = node * 5;
				int prev = (node - 1) * 5;
				// A node at the same x, y and z as its predecessor has no previous direction, so
				// it reuses that node's two vertices instead of computing a normal.
				if (nodes[cur + 0] == nodes[prev + 0]
						&& nodes[cur + 1] == nodes[prev + 1]
						&& nodes[cur + 2] == nodes[prev + 2]) {
					int dst = node * 6;
					int src = (node - 1) * 6;
					verts[dst + 0] = verts[src + 0];
					verts[dst + 1] = verts[src + 1];
					verts[dst + 2] = verts[src + 2];
					verts[dst + 3] = verts[src + 3];
					verts[dst + 4] = verts[src + 4];
					verts[dst + 5] = verts[src + 5];
					useDup = true;
				} else {
					int nxt = (node + 1) * 5;
					seg0[0] = (nodes[cur + 0] - nodes[prev + 0]) * 0.00390625f;
					seg0[1] = (nodes[cur + 1] - nodes[prev + 1]) * 0.00390625f;
					seg1[0] = (nodes[nxt + 0] - nodes[cur + 0]) * 0.00390625f;
					seg1[1] = (nodes[nxt + 1] - nodes[cur + 1]) * 0.00390625f;
					n0[0] = seg0[1];
					n0[1] = -seg0[0];
					n1[0] = seg1[1];
					n1[1] = -seg1[0];
					// Each segment normal is scaled by inverseSqrt of its squared length before
					// the sum, so a long and a short neighbour weigh alike and the sum points
					// along the corner's bisector.
					float len0 = inverseSqrt(n0[0] * n0[0] + n0[1] * n0[1]);
					n0[0] *= len0;
					n0[1] *= len0;
					float len1 = inverseSqrt(n1[0] * n1[0] + n1[1] * n1[1]);
					n1[0] *= len1;
					n1[1] *= len1;
					normal[0] = n0[0] + n1[0];
					normal[1] = n0[1] + n1[1];
				}
			}

			if (!useDup) {
				// Normalize and scale by node width (field 3), then place
				// the two edge vertices at center +/- width*normal.
				int dst = node * 6;
				float len = 1.0f * inverseSqrt(normal[0] * normal[0] + normal[1] * normal[1]);
				int base = node * 5;
				normal[0] *= len * nodes[base + 3];
				normal[1] *= len * nodes[base + 3];

				// Example: a centre x of 800 and a scaled normal x of 64 give (864)*0.125 = 108
				// for one edge and (736)*0.125 = 92 for the other. z uses >>3, the same divide by
				// 8.
				verts[dst + 0] = (short) ((nodes[base + 0] + normal[0]) * 0.125f);
				verts[dst + 1] = (short) ((nodes[base + 1] + normal[1]) * 0.125f);
				verts[dst + 2] = (short) (nodes[base + 2] >> 3);
				verts[dst + 3] = (short) ((nodes[base + 0] - normal[0]) * 0.125f);
				verts[dst + 4] = (short) ((nodes[base + 1] - normal[1]) * 0.125f);
				verts[dst + 5] = (short) (nodes[base + 2] >> 3);

				// Field 4 lifts one edge along Z, depending on its sign.
				if (nodes[base + 4] <= 0) {
					verts[dst + 5] = (short) ((nodes[base + 2] >> 3) - (nodes[base + 4] >> 4));
				} else {
					verts[dst + 2] = (short) ((nodes[base + 2] >> 3) + (nodes[base + 4] >> 4));
				}
			}
		}

		// The last three entries repeat the first node's vertices.
		int tail = (nodeCount - 1) * 6;
		// The copy runs after the loop, so it replaces whatever was computed for those nodes, and
		// node 0 must already be filled.
		verts[tail + 0] = verts[0];
		verts[tail + 1] = verts[1];
		verts[tail + 2] = verts[2];
		verts[tail + 3] = verts[3];
		verts[tail + 4] = verts[4];
		verts[tail + 5] = verts[5];
		tail = (nodeCount - 2) * 6;
		verts[tail + 0] = verts[0];
		verts[tail + 1] = verts[1];
		verts[tail + 2] = verts[2];
		verts[tail + 3] = verts[3];
		verts[tail + 4] = verts[4];
		verts[tail + 5] = verts[5];
		tail = (nodeCount - 3) * 6;
		verts[tail + 0] = verts[0];
		verts[tail + 1] = verts[1];
		verts[tail + 2] = verts[2];
		verts[tail + 3] = verts[3];
		verts[tail + 4] = verts[4];
		verts[tail + 5] = verts[5];

		return verts;
	}

	/**
	 * positions holds nodeCount vertices of three shorts, with even and odd vertices on opposite
	 * edges. nodeCount must be even, because each pass writes vertex i+1, and it must be at least
	 * 2. texCoords[texOffset] and texCoords[texOffset+1] carry the V start in and the V end out.
	 */
	private void fillTexCoords(boolean isRight, int nodeCount, short[] positions,
			VertexBuffer vb, int[] nodes, int idx, int unused,
			int scale, VertexArray vaProto, short[] texCoords, int texOffset,
			boolean swapped) {
		// uScale is 256/scale, so a scale of 512 gives 0.5 and halves how fast V advances.
		float uScale = 1.0f / (scale * 0.00390625f);
		// The s and t bias comes from entry idx of a four-int-per-entry list, and the third bias
		// component is 0.
		float[] scaleBias = new float[3];
		scaleBias[0] = nodes[idx * 4 + 0];
		scaleBias[1] = nodes[idx * 4 + 1];
		scaleBias[2] = 0.0f;

		short[] uv = new short[nodeCount * 2];

		int uvStart = 0;
		int texStart = 1;
		// U alternates between 256 and 0 across the two edges, which is 1.0 and 0.0 after the
		// 1/256 scale. swapped moves the 256 to the odd vertices.
		if (swapped) {
			uvStart = 1;
			texStart = 0;
		}
		for (int i = uvStart; i < nodeCount; i += 2) {
			uv[i * 2 + 0] = 256;
		}
		for (int i = texStart; i < nodeCount; i += 2) {
			uv[i * 2 + 0] = 0;
		}

		// The first pair starts at the V values left by the previous call.
		uv[1] = texCoords[texOffset];
		uv[3] = texCoords[texOffset + 1];
		short v0 = 0;
		short v1 = 0;
		for (int i = 2; i < nodeCount; i += 2) {
			int iL = i + 1;
			int pL = (i - 1) * 3;
			int pS = (i - 2) * 3;
			// For each pair, len1 is the step from vertex i-2 to i and len2 the step from i-1 to
			// i+1, in units of 32. Both edges advance by the same amount. Example: scale 256 and
			// both steps 32 give v = 2*128 = 256, one full texture repeat.
			float sax = (positions[i * 3 + 0] - positions[pS + 0]) * 0.03125f;
			float say = (positions[i * 3 + 1] - positions[pS + 1]) * 0.03125f;
			float saz = (positions[i * 3 + 2] - positions[pS + 2]) * 0.03125f;
			float len1 = sqrtFast(sax * sax + say * say + saz * saz);
			float sbx = (positions[iL * 3 + 0] - positions[pL + 0]) * 0.03125f;
			float sby = (positions[iL * 3 + 1] - positions[pL + 1]) * 0.03125f;
			float sbz = (positions[iL * 3 + 2] - positions[pL + 2]) * 0.03125f;
			float len2 = sqrtFast(sbx * sbx + sby * sby + sbz * sbz);
			float v = (len1 + len2) * (128.0f * uScale);
			v0 = (short) (v + uv[(i - 2) * 2 + 1]);
			v1 = (short) (v + uv[(i - 1) * 2 + 1]);
			uv[i * 2 + 1] = v0;
			uv[iL * 2 + 1] = v1;
		}

		// Masking to 0..255 drops whole repeats, so V stays within short range while the next
		// strip continues at the same phase. With nodeCount 2 the loop does not run and both
		// values become 0.
		texCoords[texOffset] = (short) (v0 & 0xFF);
		texCoords[texOffset + 1] = (short) (v1 & 0xFF);

		// Filling a duplicate leaves vaProto's own data unchanged and gives this buffer its own
		// texture-coordinate array.
		VertexArray vaUv = (VertexArray) vaProto.duplicate();
		vaUv.set(0, nodeCount, uv);
		// Unit 0 takes a 1/256 scale, which maps the short values to texture space before the bias
		// is added.
		vb.setTexCoords(0, vaUv, 0.00390625f, scaleBias);
	}

	/** Reads count texture names from the given stream and loads each one as a texture;
	 *  the first two ints of every 4-int entry in lists are cleared. */
	private Texture2D[] loadTextures(int fileId, int count,
			int[] lists) {
		// One buffer is reused for every name and emptied after each one.
		StringBuffer nameBuf = new StringBuffer();
		Texture2D[] textures = new Texture2D[count];
		for (int t = 0; t < count; t++) {
			lists[t * 4 + 0] = 0;
			lists[t * 4 + 1] = 0;
			// Each name is stored as a length character followed by that many characters.
			char nameLen = readChar(fileId);
			for (int i = 0; i < nameLen; i++) {
				nameBuf.append(readChar(fileId));
			}
			String name = nameBuf.toString();
			nameBuf.setLength(0);
			// loadImage returns null for a rejected name or a failed load, and that null is passed
			// on to createTexture.
			Image image = loadImage(name);
			textures[t] = createTexture(name, image, false);
		}
		return textures;
	}

	public static Image loadImage(String name) {
		Throwable err;
		try {
			// indexOf > 0 requires ".png" after the first character. The leading "/" makes
			// Image.createImage load from the resource root.
			if (name.indexOf(".png") > 0) {
				return Image.createImage("/" + name);
			}
			logAssertFailure(
					0,
					"d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp",
					1861, "LoadTexImage: Invalid image name: " + name);
			return null;
		} catch (Exception e) {
			err = e;
			e.printStackTrace();
		} catch (Error e) {
			err = e;
		}
		logAssertFailure(
				0,
				"d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp",
				1877, err.toString());
		return null;
	}

	public final Mesh[] loadMeshes(String name) {
		String filePath = "/" + name;
		Object3D[] objects;
		Throwable failure = null;
		try {
			// Loader.load returns every root object stored in the resource.
			objects = Loader.load(filePath);
		} catch (Exception err) {
			failure = err;
			err.printStackTrace();
			objects = null;
		} catch (Error err) {
			failure = err;
			objects = null;
		}
		if (failure != null) {
			logAssertFailure(0,
					"d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp",
					1782, failure.toString());
			return null;
		}

		// Counting first sizes the array exactly, and the second pass keeps file order. Objects
		// that are not meshes are skipped, so a file with no meshes gives an empty array.
		int meshCount = 0;
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] instanceof Mesh)
				meshCount++;
		}

		Mesh[] meshes = new Mesh[meshCount];
		int idx = 0;
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] instanceof Mesh) {
				meshes[idx] = (Mesh) objects[i];
				idx++;
			}
		}
		return meshes;
	}

	private void startLoader() {
		if (backlightOn) {
			return;
		}
		try {
			// new Thread(midlet) runs the midlet's run method on a new thread. A failure to start
			// is only printed.
			new Thread(midlet).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when a thread is started or when suspended is already set. It returns false
	 * when backlightOn is set, a required string is null, or the start throws.
	 */
	private boolean startSession(String name, String msg) {
		if (backlightOn) {
			return false;
		}
		if (suspended) {
			return true;
		}
		// For bonusType 2 or 3 a message is required. footerText is set before the name check, so
		// it stays even when a null name makes the call return false.
		if (bonusType == 2 || bonusType == 3) {
			if (msg == null) {
				return false;
			}
			footerText = new String(msg);
		}
		if (name == null) {
			return false;
		}
		playerName = new String(name);
		try {
			// loadStep goes to 0 before start() so the new thread begins at the first step.
			loadStep = 0;
			new Thread(midlet).start();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Save the current language index to RMS record store. */
	private void saveLanguage() {
		// The store is kept as exactly one one-byte record with id 1.
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("currentLanguage2",
					true);
			// The cast keeps the low 8 bits, so an index of 300 would be stored as 44.
			byte[] data = { (byte) languageIndex };
			// Any other count, such as 0 for a new store, rebuilds the store so its single record
			// gets id 1, which the update branch relies on.
			if (rs.getNumRecords() != 1) {
				rs.closeRecordStore();
				RecordStore.deleteRecordStore("currentLanguage2");
				rs = RecordStore.openRecordStore("currentLanguage2", true);
				rs.addRecord(data, 0, 1);
			} else {
				byte[] old = rs.getRecord(1);
				old[0] = (byte) languageIndex;
				rs.setRecord(1, old, 0, 1);
			}
			rs.closeRecordStore();
		} catch (RecordStoreFullException e) {
			try {
				rs.closeRecordStore();
			} catch (Exception ignored) {
			}
			// A full store is not retried; only debugMode is raised.
			debugMode = true;
		} catch (Exception e) {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception ignored) {
			}
			// Any other failure closes the store and deletes it through deleteLanguageStore.
			deleteLanguageStore();
		}
	}

	private void saveConfig() {
		// Only the first four slots are written out, as 16 bytes.
		int[] values = new int[4 * 6];
		values[0] = 38;
		values[1] = soundEnabled ? 1 : 0;
		values[2] = soundLevel;
		values[3] = configVersion;
		logAssertBool(true,
				"d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\system_java.hpp",
				195);
		byte[] buf = new byte[16];
		// Each int is stored big-endian, so a soundLevel of 300 becomes 0, 0, 1, 44.
		for (int i = 0; i < 4; i++) {
			int v = values[i];
			int idx = i * 4;
			buf[idx] = (byte) (v >> 24);
			buf[idx + 1] = (byte) (v >> 16);
			buf[idx + 2] = (byte) (v >> 8);
			buf[idx + 3] = (byte) v;
		}
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("config", true);
			// If any record exists, record 1 is overwritten; otherwise the buffer is added as the
			// first record.
			if (rs.getNumRecords() != 0) {
				rs.setRecord(1, buf, 0, buf.length);
			} else {
				rs.addRecord(buf, 0, buf.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception ignored) {
			}
		}
	}

	private void drawOptions() {
		if (!onWall)
			return;

		// A carIndex outside 0..5 keeps 50 for all three values, which draws empty bars.
		int sfxVol = 50;
		int musicVol = 50;
		int videoVol = 50;
		switch (carIndex) {
		case 0:
			sfxVol = 85;
			musicVol = 65;
			videoVol = 80;
			break;
		case 1:
			sfxVol = 85;
			musicVol = 75;
			videoVol = 80;
			break;
		case 2:
			sfxVol = 93;
			musicVol = 83;
			videoVol = 75;
			break;
		case 3:
			sfxVol = 100;
			musicVol = 100;
			videoVol = 100;
			break;
		case 4:
			sfxVol = 80;
			musicVol = 50;
			videoVol = 50;
			break;
		case 5:
			sfxVol = 60;
			musicVol = 60;
			videoVol = 60;
			break;
		}

		// A grey one-pixel frame around a black panel. Each bar follows the same pattern: a white
		// 62x17 box, a black 60x15 inside it, then the coloured fill.
		fillClippedRect(9, 9, 152, 77, 8421504);
		fillClippedRect(10, 10, 150, 75, 0);

		font.setColor(16777215);
		font.drawSubstring(strings[249], 0, strings[249].length(), 15, 15, 0);

		fillClippedRect(84, 19, 62, 17, 16777215);
		fillClippedRect(85, 20, 60, 15, 0);
		// (value-50)*60/50 maps 50..100 onto 0..60 pixels. Example: 85 gives 42, and 93 gives 51
		// because the integer division drops the .6.
		int fill = (sfxVol - 50) * 60 / 50;
		fillClippedRect(85, 20, fill, 15, 10502208);
		font.drawSubstring(strings[250], 0, strings[250].length(), 15, 35, 0);

		fillClippedRect(84, 39, 62, 17, 16777215);
		fillClippedRect(85, 40, 60, 15, 0);
		fill = (musicVol - 50) * 60 / 50;
		fillClippedRect(85, 40, fill, 15, 4235328);
		font.drawSubstring(strings[251], 0, strings[251].length(), 15, 55, 0);

		fillClippedRect(84, 59, 62, 17, 16777215);
		fillClippedRect(85, 60, 60, 15, 0);
		fill = (videoVol - 50) * 60 / 50;
		fillClippedRect(85, 60, fill, 15, 4210848);

		// strings[223] is drawn only when the shown car index matches the selected car's carType.
		if (carIndex == selectedCar.carType) {
			font.drawSubstring(strings[223], 0, strings[223].length(), 15, 95, 0);
		}
	}

	private void drawLapAndPosition() {
		// The clip is reset to the whole screen so an earlier clip cannot cut the readout.
		setClipRect(0, 0, screenWidth, screenHeight);

		drawSpriteAt(faceCounts[languageIndex], 178, 47);

		// Lap: current and total.
		int[] lapFrames = gaugeIcons;
		drawNumber(lapFrames, currentLap, 209, 50 + 0, 1, 8);
		// lastLapIndex counts from zero, so a value of 2 shows a total of 3 laps.
		drawNumber(lapFrames, cameraNode.lastLapIndex + 1, 224, 50 + 0, 1, 8);

		// Race position, clamped to 1..racerCount, and the number of racers.
		int posIdx = cornerIcons[languageIndex];
		drawSpriteAt(posIdx, 160, 50 + 10);
		int[] posFrames = gaugeIcons;
		// Example: a racePosition of -1 gives rank 0, which becomes 1. A racePosition of 7 with 6
		// racers gives rank 8, which becomes 6.
		int rank = actors[0].racePosition + 1;
		if (rank >= 1) {
			if (rank > cameraNode.racerCount)
				rank = cameraNode.racerCount;
		} else {
			rank = 1;
		}
		drawNumber(posFrames, rank, 209, 50 + 12, 1, 8);
		drawNumber(posFrames, cameraNode.racerCount, 224, 50 + 12, 1, 8);
	}

	private void handleResultInput(int keys) {
		// Keys are ignored until stateTime reaches 400. Each stage change resets stateTime to 0, so the
		// wait restarts before the next key is accepted.
		if (stateTime < 400)
			return;

		if (gestureStage == 0) {
			// Any of the confirm keys advances to the next stage.
			if ((keys & 0x80) != 128 && (keys & 0x100) != 256
					&& (keys & 0x200000) != 2097152)
				return;

			String name = Car.playerName;
			if (0 != 0) {
				stateTime = 10000;
				return;
			}
			// Stage 1 is entered on any confirm key. Frame mode 3 and mode 8 are also set only
			// when not animating and cameraNode.height is 2.
			stateTime = 0;
			gestureStage++;
			if (animating || cameraNode.height != 2)
				return;
			setFrameMode(3);
			setMode(8);
			return;
		} else if (gestureStage == 1) {
			if ((keys & 0x80) != 128 && (keys & 0x100) != 256
					&& (keys & 0x200000) != 2097152)
				return;

			stateTime = 0;
			gestureStage = 0;
			if (!demoMode) {
				if (cameraNode.height == 2) {
					if (!animating) {
						setFrameMode(3);
					}
					// This path returns before cursor is reset.
					setMode(8);
					return;
				}
				// 4097 is the same value as 0x1001 used below. In demo mode defaultMenu is shown
				// as well.
				changeScreen(4097);
			} else {
				changeScreen(4097);
				showMenu(defaultMenu);
			}
			cursor = 0;
			return;
		} else {
			// In any later stage, key 0x80 while animating takes priority. stateTime is not reset
			// in this branch.
			if ((keys & 0x80) == 128 && animating) {
				if (cameraNode.height == 2) {
					changeScreen(0x20000);
					return;
				}
				changeScreen(0x1001);
				cursor = 0;
				return;
			}
			if ((keys & 0x80) == 128 || (keys & 0x100) == 256
					|| (keys & 0x200000) == 2097152) {
				changeScreen(0x1001);
			}
			return;
		}
	}

	private void updateAngle(int direction) {
		if (!visible) {
			return;
		}
		// The first actor's positionX, positionY and height are copied into these fields on every
		// visible call.
		checkpointIndex = actors[0].positionX;
		fogStart = actors[0].positionY;
		fogEnd = actors[0].height;
		if (0 == 0) {
			// Ease the angle toward the first actor's heading.
			fogColor = actors[0].heading;
			// In state 5 the target is 0x100000 ahead of the current angle, one sixteenth of the
			// 0x1000000 wrap, so the angle keeps turning.
			if (state == 5) {
				fogColor = angle + 1048576;
			}
			fogColor = fogColor & 0x00ffffff;
			// Unwrap example: angle 0xF00000 and target 0x100000 give d = 0xE00000, more than half
			// a turn. angle becomes -0x100000, so d becomes -0x200000 and the easing takes the
			// short way.
			int d = angle - fogColor;
			if (d > 0x800000) {
				angle -= 0x1000000;
			} else if (d < -0x800000) {
				angle += 0x1000000;
			}
			d = angle - fogColor;
			// The new angle is the target plus ((d>>4)*dircos)>>8. When dircos is 256, the
			// remaining gap shrinks to d/16; for d = -0x200000, turn is -0x20000.
			int turn = d >> 4;
			int dircos = interpolateCos(-direction * 12) >> 4;
			angle = (turn * dircos) >> 8;
			angle += fogColor;
			// Unwrapping can leave angle negative, so it is masked back to 24 bits: -0x100000
			// becomes 0xF00000.
			angle &= 0x00ffffff;
		}
	}

	public final void updateCameraPreset() {
		if (!visible) {
			return;
		}
		int preset = cameraPreset;
		if (0 != 0) {
			preset = 11;
		}
		// Only presets 0 to 4, 10 and 11 set values. Any other preset keeps the previous four
		// values.
		switch (preset) {
		case 0:
			cameraDistance = -200;
			cameraHeight = -350;
			cameraPitch = -699050;
			cameraYaw = 0;
			break;
		case 1:
			cameraDistance = 10;
			cameraHeight = 20;
			cameraPitch = -372827;
			cameraYaw = 0;
			break;
		case 2:
			cameraDistance = 0;
			cameraHeight = 300;
			cameraPitch = 0;
			cameraYaw = 0;
			break;
		case 3:
			cameraDistance = 0;
			cameraHeight = 0;
			cameraPitch = 0;
			cameraYaw = -2097152;
			break;
		case 4:
			cameraDistance = 0;
			cameraHeight = 0;
			cameraPitch = 0;
			cameraYaw = 2097152;
			break;
		case 10:
			cameraDistance = -15000;
			cameraHeight = 400;
			cameraPitch = 0;
			cameraYaw = 1631118;
			break;
		case 11:
			cameraDistance = 0;
			cameraHeight = -350;
			cameraPitch = 0;
			if (0 == 1) {
				cameraYaw = -1165084;
				break;
			}
			cameraYaw = 1165084;
			break;
		}
		// Every preset except 2 is pushed 250 further out, and viewDistance follows the final
		// distance.
		if (cameraPreset != 2) {
			// Examples: preset 0 ends at 50, and preset 10 at -14750. For an unlisted preset, the
			// 250 is added again to whatever distance remained.
			cameraDistance += 250;
		}
		viewDistance = cameraDistance;
	}

}
