// Stand-in for the JSR-184 (M3G) class of the same name: it keeps the state it is given and draws nothing.
package javax.microedition.m3g;

public class Mesh extends Node {

    /**
     * Always one submesh.
     */
    private final Appearance[] appearances = { new Appearance() };

    public Appearance getAppearance(int index) {
        return appearances[index];
    }
}
