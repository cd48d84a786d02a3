/*
 * Stand-in for the JSR-184 (M3G) class of this name: no served package has the API and a
 * renderer is not rebuilt. Only the members the game calls; nothing is drawn.
 */
package javax.microedition.m3g;

public class Mesh extends Node {

	private Appearance[] appearances;

	Mesh() {
		this(new Appearance());
	}

	Mesh(Appearance appearance) {
		appearances = new Appearance[] { appearance };
	}

	public Appearance getAppearance(int index) {
		return appearances[index];
	}

	void copyInto(Object3D copy) {
		super.copyInto(copy);
		((Mesh) copy).appearances = (Appearance[]) appearances.clone();
	}
}
