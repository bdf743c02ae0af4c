package unnamed;

import java.util.Vector;

/**
 * Keeps the layers, meshes and materials it creates so clear() can drop them all together.
 */
public final class SceneRegistry
{
  public Vector layers = new Vector();
  public Vector meshes = new Vector();
  public Vector materials = new Vector();

  private Material defaultMaterial;

  public final CollisionMap createLayer(int id, SceneLoader loader, Material material, GameConfig config, int flags)
  {
    CollisionMap layer;

    (layer = new CollisionMap(loader, material, config)).loadLevel(id, flags);
    layers.addElement(layer);

    return layer;
  }

  public final SceneLoader createMesh(int x, int y, int z)
  {
    SceneLoader loader;

    (loader = new SceneLoader()).load(x, y, z);
    meshes.addElement(loader);

    return loader;
  }

  /**
   * The material is created once with the first x and y; later arguments are ignored, and each
   * call appends the same instance again.
   */
  public final Material getDefaultMaterial(int x, int y)
  {
    if(defaultMaterial == null)
    {
      defaultMaterial = new Material();
      defaultMaterial.initialize(x, y);
    }

    materials.addElement(defaultMaterial);
    return defaultMaterial;
  }

  public final void clear()
  {
    layers.removeAllElements();
    meshes.removeAllElements();
    materials.removeAllElements();

    CollisionMap.clearActorCache();
  }
}
