/*
 * Wraps a vSphere ComputeResource as an AtenManagedEntity. Its children are the resource's hosts,
 * wrapped through ManagedEntityHelper, and getUuid is unsupported.
 */
package tw.com.obterel.virtualization.vmware;

import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.HostSystem;

import java.util.ArrayList;
import java.util.List;

import tw.com.obterel.virtualization.AtenManagedEntity;
import tw.com.obterel.virtualization.vmware.util.ManagedEntityHelper;

public class VMwareComputeResource extends AtenManagedEntity {
    private ComputeResource computeResource;

    public VMwareComputeResource(ComputeResource computeResource) {
        this.computeResource = computeResource;
    }

    @Override
    public String getName() {
        return computeResource.getName();
    }

    @Override
    public String getUuid() {
        // Always throws, so tree walkers must only ask host systems and virtual machines for a
        // UUID.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public AtenManagedEntity getParent() {
        return ManagedEntityHelper.createAtenManagedEntity(computeResource.getParent());
    }

    @Override
    public List<AtenManagedEntity> getChildren() {
        // Each call builds a new list in getHosts order. No wrappers are cached between calls.
        List<AtenManagedEntity> list = new ArrayList<AtenManagedEntity>();
        HostSystem[] hostSystems = computeResource.getHosts();
        for (HostSystem hostSystem : hostSystems) {
            list.add(ManagedEntityHelper.createAtenManagedEntity(hostSystem));
        }
        return list;
    }

    @Override
    public String toString() {
        return String.format("[VMware ComputeResource] %s", this.getName());
    }
}
