/*
 * Holds the results gathered for one SNMP device: identity, port and bank counts, and monitored
 * readings kept as strings, with one array slot per sensor, bank or port. SnmpThread fills the
 * public fields directly during a scan and passes the finished object to the wrapper. The getters
 * read these fields back and use placeholders for missing data: "NA" when a field or array is null
 * or an index is past its end, "NA / NA" for temperature, and "1" for port power status.
 */
package tw.com.obterel.snmp.snmpWrapper;

import java.io.Serializable;
import java.text.DecimalFormat;

/**
 * The device information.
 */
public class SnmpDevice implements Serializable {
	public SnmpSettings snmpConfig;
	/* basic information */
	public String devIP = "";  				//device IP address
	/**
	 * SNMP agent port given to the constructor; httpPort and httpsPort are filled separately from
	 * the device's own replies.
	 */
	public int devPort = 0;
	public int httpPort = 0; 		    	//device HTTP port
	public int httpsPort = 0;				//device HTTPS port
	public String devName = ""; 			//device name	    	
	public String devUUID = "";		    	//device UUID
	public String modelName = "";			//device model name
	/**
	 * Set by getDeviceInfo from the "portnum" reply; a value above 0 is what makes it fetch
	 * portName and portPStatus, each sized to this count.
	 */
	public int portNum = 0;   		    	//device port number
	public int bankNum = 0; 	    		//device bank number
	public int sensorNum = 0;				//device sensor number
	public String[] portName = null;		//outlet name
	public String[] portPStatus = null;		//port power status
	/**
	 * Raw reply strings. When either auto key is scanned, getDeviceInfo rejects the device if
	 * either one is "Null" or if autoBasic lacks "MN=". It appends "httpPort=N;" and
	 * "httpsPort=N;" to a non-empty autoRating.
	 */
	public String autoBasic = "";			//auto-detect basic info
	public String autoRating = "";			//device rating info
	//device info
	public String devCurrent = "";
	public String devVoltage = "";
	public String devPower = "";
	public String devPowerDP = "";
	public String devDoorSS = "";
	//sensor info
	public String[] sensorT = null;
	public String[] sensorH = null;
	public String[] sensorP = null;
	//bank info
	public String[] bankC = null;
	public String[] bankV = null;
	public String[] bankP = null;
	public String[] bankPD = null;
	//port info
	public String[] portC = null;
	public String[] portV = null;
	public String[] portP = null;
	public String[] portPD = null;

	public SnmpDevice(String InAgentIP, int InPort) {
		devIP = InAgentIP;
		devPort = InPort;
	}
	
	/**
	 * Counts the fetched power-status entries rather than reading the portNum field, so it gives 0
	 * until portPStatus holds at least one element.
	 */
	public int getPortNum() {
		if(portPStatus == null || portPStatus.length == 0) 
			return 0;
		return portPStatus.length;
	}
	
	/** Returns the temperature as "Celsius / Fahrenheit". */
	public String getSensorT(int idx) {
		// A null array, a short array, or a null or empty entry all yield "NA / NA"; otherwise the
		// stored value is read as Celsius.
		if((sensorT == null) || (sensorT.length <= idx) || (sensorT[idx] == null) || sensorT[idx].equals("")) {
			return "NA / NA";
		} else {			
			try {
				float t=Float.parseFloat(sensorT[idx]);
				DecimalFormat df = new DecimalFormat("#.##"); 
				// Example: "25" parses to 25.0, 32 + 1.8*25 = 77, and "#.##" drops the zero
				// fraction, giving "25.0 / 77"; at most two decimals are kept.
				String strF = df.format((float) (32+  (1.8*t)));
				return (t + " / " + strF);
			}catch(Exception ex) {
				// A value that is not a number is passed back unchanged, without the Fahrenheit
				// half.
				return sensorT[idx];
			}
		}
	}	
	
	public String getSensorH(int idx) {
		if((sensorH == null) || (sensorH.length <= idx) || (sensorH[idx] == null) || sensorH[idx].equals("")) {
			return "NA";
		} else {
			return sensorH[idx];
		}
	}
	
	public String getSensorP(int idx) {
		if((sensorP == null) || (sensorP.length <= idx) || (sensorP[idx] == null) || sensorP[idx].equals("")) {
			return "NA";
		} else {
			return  sensorP[idx];
		}
	}
	
	public String getDeviceV() {
		if((devVoltage == null) || devVoltage.equals("")) {
			return "NA";
		} else {
			return devVoltage;
		}
	}

	public String getDeviceC() {
		if((devCurrent == null) || devCurrent.equals("")) {
			return "NA";
		} else {
			return devCurrent;
		}
	}
	
	public String getDeviceP() {
		if((devPower == null) || devPower.equals("")) {
			return "NA";
		} else {
			return devPower;
		}
	}
	
	public String getDevicePD() {
		if((devPowerDP == null) || devPowerDP.equals("")) {
			return "NA";
		} else {
			return devPowerDP;
		}
	}
	
	public String getBankV(int idx) {
		// Bank and port getters only check the array and its length, so an entry that is itself
		// null or empty is returned as stored, not as "NA".
		if(bankV == null || bankV.length <= idx) {
			return "NA";
		} else {
			return bankV[idx];
		}
	}
	
	public String getBankC(int idx) {
		if(bankC == null || bankC.length <= idx) {
			return "NA";
		} else {
			return bankC[idx];
		}
	}
	
	public String getBankP(int idx) {
		if(bankP == null || bankP.length <= idx) {
			return "NA";
		} else {
			return bankP[idx];
		}
	}
	
	public String getBankPD(int idx) {
		if(bankPD == null || bankPD.length <= idx) {
			return "NA";
		} else {
			return bankPD[idx];
		}
	}
	
	public String getPortV(int idx) {
		if(portV == null || portV.length <= idx) {
			return "NA";
		} else {
			return portV[idx];
		}
	}
	
	public String getPortC(int idx) {
		if(portC == null || portC.length <= idx) {
			return "NA";
		} else {
			return portC[idx];
		}
	}
	
	public String getPortP(int idx) {
		if(portP == null || portP.length <= idx) {
			return "NA";
		} else {
			return portP[idx];
		}
	}
	
	public String getPortPD(int idx) {
		if(portPD == null || portPD.length <= idx) {
			return "NA";
		} else {
			return portPD[idx];
		}
	}
	
	public String getPortPS(int idx) {
		// A status that is out of range or not fetched reads as "1", not "NA", unlike the other
		// port getters.
		if(portPStatus == null || portPStatus.length <= idx) {
			return "1";
		} else {
			return portPStatus[idx];
		}
	}
}
