/*
 * Holds the SNMP connection parameters for one agent or an address range: port, retry count,
 * timeout, version, community, user, and the authentication and privacy types and passwords. The
 * defaults apply until setSettings or copySettings overwrites them. SnmpThread reads these fields
 * to open each connection and writes agentIP and port for the address it is scanning.
 */
package tw.com.obterel.snmp.snmpWrapper;

/**
 * The SNMP Device agent configuration setting
 */
public class SnmpSettings implements java.io.Serializable {
	// SNMP Configuration Information
	public String servID = "";
	public String beginIP = ""; 
	public String endIP = "";
	public String agentIP;
	public int port = 161;
	public int retry = 0;
	public int timeout = 5;
	public String community = "public";
	public String username = "administrator";
	public int snmpVer = 1;
	public int authType = 0;
	public String authPSW = "authpassword";
	public int privType = 0;
	public String privPSW = "privpassword";
	
	/** Sets the settings for a single agent address. */
	public void setSettings(String agentIP, int port, int snmpVer, String community, 
		int authType, int privType, String user, String password, String privPassword, 
		int timeout, int retry){
		// A single address is stored as a range whose begin and end are the same address.
		setSettings(agentIP, agentIP, port, snmpVer, community, 
				authType, privType, user, password, privPassword, 
				timeout, retry);
	}
	
	/** Sets the settings for an agent address range. */
	public void setSettings(String agentIP_begin, String agentIP_end, int port, int snmpVer, String community, 
		int authType, int privType, String user, String password, String privPassword, 
		int timeout, int retry){
		this.beginIP = agentIP_begin; 
		this.endIP = agentIP_end;
		// agentIP starts at the beginning of the range; SnmpThread later overwrites it with each
		// address it scans.
		this.agentIP = agentIP_begin;
		this.port = port;
		this.retry = retry;
		this.timeout = timeout;
		this.community = community;
		this.username = user;
		this.snmpVer = snmpVer;
		this.authType = authType;
		this.authPSW = password;
		this.privType = privType;
		this.privPSW = privPassword;
	}
	
	/**
	 * Copies the connection parameters only: servID, beginIP and endIP keep their current values.
	 */
	public void copySettings(SnmpSettings ss) {
		this.agentIP = ss.agentIP;
		this.port = ss.port;
		this.retry = ss.retry;
		this.timeout = ss.timeout;
		this.community = ss.community;
		this.username = ss.username;
		this.snmpVer = ss.snmpVer;
		this.authType = ss.authType;
		this.authPSW = ss.authPSW;
		this.privType = ss.privType;
		this.privPSW = ss.privPSW;
	}
}
