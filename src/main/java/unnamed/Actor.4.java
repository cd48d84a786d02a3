package unnamed;
import javax.microedition.m3g.Mesh;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Car state: livery, the saved profile record, car-to-car collision response
 * and bitmap-font text drawing.
 */
public final class Actor implements PlayerListener {

    public static MIDlet midlet;
    public static String title;
    private int collisionTimer;
    /** Separation along this car's own axes and along the other car's axes. */
    private int gapOwnX;
    private int gapOwnY;
    private int gapOtherX;
    private int gapOtherY;
    private int extentX;
    private int extentY;
    /** Relative motion projected onto the same axes, scaled by the step. */
    private int sweepOwnX;
    private int sweepOwnY;
    private int sweepOtherX;
    private int sweepOtherY;
    private int deltaX;
    private int deltaY;
    private int localOwnX;
    private int localOwnY;
    private int localOtherX;
    private int localOtherY;
    /** Contact normal, contact point, penetration depth and its tolerance. */
    private int normalX;
    private int normalY;
    private int contactX;
    private int contactY;
    private int contactDepth;
    private int depthTolerance;
    public boolean effectsEnabled;
    public int[][] liveryColors;
    /** Selected livery scheme applied to this car, see chooseLivery. */
    public int accelX;
    public short[] adjacent;
    public boolean isHuman;
    public String[] labels;
    public GameCanvas game;
    public int posX;
    public boolean ignoresImpact;
    /** Mesh used to render this object. */
    public Mesh mesh;
    public int[] bounds;
    public int accelY;
    public char[] fontGlyphs;
    public int[] aiResult;
    public Actor[] attackers;
    public int angularVel;
    public Actor[] rivals;
    public boolean appearanceChanged;
    public int lapProgress;
    public int[] bestLapsA;
    public int dataOffset;
    public int[] bestLapsB;
    public int spin;
    public int[] colorSlots;
    public boolean targetable;
    public int[][] grid;
    public int worldZ;
    public int status;
    public int timer;
    public boolean disabled;
    public int worldX;
    public int viewDistance;
    public int altitude;
    public int targetZ;
    public int lapTime;
    public int targetY;
    public int heading;
    public int posY;
    public int duration;
    public int camPitchMode;
    public int halfLength;
    public int halfWidth;
    public int cameraAngle;
    public int pitchAngle;
    public int bestScore;

    /** Size in bytes of the saved profile record. */
    private static final int profilerec = 271;

    /**
     * Applies livery scheme liveryId to colorSlots and always sets appearanceChanged. Passing -1
     * picks a random scheme 0 to 3 that differs from the last random pick. Explicit ids do not
     * update accelX.
     */
    public void chooseLivery(int liveryId) {
        int livery;

        if (liveryId == -1) {
            do {
                // Masking after Math.abs keeps the result in 0..3 even for Integer.MIN_VALUE,
                // whose absolute value stays negative: -2147483648 & 3 = 0.
                livery = Math.abs(game.nextRandom()) & 3;
            } while (livery == accelX);
            accelX = livery;
        } else {
            livery = liveryId;
        }

        switch (livery) {
            case 0:
                colorSlots[0] = 8324610;
                colorSlots[3] = -1;
                colorSlots[1] = -1;
                colorSlots[2] = -1;
                break;

            case 1:
                colorSlots[0] = 2134711;
                colorSlots[3] = 1;
                colorSlots[1] = 1;
                colorSlots[2] = -1;
                break;

            case 2:
                colorSlots[0] = 7275138;
                colorSlots[3] = 2;
                colorSlots[1] = 1;
                colorSlots[2] = -1;
                break;

            case 3:
                colorSlots[0] = 10045442;
                colorSlots[3] = -1;
                colorSlots[1] = 2;
                colorSlots[2] = 1;
                break;

            case 768:
                colorSlots[0] = 7275138;
                colorSlots[3] = -1;
                colorSlots[1] = -1;
                colorSlots[2] = -1;
                break;

            case 1026:
                colorSlots[0] = 10045442;
                colorSlots[3] = -1;
                colorSlots[1] = -1;
                colorSlots[2] = -1;
                break;

            case 1281:
                colorSlots[0] = 16253994;
                colorSlots[3] = -1;
                colorSlots[1] = -1;
                colorSlots[2] = -1;
                break;

            case 1539:
                colorSlots[0] = 16711680;
                colorSlots[3] = 1;
                colorSlots[1] = 1;
                colorSlots[2] = 2;
                break;

            case 2562:
                colorSlots[0] = 16580352;
                colorSlots[3] = 1;
                colorSlots[1] = 1;
                colorSlots[2] = 2;
                break;

            case 2816:
                colorSlots[0] = 16743432;
                colorSlots[3] = -1;
                colorSlots[1] = -1;
                colorSlots[2] = -1;
                break;

            case 3073:
                colorSlots[0] = 10921638;
                colorSlots[3] = -1;
                colorSlots[1] = -1;
                colorSlots[2] = -1;
                break;

            case 3329:
                colorSlots[0] = 740097;
                colorSlots[3] = 1;
                colorSlots[1] = 1;
                colorSlots[2] = 2;
                break;

            case 3586:
                colorSlots[0] = 13769216;
                colorSlots[3] = -1;
                colorSlots[1] = -1;
                colorSlots[2] = -1;
                break;

            case 3841:
                colorSlots[0] = 10045442;
                colorSlots[3] = 1;
                colorSlots[1] = 1;
                colorSlots[2] = 2;
                break;

            case 3842:
                colorSlots[0] = 10921638;
                colorSlots[3] = -1;
                colorSlots[1] = -1;
                colorSlots[2] = -1;
                break;

            case 3843:
                colorSlots[0] = 6619217;
                colorSlots[3] = 1;
                colorSlots[1] = 1;
                colorSlots[2] = 2;
                break;

            case 4101:
                colorSlots[0] = 740097;
                colorSlots[3] = 1;
                colorSlots[1] = 1;
                colorSlots[2] = 2;
                break;

            case 4357:
                colorSlots[0] = 15086080;
                colorSlots[3] = 1;
                colorSlots[1] = 1;
                colorSlots[2] = 2;
                break;

            case 4609:
                colorSlots[0] = 10526880;
                colorSlots[3] = 1;
                colorSlots[1] = 1;
                colorSlots[2] = 2;
                break;

            case 4864:
                colorSlots[0] = 7275138;
                colorSlots[3] = 1;
                colorSlots[1] = 1;
                colorSlots[2] = 2;
                break;

            // For an unknown id the assertion fires and colorSlots keeps its old values, but
            // appearanceChanged is still set below.
            default:
                GameCanvas.assertNonZero(0, "d:\\ptotest\\ff_fugitive\\src\\carappearance_shared.h", 242);
                break;
        }

        appearanceChanged = true;
    }

    /**
     * Loads the default profile values. saveProfile calls this only when it is about to write a
     * fresh record with inRst true.
     */
    private void resetState2()
    {
        lapProgress = 0;
        for( int slot = 0; slot < 4; slot++ )
        {
            bestLapsA[slot] = 0;
            bestLapsB[slot] = 0;
        }

        posX = 0;

        for( int i = 0; i < 15; i++ )
        {
            fontGlyphs[i] = 0;
        }

        for( int i = 0; i < 4; i++ )
        {
            // colorSlots, grid and aiResult are filled with 59999999 rather than 0.
            colorSlots[i] = 59999999;
            bounds[i] = 0;

            for( int j = 0; j < 4; j++ )
            {
                grid[i][j] = 59999999;
            }

            aiResult[i] = 59999999;
        }

        // Only rows 0 to 3 of liveryColors are saved, so the default in row 5 is never restored by
        // loadProfile.
        for( int i = 0; i < 7; i++ )
        {
            for( int j = 0; j < 4; j++ )
            {
                liveryColors[i][j] = 0;
            }
        }

        liveryColors[2][0] = 7275138;
        liveryColors[5][0] = 10045442;
        liveryColors[0][0] = 2134711;
        liveryColors[1][0] = 13284864;
        liveryColors[3][0] = 13769216;

        bestScore = 0;
        pitchAngle = 0;
        cameraAngle = 0;
        effectsEnabled = false;
        appearanceChanged = false;
        camPitchMode = 0;
    }

    public void loadProfile()
    {
        // This first makes sure the store holds exactly one record, writing defaults when it does
        // not, so the open with create false below normally succeeds.
        saveProfile( true );

        try
        {
            RecordStore rst = RecordStore.openRecordStore( "FFF_profile", false );

            // Any other record count is treated as having no usable profile.
            if( rst.getNumRecords() == 1 )
            {
                byte[] data = rst.getRecord( 1 );

                rst.closeRecordStore();

                // getRecord returns null for a record with no data.
                if( data == null )
                {
                    clearProfile();
                }
                else
                {
                    // Both the length of 271 and the lead byte 36 must match, otherwise defaults
                    // are loaded.
                    if( data.length == profilerec )
                    {
                        if( data[0] != (byte)36 )
                        {
                            clearProfile();
                        }
                        else
                        {
                            // Layout: 1 lead byte, 5 ints = 21, 4 lap pairs = 53, 16 livery ints =
                            // 117, cameraAngle = 121, 15 shorts = 151, 4 blocks of 7 ints = 263, 2
                            // flag shorts = 267, camPitchMode = 271.
                            int offset = 0;
                            offset++;

                            // The read order must mirror saveProfile field for field, or every
                            // later value shifts.
                            lapProgress = readInt( data, offset );    offset += 4;
                            posX = readInt( data, offset );         offset += 4;
                            // Two consecutive int slots both hold posX, and both are needed to
                            // keep the layout at 271 bytes.
                            posX= readInt( data, offset );          offset += 4;
                            bestScore = readInt( data, offset );       offset += 4;
                            pitchAngle = readInt( data, offset );        offset += 4;

                            for( int i = 0; i < 4; i++ )
                            {
                                bestLapsA[i] = readInt( data, offset );
                                offset += 4;
                                bestLapsB[i] = readInt( data, offset );
                                offset += 4;
                            }

                            for( int i = 0; i < 4; i++ )
                            {
                                for( int j = 0; j < 4; j++ )
                                {
                                    liveryColors[i][j] = readInt( data, offset );
                                    offset += 4;
                                }
                            }

                            cameraAngle = readInt( data, offset );
                            offset += 4;

                            for( int i = 0; i < 15; i++ )
                            {
                                fontGlyphs[i] = (char)readShort( data, offset );
                                offset += 2;
                            }

                            for( int i = 0; i < 4; i++ )
                            {
                                colorSlots[i] = readInt( data, offset );
                                offset += 4;

                                bounds[i] = readInt( data, offset );
                                offset += 4;

                                for( int j = 0; j < 4; j++ )
                                {
                                    grid[i][j] = readInt( data, offset );
                                    offset += 4;
                                }

                                aiResult[i] = readInt( data, offset );
                                offset += 4;
                            }

                            // Flags are stored as 16-bit values, and any non-zero value reads as
                            // true.
                            effectsEnabled = readShort( data, offset ) == 0 ? false : true;
                            offset += 2;

                            appearanceChanged = readShort( data, offset ) == 0 ? false : true;
                            offset += 2;

                            camPitchMode = readInt( data, offset );            offset += 4;

                            // Catches any drift between this parser and profilerec.
                            GameCanvas.assertCondition( offset == profilerec, "d:\\ptotest\\ff_fugitive\\src\\metagame.h", 218 );
                        }
                    }
                    else
                    {
                        clearProfile();
                    }
                }
            }
            else
            {
                rst.closeRecordStore();

                clearProfile();
            }
            // Every branch above has already loaded or cleared the profile, so only the exception
            // paths reach the clearProfile below.
            return;
        }
        catch( RecordStoreFullException excp )
        {
            // A full store sets debugMode2, and a later successful saveProfile clears it.
            GameCanvas.debugMode2 = true;
        }
        catch( RecordStoreException excp )
        {
        }

        clearProfile();
    }

    /**
     * Writes a record only when the store does not hold exactly one record. An existing record is
     * never updated. With inRst true the defaults are written, otherwise the current fields.
     */
    private void saveProfile( boolean inRst )
    {
        byte[] data = null;

        try {
            RecordStore rst = RecordStore.openRecordStore( "FFF_profile", true );

            // An existing single record is kept; anything else is replaced by a fresh one.
            if( rst.getNumRecords() != 1 )
            {
                if( rst.getNumRecords() > 0 )
                {
                    // The store is closed before deleteRecordStore, which fails on an open store.
                    // Recreating it makes the new record get id 1, which loadProfile reads.
                    rst.closeRecordStore();
                    RecordStore.deleteRecordStore( "FFF_profile" );
                    rst = RecordStore.openRecordStore( "FFF_profile", true );
                }

                if( inRst )
                {
                    resetState2();
                }

                data = new byte[profilerec];

                int offset = 0;
                // This lead byte is what loadProfile checks to accept the record.
                data[offset] = (byte)36;
                offset++;

                writeInt( data, lapProgress, offset );  offset += 4;
                writeInt( data, posX, offset );       offset += 4;
                writeInt( data, posX, offset );       offset += 4;
                writeInt( data, bestScore, offset );     offset += 4;
                writeInt( data, pitchAngle, offset );      offset += 4;

                for( int i = 0; i < 4; i++ )
                {
                    writeInt( data, bestLapsA[i], offset );
                    offset += 4;
                    writeInt( data, bestLapsB[i], offset );
                    offset += 4;
                }

                for( int i = 0; i < 4; i++ )
                {
                    for( int j = 0; j < 4; j++ )
                    {
                        writeInt( data, liveryColors[i][j], offset );
                        offset += 4;
                    }
                }

                writeInt( data, cameraAngle, offset );
                offset += 4;

                for( int i = 0; i < 15; i++ )
                {
                    writeShort( data, fontGlyphs[i], offset );
                    offset += 2;
                }

                for( int i = 0; i < 4; i++ )
                {
                    writeInt( data, colorSlots[i], offset );
                    offset += 4;

                    writeInt( data, bounds[i], offset );
                    offset += 4;

                    for( int j = 0; j < 4; j++ )
                    {
                        writeInt( data, grid[i][j], offset );
                        offset += 4;
                    }

                    writeInt( data, aiResult[i], offset );
                    offset += 4;
                }

                int tempInt = effectsEnabled == false ? 0 : 1;
                writeShort( data, tempInt, offset );
                offset += 2;

                tempInt = appearanceChanged == false ? 0 :1;
                writeShort( data, tempInt, offset );
                offset += 2;

                writeInt( data, camPitchMode, offset );
                offset += 4;

                GameCanvas.assertCondition( offset == profilerec, "d:\\ptotest\\ff_fugitive\\src\\metagame.h", 281 );
                rst.addRecord( data, 0, profilerec );
            }

            rst.closeRecordStore();

            // Reached only after a successful open and write.
            GameCanvas.debugMode2 = false;
            return;
        }
        catch( RecordStoreFullException excp )
        {
            GameCanvas.debugMode2 = true;
        }
        catch( RecordStoreException excp )
        {
        }

        clearProfile();
    }

    /**
     * Applies the collision response using the normal, contact point and depth set by
     * computeContact. Each car's change is weighted by the other car's cameraAngle.
     */
    private void resolveCollision(Actor other, int step, int factor) {
        // The contactDepth field is left reduced by the tolerance. overlap comes out as minus the
        // original depth, and clearance as the original depth. Example: depth -40, tolerance 10,
        // step 4 gives overlap 40, push 40 and slack 0.
        contactDepth -= depthTolerance;
        int overlap = -contactDepth - depthTolerance;
        int push;
        if (overlap >= 0) {
            push = overlap * step >> 2;
        } else {
            push = 0;
        }
        int clearance = contactDepth + depthTolerance;
        int slack;
        if (clearance < 0) {
            slack = 0;
        } else {
            slack = clearance * factor >> 6;
        }
        // Relative velocity along the contact normal
        int approach = (posX - other.posX) * normalX + (posY - other.posY) * normalY >> 14;
        // Only cars that are approaching get applyImpact, and the other car is told first.
        if (approach > 0) {
            other.applyImpact(approach, this);
            applyImpact(approach, other);
        }
        // The lever arms are 2D cross products of the contact arm with the normal, in the same
        // 14-bit scale as the normal.
        int armX = contactX - worldX;
        int armY = contactY - worldZ;
        int lever = normalY * armX - normalX * armY >> 14;
        int otherArmX = contactX - other.worldX;
        int otherArmY = contactY - other.worldZ;
        int otherLever = normalY * otherArmX - normalX * otherArmY >> 14;
        // Spin at the contact and slack are taken away from the approach speed, so a separating
        // contact gives no angular change.
        int spinImpulse = approach - ((lever * (angularVel >> 8) - otherLever * (other.angularVel >> 8) >> 8) * 1608 >> 16) - slack;
        if (spinImpulse > 0) {
            if (!ignoresImpact) {
                collisionTimer = 1024;
            }
            if (!other.ignoresImpact) {
                other.collisionTimer = 1024;
            }
            // The divisor is the sum of both cameraAngle values, and a zero sum throws
            // ArithmeticException.
            int share = (spinImpulse << 8) / (cameraAngle + other.cameraAngle);
            angularVel += lever * share * other.cameraAngle >> 13;
            other.angularVel -= otherLever * share * cameraAngle >> 13;
        }
        // This is recomputed after angularVel may have changed above, and it adds push, so
        // overlapping cars are separated even without approach speed.
        int impulse = ((posX - other.posX) * normalX + (posY - other.posY) * normalY >> 14)
                - ((lever * (angularVel >> 8) - otherLever * (other.angularVel >> 8) >> 8) * 1608 >> 16) - slack + push;
        if (impulse > 0) {
            if (!ignoresImpact) {
                collisionTimer = 1024;
            }
            if (!other.ignoresImpact) {
                other.collisionTimer = 1024;
            }
            if ((!other.isHuman || !ignoresImpact) && (!isHuman || !other.ignoresImpact) && isHuman && other.targetable) {
                Math.abs((heading >> 16 & 0xff) - (other.heading >> 16 & 0xff));
            }
            // This car moves along minus the normal and the other along the normal. Example:
            // impulse 300 with cameraAngle 2 and 1 gives perMass 100. This car shifts by
            // normalX*100*1 >> 15 and the other by normalX*100*2 >> 15.
            int perMass = impulse / (cameraAngle + other.cameraAngle);
            posX -= normalX * perMass * other.cameraAngle >> 15;
            posY -= normalY * perMass * other.cameraAngle >> 15;
            other.posX += normalX * perMass * cameraAngle >> 15;
            other.posY += normalY * perMass * cameraAngle >> 15;
            spin += impulse * (-normalX * accelY + normalX * accelX >> 14) >> 15;
            other.spin += impulse * (normalX * other.accelY - normalX * other.accelX >> 14) >> 15;
        }
    }

    /**
     * Separating-axis test of two oriented boxes, each with rounded extents, on both cars' local
     * axes. It is skipped when either car is disabled or both viewDistance values exceed 2000.
     */
    public void checkCollision(Actor other, int step, int factor) {
        if (!disabled && !other.disabled && (other.viewDistance <= 2000 || viewDistance <= 2000)) {
            int dirX = game.cosine(heading >> 8);
            int dirY = -game.sine(heading >> 8);
            int otherDirX = game.cosine(other.heading >> 8);
            int otherDirY = -game.sine(other.heading >> 8);
            // The projection is scaled by step in 10-bit fixed point. Example: projection 500 with
            // step 512 gives 250. Step 1024 leaves it unchanged.
            sweepOwnX = (Math.abs(dirY * (posX - other.posX) + dirX * (posY - other.posY)) >> 14) * step >> 10;
            sweepOwnY = (Math.abs(-dirX * (posX - other.posX) + dirY * (posY - other.posY)) >> 14) * step >> 10;
            sweepOtherX = (Math.abs(otherDirY * (posX - other.posX) + otherDirX * (posY - other.posY)) >> 14) * step >> 10;
            sweepOtherY = (Math.abs(-otherDirX * (posX - other.posX) + otherDirY * (posY - other.posY)) >> 14) * step >> 10;
            short cornerFactor = game.trigTable[(other.heading - heading >> 16 & 0x3f) + 32];
            short alongFactor = game.trigTable[other.heading - heading >> 16 & 0x7f];
            short acrossFactor = game.trigTable[(other.heading - heading >> 16) + 64 & 0x7f];
            // camPitchMode is overwritten for both cars here, and it is also a field of the saved
            // profile record. Example: halfWidth 100 gives 100*92682 >> 8 = 36203 before the table
            // factor.
            camPitchMode = cornerFactor * (halfWidth * 92682 >> 8) >> 22;
            extentX = alongFactor * (halfLength - halfWidth) >> 14;
            extentY = acrossFactor * (halfLength - halfWidth) >> 14;
            other.camPitchMode = cornerFactor * (other.halfWidth * 92682 >> 8) >> 22;
            other.extentX = alongFactor * (other.halfLength - other.halfWidth) >> 14;
            other.extentY = acrossFactor * (other.halfLength - other.halfWidth) >> 14;
            deltaX = other.worldX - worldX;
            deltaY = other.worldZ - worldZ;
            localOwnX = -deltaX * dirY - deltaY * dirX >> 14;
            localOwnY = deltaX * dirX - deltaY * dirY >> 14;
            localOtherX = deltaX * otherDirY + deltaY * otherDirX >> 14;
            localOtherY = -deltaX * otherDirX + deltaY * otherDirY >> 14;
            // A negative gap means overlap on that axis, and the sweep widens the test so fast
            // cars moving apart within one step still count.
            gapOwnX = Math.abs(localOwnX) - other.camPitchMode - other.extentX - halfWidth;
            gapOwnY = Math.abs(localOwnY) - other.camPitchMode - other.extentY - halfLength;
            gapOtherX = Math.abs(localOtherX) - camPitchMode - extentX - other.halfWidth;
            gapOtherY = Math.abs(localOtherY) - camPitchMode - extentY - other.halfLength;
            // Contact is computed only when all four axes overlap, because one separating axis
            // means no hit.
            if (gapOwnX - sweepOwnX < 0 && gapOwnY - sweepOwnY < 0 && gapOtherX - sweepOtherX < 0 && gapOtherY - sweepOtherY < 0) {
                computeContact(other);
                resolveCollision(other, step, factor);
            }
        }
    }

    /** Picks the axis of least penetration and sets the contact normal, point and depth. */
    private void computeContact(Actor other) {
        int dirX = game.cosine(heading >> 8);
        int dirY = -game.sine(heading >> 8);
        int otherDirX = game.cosine(other.heading >> 8);
        int otherDirY = -game.sine(other.heading >> 8);
        normalX = 0;
        normalY = 1;
        contactX = 0;
        contactY = 0;
        // Picks the axis whose gap is largest, that is, the least penetration. When gapOtherX
        // equals gapOtherY the Y axis is taken. The default normal (0,1) survives only if no
        // branch assigns one.
        if (gapOtherX > gapOtherY && gapOtherX > gapOwnX && gapOtherX > gapOwnY || gapOtherX <= gapOtherY && gapOtherY > gapOwnX && gapOtherY > gapOwnY) {
            if (gapOtherX > gapOtherY) {
                int along = camPitchMode + extentX + sweepOtherX;
                int across = game.trigTable[(heading - other.heading >> 16 & 0x7f) + 64] * (halfLength - halfWidth) >> 14;
                int newNormalY;
                if (localOtherX < 0) {
                    across = -across;
                    normalX = otherDirY;
                    newNormalY = otherDirX;
                    along = -along;
                } else {
                    newNormalY = -otherDirX;
                    normalX = -otherDirY;
                }
                normalY = newNormalY;
                // resolveCollision pushes this car along minus the normal, so the sign chosen here
                // decides which way the cars separate.
                normalX = -normalX;
                normalY = -normalY;
                contactX = worldX + (otherDirY * along - otherDirX * across >> 14);
                contactY = worldZ + (otherDirX * along + otherDirY * across >> 14);
                // The depth and the tolerance always come from the same axis, and resolveCollision
                // subtracts one from the other.
                contactDepth = gapOtherX;
                depthTolerance = sweepOtherX;
                return;
            }
            int along = camPitchMode + extentY + sweepOtherY;
            int across = game.trigTable[((other.heading - heading >> 16) + 64 & 0x7f) + 64] * (halfLength - halfWidth) >> 14;
            int newNormalY;
            if (localOtherY >= 0) {
                normalX = otherDirX;
                newNormalY = -otherDirY;
            } else {
                along = -along;
                newNormalY = otherDirY;
                normalX = -otherDirX;
                across = -across;
            }
            normalY = newNormalY;
            normalX = -normalX;
            normalY = -normalY;
            contactX = worldX + (otherDirY * across - otherDirX * along >> 14);
            contactY = worldZ + (otherDirX * across + otherDirY * along >> 14);
            contactDepth = gapOtherY;
            depthTolerance = sweepOtherY;
            return;
        }
        // Ties between the own-axis gaps choose the Y axis.
        if (gapOwnX <= gapOwnY) {
            int along = other.camPitchMode + other.extentY + other.sweepOwnY;
            int across = game.trigTable[((heading - other.heading >> 16) + 64 & 0x7f) + 64] * (other.halfLength - other.halfWidth) >> 14;
            int newNormalY;
            if (localOwnY >= 0) {
                normalX = dirX;
                newNormalY = -dirY;
            } else {
                newNormalY = dirY;
                normalX = -dirX;
                across = -across;
                along = -along;
            }
            normalY = newNormalY;
            contactX = other.worldX + (dirY * across - dirX * along >> 14);
            contactY = other.worldZ + (dirX * across + dirY * along >> 14);
            contactDepth = gapOwnY;
            depthTolerance = sweepOwnY;
            return;
        }
        int along = other.camPitchMode + other.extentX + other.sweepOwnX;
        int across = game.trigTable[(other.heading - heading >> 16 & 0x7f) + 64] * (other.halfLength - other.halfWidth) >> 14;
        int newNormalY;
        if (localOwnX >= 0) {
            normalX = -dirY;
            newNormalY = -dirX;
        } else {
            across = -across;
            newNormalY = dirX;
            normalX = dirY;
            along = -along;
        }
        normalY = newNormalY;
        contactX = other.worldX + (dirY * along - dirX * across >> 14);
        contactY = other.worldZ + (dirX * along + dirY * across >> 14);
        contactDepth = gapOwnX;
        depthTolerance = sweepOwnX;
    }

    /** Stores in worldX the table entry nearest to (heading, targetY, targetZ). */
    private void findNearestNode() {
        // Squared 3D distance from (heading, targetY, targetZ) to each table entry, keeping the
        // resource offset of the closest one.
        int bestDistance = Integer.MAX_VALUE;
        int index = 0;
        int nearest = -1;
        short table = (short) ((game.resourceData[dataOffset + 1] & 0xffff) >> 0);
        short count = (short) ((game.resourceData[table + 0] & ~0xffff) >> 16);
        while (index < count) {
            int node = game.getResourceEntry(table, index);
            short nodeX = (short) ((game.resourceData[node + 0] & ~0xffff) >> 16);
            short nodeY = (short) ((game.resourceData[node + 0] & 0xffff) >> 0);
            short nodeZ = (short) ((game.resourceData[node + 1] & ~0xffff) >> 16);
            // Entries with nodeX above 255 are not measured and keep the previous choice. If no
            // entry passes, the first entry remains, and worldX is -1 only for an empty table.
            if (nodeX > 255) {
                if (nearest != -1) {
                    node = nearest;
                }
            } else {
                int distance = (nodeX - heading) * (nodeX - heading) + (nodeY - targetY) * (nodeY - targetY) + (nodeZ - targetZ) * (nodeZ - targetZ);
                // The strict comparison keeps the earlier entry when distances tie.
                if (distance >= bestDistance) {
                    node = nearest;
                } else {
                    bestDistance = distance;
                }
            }
            index++;
            nearest = node;
        }
        worldX = nearest;
    }

    /** Draws part of a string with the bitmap font; anchor bits 1/2 centre/right-align, 4/8 centre/bottom-align. */
    public void drawString(String text, int start, int length, int x, int y, int anchor) {
        int width = getStringWidth(text, start, length);
        int height = getLineHeight();
        // Bit 1 takes precedence over bit 2, and bit 4 over bit 8.
        if ((anchor & 1) != 0) {
            width >>= 1;
            x -= width;
        } else if ((anchor & 2) != 0) {
            x -= width;
        }
        if ((anchor & 4) == 0) {
            if ((anchor & 8) != 0) {
                y -= height;
            }
        } else {
            height >>= 1;
            y -= height;
        }
        GameCanvas.assertCondition(dataOffset >= 0, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\cfont_java.hpp", 120);
        GameCanvas.assertCondition(worldX >= 0, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\cfont_java.hpp", 121);
        int fontOffset = dataOffset;
        int entry = worldX + 1;
        // The font image is found through resourceData: the entry after worldX gives a header, the
        // header gives the image entry, and that entry's high half is the image.
        int header = (short) ((game.resourceData[entry] & 0xffff) >> 0) + 2;
        int imageEntry = (short) ((game.resourceData[header] & ~0xffff) >> 16) + 0;
        short image = (short) ((game.resourceData[imageEntry] & ~0xffff) >> 16);
        int end = start + length;
        for (; start < end; start++) {
            // Each character has 10 fontGlyphs entries starting at index 6, so fontGlyphs must
            // cover 6 + 10 * (largest char code + 1).
            int glyph = 6 + text.charAt(start) * 10;
            // Each pair of entries is one byte-sized high part and one low part. Example: 1 and 2
            // give 258, which doubles to 516 pixels.
            int srcX = x - ((fontGlyphs[glyph + 6] & 0xff) << 8 | fontGlyphs[glyph + 6 + 1] & 0xff) * 2;
            int srcY = y - ((fontGlyphs[glyph + 8] & 0xff) << 8 | fontGlyphs[glyph + 8 + 1] & 0xff) * 2;
            char glyphWidth = fontGlyphs[glyph + 4];
            int glyphHeight = fontGlyphs[glyph + 5] * 2;
            int offsetY = (fontGlyphs[glyph + 2] & 0xff) << 8 | fontGlyphs[glyph + 2 + 1] & 0xff;
            game.drawImageRegion(image, srcX, srcY + offsetY * 2, x, y + offsetY * 2, glyphWidth * 2, glyphHeight, false);
            x += glyphWidth + 8;
        }
    }
}
