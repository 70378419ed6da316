/*
 * Opens an SSH or Telnet session to a service processor, confirms through the "vpd" command that
 * it is an RSA II, then drives it with text commands to control power, read status and turn
 * command output into HTML fragments. Every query passes through cmd, which sends one
 * carriage-return-terminated line on the shared mngInterface and returns the reply text. setConn
 * must leave an open interface before any other call, since cmd dereferences mngInterface
 * directly. The summary, sensor and event methods take their commands, line offsets and attribute
 * lists from procstru entries, and take labels from the ccauI18n resource bundle.
 */
package tw.com.obterel.rsa;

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

public class RSALib extends ServiceProConn {
	
	public String strPrompt = "";
	public boolean isRemoteConn = false;
	
	/**
	 * The one live session, or null when none is open, when setup failed or after close.
	 */
	private ManagementInterface   mngInterface = null;
	
	@Override
	public ManagementInterface getMngInterface() {
		return mngInterface;
	}
	
	@Override
	public void setConn(int type, String hostname, int port, String username, String password, 
			String loginPrompt, String passwordPrompt, int timeout){
		
		// The type is passed as init's mode: 1 selects SSH and 2 selects Telnet.
		init(type, hostname, port, username, password, loginPrompt, passwordPrompt, timeout, null, 0);
	}
	
	@SuppressWarnings("deprecation")
	private void init(int mode, String hostname, int port, String username, 
			String password, String loginPrompt, String passwordPrompt, int timeout, String privpass, int privbits){
		
		
		// Cleared first, so a mode other than 1 or 2 leaves no interface.
		mngInterface = null;

		// 1: SSH
		if(mode == 1){
			ConnectionInfo connInfo = new ConnectionInfo(hostname, port, username, password);
			// The timeout arrives in seconds and is scaled to milliseconds, e.g. 30 becomes 30000.
			mngInterface = new SshShellInterface(connInfo, timeout*1000);
			
			try {
				mngInterface.open();
				strPrompt = mngInterface.GetPrompt();
				// A reply without "vpd asm" closes the session at once, which also nulls
				// mngInterface.
				if(cmd("vpd\r").indexOf("vpd asm") == -1){
					System.out.println("Service Processor: current specified SPM is not RSA II!");
					close();
				}
			} catch (Exception e) {
				// Any failure in open or in the check leaves no interface rather than a half-open
				// one.
				mngInterface = null;
				e.printStackTrace();
			}
		}
		
		
		// 2: Telnet
		if(mode == 2){
			// Unlike SSH, Telnet also gets the login and password prompts to answer the login
			// dialogue.
			ConnectionInfo connInfo = new ConnectionInfo(hostname, port, username, password, loginPrompt, passwordPrompt);
			mngInterface = new TelnetInterface(connInfo, timeout*1000);
			
			try {
				mngInterface.open();
				strPrompt = mngInterface.GetPrompt();
				if(cmd("vpd\r").indexOf("vpd asm") == -1){
					System.out.println("Service Processor: current specified SPM is not RSA II!");
					close();
				}
			} catch (Exception e) {
				mngInterface = null;
				e.printStackTrace();
			}
		}
	}

	@Override
	public void close(){
		if(mngInterface != null){
			// "exit" is passed as the command sent to leave the shell before disconnecting.
			mngInterface.close("exit");
			mngInterface = null;
		}
	}
	
	public String cmd(String command){
		byte[] reply = null;
		try {
			// Encoding here and decoding below both use the platform default charset.
			reply = mngInterface.sendRequest(command.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
		// An IOException or a null reply both yield an empty string, so callers never get null.
		if(reply == null){
			return "";
		}else{
			return new String(reply);
		}
	}	


	
	@Override
	public void powerOP(int op){
		// op 0, 1 and 2 send power off, on and cycle; any other value sends nothing.
		if(op == 0){
			// power off
			cmd("power off\r");
		}
		
		if(op == 1){
			//power on
			cmd("power on\r");
		}
		
		if(op == 2){
			// cycle
			cmd("power cycle\r");
		}
		
	}	
	
	@Override
	public String powerStatus(){
		String state = cmd("power state\r");
		// Drops the first five characters of the reply, e.g. "abcdefgh" gives "fgh"; a shorter
		// reply is returned whole.
		return state.length() < 5 ? state : state.substring(5);
	}
	
	@Override
	public String getUUID(){
		
		// The UUID is the text following the "-b" token in the ifconfig output.
		
		String output = cmd("ifconfig eth0\r");
		String uuid = "";
		
		// CRs are removed before splitting, and the first line containing "-b" wins; e.g. "x -b
		// 1234 " gives "1234". With no match the result is "".
		String[] outArray = output.replaceAll("\r", "").split("\n");
		for(int i = 0; i < outArray.length; i++){
			if(outArray[i].indexOf("-b") > -1){
				uuid = outArray[i].substring(outArray[i].indexOf("-b") + 2);
				break;
			}
		}
		
		return uuid.trim();
	}
	
	public String summaryInfo(struct_procDetail procObj, String uuid){
		
		String result = "";
		ArrayList<procstru> plst = procObj.getProcObj();
		
		for(int i = 0; i < plst.size(); i++){
			procstru pro1 = plst.get(i);
			
			// Only entries whose implementation name contains "summary" run, and an entry is
			// skipped when its output contains that entry's failure text.
			if(pro1.getM_imp().indexOf("summary") != -1){
				String cmdStr = pro1.getM_arg() + "\r";
				String out = cmd(cmdStr);
				
				if(out.indexOf(pro1.getM_fail()) > -1){
					continue;
				}
				
				result += formatSummary(out, pro1, procObj.getProcname(), uuid);
			}
		}
			
		return result;
	}

	private String formatSummary(String outStr, procstru proc, String resId, String uuid){
		
		String[] attrArray = proc.getM_Attrs().split(",");
		
		String html = "";
		// Lines before endpt0 + 1 are skipped, e.g. "2" starts at index 3; a non-numeric value
		// throws NumberFormatException.
		int base = Integer.parseInt(proc.getM_endpt0()) + 1;
		
		
		String[] lines = outStr.replaceAll("\r", "").split("\n");
		for(int i = 0; i < attrArray.length; i++){
			
			for(int j = base; j < lines.length; j++){
				
				// An attribute containing "/-1" emits one row holding the passed uuid minus its
				// last character, then stops scanning lines.
				if(attrArray[i].indexOf("/-1") > -1){
					// in the same page
					String lName = ccauI18n.getResourceBundle().getString("proc." + resId + "." + proc.getM_imp() + "." + attrArray[i]);
					html += "<tr><td><div align='left' class='table-label-text'>" + lName + "</div></td><td  width='100%'>";
					
					html += "<div align='left' class='table-label-text'>";
					
					uuid = uuid.trim();
					html += escapeHtml(uuid.length() > 0 ? uuid.substring(0, uuid.length() - 1) : uuid);
					
					html += "</div></td></tr>";
					break;
				}else if(attrArray[i].indexOf("/merge|4|3|1") > -1){
					//per component
					String trimatt = attrArray[i].substring(0, attrArray[i].indexOf("/merge|"));
					String[] values = lines[j].split("\t");
					
					String lName = ccauI18n.getResourceBundle().getString("proc." + resId + "." + proc.getM_imp() + "." + attrArray[i]);
					html += "<tr><td><div align='left' class='table-label-text'>" + lName + "</div></td><td  width='100%'>";			
					
					html += "<div align='left' class='table-label-text'>";
					
					if(values.length > 4 ){
						html += escapeHtml(values[4]) + " ";
					}
					
					lName = ccauI18n.getResourceBundle().getString("proc." + resId + "." + proc.getM_imp() + "." + trimatt + "/merge|1");
					html += "(" + " " + lName + " ";
					
					if(values.length > 1){
						html += escapeHtml(values[1]) + " " + "," + " ";
					}
					
					lName = ccauI18n.getResourceBundle().getString("proc." + resId + "." + proc.getM_imp() + "." + trimatt + "/merge|3");
					html += lName + " ";
					
					if(values.length > 3){
						html += escapeHtml(values[3]);
					}
					html += " )";
					
					html += "</div></td></tr>";
				}else{
					// per row
					if(lines[j].indexOf(attrArray[i]) > -1){
						
						String lName = ccauI18n.getResourceBundle().getString("proc." + resId + "." + proc.getM_imp() + "." + attrArray[i]);
						html += "<tr><td><div align='left' class='table-label-text'>" + lName + "</div></td><td  width='100%'>";
						html += "<div align='left' class='table-label-text'>" 
							+ escapeHtml(lines[j].substring(lines[j].indexOf(attrArray[i]) + attrArray[i].length()).trim())
							+ "</div></td></tr>";	
					}
				}
			}	
		}
			
		return html;
	}
	
	/**
	 * mode picks entries by substring of their implementation name. Only the first matching entry
	 * builds the header, but every match adds rows and notes.
	 */
	public String sensorInfo(struct_procDetail procObj, String mode){
		
		String strTR = "";
		String strTitle = "";
		
		String strTBegin = "<table class=\"list_tab_c_css\" border=\"1\" cellspacing=\"0\"  cellpadding=\"0\" width=\"98%\" align=\"center\">";	
		String strTEnd = "</table>";
		String strExp = "";
		
		ArrayList<procstru> plst = procObj.getProcObj();
		
		for(int i = 0; i < plst.size(); i++){
			procstru pro1 = plst.get(i);
			
			if(pro1.getM_imp().indexOf(mode) != -1){
				String cmdStr = pro1.getM_arg() + "\r";
				String out = cmd(cmdStr);
				
				if(strTitle.length() == 0){
					strTitle = formatHead(pro1, procObj.getProcname());
				}
				
				strTR += formatInfo(out, pro1);
				strExp += formatNote(out, pro1);
			}
		}
		
		// Notes sit after the closing table tag.
		return strTBegin + strTitle + strTR + strTEnd + strExp;
	}

	
	private String formatHead(procstru proc, String resId){
		
		String head ="<tr class=\"list_header_tr_css\">";
		String[] attrArray = proc.getM_Attrs().split(",");
		
		for(int i = 0; i < attrArray.length; i++){
			String lName = ccauI18n.getResourceBundle().getString("proc." + resId + "." + proc.getM_imp() + "." + attrArray[i]);
			head += "<th>" + lName  + "</th>";
		}
		
		head += "</tr>";
		
		return head;
	}
	
	private String formatInfo(String outStr, procstru proc){
		
		String[] attrArray = proc.getM_Attrs().split(",");
		String html = "";
		
		int pp = Integer.parseInt(proc.getM_endpt0()) + 1;
		
		
		String[] lines = outStr.replaceAll("\r", "").split("\n");
		for(int j = pp; j < lines.length; j++){
			// Runs of 2 to 8 whitespace characters become tabs, and each "*" starts a field; e.g.
			// "Fan1   OK*" gives "Fan1", "OK", "*". Ten spaces become two tabs and an empty field.
			lines[j] = lines[j].replaceAll("\\s{2,8}", "\t");
			lines[j] = lines[j].replaceAll("\\*", "\t*");
			String[] value = lines[j].split("\t");
			
			// Lines with fewer fields than attributes are left to formatNote; split drops trailing
			// empty fields.
			if(value.length < attrArray.length){
				continue;
			}
			
			html += "<tr align=\"center\">";	
			for(int k = 0; k < value.length; k++){
				// Blank fields are skipped, so later cells shift left under the header.
				if(value[k].trim().length() == 0){
					continue;
				}
				html += "<td>" + escapeHtml(value[k].trim()) + "</td>";
			}
			html += "</tr>";
		}
		
		return html;
	}
	
	private String formatNote(String outStr, procstru proc){
		
		String note = "";
		
		String[] attrArray = proc.getM_Attrs().split(",");
		int pp = Integer.parseInt(proc.getM_endpt0()) + 1;
		
		String[] lines = outStr.replaceAll("\r", "").split("\n");
		for(int j = pp; j < lines.length; j++){
			
			lines[j] = lines[j].replaceAll("\\s{2,8}", "\t");
			lines[j] = lines[j].replaceAll("\\*", "\t*");
			
			String[] value = lines[j].split("\t");
			// This is the exact inverse of formatInfo's test on the same normalisation, so each
			// line lands in exactly one of the two outputs.
			if(value.length >= attrArray.length){
				continue;
			}
			
			note += "<span style=\"width:10px;display:inline-block;\"></span>" + escapeHtml(lines[j]) + "<br>";
		}
		
		return note;
	}
	
	/**
	 * Replaces the five HTML-special characters with entities; null gives "".
	 */
	private static String escapeHtml(String s){
		if(s == null){
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for(int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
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
	 * itemCount 0 to 3 means 20, 50, 100 or all (-1); any other value is used as the count itself.
	 */
	public String[] EventInfo(int itemCount, struct_procDetail procObj){
		
		String[] event = null;
		String out = "";
		
		procstru pre = procObj.getImplObj("prelog");
		procstru next = procObj.getImplObj("nextlog");	
				
		// The first page comes from the "prelog" entry's command.
		String cmdStr = pre.getM_arg() + "\r";
		out = cmd(cmdStr);
		
		switch(itemCount){
			case 0:
				itemCount = 20;
				break;
			case 1:
				itemCount = 50;
				break;
			case 2:
				itemCount = 100;
				break;
			case 3:
				itemCount = -1;
				break;
		}
	
		out = out.replaceAll("\r", "");
		// Drops the first line; with no newline, indexOf gives -1, so the whole text is kept.
		out = out.substring(out.indexOf("\n") + 1);
		event = out.split("\n");	
		
		// Pages from "nextlog" are appended until enough lines exist. A page with fewer than five
		// lines after its first line ends the loop unused, and the result may exceed itemCount.
		while(event.length < itemCount || itemCount == -1){
			String nout = cmd(next.getM_arg() + "\r");
	    	nout = nout.replaceAll("\r", "");
	    	nout = nout.substring(nout.indexOf("\n") + 1);
	    	
	    	String[] lines = nout.split("\n");
	    	
	    	if(lines.length < 5){
	    		break;
	    	}
	    	
	    	out += nout;
	    	event = out.split("\n");
		}
		
		return event;	
	}

	
}
