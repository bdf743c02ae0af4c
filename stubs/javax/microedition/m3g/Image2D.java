// Stand-in for the JSR-184 (M3G) class of the same name: it keeps the state it is given and draws nothing.
package javax.microedition.m3g;

public class Image2D extends Object3D {

    public static final int RGB = 99;

    private final int width;
    private final int height;
    private final byte[] pixels;

    /** Only RGB images are made by the project: three bytes a pixel. */
    public Image2D(int format, int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("bad size " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        // The format is ignored; M3G sizes pixels by format.
        this.pixels = new byte[width * height * 3];
    }

    /** Copies a w x h block of packed RGB pixels to (x, y). */
    public void set(int x, int y, int w, int h, byte[] image) {
        if (x < 0 || y < 0 || w <= 0 || h <= 0 || x + w > width || y + h > height) {
            throw new IllegalArgumentException("area out of the image");
        }
        for (int row = 0; row < h; row++) {
            System.arraycopy(image, row * w * 3, pixels, ((y + row) * width + x) * 3, w * 3);
        }
    }
}
