package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;

public final class MoreGamesLoader
{
  public static final String[] moreGameNames = new String[30];

  /**
   * Reads up to 1024 chars and splits them on CR LF into 30 names; names past the data come out
   * empty, and a name that runs past the 1024 chars is cut short.
   */
  public final boolean loadGameList(String name)
  {
    char[] chars = new char[1024];
    String path = new StringBuffer().append("/moregames/").append(name).append(".txt").toString();

    try {
      InputStream resourceAsStream;

      if((resourceAsStream = getClass().getResourceAsStream(path)) == null) {
        return false;
      }
      InputStreamReader reader;

      int length = Math.max((reader = new InputStreamReader(resourceAsStream)).read(chars, 0, 1024), 0);
      reader.close();

      int start = 0;
      int pos = 0;

      for(int index = 0; index < 30; index++)
      {
        // Stops at CR or at the end of the data, so a missing final line break still ends the
        // last name.
        for(; pos < length && chars[pos] != '\r'; pos++) {

        }

        moreGameNames[index] = new String(chars, start, pos - start);

        // skip the "\r\n" line ending, but not past the end of the data
        pos = Math.min(pos + 2, length);

        start = pos;
      }

      return true;
    }
    catch(Exception e) {
      return false;
    }
  }
}
