/*
 * Stand-in for the JSR-184 (M3G) class of this name: no served package has the API and a
 * renderer is not rebuilt. Only the members the game calls; nothing is drawn.
 */
package javax.microedition.m3g;

public class Appearance extends Object3D {

	private Texture2D[] textures = new Texture2D[2];
	private PolygonMode polygonMode;
	private CompositingMode compositingMode;

	public void setTexture(int unit, Texture2D texture) {
		textures[unit] = texture;
	}

	public Texture2D getTexture(int unit) {
		return textures[unit];
	}

	public void setPolygonMode(PolygonMode mode) {
		polygonMode = mode;
	}

	public void setCompositingMode(CompositingMode mode) {
		compositingMode = mode;
	}

	void copyInto(Object3D copy) {
		Appearance a = (Appearance) copy;
		a.textures = (Texture2D[]) textures.clone();
		a.polygonMode = polygonMode;
		a.compositingMode = compositingMode;
	}
}
