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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import com.ixtatec.ff43d.FF43D;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * Starts the game's MIDlet in MicroEmulator, headless, in this JVM (the pom gives each test class a
 * JVM of its own), and drives it: keys in; the canvas's fields, the record stores and the screen
 * out.
 */
final class Emulator {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static File jadFile;

	private Emulator() {
	}

	/**
	 * Starts the MIDlet with the shipped JAD, its lines changed or added by extra ("KEY: value",
	 * or "KEY:" to drop it). A second start in the same JVM is a restart: the record stores stay.
	 */
	static MIDlet start(String... extra) throws Exception {
		if (jadFile != null) {
			return restart(extra);
		}
		jadFile = File.createTempFile("ff43d", ".jad");
		jadFile.deleteOnExit();
		writeJad(extra);
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				"--propertiesjad", jadFile.getPath(), "com.ixtatec.ff43d.FF43D" });
		return MIDletBridge.getCurrentMIDlet();
	}

	/**
	 * Destroys the running MIDlet (destroyApp(true), which saves and releases). Its game loop is
	 * ended first, as the phone ends a destroyed MIDlet's threads; with the system class loader
	 * MicroEmulator would leave it running.
	 */
	static void stop() throws Exception {
		if (!(MIDletBridge.getCurrentMIDlet() instanceof FF43D)) {
			return; // it ended itself (notifyDestroyed): MicroEmulator shows its launcher
		}
		GameScreen old = canvas();
		Thread loop = (Thread) get(old, "gameThread");
		set(old, "gameThread", null);
		if (loop != null) {
			loop.join(10000);
		}
		MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).destroyApp(true);
	}

	/**
	 * Starts the MIDlet again the way MicroEmulator's own restart does (Common.initMIDlet: the JAD
	 * is read again, the old MIDlet is destroyed, a new instance is made and started). The record
	 * stores stay, as on the phone. extra changes the JAD as in start.
	 */
	static MIDlet restart(String... extra) throws Exception {
		stop();
		writeJad(extra);
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return MIDletBridge.getCurrentMIDlet();
	}

	private static void writeJad(String... extra) throws Exception {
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
		Writer w = new OutputStreamWriter(new FileOutputStream(jadFile), "UTF-8");
		w.write(jad.toString());
		w.close();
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

	/**
	 * Presses and releases a key, waits until the display's event thread has handled both, and
	 * lets the game run a few frames.
	 */
	static void tap(int key) throws InterruptedException {
		press(key);
		Thread.sleep(80);
		release(key);
		CountDownLatch handled = new CountDownLatch(1);
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(handled::countDown);
		handled.await(10, TimeUnit.SECONDS);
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
	 * Keys the boot through to the frontend's bar menu: English at the language picker, sound on,
	 * "play offline" at the name screen (or past its connection-failed screen), '0' past the logos
	 * and the intro (not '#', which starts the debug-code entry). Returns the canvas.
	 */
	static GameScreen toMenus() throws Exception {
		final GameScreen game = canvas();
		boot("the menus", () -> getInt(game, "sceneFlags") == 0x1000 && getInt(game, "stateCode") == 3);
		tapUntil(SOFT_RIGHT, "the bar", 5000, () -> get(game, "currentMenu") == get(game, "barMenu"));
		return game;
	}

	/** Keys the boot on as toMenus does until the condition holds. */
	static void boot(String what, Callable<Boolean> until) throws Exception {
		final GameScreen game = canvas();
		waitFor("the canvas", 20000, () -> (Boolean) get(game, "assetsLoaded"));
		long end = System.currentTimeMillis() + 60000;
		while (!until.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out booting to " + what);
			}
			int scene = getInt(game, "sceneState");
			boolean boot = getInt(game, "sceneFlags") == 0x4000;
			if (boot && scene == 6 && getInt(game, "screenState") == 7) {
				tap(DOWN);
				tap(FIRE);
				continue;
			}
			tap(boot && scene == 3 ? FIRE : boot && (scene == 4 || scene == 6) ? SOFT_LEFT : '0');
		}
	}

	/** Moves along the frontend's bar menu to the item with this text id. */
	static void toBarItem(final int textId) throws Exception {
		final GameScreen game = canvas();
		tapUntil(RIGHT, "bar item " + textId, 10000, () -> {
			Actor bar = (Actor) get(game, "barMenu");
			return get(game, "currentMenu") == bar && bar.someObjects[bar.heading].accelX == textId;
		});
	}

	/** Makes the store anew with these records (ids 1, 2, ...); no records deletes it. */
	static void putRecords(String store, byte[]... records) throws Exception {
		try {
			RecordStore.deleteRecordStore(store);
		} catch (RecordStoreNotFoundException e) {
			// nothing to delete
		}
		if (records.length > 0) {
			RecordStore rs = RecordStore.openRecordStore(store, true);
			for (byte[] r : records) {
				rs.addRecord(r, 0, r.length);
			}
			rs.closeRecordStore();
		}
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
