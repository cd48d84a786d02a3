package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.getInt;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.junit.Test;

/**
 * The pause menu: the soft key and a call coming in open it; its volume follows left and right
 * and is saved; the controls text; resume; quit with its confirmation, its question centred.
 */
public class PauseTest {

	/** The first and last screen rows above y end that hold white (the placeholder font's glyphs). */
	private static int[] textRows(GameScreen game, int end) {
		int w = game.getWidth();
		Image screen = Image.createImage(w, game.getHeight());
		game.paint(screen.getGraphics());
		int[] pixels = new int[w * end];
		screen.getRGB(pixels, 0, w, 0, 0, w, end);
		int[] rows = { -1, -1 };
		for (int i = 0; i < pixels.length; i++) {
			if ((pixels[i] & 0xffffff) == 0xffffff && i % w >= 3 && i % w < w - 3 && i / w >= 3) {
				rows[0] = rows[0] < 0 ? i / w : rows[0];
				rows[1] = i / w;
			}
		}
		return rows;
	}

	@Test
	public void pausesAndResumesAndQuitsAfterConfirming() throws Exception {
		final GameScreen game = Play.bootToMenus();
		Play.startFirstRace(game);
		Play.key(Emulator.SOFT_LEFT);
		assertEquals("paused", 3, getInt(game, "mode"));
		final int frozen = getInt(game, "gameTime");

		// Volume, item 2: right raises it, left lowers it, and each change is saved.
		Play.key(Emulator.DOWN);
		Play.key(Emulator.DOWN);
		assertEquals(2, getInt(game, "pauseCursor"));
		int volume = getInt(game, "volume");
		Play.key(volume < 5 ? Emulator.RIGHT : Emulator.LEFT);
		volume += volume < 5 ? 1 : -1;
		assertEquals(volume, getInt(game, "volume"));
		assertEquals(volume, Emulator.record("config", 1)[11]);

		// The controls text, item 3, and back to the menu.
		Play.key(Emulator.DOWN);
		Play.key(Emulator.FIRE);
		assertEquals("label screen", 1, getInt(game, "screenMode"));
		assertTrue(getInt(game, "labelCount") > 0);
		Play.key(Emulator.SOFT_RIGHT);
		assertEquals(0, getInt(game, "screenMode"));

		// Resume, item 0: the race goes on from where it stopped.
		assertEquals(frozen, getInt(game, "gameTime"));
		Play.step(Emulator.UP, "resume", () -> getInt(game, "pauseCursor") == 0);
		Play.key(Emulator.FIRE);
		Emulator.waitFor("the race again", 5000, () -> getInt(game, "mode") == 1 && getInt(game, "gameTime") > frozen);

		// A call coming in hides the canvas: the pause opens and stays when the canvas returns.
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		display.setCurrent(new Form("call"));
		Emulator.waitFor("the pause", 5000, () -> getInt(game, "mode") == 3 && !game.isShown()
				&& (Boolean) Emulator.get(game, "ready"));
		display.setCurrent(game);
		Emulator.waitFor("the canvas", 5000, () -> game.isShown());
		Thread.sleep(500);
		assertEquals(3, getInt(game, "mode"));

		// Main menu, item 4 (Up wraps to it from item 0): No keeps the race, Yes leaves it.
		Play.step(Emulator.UP, "main menu", () -> getInt(game, "pauseCursor") == 4);
		Play.key(Emulator.FIRE);
		assertEquals("confirmation", 7, getInt(game, "screenMode"));
		// the question wraps onto lines one line height apart, and the block is centred above the soft keys
		int barHeight = getInt(game, "barHeight");
		int[] rows = textRows(game, barHeight);
		assertTrue(rows[1] - rows[0] + 1 > 2 * game.painter.lineHeight());
		assertEquals("the question's centre", barHeight, rows[0] + rows[1] + 1);
		Play.key(Emulator.SOFT_RIGHT);
		assertEquals(0, getInt(game, "screenMode"));
		assertEquals(3, getInt(game, "mode"));
		Play.key(Emulator.FIRE);
		Play.key(Emulator.SOFT_LEFT);
		Emulator.waitFor("the menus", 10000, () -> getInt(game, "sceneFlags") == 0x1001 && getInt(game, "stateCode") == 3);
	}
}
