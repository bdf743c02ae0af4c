/*
 * Loads a scene's nodes for drawing: a header from the game archive gives two scale values and a
 * node count, and the nodes themselves come from an M3G file named by a resource id. An optional
 * texture, taken from a small static cache shared by every SceneLoader, is then swapped into the
 * first mesh of the first node. Read failures are swallowed, so after a failed load the nodes and
 * scales may keep earlier values or hold nulls.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;

public final class SceneLoader
{
    private Node[] nodes = null;

    public int scaleX = 0;
    public int scaleY = 0;

    /**
     * Only these three texture ids are cached; loadImage returns null for any other.
     */
    private static final short[] IMAGE_IDS = {38, 39, 40};
    private static Image2D[] imageCache = new Image2D [IMAGE_IDS.length];

    public final Node getNode(int i)
    {
        return nodes[i];
    }

    private void applyTexture(Image2D tex)
    {
        // Follows child 0 down from the first node to a Mesh and replaces the image of texture 0
        // in its first appearance; the chain must end in a Mesh with that texture, or a cast or
        // null error follows.
        Node n = nodes[0];

        while(n instanceof Group)
        {
            n = ((Group)n).getChild(0);
        }

        Mesh mesh = (Mesh)n;
        Appearance appearance = mesh.getAppearance(0);
        Texture2D texture2D = appearance.getTexture(0);
        texture2D.setImage(tex);
    }

    public final void load(int sceneObjectId, int resListId, int texId)
    {
        Image2D tex = null;

        if(texId != -1)
        {
            try
            {
                tex = loadImage(texId);
            }
            catch(IOException e)
            {
            }
        }

        DataInputStream dis = new DataInputStream(Game.getInstance().archive.openStream(sceneObjectId));

        try
        {
            // After 3 skipped bytes the header holds two floats, converted to fixed point, and an
            // unsigned 16-bit node count.
            dis.skip(3);

            this.scaleX = FixedMath.toFixed(dis.readFloat());
            this.scaleY = FixedMath.toFixed(dis.readFloat());

            int numNodes = dis.readUnsignedShort();
            this.nodes = new Node [numNodes];

            // The first numNodes loaded objects become the nodes, each cast to Node.
            Object3D[] objects = Loader.load(ResourceLoader.getPath(resListId));

            for(int i = 0; i < numNodes; i++)
            {
                this.nodes[i] = (Node)objects[i];
            }
        }
        catch(IOException e)
        {
        }

        // Applied only after the nodes are set, since applyTexture walks nodes[0].
        if(tex != null)
        {
            applyTexture(tex);
        }
    }

    public static final void preloadImages()
    {
        for(int i = 0; i < IMAGE_IDS.length; i++)
        {
            short texId = IMAGE_IDS[i];
            try
            {
                // Images already cached are not loaded again, here or in loadImage.
                if(imageCache[i] == null)
                {
                    imageCache[i] = (Image2D)Loader.load(ResourceLoader.getPath(texId))[0];
                }
            }
            catch(IOException e)
            {
            }
        }
    }

    private Image2D loadImage(int texId) throws IOException
    {
        int index = -1;

        for(int i = 0; i < IMAGE_IDS.length; i++)
        {
            if(IMAGE_IDS[i] == texId)
            {
                index = i;
            }
        }

        if(index == -1)
        {
            return null;
        }
        else
        {
            System.gc();
            Thread.yield();

            try
            {
                Thread.sleep(25);
            }
            catch(InterruptedException e)
            {
            }

            if(imageCache[index] == null)
            {
                imageCache[index] = (Image2D)Loader.load(ResourceLoader.getPath(texId))[0];
            }

            return imageCache[index];
        }
    }
}
