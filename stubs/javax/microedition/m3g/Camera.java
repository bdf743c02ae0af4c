// Stand-in for the JSR-184 (M3G) class of the same name: it keeps the state it is given and draws nothing.
package javax.microedition.m3g;

public class Camera extends Node {

    public static final int GENERIC = 48;
    public static final int PARALLEL = 49;
    public static final int PERSPECTIVE = 50;

    private int projection = GENERIC;
    private float fovy, aspectRatio, near, far;

    public void setParallel(float fovy, float aspectRatio, float near, float far) {
        set(PARALLEL, fovy, aspectRatio, near, far);
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        set(PERSPECTIVE, fovy, aspectRatio, near, far);
    }

    private void set(int projection, float fovy, float aspectRatio, float near, float far) {
        this.projection = projection;
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }

    /** Returns PARALLEL, PERSPECTIVE or GENERIC; fills params with fovy, aspect, near, far. */
    public int getProjection(float[] params) {
        if (params != null) {
            params[0] = fovy;
            params[1] = aspectRatio;
            params[2] = near;
            params[3] = far;
        }
        return projection;
    }
}
