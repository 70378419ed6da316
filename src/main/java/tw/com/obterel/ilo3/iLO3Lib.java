/*
 * Opens an SSH or telnet shell to an iLO service processor, sends CLI commands through it and
 * turns the key=value replies into HTML table rows, summary rows and log records. setConn must run
 * first: it builds the shared ManagementInterface, checks the login banner and, on SSH only, reads
 * the iLO generation into iVerLO. That generation then decides how setSensorsMsg, parseSeg and
 * LogInfo issue and parse commands. setSensorsMsg must fill sensorsMsg before sensorInfo runs,
 * because sensorInfo only parses that cached text.
 */
package tw.com.obterel.ilo3;

import java.io.IOException;
import java.util.ArrayList;

import jcc.webutil.ccauI18n;
import jcc.webutil.procstru;
import jcc.webutil.struct_procDetail;

import tw.com.obterel.ServiceProConn;
import tw.com.obterel.bladeserver.ConnectionInfo;
import tw.com.obterel.bladeserver.ManagementInterface;
import tw.com.obterel.bladeserver.ssh.SshShellInterface;
import tw.com.obterel.bladeserver.telnet.TelnetInterface;

public class iLO3Lib extends ServiceProConn{

	/**
	 * Holds -1 while the generation is unknown, and 2 or 3 once the SSH banner has been read; the
	 * telnet branch never sets it.
	 */
	public int		iVerLO = -1;
	public String	strLoginMsg = "";
	/**
	 * Holds the raw replies saved by setSensorsMsg; sensorInfo reads this text and sends no
	 * commands itself.
	 */
	public String	sensorsMsg = "";
	public boolean	isRemoteConn = false;
	
	/**
	 * Stays null until a connection opens, and goes back to null after close or a failed open, so
	 * cmd needs a successful setConn first.
	 */
	private ManagementInterface mngInterface = null;

	public ManagementInterface getMngInterface() {
		return mngInterface;
	}
	
	//connType 1 opens an ssh connection, 2 a telnet connection
	public void setConn(int connType, String serverIp, int port, String id, String passwd, 
			String loginPrompt, String passwordPrompt, int timeout) {
		// The timeout is in seconds; any connType other than 1 or 2 leaves no interface.
		this.init(connType, serverIp, port, id, passwd, loginPrompt, passwordPrompt, timeout, null, 0);
	}
	
	private void init(int connType, String serverIP, int port, String id
			, String passwd, String loginPrompt, String passwordPrompt, int timeout, String modelName, int monPort) {
		
		// Cleared first so that an unknown connType ends with a null interface.
		mngInterface = null;

		if(connType == 1) {
			ConnectionInfo connInfo = new ConnectionInfo(serverIP, port, id, passwd);
			// Converts seconds to milliseconds, for example 30 becomes 30000.
			mngInterface = new SshShellInterface(connInfo, timeout*1000);
			try {
				mngInterface.open();
				strLoginMsg = mngInterface.getLoginMsg();
				
				// A banner without "iLO " closes the connection, but the version scan below still
				// runs on the saved text.
				if(strLoginMsg.indexOf("iLO ")==-1) {
					System.out.println("Service Processor: current specified SPM is not iLO!");
					close();
				}
				
				// Walks the banner one character at a time, with lineBreak marking the previous
				// break character. Each line that ends in a break is trimmed and checked. The scan
				// stops at the first line starting with "iLO " or "Server ". A trimmed line cannot
				// end in a space, so a line matching "iLO " has at least five characters and
				// charAt(4) is in range. For example, "iLO 3 Standard" gives 3, and a last line
				// with no break after it is never checked.
				iVerLO = -1;
				int lineBreak = 0;
				int lineCnt = 0;
				while(lineCnt < strLoginMsg.length()) {
					//judge if it is a line break '\r' or '\n'
					if((strLoginMsg.charAt(lineCnt)=='\r')||(strLoginMsg.charAt(lineCnt)=='\n')) {
						// Skips spans of one character or less, such as the gap inside "\r\n".
						if(lineCnt>lineBreak+1) {
							String strline = strLoginMsg.substring(lineBreak,lineCnt).trim();
			  				
			  				// A fifth character other than '2' or '3' leaves iVerLO at -1, but
			  				// still ends the scan.
			  				if(strline.length()>=4 && strline.substring(0,4).compareToIgnoreCase("iLO ")==0) {
				  				if(strline.charAt(4)=='2') {
				  					iVerLO = 2;
				  					break;
				  				}else if(strline.charAt(4)=='3') {
				  					iVerLO = 3;
				  				}
			  				
			  					break;
			  				}
			  				
			  				if(strline.length()>=7 && strline.substring(0,7).compareToIgnoreCase("Server ")==0) {
				  				break;
			  				}
			  				
			  			}
			  			
			  			lineBreak = lineCnt;
					}
					
					lineCnt++;
				}
				
				if(iVerLO!=-1) {
					System.out.println("Server is iLO "+iVerLO);
				}
			} catch (Exception e) {
				// close already ignores a null interface; the assignment after it makes sure the
				// field is cleared.
				if(mngInterface != null) {
					close();
				}
				mngInterface = null;
				e.printStackTrace();
			}

		}
		
		// Uses the given login and password prompts, and parses no version, so iVerLO keeps its
		// previous value.
		if(connType == 2) {
			ConnectionInfo connInfo = new ConnectionInfo(serverIP, port, id, passwd, loginPrompt, passwordPrompt);
			mngInterface = new TelnetInterface(connInfo, timeout*1000);
			try {
				mngInterface.open();
				strLoginMsg = mngInterface.getLoginMsg();
				
				if(strLoginMsg.indexOf("iLO ")==-1) {
					System.out.println("Service Processor: current specified SPM is not iLO!");
					close();
				}
			} catch (Exception e) {
				if(mngInterface != null) {
					close();
				}
				mngInterface = null;
				e.printStackTrace();
			}
		}
	}

	public void close() {
		if(mngInterface != null) {
			// Sends "exit" before dropping the interface, so a second call does nothing.
			mngInterface.close("exit");
			mngInterface = null;
		}
	}
	
	public String cmd(String cmds) {
		byte[] result = null;
		try {
			// Encodes the command and decodes the reply with the platform default charset; an
			// IOException or a null reply gives "".
			result = mngInterface.sendRequest(cmds.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(result==null) {
			return "";
		}else {
			return new String(result);
		}
	}
	
	//start power operation to server
	//0=off, 1=on, 2=reset, 3=warm
	public void powerOP(int op) {
		// Any op outside 0 to 3 sends nothing.
		if(op==0) {
			cmd("power off\r");
		}
		if(op==1) {
			cmd("power on\r");
		}
		if(op==2) {
			cmd("power reset\r");
		}
		if(op==3) {
			cmd("power warm\r");
		}
	}
	
	//to get single host power
	public String powerStatus() {
		String strPower = cmd("power\r");
		
		//drop the first five characters of the reply
		return strPower.length() < 5 ? strPower : strPower.substring(5);
	}
	
	//to get UUID from server
	public String getUUID(){
		String strUUID = cmd("show system1\r");
		if(strUUID.indexOf("number=")<0) {
			return "";
		}
		// Takes the text after the first "number=", up to the next "\n". For example,
		// "number=ABC\r\n" gives "ABC", since trim also removes the "\r".
		String strNumber = strUUID.substring(strUUID.indexOf("number=")+7);
		if(strNumber.indexOf("\n")<0) {
			return strNumber.trim();
		}
		
		return strNumber.substring(0, strNumber.indexOf("\n")).trim();
	}

	//get Summary information on Dash page
	public String summaryInfo(struct_procDetail pd, String schedMsg){
		String strHtml = "";
		ArrayList<procstru> alTmp = pd.getProcObj();
		
		String lastStrRef = "";

		for(int i=0;i<alTmp.size();i++){
			procstru obj = alTmp.get(i);
			// Only entries whose imp contains "summary" are sent. An entry is skipped when its ref
			// equals the ref of the last entry that produced output.
			if((obj.getM_imp().indexOf("summary")!=-1)){
	  			//skip an entry whose ref has already been shown
	  			if(lastStrRef.length()>0){
	  				if(lastStrRef.equals(obj.getM_ref())){
	  					continue;
	  				}
	  			}
	  			
	  			String strTmp = cmd(obj.getM_arg()+"\r");
  				// Keeps a reply only if it does not contain the entry's fail text; an empty fail
  				// text is found at index 0, so every reply is then dropped.
  				if(strTmp.indexOf(obj.getM_fail())<=-1){
  					strHtml += formatSummary(strTmp,obj,pd.getProcname(),schedMsg);
  					lastStrRef = obj.getM_ref();
  				}
		    }
		}
		
		return strHtml;
	}
	
	public void setSensorsMsg(struct_procDetail pd, String implID) {
		ArrayList<procstru> alTmp = pd.getProcObj();
		for(int i=0;i<alTmp.size();i++){
			procstru obj = alTmp.get(i);
			// Only the first matching entry is used, because of the break below; with no match,
			// sensorsMsg keeps its old value.
			if((obj.getM_imp().indexOf(implID)==-1)){
				continue;
			}
				
			if(iVerLO==3) {
				System.out.println("iLO3:"+implID);
				sensorsMsg = "";
				String strTmp = "";
				// On iLO 3, only an implID of "sensor" sends the four fixed show commands; any
				// other implID leaves sensorsMsg empty.
				if(implID.equalsIgnoreCase("sensor")) {
					strTmp = cmd("show -a system1/fan1\r");
					sensorsMsg += strTmp;
					strTmp = cmd("show -a system1/sensor1\r");
					sensorsMsg += strTmp;
					strTmp = cmd("show -a system1/cpu1\r");
					sensorsMsg += strTmp;
					strTmp = cmd("show -a system1/memory1\r");
					sensorsMsg += strTmp;
				}
			}else {
				sensorsMsg = cmd(obj.getM_arg()+"\r");
			}
				
			break;
		}
	}

	public String sensorInfo(struct_procDetail pd, String implID){
		String strHeader = "";
		String strHtml = "";
		int iIdx = 0;
		
  		String strTmp = "";
		
		ArrayList<procstru> alTmp = pd.getProcObj();
		for(int i=0;i<alTmp.size();i++){
			procstru obj = alTmp.get(i);
			if((obj.getM_imp().indexOf(implID)==-1)){
	  			continue;
		    }
			
  			iIdx = 0;
  			// Tries the bare segment name first, then arg+1. The loop then takes arg+2, arg+3 and
  			// so on until a lookup returns nothing. For example, with arg "fan", if only "fan1"
  			// and "fan2" exist, the rows come out with indices 1 and 2.
  			strTmp = parseSeg(sensorsMsg,obj.getM_arg(),obj.getM_fail());
  			if(strTmp.length()==0){
  				//retry with the numbered segment name
  				iIdx++;
  				strTmp = parseSeg(sensorsMsg,obj.getM_arg()+iIdx,obj.getM_fail());
  			}
  			while(strTmp.length()>0){
  				//header computing
  				if(strHeader.length()==0){
  					// The header comes from the first entry that yields a row and is built only
  					// once.
  					strHeader = formatHead(obj, pd.getProcname());
  				}
  				
  				//string of a row of the table 
  				strHtml += formatInfo(iIdx, strTmp, obj);
  				
  				iIdx++;
  				strTmp = parseSeg(sensorsMsg, obj.getM_arg()+iIdx, obj.getM_fail());
  			}
		}
		
		return strHeader+strHtml;
	}
	
	//put segments together
	public String parseSeg(String strSens, String strSeg, String strFail){
		String strSensTmp = "";
		String[] msgLines = strSens.replaceAll("\r","").split("\n");
  		
  		int iLineBeginCnt=0;
  		while(iLineBeginCnt<msgLines.length){
			if(iVerLO==3) {
  				// On iLO 3, the heading is "/system1/<seg>", and the number of lines read comes
  				// from the name's prefix, not from strFail. The name needs at least three
  				// characters, and at least six unless it starts with cpu or fan, or substring
  				// throws.
  				if(msgLines[iLineBeginCnt].trim().equalsIgnoreCase("/system1/"+strSeg)) {
  					break;
  				}
  				
  				if(strSeg.substring(0,3).equalsIgnoreCase("cpu")) {
  					strFail = "11";
  				}else if(strSeg.substring(0,3).equalsIgnoreCase("fan")) {
  					strFail = "9";
  				}else if(strSeg.substring(0,6).equalsIgnoreCase("sensor")) {
  					strFail = "12";
  				}else if(strSeg.substring(0,6).equalsIgnoreCase("memory")) {
  					strFail = "6";
  				}

			}else {
	  			if(msgLines[iLineBeginCnt].trim().equalsIgnoreCase(strSeg)){
	  				break;
	  			}
			}
  			iLineBeginCnt++;
  		}
  		
  		// strFail must be numeric, or parseInt throws. If the heading is not found, iLineBeginCnt
  		// equals the line count and nothing is collected.
  		int iFail = Integer.parseInt(strFail);
  		for(int ii=0;ii<iFail;ii++){
  			int iLine = iLineBeginCnt+ii;
  			
  			//stop at the end of the message
		  	if(iLine>=msgLines.length){
	  			break;
		  	}
		  	
  			if(msgLines[iLine].trim().indexOf("=")!=-1){
	  			strSensTmp += msgLines[iLine].trim()+"\r\n";
  			}
  		}
  		
  		
  		return strSensTmp;
	}

	
	//put segments together
	public String parseLogSeg(String strSens, String strSeg, String strSegp, String strFail){
		String strSensTmp = "";
		int iLineBeginCnt=0;
		String[] msgLines = strSens.replaceAll("\r","").split("\n");
  		
  		while(iLineBeginCnt<msgLines.length){
  			// Locates the first line equal to strSeg, trimmed and ignoring case; if none matches,
  			// the result is "".
  			if(msgLines[iLineBeginCnt].trim().equalsIgnoreCase(strSeg)){
  				break;
  			}
  			iLineBeginCnt++;
  		}
  		
  		// Collects lines from the heading itself up to the next heading strSegp or a line equal to
  		// a non-empty strFail. Without either, it collects to the end of the text.
  		while((iLineBeginCnt<msgLines.length)&&(!msgLines[iLineBeginCnt].trim().equalsIgnoreCase(strSegp))){
  			if((!strFail.isEmpty())&&(msgLines[iLineBeginCnt].trim().equalsIgnoreCase(strFail))) {
	  			break;
  			}
  			strSensTmp += msgLines[iLineBeginCnt].trim()+"\r\n";
  			iLineBeginCnt++;
  		}
  		
  		return strSensTmp;
	}

	//return all log records, each terminated by '\b'
	public String LogInfo(String implID, struct_procDetail pd){
		String strSeg = "";
		String strHtml = "";
		int iIdx = 0;
		
		procstru obj = pd.getImplObj(implID);
  			
		String strTmp = cmd(obj.getM_arg()+"\r");
		
		String strBlockName = "record";
		String strFail = obj.getM_fail();
		if(iVerLO == 3) {
			String strTmpCmd = strTmp;
			// On iLO 3, the path after the first "show -a" in the reply, up to "\r" or else "\n",
			// names the blocks. For example, "system1/log1" gives "/system1/log1/record". A reply
			// without "show -a" or a line break returns "".
			int iIdxC = strTmpCmd.indexOf("show -a");
			if(iIdxC>=0) {
				strTmpCmd = strTmpCmd.substring(iIdxC+7);
				iIdxC = strTmpCmd.indexOf("\r");
				if(iIdxC==-1) {
					iIdxC = strTmpCmd.indexOf("\n");
				}
				
				if(iIdxC>=0) {
					strTmpCmd = strTmpCmd.substring(0, iIdxC).trim();
				}
			}
			
			if(iIdxC<0) {
				return "";
			}
			strBlockName = "/"+strTmpCmd+"/"+strBlockName;
			// Clearing the fail text means that only the next numbered record ends a block.
			strFail = "";
		}
		
		// The bare block name is tried first. If it yields nothing, record1, record2 and so on are
		// read, each ending at the next number. On iLO 3, the numbered blocks are cut at the first
		// "Verbs" and trimmed, but the bare-name block is not.
		strSeg = parseLogSeg(strTmp,strBlockName,strBlockName+"1",strFail);
  		if(strSeg.length()==0){
  			//retry with the numbered block name
  			iIdx++;
  			strSeg = parseLogSeg(strTmp,strBlockName+iIdx,strBlockName+(iIdx+1),strFail);
  			if(iVerLO == 3) {
  				if(!strSeg.isEmpty()) {
  	    			int iIdxT = strSeg.indexOf("Verbs");
  	    			if(iIdxT>=0) {
  	    				strSeg = strSeg.substring(0, iIdxT);
  	    			}
  	    			strSeg = strSeg.trim();
  				}
  			}
  		}
  		
  		while(strSeg.length()>0){
  			//string of a row of the table 
  			strHtml += formatLog(strSeg)+(char)8;
  			iIdx++;
  			strSeg = parseLogSeg(strTmp,strBlockName+iIdx, strBlockName+(iIdx+1), strFail);
  			if(iVerLO == 3) {
  				if(!strSeg.isEmpty()) {
  	    			int iIdxT = strSeg.indexOf("Verbs");
  	    			if(iIdxT>=0) {
  	    				strSeg = strSeg.substring(0, iIdxT);
  	    			}
  	    			strSeg = strSeg.trim();
  				}
  			}
  		}
  		
		return strHtml;
	}
	
	//header infos
	private String formatHead(procstru obj, String strProc){
		String strHead = "<tr class=\"list_header_tr_css\">";
		
		// Attributes containing "/ref" only filter rows in formatInfo, so they get no column.
		// Every other attribute is labelled from the key "proc.<proc>.<imp>.<attr>".
		String[] ssTmp = obj.getM_Attrs().split(",");
		for(int i=0; i<ssTmp.length; i++){
			//the attr should NOT be displayed in header
			if(ssTmp[i].indexOf("/ref")>-1){
				continue;
			}
			
			String strTmp2 = ccauI18n.getResourceBundle().getString("proc."+strProc+"."+obj.getM_imp()+"."+ssTmp[i]);
			strHead+="<th>"+ strTmp2 +"</th>";
		}
		
		return strHead+"</tr>";
	}
	
	//values of a log record separated by (char)127, skipping its first two lines
	private String formatLog(String strLog){
		String strLog2 = "";
		String[] msgLines = strLog.replaceAll("\r","").split("\n");
		
		int iIdx = 2;
		
		while(iIdx<msgLines.length){
			// Each value after the first "=" ends with (char)127. A line without "=" is joined to
			// the previous value with "<br>" in place of that separator, and is dropped if no
			// value came before it. For example, "a=1", "b=2", "more" gives 1, DEL, 2<br>more,
			// DEL.
			if(msgLines[iIdx].indexOf("=")>-1){
				strLog2 += escapeHtml((msgLines[iIdx].substring(msgLines[iIdx].indexOf("=")+1)).trim())+(char)127;
			}else{
				if(!strLog2.isEmpty()) {
					strLog2 = strLog2.substring(0,strLog2.length()-1)+"<br>"+escapeHtml(msgLines[iIdx].trim())+(char)127;
				}
			}
			
			iIdx++;
		}

		return strLog2;
	}
	
	//each line of info in table display
	private String formatInfo(int iIdx, String strSens, procstru obj){
		int iCol=0;
		
		String[] strAttrs = obj.getM_Attrs().split(",");
		
		// The row is read only from the first endpt0 onward, if it is present.
		int iEnd = strSens.indexOf(obj.getM_endpt0());
		if(iEnd>=0){
			strSens = strSens.substring(iEnd);
		}
		
		String strRow = "<tr align=\"center\">";
		String strCells = "";
		
		String[] msgLines = strSens.replaceAll("\r","").split("\n");
		
		for(int j=0; j<strAttrs.length;j++){
			// A "/?" attribute adds an index cell to the row. For example, "Fan/?" with iIdx 2
			// gives "Fan2". That cell is not in strCells, so a row with only this cell is dropped.
			if(strAttrs[j].indexOf("/?")>-1){
				strRow+="<td>"+strAttrs[j].substring(0,strAttrs[j].indexOf("/?"))+iIdx+"</td>";
				iCol++;
			}
			for(int i=0; i<msgLines.length;i++){
				if(msgLines[i].indexOf("=")>-1){
					String str2 = msgLines[i].substring(0,msgLines[i].indexOf("=")).trim();
					// Matches when the attribute contains the key as a substring. A key such as
					// "a" matches "name", an empty key matches every attribute, and one attribute
					// can add a cell for each matching line.
					if(strAttrs[j].indexOf(str2)>-1){
						str2 = msgLines[i].substring(msgLines[i].indexOf("=")+1).trim();
						if((iCol==0)&&(!str2.isEmpty()) && (str2.charAt(str2.length()-1)=='=')) {
							str2 = str2.substring(0, str2.length()-1);
						}
						if(strAttrs[j].indexOf("/ref")>-1){
							// A ref value that differs, ignoring case, from the entry's ref
							// rejects the whole row.
							if(!str2.equalsIgnoreCase(obj.getM_ref())){
								return "";
							}
							iCol++;
						}else if(strAttrs[j].indexOf("/%")>-1){
							strCells+="<td>"+escapeHtml(str2)+"%"+"</td>";
							iCol++;
						}else if(strAttrs[j].indexOf("/Fah")>-1){
							try{
								 // Shows Celsius with its Fahrenheit value, for example 25 becomes
								 // "25 / 77" (25*1.8+32). A non-integer is shown alone.
								 strCells+="<td>"+escapeHtml(str2)+" / "+Math.round((Integer.parseInt(str2)*1.8+32))+"</td>";
							}catch(NumberFormatException ne) {
								 strCells+="<td>"+escapeHtml(str2)+"</td>";
							}
							iCol++;
						}else{
							strCells+="<td>"+escapeHtml(str2)+"</td>";
							iCol++;
						}
					}
				}
			}
		}
		
		//there's some value to return, but some field is missing
		if(!strCells.isEmpty()) {
			// iCol counts filled columns, including index and ref columns; the rest are padded so
			// the row matches the attribute count.
			for(int j=iCol;j<strAttrs.length;j++) {
				strCells += "<td>unavailable</td>";
			}
		}
		
		if(strCells.length()==0){
			return "";
		}
		
		return strRow+strCells+"</tr>";
	}
	
	//Summary info
	private String formatSummary(String strSens, procstru obj,String strProc,String schedMsg){
		
		String[] strAttrs = obj.getM_Attrs().split(",");
		
		// Without endpt0 in the reply, no summary row is produced.
		if(strSens.indexOf(obj.getM_endpt0())<0) {
			return "";
		}
		strSens = strSens.substring(strSens.indexOf(obj.getM_endpt0()));
		
		String sOut = "";
		
		String[] msgLines = strSens.replaceAll("\r","").split("\n");
		
		for(int j=0; j<strAttrs.length;j++){
			for(int i=0; i<msgLines.length;i++){
				if(msgLines[i].indexOf("=")>-1){
					String str2 = msgLines[i].substring(0,msgLines[i].indexOf("=")).trim();
					// The form is "key/cat|-1|Label-Words"; the full attribute string is the
					// resource key.
					if((strAttrs[j].indexOf("/cat|-1|")>-1) && (strAttrs[j].substring(0,strAttrs[j].indexOf("/cat|")).equals(str2))){
						String strTmp = ccauI18n.getResourceBundle().getString("proc."+strProc+"."+obj.getM_imp()+"."+strAttrs[j]);
						strTmp = sOut + "<tr><td><div align='left' class='table-label-text'>" +strTmp+"</div></td><td  width='100%'>";
						strTmp = strTmp + "<div align='left' class='table-label-text'>"+ escapeHtml(msgLines[i].substring(msgLines[i].indexOf("=")+1).trim());
						//append the rest of the matching line from schedMsg
						String strTmp2 = strAttrs[j].substring(strAttrs[j].indexOf("/cat|-1|")+8).replaceAll("-"," ");
						// Finds the label, with hyphens turned into spaces, in schedMsg and skips
						// one character after it, up to the next "\n". For example, "Next Run: 10
						// min\n" gives "10 min". The label and a following newline must be
						// present, or substring throws.
						String strRest = schedMsg.substring(schedMsg.indexOf(strTmp2)+strTmp2.length());
						strTmp2 = strRest.substring(1, strRest.indexOf("\n"));
						
						strTmp = strTmp + "; "+escapeHtml(strTmp2.trim());
						sOut = strTmp + "</div></td></tr>";
					}
					
					if((strAttrs[j].indexOf("/merge|")>-1) && (strAttrs[j].substring(0,strAttrs[j].indexOf("/merge|")).equals(str2))){
						String strTmp = ccauI18n.getResourceBundle().getString("proc."+strProc+"."+obj.getM_imp()+"."+strAttrs[j]);
						strTmp = sOut + "<tr><td><div align='left' class='table-label-text'>" +strTmp+"</div></td><td  width='100%'>";
						strTmp = strTmp + "<div align='left' class='table-label-text'>"+ escapeHtml(msgLines[i].substring(msgLines[i].indexOf("=")+1).trim());
						
						// "/merge|n" adds the value from the line n below this one, so i+n must be
						// a valid index. For example, n=2 joins "a=x" and, two lines later, "c=y"
						// into "x y".
						int iM = Integer.parseInt(strAttrs[j].substring(strAttrs[j].indexOf("/merge|")+7));
						strTmp = strTmp + " "+ escapeHtml(msgLines[i+iM].substring(msgLines[i+iM].indexOf("=")+1).trim());
						sOut = strTmp + "</div></td></tr>";
					}					
					// A plain attribute must equal the key exactly and adds one label/value row.
					if(strAttrs[j].equals(str2)){
						String strTmp = ccauI18n.getResourceBundle().getString("proc."+strProc+"."+obj.getM_imp()+"."+str2);
						sOut = sOut + "<tr><td><div align='left' class='table-label-text'>" +strTmp+"</div></td><td  width='100%'>";
						sOut = sOut + "<div align='left' class='table-label-text'>"+ escapeHtml(msgLines[i].substring(msgLines[i].indexOf("=")+1).trim())+"</div></td></tr>";
					}
				}
			}
		}
		
		return sOut;
	}
	
	//encode text for display inside HTML
	private static String escapeHtml(String s) {
		// Replaces only & < > " and '; s must not be null.
		StringBuilder sb = new StringBuilder(s.length());
		for(int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			switch(c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
