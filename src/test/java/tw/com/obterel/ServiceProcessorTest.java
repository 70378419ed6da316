/*
 * Exercises the chassis-manager libraries (AMM, CMC and Onboard Administrator) against the device
 * that ProcessorTestBase starts, once over SSH and once over Telnet each. Every run connects,
 * checks a raw command, the target or blade list and the commands sent by power operations 0 and
 * 1, then renders summary, sensor and log output from a fixed struct_procDetail and matches HTML
 * fragments. Later steps replace single device replies with put, so the same library must cope
 * with blank, reshaped or missing data, and the SSH runs finally stop the device to check the
 * empty results.
 */
package tw.com.obterel;

import static org.junit.Assert.*;

import java.util.Arrays;

import jcc.webutil.procstru;
import jcc.webutil.struct_procDetail;

import org.junit.Test;

import tw.com.obterel.amm.AMMLib;
import tw.com.obterel.cmc.CMCLib;
import tw.com.obterel.oa.OALib;

/** The service-processor libraries of the chassis managers, driven as the control centre drives them. */
public class ServiceProcessorTest extends ProcessorTestBase {

	/**
	 * Shared by both AMM runs; summary1 to summary4 feed the summary page, temps and mmtemps the
	 * sensor tables, and the two log entries LogInfo and LogInfo_1.
	 */
	static final struct_procDetail AMM_PROCS = procs("amm_info",
			new procstru("summary1", "Hostname,Static_IP_address,DHCP", "0", "0", "Login", "login"),
			new procstru("summary2", "Name,Part_no.,FRU_serial_no.", "mm", "0", "Management module", "info -T "),
			new procstru("summary3", "Name,Mach_type/model,UUID", "blade", "0", "Blades", "info -T "),
			new procstru("summary4", "httpp,httpsp,sshp,telnetp", "port", "0", "", "ports -T "),
			new procstru("temps", "Component,Value,Shutdown,Warning,Reset", "5", "4", "blade", "temps -T "),
			new procstru("mmtemps", "Component,Value,Shutdown,Warning,Reset", "5", "4", "not recognized", "temps -T mm[1]"),
			new procstru("mmlog", "", "mm", "0", "", "displaylog"),
			new procstru("mmlog1", "", "", "1", "", "displaylog -a -T system:mm[1]"));

	private void runAmm(int mode) throws Exception {
		AMMLib lib = connect(new AMMLib(), "amm", mode, "USERID", "PASSW0RD");
		assertTrue(lib.cmd("info -T system\r").contains("Name: BCE-RACK1"));
		// The list holds the management module and blades 1, 2 and 4, with no blade 3.
		assertEquals("[mm[1], blade[1], blade[2], blade[4]]", Arrays.toString(lib.getTarget()));
		// powerStatus passes back the device's 'not recognized' reply.
		assertTrue(lib.powerStatus().contains("not recognized"));
		// Only operations 0 and 1 are sent; both act on all servers.
		lib.powerOP(0);
		lib.powerOP(1);
		assertReceived("poweroff server all", "poweron server all");
		// getUUID returns an empty string for AMM.
		assertEquals("", lib.getUUID());

		String html = lib.summaryInfo("summary", AMM_PROCS);
		assertTrue(html, html.contains(row("Host name", "MM00145EDD1234")) && html.contains(row("IP address", "127.0.0.1")));
		assertTrue(html, html.contains("Management module: </div>") && html.contains(row("Module name", "MM-PRIMARY"))
				&& html.contains(row("FRU serial number", "YK118164A25N")));
		assertTrue(html, html.contains("<th>Blade name</th><th>Machine type</th><th>UUID</th>"));
		// Each blade row holds slot, name, machine type, UUID and two state cells; blade 1 reads
		// On and Booting.
		assertTrue(html, html.contains("<tr><td align='center'>1</td><td align='center'>web-01</td><td align='center'>HS21/8853L6U</td>"
				+ "<td align='center'>8A5B 2C3D 4E5F 6A7B 8C9D 0E1F 2A3B 4C5D</td><td align='center'>On</td><td align='center'>Booting</td></tr>"));
		assertTrue(html, html.contains("<td align='center'>db-01</td>") && html.contains("<td align='center'>Off</td><td align='center'>Off</td>"));
		assertTrue(html, html.contains(row("HTTPS port", "443")) && html.contains(row("Telnet port", "23")));

		// With 1, readings are grouped under a five-column heading row per blade, such as
		// blade[2].
		String temps = lib.sensorInfo(AMM_PROCS, "temps", 1);
		assertTrue(temps, temps.startsWith("<tr class=\"list_header_tr_css\"><th>Component</th><th>Value</th><th>Hard shutdown</th>"));
		assertTrue(temps, temps.contains("<td align='left' colspan='5'>blade[2]</td>")
				&& temps.contains("<td>CPU 2 Temp</td><td>40.00</td><td>95.00</td><td>85.00</td><td>78.00</td>"));
		String mm = lib.sensorInfo(AMM_PROCS, "mmtemps", 0);
		assertTrue(mm, mm.contains("<td>MM Ambient</td><td>26.00</td><td>60.00</td><td>51.00</td><td>48.00</td>"));

		// Log entry counts depend on the second argument: 0 gives 5 + 3 * 2 = 11, 1 gives 5 + 9 *
		// 2 = 23 and 3 gives 7.
		String[] log20 = lib.LogInfo("mmlog", 0, AMM_PROCS).split("\b");
		assertEquals(5 + 3 * 2, log20.length);
		assertTrue(log20[0].startsWith("1   I  SERVPROC  12/10/26 09:59:00 Remote login successful"));
		assertEquals(5 + 9 * 2, lib.LogInfo("mmlog", 1, AMM_PROCS).split("\b").length);
		assertEquals(7, lib.LogInfo("mmlog", 3, AMM_PROCS).split("\b").length);
		// LogInfo_1 reads the system log through mmlog1; with 3 it returns 7 entries ending at the
		// log-cleared record.
		String[] all = lib.LogInfo_1("mmlog1", 3, AMM_PROCS).split("\b");
		assertEquals(7, all.length);
		assertTrue(all[6].endsWith("System log cleared."));
		// An empty power reply for blade 2 must leave its two state cells empty while its name
		// stays.
		device.put("power -T system:blade[2]", "");
		html = lib.summaryInfo("summary", AMM_PROCS);
		assertTrue(html, html.contains("<td align='center'>db-01</td>") && html.contains("<td align='center'></td><td align='center'></td></tr>"));
		if (mode == 1) {
			device.stop();
			assertEquals("", lib.powerStatus());
			// Even with the device gone, the blade table keeps an empty five-column row.
			assertTrue(lib.sensorInfo(AMM_PROCS, "temps", 1).contains("<tr><td colspan='5'></td>"));
		}
		lib.close();
		// close must clear the management interface.
		assertNull(lib.getMngInterface());
	}

	@Test
	public void ammLibOverSsh() throws Exception {
		runAmm(1);
	}

	@Test
	public void ammLibOverTelnet() throws Exception {
		runAmm(2);
	}

	/**
	 * Shared by both CMC runs; fanspeed is also reused on its own below to check duplicated
	 * entries.
	 */
	static final struct_procDetail CMC_PROCS = procs("cmc_info",
			new procstru("summary1", "Slot,Name,Power,Health,Presence", "blade", "0", "Servers", "racadm getmodinfo -m server"),
			new procstru("summary2", "System_Model,Service_Tag,Chassis_Name,NIC_Enabled,Power_Status", "", "0", "Chassis", "racadm getsysinfo"),
			new procstru("fanspeed", "Type,Num,Name,Status,Reading,Units", "", "2", "0", "racadm getsensorinfo"),
			new procstru("raclog", "", "", "0", "", "racadm getraclog"));

	private void runCmc(int mode) throws Exception {
		CMCLib lib = connect(new CMCLib(), "cmc", mode, "root", "calvin");
		assertTrue(lib.cmd("racadm getchassisname\r").contains("CMC-CHS1234"));
		// Targets come from slot names: 16 slots, the first named web-01.
		assertEquals("web-01", lib.getTarget()[0]);
		assertEquals(16, lib.getTarget().length);
		lib.powerStatus();
		lib.powerOP(0);
		lib.powerOP(1);
		assertReceived("poweroff server all", "poweron server all");
		assertEquals("", lib.getUUID());

		String html = lib.summaryInfo("summary", CMC_PROCS);
		assertTrue(html, html.contains("<th>Slot</th><th>Name</th><th>Power</th><th>Health</th><th>Presence</th>"));
		assertTrue(html, html.contains("<tr><td align='center'>1</td><td align='center'>web-01</td><td align='center'>ON</td>"
				+ "<td align='center'>OK</td><td align='center'>Present</td></tr>"));
		// Empty slots appear as N/A cells with Not Present.
		assertTrue(html, html.contains("<tr><td align='center'>3</td><td align='center'>N/A</td><td align='center'>N/A</td>"
				+ "<td align='center'>N/A</td><td align='center'>Not Present</td></tr>"));
		assertTrue(html, html.contains("Chassis: </div>") && html.contains(row("Model", "PowerEdge M1000e"))
				&& html.contains(row("Chassis name", "CMC-CHS1234")) && html.contains(row("NIC enabled", "Yes"))
				&& html.contains(row("Power", "ON")));

		String fans = lib.sensorInfo(CMC_PROCS, "fanspeed");
		assertTrue(fans, fans.startsWith("<tr class=\"list_header_tr_css\"><th>Type</th><th>Number</th><th>Sensor</th>"));
		assertTrue(fans, fans.contains("<td>FanSpeed</td><td>5</td><td>Fan-5</td><td>OK</td><td>4560</td><td>rpm</td>"));
		// Only fan speed sensors are listed; the ambient temperature line must not appear.
		assertFalse(fans, fans.contains("Ambient_Temp"));
		// With two entries running the same command, Fan-5 appears twice: split with limit -1
		// gives 3 parts for 2 matches.
		fans = lib.sensorInfo(procs("cmc_info", CMC_PROCS.getImplObj("fanspeed"),
				new procstru("fanspeed2", "Type,Num,Name,Status,Reading,Units", "", "2", "0", "racadm getsensorinfo")), "fanspeed");
		assertEquals(fans, 3, fans.split("<td>Fan-5</td>", -1).length);

		String[] log = lib.LogInfo("raclog", 0, CMC_PROCS).split("\b");
		// 20 log entries with start 0, and 25 with start 3.
		assertEquals(20, log.length);
		assertTrue(log[0], log[0].startsWith("Wed Dec 10 09:06:00 2026"));
		assertEquals(25, lib.LogInfo("raclog", 3, CMC_PROCS).split("\b").length);
		// Reads the device's current slot-name reply, which put then replaces with slot 2 missing
		// its name.
		String slots = device.reply("racadm getslotname", new java.util.HashMap<String, Integer>()).get(0);
		device.put("racadm getslotname", slots.replace("2         SLOT-02       db-01", "2         SLOT-02"));
		// A slot without a name drops out of the target list, so 16 becomes 15.
		assertEquals(15, lib.getTarget().length);
		if (mode == 1) {
			device.stop();
			assertEquals("", lib.powerStatus());
			// After the device stops, LogInfo also returns an empty string.
			assertEquals("", lib.LogInfo("raclog", 0, CMC_PROCS));
		}
		lib.close();
	}

	@Test
	public void cmcLibOverSsh() throws Exception {
		runCmc(1);
	}

	@Test
	public void cmcLibOverTelnet() throws Exception {
		runCmc(2);
	}

	/**
	 * Shared by both OA runs; the two log entries name the -- MORE -- marker that paged output
	 * carries, the same one cmdmore is given below.
	 */
	static final struct_procDetail OA_PROCS = procs("oa_info",
			new procstru("summary1", "Product_Name,Serial_Number,UUID,Server_Name,Type|DIFF|1,Type|DIFF|2", "Server Blade #", "0",
					"Server Blades", "show server info all"),
			new procstru("summary2", "Enclosure_Name,Enclosure_Type,Serial_Number,UUID|DIFF|1", "", "0", "", "show enclosure info"),
			new procstru("power", "Power_Mode,Dynamic_Power,Present_Power,Power_Limit", "power", "2", "", "show enclosure power_summary"),
			new procstru("fan", "Fan,Status,Speed,Maximum_speed", "fan", "1", "Fan #", "show fan all"),
			new procstru("temp", "Locale,Zone,Status,Temp,Caution,Critical", "", "4", "", "show enclosure temp"),
			new procstru("svrlog", "", "-- MORE --", "", "", "show server eventlog "),
			new procstru("svrlog1", "", "-- MORE --", "", "", "show syslog oa"));

	private void runOa(int mode) throws Exception {
		OALib lib = connect(new OALib(), "oa", mode, "Administrator", "password");
		assertTrue(lib.cmd("show oa info\r").contains("BladeSystem c7000 Onboard Administrator"));
		// cmdmore keeps reading past each -- MORE -- page and strips the marker from the joined
		// text.
		String more = lib.cmdmore("show syslog oa\r", "-- MORE --");
		assertTrue(more, more.contains("Blade 1 power on.") && more.contains("Administrator logged out.") && !more.contains("-- MORE --"));
		assertEquals(16, lib.getBlades());
		lib.powerStatus();
		lib.powerOP(0);
		lib.powerOP(1);
		assertReceived("poweroff server all", "poweron server all");
		assertEquals("", lib.getUUID());

		// UUIDs keep their dashed form, and the two Type|DIFF specs supply the last two cells,
		// Server Blade and iLO3.
		String html = lib.summaryInfo("summary", OA_PROCS, "", 0);
		assertTrue(html, html.contains("<tr><td align='center'>1</td><td align='center'>ProLiant BL460c G7</td><td align='center'>USE123ABC1</td>"
				+ "<td align='center'>31393736-3831-5355-4531-323341424331</td><td align='center'>web-01</td>"
				+ "<td align='center'>Server Blade</td><td align='center'>iLO3</td></tr>"));
		assertTrue(html, html.contains("<td align='center'>USE123ABC4</td>"));
		// The enclosure name may keep or drop the leading space from the device output.
		assertTrue(html, html.contains(row("Enclosure name", " ENC-C7000-01")) || html.contains(row("Enclosure name", "ENC-C7000-01")));
		assertTrue(html, html.contains(row("UUID", " 09USE123ENC1")) && html.contains(row("Serial number", "USE123ENC1")));

		String power = lib.sensorInfo("power", OA_PROCS, "", 0);
		// Values keep the space that follows the colon in the device output.
		assertTrue(power, power.contains("<th>Power mode</th>") && power.contains("<tr align=\"center\"><td> Redundant</td><td> Disabled</td>"
				+ "<td> 1480 Watts AC</td><td> 7200 Watts AC</td></tr>"));
		String fan = lib.sensorInfo("fan", OA_PROCS, "", 0);
		assertTrue(fan, fan.contains("<td>fan2</td><td> OK</td><td> 42 percent of Maximum speed</td><td> 18000</td>"));
		// The reply now has a blank line after Power Mode; the same row must still come out.
		device.put("show enclosure power_summary", "Power Summary:\r\n\tPower Mode: Redundant\r\n\r\n\tDynamic Power: Disabled\r\n"
				+ "\tPresent Power: 1480 Watts AC\r\n\tPower Limit: 7200 Watts AC");
		assertTrue(lib.sensorInfo("power", OA_PROCS, "", 0).contains("<td> Redundant</td><td> Disabled</td><td> 1480 Watts AC</td>"));
		// A fan with an empty Speed field yields an empty cell rather than shifting the columns.
		device.put("show fan all", "Fan #1 information:\r\n\tStatus: OK\r\n\tSpeed:\r\n\tMaximum speed: 18000");
		fan = lib.sensorInfo("fan", OA_PROCS, "", 0);
		assertTrue(fan, fan.contains("<td>fan1</td><td> OK</td><td></td><td> 18000</td>"));
		String temp = lib.sensorInfo("temp", OA_PROCS, "", 0);
		assertTrue(temp, temp.contains("<td>Enclosure</td><td>1</td><td>OK</td><td>22C/71F</td><td>42C/107F</td><td>46C/114F</td>"));

		// The index is appended to the show server eventlog command; index 1 gives five entries,
		// and a 'No event log' reply for 2 gives none.
		String[] events = lib.EventInfo(1, OA_PROCS);
		assertEquals(5, events.length);
		assertTrue(events[3], events[3].contains("POST Error: 1785-Drive Array not Configured"));
		// LogInfo reads the paged OA syslog; each array element is one log line.
		String[] syslog = lib.LogInfo(OA_PROCS);
		assertTrue(Arrays.toString(syslog), Arrays.asList(syslog).contains("Dec 10 09:04:00 OA: Enclosure temperature normal."));
		device.put("show server eventlog 2", "No event log");
		assertEquals(0, lib.EventInfo(2, OA_PROCS).length);
		if (mode == 1) {
			device.stop();
			assertEquals("", lib.powerStatus());
		}
		lib.close();
	}

	@Test
	public void oaLibOverSsh() throws Exception {
		runOa(1);
	}

	@Test
	public void oaLibOverTelnet() throws Exception {
		runOa(2);
	}
}
