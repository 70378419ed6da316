package tw.com.obterel.bladeserver;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import org.junit.After;

import stubs.DeviceServer;

/** A test against one device stand-in, started from its transcript and stopped after the test. */
public abstract class DeviceTestBase {

	static {
		// This runs when the class loads, before any test code reads user.home. The known_hosts
		// file written by trust then stays under target.
		System.setProperty("user.home", new File("target/test-home").getAbsolutePath());
	}

	protected DeviceServer device;

	protected DeviceServer start(String type) throws IOException {
		// Each test gets a new server, started on port 0 for both SSH and telnet.
		device = trust(new DeviceServer("stubs/" + type + ".txt").start(0, 0));
		return device;
	}

	/** Adds the stand-in's host key to the known hosts of the tests' home, as a user does once for a device. */
	public static DeviceServer trust(DeviceServer d) throws IOException {
		File knownHosts = new File(System.getProperty("user.home"), ".ssh/known_hosts");
		knownHosts.getParentFile().mkdirs();
		// The file is opened for appending, so keys from earlier servers stay and it grows across
		// tests.
		try (FileWriter w = new FileWriter(knownHosts, true)) {
			w.write(d.knownHost() + "\n");
		} catch (java.security.GeneralSecurityException e) {
			throw new IOException(e);
		}
		return d;
	}

	@After
	public void stop() throws IOException {
		if (device != null)
			device.stop();
	}

	protected void assertReceived(String... commands) {
		// Checks only that each command was received, not their order or count.
		assertTrue(device.received.toString(), device.received.containsAll(Arrays.asList(commands)));
	}

	protected ConnectionInfo ssh(String user, String password) {
		return new ConnectionInfo("127.0.0.1", device.getSshPort(), user, password);
	}

	/** Telnet with the device's own login and password prompts. */
	protected ConnectionInfo telnet(String user, String password) {
		// The prompts are trimmed of surrounding whitespace.
		return new ConnectionInfo("127.0.0.1", device.getTelnetPort(), user, password,
				device.values.get("login").trim(), device.values.get("passwordPrompt").trim());
	}
}
