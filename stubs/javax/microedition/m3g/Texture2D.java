// Stand-in for the JSR-184 (M3G) class of the same name: it keeps the state it is given and draws nothing.
package javax.microedition.m3g;

public class Texture2D extends Object3D {

    private Image2D image;

    public Texture2D(Image2D image) {
        // M3G also demands power-of-two sizes.
        setImage(image);
    }

    public void setImage(Image2D image) {
        if (image == null) {
            throw new NullPointerException("image is null");
        }
        this.image = image;
    }
}
