/*
 * Drives a remote management shell over SSH or Telnet and turns its text replies into HTML table
 * rows. setConn opens the shared ManagementInterface, and every query then goes through cmd, which
 * sends one CR-terminated command and returns the reply as a string. The Target array, filled by
 * getTarget, holds the names that summaryInfo, sensorInfo and LogInfo append to their commands.
 * Which commands run and how replies are parsed comes from procstru entries in a
 * struct_procDetail. Their fields supply command text, target filter, start line, column count,
 * attribute keys and a failure marker, with roles that differ per method. Labels come from the
 * ccauI18n resource bundle.
 */
package tw.com.obterel.amm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.ResourceBundle;

import jcc.webutil.ccauI18n;
import jcc.webutil.procstru;
import jcc.webutil.struct_procDetail;

import tw.com.obterel.ServiceProConn;
import tw.com.obterel.bladeserver.ConnectionInfo;
import tw.com.obterel.bladeserver.ManagementInterface;
import tw.com.obterel.bladeserver.ssh.SshShellInterface;
import tw.com.obterel.bladeserver.telnet.TelnetInterface;

public class AMMLib extends ServiceProConn {

  /**
   * Login banner captured when the shell opens; summaryInfo shows it for entries whose arg is
   * "login".
   */
  public String strPrompt = "";
  /**
   * Target names parsed by getTarget; summaryInfo refreshes it on every call, while sensorInfo and
   * LogInfo fill it only when it is still null.
   */
  public String[] Target = null;
  public boolean isRemoteConn = false;
  /**
   * Null until setConn succeeds, and again after close or a failed open; cmd expects it to be set,
   * so a successful setConn must come first.
   */
  private ManagementInterface mngInterface = null;

  public ManagementInterface getMngInterface() {
    return this.mngInterface;
  }

  /**
   * Delegates to init with no relay; timeout is given in seconds.
   */
  public void setConn(int mode, String host, int port, String user, String password, String loginprompt, String passwordprompt, int timeout) {
    init(mode, host, port, user, password, loginprompt, passwordprompt, timeout, null, 0);
  }

  /**
   * Mode 1 opens an SSH shell and mode 2 a Telnet session with the given login and password
   * prompts; any other mode leaves the interface null. Timeout seconds become milliseconds, so 10
   * becomes 10000. If open or reading the login message throws, the interface drops back to null
   * and only a stack trace is printed, so callers must check getMngInterface.
   */
  private void init(int mode, String host, int port, String user, String password, String loginprompt, String passwordprompt, int timeout, String relayIP, int relayPort) {
    this.mngInterface = null;
    if (mode == 1) {
      ConnectionInfo info = new ConnectionInfo(host, port, user, password);
      this.mngInterface = new SshShellInterface(info, timeout * 1000);
      try {
        this.mngInterface.open();
        this.strPrompt = this.mngInterface.getLoginMsg();
      }
      catch (Exception e) {
        this.mngInterface = null;
        e.printStackTrace();
      }

    }

    if (mode == 2) {
      ConnectionInfo info = new ConnectionInfo(host, port, user, password, loginprompt, passwordprompt);
      this.mngInterface = new TelnetInterface(info, timeout * 1000);
      try {
        this.mngInterface.open();
        this.strPrompt = this.mngInterface.getLoginMsg();
      }
      catch (Exception e) {
        this.mngInterface = null;
        e.printStackTrace();
      }

    }
  }

  /**
   * Sends "exit" as the closing command and clears the interface, so a second close does nothing.
   */
  public void close() {
    if (this.mngInterface != null) {
      this.mngInterface.close("exit");
      this.mngInterface = null;
    }
  }

  /**
   * Command bytes and the decoded reply both use the platform default charset. An IOException or a
   * null reply yields an empty string instead of an error, so parsers downstream see no useful
   * lines.
   */
  public String cmd(String command) {
    byte[] buffer = null;
    try {
      buffer = this.mngInterface.sendRequest(command.getBytes());
    } catch (IOException e) {
      e.printStackTrace();
    }
    if (buffer == null) {
      return "";
    }
    return new String(buffer);
  }

  /**
   * Keeps lines containing "mm" or "blade" that have at least two space-separated tokens, and
   * takes the first token as the target name; for example a line "blade[3] node" contributes
   * "blade[3]". split drops the trailing comma, but with no match the result is one empty string,
   * not an empty array.
   */
  public String[] getTarget() {
    String[] arr = cmd("list -l a\r").replaceAll("\r", "").split("\n");
    String targets = "";
    for (int i = 0; i < arr.length; i++) {
      if ((arr[i].indexOf("mm") > -1) || (arr[i].indexOf("blade") > -1)) {
        String[] temp = arr[i].split(" ");
        if (temp.length > 1) {
          targets = targets + temp[0].trim() + ",";
        }
      }
    }
    return targets.split(",");
  }

  /**
   * Drops the first five characters of the reply; a reply shorter than five is returned unchanged,
   * including the empty string from a failed command.
   */
  public String powerStatus() {
    String state = cmd("power state\r");
    return state.length() < 5 ? state : state.substring(5);
  }

  /**
   * Op 0 powers all servers off and 1 powers them on; other values send nothing.
   */
  public void powerOP(int op) {
    if (op == 0) {
      cmd("poweroff server all\r");
    }
    if (op == 1) {
      cmd("poweron server all\r");
    }
  }

  /**
   * Always returns an empty string.
   */
  public String getUUID() {
    return "";
  }

  /**
   * Re-reads Target on each call. For every entry whose imp contains impItem it picks a layout by
   * arg and ref: "login" shows the banner, "mm" and "port" query only the first target containing
   * "mm", "blade" builds a nested table with one row per blade target, and other refs add nothing.
   * For mm and blade entries the fail field serves as the section heading.
   */
  public String summaryInfo(String impItem, struct_procDetail proc_detailobj) {
    String html = "";

    this.Target = getTarget();

    ArrayList obj = proc_detailobj.getProcObj();

    for (int i = 0; i < obj.size(); i++) {
      procstru proc = (procstru)obj.get(i);

      if (proc.getM_imp().indexOf(impItem) != -1) {
        String output = "";
        if (proc.getM_arg().equalsIgnoreCase("login")) {
          output = this.strPrompt;
          html = html + formatSummary(output, proc, proc_detailobj.getProcname(), ":");
        }
        else if (proc.getM_ref().equalsIgnoreCase("mm")) {
          // Only the first management module is reported
          for (int j = 0; j < this.Target.length; j++) {
            if (this.Target[j].indexOf("mm") <= -1) {
              continue;
            }
            html = html + "<tr><td><div align='left' class='table-header-text'>" + proc.getM_fail() + ": </div></td><td></td></tr>";

            // The command is arg followed directly by the target name, so arg must end with any
            // separator it needs.
            output = cmd(proc.getM_arg() + this.Target[j] + "\r");
            html = html + formatSummary(output, proc, proc_detailobj.getProcname(), ":");

            break;
          }

        }
        else if (proc.getM_ref().equalsIgnoreCase("blade")) {
          html = html + "<tr><td><div align='left' class='table-header-text'>" + proc.getM_fail() + ": </div></td><td></td></tr>";

          html = html + "<tr><td colspan='2'><table class='list_tab_c_css' border='1' cellspacing='0'  cellpadding='0' width='98%' align='center'>";

          html = html + formatHead(proc, proc_detailobj.getProcname());

          for (int j = 0; j < this.Target.length; j++) {
            if (this.Target[j].indexOf("blade") <= -1) {
              continue;
            }
            // The row number is the index into Target, which also counts mm entries, so with
            // Target {mm[1], blade[1]} the blade row shows 1.
            html = html + "<tr><td align='center'>" + j + "</td>";
            output = cmd(proc.getM_arg() + this.Target[j] + "\r");
            output = formatblade(output, proc, proc_detailobj.getProcname(), ":");

            String powerStatus_1 = "";
            String powerStatus_2 = "";
            // The second and third reply lines each give their second space-separated token as a
            // power column; missing lines or tokens give empty cells.
            String[] powerLines = cmd("power -T system:" + this.Target[j] + "\r").replaceAll("\r", "").split("\n");

            String[] item = (powerLines.length > 1 ? powerLines[1] : "").split(" ");
            powerStatus_1 = item.length > 1 ? item[1] : "";
            item = (powerLines.length > 2 ? powerLines[2] : "").split(" ");
            powerStatus_2 = item.length > 1 ? item[1] : "";
            output = output + "<td align='center'>" + escapeHtml(powerStatus_1) + "</td>";
            output = output + "<td align='center'>" + escapeHtml(powerStatus_2) + "</td>";
            output = output + "</tr>";
            html = html + output;
          }
          html = html + "</table></td></tr>";
        }
        else if (proc.getM_ref().equalsIgnoreCase("port")) {
          for (int j = 0; j < this.Target.length; j++) {
            if (this.Target[j].indexOf("mm") <= -1) {
              continue;
            }
            output = cmd(proc.getM_arg() + this.Target[j] + "\r");
            // Port replies use a space, not a colon, to split label from value.
            html = html + formatSummary(output, proc, proc_detailobj.getProcname(), " ");

            break;
          }
        }

      }

    }

    return html;
  }

  /**
   * Matches keys the same way as formatSummary but emits one td per matched key, in key order,
   * with no label; the bundle lookup still runs, so a missing key throws MissingResourceException.
   */
  private String formatblade(String str, procstru proc, String procname, String cmark)
  {
    String output = "";
    String[] key = proc.getM_Attrs().split(",");
    int index = Integer.parseInt(proc.getM_endpt0());

    String[] arr = str.replaceAll("\r", "").split("\n");

    for (int i = 0; i < key.length; i++) {
      for (int j = index; j < arr.length; j++) {
        String mark = key[i].replaceAll("_", " ");
        if (arr[j].indexOf(mark) >= 0) {
          ResourceBundle res = ccauI18n.getResourceBundle();
          res.getString("proc." + procname + "." + proc.getM_imp() + "." + key[i]);
          String value = arr[j].substring(arr[j].indexOf(cmark) + 1).trim();

          key[i] = ("#" + key[i]);
          output = output + "<td align='center'>" + escapeHtml(value) + "</td>";
        }
      }
    }
    return output;
  }

  /**
   * For each comma-separated attribute key, underscores become spaces and lines from endpt0 on are
   * searched for that text. The value is what follows the first cmark, or the whole trimmed line
   * if cmark is absent, since indexOf gives -1. For example, key Power_Mode with cmark ":" on the
   * line "Power Mode: on" gives the label at proc.<procname>.<imp>.Power_Mode and the value "Yes".
   */
  private String formatSummary(String str, procstru proc, String procname, String cmark)
  {
    String output = "";
    String[] key = proc.getM_Attrs().split(",");
    int index = Integer.parseInt(proc.getM_endpt0());

    String[] arr = str.replaceAll("\r", "").split("\n");

    for (int i = 0; i < key.length; i++)
      for (int j = index; j < arr.length; j++) {
        String mark = key[i].replaceAll("_", " ");
        if (arr[j].indexOf(mark) >= 0) {
          ResourceBundle res = ccauI18n.getResourceBundle();
          String label = res.getString("proc." + procname + "." + proc.getM_imp() + "." + key[i]);
          String value = arr[j].substring(arr[j].indexOf(cmark) + 1).trim();

          // Prefixing "#" changes the search mark, so later lines normally no longer match and
          // each key reports only its first matching line.
          key[i] = ("#" + key[i]);
          if (value.equals("on")) {
            value = "Yes";
          }
          if (value.equals("off")) {
            value = "No";
          }
          output = output + "<tr><td><div align='left' class='table-label-text'>" + label + "</div></td><td  width='100%'>" + "<div align='left' class='table-label-text'>" + escapeHtml(value) + "</div></td></tr>";
        }
      }
    return output;
  }

  /**
   * Escapes the five HTML-special characters so device text shows literally in the markup; null
   * becomes an empty string.
   */
  private static String escapeHtml(String s) {
    if (s == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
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
   * Type 1 runs arg once per target, only on targets containing fail when fail is non-empty, and
   * labels each block with its target; any other type runs arg alone. Only the first matching
   * entry builds the header. In the other branch html is replaced, not appended, so only the last
   * matching entry's rows are kept.
   */
  public String sensorInfo(struct_procDetail proc_detailobj, String impItem, int type)
  {
    String output = "";
    String header = "";
    String html = "";
    if (this.Target == null) {
      this.Target = getTarget();
    }
    ArrayList obj = proc_detailobj.getProcObj();
    for (int i = 0; i < obj.size(); i++) {
      procstru proc = (procstru)obj.get(i);

      if (proc.getM_imp().indexOf(impItem) != -1)
      {
        if (header.length() == 0) {
          header = formatHead(proc, proc_detailobj.getProcname());
        }
        if (type == 1) {
          for (int j = 0; j < this.Target.length; j++) {
            if (proc.getM_fail().length() > 0) {
              if (this.Target[j].indexOf(proc.getM_fail()) > -1) {
                output = cmd(proc.getM_arg() + this.Target[j] + "\r");
                html = html + formatData(output, proc, this.Target[j]);
              }

            }
            else
            {
              output = cmd(proc.getM_arg() + this.Target[j] + "\r");
              html = html + formatData(output, proc, this.Target[j]);
            }
          }
        }
        else
        {
          output = formatData(cmd(proc.getM_arg() + "\r"), proc);
          html = output;
        }
      }
    }

    return header + html;
  }

  /**
   * One th per attribute key, labelled from the bundle key proc.<procname>.<imp>.<key>.
   */
  private String formatHead(procstru proc, String procname) {
    String html = "<tr class=\"list_header_tr_css\">";
    String[] title = proc.getM_Attrs().split(",");
    for (int i = 0; i < title.length; i++) {
      ResourceBundle res = ccauI18n.getResourceBundle();
      String label = res.getString("proc." + procname + "." + proc.getM_imp() + "." + title[i]);

      html = html + "<th>" + label + "</th>";
    }

    html = html + "</tr>";
    return html;
  }

  /**
   * Rows start at line endpt0 and ref gives the column count. Runs of 2 to 25 whitespace
   * characters become tab column breaks, so "CPU1   45 C" gives cells "CPU1" and "45 C". A line
   * containing fail ends the table with one spanning cell that holds the whole reply from the
   * first fail onward; an empty fail matches every line.
   */
  private String formatData(String str, procstru proc)
  {
    String html = "";

    str = str.replaceAll("\r", "");
    String[] arr = str.split("\n");
    int colCount = Integer.parseInt(proc.getM_ref());
    int line = Integer.parseInt(proc.getM_endpt0());

    for (int i = line; i < arr.length; i++) {
      html = html + "<tr align=\"center\">";
      arr[i] = arr[i].replaceAll("\\s{2,25}", "\t");
      if (arr[i].indexOf(proc.getM_fail()) > -1) {
        String errormsg = str.substring(str.indexOf(proc.getM_fail()));
        html = html + "<td align='left' colspan='" + proc.getM_ref() + "'>" + escapeHtml(errormsg) + "</td>";
        html = html + "</tr>";
        break;
      }
      String[] cells = arr[i].split("\t");
      // Leading whitespace would create an empty first cell, so on overflow the trimmed line is
      // split again; cells past colCount are dropped and missing ones are padded with empty td.
      if (cells.length > colCount) {
        cells = arr[i].trim().split("\t");
      }
      for (int j = 0; j < colCount; j++) {
        if (j >= cells.length) {
          html = html + "<td></td>";
        } else
          html = html + "<td>" + escapeHtml(cells[j]) + "</td>";
      }
      html = html + "</tr>";
    }

    return html;
  }

  /**
   * Unlike the two-argument form, fail is not checked; the target name goes out as a spanning row
   * before the first data line.
   */
  private String formatData(String str, procstru proc, String mngIP)
  {
    String html = "";

    String[] arr = str.replaceAll("\r", "").split("\n");
    int colCount = Integer.parseInt(proc.getM_ref());

    // Too few lines for data: the second line, or the first if there is only one, is shown as a
    // single spanning message.
    if (arr.length <= Integer.parseInt(proc.getM_endpt0())) {
      html = html + "<tr><td colspan='" + colCount + "'>" + escapeHtml(arr[arr.length > 1 ? 1 : 0]) + "</td>";
      return html;
    }

    for (int i = Integer.parseInt(proc.getM_endpt0()); i < arr.length; i++) {
      if (i == Integer.parseInt(proc.getM_endpt0())) {
        html = html + "<tr align=\"center\">";
        html = html + "<td align='left' colspan='" + proc.getM_ref() + "'>" + escapeHtml(mngIP) + "</td>";
        html = html + "</tr>";
      }
      html = html + "<tr align=\"center\">";
      arr[i] = arr[i].replaceAll("\\s{2,25}", "\t");
      String[] cells = arr[i].split("\t");
      if (cells.length > colCount) {
        cells = arr[i].trim().split("\t");
      }
      for (int j = 0; j < colCount; j++) {
        if (j >= cells.length) {
          html = html + "<td></td>";
        } else
          html = html + "<td>" + escapeHtml(cells[j]) + "</td>";
      }
      html = html + "</tr>";
    }
    return html;
  }

  /**
   * Uses the first target whose name contains ref, or an empty name if none does. Types 0, 1 and 2
   * ask for 20, 50 and 100 entries and type 3 for all; other types fall back to 20.
   */
  public String LogInfo(String impItem, int type, struct_procDetail proc_detailobj)
  {
    String result = "";
    String blade = "";

    procstru proc = proc_detailobj.getImplObj(impItem);
    if (this.Target == null) {
      this.Target = getTarget();
    }
    for (int i = 0; i < this.Target.length; i++) {
      if (this.Target[i].indexOf(proc.getM_ref()) > -1) {
        blade = this.Target[i];
        break;
      }

    }

    int count = 20;
    switch (type) {
    case 0:
      count = 20;
      break;
    case 1:
      count = 50;
      break;
    case 2:
      count = 100;
      break;
    case 3:
      count = 0;
    }

    // Commands sent = count / 5: 50 gives 10 commands, one with -f and then nine plain repeats,
    // while count 0 sends a single -a command.
    int times = count / 5;
    String output = "";
    if (times <= 0) {
      output = cmd(proc.getM_arg() + " -a -T system:" + blade + "\r");
    }
    else {
      output = cmd(proc.getM_arg() + " -f -T system:" + blade + "\r");
    }
    // Log lines are joined with a backspace character as separator
    String[] lines = output.replaceAll("\r", "").split("\n");
    // The first line of every reply is skipped.
    for (int j = 1; j < lines.length; j++) {
      result = result + lines[j] + String.valueOf('\b');
    }

    for (int i = 1; i < times; i++) {
      output = cmd(proc.getM_arg() + " -T system:" + blade + "\r");
      String[] moreLines = output.replaceAll("\r", "").split("\n");
      for (int j = 1; j < moreLines.length; j++) {
        result = result + moreLines[j] + String.valueOf('\b');
      }

    }

    return result;
  }

  /**
   * Runs arg once with no target and keeps lines from endpt0 on, at most count of them (20, 50 or
   * 100, default 20); type 3 keeps all.
   */
  public String LogInfo_1(String impItem, int type, struct_procDetail proc_detailobj) {
    String result = "";

    procstru proc = proc_detailobj.getImplObj(impItem);
    int count = 20;
    switch (type) {
    case 0:
      count = 20;
      break;
    case 1:
      count = 50;
      break;
    case 2:
      count = 100;
      break;
    case 3:
      count = -1;
    }

    String output = cmd(proc.getM_arg() + "\r");
    String[] lines = output.replaceAll("\r", "").split("\n");
    int lineCount = 0;
    for (int i = Integer.parseInt(proc.getM_endpt0()); i < lines.length; i++) {
      lineCount++;
      if ((lineCount > count) && (type != 3)) break;
      result = result + lines[i] + String.valueOf('\b');
    }
    return result;
  }
}
