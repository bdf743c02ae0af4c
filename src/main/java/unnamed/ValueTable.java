package unnamed;

public interface ValueTable
{
  /**
   * Resource ids of the font sheet images: 13, 15, 17 and 19.
   */
  int[] fontImageIds = new int[] { 13, 15, 17, 19 };
}
