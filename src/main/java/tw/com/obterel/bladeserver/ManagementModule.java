/*
 * Base class for chassis management modules. It holds the connection interface, the product and
 * connection type codes, and abstract chassis, blade, owner and power operations that subclasses
 * implement. The constructor rejects a null interface. When the subclass is AMM and the interface
 * is SshInterface, it substitutes a SshShellInterface built from the same connection info and
 * timeout. renewUUID is shared logic that makes blade UUIDs in a bay list distinct.
 */
package tw.com.obterel.bladeserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.naming.AuthenticationException;
import javax.swing.table.TableModel;

import tw.com.obterel.bladeserver.ibm.AMM;
import tw.com.obterel.bladeserver.ssh.SshInterface;
import tw.com.obterel.bladeserver.ssh.SshShellInterface;

public abstract class ManagementModule {
    public static final int PROMPTCHECKCOUNT = 4;
    /**
     * Product type codes, one block of ten per hardware family.
     */
    public static final int IBM_BLADECENTER_E = 10;
    public static final int IBM_BLADECENTER_S = 11;
    public static final int DELL_POWEREDGE_M1000E = 20;
    public static final int DELL_POWEREDGE_1855 = 21;
    public static final int HP_C3000 = 30;
    public static final int HP_C7000 = 31;
    /**
     * Connection type codes, stored in ConnectType.
     */
    public static final int SSH = 0;
    public static final int TELNET = 1;
    protected int ConnectType;
    protected int ProductType;
    public ManagementInterface managementInterface;

    public ManagementModule(ManagementInterface mInterface) {
        if (mInterface == null) {
            throw new NullPointerException("");
        }
        // AMM over SSH needs an interactive shell session
        if (this instanceof AMM && mInterface instanceof SshInterface) {
            SshInterface ssh = (SshInterface) mInterface;
            ConnectionInfo cinfo = ssh.getConnInfo();
            // The caller's SshInterface is not kept after this point, so code must reach the
            // connection through getManagementInterface rather than its own reference.
            this.managementInterface = new SshShellInterface(cinfo, ssh.getTimeout());
        } else {
            this.managementInterface = mInterface;
        }
    }

    public ManagementInterface getManagementInterface() {
        return managementInterface;
    }

    public abstract void connect() throws IOException, AuthenticationException, InsufficientPrivilegeException;

    public abstract void disconnect();

    public abstract String getChassisName() throws IOException, InsufficientPrivilegeException;

    public abstract String getChassisUuid() throws IOException, InsufficientPrivilegeException;

    public abstract TableModel getTemperature() throws IOException, InsufficientPrivilegeException;

    public abstract TableModel getVoltage() throws IOException, InsufficientPrivilegeException;

    public abstract List<BladeBay> getBladeBays() throws IOException, InsufficientPrivilegeException;

    public abstract TableModel getBladeTemperature(BladeBay bay) throws IOException, BayEmptyException, BayOutOfRangeException, InsufficientPrivilegeException;

    public abstract TableModel getBladeVoltage(BladeBay bay) throws IOException, BayEmptyException, BayOutOfRangeException, InsufficientPrivilegeException;

    public abstract List<BladeBay> getMTOwners() throws IOException, InsufficientPrivilegeException;

    public abstract void setMTOwner(BladeBay bay) throws IOException, BayEmptyException, BayOutOfRangeException, InsufficientPrivilegeException;

    public abstract void setMTOwners(List<BladeBay> bays) throws IOException, BayEmptyException, BayOutOfRangeException, InsufficientPrivilegeException;

    public abstract int powerOn(int bladeId);

    public abstract int powerOff(int bladeId);

    public abstract int powerRestart(int bladeId);
    
    public abstract int powerSoftoff(int bladeId);

    public abstract int getProductType()throws IOException, InsufficientPrivilegeException;
    
    public abstract PowerStatus getChassisStatus() throws IOException;
    
    public abstract void ChassisPowerOn();
    
    public abstract void ChassisPowerOff();

    // makes duplicate blade UUIDs unique by appending the bay index
    public List<BladeBay> renewUUID(List<BladeBay> dataList) {
        int i;
        BladeBay bay;
        String uuid;
        // The same BladeBay objects are returned in their original order, with UUIDs changed in
        // place. checkuuids records every UUID handed out so far.
        List<BladeBay> baylist = new ArrayList<BladeBay>();
        Vector<String> checkuuids = new Vector<String>();
        for (i = 0; i < dataList.size(); i++) {
            bay = dataList.get(i);
            uuid = bay.getBladeUuid();
            // A null or empty UUID passes through unchanged and is never renamed.
            if (uuid != null && uuid.length() > 0) {
                if (checkuuids.contains(uuid)) {
                    // A repeat gets the bay index appended. For bays at index 1 all with UUID "X",
                    // the first keeps "X" and the second becomes "X1".
                    if (!checkuuids.contains(uuid + bay.getBayIndex())) {
                        checkuuids.add(uuid + bay.getBayIndex());
                        bay.setBladeUuid(uuid + bay.getBayIndex());
                        baylist.add(bay);
                    } else {
                        // If uuid plus index is also taken, index plus one is appended without any
                        // further check. Continuing the example, a third "X" at bay 1 becomes
                        // "X2".
                        checkuuids.add(uuid + (bay.getBayIndex() + 1));
                        bay.setBladeUuid(uuid + (bay.getBayIndex() + 1));
                        baylist.add(bay);
                    }
                } else {
                    checkuuids.add(uuid);
                    baylist.add(bay);
                }
            } else {
                checkuuids.add(uuid);
                baylist.add(bay);
            }
        }
        return baylist;
    }
}
