/*
 * Stand-in for the JSR-184 (M3G) class of this name: no served package has the API and a
 * renderer is not rebuilt. Only the members the game calls; nothing is drawn.
 */
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {

	private int[] indices;
	private int[] stripLengths;

	public TriangleStripArray(int[] indices, int[] stripLengths) {
		this.indices = (int[]) indices.clone();
		this.stripLengths = (int[]) stripLengths.clone();
	}

	/** Implicit indices firstIndex, firstIndex + 1, ... over all strips. */
	public TriangleStripArray(int firstIndex, int[] stripLengths) {
		int n = 0;
		for (int i = 0; i < stripLengths.length; i++) {
			n += stripLengths[i];
		}
		indices = new int[n];
		for (int i = 0; i < n; i++) {
			indices[i] = firstIndex + i;
		}
		this.stripLengths = (int[]) stripLengths.clone();
	}
}
