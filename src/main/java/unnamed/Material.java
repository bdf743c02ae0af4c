package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;

/**
 * The entity model set and its type tree. Types are read from one archive stream (value, parent,
 * flag mask and the mesh ids of the model's parts) and the nodes from one M3G file.
 */
public final class Material
{
    /**
     * A type's value is its index, so values must be 0 to 127.
     */
    private final TypeNode[] types = new TypeNode[128];
    private Node[] nodes = new Node[0];

    public Material()
    {
    }

    /**
     * Each entry is s16 value, s16 parent value (-1 for none; parents come first), s32 mask, u8
     * part count and that many s16 mesh ids.
     */
    public final void initialize(int typeTreeId, int modelSetId)
    {
        try
        {
            DataInputStream in = new DataInputStream(Game.getInstance().archive.openStream(typeTreeId));
            int count = in.readUnsignedShort();

            for(int i = 0; i < count; i++)
            {
                int value = in.readShort();
                int parent = in.readShort();
                int mask = in.readInt();
                int[] parts = new int[in.readUnsignedByte()];

                for(int k = 0; k < parts.length; k++)
                {
                    parts[k] = in.readShort();
                }

                // The parent is looked up among entries already read; one listed later comes out
                // as null.
                types[value] = new TypeNode(value, parent < 0 ? null : types[parent], parts, mask);
            }
            in.close();

            // Every root object of the file must be a Node, or the cast below throws.
            Object3D[] objects = Loader.load(ResourceLoader.getPath(modelSetId));
            nodes = new Node[objects.length];

            for(int i = 0; i < objects.length; i++)
            {
                nodes[i] = (Node)objects[i];
            }
        }
        catch(IOException e)
        {
            // The types read before the failure stay. nodes keeps its old array, empty at first.
            Game.getInstance().log("model set: " + e);
        }
    }

    public final TypeNode getType(int value)
    {
        return types[value];
    }

    public final Node getNode(int id)
    {
        return nodes[id];
    }
}
