package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import community.CommunityServer;

/** Jobs 1 and 2: the nickname lookup at boot and in request 6, and registering a name. */
public class NicknameTest {

	@Test
	public void anEmptyStoreGivesTheEmptyNameAndNameEntryShowsTheServersAnswers() throws Exception {
		HttpServer server = CommunityServer.start(0, "stubs/community/recommendations.txt");
		try {
			MIDlet midlet = Emulator.start("UNITYENTRYPOINT: http://127.0.0.1:" + server.getAddress().getPort() + "/community");
			final GameScreen game = Emulator.canvas();
			Emulator.waitFor("the language picker", 20000, () -> Emulator.getInt(game, "sceneState") == 3);
			Play.step(Emulator.FIRE, "the sound prompt", () -> Emulator.getInt(game, "sceneState") == 4);
			Play.step(Emulator.SOFT_LEFT, "the name screen", () -> Emulator.getInt(game, "sceneState") == 6);
			// LookupUserProp answers -40: the name is empty and the register / offline choice shows
			Emulator.waitFor("the register choice", 10000, () -> Emulator.getInt(game, "sceneState") == 6
					&& Emulator.getInt(game, "screenState") == 7);
			assertEquals("", game.playerName);
			assertFalse(game.hasSavedName);

			Emulator.tap(Emulator.FIRE);
			assertEquals(1, game.screenState);
			Emulator.tap(Emulator.SOFT_LEFT);
			Emulator.waitFor("the refusal", 10000, () -> Emulator.getInt(game, "screenState") == 3);
			assertEquals("Please enter a nickname.", game.message);
			Emulator.tap(Emulator.FIRE);
			assertEquals(1, game.screenState);

			for (int key : new int[] { '2', '2', '6', '6', '6', '2', '2' }) {
				Emulator.tap(key);
			}
			Emulator.tap(Emulator.SOFT_LEFT);
			// the worker shows the welcome, then keeps the name
			Emulator.waitFor("the welcome", 10000, () -> Emulator.getInt(game, "screenState") == 2 && "BOB".equals(game.playerName));
			assertEquals("Welcome, BOB! Your nickname is registered.", game.message);

			// request 6, as the worker runs it: the stored nickname reaches the name and the profile
			game.requestState = 6;
			Thread worker = new Thread((Runnable) midlet);
			worker.start();
			worker.join(20000);
			assertEquals(-1, game.requestState);
			assertTrue(game.dataReady);
			assertTrue(game.hasSavedName);
			assertEquals("BOB", new String(game.gameData.fontGlyphs, 0, 3));
			assertEquals(0, game.gameData.fontGlyphs[3]);
		} finally {
			server.stop(0);
		}
	}
}
