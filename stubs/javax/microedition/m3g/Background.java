// Stand-in for the JSR-184 (M3G) class of the same name: it keeps the state it is given and draws nothing.
package javax.microedition.m3g;

public class Background extends Object3D {

    private boolean colorClear = true;
    private boolean depthClear = true;
    private int color;

    public void setColorClearEnable(boolean enable) {
        colorClear = enable;
    }

    public boolean isColorClearEnabled() {
        return colorClear;
    }

    public void setDepthClearEnable(boolean enable) {
        depthClear = enable;
    }

    public boolean isDepthClearEnabled() {
        return depthClear;
    }

    public void setColor(int argb) {
        color = argb;
    }

    public int getColor() {
        return color;
    }
}
