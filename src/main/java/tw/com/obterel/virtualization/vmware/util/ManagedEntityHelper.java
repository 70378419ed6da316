/*
 * Maps vSphere managed objects from the vim25 library onto this program's entity wrappers, one
 * wrapper class for each kind of object. VMwareHypervisor passes it the root folder and search
 * results. Kinds with no branch here come back as null, which VMwareHypervisor's tree walk skips
 * together with anything below them.
 */
package tw.com.obterel.virtualization.vmware.util;

import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.VirtualMachine;

import tw.com.obterel.virtualization.AtenManagedEntity;
import tw.com.obterel.virtualization.vmware.VMwareCluster;
import tw.com.obterel.virtualization.vmware.VMwareComputeResource;
import tw.com.obterel.virtualization.vmware.VMwareDataCenter;
import tw.com.obterel.virtualization.vmware.VMwareFolder;
import tw.com.obterel.virtualization.vmware.VMwareHostSystem;
import tw.com.obterel.virtualization.vmware.VMwareVirtualMachine;

public class ManagedEntityHelper {
    // wraps a vSphere entity in the library's type for it; null for null or an entity it does not manage
    public static AtenManagedEntity createAtenManagedEntity(ManagedEntity managedEntity) {
        if (managedEntity instanceof Folder) {
            return new VMwareFolder((Folder) managedEntity);
        } else if (managedEntity instanceof Datacenter) {
            return new VMwareDataCenter((Datacenter) managedEntity);
        } else if (managedEntity instanceof ClusterComputeResource) {
            return new VMwareCluster((ClusterComputeResource) managedEntity);
        } else if (managedEntity instanceof ComputeResource) {
            return new VMwareComputeResource((ComputeResource) managedEntity);
        } else if (managedEntity instanceof HostSystem) {
            return new VMwareHostSystem((HostSystem) managedEntity);
        } else if (managedEntity instanceof VirtualMachine) {
            return new VMwareVirtualMachine((VirtualMachine) managedEntity);
        }
        return null;
    }
}
