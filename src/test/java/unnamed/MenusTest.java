/*
 * Drives the frontend from the bar with key taps and checks several things through reflected
 * fields: which menu object is current after each step, what the options write to the record
 * stores, and what the help pages load. open repeats a key until currentMenu is the same object as
 * a named field of the canvas, so each step both acts and confirms. Each test starts the MIDlet.
 * The volume test restarts it within itself and relies on the record stores staying to read the
 * saved choices back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.get;
import static unnamed.Emulator.getInt;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The frontend menus, driven by keys from the bar (shipped JAD: the IPC operator mode). */
public class MenusTest {

	/**
	 * Each test sets this from toMenus before it calls open, whose lambda reads it.
	 */
	private GameScreen game;

	@Test
	public void everyMenuOnTheBarOpensByKeysAndExitAsksFirst() throws Exception {
		Emulator.start();
		game = Emulator.toMenus();
		Emulator.toBarItem(79);
		open(Emulator.FIRE, "careerMenu");
		open(Emulator.SOFT_RIGHT, "barMenu");
		Emulator.toBarItem(82);
		open(Emulator.FIRE, "garageMenu");
		open(Emulator.FIRE, "customizeMenu");
		open(Emulator.FIRE, "colorMenu");
		open(Emulator.SOFT_RIGHT, "customizeMenu");
		// DOWN steps off the customize menu's first item, so FIRE opens decalMenu rather than
		// colorMenu.
		Emulator.tap(Emulator.DOWN);
		open(Emulator.FIRE, "decalMenu");
		open(Emulator.SOFT_RIGHT, "customizeMenu");
		open(Emulator.SOFT_RIGHT, "garageMenu");
		Emulator.tap(Emulator.DOWN);
		open(Emulator.FIRE, "carMenu");
		open(Emulator.SOFT_RIGHT, "garageMenu");
		open(Emulator.SOFT_RIGHT, "barMenu");
		Emulator.toBarItem(7);
		open(Emulator.FIRE, "optionMenu");
		// Two DOWNs reach the option menu's third entry, which opens the language menu.
		Emulator.tap(Emulator.DOWN);
		Emulator.tap(Emulator.DOWN);
		open(Emulator.FIRE, "languageMenu");
		open(Emulator.SOFT_RIGHT, "optionMenu");
		open(Emulator.SOFT_RIGHT, "barMenu");
		Emulator.toBarItem(8);
		open(Emulator.FIRE, "helpMenu");
		open(Emulator.SOFT_RIGHT, "barMenu");
		Emulator.toBarItem(126);
		open(Emulator.FIRE, "actionMenu");
		open(Emulator.FIRE, "warnMenu");
		// Getting back from the screen under warnMenu can take several SOFT_RIGHT taps, so it is
		// polled rather than tapped once.
		Emulator.tapUntil(Emulator.SOFT_RIGHT, "back from the high scores", 10000,
				() -> get(game, "currentMenu") == get(game, "actionMenu"));
		Emulator.tap(Emulator.DOWN);
		open(Emulator.FIRE, "ratingMenu");
		open(Emulator.FIRE, "dialogMenu");
		Emulator.tapUntil(Emulator.SOFT_RIGHT, "back to the bar", 10000,
				() -> get(game, "currentMenu") == get(game, "barMenu"));

		// Item 10 raises a yes/no popup (screenMode 4, string 31) with No highlighted, so FIRE
		// cancels it and back at mode 0 exitRequested is still false.
		Emulator.toBarItem(10);
		Emulator.tap(Emulator.FIRE);
		assertEquals(4, getInt(game, "screenMode"));
		assertSame(((String[]) get(game, "strings"))[31], get(game, "popupText"));
		Emulator.tap(Emulator.FIRE); // No is highlighted first
		assertEquals(0, getInt(game, "screenMode"));
		assertEquals(false, get(game, "exitRequested"));
		// The popup is opened again, and LEFT moves the highlight to Yes.
		Emulator.tap(Emulator.FIRE);
		Emulator.tap(Emulator.LEFT);
		// The loop thread is taken before the exit, so that its end can be waited on afterwards.
		final Thread loop = (Thread) get(game, "gameThread");
		Emulator.press(Emulator.FIRE); // Yes: the game ends itself, so there is nothing to release the key on
		Emulator.waitFor("the exit", 5000, () -> (Boolean) get(game, "exitRequested"));
		// The MIDlet counts as ended once its game loop thread has died.
		Emulator.waitFor("the MIDlet to end", 10000, () -> !loop.isAlive());
	}

	@Test
	public void volumeAndLanguageOptionsAreSavedAndReadBack() throws Exception {
		Emulator.start();
		game = Emulator.toMenus();
		Emulator.toBarItem(7);
		open(Emulator.FIRE, "optionMenu");
		// LEFT lowers the volume to 0, then two RIGHT taps raise it to 2. Config record 1 is read
		// big-endian (ByteBuffer's default): the int at offset 8 holds that 2, and the int at
		// offset 0 must be 38.
		Emulator.tapUntil(Emulator.LEFT, "volume 0", 10000, () -> getInt(game, "volume") == 0);
		Emulator.tap(Emulator.RIGHT);
		Emulator.tap(Emulator.RIGHT);
		assertEquals(2, getInt(game, "volume"));
		ByteBuffer config = ByteBuffer.wrap(Emulator.record("config", 1));
		assertEquals(38, config.getInt(0));
		assertEquals(2, config.getInt(8));
		Emulator.tap(Emulator.DOWN);
		Emulator.tap(Emulator.DOWN);
		open(Emulator.FIRE, "languageMenu");
		Emulator.tap(Emulator.DOWN);
		Emulator.tap(Emulator.DOWN); // Italiano, value 2
		Emulator.tap(Emulator.FIRE);
		// Choosing a language asks first with string 271; LEFT then FIRE confirms. The game then
		// returns to optionMenu, sets languageIndex to 2 and writes {2} to currentLanguage2.
		assertSame(((String[]) get(game, "strings"))[271], get(game, "popupText"));
		Emulator.tap(Emulator.LEFT);
		Emulator.tap(Emulator.FIRE);
		assertSame(get(game, "optionMenu"), get(game, "currentMenu"));
		assertEquals(2, getInt(game, "languageIndex"));
		assertArrayEquals(new byte[] { 2 }, Emulator.record("currentLanguage2", 1));

		// On restart the saved language skips the picker, so scene 4 comes without input, and both
		// the index and the volume read back as 2.
		Emulator.restart();
		GameScreen again = Emulator.canvas();
		Emulator.waitFor("the sound prompt, the picker skipped", 20000, () -> getInt(again, "sceneState") == 4);
		assertEquals(2, getInt(again, "languageIndex"));
		assertEquals(2, getInt(again, "volume"));
	}

	@Test
	public void helpScreensShowTheirLabelFiles() throws Exception {
		// The version is replaced so that the about page's label can be checked as "v2.5".
		Emulator.start("MIDlet-Version: 2.5");
		game = Emulator.toMenus();
		Emulator.toBarItem(8);
		open(Emulator.FIRE, "helpMenu");
		String[] pages = { "gamemodes", "controls", "about", "credits" };
		// For each page, FIRE opens the text screen (screenMode 1), and labelCount must match the
		// resource file's line count.
		for (int page = 0; page < 4; page++) {
			Emulator.tap(Emulator.FIRE);
			assertEquals(1, getInt(game, "screenMode"));
			List<String> file = Files.readAllLines(Paths.get("src/main/resources/text_eng_" + pages[page] + ".txt"),
					StandardCharsets.UTF_8);
			assertEquals(file.size(), getInt(game, "labelCount"));
			List<String> labels = Arrays.asList((String[]) get(game, "labels"));
			if (page == 2) {
				// \a, \n and \v put the JAD's name, version and vendor in place
				assertTrue(labels.toString(), labels.containsAll(Arrays.asList("FF43D", "v2.5", "Ixtatec")));
			} else {
				// substring(2) drops the two-character \h marker; that heading's label carries
				// flag 0x400.
				assertEquals(file.get(0).substring(2), labels.get(0)); // the \h heading
				assertEquals(0x400, ((int[]) get(game, "labelFlags"))[0] & 0x400);
			}
			if (page == 1) {
				// a held Down scrolls the text
				Emulator.press(Emulator.DOWN);
				Thread.sleep(700);
				Emulator.release(Emulator.DOWN);
				assertTrue(getInt(game, "scrollLine") > 0);
			}
			// SOFT_RIGHT returns to the help menu, and DOWN moves to the next page's item, which
			// the next pass fires.
			Emulator.tap(Emulator.SOFT_RIGHT);
			assertEquals(0, getInt(game, "screenMode"));
			assertSame(get(game, "helpMenu"), get(game, "currentMenu"));
			Emulator.tap(Emulator.DOWN);
		}
	}

	/** Taps the key until the canvas's current menu is the menu held in that field. */
	private void open(int key, final String menu) throws Exception {
		// The menus are compared by identity; tapUntil fails after 10 s.
		Emulator.tapUntil(key, menu, 10000, () -> get(game, "currentMenu") == get(game, menu));
	}
}
