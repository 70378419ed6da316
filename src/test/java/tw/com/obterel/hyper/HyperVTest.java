/*
 * Tests HyperV's port probe, its failure code when connecting and its scope conversion by version.
 * It also tests HyperVObj's parsing of object text, and VMClientConfig's choice of a client
 * program from an XML file by type, OS name, version, bit size and server version.
 */
package tw.com.obterel.hyper;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HyperVTest {

	/**
	 * TemporaryFolder gives each test a fresh directory for the config file and deletes it
	 * afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void tryRemotePortAndSetConnWithoutHost() throws Exception {
		HyperV hv = new HyperV();
		// Port 0 lets the system pick a free loopback port with a backlog of one; once the socket
		// is closed, the same port must fail the probe.
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = ss.getLocalPort();
		assertTrue(hv.TryRemotePort("127.0.0.1", port, 1000));
		ss.close();
		assertFalse(hv.TryRemotePort("127.0.0.1", port, 1000));
		// nothing answers on 127.0.0.1:135
		assertEquals(-1, hv.setConn("WORKGROUP", "127.0.0.1", "administrator", "password"));
	}

	@Test
	public void convertScopeTakesV2AboveWindows62() {
		HyperV hv = new HyperV();
		// The scope stays unchanged before a version is set and for 6.2. With 6.3 the v2 suffix is
		// added, while cimv2 stays as it is.
		assertEquals("root\\virtualization", hv.convertScope("root\\virtualization"));
		hv._HyperV_Version = "6.2";
		assertEquals("root\\virtualization", hv.convertScope("root\\virtualization"));
		hv._HyperV_Version = "6.3";
		assertEquals("root\\virtualization\\v2", hv.convertScope("root\\virtualization"));
		assertEquals("root\\cimv2", hv.convertScope("root\\cimv2"));
	}

	@Test
	public void hyperVObjParsesObjectText() {
		String text = "\ninstance of Msvm_ComputerSystem\n{\n\tCaption = \"Virtual Machine\";"
				+ "\n\tDescription = \"Microsoft Virtual Machine\";\n\tElementName = \"vmx64\";"
				+ "\n\tEnabledState = 3;\n\tHealthState = 5;\n\tName = \"B2A9DDF0-587D-4BA3-9551-5C7335DD0D4F\";"
				+ "\n\tOnTimeInMilliseconds = \"0\";\n};\n";
		HyperVObj o = new HyperVObj(text);
		assertEquals("Virtual Machine", o.getM_Type());
		assertEquals("Microsoft Virtual Machine", o.getM_Desc());
		assertEquals("vmx64", o.getM_Name());
		assertEquals("B2A9DDF0-587D-4BA3-9551-5C7335DD0D4F", o.getM_uuid());
		// EnabledState 3 in the text maps to HYPER_POWER_OFF, whereas HealthState is kept as its
		// raw text.
		assertEquals(HyperV.HYPER_POWER_OFF, o.getM_EnableState());
		assertEquals("5", o.getM_HealthState());
	}

	@Test
	public void vmClientConfigChoosesClient() throws Exception {
		File f = tmp.newFile("vmclient.xml");
		FileWriter w = new FileWriter(f);
		w.write("<?xml version=\"1.0\"?>\n<vm_client>\n <vm_type id=\"hyperv\">\n"
				+ "  <client_os name=\"win\" version=\"6.0-6.3\" bitsize=\"32,64\" option=\"rdp\" server_version=\"6.2-*.*\""
				+ " freerdp=\"wfreerdp\">C:\\client\\rdp.exe</client_os>\n"
				+ "  <client_os name=\"linux\" version=\"2.0, 2.0a\" bitsize=\"32, 64\" option=\"vnc\" freerdp=\"xfreerdp\">/usr/bin/vncviewer</client_os>\n"
				+ " </vm_type>\n <vm_type id=\"esxi\">\n"
				+ "  <client_os name=\"win\" version=\"*.*\" bitsize=\"64\" option=\"vmrc\">vmrc.exe</client_os>\n"
				+ " </vm_type>\n</vm_client>\n");
		w.close();
		// The loader and IsLoaded are static, so the loaded config stays visible to later callers
		// in the same JVM.
		VMClientConfig.LoadVMClientConfig(f.getPath());
		assertTrue(VMClientConfig.IsLoaded());
		assertEquals("C:\\client\\rdp.exe", VMClientConfig.getVmClientPath("hyperv", "win", "6.1", "64", "6.3"));
		assertEquals("wfreerdp", VMClientConfig.getVmClientRDP("hyperv", "win", "6.1", "32", "6.3"));
		// Each empty result fails one attribute of the win entry. Server 6.1 lies below 6.2-*.*,
		// client 6.4 lies above 6.0-6.3, and bit size 16 is not in 32,64.
		assertEquals("", VMClientConfig.getVmClientPath("hyperv", "win", "6.1", "64", "6.1"));
		assertEquals("", VMClientConfig.getVmClientPath("hyperv", "win", "6.4", "64", "6.3"));
		assertEquals("", VMClientConfig.getVmClientPath("hyperv", "win", "6.1", "16", "6.3"));
		// The linux entry has no server_version, so an empty server version still matches. 2.0a is
		// found in the version list despite the space after the comma.
		assertEquals("/usr/bin/vncviewer", VMClientConfig.getVmClientPath("hyperv", "linux", "2.0a", "64", ""));
		assertEquals("vmrc.exe", VMClientConfig.getVmClientPath("esxi", "win", "9.9", "64", ""));
		assertEquals("", VMClientConfig.getVmClientRDP("esxi", "win", "9.9", "64", ""));

		assertTrue(VMClientConfig.isMatchedVersion("*.*", "1.0"));
		// A range with one side empty is open on that side, so 2.0- accepts 3.5 but -2.0 does not.
		// A bare dash and the non-numeric x are both rejected.
		assertTrue(VMClientConfig.isMatchedVersion("2.0-", "3.5"));
		assertFalse(VMClientConfig.isMatchedVersion("-2.0", "3.5"));
		assertTrue(VMClientConfig.isMatchedVersion("2.0 - *.*", "3.5"));
		assertFalse(VMClientConfig.isMatchedVersion("-", "3.5"));
		assertFalse(VMClientConfig.isMatchedVersion("2.0-3.0", "x"));
		assertTrue(VMClientConfig.isMatchedVersion("6.1", "6.1"));
		assertFalse(VMClientConfig.isMatchedVersion("6.1", "6.2"));
		assertEquals("xfreerdp", VMClientConfig.getVmClientRDP("hyperv", "linux", "2.0a", "64", ""));
	}
}
