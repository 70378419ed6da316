/*
 * Opens an SSH or Telnet console session to a blade enclosure and turns the text replies of its
 * commands into HTML table rows and string arrays. setConn has to run first: it stores the session
 * in a private field that cmd, cmdmore and close share, and a failed open leaves that field null.
 * The summary and sensor methods loop over the proc entries of a struct_procDetail, keep those
 * whose m_imp contains the group name, send each entry's m_arg as a command, and choose a
 * formatter by the entry's m_ref. The formatters parse lines from the m_endpt0 index onward,
 * escape device text and take column labels from the i18n bundle.
 */
package tw.com.obterel.oa;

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

public class OALib extends ServiceProConn {
	/**
	 * Set to the prompt the session reports after a successful open; a failed open leaves the
	 * previous value.
	 */
	public String strPrompt = "";
    public boolean isRemoteConn = false;
	
	/**
	 * Shared session used by cmd, cmdmore and close; it is null before setConn, after a failed
	 * open and after close.
	 */
	private ManagementInterface mngInterface = null;
	@Override
	public ManagementInterface getMngInterface(){
    	return mngInterface;
    }
	
	@Override
	public void setConn(int protocol, String strIP, int nPort, String strUID,
			String strPwd, String user_prompt, String password_prompt,
			int nTimeout) {
		// Passes null and zero for the last two parameters; init reads neither of them.
		this.init(protocol, strIP, nPort, strUID, strPwd, user_prompt, password_prompt, nTimeout, null, 0);
	}
	
	
	//protocol => 1: ssh, 2:telnet
    private void init(int protocol, String strIP, int nPort, String strUID, String strPwd, String user_prompt, String password_prompt, int nTimeout, String strSolType, int connCount){
		// Cleared first, so a protocol value other than 1 or 2, or a failed open, leaves no
		// session.
		mngInterface = null;
		
		//处理SSH连接
		if(protocol == 1){
			ConnectionInfo connInfo = new ConnectionInfo(strIP, nPort, strUID, strPwd);

            // nTimeout is in seconds and the interface takes milliseconds, e.g. 30 becomes 30000.
            mngInterface = new SshShellInterface(connInfo, nTimeout*1000);
            try {
                mngInterface.open();
                strPrompt = mngInterface.GetPrompt();
            } catch (Exception e) {
            	// The exception is only printed, so callers find out about the failure through
            	// getMngInterface returning null.
            	mngInterface = null;
            	
                e.printStackTrace();
            }
		}
		
		if(protocol == 2){
			// Unlike the SSH branch, the Telnet connection info also carries the user and password
			// prompt strings.
			ConnectionInfo connInfo = new ConnectionInfo(strIP, nPort, strUID, strPwd, user_prompt, password_prompt);
			mngInterface = new TelnetInterface(connInfo, nTimeout*1000);
			try {
				mngInterface.open();
				strPrompt = mngInterface.GetPrompt();
			} catch (Exception e) {
            	mngInterface = null;
            	
                e.printStackTrace();
			}
		}
	}
    
	@Override
	public void close() {
                 if(mngInterface != null ){
                        mngInterface.close("exit");
                        // Nulling the field makes a second close do nothing.
                        mngInterface = null;
                 }
	}

    /**
     * Encodes the command and decodes the reply with the platform default charset; returns "" when
     * the request throws IOException or returns null.
     */
    public String cmd(String command){
        
		byte[] recv = null;
        try {
            recv = mngInterface.sendRequest(command.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (recv == null){return "";}
        
        return new String(recv);
    }

	public String cmdmore(String command, String terminate_str){
		String recv = "";

        try {
            // The terminate string goes to sendMoreRequest unchanged; an IOException leaves the
            // result as "".
            recv = mngInterface.sendMoreRequest(command.getBytes(), terminate_str);
        } catch (IOException e) {
            e.printStackTrace();
        }

		return recv;
    }
    
	@Override
	public String powerStatus() {
		//get power status
		String ret = this.cmd("power state\r");
		// Drops the first five characters of the reply; replies shorter than five come back whole,
		// e.g. "abcdeOn" gives "On".
		if(ret.length() >= 5)
			ret = ret.substring(5);
		
		return ret;
	}
    
	@Override
	public void powerOP(int ops) {
		//poweroff server all   or   poweron server all
		if(ops==0) this.cmd("poweroff server all\r");
		if(ops==1) this.cmd("poweron server all\r");
	}

	@Override
	public String getUUID() {
		return "";
	}
    
	public int getBlades() {
		int nCount = 0;
		
		//show server names
		String result = this.cmd("show server names\r");
        result = result.replaceAll("\r", "");
        String[] lines = result.split("\n");
        // Reply lines minus seven, e.g. a 12-line reply gives 5; fewer than seven lines gives a
        // negative count.
        nCount = lines.length - 7;               //剪掉开始和结尾处的无效数据
		
		return nCount;
	}

	
	
    public String summaryInfo(String group_name, struct_procDetail procDetail, String ceid, int row_count) {
        String strRet = "";
        String result = "";
        
          ArrayList<procstru> procObjs = procDetail.getProcObj();
          for(int i = 0; i < procObjs.size(); i++) {
              procstru procObj = procObjs.get(i);
              // Substring match, so a group name also selects entries whose m_imp merely contains
              // it.
              if (procObj.getM_imp().indexOf(group_name) != -1) {
            	  if(procObj.getM_ref().indexOf("Server Blade") > -1){
            		  // result is reset for each selected entry and appended to strRet at the end
            		  // of that iteration.
            		  result = "<tr><td><div align='left' class='table-header-text'>"+procObj.getM_fail()+": </div></td><td></td></tr>";
            		  result += "<tr><td colspan='2'><table class='list_tab_c_css' border='1' cellspacing='0'  cellpadding='0' width='98%' align='center'>";
            		  
            		  result += this.formatHead(procObj, procDetail.getProcname());
            		  
            		  
            		  //1、获取所有信息
    				  String ret = this.cmd(procObj.getM_arg()+"\r");
    				  // m_ref is used as a regex; the text before its first occurrence is dropped,
    				  // so "hdr X a X b" split on "X" gives three pieces and rows numbered 1 and
    				  // 2.
    				  String[] splitedResult = ret.split(procObj.getM_ref());
                      
    				  
    				  for(int nBlade=1;nBlade < splitedResult.length; nBlade++)
    				  {
    					  String szResult = this.formatBlade(splitedResult[nBlade], procObj, procDetail.getProcname(), ceid);
    					  // A blade whose chunk matches no attribute produces no row at all.
    					  if(szResult.length() > 0){
    						  result += "<tr><td align='center'>"+nBlade+"</td>";
    						  result += szResult;
    						  result += "</tr>";
    					  }
    				  }
    				  
            	  }
            	  else{
            		  String ret = this.cmd(procObj.getM_arg()+"\r");
            		  result = this.formatSummary(ret, procObj, procDetail.getProcname(), ceid);
            	  }
                  strRet += result;
              }
          }
          
        return strRet;
    }
    
    /**
     * For each comma-separated attribute, with underscores turned into spaces, scans the lines
     * from index m_endpt0, splits each "name:value" line at its first colon and adds one centered
     * cell per match.
     */
    private String formatBlade(String ret, procstru procObj, String LangId, String attName){
    	String result = "";
    	String[] Attrs = procObj.getM_Attrs().split(",");
    	String szLabel = "";
    	String[] nameValue;
    	String szValue = "";
    	int nLine = Integer.parseInt(procObj.getM_endpt0());
    	int nPos;
    	
    	ret = ret.replaceAll("\r", "");
        String[] lines = ret.split("\n");
    	
    	for(int nAttr=0; nAttr < Attrs.length; nAttr++){
			//解析name、value
			for(int nLoop = nLine; nLoop < lines.length; nLoop++){
				szValue = "";
				szLabel = "";
				nameValue = null;

				szLabel = Attrs[nAttr].replaceAll("_", " ");
				
				// Lines without a colon cannot hold a name/value pair and are skipped.
				if(lines[nLoop].indexOf(":") <= -1 || lines[nLoop].indexOf(":") > (lines[nLoop].length() - 1)) continue;
				
				//根据":"的位置，判断取空值还是有值
				if(lines[nLoop].indexOf(":") == (lines[nLoop].length() - 1)) szValue = "";
				else szValue = lines[nLoop].substring(lines[nLoop].indexOf(":")+1);
				
				nameValue = new String[2];
				nameValue[0] = lines[nLoop].substring(0, lines[nLoop].indexOf(":"));
				nameValue[1] = szValue;
				
				//1、处理差异性信息
				if(Attrs[nAttr].indexOf("|DIFF|") > -1){
					String tmpDiff = szLabel.substring(0, szLabel.indexOf("|DIFF|"));
					nameValue[0] = nameValue[0].trim();
					if(nameValue[0].equalsIgnoreCase(tmpDiff)){
						result += "<td align='center'>"+escapeHtml(nameValue[1].trim())+"</td>";
						lines[nLoop] = nameValue[0] + "DIFF" + ":" + nameValue[1];
						break;
					}
				}
				else if(lines[nLoop].indexOf(szLabel) > -1 ){
					nPos = lines[nLoop].indexOf(szLabel);
					// Plain labels count only when they start within the first three characters,
					// and there is no break, so one attribute can add several cells.
					if(nPos <= 2){
						result += "<td align='center'>"+escapeHtml(nameValue[1].trim())+"</td>";
					}
				}
			}
    		
    	}
    	
		return result;
    }

	/**
	 * Parses the same way as formatBlade but writes a full label/value row per match; the label
	 * key is "proc." + LangId + "." + m_imp + "." + the raw attribute, |DIFF| marker included.
	 */
	private String formatSummary(String ret, procstru procObj, String LangId, String attName){
		  String[] Attrs = procObj.getM_Attrs().split(",");
		  String szLabel = "";
		  String szLabel2 = "";
		  String[] nameValue;
		  String szValue = "";
		  String result = "";
		  int nLine = Integer.parseInt(procObj.getM_endpt0());
		  int nPos;
		  
		  ret = ret.replaceAll("\r", "");
          String[] lines = ret.split("\n");

          for(int nAttr=0; nAttr < Attrs.length; nAttr++){
			//解析name、value
			for(int nLoop = nLine; nLoop < lines.length; nLoop++){
				szValue = "";
				szLabel = "";
				szLabel2 = "";
				nameValue = null;

				szLabel = Attrs[nAttr].replaceAll("_", " ");
				
				if(lines[nLoop].indexOf(":") <= -1 || lines[nLoop].indexOf(":") > (lines[nLoop].length() - 1)) continue;
				
				//根据":"的位置，判断取空值还是有值
				if(lines[nLoop].indexOf(":") == (lines[nLoop].length() - 1)) szValue = "";
				else szValue = lines[nLoop].substring(lines[nLoop].indexOf(":")+1);
				
				nameValue = new String[2];
				nameValue[0] = lines[nLoop].substring(0, lines[nLoop].indexOf(":"));
				nameValue[1] = szValue;
				
				
				//1、处理差异性信息
				if(Attrs[nAttr].indexOf("|DIFF|") > -1){
					String tmpDiff = szLabel.substring(0, szLabel.indexOf("|DIFF|"));
					nameValue[0] = nameValue[0].trim();
					if(nameValue[0].equalsIgnoreCase(tmpDiff)){
						szLabel2 = ccauI18n.getResourceBundle().getString("proc."+ LangId+"." + procObj.getM_imp()+"."+Attrs[nAttr]);
						result = result+"<tr><td><div align='left' class='table-label-text'>"+ szLabel2 + "</div></td><td  width='100%'><div align='left' class='table-label-text'>";
						result = result+escapeHtml(nameValue[1]);
						result = result+"</div></td></tr>";
						lines[nLoop] = nameValue[0] + "DIFF" + ":" + nameValue[1];
						break;
					}
				}
				else if(lines[nLoop].indexOf(szLabel) > -1 ){
					nPos = lines[nLoop].indexOf(szLabel);

					//2、处理Label、Value
					szLabel2 = ccauI18n.getResourceBundle().getString("proc."+ LangId+"." + procObj.getM_imp()+"."+Attrs[nAttr]);
					
					//针对Label可以匹配多个解析
					if(nPos > 2) continue;
					else{
						// Rows with an empty value get the header style and nowrap on the label
						// cell.
						if(nameValue[1].length()==0)
							result = result+"<tr><td nowrap><div align='left' class='table-header-text'>"+ szLabel2 + "</div></td><td  width='100%'><div align='left' class='table-label-text'>";
						else
							result = result+"<tr><td><div align='left' class='table-label-text'>"+ szLabel2 + "</div></td><td  width='100%'><div align='left' class='table-label-text'>";
						result = result+escapeHtml(nameValue[1].trim());
						result = result+"</div></td></tr>";
					}					
				}
				
			}
          }	  
		
		return result;
	}

    public String sensorInfo(String group_name, struct_procDetail procDetail, String ceid, int row_count) {
        String result = "";
        String header = "";
        String data = "";
        
          ArrayList<procstru> procObjs = procDetail.getProcObj();
          for(int i = 0; i < procObjs.size(); i++) {
              procstru procObj = procObjs.get(i);
              if (procObj.getM_imp().indexOf(group_name) != -1) {
                  String ret = this.cmd(procObj.getM_arg()+"\r");

                  // The header comes from the first matching entry only.
                  if(header.length() == 0) header = this.formatHead(procObj, procDetail.getProcname());
                  
                  // data is replaced for each matching entry, so only the last matching entry's
                  // rows reach the result; m_ref is compared ignoring case.
                  if(procObj.getM_ref().equalsIgnoreCase("power")) data = this.formatData0(ret, procObj);
                  else if(procObj.getM_ref().equalsIgnoreCase("fan")) data = this.formatData1(ret, procObj);
                  else data = this.formatData(ret, procObj);

              }
          }
          
          //补齐前部分列头信息
          result += header;
          
          //添加数据信息
          result += data;
          
                  
        return result;
    }
    
	private String formatHead(procstru procObj, String LangId){
        String szLabel = "";
        String result = "<tr class=\"list_header_tr_css\">";
        String[] Attrs = procObj.getM_Attrs().split(",");
        
        //补齐前部分列头信息
        for(int nAttr=0; nAttr < Attrs.length; nAttr++){
            // The bundle key uses the attribute exactly as written in m_Attrs, underscores
            // included.
            szLabel = ccauI18n.getResourceBundle().getString("proc."+ LangId+"." + procObj.getM_imp()+"."+Attrs[nAttr]);
            result = result+"<th>" + szLabel + "</th>";
        }

        result = result + "</tr>";
        
        return result;
	}

	/**
	 * Replaces the five characters below with entities; all other characters are copied unchanged.
	 */
	private static String escapeHtml(String text){
		StringBuilder sb = new StringBuilder(text.length());
		for(char c : text.toCharArray()){
			switch(c){
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private String formatData(String ret, procstru procObj){
		String result = "";
		
		ret = ret.replaceAll("\r", "");
		String[] lines = ret.split("\n");
		int nLine;
		
		nLine = Integer.parseInt(procObj.getM_endpt0());
		
        // Each line from index m_endpt0 onward becomes one row.
        for(int nLoop = nLine; nLoop < lines.length; nLoop++){
        	result = result + "<tr align=\"center\">";
        	
        	//split cols
            lines[nLoop] = lines[nLoop].replaceAll("\\s{2,15}","\t");
        	String[] cols = lines[nLoop].split("\t");
        	
        	for(int nCol2 = 0; nCol2 < cols.length; nCol2++){
        		result = result+"<td>"+escapeHtml(cols[nCol2])+"</td>";
        	}
        	
        	result = result+"</tr>";
        }
		
		return result;
	}

	/**
	 * Builds a single row with one cell per line from m_endpt0 onward.
	 */
	private String formatData0(String ret, procstru procObj){
		String result = "";
		
		ret = ret.replaceAll("\r", "");
		String[] lines = ret.split("\n");
		int nLine;
		String[] cols;
		
		nLine = Integer.parseInt(procObj.getM_endpt0());
		
        //获取前面列的值
    	result = result + "<tr align=\"center\">";
        for(int nLoop = nLine; nLoop < lines.length; nLoop++){
        	
        	// The cell is the text between the first and second colon, e.g. "Time: 12:30" gives "
        	// 12". "Power:" splits to one element because trailing empty strings are dropped, so
        	// it adds no cell.
        	cols = lines[nLoop].split(":");
        	if(cols.length > 1)
    			result = result+"<td>"+escapeHtml(cols[1])+"</td>";
        }
    	result = result+"</tr>";
		
		return result;
	}
	
	private String formatData1(String ret, procstru procObj){
		String result = "";
		int nLine;
		String[] cols;
		int nPos;
				
		// Splits the raw reply on m_fail as a regex; each chunk from index m_endpt0 onward becomes
		// one row.
		String[] lines = ret.split(procObj.getM_fail());
		nLine = Integer.parseInt(procObj.getM_endpt0());
		
        for(int nLoop = nLine; nLoop < lines.length; nLoop++){
        	result = result + "<tr align=\"center\">";
        	
    		// The first cell is m_ref followed by the chunk index, e.g. "fan" and 3 give "fan3";
    		// this is why attribute 0 is not looked up.
    		result = result+"<td>"+procObj.getM_ref()+nLoop+"</td>";
    		
    		//begin Deal items need get in this row
    		String[] tmpStr = procObj.getM_Attrs().split(",");
        	for(int nCol2 = 1; nCol2 < tmpStr.length; nCol2++){
				tmpStr[nCol2] = tmpStr[nCol2].replaceAll("_", " ");
				
        		// Looks for "label:" anywhere in the chunk, with underscores in the attribute
        		// turned into spaces; a missing label gives an empty cell so the columns stay
        		// aligned.
        		nPos = lines[nLoop].indexOf(tmpStr[nCol2]+":");
        		if(nPos > -1){
        			String tmpSt = lines[nLoop].substring(nPos);
                	
                	// The value runs only to the end of the line that holds the label.
                	tmpSt = tmpSt.substring(0, tmpSt.indexOf("\n"));
                	tmpSt = tmpSt.trim();
                	
                	// The -1 limit keeps trailing empty strings, so "Speed:" still yields an empty
                	// cols[1].
                	cols = tmpSt.split(":", -1);
        			
            		result = result+"<td>"+escapeHtml(cols[1])+"</td>";
        		}
        		else{
        			result = result+"<td></td>";
        		}
        	}        	
        	result = result+"</tr>";        		
        }
		
		return result;
	}
    
  public String[] EventInfo(int ceid, struct_procDetail procDetail) { 
		procstru procObj = procDetail.getImplObj("svrlog");
	    	  
  		// ceid is appended directly to the command argument, and the read continues until m_ref
  		// appears.
  		String ret = this.cmdmore(procObj.getM_arg()+ ceid + "\r", procObj.getM_ref());
    
  		// m_endpt0 completes the tag name; if either the opening or the closing tag is missing,
  		// the result is an empty array.
  		int nStart = ret.indexOf("<EVENT_LOG" + procObj.getM_endpt0());
  		int nEnd = ret.indexOf("</EVENT_LOG" + procObj.getM_endpt0());
  		if (nStart < 0 || nEnd < 0)
  			return new String[0];
  			
  		ret = ret.substring(nStart, nEnd);
  		// The kept text starts with the opening tag, so the first element is empty, e.g.
  		// "<EVENT_LOG1><EVENT a/>" gives "", "_LOG1>" and " a/>".
  		String[] pernodeEvent = ret.split("<EVENT");
          
  		return pernodeEvent;
  }
	
  public String[] LogInfo(struct_procDetail procDetail) {
		procstru procObj = procDetail.getImplObj("svrlog1");
	  	  
		String ret = this.cmdmore(procObj.getM_arg() + "\r", procObj.getM_ref());
  
		ret = ret.replaceAll("\r", "");
		// Carriage returns are removed first, so each element is one line without a trailing "\r".
		String[] pernodeEvent = ret.split("\n");
        
		return pernodeEvent;
  }
  
}
