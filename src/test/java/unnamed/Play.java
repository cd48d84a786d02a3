package unnamed;

import static unnamed.Emulator.getInt;

import java.util.concurrent.Callable;

/** Steps the play tests share: boot to the menus, start the first event, and keys the game reads. */
final class Play {

	private Play() {
	}

	/** Boots with the shipped JAD in English, sound on, no name, and opens the main bar. */
	static GameScreen bootToMenus(String... jad) throws Exception {
		Emulator.start(jad);
		final GameScreen game = Emulator.canvas();
		Emulator.waitFor("the language picker", 20000, () -> getInt(game, "sceneState") == 3);
		step(Emulator.FIRE, "the sound prompt", () -> getInt(game, "sceneState") == 4);
		step(Emulator.SOFT_LEFT, "the name screen", () -> getInt(game, "sceneState") == 6);
		step(Emulator.SOFT_LEFT, "the frontend", () -> getInt(game, "sceneFlags") == 0x1000 && getInt(game, "stateCode") == 1);
		step(Emulator.FIRE, "the menus", () -> getInt(game, "stateCode") == 3);
		Emulator.waitFor("the main bar", 5000, () -> Emulator.get(game, "currentMenu") == Emulator.get(game, "barMenu"));
		return game;
	}

	/** Taps the key once, and again only if the game has not reacted within 1.5 s (it drops keys while busy). */
	static void step(int key, String what, Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 8 && !done.call(); i++) {
			Thread.sleep(450);
			Emulator.tap(key);
			long end = System.currentTimeMillis() + 1500;
			while (!done.call() && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
		}
		Emulator.waitFor(what, 100, done);
	}

	/** From the main bar: Career, the first event, and its loading screen to the end. */
	static void loadFirstEvent(final GameScreen game) throws Exception {
		step(Emulator.FIRE, "the event list", () -> getInt(Emulator.get(game, "currentMenu"), "background") == 79);
		step(Emulator.FIRE, "the loading screen", () -> getInt(game, "sceneFlags") == 0x2000 && getInt(game, "mode") == 2);
		Emulator.waitFor("the end of loading", 60000, () -> getInt(game, "countdown") >= 12);
	}

	/** Loads the first event and goes through its story box and its opening cutscene to the race (RaceTest checks the cutscene). */
	static void startFirstRace(final GameScreen game) throws Exception {
		loadFirstEvent(game);
		step(Emulator.SOFT_LEFT, "the story box", () -> getInt(game, "mode") == 8);
		// Fire also skips the cutscene once it has run 400 ms, so a slow frame may go straight on.
		step(Emulator.FIRE, "the cutscene", () -> getInt(game, "mode") == 7 || getInt(game, "mode") == 1);
		Emulator.waitFor("the race", 20000, () -> getInt(game, "mode") == 1);
	}

	/** Taps a key after the 400 ms the in-game screens drop keys for after each one, and waits. */
	static void key(int key) throws Exception {
		Thread.sleep(450);
		Emulator.tap(key);
		Thread.sleep(300);
	}

	/** Types digits and '#' as their key codes. */
	static void type(String keys) throws Exception {
		for (int i = 0; i < keys.length(); i++) {
			Emulator.tap(keys.charAt(i));
		}
	}

	/**
	 * The saved profile, read back by the game's own loader once the game has finished the key or
	 * the frame in hand. A save deletes the store first, and that fails while the store is open
	 * here, so the store is not read while the game may be saving.
	 */
	static Actor savedProfile(GameScreen game) throws Exception {
		synchronized (game) {
			// keys are handled under the canvas's lock
		}
		final int frame = game.colorPhase;
		Emulator.waitFor("a frame", 5000, () -> game.colorPhase != frame);
		return savedProfile();
	}

	/** The saved profile, read back by the game's own loader. */
	static Actor savedProfile() {
		Actor profile = new Actor(false);
		profile.loadProfile();
		return profile;
	}
}
