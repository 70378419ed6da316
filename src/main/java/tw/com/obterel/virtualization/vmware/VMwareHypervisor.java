/*
 * Connects to a vSphere server through the vim25 ServiceInstance and answers the generic
 * hypervisor queries from it. connect must succeed first, since every query reads the session it
 * stores, and disconnect logs out and clears it. Inventory queries wrap the root folder through
 * ManagedEntityHelper and walk the tree depth-first to collect hosts or virtual machines. Platform
 * figures come from the first host found, and events from the server's EventManager, turned into
 * AtenEvent records with optional keyword filtering.
 */
package tw.com.obterel.virtualization.vmware;

import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.Event;
import com.vmware.vim25.EventFilterSpec;
import com.vmware.vim25.EventFilterSpecByEntity;
import com.vmware.vim25.EventFilterSpecRecursionOption;
import com.vmware.vim25.HostCpuPackage;
import com.vmware.vim25.HostHardwareInfo;
import com.vmware.vim25.HostListSummaryQuickStats;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.SearchIndex;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.AuthenticationException;

import tw.com.obterel.virtualization.AtenEvent;
import tw.com.obterel.virtualization.AtenHypervisor;
import tw.com.obterel.virtualization.AtenHypervisorInfo;
import tw.com.obterel.virtualization.AtenManagedEntity;
import tw.com.obterel.virtualization.AtenPlatformCpuInfo;
import tw.com.obterel.virtualization.AtenPlatformInfo;
import tw.com.obterel.virtualization.AtenPlatformSummaryInfo;
import tw.com.obterel.virtualization.AtenVirtualMachine;
import tw.com.obterel.virtualization.vmware.util.ManagedEntityHelper;

public class VMwareHypervisor extends AtenHypervisor implements VMwareServer {
    /**
     * null until connect succeeds and again after disconnect.
     */
    private ServiceInstance serviceInstance;

    public VMwareHypervisor() {
    }

    @Override
    public void connect(URL url, String username, String password) throws MalformedURLException, ConnectException,
            AuthenticationException {
        if (!"http".equals(url.getProtocol()) && !"https".equals(url.getProtocol())) {
            throw new MalformedURLException("not a vSphere web service address: " + url);
        }
        try {
            // The last argument is the vijava ignoreCert flag, so the server's certificate is not
            // verified.
            serviceInstance = new ServiceInstance(url, username, password, true);
        } catch (InvalidLogin ex) {
            throw new AuthenticationException("Access denied");
        } catch (RemoteException ex) {
            throw new ConnectException(ex.getMessage());
        }
    }

    private AboutInfo getAboutInfo() {
        return serviceInstance.getAboutInfo();
    }

    @Override
    public String getName() throws IOException {
        return getAboutInfo().getName();
    }

    @Override
    public String getUuid() throws IOException {
        return getAboutInfo().getInstanceUuid();
    }

    @Override
    public VMwareServerType getType() {
        // null for a product line VMwareServerType does not know.
        return VMwareServerType.valueOfProductLineId(getAboutInfo().getProductLineId());
    }

    @Override
    public String getMajorVersion() {
        return getAboutInfo().getVersion();
    }

    @Override
    public String getMinorVersion() {
        // The minor version is the build string, not part of the version number.
        return getAboutInfo().getBuild();
    }

    public String acquireCloneTicket() throws IOException {
        return serviceInstance.getSessionManager().acquireCloneTicket();
    }

    @Override
    public AtenManagedEntity getRootManagedEntity() throws IOException {
        return ManagedEntityHelper.createAtenManagedEntity(serviceInstance.getRootFolder());
    }

    @Override
    public List<AtenManagedEntity> getChildren() throws IOException {
        return getRootManagedEntity().getChildren();
    }

    // a virtual machine, else a host, with that BIOS UUID; null when there is none
    @Override
    public AtenManagedEntity searchManagedEntityByUuid(String uuid) {
        SearchIndex searchIndex = serviceInstance.getSearchIndex();
        try {
            // A null datacenter searches the whole inventory. true searches virtual machines, and
            // the second call with false searches hosts.
            ManagedEntity managedEntity = searchIndex.findByUuid(null, uuid, true);
            if (managedEntity == null) {
                managedEntity = searchIndex.findByUuid(null, uuid, false);
            }
            // When neither search matches, null reaches the helper, which returns null.
            return ManagedEntityHelper.createAtenManagedEntity(managedEntity);
        } catch (RemoteException ex) {
            // A failed remote call also gives null, so callers cannot tell it from no match.
            return null;
        }
    }

    // the inventory's entities of one class, in the order of the tree
    private <T extends AtenManagedEntity> List<T> collect(AtenManagedEntity entity, Class<T> type, List<T> list) {
        // Pre-order: an entity comes before its children, and each child's whole subtree before
        // the next sibling. A null entity, from a kind the helper does not wrap, is skipped along
        // with its subtree.
        if (type.isInstance(entity)) {
            list.add(type.cast(entity));
        }
        List<AtenManagedEntity> children = entity == null ? null : entity.getChildren();
        if (children != null) {
            for (AtenManagedEntity child : children) {
                collect(child, type, list);
            }
        }
        return list;
    }

    private VMwareHostSystem getFirstHost() throws IOException {
        // Walks the whole inventory on every call.
        List<VMwareHostSystem> hosts = collect(getRootManagedEntity(), VMwareHostSystem.class, new ArrayList<VMwareHostSystem>());
        if (hosts.isEmpty()) {
            throw new IOException("no host in the inventory");
        }
        // With several hosts, only the first in tree order is described.
        return hosts.get(0);
    }

    @Override
    public AtenPlatformInfo getPlatformInfo() throws IOException {
        HostHardwareInfo hardware = getFirstHost().getManagedEntity().getHardware();
        // Integer division gives every package the same core count: 12 cores over 2 packages gives
        // 6 each.
        int coresPerPackage = hardware.getCpuInfo().getNumCpuCores() / hardware.getCpuInfo().getNumCpuPackages();
        HostCpuPackage[] packages = hardware.getCpuPkg();
        // A null package list gives an empty CPU array.
        AtenPlatformCpuInfo[] cpuInfo = new AtenPlatformCpuInfo[packages == null ? 0 : packages.length];
        for (int i = 0; i < cpuInfo.length; i++) {
            cpuInfo[i] = new AtenPlatformCpuInfo(packages[i].getDescription(), coresPerPackage, packages[i].getHz());
        }
        // memorySize is in bytes, as vSphere reports it.
        return new AtenPlatformInfo(cpuInfo, hardware.getMemorySize(), hardware.getSystemInfo().getModel(),
                hardware.getSystemInfo().getVendor());
    }

    @Override
    public AtenPlatformSummaryInfo getPlatformSummaryInfo() throws IOException {
        // In vSphere's units: CPU usage in MHz, memory usage in MB, uptime in seconds.
        HostListSummaryQuickStats quickStats = getFirstHost().getManagedEntity().getSummary().getQuickStats();
        return new AtenPlatformSummaryInfo(quickStats.getOverallCpuUsage(), quickStats.getOverallMemoryUsage(),
                quickStats.getUptime());
    }

    @Override
    public AtenHypervisorInfo getHypervisorInfo() throws IOException {
        AboutInfo about = getAboutInfo();
        return new AtenHypervisorInfo(about.getFullName(), about.getVendor(), about.getVersion(), about.getBuild());
    }

    @Override
    public AtenVirtualMachine[] getVirtualMachines() throws IOException {
        List<VMwareVirtualMachine> vms = collect(getRootManagedEntity(), VMwareVirtualMachine.class,
                new ArrayList<VMwareVirtualMachine>());
        // Virtual machines come in the tree's pre-order.
        return vms.toArray(new AtenVirtualMachine[vms.size()]);
    }

    private List<AtenEvent> queryEvents(EventFilterSpec filter, String keyword) throws IOException {
        List<AtenEvent> list = new ArrayList<AtenEvent>();
        // The filter is applied on the server. A null result gives an empty list.
        Event[] events = serviceInstance.getEventManager().queryEvents(filter);
        if (events != null) {
            for (Event event : events) {
                String message = event.getFullFormattedMessage();
                // With a keyword, only events whose full message contains it, case-sensitively,
                // are kept, and events without a message are dropped.
                if (keyword == null || (message != null && message.indexOf(keyword) > -1)) {
                    list.add(new AtenEvent(event.getKey(), event.getCreatedTime(), event.getUserName(),
                            event.getVm() == null ? null : event.getVm().getName(), message));
                }
            }
        }
        return list;
    }

    @Override
    public List<AtenEvent> getAllEvents() throws IOException {
        return queryEvents(new EventFilterSpec(), null);
    }

    @Override
    public List<AtenEvent> getVmEvents(AtenVirtualMachine vm) throws IOException {
        EventFilterSpecByEntity entity = new EventFilterSpecByEntity();
        entity.setEntity(createVmMor(vm));
        // self limits the query to events on the virtual machine itself, not on entities below it.
        entity.setRecursion(EventFilterSpecRecursionOption.self);
        EventFilterSpec filter = new EventFilterSpec();
        filter.setEntity(entity);
        return queryEvents(filter, null);
    }

    private static ManagedObjectReference createVmMor(AtenVirtualMachine vm) {
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType("VirtualMachine");
        // The cast requires a VMwareVirtualMachine. Any other AtenVirtualMachine throws
        // ClassCastException.
        mor.set_value(((VMwareVirtualMachine) vm).getMoId());
        return mor;
    }

    @Override
    public List<AtenEvent> searchEvents(String keyword) throws IOException {
        // The keyword is matched locally after fetching every event the empty filter returns.
        return queryEvents(new EventFilterSpec(), keyword);
    }

    @Override
    public void disconnect() {
        if (serviceInstance != null) {
            serviceInstance.getServerConnection().logout();
            // Cleared so that a second disconnect does nothing. Queries fail until connect runs
            // again.
            serviceInstance = null;
        }
    }
}
