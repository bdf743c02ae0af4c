// Stand-in for the JSR-184 (M3G) class of the same name: it keeps the state it is given and draws nothing.
package javax.microedition.m3g;

/** Rendering context singleton; rendering draws nothing. */
public class Graphics3D {

    private static Graphics3D instance;

    private Object target;
    private int viewportX, viewportY, viewportWidth, viewportHeight;
    private Camera camera;
    private final Transform cameraTransform = new Transform();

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

    public void setViewport(int x, int y, int width, int height) {
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        cameraTransform.set(transform);
    }

    /**
     * Draws nothing and checks only for null; M3G draws and also throws IllegalStateException when
     * no target is bound.
     */
    public void render(World world) {
        if (world == null) {
            throw new NullPointerException("world is null");
        }
    }

    public void render(Node node, Transform transform) {
        if (node == null) {
            throw new NullPointerException("node is null");
        }
    }
}
