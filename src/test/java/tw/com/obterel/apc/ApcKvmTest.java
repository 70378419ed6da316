/*
 * Checks APCKVM and KVMDeviceInfo against a local HTTPS server started from stubs/apc-kvm on a
 * free port, with the JVM trust store aimed at that server's key store so its certificate is
 * accepted. start() builds a fresh server and client before each test, and stop() shuts the server
 * down after it. The tests cover logins and user IDs, the device tree and its text encoding,
 * operation URLs and JNLP documents, and main's output.
 */
package tw.com.obterel.apc;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.KvmServer;
import tw.com.obterel.apc.kvm.APCKVM;
import tw.com.obterel.apc.kvm.KVMDeviceInfo;

public class ApcKvmTest {
	private KvmServer server;
	private APCKVM kvm;

	@Before
	public void start() throws Exception {
		server = new KvmServer("stubs/apc-kvm").start(0);
		System.setProperty("javax.net.ssl.trustStore", KvmServer.STORE.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		kvm = new APCKVM("127.0.0.1", 80, server.getPort(), 5000, "apc", "password");
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void testConnectAndUserId() throws Exception {
		// TestConnect gives 1 on success and -9 for both a wrong password and the viewer account,
		// for which getUsrID returns an empty string instead of a six-digit ID.
		assertEquals(1, kvm.TestConnect());
		assertEquals(-9, new APCKVM("127.0.0.1", 80, server.getPort(), 5000, "apc", "wrong").TestConnect());
		assertEquals(-9, new APCKVM("127.0.0.1", 80, server.getPort(), 5000, "viewer", "viewer").TestConnect());
		assertTrue(APCKVM.getUsrID("/aggregator/login", "127.0.0.1", server.getPort(), 5000, "apc", "password").matches("\\d{6}"));
		assertEquals("", APCKVM.getUsrID("/aggregator/login", "127.0.0.1", server.getPort(), 5000, "viewer", "viewer"));
		// The account's name and password hold &, # and %, which carry meaning in URL-encoded
		// text, and the login must still succeed.
		server.accounts.put("ops&co", new String[] { "p&ss#1%", "ApplianceAdmin" });
		assertEquals(1, new APCKVM("127.0.0.1", 80, server.getPort(), 5000, "ops&co", "p&ss#1%").TestConnect());

		// A listening socket that never answers, so TestConnect must give up and return -1; the
		// fourth argument is 1000 here instead of 5000.
		java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		try {
			assertEquals(-1, new APCKVM("127.0.0.1", 80, silent.getLocalPort(), 1000, "apc", "password").TestConnect());
		} finally {
			silent.close();
		}
	}

	@Test
	public void anApplianceWhoseCertificateIsNotTrustedIsRefused() {
		// Without the trust store property the certificate is refused: getUsrID throws an
		// IOException naming SSLHandshakeException, and TestConnect gives -9. start() sets the
		// property again before the next test.
		System.clearProperty("javax.net.ssl.trustStore");
		try {
			APCKVM.getUsrID("/aggregator/login", "127.0.0.1", server.getPort(), 5000, "apc", "password");
			fail("untrusted certificate accepted");
		} catch (java.io.IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("SSLHandshakeException"));
		}
		assertEquals(-9, kvm.TestConnect());
	}

	@Test
	public void applianceTree() {
		KVMDeviceInfo tree = kvm.getAPCKVM();
		assertEquals("KVM-RACK7", tree.getName());
		assertEquals("52070100C0B7A1B2C3", tree.getID());
		assertEquals("AP5610", tree.getType());
		assertEquals("00C0B7A1B2C3", tree.getMac());
		assertEquals("127.0.0.1", tree.getIP());
		assertEquals(6, tree.getPort());
		assertTrue(tree.getEnablePower());
		Vector servers = tree.getChild();
		assertEquals(3, servers.size());
		KVMDeviceInfo web = (KVMDeviceInfo) servers.get(0);
		assertEquals("web-01-port", web.getName());
		assertEquals("web-01", web.getAdapterName());
		assertEquals("520710-0001A1", web.getID());
		assertEquals(1, web.getStatus());
		assertEquals("AP5635", web.getType());
		assertEquals("USB", web.getActionType());
		assertTrue(web.getEnablePower());
		KVMDeviceInfo db = (KVMDeviceInfo) servers.get(1);
		assertEquals(-1, db.getStatus());
		assertEquals(2, db.getPort());
		KVMDeviceInfo console = (KVMDeviceInfo) servers.get(2);
		assertFalse(console.getEnablePower());
		assertEquals("AP5632", console.getType());

		// Round trip: encode with |, decode into an empty KVMDeviceInfo (an empty return means
		// success), encode again and get the same line.
		String line = tree.encodestr("|");
		KVMDeviceInfo copy = new KVMDeviceInfo();
		assertEquals("", copy.decodestr(line, "|"));
		assertEquals(line, copy.encodestr("|"));
		// The static getType maps an ID prefix, 520710 as in web-01's ID, to the model web-01
		// reports, and gives null for an unknown prefix.
		assertEquals("AP5635", KVMDeviceInfo.getType("520710"));
		assertNull(KVMDeviceInfo.getType("999999"));

		// A rejected login gives a tree with status -4 instead of an exception.
		assertEquals(-4, new APCKVM("127.0.0.1", 80, server.getPort(), 5000, "apc", "wrong").getAPCKVM().getStatus());
	}

	@Test
	public void operations() throws Exception {
		// The trailing comma is tolerated and yields exactly one powercycle. An unknown ID, even
		// when it comes first in a list with a known one, yields an empty string.
		assertEquals("SUCCESS", kvm.getOPURL(APCKVM.KVMOP_POWERCYCLE, "520710-0001A1,"));
		assertEquals("[powercycle 520710-0001A1]", server.actions.toString());
		assertEquals("", kvm.getOPURL(APCKVM.KVMOP_POWEROFF, "520710-9999"));
		assertEquals("", kvm.getOPURL(APCKVM.KVMOP_POWEROFF, "520710-9999,520710-0001A1"));

		// Video targets are an ID, a newline, then a display name. One target gives a JNLP
		// document titled with the name, and two comma-separated targets give one URL per line.
		String jnlp = kvm.getOPURL(APCKVM.KVMOP_VIDEO, "520710-0001A1\nweb 01");
		assertTrue(jnlp, jnlp.contains("<title>Video Session web 01</title>") && jnlp.contains("r:520710-0001A1"));
		String urls = kvm.getOPURL(APCKVM.KVMOP_VIDEO, "520710-0001A1\nweb-01,520707-0003C3\nkvm-console");
		String[] lines = urls.split("\n");
		assertEquals(2, lines.length);
		assertTrue(lines[0], lines[0].startsWith("https://127.0.0.1:" + server.getPort() + "/video.jnlp?&ripId=520710-0001A1&svrName=web-01&userId="));
		assertTrue(lines[1], lines[1].startsWith("https://127.0.0.1:" + server.getPort() + "/video.jnlp?&ripId=520707-0003C3&svrName=kvm-console&userId="));

		// Two scan targets share one JNLP with a path argument for each, both placed before the
		// end of application-desc; a single target gives the plain video session.
		String scan = kvm.getOPURL(APCKVM.KVMOP_SCAN, "520710-0001A1\nweb-01,520707-0003C3\nkvm-console");
		assertTrue(scan, scan.contains("<argument>path=a:127.0.0.1,r:520707-0003C3,c:0,e:1,s:\"kvm-console\",l:120</argument>")
				&& scan.indexOf("</application-desc>") > scan.indexOf("r:520710-0001A1"));
		assertTrue(kvm.getOPURL(APCKVM.KVMOP_SCAN, "520707-0003C3\nkvm-console").contains("Video Session kvm-console"));

		assertTrue(kvm.getOPURL(APCKVM.KVMOP_CONFIGURE, "x").matches("https://127.0.0.1:" + server.getPort() + "/appliance.asp\\?userId=\\d{6}"));
		assertTrue(kvm.getOPURL(APCKVM.KVMOP_UPGRADE, "x").matches("https://127.0.0.1:" + server.getPort() + "/tools.asp\\?userId=\\d{6}"));

		KvmServer on443 = new KvmServer("stubs/apc-kvm").start(443);
		try {
			APCKVM kvm443 = new APCKVM("127.0.0.1", 80, 443, 5000, "apc", "password");
			assertTrue(kvm443.getOPURL(APCKVM.KVMOP_CONFIGURE, "x").matches("https://127.0.0.1/appliance.asp\\?userId=\\d{6}"));
			assertTrue(kvm443.getOPURL(APCKVM.KVMOP_UPGRADE, "x").matches("https://127.0.0.1/tools.asp\\?userId=\\d{6}"));
		} finally {
			on443.stop();
		}
	}

	@Test
	public void mainPrintsTheTree() {
		// Output is captured in a buffer, and System.out is restored in finally even if main
		// throws.
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			APCKVM.main(new String[] { "127.0.0.1", "80", "" + server.getPort(), "apc", "password" });
		} finally {
			System.setOut(old);
		}
		assertTrue(buf.toString(), buf.toString().startsWith("KVM-RACK7|52070100C0B7A1B2C3|AP5610|00C0B7A1B2C3|1|"));
	}
}
