// Stand-in for the JSR-184 (M3G) class of the same name: it keeps the state it is given and draws nothing.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {

    private float scaleX = 1f, scaleY = 1f, scaleZ = 1f;

    public void setScale(float sx, float sy, float sz) {
        scaleX = sx;
        scaleY = sy;
        scaleZ = sz;
    }
}
