/*
 * Checked exception declared by ManagementModule's per-bay blade reads and owner setters; its
 * constructors pass message and cause straight to Exception.
 */
package tw.com.obterel.bladeserver;

public class BayEmptyException extends Exception {

    public BayEmptyException() {
    }

    public BayEmptyException(String message) {
        super(message);
    }

    public BayEmptyException(String message, Throwable cause) {
        super(message, cause);
    }

    public BayEmptyException(Throwable cause) {
        super(cause);
    }
}
