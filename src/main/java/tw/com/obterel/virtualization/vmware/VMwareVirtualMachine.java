/*
 * Adapts one vSphere VirtualMachine managed object to the AtenVirtualMachine model: the getters
 * read its config, runtime, guest and summary properties on each call, and the control methods
 * start vSphere tasks and block on them. Power and tool states are translated into dev_cons codes
 * and AtenGuestToolStatus values. The power and snapshot tasks all go through waitForTask, and
 * each RemoteException is rethrown as UncheckedIOException, so callers of the void overrides see
 * no checked exceptions. No state is kept beyond the wrapped object.
 */
package tw.com.obterel.virtualization.vmware;

import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineQuickStats;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;

import java.io.UncheckedIOException;
import java.rmi.RemoteException;

import jcc.auth.dev_cons;

import tw.com.obterel.virtualization.AtenGuestToolStatus;
import tw.com.obterel.virtualization.AtenManagedEntity;
import tw.com.obterel.virtualization.AtenVirtualMachine;
import tw.com.obterel.virtualization.AtenVirtualMachineInfo;
import tw.com.obterel.virtualization.AtenVirtualMachineSummaryInfo;
import tw.com.obterel.virtualization.vmware.util.ManagedEntityHelper;

public class VMwareVirtualMachine extends AtenVirtualMachine {
    /**
     * 300 polls of 100 ms let a task run for about 30 seconds before waitForTask stops waiting.
     */
    private static final int TASK_WAIT_MILLIS = 100;
    private static final int TASK_WAIT_TIMES = 300;

    private VirtualMachine virtualMachine;

    public VMwareVirtualMachine(VirtualMachine virtualMachine) {
        this.virtualMachine = virtualMachine;
    }

    @Override
    public String getName() {
        return virtualMachine.getName();
    }

    @Override
    public String getUuid() {
        // Read from the config on each call; toString depends on it too.
        return virtualMachine.getConfig().getUuid();
    }

    // the host that runs the virtual machine, as VMwareHostSystem lists its virtual machines
    @Override
    public AtenManagedEntity getParent() {
        // The runtime host reference is wrapped in a HostSystem on the same server connection
        // before conversion.
        return ManagedEntityHelper.createAtenManagedEntity(
                new HostSystem(virtualMachine.getServerConnection(), virtualMachine.getRuntime().getHost()));
    }

    public String getVersion() {
        return virtualMachine.getConfig().getVersion();
    }

    public String getMoId() {
        // The value of the managed object reference, the id vSphere uses for this machine on its
        // server.
        return virtualMachine.getMOR().get_value();
    }

    @Override
    public AtenVirtualMachineInfo getVirtualMachineInfo() {
        VirtualMachineConfigInfo config = virtualMachine.getConfig();
        return new AtenVirtualMachineInfo(config.getGuestFullName(), config.getHardware().getNumCPU(),
                config.getHardware().getMemoryMB(), config.getVersion());
    }

    @Override
    public AtenVirtualMachineSummaryInfo getVirtualMachineSummaryInfo() {
        GuestInfo guest = virtualMachine.getGuest();
        VirtualMachineQuickStats quickStats = virtualMachine.getSummary().getQuickStats();
        return new AtenVirtualMachineSummaryInfo(guest.getHostName(), guest.getIpAddress(),
                quickStats.getOverallCpuUsage(), quickStats.getGuestMemoryUsage());
    }

    @Override
    public int getPowerState() {
        // Starts as POWER_err, so any runtime state other than the three handled below keeps -1.
        int powerState = dev_cons.POWER_err;

        switch (virtualMachine.getRuntime().getPowerState()) {
            case poweredOff:
                powerState = dev_cons.POWER_OFF;
                break;
            case poweredOn:
                powerState = dev_cons.POWER_ON;
                break;
            case suspended:
                powerState = dev_cons.POWER_suspend;
                break;
        }

        return powerState;
    }

    private void powerControl(PowerControlOP op) {
        try {
            switch (op) {
                case POWER_OFF:
                    waitForTask(virtualMachine.powerOffVM_Task());
                    break;
                case SUSPEND:
                    waitForTask(virtualMachine.suspendVM_Task());
                    break;
                case POWER_ON:
                    // A null host powers the machine on where it is currently registered.
                    waitForTask(virtualMachine.powerOnVM_Task(null));
                    break;
                case POWER_RESET:
                    waitForTask(virtualMachine.resetVM_Task());
                    break;
                case REBOOT_GUEST:
                    // Guest reboot and shutdown are requests, not tasks, so they return without
                    // waiting for the guest to finish.
                    virtualMachine.rebootGuest();
                    break;
                case SHUTDOWN_GUEST:
                    virtualMachine.shutdownGuest();
                    break;
            }
        } catch (RemoteException ex) {
            // RemoteException is an IOException, so it fits UncheckedIOException directly.
            throw new UncheckedIOException(ex);
        }
    }

    // reads the task's info until it has succeeded, or failed: then its error is thrown
    private void waitForTask(Task task) throws RemoteException {
        // Polls at most TASK_WAIT_TIMES times; if the task is still queued or running after that,
        // the method returns normally and the task goes on running on the server.
        for (int i = 0; i < TASK_WAIT_TIMES; i++) {
            TaskInfoState state = task.getTaskInfo().getState();
            // Queued and running states fall through to the sleep.
            if (state == TaskInfoState.success || state == TaskInfoState.error) {
                if (state == TaskInfoState.error) {
                    throw new RemoteException(task.getTaskInfo().getError().getLocalizedMessage());
                }
                return;
            }
            try {
                Thread.sleep(TASK_WAIT_MILLIS);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag and returns as if the task had finished, leaving it
                // running on the server.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    @Override
    public void powerOff() {
        powerControl(PowerControlOP.POWER_OFF);
    }

    @Override
    public void powerSuspend() {
        powerControl(PowerControlOP.SUSPEND);
    }

    @Override
    public void powerOn() {
        powerControl(PowerControlOP.POWER_ON);
    }

    @Override
    public void powerReset() {
        powerControl(PowerControlOP.POWER_RESET);
    }

    @Override
    public void rebootGuest() {
        powerControl(PowerControlOP.REBOOT_GUEST);
    }

    @Override
    public void shutdownGuest() {
        powerControl(PowerControlOP.SHUTDOWN_GUEST);
    }

    @Override
    public void createSnapshot(String name, String description) {
        try {
            // The two false flags take the snapshot without guest memory and without quiescing the
            // guest file system.
            waitForTask(virtualMachine.createSnapshot_Task(name, description, false, false));
        } catch (RemoteException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public void deleteSnapshot(String name) {
        VirtualMachineSnapshotInfo info = virtualMachine.getSnapshot();
        // A machine with no snapshots has null snapshot info; then, as when no snapshot has this
        // name, the call does nothing.
        VirtualMachineSnapshotTree tree = info == null ? null : findSnapshot(info.getRootSnapshotList(), name);
        if (tree == null) {
            return;
        }
        try {
            VirtualMachineSnapshot snapshot = new VirtualMachineSnapshot(virtualMachine.getServerConnection(), tree.getSnapshot());
            // False removes only this snapshot and keeps its children.
            waitForTask(snapshot.removeSnapshot_Task(false));
        } catch (RemoteException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Depth-first search in list order: each node is checked before its children, so with
     * duplicate names the first match on that walk wins; a null child list ends a branch, and name
     * must not be null.
     */
    private static VirtualMachineSnapshotTree findSnapshot(VirtualMachineSnapshotTree[] trees, String name) {
        if (trees == null) {
            return null;
        }
        for (VirtualMachineSnapshotTree tree : trees) {
            if (name.equals(tree.getName())) {
                return tree;
            }
            VirtualMachineSnapshotTree found = findSnapshot(tree.getChildSnapshotList(), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public void clearSnapshot() {
        try {
            // Removes the whole snapshot tree in a single task.
            waitForTask(virtualMachine.removeAllSnapshots_Task());
        } catch (RemoteException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public AtenGuestToolStatus getGuestToolState() {
        switch (virtualMachine.getGuest().getToolsStatus()) {
            case toolsNotRunning:
                return AtenGuestToolStatus.TOOL_NotRunning;
            case toolsOld:
                return AtenGuestToolStatus.TOOL_Old;
            case toolsOk:
                return AtenGuestToolStatus.TOOL_Ok;
            default:
                // Covers toolsNotInstalled and any other status not listed above.
                return AtenGuestToolStatus.TOOL_NotInstalled;
        }
    }

    @Override
    public String toString() {
        return String.format("[VMware VirtualMachine %s] %s", this.getUuid(), this.getName());
    }
}
