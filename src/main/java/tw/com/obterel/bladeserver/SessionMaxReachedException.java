/*
 * Checked exception with the standard Exception constructors: none, a message, a cause, or both,
 * each passed straight to the superclass.
 */
package tw.com.obterel.bladeserver;

public class SessionMaxReachedException extends Exception {

    public SessionMaxReachedException() {
    }

    public SessionMaxReachedException(String message) {
        super(message);
    }

    public SessionMaxReachedException(String message, Throwable cause) {
        super(message, cause);
    }

    public SessionMaxReachedException(Throwable cause) {
        super(cause);
    }
}
