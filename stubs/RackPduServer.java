/*
 * Stand-in for an APC Switched Rack PDU's network card: the DeviceServer with the outlets of the PDU's command line.
 * A transcript that names the outlets (@outlets STATE:NAME,...) gets the outlet commands computed here: on, off,
 * reboot, delayedon, delayedoff with an outlet list (all, 1,3, 2-5), powerondelay/poweroffdelay/rebootduration
 * LIST:SECONDS, name N NAME and status; errors E102 (bad outlet) and E101 (unknown command). The line @status in
 * the transcript's login message or in a command's output stands for the outlet lines "n: STATE: name". The
 * transcripts of the device's other interfaces (@mode) share the same outlets.
 *
 * Start by hand: stubs.RackPduServer TRANSCRIPT SSH_PORT TELNET_PORT
 */
package stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class RackPduServer extends DeviceServer {
	/** "STATE:NAME" of each outlet, shared by the interfaces of the device. */
	private List<String> outlets;
	private final String motd;

	public RackPduServer(String transcript) throws IOException {
		this(transcript, null);
	}

	private RackPduServer(String transcript, List<String> shared) throws IOException {
		super(transcript);
		outlets = shared;
		if (outlets == null && values.containsKey("outlets"))
			outlets = new ArrayList<String>(Arrays.asList(values.get("outlets").split(",")));
		motd = values.get("motd");
		values.put("motd", motd.replace("@status", status()));
	}

	@Override
	protected DeviceServer load(String transcript) throws IOException {
		return new RackPduServer(transcript, outlets);
	}

	private String status() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; outlets != null && i < outlets.size(); i++) {
			String[] o = outlets.get(i).split(":", 2);
			sb.append(i > 0 ? "\r\n" : "").append(String.format("%2d: %-4s: %s", i + 1, o[0], o[1]));
		}
		return sb.toString();
	}

	/** The outlet numbers of a list, or null when one is out of range. */
	private List<Integer> parseOutlets(String list) {
		List<Integer> numbers = new ArrayList<Integer>();
		for (String part : list.split(",")) {
			if (part.trim().equalsIgnoreCase("all")) {
				for (int i = 1; i <= outlets.size(); i++)
					numbers.add(i);
				continue;
			}
			String[] range = part.trim().split("-");
			int from = Integer.parseInt(range[0]), to = Integer.parseInt(range[range.length - 1]);
			if (from < 1 || to > outlets.size() || from > to)
				return null;
			for (int i = from; i <= to; i++)
				numbers.add(i);
		}
		return numbers;
	}

	@Override
	public List<String> reply(String command, Map<String, Integer> session) {
		String[] w = command.trim().split("\\s+", 2);
		String op = w[0].toLowerCase();
		List<String> ops = Arrays.asList("on", "off", "reboot", "delayedon", "delayedoff", "powerondelay", "poweroffdelay", "rebootduration", "name");
		List<String> out = new ArrayList<String>();
		if (outlets == null || !ops.contains(op)) {
			List<String> pages = super.reply(command, session);
			for (String p : pages)
				out.add(p.replace("@status", status()));
			return out;
		}
		received.add(command);
		synchronized (outlets) {
			try {
				String arg = w.length > 1 ? w[1].trim() : "";
				if (op.equals("name")) {
					int n = Integer.parseInt(arg.split("\\s+", 2)[0]);
					outlets.set(n - 1, outlets.get(n - 1).split(":", 2)[0] + ":" + arg.split("\\s+", 2)[1]);
				} else {
					// The SECONDS of powerondelay, poweroffdelay and rebootduration are dropped,
					// so the PDU keeps no delays. Delayedon and delayedoff mark the outlet ON* or
					// OFF* at once, and the state never settles. Reboot goes straight to ON.
					List<Integer> numbers = parseOutlets(op.endsWith("delay") || op.equals("rebootduration") ? arg.split(":")[0] : arg);
					if (numbers == null) {
						out.add("E102: Parameter Error");
						return out;
					}
					for (int n : numbers) {
						String name = outlets.get(n - 1).split(":", 2)[1];
						String state = op.equals("off") ? "OFF" : op.equals("on") || op.equals("reboot") ? "ON"
								: op.equals("delayedon") ? "ON*" : op.equals("delayedoff") ? "OFF*" : outlets.get(n - 1).split(":", 2)[0];
						outlets.set(n - 1, state + ":" + name);
					}
				}
			} catch (RuntimeException e) {
				out.add("E102: Parameter Error");
				return out;
			}
			values.put("motd", motd.replace("@status", status()));
			out.add("E000: Success");
		}
		return out;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.out.println("Usage: stubs.RackPduServer TRANSCRIPT SSH_PORT TELNET_PORT");
			return;
		}
		DeviceServer d = new RackPduServer(args[0]).start(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
		System.out.println("SSH on 127.0.0.1:" + d.getSshPort() + ", Telnet on 127.0.0.1:" + d.getTelnetPort());
		System.out.println("known_hosts line: " + d.knownHost());
		Thread.currentThread().join();
	}
}
