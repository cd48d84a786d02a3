package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.get;
import static unnamed.Emulator.getInt;

import java.lang.reflect.Array;
import java.util.Random;

import org.junit.Test;

/**
 * Each opponent drives with the handling of the car it is given. The race cheats, '#' and four
 * digits: 8687 hands the player's car to the AI driver, 9464 finishes the race in first place,
 * and the results score it as a win.
 */
public class CheatTest {

	@Test
	public void theAiDrivesThePlayersCarAndTheFinishCheatWins() throws Exception {
		final GameScreen game = Play.bootToMenus();
		// the opponents' cars come from the game's random numbers: this draw makes both car 1,
		// the player's being car 0
		Emulator.set(game, "random", new Random() {
			@Override
			public int nextInt() {
				return 1;
			}
		});
		Play.startFirstRace(game);
		final Object player = Array.get(get(game, "raceCars"), 0);
		for (int i = 1; i < 3; i++) {
			Object car = Array.get(get(game, "raceCars"), i);
			int acceleration = getInt(car, "acceleration");
			car.getClass().getMethod("setHandling", int.class).invoke(car, getInt(get(car, "appearance"), "variant"));
			assertEquals("racer " + i + " drives with its own car's handling", getInt(car, "acceleration"), acceleration);
		}
		Emulator.waitFor("the start", 10000, () -> getInt(game, "gameTime") > 5000);

		Play.type("#8687");
		assertFalse((Boolean) get(player, "player"));
		Emulator.waitFor("the AI to drive the player's car", 30000, () -> getInt(player, "waypoint") >= 4);
		assertEquals(0, getInt(player, "lap"));

		Play.type("#9464");
		Emulator.waitFor("the results", 5000, () -> getInt(game, "mode") == 4);
		assertEquals(1, getInt(game, "position"));
		assertEquals(3, getInt(player, "lap"));
		assertTrue((Boolean) get(game, "qualified"));
		// the results screen opens before startLevel saves the reward
		Emulator.waitFor("the reward", 5000, () -> game.gameData.bestScore == 200);
		assertEquals(200, Play.savedProfile(game).bestScore);
	}
}
