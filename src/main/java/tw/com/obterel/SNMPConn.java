/*
 * Declares an SNMP client: open a session from version, community or user credentials, security
 * level, timeout and retries, get or set one OID as text, and disconnect.
 */
package tw.com.obterel;

import java.io.IOException;

public abstract class SNMPConn {

  public abstract void setConn(String host, int port, int version, String community, int timeout, int retries, String userName, String authPassword, String privPassword, int securityLevel) throws IOException;

  public abstract void disConn();

  public abstract String setOID(String oidType, String oid, String value)
    throws IOException;

  public abstract String getOID(String oid)
    throws IOException;
}
