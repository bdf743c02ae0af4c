// Stand-in for the JSR-184 (M3G) class of the same name: it keeps the state it is given and draws nothing.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {

    public static final int MODULATE = 66;

    private int blending = 68;
    private boolean depthTest = true;
    private boolean depthWrite = true;

    /**
     * Unknown modes accepted, unlike M3G.
     */
    public void setBlending(int mode) {
        blending = mode;
    }

    public void setDepthTestEnable(boolean enable) {
        depthTest = enable;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWrite = enable;
    }
}
