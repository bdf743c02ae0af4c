package unnamed;

public interface ValueTable
{
  /**
   * Four fixed offsets: 13, 15, 17 and 19.
   */
  int[] offsets = new int[] { 13, 15, 17, 19 };
}
