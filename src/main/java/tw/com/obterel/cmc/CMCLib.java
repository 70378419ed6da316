/*
 * Drives a text shell session (SSH or Telnet) to a management controller, sends commands and turns
 * the text replies into HTML table rows or delimited strings. setConn opens the session and keeps
 * it in mngInterface. cmd reads that shared session, and the query methods send their commands
 * through it. Those methods take command text, attribute lists and start rows from the procstru
 * entries of a struct_procDetail. Column labels come from the ccauI18n resource bundle under keys
 * of the form proc.<procname>.<imp>.<attribute>.
 */
package tw.com.obterel.cmc;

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

public class CMCLib extends ServiceProConn {

	/**
	 * Null until an open succeeds. It is set back to null when opening fails and after close.
	 */
	private ManagementInterface mngInterface = null;
	/**
	 * Set from the session right after a successful open. A failed open leaves the earlier value
	 * in place.
	 */
	public String strPrompt = "";
	public boolean isRemoteConn = false;

	public CMCLib() {
	}

	public ManagementInterface getMngInterface() {
		return mngInterface;
	}

	/**
	 * timeOutSec is in seconds. userDomain and logType are passed as null and 0.
	 */
	public void setConn(int conntype, String hostName, int port,
			String username, String password, String loginPrompt, String passwordPrompt,
			int timeOutSec) {
		init(conntype, hostName, port, username, password, loginPrompt, passwordPrompt,
				timeOutSec, null, 0);
	}

	/**
	 * Opens an SSH (type 1) or Telnet (type 2) connection.
	 */
	private void init(int conntype, String hostName, int port, String username,
			String password, String loginPrompt,
			String passwordPrompt, int timeOutSec, String userDomain,
			int logType) {
		// Only the reference is dropped here. An earlier session is ended only by close.
		mngInterface = null;

		// Type 1 uses host, port and credentials only, so the prompt arguments are ignored. Any
		// conntype other than 1 or 2 leaves mngInterface null.
		if (conntype == 1) {
			ConnectionInfo dev_ConnectionInfo = new ConnectionInfo(hostName,
					port, username, password);
			// The timeout is converted to milliseconds, for example 30 s becomes 30000.
			mngInterface = new SshShellInterface(dev_ConnectionInfo,
					timeOutSec * 1000);
			try {
				mngInterface.open();
				strPrompt = mngInterface.GetPrompt();

			} catch (Exception e) {
				// A failed open is only printed. Callers can detect it by getMngInterface()
				// returning null.
				mngInterface = null;
				e.printStackTrace();
			}
		}
		if (conntype == 2) {
			// The Telnet connection info also carries the login and password prompts.
			ConnectionInfo dev_ConnectionInfo = new ConnectionInfo(hostName,
					port, username, password, loginPrompt,
					passwordPrompt);
			mngInterface = new TelnetInterface(dev_ConnectionInfo,
					timeOutSec * 1000);
			try {
				mngInterface.open();
				strPrompt = mngInterface.GetPrompt();
			} catch (Exception e) {
				mngInterface = null;
				e.printStackTrace();
			}
		}
	}

	/**
	 * Close Connection
	 */
	public void close() {
		if (mngInterface != null) {
			// Clearing the reference makes a second close call do nothing.
			mngInterface.close("exit");
			mngInterface = null;
		}
	}

	/**
	 * The caller supplies the line ending, for example "\r". Text is encoded and decoded with the
	 * platform default charset. An IOException or a null reply gives "", so a failure looks like
	 * empty output. With no open session the call throws NullPointerException, which is not
	 * caught.
	 */
	public String cmd(String s) {
		byte[] bytmp = null;
		try {
			bytmp = mngInterface.sendRequest(s.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (bytmp == null) {
			return "";
		}
		return new String(bytmp);
	}

	public String powerStatus() {
		String rsp = cmd("power state\r");
		// Drops the first five characters of the reply and returns shorter replies whole. For
		// example "abcdeON" gives "ON".
		return rsp.length() < 5 ? rsp : rsp.substring(5);
	}

	/**
	 * 0 powers off, 1 powers on, and any other value sends nothing. The reply is ignored.
	 */
	public void powerOP(int i) {
		if (i == 0) {
			cmd("poweroff server all\r");
		}
		if (i == 1) {
			cmd("poweron server all\r");
		}
	}

	public String getUUID() {
		return "";
	}

	/*
	 * Runs "racadm getslotname" and returns the third column of every slot
	 * row, skipping the two header lines.
	 */
	public String[] getTarget() {
		String sn = "";
		String targetList = cmd("racadm getslotname\r");
		// Removing \r first lets CRLF replies split cleanly on \n.
		String[] arr = targetList.replaceAll("\r", "").split("\n");
		for (int i = 2; i < arr.length;) {
			// Runs of 2 to 10 whitespace characters become tabs, so single spaces inside a column
			// survive. For example "1    Srv-1    web node" gives tmp[2] = "web node".
			arr[i] = arr[i].replaceAll("\\s{2,10}", "\t");
			String[] tmp = arr[i].split("\t");
			if (tmp.length > 2)
				sn += tmp[2].trim() + ",";
			i++;
		}
		// A trailing comma yields no empty element. With no rows the result is a one-element array
		// holding "".
		return sn.split(",");
	}

	/**
	 * Builds the HTML summary rows for every entry matching imp; output
	 * columns are separated by runs of whitespace.
	 * 
	 * @param imp
	 * @param p
	 * @return
	 */
	public String summaryInfo(String imp, struct_procDetail p) {
		String sOut = "";
		String s = "";

		ArrayList arr = p.getProcObj();
		for (int i = 0; i < arr.size(); i++) {
			procstru psobj = (procstru) arr.get(i);
			// An empty imp matches every entry.
			if (psobj.getM_imp().indexOf(imp) == -1)
				continue;
			// For "blade" entries, each reply line from index 2 up to the first empty line becomes
			// a row. The slot name comes from getTarget at the same offset, so both commands must
			// list slots in the same order.
			if (psobj.getM_ref().equalsIgnoreCase("blade")) {
				sOut += "<tr><td>"
						+ "<div align='left' class='table-header-text'>"
						+ psobj.getM_fail() + ": </div>" + "</td><td></td></tr>";
				sOut += "<tr><td colspan='2'>"
						+ "<table class='list_tab_c_css' border='1' cellspacing='0' "
						+ " cellpadding='0' width='98%' align='center'>";
				sOut += formatHead(psobj, p.getProcname());

				String[] ss = getTarget();
				String s1 = cmd(psobj.getM_arg() + "\r");
				String[] sum = s1.replaceAll("\r", "").split("\n");
				for (int j = 2; j < sum.length;) {
					if (sum[j].length() == 0)
						break;
					sum[j] = sum[j].replaceAll("\\s{2,10}", "\t");
					String[] tmp = sum[j].split("\t");
					// The row number is 1-based, so j = 2 gives 1.
					sOut += "<tr><td align='center'>" + (j - 1) + "</td>";
					sOut += "<td align='center'>" + ss[j - 2] + "</td>";
					sOut += "<td align='center'>" + tmp[2] + "</td>";
					sOut += "<td align='center'>" + tmp[3] + "</td>";
					sOut += "<td align='center'>" + tmp[1] + "</td>";
					sOut += "</tr>";
					j++;
				}
			} else {
				// The label row appears only when m_fail is non-empty.
				if (psobj.getM_fail().length() > 0)
					sOut += "<tr><td>"
							+ "<div align='left' class='table-header-text'>"
							+ psobj.getM_fail() + ": </div>"
							+ "</td><td></td></tr>";
				String s1 = cmd(psobj.getM_arg() + "\r");
				s = formatSummary(s1, psobj, p.getProcname());
				sOut += s;

			}
		}
		return sOut;
	}

	/**
	 * Rows follow the attribute order of m_Attrs, not line order. Each attribute, with underscores
	 * turned into spaces, is matched against the start of every line from index m_endpt0. The
	 * value is the text after the first '='; a line without '=' yields the whole line. For example
	 * attribute "Power_Cap" and line "Power Cap = 1" give a row whose value is "Yes". A missing
	 * bundle key throws MissingResourceException.
	 */
	private String formatSummary(String s, procstru psobj, String name) {
		String sOut = "";
		String s2 = psobj.getM_Attrs();
		String[] ss = s2.split(",");
		int pt = Integer.parseInt(psobj.getM_endpt0());
		String[] sumArr = s.replaceAll("\r", "").split("\n");
		for (int i = 0; i < ss.length; i++) {
			for (int j = pt; j < sumArr.length; j++) {
				String s1 = ss[i].replaceAll("_", " ");
				if (sumArr[j].indexOf(s1) == 0) {
					String prop = "proc." + name + "." + psobj.getM_imp() + "."
							+ ss[i];
					s1 = ccauI18n.getResourceBundle().getString(prop);
					s2 = sumArr[j].substring(sumArr[j].indexOf("=") + 1)
							.trim();
					if (s2.equals("1"))
						s2 = "Yes";
					if (s2.equals("0"))
						s2 = "No";
					sOut += "<tr><td>"
							+ "<div align='left' class='table-label-text'>"
							+ s1 + "</div></td>"
							+ "<td  width='100%'><div align='left' class='table-label-text'>"
							+ s2 + "</div></td></tr>";
				}

			}
		}
		return sOut;
	}

	/**
	 * Builds the header and data rows for the entries matching filter;
	 * output columns are separated by runs of whitespace.
	 * 
	 * @param p
	 * @param filter
	 * @return
	 */
	public String sensorInfo(struct_procDetail p, String filter) {
		String sOut = "";
		String s = "";
		String s1 = "";
		String s3 = "";
		ArrayList arr = p.getProcObj();
		for (int i = 0; i < arr.size(); i++) {
			procstru psobj = (procstru) arr.get(i);
			if (psobj.getM_imp().indexOf(filter) == -1)
				continue;
			s3 = cmd(psobj.getM_arg() + "\r");
			// The header is built once, from the first matching entry.
			if (s.length() == 0)
				s = formatHead(psobj, p.getProcname());
			s1 += formatData(s3, psobj, filter);
		}
		sOut += s + s1;
		return sOut;
	}

	private String formatHead(procstru psobj, String name) {
		String sOut = "<tr class=\"list_header_tr_css\">";
		String s2 = psobj.getM_Attrs();
		String[] ss = s2.split(",");
		for (int i = 0; i < ss.length; i++) {
			String prop = "proc." + name + "." + psobj.getM_imp() + "."
					+ ss[i];
			String s1 = ccauI18n.getResourceBundle().getString(prop);
			sOut += "<th>" + s1 + "</th>";
		}
		sOut += "</tr>";
		return sOut;
	}

	/**
	 * Each line from m_endpt0 is split on runs of 2 to 15 whitespace characters. m_fail is parsed
	 * as a column index. A line's cells are written only when that column, lowercased, contains
	 * imp; otherwise the row is empty. An uppercase imp therefore never matches. A line with too
	 * few columns throws ArrayIndexOutOfBoundsException.
	 */
	private String formatData(String s, procstru psobj, String imp) {
		String sOut = "";
		String[] sumArr = s.replaceAll("\r", "").split("\n");
		int pos = Integer.parseInt(psobj.getM_endpt0());
		String[] sumArr1;
		for (int j = pos; j < sumArr.length; j++) {
			sOut += "<tr align=\"center\">";
			sumArr[j] = sumArr[j].replaceAll("\\s{2,15}", "\t");
			sumArr1 = sumArr[j].split("\t");
			for (int k = 0; k < sumArr1.length; k++) {
				if (sumArr1[Integer.parseInt(psobj.getM_fail())].toLowerCase()
						.indexOf(imp) > -1)
					sOut += "<td>" + sumArr1[k] + "</td>";
			}
			sOut += "</tr>";
		}
		return sOut;
	}

	/**
	 * Reads the last log entries (20, 50, 100 or all, by logLimit 0..3) and
	 * returns them separated by (char)8.
	 * 
	 * @param imp
	 * @param logLimit
	 * @param p
	 * @return
	 */
	public String LogInfo(String imp, int logLimit, struct_procDetail p) {
		String sel_arg = "";
		procstru psobj = p.getImplObj(imp);
		// The first query with -i must return an integer between the first and second ':'. If
		// there is no ':' the method returns "", and a non-integer throws NumberFormatException.
		String cmdTmp = cmd(psobj.getM_arg() + " -i" + "\r");
		if (cmdTmp.indexOf(":") < 0)
			return "";
		int finRdBegPos = Integer.parseInt(cmdTmp.split(":")[1].trim());

		int limitCnt = 20;
		switch (logLimit) {
		case 0:
			limitCnt = 20;
			// The start index is the count minus (limit - 1). For example count 130 with logLimit
			// 1 gives 81, sent as "-s 81".
			finRdBegPos -= limitCnt - 1;
			break;
		case 1:
			limitCnt = 50;
			finRdBegPos -= limitCnt - 1;
			break;
		case 2:
			limitCnt = 100;
			finRdBegPos -= limitCnt - 1;
			break;
		case 3:
			finRdBegPos = 0;
			break;
		}

		// The start is clamped to at least 1. An unlisted logLimit keeps limitCnt 20 and starts at
		// the count itself.
		if (finRdBegPos <= 0)
			finRdBegPos = 1;

		String cmdCtl = " -s " + finRdBegPos;
		String s1 = cmd(psobj.getM_arg() + cmdCtl + "\r").replaceAll("\r", "");
		String[] sumArr1 = s1.split("\n");

		int i = 0;
		// Lines from index 1 up to limitCnt are appended, or all remaining lines when logLimit is
		// 3.
		while (sumArr1.length > 0) {
			i++;
			if (i > limitCnt && logLimit != 3)
				break;
			if (i >= sumArr1.length)
				break;

			sel_arg += sumArr1[i] + String.valueOf((char) 8);
		}
		return sel_arg;
	}

	/**
	 * Splits a log line into three columns (at 15 and 30), each followed by
	 * (char)127 as column separator.
	 * 
	 * @param s
	 * @return
	 */
	private String formatLog(String s) {
		// s must be at least 30 characters long, otherwise substring throws. A 40-character line
		// splits into 15, 15 and 10 characters.
		String sOut = s.substring(0, 15) + String.valueOf((char) 127);
		sOut += s.substring(15, 30) + String.valueOf((char) 127);
		sOut += s.substring(30) + String.valueOf((char) 127);
		return sOut;
	}

}
