/*
 * Stand-in for the JSR-184 (M3G) class of this name: no served package has the API and a
 * renderer is not rebuilt. Only the members the game calls; nothing is drawn.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {

	public static final int ALPHA = 96;
	public static final int RGB = 99;
	public static final int RGBA = 100;

	/** image is an lcdui Image, mutable or not; the real class copies its pixels. */
	public Image2D(int format, Object image) {
		if (format < ALPHA || format > RGBA) {
			throw new IllegalArgumentException("format " + format);
		}
		if (!(image instanceof Image)) {
			throw new IllegalArgumentException("image");
		}
	}
}
