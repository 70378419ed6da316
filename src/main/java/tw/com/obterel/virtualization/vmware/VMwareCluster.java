/*
 * Wraps a vSphere ClusterComputeResource as an AtenManagedEntity. Its children are the cluster's
 * hosts, each converted through ManagedEntityHelper, and it has no UUID support.
 */
package tw.com.obterel.virtualization.vmware;

import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.HostSystem;

import java.util.ArrayList;
import java.util.List;

import tw.com.obterel.virtualization.AtenManagedEntity;
import tw.com.obterel.virtualization.vmware.util.ManagedEntityHelper;

public class VMwareCluster extends AtenManagedEntity {
    private ClusterComputeResource clusterComputeResource;

    public VMwareCluster(ClusterComputeResource clusterComputeResource) {
        this.clusterComputeResource = clusterComputeResource;
    }

    @Override
    public String getName() {
        return clusterComputeResource.getName();
    }

    @Override
    public String getUuid() {
        // Callers that walk the tree must not call getUuid on a cluster, because it always throws.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public AtenManagedEntity getParent() {
        // The parent is rebuilt through the helper on each call, so each call returns a new
        // wrapper rather than a cached one.
        return ManagedEntityHelper.createAtenManagedEntity(clusterComputeResource.getParent());
    }

    @Override
    public List<AtenManagedEntity> getChildren() {
        // Each host comes from getHosts in array order, and each call builds a fresh list. A
        // cluster with no hosts gives an empty list if getHosts returns an empty array.
        List<AtenManagedEntity> list = new ArrayList<AtenManagedEntity>();
        HostSystem[] hostSystems = clusterComputeResource.getHosts();
        for (HostSystem hostSystem : hostSystems) {
            list.add(ManagedEntityHelper.createAtenManagedEntity(hostSystem));
        }
        return list;
    }

    @Override
    public String toString() {
        return String.format("[VMware Cluster] %s", this.getName());
    }
}
