/*
 * Wraps a vSphere HostSystem as an AtenManagedEntity and a VMwareServer. Its children are the
 * host's virtual machines. It reads its UUID, product type and versions from the host's hardware
 * and config data, and it maps the runtime power and connection states onto this program's own
 * codes.
 */
package tw.com.obterel.virtualization.vmware;

import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import jcc.auth.dev_cons;

import tw.com.obterel.virtualization.AtenHostSystemConnectionState;
import tw.com.obterel.virtualization.AtenManagedEntity;
import tw.com.obterel.virtualization.vmware.util.ManagedEntityHelper;

public class VMwareHostSystem extends AtenManagedEntity implements VMwareServer {
    private HostSystem hostSystem;

    public VMwareHostSystem(HostSystem hostSystem) {
        this.hostSystem = hostSystem;
    }

    @Override
    public String getName() {
        return hostSystem.getName();
    }

    @Override
    public String getUuid() {
        // The UUID comes from the hardware system info, not from the managed object reference.
        // toString also calls this, so printing a host fetches the hardware data.
        return hostSystem.getHardware().getSystemInfo().getUuid();
    }

    @Override
    public AtenManagedEntity getParent() {
        return ManagedEntityHelper.createAtenManagedEntity(hostSystem.getParent());
    }

    @Override
    public List<AtenManagedEntity> getChildren() {
        List<AtenManagedEntity> list = new ArrayList<AtenManagedEntity>();
        VirtualMachine[] vms = null;
        try {
            // getVms goes to the server. A fault of any of the three caught types is swallowed and
            // yields an empty list, so a host whose VM list cannot be read looks like a host with
            // no VMs.
            vms = hostSystem.getVms();
            for (VirtualMachine vm : vms) {
                list.add(ManagedEntityHelper.createAtenManagedEntity(vm));
            }
        } catch (InvalidProperty ex) {
        } catch (RuntimeFault ex) {
        } catch (RemoteException ex) {
        }
        return list;
    }

    /**
     * Exposes the raw vSphere object to subclasses and to the same package.
     */
    protected HostSystem getManagedEntity() {
        return hostSystem;
    }

    @Override
    public VMwareServerType getType() {
        // The product line id string read from the host's config is converted by
        // VMwareServerType.valueOfProductLineId.
        String type = hostSystem.getConfig().getProduct().getProductLineId();
        return VMwareServerType.valueOfProductLineId(type);
    }

    @Override
    public String getMajorVersion() {
        return hostSystem.getConfig().getProduct().getVersion();
    }

    @Override
    public String getMinorVersion() {
        // The "minor" version is the product build string, not a second version component.
        return hostSystem.getConfig().getProduct().getBuild();
    }

    public int getPowerState() {
        HostRuntimeInfo hostRuntimeInfo = hostSystem.getRuntime();
        // Starts as POWER_err, so any power state not matched below is reported as an error code.
        int powerState=dev_cons.POWER_err;
        
        switch (hostRuntimeInfo.getPowerState()) {
            case poweredOff:
                powerState=dev_cons.POWER_OFF;
                break;
            case poweredOn:
                powerState=dev_cons.POWER_ON;
                break;
            // Standby is reported with the suspend code, for example a host in standby returns
            // dev_cons.POWER_suspend.
            case standBy:
                powerState=dev_cons.POWER_suspend;
                break;
        }
        
        return powerState;
    }

    public AtenHostSystemConnectionState getConnectionState() {
        HostRuntimeInfo hostRuntimeInfo = hostSystem.getRuntime();
        AtenHostSystemConnectionState atenHostSystemConnectionState = null;
        
        // Only connected and notResponding map one-to-one. Every other connection state falls to
        // disconnected, so the method never returns null for a non-null runtime state.
        switch(hostRuntimeInfo.getConnectionState()){
            case connected:
                atenHostSystemConnectionState = AtenHostSystemConnectionState.connected;
                break;
            case notResponding:
                atenHostSystemConnectionState = AtenHostSystemConnectionState.notResponding;
                break;
            default:
                atenHostSystemConnectionState = AtenHostSystemConnectionState.disconnected;
                break;
        }
        
        return atenHostSystemConnectionState;
    }

    @Override
    public String toString() {
        // Format example: a host named h1 with UUID u prints as "[VMware HostSystem u] h1".
        return String.format("[VMware HostSystem %s] %s", this.getUuid(), this.getName());
    }
    
}
