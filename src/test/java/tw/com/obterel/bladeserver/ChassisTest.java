/*
 * Drives CMC, MC, OA and AMM over SSH and Telnet interfaces against a DeviceServer started from
 * each device's transcript by DeviceTestBase.start. Each test connects, reads the chassis name,
 * UUID, power state, sensor tables and blade bays, and sends power and MT owner operations. It
 * then checks the command lines the server received. device.put swaps replies mid-test to cover
 * other reply forms and errors. Each class is also pointed at the wrong device or at an account
 * without enough rights, expecting UnknownServiceException or InsufficientPrivilegeException.
 */
package tw.com.obterel.bladeserver;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.UnknownServiceException;
import java.util.Arrays;
import java.util.List;

import javax.swing.table.TableModel;

import org.junit.Test;

import stubs.DeviceServer;
import tw.com.obterel.bladeserver.dell.CMC;
import tw.com.obterel.bladeserver.dell.MC;
import tw.com.obterel.bladeserver.hp.OA;
import tw.com.obterel.bladeserver.ibm.AMM;
import tw.com.obterel.bladeserver.ssh.SshInterface;
import tw.com.obterel.bladeserver.telnet.TelnetInterface;

public class ChassisTest extends DeviceTestBase {

	/**
	 * Both helpers wrap the current device's connection info with the same 5000 argument.
	 */
	private SshInterface overSsh(String user, String password) {
		return new SshInterface(ssh(user, password), 5000);
	}

	private TelnetInterface overTelnet(String user, String password) {
		return new TelnetInterface(telnet(user, password), 5000);
	}

	/**
	 * Checks only the first values.length columns of the row.
	 */
	private static void assertRow(TableModel tm, int row, String... values) {
		for (int i = 0; i < values.length; i++)
			assertEquals(values[i], tm.getValueAt(row, i));
	}

	/**
	 * Summarises the first four bays as index, name, UUID and status, or as index and a dash for
	 * an empty bay, each followed by a semicolon. An empty bay 3 gives 3 -; and a bay with an
	 * empty name gives two spaces, as in MC's 1  5G9XWP1 ON. subList throws if fewer than four
	 * bays come back.
	 */
	private static void assertBays(List<BladeBay> bays, String... expected) {
		StringBuilder sb = new StringBuilder();
		for (BladeBay b : bays.subList(0, 4))
			sb.append(b.getBayIndex()).append(b.isPresent() ? " " + b.getBladeName() + " " + b.getBladeUuid() + " " + b.getstatus() : " -").append(";");
		assertEquals(String.join(";", expected) + ";", sb.toString());
	}

	/**
	 * Shared CMC scenario for either transport; disconnect must leave the interface reporting no
	 * connection.
	 */
	private void runCmc(ManagementInterface mi) throws Exception {
		CMC cmc = new CMC(mi);
		cmc.connect();
		assertEquals(20, cmc.getProductType());
		assertEquals("CMC-CHS1234", cmc.getChassisName());
		assertEquals("CHS1234", cmc.getChassisUuid());
		assertEquals(PowerStatus.ON, cmc.getChassisStatus());
		TableModel t = cmc.getTemperature();
		assertEquals("Value", t.getColumnName(1));
		assertRow(t, 0, "Ambient_Temp", "22 C", "0 C", "40 C");
		assertBays(cmc.getBladeBays(), "1 web-01 BLD0001 ON", "2 db-01 BLD0002 OFF", "3 -", "4 web-02 BLD00014 ON");
		assertEquals(0, cmc.powerOn(2));
		cmc.powerOff(1);
		cmc.powerRestart(1);
		cmc.powerSoftoff(1);
		// The capitalised and lower-case chassis methods send different commands. ChassisPowerOn
		// and ChassisPowerOff use chassisaction -m chassis with powerup and nongraceshutdown,
		// while the lower-case ones send chassisaction without -m.
		cmc.ChassisPowerOn();
		cmc.ChassisPowerOff();
		cmc.chassisPowerOn();
		cmc.chassisPowerOff();
		cmc.chassisPowerRestart();
		// containsAll checks that each command was sent, but not their order or count.
		assertReceived("racadm serveraction -m server-2 powerup", "racadm serveraction -m server-1 powerdown",
				"racadm serveraction -m server-1 powercycle", "racadm serveraction -m server-1 graceshutdown",
				"racadm chassisaction -m chassis powerup", "racadm chassisaction -m chassis nongraceshutdown",
				"racadm chassisaction powerup", "racadm chassisaction powerdown", "racadm chassisaction powercycle");
		cmc.disconnect();
		assertFalse(mi.getConstatus());
	}

	@Test
	public void cmcOverSsh() throws Exception {
		start("cmc");
		runCmc(overSsh("root", "calvin"));
		try {
			// The operator account logs in, but connect must reject it for lacking administrator
			// rights.
			new CMC(overSsh("operator", "operator")).connect();
			fail("operator accepted as administrator");
		} catch (InsufficientPrivilegeException e) {
		}
	}

	@Test
	public void cmcReadsItsOtherReplyForms() throws Exception {
		start("cmc");
		CMC cmc = new CMC(overSsh("root", "calvin"));
		cmc.connect();
		// put replaces the device's reply to a command for the rest of the test. Here the service
		// tag comes in a <module> layout and must still be parsed.
		device.put("racadm getsvctag", "<module>        <svcTag>\r\nChassis Service Tag :   CHS1234");
		assertEquals("CHS1234", cmc.getChassisUuid());
		// reply returns the current reply lines. The first is edited so bay 3 reads Absent, padded
		// to the 11-character width of Not Present, and the bay must still count as empty.
		String modinfo = device.reply("racadm getmodinfo", new java.util.HashMap<String, Integer>()).get(0);
		device.put("racadm getmodinfo", modinfo.replace("Server-3        Not Present", "Server-3        Absent     "));
		assertBays(cmc.getBladeBays(), "1 web-01 BLD0001 ON", "2 db-01 BLD0002 OFF", "3 -", "4 web-02 BLD00014 ON");
		// A privilege error in the reply to a later command surfaces as
		// InsufficientPrivilegeException, not only at connect.
		device.put("racadm getchassisname", "ERROR: Insufficient user privileges to perform operation.");
		try {
			cmc.getChassisName();
			fail("no privilege error");
		} catch (InsufficientPrivilegeException e) {
		}
		cmc.disconnect();
		device.stop();
		// The same CMC class is run against the mc transcript over Telnet: it reports product type
		// 21, and in a tabular service-tag reply the Chassis row, GME10011, is taken over the
		// Server-1 row.
		start("mc");
		cmc = new CMC(overTelnet("root", "calvin"));
		cmc.connect();
		assertEquals(21, cmc.getProductType());
		device.put("racadm getsvctag", "<Service Tag> -c\r\nChassis                        : GME10011\r\nServer-1                       : 5G9XWP1");
		assertEquals("GME10011", cmc.getChassisUuid());
		cmc.disconnect();
	}

	@Test
	public void cmcOverTelnet() throws Exception {
		start("cmc");
		runCmc(overTelnet("root", "calvin"));
	}

	@Test
	public void cmcRefusesAnotherDevice() throws Exception {
		start("oa");
		try {
			new CMC(overSsh("Administrator", "password")).connect();
			fail("an OA taken for a CMC");
		} catch (UnknownServiceException e) {
		}
	}

	@Test
	public void mcOverTelnet() throws Exception {
		start("mc");
		MC mc = new MC(overTelnet("root", "calvin"));
		mc.connect();
		assertEquals(21, mc.getProductType());
		assertEquals("DELL-1855", mc.getChassisName());
		assertEquals("GME1001", mc.getChassisUuid());
		assertEquals(PowerStatus.ON, mc.getChassisStatus());
		TableModel temps = mc.getTemperature();
		assertRow(temps, 0, "Ambient_Temp", "24 C", "0 C", "42 C");
		assertRow(temps, 1, "Exhaust_Temp", "31 C", "0 C", "60 C");
		assertBays(mc.getBladeBays(), "1  5G9XWP1 ON", "2  7CB1WP1 OFF", "3 -", "4  5G9XWP14 ON");
		mc.powerOn(2);
		// An ERROR reply to one command makes powerOn return -1 for that bay, without an
		// exception.
		device.put("racadm serveraction -s server-3 powerup", "ERROR: Unable to perform requested operation.");
		assertEquals(-1, mc.powerOn(3));
		mc.powerOff(1);
		mc.powerRestart(1);
		mc.powerSoftoff(1);
		mc.ChassisPowerOn();
		mc.ChassisPowerOff();
		mc.chassisPowerOn();
		mc.chassisPowerOff();
		mc.chassisPowerRestart();
		// MC names servers with -s server-N, where CMC uses -m server-N.
		assertReceived("racadm serveraction -s server-2 powerup", "racadm serveraction -s server-1 powerdown",
				"racadm serveraction -s server-1 powercycle", "racadm serveraction -s server-1 graceshutdown",
				"racadm chassisaction -m chassis powerup", "racadm chassisaction -m chassis powerdown",
				"racadm chassisaction -m chassis powercycle");
		mc.disconnect();
		try {
			// MC refuses the mc device over SSH, accepts a CMC over Telnet as a Dell chassis too,
			// and refuses an AMM.
			new MC(overSsh("root", "calvin")).connect();
			fail("MC over SSH");
		} catch (UnknownServiceException e) {
		}
		device.stop();
		start("cmc");
		try {
			new MC(overTelnet("root", "calvin")).connect();
		} catch (UnknownServiceException e) {
			fail("a CMC is a Dell chassis too");
		}
		device.stop();
		start("amm");
		try {
			new MC(overTelnet("USERID", "PASSW0RD")).connect();
			fail("an AMM taken for a Dell chassis");
		} catch (UnknownServiceException e) {
		}
	}

	@Test
	public void oaOverSsh() throws Exception {
		start("oa");
		OA oa = new OA(overSsh("Administrator", "password"));
		oa.connect();
		assertEquals(31, oa.getProductType());
		assertEquals("ENC-C7000-01", oa.getChassisName());
		assertEquals("09USE123ENC1", oa.getChassisUuid());
		assertEquals(PowerStatus.ON, oa.getChassisStatus());
		TableModel t = oa.getTemperature();
		// OA's temperature table has Temp as its second column, and blade rows can hold N/A with
		// empty thresholds, as row 2 below shows.
		assertEquals("Temp", t.getColumnName(1));
		assertRow(t, 0, "Enclosure", "22", "42", "46");
		TableModel v = oa.getVoltage();
		assertEquals(3, v.getRowCount());
		assertRow(v, 1, "Output Voltage", "12.0", "V", "Output");
		List<BladeBay> bays = oa.getBladeBays();
		assertBays(bays, "1 web-01 31393736-3831-5355-4531-323341424331 ON", "2 db-01 31393736-3831-5355-4531-323341424332 OFF",
				"3 -", "4 web-02 31393736-3831-5355-4531-3233414243314 ON");
		TableModel bt = oa.getBladeTemperature(bays.get(0));
		assertEquals(3, bt.getRowCount());
		assertRow(bt, 1, "CPU Zone", "38", "95", "100");
		assertRow(bt, 2, "Memory Zone", "N/A", "", "");
		try {
			// Bay 17 is out of range and is rejected with BayOutOfRangeException.
			oa.getBladeTemperature(new BladeBay(17, false, "", ""));
			fail();
		} catch (BayOutOfRangeException e) {
		}
		List<BladeBay> owners = oa.getMTOwners();
		assertEquals(1, owners.size());
		assertEquals("31393736-3831-5355-4531-323341424331", owners.get(0).getBladeUuid());
		// Changing bay 10's DVD line from Absent to an attached drive makes getMTOwners report two
		// owners and makes OA send SHOW SERVER INFO 10.
		String dvd = device.reply("SHOW SERVER DVD ALL", new java.util.HashMap<String, Integer>()).get(0);
		device.put("SHOW SERVER DVD ALL", dvd.replace(" 10 No        [Absent]", " 10 Yes       HP DVD-RW"));
		assertEquals(2, oa.getMTOwners().size());
		assertReceived("SHOW SERVER INFO 10");
		try {
			oa.getBladeTemperature(bays.get(2));
			fail();
		} catch (BayEmptyException e) {
		}
		// A SHOW POWER reply that opens with indented subsystem lines must still give just the
		// three voltage rows.
		device.put("SHOW POWER", "\r\nPower Subsystem Status:\r\n\tPower Mode: Redundant\r\n\tRedundancy State: Redundant\r\n"
				+ "\tPower Capacity: 7200 Watts DC\r\nInput Voltage:               230  V     Input\r\n"
				+ "Output Voltage:              12.0 V     Output\r\nStandby Voltage:             3.3  V     Standby");
		assertEquals(3, oa.getVoltage().getRowCount());
		oa.setMTOwner(bays.get(1));
		try {
			oa.setMTOwner(bays.get(2));
			fail();
		} catch (BayEmptyException e) {
		}
		oa.setMTOwners(Arrays.asList(bays.get(0), bays.get(1)));
		try {
			// For a list that contains an empty bay, the message names that bay: 3 is empty.
			oa.setMTOwners(Arrays.asList(bays.get(0), bays.get(2)));
			fail();
		} catch (BayEmptyException e) {
			assertEquals("3 is empty.", e.getMessage());
		}
		oa.removeMTOwner(bays.get(1));
		oa.removeMTOwners(Arrays.asList(bays.get(0), bays.get(1)));
		// Unlike the sensor methods, powerOn returns -1 instead of throwing, both for the empty
		// bay 3 and for the out-of-range bay 17.
		assertEquals(0, oa.powerOn(2));
		assertEquals(-1, oa.powerOn(3));
		assertEquals(-1, oa.powerOn(17));
		assertEquals(0, oa.powerOff(1));
		assertEquals(0, oa.powerRestart(1));
		assertEquals(0, oa.powerSoftoff(1));
		// Bay lists are comma-joined, as in CONNECT 1,2. powerOff maps to POWEROFF with FORCE,
		// powerSoftoff to plain POWEROFF, and powerRestart to REBOOT.
		assertReceived("SET SERVER DVD CONNECT 2", "SET SERVER DVD CONNECT 1,2", "SET SERVER DVD DISCONNECT 2",
				"SET SERVER DVD DISCONNECT 1,2", "POWEROFF SERVER 1 FORCE", "REBOOT SERVER 1", "POWEROFF SERVER 1");
		oa.disconnect();
		// The new reply outlives the disconnect, so the next connection sees an account with only
		// User rights and must be refused.
		device.put("SHOW USER", "Local User Information:\r\n\tUser Name: guest\r\n\tFull Name:\r\n\tUser Rights: User");
		try {
			new OA(overSsh("Administrator", "password")).connect();
			fail("a user taken for an administrator");
		} catch (InsufficientPrivilegeException e) {
		}
		device.stop();
		start("cmc");
		try {
			new OA(overSsh("root", "calvin")).connect();
			fail("a CMC taken for an OA");
		} catch (UnknownServiceException e) {
		}
	}

	private void runAmm(ManagementInterface mi) throws Exception {
		AMM amm = new AMM(mi);
		amm.connect();
		assertEquals(10, amm.getProductType());
		assertEquals("BCE-RACK1", amm.getChassisName());
		assertEquals("6B1E94C11B0211DB9AB400145EDD1234", amm.getChassisUuid());
		assertEquals(PowerStatus.ON, amm.getChassisStatus());
		TableModel t = amm.getTemperature();
		assertEquals("Component", t.getColumnName(0));
		assertRow(t, 0, "MM Ambient", "26.00", "60.00", "51.00", "48.00");
		TableModel v = amm.getVoltage();
		assertEquals(4, v.getRowCount());
		assertRow(v, 2, "+12V", "+12.13", "(+11.00,+13.00)");
		List<BladeBay> bays = amm.getBladeBays();
		// The AMM reports 14 bays, so bay 15 below is out of range and throws
		// BayOutOfRangeException even though it is marked present.
		assertEquals(14, bays.size());
		assertBays(bays, "1 web-01 8A5B2C3D4E5F6A7B8C9D0E1F2A3B4C5D ON", "2 db-01 9A5B2C3D4E5F6A7B8C9D0E1F2A3B4C5E OFF", "3 -",
				"4 web-02 8A5B2C3D4E5F6A7B8C9D0E1F2A3B4C5D4 ON");
		assertRow(amm.getBladeTemperature(bays.get(0)), 1, "CPU 2 Temp", "40.00", "95.00");
		assertRow(amm.getBladeVoltage(bays.get(1)), 0, "Planar 5V", "+5.02");
		try {
			amm.getBladeTemperature(bays.get(2));
			fail();
		} catch (BayEmptyException e) {
		}
		try {
			amm.getBladeVoltage(new BladeBay(15, true, "", ""));
			fail();
		} catch (BayOutOfRangeException e) {
		}
		List<BladeBay> owners = amm.getMTOwners();
		assertEquals(1, owners.size());
		assertEquals(1, owners.get(0).getBayIndex());
		// Bay 1 owns the MT at first. setMTOwner of bay 2 and setMTOwners of bay 4 send mt -b 2
		// and mt -b 4, each with -T system.
		amm.setMTOwner(bays.get(1));
		amm.setMTOwners(Arrays.asList(bays.get(3)));
		try {
			amm.setMTOwner(bays.get(2));
			fail();
		} catch (BayEmptyException e) {
		}
		assertEquals(0, amm.powerOn(2));
		assertEquals(0, amm.powerOff(1));
		assertEquals(0, amm.powerRestart(1));
		assertEquals(0, amm.powerSoftoff(1));
		assertEquals(-1, amm.powerOn(3));
		amm.ChassisPowerOn();
		amm.ChassisPowerOff();
		// Blade power commands use -T blade[N], and chassis power commands use -T system.
		assertReceived("mt -b 2 -T system", "mt -b 4 -T system", "power -on -T blade[2]", "power -off -T blade[1]",
				"power -cycle -T blade[1]", "power -softoff -T blade[1]", "power -on -T system", "power -off -T system");
		amm.disconnect();
		try {
			// Logs in as the operator over the same transport as mi, and connect must refuse the
			// lesser rights.
			new AMM(mi instanceof SshInterface ? overSsh("OPERATOR", "PASSW0RD") : overTelnet("OPERATOR", "PASSW0RD")).connect();
			fail("an operator taken for a supervisor");
		} catch (InsufficientPrivilegeException e) {
		}
	}

	@Test
	public void ammOverSsh() throws Exception {
		start("amm");
		runAmm(overSsh("USERID", "PASSW0RD"));
		device.stop();
		start("cmc");
		try {
			new AMM(overSsh("root", "calvin")).connect();
			fail("a CMC taken for an AMM");
		} catch (UnknownServiceException e) {
		}
	}

	@Test
	public void ammOverTelnet() throws Exception {
		start("amm");
		runAmm(overTelnet("USERID", "PASSW0RD"));
	}
}
