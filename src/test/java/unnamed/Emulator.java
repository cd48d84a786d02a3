package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts the game's MIDlet in MicroEmulator, headless, in this JVM (the pom gives each test class a
 * JVM of its own), and drives it: keys in; the canvas's fields, the record stores and the screen
 * out.
 */
final class Emulator {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private Emulator() {
	}

	/** Starts the MIDlet with the shipped JAD, its lines changed or added by extra ("KEY: value"). */
	static MIDlet start(String... extra) throws Exception {
		StringBuilder jad = new StringBuilder();
		for (String line : Files.readAllLines(Paths.get("src/main/resources/FF43D.jad"), StandardCharsets.UTF_8)) {
			String key = line.substring(0, line.indexOf(':') + 1);
			boolean replaced = false;
			for (String e : extra) {
				replaced |= e.startsWith(key);
			}
			if (!replaced) {
				jad.append(line).append('\n');
			}
		}
		for (String e : extra) {
			if (!e.endsWith(":")) {
				jad.append(e).append('\n');
			}
		}
		File file = File.createTempFile("ff43d", ".jad");
		file.deleteOnExit();
		Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		w.write(jad.toString());
		w.close();
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				"--propertiesjad", file.getPath(), "com.ixtatec.ff43d.FF43D" });
		return MIDletBridge.getCurrentMIDlet();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
	}

	/** The main canvas the MIDlet made. */
	static GameScreen canvas() throws Exception {
		return (GameScreen) get(MIDletBridge.getCurrentMIDlet(), "game");
	}

	static void press(int key) {
		display().keyPressed(key);
	}

	static void release(int key) {
		display().keyReleased(key);
	}

	/** Presses and releases a key, and lets the game run a few frames. */
	static void tap(int key) throws InterruptedException {
		press(key);
		Thread.sleep(80);
		release(key);
		Thread.sleep(120);
	}

	static Object get(Object o, String name) throws Exception {
		return field(o.getClass(), name).get(o);
	}

	static int getInt(Object o, String name) throws Exception {
		return ((Number) get(o, name)).intValue();
	}

	static void set(Object o, String name, Object value) throws Exception {
		field(o.getClass(), name).set(o, value);
	}

	private static Field field(Class c, String name) throws NoSuchFieldException {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Waits until the condition holds; fails after timeout ms. */
	static void waitFor(String what, long timeout, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + timeout;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/** Taps the key until the condition holds (the game drops keys while it is busy); fails after timeout ms. */
	static void tapUntil(int key, String what, long timeout, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + timeout;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			tap(key);
		}
	}

	/**
	 * Boots to the frontend's bar menu in English: the language picker and the sound prompt when
	 * they show, then "play offline" at the name screen (or past its connection-failed screen).
	 */
	static GameScreen toMenus() throws Exception {
		final GameScreen game = canvas();
		waitFor("the name screen", 20000, () -> getInt(game, "sceneState") == 6 || getInt(game, "sceneState") == 3
				|| getInt(game, "sceneState") == 4);
		if (getInt(game, "sceneState") == 3) {
			tap(FIRE);
		}
		if (getInt(game, "sceneState") == 4 || getInt(game, "sceneState") == 3) {
			waitFor("the sound prompt", 5000, () -> getInt(game, "sceneState") == 4);
			tap(SOFT_LEFT);
		}
		waitFor("the name screen", 10000, () -> getInt(game, "sceneState") == 6 && getInt(game, "screenState") != 4);
		if (getInt(game, "screenState") == 7) {
			tap(DOWN);
			tap(FIRE);
		} else {
			tap(SOFT_LEFT);
		}
		waitFor("the frontend", 15000, () -> getInt(game, "cooldown") == 0x1000 && getInt(game, "stateCode") == 1);
		tapUntil(FIRE, "the menus", 5000, () -> getInt(game, "stateCode") == 3);
		tapUntil(SOFT_RIGHT, "the bar", 5000, () -> get(game, "currentMenu") == get(game, "barMenu"));
		return game;
	}

	/** In the current menu, moves to the item with this text id and fires it. */
	static void choose(final int textId) throws Exception {
		final GameScreen game = canvas();
		final Object menu = get(game, "currentMenu");
		int key = menu == get(game, "barMenu") ? RIGHT : DOWN;
		tapUntil(key, "menu item " + textId, 10000, () -> getInt(((Object[]) get(menu, "someObjects"))[getInt(menu, "heading")],
				"accelX") == textId);
		tap(FIRE);
	}

	/** The record's bytes, or null when the store or record is not there. */
	static byte[] record(String store, int id) {
		try {
			RecordStore rs = RecordStore.openRecordStore(store, false);
			try {
				return rs.getRecord(id);
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
