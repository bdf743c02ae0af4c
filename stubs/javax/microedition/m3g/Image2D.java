// Stand-in for the JSR-184 (M3G) class of the same name: it keeps the state it is given and draws nothing.
package javax.microedition.m3g;

public class Image2D extends Object3D {

    public static final int ALPHA = 96;
    public static final int LUMINANCE = 97;
    public static final int LUMINANCE_ALPHA = 98;
    public static final int RGB = 99;
    public static final int RGBA = 100;

    private final int format;
    private final int width;
    private final int height;
    private final byte[] pixels;

    public Image2D(int format, int width, int height) {
        if (format < ALPHA || format > RGBA) {
            throw new IllegalArgumentException("bad format " + format);
        }
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("bad size " + width + "x" + height);
        }
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new byte[width * height * bytesPerPixel(format)];
    }

    private static int bytesPerPixel(int format) {
        switch (format) {
            case RGB:
                return 3;
            case RGBA:
                return 4;
            case LUMINANCE_ALPHA:
                return 2;
            default:
                return 1;
        }
    }

    /** Copies a w x h block of pixels (tightly packed, in this image's format) to (x, y). */
    public void set(int x, int y, int width, int height, byte[] image) {
        if (image == null) {
            throw new NullPointerException("image is null");
        }
        if (x < 0 || y < 0 || width <= 0 || height <= 0
                || x + width > this.width || y + height > this.height) {
            throw new IllegalArgumentException("area out of the image");
        }
        int bpp = bytesPerPixel(format);
        int rowBytes = width * bpp;
        if (image.length < rowBytes * height) {
            throw new IllegalArgumentException("image array too short");
        }
        for (int row = 0; row < height; row++) {
            System.arraycopy(image, row * rowBytes, pixels, ((y + row) * this.width + x) * bpp, rowBytes);
        }
    }

    /** Copy of the pixel bytes (stand-in helper, handy for tests). */
    public byte[] getPixels() {
        byte[] copy = new byte[pixels.length];
        System.arraycopy(pixels, 0, copy, 0, pixels.length);
        return copy;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFormat() {
        return format;
    }
}
