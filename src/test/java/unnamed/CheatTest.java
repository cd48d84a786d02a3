package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.get;
import static unnamed.Emulator.getInt;

import java.lang.reflect.Array;

import org.junit.Test;

/**
 * The race cheats, '#' and four digits: 8687 hands the player's car to the AI driver, 9464
 * finishes the race in first place, and the results score it as a win.
 */
public class CheatTest {

	@Test
	public void theAiDrivesThePlayersCarAndTheFinishCheatWins() throws Exception {
		final GameScreen game = Play.bootToMenus();
		Play.startFirstRace(game);
		final Object player = Array.get(get(game, "bones"), 0);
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
		Emulator.waitFor("the saved reward", 5000, () -> Play.savedProfile().bestScore == 200);
	}
}
