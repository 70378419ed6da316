/*
 * Abstract virtual machine, treated as a leaf entity. It declares info and summary access, power
 * control, guest reboot and shutdown, snapshots and guest tool state, all for subclasses to
 * implement.
 */
package tw.com.obterel.virtualization;

import java.util.List;

public abstract class AtenVirtualMachine extends AtenManagedEntity
{
	/**
	 * This returns null, not an empty list, so code that walks the tree must check for null at a
	 * VM.
	 */
	@Override
	public List<AtenManagedEntity> getChildren() {
		return null;
	}
	
	public abstract AtenVirtualMachineInfo getVirtualMachineInfo();
	public abstract AtenVirtualMachineSummaryInfo getVirtualMachineSummaryInfo();
	
	public abstract int getPowerState();
	public abstract void powerOff();
	public abstract void powerSuspend();
	public abstract void powerOn();
	public abstract void powerReset();
	
	public abstract void rebootGuest();
	public abstract void shutdownGuest();
	
	public abstract void createSnapshot(String name, String description);
	public abstract void deleteSnapshot(String name);
	public abstract void clearSnapshot();
	
	public abstract AtenGuestToolStatus getGuestToolState();
}
