/*
 * Splits one NMEA line into comma-separated fields: Init must be called first, then each call to
 * next returns the following field.
 */
package Communications;

import java.util.NoSuchElementException;

public class GPSTokenizer
{

    private int currentPosition;
    private int nextPosition;
    private static final String DELIMITER = ",";
    private String s;

    public void Init(String str)
    {
        s = str;
        currentPosition = 0;
        nextPosition = str.indexOf(DELIMITER, currentPosition);
    }

    public boolean hasNext()
    {
        // Text after the last comma is never returned: for "$GPGGA,1,2", next yields "$GPGGA" and
        // "1", then throws NoSuchElementException.
        return currentPosition <= nextPosition;
    }

    public String next()
    {

        if (!hasNext())
        {
            throw new NoSuchElementException();
        }

        String substr = s.substring(currentPosition, nextPosition);
        currentPosition = nextPosition + 1;
        nextPosition = s.indexOf(DELIMITER, currentPosition);

        return substr;
    }


}
