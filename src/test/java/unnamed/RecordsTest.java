/*
 * Starts the emulated game with chosen record stores and text files and checks how boot reads
 * them. A language record that is out of range, or that is not alone in its store, sends boot back
 * to the picker, and the choice is then stored as the store's only record. A config record is
 * taken only when it carries its marker; otherwise the defaults replace it. Each test stops the
 * emulator before writing records so that the restart reads them. The last test calls the private
 * loadStrings by reflection.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static unnamed.Emulator.get;
import static unnamed.Emulator.getInt;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;

/** The records and text files the boot and the menus rest on. */
public class RecordsTest {

	@Test
	public void aLanguageRecordOutOfRangeOrNotAloneBringsThePickerBack() throws Exception {
		Emulator.start();
		// On a fresh start there is no language record, so the picker shows.
		Emulator.boot("the picker", pickerShown());

		Emulator.stop();
		// A single record whose value 7 the game treats as out of range.
		Emulator.putRecords("currentLanguage2", new byte[] { 7 });
		Emulator.restart();
		Emulator.boot("the picker", pickerShown());
		GameScreen game = Emulator.canvas();
		// The bad value is not used, and the cursor starts at 0.
		assertEquals(0, getInt(game, "languageIndex"));
		Emulator.tap(Emulator.DOWN);
		Emulator.tap(Emulator.DOWN);
		Emulator.tapUntil(Emulator.FIRE, "the choice", 5000, () -> getInt(Emulator.canvas(), "sceneState") == 4);
		// Two Downs from index 0 reach index 2, and Fire stores that index.
		assertArrayEquals(new byte[] { 2 }, Emulator.record("currentLanguage2", 1));

		// two records: the picker again, and the choice is saved as the store's only record
		Emulator.stop();
		// Two records, each holding a valid value.
		Emulator.putRecords("currentLanguage2", new byte[] { 3 }, new byte[] { 1 });
		Emulator.restart();
		Emulator.boot("the picker", pickerShown());
		Emulator.tapUntil(Emulator.FIRE, "the choice", 5000, () -> getInt(Emulator.canvas(), "sceneState") == 4);
		// Fire at the cursor's index 0 stores 0 as record 1, and the second record is gone.
		assertArrayEquals(new byte[] { 0 }, Emulator.record("currentLanguage2", 1));
		assertNull(Emulator.record("currentLanguage2", 2));
	}

	@Test
	public void theConfigRecordIsReadOnlyWithItsMarker() throws Exception {
		Emulator.start();
		// The defaults the game writes on a first start, with the 38 marker.
		byte[] defaults = config(38, 1, 1, -1); // sound on, volume 1, no language
		Emulator.waitFor("the config record", 20000, () -> Emulator.record("config", 1) != null);
		assertArrayEquals(defaults, Emulator.record("config", 1));

		Emulator.stop();
		// Marker 0, so this volume and language must be ignored.
		Emulator.putRecords("config", config(0, 1, 4, 2));
		GameScreen game = restarted();
		assertEquals(1, getInt(game, "volume"));
		// The unmarked record has been rewritten with the defaults.
		assertArrayEquals(defaults, Emulator.record("config", 1));

		Emulator.stop();
		Emulator.putRecords("config", config(38, 1, 4, 2));
		game = restarted();
		assertEquals(4, getInt(game, "volume"));
		// With the marker present, the stored volume 4 and language 2 are taken.
		assertEquals(2, getInt(game, "selectedIndex"));
	}

	@Test
	public void loadStringsCountsLinesAndMapsCharactersToGlyphs() throws Exception {
		Emulator.start();
		GameScreen game = Emulator.canvas();
		Emulator.waitFor("the canvas", 20000, () -> (Boolean) get(Emulator.canvas(), "assetsLoaded"));
		// Reached by reflection because loadStrings is private.
		Method load = GameScreen.class.getDeclaredMethod("loadStrings", String[].class, String.class, int.class);
		load.setAccessible(true);
		for (String lang : new String[] { "eng", "fre", "itl", "ger", "spn" }) {
			String[] lines = new String[277];
			assertEquals(lang, 277, load.invoke(game, lines, "text_" + lang + ".txt", 277));
			// Each shipped file fills all 277 slots and leaves none null.
			assertEquals(lang, -1, Arrays.asList(lines).indexOf(null));
		}
		// src/test/resources/glyphs.txt: "Français\r\nEspañol 5€ it’s “q” – ☃\nlast"
		String[] lines = new String[4];
		// Both \r\n and \n end a line, and the unterminated last line is stored but not counted.
		assertEquals(2, load.invoke(game, lines, "glyphs.txt", 4)); // the last line has no \n
		assertEquals("Fran]ais", lines[0]); // ç is glyph 93, as the picker writes it
		assertEquals("Espa^ol 5< it`s \"q\u008d -  ", lines[1]); // ñ 94, € 60, ’ 96, “ as ", ” 141, – as -, ☃ a space
		assertEquals("last", lines[2]);
		assertNull(lines[3]);
		lines = new String[4];
		// A limit of 1 stops after the first line and leaves the rest null.
		assertEquals(1, load.invoke(game, lines, "glyphs.txt", 1));
		assertEquals("Fran]ais", lines[0]);
		assertNull(lines[1]);
	}

	private static Callable<Boolean> pickerShown() {
		// Reads the canvas anew on each call because every restart makes a new one.
		return () -> getInt(Emulator.canvas(), "sceneFlags") == 0x4000 && getInt(Emulator.canvas(), "sceneState") == 3;
	}

	private static GameScreen restarted() throws Exception {
		Emulator.restart();
		final GameScreen game = Emulator.canvas();
		// Fields are read only after assetsLoaded, since boot fills them in while it runs.
		Emulator.waitFor("the canvas", 20000, () -> (Boolean) get(game, "assetsLoaded"));
		return game;
	}

	/** A config record: the marker, sound on, volume, language (four big-endian ints). */
	private static byte[] config(int marker, int sound, int volume, int language) {
		// Sixteen bytes, big-endian because that is ByteBuffer's default order.
		return ByteBuffer.allocate(16).putInt(marker).putInt(sound).putInt(volume).putInt(language).array();
	}
}
