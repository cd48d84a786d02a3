/*
 * Starts the local community server with two scores already posted and boots the emulated game
 * pointed at it. It then opens four online screens from one menu in turn and checks what each one
 * fills in once dataReady is set. Each screen is left with the right soft key until the saved menu
 * object comes back, so every choice starts from the same place. The game's own player has posted
 * nothing, so its rank and stats come back empty. The server is stopped in finally even when an
 * assertion fails.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import community.CommunityServer;

/** Jobs 4 and 5 on the SPR menu, which has every online item: high scores, rating, recommendations, stats. */
public class OnlineMenusTest {

	/** Another player's score, sent as the game sends addHighScore. */
	private static void post(int port, String user, int score) throws Exception {
		// Builds the body in the order CommunityServer.answer decodes it: the 90001 marker, user,
		// device id 1, game id 43, language, the required 0, request type 1, the command, then the
		// score and two empty strings.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(90001);
		out.writeUTF(user);
		out.writeInt(1);
		out.writeInt(43);
		out.writeUTF("en");
		out.writeInt(0);
		out.writeInt(1);
		out.writeUTF("addHighScore");
		out.writeInt(score);
		out.writeUTF("");
		// The server refuses any bytes left after the arguments, so the number of fields written
		// must match exactly.
		out.writeUTF("");
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/community").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(bytes.toByteArray());
		// A malformed request gets 400, so this fails the test at the post rather than later at
		// the table.
		assertEquals(200, c.getResponseCode());
		c.getInputStream().close();
	}

	private static void back(final GameScreen game, final Object menu) throws Exception {
		// Compares by identity with the menu object saved before the screen was opened, and gives
		// up after 5000 ms.
		Emulator.tapUntil(Emulator.SOFT_RIGHT, "the online menu", 5000, () -> game.currentMenu == menu);
	}

	@Test
	public void tableRatingRecommendationsAndStatsFillTheirScreens() throws Exception {
		HttpServer server = CommunityServer.start(0, "stubs/community/recommendations.txt");
		try {
			int port = server.getAddress().getPort();
			post(port, "ann", 900);
			post(port, "cy", 500);
			Emulator.start("UNITYENTRYPOINT: http://127.0.0.1:" + port + "/community", "OPERATORCOMMUNITY: SPR");
			final GameScreen game = Emulator.toMenus();
			Emulator.choose(159);
			// Kept so back() can tell when this menu is showing again.
			final Actor online = game.currentMenu;

			Emulator.choose(161);
			Emulator.waitFor("the table", 20000, () -> game.dataReady);
			assertEquals(20, game.currentMenu.cameraAngle);
			// Two entries from the two posts; rank 0 is what rankOf returns for a user with no
			// score.
			assertEquals(2, game.entryCount);
			assertEquals(0, game.playerRank);
			assertArrayEquals(new String[] { "ann", "cy", null, null, null }, java.util.Arrays.copyOf(game.names, 5));
			assertArrayEquals(new int[] { 1, 2, 3, 4, 5 }, java.util.Arrays.copyOf(game.ranks, 5));
			// The server sorts best first, so 900 comes before 500.
			assertArrayEquals(new long[] { 900, 500, 0, 0, 0 }, java.util.Arrays.copyOf(game.scores, 5));
			back(game, online);

			Emulator.choose(127);
			Emulator.tap(Emulator.FIRE); // the first rating item, value 10
			Emulator.waitFor("the rating reply", 20000, () -> game.dataReady);
			assertEquals(22, game.currentMenu.cameraAngle);
			assertEquals(game.strings[175], game.labelTertiary);
			back(game, online);

			Emulator.choose(163);
			Emulator.waitFor("the recommendations", 20000, () -> game.dataReady);
			assertEquals(24, game.currentMenu.cameraAngle);
			// The names from recommendations.txt, in file order and joined with commas.
			assertEquals("Harbor Lights Rally,Pocket Chess Club,Skyline Sprint,Moss Garden Puzzles", game.typedName);
			back(game, online);

			Emulator.choose(165);
			Emulator.waitFor("the stats", 20000, () -> game.dataReady);
			assertEquals(23, game.currentMenu.cameraAngle);
			assertTrue(game.saveFailed);
			// lastPlay, bestRank, avgScore, highScore of a player with no score yet
			assertArrayEquals(new String[] { "-", "0", "0", "0" },
					new String[] { game.firstStat, game.secondStat, game.thirdStat, game.fourthStat });
		} finally {
			// Frees the port without waiting, so later tests can start their own server.
			server.stop(0);
		}
	}
}
