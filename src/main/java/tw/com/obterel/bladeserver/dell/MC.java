/*
 * Controls a blade chassis through a ManagementInterface by sending text commands and parsing the
 * plain-text replies. connect opens a telnet session and then classifies the device from its
 * system-info reply, storing the result in the inherited ProductType that most later queries
 * consult. Each query builds one command line and sends it through execCommand, which trims the
 * reply and turns the session-limit and privilege replies into exceptions. The query then parses
 * the text either by fixed column offsets or by searching for labels. The DELL_POWEREDGE_1855 type
 * over telnet gets label-based parsing and its own command options, and other types get
 * column-based parsing. Most query methods hold IOException and InsufficientPrivilegeException
 * until their readers are closed and then rethrow them, while authentication and session-limit
 * failures are dropped, leaving a null or partial result.
 */
package tw.com.obterel.bladeserver.dell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.UnknownServiceException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.AuthenticationException;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import tw.com.obterel.bladeserver.BayEmptyException;
import tw.com.obterel.bladeserver.BayOutOfRangeException;
import tw.com.obterel.bladeserver.BladeBay;
import tw.com.obterel.bladeserver.InsufficientPrivilegeException;
import tw.com.obterel.bladeserver.ManagementInterface;
import tw.com.obterel.bladeserver.ManagementModule;
import tw.com.obterel.bladeserver.PowerStatus;
import tw.com.obterel.bladeserver.SessionMaxReachedException;
import tw.com.obterel.bladeserver.ssh.SshInterface;
import tw.com.obterel.bladeserver.telnet.TelnetInterface;

public class MC extends ManagementModule{

    /**
     * Reply texts that execCommand, the power methods and getBladeName compare with equals against
     * the whole trimmed reply, so a reply carrying any extra text does not match.
     */
    private final static String INSUFFICIENT_PRIVILEGE_MESSAGE           = "ERROR: Insufficient user privileges to perform operation.";
    private final static String MAX_SESSION_MESSAGE                      = "Limit of total connections allowed has been exceeded. Please try again later.";
    private final static String TARGET_BAY_EMPTY_MESSAGE                 = "ERROR: Unable to perform requested operation.";
    private final static String TARGET_BAY_OUT_OF_RANGE_MESSAGE          = "ERROR: The syntax of the command specified is not correct.";
    private static final String TARGET_INVALID_INDEX_VALUE_MESSAGE       = "ERROR: Invalid index value. Only index values 1 - 16 are permitted.";

    /**
     * Power-state words matched against reply text; "OFF" is contained in "Powering OFF" and "ON"
     * in "Powering ON", so the substring checks below must test the longer phrase before the
     * shorter word.
     */
    private static final String BLADE_POWER_UNKNOW                       = "N/A";
    private static final String BLADE_POWER_ON                           = "ON";
    private static final String BLADE_POWER_OFF                          = "OFF";
    private static final String BLADE_POWERING_OFF                       = "Powering OFF";
    private static final String BLADE_POWERING_ON                        = "Powering ON";

    /**
     * Text that isCmc looks for anywhere in the product-info reply.
     */
    private static final String CMC_ID                                   = "Chassis Management Controller";

    /**
     * the ManagementInterface object should solved before hand
     *
     * @param mi: ManagementInterface object
     */
    public MC(final ManagementInterface mi)  {
        // Hands the interface to the superclass; nothing is sent to the device until connect()
        // runs.
        super(mi);
    }

    /**
     * Connect to management interface
     *
     */
    @Override
    public void connect() throws IOException, AuthenticationException, InsufficientPrivilegeException {
        // Only telnet interfaces are accepted; any other interface type fails with
        // UnknownServiceException before anything is opened, and ConnectType is then left
        // unchanged.
        if (managementInterface instanceof TelnetInterface) {
            // Telnet Connection Type
            ConnectType = TELNET;
            // Timing is configured before open() is called; the unit of these numbers is whatever
            // setWaitTime and setLoginWaitTime define.
            managementInterface.setWaitTime(100L);
            managementInterface.setLoginWaitTime(400L);
            managementInterface.open();
        } else {
            throw new UnknownServiceException("Target device is not identified as an Chassis Management Controller");
        }

        // Classification uses the session just opened; a negative type means the system-info reply
        // matched no known model, so the session is closed before failing and ProductType stays
        // negative.
        ProductType = getProductType();
        if (ProductType < 0) {
            disconnect();
            throw new UnknownServiceException("Target device is not identified as an Chassis Management Controller");
        }
    }

    /**
     * check current user is administrator
     *
     * @return boolean: true it is a administrator. Otherwise, false.
     */
    private boolean isAdministrator() throws IOException, AuthenticationException {
        // Walks user slots from index 1 upward, one config query per slot, until a reply contains
        // an error marker. It looks for the slot whose user-name line matches the connected user
        // and whose privilege line holds the literal mask checked below.
        boolean result = false;
        StringReader reader = null;
        BufferedReader breader = null;
        int index = 1;
        String content = null;

        try {
            while (true) {
                // getconfig -g cfgUserAdmin -i <User ID>
                content = this.execCommand("racadm getconfig -g cfgUserAdmin -i " + index++);
                // index++ advances after each query, so slots 1, 2, 3 and onward are asked in
                // turn.
                if (content == null) {
                    break;
                }

                // An error reply is taken as the end of the user table, which ends the scan with
                // false.
                if (content.indexOf("ERROR:") > -1) {
                    break;
                }

                // get the user name from the ConnectInfo of managementInterace
                final SshInterface ssh = (SshInterface)(this.managementInterface);
                // Slots belonging to other users are skipped without being read line by line.
                if (content.indexOf("cfgUserAdminUserName=" + ssh.getConnInfo().getUserName()) < 0) {
                    continue;
                }

                reader = new StringReader(content);
                breader = new BufferedReader(reader);

                // Only the matching slot's reply is scanned; the first privilege line holding the
                // mask returns true at once, and the finally block still closes both readers.
                while (breader.ready()) {
                    final String line = breader.readLine();
                    if (line == null) {
                        break;
                    }

                    // check administrator
                    if (line.indexOf("cfgUserAdminPrivilege=") >= 0 && line.indexOf("0x00000fff") > -1) {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
        } finally {
            if (breader != null) {
                breader.close();
                breader = null;
            }

            if (reader != null) {
                reader.close();
                reader = null;
            }
        }

        // Reached when the table ends without a match, or when any exception inside the loop was
        // swallowed by the empty catch.
        return result;
    }

    /**
     * check if is a cmc device
     *
     * @return boolean: true it is a cmc. Otherwise, false.
     */
    private boolean isCmc() throws IOException, AuthenticationException {
        // Sends one product-info query and reports whether CMC_ID occurs anywhere in the reply;
        // any of the four checked failures from execCommand gives false.
        boolean result = false;
        String content = null;

        try {
            // get Target CMC type
            content = this.execCommand("racadm getconfig -g idRacInfo -o idRacProductInfo");
            if (content.indexOf(CMC_ID) != -1) {
                result = true;
            }
        } catch (IOException | AuthenticationException | SessionMaxReachedException | InsufficientPrivilegeException ex) {
        }

        return result;
    }

    /**
     * Disconnect Management Interface
     *
     */
    @Override
    public void disconnect(){
        // Only closes the interface; ProductType and ConnectType keep the values set by connect.
        this.managementInterface.close();
    }

    /**
     * get CMC Type
     *
     * @return cmc type
     */
    @Override
    public int getProductType() throws IOException, InsufficientPrivilegeException {
        // Narrows the system-info reply in steps: cut to the chassis section, then to its System
        // Model line, then take the text between the first '=' and the next newline. For example,
        // a line "System Model = M  " yields "M". Any missing label, a missing '=' or newline, or
        // any exception gives -1.
        String subcommand = "getsysinfo";
        String command = String.format("racadm %s", subcommand);
        int position = -1;
        int separator = -1;
        String content = null;

        try {
            content = this.execCommand(command);

            if ((position=content.indexOf("Chassis Information:")) < 0) {
                return -1;
            }
            // Cutting at each label before the next search keeps the search inside the chassis
            // section, so a System Model line from an earlier section is not picked.
            content = content.substring(position);

            if ((position=content.indexOf("System Model")) < 0) {
                return -1;
            }
            content = content.substring(position);

            if ((separator=content.indexOf("=")) < 0) {
                return -1;
            }
            if ((position=content.indexOf("\n")) < 0) {
                return -1;
            }

            // trim also removes a carriage return that sits before the newline.
            content = content.substring(separator+1, position).trim();

            // CMC Type
            if (content.indexOf("PowerEdge M1000e") > -1) {
                return DELL_POWEREDGE_M1000E;
            }

            if (content.indexOf("Dell Modular Server Enclosure") > -1) {
                return DELL_POWEREDGE_1855;
            }
        } catch (Exception ex) {
        }

        // unknown
        return -1;
    }

    /**
     * Get the chassis name
     *
     * @return chassis name
     */
    @Override
    public String getChassisName() throws IOException, InsufficientPrivilegeException {
        // Uses one of two command forms. Other types send getchassisname and take the first reply
        // line. The 1855 type over telnet instead parses the Chassis Name label out of the
        // getsysinfo -c reply.
        String result = null;
        StringReader reader = null;
        BufferedReader breader = null;
        IOException ioException = null;
        InsufficientPrivilegeException ipException = null;

        // Any type other than DELL_POWEREDGE_1855, including the -1 of an unrecognised device,
        // takes this path.
        if (ProductType != DELL_POWEREDGE_1855) {
            String subcommand = "getchassisname";
            String command = String.format("racadm %s", subcommand);
            try {
                String content = this.execCommand(command);
                reader = new StringReader(content);
                breader = new BufferedReader(reader);

                // When the first line equals the sent command text exactly, it is skipped and the
                // name is read from the next line.
                String str = breader.readLine();             // 준비작업
                if (str.equals(command))
                    str = breader.readLine();

                result = str.trim();
            } catch (IOException ex) {
                ioException = ex;
            } catch (AuthenticationException ex) {
            } catch (InsufficientPrivilegeException ex) {
                ipException = ex;
            } catch (SessionMaxReachedException ex) {
            } finally {
                if (breader != null) {
                    breader.close();
                    breader = null;
                }

                if (reader != null) {
                    reader.close();
                    reader = null;
                }
            }
            // Saved exceptions are rethrown only after finally has closed the readers;
            // authentication and session-limit failures are dropped, so the method returns null
            // for them.
            if (ioException != null) {
                throw ioException;
            } else if (ipException != null) {
                throw ipException;
            }
        } else {
            // For the 1855 type on a non-telnet connection neither branch runs and null is
            // returned.
            if (ConnectType==TELNET&&ProductType==DELL_POWEREDGE_1855) {
                String subcommand = "getsysinfo";
                String command = String.format("racadm %s -c", subcommand);
                try {
                    int position;
                    int separator;
                    String content = this.execCommand(command);
                    if ((position=content.indexOf("Chassis Information:")) < 0) {
                        throw new IOException("Execute command failed");
                    }
                    content = content.substring(position);
                    if ((position=content.indexOf("Chassis Name=")) < 0) {
                        throw new IOException("Execute command failed");
                    }
                    content = content.substring(position);
                    if ((separator=content.indexOf("=")) < 0) {
                        throw new IOException("Execute command failed");
                    }
                    if ((position=content.indexOf("\n")) < 0) {
                        throw new IOException("Execute command failed");
                    }
                    // lastIndexOf looks back from the newline within the name line; when a
                    // carriage return is found, position-1 drops the last character. For example,
                    // "Chassis Name=Rack1\r\n" gives "Rack1".
                    if (content.lastIndexOf("\r",position) > -1)
                        result = content.substring(separator+1, position-1).trim();                  // 取 所在 Chassis Name 位置
                    else
                        result = content.substring(separator+1, position).trim();                  // 取 所在 Chassis Name 位置
                } catch (Exception ex) {
                    // Every failure in this branch, including the label checks above and privilege
                    // errors, is rethrown as a plain IOException that keeps only the message.
                    ioException = new IOException(ex.getMessage());
                } finally {
                    if (breader != null) {
                        breader.close();
                        breader = null;
                    }

                    if (reader != null) {
                        reader.close();
                        reader = null;
                    }
                }
                if (ioException != null) {
                    throw ioException;
                } else if (ipException != null) {
                    throw ipException;
                }
            }
        }

        return result;
    }


    /**
     * get chassis temperatures information
     *
     * @return temperatures information
     */
    @Override
    public TableModel getTemperature() throws IOException, InsufficientPrivilegeException {
        // Builds a four-column table from the sensor reply by fixed positions. One leading line,
        // nine summary lines and one blank line are skipped, the twelfth line supplies the
        // headers, and each following non-blank line becomes a row.
        DefaultTableModel temperatureInfo = null;
        String subcommand = "getsensorinfo";
        String command = String.format("racadm %s", subcommand);
        StringReader reader = null;
        BufferedReader breader = null;
        IOException ioException = null;
        InsufficientPrivilegeException ipException = null;

        try {
            String content = this.execCommand(command);
            reader = new StringReader(content);
            breader = new BufferedReader(reader);

            String str = breader.readLine();             // 準備作業

            //--- 各類型資訊概述 --------------------------------------------------------------
            //
            //賃  型......設備............描述.........................逾限值/警告值/失敗範圍
            //
            //-------------------------------------------------------------------------------
            for (int i=0; i<9; i++) {             // 資訊概述
                str = breader.readLine();
            }

            str = breader.readLine();          // 跳過空白行

            str = breader.readLine();
            // Titles are cut from columns 1-7, 46-51, 61-67 and 76-80, so the header line must be
            // at least 81 characters long or substring throws an unchecked exception.
            final String temperatureTitle1 = str.substring(1, 8).trim();             // 類型
            final String temperatureTitle2 = str.substring(46, 52).trim();         // 逾限值
            final String temperatureTitle3 = str.substring(61, 68).trim();         // 逾下限值
            final String temperatureTitle4 = str.substring(76, 81).trim();         // 逾上限值

            temperatureInfo = new DefaultTableModel();
            temperatureInfo.addColumn(temperatureTitle1);
            temperatureInfo.addColumn(temperatureTitle2);
            temperatureInfo.addColumn(temperatureTitle3);
            temperatureInfo.addColumn(temperatureTitle4);

            //  sCPU CPU0 Temp        35C               4C                        90C
            for (str = breader.readLine(); str != null && str.trim().length() > 0; str = breader.readLine()) {
                // Padding to 89 characters lets the fixed cuts up to column 88 succeed; for
                // example, an 80-character row gains nine spaces so substring(75, 89) still works.
                str = String.format("%-89s", str);                                // the reply's last line comes trimmed
                // Row columns are 0-13, 45-58, 60-73 and 75-88, which differ slightly from the
                // header cuts above.
                final String temperature1 = str.substring( 0, 14).trim();             // 類型
                final String temperature2 = str.substring(45, 59).trim();         // 逾限值
                final String temperature3 = str.substring(60, 74).trim();         // 逾下限值
                final String temperature4 = str.substring(75, 89).trim();         // 逾上限值

                temperatureInfo.addRow(new String[ ] {temperature1, temperature2, temperature3, temperature4});
            }
        } catch (IOException ex) {
            ioException = ex;
        } catch (AuthenticationException ex) {
        } catch (InsufficientPrivilegeException ex) {
            ipException = ex;
        } catch (SessionMaxReachedException ex) {
        } finally {
            if (breader != null) {
                breader.close();
                breader = null;
            }

            if (reader != null) {
                reader.close();
                reader = null;
            }
        }

        // Same deferred rethrow as getChassisName; a dropped authentication or session-limit
        // failure returns null because the table was never created.
        if (ioException != null) {
            throw ioException;
        } else if (ipException != null) {
            throw ipException;
        }
        return temperatureInfo;
    }

    /**
     * get chassis Voltage information
     *
     * @return voltage information
     */
    @Override
    public TableModel getVoltage() throws IOException, InsufficientPrivilegeException {
        // Always throws the unchecked UnsupportedOperationException, not one of the declared
        // checked exceptions.
        throw new UnsupportedOperationException("CMC not support getVoltage().");
    }

    @Override
    public void ChassisPowerOn() {
        // Uses the "-m chassis" form whatever the ProductType, unlike chassisPowerControl;
        // failures are printed to standard output and not rethrown.
        String subcommand = "chassisaction -m chassis powerup";
        String command = String.format("racadm %s", subcommand);
        try {
            this.execCommand(command);
        } catch (Exception ex) {
            System.out.println(ex.getClass().toString());
            System.out.println(ex.toString());
        }
    }

    @Override
    public void ChassisPowerOff() {
        // Same shape as ChassisPowerOn with the powerdown action; failures are only printed.
        String subcommand = "chassisaction -m chassis powerdown";
        String command = String.format("racadm %s", subcommand);
        try {
            this.execCommand(command);
        } catch (Exception ex) {
            System.out.println(ex.getClass().toString());
            System.out.println(ex.toString());
        }
    }

    /**
     * get Chassis power status
     *
     * @return PowerStatus
     */
    @Override
    public PowerStatus getChassisStatus() throws IOException {
        // Scans the module-info reply for the first line containing "Chassis", exactly seven
        // spaces and "Present", and maps the power words found on that line to a PowerStatus.
        String subcommand = "getmodinfo";
        String command = String.format("racadm %s", subcommand);
        StringReader reader = null;
        BufferedReader breader = null;
        String content = null;

        try {
            content = this.execCommand(command);
            reader = new StringReader(content);
            breader = new BufferedReader(reader);

            // StringReader reports ready even at the end of its text, so the loop actually ends on
            // the null from readLine.
            while (breader.ready()) {
                String line = breader.readLine();
                if (line == null)
                    break;

                // check the 'Chassis' line like : Chassis       Present    1.0-1.0    N/A        N/A        N/A        Powering OFF         N/A                   Check Card  Seating
                if (line.indexOf("Chassis       Present") <= -1)
                    continue;

                // "Powering OFF" is tested before "OFF" because it contains that word; likewise
                // "Powering ON" comes before "ON".
                if (line.indexOf(BLADE_POWERING_OFF) > -1) {
                    return PowerStatus.POWERING_OFF;
                } else if (line.indexOf(BLADE_POWER_OFF) > -1) {
                    return PowerStatus.OFF;
                } else if (line.indexOf(BLADE_POWERING_ON) > -1) {
                    return PowerStatus.POWERING_ON;
                } else if (line.indexOf(BLADE_POWER_ON) > -1) {
                    return PowerStatus.ON;
                }

                // The first chassis line decides the result; a line with none of the known words
                // gives UNKNOWN without reading further.
                return PowerStatus.UNKNOWN;
            }
        } catch (Exception ex) {
            // Any failure, including the privilege and session-limit exceptions from execCommand,
            // is printed and rethrown wrapped in one IOException.
            System.out.println(ex.getClass().toString());
            System.out.println(ex.toString());

            throw new IOException(ex);
        } finally {
            if (breader != null) {
                breader.close();
                breader = null;
            }

            if (reader != null) {
                reader.close();
                reader = null;
            }
        }

        // Reached when the reply holds no chassis line.
        return PowerStatus.UNKNOWN;
    }

    /**
     * Get Blade information list
     *
     * <pre>Procedure:<br/>
     * - get the blade index, name, model and power status.
     * </pre>
     *
     * @return blade information list
     */
    @Override
    public List<BladeBay> getBladeBays() throws IOException, InsufficientPrivilegeException {
        // Runs one module-info query and builds one BladeBay per server line, then passes the list
        // through renewUUID. For other types it skips a fixed 25 lines and cuts each remaining
        // line by column. For the 1855 type over telnet it reads each line containing "Server-"
        // and takes slot, status, serial and power from fixed offsets.
        String subcommand = "getmodinfo";
        final List<BladeBay> bladeBays = new ArrayList<BladeBay>();
        String command = String.format("racadm %s", subcommand);
        StringReader reader = null;
        BufferedReader breader = null;
        IOException ioException = null;
        InsufficientPrivilegeException ipException = null;

        try {
            String content = this.execCommand(command);

            if (ProductType != DELL_POWEREDGE_1855) {
                reader = new StringReader(content);
                breader = new BufferedReader(reader);

                String str = breader.readLine();             // 準備作業
                str = breader.readLine();             // 端首

                //--- 各類型資訊概述 --------------------------------------------------------------
                //
                //賃  型......設備............描述.........................逾限值/警告值/失敗範圍
                //
                //-------------------------------------------------------------------------------
                for (int i=0; i<9; i++) {             // 資訊概述
                    str = breader.readLine();
                }

                //實體布局
                //IO Slot Status   3 Fabric B1 Fabric B 1 [0%][0rpm]   A1 Switches OK CMC 1
                //IO Slot Status   4 Fabric B2 Fabric B 2 [0%][0rpm]   A2 Switches OK CMC 1
                //IO Slot Status   5 Fabric C1 Fabric C 1 [0%][0rpm]   A1 Switches OK CMC 1
                //IO Slot Status   6 Fabric C2 Fabric C 2 [0%][0rpm]   A2 Switches OK CMC 1
                for (int i=0; i<6; i++) {
                    str = breader.readLine();
                }

                //CMC Status      1 ACTIVE     CMC 1 [0%]
                //CMC Status      2 STANDBY    CMC 2 [12233%]
                for (int i=0; i<2; i++) {
                    str = breader.readLine();
                }

                // further lines before the server data lines
                for (int i=0; i<6; i++) {
                    str = breader.readLine();
                }

                //Server Status  02 N/A        N/A               0.0-0.0    N/A        N/A        N/A        N/A                     N/A       N/A         N/A
                //Server Status  04 N/A        N/A               0.0-0.0    N/A        N/A        N/A        N/A                     N/A       N/A         N/A
                BladeBay bladeBay = null;
                // Every line after the 25 skipped lines, other than KVM lines, is treated as a
                // server line, so each must carry a numeric slot in columns 7-14 or parseInt
                // throws.
                while (breader.ready()) {
                    str = breader.readLine();
                    if (str == null)
                        break;
                    if (str.indexOf("KVM") > -1)
                        continue;
                    String bladeIndex = null;
                    String bladeStatus = null;                         // Blade 狀態
                    String bladeModelName = null;

                    String UNKNOWN = "Not Present";
                    // Columns are slot 7-14, status 16-30 and model 64-78; a line shorter than 79
                    // characters makes substring throw.
                    bladeIndex = str.substring( 7, 15).trim();             // Blade 位置
                    bladeStatus = str.substring(16, 31).trim();
                    bladeModelName = str.substring(64, 79).trim();

                    int blade_Idx = Integer.parseInt(bladeIndex);
                    // Only the exact status text "Not Present" marks a bay empty; any other status
                    // counts as mounted.
                    boolean mounted = !bladeStatus.equals(UNKNOWN);
                    String bladename = null;
                    if (mounted){
                        // Each mounted bay costs two more commands, one for its slot name and one
                        // for its power state, so the command count grows with the number of
                        // mounted blades.
                        bladename = getBladeName(blade_Idx);
                        bladeBay = new BladeBay(blade_Idx, mounted, bladename, bladeModelName);
                        try {
                            // A failed power query is ignored and does not stop the list;
                            // setstatus is simply not called for that bay.
                            bladeBay.setstatus(getBladePowerStatus(bladeBay));
                        } catch (Exception ex) {
                        }
                    }
                    else
                        bladeBay = new BladeBay(blade_Idx, mounted, "", "");
                    bladeBays.add(bladeBay);
                }
            } else 
            {
                // For the 1855 type on a non-telnet connection nothing is parsed and an empty list
                // goes to renewUUID.
                if (ConnectType==TELNET&&ProductType==DELL_POWEREDGE_1855) {
                    // format:
                    // Server Module Health Table
                    // Slot  Name             IP Address    Status    Power     Slot Type    Product ID
                    reader = new StringReader(content);                                 // 読み込んだデータをreaderに格納
                    breader = new BufferedReader(reader);                               // readerをbreaderで包む

                    BladeBay bladeBay = null;
                    while (breader.ready()) {                                           // readyでなくなるまで反復する
                        String line = breader.readLine();                               // line 行を読み出す。
                        if (line == null)                                               // lineがnulだった場合、whileを抜ける
                            break;

                        if (line.indexOf("KVM") > -1) 
                            continue;

                        // 分析欄位
                        String Slot_index = null;
                        String Slot_Status = null;
                        String Slot_Serial = null;
                        String UNKNOWN = "Not Present";

                        // Lines without "Server-" are skipped; the slot is the four characters
                        // after it, trimmed, so "Server-3   " gives 3.
                        final int idx1 = line.indexOf("Server-");                                                        // 目前 位置
                        if (idx1==-1)
                            continue;
                        Slot_index = line.substring(idx1+7, idx1+11).trim();                               // Blade 位置
                        // Status comes from absolute columns 27-41 and the serial from column 61
                        // to the end, regardless of where "Server-" was found.
                        Slot_Status = line.substring(27, 42).trim();                        // Blade 狀態
                        Slot_Serial = line.substring(61).trim();

                        int blade_Idx = Integer.parseInt(Slot_index);
                        // A bay counts as mounted unless its status mentions "Absent" or "Not
                        // Present".
                        boolean mounted = Slot_Status.indexOf("Absent") ==-1&&Slot_Status.indexOf(UNKNOWN) ==-1;
                        if (mounted){
                            // The serial text fills the fourth constructor argument, the position
                            // the other branch fills with the model name.
                            bladeBay = new BladeBay(blade_Idx,mounted, "", Slot_Serial);
                        } else {
                            bladeBay = new BladeBay(blade_Idx,mounted, "", "");
                        }

                        // The power word is the ten characters starting at column 43; it is mapped
                        // to a PowerStatus, anything unrecognised becomes UNKNOWN, and setstatus
                        // failures are ignored.
                        String power1 = line.substring(43, 43+10).trim();
                        if(power1.indexOf(BLADE_POWERING_ON) >-1) {
                            try {
                                bladeBay.setstatus(PowerStatus.POWERING_ON);
                            } catch (Exception ex) {
                            }
                        } else if(power1.indexOf(BLADE_POWERING_OFF) >-1) {
                            try {
                                bladeBay.setstatus(PowerStatus.POWERING_OFF);
                            } catch (Exception ex) {
                            }
                        } else if(power1.indexOf(BLADE_POWER_OFF) >-1) {
                            try {
                                bladeBay.setstatus(PowerStatus.OFF);
                            } catch (Exception ex) {
                            }
                        } else if(power1.indexOf(BLADE_POWER_ON) >-1) {
                            try {
                                bladeBay.setstatus(PowerStatus.ON);
                            } catch (Exception ex) {
                            }
                        } else {
                            try {
                                bladeBay.setstatus(PowerStatus.UNKNOWN);
                            } catch (Exception ex) {
                            }
                        }

                        bladeBays.add(bladeBay);
                    }
                }
            }
        } catch (IOException ex) {
            ioException = ex;
        } catch (AuthenticationException ex) {
        } catch (InsufficientPrivilegeException ex) {
            ipException = ex;
        } catch (SessionMaxReachedException ex) {
        } finally {
            if (breader != null) {
                breader.close();
                breader = null;
            }

            if (reader != null) {
                reader.close();
                reader = null;
            }
        }
        // Deferred rethrow after the readers are closed; an IOException from getBladeName inside
        // the loop also ends up here and discards the partial list.
        if (ioException != null) {
            throw ioException;
        } else if (ipException != null) {
            throw ipException;
        }

        // Reached with an empty list when the module-info query hit an authentication or
        // session-limit failure, since those are dropped above.
        return renewUUID(bladeBays);
    }

    public String getBladeName(int bladeIdx) throws IOException, InsufficientPrivilegeException
    {
        // Asks for the slot name of one bay and returns the trimmed first reply line, or the
        // second line when the first equals the sent command.
        String bladeName = null;
        String subcommand = "getslotname";
        String command = String.format("racadm %s -i %d", subcommand, bladeIdx);
        StringReader reader = null;
        BufferedReader breader = null;
        IOException ioException = null;
        InsufficientPrivilegeException ipException = null;

        try {
            String content = this.execCommand(command);
            reader = new StringReader(content);
            breader = new BufferedReader(reader);

            String str = breader.readLine();             // 準備作業
            if (str.equals(command)) {
                str = breader.readLine();
            }
            bladeName = str.trim();    
            // The whole trimmed reply must equal the invalid-index text to count as an error; a
            // match raises IOException, so the name read above is not returned.
            if (content.equals(TARGET_INVALID_INDEX_VALUE_MESSAGE)) 
                throw new IOException("TARGET_INVALID_INDEX_VALUE_MESSAGE");
        } catch (IOException ex) {
            ioException = ex;
        } catch (AuthenticationException ex) {
        } catch (InsufficientPrivilegeException ex) {
            ipException = ex;
        } catch (SessionMaxReachedException ex) {
        } finally {
            if (breader != null) {
                breader.close();
                breader = null;
            }

            if (reader != null) {
                reader.close();
                reader = null;
            }
        }
        // Dropped authentication or session-limit failures leave bladeName null, and null is what
        // getBladeBays then stores for that bay.
        if (ioException != null) {
            throw ioException;
        } else if (ipException != null) {
            throw ipException;
        }

        return bladeName;
    }


    /**
     * get Blade Temperature information list
     *
     * @return blade temperature information
     */
    @Override
    public TableModel getBladeTemperature(final BladeBay bladeBay) throws IOException, BayEmptyException, BayOutOfRangeException, InsufficientPrivilegeException {
        // Always throws the unchecked UnsupportedOperationException.
        throw new UnsupportedOperationException("CMC not support getBladeTemperature(BladeBay bladeBay).");
    }

    /**
     * get Blade Voltage information list
     *
     * @return blade voltage information
     */
    @Override
    public TableModel getBladeVoltage(final BladeBay bladeBay) throws IOException, BayEmptyException, BayOutOfRangeException, InsufficientPrivilegeException {
        throw new UnsupportedOperationException("CMC not support getBladeVoltage(BladeBay bladeBay).");
    }

    /**
     * return all blades owning the management module
     *
     * @return all blades owning mt
     */
    @Override
    public List<BladeBay> getMTOwners() throws IOException, InsufficientPrivilegeException {
        // Always throws the unchecked UnsupportedOperationException.
        throw new UnsupportedOperationException("CMC not support getMTOwners().");
    }

    /**
     * set the blade owning the management module
     */
    @Override
    public void setMTOwner (final BladeBay bladeBay) throws IOException, BayEmptyException, BayOutOfRangeException, InsufficientPrivilegeException {
        // Always throws the unchecked UnsupportedOperationException.
        throw new UnsupportedOperationException("CMC not support setMTOwner(BladeBay bladeBay).");
    }

    /**
     * set the blades owning the management module; does nothing on a CMC
     */
    @Override
    public void setMTOwners(final List<BladeBay> slotIndex) throws IOException, BayEmptyException, BayOutOfRangeException, InsufficientPrivilegeException {
    }

    @Override
    public String getChassisUuid() throws IOException, InsufficientPrivilegeException
    {
        // Reads the service-tag reply. Other types take the second line from character 9 onward.
        // The 1855 type over telnet takes the text after the "Chassis:" label up to the end of
        // that same line.
        String result = null;
        String subcommand = "getsvctag";
        String command = String.format("racadm %s", subcommand);
        StringReader reader = null;
        BufferedReader breader = null;
        IOException ioException = null;
        InsufficientPrivilegeException ipException = null;

        try {
            String content = this.execCommand(command);

            if (ProductType != DELL_POWEREDGE_1855) {
                reader = new StringReader(content);
                breader = new BufferedReader(reader);

                String str = breader.readLine();             // 準備作業

                str = breader.readLine();
                // substring(9) drops the first nine characters and trim removes the spacing, so a
                // line "AAAAAAAAA  T1" yields "T1"; a second line shorter than nine characters
                // makes substring throw.
                result = str.substring(9).trim();       

                for (int i=0; i<6; i++) {             
                    str = breader.readLine();
                }
            } else
            {
                if (ConnectType==TELNET&&ProductType==DELL_POWEREDGE_1855) {
                    //chassis> getsvctag
                    //Chassis:
                    //Service Tag                          = ...
                    int position = -1;

                    // value starts at "Chassis:", which is 8 characters long, so substring(8, ...)
                    // begins right after the colon. For example, "Chassis: ABC\r\n" has its
                    // newline at 13 and gives substring(8, 12), " ABC", trimmed to "ABC".
                    if ((position=content.indexOf("Chassis:")) > -1) {   
                        String value = content.substring(position);
                        position = value.indexOf("\n");

                        if (position > -1) {
                            if (value.lastIndexOf("\r",position) > -1)
                                result = value.substring(8, position-1).trim();
                            else
                                result = value.substring(8, position).trim();
                        }
                    }
                } 
            }

        } catch (IOException ex) {
            ioException = ex;
        } catch (AuthenticationException ex) {
        } catch (InsufficientPrivilegeException ex) {
            ipException = ex;
        } catch (SessionMaxReachedException ex) {
        } finally {
            if (breader != null) {
                breader.close();
                breader = null;
            }

            if (reader != null) {
                reader.close();
                reader = null;
            }
        }

        // Dropped authentication or session-limit failures, or a reply without the label, leave
        // the result null.
        if (ioException != null) {
            throw ioException;
        } else if (ipException != null) {
            throw ipException;
        }

        return result;
    }

    private PowerStatus getBladePowerStatus(final BladeBay bladeBay) throws IOException, BayEmptyException, BayOutOfRangeException, InsufficientPrivilegeException {
        // Other types query one bay with the powerstatus action and read only the first reply
        // line. The 1855 type over telnet fetches the whole power table with getpbinfo and picks
        // that bay's row. result stays null when no row matches, or when the 1855 type runs on a
        // non-telnet connection.
        PowerStatus result = null;
        String subcommand = "powerstatus";
        String serveraction = "serveraction";
        // The per-bay form is the default; only the 1855-over-telnet case replaces it with the
        // table query.
        String command = String.format("racadm %s -m server-%d %s", serveraction, bladeBay.getBayIndex(), subcommand);
        if (ProductType != DELL_POWEREDGE_1855) {
            command = String.format("racadm %s -m server-%d %s", serveraction, bladeBay.getBayIndex(), subcommand);
        } 
        else if (ConnectType==TELNET&&ProductType==DELL_POWEREDGE_1855) {
            command = String.format("racadm %s ", "getpbinfo");
        }

        StringReader reader = null;
        BufferedReader breader = null;
        String content = null;
        IOException ioException = null;
        InsufficientPrivilegeException ipException = null;
        String str;

        try {
            content = this.execCommand(command);
            if (ProductType != DELL_POWEREDGE_1855) {
                // An out-of-range reply is recognised only when it equals the whole trimmed text.
                if (content.equals(TARGET_BAY_OUT_OF_RANGE_MESSAGE)) 
                    throw new BayOutOfRangeException("TARGET_BAY_OUT_OF_RANGE_MESSAGE");

                reader = new StringReader(content);
                breader = new BufferedReader(reader);

                str = breader.readLine();

                // equals compares the whole first line, so any extra words on it give UNKNOWN.
                if (BLADE_POWER_ON.equals(str)) {
                    return PowerStatus.ON;
                } else if (BLADE_POWER_OFF.equals(str)) {
                    return PowerStatus.OFF;
                } else if (BLADE_POWERING_OFF.equals(str)) {
                    return PowerStatus.POWERING_OFF;
                } else if (BLADE_POWERING_ON.equals(str)) {
                    return PowerStatus.POWERING_ON;
                } else {
                    return PowerStatus.UNKNOWN;
                }
            } else
            {
                if (ConnectType==TELNET&&ProductType==DELL_POWEREDGE_1855) {
                    //chassis> getpbinfo
                    //Server Module Power Consumption Table
                    reader = new StringReader(content);                                 // 読み込んだデータをreaderに格納
                    breader = new BufferedReader(reader);                               // readerをbreaderで包む
                    // Without the table title the reply is treated as a failed command.
                    if (content.indexOf("Server Module Power Consumption Table") == -1) {
                        throw new IOException("Execute command failed");
                    }

                    while (breader.ready()) {                                           // readyでなくなるまで反復する
                        String line = breader.readLine();                               // 行を読み出す
                        if (line == null)
                            break;
                        // The text check is followed by an exact slot comparison on columns 7-8.
                        // Searching for Server-1 therefore finds "Server-10" but rejects it,
                        // because "10" is not 1.
                        if (line.indexOf("Server-"+bladeBay.getBayIndex()) == -1)
                            continue;
                        if (Integer.parseInt(line.substring( 7, 9).trim()) != bladeBay.getBayIndex())
                            continue;

                        // Status is columns 22-34; the loop does not stop at a match, so the last
                        // matching row decides the result.
                        String status =  line.substring(22, 35).trim();


                        if (BLADE_POWER_ON.equals(status)) {
                            result =  PowerStatus.ON;
                        } else if (BLADE_POWER_OFF.equals(status)) {
                            result =  PowerStatus.OFF;
                        } else if (BLADE_POWERING_OFF.equals(status)) {
                            result =  PowerStatus.POWERING_OFF;
                        } else if (BLADE_POWERING_ON.equals(status)) {
                            result =  PowerStatus.POWERING_ON;
                        } else {
                            result =  PowerStatus.UNKNOWN;
                        }

                    }
                }

            }
        } catch (IOException ex) {
            ioException = ex;
        } catch (AuthenticationException ex) {
        } catch (InsufficientPrivilegeException ex) {
            ipException = ex;
        } catch (SessionMaxReachedException ex) {
        } finally {
            if (breader != null) {
                breader.close();
                breader = null;
            }

            if (reader != null) {
                reader.close();
                reader = null;
            }
        }

        if (ioException != null) {
            throw ioException;
        } else if (ipException != null) {
            throw ipException;
        }

        return result;
    }


    @Override
    public int powerOn(final int slotIndex) {
        // Returns 0 when powerControl completes and -1 for any exception, including bay-empty and
        // out-of-range errors. Authentication and session-limit failures are dropped inside
        // powerControl and therefore still give 0.
        String action = "powerup";      // powerdown, powercycle, powerup, powerstatus
        int ret = 0;
        try {
            powerControl(slotIndex, action);
        } catch (Exception ex) {
            ret = -1;
        }

        return ret;
    }

    @Override
    public int powerOff(final int slotIndex) {
        // Same 0 or -1 result rule as powerOn, with the powerdown action word.
        String action = "powerdown";
        int ret = 0;
        try {
            powerControl(slotIndex, action);
        } catch (Exception ex) {
            ret = -1;
        }

        return ret;
    }

    @Override
    public int powerSoftoff(final int slotIndex) {
        // The graceshutdown action word is passed through unchanged; same 0 or -1 result rule as
        // powerOn.
        String action = "graceshutdown";
        int ret = 0;
        try {
            powerControl(slotIndex, action);
        } catch (Exception ex) {
            ret = -1;
        }

        return ret;
    }

    @Override
    public int powerRestart(final int slotIndex) {
        // The powercycle action word is passed through; same 0 or -1 result rule as powerOn.
        String action = "powercycle";
        int ret = 0;
        try {
            powerControl(slotIndex, action);
        } catch (Exception ex) {
            ret = -1;
        }

        return ret;
    }

    private void powerControl(int bladeIdx, String controlType) throws IOException, BayEmptyException, BayOutOfRangeException, InsufficientPrivilegeException {
        // Other types address the bay with "-m server-N" and the 1855 type over telnet with "-s
        // server-N". For example, bay 3 on another type with powerup sends "... serveraction -m
        // server-3 powerup".
        String subcommand = controlType;
        String serveraction = "serveraction";

        String command = String.format("racadm %s -m server-%d %s", serveraction, bladeIdx, subcommand);
        if (ProductType != DELL_POWEREDGE_1855) {
           command = String.format("racadm %s -m server-%d %s", serveraction, bladeIdx, subcommand);
        } 
        else if (ConnectType==TELNET&&ProductType==DELL_POWEREDGE_1855) {
           command = String.format("racadm %s -s server-%d %s", serveraction, bladeIdx, subcommand);
        }

        String content = null;
        IOException ioException = null;
        InsufficientPrivilegeException ipException = null;

        try {
            content = this.execCommand(command);

            // Only replies equal to the bay-empty or out-of-range text become exceptions; any
            // other reply text counts as success.
            if (content.equals(TARGET_BAY_EMPTY_MESSAGE)) 
                    throw new BayEmptyException("TARGET_BAY_EMPTY_MESSAGE");
            else if (content.equals(TARGET_BAY_OUT_OF_RANGE_MESSAGE)) 
                    throw new BayOutOfRangeException("TARGET_BAY_OUT_OF_RANGE_MESSAGE");

        } catch (IOException ex) {
            ioException = ex;
        } catch (AuthenticationException ex) {
        } catch (InsufficientPrivilegeException ex) {
            ipException = ex;
        } catch (SessionMaxReachedException ex) {
        }

        // No readers are opened here, so the saved exceptions are rethrown without any cleanup.
        if (ioException != null) {
            throw ioException;
        } else if (ipException != null) {
            throw ipException;
        }
    }

    /**
     * Throwing variants of chassis power control, unlike ChassisPowerOn and ChassisPowerOff, which
     * only print failures; all three of these share chassisPowerControl.
     */
    public void chassisPowerOn() throws IOException, BayEmptyException, BayOutOfRangeException, InsufficientPrivilegeException{
        chassisPowerControl("powerup");    
    }

    public void chassisPowerOff() throws IOException, BayEmptyException, BayOutOfRangeException, InsufficientPrivilegeException{
        chassisPowerControl("powerdown");    
    }

    public void chassisPowerRestart() throws IOException, BayEmptyException, BayOutOfRangeException, InsufficientPrivilegeException{
        chassisPowerControl("powercycle");    
    } 

    private void chassisPowerControl(String controlType) throws IOException, BayEmptyException, BayOutOfRangeException, InsufficientPrivilegeException {
        String subcommand = "chassisaction";

        // Other types send chassisaction with the action word alone, and the 1855 type over telnet
        // adds "-m chassis" before it.
        String command = String.format("racadm %s %s", subcommand, controlType);
        if (ProductType != DELL_POWEREDGE_1855) {
           command = String.format("racadm %s %s", subcommand, controlType);
        } 
        else if (ConnectType==TELNET&&ProductType==DELL_POWEREDGE_1855) {
           command = String.format("racadm %s -m chassis %s", subcommand, controlType);
        }

        String content = null;
        IOException ioException = null;
        InsufficientPrivilegeException ipException = null;
        try {
            content = this.execCommand(command);
            if (ConnectType==TELNET&&ProductType==DELL_POWEREDGE_1855) {
                // any reply text from this device type means the action failed
                if (content!=null&&content.length()>0)
                    throw new IOException("Execute command failed");
            }
        } catch (IOException ex) {
            ioException = ex;
        } catch (AuthenticationException ex) {
        } catch (InsufficientPrivilegeException ex) {
            ipException = ex;
        } catch (SessionMaxReachedException ex) {
        }

        if (ioException != null) {
            throw ioException;
        } else if (ipException != null) {
            throw ipException;
        }
    }

    /**
     * execute a cmd
     *
     * @param command 要執行的命令
     * @return the trimmed reply text of the command
     */
    private String execCommand(String command) throws IOException, AuthenticationException, SessionMaxReachedException, InsufficientPrivilegeException {
        // Sends the command bytes and decodes the reply with the platform default charset, then
        // trims it. Every whole-reply equals check in this class relies on that trimming.
        String content = null;

        try {
            final byte[] received = super.managementInterface.sendRequest(command.getBytes());
            content = new String(received).trim();

            // Only a reply that equals one of these two texts exactly is converted; other error
            // text is returned to the caller as ordinary content.
            if (content.equals(MAX_SESSION_MESSAGE)) {
                throw new SessionMaxReachedException(String.format("No privilege to access %s.", command));
            } else if (content.equals(INSUFFICIENT_PRIVILEGE_MESSAGE)) {
                throw new InsufficientPrivilegeException(String.format("No privilege to access %s.", command));
            }

            return content;
        } catch (IOException ex) {
            // a transport failure is reported as IOException; the session and privilege errors above keep their types
            final String message = ex.getMessage();
            // The new IOException keeps only the message, not the original cause or subclass.
            throw new IOException(message);
        }
    }
}
