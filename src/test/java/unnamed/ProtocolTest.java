/*
 * Writes a high score reply body in the layout CommunityServer.getHighScore uses after its status
 * int, feeds it to Actor.readFrom, and checks the fields it fills. It also checks that readFrom
 * returns -1 when the stream ends early.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** The high score reply as readFrom takes it (after the code getHighScore reads). */
public class ProtocolTest {

	private static DataInputStream table(int myRank, int count, Object... entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("");
		out.writeInt(0);
		out.writeInt(myRank);
		// A total that the reader skips.
		out.writeInt(99);
		out.writeInt(count);
		// The entries are taken three at a time as rank, name and score.
		for (int i = 0; i < entries.length; i += 3) {
			out.writeInt((Integer) entries[i]);
			out.writeUTF((String) entries[i + 1]);
			out.writeInt((Integer) entries[i + 2]);
			// CommunityServer sends the name again here; the test asserts nothing about this
			// field.
			out.writeUTF("x");
		}
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	@Test
	public void readFromTakesRankNameAndScorePerEntryAndFailsOnAShortReply() throws Exception {
		Actor result = new Actor(false, false, false);
		// The return value is the entry count, and rank 2 of the caller lands in accelX.
		assertEquals(3, result.readFrom(table(2, 3, 1, "ann", 900, 2, "bob", 700, 3, "cy", 500)));
		assertEquals(3, result.entryCount);
		assertEquals(2, result.accelX);
		assertArrayEquals(new int[] { 1, 2, 3 }, java.util.Arrays.copyOf(result.aiResult, 3));
		assertArrayEquals(new String[] { "ann", "bob", "cy" }, java.util.Arrays.copyOf(result.labels, 3));
		assertArrayEquals(new int[] { 900, 700, 500 }, java.util.Arrays.copyOf(result.bounds, 3));

		// The count says 2 but only one entry follows, so the stream runs out inside the second
		// entry and readFrom returns -1.
		assertEquals(-1, new Actor(false, false, false).readFrom(table(0, 2, 1, "ann", 900)));
	}
}
