package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.getInt;

import java.lang.reflect.Method;

import javax.microedition.media.Player;

import org.junit.Test;

/** Boot: splash and logos, the language picker, the sound prompt, then the frontend menus. */
public class BootTest {

	@Test
	public void bootsToTheMenusWithTheChosenLanguageKept() throws Exception {
		Emulator.start();
		final GameScreen game = Emulator.canvas();
		Emulator.waitFor("the language picker", 20000, () -> getInt(game, "sceneState") == 3);
		Emulator.tapUntil(Emulator.DOWN, "French highlighted", 5000, () -> getInt(game, "menuChoice") == 1);
		Emulator.tap(Emulator.FIRE);
		Emulator.waitFor("the sound prompt", 5000, () -> getInt(game, "sceneState") == 4);
		assertArrayEquals(new byte[] { 1 }, Emulator.record("currentLanguage2", 1));
		assertEquals("fr", Actor.languageId);
		// sound on (left soft key); the name screen (the shipped IPC mode); logos; the intro
		Play.step(Emulator.SOFT_LEFT, "the name screen", () -> getInt(game, "sceneState") == 6);
		Emulator.toMenus();
		assertSame(Emulator.get(game, "barMenu"), Emulator.get(game, "currentMenu"));
		assertEquals(Player.STARTED, music(game).getState());

		// The next start skips the picker (the scene goes from the logo straight to the sound
		// prompt) and loads French.
		Emulator.restart();
		final GameScreen again = Emulator.canvas();
		Emulator.waitFor("the sound prompt, the picker skipped", 20000, () -> getInt(again, "sceneState") == 4);
		assertEquals(1, getInt(again, "languageIndex"));
		assertEquals("fr", Actor.languageId);
		// sound off this time: the menus stay silent
		Emulator.tapUntil(Emulator.SOFT_RIGHT, "the name screen", 5000, () -> getInt(again, "sceneState") == 6);
		Emulator.toMenus();
		assertEquals(0, getInt(again, "volume"));
		Player silent = music(again);
		assertTrue(silent == null || silent.getState() != Player.STARTED);
	}

	/** The menu music's player (sound 420), or null when none is loaded. */
	private static Player music(GameScreen game) throws Exception {
		Method find = Actor.class.getDeclaredMethod("findPlayerById", int.class);
		find.setAccessible(true);
		return (Player) find.invoke(Emulator.get(game, "sounds"), 420);
	}
}
