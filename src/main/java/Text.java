/*
 * Loads a UTF-8 resource of KEY=value lines into a hashtable, all at once in the constructor, and
 * answers lookups from that table afterwards.
 */
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The game's texts, read from a UTF-8 resource of KEY=value lines.
 */
final class Text
{
    private final Hashtable values = new Hashtable();

    Text(String resource)
    {
        try
        {
            InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream(resource), "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            // Reads one char at a time; -1 still goes through the line-end branch, so a last line
            // with no newline is kept.
            do
            {
                c = reader.read();
                if (c == '\n' || c == -1)
                {
                    String entry = line.toString();
                    int split = entry.indexOf('=');
                    // Lines with no '=' or an empty key are skipped; a repeated key keeps its last
                    // value.
                    if (split > 0)
                    {
                        values.put(entry.substring(0, split).trim(), entry.substring(split + 1).trim());
                    }
                    line.setLength(0);
                } else if (c != '\r')
                {
                    line.append((char) c);
                }
            } while (c != -1);
            reader.close();
        } catch (IOException e)
        {
            // A read failure becomes unchecked, so a constructor that returns has read the whole
            // resource.
            throw new RuntimeException(e.toString());
        }
    }

    String get(String key)
    {
        // A missing key gives null.
        return (String) values.get(key);
    }
}
