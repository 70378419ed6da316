package tw.com.obterel;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import jcc.webutil.procstru;
import jcc.webutil.struct_procDetail;

import tw.com.obterel.bladeserver.DeviceTestBase;

/** Drives a service-processor library as the control centre does, against the device stand-in. */
public abstract class ProcessorTestBase extends DeviceTestBase {

	/**
	 * Opens both the label and the value cell; assertions built from it must match the library's
	 * HTML byte for byte.
	 */
	static final String LABEL = "<div align='left' class='table-label-text'>";

	/** Starts the device and connects the library over SSH (mode 1) or Telnet (mode 2). */
	protected <T extends ServiceProConn> T connect(T lib, String type, int mode, String user, String password) throws IOException {
		// A test may start the device itself and set values first; connect then reuses it instead
		// of restarting.
		if (device == null)
			start(type);
		lib.setConn(mode, "127.0.0.1", mode == 1 ? device.getSshPort() : device.getTelnetPort(), user, password,
				device.values.get("login").trim(), device.values.get("passwordPrompt").trim(), 5);
		assertNotNull("connected", lib.getMngInterface());
		return lib;
	}

	static struct_procDetail procs(String name, procstru... entries) {
		return new struct_procDetail(name, new ArrayList<procstru>(Arrays.asList(entries)));
	}

	static String row(String label, String value) {
		// The double space before width is part of the expected markup.
		return LABEL + label + "</div></td><td  width='100%'>" + LABEL + value + "</div></td></tr>";
	}
}
