package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.CompositingMode;

public final class Game extends Canvas implements Runnable {
    /**
     * Set true by showHint right after debugText receives a new hint. It is volatile, so a write
     * here is visible to other threads.
     */
    public volatile boolean busy;
    /**
     * showHint compares its argument with this value. A match publishes a hint; any other value
     * sets failed.
     */
    public volatile int expectedCode;
    /**
     * drawLoadingBar reads frameSets[carModel / 2][bestScore] as an index into strings.
     */
    public int[][] frameSets;
    /**
     * Indexed as [carIndex][track type] in drawLevelInfo for the prize shown when the race
     * position is positive.
     */
    public int[][] costTable;
    /**
     * Selects the text set. Value 1 uses strings 128..132 for hints and strings[141] in the menu;
     * values 2 and 3 use strings[179] and strings[180] in the menu.
     */
    public static int bonusType;
    public static Graphics screenGraphics;
    public int stateTime;
    public Car font;
    public long timerStart;
    public long timerLast;
    public CompositingMode compositingMode;
    public int[] spriteTable;
    /**
     * Images drawn by drawClippedImage, indexed the same way as altImages.
     */
    public Image[] images;
    public byte[][] rawData;
    public Image[] altImages;
    public int screenWidth;
    public int screenHeight;
    public boolean paused;
    /**
     * viewX, viewY, clipWidth and clipHeight give the viewport that drawClippedImage trims every
     * clip to.
     */
    public int viewX;
    public int viewY;
    public int clipWidth;
    public int clipHeight;
    public int[] checkpoints;
    public int animTick;
    public int animIndex;
    public Graphics backGraphics;
    public short colorKey;
    /**
     * drawLoadingBar checks this against 1, 2 and 4 to choose the line argument for strings[65].
     */
    public int configVersion;
    /**
     * Loading progress out of 12. Below 12 drawLoadingBar shows the bar, and negative values count
     * up toward 0.
     */
    public int loadingStage;
    public int menuIndex;
    public Car board;
    public Car cameraNode;
    public short[] trackPoints;
    public short[] altTrackPoints;
    /**
     * Highlighted row of the language list, with rows 34 pixels apart starting at y 13.
     */
    public int cursorRow;
    public String[] strings;
    /**
     * Scratch output of formatTime and drawLevelInfo, overwritten by the next such call.
     */
    public String tempText;
    /**
     * drawSceneTransition draws only while this is strictly between 0 and 3000.
     */
    public int cmdDelay;
    /**
     * Stage selector for drawSceneTransition. Stages 0, 5 and -99 advance it by themselves.
     */
    public int exitY;
    public int carIndex;
    public Car activeMenu;
    public boolean ignoreInput;
    public boolean failed;
    public String playerName;
    public String debugText;
    /**
     * lastKey and lastKeyTime decide whether a repeated key keeps cycling the same slot in
     * handleKeyInput.
     */
    public int lastKey;
    public int lastKeyTime;
    /**
     * Index of the last written slot in codeChars. It ranges from -1 up to 9.
     */
    public int codeLength;
    public int drawColor;
    public int grayColor;
    public boolean backlightOn;
    public boolean suspended;
    public int[] startDeltas;
    public int[] endDeltas;
    public int[] controlDeltas;
    /**
     * Index of the last written slot in nameChars. It follows the same rules as codeLength.
     */
    public int nameLength;
    /**
     * Value written into the active buffer. It resets to a space whenever handleKeyInput opens a
     * new slot.
     */
    public char currentChar;
    public int charIndex;
    public int charCount;
    /**
     * True selects nameChars with a 1000-unit repeat window. False selects codeChars with a
     * 60-unit window and writes digits as characters.
     */
    public boolean nameMode;
    /**
     * Zero highlights the first row in drawNameEntry and drawMenuOptions; any other value
     * highlights the second row.
     */
    public int charOffset;
    public char[] nameChars;
    public char[] codeChars;

    /**
     * 按时间在关键帧之间插值，负时间的关键帧标记分段时间点
     */
    private boolean  interpolateSpanFlat(int[] result,int time,short[][] data,int rowCount){
        if(rowCount > 0){
            int index1;
            int index2;
            int splitIndex;
            int splitTime=-1;
            if(time < 0){
                // A negative time is treated as its absolute value, so time -t gives the same
                // output as t.
                time=-time;
            }
            // The index from findIndexValueInArray is taken as the start keyframe and compared in
            // whole units through time >> 16.
            index1=findIndexValueInArray(data,rowCount,time >> 16);
            // At the last row both ends are the same row, so startTime equals endTime and the
            // row's values are copied without blending.
            if(index1==rowCount-1){
                index2=index1;
            }else{
                index2=index1+1;
            }
            if(data[index2][0]<0){
                // The split row stores its time negated, so negating it gives back the split time
                // in whole units.
                splitTime=-1 * data[index2][0];
                splitIndex=index2;
                index2 += 1;
                // The row after a split must have a non-negative time. A second negative row sends
                // false to assertIf.
                if(data[index2][0]<0){
                    assertIf(false,"d:\\ptotest\\ff_fugitive_low\\src\\game_state_cutscene_share_java.hpp",433);
                }else{
                    assertIf(true,"d:\\ptotest\\ff_fugitive_low\\src\\game_state_cutscene_share_java.hpp",433);
                }
            }else{
                splitIndex=-1;
            }
            int value2;
            int startTime=data[index1][0];
            int endTime=data[index2][0];
            if(startTime != endTime){
                // right shift 16bit=65536,left shift 3 bits=8
                if(splitIndex != -1){
                    if((time >> 16) >= splitTime){
                        // The split sits at the middle of the parameter, 8192 out of 16384.
                        // Example: startTime 10, splitTime 20, endTime 30, time 25<<16 gives 8192
                        // + (5<<16)/(10<<3) = 8192 + 4096 = 12288.
                        value2=8192 + (time - (splitTime << 16))/((endTime - splitTime) << 3);
                    }else{
                        // Before the split the parameter runs from 0 to 8192. Example: startTime
                        // 10, splitTime 20, time 15<<16 gives (5<<16)/(10<<3) = 327680/80 = 4096.
                        value2=(time-(startTime << 16))/((splitTime-startTime) << 3);
                    }

                    // The two weights come from sinAngle and interpolateSin at the same parameter,
                    // and slopeData uses them to mix the start, split and end values of each
                    // column.
                    int cosValue=(32768-(sinAngle(value2) << 1)) << 1;
                    int sinValue=interpolateSin(value2) << 1 << 1;
                    result[0]=slopeData(data[index1][1],data[splitIndex][1],data[index2][1],cosValue,sinValue);
                    result[1]=slopeData(data[index1][2],data[splitIndex][2],data[index2][2],cosValue,sinValue);
                    value2=slopeData(data[index1][3],data[splitIndex][3],data[index2][3],cosValue,sinValue);
                }else{
                    // 线性插值
                    value2=(((time - (startTime << 16)))/(endTime - startTime));
                    result[0]=lerp(data[index1][1],data[index2][1],value2);
                    result[1]=lerp(data[index1][2],data[index2][2],value2);
                    value2=lerp(data[index1][3],data[index2][3],value2);
                }
            }else{
                // When both ends share a time, the end row is copied as is. This also covers the
                // last row, so times past the final keyframe hold its values.
                result[0]=data[index2][1];
                value2=data[index2][3];
                result[1]=data[index2][2];
            }
            // Column 3 goes through value2 in every branch, so result[2] is written last for all
            // three cases.
            result[2]=value2;
            return true;
        }
        return false;
    }

    /**
     * 按时间在关键帧之间插值，负时间的关键帧为曲线控制点
     */
    private boolean interpolateSpanEdges(int[] dest,int time,short[][] data,int rowCount){
        if(rowCount > 0){
            int index1;
            int control1Index;
            int endIndex;
            if(time < 0){
                time = -time;
            }
            // Only the whole part of time is used to pick the start row, and the fraction sets the
            // position inside the span.
            index1=findIndexValueInArray(data,rowCount,time >> 16);
            if(index1 != rowCount - 1){
                control1Index=index1+1;
            }else{
                control1Index=index1;
            }
            int control2Index=-1;
            // One negative row acts as both control points, because control2Index falls back to control1Index.
            // Two negative rows give separate control points, and the end keyframe sits after
            // them.
            if(data[control1Index][0]<0){
                control2Index=control1Index+1;
                if(data[control2Index][0]<0){
                    endIndex=control2Index + 1;
                }else{
                    endIndex=control2Index;
                    control2Index=control1Index;
                }
                // The end row must have a non-negative time. A third negative row in a row sends
                // false to assertIf.
                if(data[endIndex][0]<0){
                    assertIf(false,"d:\\ptotest\\ff_fugitive_low\\src\\game_state_cutscene_share_java.hpp",368);
                }else{
                    assertIf(true,"d:\\ptotest\\ff_fugitive_low\\src\\game_state_cutscene_share_java.hpp",368);
                }
            }else{
                endIndex=control1Index;
                // The -1 marks that no control rows exist, which picks the plain linear branch
                // below.
                control1Index=-1;
            }
            int startTime=data[index1][0];
            int endTime=data[endIndex][0];

            int value;
            if(startTime != endTime){
                int weight;
                int base;
                int delta;
                if(control1Index != -1){
                    int i=0;
                    while(i < 3){
                        int j=i+1;
                        // For columns 1..3, startDeltas holds control1 minus start, endDeltas holds
                        // end minus control2, and controlDeltas holds control2 minus control1. These
                        // shared arrays need at least three entries and are overwritten on every
                        // call.
                        startDeltas[i]=(data[control1Index][j]-data[index1][j]);
                        endDeltas[i]=(data[endIndex][j]-data[control2Index][j]);
                        controlDeltas[i]=(data[control2Index][j]-data[control1Index][j]);

                        i++;
                    }
                    // t is the position in the span with 15 fraction bits, since time is halved
                    // and startTime is shifted by 15. Example: startTime 10, endTime 20 and time
                    // 15<<16 give (15<<15 - 10<<15)/10 = 16384, half of 32768.
                    int t=((time>>1)-(startTime<<15))/(endTime-startTime);
                    // The start and end weights are taken at half of t, while the control weight
                    // below uses t itself. All three are 15-bit fractions, because each product
                    // with a delta is shifted right by 15.
                    int startWeight=interpolateSin((t>>1))<<1;
                    int endWeight=32768-(sinAngle((t>>1))<<1);
                    weight=((32768-(sinAngle(t)<<1))>>1);

                    dest[0]=data[index1][1]+(startWeight*startDeltas[0]>>15)+(endWeight*endDeltas[0]>>15)+(weight*controlDeltas[0]>>15);
                    dest[1]=data[index1][2]+(startWeight*startDeltas[1]>>15)+(endWeight*endDeltas[1]>>15)+(weight*controlDeltas[1]>>15);
                    base=data[index1][3]+(startWeight*startDeltas[2]>>15)+(endWeight*endDeltas[2]>>15);
                    delta=controlDeltas[2];
                }else{
                    // Linear case: the weight is a 15-bit fraction of the span. With the numbers
                    // above it is 16384, so dest[0] lands halfway between the start and end
                    // values.
                    weight=((time>>1)-(startTime<<15))/(endTime-startTime);
                    dest[0]=data[index1][1]+(weight*(data[endIndex][1]-data[index1][1])>>15);
                    dest[1]=data[index1][2]+(weight*(data[endIndex][2]-data[index1][2])>>15);
                    base=data[index1][3];
                    delta=data[endIndex][3]-data[index1][3];
                }
                value=base+(weight*delta>>15);
            }else{
                // Equal start and end times, such as at the last row, copy the end row directly.
                dest[0]=data[endIndex][1];
                dest[1]=data[endIndex][2];
                value=data[endIndex][3];
            }
            dest[2]=value;
            return true;
        }
    return false;
    }


    /**
     * The clip is cut to the viewport at viewX, viewY, clipWidth wide and clipHeight tall, and nothing is
     * drawn if none of it is left. The clip set on screenGraphics stays after return. With alt set,
     * only altImages is drawn, and nothing is drawn when it is null. images[index] must be
     * non-null in both cases.
     */
    public final void drawClippedImage(int index,int x,int y,int clipX,int clipY,int clipW,int clipH,boolean alt){
        // 将裁剪区域限制在视口内
        if(clipX < viewX){
            clipW -= viewX - clipX;
            clipX = viewX;
        }
        if(clipX + clipW > viewX + clipWidth){
            clipW=viewX + clipWidth - clipX;
        }
        if(clipY < viewY){
            clipH -= viewY - clipY;
            clipY=viewY;
        }
        if(clipY + clipH > viewY + clipHeight){
            clipH=viewY + clipHeight - clipY;
        }
        if(clipW <= 0 || clipH <= 0){
            return;
        }

        // The clip is set before the image checks. A call that draws nothing still leaves the
        // trimmed clip in place. Example: viewX 0, clipWidth 240, clipX -5, clipW 20 become clipX
        // 0, clipW 15.
        screenGraphics.setClip(clipX,clipY,clipW,clipH);
        if(images[index] != null){
            // With alt false the base image is drawn. With alt true, drawing happens only when the
            // alternate entry exists, so assertIf always gets true here.
            if(alt==false||altImages[index] !=null ){
                if (alt) {
                    assertIf(altImages[index] != null, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\asset_java.hpp", 1612);
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y place the image's
                    // top-left corner.
                    screenGraphics.drawImage(altImages[index], x, y, 20);
                 } else {
                    screenGraphics.drawImage(images[index], x, y, 20);
                }
            }
        }
    }
    /**
     * Builds min:sec.hh into tempText from a time in milliseconds, where the last field is
     * hundredths of a second. Example: 125430 gives min 2, sec 125 % 60 = 5 and 12543 % 100 = 43,
     * so "02:05.43". Negative input shows "00:00.00", and minutes are not capped.
     */
    private void formatTime(int time) {
        if (time < 0) {
            time = 0;
        }
        // Format as min:sec.ms
        int min = time / 60000;
		String minstr;
		// Minutes below 10 get a leading zero. From 10 upward the full number is shown, so 600000
		// gives "10:00.00".
		if (min >= 10) minstr = "";
		else minstr = "0";
        int sec = (time / 1000) % 60;
        int ms = (time / 10) % 100;
		tempText = new StringBuffer().append(minstr).append(min).toString();
		tempText += ":";
		if (sec < 10) tempText += "0";
        tempText += sec;
        tempText += ".";
        if (ms < 10) tempText += "0";
        tempText += ms;
    }

    /**
     * Draws two lines at x = screenWidth / 2. The first, at y 16, is strings[237] followed by
     * board.bestScore. The second, at y 32, is a prize line when the selected race's posRaw
     * differs from the board.paintTable entry for the current wins and track type; otherwise it
     * shows strings[223].
     */
    private void drawLevelInfo() {
        Car race = activeMenu.strings2[activeMenu.posRaw];
        int type = maskToIndex(race.trackSegment);
        int pos = race.posRaw;
        int wins = board.distance;
        // Example: board.distance 2 and type 1 read paintTable[2][1]. If that equals race.posRaw,
        // strings[223] is shown in place of a prize.
        int cash = board.paintTable[wins][type];
                
		tempText = "";
		tempText += board.bestScore;
        font.drawText(new StringBuffer().append(strings[237]).append(tempText).toString(), 0, strings[237].length() + tempText.length(), screenWidth >> 1, 16, 1);
     
        if (pos != cash) {
            // The prize stays 0 unless posRaw is positive. Only then is costTable[carIndex][type]
            // read.
            int prize = 0;
            if (pos > 0) {
                prize = costTable[carIndex][type];
            }
            tempText = new StringBuffer().append(" ").append(prize).toString();
            font.drawText(new StringBuffer().append(strings[209]).append(tempText).toString(), 0, strings[209].length() + tempText.length(), screenWidth >> 1, 32, 1);
        } else {
            font.drawText(strings[223], 0, strings[223].length(), screenWidth >> 1, 32, 1);
        }
    }
   /**
    * Draws only while suspended is true. The name row shows strings[137] and the player name,
    * shortened by ellipsizeText to fit between x 5 and screenWidth - 5. The row chosen by
    * charOffset gets a header bar behind it.
    */
   private void drawNameEntry() {
        if (!suspended) {
            return;
        }
        drawCenteredText(136);
        String nameStr = new String(strings[137]);
        nameStr = nameStr + " " + playerName;
        nameStr = ellipsizeText(nameStr, 5, screenWidth - 5);
        // The two rows sit 20 and 50 pixels below the first quarter of the screen. On a screen 320
        // tall that is y 100 and y 130.
        int row1 = (screenHeight >> 2) + 20;
        int row2 = (screenHeight >> 2) + 50;
        int pos1;
        if (charOffset == 0) {
            pos1 = row1;
        } else {
            pos1 = row2;
        }
        drawHeaderBar(pos1);
        font.drawText(nameStr, 0, nameStr.length(), screenWidth >> 1, row1, 1);
        // grayColor stays set on font after this call, so later text drawn without a color change
        // uses it too.
        font.setColorRgb(grayColor);
        font.drawText(strings[138], 0, strings[138].length(), screenWidth >> 1, row2, 1);
        drawStatusBar();
        drawLabel(11, 0);
    }

   /**
    * Draws the text chosen by bonusType at row1 and strings[138] at row2. With charOffset 0, row1
    * gets a framed panel sized to the wrapped line count; otherwise row2 gets a header bar. A
    * bonusType other than 1, 2 or 3 draws no text at row1 and gives a panel height of 0.
    */
   private void drawMenuOptions() {
        drawCenteredText(135);
        int row1 = (screenHeight >> 2) + 20;
        int row2 = (screenHeight >> 2) + 50;
        if (charOffset == 0) {
            int menuWidth = 0;
            switch (bonusType) {
                case 1: menuWidth = font.wrapLines(strings[141], 0, strings[141].length(), screenWidth, row1, 1, 1); break;
                case 2: menuWidth = font.wrapLines(strings[179], 0, strings[179].length(), screenWidth, row1, 1, 1); break;
                case 3: menuWidth = font.wrapLines(strings[180], 0, strings[180].length(), screenWidth, row1, 1, 1); break;
            }
            // The panel is 27 pixels per wrapped line: 2 lines give 26*2 + 2 = 54.
            int height = 13 * 2 * menuWidth;
            height += menuWidth;
            // The fills overlap: black at full height, white inset by 2, then grey inset by 3.
            // This leaves a 2-pixel black edge and a 1-pixel white line above and below the grey
            // area.
            fillClippedRect(0, row1, screenWidth, height, 0);
            fillClippedRect(0, row1 + 2, screenWidth, height - 4, 0xffffff);
            fillClippedRect(0, row1 + 3, screenWidth, height - 6, 0x656c69);
        } else {
            drawHeaderBar(row2);
        }
        switch (bonusType) {
            case 1:
                font.drawWrapped(strings[141], 0, strings[141].length(), screenWidth, screenWidth >> 1, row1, 1, 1, 0, 1);
                break;
            case 2:
                font.drawWrapped(strings[179], 0, strings[179].length(), screenWidth, screenWidth >> 1, row1, 1, 1, 0, 1);
                break;
            case 3:
                font.drawWrapped(strings[180], 0, strings[180].length(), screenWidth, screenWidth >> 1, row1, 1, 1, 0, 1);
                break;
        }
        font.setColorRgb(grayColor);
        font.drawText(strings[138], 0, strings[138].length(), screenWidth >> 1, row2, 1);
        drawStatusBar();
        drawLabel(11, 0);
    }

    /**
     * Draws nothing unless cmdDelay is strictly between 0 and 3000. Each call clears the whole
     * screen to white, then draws the stage picked by exitY. Values of exitY not listed in the
     * switch leave only the white screen.
     */
    private void drawSceneTransition() {
        if (cmdDelay >= 3000 || cmdDelay <= 0) {
            return;
        }
        setClipRect(0, 0, screenWidth, screenHeight);
        fillClippedRect(0, 0, screenWidth, screenHeight, 0xffffff);
        switch (exitY) {
            case 0:
            case 1:
                // Minus binds before >>, so the sprite is placed at (screenWidth - 16) / 2 and
                // (screenHeight - 24) / 2, centring a 16 by 24 area.
                drawSpriteAt(394, screenWidth - 16 >> 1, screenHeight - 24 >> 1);
                if (exitY == 0) {
                    // Stage 0 moves to stage 1 after its first frame. Stage 1 never changes exitY
                    // here, so it stays until other code moves it.
                    exitY++;
                }
                return;
            case 2:
                // Each spriteTable entry packs two signed 16-bit halves. The high halves are taken
                // from the width and the low half from the height. Minus binds before >>, so the
                // whole remainder is halved, which centres the result.
                drawSpriteAt(378, screenWidth - (short) ((spriteTable[379] & 0xffff0000) >> 16) - (short) ((spriteTable[378] & 0xffff0000) >> 16) >> 1, screenHeight - (short) ((spriteTable[379] & 0xffff) >> 0) >> 1);
                return;
            case 3:
                fillClippedRect(0, 0, screenWidth, screenHeight, 0x656c69);
                int dx = screenWidth >> 1;
                // The highlight band starts at y 13 + 34 * cursorRow and is 34 tall. It matches
                // the text rows at y 17, 51, 85, 119 and 153, which are 34 apart.
                fillClippedRect(4, 13 + cursorRow * 34, screenWidth - 4, 34, 0x80a08c);
                font.drawText("English", 0, "English".length(), dx, 17, 1);
                font.drawText("Fran]ais", 0, "Fran]ais".length(), dx, 51, 1);
                font.drawText("Italiano", 0, "Italiano".length(), dx, 85, 1);
                font.drawText("Deutsch", 0, "Deutsch".length(), dx, 119, 1);
                font.drawText("Espa^ol", 0, "Espa^ol".length(), dx, 153, 1);
                // The sprite sits at the left edge, with its bottom on the bottom of the screen,
                // using the low half of spriteTable[385] as its height.
                drawSpriteAt(384, 0, screenHeight - (short) ((spriteTable[385] & 0xffff) >> 0));
                return;
            case 4:
                fillClippedRect(0, 0, screenWidth, screenHeight, 0x656c69);
                font.setColorRgb(drawColor);
                font.drawWrapped(strings[0], 0, strings[0].length(), screenWidth - 24, screenWidth / 2, screenHeight / 3, 1, 0, -1, -1);
                font.drawWrapped(strings[1], 0, strings[1].length(), screenWidth - 24, screenWidth / 2, screenHeight / 2, 1, 0, -1, -1);
                drawStatusBar();
                drawLabel(2, 0);
                drawLabel(3, 1);
                return;
            case 5:
                // Stages 5 and -99 both zero cmdDelay and step exitY. The guard above then blocks
                // drawing until cmdDelay is set back into range.
                cmdDelay = 0;
                exitY++;
                return;
            case 6:
                drawScreenMode();
                return;
            case 7:
                drawSpriteAt(374, screenWidth - (short) ((spriteTable[375] & 0xffff0000) >> 16) - (short) ((spriteTable[374] & 0xffff0000) >> 16) >> 1, screenHeight - (short) ((spriteTable[375] & 0xffff) >> 0) >> 1);
                return;
            case 8:
                drawSpriteAt(388, screenWidth - (short) ((spriteTable[389] & 0xffff0000) >> 16) - (short) ((spriteTable[388] & 0xffff0000) >> 16) >> 1, screenHeight - (short) ((spriteTable[389] & 0xffff) >> 0) >> 1);
                return;
            case -99:
                cmdDelay = 0;
                exitY++;
                return;
        }
    }

    /**
     * Each call repaints the loading screen. It draws a black background, strings[32] and a red
     * progress bar while loadingStage is below 12, and the status bar with label 265 from 12 on.
     * Text from frameSets and strings[65] is drawn on top.
     */
    private void drawLoadingBar() {
       	setClipRect(0, 0, screenWidth, screenHeight);
        fillClippedRect(0, 0, screenWidth, screenHeight, 0);
        font.setColorParts(255, 255, 255);

        // All sizes are fractions of the screen. For 240 by 320: window 192 by 12 at (24, 288),
        // bar 187 by 6 at (26, 291), and the message line at y 258.
        int windowHeight = (int) (screenHeight * 0.04f);
        int windowWidth = (int) (screenWidth * 0.8f);
        int windowY = (int) (screenHeight - screenHeight * 0.10f);
        int windowX = (int) (screenWidth * 0.10f);
        int barHeight = (int) (screenHeight * 0.02f);
        int barY = windowY + (windowHeight - barHeight) / 2;
        int barWidth = (int) (screenWidth * 0.78f);
        int barX = windowX + (windowWidth - barWidth) / 2;
        int messageY = windowY - 30;

        if (loadingStage < 12) {
            font.drawText(strings[32], 0, strings[32].length(), screenWidth >> 1, messageY + 0, 1);
        }

        int i = cameraNode.carModel / 2;
        int j = cameraNode.bestScore;
        // frameSets is read only when bestScore is below 4. The row is carModel / 2, so car models
        // 4 and 5 share row 2.
        if (4 > j) {
            int k = frameSets[i][j];
            font.drawText(strings[k], 0, strings[k].length(), screenWidth >> 1, messageY - 20, 1);
        }

        // Display loading progress panel
        if (loadingStage < 12) {
            fillClippedRect(windowX, windowY, windowWidth, windowHeight, 0xffffff);
            // Progress is loadingStage out of 12; multiplying before dividing keeps precision.
            fillClippedRect(barX, barY, loadingStage * barWidth / 12, barHeight, 0xff0000);
        } else {
            drawStatusBar();
            drawLabel(265, 0);
        }       

        // A negative loadingStage rises by one each frame until it reaches 0. While it is
        // negative, the red bar width is negative.
        if (loadingStage < 0) {
            loadingStage++;
        }

        int paraline = 0;
        // Config versions 1, 2 and 4 pass -2 instead of 0 as the line argument for the wrapped
        // strings[65].
        if (configVersion == 2 || configVersion == 1 || configVersion == 4) {
            paraline = -2;
        }
        font.drawWrapped(strings[65], 0, strings[65].length(), screenWidth - 16, screenWidth >> 1, 8, 1, paraline, -1, -1);

    }

    /**
     * Writes one character into nameChars or codeChars, as nameMode selects. The length counter is
     * the index of the last written slot. A new key, or a key pressed outside the repeat window,
     * first opens a new slot, at most up to index 9. Keys 4, 512 and 1024 blank the current slot
     * and step back, key 64 only sets charCount, and any other key not listed gives back the slot
     * it opened.
     */
    private void handleKeyInput(int key) {
        boolean added = false;
        if (nameMode) {
            // If the same key comes again within 1000 stateTime units of the last write (name) or 60
            // (code), the slot is kept so advanceTypedChar keeps cycling. Otherwise the slot
            // advances and the char resets.
            if (lastKeyTime >= stateTime - 1000 && lastKey == key) {
            } else {
                // The delete keys and key 64 never open a slot. The cap lets the length reach 9,
                // so both buffers need at least 10 entries.
                if (nameLength < 9 && key != 64 && key != 1024 && key != 4 && key != 512) {
                    nameLength = nameLength + 1;
                    added = true;
                }
                currentChar = ' ';
                charIndex = 0;
            }
        } else if (lastKeyTime >= stateTime - 60 && lastKey == key) {
        } else {
            if (codeLength < 9 && key != 64 && key != 1024 && key != 4 && key != 512) {
                codeLength = codeLength + 1;
                added = true;
            }
            currentChar = ' ';
            charIndex = 0;
        }
        // lastKey changes on every call, but lastKeyTime changes only when a character is written.
        // A key that writes nothing still resets the repeat match.
        lastKey = key;
        switch (key) {
            case 4:
            case 512:
            case 1024:
                if (nameMode == false) {
                    if (codeLength <= -1) {
                        return;
                    }
                    // The current slot is blanked, then the length drops by one. From length 0
                    // this writes slot 0 and leaves -1, and the guard above stops further deletes.
                    codeChars[codeLength--] = ' ';
                } else {
                    if (nameLength <= -1) {
                        return;
                    }
                    nameChars[nameLength--] = ' ';
                }
                return;
            case 64:
                charCount = 7;
                return;
            case 65536:
                // Each of the ten keys below calls advanceTypedChar with its own slot number from
                // 0 to 9. The character that results is then written at the current length.
                advanceTypedChar(0);
                break;
            case 131072:
                advanceTypedChar(1);
                break;
            case 262144:
                advanceTypedChar(2);
                break;
            case 524288:
                advanceTypedChar(3);
                break;
            case 1048576:
                advanceTypedChar(4);
                break;
            case 2097152:
                advanceTypedChar(5);
                break;
            case 4194304:
                advanceTypedChar(6);
                break;
            case 8388608:
                advanceTypedChar(7);
                break;
            case 16777216:
                advanceTypedChar(8);
                break;
            case 33554432:
                advanceTypedChar(9);
                break;
            default:
                // An unlisted key that opened a slot gives it back, so the length ends where it
                // started.
                if (added) {
                    if (nameMode) {
                        nameLength = nameLength - 1;
                    } else {
                        codeLength = codeLength - 1;
                    }
                }
                return;
        }
        char value;
        char[] chars;
        int index;
        if (nameMode) {
            value = currentChar;
            chars = nameChars;
            index = nameLength;
        } else {
            // 数字输入：转换为 '0'..'9'
            value = (char) (currentChar + 48);
            chars = codeChars;
            index = codeLength;
        }
        chars[index] = value;
        // lastKeyTime keeps the time of this write for the repeat window.
        lastKeyTime = stateTime;
    }

    /**
     * 显示文本信息
     */
    public final void showHint(int type) {
        if (backlightOn == false) {
            ignoreInput = false;
            if (type == expectedCode) {
                String hint = new String("");
                // When bonusType is not 1, type t from 1 to 10 reads strings[165 + t]. With
                // bonusType 1, t from 1 to 5 reads strings[127 + t]. Example: bonusType 2 and type
                // 3 give strings[168]. A type with no case leaves the hint empty, but busy is
                // still set.
                if (bonusType != 1) {
                    switch (type) {
                        case 1:
                            hint = new StringBuffer().append(hint).append(strings[166]).toString();
                            break;
                        case 2:
                            hint = new StringBuffer().append(hint).append(strings[167]).toString();
                            break;
                        case 3:
                            hint = new StringBuffer().append(hint).append(strings[168]).toString();
                            break;
                        case 4:
                            hint = new StringBuffer().append(hint).append(strings[169]).toString();
                            break;
                        case 5:
                            hint = new StringBuffer().append(hint).append(strings[170]).toString();
                            break;
                        case 6:
                            hint = new StringBuffer().append(hint).append(strings[171]).toString();
                            break;
                        case 7:
                            hint = new StringBuffer().append(hint).append(strings[172]).toString();
                            break;
                        case 8:
                            hint = new StringBuffer().append(hint).append(strings[173]).toString();
                            break;
                        case 9:
                            hint = new StringBuffer().append(hint).append(strings[174]).toString();
                            break;
                        case 10:
                            hint = new StringBuffer().append(hint).append(strings[175]).toString();
                            break;
                    }
                } else {
                    switch (type) {
                        case 1:
                            hint = new StringBuffer().append(hint).append(strings[128]).toString();
                            break;
                        case 2:
                            hint = new StringBuffer().append(hint).append(strings[129]).toString();
                            break;
                        case 3:
                            hint = new StringBuffer().append(hint).append(strings[130]).toString();
                            break;
                        case 4:
                            hint = new StringBuffer().append(hint).append(strings[131]).toString();
                            break;
                        case 5:
                            hint = new StringBuffer().append(hint).append(strings[132]).toString();
                            break;
                    }
                }
                // debugText is written before busy is set, so a reader that sees busy gets the
                // new text.
                debugText = hint;
                busy = true;
                return;
            }
            failed = true;
        }
    }
}
