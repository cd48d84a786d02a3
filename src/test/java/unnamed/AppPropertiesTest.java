/*
 * Starts the MIDlet with single JAD lines changed or dropped, and checks how each key shapes the
 * bar menu, the community submenu, the option menu and the name screen, reading the canvas's
 * fields by reflection. startWith starts or restarts the emulator and waits for assetsLoaded
 * before anything is read. texts turns a menu Actor into its text ids, and bar puts the four fixed
 * ids in front of the ids that vary by mode. In one JVM every start after the first is a restart,
 * so the record stores written earlier stay.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static unnamed.Emulator.get;
import static unnamed.Emulator.getInt;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** readAppProperties (midlet.prepare) and the canvas's own reads of the JAD. */
public class AppPropertiesTest {

	/**
	 * Every expected bar begins with these ids; bar copies them ahead of the ids for the mode.
	 */
	private static final int[] CAREER_GARAGE_OPTIONS_HELP = { 79, 82, 7, 8 };

	@Test
	public void operatorModesBuildTheirOwnCommunityMenus() throws Exception {
		// With no extra lines the shipped JAD runs unchanged; submenu(game, 4) is the menu behind
		// the fifth bar item, the first item after the four fixed ones.
		GameScreen game = startWith(); // IPC
		assertArrayEquals(bar(126, 10), texts((Actor) get(game, "barMenu")));
		Actor community = submenu(game, 4);
		assertArrayEquals(new int[] { 161, 127 }, texts(community));
		assertArrayEquals(new int[] { 132, 131, 130, 129, 128 }, texts(community.someObjects[1].parent));
		assertArrayEquals(new int[] { 203, 260, 14 }, texts((Actor) get(game, "optionMenu")));
		assertEquals(true, get(game, "communityEnabled")); // the boot shows the name screen

		// writeJad drops every JAD line whose key prefix matches, so this value replaces the
		// shipped one: the fifth bar id changes, and the option menu loses its last entry (14).
		game = startWith("OPERATORCOMMUNITY: SPR");
		assertArrayEquals(bar(159, 10), texts((Actor) get(game, "barMenu")));
		community = submenu(game, 4);
		assertArrayEquals(new int[] { 127, 161, 163, 165 }, texts(community));
		assertEquals(10, texts(community.someObjects[0].parent).length);
		assertArrayEquals(new int[] { 203, 260 }, texts((Actor) get(game, "optionMenu")));
		// no language saved: SPR takes English and skips the picker
		final GameScreen spr = game;
		// Only waits and never taps, so reaching scene 4 means the picker (scene 3) was not waited
		// on; language 0 is then in the record.
		Emulator.waitFor("the sound prompt, the picker skipped", 20000, () -> getInt(spr, "sceneState") == 4);
		assertArrayEquals(new byte[] { 0 }, Emulator.record("currentLanguage2", 1));

		game = startWith("OPERATORCOMMUNITY: CNG");
		assertArrayEquals(bar(160, 10), texts((Actor) get(game, "barMenu")));
		assertArrayEquals(new int[] { 161, 127, 164 }, texts(submenu(game, 4)));
		assertArrayEquals(new int[] { 203, 260 }, texts((Actor) get(game, "optionMenu")));

		// The bare "KEY:" form drops the line, and an unknown name is treated like a missing one:
		// only 10 follows the fixed ids, and the name screen is off.
		for (String off : new String[] { "OPERATORCOMMUNITY:", "OPERATORCOMMUNITY: XYZ" }) {
			game = startWith(off);
			assertArrayEquals(off, bar(10), texts((Actor) get(game, "barMenu")));
			assertEquals(off, false, get(game, "communityEnabled"));
		}
	}

	@Test
	public void deployedFlagsAllowScoresAndRegistration() throws Exception {
		String[] values = { "3", "1", "2", "0" };
		boolean[][] onlineRegistered = { { true, true }, { true, false }, { false, true }, { false, false } };
		// By the expected rows, 1 gives online only, 2 gives registered only, 3 gives both and 0
		// gives neither; all four values keep the name screen.
		for (int i = 0; i < values.length; i++) {
			GameScreen game = startWith("UNITYDEPLOYED: " + values[i]);
			assertEquals(values[i], onlineRegistered[i][0], get(game, "online"));
			assertEquals(values[i], onlineRegistered[i][1], get(game, "registered"));
			assertEquals(values[i], true, get(game, "communityEnabled"));
		}
		// not a number: no name screen, the community menu stays
		GameScreen game = startWith("UNITYDEPLOYED: abc");
		// A value that is not a number turns the name screen off, yet the bar keeps 126.
		assertEquals(false, get(game, "communityEnabled"));
		assertArrayEquals(bar(126, 10), texts((Actor) get(game, "barMenu")));
		// missing: community off
		game = startWith("UNITYDEPLOYED:");
		assertEquals(false, get(game, "communityEnabled"));
		assertArrayEquals(bar(10), texts((Actor) get(game, "barMenu")));
	}

	@Test
	public void demoModeTurnsTheIntroKeyIntoARace() throws Exception {
		// Demo mode has no community item; boot keys on until bit 0x2000 of sceneFlags is set.
		final GameScreen game = startWith("UNITYDEMOMODE: Y");
		assertArrayEquals(bar(10), texts((Actor) get(game, "barMenu"))); // community off
		// the key that leaves the intro starts the demo race instead of opening the menus
		Emulator.boot("the race", () -> (getInt(game, "sceneFlags") & 0x2000) != 0);
	}

	@Test
	public void catalogueLinkIsHandedToThePlatform() throws Exception {
		final List<String> messages = new CopyOnWriteArrayList<String>();
		Message.addListener((level, title, text, error) -> messages.add(text));
		// Only the text of the URL matters: the test waits for it in a MicroEmulator message and
		// never for a reply.
		String url = "http://127.0.0.1:9/catalog";
		GameScreen game = startWith("UNITYGAMECATALOGURL: " + url);
		// The catalogue key puts item 9 just before 10.
		assertArrayEquals(bar(126, 9, 10), texts((Actor) get(game, "barMenu")));
		Emulator.toMenus();
		Emulator.toBarItem(9);
		Emulator.tap(Emulator.FIRE);
		// assertSame checks that the popup shows string 268 itself; LEFT then FIRE takes the other
		// choice, which hands the URL to the platform.
		assertSame(((String[]) get(game, "strings"))[268], get(game, "popupText"));
		Emulator.tap(Emulator.LEFT);
		Emulator.tap(Emulator.FIRE);
		Emulator.waitFor("the platform request", 5000, () -> messages.toString().contains(url));
		// MicroEmulator serves it without ending the MIDlet, so the game goes on
		assertEquals(false, get(game, "exitRequested"));
	}

	/**
	 * Polls for up to 20 s, so the field reads that follow come only after the canvas has loaded
	 * its assets.
	 */
	private static GameScreen startWith(String... jad) throws Exception {
		Emulator.start(jad);
		final GameScreen game = Emulator.canvas();
		Emulator.waitFor("the canvas", 20000, () -> (Boolean) get(game, "assetsLoaded"));
		return game;
	}

	/** The bar's text ids: career, garage, options, help, then these. */
	private static int[] bar(int... rest) {
		// For example, bar(126, 10) gives {79, 82, 7, 8, 126, 10}.
		int[] ids = new int[4 + rest.length];
		System.arraycopy(CAREER_GARAGE_OPTIONS_HELP, 0, ids, 0, 4);
		System.arraycopy(rest, 0, ids, 4, rest.length);
		return ids;
	}

	private static Actor submenu(GameScreen game, int barItem) throws Exception {
		return ((Actor) get(game, "barMenu")).someObjects[barItem].parent;
	}

	/**
	 * boostTimer holds the menu's item count, and accelX holds each item's text id.
	 */
	private static int[] texts(Actor menu) {
		int[] ids = new int[menu.boostTimer];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = menu.someObjects[i].accelX;
		}
		return ids;
	}
}
