/*
 * Checked exception declared next to BayEmptyException on ManagementModule's per-bay methods; each
 * constructor hands its message and cause to Exception.
 */
package tw.com.obterel.bladeserver;

public class BayOutOfRangeException extends Exception {

    public BayOutOfRangeException() {
    }

    public BayOutOfRangeException(String message) {
        super(message);
    }

    public BayOutOfRangeException(String message, Throwable cause) {
        super(message, cause);
    }

    public BayOutOfRangeException(Throwable cause) {
        super(cause);
    }
}
