// Stand-in for the JSR-184 (M3G) class of the same name: it keeps the state it is given and draws nothing.
package javax.microedition.m3g;

public abstract class Object3D {

    private int animationTime;

    /** Only remembers the time; nothing is animated. */
    public int animate(int time) {
        animationTime = time;
        return 0;
    }
}
