package tw.com.obterel.snmp.snmpWrapper;

import java.util.ArrayList;

import tw.com.obterel.snmp.SNMPLib;

/**
 * snmp thread.
 */
public class SnmpThread extends Thread {
	public static final int JOB_BasicInfo = 0;
	public static final int JOB_MonitorValue = 1;
	public static final int JOB_ConfigThreshold = 2;
	private SnmpWrapper snmpWrapper;
	private SnmpSettings scanCfg;
	private String ip;
	private int port;
	private SNMPLib snmpLib = new SNMPLib();
	private ArrayList<String[]> scanOIDs = new ArrayList<String[]>();

	private ArrayList<String[]> scanGrups = new ArrayList<String[]>();
	private int jobType = 0;
	
	SnmpThread(SnmpWrapper Instance, SnmpSettings scanCfg, String strIP, int iPort, 
			ArrayList<String[]> arList, ArrayList<String[]> groupList, int inJobType){
		snmpWrapper = Instance;
		this.scanCfg = scanCfg;
		ip = strIP;
		port = iPort;
		scanOIDs = arList;
		scanGrups = groupList;
		jobType = inJobType;
	}
	
	/**
	 * Runs the job and hands the result (or null) to the wrapper.
	 */
	public void run(){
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
		int checko = 0;
		SnmpDevice news = null;
		this.scanCfg.agentIP = ipName;
		this.scanCfg.port = iPort;
		try {
			// the scan's threads share scanCfg: each connects to its own address
			snmpLib.setConn(ipName, iPort, scanCfg.snmpVer, scanCfg.community, 
					scanCfg.authType, scanCfg.privType, scanCfg.username, 
					scanCfg.authPSW, scanCfg.privPSW, scanCfg.timeout, scanCfg.retry);
			news = new SnmpDevice(ipName, iPort);
			for(int ii = 0; ii < scanOIDs.size(); ii++){
				String[] cellCofM = scanOIDs.get(ii);
				if(cellCofM[0].equals("autoBasic")){
					news.autoBasic = snmpLib.getObject(cellCofM[1], 
							Integer.parseInt(cellCofM[2]), Integer.parseInt(cellCofM[3]));
					checko++;
				}else if(cellCofM[0].equals("autoRating")){
					news.autoRating = snmpLib.getObject(cellCofM[1], 
							Integer.parseInt(cellCofM[2]), Integer.parseInt(cellCofM[3]));
					checko++;
				}else if(cellCofM[0].equals("UUID")){
					news.devUUID = snmpLib.getObject(cellCofM[1], 
							Integer.parseInt(cellCofM[2]), Integer.parseInt(cellCofM[3]));
				}else if(cellCofM[0].equals("model")){
					news.modelName = snmpLib.getObject(cellCofM[1],
							Integer.parseInt(cellCofM[2]), Integer.parseInt(cellCofM[3]));
				}else if(cellCofM[0].equals("name")){
					news.devName = snmpLib.getObject(cellCofM[1], 
							Integer.parseInt(cellCofM[2]), Integer.parseInt(cellCofM[3]));
				}else if(cellCofM[0].equals("portnum")){
					String portno = snmpLib.getObject(cellCofM[1],
							Integer.parseInt(cellCofM[2]), Integer.parseInt(cellCofM[3]));
					try {
						news.portNum = Integer.valueOf(portno);
					}catch(Exception ex) {
						news.portNum = 0;
						System.out.println(ex.getMessage() + ": " + portno + ", port number from " + ipName);
						return null;
					}
				}else if(cellCofM[0].equals("httpPort")) {
					String strPort = snmpLib.getObject(cellCofM[1],
							Integer.parseInt(cellCofM[2]), Integer.parseInt(cellCofM[3]));
					try {
						news.httpPort = Integer.valueOf(strPort);
					}catch(Exception ex) {
						news.httpPort = 80;
						System.out.println(ex.getMessage() + ": " + strPort + ", http port from " + ipName);
						return null;
					}
				}else if(cellCofM[0].equals("httpsPort")) {
					String strPort = snmpLib.getObject(cellCofM[1],
							Integer.parseInt(cellCofM[2]), Integer.parseInt(cellCofM[3]));
					try {
						news.httpsPort = Integer.valueOf(strPort);
					}catch(Exception ex) {
						news.httpsPort = 443;
						System.out.println(ex.getMessage() + ": " + strPort + ", https port from " + ipName);
						return null;
					}
				}
			}//end for(int ii...
			if(news.autoBasic == null || news.autoRating == null || news.devUUID == null ||
			   news.modelName == null || news.devName == null) {
				return null;
			}else if(checko > 0){
				if((news.autoBasic.equals("Null") || news.autoRating.equals("Null")) || 
				   !(news.autoBasic.contains("MN="))){						
					System.out.println("Don't support auto-detect function, ip=" + ipName);
					return null;
				}
			}
			if(news.httpPort>0 && news.autoRating.length()>0)
				news.autoRating += "httpPort=" + news.httpPort + ";";
			if(news.httpsPort>0 && news.autoRating.length()>0) 
				news.autoRating += "httpsPort=" + news.httpsPort + ";";
			//group information
			int nowPortNumber = news.portNum;
			if(nowPortNumber > 0) {
				for(int ii = 0; ii < scanGrups.size(); ii++){
					String[] cellGrup = scanGrups.get(ii);
					if(cellGrup[0].equals("cldname")){
						if(Integer.parseInt(cellGrup[2]) == 2){//for table
							news.portName = snmpLib.getObjectArray_byCount(cellGrup[1],
									Integer.parseInt(cellGrup[2]), nowPortNumber);
						}else{//for leaf-node
							String dotoid = cellGrup[1].substring(0, cellGrup[1].lastIndexOf("."));
							int onum = Integer.parseInt(cellGrup[1].substring(cellGrup[1].lastIndexOf(".") + 1));
							news.portName = new String[nowPortNumber];
							for(int kk = 0; kk < nowPortNumber; kk++){
								String tmpoid = dotoid + "." + (onum + kk);
								news.portName[kk] = snmpLib.getObject(tmpoid, 
										Integer.parseInt(cellGrup[2]), 0);
							}
						}
					}else if(cellGrup[0].equals("cldpowerst")) {
						if(Integer.parseInt(cellGrup[2]) == 2){//for table
							news.portPStatus = snmpLib.getObjectArray_byCount(cellGrup[1],
									Integer.parseInt(cellGrup[2]), nowPortNumber);
						}else{//for leaf-node
							String dotoid = cellGrup[1].substring(0, cellGrup[1].lastIndexOf("."));
							int onum = Integer.parseInt(cellGrup[1].substring(cellGrup[1].lastIndexOf(".") + 1));
							news.portPStatus = new String[nowPortNumber];
							for(int kk = 0; kk < nowPortNumber; kk++){
								String tmpoid = dotoid + "." + (onum + kk);
								news.portPStatus[kk] = snmpLib.getObject(tmpoid, 
										Integer.parseInt(cellGrup[2]), 0);
							}
						}
					}
				}//end for
			}//end if
			return news;
		}catch(Exception ex){
			ex.printStackTrace();
		}finally {
			snmpLib.disConn();			
		}
		return null;
	}

	private SnmpDevice getMonitorValue(String ipName, int iPort) {
		this.scanCfg.agentIP = ipName;
		this.scanCfg.port = iPort;
		try {
			snmpLib.setConn(scanCfg.agentIP, scanCfg.port, scanCfg.snmpVer, scanCfg.community, 
					scanCfg.authType, scanCfg.privType, scanCfg.username, 
					scanCfg.authPSW, scanCfg.privPSW, scanCfg.timeout, scanCfg.retry);
			SnmpDevice news = new SnmpDevice(ipName, iPort);
			//single values
			for(int ii = 0; ii < scanOIDs.size(); ii++){
				String[] cellCofM = scanOIDs.get(ii);
				if(cellCofM[0].equals("UUID")){
					news.devUUID = snmpLib.getObject(cellCofM[1], 
							Integer.parseInt(cellCofM[2]), Integer.parseInt(cellCofM[3]));
				}else if(cellCofM[0].equals("devCurrent")) {
					news.devCurrent = snmpLib.getObject(cellCofM[1], 
							Integer.parseInt(cellCofM[2]), Integer.parseInt(cellCofM[3]));
				}else if(cellCofM[0].equals("devVoltage")) {
					news.devVoltage = snmpLib.getObject(cellCofM[1], 
							Integer.parseInt(cellCofM[2]), Integer.parseInt(cellCofM[3]));
				}else if(cellCofM[0].equals("devPower")) {
					news.devPower = snmpLib.getObject(cellCofM[1], 
							Integer.parseInt(cellCofM[2]), Integer.parseInt(cellCofM[3]));
				}else if(cellCofM[0].equals("devPowerDP")) {
					news.devPowerDP = snmpLib.getObject(cellCofM[1], 
							Integer.parseInt(cellCofM[2]), Integer.parseInt(cellCofM[3]));
				}else if(cellCofM[0].equals("devDoorSS")) {
					news.devDoorSS = snmpLib.getObject(cellCofM[1], 
							Integer.parseInt(cellCofM[2]), Integer.parseInt(cellCofM[3]));
				}
			}
			//grouped values
			for(int ii = 0; ii < scanGrups.size(); ii++){
				String[] cellGrup = scanGrups.get(ii);
				if(cellGrup[0].equals("sensorT")){
					news.sensorT = snmpLib.getObjectArray_byCount(cellGrup[1],
							Integer.parseInt(cellGrup[2]), sensorNum);
				}else if(cellGrup[0].equals("sensorH")) {
					news.sensorH = snmpLib.getObjectArray_byCount(cellGrup[1],
							Integer.parseInt(cellGrup[2]), sensorNum);
				}else if(cellGrup[0].equals("sensorP")) {
					news.sensorP = snmpLib.getObjectArray_byCount(cellGrup[1],
							Integer.parseInt(cellGrup[2]), sensorNum);
				}else if(cellGrup[0].equals("bankCurrent")) {
					news.bankC = snmpLib.getObjectArray_byCount(cellGrup[1],
							Integer.parseInt(cellGrup[2]), bankNum);
				}else if(cellGrup[0].equals("bankVoltage")) {
					news.bankV = snmpLib.getObjectArray_byCount(cellGrup[1],
							Integer.parseInt(cellGrup[2]), bankNum);
				}else if(cellGrup[0].equals("bankPower")) {
					news.bankP = snmpLib.getObjectArray_byCount(cellGrup[1],
							Integer.parseInt(cellGrup[2]), bankNum);
				}else if(cellGrup[0].equals("bankPowerDP")) {
					news.bankPD = snmpLib.getObjectArray_byCount(cellGrup[1],
							Integer.parseInt(cellGrup[2]), bankNum);
				}else if(cellGrup[0].equals("portStatus")) {
					news.portPStatus = snmpLib.getObjectArray_byCount4Monitor(cellGrup[1],
							Integer.parseInt(cellGrup[2]), portNum, this.monPortNum);
				}else if(cellGrup[0].equals("portCurrent")) {
					news.portC = snmpLib.getObjectArray_byCount4Monitor(cellGrup[1],
							Integer.parseInt(cellGrup[2]), portNum, this.monPortNum);
				}else if(cellGrup[0].equals("portVoltage")) {
					news.portV = snmpLib.getObjectArray_byCount4Monitor(cellGrup[1],
							Integer.parseInt(cellGrup[2]), portNum, this.monPortNum);
				}else if(cellGrup[0].equals("portPower")) {
					news.portP = snmpLib.getObjectArray_byCount4Monitor(cellGrup[1],
							Integer.parseInt(cellGrup[2]), portNum, this.monPortNum);
				}else if(cellGrup[0].equals("portPowerDP")) {
					news.portPD = snmpLib.getObjectArray_byCount4Monitor(cellGrup[1],
							Integer.parseInt(cellGrup[2]), portNum, this.monPortNum);
				}
			}
			return news;
		}catch(Exception ex){
			ex.printStackTrace();
		}finally {
			snmpLib.disConn();
		}
		return null;
	}
	
	/**
	 * Parses the number following "ON=" up to ";"; 0 if absent or invalid.
	 */
	private int getPortNumByProtocol(String  MN){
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
