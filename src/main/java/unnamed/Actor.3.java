package unnamed;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.VertexArray;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class Actor implements PlayerListener
{
	public static MIDlet midlet;
	public static String title;
	public int entryCount;
	public short spriteFrame;
	public short[] currentPath;
	public short vertexCount;
	public int accelX;
	public short[] adjacent;
	public short cellSize;
	public int elevation;
	public String[] labels;
	public int posX;
	public Mesh mesh;
	public int[] bounds;
	public int carType;
	public int[] aiResult;
	public int frictionCoef;
	public Actor[] rivals;
	public String[] entryValues;
	public Actor[] attackers;
	public int flagMask;
	public VertexArray vertexArray;
	public int delay;
	public int lapTime;
	public int accel;
	public int boostTimer;
	public int boostCharges;
	public int bestScore;

	private static final int OFFSET = 8;

	public void drawText(String text, int startPos, int width, int height, int xPos, int yPos, int alignment, int lineHeight, int startLine, int endLine)
	{
		int lineIndex = 0;
		int endPos = startPos + width;

		// 4 centres the text block vertically, 8 aligns its bottom
		if ((alignment & 0xC) != 0)
		{
			int textHeight = measureHeight(text, startPos, width, height, lineHeight);

			if ((alignment & 4) != 0)
			{
				// Centring moves up by half the block: a height of 40 raises yPos by 20.
				textHeight >>= 1;
				yPos -= textHeight;
			}
			else if ((alignment & 8) != 0)
			{
				yPos -= textHeight;
			}
			// The vertical offset is already in yPos, so only the horizontal bits go on to
			// drawTextLine.
			alignment = alignment & 3 | 0;
		}
		int pos;
		// drawText skips leading spaces, '=' and '>' before each line; countLines and
		// measureHeight skip spaces only.
		while (startPos < endPos && (text.charAt(startPos) == ' ' || text.charAt(startPos) == '='
				|| text.charAt(startPos) == '>'))
		{
			startPos++;
		}
		while (startPos < endPos)
		{
			pos = startPos;
			startPos = findTokenEnd(text, startPos, endPos);
			// A '!', '.' or '?' just after the break point is joined to the current word, so it
			// never starts a line on its own.
			if (startPos + 1 < endPos && (text.charAt(startPos + 1) == '!' || text.charAt(startPos + 1) == '.'
					|| text.charAt(startPos + 1) == '?'))
			{
				startPos = findTokenEnd(text, startPos + 1, endPos);
			}

			// Words are added while the measured width stays within height, which acts as the
			// width limit here.
			while (startPos < endPos - 1)
			{
				int szEnd = findTokenEnd(text, startPos + 1, endPos);

				if (szEnd + 1 < endPos && (text.charAt(szEnd + 1) == '!' || text.charAt(szEnd + 1) == '.'
						|| text.charAt(szEnd + 1) == '?'))
				{
					szEnd = findTokenEnd(text, szEnd + 1, endPos);
				}
				if (measureText(text, pos, szEnd - pos) > height)
				{
					break;
				}
				startPos = szEnd;
			}
			// A single word wider than the limit is cut back one character at a time; at least one
			// character must remain.
			while (measureText(text, pos, startPos - pos) > height)
			{
				Util.assertCondition(--startPos > pos
						, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndshare\\cfont_share.hpp", 532);
			}

			int lineEnd;
			for (lineEnd = startPos; lineEnd >= pos && (text.charAt(lineEnd - 1)) == ' '; lineEnd--)
			{
				;
			}
			if (pos < lineEnd)
			{
				// A startLine or endLine of -1 draws every line. Otherwise only lines from
				// startLine to endLine inclusive are drawn, while skipped lines still count but do
				// not advance yPos.
				if (startLine == -1 || endLine == -1 || lineIndex >= startLine && lineIndex <= endLine)
				{
					drawTextLine(text, pos, lineEnd - pos, xPos, yPos, alignment);
					yPos += getGlyphAdvance() * 2 + lineHeight;
				}
				lineIndex++;
				if (lineIndex > endLine && endLine != -1)
				{
					return;
				}
			}
			else
			{
				// A line that is empty after trimming ends the output.
				return;
			}

			while (startPos < endPos && (text.charAt(startPos) == ' ' || text.charAt(startPos) == '='
					|| text.charAt(startPos) == '>'))
			{
				startPos++;
			}
		}
	}

	public int countLines(String text, int startPos, int width, int height, int xPos, int alignment, int lineHeight)
	{
		int endPos = startPos + width;
		int lineIndex = 0;

		if ((alignment & 0xC) != 0)
		{
			// The result is discarded; only carType is updated.
			measureHeight(text, startPos, width, height, lineHeight);
		}
		int pos;
		while (startPos < endPos && (text.charAt(startPos) == ' '))
		{
			startPos++;
		}
		while (startPos < endPos)
		{
			pos = startPos;
			startPos = Util.indexOfChar(text, startPos, endPos, ' ');
			if (startPos + 1 < endPos && (text.charAt(startPos + 1) == '!' || text.charAt(startPos + 1) == '.'
					|| text.charAt(startPos + 1) == '?'))
			{
				startPos = findTokenEnd(text, startPos + 1, endPos);
			}
			
			while (startPos < endPos - 1)
			{
				int szEnd = Util.indexOfChar(text, startPos + 1, endPos, ' ');

				if (szEnd + 1 < endPos && (text.charAt(szEnd + 1) == '!' || text.charAt(szEnd + 1) == '.'
						|| text.charAt(szEnd + 1) == '?'))
				{
					szEnd = findTokenEnd(text, szEnd + 1, endPos);
				}
				if (measureText(text, pos, szEnd - pos) > height)
				{
					break;
				}
				startPos = szEnd;
			}
			while (measureText(text, pos, startPos - pos) > height)
			{
				Util.assertCondition(--startPos > pos
						, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndshare\\cfont_share.hpp", 398);
			}

			int lineEnd;
			for (lineEnd = startPos; lineEnd >= pos && (text.charAt(lineEnd - 1)) == ' '; lineEnd--)
			{
				;
			}
			if (pos < lineEnd)
			{
				lineIndex++;
				getGlyphAdvance();
			}
			else
			{
				return lineIndex;
			}

			while (startPos < endPos && (text.charAt(startPos)) == ' ')
			{
				startPos++;
			}
		}
		return lineIndex;
	}

	// returns the height of the wrapped text; the widest line's width is left in carType
	private int measureHeight(String text, int startPos, int width, int height, int lineHeight)
	{
		int total = 0;
		int endPos = startPos + width;
		int pos;
		carType = 0;
		while (startPos < endPos && (text.charAt(startPos)) == ' ')
		{
			startPos++;
		}
		while (startPos < endPos)
		{
			pos = startPos;
			startPos = Util.indexOfChar(text, startPos, endPos, ' ');
			while (startPos < endPos - 1)
			{
				int szEnd = Util.indexOfChar(text, startPos + 1, endPos, ' ');
				if (measureText(text, pos, szEnd - pos) > height)
				{
					break;
				}
				startPos = szEnd;
			}
			int szWidth;
			while ((szWidth = measureText(text, pos, startPos - pos)) > height)
			{
				Util.assertCondition(--startPos > pos, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndshare\\cfont_share.hpp", 303);
			}
			if (carType < szWidth)
			{
				carType = szWidth;
			}
			// Each line adds one glyph advance plus lineHeight.
			total += getGlyphAdvance() + lineHeight;

			while (startPos < endPos && (text.charAt(startPos)) == ' ')
			{
				startPos++;
			}
		}
		return total;
	}

	// interpolates the height of triangle n at the given point
	private int heightAt(int n, int x, int z)
	{
		Actor lt = attackers[n];
		// The mask clears the sign bit that marks a reversed edge, leaving the vertex index.
		Actor cp = rivals[lt.currentPath[0] & 0x7FFF];
		Actor pRep = rivals[lt.currentPath[1] & 0x7FFF];
		Actor nRep = rivals[lt.currentPath[2] & 0x7FFF];

		// Vertex coordinates are shorts with 8 fractional bits added by the shift. Products of two
		// shifted differences reach about 2^48, so everything stays in long.
		long cross1 = (long) (x - ((long) (cp.spriteFrame) << 8));
		long cross2 = (long) (z - ((long) (cp.vertexCount) << 8));
		long cross3 = (long) (((long) (nRep.spriteFrame - pRep.spriteFrame)) << 8);
		long cross4 = (long) (((long) (nRep.vertexCount - pRep.vertexCount)) << 8);

		long cross5 = (long) (((long) (pRep.spriteFrame - cp.spriteFrame)) << 8);
		long cross6 = (long) (((long) (pRep.vertexCount - cp.vertexCount)) << 8);
		long crossMag = cross3 * cross6 - cross4 * cross5;
		long y = (long) (((long) (cp.cellSize)) << 8);
		// A zero denominator means a degenerate triangle, which keeps the height of its first
		// vertex.
		if (crossMag != 0L)
		{
			long near = (long) (((long) (nRep.cellSize - pRep.cellSize)) << 8);
			long far = (long) (((long) (pRep.cellSize - cp.cellSize)) << 8);
			long dot3 = near * (cross1 * cross6 - cross2 * cross5);
			long dot4 = far * (cross2 * cross3 - cross1 * cross4);
			long dot = (dot3 + dot4) / crossMag;
			y += (int) dot;
		}

		return (int) y;
	}
	
	// moves 'from' towards the target across neighbouring triangles, sliding along blocked edges
	public void walkTriangle(int rx, int rz, Actor from)
	{
		from.bestScore = toScaledDepth(from.bestScore);
		from.posX = toScaledX(from.posX);
		rx = toScaledDepth(rx);
		rz = toScaledX(rz);

		int startTri = from.cellSize;
		int lastEdge = -1;
		// At most 7 triangle steps; a longer walk falls back to searchTriangle.
		for (int i = 0; i <= 6 && from.cellSize != -1; i++)
		{
			int edge;
			Actor lt = attackers[from.cellSize];
			for (edge = 0; edge < 3; edge++)
			{
				int nextEdge = edge < 2 ? edge + 1 : 0;

				boolean revert = false;
				Actor cp, pRep;

				// A negative vertex index marks a reversed edge: the vertex order swaps and the
				// inside test flips sign, as in searchTriangle.
				if (lt.currentPath[edge] >= 0)
				{
					cp = rivals[lt.currentPath[edge] & 0x7FFF];
					pRep = rivals[lt.currentPath[nextEdge] & 0x7FFF];
				}
				else
				{
					revert = true;
					cp = rivals[lt.currentPath[nextEdge] & 0x7FFF];
					pRep = rivals[lt.currentPath[edge] & 0x7FFF];
				}

				long dot = (rx - ((long) cp.spriteFrame << 8)) * ((long) (pRep.vertexCount - cp.vertexCount) << 8)
						+ (rz - ((long) cp.vertexCount << 8)) * ((long) (cp.spriteFrame - pRep.spriteFrame) << 8);

				// target lies on the inner side of this edge
				if (revert)
				{
					if (dot > 0)
					{
						continue;
					}
				}
				else
				{
					if (dot <= 0)
					{
						continue;
					}
				}

				int dz = rz - from.posX;
				int dx = from.bestScore - rx;
				long side1 = (long) ((cp.spriteFrame << 8) - from.bestScore) * dz + (long) ((cp.vertexCount << 8) - from.posX) * dx;
				long side2 = (long) ((pRep.spriteFrame << 8) - from.bestScore) * dz + (long) ((pRep.vertexCount << 8) - from.posX) * dx;
				long startDot = (from.bestScore - ((long) cp.spriteFrame << 8)) * ((long) (pRep.vertexCount - cp.vertexCount) << 8)
						+ (from.posX - ((long) cp.vertexCount << 8)) * ((long) (cp.spriteFrame - pRep.spriteFrame) << 8);

				// does the path from the current position to the target cross this edge
				boolean hit;
				if (!revert)
				{
					hit = side1 > 0L && side2 <= 0L || startDot > 0L;
				}
				else
				{
					hit = side1 <= 0L && side2 > 0L || startDot <= 0L;
				}
				if (!hit)
				{
					continue;
				}

				short nextTri = lt.adjacent[edge];
				// A neighbour is entered only if it exists (non-negative index) and its cellSize
				// shares a bit with flagMask; otherwise the edge blocks.
				if (nextTri >= 0 && (attackers[nextTri].cellSize & flagMask) != 0)
				{
					startTri = from.cellSize;
					from.cellSize = nextTri;
					lastEdge = -1;
				}
				else
				{
					// The same edge blocking twice in the same triangle is skipped so another edge
					// can be tested.
					if (lastEdge == edge && startTri == from.cellSize)
					{
						lastEdge = edge;
						continue;
					}

					// A second, different edge blocked in the same triangle is a corner, so the
					// target collapses to the current position.
					if (lastEdge != -1 && startTri == from.cellSize)
					{
						// blocked twice: stay at the current position
						rx = from.bestScore;
						rz = from.posX;
						// Setting edge to 3 makes the check below commit the position as if the
						// target were inside this triangle.
						edge = 3;
					}
					else
					{
						// project the target back onto the blocking edge
						lastEdge = edge;
						long edgeX = (long) (pRep.spriteFrame - cp.spriteFrame) << 8;
						long edgeZ = (long) (pRep.vertexCount - cp.vertexCount) << 8;
						long lenSq = (edgeZ * edgeZ + edgeX * edgeX) * 4;
						// The target moves 5/4 of its perpendicular offset back along the edge
						// normal (cross is scaled by 5, lenSq by 4), so it lands a little inside
						// the edge line rather than exactly on it.
						long cross = (edgeZ * (rx - (cp.spriteFrame << 8)) - edgeX * (rz - (cp.vertexCount << 8))) * 5;
						rx -= (int) (cross * edgeZ / lenSq);
						rz += (int) (edgeX * cross / lenSq);
					}
				}
				break;
			}

			// No edge needed crossing, so the target lies in the current triangle.
			if (edge == 3)
			{
				if (from.cellSize >= 0)
				{
					from.bestScore = toWorldDepth(rx);
					from.posX = toWorldX(rz);
					from.elevation = toWorldY(heightAt(from.cellSize, rx, rz));
				}
				return;
			}
		}

		searchTriangle(rx, rz, from);
	}

	private void searchTriangle(int rx, int rz, Actor from)
	{
		from.cellSize = -1;
		// This is a linear scan over every triangle, and the first triangle that holds the point
		// wins. If none holds it, cellSize stays -1 and the position is left unchanged.
		for (int i = 0; i < boostCharges; i++)
		{
			int edge = 0;
			Actor lt = attackers[i];
			for (; edge < 3; edge++)
			{
				boolean revert = false;
				Actor cp, pRep;

				int nextEdge = edge < 2 ? edge + 1 : 0;
				if (lt.currentPath[edge] >= 0)
				{
					cp = rivals[lt.currentPath[edge] & 0x7FFF];
					pRep = rivals[lt.currentPath[nextEdge] & 0x7FFF];
				}
				else
				{
					revert = true;
					cp = rivals[lt.currentPath[nextEdge] & 0x7FFF];
					pRep = rivals[lt.currentPath[edge] & 0x7FFF];
				}

				long cpToDestX = (long) (rx - (long) (cp.spriteFrame << 8));
				long cpToDestZ = (long) (rz - (long) (cp.vertexCount << 8));
				long cpToPrevZ = (long) ((long) ((pRep.vertexCount - cp.vertexCount) << 8));

				long dot = cpToDestX * cpToPrevZ + (long) (cpToDestZ * (cp.spriteFrame - pRep.spriteFrame << 8));

				if (revert)
				{
					if (dot <= 0)
					{
						break;
					}
				}
				else
				{
					if (dot > 0)
					{
						break;
					}
				}
			}

			if (edge == 3)
			{
				from.cellSize = (short) i;
				from.bestScore = toWorldDepth(rx);
				from.posX = toWorldX(rz);
				from.elevation = toWorldY(heightAt(i, rx, rz));
				return;
			}
		}
	}

	public void loadData(short[] data)
	{
		// All bits set, so any triangle with a non-zero cellSize can be entered.
		flagMask = 0xFFFFFFFF;

		int i = 0;
		// Each 32-bit value is built from two shorts, high first. The low short is masked so its
		// sign does not spread: 0x0001, 0x8000 gives 0x00018000.
		boostTimer = data[i] << 16;
		boostTimer |= (data[i + 1] & 0xFFFF);
		frictionCoef = data[i + 2] << 16;
		frictionCoef |= (data[i + 3] & 0xFFFF);
		posX = data[i + 4] << 16;
		posX |= (data[i + 5] & 0xFFFF);

		// When data[6] - 8 is non-negative, that many low bits are cleared from the three values;
		// data[6] = 10 turns 0x00018003 into 0x00018000.
		bestScore = data[i + 6] - OFFSET;
		i += 7;

		if (bestScore >= 0)
		{
			boostTimer >>= bestScore;
			boostTimer <<= bestScore;
			frictionCoef >>= bestScore;
			frictionCoef <<= bestScore;
			posX >>= bestScore;
			posX <<= bestScore;
		}

		// The data continues with a vertex count, then 3 shorts per vertex (x, z, height).
		carType = data[i++];
		rivals = new Actor[carType];

		for (int k = 0; k < carType; k++)
		{
			rivals[k] = new Actor(this);
			rivals[k].spriteFrame = data[i++];
			rivals[k].vertexCount = data[i++];
			rivals[k].cellSize = data[i++];
		}

		int j = i;
		// Then comes a triangle count, with 7 shorts per triangle: flags, three vertex indices,
		// and three neighbour indices, where a negative neighbour means none.
		boostCharges = data[j++];
		attackers = new Actor[boostCharges];

		for (i = 0; i < boostCharges; i++)
		{
			attackers[i] = new Actor(this, false);
			attackers[i].cellSize = data[j++];
			attackers[i].currentPath[0] = data[j++];
			attackers[i].currentPath[1] = data[j++];
			attackers[i].currentPath[2] = data[j++];
			attackers[i].adjacent[0] = data[j++];
			attackers[i].adjacent[1] = data[j++];
			attackers[i].adjacent[2] = data[j++];
		}
	}

	public static void closeAll(DataInputStream dis, DataOutputStream dos, HttpConnection hc)
	{
		// Each close failure is swallowed so the remaining streams and the connection still get
		// closed.
		if (dos != null)
		{
			try
			{
				dos.close();
			}
			catch (IOException exc)
			{
			}
		}
		if (dis != null)
		{
			try
			{
				dis.close();
			}
			catch (IOException exc)
			{
			}
		}
		if (hc != null)
		{
			try
			{
				hc.close();
			}
			catch (IOException exc)
			{
			}
		}
	}

	public static int rateGame(int rating, String userMessage)
	{
		HttpConnection hc = null;
		DataOutputStream dos = null;
		DataInputStream dis = null;
		int ret = 0;

		try
		{
			hc = openEntryConnection();

			dos = openRequest(hc, 1);
			dos.writeUTF("RATEGAME");
			dos.writeInt(rating);

			dis = openDataStream(hc);
			ret = dis.readInt();
		}
		catch (Exception e)
		{
		}
		finally
		{
			closeAll(dis, dos, hc);
		}
		return ret;
	}

	public static int registerUser(String userName, String password, StringBuffer errorMessage)
	{
		HttpConnection hc = null;
		DataInputStream dis = null;
		DataOutputStream dos = null;
		int ret = 0;

		try
		{
			hc = openEntryConnection();

			dos = openRequest(hc, 1);
			dos.writeUTF("REGISTERUSER");
			dos.writeUTF(userName);
			// The password field is written only when it is non-null.
			if (password != null)
			{
				dos.writeUTF(password);
			}

			dis = openDataStream(hc);
			ret = dis.readInt();
			errorMessage.append(dis.readUTF());
		}
		catch (Exception e)
		{
		}
		finally
		{
			closeAll(dis, dos, hc);
		}
		return ret;
	}

	public static int lookupUserProp(String userName, StringBuffer errorMessage)
	{
		HttpConnection hc = null;
		DataInputStream dis = null;
		DataOutputStream dos = null;
		int ret = 0;

		try
		{
			hc = openEntryConnection();

			dos = openRequest(hc, 1);
			dos.writeUTF("LookupUserProp");
			dos.writeUTF(userName);

			dis = openDataStream(hc);
			ret = dis.readInt();
			errorMessage.append(dis.readUTF());
		}
		catch (Exception e)
		{
		}
		finally
		{
			closeAll(dis, dos, hc);
		}
		return ret;
	}

	public static int addHighScore(int score, String leaderBoardName, String tag, StringBuffer errorMessage)
	{
		DataInputStream dis = null;
		DataOutputStream dos = null;
		HttpConnection hc = null;
		// A failed request returns -1 here, while the other requests return 0.
		int ret = -1;
		try
		{
			hc = openEntryConnection();

			dos = openRequest(hc, 1);
			dos.writeUTF("addHighScore");
			dos.writeInt(score);
			dos.writeUTF("");
			dos.writeUTF("");

			dis = openDataStream(hc);
			ret = dis.readInt();
			errorMessage.append(dis.readUTF());
		}
		catch (Exception e)
		{
		}
		finally
		{
			closeAll(dis, dos, hc);
		}
		return ret;
	}

	// returns the open response stream, or null when the request failed
	public static DataInputStream getHighScore(int scoreGetRule, int tag, String leaderBoardName)
	{
		HttpConnection hc = null;
		DataInputStream dis = null;
		DataOutputStream dos = null;
		DataInputStream ret = null;

		try
		{
			hc = openEntryConnection();

			dos = openRequest(hc, 1);
			dos.writeUTF("getHighScore");
			dos.writeInt(scoreGetRule);
			dos.writeInt(tag);
			dos.writeUTF("");

			dis = openDataStream(hc);
			int responseCode = dis.readInt();
			if (responseCode >= 0)
			{
				// On a non-negative response the stream passes to the caller, who must close it.
				// Nulling dis keeps the finally block from closing it.
				ret = dis;
				dis = null;
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			closeAll(dis, dos, hc);
		}
		return ret;
	}

	public static DataOutputStream openRequest(HttpConnection hc, int requestType)
	{
		DataOutputStream dos = null;
		try
		{
			hc.setRequestMethod("POST");

			String s = midlet.getAppProperty("UNITYCONTENTTYPE");
			if (s != null)
			{
				s.trim();
				if ("NONE".equals(s))
				{
					s = null;
				}
			}
			else
			{
				s = "*/*";
			}
			if (s != null)
			{
				hc.setRequestProperty("content-type", s);
			}
			hc.setRequestProperty("accept", "*/*");
			dos = new DataOutputStream(hc.openOutputStream());

			String userStr;
			// UNITYUSERTAG names the app property that holds the user string.
			if (midlet.getAppProperty("UNITYUSERTAG") != null)
			{
				userStr = midlet.getAppProperty("UNITYUSERTAG").trim();
			}
			else
			{
				userStr = "UNITYUSERID";
			}
			// Every request starts with this header, in order: 90001, the user string, device id,
			// game id, title, 0, and the request type.
			dos.writeInt(90001);
			dos.writeUTF(midlet.getAppProperty(userStr).trim());
			// A missing or non-numeric device id property throws.
			dos.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim()));
			int gameId = -1;
			try
			{
				s = midlet.getAppProperty("UNITYGAMEID");
				if (s != null)
				{
					gameId = Integer.parseInt(s.trim());
				}
			}
			catch (Exception e)
			{
				// A missing or unparseable game id is sent as -1.
				gameId = -1;
			}
			dos.writeInt(gameId);
			dos.writeUTF(title);
			dos.writeInt(0);
			dos.writeInt(requestType);
			return dos;
		}
		catch (Throwable undeclared)
		{
			throw rethrow$(undeclared);
		}
	}

	public int readFrom(DataInputStream din)
	{
		int statusCode = -1;

		try
		{
			din.readUTF();
			din.readInt();
			accelX = din.readInt();
			din.readInt();
			statusCode = din.readInt();

			// A count larger than the held entries drops the arrays so they are rebuilt. Smaller
			// counts reuse the existing arrays.
			if (statusCode > entryCount)
			{
				aiResult = null;
				labels = null;
				bounds = null;
				entryValues = null;
				entryCount = 0;
			}

			for (int i = 0; i < statusCode; i++)
			{
				ensureEntryCapacity(i + 1, statusCode);
				aiResult[i] = din.readInt();
				labels[i] = din.readUTF();
				bounds[i] = din.readInt();
				entryValues[i] = null;
				entryValues[i] = din.readUTF();
				if (entryCount <= i)
				{
					entryCount = i + 1;
				}
			}
			// On success entryCount equals the count read; after an IOException -1 is returned and
			// already-read entries stay.
			entryCount = statusCode;
		}
		catch (IOException e)
		{
			statusCode = -1;
		}
		finally
		{
			try
			{
				// The stream is always closed, even on success.
				din.close();
			}
			catch (IOException e)
			{
			}
		}
		return statusCode;
	}

	// grows the entry arrays as entries arrive, up to the announced total
	private void ensureEntryCapacity(int needed, int total)
	{
		int size = aiResult == null ? 0 : aiResult.length;
		if (size >= needed)
		{
			return;
		}
		// Capacity doubles but never passes total; with total 10 it grows 1, 2, 4, 8, 10.
		size = Math.max(needed, size * 2);
		if (size > total)
		{
			size = total;
		}
		int[] newResult = new int[size];
		String[] newLabels = new String[size];
		int[] newBounds = new int[size];
		String[] newValues = new String[size];
		if (aiResult != null)
		{
			System.arraycopy(aiResult, 0, newResult, 0, aiResult.length);
			System.arraycopy(labels, 0, newLabels, 0, labels.length);
			System.arraycopy(bounds, 0, newBounds, 0, bounds.length);
			System.arraycopy(entryValues, 0, newValues, 0, entryValues.length);
		}
		aiResult = newResult;
		labels = newLabels;
		bounds = newBounds;
		entryValues = newValues;
	}

}
