/*
 * Checked exception that ManagementModule's connect, query and owner methods declare; the
 * constructors forward message and cause to Exception.
 */
package tw.com.obterel.bladeserver;

public class InsufficientPrivilegeException extends Exception {

    public InsufficientPrivilegeException() {
    }

    public InsufficientPrivilegeException(String message) {
        super(message);
    }

    public InsufficientPrivilegeException(String message, Throwable cause) {
        super(message, cause);
    }

    public InsufficientPrivilegeException(Throwable cause) {
        super(cause);
    }

}
