/*
 * Drives a BladeCenter management module through a text command session and turns each command's
 * reply into strings, power states, Swing table models and BladeBay lists. Every query goes
 * through execCommand, which sends the command and drops the echoed line. A small parser
 * (getValue, toPowerStatus, toTable or getBladeNames) then reads the remaining lines. connect must
 * run first: it opens the interface and stores ProductType, which fixes the bay count at 6 or 14.
 * It closes the session again unless the chassis model is known and the user's role is supervisor.
 * Bays are numbered from 1 and addressed as blade[N].
 */
package tw.com.obterel.bladeserver.ibm;

import java.io.IOException;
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

/*
 * IBM BladeCenter Advanced Management Module, through its command line (prompt "system> ").
 * Commands go through the interactive shell or Telnet, end in "\r" and are answered after their echo.
 */
public class AMM extends ManagementModule {
    /**
     * Target of the users, temps and volts commands. Blade commands use blade[N] and chassis
     * commands use system instead.
     */
    private static final String AMM_TARGET = "mm[1]";
    /**
     * execCommand searches the whole reply for this text, case-sensitively, and throws rather than
     * parse a reply that contains it.
     */
    private static final String INSUFFICIENT_PRIVILEGE_MESSAGE = "insufficient privileges";
    /**
     * Compared with the whole trimmed Role line, so any other role, or extra text on that line,
     * fails the check.
     */
    private static final String SUPERVISOR_ROLE = "Role:supervisor";

    public AMM(ManagementInterface mi) {
        super(mi);
    }

    @Override
    public void connect() throws IOException, AuthenticationException, InsufficientPrivilegeException {
        // The session must be open before getProductType, because identifying the device is itself
        // a command on it.
        this.managementInterface.open();

        // Stored because getBayCount reads it in every later bay query.
        this.ProductType = getProductType();
        if (this.ProductType < 0) {
            // The session is closed before throwing, so a rejected device leaves no session open.
            disconnect();
            throw new UnknownServiceException("Target device is not identified as an Advanced Management Module");
        }

        if (!isAdministrator()) {
            disconnect();
            throw new InsufficientPrivilegeException("ERROR: The user's role is not supervisor");
        }
    }

    // users -T mm[1] lists "N. name" followed by the account's "Role:" line
    private boolean isAdministrator() throws IOException, InsufficientPrivilegeException {
        String user = this.managementInterface.getConnInfo().getUserName();
        boolean current = false;
        // A numbered line such as "1. USERID" sets current only when USERID is the login name. The
        // next Role line then decides, and a later numbered line for another user resets current.
        for (String line : execCommand("users -T " + AMM_TARGET)) {
            String s = line.trim();
            if (s.matches("\\d+\\. .*")) {
                // The name is the text after the first blank, so "3. admin" gives "admin".
                current = s.substring(s.indexOf(' ') + 1).trim().equals(user);
            } else if (current && s.startsWith("Role:")) {
                return s.equals(SUPERVISOR_ROLE);
            }
        }
        // With no entry for the user, or no Role line after it, the user counts as not supervisor
        // and connect rejects the session.
        return false;
    }

    @Override
    public void disconnect() {
        this.managementInterface.close("exit");
    }

    // info -T system: "Name: ...", "UUID: ...", "Mach type/model: ..."
    private String getSystemInfo(String key) throws IOException, InsufficientPrivilegeException {
        // Each call runs info -T system afresh, so name, UUID and model cost one command each.
        return getValue(execCommand("info -T system"), key);
    }

    private static String getValue(List<String> lines, String key) {
        for (String line : lines) {
            if (line.trim().startsWith(key + ":")) {
                // The value is everything after the line's first colon, trimmed. For example,
                // "UUID: AB12 CD34" gives "AB12 CD34".
                return line.substring(line.indexOf(':') + 1).trim();
            }
        }
        // null when no line carries the key. Callers turn that into null, -1 or an empty UUID.
        return null;
    }

    @Override
    public String getChassisName() throws IOException, InsufficientPrivilegeException {
        return getSystemInfo("Name");
    }

    @Override
    public String getChassisUuid() throws IOException, InsufficientPrivilegeException {
        String uuid = getSystemInfo("UUID");
        // Blanks inside the value are removed, so "AB12 CD34" becomes "AB12CD34".
        return uuid == null ? null : uuid.replace(" ", "");
    }

    @Override
    public int getProductType() throws IOException, InsufficientPrivilegeException {
        String model = getSystemInfo("Mach type/model");
        if (model == null) {
            return -1;
        } else if (model.indexOf("BladeCenter-S") > -1) {
            return IBM_BLADECENTER_S;
        } else if (model.indexOf("BladeCenter-E") > -1) {
            return IBM_BLADECENTER_E;
        }
        return -1;
    }

    @Override
    public PowerStatus getChassisStatus() throws IOException {
        try {
            return toPowerStatus(execCommand("power -state -T system"));
        } catch (InsufficientPrivilegeException e) {
            // Wrapped because this method may throw only IOException.
            throw new IOException(e);
        }
    }

    private static PowerStatus toPowerStatus(List<String> lines) {
        for (String line : lines) {
            String s = line.trim();
            // The first line that is exactly On or Off, ignoring case, decides. A reply with
            // neither, for example "Standby", gives UNKNOWN.
            if (s.equalsIgnoreCase("On")) {
                return PowerStatus.ON;
            } else if (s.equalsIgnoreCase("Off")) {
                return PowerStatus.OFF;
            }
        }
        return PowerStatus.UNKNOWN;
    }

    @Override
    public TableModel getTemperature() throws IOException, InsufficientPrivilegeException {
        return toTable(execCommand("temps -T " + AMM_TARGET));
    }

    @Override
    public TableModel getVoltage() throws IOException, InsufficientPrivilegeException {
        return toTable(execCommand("volts -T " + AMM_TARGET));
    }

    // A table: the header line, a line of dashes, then one row a line; columns stand apart by two blanks or more
    private static TableModel toTable(List<String> lines) throws IOException {
        DefaultTableModel tm = new DefaultTableModel();
        // The search starts at 1 so that the header line before the dashes always exists. A dashed
        // first line is not taken as the separator.
        int i = 1;
        while (i < lines.size() && !lines.get(i).trim().matches("-[- ]*")) {
            i++;
        }
        if (i >= lines.size()) {
            // A reply without a dashed line is reported as a failed command.
            throw new IOException("Execute command failed");
        }
        // Columns are split on runs of two or more blanks. "CPU 1 Temp    Value" gives the two
        // columns "CPU 1 Temp" and "Value".
        for (String column : lines.get(i - 1).trim().split("\\s{2,}")) {
            tm.addColumn(column);
        }
        for (i++; i < lines.size(); i++) {
            if (lines.get(i).trim().length() > 0) {
                // Blank lines are skipped. DefaultTableModel pads or cuts each row to the number
                // of columns.
                tm.addRow(lines.get(i).trim().split("\\s{2,}"));
            }
        }
        return tm;
    }

    private int getBayCount() {
        // Any ProductType other than BladeCenter S counts as 14 bays.
        return this.ProductType == IBM_BLADECENTER_S ? 6 : 14;
    }

    // list -l 2: "blade[N]   name" for each blade present
    private String[] getBladeNames() throws IOException, InsufficientPrivilegeException {
        // Slot 0 stays unused, so the array index equals the bay number: the length is 7 or 15.
        String[] names = new String[getBayCount() + 1];
        for (String line : execCommand("list -l 2")) {
            String s = line.trim();
            if (s.startsWith("blade[")) {
                // "blade[3]   HS22" gives bay 3 named "HS22". Bays beyond the bay count are
                // dropped, and a non-numeric index throws NumberFormatException.
                int index = Integer.parseInt(s.substring(6, s.indexOf(']')));
                if (index < names.length) {
                    names[index] = s.substring(s.indexOf(']') + 1).trim();
                }
            }
        }
        return names;
    }

    @Override
    public List<BladeBay> getBladeBays() throws IOException, InsufficientPrivilegeException {
        String[] names = getBladeNames();
        List<BladeBay> bays = new ArrayList<BladeBay>();
        // Yields one BladeBay per bay number, with empty bays included as unpopulated entries.
        for (int i = 1; i < names.length; i++) {
            if (names[i] == null) {
                bays.add(new BladeBay(i, false, "", ""));
                continue;
            }
            // Each populated bay costs two more commands, info and power -state. A full 14-bay
            // chassis therefore takes 29 commands, counting the list.
            String uuid = getValue(execCommand("info -T blade[" + i + "]"), "UUID");
            BladeBay bay = new BladeBay(i, true, names[i], uuid == null ? "" : uuid.replace(" ", ""));
            bay.setstatus(toPowerStatus(execCommand("power -state -T blade[" + i + "]")));
            bays.add(bay);
        }
        return renewUUID(bays);
    }

    private String bladeTarget(BladeBay bay) throws IOException, BayEmptyException, BayOutOfRangeException,
            InsufficientPrivilegeException {
        int index = bay.getBayIndex();
        // Range is checked before occupancy, so an index outside 1 to the bay count never reaches
        // the array. Bay 15 on a 14-bay chassis throws BayOutOfRangeException.
        if (index < 1 || index > getBayCount()) {
            throw new BayOutOfRangeException(String.format("Bay %d is out of range.", index));
        }
        // Runs list -l 2 on every call, so occupancy reflects the chassis at that moment.
        if (getBladeNames()[index] == null) {
            throw new BayEmptyException(String.format("Bay %d is empty.", index));
        }
        return "blade[" + index + "]";
    }

    @Override
    public TableModel getBladeTemperature(BladeBay bay) throws IOException, BayEmptyException, BayOutOfRangeException,
            InsufficientPrivilegeException {
        return toTable(execCommand("temps -T " + bladeTarget(bay)));
    }

    @Override
    public TableModel getBladeVoltage(BladeBay bay) throws IOException, BayEmptyException, BayOutOfRangeException,
            InsufficientPrivilegeException {
        return toTable(execCommand("volts -T " + bladeTarget(bay)));
    }

    // mt -T system: "-b N", the blade that owns the media tray (0: none)
    @Override
    public List<BladeBay> getMTOwners() throws IOException, InsufficientPrivilegeException {
        List<BladeBay> owners = new ArrayList<BladeBay>();
        String[] names = getBladeNames();
        for (String line : execCommand("mt -T system")) {
            String s = line.trim();
            if (s.startsWith("-b ")) {
                // "-b 4" names bay 4. Index 0, or a bay that is out of range or empty, adds
                // nothing. Owners get an empty UUID.
                int index = Integer.parseInt(s.substring(3).trim());
                if (index > 0 && index < names.length && names[index] != null) {
                    owners.add(new BladeBay(index, true, names[index], ""));
                }
            }
        }
        return owners;
    }

    @Override
    public void setMTOwner(BladeBay bay) throws IOException, BayEmptyException, BayOutOfRangeException,
            InsufficientPrivilegeException {
        // Used only for validation: it throws before any mt command when the bay is out of range
        // or empty. The mt reply is examined only for the privilege message.
        bladeTarget(bay);
        execCommand("mt -b " + bay.getBayIndex() + " -T system");
    }

    // the chassis has one media tray: its owner is the first bay given
    @Override
    public void setMTOwners(List<BladeBay> bays) throws IOException, BayEmptyException, BayOutOfRangeException,
            InsufficientPrivilegeException {
        // A null or empty list leaves the owner unchanged.
        if (bays != null && bays.size() > 0) {
            setMTOwner(bays.get(0));
        }
    }

    private int powerControl(String target, String option) {
        // Any exception, including a lost session or a privilege error, becomes -1, so callers
        // only ever see 0 or -1.
        try {
            for (String line : execCommand("power -" + option + " -T " + target)) {
                // Success means some reply line is exactly "OK" once trimmed.
                if (line.trim().equals("OK")) {
                    return 0;
                }
            }
        } catch (Exception e) {
        }
        return -1;
    }

    @Override
    public int powerOn(int bladeId) {
        // bladeId is not checked against the bay count or occupancy as bladeTarget does. The
        // device's reply alone decides the result.
        return powerControl("blade[" + bladeId + "]", "on");
    }

    @Override
    public int powerOff(int bladeId) {
        return powerControl("blade[" + bladeId + "]", "off");
    }

    @Override
    public int powerRestart(int bladeId) {
        return powerControl("blade[" + bladeId + "]", "cycle");
    }

    @Override
    public int powerSoftoff(int bladeId) {
        return powerControl("blade[" + bladeId + "]", "softoff");
    }

    @Override
    public void ChassisPowerOn() {
        // The result is discarded, so a failed chassis power command is not reported.
        powerControl("system", "on");
    }

    @Override
    public void ChassisPowerOff() {
        powerControl("system", "off");
    }

    // the reply's lines, without the echoed command
    private List<String> execCommand(String command) throws IOException, InsufficientPrivilegeException {
        // The command is encoded, and the reply decoded, with the platform default charset.
        String reply = new String(this.managementInterface.sendRequest((command + "\r").getBytes()));
        // Checked on the raw reply before any splitting, so the message anywhere in it throws.
        if (reply.indexOf(INSUFFICIENT_PRIVILEGE_MESSAGE) > -1) {
            throw new InsufficientPrivilegeException(String.format("No privilege to access %s.", command));
        }
        List<String> lines = new ArrayList<String>();
        for (String line : reply.replace("\r", "").split("\n")) {
            // Blank lines and the echoed command are skipped only until the first kept line. After
            // that every line is kept, blank or not. For "volts -T mm[1]", "", "Source  Value",
            // the list starts at "Source  Value".
            if (lines.size() > 0 || (line.trim().length() > 0 && !line.trim().equals(command))) {
                lines.add(line);
            }
        }
        return lines;
    }
}
