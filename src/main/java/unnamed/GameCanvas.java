/*
 * A Canvas that also runs as a Runnable, holding the game and menu state that its methods read and
 * write directly. Request callbacks such as setReadyState, setFailure, setActive and setPostAsync
 * turn results into the shared busy and failed flags; all but setReviewText return early while
 * backlightOn is set. startRequest and startSecondaryRequest clear those flags and set loadStep
 * before calling startLoader. The rest is helpers: key codes to bitmasks, 16-bit angle
 * interpolation, fixed-point atan2, a byte reader that shares the readOffset cursor across calls,
 * menu navigation that skips empty entries, and building ribbon vertices for meshes.
 */
package unnamed;

import com.ixtatec.ff43d.FF43D;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;

public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Set to 1 by startRequest and 3 by startSecondaryRequest just before startLoader; volatile so
     * a write on one thread is seen by another.
     */
    public volatile int loadStep;
    /**
     * Together with failed this is the request status; isIdle is true only while both are false.
     */
    public volatile boolean busy;
    public volatile int expectedCode;
    public int scratchIndices[];
    static private FF43D midlet;
    /**
     * Written by readCode; a null argument leaves the previous value in place.
     */
    public static int bonusType;

    public static String modeNameIpc = "IPC";
    public static String modeNameSpr = "SPR";
    public static String modeNameCng = "CNG";

    public Thread gameThread;
    public boolean canRequest;
    public int frameCounter;
    public Car font;
	public long startTime;
	public long elapsedTime;
	public TriangleStripArray[] stripArrays;
	public Mesh[] propMeshes;
    public PolygonMode polygonMode;
    public int[] spriteTable;
    public Image[] images;
    public byte rawData[][];
    public Image[] altImages;
	public int screenWidth;
    public int screenHeight;
    public boolean active;
    public int ammo;
    public int batteryLevel;
    public boolean paused;
    public boolean demoMode;
    public int endFrame;
    public int currentIndex;
	public boolean cameraMoved;
    public int lineCount;
	public int currentPart;
	public int partCount;
    public int previousState;
	public float cameraDistance;
	public Camera camera;
	public Transform transform;
	public float[] matrixValues;
	public int readOffset;
	public Car board;
	public float aspectRatio;
    public int bgColor;
    public boolean hasPendingAction;
    public int elapsed;
    public int nextIndex;
    public int swapTime;
    public boolean onGround;
    public boolean onWall;
    public Car activeMenu;
    public Car commandQueue;
    public boolean showDetails;
    public boolean failed;
    public String[] entryNames;
    public String postText;
    public String playerName;
    public String buttonText;
    public String[] keypadLabels;
    public boolean connected;
    public int retryCount;
    public boolean backlightOn;
    public boolean suspended;
    public int entryIndex;
	public char currentChar;
    public int charIndex;
    public int charCount;
    public String inputText;
    public boolean nameMode;

	/**
	 * Maps the three mode names to 2, 1 and 3 by equals(), so any equal string matches, not just
	 * these instances.
	 */
	public static void readCode(String value)
	{
		if (value != null)
		{
			int transportCode;
			if (value.equals(modeNameSpr))
			{
				transportCode = 2;
			}
			else if (value.equals(modeNameCng))
			{
				transportCode = 3;
			}
			else if (value.equals(modeNameIpc))
			{
				transportCode = 1;
			}
			else
			{
				// Any non-null string that is not one of the three names stores -99.
				transportCode = -99;
			}
			bonusType = transportCode;
		}
	}
	
    /**
     * Null only clears suspended. Otherwise the transformed name is compared by reference (!=), so
     * a different String object with the same text still copies the first 15 characters into
     * board.fontWidths and calls resetProfile.
     */
    public final void setVersion(String str)
    {
    	if (str == null)
    	{
    		suspended = false;
    		return;
    	}
    	suspended = true;
    	str = transformText(str);
    	if (str != playerName)
    	{
    		playerName = str;
    		for(int i = 0; i < 15; i++)
    		{
    			board.fontWidths[i] = playerName.charAt(i);
    		}
    		board.resetProfile();
    	}
    }

    /**
     * On success the first 10 non-null entry names are run through transformText, busy is set and
     * frameCounter restarts at 0; on failure failed is set, entryIndex returns to 0 and busy is
     * cleared.
     */
    public final void setReadyState(boolean flag)
    {
    	if (backlightOn)
    	{
    		return;
    	}
    	if (flag)
    	{
    		for(int i = 0; i < 10; i++)
    		{
    			if(entryNames[i] != null)
    			{
    				entryNames[i] = transformText(entryNames[i]);
    			}
    		}
    		busy = true;
    		frameCounter = 0;
    		return;
    	}
    	failed = true;
    	entryIndex = 0;
    	busy = false;
    }

    /**
     * charCount becomes 2 when flag is false and 3 when it is true. Only when flag is false and
     * buf is non-null is the text wrapped and the paging reset to part 0 of 6.
     */
    public final void setReviewText(String buf, boolean flag)
    {
    	int i;

    	inputText = buf;
		if(!flag) 
		{
			if(buf != null)
			{
				// Wraps to 5 pixels less than the screen width and a quarter of its height, e.g.
				// 320 >> 2 = 80.
				lineCount = font.wrapLines(buf, 0, buf.length(), screenWidth - 5, screenHeight >> 2, 1, 0);
				currentPart = 0;
				partCount = 6;
			}
			i = 2;	
		}
		else 
		{
			i = 3;	
		}
		charCount = i;
    }
    
    
    /**
     * Indices 0 to 4 pick a two-letter language code; any other index falls back to "en".
     */
    private static void setLocale(int index)
    {
        String locale = new String("");
        switch(index)
        {
            case 0: locale = "en"; break;
            case 1: locale = "fr"; break;
            case 2: locale = "it"; break;
            case 3: locale = "de"; break;
            case 4: locale = "es"; break;
            default: locale = "en"; break;
        }
        midlet.setLanguage(locale);
    }

    /**
     * Unlike setVersion this stops at the name's own length, so a name shorter than 15 characters
     * copies only what it has before resetProfile.
     */
    private void copyNameToBuffer()
    {
    	if(backlightOn)
    	{
    		return;
    	}
    	else
    	{
    		char[] nameChars = playerName.toCharArray();
    		for(int i = 0; i < 15 && i < nameChars.length; i++)
    		{
    			board.fontWidths[i] = nameChars[i];
    		}
    		board.resetProfile();
    	}
    }
    
    /**
     * The parameter failed hides the field, so this.failed is needed to reach the flag. A
     * connection error sets only the field; otherwise busy is set, and the parameter decides
     * between restarting frameCounter (true) and hiding the details (false).
     */
    public final void setFailure(boolean failed, boolean isConnectionError)
    {	
    	if (backlightOn)
    	{
    		return;
    	}
    	else
    	{
    		showDetails = true;
    		if (!isConnectionError)
    		{
    			if (failed)
    			{
    				busy = true;
					frameCounter = 0;
    			}
    			else
    			{
    				busy = true;
    				showDetails = false;
    			}
    			return;
    		}
    		else
    		{
    			this.failed = true;
    		}
    	}
    }

    /**
     * A reason of 0 or more counts as success. If board.carModel is 1 it goes back to 0 with a
     * profile reset and the message is not wrapped; a negative reason marks failure and puts
     * carModel to 1.
     */
    public final void setActive(int reason, String msg)
    {
    	if (backlightOn)
    	{
    		return;
    	}
    	else
    	{
    		msg = transformText(msg);
    		buttonText = msg;
    		if(reason >= 0) 
    		{   
    			busy = true;
    			if(board.carModel == 1)
    			{
    				board.carModel = 0;
    				board.resetProfile();
    				return;
    			}
    			else
    			{
    				// Wrap height is half the screen plus 15, e.g. 320 gives 175.
    				lineCount = font.wrapLines(msg, 0, msg.length(), screenWidth - 5, (screenHeight >> 1) + 15, 1, 0);
    				currentPart = 0;
    				partCount = 6;
    			}
    		}
    		else 
    		{
    			failed = true;
    			busy = false;
    			board.carModel = 1;
    			board.resetProfile();
    		}
    	}
    }
    

    /**
     * With nameMode false, charIndex never advances and the offset itself becomes the char. After
     * the last label character it wraps to 0.
     */
    private void advanceTypedChar(int offset)
    {
        if(charIndex < keypadLabels[offset].length())
        {
        	// With nameMode true and a label of three characters, successive presses give its
        	// characters at 0, 1 and 2, and the check below then returns charIndex to 0.
        	char current = nameMode ? keypadLabels[offset].charAt(charIndex++) : (char)offset;
            currentChar = current;
        }
        
        if(charIndex == keypadLabels[offset].length())
        {
            charIndex = 0;
        }
    }

    /**
     * Each result is one bit or 0: number keys 0 to 9 take bits 16 to 25 in order, star 0x20,
     * pound 0x10, and the listed negative codes the low bits. An unknown code gives 0, which adds
     * nothing when masks are ORed.
     */
    private static int keyToMask(int code)
    {
    	switch(code) 
    	{
    	case KEY_NUM0:     return 0x10000;
    	case KEY_NUM1:     return 0x20000;
    	case KEY_NUM2:     return 0x40000;
    	case KEY_NUM3:     return 0x80000;
    	case KEY_NUM4:     return 0x100000;
    	case KEY_NUM5:     return 0x200000;
    	case KEY_NUM6:     return 0x400000;
    	case KEY_NUM7:     return 0x800000;
    	case KEY_NUM8:     return 0x1000000;
    	case KEY_NUM9:     return 0x2000000;
        case -1:           return 0x01;
        case -2:           return 0x02;
        case -3:           return 0x04;
        case -4:           return 0x08;
        case -6:           return 0x80;
        case -7:           return 0x40;
        case KEY_STAR:     return 0x20;
        case KEY_POUND:    return 0x10;
        case -5:           return 0x100;
        case -8:           return 0x400;
        }
        return 0;
    }
    
    /**
     * Only the masks of number keys 4 to 7 give an index, in the order 0, 3, 1, 2; every other
     * value gives -1.
     */
    private static int maskToIndex(int mask)
    {
    	switch(mask)
    	{
    		case 0x100000: return 0;	
    		case 0x200000: return 3;
    		case 0x400000: return 1;
    		case 0x800000: return 2;		
    	}
    	return -1;
    }

	// interpolates between two 16-bit angles along the shorter way round
	private static int lerpWrapped(int start, int end, int t)
	{
		// t is a fraction where 0x10000 is the whole way. Example: start 0xF000, end 0x1000, t
		// 0x8000: end becomes 0x11000, delta is 0x1000 and the result is 0x10000, so it is not
		// brought back into 0..0xFFFF.
		int delta;
		
		if(start < end) 
		{
			while(end - start > 0x8000) 
			{ 
				end -= 0x10000; 
			}
		}
		else if(start > end) 
		{
			while(start - end > 0x8000) 
			{ 
				end += 0x10000;
			}
		}
		delta = ((end - start) * t) >> 16;
		end = start + delta;
		return end;
	}
	
    /**
     * Moves posRaw forward with wrap-around, skipping entries whose trackSegment is 0, then
     * applies the new entry. The menu needs at least one entry with a non-zero trackSegment, or
     * the loop does not end.
     */
    private void selectNextItem()
    {
    	boolean validItemFound = false;
    	do
    	{
   			this.activeMenu.posRaw++;
   			if (this.activeMenu.posRaw >= this.activeMenu.nodeCount)
   			{
   				this.activeMenu.posRaw = 0;
   			}
   			if (this.activeMenu.carsList[this.activeMenu.posRaw].trackSegment != 0)
   			{
   				validItemFound = true;
   			}
    	} 
    	while (!validItemFound);
    	selectCurrentNode();
    }
     
    /**
     * Same as selectNextItem but moving backwards, wrapping from 0 to nodeCount - 1.
     */
    private void selectPrevItem() 
    {
    	boolean validItemFound = false;
    	do
    	{
    		this.activeMenu.posRaw--;
    		if (this.activeMenu.posRaw < 0)
    		{
    			this.activeMenu.posRaw = this.activeMenu.nodeCount - 1;
    		}
    		if(this.activeMenu.carsList[this.activeMenu.posRaw].trackSegment != 0)
    		{
    			validItemFound = true;
    		}
    	}
    	while (!validItemFound);
    	selectCurrentNode();
    }

    /**
     * Success clears busy and sets failed. On failure busy is set, and postText gets either null,
     * with failed also set, or the transformed message.
     */
    public final void setPostAsync(boolean success, String msg)
    {
    	if (backlightOn)
    	{
    		return;
    	}
    	else
    	{
    		if(success)
    		{
    			busy = false;
    			failed = true;
    			return;
    		}
    		if(msg == null)
    		{
    			failed = true;
    			msg = null;
    			busy = true;
    		}
    		else
    		{
    			busy = true;
    			msg = transformText(msg);
    		}
    		postText = msg;
    	}
    }
	
	/**
	 * Maps a level to an RGB color. Example: 6400 gives red 127 and green 128 + 36 = 164, so
	 * 0x7FA400; 19200 gives red clamped to 255 and green 200 - 100 = 100, so 0xFF6400.
	 */
	private int levelToColor(int level)
	{
		int r, g, b;
		
		if (level < 0)
			return 0x8000;
		
		if (level > 25600)
		{
			// blinks between bright and dark red
			if ((frameCounter & 0x100) == 0)
				r = 0x00FF0000;
			else
				r = 0x00800000;
		}
		else
		{
			r = 255 * level / 12800;
			if (r > 255) r = 255;
			
			if (level < 12800)
				g = 128 + 72 * level/12800;
			else
				g = 200 - 200 * (level-12800)/12800;
			if (g<0) g = 0;
			if (g>255) g = 255;
			b = 0;
			
			r <<= 16;
			g <<= 8;
			
			r |= g;
			r |= b;
		}
		
		return r;
	}

	/**
	 * Approximates the angle of (x, y) linearly in (x - |y|) / (x + |y|). Traced results:
	 * (0x10000, 0) gives 0, (0x10000, 0x10000) gives 0x200000, (-0x10000, 0) gives 0x800000; a
	 * negative y negates the result.
	 */
	public static int fixedAtan2(int y, int x)
	{
		int angle = 3 * 0x200000;
		// Only 0 <= x < 0x10000 counts as zero here, since a negative x shifts to -1; in that case
		// y alone picks 0 or plus or minus 0x400000.
		if (x >> 16 != 0)
		{
			int absY;
			if (y >= 0)
				absY = y;
			else
				absY = -y;
			int result;
			int ratio;
			if (x >= 0)
			{
				result = 0;
				if (x + absY >> 16 != 0)
				{
					// The divisor is the sum shifted down 16 bits, so ratio keeps 16 fraction
					// bits; after >> 8, a value of 256 times 8192 spans the whole 0x200000 step.
					ratio = (x - absY) / (x + absY >> 16);
					angle = 0x200000;
					result = angle - 8192 * (ratio >> 8);
				}
			}
			else
			{
				result = 0;
				if (absY - x >> 16 != 0)
				{
					ratio = (x + absY) / (absY - x >> 16);
					result = angle - 8192 * (ratio >> 8);
				}
			}
			if (y >= 0)
				return result;
			return -result;
		}
		if (y >> 16 != 0)
		{
			if (y < 0)
				return -0x400000;
			return 0x400000;
		}
		return 0;
	}
	
	// interpolates across three 16-bit angles, each step taken the shorter way round
	private static int lerpSegments(int a, int middle, int b, int t1, int t2)
	{
		// Each pair is brought within 0x8000 of the one before it. The a-to-middle span is scaled
		// by t2 and the middle-to-b span by t1, e.g. 0, 0x4000, 0x8000 with both at 0x8000 gives
		// 0x4000.
		int value, factor1, factor2;
		
		if (a < middle)
			while (middle - a > 0x8000) middle -= 0x10000;
		else if (a > middle)
			while (a - middle > 0x8000) middle += 0x10000;
		
		if (middle < b)
			while (b - middle > 0x8000) b -= 0x10000;
		else if (middle > b)
			while (middle - b > 0x8000) b += 0x10000;
		
		factor1 = (middle - a) * t2 >> 16;
		factor2 = (b - middle) * t1 >> 16;
		value = a + factor1 + factor2;
		
		return value;
	}
	
	// reads one of two 16-bit values packed into each int
	public final int getHalfword(int pos, int index)
	{
		// Index 0 reads the low half of spriteTable[pos]. Index 1 reads the high half of
		// spriteTable[pos + 1], and index 2 its low half. The high half is masked, so both halves
		// come back as 0..0xFFFF.
		index++;
		// Index 3 reads the high half of spriteTable[pos + 2] and index 4 its low half, so each
		// two indices past 0 move one int further.
		pos += index >> 1;
		
		return (index & 1) != 0 ? spriteTable[pos] & 0xFFFF : (spriteTable[pos] >> 16) & 0xFFFF;
	}

    public final char readChar(int index)
    {
        // Reads the byte at the shared cursor in row index and moves it on by one; a signed byte
        // -1 comes back as 255.
        int value = rawData[index][readOffset];
        readOffset++;
        if (value < 0)
        {
            value += 256;
        }
        return (char)value;
    }

    // little-endian 16-bit read
    public final short readShort(int index)
    {
        // Bytes 0x34 then 0x12 give 0x1234; 0xFF, 0xFF gives -1 after the short cast. The row
        // needs at least two bytes left at readOffset.
        int low = rawData[index][readOffset];
        int high = rawData[index][readOffset + 1];
        if (low < 0)
        {
            low += 256;
        }
        if (high < 0)
        {
            high += 256;
        }
        readOffset += 2;
        return (short)(low & 0xff | (high & 0xff) << 8);
    }

    /**
     * Net effect: onGround is true, onWall is false, nextIndex is stored, and swapTime is 2000
     * past elapsed.
     */
    private void queueCarSwap(int index)
    {
        this.onGround = false;
        this.onWall = false;

        this.onWall = true;

        if(this.onWall)
        {
            this.onGround = true;
            this.onWall = false;
            this.nextIndex = index;
            this.swapTime = this.elapsed + 2000;
        }
    }

    /**
     * If bit 0x10 of the entry's trackSegment is clear and any of bits 20 to 24 are set, the
     * entry's posRaw goes into a color slot of commandQueue and a pending action is flagged; if
     * bit 0x10 is set, a car swap is queued with that posRaw.
     */
    private void selectCurrentNode()
    {
    	Car curItem;
    	int action;
    	int maskedAction;
    	int colorIndex;
    	
		curItem = this.activeMenu.carsList[this.activeMenu.posRaw];
		action = curItem.trackSegment;
		if((action & 0x10) == 0)
		{
			maskedAction = action & 0x1F00000;
			if(maskedAction != 0)
			{
				colorIndex = maskToIndex(action);
				this.commandQueue.setColorSlot(colorIndex, curItem.posRaw);
				this.hasPendingAction = true;
				this.bgColor = 0;
			} 
        } 
		else
		{
			queueCarSwap(curItem.posRaw);
		}
		// Runs on both branches, so every selection pushes swapTime 2000 past elapsed.
		this.swapTime = this.elapsed + 2000;			
    }
    
    /**
     * While previousState is 2, codes 1, 3 and 4 are refused; every other code is let through.
     */
    private boolean isInputAllowed(int keyCode)
    {
        if((this.previousState == 2) && 
            ((keyCode == 4) || (keyCode == 1) || (keyCode == 3)))
        {
            return false;
        }
        return true;
    }
    
    private boolean isIdle() 
    {
    	return !this.busy && !this.failed;
    }

    /**
     * Both flags are cleared even when canRequest is false, so a refused request leaves isIdle
     * true. expectedCode and loadStep are set before startLoader is called.
     */
    private boolean startRequest(int expectedCode)
    {
    	if (backlightOn)
    	{
    		return false;
    	}
    	else
    	{	
    		busy = failed = false;
    		if (canRequest)
    		{
                this.expectedCode = expectedCode;
                loadStep = 1;
                startLoader();
    			return true;
    		}
    		return false;
    	}
    }

    /**
     * When not connected it fails at once, with failed set and busy clear; otherwise the loader
     * starts at step 3 with 5 retries.
     */
    private boolean startSecondaryRequest(boolean startSecond)
    {
    	
    	if (backlightOn)
    	{
    		return false;
    	}
    	else
    	{
			busy = failed = false;
    		if(connected)
    		{
    			loadStep = 3;	
    			retryCount = 5;
    			startLoader();
    			return true;
    		}
    		else
    		{
    			busy = false;
    			failed = true;
    			return false;
    		}
    	}
    	
    }
    
    private boolean isCurrentAboveLimit()
    {
    	// Strictly greater, so a value equal to heightOffset is not above the limit.
    	return (this.activeMenu.carsList[this.activeMenu.posRaw].posRaw > this.board.heightOffset);
    }

	// maps a character to its index in the font's glyph table
	private int encodeChar(int ch)
	{
		int[] codes =
		{
			0xDF, 0xC2, 0xCA, 0xCE, 0xD4, 0xDB, 0xC1, 
			0xC9, 0xCD, 0xD3, 0xDA, 0xC0, 0xC8, 0xCC, 
			0xD2, 0xD9, 0xC4, 0xCB, 0xCF, 0xD6,
			0xDC, 0xD1, 0xC7, 0xF4, 0xBF, 0xA1, 0xA9,
			0xB0, 0xAB, 0xBB, 0x201E, 0xAE, 0x20,
			0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27,
			0x28, 0x29, 0xA3, 0x2B, 0x2C, 0x2D, 0x2E,
			0x2F, 0x30, 0x31, 0x32, 0x33, 0x34, 0x35,
			0x36, 0x37, 0x38, 0x39, 0x3A, 0x3B, 0x20AC,
			0x200B, 0x82, 0x3F, 0x40, 0x41, 0x42,
			0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49,
			0x4A, 0x4B, 0x4C, 0x4D, 0x4E, 0x4F, 0x50,
			0x51, 0x52, 0x53, 0x54, 0x55, 0x56, 0x57,
			0x58, 0x59, 0x5A, 0xE2, 0x5C, 0xE7, 0xF1,
			0x5F, 0x2019, 0x61, 0x62, 0x63, 0x64, 0x65,
			0x66, 0x67, 0x68, 0x69, 0x6A, 0x6B, 0x6C,
			0x6D, 0x6E, 0x6F, 0x70, 0x71, 0x72, 0x73,
			0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7A,
			0xEA, 0xEE, 0xFB,
			
			0xE1, 0xE9, 0xED, 0xF3, 0xFA, // acute accents
			
			0xE0, 0xE8, 0xEC, 0xF2, 0xF9, // grave accents
			
			0xE4, 0xEB, 0xEF, 0xF6, 0xFC, // diaeresis
			
			0x201D, 0xA0
		};
		int[] unicode =
		{
			999999,  0xC2, 0xCA, 0xCE, 0xD4, 0xDB, 0xC1,
			0xC9, 0xCD, 0xD3, 0xDA, 0xC0, 0xC8, 0xCC,
			0xD2, 0xD9, 0xC4, 0xCB, 0xCF, 0xD6,
			0xDC, 0xD1, 0xC7, 0xF4, 0xBF, 0xA1, 0xA9,
			0xB0, 0xAB, 0xBB, 0x201E, 0xAE, 0x20,
			0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27,
			0x28, 0x29, 0xA3, 0x2B, 0x2C, 0x2D, 0x2E,
			0x2F, 0x30, 0x31, 0x32, 0x33, 0x34, 0x35,
			0x36, 0x37, 0x38, 0x39, 0x3A, 0x3B, 0x20AC,
			0x200B, 0x82, 0x3F, 0x40, 0x41, 0x42,
			0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49,
			0x4A, 0x4B, 0x4C, 0x4D, 0x4E, 0x4F, 0x50,
			0x51, 0x52, 0x53, 0x54, 0x55, 0x56, 0x57,
			0x58, 0x59, 0x5A, 0xE2, 0x5C, 0xE7, 0xF1,
			0x5F, 0x2019, 0x61, 0x62, 0x63, 0x64, 0x65,
			0x66, 0x67, 0x68, 0x69, 0x6A, 0x6B, 0x6C,
			0x6D, 0x6E, 0x6F, 0x70, 0x71, 0x72, 0x73,
			0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7A,
			0xEA, 0xEE, 0xFB,
			
			0xE1, 0xE9, 0xED, 0xF3, 0xFA, // acute accents
			
			0xE0, 0xE8, 0xEC, 0xF2, 0xF9, // grave accents
			
			0xE4, 0xEB, 0xEF, 0xF6, 0xFC, // diaeresis
			
			0x201D, 0xA0, 0xDF, // eszett
			
			0x20AC, // the ordinary Euro symbol!
			
			0x201C // left double quotation mark
		};
		
		
		// Only the low 16 bits of ch are compared here.
		if (0x201C == (char)ch)
		{
			return encodeChar('"');
		}
		// The position found in the unicode table is the glyph index, and only its first 146
		// entries are searched.
		for(int i = 0; i < 146; i++) 
		{
			if(ch == unicode[i])
			{
				return i;
			}
		}
		
		switch (ch)
		{
			// Each substitute is a character the search above finds, so these recursions go one
			// level deep; anything not listed ends as the index of a space.
			case 0x85: return encodeChar('_');
			case 0x91: return encodeChar('\'');
			case 0x92: return encodeChar('\'');
			case 0x93: return encodeChar('"');
			case 0x94: return encodeChar('"');
			case 0x96: return encodeChar('-');
			case 0xBA: return encodeChar(176);
			
			case 0x2013: return encodeChar('-');
			case 0x201C: return encodeChar('"');
			case 0x201D: return encodeChar('"');
		}

		
		return encodeChar(' ');
	}
	
    /**
     * Logs only when i is 0, as "<s> Line=<k> Error: <s1>".
     */
    public static void logAssertFailure(int i, String s, int k, String s1)
    {
        if(i == 0)
        {
            logOrPrompt("Assert", (new StringBuffer()).append(s).append(" Line=").append(k).append(" Error: ").append(s1).toString());
        }
    }

    /**
     * Logs when flag is false, without an error text.
     */
    public static void logAssertBool(boolean flag, String s, int i)
    {
        if(!flag)
        {
            logOrPrompt("Assert", (new StringBuffer()).append(s).append(" Line=").append(i).toString());
        }
    }

    public static void logAssertLine(int i, String s, int k)
    {
        if(i == 0)
        {
            logOrPrompt("Assert", (new StringBuffer()).append(s).append(" Line=").append(k).toString());
        }
    }

    /**
     * Null or "NONE" leaves the current propMeshes as they were.
     */
    private void loadPropMeshes(String str)
    {
        if(str != null && !str.equals("NONE"))
        {
            propMeshes = loadMeshes(str);
        }
    }

    // builds the vertex rows of a ribbon along a path; the width profile is blended between segments
    private void buildRibbonVertices(int ctrlPts[], int ctrlCount, short coords[], int widthCurve[], int widthOff, 
            	int widthCount, boolean closed, short outVerts[],
            	int numSegments, int segStarts[], int segIdx[])
    {
        int segmentVertCount;
        int segVertA;
        int segVertB;
        int curSeg;
        float segOfCurVert;
        float curSegSpanningWidth;
        int x;
        int y;
        int z;
        float x2;
        float y2;
        
        float dir[] = new float[2];
        float tmp[] = new float[3];
        
        segVertA = widthOff + segIdx[0] * widthCount;
        segOfCurVert = 0.0F;
        segVertB = segVertA;
        segmentVertCount = ctrlCount;
        curSeg = 0;
        for(int i = 0; i < ctrlCount; i++)
        {
            int coordBase = i * 6;
            // horizontal direction from the control point to the path point, normalised
            dir[0] = (float)coords[coordBase + 0] * 0.03125F - (float)ctrlPts[i * 5 + 0] * 0.00390625F;
            dir[1] = (float)coords[coordBase + 1] * 0.03125F - (float)ctrlPts[i * 5 + 1] * 0.00390625F;

            // invSqrt of the squared length, so multiplying scales dir to unit length.
            curSegSpanningWidth = invSqrt(dir[0] * dir[0] + dir[1] * dir[1]);
            dir[0] *= curSegSpanningWidth;
            dir[1] *= curSegSpanningWidth;

            // Example with segStarts {0, 10} and 2 segments: at i = 0 segment 1 starts and blends
            // profile segIdx[0] toward segIdx[1] over 10 points, so i = 4 gets (10 - 6) / 10 =
            // 0.4. From i = 10 the last segment blends a profile with itself.
            if(curSeg < numSegments)
            {
                if(i >= segStarts[curSeg])
                {
                    curSeg++;
                    segOfCurVert = 0.0F;
                    if(curSeg != numSegments)
                    {
                        segmentVertCount = segStarts[curSeg] - segStarts[curSeg - 1];
                        segVertA = widthOff + segIdx[curSeg - 1] * widthCount;
                        segVertB = widthOff + segIdx[curSeg] * widthCount;
                    } else
                    {
                        segmentVertCount = ctrlCount - segStarts[curSeg - 1];
                        segVertA = widthOff + segIdx[curSeg - 1] * widthCount;
                        segVertB = segVertA;
                    }
                } else
                {
                    segOfCurVert = (float)(segmentVertCount - (segStarts[curSeg] - i)) / (float)segmentVertCount;
                }
            }

            for(int j = 0; j < widthCount; j++)
            {	
                int idxA = (j + segVertA) * 2;
                int idxB = (j + segVertB) * 2;
                x2 = (float)widthCurve[idxA + 0] + segOfCurVert * (float)(widthCurve[idxB + 0] - widthCurve[idxA + 0]);
                y2 = (float)widthCurve[idxA + 1] + segOfCurVert * (float)(widthCurve[idxB + 1] - widthCurve[idxA + 1]);

                tmp[0] = dir[0] * x2;
                tmp[1] = dir[1] * x2;
                tmp[2] = y2;

                tmp[0] *= 0.00390625F;
                tmp[1] *= 0.00390625F;
                tmp[2] *= 0.00390625F;
                
                // An open ribbon sits on coords 3 to 5, a closed one on coords 0 to 2, the same
                // point the direction was measured to.
                if(!closed)
                {
                    tmp[0] += (float)coords[coordBase + 3] * 0.03125F;
                    tmp[1] += (float)coords[coordBase + 4] * 0.03125F;
                    tmp[2] += (float)coords[coordBase + 5] * 0.03125F;
                } else
                {
                    tmp[0] += (float)coords[coordBase + 0] * 0.03125F;
                    tmp[1] += (float)coords[coordBase + 1] * 0.03125F;
                    tmp[2] += (float)coords[coordBase + 2] * 0.03125F;
                }

                int outIdx = i * widthCount * 3 + j * 3;
                // The 32 undoes the 1/32 path scale, so path coordinates keep their units and
                // width values come out divided by 8, e.g. 256 becomes 32.
                outVerts[outIdx + 0] = (short)(int)(tmp[0] * 32F);
                outVerts[outIdx + 1] = (short)(int)(tmp[1] * 32F);
                outVerts[outIdx + 2] = (short)(int)(tmp[2] * 32F);
            }
        }

        // the last three rows repeat the first one
        int l = ctrlCount - 1;

        // Rows ctrlCount - 1, ctrlCount - 2 and ctrlCount - 3 are overwritten, so ctrlCount must
        // be at least 3 or the last pass writes at a negative index.
        for(x = 0; x < widthCount; x++)
        {
        	z = l * widthCount;
        	outVerts[x * 3 + z * 3] = outVerts[x * 3];
        	outVerts[x * 3 + z * 3 + 1] = outVerts[x * 3 + 1];
        	outVerts[x * 3 + z * 3 + 2] = outVerts[x * 3 + 2];
        }

        l = (l - 1);
        for(x = 0; x < widthCount; x++)
        {
        	z = l * widthCount;
        	outVerts[x * 3 + z * 3] = outVerts[x * 3];
        	outVerts[x * 3 + z * 3 + 1] = outVerts[x * 3 + 1];
        	outVerts[x * 3 + z * 3 + 2] = outVerts[x * 3 + 2];
        }

        for(x = 0; x < widthCount; x++)
        {
        	y = (l - 1);
        	z = y * widthCount;
        	outVerts[x * 3 + z * 3] = outVerts[x * 3];
        	outVerts[x * 3 + z * 3 + 1] = outVerts[x * 3 + 1];
        	outVerts[x * 3 + z * 3 + 2] = outVerts[x * 3 + 2];
        }
    }
}
