/*
 * Stand-in for the JSR-184 (M3G) class of this name: no served package has the API and a
 * renderer is not rebuilt. Only the members the game calls; nothing is drawn.
 */
package javax.microedition.m3g;

public class Transform {

	/** Row-major 4x4 matrix, as M3G exposes it through get and set. */
	private final float[] m = new float[16];

	public Transform() {
		setIdentity();
	}

	public void setIdentity() {
		for (int i = 0; i < 16; i++) {
			m[i] = (i % 5 == 0) ? 1 : 0;
		}
	}

	public void set(Transform other) {
		System.arraycopy(other.m, 0, m, 0, 16);
	}

	public void set(float[] matrix) {
		System.arraycopy(matrix, 0, m, 0, 16);
	}

	public void get(float[] matrix) {
		System.arraycopy(m, 0, matrix, 0, 16);
	}

	public void postMultiply(Transform other) {
		post(other.m);
	}

	public void postTranslate(float x, float y, float z) {
		post(new float[] { 1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z, 0, 0, 0, 1 });
	}

	public void postScale(float x, float y, float z) {
		post(new float[] { x, 0, 0, 0, 0, y, 0, 0, 0, 0, z, 0, 0, 0, 0, 1 });
	}

	/** Rotates by angle degrees about the axis (ax, ay, az); a zero angle leaves the matrix. */
	public void postRotate(float angle, float ax, float ay, float az) {
		if (angle == 0) {
			return;
		}
		float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
		if (len == 0) {
			throw new IllegalArgumentException("rotation axis is zero");
		}
		ax /= len;
		ay /= len;
		az /= len;
		double r = Math.toRadians(angle);
		float c = (float) Math.cos(r), s = (float) Math.sin(r), t = 1 - c;
		post(new float[] {
				t * ax * ax + c, t * ax * ay - s * az, t * ax * az + s * ay, 0,
				t * ax * ay + s * az, t * ay * ay + c, t * ay * az - s * ax, 0,
				t * ax * az - s * ay, t * ay * az + s * ax, t * az * az + c, 0,
				0, 0, 0, 1 });
	}

	public void transpose() {
		for (int r = 0; r < 4; r++) {
			for (int c = r + 1; c < 4; c++) {
				float v = m[r * 4 + c];
				m[r * 4 + c] = m[c * 4 + r];
				m[c * 4 + r] = v;
			}
		}
	}

	/** this = this * b */
	private void post(float[] b) {
		float[] a = (float[]) m.clone();
		for (int r = 0; r < 4; r++) {
			for (int c = 0; c < 4; c++) {
				float sum = 0;
				for (int k = 0; k < 4; k++) {
					sum += a[r * 4 + k] * b[k * 4 + c];
				}
				m[r * 4 + c] = sum;
			}
		}
	}
}
