/*
 * Runs one SNMP job against one address on its own thread and hands the resulting SnmpDevice, or
 * null, to SnmpWrapper.addTarget2Result. The job type chooses between two passes. getDeviceInfo
 * reads identity, the port count and per-port names and power states. getMonitorValue reads
 * device, sensor, bank and port readings. Both open an SNMPLib connection from the settings, walk
 * the key/OID lists given at construction, dispatch on each entry's key, and disconnect in a
 * finally block; the monitoring counts come from setParameter, which must be called before start
 * for them to be nonzero.
 */
package tw.com.obterel.snmp.snmpWrapper;

import java.util.ArrayList;

import tw.com.obterel.snmp.SNMPLib;

/**
 * snmp thread.
 */
public class SnmpThread extends Thread {
	/**
	 * Job codes for the constructor's last argument; run produces no device for
	 * JOB_ConfigThreshold or for any other unmatched code.
	 */
	public static final int JOB_BasicInfo = 0;
	public static final int JOB_MonitorValue = 1;
	public static final int JOB_ConfigThreshold = 2;
	private SnmpWrapper snmpWrapper;
	private SnmpSettings scanCfg;
	private String ip;
	private int port;
	/**
	 * Created per thread instance, so each job opens and closes its own connection on it.
	 */
	private SNMPLib snmpLib = new SNMPLib();
	/**
	 * Each entry is read as {key, OID, int, int}; the two ints are parsed and passed to getObject,
	 * and unknown keys are ignored.
	 */
	private ArrayList<String[]> scanOIDs = new ArrayList<String[]>();

	/**
	 * Each entry is read as {key, OID, type}; in getDeviceInfo a type of 2 fetches a table by
	 * count, while any other value walks consecutive leaf OIDs.
	 */
	private ArrayList<String[]> scanGroups = new ArrayList<String[]>();
	private int jobType = 0;
	
	SnmpThread(SnmpWrapper wrapper, SnmpSettings scanCfg, String strIP, int iPort, 
			ArrayList<String[]> arList, ArrayList<String[]> groupList, int inJobType){
		snmpWrapper = wrapper;
		this.scanCfg = scanCfg;
		ip = strIP;
		port = iPort;
		scanOIDs = arList;
		scanGroups = groupList;
		jobType = inJobType;
	}
	
	/**
	 * Runs the job and hands the result (or null) to the wrapper.
	 */
	public void run(){
		// target stays null for the threshold job, for an unknown job code, or when a pass throws;
		// that null is still handed to the wrapper.
		SnmpDevice target = null;
		try {
			if(jobType == JOB_BasicInfo)
				target = getDeviceInfo(ip, port);
			else if(jobType == JOB_MonitorValue)
				target = getMonitorValue(ip, port);
			else if(jobType == JOB_ConfigThreshold) {
				//TBD
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		snmpWrapper.addTarget2Result(target);
	}
	
	private SnmpDevice getDeviceInfo(String ipName, int iPort) {
		// Counts how many of the autoBasic and autoRating keys were scanned; a nonzero count turns
		// on the auto-detect check after the loop.
		int autoCount = 0;
		SnmpDevice device = null;
		// agentIP and port are recorded in scanCfg, but the connection below is opened from the
		// parameters directly.
		this.scanCfg.agentIP = ipName;
		this.scanCfg.port = iPort;
		try {
			// the scan's threads share scanCfg: each connects to its own address
			snmpLib.setConn(ipName, iPort, scanCfg.snmpVer, scanCfg.community, 
					scanCfg.authType, scanCfg.privType, scanCfg.username, 
					scanCfg.authPSW, scanCfg.privPSW, scanCfg.timeout, scanCfg.retry);
			device = new SnmpDevice(ipName, iPort);
			for(int ii = 0; ii < scanOIDs.size(); ii++){
				String[] oidCell = scanOIDs.get(ii);
				// Keys are compared case-sensitively. A non-numeric int in an entry throws, and
				// the outer catch ends the pass with null.
				if(oidCell[0].equals("autoBasic")){
					device.autoBasic = snmpLib.getObject(oidCell[1], 
							Integer.parseInt(oidCell[2]), Integer.parseInt(oidCell[3]));
					autoCount++;
				}else if(oidCell[0].equals("autoRating")){
					device.autoRating = snmpLib.getObject(oidCell[1], 
							Integer.parseInt(oidCell[2]), Integer.parseInt(oidCell[3]));
					autoCount++;
				}else if(oidCell[0].equals("UUID")){
					device.devUUID = snmpLib.getObject(oidCell[1], 
							Integer.parseInt(oidCell[2]), Integer.parseInt(oidCell[3]));
				}else if(oidCell[0].equals("model")){
					device.modelName = snmpLib.getObject(oidCell[1],
							Integer.parseInt(oidCell[2]), Integer.parseInt(oidCell[3]));
				}else if(oidCell[0].equals("name")){
					device.devName = snmpLib.getObject(oidCell[1], 
							Integer.parseInt(oidCell[2]), Integer.parseInt(oidCell[3]));
				}else if(oidCell[0].equals("portnum")){
					String portno = snmpLib.getObject(oidCell[1],
							Integer.parseInt(oidCell[2]), Integer.parseInt(oidCell[3]));
					try {
						// A non-numeric reply ends the pass with null, so this address yields no
						// device; the finally block still disconnects.
						device.portNum = Integer.parseInt(portno);
					}catch(Exception ex) {
						device.portNum = 0;
						System.out.println(ex.getMessage() + ": " + portno + ", port number from " + ipName);
						return null;
					}
				}else if(oidCell[0].equals("httpPort")) {
					String strPort = snmpLib.getObject(oidCell[1],
							Integer.parseInt(oidCell[2]), Integer.parseInt(oidCell[3]));
					try {
						// Same rule as the port count: an HTTP or HTTPS port reply that cannot be
						// parsed discards the whole device.
						device.httpPort = Integer.parseInt(strPort);
					}catch(Exception ex) {
						device.httpPort = 80;
						System.out.println(ex.getMessage() + ": " + strPort + ", http port from " + ipName);
						return null;
					}
				}else if(oidCell[0].equals("httpsPort")) {
					String strPort = snmpLib.getObject(oidCell[1],
							Integer.parseInt(oidCell[2]), Integer.parseInt(oidCell[3]));
					try {
						device.httpsPort = Integer.parseInt(strPort);
					}catch(Exception ex) {
						device.httpsPort = 443;
						System.out.println(ex.getMessage() + ": " + strPort + ", https port from " + ipName);
						return null;
					}
				}
			}//end for(int ii...
			// Any identity string that is null after the loop rejects the device; fields never
			// scanned stay at their "" default and pass this test.
			if(device.autoBasic == null || device.autoRating == null || device.devUUID == null ||
			   device.modelName == null || device.devName == null) {
				return null;
			}else if(autoCount > 0){
				// The literal "Null" reply on either auto field, or an autoBasic without "MN=",
				// marks the device as unsupported.
				if((device.autoBasic.equals("Null") || device.autoRating.equals("Null")) || 
				   !(device.autoBasic.contains("MN="))){						
					System.out.println("Don't support auto-detect function, ip=" + ipName);
					return null;
				}
			}
			// Ports are appended only when autoRating is non-empty; for example, "X;" with
			// httpPort 8080 and httpsPort 443 becomes "X;httpPort=8080;httpsPort=443;".
			if(device.httpPort>0 && device.autoRating.length()>0)
				device.autoRating += "httpPort=" + device.httpPort + ";";
			if(device.httpsPort>0 && device.autoRating.length()>0) 
				device.autoRating += "httpsPort=" + device.httpsPort + ";";
			//group information
			int nowPortNumber = device.portNum;
			// Group data is fetched only when a positive port count was read; otherwise portName
			// and portPStatus stay null.
			if(nowPortNumber > 0) {
				for(int ii = 0; ii < scanGroups.size(); ii++){
					String[] groupCell = scanGroups.get(ii);
					if(groupCell[0].equals("cldname")){
						if(Integer.parseInt(groupCell[2]) == 2){//for table
							device.portName = snmpLib.getObjectArray_byCount(groupCell[1],
									Integer.parseInt(groupCell[2]), nowPortNumber);
						}else{//for leaf-node
							String dotoid = groupCell[1].substring(0, groupCell[1].lastIndexOf("."));
							int onum = Integer.parseInt(groupCell[1].substring(groupCell[1].lastIndexOf(".") + 1));
							device.portName = new String[nowPortNumber];
							for(int kk = 0; kk < nowPortNumber; kk++){
								String tmpoid = dotoid + "." + (onum + kk);
								device.portName[kk] = snmpLib.getObject(tmpoid, 
										Integer.parseInt(groupCell[2]), 0);
							}
						}
					}else if(groupCell[0].equals("cldpowerst")) {
						if(Integer.parseInt(groupCell[2]) == 2){//for table
							device.portPStatus = snmpLib.getObjectArray_byCount(groupCell[1],
									Integer.parseInt(groupCell[2]), nowPortNumber);
						}else{//for leaf-node
							// Same leaf walk as for names, filling one power-status string per
							// port.
							String dotoid = groupCell[1].substring(0, groupCell[1].lastIndexOf("."));
							int onum = Integer.parseInt(groupCell[1].substring(groupCell[1].lastIndexOf(".") + 1));
							device.portPStatus = new String[nowPortNumber];
							for(int kk = 0; kk < nowPortNumber; kk++){
								String tmpoid = dotoid + "." + (onum + kk);
								device.portPStatus[kk] = snmpLib.getObject(tmpoid, 
										Integer.parseInt(groupCell[2]), 0);
							}
						}
					}
				}//end for
			}//end if
			return device;
		}catch(Exception ex){
			ex.printStackTrace();
		}finally {
			// Runs on every return path, including the early null returns inside the loop.
			snmpLib.disConn();			
		}
		return null;
	}

	private SnmpDevice getMonitorValue(String ipName, int iPort) {
		// Unlike getDeviceInfo, the connection here is opened from the values just written into
		// scanCfg.
		this.scanCfg.agentIP = ipName;
		this.scanCfg.port = iPort;
		try {
			snmpLib.setConn(scanCfg.agentIP, scanCfg.port, scanCfg.snmpVer, scanCfg.community, 
					scanCfg.authType, scanCfg.privType, scanCfg.username, 
					scanCfg.authPSW, scanCfg.privPSW, scanCfg.timeout, scanCfg.retry);
			SnmpDevice device = new SnmpDevice(ipName, iPort);
			//single values
			for(int ii = 0; ii < scanOIDs.size(); ii++){
				String[] oidCell = scanOIDs.get(ii);
				if(oidCell[0].equals("UUID")){
					device.devUUID = snmpLib.getObject(oidCell[1], 
							Integer.parseInt(oidCell[2]), Integer.parseInt(oidCell[3]));
				}else if(oidCell[0].equals("devCurrent")) {
					device.devCurrent = snmpLib.getObject(oidCell[1], 
							Integer.parseInt(oidCell[2]), Integer.parseInt(oidCell[3]));
				}else if(oidCell[0].equals("devVoltage")) {
					device.devVoltage = snmpLib.getObject(oidCell[1], 
							Integer.parseInt(oidCell[2]), Integer.parseInt(oidCell[3]));
				}else if(oidCell[0].equals("devPower")) {
					device.devPower = snmpLib.getObject(oidCell[1], 
							Integer.parseInt(oidCell[2]), Integer.parseInt(oidCell[3]));
				}else if(oidCell[0].equals("devPowerDP")) {
					device.devPowerDP = snmpLib.getObject(oidCell[1], 
							Integer.parseInt(oidCell[2]), Integer.parseInt(oidCell[3]));
				}else if(oidCell[0].equals("devDoorSS")) {
					device.devDoorSS = snmpLib.getObject(oidCell[1], 
							Integer.parseInt(oidCell[2]), Integer.parseInt(oidCell[3]));
				}
			}
			//grouped values
			for(int ii = 0; ii < scanGroups.size(); ii++){
				String[] groupCell = scanGroups.get(ii);
				if(groupCell[0].equals("sensorT")){
					// sensorNum and bankNum here are this thread's fields set by setParameter, not
					// the device's fields of the same name.
					device.sensorT = snmpLib.getObjectArray_byCount(groupCell[1],
							Integer.parseInt(groupCell[2]), sensorNum);
				}else if(groupCell[0].equals("sensorH")) {
					device.sensorH = snmpLib.getObjectArray_byCount(groupCell[1],
							Integer.parseInt(groupCell[2]), sensorNum);
				}else if(groupCell[0].equals("sensorP")) {
					device.sensorP = snmpLib.getObjectArray_byCount(groupCell[1],
							Integer.parseInt(groupCell[2]), sensorNum);
				}else if(groupCell[0].equals("bankCurrent")) {
					device.bankC = snmpLib.getObjectArray_byCount(groupCell[1],
							Integer.parseInt(groupCell[2]), bankNum);
				}else if(groupCell[0].equals("bankVoltage")) {
					device.bankV = snmpLib.getObjectArray_byCount(groupCell[1],
							Integer.parseInt(groupCell[2]), bankNum);
				}else if(groupCell[0].equals("bankPower")) {
					device.bankP = snmpLib.getObjectArray_byCount(groupCell[1],
							Integer.parseInt(groupCell[2]), bankNum);
				}else if(groupCell[0].equals("bankPowerDP")) {
					device.bankPD = snmpLib.getObjectArray_byCount(groupCell[1],
							Integer.parseInt(groupCell[2]), bankNum);
				}else if(groupCell[0].equals("portStatus")) {
					// Port groups use the 4Monitor fetch, which receives both portNum and
					// monPortNum from setParameter.
					device.portPStatus = snmpLib.getObjectArray_byCount4Monitor(groupCell[1],
							Integer.parseInt(groupCell[2]), portNum, this.monPortNum);
				}else if(groupCell[0].equals("portCurrent")) {
					device.portC = snmpLib.getObjectArray_byCount4Monitor(groupCell[1],
							Integer.parseInt(groupCell[2]), portNum, this.monPortNum);
				}else if(groupCell[0].equals("portVoltage")) {
					device.portV = snmpLib.getObjectArray_byCount4Monitor(groupCell[1],
							Integer.parseInt(groupCell[2]), portNum, this.monPortNum);
				}else if(groupCell[0].equals("portPower")) {
					device.portP = snmpLib.getObjectArray_byCount4Monitor(groupCell[1],
							Integer.parseInt(groupCell[2]), portNum, this.monPortNum);
				}else if(groupCell[0].equals("portPowerDP")) {
					device.portPD = snmpLib.getObjectArray_byCount4Monitor(groupCell[1],
							Integer.parseInt(groupCell[2]), portNum, this.monPortNum);
				}
			}
			// Unmatched keys are ignored, so arrays whose group was absent stay null and the
			// SnmpDevice getters report them as "NA".
			return device;
		}catch(Exception ex){
			ex.printStackTrace();
		}finally {
			snmpLib.disConn();
		}
		// Reached only after a caught exception; run then passes null to the wrapper.
		return null;
	}
	
	/**
	 * Parses the number following "ON=" up to ";"; 0 if absent or invalid.
	 */
	private int getPortNumByProtocol(String  MN){
		// Example: "MN=X;ON=8;" yields "8;" after "ON=", which is cut at ";" and parsed as 8. A
		// missing ";" after it, or non-digits, leaves 0.
		int iPortNum = 0;
		String ptNum = "";
		if(MN.contains("ON=")){
			try{
				ptNum = MN.substring(MN.indexOf("ON=")+3);
				ptNum = ptNum.substring(0, ptNum.indexOf(";"));
				iPortNum = Integer.parseInt(ptNum);
			}catch(Exception ex){}
		}			
		return iPortNum;
	}

	/**
	 * Stores the counts that getMonitorValue passes to SNMPLib; call this before start, since run
	 * reads them on the new thread.
	 */
	public void setParameter(int sensor, int bankNum, int portNum, String uuid, int monPortNum) {
		this.sensorNum = sensor;
		this.bankNum = bankNum;
		this.portNum = portNum;
		this.szUUID = uuid;
		this.monPortNum = monPortNum;
	}
	
	private int sensorNum = 0;
	private int bankNum = 0;
	private int portNum = 0;
	private String szUUID = "";
	private int monPortNum = 0;
}
