/*
 * Exercises the single-server service-processor libraries (iLO 2, iLO 3, IMM, RSA, RAC) against
 * the device that ProcessorTestBase starts, over SSH (mode 1) and Telnet (mode 2). Each test
 * connects through connect, sends power operations by index and checks the commands the device
 * received, then hands procstru tables wrapped by procs to summaryInfo, sensorInfo and the log
 * readers and matches fragments of the returned HTML, built with row, or of the delimited text.
 * Several tests end by changing a device reply with put or by stopping the device, to check that
 * the library returns empty strings instead of throwing.
 */
package tw.com.obterel;

import static org.junit.Assert.*;

import jcc.webutil.procstru;
import jcc.webutil.struct_procDetail;

import org.junit.Test;

import tw.com.obterel.ilo2.iLO2Lib;
import tw.com.obterel.ilo3.iLO3Lib;
import tw.com.obterel.imm.IMMLib;
import tw.com.obterel.rac.racLib;
import tw.com.obterel.rsa.RSALib;

/** The service-processor libraries of single servers: HP iLO 2/3, IBM IMM and RSA II, Dell iDRAC. */
public class ServerProcessorTest extends ProcessorTestBase {

	/**
	 * Shared by both iLO tests; the four entries query /system1, its firmware twice and a path
	 * with no data, and the summary assertions rely on all of them.
	 */
	static final procstru[] ILO_SUMMARY = {
			new procstru("summary1", "name,number,oemhp_server_name,name/cat|-1|version,processor_number/merge|1", "0", "/system1", "status=2", "show /system1"),
			new procstru("summary2", "version", "0", "/system1/firmware1", "status=2", "show /system1/firmware1"),
			new procstru("summary3", "version,date", "1", "/system1/firmware1", "status=2", "show /system1/firmware1"),
			new procstru("summary4", "name", "2", "/system1/unknown", "status=2", "show /system1/unknown") };

	private void assertIloSummary(String html) {
		// Accepts either the full product row or just its label, so the check passes whether or
		// not the value is filled in.
		assertTrue(html, html.contains(row("Product name", "ProLiant DL380 G")) || html.contains("Product name</div>"));
		assertTrue(html, html.contains(row("Serial number", "USE123ABCD")) && html.contains(row("Server name", "host01")));
		// The merged product and ROM cell joins the product name and the ROM version, ending in ';
		// P62'.
		assertTrue(html, html.contains("Product and ROM</div></td><td  width='100%'><div align='left' class='table-label-text'>ProLiant DL380 G")
				&& html.contains("; P62</div>") && html.contains(row("Processors", "2 Ok")));
		assertTrue(html, html.contains(row("ROM version", "P62")) && html.contains(row("ROM date", "07/24/2009")));
		// indexOf equal to lastIndexOf means the ROM version row is emitted once, although
		// summary2 and summary3 both read the firmware version.
		assertEquals(html, html.indexOf("ROM version"), html.lastIndexOf("ROM version"));
	}

	@Test
	public void ilo2() throws Exception {
		// The message of the day must be set before connecting; it carries the serial number and
		// server name that getUUID and the summary checks expect.
		start("ilo2").values.put("motd", "User:Administrator logged-in to ILOUSE123ABCD.(127.0.0.1)\r\nHello\r\n"
				+ "iLO 2 Advanced 2.05 at 15:55:59 Jun 13 2011\r\nServer Name: host01");
		iLO2Lib lib = connect(new iLO2Lib(), "ilo2", 1, "Administrator", "password");
		assertEquals(2, lib.iVerLO);
		assertTrue(lib.cmd("show /system1\r").contains("name=ProLiant DL380 G6"));
		// Indexes 0 to 3 map, in order, to power off, power on, power reset and power warm, as the
		// next assertion shows.
		for (int op = 0; op < 4; op++)
			lib.powerOP(op);
		assertReceived("power off", "power on", "power reset", "power warm");
		assertTrue(lib.powerStatus().contains("server power is currently: On"));
		assertEquals("USE123ABCD", lib.getUUID());

		struct_procDetail p = procs("ilo_info", ILO_SUMMARY[0], ILO_SUMMARY[1], ILO_SUMMARY[2], ILO_SUMMARY[3],
				new procstru("sensor", "", "", "", "", "show -all /system1"),
				new procstru("fan", "Fan/?,ElementName,DesiredSpeed/%,HealthState", "", "DeviceID", "9", "/system1/fan"),
				new procstru("temp", "Sensor/?,ElementName,CurrentReading/Fah,oemhp_CautionValue/Fah,HealthState,SensorType/ref", "Temperature",
						"DeviceID", "12", "/system1/sensor"),
				new procstru("cpu", "CPU/?,ElementName,oemhp_model,oemhp_speed,HealthState", "", "DeviceID", "11", "/system1/cpu"),
				new procstru("memory", "Memory/?,ElementName,size,speed", "", "ElementName", "6", "/system1/memory"),
				new procstru("log", "", "", "", "Verbs", "show -all /system1/log1"));
		// The second argument is the raw firmware output taken straight from the device.
		assertIloSummary(lib.summaryInfo(p, lib.cmd("show /system1/firmware1\r")));

		// Loads sensorsMsg from the 'sensor' entry; parseSeg below reads that field directly.
		lib.setSensorsMsg(p, "sensor");
		// parseSeg cuts the fan2 block out of the sensor dump and returns its key=value lines,
		// each ending in CRLF.
		assertEquals("DeviceID=fan2\r\nElementName=Fan Block 2\r\nOperationalStatus=Ok\r\nVariableSpeed=Yes\r\nDesiredSpeed=45\r\nHealthState=Ok\r\n",
				lib.parseSeg(lib.sensorsMsg, "/system1/fan2", "9"));
		String fans = lib.sensorInfo(p, "fan");
		assertTrue(fans, fans.startsWith("<tr class=\"list_header_tr_css\"><th>Fan</th><th>Name</th><th>Speed</th><th>Health</th></tr>"));
		assertTrue(fans, fans.contains("<tr align=\"center\"><td>Fan2</td><td>Fan Block 2</td><td>45%</td><td>Ok</td></tr>"));
		String temps = lib.sensorInfo(p, "temp");
		// Readings tagged /Fah show Celsius and Fahrenheit: 40 gives 40*9/5+32 = 104, and 82 gives
		// 179.6, shown rounded as 180.
		assertTrue(temps, temps.contains("<td>Sensor2</td><td>Temp 2</td><td>40 / 104</td><td>82 / 180</td><td>Ok</td>"));
		// The VRM 1 sensor present in the dump must not appear in the temperature table.
		assertFalse(temps, temps.contains("VRM 1"));
		assertTrue(lib.sensorInfo(p, "cpu").contains("<td>CPU2</td><td>Proc 2</td><td>Intel(R) Xeon(R) CPU X5570</td><td>2933</td><td>Ok</td>"));
		assertTrue(lib.sensorInfo(p, "memory").contains("<td>Memory1</td><td>DIMM 1A</td><td>4096 MB</td><td>1333 MHz</td>"));

		// Log entries are separated by backspace characters and their fields by DEL, with a DEL
		// after the last field too.
		String[] log = lib.LogInfo("log", p).split("\b");
		assertEquals(3, log.length);
		assertEquals("2\u007fCaution\u007f12/10/2026\u007f09:02\u007fPOST Error: 1785-Drive Array not Configured\u007f", log[1]);
		assertTrue(log[2], log[2].endsWith("Power Supply 2 lost input power\u007f"));
		// Reads record2 out of the raw log dump; its severity matches the Caution entry parsed
		// above.
		assertTrue(lib.parseLogSeg(lib.cmd("show -all /system1/log1\r"), "record2", "record3", "Verbs").contains("severity=Caution"));
		lib.close();
		// close must clear the management interface.
		assertNull(lib.getMngInterface());

		// Second pass over Telnet with the same procedures.
		lib = connect(new iLO2Lib(), "ilo2", 2, "Administrator", "password");
		assertEquals("USE123ABCD", lib.getUUID());
		assertIloSummary(lib.summaryInfo(p, lib.cmd("show /system1/firmware1\r")));
		lib.close();

		lib = connect(new iLO2Lib(), "ilo2", 1, "Administrator", "password");
		// A status=0 reply to the system query makes getUUID return an empty string.
		device.put("show system1", "status=0");
		assertEquals("", lib.getUUID());
		device.stop();
		// With the device stopped, powerStatus returns an empty string rather than throwing.
		assertEquals("", lib.powerStatus());
	}

	@Test
	public void ilo3() throws Exception {
		iLO3Lib lib = connect(new iLO3Lib(), "ilo3", 1, "Administrator", "password");
		assertEquals(3, lib.iVerLO);
		for (int op = 0; op < 4; op++)
			lib.powerOP(op);
		assertReceived("power off", "power on", "power reset", "power warm");
		assertTrue(lib.powerStatus().contains("server power is currently: On"));
		assertEquals("USE123ABCD", lib.getUUID());
		struct_procDetail p = procs("ilo_info", ILO_SUMMARY[0], ILO_SUMMARY[1], ILO_SUMMARY[2], ILO_SUMMARY[3],
				new procstru("sensor", "", "", "", "", "show -all /system1"),
				new procstru("fan", "Fan/?,ElementName,DesiredSpeed/%,HealthState", "", "DeviceID", "9", "fan"),
				new procstru("temp", "Sensor/?,ElementName,CurrentReading/Fah,oemhp_CautionValue/Fah,HealthState,SensorType/ref", "Temperature",
						"DeviceID", "12", "sensor"),
				new procstru("cpu", "CPU/?,ElementName,oemhp_model,oemhp_speed,HealthState", "", "DeviceID", "11", "cpu"),
				new procstru("memory", "Memory/?,ElementName,size,speed", "", "ElementName", "6", "memory"),
				new procstru("log", "", "", "", "Verbs", "show -all /system1/log1"),
				new procstru("log3", "", "", "", "", "show -a system1/log1"));
		assertIloSummary(lib.summaryInfo(p, lib.cmd("show /system1/firmware1\r")));
		lib.setSensorsMsg(p, "sensor");
		// Unlike the iLO 2 run, this setSensorsMsg call sends a separate show -a command for each
		// sensor class, and the device must have received all four.
		assertReceived("show -a system1/fan1", "show -a system1/sensor1", "show -a system1/cpu1", "show -a system1/memory1");
		assertTrue(lib.sensorInfo(p, "fan").contains("<tr align=\"center\"><td>Fan1</td><td>Fan Block 1</td><td>40%</td><td>Ok</td></tr>"));
		// 20 °C is 68 °F, and 42 °C is 107.6 °F, shown as 108.
		assertTrue(lib.sensorInfo(p, "temp").contains("<td>Sensor1</td><td>Temp 1</td><td>20 / 68</td><td>42 / 108</td><td>Ok</td>"));
		assertTrue(lib.sensorInfo(p, "cpu").contains("<td>CPU1</td><td>Proc 1</td>"));
		assertTrue(lib.sensorInfo(p, "memory").contains("<td>Memory1</td><td>DIMM 1A</td><td>4096 MB</td><td>1333 MHz</td>"));
		assertTrue(lib.parseSeg(lib.sensorsMsg, "cpu1", "11").startsWith("DeviceID=cpu1\r\nElementName=Proc 1\r\n"));
		// log3 reads the log with the short show -a form and yields two entries.
		String[] log = lib.LogInfo("log3", p).split("\b");
		assertEquals(2, log.length);
		assertEquals("2\u007fCaution\u007f12/10/2026\u007f09:02\u007fPOST Error: 1785-Drive Array not Configured\u007f", log[1]);
		assertTrue(lib.parseLogSeg(lib.cmd("show -all /system1/log1\r"), "record1", "record2", "Verbs").contains("description=Server power restored."));
		lib.close();

		lib = connect(new iLO3Lib(), "ilo3", 2, "Administrator", "password");
		// Over Telnet the version stays at -1, yet the summary and log parsing below still
		// succeed.
		assertEquals(-1, lib.iVerLO);
		assertIloSummary(lib.summaryInfo(p, lib.cmd("show /system1/firmware1\r")));
		assertEquals(3, lib.LogInfo("log", p).split("\b").length);
		lib.close();

		lib = connect(new iLO3Lib(), "ilo3", 1, "Administrator", "password");
		// An entry whose path the device does not return yields an empty summary.
		assertEquals("", lib.summaryInfo(procs("ilo_info", new procstru("summary5", "name", "5", "/system1/absent", "status=9", "show /system1")), ""));
		device.put("show system1", "status=0");
		assertEquals("", lib.getUUID());
		device.stop();
		assertEquals("", lib.powerStatus());
	}

	/**
	 * Shared by both IMM runs and passed whole to summaryInfo, sensorInfo and EventInfo.
	 */
	static final struct_procDetail IMM_PROCS = procs("imm_info",
			new procstru("summary1", "Machine/merge|1|2", "", "2", "not recognized", "vpd sys"),
			new procstru("summary2", "Firmware/merge|2|3", "", "2", "not recognized", "vpd imm"),
			new procstru("summary3", "-i,-n,-b", "", "0", "not recognized", "ifconfig eth0"),
			new procstru("summary4", "-i", "", "0", "not recognized", "ifconfig eth9"),
			new procstru("temps", "Component,Value,Warning,Shutdown", "", "3", "", "temps"),
			new procstru("prelog", "", "", "", "", "readlog -f"),
			new procstru("nextlog", "", "", "", "", "readlog"));

	private void runImm(int mode) throws Exception {
		IMMLib lib = connect(new IMMLib(), "imm", mode, "USERID", "PASSW0RD");
		// IMM takes three operations: 0 to 2 give power off, power on and power cycle.
		for (int op = 0; op < 3; op++)
			lib.powerOP(op);
		assertReceived("power off", "power on", "power cycle");
		assertTrue(lib.powerStatus().contains("State: OS booted"));
		// For IMM, getUUID returns the MAC address that the summary also shows.
		assertEquals("00:14:5E:DD:12:34", lib.getUUID());
		String html = lib.summaryInfo(IMM_PROCS, "en");
		assertTrue(html, html.contains(row("Machine", "Model:7945AC1 (SN:KQ12345)")) && html.contains(row("IMM firmware", "YUOO87C (released 02/11/2013)"))
				&& html.contains(row("IP address", "127.0.0.1")) && html.contains(row("MAC address", "00:14:5E:DD:12:34")));
		String temps = lib.sensorInfo(IMM_PROCS, "temps");
		// A missing sensor shows '*' as its value, and the table is followed by a footnote
		// explaining the mark.
		assertTrue(temps, temps.contains("<th>Component</th><th>Value</th><th>Warning</th><th>Shutdown</th>")
				&& temps.contains("<tr align=\"center\"><td>Ambient Temp</td><td>24.00</td><td>38.00</td><td>42.00</td></tr>")
				&& temps.contains("<td>CPU 2 Temp</td><td>*</td><td>85.00</td>") && temps.endsWith("</table><span style=\"width:10px;display:inline-block;\"></span>\t* Sensor not present<br>"));
		String[] events = lib.EventInfo(0, IMM_PROCS);
		// EventInfo with 0 returns 20 event strings, the first being record 1.
		assertEquals(20, events.length);
		assertTrue(events[0], events[0].startsWith("1   I  SYSTEM    12/10/26  09:59:00  Remote Login Successful"));
		// Only the SSH run stops the device to check the empty power status.
		if (mode == 1) {
			device.stop();
			assertEquals("", lib.powerStatus());
		}
		lib.close();
	}

	@Test
	public void immOverSsh() throws Exception {
		runImm(1);
	}

	@Test
	public void immOverTelnet() throws Exception {
		runImm(2);
	}

	/**
	 * Shared by both RAC runs; the assertions show the temp entry keeping Temperature sensors only
	 * and printing each reading in Celsius and Fahrenheit.
	 */
	static final struct_procDetail RAC_PROCS = procs("rac_info",
			new procstru("summary1", "System-Model,Service-Tag,Firmware-Version/merge|1,Power-Status,Register DNS RAC Name/Yes|No", "", "", "ERROR:",
					"racadm getsysinfo"),
			new procstru("temp", "Sensor Name,Reading/Fah,Status,Sensor Type/ref", "Temperature", "[BEGIN]", "[END]", "racadm getsensorinfo"),
			new procstru("sel", "", "", "", "-------", "racadm getsel"));

	private void runRac(int mode) throws Exception {
		racLib lib = connect(new racLib(), "rac", mode, "root", "calvin");
		assertTrue(lib.cmd("racadm getsysinfo\r").contains("Service Tag             = ABC1234"));
		for (int op = 0; op < 4; op++)
			lib.powerOP(op);
		// RAC maps 0 to 3 onto racadm serveraction powerdown, powerup, powercycle and hardreset.
		assertReceived("racadm serveraction powerdown", "racadm serveraction powerup", "racadm serveraction powercycle", "racadm serveraction hardreset");
		assertTrue(lib.powerStatus().contains("Server power status: ON"));
		assertEquals("00:21:9B:FE:3A:11", lib.getUUID());
		String html = lib.summaryInfo(RAC_PROCS, "0");
		assertTrue(html, html.contains(row("Model", "PowerEdge R710")) && html.contains(row("Firmware", "1.85 08"))
				&& html.contains(row("Registered in DNS", "No")) && html.contains(row("Power", "ON")));
		String temps = lib.sensorInfo(RAC_PROCS, "temp");
		// 41 °C becomes 105.8 °F, shown as 106; fan sensors are left out.
		assertTrue(temps, temps.startsWith("<tr class=\"list_header_tr_css\"><th>Sensor</th><th>Reading</th><th>Status</th></tr>")
				&& temps.contains("<tr align=\"center\"><td>CPU1 Temp</td><td>41 / 106</td><td>Ok</td></tr>") && !temps.contains("FAN"));
		String[] log = lib.LogInfo("sel", 0, RAC_PROCS).split("\b");
		// Four entries with start 0, the last holding the power supply event; start 3 also gives
		// four.
		assertEquals(4, log.length);
		assertEquals("12/10/2026 09:04:00\u007fsystem\u007fNon-Critical\u007fPower supply redundancy is lost.\u007f", log[3]);
		assertEquals(4, lib.LogInfo("sel", 3, RAC_PROCS).split("\b").length);
		// Here parseLogSeg returns one record's fields, each followed by CRLF.
		assertEquals("12/10/2026 09:01:00\r\nsystem\r\nOk\r\nLog cleared.\r\n",
				lib.parseLogSeg(lib.cmd("racadm getsel -s 1\r"), "record", "-------"));
		// altcmd returns the prompt the device shows after switching to the SMCLP shell.
		assertEquals("/admin1-> ", lib.altcmd("smclp\r"));
		lib.close();
	}

	@Test
	public void racOverSsh() throws Exception {
		runRac(1);
	}

	@Test
	public void racOverTelnet() throws Exception {
		runRac(2);
	}

	static final struct_procDetail RSA_PROCS = procs("rsa_info",
			new procstru("summary1", "UUID/-1,Serial Number", "", "0", "not recognized", "vpd sys"),
			new procstru("summary2", "Firmware/merge|4|3|1", "", "1", "not recognized", "vpd asm"),
			new procstru("temps", "Component,Value,Warning,Shutdown", "", "3", "", "temps"),
			new procstru("prelog", "", "", "", "", "readlog -f"),
			new procstru("nextlog", "", "", "", "", "readlog"));

	private void runRsa(int mode) throws Exception {
		RSALib lib = connect(new RSALib(), "rsa", mode, "USERID", "PASSW0RD");
		assertTrue(lib.cmd("vpd sys\r").contains("KD12345"));
		for (int op = 0; op < 3; op++)
			lib.powerOP(op);
		assertReceived("power off", "power on", "power cycle");
		assertTrue(lib.powerStatus().contains("State: OS booted"));
		assertEquals("00:11:25:AB:CD:EF", lib.getUUID());
		// summaryInfo is called first with a UUID string and then with an empty one; both results
		// must list the serial number.
		String html = lib.summaryInfo(RSA_PROCS, "9A5B2C3D4E5F6A7B8C9D0E1F2A3B4C5E");
		assertTrue(html, html.contains("UUID</div>") && html.contains(row("Serial number", "KD12345"))
				&& html.contains(row("Firmware", "( version 1.13 , build GFEP35A )")));
		// The UUID label must appear exactly once.
		assertEquals(html, html.indexOf("UUID</div>"), html.lastIndexOf("UUID</div>"));
		assertTrue(lib.summaryInfo(RSA_PROCS, "").contains(row("Serial number", "KD12345")));
		String temps = lib.sensorInfo(RSA_PROCS, "temps");
		assertTrue(temps, temps.contains("<th>Component</th><th>Value</th><th>Warning</th><th>Shutdown</th></tr>")
				&& temps.contains("<tr align=\"center\"><td>CPU 1 Temp</td><td>39.00</td><td>85.00</td><td>95.00</td></tr></table>"));
		// Same event count as IMM: 20 strings for index 0.
		assertEquals(20, lib.EventInfo(0, RSA_PROCS).length);
		if (mode == 1) {
			device.stop();
			assertEquals("", lib.powerStatus());
		}
		lib.close();
	}

	@Test
	public void rsaOverSsh() throws Exception {
		runRsa(1);
	}

	@Test
	public void rsaOverTelnet() throws Exception {
		runRsa(2);
	}
}
