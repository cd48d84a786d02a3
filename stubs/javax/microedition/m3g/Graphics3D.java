/*
 * Stand-in for the JSR-184 (M3G) class of this name: no served package has the API and a
 * renderer is not rebuilt. Only the members the game calls; nothing is drawn.
 */
package javax.microedition.m3g;

public class Graphics3D {

	private static Graphics3D instance;
	private Object target;

	public static Graphics3D getInstance() {
		if (instance == null) {
			instance = new Graphics3D();
		}
		return instance;
	}

	public void bindTarget(Object target, boolean depthBuffer, int hints) {
		if (target == null) {
			throw new NullPointerException("target");
		}
		if (this.target != null) {
			throw new IllegalStateException("a target is already bound");
		}
		this.target = target;
	}

	public void releaseTarget() {
		target = null;
	}

	public void clear(Background background) {
	}

	public void setCamera(Camera camera, Transform transform) {
	}

	public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {
	}

	public void render(Node node, Transform transform) {
	}
}
