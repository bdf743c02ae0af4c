// Stand-in for the JSR-184 (M3G) class of the same name: it keeps the state it is given and draws nothing.
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the project's stand-in M3G files: a text "<Kind> <count>" (for example "Image2D 1" or
 * "Mesh 100") naming how many blank objects of which kind the file holds.
 */
public class Loader {

    /** Largest count a stand-in file may name. */
    private static final int MAX_COUNT = 65536;

    private Loader() {
    }

    public static Object3D[] load(String name) throws IOException {
        if (name == null) {
            throw new NullPointerException("name is null");
        }
        // A name without a leading slash resolves under this class's package.
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("no resource " + name);
        }
        String text;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            int n;
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
                // Real binary M3G files are rejected; only the short text form loads.
                if (bytes.size() > 4096) {
                    throw new IOException("not a stand-in M3G file: " + name);
                }
            }
            text = new String(bytes.toByteArray(), "UTF-8").trim();
        } finally {
            in.close();
        }
        int space = -1;
        for (int i = 0; i < text.length(); i++) {
            if (Character.isWhitespace(text.charAt(i))) {
                space = i;
                break;
            }
        }
        if (space < 0) {
            throw new IOException("not a stand-in M3G file: " + name);
        }
        String kind = text.substring(0, space);
        int count;
        try {
            count = Integer.parseInt(text.substring(space + 1).trim());
        } catch (NumberFormatException e) {
            throw new IOException("bad object count in " + name);
        }
        if (count < 0 || count > MAX_COUNT) {
            throw new IOException("bad object count in " + name);
        }
        Object3D[] objects = new Object3D[count];
        if ("Image2D".equals(kind)) {
            for (int i = 0; i < count; i++) {
                objects[i] = new Image2D(Image2D.RGB, 1, 1);
            }
        } else if ("Mesh".equals(kind)) {
            for (int i = 0; i < count; i++) {
                Mesh mesh = new Mesh();
                mesh.getAppearance(0).setTexture(0, new Texture2D(new Image2D(Image2D.RGB, 1, 1)));
                objects[i] = mesh;
            }
        } else {
            throw new IOException("unknown object kind '" + kind + "' in " + name);
        }
        return objects;
    }
}
