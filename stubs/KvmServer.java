/*
 * Stand-in for the web interface of an APC KVM appliance: the JDK's HttpsServer on 127.0.0.1 with a self-signed
 * certificate made for it at start (the JDK's keytool), serving what APCKVM requests from the files in a folder
 * (stubs/apc-kvm/): the session login /aggregator/login, /userslistiframe.asp, /discovery.xml, the power actions
 * that discovery.xml names, /connectionslistiframe.asp, the JNLP files it links to and /scan.jnlp. In the pages,
 * {userId}, {host} and a link's query values ({ripId}, {svrName}) are filled in.
 *
 * Its certificate store (STORE) serves clients as their trust store: -Djavax.net.ssl.trustStore=target/kvm-stub.p12
 * -Djavax.net.ssl.trustStorePassword=changeit.
 *
 * Start by hand: stubs.KvmServer FOLDER HTTPS_PORT
 */
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Serves the files of one folder over HTTPS on the loopback address, one request at a time. A
 * login that matches accounts.txt gets a random six-digit userId. Every other page except
 * discovery.xml needs that userId in its query; an id this server never issued gets the
 * expired-session page with status 403. Power actions are recorded in actions only when
 * discovery.xml names both the action page and the device. Other files come back with
 * {placeholders} filled from the query and {host}.
 */
public class KvmServer {
	private final File folder;
	/** name -> {password, role} */
	public final Map<String, String[]> accounts = new LinkedHashMap<String, String[]>();
	private final List<String> sessions = new ArrayList<String>();
	/** The actions the appliance carried out: "action ripSpcId". */
	public final List<String> actions = new ArrayList<String>();
	private HttpsServer server;

	public KvmServer(String folder) throws IOException {
		this.folder = new File(folder);
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(new File(folder, "accounts.txt")), StandardCharsets.UTF_8));
		for (String line = r.readLine(); line != null; line = r.readLine()) {
			String[] w = line.trim().split("\\s+");
			if (w.length == 3 && !w[0].startsWith("#"))
				accounts.put(w[0], new String[] { w[1], w[2] });
		}
		r.close();
	}

	/** The certificate store, made once; it is also the trust store that clients of the stand-in name (password changeit). */
	public static final File STORE = new File("target", "kvm-stub.p12");

	public KvmServer start(int port) throws Exception {
		File store = STORE;
		if (!store.exists()) {
			store.getParentFile().mkdirs();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "kvm",
					"-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1, O=APC", "-storetype", "PKCS12",
					"-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
			keytool.getInputStream().close();
			keytool.waitFor();
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(store);
		ks.load(in, "changeit".toCharArray());
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static Map<String, String> query(HttpExchange exchange) throws IOException {
		Map<String, String> q = new LinkedHashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&"))
				if (pair.indexOf('=') > 0)
					q.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
		return q;
	}

	private String page(String name) throws IOException {
		return new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.UTF_8);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		Map<String, String> q = query(exchange);
		boolean session = sessions.contains(q.get("userId"));
		String body;
		int status = 200;
		if (path.equals("aggregator/login")) {
			String[] account = accounts.get(q.get("username"));
			if (account != null && account[0].equals(q.get("password"))) {
				String id = String.valueOf(100000 + new Random().nextInt(900000));
				sessions.add(id);
				body = "<html><body>userId=" + id + "</body></html>";
			} else {
				body = "<html><body>Login failed.</body></html>";
			}
		} else if (path.equals("discovery.xml")) {
			body = page("discovery.xml");
		} else if (!session) {
			body = "<html><body>Your session has expired.</body></html>";
			status = 403;
		} else if (path.equals("userslistiframe.asp")) {
			StringBuilder users = new StringBuilder();
			for (Map.Entry<String, String[]> a : accounts.entrySet())
				users.append("users.push(new Array('" + a.getKey() + "','','" + a.getValue()[1] + "'));\n");
			body = page(path).replace("{users}", users);
		} else if (path.endsWith(".asp") && page("discovery.xml").contains("url=\"" + path + "\"")) {
			boolean known = page("discovery.xml").contains("defaultName=\"" + q.get("ripSpcId") + "\"");
			if (known)
				actions.add(path.replace(".asp", "") + " " + q.get("ripSpcId"));
			body = "<html><body>" + (known ? "Action successful." : "Action failed: unknown device.") + "</body></html>";
		} else if (new File(folder, path).isFile() && !path.equals("accounts.txt")) {
			body = page(path);
			for (Map.Entry<String, String> e : q.entrySet())
				body = body.replace("{" + e.getKey() + "}", e.getValue());
			body = body.replace("{host}", "127.0.0.1:" + getPort());
		} else {
			body = "Not found";
			status = 404;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", path.endsWith(".jnlp") ? "application/x-java-jnlp-file"
				: path.endsWith(".xml") ? "text/xml" : "text/html");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream os = exchange.getResponseBody();
		os.write(bytes);
		os.close();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("Usage: stubs.KvmServer FOLDER HTTPS_PORT");
			return;
		}
		KvmServer s = new KvmServer(args[0]).start(Integer.parseInt(args[1]));
		System.out.println("APC KVM web interface on https://127.0.0.1:" + s.getPort() + "/");
		Thread.currentThread().join();
	}
}
