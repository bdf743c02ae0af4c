// Stand-in for the JSR-184 (M3G) class of the same name: it keeps the state it is given and draws nothing.
package javax.microedition.m3g;

public class Mesh extends Node {

    private final Appearance[] appearances;

    /** A blank mesh with one submesh whose appearance is a fresh Appearance (used by Loader). */
    public Mesh() {
        appearances = new Appearance[] { new Appearance() };
    }

    public int getSubmeshCount() {
        return appearances.length;
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }
}
