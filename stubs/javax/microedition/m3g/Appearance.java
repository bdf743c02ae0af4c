// Stand-in for the JSR-184 (M3G) class of the same name: it keeps the state it is given and draws nothing.
package javax.microedition.m3g;

public class Appearance extends Object3D {

    private CompositingMode compositingMode;
    /**
     * Only unit 0 exists here.
     */
    private final Texture2D[] textures = new Texture2D[1];

    public CompositingMode getCompositingMode() {
        return compositingMode;
    }

    public void setCompositingMode(CompositingMode mode) {
        compositingMode = mode;
    }

    public Texture2D getTexture(int index) {
        return textures[index];
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }
}
