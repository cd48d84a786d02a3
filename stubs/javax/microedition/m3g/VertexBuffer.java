/*
 * Stand-in for the JSR-184 (M3G) class of this name: no served package has the API and a
 * renderer is not rebuilt. Only the members the game calls; nothing is drawn.
 */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {

	private VertexArray positions;
	private final VertexArray[] texCoords = new VertexArray[2];
	private int defaultColor = 0xFFFFFFFF;

	public void setPositions(VertexArray positions, float scale, float[] bias) {
		this.positions = positions;
	}

	public void setTexCoords(int unit, VertexArray coords, float scale, float[] bias) {
		texCoords[unit] = coords;
	}

	public void setDefaultColor(int argb) {
		defaultColor = argb;
	}
}
