package tw.com.obterel.bladeserver;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;

import org.junit.After;

import stubs.DeviceServer;

/** A test against one device stand-in, started from its transcript and stopped after the test. */
public abstract class DeviceTestBase {

	protected DeviceServer device;

	protected DeviceServer start(String type) throws IOException {
		device = new DeviceServer("stubs/" + type + ".txt").start(0, 0);
		return device;
	}

	@After
	public void stop() throws IOException {
		if (device != null)
			device.stop();
	}

	protected void assertReceived(String... commands) {
		assertTrue(device.received.toString(), device.received.containsAll(Arrays.asList(commands)));
	}

	protected ConnectionInfo ssh(String user, String password) {
		return new ConnectionInfo("127.0.0.1", device.getSshPort(), user, password);
	}

	/** Telnet with the device's own login and password prompts. */
	protected ConnectionInfo telnet(String user, String password) {
		return new ConnectionInfo("127.0.0.1", device.getTelnetPort(), user, password,
				device.values.get("login").trim(), device.values.get("passwordPrompt").trim());
	}
}
