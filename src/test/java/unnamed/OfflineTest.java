package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.ServerSocket;

import org.junit.Test;

/** Job 6: with the stand-in stopped every request ends in its error path, and the game goes on. */
public class OfflineTest {

	@Test
	public void eachRequestShowsItsFailureWithNoServer() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		int port = closed.getLocalPort();
		closed.close();
		Emulator.start("UNITYENTRYPOINT: http://127.0.0.1:" + port + "/community", "OPERATORCOMMUNITY: SPR");
		final GameScreen game = Emulator.canvas();
		Emulator.waitFor("the sound prompt", 20000, () -> game.sceneState == 4);
		Play.step(Emulator.SOFT_LEFT, "past the sound prompt", () -> game.sceneState != 4);
		// the failed nickname lookup leaves the name empty and shows the connection failure
		Emulator.waitFor("the failure screen", 30000, () -> game.sceneState == 6 && game.screenState == 5);
		assertEquals("", game.playerName);
		Emulator.toMenus();
		Emulator.choose(159);
		final Actor online = game.currentMenu;
		for (int item : new int[] { 161, 127, 163, 165 }) {
			Emulator.choose(item);
			if (item == 127) {
				Emulator.tap(Emulator.FIRE);
			}
			// the worker shows the failure, then clears the request
			Emulator.waitFor("the failure of " + item, 20000, () -> game.errorShown && game.requestState == -1);
			assertFalse(game.dataReady);
			Emulator.tapUntil(Emulator.SOFT_RIGHT, "the online menu", 5000, () -> game.currentMenu == online);
		}
	}
}
