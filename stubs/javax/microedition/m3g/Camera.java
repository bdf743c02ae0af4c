// Stand-in for the JSR-184 (M3G) class of the same name: it keeps the state it is given and draws nothing.
package javax.microedition.m3g;

public class Camera extends Node {

    private boolean parallel;
    private float fovy, aspectRatio, near, far;

    /**
     * No range checks, unlike M3G.
     */
    public void setParallel(float fovy, float aspectRatio, float near, float far) {
        set(true, fovy, aspectRatio, near, far);
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        set(false, fovy, aspectRatio, near, far);
    }

    private void set(boolean parallel, float fovy, float aspectRatio, float near, float far) {
        this.parallel = parallel;
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }
}
