/*
 * Stand-in for the JSR-184 (M3G) class of this name: no served package has the API and a
 * renderer is not rebuilt. Only the members the game calls; nothing is drawn.
 */
package javax.microedition.m3g;

public class Texture2D extends Transformable {

	public static final int FILTER_BASE_LEVEL = 208;
	public static final int FILTER_LINEAR = 209;
	public static final int FILTER_NEAREST = 210;
	public static final int FUNC_ADD = 224;
	public static final int FUNC_BLEND = 225;
	public static final int FUNC_DECAL = 226;
	public static final int FUNC_MODULATE = 227;
	public static final int FUNC_REPLACE = 228;
	public static final int WRAP_CLAMP = 240;
	public static final int WRAP_REPEAT = 241;

	private Image2D image;
	private int levelFilter = FILTER_BASE_LEVEL, imageFilter = FILTER_NEAREST;
	private int wrapS = WRAP_REPEAT, wrapT = WRAP_REPEAT;
	private int blending = FUNC_MODULATE;

	Texture2D() {
	}

	public Texture2D(Image2D image) {
		if (image == null) {
			throw new NullPointerException("image");
		}
		this.image = image;
	}

	public void setFiltering(int levelFilter, int imageFilter) {
		this.levelFilter = levelFilter;
		this.imageFilter = imageFilter;
	}

	public void setWrapping(int wrapS, int wrapT) {
		this.wrapS = wrapS;
		this.wrapT = wrapT;
	}

	public void setBlending(int func) {
		blending = func;
	}

	void copyInto(Object3D copy) {
		super.copyInto(copy);
		Texture2D t = (Texture2D) copy;
		t.image = image;
		t.setFiltering(levelFilter, imageFilter);
		t.setWrapping(wrapS, wrapT);
		t.blending = blending;
	}
}
