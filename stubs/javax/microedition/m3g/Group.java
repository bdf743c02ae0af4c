// Stand-in for the JSR-184 (M3G) class of the same name: it keeps the state it is given and draws nothing.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {

    private final Vector children = new Vector();

    public void addChild(Node child) {
        if (child == null) {
            throw new NullPointerException("child is null");
        }
        // No parent or cycle checks, unlike M3G.
        children.addElement(child);
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }
}
