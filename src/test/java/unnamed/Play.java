package unnamed;

import static unnamed.Emulator.getInt;

/** Steps the play tests share: boot to the menus, start the first event, and keys the game reads. */
final class Play {

	private Play() {
	}

	/** Boots with the shipped JAD in English, sound on, no name, and opens the main bar. */
	static GameScreen bootToMenus(String... jad) throws Exception {
		Emulator.start(jad);
		final GameScreen game = Emulator.canvas();
		Emulator.waitFor("the language picker", 20000, () -> getInt(game, "sceneState") == 3);
		Emulator.tap(Emulator.FIRE);
		Emulator.waitFor("the sound prompt", 10000, () -> getInt(game, "sceneState") == 4);
		Emulator.tap(Emulator.SOFT_LEFT);
		Emulator.waitFor("the name screen", 10000, () -> getInt(game, "sceneState") == 6);
		Emulator.tap(Emulator.SOFT_LEFT);
		Emulator.waitFor("the frontend", 20000, () -> getInt(game, "cooldown") == 0x1000 && getInt(game, "stateCode") == 1);
		Emulator.tapUntil(Emulator.FIRE, "the menus", 10000, () -> getInt(game, "stateCode") == 3);
		return game;
	}

	/** From the main bar: Career, the first event, and its loading screen to the end. */
	static void loadFirstEvent(final GameScreen game) throws Exception {
		key(Emulator.FIRE);
		Emulator.waitFor("the event list", 5000, () -> getInt(Emulator.get(game, "currentMenu"), "background") == 79);
		key(Emulator.FIRE);
		Emulator.waitFor("the loading screen", 10000, () -> getInt(game, "cooldown") == 0x2000 && getInt(game, "mode") == 2);
		Emulator.waitFor("the end of loading", 60000, () -> getInt(game, "countdown") >= 12);
	}

	/** Loads the first event and goes through its story box and its opening cutscene to the race. */
	static void startFirstRace(final GameScreen game) throws Exception {
		loadFirstEvent(game);
		Emulator.tapUntil(Emulator.SOFT_LEFT, "the story box", 10000, () -> getInt(game, "mode") == 8);
		Emulator.tapUntil(Emulator.FIRE, "the cutscene", 10000, () -> getInt(game, "mode") == 7);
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

	/** The saved profile, read back by the game's own loader. */
	static Actor savedProfile() {
		Actor profile = new Actor(false);
		profile.loadProfile();
		return profile;
	}
}
