package tw.com.obterel.ilo2;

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

/**
 * iLO service processor reached over SSH or Telnet. It sends text commands and turns the replies
 * into HTML table rows, escaping device values.
 */
public class iLO2Lib extends ServiceProConn {

	/**
	 * 2 or 3 when read from the SSH login banner. It stays -1 for other versions, for Telnet, and
	 * on failure.
	 */
	public int iVerLO = -1;
	
	public String strLoginMsg = "";

	/**
	 * Raw command output cached by setSensorsMsg and parsed later by sensorInfo.
	 */
	public String sensorsMsg 				= "";
	
	public boolean isRemoteConn = false;
	private ManagementInterface mngInterface = null;
	
	public iLO2Lib()
	{
		
	}
	
	@Override
	public ManagementInterface getMngInterface() {
		return mngInterface;
	}

	@Override
	public void setConn(int method, String server, int port, String username,
			String password, String promptsTest, String promptsPasswd, int timeout) {
		init(method, server, port, username, password, promptsTest, promptsPasswd, timeout, null, 0);
	}

	/**
	 * method 1 is SSH and 2 is Telnet; any other value leaves no interface. timeout is in seconds,
	 * e.g. 30 becomes 30000 ms. A failed open, or a banner without "iLO ", leaves mngInterface
	 * null.
	 */
	private void init(int method, String server, int port, String username,
			String password, String promptsTest,
			String promptsPasswd, int timeout, String sshid, int sshMode) {

		mngInterface = null;
		
		// 1: SSH
		if (method == 1)
		{
			ConnectionInfo ci = new ConnectionInfo(server, port, username,
					password);
			mngInterface = new SshShellInterface(ci, timeout * 1000);
			try {
				mngInterface.open();
				
				//get the login msg to see the version of iLO
				strLoginMsg = mngInterface.getLoginMsg();
				
				if ( strLoginMsg.indexOf("iLO ") == -1 ){
					System.out.println("Service Processor: current specified SPM is not iLO!");
					close();
				}
				
				iVerLO = -1;
  				
				/* parse to find iLO version, ex:
					iLO Demo Units 
					  **SPM Web 
					  **Example of logon display 
					
					Account name: 
					Password: 
					iLO Demo Units 
					iLO 3 Management Processor 
					************************** 
					Firmware Revision: 0.70 
					Product ID: Integrity BL870c i2 Server Blade 
					Server Name: ...
					Server Status: ...
					
					User: 
					 
				 */
				int beginPt = 0;
				// beginPt sits on the previous line break, which trim removes. The check i >
				// beginPt+1 skips the empty piece between \r and \n. A last line with no line
				// break after it is never examined.
				for (int i=0; i<strLoginMsg.length(); i++)
				{
					if ( (strLoginMsg.charAt(i) == '\r') ||
						 (strLoginMsg.charAt(i) == '\n') )
					{
						if ( i > (beginPt+1) )
						{
							String strLine = strLoginMsg.substring(beginPt, i).trim();
							if ( strLine.regionMatches(true, 0, "iLO ", 0, 4) ) 
							{
								// After trim, a line starting with "iLO " has at least five
								// characters, so charAt(4) is in range. For example, "iLO 3
								// Management Processor" gives 3.
								if ( strLine.charAt(4) == '2' )
								{
									iVerLO = 2;
									break; //such as iLO 2
								}
								if ( strLine.charAt(4) == '3' )
								{
									iVerLO = 3; //such as iLO 3
								}
								break; ////such as iLO 4
							}
							if ( strLine.regionMatches(true, 0, "Server ", 0, 7) )
								break; //such as iLO M, server name is prior than iLO
						}
						beginPt = i;
					}
				}
				if ( iVerLO != -1 )
					System.out.println("Server is iLO " + iVerLO);
				
			} catch (Exception e) {
				mngInterface = null;
				e.printStackTrace();
			}
		}
		// 2: Telnet
		if (method == 2)
		{
			ConnectionInfo ci = new ConnectionInfo(server, port, username,
					password, promptsTest, promptsPasswd);
			mngInterface = new TelnetInterface(ci, timeout * 1000);
			try {
				mngInterface.open();
				
				//get the login msg to see the version of iLO
				strLoginMsg = mngInterface.getLoginMsg();
				if ( strLoginMsg.indexOf("iLO ") == -1 ){
					System.out.println("Service Processor: current specified SPM is not iLO!");
					close();
				}
			} catch (Exception e) {
				mngInterface = null;
				e.printStackTrace();
			}
		}
	}

	@Override
	public void close() {
		if (mngInterface != null) {
			mngInterface.close("exit");
			mngInterface = null;
		}
	}

	/**
	 * Needs an open interface. Only IOException is caught, so a call after close or a failed open
	 * throws. The platform default charset is used in both directions.
	 */
	public String cmd(String command) {
		byte[] ret = null;
		try {
			ret = mngInterface.sendRequest(command.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (ret == null) {
			return "";
		}
		return new String(ret);
	}
	
	@Override
	public void powerOP(int op)
	{
		// 0: off, 1: on, 2: reset, 3: warm reset
		if ( op == 0 )
		{
			cmd("power off\r");
		}
		if ( op == 1 )
		{
			cmd("power on\r");
		}
		if ( op == 2 )
		{
			cmd("power reset\r");
		}
		if ( op == 3 )
		{
			cmd("power warm\r");
		}
	}
	
	@Override
	public String powerStatus()
	{
		// Drops the first five characters of the reply. A shorter reply is returned unchanged.
		String str = cmd("power\r");
		return str.length() < 5 ? str : str.substring(5);
	}
	
	@Override
	public String getUUID()
	{
		// Returns the text after the first "number=" up to the end of that line, trimmed, or ""
		// when the marker is absent.
		String str = cmd("show system1\r");
		if ( str.indexOf("number=") < 0 )
			return "";
		String uuid = str.substring(str.indexOf("number=") + "number=".length());
		if ( uuid.indexOf("\n") >= 0 )
			uuid = uuid.substring(0, uuid.indexOf("\n"));
		return uuid.trim();
	}
	
    /**
     * Runs only entries whose imp contains "summary" and concatenates their formatted rows.
     */
    public String summaryInfo(struct_procDetail procs, String procName) 
    {
        String strRet = "";
        ArrayList listProcObject = procs.getProcObj();
        String curRef = ""; //To filter out the section with sub-section 
         
        for (int i = 0; i < listProcObject.size(); i++) 
        {
            procstru curProc = (procstru) listProcObject.get(i);
            if (curProc.getM_imp().indexOf("summary") != -1) 
            {
                String strCmd = "";
                
                // An entry with the same ref as the last successful one is skipped, so a group
                // under one ref runs once. curRef changes only on success, so after a failure the
                // next entry with that ref still runs.
                if ( (curRef.length() <= 0) || ( !curRef.equals(curProc.getM_ref()) ) )
                {
                    strCmd = curProc.getM_arg() + "\r";
                    String strResult = cmd(strCmd);
                    // An empty m_fail marks every reply as failed, since indexOf("") is 0.
                    if (strResult.indexOf(curProc.getM_fail()) > -1)
                    {
                        continue;
                    }
                    else
                    {
                        strRet += formatSummary(strResult, curProc,
                                procs.getProcname(), procName);
                        curRef = curProc.getM_ref(); 
                    }
                }
            }
        }
        return strRet;
    }
    
    /**
     * Must run before sensorInfo. Only the first entry whose imp contains procName is sent.
     */
    public void setSensorsMsg(struct_procDetail procs, String procName)
    {
        ArrayList listProcObject = procs.getProcObj();
        for (int i = 0; i < listProcObject.size(); i++) 
        {
            procstru curProc = (procstru) listProcObject.get(i);
            if (curProc.getM_imp().indexOf(procName) != -1) 
            {
                sensorsMsg = cmd( curProc.getM_arg() + "\r" );
                break;
            }
        }
    }
    
    /**
     * Looks for the section named arg, then arg1, arg2 and so on, stopping at the first one
     * missing. If arg itself is absent, it starts at arg1. The header is added only when some row
     * exists. Here m_fail holds the line count for parseSeg.
     */
    public String sensorInfo(struct_procDetail procs, String procName)
    {
        String strRet = "";
        String strHead = "";
    	String strTotalPwr = "";
    	int iCountPwrSupply = 0;
        
        ArrayList listProcObject = procs.getProcObj();
        
        for (int i = 0; i < listProcObject.size(); i++) 
        {
            procstru curProc = (procstru) listProcObject.get(i);
            
            if (curProc.getM_imp().indexOf(procName) != -1) 
            {
                int iIndex = 0; //Like "fan1", "fan2", ... To get the corresponding data
                 
                String strSensorsMsg = parseSeg( sensorsMsg, curProc.getM_arg(), curProc.getM_fail() );
                if ( strSensorsMsg.length() == 0 )
                {
                	iIndex++; //To check fan1
                	strSensorsMsg = parseSeg( sensorsMsg, curProc.getM_arg()+iIndex, curProc.getM_fail() );
                }
                
                while ( strSensorsMsg.length() > 0 )
                {                  	
                    if ( strHead.length() == 0 )
                        strHead = formatHead(curProc, procs.getProcname());                  
                    
                    String strData = formatInfo(iIndex, strSensorsMsg, curProc);
                    strRet += strData;
                    
                    iIndex++;
                    strSensorsMsg = parseSeg( sensorsMsg, curProc.getM_arg()+iIndex, curProc.getM_fail() );
                }
            }
        }
        
        return strHead + strRet;
    }
    
    // strMsg should be the $cmd output
    //str1 = [firmware_system_description]
    //str2 = number of lines to read from str1 on
 	public String parseSeg(String strMsg,String str1,String str2)
 	{
 		// The count in str2 includes the heading line, and only lines containing "=" are kept.
 		// With str2 "4", the heading plus three lines are read. A missing heading returns "", and
 		// a non-integer str2 throws NumberFormatException.
 		String strRet = "";
 		
 		String lines[] = strMsg.replaceAll("\r", "").split("\n");
  		int i = 0;
 	    
 		for (i=0;i<lines.length;i++)
 		{
 			String line = lines[i].trim();
 			if( line.equalsIgnoreCase(str1) )
 				break;
 		}
 	  
		int iCount = Integer.parseInt(str2);
		for (int j=0;j<iCount;j++)
		{
			int iTmp = i+j;
			if (iTmp>=lines.length)  
				break;
			int iPos = lines[iTmp].trim().indexOf("=");
			if (iPos!=-1)
				strRet = strRet + lines[iTmp].trim() + "\r\n";
		} 
 		
 		return strRet;
 	}
 	
    // strMsg should be the $cmd output
    //str1 = record 4
    //str2 = record 5
 	public String parseLogSeg(String strMsg,String str1,String str2,String fail)
 	{
 		// Returns lines from the one equal to str1 (included) up to, but not including, a line
 		// equal to str2 or fail, or to the end. A missing str1 returns "".
 		String strRet = "";
 		
 		String lines[] = strMsg.replaceAll("\r", "").split("\n");
  		int i = 0;
 	    
 		for (i=0;i<lines.length;i++)
 		{
 			String line = lines[i].trim();
 			if( line.equalsIgnoreCase(str1) )
 				break;
 		}
 		
 		for (int j=i;j<lines.length;j++)
 		{
 			String line = lines[j].trim();
 			if( line.equalsIgnoreCase(str2) )
 				break;
 			if( fail.isEmpty()==false )
 				if( line.equalsIgnoreCase(fail) )
 	 				break;
 			strRet = strRet + lines[j].trim() + "\r\n";
 		}
 		
 		return strRet;
 	}
 	
    public String LogInfo(String strImp, struct_procDetail procs) 
    {
        String strRet = "";
 	   
 	    // Records are read as "record", "record1", "record2" and so on, until one comes back
 	    // empty. Records are joined with char 8, and fields inside each with char 127.
 	    procstru curProc = procs.getImplObj(strImp);
	    String strCmd = curProc.getM_arg() + "\r";
		String strResult = cmd(strCmd);
		
		int j = 0;
		String strrecord = "record";
		
		String strMsg = parseLogSeg( strResult, strrecord, strrecord+"1", curProc.getM_fail() );
		if ( strMsg.length() == 0 )
		{
			j++; //To check record2 to recordxx 
			strMsg = parseLogSeg( strResult, strrecord+j, strrecord+(j+1), curProc.getM_fail() );
		}
			
        while ( strMsg.length() > 0 )
        {      
        	String strService = formatLog(strMsg);
            strRet += strService + String.valueOf( (char)8 );
            j++;
            strMsg = parseLogSeg( strResult, strrecord+j, strrecord+(j+1), curProc.getM_fail() );
        }

        return strRet;
    }   

	private static String escapeHtml(String s)
	{
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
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

    //Take the header in the web resource
	private String formatHead(procstru curProc, String procName) 
	{
		// Emits one column per header except "/ref" headers. The resource key is
		// "proc.<procName>.<imp>.<header>", with the header suffix included.
		String strRet = "<tr class=\"list_header_tr_css\">";
		String header[] = curProc.getM_Attrs().split(",");
		for (int i=0;i<header.length;i++)
		{
			if ( header[i].indexOf("/ref") > -1 )
				continue;
			String strHead = ccauI18n.getResourceBundle().getString("proc." + procName + "."
		            + curProc.getM_imp() + "." + header[i]);
			strRet += "<th>" + strHead + "</th>";
		}
		strRet += "</tr>";
		
		 return strRet;
	}
	
	//Get the value corresponding to the header
	private String formatLog(String strResult) 
	{
	    String strRet = "";
	    
	    /* Example strResult:
			  [record 4]
			  id=4
			  severity=INFO
			  initial_update=0/0/0000  00:00
			  update=0/0/0000  00:00
			  description
			  Error reading temperature sensor - Ambient
			  
			  There is one record. Most of the records are as below,
		   however, lack of description and so ignored...
			  
			  [record 5]
			  id=5
			  severity=INFO description
		 
	   */
	    
	    String record[] = strResult.replaceAll("\r", "").split("\n");

		// The first line is the record's start line from parseLogSeg, and the second is dropped
		// too.
		for (int i =2;i<record.length;i++)  //skipping the first two lines
		{
			int iPos = record[i].indexOf("=");

			if ( iPos > -1 ){
				
				String strTmp = record[i].substring(iPos+1);
	    		strRet += escapeHtml(strTmp.trim()) + String.valueOf( (char)127 );
			}
			else{
				// A line without "=" is joined to the previous field with <br> before that field's
				// 127 separator. Such lines before any field are dropped.
				if ( !strRet.isEmpty() ){
					strRet = strRet.substring(0, strRet.length()-1); //trim the last 0x7f
					strRet += "<br>" + escapeHtml(record[i].trim()) + String.valueOf( (char)127 );
				}	
				//else -> ignore the info without desc
			}
		}
		
	    return strRet;
	}
	
	//Get the value corresponding to the header
	private String formatInfo(int iIndex, String strResult, procstru curProc) 
	{
		String strService = "";
		String header[] = curProc.getM_Attrs().split(",");
		
		// Parsing starts at endpt0 when present, otherwise at the whole reply.
		int iPos = strResult.indexOf( curProc.getM_endpt0() );
		if ( iPos >= 0 )
			strResult = strResult.substring( iPos );
		
		String strRet = "<tr align=\"center\">";
		String strCells = "";
		int counter = 0;
		
	    String record[] = strResult.replaceAll("\r", "").split("\n");

		for (int i =0;i<header.length;i++)
		{
			if ( header[i].indexOf("/?") > -1 )
			{
				strService = header[i].substring( 0, header[i].indexOf("/?") );
		   		strRet += "<td>" + strService + iIndex + "</td>";
		   		counter++;
			}
			
			for (int j =0;j<record.length;j++)
			{
				
				int iPos2 = record[j].indexOf("=");
				if ( iPos2 > -1 )
				{
		    		String key = record[j].substring(0, iPos2).trim();
		    		// Substring test, so every line whose key appears inside the header gives a
		    		// cell, and one header can yield several cells.
		    		if ( header[i].indexOf(key) > -1 )
		    		{
		    			String strX = record[j];
		    			String strVal = strX.substring(iPos2+1).trim();
		    			//some value will append with '=', need to trim
		    			if ( (counter == 0) && 
		    			     (strVal.isEmpty() == false) && 
		    			     (strVal.charAt(strVal.length()-1) == '=') )
		    				strVal = strVal.substring(0, strVal.length()-1);
		    			// A mismatching ref drops the whole row. A matching ref is counted but
		    			// adds no cell, just as formatHead gives "/ref" no column.
		    			if ( header[i].indexOf("/ref") > -1 ){
		    				if( strVal.equalsIgnoreCase(curProc.getM_ref()) == false)
		    					return ""; //Filter out the other unrelated section ref
		    				counter++;
		    			}
		    			else if ( header[i].indexOf("/%") > -1 ){
		    				strVal = strVal + "%";
		    		   		strCells += "<td>" +  escapeHtml(strVal) + "</td>";
		    		   		counter++;
		    			}
		    			else if ( header[i].indexOf("/Fah") > -1 ){
		    				//Set to Celsius/Fahrenheit
		    				try{
		    					// Celsius to Fahrenheit: "30" becomes "30 / 86". A non-integer
		    					// value is shown unchanged.
		    					strVal = strVal + " / " + Math.round( Integer.parseInt(strVal)*1.8 + 32);
		    				}catch(NumberFormatException ne){
		    					//Just ignore, the content will be displayed anyway
		    				}
		    		   		strCells += "<td>" +  escapeHtml(strVal) + "</td>";
		    		   		counter++;
		    			}
		    			else {
		    		   		strCells += "<td>" +  escapeHtml(strVal) + "</td>";
		    		   		counter++;
		    			}
		    		}
				}
			}
		}
		
		//Insert NA to fill up the table
		if ( strCells.isEmpty() == false ){
			// Pads to header.length counted items. Labels and refs count too, so with one match
			// per header the row width equals formatHead's columns.
			for (int i=counter;i<header.length;i++){
				strCells += "<td>unavailable</td>";
			}
		}
		
		// A row with only a label and no data cell is dropped.
		if ( strCells.length() == 0 )
			return "";
		
		strRet += strCells + "</tr>";
		
		return strRet;
	}
		
	private String formatSummary(String strResult, procstru curProc,
			String procRealname, String procName) 
	{/*
		  [n_mode mgmt processor info]
		  type=iLO
		  name=iLO i2
		  firmware revision=10.150
		  pwr_reg mgmt proc sn=TWC0327NM5     
		  mgmt proc sn=ild822waf4      
		  product id=Integrity BL870c i2 Server Blade
		  system serial number 1=TW95010084   
		  [n_mode mgmt cd config info]
		  id=10
		  image name=E0/1
		  boot deferred=0
		  boot triggered=1
		  insert status=OK                                 
		  images_url=/images/ccchwx64.usb 00010000
		  filename=dvd_install.iso
		  insert time=19 03:54:15
		  user_name=ADMINISTRATOR
		  mgr_ref=210
		  [n_mode mgmt cd config info]
		  id=11
		  ...
		  
		  procs.xml:
		  
		  <proc name="n_mode mgmt processor info">
			<procstru imp="summary1" S_Attrs="mgmt proc sn, firmware revision,  mgmt proc sn,/cat|-1|power reg mgmt proc sn, name,  product id,  system serial number 1,"       body_style="list" ref="0" endpt0="n_mode mgmt processor info"  endpt1="" fail="line #1 character #1" arg="show n_mode_processor" loop="0"/>
			<procstru imp="summary2" S_Attrs="image name,/merge|2,"   body_style="list" ref="0" endpt0="n_mode mgmt cd config info"  endpt1="" fail="line #1 character #1" arg="show n_mode_cd_config" loop="0"/>
			<procstru imp="summary3" S_Attrs="firmware upload fname,"  image size,"              body_style="list" ref="0" endpt0="n_mode mgmt firmware info fields"  endpt1="" fail="line #1 character #1" arg="show n_mode_firmware" loop="0"/>
		</proc>
		
		Note: the images number might be more than ONE	
	 */
	
		String strRet = "";
		// Each header is compared against every record line, so repeated sections, such as several
		// images, give one row each.
		String header[] = curProc.getM_Attrs().split(",");
		
		int iPos = strResult.indexOf( curProc.getM_endpt0() );
		if ( iPos >= 0 )
			strResult = strResult.substring( iPos );
		
		String record[] = strResult.replaceAll("\r", "").split("\n");
		
		for (int i =0;i<header.length;i++)
		{
			for (int j =0;j<record.length;j++)
			{	
				int iPos2 = record[j].indexOf("=");
				if ( iPos2 > -1 )
				{
					String key = record[j].substring(0, iPos2).trim();
					// "/cat|-1|<name>" appends "; " and the rest of the first line after <name> in
					// procName, with dashes in <name> read as spaces.
					if ( (header[i].indexOf("/cat|-1|") > -1 ) &&
					     ( header[i].substring( 0, header[i].indexOf("/cat|") ).equals(key) ) )
		    		{	
						String strHeader = ccauI18n.getResourceBundle().getString(
								"proc." + procRealname + "."+ curProc.getM_imp() +"." + header[i]);
						String strCellLabel = "<tr><td><div align='left' class='table-label-text'>"
								+ strHeader + "</div></td><td  width='100%'>";
						strCellLabel += "<div align='left' class='table-label-text'>";
						
						//header[i] = power reg  mgmt proc sn/cat|-1|h_mode power_info, h_mode_procfirm_code
   		    			//record[j] = mgmt proc sn=TWC0327NM5
	    				String strVal = record[j].substring(record[j].indexOf("=")+1).trim() ;
	    				String str2 = header[i].substring( header[i].indexOf("/cat|-1|") + "/cat|-1|".length() ); 
	    				str2 = str2.replaceAll("-", " ");
	    				
	    				// procName must contain that name followed by a line break, otherwise
	    				// substring throws. The character right after the name is skipped.
	    				int iPos3 = procName.indexOf( str2 );
						String strX = procName.substring(iPos3+str2.length());
						String strFirmCode = strX.substring( 1, strX.indexOf("\n") ); //check the first row only
	    		   		
	    		   		strVal += "; " + strFirmCode.trim();
	    				strRet += strCellLabel + escapeHtml(strVal) + "</div></td></tr>";
		    		}
					if ( header[i].indexOf("/merge|") > -1 )
					{
						if ( header[i].substring( 0, header[i].indexOf("/merge|") ).equals(key) ) 
		    			{
							String strHeader = ccauI18n.getResourceBundle().getString(
									"proc." + procRealname + "."+ curProc.getM_imp() +"." + header[i]);
							String strCellLabel = "<tr><td><div align='left' class='table-label-text'>"
									+ strHeader + "</div></td><td  width='100%'>";
							strCellLabel += "<div align='left' class='table-label-text'>";
							
						//the number after "/merge|" is the offset of the record to append
						String strVal = record[j].substring(record[j].indexOf("=")+1).trim();
						// The number after "/merge|" is a line offset. For "image name/merge|2"
						// with "image name=E0/1", "boot deferred=0" and "boot triggered=1", the
						// cell shows "E0/1 1". The offset line must exist.
						int idx = Integer.parseInt( header[i].substring(header[i].indexOf("/merge|")+"/merge|".length()) );
						strVal += " " + record[j+idx].substring(record[j+idx].indexOf("=")+1).trim();
						strRet += strCellLabel + escapeHtml(strVal) + "</div></td></tr>";
		    			}
					}
	    			// A plain header must equal the key exactly after trim.
	    			if ( header[i].equals(key) )
		    		{	
						String strHeader = ccauI18n.getResourceBundle().getString(
								"proc." + procRealname + "."+ curProc.getM_imp() +"." + key);
						strRet += "<tr><td><div align='left' class='table-label-text'>"
									+ strHeader + "</div></td><td  width='100%'>"
									+ "<div align='left' class='table-label-text'>"
									+ escapeHtml(record[j].substring(record[j].indexOf("=")+1).trim())
									+ "</div></td></tr>";
		    		}
				}
			}
		}
		
		return strRet;
	}
	
}
