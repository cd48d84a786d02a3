package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static unnamed.Emulator.get;
import static unnamed.Emulator.getInt;

import org.junit.Test;

/**
 * The garage: the car showroom follows the cursor, a locked car cannot be chosen, paint costs the
 * profile's cash, and the choices are saved in the profile record.
 */
public class GarageTest {

	private static int menu(GameScreen game) throws Exception {
		return getInt(get(game, "currentMenu"), "background");
	}

	@Test
	public void choosesACarAndBuysPaintWithTheProfilesCash() throws Exception {
		final GameScreen game = Play.bootToMenus();
		Play.step(Emulator.RIGHT, "the garage item", () -> getInt(get(game, "currentMenu"), "heading") == 1);
		Play.key(Emulator.FIRE);
		assertEquals("garage", 82, menu(game));
		Play.key(Emulator.DOWN);
		Play.key(Emulator.FIRE);
		assertEquals("choose car", 105, menu(game));
		final Object panel = get(game, "itemPanel");

		// The showroom loads the car under the cursor once the wait sign has been shown.
		Play.key(Emulator.DOWN);
		Emulator.waitFor("the second car in the showroom", 10000, () -> getInt(game, "shownCar") == 1);
		Play.key(Emulator.FIRE);
		assertEquals("a car above the unlocked tier asks nothing", 0, getInt(game, "screenMode"));
		Play.key(Emulator.UP);
		Play.key(Emulator.FIRE);
		assertEquals("'already selected'", 5, getInt(game, "screenMode"));
		Play.key(Emulator.FIRE);

		// Paint: the swatch under the cursor shows on the car; with no cash only an alert comes.
		Play.key(Emulator.SOFT_RIGHT);
		Emulator.waitFor("the player's car back in the showroom", 10000, () -> getInt(game, "shownCar") == 0);
		Play.key(Emulator.UP);
		Play.key(Emulator.FIRE);
		Play.key(Emulator.FIRE);
		assertEquals("paint", 232, menu(game));
		Play.key(Emulator.DOWN);
		assertEquals(740097, ((int[]) get(panel, "state"))[0]);
		Play.key(Emulator.FIRE);
		assertEquals("'not enough cash'", 5, getInt(game, "screenMode"));
		Play.key(Emulator.FIRE);

		// With cash (the 2274 cheat) the purchase asks, and Yes takes the tier's price.
		Play.type("#2274");
		Emulator.waitFor("the cash", 5000, () -> getInt(get(game, "gameData"), "bestScore") == 10000);
		// The cheat's 2s moved the cursor too.
		Play.step(Emulator.DOWN, "the second swatch", () -> getInt(get(game, "currentMenu"), "heading") == 1);
		Play.key(Emulator.FIRE);
		assertEquals("'buy this item?'", 4, getInt(game, "screenMode"));
		Play.key(Emulator.LEFT);
		Play.key(Emulator.FIRE);
		Actor saved = Play.savedProfile(game);
		assertEquals(10000 - 150, saved.bestScore);
		assertEquals(740097, saved.liveryColors[0][0]);

		// Unlocked (the 6736 cheat), the second car can be chosen and is kept.
		Play.type("#6736");
		Play.key(Emulator.SOFT_RIGHT);
		Play.step(Emulator.DOWN, "choose car", () -> getInt(get(game, "currentMenu"), "heading") == 1);
		Play.key(Emulator.FIRE);
		assertEquals("choose car", 105, menu(game));
		Play.step(Emulator.DOWN, "the second car", () -> getInt(get(game, "currentMenu"), "heading") == 1);
		Play.key(Emulator.FIRE);
		assertEquals("'drive this car?'", 4, getInt(game, "screenMode"));
		Play.key(Emulator.LEFT);
		Play.key(Emulator.FIRE);
		saved = Play.savedProfile(game);
		assertEquals(1, saved.pitchAngle);
		assertArrayEquals(new int[] { 99, 99, 99, 99 }, saved.bestLapsA);
	}
}
