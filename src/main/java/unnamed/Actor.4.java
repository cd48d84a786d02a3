/*
 * Detects and answers contact between two cars modelled as oriented boxes in the plane of worldX
 * and worldZ. checkCollision projects the centre offset onto both cars' axes and widens the test
 * by a motion allowance scaled by the step. It also writes the other car's corner and extent terms
 * alongside its own. When every axis still overlaps, computeContact picks the axis with the
 * largest gap, which is the shallowest overlap, and stores the normal, contact point, depth and
 * tolerance in private fields. resolveCollision then reads those fields to share impulse and spin
 * between the two cars, so the three methods must run in that order on the same pair.
 */
package unnamed;
import javax.microedition.m3g.Mesh;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Car state: car-to-car collision response.
 */
public final class Actor implements PlayerListener {

    public static MIDlet midlet;
    public static String title;
    /**
     * Set to 1024 on each car that takes a contact impulse, unless that car's ignoresImpact is
     * true.
     */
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
    /**
     * Reduced by depthTolerance at the start of resolveCollision, so it only holds the raw gap
     * between computeContact and that call.
     */
    private int contactDepth;
    private int depthTolerance;
    /** Selected livery scheme applied to this car, see chooseLivery. */
    public int accelX;
    public short[] adjacent;
    public boolean isHuman;
    public String[] labels;
    public GameCanvas game;
    public int posX;
    /**
     * When true, a contact does not reset this car's collisionTimer; the car still moves under the
     * impulse.
     */
    public boolean ignoresImpact;
    /** Mesh used to render this object. */
    public Mesh mesh;
    public int accelY;
    public Actor[] attackers;
    /**
     * Read in steps of 256 when the rotational part of the closing speed is estimated, and changed
     * by the spin impulse.
     */
    public int angularVel;
    public Actor[] rivals;
    public int spin;
    public boolean targetable;
    public int worldZ;
    public int status;
    public int timer;
    /**
     * A disabled car on either side makes checkCollision skip the pair entirely.
     */
    public boolean disabled;
    public int worldX;
    /**
     * A pair is tested only when at least one of the two cars has a value of 2000 or less.
     */
    public int viewDistance;
    public int altitude;
    public int lapTime;
    /**
     * Bits from 8 upward feed the sine and cosine lookups; bits from 16 upward index trigTable by
     * the difference between two headings.
     */
    public int heading;
    public int posY;
    public int duration;
    public int camPitchMode;
    /**
     * Half-sizes of the box; the difference halfLength minus halfWidth is what the trigTable
     * factors scale.
     */
    public int halfLength;
    public int halfWidth;
    /**
     * Acts as a weight when an impulse is split: each car's share is multiplied by the other car's
     * value, so a car with the larger value moves less.
     */
    public int cameraAngle;


    /**
     * Expects computeContact to have just filled the normal, contact and depth fields. Example
     * with gap 2, tolerance 5 and factor 32: contactDepth becomes -3, overlap is -2 so push is 0,
     * clearance is 2 so slack is 2*32>>6 = 1.
     */
    private void resolveCollision(Actor other, int step, int factor) {
        contactDepth -= depthTolerance;
        // This equals the negated original gap, because the tolerance subtracted above is added
        // back.
        int overlap = -contactDepth - depthTolerance;
        int push;
        if (overlap >= 0) {
            // Only a true overlap pushes the cars apart; overlap 8 with step 4 gives 8*4>>2 = 8.
            push = overlap * step >> 2;
        } else {
            push = 0;
        }
        int clearance = contactDepth + depthTolerance;
        int slack;
        // A gap that is still non-negative lies within the motion allowance; it adds slack that
        // lowers the impulse instead of pushing.
        if (clearance < 0) {
            slack = 0;
        } else {
            slack = clearance * factor >> 6;
        }
        // Relative velocity along the contact normal
        int approach = (posX - other.posX) * normalX + (posY - other.posY) * normalY >> 14;
        // A zero or negative result means the cars are not closing along the normal, so neither is
        // told of an impact.
        if (approach > 0) {
            other.applyImpact(approach, this);
            applyImpact(approach, other);
        }
        // Lever arms are the cross products of each centre-to-contact offset with the normal; they
        // couple the normal impulse to rotation.
        int armX = contactX - worldX;
        int armY = contactY - worldZ;
        int lever = normalY * armX - normalX * armY >> 14;
        int otherArmX = contactX - other.worldX;
        int otherArmY = contactY - other.worldZ;
        int otherLever = normalY * otherArmX - normalX * otherArmY >> 14;
        // Spin is corrected first; the linear impulse below is computed afterwards from the
        // updated angular velocities.
        int spinImpulse = approach - ((lever * (angularVel >> 8) - otherLever * (other.angularVel >> 8) >> 8) * 1608 >> 16) - slack;
        if (spinImpulse > 0) {
            if (!ignoresImpact) {
                collisionTimer = 1024;
            }
            if (!other.ignoresImpact) {
                other.collisionTimer = 1024;
            }
            // Example: spinImpulse 10 with weights 3 and 1 gives (10<<8)/4 = 640, of which this
            // car keeps the part scaled by the other's weight.
            int share = (spinImpulse << 8) / (cameraAngle + other.cameraAngle);
            angularVel += lever * share * other.cameraAngle >> 13;
            other.angularVel -= otherLever * share * cameraAngle >> 13;
        }
        // Recomputed rather than reused from approach, because angularVel has just changed, and
        // the overlap push is added here.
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
            // Example: impulse 100 with weights 3 and 1 gives 25; this car then moves by
            // normalX*25*1>>15 and the other by normalX*25*3>>15, in the opposite direction.
            int perMass = impulse / (cameraAngle + other.cameraAngle);
            posX -= normalX * perMass * other.cameraAngle >> 15;
            posY -= normalY * perMass * other.cameraAngle >> 15;
            other.posX += normalX * perMass * cameraAngle >> 15;
            other.posY += normalY * perMass * cameraAngle >> 15;
            spin += impulse * (-normalX * accelY + normalX * accelX >> 14) >> 15;
            other.spin += impulse * (normalX * other.accelY - normalX * other.accelX >> 14) >> 15;
        }
    }

    public void checkCollision(Actor other, int step, int factor) {
        // The two cars are treated symmetrically, so one call per pair is enough.
        if (!disabled && !other.disabled && (other.viewDistance <= 2000 || viewDistance <= 2000)) {
            int dirX = game.cosine(heading >> 8);
            int dirY = -game.sine(heading >> 8);
            int otherDirX = game.cosine(other.heading >> 8);
            int otherDirY = -game.sine(other.heading >> 8);
            // Each allowance is the absolute projection of the difference between the two cars'
            // pos values, shifted right by 14, then scaled by step>>10; a projection of 2048 with
            // step 512 gives 1024.
            sweepOwnX = (Math.abs(dirY * (posX - other.posX) + dirX * (posY - other.posY)) >> 14) * step >> 10;
            sweepOwnY = (Math.abs(-dirX * (posX - other.posX) + dirY * (posY - other.posY)) >> 14) * step >> 10;
            sweepOtherX = (Math.abs(otherDirY * (posX - other.posX) + otherDirX * (posY - other.posY)) >> 14) * step >> 10;
            sweepOtherY = (Math.abs(-otherDirX * (posX - other.posX) + otherDirY * (posY - other.posY)) >> 14) * step >> 10;
            // Indices come from the heading difference; the 0x3f mask plus 32 keeps the first in
            // 32..95, and the 0x7f mask keeps the others in 0..127.
            short cornerFactor = game.trigTable[(other.heading - heading >> 16 & 0x3f) + 32];
            short alongFactor = game.trigTable[other.heading - heading >> 16 & 0x7f];
            short acrossFactor = game.trigTable[(other.heading - heading >> 16) + 64 & 0x7f];
            // Both cars' corner and extent terms are written here because each gap below subtracts
            // the other car's terms.
            camPitchMode = cornerFactor * (halfWidth * 92682 >> 8) >> 22;
            extentX = alongFactor * (halfLength - halfWidth) >> 14;
            extentY = acrossFactor * (halfLength - halfWidth) >> 14;
            other.camPitchMode = cornerFactor * (other.halfWidth * 92682 >> 8) >> 22;
            other.extentX = alongFactor * (other.halfLength - other.halfWidth) >> 14;
            other.extentY = acrossFactor * (other.halfLength - other.halfWidth) >> 14;
            deltaX = other.worldX - worldX;
            deltaY = other.worldZ - worldZ;
            // The offset is expressed in this car's axes and in the other car's axes; localOther
            // uses the opposite sign convention to localOwn.
            localOwnX = -deltaX * dirY - deltaY * dirX >> 14;
            localOwnY = deltaX * dirX - deltaY * dirY >> 14;
            localOtherX = deltaX * otherDirY + deltaY * otherDirX >> 14;
            localOtherY = -deltaX * otherDirX + deltaY * otherDirY >> 14;
            // A negative gap means the boxes overlap along that axis by that amount.
            gapOwnX = Math.abs(localOwnX) - other.camPitchMode - other.extentX - halfWidth;
            gapOwnY = Math.abs(localOwnY) - other.camPitchMode - other.extentY - halfLength;
            gapOtherX = Math.abs(localOtherX) - camPitchMode - extentX - other.halfWidth;
            gapOtherY = Math.abs(localOtherY) - camPitchMode - extentY - other.halfLength;
            // Any axis whose gap reaches its allowance separates the boxes, so all four must
            // overlap before a contact is built.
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
        // Example with gaps otherX -5, otherY -20, ownX -8 and ownY -30: otherX is the largest, so
        // the other car's X axis is used with depth -5.
        if (gapOtherX > gapOtherY && gapOtherX > gapOwnX && gapOtherX > gapOwnY || gapOtherX <= gapOtherY && gapOtherY > gapOwnX && gapOtherY > gapOwnY) {
            if (gapOtherX > gapOtherY) {
                int along = camPitchMode + extentX + sweepOtherX;
                int across = game.trigTable[(heading - other.heading >> 16 & 0x7f) + 64] * (halfLength - halfWidth) >> 14;
                int newNormalY;
                // The sign of the offset chooses which face of the other car was hit; along and
                // across flip with it.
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
                // The normal is negated on the other car's axes to undo the opposite sign
                // convention of localOther.
                normalX = -normalX;
                normalY = -normalY;
                // On the other car's axes the contact is offset from this car's centre; on this
                // car's axes it is offset from the other car's centre.
                contactX = worldX + (otherDirY * along - otherDirX * across >> 14);
                contactY = worldZ + (otherDirX * along + otherDirY * across >> 14);
                contactDepth = gapOtherX;
                // The motion allowance of the chosen axis becomes the tolerance that
                // resolveCollision removes from the depth.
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
        if (gapOwnX <= gapOwnY) {
            // Reads the other car's sweepOwnY, which only that car's own checkCollision call sets.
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
        // Remaining case, reached when this car's X gap is larger than its Y gap.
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
}
