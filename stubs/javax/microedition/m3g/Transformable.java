/*
 * Stand-in for the JSR-184 (M3G) class of this name: no served package has the API and a
 * renderer is not rebuilt. Only the members the game calls; nothing is drawn.
 */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {

	float tx, ty, tz;

	public void setTranslation(float x, float y, float z) {
		tx = x;
		ty = y;
		tz = z;
	}

	public void translate(float x, float y, float z) {
		tx += x;
		ty += y;
		tz += z;
	}

	void copyInto(Object3D copy) {
		((Transformable) copy).setTranslation(tx, ty, tz);
	}
}
