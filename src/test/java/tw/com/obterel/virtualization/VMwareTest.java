/*
 * Tests VMwareHypervisor against an in-process vSphere web service stub loaded from an inventory
 * file. The tests cover connecting, walking the inventory tree, searching by UUID, reading
 * platform, hypervisor and event data, and driving power and snapshot operations on a virtual
 * machine. start gives each test a fresh stub and a connected hypervisor, and stop disconnects
 * before shutting the stub down. Tests read and change the stub's objects map directly to set up
 * or check server-side state.
 */
package tw.com.obterel.virtualization;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;

import javax.naming.AuthenticationException;

import jcc.auth.dev_cons;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.VSphereServer;
import tw.com.obterel.virtualization.examples.VMMain;
import tw.com.obterel.virtualization.vmware.VMwareCluster;
import tw.com.obterel.virtualization.vmware.VMwareComputeResource;
import tw.com.obterel.virtualization.vmware.VMwareDataCenter;
import tw.com.obterel.virtualization.vmware.VMwareFolder;
import tw.com.obterel.virtualization.vmware.VMwareHostSystem;
import tw.com.obterel.virtualization.vmware.VMwareHypervisor;
import tw.com.obterel.virtualization.vmware.VMwareServerType;
import tw.com.obterel.virtualization.vmware.VMwareVirtualMachine;

public class VMwareTest {
	private VSphereServer server;
	private VMwareHypervisor hypervisor;

	@Before
	public void start() throws Exception {
		server = new VSphereServer("stubs/vsphere-inventory.txt").start(0);
		hypervisor = new VMwareHypervisor();
		hypervisor.connect(url(), "administrator", "vmware");
	}

	@After
	public void stop() {
		hypervisor.disconnect();
		server.stop();
	}

	/**
	 * Builds the SDK endpoint on the stub's port over plain http.
	 */
	private URL url() throws MalformedURLException {
		return new URL("http://127.0.0.1:" + server.getPort() + "/sdk");
	}

	/**
	 * The cast holds for the VM UUIDs used here; for a host UUID the search returns a
	 * VMwareHostSystem instead.
	 */
	private VMwareVirtualMachine vm(String uuid) {
		return (VMwareVirtualMachine) hypervisor.searchManagedEntityByUuid(uuid);
	}

	@Test
	public void vmMainWalksTheInventory() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			// main takes the SDK address, user and password, and prints the hypervisor header and
			// then the entity lines. The output must end with vm-21, the object id of the last VM.
			VMMain.main(new String[] { url().toString(), "administrator", "vmware" });
		} finally {
			System.setOut(old);
		}
		String out = buf.toString();
		assertTrue(out, out.contains("Hypervisor name: VMware vCenter Server") && out.contains("Hypervisor type: VIRTUAL_CENTER")
				&& out.contains("Hypervisor version: 5.1.0") && out.contains("Hypervisor UUID: 5E7A1C0F-3D2B-4A59-9C0E-1F2A3B4C5D6E")
				&& out.contains("Ticket: cst-VCT-"));
		assertTrue(out, out.contains("esx01.lab is a HostSystem running ESXi 5.1.0 and has a UUID 4c4c4544-0042-3510-8052-b4c04f4d3831")
				&& out.contains("CentOS-6 is a VirtualMachine (verion vmx-07) and has a UUID 564d1a2b-3c4d-5e6f-7081-92a3b4c5d631")
				&& out.trim().endsWith("vm-21"));

		// This second run after renaming vm-21 only checks that main completes without throwing;
		// its output is not examined.
		server.objects.get("VirtualMachine:vm-21").put("name", "XP-SP3-retired");
		System.setOut(new PrintStream(buf));
		try {
			VMMain.main(new String[] { url().toString(), "administrator", "vmware" });
		} finally {
			System.setOut(old);
		}
	}

	@Test
	public void connectRefusals() throws Exception {
		try {
			// Each failure has its own exception: AuthenticationException for a bad password,
			// ConnectException for a closed port and MalformedURLException for a non-http scheme.
			new VMwareHypervisor().connect(url(), "administrator", "wrong");
			fail("wrong password accepted");
		} catch (AuthenticationException e) {
		}
		// Binding port 0 and then closing the socket gives a port where nothing listens.
		ServerSocket s = new ServerSocket(0);
		int closed = s.getLocalPort();
		s.close();
		try {
			new VMwareHypervisor().connect(new URL("http://127.0.0.1:" + closed + "/sdk"), "administrator", "vmware");
			fail("nothing listens there");
		} catch (ConnectException e) {
		}
		try {
			new VMwareHypervisor().connect(new URL("ftp://127.0.0.1/sdk"), "administrator", "vmware");
			fail("not a web service address");
		} catch (MalformedURLException e) {
		}
	}

	@Test
	public void inventoryTree() throws Exception {
		// The root is a folder without a parent. The datacenter's compute resources sit under a
		// host folder, first a cluster, then a standalone compute resource.
		AtenManagedEntity root = hypervisor.getRootManagedEntity();
		assertTrue(root instanceof VMwareFolder);
		assertEquals("Datacenters", root.getName());
		assertNull(root.getParent());
		AtenManagedEntity dc = hypervisor.getChildren().get(0);
		assertTrue(dc instanceof VMwareDataCenter);
		assertEquals("DC-Taipei", dc.getName());
		assertEquals("Datacenters", dc.getParent().getName());
		List<AtenManagedEntity> computes = dc.getChildren();
		assertTrue(computes.get(0) instanceof VMwareCluster);
		assertTrue(computes.get(1) instanceof VMwareComputeResource);
		assertEquals("host", computes.get(0).getParent().getName());
		VMwareHostSystem esx01 = (VMwareHostSystem) computes.get(0).getChildren().get(0);
		assertEquals("Cluster-A", esx01.getParent().getName());
		assertEquals(VMwareServerType.ESXi, esx01.getType());
		assertEquals("5.1.0", esx01.getMajorVersion());
		assertEquals("799733", esx01.getMinorVersion());
		assertEquals(dev_cons.POWER_ON, esx01.getPowerState());
		assertEquals(AtenHostSystemConnectionState.connected, esx01.getConnectionState());
		// A standalone compute resource carries the name of its host, so the parent of esx02 is
		// also named esx02.lab.
		VMwareHostSystem esx02 = (VMwareHostSystem) computes.get(1).getChildren().get(0);
		assertEquals("esx02.lab", esx02.getParent().getName());
		assertEquals(VMwareServerType.ESX, esx02.getType());
		assertEquals(dev_cons.POWER_suspend, esx02.getPowerState());
		assertEquals(AtenHostSystemConnectionState.notResponding, esx02.getConnectionState());
		List<AtenManagedEntity> vms = esx01.getChildren();
		assertEquals("XP-SP3", vms.get(0).getName());
		assertEquals("Ubuntu 9.10", vms.get(1).getName());
		assertEquals("esx01.lab", vms.get(1).getParent().getName());
		// A virtual machine is a leaf, and getChildren returns null for it rather than an empty
		// list.
		assertNull(vms.get(1).getChildren());
	}

	@Test
	public void searchByUuidAndVirtualMachines() throws Exception {
		AtenManagedEntity vm = hypervisor.searchManagedEntityByUuid("4230a5e1-6cde-1f2b-7a42-6f0c2d8b9e11");
		assertTrue(vm instanceof VMwareVirtualMachine);
		assertEquals("XP-SP3", vm.getName());
		AtenManagedEntity host = hypervisor.searchManagedEntityByUuid("34353237-3631-5553-4539-32304e37414b");
		assertTrue(host instanceof VMwareHostSystem);
		assertEquals("esx02.lab", host.getName());
		// An unknown UUID yields null, and getVirtualMachines lists three machines.
		assertNull(hypervisor.searchManagedEntityByUuid("00000000-0000-0000-0000-000000000000"));
		AtenVirtualMachine[] all = hypervisor.getVirtualMachines();
		assertEquals(3, all.length);
		assertEquals("CentOS-6", all[2].getName());
	}

	@Test
	public void platformAndHypervisorInfo() throws Exception {
		AtenPlatformInfo platform = hypervisor.getPlatformInfo();
		// toString joins the vendor, model, core count and memory in MB, the memory with two
		// decimals.
		assertEquals("Dell Inc. PowerEdge R710 with 12 CPU Cores and 65536.00 MB RAM", platform.toString());
		assertEquals(2, platform.getCpuInfo().length);
		assertEquals("Intel(R) Xeon(R) CPU X5670 @ 2.93GHz", platform.getCpuInfo()[1].getDescription());
		// getHz returns a long because 2933000000 exceeds the int maximum of 2147483647.
		assertEquals(2933000000L, platform.getCpuInfo()[0].getHz());
		AtenPlatformSummaryInfo summary = hypervisor.getPlatformSummaryInfo();
		assertEquals(2310, summary.getCpuUsage());
		assertEquals(20480, summary.getMemoryUsage());
		assertEquals(864000, summary.getUptime());
		AtenHypervisorInfo info = hypervisor.getHypervisorInfo();
		assertEquals("VMware vCenter Server 5.1.0 build-799731", info.getName());
		assertEquals("VMware, Inc.", info.getVendor());
		assertEquals("799731", info.getBuild());
		// The hypervisor's minor version is its build number, 799731.
		assertEquals("799731", hypervisor.getMinorVersion());
	}

	@Test
	public void events() throws Exception {
		List<AtenEvent> all = hypervisor.getAllEvents();
		assertEquals(4, all.size());
		assertEquals(102, all.get(1).getKey());
		// An event not tied to a VM has a null VM name.
		assertNull(all.get(1).getVmName());
		assertEquals(2026, all.get(0).getCreatedTime().get(java.util.Calendar.YEAR));
		// getVmEvents keeps only that machine's events, and searchEvents finds the one event whose
		// text includes suspended.
		List<AtenEvent> xp = hypervisor.getVmEvents(vm("4230a5e1-6cde-1f2b-7a42-6f0c2d8b9e11"));
		assertEquals(2, xp.size());
		assertEquals("XP-SP3 on esx01.lab in DC-Taipei is powered off", xp.get(1).getMessage());
		List<AtenEvent> found = hypervisor.searchEvents("suspended");
		assertEquals(1, found.size());
		assertEquals("CentOS-6", found.get(0).getVmName());
	}

	@Test
	public void virtualMachineOperations() throws Exception {
		VMwareVirtualMachine xp = vm("4230a5e1-6cde-1f2b-7a42-6f0c2d8b9e11");
		assertEquals("vm-21", xp.getMoId());
		// The expected end states are: suspend leads to suspended, off to off and on to on; a
		// guest shutdown ends off, while a reset and a guest reboot end on.
		assertEquals(dev_cons.POWER_ON, xp.getPowerState());
		xp.powerSuspend();
		assertEquals(dev_cons.POWER_suspend, xp.getPowerState());
		xp.powerOff();
		assertEquals(dev_cons.POWER_OFF, xp.getPowerState());
		xp.powerOn();
		assertEquals(dev_cons.POWER_ON, xp.getPowerState());
		xp.shutdownGuest();
		assertEquals(dev_cons.POWER_OFF, xp.getPowerState());
		xp.powerReset();
		assertEquals(dev_cons.POWER_ON, xp.getPowerState());
		xp.rebootGuest();
		assertEquals(dev_cons.POWER_ON, xp.getPowerState());
		// Powering on a running VM must fail with UncheckedIOException, carrying the server's
		// reason, instead of passing silently.
		try {
			xp.powerOn();
			fail("a failed task taken for success");
		} catch (java.io.UncheckedIOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("current state (Powered on)"));
		}

		// Both snapshots appear in the stub's root snapshot list. Deleting one by name leaves the
		// other, and clearSnapshot removes the snapshot property entirely.
		xp.createSnapshot("before-patch", "ready for the patch");
		xp.createSnapshot("after-patch", "patched");
		Object snapshots = server.objects.get("VirtualMachine:vm-21").get("snapshot");
		assertEquals(2, ((com.vmware.vim25.VirtualMachineSnapshotInfo) snapshots).getRootSnapshotList().length);
		xp.deleteSnapshot("before-patch");
		assertEquals("after-patch", ((com.vmware.vim25.VirtualMachineSnapshotInfo) server.objects.get("VirtualMachine:vm-21").get("snapshot"))
				.getRootSnapshotList()[0].getName());
		xp.clearSnapshot();
		assertNull(server.objects.get("VirtualMachine:vm-21").get("snapshot"));

		// Tool state, configuration and summary come from the stub's data for each VM, for example
		// one CPU and 1024 MB for this one.
		assertEquals(AtenGuestToolStatus.TOOL_Ok, xp.getGuestToolState());
		assertEquals(AtenGuestToolStatus.TOOL_Old, vm("4230b7c2-11aa-9e3d-0b1c-2d3e4f5a6b22").getGuestToolState());
		AtenVirtualMachineInfo info = xp.getVirtualMachineInfo();
		assertEquals("Microsoft Windows XP Professional (32-bit)", info.getGuestFullName());
		assertEquals(1, info.getNumCpu());
		assertEquals(1024, info.getMemorySizeMB());
		assertEquals("vmx-08", info.getVersion());
		AtenVirtualMachineSummaryInfo summary = xp.getVirtualMachineSummaryInfo();
		assertEquals("xp-sp3", summary.getHostName());
		assertEquals("127.0.0.21", summary.getIpAddress());
		assertEquals(120, summary.getCpuUsage());
		assertEquals(512, summary.getMemoryUsage());

		// Once the server is stopped, a snapshot call must fail with UncheckedIOException rather
		// than appear to succeed.
		server.stop();
		try {
			xp.createSnapshot("lost", "the server is gone");
			fail("a failed call taken for success");
		} catch (java.io.UncheckedIOException e) {
		}
	}
}
