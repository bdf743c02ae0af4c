package unnamed;

/**
 * The two arrays are read slot by slot, so they must keep the same length.
 */
public interface SoundTable
{
  /**
   * Archive resource id of each sound slot; Music sizes its players from this length.
   */
  int[] resourceIds = new int[] { 50, 51, 52, 53, 54, 55, 56, 57 };

  /**
   * Index into Music.MIME_TYPES per slot; 3 is audio/midi.
   */
  int[] formats = new int[] { 3, 3, 3, 3, 3, 3, 3, 3 };
}
