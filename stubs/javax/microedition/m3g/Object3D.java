// Stand-in for the JSR-184 (M3G) class of the same name: it keeps the state it is given and draws nothing.
package javax.microedition.m3g;

public abstract class Object3D {

    /** The last time passed to animate(). */
    protected int lastAnimateTime;

    public int animate(int time) {
        lastAnimateTime = time;
        return 0;
    }

    public int getLastAnimateTime() {
        return lastAnimateTime;
    }
}
