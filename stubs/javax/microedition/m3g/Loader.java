/*
 * Stand-in for the JSR-184 (M3G) Loader: no served package has the API and a renderer is not
 * rebuilt. It does no M3G parsing. A placeholder .m3g resource is a text file with one line per
 * root mesh (the line is the mesh's name, for the reader); load returns one Mesh per non-empty
 * line, each with an Appearance that has a texture at unit 0, as the game's models have.
 */
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class Loader {

	private Loader() {
	}

	public static Object3D[] load(String name) throws IOException {
		InputStream in = Loader.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException(name + " could not be found");
		}
		Vector meshes = new Vector();
		try {
			StringBuffer line = new StringBuffer();
			for (int c = in.read();; c = in.read()) {
				if (c == '\n' || c == -1) {
					if (line.toString().trim().length() > 0) {
						meshes.addElement(newMesh());
					}
					line.setLength(0);
					if (c == -1) {
						break;
					}
				} else if (c != '\r') {
					line.append((char) c);
				}
			}
		} finally {
			in.close();
		}
		Object3D[] roots = new Object3D[meshes.size()];
		meshes.copyInto(roots);
		return roots;
	}

	private static Mesh newMesh() {
		Appearance appearance = new Appearance();
		appearance.setTexture(0, new Texture2D(new Image2D(Image2D.RGB, Image.createImage(1, 1))));
		return new Mesh(appearance);
	}
}
