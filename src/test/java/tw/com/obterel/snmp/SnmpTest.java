/*
 * Runs SNMPLib and the SnmpWrapper scanner against an in-process SnmpAgent that answers on two
 * loopback addresses from a data file, on a UDP port chosen for each test. SNMPLib is checked for
 * each version and security setting, single and listed gets and sets, queued sets and table reads.
 * SnmpWrapper is checked for range scan, discovery, polling, monitor values and the SSO login URL.
 * Library connections go through conn, and the wrapper calls pass the same connection arguments
 * after the address and port.
 */
package tw.com.obterel.snmp;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.SnmpAgent;
import tw.com.obterel.snmp.snmpWrapper.SnmpDevice;
import tw.com.obterel.snmp.snmpWrapper.SnmpSettings;
import tw.com.obterel.snmp.snmpWrapper.SnmpWrapper;

public class SnmpTest {
	/**
	 * P is the prefix shared by the OIDs in these tests. MODEL, NAME, UUID and IP are scalars
	 * ending in .0, while the outlet OIDs are table columns.
	 */
	static final String P = "1.3.6.1.4.1.21317.1.3.2.2.";
	static final String MODEL = P + "2.1.1.0", NAME = P + "2.1.2.0", UUID = P + "2.1.3.0", IP = P + "2.1.4.0";
	static final String OUTLET_NAMES = P + "2.4.1.2", OUTLET_STATES = P + "2.4.1.3";

	private SnmpAgent agent;
	private int port;

	@Before
	public void start() throws Exception {
		// Opening and closing a socket on port 0 yields a free UDP port for the agent.
		DatagramSocket s = new DatagramSocket(0);
		port = s.getLocalPort();
		s.close();
		agent = new SnmpAgent("stubs/pdu-snmp.txt").start(port, "127.0.0.2", "127.0.0.4");
	}

	@After
	public void stop() throws Exception {
		agent.stop();
	}

	/**
	 * conn connects to the first agent address, passing the version, community, security and
	 * privacy codes, user and both passwords straight to setConn.
	 */
	private SNMPLib conn(int version, String community, int security, int privacy, String user, String auth, String priv)
			throws Exception {
		SNMPLib lib = new SNMPLib();
		lib.setConn("127.0.0.2", port, version, community, security, privacy, user, auth, priv, 1, 0);
		return lib;
	}

	@Test
	public void setConnAndGetForEachVersionAndSecurity() throws Exception {
		// Each row holds version, community, security code, privacy code, user and privacy
		// password; the authentication password is authpass123 in every case of the loop.
		Object[][] cases = { { 1, "public", 0, 0, "", "" }, { 2, "administrator", 0, 0, "", "" }, { 3, "", 0, 0, "noauth", "" },
				{ 3, "", 1, 0, "shauser", "" }, { 3, "", 2, 0, "md5user", "" }, { 3, "", 1, 1, "aes128", "privpass123" },
				{ 3, "", 1, 2, "aes192", "privpass123" }, { 3, "", 2, 3, "aes256", "privpass123" }, { 3, "", 2, 4, "desuser", "privpass123" } };
		for (Object[] c : cases) {
			SNMPLib lib = conn((Integer) c[0], (String) c[1], (Integer) c[2], (Integer) c[3], (String) c[4], "authpass123", (String) c[5]);
			assertEquals(Arrays.toString(c), "PE8216", lib.getOID(MODEL));
			lib.disConn();
		}
		// A wrong community or a wrong authentication password makes getOID return null rather
		// than throw.
		SNMPLib lib = conn(2, "private", 0, 0, "", "", "");
		assertNull(lib.getOID(MODEL));
		lib.disConn();
		lib = conn(3, "", 1, 1, "aes128", "wrongpass123", "privpass123");
		assertNull(lib.getOID(MODEL));
		lib.disConn();
		try {
			// Privacy with security code 0 is refused while setConn runs, with an IOException.
			conn(3, "", 0, 1, "aes128", "authpass123", "privpass123");
			fail("privacy without authentication accepted");
		} catch (java.io.IOException e) {
		}
	}

	@Test
	public void getOIDListAndSetOID() throws Exception {
		SNMPLib lib = conn(2, "public", 0, 0, "", "", "");
		HashMap<String, String> map = lib.getOIDList(new String[] { MODEL, NAME, P + "3.4.3.0" });
		assertEquals("PE8216", map.get(MODEL));
		assertEquals("PDU-RACK7", map.get(NAME));
		assertEquals("8", map.get(P + "3.4.3.0"));

		// Without the flag, setOID sends the value at once and returns it, for IpAddress values as
		// well.
		assertEquals("PDU-RACK8", lib.setOID("OctetString", NAME, "PDU-RACK8"));
		assertEquals("0", lib.setOID("Integer", OUTLET_STATES + ".1", "0"));
		assertEquals("127.0.0.9", lib.setOID("IpAddress", IP, "127.0.0.9"));
		assertEquals("PDU-RACK8", lib.getOID(NAME));
		assertEquals("0", lib.getOID(OUTLET_STATES + ".1"));
		assertEquals("127.0.0.9", lib.getOID(IP));

		// With false the set is only queued, so the name stays PDU-RACK8 until doSetOperation
		// sends both queued entries.
		lib.setOID("OctetString", NAME, "queued", false);
		lib.setOID("Integer", OUTLET_STATES + ".2", "0", false);
		assertEquals("PDU-RACK8", lib.getOID(NAME));
		lib.doSetOperation();
		assertEquals("queued", lib.getOID(NAME));
		assertEquals("0", lib.getOID(OUTLET_STATES + ".2"));
		lib.setOID("OctetString", NAME, "listed", false);
		// getOperationList gives the OID, type and value of the queued entry, each ended by char
		// 127, and it empties the queue. The next doSetOperation therefore returns an empty string
		// and the name stays queued.
		String[] ops = lib.getOperationList();
		assertEquals(NAME + (char) 127, ops[0]);
		assertEquals("OctetString" + (char) 127, ops[1]);
		assertEquals("listed" + (char) 127, ops[2]);
		assertEquals("", lib.doSetOperation());
		assertEquals("queued", lib.getOID(NAME));
		// A value that does not parse as Integer does not throw; doSetOperation reports the
		// failure in its returned text instead.
		lib.setOID("Integer", OUTLET_STATES + ".2", "on", false);
		assertTrue(lib.doSetOperation().contains("NumberFormatException"));

		// setOIDList takes parallel arrays of types, OIDs and values, and maps each OID to its set
		// value.
		HashMap<String, String> set = lib.setOIDList(new String[] { "OctetString", "Integer" },
				new String[] { NAME, OUTLET_STATES + ".3" }, new String[] { "PDU-A", "0" });
		assertEquals("PDU-A", set.get(NAME));
		assertEquals("0", lib.getOID(OUTLET_STATES + ".3"));
		lib.disConn();
	}

	@Test
	public void tables() throws Exception {
		for (int version = 1; version <= 3; version++) {
			SNMPLib lib = version < 3 ? conn(version, "public", 0, 0, "", "", "") : conn(3, "", 1, 0, "shauser", "authpass123", "");
			// On a scalar, getObject with index 5 still returns its value. On a column, -1 gives
			// the row count, 8, and index 2 gives the third name, db-01, so indexes count from 0.
			assertEquals("PDU-RACK7", lib.getObject(NAME, 1, 5));
			assertEquals("8", lib.getObject(OUTLET_NAMES, 2, -1));
			assertEquals("db-01", lib.getObject(OUTLET_NAMES, 2, 2));
			String[] names = lib.getObjectArray(OUTLET_NAMES, 2);
			assertEquals("version " + version, "[web-01, web-02, db-01, db-02, switch-a, switch-b, kvm, spare]", Arrays.toString(names));
			assertEquals("[PE8216]", Arrays.toString(lib.getObjectArray(MODEL, 1)));
			// byCount reads the first three rows. byCount4Monitor with 0 reads all eight, while 8
			// fills only the eighth slot, so that port number counts from 1.
			assertEquals("[1, 1, 1]", Arrays.toString(lib.getObjectArray_byCount(OUTLET_STATES, 2, 3)));
			assertEquals("[1, 1, 1, 1, 1, 1, 1, 0]", Arrays.toString(lib.getObjectArray_byCount4Monitor(OUTLET_STATES, 2, 8, 0)));
			assertEquals("[null, null, null, null, null, null, null, 0]", Arrays.toString(lib.getObjectArray_byCount4Monitor(OUTLET_STATES, 2, 8, 8)));
			lib.disConn();
		}
	}

	@Test
	public void mainReadsTheAtenOIDs() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			// main takes address, port and community, and prints oid=value pairs, including the
			// composite MN=...;ON=... value.
			SNMPLib.main(new String[] { "127.0.0.2", "" + port, "administrator" });
		} finally {
			System.setOut(old);
		}
		String out = buf.toString();
		assertTrue(out, out.contains(P + "3.4.1.0=MN=PE8216;ON=8;BN=2;SN=2;") && out.contains(P + "3.4.5.1.0=80")
				&& out.contains(MODEL + "=PE8216") && out.contains(NAME + "=PDU-RACK7"));
	}

	private SnmpWrapper scanner() {
		SnmpWrapper w = new SnmpWrapper();
		// Both the integer and the string forms of addScanOID are used. addScanGroup reads a whole
		// column, and the results end up in the SnmpDevice fields checked by assertPdu.
		w.addScanOID(P + "3.4.1.0", "autoBasic", 1, 0);
		w.addScanOID(P + "3.4.2.0", "autoRating", "1", "0");
		w.addScanOID(UUID, "UUID", 1, 0);
		w.addScanOID(MODEL, "model", 1, 0);
		w.addScanOID(NAME, "name", 1, 0);
		w.addScanOID(P + "3.4.3.0", "portnum", 1, 0);
		w.addScanOID(P + "3.4.5.1.0", "httpPort", 1, 0);
		w.addScanOID(P + "3.4.5.2.0", "httpsPort", 1, 0);
		w.addScanGroup("cldname", OUTLET_NAMES, 2);
		w.addScanGroup("cldpowerst", OUTLET_STATES + ".1", "1");
		return w;
	}

	private static void assertPdu(SnmpDevice d, String ip) {
		assertEquals(ip, d.devIP);
		assertEquals("0A3C5E7F-1B2D-4E6F-8091-A2B3C4D5E6F7", d.devUUID);
		assertEquals("PE8216", d.modelName);
		assertEquals("PDU-RACK7", d.devName);
		assertEquals(8, d.portNum);
		// autoRating holds the rating text followed by the httpPort and httpsPort values read
		// under those names.
		assertEquals("CR=16A;VR=230V;httpPort=80;httpsPort=8443;", d.autoRating);
		assertEquals("[web-01, web-02, db-01, db-02, switch-a, switch-b, kvm, spare]", Arrays.toString(d.portName));
		assertEquals("[1, 1, 1, 1, 1, 1, 1, 0]", Arrays.toString(d.portPStatus));
		assertEquals(8, d.getPortNum());
	}

	@Test
	public void scanDiscoverAndPoll() throws Exception {
		SnmpWrapper w = scanner();
		// The scan covers five addresses, but only two answer. The results are sorted by address
		// so the checks do not depend on their order.
		List<SnmpDevice> found = new ArrayList<SnmpDevice>(w.ScanSnmpDevice("127.0.0.1", "127.0.0.5", port, 1, "public", 0, 0, "", "", "", 1, 0));
		assertEquals(2, found.size());
		found.sort((a, b) -> a.devIP.compareTo(b.devIP));
		assertPdu(found.get(0), "127.0.0.2");
		assertPdu(found.get(1), "127.0.0.4");

		found = w.DiscoverSnmpDevice(new ArrayList<String>(Arrays.asList("127.0.0.3", "127.0.0.4")), port, 2, "public", 0, 0, "", "", "", 1, 0);
		assertEquals(1, found.size());
		assertPdu(found.get(0), "127.0.0.4");

		// Polling needs no earlier scan. It returns null both for an address with no agent and for
		// a wrong community.
		assertPdu(w.PollingSnmpDevice("127.0.0.2", port, 3, "", 2, 4, "desuser", "authpass123", "privpass123", 1, 0), "127.0.0.2");
		assertNull(w.PollingSnmpDevice("127.0.0.3", port, 1, "public", 0, 0, "", "", "", 1, 0));
		assertNull(w.PollingSnmpDevice("127.0.0.2", port, 1, "wrong", 0, 0, "", "", "", 1, 0));

		SnmpWrapper ratingFirst = new SnmpWrapper();
		ratingFirst.addScanOID(P + "3.4.2.0", "autoRating", "1", "0");
		ratingFirst.addScanOID(P + "3.4.1.0", "autoBasic", 1, 0);
		ratingFirst.addScanOID(UUID, "UUID", 1, 0);
		// The UUID is still filled when autoRating is registered before autoBasic, so the order of
		// registration must not matter.
		SnmpDevice d = ratingFirst.PollingSnmpDevice("127.0.0.2", port, 1, "public", 0, 0, "", "", "", 1, 0);
		assertEquals("0A3C5E7F-1B2D-4E6F-8091-A2B3C4D5E6F7", d.devUUID);
	}

	@Test
	public void monitorValues() throws Exception {
		SnmpWrapper w = new SnmpWrapper();
		w.addScanOID(UUID, "UUID", 1, 0);
		String[] single = { "devCurrent", "devVoltage", "devPower", "devPowerDP", "devDoorSS" };
		for (int i = 0; i < single.length; i++)
			w.addScanOID(P + "2.3." + (i + 1) + ".0", single[i], 1, 0);
		String[][] groups = { { "sensorT", "2.5.1.2" }, { "sensorH", "2.5.1.3" }, { "sensorP", "2.5.1.4" }, { "bankCurrent", "2.6.1.2" },
				{ "bankVoltage", "2.6.1.3" }, { "bankPower", "2.6.1.4" }, { "bankPowerDP", "2.6.1.5" }, { "portStatus", "2.4.1.3" },
				{ "portCurrent", "2.4.1.4" }, { "portVoltage", "2.4.1.5" }, { "portPower", "2.4.1.6" }, { "portPowerDP", "2.4.1.7" } };
		for (String[] g : groups)
			w.addScanGroup(g[0], P + g[1], 2);
		SnmpSettings settings = new SnmpSettings();
		settings.setSettings("127.0.0.4", port, 2, "public", 0, 0, "", "", "", 1, 0);
		// sensors, banks and ports of the device; 0: every port
		SnmpDevice d = new SnmpDevice("127.0.0.4", port);
		// A device built directly, before any read, reports NA for its sensors.
		assertEquals("NA / NA", d.getSensorT(0));
		assertEquals("NA", d.getSensorH(0));
		assertEquals("NA", d.getSensorP(0));
		// The result must survive Java serialization with snmpConfig attached.
		d = w.getMonitorValues(settings, 2, 2, 8, "0A3C5E7F-1B2D-4E6F-8091-A2B3C4D5E6F7", 0);
		d.snmpConfig = settings;
		new java.io.ObjectOutputStream(new ByteArrayOutputStream()).writeObject(d);
		// Sensor, bank and port getters index from 0, and an index past the last sensor gives NA /
		// NA.
		assertEquals("24.5 / 76.1", d.getSensorT(0));
		assertEquals("26.0 / 78.8", d.getSensorT(1));
		assertEquals("NA / NA", d.getSensorT(2));
		assertEquals("42", d.getSensorH(1));
		assertEquals("101325", d.getSensorP(0));
		assertEquals("3.2", d.getDeviceC());
		assertEquals("229.8", d.getDeviceV());
		assertEquals("712", d.getDeviceP());
		assertEquals("1520.4", d.getDevicePD());
		assertEquals("0", d.devDoorSS);
		assertEquals("1.2", d.getBankC(1));
		assertEquals("229.8", d.getBankV(0));
		assertEquals("700", d.getBankP(1));
		assertEquals("700.2", d.getBankPD(0));
		assertEquals("0", d.getPortPS(7));
		assertEquals("0.3", d.getPortC(2));
		assertEquals("229.8", d.getPortV(4));
		assertEquals("160", d.getPortP(7));
		assertEquals("10.5", d.getPortPD(0));
		// one port only
		d = w.getMonitorValues(settings, 2, 2, 8, "0A3C5E7F-1B2D-4E6F-8091-A2B3C4D5E6F7", 3);
		assertEquals("60", d.getPortP(2));
		assertNull(d.getPortP(1));
	}

	@Test
	public void ssoLoginUrlFromTheHttpsPort() throws Exception {
		SnmpWrapper w = new SnmpWrapper();
		// A null OID gives 8443, the device's httpsPort. A given OID, here httpPort, supplies the
		// port instead, still under https. An address with no agent gives null.
		assertEquals("https://127.0.0.2:8443/", w.getSSOLoginURL("127.0.0.2", port, 2, "public", 0, 0, "", "", "", 1, null));
		assertEquals("https://127.0.0.4:80/", w.getSSOLoginURL("127.0.0.4", port, 1, "public", 0, 0, "", "", "", 1, P + "3.4.5.1.0"));
		assertNull(w.getSSOLoginURL("127.0.0.3", port, 2, "public", 0, 0, "", "", "", 1, ""));
	}
}
