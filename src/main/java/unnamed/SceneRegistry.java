/*
 * Creates scene pieces and records each in a list. createScene loads a SceneLoader into meshes,
 * and createLayer builds a CollisionMap from a loader, material and config, loads it and adds it
 * to layers. getDefaultMaterial lazily makes one shared Material. clear empties the three lists
 * and CollisionMap's static actor cache, but keeps defaultMaterial, so later calls hand back the
 * same instance.
 */
package unnamed;

import java.util.Vector;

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
    // The layer is recorded only after loadLevel returns; if loadLevel throws, nothing is added.
    layers.addElement(layer);

    return layer;
  }

  public final SceneLoader createScene(int sceneObjectId, int resListId, int texId)
  {
    SceneLoader loader;

    (loader = new SceneLoader()).load(sceneObjectId, resListId, texId);
    meshes.addElement(loader);

    return loader;
  }

  /**
   * The material is created once with the first ids; later arguments are ignored, and each
   * call appends the same instance again.
   */
  public final Material getDefaultMaterial(int typeTreeId, int modelSetId)
  {
    if(defaultMaterial == null)
    {
      defaultMaterial = new Material();
      defaultMaterial.initialize(typeTreeId, modelSetId);
    }

    materials.addElement(defaultMaterial);
    return defaultMaterial;
  }

  public final void clear()
  {
    layers.removeAllElements();
    meshes.removeAllElements();
    materials.removeAllElements();

    // The actor cache is static in CollisionMap, so clearing it here affects every layer.
    CollisionMap.clearActorCache();
  }
}
