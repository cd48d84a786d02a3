package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import community.CommunityServer;

/** Job 3: the score of a won race, held for the prompt (IPC), posted with its status; a failed post is resent. */
public class ScoreTest {

	private static void call(Object o, String name, int arg) throws Exception {
		Method m = o.getClass().getDeclaredMethod(name, int.class);
		m.setAccessible(true);
		m.invoke(o, arg);
	}

	@Test
	public void theRaceScoreIsPostedAfterThePromptAndAFailedPostIsResentByTheNextRequest() throws Exception {
		HttpServer server = CommunityServer.start(0, "stubs/community/recommendations.txt");
		int port = server.getAddress().getPort();
		try {
			Emulator.start("UNITYENTRYPOINT: http://127.0.0.1:" + port + "/community");
			final GameScreen game = Emulator.toMenus();
			Emulator.choose(79);
			Play.startFirstRace(game);
			// the debug code "#9464" finishes the race in first place
			for (int key : new int[] { '#', '9', '4', '6', '4' }) {
				Emulator.tap(key);
			}
			Emulator.waitFor("the results", 10000, () -> game.mode == 4);
			final int score = game.gameData.posX;
			assertTrue(score > 0);
			assertTrue(game.levelComplete); // IPC holds the score back for the prompt
			// The summary, then the story's two boxes, lead back to the menus.
			Emulator.waitFor("the summary", 20000, () -> Emulator.getInt(game, "resultStep") == 1);
			Play.step(Emulator.FIRE, "the story", () -> game.mode == 8);
			Play.step(Emulator.FIRE, "the reward box", () -> Emulator.getInt(game, "storyTextId") == 104);
			Play.step(Emulator.FIRE, "the menus", () -> Emulator.getInt(game, "sceneFlags") == 0x1001);

			Emulator.waitFor("the prompt", 10000, () -> Emulator.getInt(game, "screenMode") == 4);
			Play.key(Emulator.LEFT); // the menus drop keys for 400 ms after a screen change
			Play.key(Emulator.FIRE);
			Emulator.waitFor("the status", 10000, () -> game.dataReady);
			assertEquals(25, game.currentMenu.cameraAngle);
			assertEquals("New best score: " + score + ". Your rank: 1.", game.errorText);
			assertFalse(game.levelComplete);
			assertEquals(0, game.gameData.errorFlag);

			server.stop(0);
			call(game, "requestScorePost", score); // the post the prompt starts, now with no server
			// showError saves the flag after it sets errorShown; the request ends after that
			Emulator.waitFor("the failure", 20000, () -> game.errorShown && game.requestState == -1);
			assertFalse(game.dataReady);
			assertEquals("the cached score", 1, Play.savedProfile().errorFlag);

			server = CommunityServer.start(port, "stubs/community/recommendations.txt");
			Emulator.tap(Emulator.SOFT_RIGHT);
			Emulator.tapUntil(Emulator.SOFT_RIGHT, "the bar", 5000, () -> game.currentMenu == game.barMenu);
			Emulator.choose(126);
			Emulator.choose(161); // any request first resends the cached score
			Emulator.waitFor("the table", 20000, () -> game.dataReady);
			assertEquals(0, game.gameData.errorFlag);
			assertEquals(1, game.playerRank);
			assertEquals(score, game.scores[0]);
		} finally {
			server.stop(0);
		}
	}
}
