/*
 * Wraps a vSphere Datacenter as an AtenManagedEntity. Its children are the entities in the data
 * center's host folder, wrapped through ManagedEntityHelper, and getUuid is unsupported.
 */
package tw.com.obterel.virtualization.vmware;

import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.ManagedEntity;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import tw.com.obterel.virtualization.AtenManagedEntity;
import tw.com.obterel.virtualization.vmware.util.ManagedEntityHelper;

public class VMwareDataCenter extends AtenManagedEntity {
    private Datacenter datacenter;

    public VMwareDataCenter(Datacenter datacenter) {
        this.datacenter = datacenter;
    }

    @Override
    public String getName() {
        return datacenter.getName();
    }

    @Override
    public String getUuid() {
        // Always throws, so this entity cannot be asked for a UUID.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public AtenManagedEntity getParent() {
        return ManagedEntityHelper.createAtenManagedEntity(datacenter.getParent());
    }

    @Override
    public List<AtenManagedEntity> getChildren() {
        // Children come from the host folder only, so virtual machines are not direct children
        // here. They are reached further down, through host systems.
        List<AtenManagedEntity> list = new ArrayList<AtenManagedEntity>();
        ManagedEntity[] managedEntities = null;
        try {
            // The host folder lookup and the child fetch both go to the server. If either raises
            // InvalidProperty, RuntimeFault or RemoteException, the empty handlers below absorb
            // it, and the method returns whatever the list held at that point, which is empty
            // here.
            managedEntities = datacenter.getHostFolder().getChildEntity();
            for (ManagedEntity managedEntity : managedEntities) {
                list.add(ManagedEntityHelper.createAtenManagedEntity(managedEntity));
            }
        } catch (InvalidProperty ex) {
        } catch (RuntimeFault ex) {
        } catch (RemoteException ex) {
        }

        return list;
    }

    @Override
    public String toString() {
        return String.format("[VMware DataCenter] %s", this.getName());
    }
}
