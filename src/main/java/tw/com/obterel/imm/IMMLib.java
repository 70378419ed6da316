/*
 * Opens an SSH or Telnet session to a service processor and checks it with a "vpd" command,
 * keeping the session only if the reply contains "vpd imm". Every query then goes through cmd,
 * which sends text and returns the reply or "" when nothing comes back. Power, status and network
 * commands return raw or lightly trimmed replies. The platform-detail methods run commands
 * described by procstru entries and turn their output into HTML rows labelled from the ccauI18n
 * resource bundle. Event log reading sends "prelog" and then "nextlog" until enough rows are
 * gathered. setConn must open a session before any of the other commands are used.
 */
package tw.com.obterel.imm;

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

public class IMMLib extends ServiceProConn
{
	/**
	 * Set from GetPrompt after each successful open, whatever the transport.
	 */
	public String strPrompt ="";
	public boolean isRemoteConn = false;
	/**
	 * Null before setConn, after close, after a failed open and when the IMM check fails.
	 */
	private ManagementInterface mngInterface = null;
	@Override
	public ManagementInterface getMngInterface()
	{
		return mngInterface;
	}
	
	@Override
	public void setConn(int spType, String host, int port, 
			String username, String passwd, String strUserPrompt, String strPswdPrompt, int waittime)
	{		
		init(spType, host, port, username, passwd, strUserPrompt, strPswdPrompt, waittime, null, 0);
	}

	private void init(int spType, String host, int port, 
			String username, String passwd, String strUserPrompt, String strPswdPrompt, 
			int waittime, String sd, int spm)
	{	
		// Cleared first, so an spType other than 1 or 2 leaves no interface.
		mngInterface = null;
		
		if(spType == 1)
		{
			ConnectionInfo info = new ConnectionInfo(host, port, username, passwd);
			// waittime is given in seconds and passed on in milliseconds, e.g. 5 becomes 5000.
			mngInterface = new SshShellInterface(info, waittime*1000);
			try{
				mngInterface.open();
				strPrompt = mngInterface.GetPrompt();
				
				// make sure the connected service processor is an IMM
				String sent = "vpd\r";	
				String result = cmd(sent);
				
				// When the check fails, close sends exit and nulls the interface, so
				// getMngInterface then returns null.
				if(result.indexOf("vpd imm") == -1)
				{
					System.out.println("Service Processor: current specified SPM is not IMM!");
					close();
				}
			} catch (Exception e){
				// Any exception from open, GetPrompt or the check drops the interface.
				mngInterface = null;
				e.printStackTrace();
			}
		}
		else if(spType == 2)
		{
			// Telnet also carries the login prompts, so its login can match them.
			ConnectionInfo info = new ConnectionInfo(host, port, username, passwd, strUserPrompt, strPswdPrompt);
			mngInterface = new TelnetInterface(info, waittime*1000);
			try {
				mngInterface.open();
				strPrompt = mngInterface.GetPrompt();
				
				// make sure the connected service processor is an IMM
				String sent = "vpd\r";	
				String result = cmd(sent);
				
				if(result.indexOf("vpd imm") == -1)
				{
					System.out.println("Service Processor: current specified SPM is not IMM!");
					close();
				}
				
			} catch (Exception e) {
				mngInterface = null;
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void close()
	{
		if(mngInterface != null)
		{
			// Nulling after close makes a second close do nothing.
			mngInterface.close("exit");
			mngInterface = null;
		}
	}
	
	public String cmd(String sent)
	{
		byte[] rt = null;
		try {
			// Uses the platform default charset both here and when decoding the reply; an
			// IOException is printed and the result becomes "".
			rt = mngInterface.sendRequest(sent.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(rt == null)
			return "";
		else
			return new String(rt);
	}
	
	@Override
	public void powerOP(int index)
	{
		// Any index other than 0, 1 or 2 sends nothing.
		if(index == 0)//power off,0
		{
			String sent = "power off\r";
			cmd(sent);
		}
		else if(index == 1) //power on,1
		{
			String sent = "power on\r";		
			cmd(sent);
		}
		else if(index == 2) //power cycle,2
		{
			String sent = "power cycle\r";
			cmd(sent);
		}
	}
	
	@Override
	public String powerStatus()
	{		
		String sent = "power state\r";
		
		String result = cmd(sent);
		// Drops the first five characters of the reply; shorter replies are returned as they are.
		if (result.length() >= 5)
			result = result.substring(5);
				
		return result;
	}
	
	@Override
	public String getUUID()
	{
		String sent="ifconfig eth0\r";
		String res = cmd(sent);
		String UUID = "";
		// Carriage returns are removed so that splitting on newline gives clean lines.
		res = res.replaceAll("\r", "");
		String[] entries = res.split("\n");
		for(int i=0;i<entries.length;i++)
		{
			// Only the first line containing "-b" is used; the value is the text after its first
			// colon, trimmed, and it is "" if no line matches.
			if(entries[i].indexOf("-b")>-1)
			{
				UUID = entries[i].substring(entries[i].indexOf(":")+1);
				break;
			}
		}		
		return UUID.trim();
	}
	
	/************************Platform Details***********************/
	public  String  summaryInfo(struct_procDetail dt,String Locale)
	{
		// Collects rows only for entries whose m_imp contains "summary"; a reply containing that
		// entry's m_fail text adds nothing.
		String result= "";
		ArrayList alist = dt.getProcObj();
		for(int i = 0 ;i < alist.size() ;i++)
		{
			String sent="";
			String temp ="";
			procstru p = (procstru)alist.get(i);
			if(p.getM_imp().indexOf("summary")!=-1)
			{
				sent=p.getM_arg();
				temp = cmd(sent+"\r");
				if(temp.indexOf(p.getM_fail()) > -1) 
				{
					continue;
				}
				result = result + formatSummary(temp,p,dt.getProcname(),Locale);
			}
		}		
		return result;
	}
	private String formatSummary(String res,procstru ps,String procname, String Locale)
	{		
		String result = "";
		int endLine = 0;
		String[] Entries = ps.getM_Attrs().split(",");
		endLine = Integer.parseInt(ps.getM_endpt0())+1;				
		res = res.replaceAll("\r", "");
		String[] lines = res.split("\n");
		
		// Every attribute is tested against every data line, so a merge attribute adds one row per
		// data line and a plain attribute adds one row per matching line.
		for(int j=0;j<Entries.length;j++)
		{
			for(int k=endLine;k<lines.length;k++) 
			{
				if(Entries[j].indexOf("/merge|1|2")>-1) // columns 1 and 2 shown as model and serial number
				{					
					String tempEntry = Entries[j];
					String pattern = Entries[j].substring(0,Entries[j].indexOf("/merge|"));
					String temp1 = lines[k];				
					// Splitting on single spaces leaves empty tokens; the loop moves the non-empty
					// ones to the front, so "A  B" gives ["A","","B"] and result2 becomes
					// ["A","B",""].
					String[] tempRet = temp1.split(" ");
					String[] result2 = new String[tempRet.length];
					if(tempRet.length>0)
					{
						int m=0;
						for(int a=0;a<tempRet.length;a++)
						{
							result2[a] ="";
							if(!tempRet[a].trim().isEmpty())
								result2[m++] = tempRet[a].trim();
						}
					}
					// The label key uses the full entry, including its merge suffix, in place of
					// the prefix taken above.
					pattern = "proc." + procname + "." +ps.getM_imp() +"." + tempEntry;
					tempEntry = ccauI18n.getResourceBundle().getString(pattern);
					result =result + "<tr><td><div align='left' class='table-label-text'>"+ tempEntry+ "</div></td><td  width='100%'>"+"<div align='left' class='table-label-text'>";
					
					// The guards count the raw tokens, empty ones included, so a printed slot can
					// be "".
					if(tempRet.length>0)
						result = result + "Model:" + escapeHtml(result2[0]);
					
					if(tempRet.length>1)
						result = result + " (SN:"+escapeHtml(result2[1])+")";
					
					result = result + "</div></td></tr>";
				}
				else if(Entries[j].indexOf("/merge|2|3")>-1) // column 2 followed by the labelled column 3 in parentheses
				{
					String tempEntry = Entries[j];
					String pattern = Entries[j].substring(0,Entries[j].indexOf("/merge|"));
					String temp1 = lines[k];				
					String[] tempRet = temp1.split(" ");
					String[] result2 = new String[tempRet.length];
					if(tempRet.length>0)
					{
						int m=0;
						for(int a=0;a<tempRet.length;a++)
						{
							result2[a] ="";
							if(!tempRet[a].trim().isEmpty())
								result2[m++] = tempRet[a].trim();
						}
					}
					tempEntry = ccauI18n.getResourceBundle().getString("proc." + procname + "." +ps.getM_imp() +"." + tempEntry);
					result =result + "<tr><td><div align='left' class='table-label-text'>"+ tempEntry+ "</div></td><td  width='100%'>"+"<div align='left' class='table-label-text'>";
					
					if(tempRet.length>1)		
						result = result + escapeHtml(result2[1]);						
					
					// The second label comes from the attribute prefix plus "/merge|3".
					pattern = "proc." + procname + "." +ps.getM_imp() +"." + pattern+"/merge|3";
					tempEntry = ccauI18n.getResourceBundle().getString(pattern);
					result = result +" ("+tempEntry ;
	
					if(tempRet.length>2)
						result = result +" "+ escapeHtml(result2[2]);
						
					result = result + ")</div></td></tr>";
				}
				else
				{
					String entry = "";
					String res1 = "";
					String attribute= "";
					// Lines without a colon are skipped; the text before the first colon must
					// equal the attribute, ignoring case.
					int dotpos = lines[k].indexOf(":");					
								
					if(dotpos >= 0)
					{
						res1 = lines[k].substring(dotpos+1).trim();
						attribute = lines[k].substring(0, dotpos).trim();					
											
						if(attribute.equalsIgnoreCase(Entries[j]))
						{
							entry = Entries[j];
							String pattern = "proc." + procname + "." +ps.getM_imp() +"." + Entries[j];
							entry = ccauI18n.getResourceBundle().getString(pattern);							
							result =result + "<tr><td><div align='left' class='table-label-text'>"+ entry+ "</div></td><td  width='100%'>"+"<div align='left' class='table-label-text'>"+escapeHtml(res1)+"</div></td></tr>";
						}
					}
				}
			}
		}	
		return result;
	}
	public String sensorInfo(struct_procDetail dt,String impItem)
	{
		String sent= "";	
		String res="";
		String head="";
		String res1 = "";
		String result="<table class=\"list_tab_c_css\" border=\"1\" cellspacing=\"0\"  cellpadding=\"0\" width=\"98%\" align=\"center\">";
		String tail ="</table>";
		String note = "";
		ArrayList alist = dt.getProcObj();
		for(int i = 0 ;i < alist.size() ;i++)
		{
			procstru p = (procstru)alist.get(i);
			if(p.getM_imp().indexOf(impItem)!=-1)
			{			
				sent=p.getM_arg();
				res = cmd(sent+"\r");
				if(head.length()==0)
				{
					head = formatHead(p,dt.getProcname());
				}
				res1 = res1 + formatInfo(res,p);
				note = note + formatNote(res,p);
			}
		}		
		// With no matching entry the result is just the empty table tags.
		result = result +  head + res1+tail + note;
		return result;
	}	
	private String formatHead(procstru ps, String procname)
	{
		String res;
		String pattern="";
		res = "<tr class=\"list_header_tr_css\">";
		String[] entries = ps.getM_Attrs().split(",");
		for(int i = 0;i < entries.length;i++)
		{
			pattern = "proc." + procname + "." +ps.getM_imp() +"." + entries[i];
			pattern = ccauI18n.getResourceBundle().getString(pattern);			
			res = res + "<th>"+ pattern + "</th>";
		}
		res = res + "</tr>";
		return res;
	}
	
	private String  formatInfo(String res,procstru ps)
	{
		String info = "";
		String[] entries = ps.getM_Attrs().split(",");
		int endLine = Integer.parseInt(ps.getM_endpt0())+1;		
		String[] lines = res.replaceAll("\r", "").split("\n");	
		for(int k=endLine;k<lines.length;k++) 
		{
			// Runs of two to eight whitespace characters become one tab and each asterisk gets a
			// tab before it, so "Fan 1     Normal*" splits into "Fan 1", "Normal" and "*".
			lines[k] = lines[k].replaceAll("\\s{2,8}", "\t");
			lines[k] = lines[k].replaceAll("\\*", "\t*");
			String[] temp1 = lines[k].split("\t");
			
			
			if(temp1.length >= entries.length) //项目中可能有些可以去掉的行，如：Page    00h: Node Manager Error Information
			{
				// Starts from info so that each qualifying line adds a row; blank cells are left
				// out.
				String bd = info + "<tr align=\"center\">";
				for(int m = 0;m<temp1.length;m++)
				{
					if(temp1[m].trim().length()!=0)
						bd = bd + "<td>" +escapeHtml(temp1[m].trim())+ "</td>";
				}
				info = bd + "</tr>";
			}
		}
		return info;
	}
	private String  formatNote(String res,procstru ps)
	{
		String info = "";		
		String[] entries = ps.getM_Attrs().split(",");
		int endLine = Integer.parseInt(ps.getM_endpt0())+1;		
		String[] lines = res.replaceAll("\r", "").split("\n");	
		for(int k=endLine;k<lines.length;k++) 
		{
			lines[k] = lines[k].replaceAll("\\s{2,8}", "\t");
			lines[k] = lines[k].replaceAll("\\*", "\t*");
			String[] temp1 = lines[k].split("\t");
			
			// Uses the same split as formatInfo, so each data line ends up in exactly one of the
			// table and the notes.
			if(temp1.length < entries.length)
			info = info +"<span style=\"width:10px;display:inline-block;\"></span>" +escapeHtml(lines[k])+"<br>";
		}
		return info;
	}
	
	private static String escapeHtml(String s)
	{
		// Null comes back as null, which string concatenation prints as "null".
		if(s == null)
			return s;
		StringBuilder sb = new StringBuilder(s.length());
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch(c)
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

	/************************Logs------------------------------------------------*/
	public String[] EventInfo(int level,struct_procDetail dt)
	{
		// Returns log lines, not one HTML string; level picks how many rows to gather.
		String result="";
		String preres ="";
		String nxtres ="";
		String[] restemp = null;
		String nxtStr = "";
		String pre = "prelog";
		String nxt = "nextlog";		
		// A level outside 0 to 3 is used directly as the row count.
		int rowPerPage = level;
		
		procstru p = dt.getImplObj(pre);
		procstru p2 = dt.getImplObj(nxt);
		preres = cmd(p.getM_arg()+"\r");
		
		if(level==0)
		{
			rowPerPage = 20;
		}
		else if(level==1)
		{
			rowPerPage = 50;
		}
		else if(level==2)
		{
			rowPerPage = 100;
		}
		else if(level==3)
		{
			rowPerPage = -1;
		}
		
		preres = preres.replaceAll("\r", "");
		// Drops the first line of the reply; with no newline, indexOf gives -1 and the whole reply
		// is kept.
		result = preres.substring(preres.indexOf("\n")+1);
		restemp = result.split("\n");
		
		// -1 keeps reading pages until the log runs out
		while( restemp.length < rowPerPage || rowPerPage == -1)
		{
			// Whole pages are added until the count reaches rowPerPage, so the result can pass it:
			// with 15-line pages and 20 rows wanted, two pages give 30 lines.
			nxtres = cmd(p2.getM_arg()+"\r");
			nxtres = nxtres.replaceAll("\r", "");
			nxtStr = nxtres.substring(nxtres.indexOf("\n")+1);
			// A page with fewer than five lines is taken as the end of the log.
			if(nxtStr.split("\n").length < 5)
				break;
			result = result + nxtStr;
			// Removes doubled newlines where pages join, so the split gives no empty rows there.
			result = result.replace("\n\n", "\n");
			restemp = result.split("\n");	
		}
						
		return restemp;		
	}	
}
