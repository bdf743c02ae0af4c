/*
 * Holds two constant short arrays shared as interface fields.
 */
package unnamed;

public interface KeyCodeTable
{
  short[] weaponSlots = new short[] { 4, 1, 2, 3, -1 };

  short[] hudFrames = new short[] { 31, 33, 35, 53 };
}
