/*
 * Stand-in for a device's management command line (blade-chassis managers, service processors, rack PDUs):
 * SSH (password login, exec and shell channels, through Apache MINA sshd-core) and Telnet (a plain
 * ServerSocket) on 127.0.0.1, answering from one transcript file per device type. Also the control
 * centre's cc2kproxy relay (Relay). It only plays the device; every result is the project's own parsing.
 *
 * Transcript format (one file per device type, under stubs/):
 *   # comment
 *   @user NAME PASSWORD        a login (several lines for several users)
 *   @prompt TEXT               the command prompt
 *   @login TEXT                Telnet login prompt          @passwordPrompt TEXT   Telnet password prompt
 *   @error TEXT                reply to an unknown command (%s stands for the command)
 *   @pager TEXT                what a device writes between pages; any key sends the next page
 *   @exit COMMAND              a command that ends the session
 *   @banner ... @end           Telnet text before the login prompt
 *   @motd ... @end             text after a good login, before the first prompt (SSH shell and Telnet)
 *   @command CMD ... @end      the output of CMD; several @command lines may share one block;
 *                              a line @more inside a block starts a new page; a command given again
 *                              answers with its next block in the same session (the last one repeats)
 *   @switch CMD PROMPT         CMD changes the session's prompt (another command set)
 *   @mode PASSWORD FILE        a login of the device's user with this password (blanks written \s) is served
 *                              from transcript FILE (in the same folder): another interface of the same device
 * ESC (0x1b) typed alone is a command of its own (menus), written \e in @command.
 * In single-line values \s is a space, \e ESC, \r \n \t as in Java. Commands match with runs of
 * blanks folded, ends trimmed and case ignored.
 *
 * Start by hand: stubs.DeviceServer TRANSCRIPT SSH_PORT TELNET_PORT [RELAY_PORT]
 */
package stubs;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class DeviceServer {
	public final Map<String, String> users = new LinkedHashMap<String, String>();
	public final Map<String, String> values = new ConcurrentHashMap<String, String>();
	/** Every command the device received, in order. */
	public List<String> received = java.util.Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, String> modeFiles = new LinkedHashMap<String, String>();
	private final Map<String, DeviceServer> modes = new ConcurrentHashMap<String, DeviceServer>();
	private final String folder;
	public final List<String> exits = new ArrayList<String>();
	private final Map<String, List<List<String>>> outputs = new ConcurrentHashMap<String, List<List<String>>>();
	private final Map<String, String> switches = new ConcurrentHashMap<String, String>();

	private SshServer sshd;
	private ServerSocket telnet;

	public DeviceServer(String transcript) throws IOException {
		folder = new java.io.File(transcript).getParent();
		values.put("prompt", "> ");
		values.put("login", "login: ");
		values.put("passwordPrompt", "Password: ");
		values.put("error", "Unknown command: %s");
		values.put("pager", "--More--");
		values.put("banner", "");
		values.put("motd", "");
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(transcript), StandardCharsets.UTF_8));
		List<String> commands = new ArrayList<String>();
		String block = null;
		StringBuilder text = null;
		boolean body = false;
		for (String line = r.readLine(); line != null; line = r.readLine()) {
			if (block == null && commands.isEmpty()) {
				if (line.startsWith("#") || line.trim().isEmpty())
					continue;
				String key = line.indexOf(' ') < 0 ? line.substring(1) : line.substring(1, line.indexOf(' '));
				String val = line.indexOf(' ') < 0 ? "" : unescape(line.substring(line.indexOf(' ') + 1));
				if (key.equals("command"))
					commands.add(val);
				else if (key.equals("banner") || key.equals("motd"))
					block = key;
				else if (key.equals("user"))
					users.put(val.substring(0, val.indexOf(' ')), val.substring(val.indexOf(' ') + 1));
				else if (key.equals("exit"))
					exits.add(val);
				else if (key.equals("mode"))
					modeFiles.put(unescape(line.split("\\s+")[1]), line.split("\\s+")[2]);
				else if (key.equals("switch")) // the prompt is the last word, blanks in it written \s
					switches.put(key(line.substring(8, line.lastIndexOf(' '))), unescape(line.substring(line.lastIndexOf(' ') + 1)));
				else
					values.put(key, val);
				text = new StringBuilder();
			} else if (block == null && text.length() == 0 && line.startsWith("@command ")) {
				commands.add(unescape(line.substring(9)));
			} else if (line.equals("@end")) {
				if (block != null)
					values.put(block, text.toString());
				else
					for (String c : commands) {
						List<List<String>> given = outputs.get(key(c));
						put(c, text.toString());
						if (given != null) {
							given.add(outputs.get(key(c)).get(0));
							outputs.put(key(c), given);
						}
					}
				block = null;
				body = false;
				commands.clear();
			} else {
				text.append(text.length() > 0 || body ? "\r\n" : "").append(line);
				body = true;
			}
		}
		r.close();
	}

	private static String unescape(String s) {
		return s.replace("\\s", " ").replace("\\e", "\u001b").replace("\\r", "\r").replace("\\n", "\n")
				.replace("\\t", "\t").replace("\\\\", "\\");
	}

	private static String key(String command) {
		return command.replaceAll("[ \\t\\r\\n]+", " ").replaceAll("^ | $", "").toLowerCase(); // ESC stays
	}

	/** Sets (or, in a test, adds) the output of a command; "\r\n@more\r\n" separates pages. */
	public void put(String command, String output) {
		List<String> pages = new ArrayList<String>();
		for (String p : output.split("\r\n@more(\r\n|$)", -1))
			pages.add(p);
		List<List<String>> replies = new ArrayList<List<String>>();
		replies.add(pages);
		outputs.put(key(command), replies);
	}

	/** The pages of a command's reply; an unknown command gets the device's error line. */
	public List<String> reply(String command, Map<String, Integer> session) {
		received.add(command);
		List<List<String>> replies = outputs.get(key(command));
		if (replies != null) {
			Integer n = session.get(key(command));
			session.put(key(command), n == null ? 1 : n + 1);
			return replies.get(Math.min(n == null ? 0 : n, replies.size() - 1));
		}
		List<String> err = new ArrayList<String>();
		err.add(key(command).isEmpty() ? "" : String.format(values.get("error"), command.trim()));
		return err;
	}

	public DeviceServer start(int sshPort, int telnetPort) throws IOException {
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(sshPort);
		SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider(java.nio.file.Paths.get("target", "stub-hostkey"));
		hostKey.setAlgorithm("RSA"); // JSch 0.1.55 sometimes misreads ECDSA signatures
		sshd.setKeyPairProvider(hostKey);
		sshd.setPasswordAuthenticator((u, p, s) -> {
			s.setAttribute(LOGIN, p);
			return login(u, p) != null;
		});
		sshd.setShellFactory(channel -> login(null, channel.getServerSession().getAttribute(LOGIN)).new SshCommand(null));
		sshd.setCommandFactory((channel, command) -> login(null, channel.getServerSession().getAttribute(LOGIN)).new SshCommand(command));
		sshd.start();
		telnet = new ServerSocket(telnetPort, 50, InetAddress.getByName("127.0.0.1"));
		daemon(() -> {
			while (!telnet.isClosed()) {
				try {
					final Socket s = telnet.accept();
					daemon(() -> telnetSession(s));
				} catch (IOException e) {
				}
			}
		});
		return this;
	}

	private static final org.apache.sshd.common.AttributeRepository.AttributeKey<String> LOGIN = new org.apache.sshd.common.AttributeRepository.AttributeKey<String>();

	/** The device (or the interface of it, by @mode) that a login reaches; null when it is refused (user null: known good). */
	DeviceServer login(String user, String password) {
		if (user != null && !users.containsKey(user))
			return null;
		if (modeFiles.containsKey(password)) {
			try {
				if (!modes.containsKey(password)) {
					DeviceServer mode = load(new java.io.File(folder, modeFiles.get(password)).getPath());
					mode.received = received;
					modes.put(password, mode);
				}
			} catch (IOException e) {
				return null;
			}
			return modes.get(password);
		}
		return user == null || password.equals(users.get(user)) ? this : null;
	}

	/** Reads the transcript of another interface of the device. */
	protected DeviceServer load(String transcript) throws IOException {
		return new DeviceServer(transcript);
	}

	public int getSshPort() {
		return sshd.getPort();
	}

	/** This stand-in's line for an OpenSSH known_hosts file: the SSH interfaces accept known host keys only. */
	public String knownHost() throws IOException, java.security.GeneralSecurityException {
		return "[127.0.0.1]:" + getSshPort() + " " + org.apache.sshd.common.config.keys.PublicKeyEntry.toString(sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
	}

	public int getTelnetPort() {
		return telnet.getLocalPort();
	}

	public void stop() throws IOException {
		sshd.stop(true);
		telnet.close();
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	/** Reads one line of a session; skips Telnet negotiation; echoes typed text when asked. Null at end. */
	static String readLine(PushbackInputStream in, OutputStream echo) throws IOException {
		StringBuilder sb = new StringBuilder();
		while (true) {
			int c = in.read();
			if (c < 0)
				return null;
			// IAC IAC (a literal 0xff data byte in Telnet) is dropped here, unlike Telnet, which
			// delivers one 0xff byte. Negotiation is skipped without any reply.
			if (c == 255) {
				int cmd = in.read();
				if (cmd >= 251 && cmd <= 254)
					in.read();
				else if (cmd == 250)
					while (!(in.read() == 255 && in.read() == 240))
						;
				continue;
			}
			if (c == 27 && sb.length() == 0)
				return "\u001b";
			if (c == '\r' && in.available() > 0) {
				int next = in.read();
				if (next != '\n')
					in.unread(next);
			}
			if (c == '\r' || c == '\n')
				return sb.toString();
			if (c == 0)
				continue;
			sb.append((char) c);
			if (echo != null) {
				echo.write(c);
				echo.flush();
			}
		}
	}

	/** Serves commands until an exit command or the end of input. */
	void serve(PushbackInputStream in, OutputStream out, boolean echo) throws IOException {
		String prompt = values.get("prompt");
		Map<String, Integer> session = new java.util.HashMap<String, Integer>();
		while (true) {
			String line = readLine(in, echo ? out : null);
			if (line == null)
				return;
			List<String> pages = reply(line, session);
			if (switches.containsKey(key(line)))
				prompt = switches.get(key(line));
			StringBuilder sb = new StringBuilder("\r\n");
			for (int i = 0; i < pages.size(); i++) {
				if (i > 0) {
					write(out, values.get("pager"));
					in.read();
				}
				if (!pages.get(i).isEmpty())
					sb.append(pages.get(i)).append("\r\n");
				if (i < pages.size() - 1) {
					write(out, sb.toString());
					sb.setLength(0);
				}
			}
			if (exits.contains(key(line))) {
				write(out, sb.toString());
				return;
			}
			write(out, sb.append(prompt).toString());
		}
	}

	static void write(OutputStream out, String s) throws IOException {
		out.write(s.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	void telnetSession(Socket s) {
		try {
			PushbackInputStream in = new PushbackInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			write(out, values.get("banner").isEmpty() ? "" : values.get("banner") + "\r\n");
			DeviceServer device;
			while (true) {
				write(out, values.get("login"));
				String user = readLine(in, null);
				if (user == null)
					return;
				if (user.isEmpty())
					continue;
				write(out, "\r\n" + values.get("passwordPrompt"));
				String password = readLine(in, null);
				device = password == null ? null : login(user.trim(), password);
				if (device != null)
					break;
				write(out, "\r\nLogin incorrect\r\n");
			}
			write(out, "\r\n" + (device.values.get("motd").isEmpty() ? "" : device.values.get("motd") + "\r\n") + device.values.get("prompt"));
			device.serve(in, out, false);
		} catch (IOException e) {
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/** An exec command (command != null) or an interactive shell. */
	class SshCommand implements Command {
		private final String command;
		private InputStream in;
		private OutputStream out;
		private ExitCallback exit;

		SshCommand(String command) {
			this.command = command;
		}

		public void setInputStream(InputStream in) {
			this.in = in;
		}

		public void setOutputStream(OutputStream out) {
			this.out = out;
		}

		public void setErrorStream(OutputStream err) {
		}

		public void setExitCallback(ExitCallback exit) {
			this.exit = exit;
		}

		public void start(ChannelSession channel, Environment env) {
			daemon(() -> {
				try {
					if (command != null) {
						write(out, String.join("\r\n", reply(command, new java.util.HashMap<String, Integer>())) + "\r\n");
					} else {
						write(out, (values.get("motd").isEmpty() ? "" : values.get("motd") + "\r\n") + values.get("prompt"));
						serve(new PushbackInputStream(in), out, true);
					}
				} catch (IOException e) {
				}
				exit.onExit(0);
			});
		}

		public void destroy(ChannelSession channel) {
		}
	}

	/** The cc2kproxy relay: reads "VCT=1;DIP=host;DPT=port;", connects there (loopback only), pipes both ways. */
	public static class Relay {
		private final ServerSocket server;

		public Relay(int port) throws IOException {
			server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
			daemon(() -> {
				while (!server.isClosed()) {
					try {
						final Socket s = server.accept();
						daemon(() -> relay(s));
					} catch (IOException e) {
					}
				}
			});
		}

		public int getPort() {
			return server.getLocalPort();
		}

		public void stop() throws IOException {
			server.close();
		}

		private static void relay(Socket s) {
			try {
				InputStream in = s.getInputStream();
				StringBuilder rq = new StringBuilder();
				while (rq.toString().split(";", -1).length < 4) {
					int c = in.read();
					if (c < 0)
						return;
					rq.append((char) c);
				}
				String host = rq.substring(rq.indexOf("DIP=") + 4, rq.indexOf(";", rq.indexOf("DIP=")));
				int port = Integer.parseInt(rq.substring(rq.indexOf("DPT=") + 4, rq.indexOf(";", rq.indexOf("DPT="))));
				if (!InetAddress.getByName(host).isLoopbackAddress())
					return;
				final Socket d = new Socket();
				d.connect(new InetSocketAddress(host, port));
				daemon(() -> pipe(d, s));
				pipe(s, d);
			} catch (IOException e) {
			}
		}

		private static void pipe(Socket from, Socket to) {
			byte[] buf = new byte[4096];
			try {
				InputStream in = from.getInputStream();
				for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
					to.getOutputStream().write(buf, 0, n);
					to.getOutputStream().flush();
				}
			} catch (IOException e) {
			} finally {
				try {
					from.close();
					to.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.out.println("Usage: stubs.DeviceServer TRANSCRIPT SSH_PORT TELNET_PORT [RELAY_PORT]");
			return;
		}
		DeviceServer d = new DeviceServer(args[0]).start(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
		System.out.println("SSH on 127.0.0.1:" + d.getSshPort() + ", Telnet on 127.0.0.1:" + d.getTelnetPort());
		System.out.println("known_hosts line: " + d.knownHost());
		if (args.length > 3)
			System.out.println("cc2kproxy relay on 127.0.0.1:" + new Relay(Integer.parseInt(args[3])).getPort());
		Thread.currentThread().join();
	}
}
