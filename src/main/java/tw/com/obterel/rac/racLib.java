/*
 * Drives a remote service processor over SSH or Telnet by sending racadm command lines as text and
 * turning the text replies into HTML table rows or delimited log strings. setConn builds a
 * ManagementInterface for the chosen transport, opens it, and keeps it only if the far end answers
 * a bare racadm with a version banner. Every later query goes through cmd, which sends one command
 * and returns the reply or an empty string. The summary, sensor and log methods walk procstru
 * entries from a struct_procDetail, send each entry's argument, and parse the key=value or
 * key:value lines of the reply. The interface is shared state, so setConn must succeed before any
 * query, and close ends the session.
 */
package tw.com.obterel.rac;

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

public class racLib extends ServiceProConn {
	public String strLoginMsg="";
	public String sensorsMsg="";
	public boolean isRemoteConn=false;
	
	/**
	 * Null until setConn succeeds, and null again after close or a failed open; cmd and altcmd
	 * need it set.
	 */
	private ManagementInterface mngInterface=null;
	public ManagementInterface getMngInterface(){
		return mngInterface;
	}
	
	/**
	 * Type 1 selects SSH and type 2 Telnet; any other value leaves no interface. loginTimeout is
	 * in seconds and is multiplied by 1000 before use, and the two prompts are passed only for
	 * Telnet.
	 */
	public void setConn(int type, String ip, int port, String username, 
			String password, String loginPrompt, 
			String passwordPrompt,int loginTimeout){
		init( type,  ip,  port,  username, password, loginPrompt,  passwordPrompt, loginTimeout);
	}
	
	private void init(int type, String ip, int port, String username, 
			String password, String loginPrompt, 
			String passwordPrompt,int loginTimeout){
		// Cleared first so an unmatched type leaves the object unconnected.
		mngInterface=null;
		
		if(type == 1){
			ConnectionInfo connectionInfo = new ConnectionInfo(ip, port, username, password);
			mngInterface = new SshShellInterface(connectionInfo,loginTimeout*1000);
			try {
				mngInterface.open();
				strLoginMsg=mngInterface.getLoginMsg();
				// is_DRAC goes through cmd, so it must run after mngInterface is assigned; on a
				// mismatch close sends exit and nulls the interface.
				if(!is_DRAC()){
					System.out.println("Service Processor: current specified SPM is not iDRAC!");
					this.close();
				}
			} catch (Exception e) {
				// An exception from open or the check also leaves the interface null, which
				// callers can test through getMngInterface.
				mngInterface=null;
				e.printStackTrace();
			}
		}
		
		if(type == 2){
			ConnectionInfo connectionInfo = new ConnectionInfo(ip,port,username,password,loginPrompt,passwordPrompt);
			mngInterface = new TelnetInterface(connectionInfo,loginTimeout*1000);
			try {
				mngInterface.open();
				strLoginMsg=mngInterface.getLoginMsg();
				if(!is_DRAC()){
					System.out.println("Service Processor: current specified SPM is not iDrac!");
					this.close();
				}
			} catch (Exception e) {
				mngInterface=null;
				e.printStackTrace();
			}
		}
	}
	
	private boolean is_DRAC(){
		// If the send fails cmd returns an empty string, so the check reports false.
		String str=this.cmd("racadm"+"\r");
		if(str.indexOf("RACADM version")>=0){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Dropping the reference makes a second close do nothing.
	 */
	public void close() {
		if (mngInterface!=null) {
			mngInterface.close("exit");
			mngInterface = null;
		}
	}
	
	 public String altcmd(String cmdstr){
	    	return mngInterface.changeCommandSet(cmdstr);
	 }
	    
	/**
	 * The command is encoded and the reply decoded with the platform default charset; an
	 * IOException is printed and gives the same empty string as a null reply.
	 */
	public String cmd(String cmdstr){
		byte[] response=null;
		
		try {
			response = mngInterface.sendRequest(cmdstr.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if(response==null) return "";
		
		return new String(response);
	}
	
	/**
	 * Codes 0 to 3 map to powerdown, powerup, powercycle and hardreset; any other code sends
	 * nothing, and the reply is discarded.
	 */
	public void powerOP(int op) {
		if(op==0)cmd("racadm serveraction powerdown"+"\r");
		if(op==1)cmd("racadm serveraction powerup"+"\r");
		if(op==2)cmd("racadm serveraction powercycle"+"\r");
		if(op==3)cmd("racadm serveraction hardreset"+"\r");
	}
	
	public String powerStatus(){
		return cmd("racadm serveraction powerstatus"+"\r");
	}
	
	/**
	 * Returns the trimmed text after the first '=' of the first line whose key equals MAC Address
	 * ignoring case, so a line "MAC Address = X" yields "X"; if no line holds '=', the result is
	 * empty.
	 */
	public String getUUID(){
		String key="",value="";
		
		String []info=cmd("racadm getsysinfo"+"\r").replaceAll("\r","").split("\n");
		for(int i=0; i<info.length; i++){
			if(info[i].indexOf("=")>-1){
				key=info[i].substring(0,info[i].indexOf("=")).trim();
				value=info[i].substring(info[i].indexOf("=")+1).trim();
				
				if(key.equalsIgnoreCase("MAC Address")){
					return value;
				}
			}
		}
		
		// without a MAC Address entry the last value read is returned
		return value;
	}
	
	public String summaryInfo(struct_procDetail procDetail,String DEV_NO){
		String result="",buff="";
		procstru st;
		ArrayList sens_arr=procDetail.getProcObj();
		
		for(int i=0; i<sens_arr.size(); i++){			
			st=(procstru)sens_arr.get(i);
			// Only entries whose implementation string contains "summary" are run, and a reply
			// containing the entry's fail text adds nothing.
			if(st.getM_imp().indexOf("summary")!=-1){
				buff=this.cmd(st.getM_arg()+"\r");
				if(buff.indexOf(st.getM_fail())>-1){
					continue;
				}
				
				result+=formatSummary(buff,st,procDetail.getProcname(),DEV_NO);
			}
		}
		
		return result;
	}
	
	/**
	 * For each entry matching IMPL, the reply is cut repeatedly at the endpoint marker, and each
	 * block up to the fail text becomes one row; the header is built once, from the first entry
	 * that yields a block.
	 */
	public String sensorInfo(struct_procDetail procDetail, String IMPL){
		String result="",info="",head="",buff="";
		procstru st;
		ArrayList sens_arr=procDetail.getProcObj();
		
		for(int i=0; i<sens_arr.size(); i++){
			st=(procstru)sens_arr.get(i);
			if(st.getM_imp().indexOf(IMPL)!=-1){
				buff=this.cmd(st.getM_arg()+"\r");				
				while(buff.length()>0 && buff.indexOf(st.getM_endpt0())>-1){
					if(head.length()==0){
						head=formatHead(st,procDetail.getProcname());
					}
					
					// Drops everything up to the marker plus the one character after it; each pass
					// shortens buff, so the loop ends.
					buff=buff.substring(buff.indexOf(st.getM_endpt0())+st.getM_endpt0().length()+1);
					
					info+=formatInfo(buff.indexOf(st.getM_fail())<0 ? buff : buff.substring(0,buff.indexOf(st.getM_fail())),st);
				}
			}
		}
		
		result=head+info;
		return result;
	}
	
	private String formatHead(procstru proc,String proc_info_no){
		String result="<tr class=\"list_header_tr_css\">";
		String attributes[]=proc.getM_Attrs().split(",");
		String value="";
		
		for(int i=0;i<attributes.length; i++){
			// A /ref attribute only filters rows in formatInfo, so it gets no column.
			if(attributes[i].indexOf("/ref")>-1){
				continue;
			}
			
			value=ccauI18n.getResourceBundle().getString
					("proc."+proc_info_no+"."+proc.getM_imp()+"."+attributes[i]);
			result+="<th>"+value+"</th>";
		}
				
		result +="</tr>";
		return result;
	}
	
	/**
	 * An attribute matches any line whose key occurs inside it, so attribute "Reading/Fah" matches
	 * key "Reading"; every match adds a cell, and an attribute with no match adds N/A.
	 */
	private String formatInfo(String value,procstru proc){
		int flag=0;
		String attributes[]=proc.getM_Attrs().split(","), value2, result="<tr align=\"center\">", inner_result="";
		String sensors[]=value.replaceAll("\r","").split("\n");
		String key="";
		
		for(int i=0;i<attributes.length; i++){			
			flag=0;
			
			for(int j=0;j<sensors.length;j++){
				if(sensors[j].indexOf("=")>-1){
					key=sensors[j].substring(0,sensors[j].indexOf("=")).trim();
					if(attributes[i].indexOf(key)>-1){
						flag=1;
						value2=sensors[j].substring(sensors[j].indexOf("=")+1).trim();
						// A /ref value must equal the entry's ref ignoring case, else the whole
						// row is dropped; a match adds no cell, since continue only moves to the
						// next line.
						if(attributes[i].indexOf("/ref")>-1){
							if(value2.equalsIgnoreCase(proc.getM_ref())){
								continue;
							}
							
							return "";
						}
						
						if(attributes[i].indexOf("/%")>-1){
							inner_result+="<td>"+escapeHtml(value2)+"%"+"</td>";
						}else if(attributes[i].indexOf("/Fah")>-1){//celsius to fahrenheit
							try{
								// Shows Celsius and rounded Fahrenheit: 25 gives 25*1.8+32 = 77,
								// so "25 / 77"; a non-numeric value is shown alone.
								inner_result+="<td>"+escapeHtml(value2)+" / "+String.valueOf(Math.round(Float.parseFloat(value2)*1.8+32))+"</td>";
							}catch(NumberFormatException e){
								inner_result+="<td>"+escapeHtml(value2)+"</td>";
							}
						}else inner_result+="<td>"+escapeHtml(value2)+"</td>";
					}
				}
			}
			
			if(flag==0){
				inner_result+="<td>N/A</td>";
			}
		}
		
		// Happens when every attribute is a matching /ref filter.
		if(inner_result.length()==0){
			return "";
		}
		
		result+=inner_result;
		return result+"</tr>";
	}
	
	/**
	 * Each attribute is tested against every line by three independent checks, and each label is
	 * looked up with the full attribute text, suffix included.
	 */
	private String formatSummary(String value,procstru proc,String proc_info_no,String fru_dev_index){
		String result="";
		String key,attributes[]=proc.getM_Attrs().split(",");
		
		String sensors[]=value.replaceAll("\r","").split("\n"),value2,proc_attr="";
		
		for(int i=0;i<attributes.length; i++){
			for(int j=0;j<sensors.length; j++){
				if(sensors[j].indexOf("=")>-1){
					key=sensors[j].substring(0,sensors[j].indexOf("=")).trim();
					
					String full_attr=attributes[i].replaceAll("-"," ");
					
					if(attributes[i].indexOf("/merge|")>-1){
						// A /merge|n attribute joins this line's value with the value n lines
						// below, so "Foo/merge|1" over "Foo = a" and "Bar = b" gives "a b"; the
						// line j+n must exist.
						proc_attr=attributes[i].substring(0,attributes[i].indexOf("/merge|")).replaceAll("-"," ");
						if(proc_attr.equals(key)){
							// 7 is the length of "/merge|".
							int offset=Integer.parseInt(attributes[i].substring(attributes[i].indexOf("/merge|")+7));
							value2=sensors[j+offset];
							
							proc_attr=ccauI18n.getResourceBundle().getString
									("proc."+proc_info_no+"."+proc.getM_imp()+"."+attributes[i]);
							result+="<tr><td><div align='left' class='table-label-text'>"+proc_attr+"</div></td><td  width='100%'>";
							
							result+="<div align='left' class='table-label-text'>"+escapeHtml(sensors[j].substring(sensors[j].indexOf("=")+1).trim())
									+" "+escapeHtml(value2.substring(value2.indexOf("=")+1).trim())+"</div></td></tr>";
						}
					}
					
					if(attributes[i].indexOf("/Yes|No")>-1){
						// Unlike the other checks, the name part here keeps its hyphens; a value
						// of exactly "1" shows Yes, anything else No.
						proc_attr=attributes[i].substring(0,attributes[i].indexOf("/Yes|No"));
						if(proc_attr.equals(key)){
							proc_attr=ccauI18n.getResourceBundle().getString
									("proc."+proc_info_no+"."+proc.getM_imp()+"."+attributes[i]);
							result+="<tr><td><div align='left' class='table-label-text'>"+proc_attr+"</div></td><td  width='100%'>";
							value2=sensors[j].substring(sensors[j].indexOf("=")+1).trim();
							
							if(value2.equals("1")){
								result+="<div align='left' class='table-label-text'>Yes</div></td></tr>";
							}else{
								result+="<div align='left' class='table-label-text'>No</div></td></tr>";
							}
						}
					}
					
					// Plain attributes match when their hyphens, read as spaces, equal the key.
					if(full_attr.equals(key)){
						proc_attr=ccauI18n.getResourceBundle().getString
								("proc."+proc_info_no+"."+proc.getM_imp()+"."+attributes[i]);
						result+="<tr><td><div align='left' class='table-label-text'>"+proc_attr+"</div></td><td  width='100%'>";
						
						result+="<div align='left' class='table-label-text'>"+escapeHtml(sensors[j].substring(sensors[j].indexOf("=")+1).trim())+"</div></td></tr>";
					}
				}
			}
		}
		
		return result;
	}
	
	private static String escapeHtml(String s){
		StringBuilder sb=new StringBuilder(s.length());
		for(int i=0;i<s.length();i++){
			char c=s.charAt(i);
			switch(c){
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
	
	/**
	 * Levels 0, 1 and 2 start at count-limit+1 for limits 20, 50 and 100, level 3 starts at 1 with
	 * no limit, and other levels start at the last entry; a count of 35 at level 1 gives -14,
	 * clamped to 1.
	 */
	public String LogInfo(String IMPL,int level, struct_procDetail procDetail){	
		String result="";
		int log_number=0, end_lognum=0;
		procstru st=procDetail.getImplObj(IMPL);
		String buff=this.cmd(st.getM_arg()+" -i"+"\r");
	
		// The count is read after the first colon of the -i reply; a reply without one or with a
		// non-numeric count throws.
		log_number=Integer.parseInt(buff.split(":")[1].trim());
		int limit=20,counter=0;
		
		switch (level){
			case 0://20
				limit=20;
				end_lognum=log_number-limit+1;
				break;
			
			case 1://50
				limit=50;
				end_lognum=log_number-limit+1;
				break;
			
			case 2://100	
				limit=100;
				end_lognum=log_number-limit+1;			
				break;
				
			case 3://ALL
				limit=counter=log_number;
				end_lognum=0;	
				break;
				
			default:
				end_lognum=log_number;
				break;
		}
		
		if(end_lognum <= 0){
			end_lognum=1;
		}
		
		buff=this.cmd(st.getM_arg()+" -s "+end_lognum+"\r");

		// Backspaces are removed from the device text because the result uses '\b' to separate
		// records.
		buff=buff.replaceAll("\b","");
		
		String logStr = parseLogSeg(buff, "record", st.getM_fail());
		
		while(logStr.length()>0){
			counter++;
			// Level 3 skips this check, so every record returned is kept.
			if(counter>limit && level !=3){
				break;
			}
			
			logStr=formatLog(logStr);
			result=result+logStr+String.valueOf('\b');
				
			if(buff.indexOf(st.getM_fail())<0){
				break;
			}
			// Moves past the fail marker and the next CRLF so the next parse starts at the
			// following record; a reply with no marker left ends the loop.
			buff=buff.substring(buff.indexOf(st.getM_fail()));
			buff=buff.substring(buff.indexOf("\r\n")+2);
			
			logStr = parseLogSeg(buff, "record", st.getM_fail());
		}
		
		return result;
	
	}
	
	public String parseLogSeg(String SegStr, String delStr, String exitStr){
		String key,value,result="";
		String sensors[]=SegStr.replaceAll("\r","").split("\n");
	
		for(int i=1;i<sensors.length && sensors[i].trim().indexOf(exitStr)<=-1; i++){
				if(sensors[i].indexOf(":")<0){
					continue;
				}
				key=sensors[i].substring(0,sensors[i].indexOf(":")).trim();
				value=sensors[i].substring(sensors[i].indexOf(":")+1).trim();
				
				if(value.length()==0){
						value="N/A";
				}
				
				// Keys are lowercased before comparing, so "Record: 5" is dropped for delStr
				// "record"; "Severity:" with nothing after gives N/A.
				if(!key.toLowerCase().equals(delStr)){
					result+=value+"\r\n";
				}
		}
		
		return result;
	}
	
	private String formatLog(String value){
		String str="",sensors[]=value.replaceAll("\r","").split("\n");
		
		for( int i=0;i<sensors.length;i++){			
			
			// Each line, the last included, is followed by char 127, so "a\r\nb\r\n" becomes a,
			// 127, b, 127; split drops trailing empty lines.
			str+=sensors[i]+String.valueOf((char)127);
		}
		
		return str;
	}
}
