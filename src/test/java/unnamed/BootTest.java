package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Boot: splash and logos, the language picker, the sound prompt, then the frontend menus. */
public class BootTest {

	@Test
	public void bootsToTheMenusWithTheChosenLanguageKept() throws Exception {
		Emulator.start();
		final GameScreen game = Emulator.canvas();
		Emulator.waitFor("the language picker", 10000, () -> Emulator.getInt(game, "sceneState") == 3);
		Emulator.tap(Emulator.DOWN);
		Emulator.tap(Emulator.FIRE);
		assertArrayEquals(new byte[] { 1 }, Emulator.record("currentLanguage2", 1));
		Emulator.waitFor("the sound prompt", 5000, () -> Emulator.getInt(game, "sceneState") == 4);
		Emulator.tap(Emulator.SOFT_LEFT);
		Emulator.waitFor("the name screen", 5000, () -> Emulator.getInt(game, "sceneState") == 6);
		Emulator.tap(Emulator.SOFT_LEFT);
		Emulator.waitFor("the frontend", 10000, () -> Emulator.getInt(game, "cooldown") == 0x1000
				&& Emulator.getInt(game, "stateCode") == 1);
		Emulator.tapUntil(Emulator.FIRE, "the menus", 5000, () -> Emulator.getInt(game, "stateCode") == 3);
		assertSame(Emulator.get(game, "barMenu"), Emulator.get(game, "currentMenu"));
		assertEquals(1, Emulator.getInt(game, "cutsceneIndex"));
	}
}
