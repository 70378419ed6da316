/*
 * Wraps a vSphere Folder as an AtenManagedEntity. Its children are the folder's child entities,
 * each wrapped through ManagedEntityHelper, and it has no UUID.
 */
package tw.com.obterel.virtualization.vmware;

import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.ManagedEntity;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import tw.com.obterel.virtualization.AtenManagedEntity;
import tw.com.obterel.virtualization.vmware.util.ManagedEntityHelper;

public class VMwareFolder extends AtenManagedEntity {
    private Folder folder;

    public VMwareFolder(Folder folder) {
        this.folder = folder;
    }

    @Override
    public String getName() {
        return folder.getName();
    }

    @Override
    public String getUuid() {
        // Always throws, so callers must not ask a folder for a UUID.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public AtenManagedEntity getParent() {
        return ManagedEntityHelper.createAtenManagedEntity(folder.getParent());
    }

    @Override
    public List<AtenManagedEntity> getChildren() {
        List<AtenManagedEntity> list = new ArrayList<AtenManagedEntity>();
        ManagedEntity[] managedEntities = null;
        try {
            // getChildEntity goes to the server. Any InvalidProperty, RuntimeFault or
            // RemoteException is swallowed, so a failed fetch looks the same to the caller as an
            // empty folder.
            managedEntities = folder.getChildEntity();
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
        return String.format("[VMware Folder] %s", this.getName());
    }
}
