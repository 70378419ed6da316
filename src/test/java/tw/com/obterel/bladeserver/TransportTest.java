/*
 * Drives the SSH exec, SSH shell and telnet transports against device stubs set up through
 * DeviceTestBase. Each test starts a stub, opens a transport, sends commands and checks the parsed
 * replies. The tests cover login and prompt detection, paging past more-markers, product-type
 * probing, a proxied JSch session, refusal of an unknown host key and command time-outs. The last
 * test checks that ScriptHandler keeps its pattern matching going across separate chunks.
 */
package tw.com.obterel.bladeserver;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.naming.AuthenticationException;

import org.junit.Test;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import stubs.DeviceServer;
import tw.com.obterel.bladeserver.telnet.ScriptHandler;
import tw.com.obterel.bladeserver.ssh.SshInterface;
import tw.com.obterel.bladeserver.ssh.SshShellInterface;
import tw.com.obterel.bladeserver.ssh.cc2kproxy;
import tw.com.obterel.bladeserver.telnet.TelnetInterface;

public class TransportTest extends DeviceTestBase {

	@Test
	public void sshExecRunsOneCommandPerChannel() throws Exception {
		start("cmc");
		SshInterface ssh = new SshInterface(ssh("root", "calvin"), 5000);
		ssh.open();
		String out = new String(ssh.sendRequest("racadm getsysinfo".getBytes()));
		assertTrue(out, out.contains("System Model              = PowerEdge M1000e"));
		// An exec channel runs the command without a shell, so the reply must carry no shell
		// prompt.
		assertFalse(out.contains("$ "));
		ssh.close();
		// On SSH a rejected password surfaces from open as javax.naming.AuthenticationException,
		// while telnet reports it as an IOException.
		try {
			new SshInterface(ssh("root", "wrong"), 5000).open();
			fail("wrong password accepted");
		} catch (AuthenticationException e) {
		}
	}

	@Test
	public void sshShellFindsPromptAndReadsToIt() throws Exception {
		start("oa");
		SshShellInterface sh = new SshShellInterface(ssh("Administrator", "password"), 5000);
		sh.open();
		// The prompt keeps its trailing space, and getLoginMsg holds the banner text that came
		// before it.
		assertEquals("OA-0018FE27577F> ", sh.GetPrompt());
		assertTrue(sh.getLoginMsg().contains("HP BladeSystem Onboard Administrator"));
		String out = new String(sh.sendRequest("SHOW OA INFO ALL\r".getBytes()));
		// The shell echoes the command, so the reply starts with it plus CRLF, and the trailing
		// prompt is cut off.
		assertTrue(out, out.startsWith("SHOW OA INFO ALL\r\n"));
		assertTrue(out.contains("BladeSystem c7000 Onboard Administrator"));
		assertFalse(out.contains(sh.GetPrompt()));
		// The stub answers in two parts around @more, so sendMoreRequest must step past the '--
		// MORE --' marker and return both parts joined, with the marker removed.
		device.put("SHOW SERVER LIST", "Bay 1 blade-01\r\n@more\r\nBay 2 blade-02");
		String more = sh.sendMoreRequest("SHOW SERVER LIST\r".getBytes(), "-- MORE --");
		assertTrue(more, more.contains("Bay 1 blade-01") && more.contains("Bay 2 blade-02"));
		assertFalse(more.contains("-- MORE --"));
		sh.close("exit");
		// The test polls for up to 20 × 100 ms = 2 s, because the exit sent by close may reach the
		// stub after close returns.
		for (int i = 0; i < 20 && !device.received.contains("exit"); i++)
			Thread.sleep(100);
		assertTrue(device.received.toString(), device.received.contains("exit"));
	}

	@Test
	public void telnetLogsInWithThePrompts() throws Exception {
		start("cmc");
		TelnetInterface t = new TelnetInterface(telnet("root", "calvin"), 5000);
		t.open();
		assertEquals("$ ", t.GetPrompt());
		assertTrue(t.getLoginMsg().contains("Welcome to the CMC"));
		String out = new String(t.sendRequest("racadm getsysinfo".getBytes()));
		assertTrue(out, out.contains("Chassis Name              = CMC-CHS1234"));
		device.put("racadm getslotname", "1  SLOT-01  blade-01\r\n@more\r\n2  SLOT-02  blade-02");
		String more = t.sendMoreRequest("racadm getslotname".getBytes(), "--More--");
		assertTrue(more, more.contains("blade-01") && more.contains("blade-02") && !more.contains("--More--"));
		t.close("exit");
		try {
			// A refused telnet login comes back as an IOException whose message carries the
			// device's Invalid login text.
			new TelnetInterface(telnet("root", "wrong"), 5000).open();
			fail("wrong password accepted");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Invalid login"));
		}
	}

	@Test
	public void productTypeFromTheProbe() throws Exception {
		// Row i of types, logins and expected go together. Each stub is probed through all three
		// transports, and all three must give the same code, including -1 for the unknown stub.
		String[] types = { "amm", "cmc", "oa", "unknown" };
		String[][] logins = { { "USERID", "PASSW0RD" }, { "root", "calvin" }, { "Administrator", "password" }, { "admin", "admin" } };
		int[] expected = { 10, 20, 31, -1 };
		for (int i = 0; i < types.length; i++) {
			start(types[i]);
			assertEquals(types[i], expected[i], new SshInterface(ssh(logins[i][0], logins[i][1]), 5000).getProductType());
			assertEquals(types[i], expected[i], new SshShellInterface(ssh(logins[i][0], logins[i][1]), 5000).getProductType());
			assertEquals(types[i], expected[i], new TelnetInterface(telnet(logins[i][0], logins[i][1]), 5000).getProductType());
			stop();
		}
		device = null;
		start("amm");
		// With the info reply overridden, the same amm stub must yield 11 instead of 10. A wrong
		// password yields -5 from getProductType rather than an exception.
		device.put("info", "Mach type/model: Type 8886/BladeCenter-S");
		assertEquals(11, new SshShellInterface(ssh("USERID", "PASSW0RD"), 5000).getProductType());
		assertEquals(-5, new SshShellInterface(ssh("USERID", "wrong"), 5000).getProductType());
	}

	@Test
	public void shellMainPrintsTheChassisType() throws Exception {
		start("cmc");
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			// main takes host, port, user and password and prints only the product type, which is
			// 20 for the cmc stub, as in productTypeFromTheProbe.
			SshShellInterface.main(new String[] { "127.0.0.1", "" + device.getSshPort(), "root", "calvin" });
		} finally {
			// System.out is restored in finally so that later tests print to the console even if
			// main throws.
			System.setOut(old);
		}
		assertEquals("20", buf.toString().trim());
	}

	@Test
	public void cc2kproxyRelaysTheSession() throws Exception {
		start("cmc");
		// The relay takes a free port. cc2kproxy routes the JSch session through it to the stub's
		// SSH port, using the same known-hosts file as SshInterface.
		DeviceServer.Relay relay = new DeviceServer.Relay(0);
		try {
			JSch jsch = new JSch();
			jsch.setKnownHosts(SshInterface.KNOWN_HOSTS);
			Session session = jsch.getSession("root", "127.0.0.1", device.getSshPort());
			session.setPassword("calvin");
			session.setProxy(new cc2kproxy("127.0.0.1:" + relay.getPort()));
			session.connect(5000);
			ChannelExec ch = (ChannelExec) session.openChannel("exec");
			ch.setCommand("racadm getsysinfo");
			// The input stream is fetched before connect so that no output is missed, and read
			// returns -1 once the channel closes.
			java.io.InputStream in = ch.getInputStream();
			ch.connect();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int c = in.read(); c >= 0; c = in.read())
				out.write(c);
			session.disconnect();
			assertTrue(out.toString().contains("PowerEdge M1000e"));
		} finally {
			relay.stop();
		}
		assertEquals(cc2kproxy.getDefaultPort(), 8002);
	}

	@Test
	public void sshRefusesAHostWhoseKeyIsNotKnown() throws Exception {
		// This server is not passed through trust, unlike the one in the time-out test, so its
		// host key is absent from the known hosts.
		device = new DeviceServer("stubs/cmc.txt").start(0, 0);
		try {
			new SshInterface(ssh("root", "calvin"), 5000).open();
			fail("unknown host key accepted");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("HostKey"));
		}
		try {
			new SshShellInterface(ssh("root", "calvin"), 5000).open();
			fail("unknown host key accepted");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("HostKey"));
		}
		// Both handshakes must fail before any command reaches the stub.
		assertTrue(device.received.isEmpty());
	}

	/**
	 * The JUnit limit fails the test within 20 s if the 2 s transport time-out never fires,
	 * instead of letting it hang on the 60 s sleep.
	 */
	@Test(timeout = 20000)
	public void sshExecGivesUpOnACommandThatNeverEnds() throws Exception {
		device = trust(new DeviceServer("stubs/cmc.txt") {
			public java.util.List<String> reply(String command, java.util.Map<String, Integer> session) {
				try {
					// Every reply is held back 60 s. If the sleep is interrupted, the method falls
					// through to the normal reply.
					Thread.sleep(60000);
				} catch (InterruptedException e) {
				}
				return super.reply(command, session);
			}
		}.start(0, 0));
		SshInterface ssh = new SshInterface(ssh("root", "calvin"), 2000);
		ssh.open();
		try {
			ssh.sendRequest("racadm getsysinfo".getBytes());
			fail("no time-out");
		} catch (IOException e) {
			assertEquals("Connection time-out", e.getMessage());
		} finally {
			ssh.close();
		}
	}

	@Test
	public void promptsWithRegexCharactersAreFound() throws Exception {
		start("cmc");
		// The prompt contains *, ( and ), which are regular-expression metacharacters, so both
		// transports must find it as literal text.
		device.values.put("prompt", "*CMC(1)> ");
		TelnetInterface t = new TelnetInterface(telnet("root", "calvin"), 5000);
		t.open();
		assertEquals("*CMC(1)> ", t.GetPrompt());
		t.close("exit");
		SshShellInterface sh = new SshShellInterface(ssh("root", "calvin"), 5000);
		sh.open();
		assertEquals("*CMC(1)> ", sh.GetPrompt());
		sh.close("exit");
	}

	@Test
	public void scriptHandlerFindsAPatternAfterARepeatedFirstByte() {
		ScriptHandler h = new ScriptHandler();
		// The matcher keeps its state across calls. After xaa, the partial match aa must survive,
		// so the b in the next chunk completes aab in xaaab.
		h.setup("aab");
		assertFalse(h.match("xaa".getBytes(), 3));
		assertTrue(h.match("ab".getBytes(), 2));
		// In ababac, the second b breaks the partial match aba, so the matcher must fall back to
		// ab rather than restart; the following ac then completes abac.
		h.setup("abac");
		assertTrue(h.match("ababac".getBytes(), 6));
	}
}
