/*
 * Stand-in for the JSR-184 (M3G) class of this name: no served package has the API and a
 * renderer is not rebuilt. Only the members the game calls; nothing is drawn.
 */
package javax.microedition.m3g;

public class Camera extends Node {

	private float fovy, aspect, near, far;

	public void setPerspective(float fovy, float aspectRatio, float near, float far) {
		this.fovy = fovy;
		this.aspect = aspectRatio;
		this.near = near;
		this.far = far;
	}

	/** Fills the transform with the perspective projection that setPerspective describes. */
	public int getProjection(Transform transform) {
		float h = (float) Math.tan(Math.toRadians(fovy) / 2);
		float w = aspect * h;
		float[] m = new float[16];
		m[0] = 1 / w;
		m[5] = 1 / h;
		if (far == Float.MAX_VALUE) {
			m[10] = -1;
			m[11] = -2 * near;
		} else {
			m[10] = -(near + far) / (far - near);
			m[11] = -2 * near * far / (far - near);
		}
		m[14] = -1;
		transform.set(m);
		return 1;
	}
}
