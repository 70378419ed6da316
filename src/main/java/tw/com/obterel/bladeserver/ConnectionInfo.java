/*
 * Carries the address, account and prompt texts a management interface needs to log in to a
 * device. The constructors set every field except prompt, and the getters only read them back. AMM
 * reads the user name to find the account's role.
 */
package tw.com.obterel.bladeserver;

/*
 * Where and how to log in to a device. login and pwdfield are the Telnet login
 * and password prompts that TelnetWrapper waits for.
 */
public class ConnectionInfo {

    public static final String DEFAULT_LOGIN = "login:";
    public static final String DEFAULT_PWDFIELD = "Password:";

    protected String host;
    protected int port;
    protected String userName;
    protected String password;
    protected String login;
    protected String pwdfield;
    /**
     * Neither constructor sets prompt. It stays empty unless a subclass or a class in this package
     * assigns the protected field.
     */
    protected String prompt = "";

    public ConnectionInfo(String host, int port, String userName, String password) {
        // Falls back to the "login:" and "Password:" prompts.
        this(host, port, userName, password, DEFAULT_LOGIN, DEFAULT_PWDFIELD);
    }

    public ConnectionInfo(String host, int port, String userName, String password, String login, String pwdfield) {
        this.host = host;
        this.port = port;
        this.userName = userName;
        this.password = password;
        this.login = login;
        this.pwdfield = pwdfield;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getLogin() {
        return login;
    }

    public String getPwdfield() {
        return pwdfield;
    }

    public String getPrompt() {
        return prompt;
    }
}
