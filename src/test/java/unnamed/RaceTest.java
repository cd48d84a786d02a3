package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.get;
import static unnamed.Emulator.getInt;

import java.lang.reflect.Array;

import org.junit.Test;

/**
 * An event from the menus: loading, the story box, the opening cutscene from its .nrf track, a
 * three-lap race steered by keys against the AI with laps and places counted, the results and
 * the profile record, then the rest of the story back to the menus.
 */
public class RaceTest {

	private static Object car(GameScreen game, int i) throws Exception {
		return Array.get(get(game, "raceCars"), i);
	}

	/** Steers as a player would: left or right while the car points away from the route. */
	private static Thread steer(final GameScreen game) {
		Thread t = new Thread(() -> {
			int held = 0;
			try {
				while (!Thread.interrupted()) {
					Thread.sleep(30);
					int want = 0;
					if (getInt(game, "mode") == 1 && getInt(game, "gameTime") > 5000) {
						Object player = car(game, 0);
						int error = (short) (getInt(player, "targetAngle") - (getInt(player, "heading") >> 8))
								- 8 * getInt(player, "lateral");
						want = error > 600 ? Emulator.LEFT : error < -600 ? Emulator.RIGHT : 0;
					}
					if (want != held) {
						if (held != 0) {
							Emulator.release(held);
						}
						if (want != 0) {
							Emulator.press(want);
						}
						held = want;
					}
				}
			} catch (Exception e) {
				// stopped
			}
			if (held != 0) {
				Emulator.release(held);
			}
		});
		t.setDaemon(true);
		t.start();
		return t;
	}

	@Test
	public void racesAnEventToTheFinishAndKeepsTheWin() throws Exception {
		final GameScreen game = Play.bootToMenus();
		Play.loadFirstEvent(game);
		assertFalse("loading failed", (Boolean) get(game, "failed"));
		assertEquals("mesh slots of the track scene", 64, ((Object[]) get(game, "allVertexBuffer")).length);
		assertEquals("route points", 30, getInt(game, "vertexCount"));
		for (int i = 0; i < 3; i++) {
			assertEquals("racer " + i + " on the route", 0, getInt(car(game, i), "waypoint"));
		}

		// Story box (script opcode -1), then the start cutscene (-2): its track lasts 3000 ms and
		// the race (-4) follows by itself.
		Play.step(Emulator.SOFT_LEFT, "the story box", () -> getInt(game, "mode") == 8);
		assertEquals(102, getInt(game, "storyTextId"));
		Play.step(Emulator.FIRE, "the cutscene", () -> getInt(game, "mode") == 7);
		assertEquals(3000, getInt(game, "duration"));
		Emulator.waitFor("the race", 20000, () -> getInt(game, "mode") == 1);
		assertEquals("two opponents start ahead", 3, getInt(game, "position"));

		Thread driver = steer(game);
		try {
			Emulator.waitFor("a lap", 90000, () -> getInt(car(game, 0), "lap") == 1);
			assertEquals("a lap counts at the start line", 0, getInt(car(game, 0), "waypoint"));
			Emulator.waitFor("the finish", 150000, () -> getInt(game, "mode") == 4);
		} finally {
			driver.interrupt();
		}
		assertEquals(3, getInt(car(game, 0), "lap"));
		assertTrue("the opponents are behind", getInt(car(game, 1), "lap") < 3 && getInt(car(game, 2), "lap") < 3);
		assertEquals(1, getInt(game, "position"));

		// The win pays the event's 200, scores the time under par and opens the next event.
		// the results screen opens before startLevel saves the profile
		Emulator.waitFor("the progress", 5000, () -> game.gameData.bestLapsA[0] == 1);
		Actor saved = Play.savedProfile(game);
		assertEquals(1, saved.bestLapsA[0]);
		assertEquals(200, saved.bestScore);
		assertTrue(saved.posX > 0);

		// The finish view lasts 10 s, then the summary; the story goes on and ends in the menus.
		Emulator.waitFor("the summary", 20000, () -> getInt(game, "resultStep") == 1);
		Play.step(Emulator.FIRE, "the story", () -> getInt(game, "mode") == 8);
		assertEquals(103, getInt(game, "storyTextId"));
		Play.step(Emulator.FIRE, "the reward box", () -> getInt(game, "storyTextId") == 104);
		Play.step(Emulator.FIRE, "the menus", () -> getInt(game, "sceneFlags") == 0x1001);
		Emulator.waitFor("the menus", 10000, () -> getInt(game, "stateCode") == 3);
	}
}
