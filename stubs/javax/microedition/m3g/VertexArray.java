/*
 * Stand-in for the JSR-184 (M3G) class of this name: no served package has the API and a
 * renderer is not rebuilt. Only the members the game calls; nothing is drawn.
 */
package javax.microedition.m3g;

public class VertexArray extends Object3D {

	private int count, components, size;
	private short[] values;

	VertexArray() {
	}

	public VertexArray(int numVertices, int numComponents, int componentSize) {
		if (numVertices < 1 || numComponents < 2 || numComponents > 4 || componentSize < 1 || componentSize > 2) {
			throw new IllegalArgumentException();
		}
		count = numVertices;
		components = numComponents;
		size = componentSize;
		values = new short[numVertices * numComponents];
	}

	public void set(int firstVertex, int numVertices, short[] src) {
		System.arraycopy(src, 0, values, firstVertex * components, numVertices * components);
	}

	void copyInto(Object3D copy) {
		VertexArray v = (VertexArray) copy;
		v.count = count;
		v.components = components;
		v.size = size;
		v.values = (short[]) values.clone();
	}
}
