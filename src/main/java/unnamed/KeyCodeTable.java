package unnamed;

public interface KeyCodeTable
{
  /**
   * Values are listed as they stand; -1 ends the list.
   */
  short[] keyCodes = new short[] { 4, 1, 2, 3, -1 };

  short[] padCodes = new short[] { 31, 33, 35, 53 };
}
