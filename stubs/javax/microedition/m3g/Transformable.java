// Stand-in for the JSR-184 (M3G) class of the same name: it keeps the state it is given and draws nothing.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {

    private float scaleX = 1f, scaleY = 1f, scaleZ = 1f;
    private float transX, transY, transZ;
    private float orientAngle, orientAX, orientAY, orientAZ = 1f;

    public void setScale(float sx, float sy, float sz) {
        scaleX = sx;
        scaleY = sy;
        scaleZ = sz;
    }

    public void getScale(float[] xyz) {
        xyz[0] = scaleX;
        xyz[1] = scaleY;
        xyz[2] = scaleZ;
    }

    public void setTranslation(float tx, float ty, float tz) {
        transX = tx;
        transY = ty;
        transZ = tz;
    }

    public void getTranslation(float[] xyz) {
        xyz[0] = transX;
        xyz[1] = transY;
        xyz[2] = transZ;
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        orientAngle = angle;
        orientAX = ax;
        orientAY = ay;
        orientAZ = az;
    }

    public void getOrientation(float[] angleAxis) {
        angleAxis[0] = orientAngle;
        angleAxis[1] = orientAX;
        angleAxis[2] = orientAY;
        angleAxis[3] = orientAZ;
    }
}
