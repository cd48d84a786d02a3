/*
 * Stand-in for the JSR-184 (M3G) class of this name: no served package has the API and a
 * renderer is not rebuilt. Only the members the game calls; nothing is drawn.
 */
package javax.microedition.m3g;

public abstract class Object3D {

	/** Copies this object; the copy shares no state that the game changes afterwards. */
	public Object3D duplicate() {
		try {
			Object3D copy = (Object3D) getClass().newInstance();
			copyInto(copy);
			return copy;
		} catch (Exception e) {
			throw new IllegalStateException(e.toString());
		}
	}

	void copyInto(Object3D copy) {
	}
}
