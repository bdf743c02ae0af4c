package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The resource archive: resource id N is the classpath resource "/res/N". A missing resource
 * gives null rather than an exception.
 */
public final class ResourceLoader {

    public ResourceLoader() {
    }

    public static final String getPath(int id) {
        return "/res/" + id;
    }

    /** The resource read into memory, so the caller has no stream to close; null if missing. */
    public final InputStream openStream(int id) {
        // The whole resource is held in memory.
        byte[] data = readBlock(id);
        return data == null ? null : new ByteArrayInputStream(data);
    }

    public final Image loadImage(int id) {
        try {
            // Any failure, not only a missing file, gives null.
            return Image.createImage(getPath(id));
        } catch (Exception e) {
            return null;
        }
    }

    public final byte[] readBlock(int id) {
        InputStream in = getClass().getResourceAsStream(getPath(id));
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            // A read that fails partway gives null, never partial data.
            return null;
        } finally {
            // The stream is closed on every path, and a failing close is ignored.
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }
}
