/*
 * Runs one scenario, run(), against RackPDU for the ap79 and ap89 transcripts over Telnet and SSH,
 * then checks a non-PDU device, prompt detection and host-key refusal. pdu() starts one
 * RackPduServer per test, adds its key to known hosts and builds clients on its SSH or Telnet
 * port, and @After stops the server. Outlets are addressed by IDs built in id().
 */
package tw.com.obterel.apc;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import stubs.DeviceServer;
import stubs.RackPduServer;
import tw.com.obterel.bladeserver.DeviceTestBase;
import tw.com.obterel.apc.common.APCDeviceInfo;
import tw.com.obterel.apc.pdu.RackPDU;

public class RackPduTest {
	private DeviceServer device;

	@After
	public void stop() throws IOException {
		if (device != null)
			device.stop();
	}

	/**
	 * Starting the server only on the first call keeps every client in a test on the same server
	 * and the same received log.
	 */
	private RackPDU pdu(String type, int contype, String password) throws Exception {
		if (device == null)
			device = DeviceTestBase.trust(new RackPduServer("stubs/" + type + ".txt").start(0, 0));
		int port = contype == RackPDU.CONNECTTYPE_SSH ? device.getSshPort() : device.getTelnetPort();
		return new RackPDU("127.0.0.1", port, contype, 5, "apc", password, "User Name :", "Password  :");
	}

	/**
	 * An ID is 01, then the MAC, then the outlet as two lowercase hex digits, so
	 * id("00C0B7123456", 1) is 0100C0B712345601; outlet 0 is the unit itself.
	 */
	private static String id(String mac, int outlet) {
		return "01" + mac + String.format("%02x", outlet);
	}

	private void run(String type, int contype, String mac, String model, String unit) throws Exception {
		assertEquals(1, pdu(type, contype, "apc").TestConnect());
		assertEquals(RackPDU.AUTHENTICATION_FAIL, pdu(type, contype, "wrong").TestConnect());

		RackPDU pdu = pdu(type, contype, "apc");
		APCDeviceInfo unitInfo = pdu.getAPCPDU();
		assertEquals(unit, unitInfo.getName());
		assertEquals(id(mac, 0), unitInfo.getID());
		assertEquals(model, unitInfo.getType());
		assertEquals(mac, unitInfo.getMac());
		Vector outlets = unitInfo.getChild();
		assertEquals(8, outlets.size());
		APCDeviceInfo first = (APCDeviceInfo) outlets.get(0);
		assertEquals(id(mac, 1), first.getID());
		assertEquals(1, first.getStatus());
		assertEquals(-1, ((APCDeviceInfo) outlets.get(7)).getStatus());

		// The result holds a code for all eight outlets, 0 for the two switched and 8 for the
		// rest, and the device gets outlet numbers in one command, off 1,2.
		Hashtable states = pdu.PowerOperation(RackPDU.OP_OFF, id(mac, 1) + "," + id(mac, 2));
		assertEquals(8, states.size());
		assertEquals(0, states.get(id(mac, 1)));
		assertEquals(0, states.get(id(mac, 2)));
		assertEquals(8, states.get(id(mac, 5)));
		assertTrue(device.received.contains("off 1,2"));
		assertEquals(8, pdu.PowerOperation(RackPDU.OP_ON, id(mac, 2)).get(id(mac, 2)));
		assertEquals(8, pdu.PowerOperation(RackPDU.OP_REBOOT, id(mac, 5)).get(id(mac, 5)));

		// The delay is set first with poweroffdelay 6:30, then delayedoff 6 is sent, and the
		// outlet reports 16.
		Hashtable delayed = pdu.DelayPowerOperation(RackPDU.OP_DELAYOFF, id(mac, 6), 30);
		assertEquals(16, delayed.get(id(mac, 6)));
		assertTrue(device.received.toString(), device.received.contains("poweroffdelay 6:30") && device.received.contains("delayedoff 6"));
		assertEquals(8, pdu.DelayPowerOperation(RackPDU.OP_DELAYON, id(mac, 1), 0).get(id(mac, 1)));

		assertEquals(1, pdu.Rename(id(mac, 3), "db-primary"));
		// A name with a line break gives COMMAND_FAIL; the earlier rename is read back over a new
		// connection, as outlet 3 at child index 2.
		assertEquals(RackPDU.COMMAND_FAIL, pdu.Rename(id(mac, 3), "two\nlines"));
		APCDeviceInfo again = pdu(type, contype, "apc").getAPCPDU();
		assertEquals("db-primary", ((APCDeviceInfo) again.getChild().get(2)).getName());

		// getPDUname needs the interface opened by hand and closed afterwards.
		pdu.managementInterface.open();
		assertEquals(unit, pdu.getPDUname());
		pdu.managementInterface.close();
	}

	@Test
	public void ap79OverTelnet() throws Exception {
		run("ap79", RackPDU.CONNECTTYPE_TELNET, "00C0B7123456", "AP7920", "RackPDU-01");
		// getMac logs in by itself and returns the MAC as spaced byte pairs, unlike the unspaced
		// form in the tree.
		assertEquals("00 C0 B7 12 34 56", RackPDU.getMac("127.0.0.1", device.getTelnetPort(), RackPDU.CONNECTTYPE_TELNET, "apc", "apc",
				"User Name :", "Password  :"));
	}

	@Test
	public void ap79OverSsh() throws Exception {
		run("ap79", RackPDU.CONNECTTYPE_SSH, "00C0B7123456", "AP7920", "RackPDU-01");
		assertEquals("00 C0 B7 12 34 56", RackPDU.getMac("127.0.0.1", device.getSshPort(), RackPDU.CONNECTTYPE_SSH, "apc", "apc",
				"User Name :", "Password  :"));
	}

	@Test
	public void ap89OverTelnet() throws Exception {
		run("ap89", RackPDU.CONNECTTYPE_TELNET, "00C0B7ABCDEF", "AP8941", "RackPDU-02");
	}

	@Test
	public void ap89OverSsh() throws Exception {
		run("ap89", RackPDU.CONNECTTYPE_SSH, "00C0B7ABCDEF", "AP8941", "RackPDU-02");
	}

	/**
	 * The plain DeviceServer transcript is not a PDU, so TestConnect gives UNKNOWNERR and the tree
	 * gets status -3; the timeout bounds a hang.
	 */
	@Test(timeout = 60000)
	public void notAPdu() throws Exception {
		device = DeviceTestBase.trust(new DeviceServer("stubs/unknown.txt").start(0, 0));
		assertEquals(RackPDU.UNKNOWNERR, new RackPDU("127.0.0.1", device.getSshPort(), RackPDU.CONNECTTYPE_SSH, 2, "admin", "admin",
				"User Name :", "Password  :").TestConnect());
		assertEquals(-3, new RackPDU("127.0.0.1", device.getSshPort(), RackPDU.CONNECTTYPE_SSH, 2, "admin", "admin",
				"User Name :", "Password  :").getAPCPDU().getStatus());
	}

	@Test
	public void aPromptFoundByRetryingIsKept() throws Exception {
		pdu("ap89", RackPDU.CONNECTTYPE_TELNET, "apc");
		// The prompt changes on the server before these clients connect; each anonymous subclass
		// adds prompt() to read it from its handler.
		device.values.put("prompt", "pdu02> ");
		var telnet = new RackPDU("127.0.0.1", device.getTelnetPort(), RackPDU.CONNECTTYPE_TELNET, 5, "apc", "apc", "User Name :", "Password  :") {
			String prompt() {
				return getTELHandler().GetPrompt();
			}
		};
		assertEquals("pdu02> ", telnet.prompt());
		var ssh = new RackPDU("127.0.0.1", device.getSshPort(), RackPDU.CONNECTTYPE_SSH, 5, "apc", "apc", "User Name :", "Password  :") {
			String prompt() {
				return getSSHHandler().GetPrompt();
			}
		};
		assertEquals("pdu02> ", ssh.prompt());
	}

	@Test
	public void getMacRefusesAHostWhoseKeyIsNotKnown() throws Exception {
		// Without trust() the host key is unknown, so getMac must throw an IOException naming
		// HostKey, and the empty received log shows nothing reached the device.
		device = new RackPduServer("stubs/ap79.txt").start(0, 0);
		try {
			RackPDU.getMac("127.0.0.1", device.getSshPort(), RackPDU.CONNECTTYPE_SSH, "apc", "apc", "User Name :", "Password  :");
			fail("unknown host key accepted");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("HostKey"));
		}
		assertTrue(device.received.isEmpty());
	}
}
