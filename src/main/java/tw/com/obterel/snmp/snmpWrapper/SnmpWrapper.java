package tw.com.obterel.snmp.snmpWrapper;

import java.io.IOException;
import java.util.ArrayList;

import tw.com.obterel.snmp.SNMPLib;

/**
 * Runs one SnmpThread per address and blocks until each has reported back through
 * addTarget2Result, which lowers threadCount and stores devices with a UUID in targets.
 */
public class SnmpWrapper {
	private ArrayList<SnmpDevice> targets = new ArrayList<SnmpDevice>();
	private volatile int threadCount = 0; //number of scan threads still running
	private Object lock = new Object();	//thread lock
	private ArrayList<String[]> scanOIDs = new ArrayList<String[]>();	//String[]{OIDName, OIDString, OIDAttr, ValueOperator}
	private ArrayList<String[]> scanGroups = new ArrayList<String[]>();	//String[]{GroupType, NodeOIDName, NodeType(same as OID Attr)}
	
	private SnmpSettings scanCfg = new SnmpSettings();
	
	private void sleep(int time){
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**設定要搜尋的OID
	 * @param strOID		OID id
	 * @param strOIDName	用於辨識的OID name, 因為OIDName在vlaueMap中為key
	 * @param intAttr		此OID要搜尋的內容如 AtenSnmpConst.GET_VALUES_ID(or AtenSnmpConst.GET_VALUES___NAME)
	 * @param intParam		自廷義, 用於 GET_VALUES_CMD_PARAM:運用AtenSnmpConst.OPER_XX來選擇搜尋資料
	 * @return	void
	 */
	public void addScanOID(String strOID, String strOIDName, int intAttr, int intParam){
		scanOIDs.add(new String[]{strOIDName, strOID, intAttr+"", intParam+""});
	}
	
	/**設定要搜尋的OID
	 * @param strOID		OID id
	 * @param strOIDName	用於辨識的OID name, 因為OIDName在vlaueMap中為key
	 * @param strAttr		此OID要搜尋的內容如 AtenSnmpConst.GET_VALUES_ID(or AtenSnmpConst.GET_VALUES___NAME)
	 * @param strParam		自廷義, 用於 GET_VALUES_CMD_PARAM:運用AtenSnmpConst.OPER_XX來選擇搜尋資料
	 * @return	void
	 */
	public void addScanOID(String strOID, String strOIDName, String strAttr, String strParam){
		scanOIDs.add(new String[]{strOIDName, strOID, strAttr, strParam});
	}
	
	/**設定要搜尋的OIDs中的Group(table type)
	 * @param strTableName		狀態表格的唯一名稱
	 * @param strUniqueName		用來辯識一個特定狀態Table的Unique name(OIDs的OIDName), 可以用AtenSnmpConst.UNIQUE_NAME_INDEX(index value為key值) or AtenSnmpConst.UNIQUE_NAME_ROW(狀態Table中的RowName為key值)
	 * @return	void
	 */
	public void addScanGroup(String strTableName, String strUniqueName, int node1TableRow){
		scanGroups.add(new String[]{strTableName, strUniqueName, node1TableRow+""});
	}
	
	public void addScanGroup(String strTableName, String strUniqueName, String strTableRow){
		scanGroups.add(new String[]{strTableName, strUniqueName, strTableRow});
	}	

	public ArrayList<SnmpDevice> ScanSnmpDevice(String strBeginIP, String strEndIP, int intAlterPort, int intSNMPVer, String strCommunity,
													int intAuthType, int intPrivType, String strUserName, String strAuthPSW, String strPrivPSW, int intTimeOut, int intAutoRetry){
		scanCfg.beginIP = strBeginIP;
		scanCfg.endIP = strEndIP;
		scanCfg.port = intAlterPort;
		scanCfg.snmpVer = intSNMPVer;
		scanCfg.community = strCommunity;

		scanCfg.authType = intAuthType;
		scanCfg.privType = intPrivType;
		scanCfg.username = strUserName;
		scanCfg.authPSW = strAuthPSW;
		scanCfg.privPSW = strPrivPSW;
		//timeout and retry are fixed for scanning, the passed values are not used
		scanCfg.timeout = 2;
		scanCfg.retry = 0;
		// Counter and result list are reset before any thread starts, so the wait loop below sees
		// only this call's threads.
		threadCount = 0;
		targets.clear();
		int threadGroupRuns = 30;	//run thread per batch
		int idxBeg = 0;
		int idxEnd = 0;
		ArrayList<String> tIPSs = getTargetIPs(scanCfg.beginIP, scanCfg.endIP);
		if (tIPSs == null || tIPSs.size() <= 0) return targets;
		// Addresses run in batches of 30, and each batch finishes before the next starts. With 256
		// addresses group is 8, so 9 batches run and the last covers 240 to 256. With exactly 60,
		// the third batch has idxBeg = idxEnd = 60 and starts nothing.
		int group = tIPSs.size()/threadGroupRuns;
		for(int idx = 0; idx <= group; idx++){
			idxBeg = idx * threadGroupRuns;
			// The final batch ends at the list size rather than a full 30.
			if (tIPSs.size() - idxBeg > threadGroupRuns) 
				idxEnd = idxBeg + threadGroupRuns;
			else {
				idxEnd = idxBeg;
				idxEnd += tIPSs.size() - idxBeg;
			}
			System.out.println("SNMP device searching, group: " + idx + ", idxBeg=" + idxBeg + " idxEnd=" + idxEnd);
			int beg = idxBeg;
			while(beg < idxEnd){
				String IPKey = tIPSs.get(beg);
				SnmpThread thread = new SnmpThread(this, scanCfg, IPKey, intAlterPort, scanOIDs, scanGroups, 0);
				new Thread(thread).start();
				// Increments under the same lock that addTarget2Result uses to decrement.
				synchronized(lock){
					threadCount++;
				}
				beg++;
			}//while
			//wait until every thread of this batch has reported back
			while(threadCount > 0){
				sleep(300);
			}
		}
		
		// The returned list is the field itself, so the next scan or poll clears it.
		return targets;
	}
	
	/**
	 * Same batching as ScanSnmpDevice, but over a given address list. beginIP and endIP in scanCfg
	 * keep whatever the last call set.
	 */
	public ArrayList<SnmpDevice> DiscoverSnmpDevice(ArrayList<String> IPs, int intAlterPort, int intSNMPVer, String strCommunity,
			int intAuthType, int intPrivType, String strUserName, String strAuthPSW, String strPrivPSW, int intTimeOut, int intAutoRetry){
		scanCfg.port = intAlterPort;
		scanCfg.snmpVer = intSNMPVer;
		scanCfg.community = strCommunity;

		scanCfg.authType = intAuthType;
		scanCfg.privType = intPrivType;
		scanCfg.username = strUserName;
		scanCfg.authPSW = strAuthPSW;
		scanCfg.privPSW = strPrivPSW;
		//timeout and retry are fixed for scanning, the passed values are not used
		scanCfg.timeout = 2;
		scanCfg.retry = 0;
		threadCount = 0;
		targets.clear();
		int threadGroupRuns = 30;	//run thread per batch
		int idxBeg = 0;
		int idxEnd = 0;
		ArrayList<String> tIPSs = IPs;
		if (tIPSs == null || tIPSs.size() <= 0) return targets;
		int group = tIPSs.size()/threadGroupRuns;
		for(int idx = 0; idx <= group; idx++){
			idxBeg = idx * threadGroupRuns;
			if (tIPSs.size() - idxBeg > threadGroupRuns) 
				idxEnd = idxBeg + threadGroupRuns;
			else {
				idxEnd = idxBeg;
				idxEnd += tIPSs.size() - idxBeg;
			}
			System.out.println("SNMP device searching, group: " + idx + ", idxBeg=" + idxBeg + " idxEnd=" + idxEnd);
			int beg = idxBeg;
			while(beg < idxEnd){
				String IPKey = tIPSs.get(beg);
				SnmpThread thread = new SnmpThread(this, scanCfg, IPKey, intAlterPort, scanOIDs, scanGroups, 0);
				new Thread(thread).start();
				synchronized(lock){
					threadCount++;
				}
				beg++;
			}//while
			//wait until every thread of this batch has reported back
			while(threadCount > 0){
				sleep(300);
			}
		}
		
		return targets;
	}
	
	
	
	/**
	 * Each SnmpThread must call this exactly once, even with null, or the waiting loops never end.
	 * Devices without a non-empty devUUID are dropped.
	 */
	public void addTarget2Result(SnmpDevice t){
		synchronized(lock){
			threadCount--;
			if (t != null && t.devUUID != null && t.devUUID.length() > 0)
				targets.add(t);
		}
	}
	
	private ArrayList<String> getTargetIPs(String strBeginIP, String strEndIP){
		if (strBeginIP == null || strBeginIP.length() == 0) return null;
		int idx = strBeginIP.lastIndexOf(".");
		int IP_BeginLast = Integer.parseInt(strBeginIP.substring(idx + 1));
		int IP_EndLast = 255;
		String sIPFrontBeg = strBeginIP.substring(0, idx + 1);
		if(strEndIP != null && strEndIP.length() > 0){
			idx = strEndIP.lastIndexOf(".");
			IP_EndLast = Integer.parseInt(strEndIP.substring(idx + 1));
			String sIPFrontEnd = strEndIP.substring(0, idx + 1);
			//begin and end must be in the same subnet
			if (!sIPFrontBeg.equals(sIPFrontEnd)) return null;
		}
		if (IP_BeginLast > IP_EndLast || IP_EndLast > 255) return null;
		ArrayList<String> tIPSs = new ArrayList<String>();
		for(; IP_BeginLast <= IP_EndLast; IP_BeginLast++){
			tIPSs.add(sIPFrontBeg + IP_BeginLast);
		}
		return tIPSs;
	}
	
	/**
	 * 選定的ip進行掃描
	 * @return DevUUID not null
	 */
	public SnmpDevice PollingSnmpDevice(String strTargetIP, int intPort, int intSNMPVer, String strCommunity,
				int intAuthType, int intPrivType, String strUserName, String strAuthPSW, String strPrivPSW, int intTimeOut, int intAutoRetry){
		// Unlike the scans, this uses the caller's timeout and retry. It returns null when no
		// answer carries a UUID.
		scanCfg.beginIP = strTargetIP;
		scanCfg.endIP = strTargetIP;
		scanCfg.port = intPort;
		scanCfg.snmpVer = intSNMPVer;
		scanCfg.community = strCommunity;

		scanCfg.authType = intAuthType;
		scanCfg.privType = intPrivType;
		scanCfg.username = strUserName;
		scanCfg.authPSW = strAuthPSW;
		scanCfg.privPSW = strPrivPSW;
		scanCfg.timeout = intTimeOut;
		scanCfg.retry = intAutoRetry;
		threadCount = 0;
		targets.clear();
		String ip = scanCfg.beginIP;
		SnmpThread thread = new SnmpThread(this, scanCfg, ip, intPort, scanOIDs, scanGroups, 0);
		new Thread(thread).start();
		synchronized(lock){
			threadCount++;
		}
		while(threadCount > 0){
			sleep(300);
		}
		if (targets.size() > 0){
			return targets.get(0);
		}else
			return null;
	}
	
	/**取值
	 * @return SnmpDevice or null
	 */
	public SnmpDevice getMonitorValues(SnmpSettings snmpSettings, int sensorNum, int bankNum, int portNum, String UUID, int monPortNum){
		// scanCfg now points at the caller's object, so later scan or poll calls write their
		// settings into it. threadCount is not reset here, unlike the other entry points.
		scanCfg = snmpSettings;
		targets.clear();
		String ip = scanCfg.beginIP;
		int port = scanCfg.port;
		SnmpThread thread = new SnmpThread(this, scanCfg, ip, port, scanOIDs, scanGroups, 1);
		// Set before start so the thread begins with these values; mode 1 selects value reading
		// rather than discovery.
		thread.setParameter(sensorNum, bankNum, portNum, UUID, monPortNum);
		new Thread(thread).start();
		synchronized(lock){
			threadCount++;
		}
		while(threadCount > 0){
			sleep(300);
		}
		if (targets.size() > 0){
			return targets.get(0);
		}else
			return null;
	}
	
	/**
	 * 
	 * @param strTargetIP
	 * @param intPort
	 * @param intSNMPVer
	 * @param strCommunity
	 * @param intAuthType
	 * @param intPrivType
	 * @param strUserName
	 * @param strAuthPSW
	 * @param strPrivPSW
	 * @param intTimeOut
	 * @param oidKey
	 * @return value:"https://" + IP + ":" + value + "/" + strContext, or null on connection error
	 */
	public String getSSOLoginURL(String strTargetIP, int intPort, int intSNMPVer, String strCommunity,
			int intAuthType, int intPrivType, String strUserName, String strAuthPSW, String strPrivPSW, int intTimeOut, String oidKey){
		// Retry count is fixed at 2; only the timeout comes from the caller.
		int intAutoRetry = 2;
		String value = "";
		String strContext = "";
		// An empty or null key falls back to this built-in OID.
		if (oidKey == null || oidKey.isEmpty())
			oidKey = "1.3.6.1.4.1.21317.1.3.2.2.3.4.5.2.0";
		SNMPLib snmpLib = new SNMPLib();
		try{
			snmpLib.setConn(strTargetIP, intPort, intSNMPVer, strCommunity, intAuthType, intPrivType, strUserName, strAuthPSW, strPrivPSW, intTimeOut, intAutoRetry);
			value = snmpLib.getOID(oidKey);
			if (value == null) { snmpLib.disConn(); return null; } // the agent did not answer
		}catch(IOException ioe){
			snmpLib.disConn();
			return null;
		}
		String sURL = "https://" + strTargetIP + ":" + value + "/" + strContext;
		snmpLib.disConn();
		return sURL;
	}
}
