// Stand-in for the JSR-184 (M3G) class of the same name: it keeps the state it is given and draws nothing.
package javax.microedition.m3g;

/**
 * Rendering context singleton. Every render call is only counted (see getRenderCount), which lets
 * tests check that something was drawn.
 */
public class Graphics3D {

    private static Graphics3D instance;

    private Object target;
    private int viewportX, viewportY, viewportWidth, viewportHeight;
    private Camera camera;
    private Transform cameraTransform;

    /** Number of render(...) calls since the last resetRenderCount(). */
    public int renderCount;
    /** Number of clear(...) calls since the last resetRenderCount(). */
    public int clearCount;

    private Graphics3D() {
    }

    public static synchronized Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target) {
        if (target == null) {
            throw new NullPointerException("target is null");
        }
        if (this.target != null) {
            throw new IllegalStateException("a target is already bound");
        }
        this.target = target;
    }

    public void releaseTarget() {
        target = null;
    }

    public Object getTarget() {
        return target;
    }

    public void setViewport(int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("bad viewport size " + width + "x" + height);
        }
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }

    public int getViewportX() {
        return viewportX;
    }

    public int getViewportY() {
        return viewportY;
    }

    public int getViewportWidth() {
        return viewportWidth;
    }

    public int getViewportHeight() {
        return viewportHeight;
    }

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        this.cameraTransform = transform == null ? null : new Transform(transform);
    }

    public Camera getCamera(Transform transform) {
        if (transform != null) {
            if (cameraTransform == null) {
                transform.setIdentity();
            } else {
                transform.set(cameraTransform);
            }
        }
        return camera;
    }

    public void clear(Background background) {
        clearCount++;
    }

    public void render(World world) {
        if (world == null) {
            throw new NullPointerException("world is null");
        }
        renderCount++;
    }

    public void render(Node node, Transform transform) {
        if (node == null) {
            throw new NullPointerException("node is null");
        }
        renderCount++;
    }

    public int getRenderCount() {
        return renderCount;
    }

    public void resetRenderCount() {
        renderCount = 0;
        clearCount = 0;
    }
}
