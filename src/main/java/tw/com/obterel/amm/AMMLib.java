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

  public String strPrompt = "";
  public String[] Target = null;
  public boolean isRemoteConn = false;
  private ManagementInterface mngInterface = null;

  public ManagementInterface getMngInterface() {
    return this.mngInterface;
  }

  public void setConn(int mode, String host, int port, String user, String password, String loginprompt, String passwordprompt, int timeout) {
    init(mode, host, port, user, password, loginprompt, passwordprompt, timeout, null, 0);
  }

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

  public void close() {
    if (this.mngInterface != null) {
      this.mngInterface.close("exit");
      this.mngInterface = null;
    }
  }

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

  public String[] getTarget() {
    String[] arr = cmd("list -l a\r").replaceAll("\r", "").split("\n");
    String pros = "";
    for (int i = 0; i < arr.length; i++) {
      if ((arr[i].indexOf("mm") > -1) || (arr[i].indexOf("blade") > -1)) {
        String[] temp = arr[i].split(" ");
        if (temp.length > 1) {
          pros = pros + temp[0].trim() + ",";
        }
      }
    }
    return pros.split(",");
  }

  public String powerStatus() {
    String state = cmd("power state\r");
    return state.length() < 5 ? state : state.substring(5);
  }

  public void powerOP(int op) {
    if (op == 0) {
      cmd("poweroff server all\r");
    }
    if (op == 1) {
      cmd("poweron server all\r");
    }
  }

  public String getUUID() {
    return "";
  }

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
            html = html + new StringBuilder().append("<tr><td><div align='left' class='table-header-text'>").append(proc.getM_fail()).append(": </div></td><td></td></tr>").toString();

            output = cmd(proc.getM_arg() + this.Target[j] + "\r");
            html = html + formatSummary(output, proc, proc_detailobj.getProcname(), ":");

            break;
          }

        }
        else if (proc.getM_ref().equalsIgnoreCase("blade")) {
          html = html + new StringBuilder().append("<tr><td><div align='left' class='table-header-text'>").append(proc.getM_fail()).append(": </div></td><td></td></tr>").toString();

          html = html + "<tr><td colspan='2'><table class='list_tab_c_css' border='1' cellspacing='0'  cellpadding='0' width='98%' align='center'>";

          String header = "";
          if (header.length() == 0) {
            header = formatHead(proc, proc_detailobj.getProcname());
          }
          html = html + header;

          for (int j = 0; j < this.Target.length; j++) {
            if (this.Target[j].indexOf("blade") <= -1) {
              continue;
            }
            html = html + new StringBuilder().append("<tr><td align='center'>").append(j).append("</td>").toString();
            output = cmd(proc.getM_arg() + this.Target[j] + "\r");
            output = formatblade(output, proc, proc_detailobj.getProcname(), ":");

            String powerStatus_1 = "";
            String powerStatus_2 = "";
            String[] _temp = cmd(new StringBuilder().append("power -T system:").append(this.Target[j]).append("\r").toString()).replaceAll("\r", "").split("\n");

            String[] item = (_temp.length > 1 ? _temp[1] : "").split(" ");
            powerStatus_1 = item.length > 1 ? item[1] : "";
            item = (_temp.length > 2 ? _temp[2] : "").split(" ");
            powerStatus_2 = item.length > 1 ? item[1] : "";
            output = output + new StringBuilder().append("<td align='center'>").append(escapeHtml(powerStatus_1)).append("</td>").toString();
            output = output + new StringBuilder().append("<td align='center'>").append(escapeHtml(powerStatus_2)).append("</td>").toString();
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
            html = html + formatSummary(output, proc, proc_detailobj.getProcname(), " ");

            break;
          }
        }

      }

    }

    return html;
  }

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
          res.getString(new StringBuilder().append("proc.").append(procname).append(".").append(proc.getM_imp()).append(".").append(key[i]).toString());
          String value = arr[j].substring(arr[j].indexOf(cmark) + 1).trim();

          key[i] = ("#" + key[i]);
          output = output + "<td align='center'>" + escapeHtml(value) + "</td>";
        }
      }
    }
    return output;
  }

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
          String label = res.getString(new StringBuilder().append("proc.").append(procname).append(".").append(proc.getM_imp()).append(".").append(key[i]).toString());
          String value = arr[j].substring(arr[j].indexOf(cmark) + 1).trim();

          key[i] = ("#" + key[i]);
          if (value.equals("on")) {
            value = "Yes";
          }
          if (value.equals("off")) {
            value = "No";
          }
          output = new StringBuilder().append(output).append("<tr><td><div align='left' class='table-label-text'>").append(label).append("</div></td><td  width='100%'>").append("<div align='left' class='table-label-text'>").append(escapeHtml(value)).append("</div></td></tr>").toString();
        }
      }
    return output;
  }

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

  public String sensorInfo(struct_procDetail proc_detailobj, String impItem, int type)
  {
    String result = "";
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
          output = formatData(cmd(new StringBuilder().append(proc.getM_arg()).append("\r").toString()), proc);
          html = output;
        }
      }
    }

    html = new StringBuilder().append(result).append(header).append(html).toString();
    return html;
  }

  private String formatHead(procstru proc, String procname) {
    String html = "<tr class=\"list_header_tr_css\">";
    String[] title = proc.getM_Attrs().split(",");
    for (int i = 0; i < title.length; i++) {
      ResourceBundle res = ccauI18n.getResourceBundle();
      String label = res.getString(new StringBuilder().append("proc.").append(procname).append(".").append(proc.getM_imp()).append(".").append(title[i]).toString());

      html = new StringBuilder().append(html).append("<th>").append(label).append("</th>").toString();
    }

    html = html + "</tr>";
    return html;
  }

  private String formatData(String str, procstru proc)
  {
    String html = "";

    str = str.replaceAll("\r", "");
    String[] arr = str.split("\n");
    int _col = Integer.valueOf(proc.getM_ref()).intValue();
    int line = Integer.parseInt(proc.getM_endpt0());

    for (int i = line; i < arr.length; i++) {
      html = new StringBuilder().append(html).append("<tr align=\"center\">").toString();
      arr[i] = arr[i].replaceAll("\\s{2,25}", "\t");
      if (arr[i].indexOf(proc.getM_fail()) > -1) {
        String errormsg = str.substring(str.indexOf(proc.getM_fail()));
        html = new StringBuilder().append(html).append("<td align='left' colspan='").append(proc.getM_ref()).append("'>").append(escapeHtml(errormsg)).append("</td>").toString();
        html = html + "</tr>";
        break;
      }
      String[] _arr = arr[i].split("\t");
      if (_arr.length > _col) {
        _arr = arr[i].trim().split("\t");
      }
      for (int j = 0; j < _col; j++) {
        if (j >= _arr.length) {
          html = html + "<td></td>";
        } else
          html = new StringBuilder().append(html).append("<td>").append(escapeHtml(_arr[j])).append("</td>").toString();
      }
      html = html + "</tr>";
    }

    return html;
  }

  private String formatData(String str, procstru proc, String mngIP)
  {
    String html = "";

    String[] arr = str.replaceAll("\r", "").split("\n");
    int _col = Integer.valueOf(proc.getM_ref()).intValue();

    if (arr.length <= Integer.parseInt(proc.getM_endpt0())) {
      html = new StringBuilder().append(html).append("<tr><td colspan='").append(_col).append("'>").append(escapeHtml(arr[arr.length > 1 ? 1 : 0])).append("</td>").toString();
      return html;
    }

    for (int i = Integer.parseInt(proc.getM_endpt0()); i < arr.length; i++) {
      if (i == Integer.parseInt(proc.getM_endpt0())) {
        html = new StringBuilder().append(html).append("<tr align=\"center\">").toString();
        html = html + "<td align='left' colspan='" + proc.getM_ref() + "'>" + escapeHtml(mngIP) + "</td>";
        html = html + "</tr>";
      }
      html = new StringBuilder().append(html).append("<tr align=\"center\">").toString();
      arr[i] = arr[i].replaceAll("\\s{2,25}", "\t");
      String[] _arr = arr[i].split("\t");
      if (_arr.length > _col) {
        _arr = arr[i].trim().split("\t");
      }
      for (int j = 0; j < _col; j++) {
        if (j >= _arr.length) {
          html = html + "<td></td>";
        } else
          html = new StringBuilder().append(html).append("<td>").append(escapeHtml(_arr[j])).append("</td>").toString();
      }
      html = html + "</tr>";
    }
    return html;
  }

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

    int times = count / 5;
    String output = "";
    if (times <= 0) {
      output = cmd(proc.getM_arg() + " -a -T system:" + blade + "\r");
    }
    else {
      output = cmd(proc.getM_arg() + " -f -T system:" + blade + "\r");
    }
    // Log lines are joined with a backspace character as separator
    String[] _arr = output.replaceAll("\r", "").split("\n");
    for (int j = 1; j < _arr.length; j++) {
      result = new StringBuilder().append(result).append(_arr[j]).append(String.valueOf('\b')).toString();
    }

    for (int i = 1; i < times; i++) {
      output = cmd(proc.getM_arg() + " -T system:" + blade + "\r");
      String[] _arr2 = output.replaceAll("\r", "").split("\n");
      for (int j = 1; j < _arr2.length; j++) {
        result = new StringBuilder().append(result).append(_arr2[j]).append(String.valueOf('\b')).toString();
      }

    }

    return result;
  }

  public String LogInfo_1(String impItem, int type, struct_procDetail proc_detailobj) {
    String result = "";
    String blade = "";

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
    String[] _arr = output.replaceAll("\r", "").split("\n");
    int _count = 0;
    for (int i = Integer.parseInt(proc.getM_endpt0()); i < _arr.length; i++) {
      _count++;
      if ((_count > count) && (type != 3)) break;
      result = new StringBuilder().append(result).append(_arr[i]).append(String.valueOf('\b')).toString();
    }
    return result;
  }
}
