/*
 * Declares a remote shell connection: connect by mode, host, credentials, login prompts and
 * timeout, expose its ManagementInterface, read UUID and power state, run power operations, and
 * close.
 */
package tw.com.obterel;

import tw.com.obterel.bladeserver.ManagementInterface;

public abstract class ServiceProConn {

  public abstract void setConn(int mode, String host, int port, String user, String password, String loginprompt, String passwordprompt, int timeout);

  public abstract ManagementInterface getMngInterface();

  public abstract void close();

  public abstract String getUUID();

  public abstract String powerStatus();

  public abstract void powerOP(int op);
}
