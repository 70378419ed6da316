package tw.com.obterel.bladeserver.telnet;

/**
 * Matches a byte pattern incrementally. matchPos survives between calls, so the pattern may be
 * split across several buffers.
 */
public class ScriptHandler {

    private final static int debug = 0;
    private boolean done;
    private byte[] match;
    private int matchPos;

    public ScriptHandler ()
    {
        done = true;
    }
    public
    void setup (String waitFor)
    {
        if (waitFor == null)
            return;
        match = waitFor.getBytes();
        matchPos = 0;
        done = false;
    }

    /** Tests the data for a match */
    public
    boolean match (byte buffer [], int bufPos)
    {
        // Stays true once matched, and also after construction or setup(null). In those cases
        // every call reports a match.
        if (done)
            return true;
        // Only the first bufPos bytes of the buffer are examined.
        for (int i = 0; !done && (i < bufPos); i++) {
            if (buffer [i] == match [matchPos]) {
                if (++matchPos >= match.length) {
                    done = true;
                    return true;
                }
            } else {
                // fall back to the longest tail of the bytes matched so far, with this one, that starts the pattern
                int matched = matchPos;
                for (matchPos = matched; matchPos > 0; matchPos--)
                    if (buffer [i] == match [matchPos - 1]
                            && new String (match, 0, matchPos - 1).equals (new String (match, matched - matchPos + 1, matchPos - 1)))
                        break;
            }
        }
        return false;
    }

}
