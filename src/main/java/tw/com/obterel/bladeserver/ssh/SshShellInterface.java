/*
 * Drives an interactive SSH shell through JSch so callers can send text commands to a remote
 * management module and get back the text printed before the shell prompt returns. open connects a
 * session and shell channel and wires two pipe pairs: bytes written to commandinput reach the
 * channel through sshin, and channel output written to sshout is read from commandresp. It then
 * sends carriage returns until CheckPrompt finds a last line repeated often enough, and stores it
 * in COMMAND_SIGN. sendRequest and sendMoreRequest write a command and poll commandresp until that
 * prompt appears. The opened flag, the pipes and COMMAND_SIGN are shared state, so a prompt must
 * be known before sending, and close resets opened.
 */
package tw.com.obterel.bladeserver.ssh;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ConnectException;
import java.util.regex.Pattern;

import javax.naming.AuthenticationException;

import tw.com.obterel.bladeserver.ConnectionInfo;
import tw.com.obterel.bladeserver.ManagementInterface;
import tw.com.obterel.bladeserver.ManagementModule;

public class SshShellInterface implements ManagementInterface {

	/**
	 * The default <code>timeout</code> value in milliseconds,
	 * i.e. 10000 milliseconds (10 secs)
	 */
	public static final int DEFAULT_TIMEOUT = 10000;



	/** The string indicating a command response completed */
	protected byte[] COMMAND_SIGN = null;

	/**
	 * These message texts are compared with equals against exception messages in the connect and
	 * send methods, turning JSch and socket failures into ConnectException,
	 * AuthenticationException or short IOException messages; any message that differs by one
	 * character falls through to a plain IOException carrying the original text.
	 */
	protected static final String CONNECTION_NO_ROUTE_TO_HOST_MESSAGE = "java.net.NoRouteToHostException: No route to host: connect";

	protected static final String CONNECTION_TIME_OUT_MESSAGE = "timeout: socket is not established";

	protected static final String CONNECTION_REFUSED_MESSAGE = "java.net.ConnectException: Connection refused: connect";

	/**
	 * Both authentication texts become AuthenticationException("Access denied") in open and
	 * openformenu; when open is called from a send method, that exception is caught again and
	 * rethrown as an IOException whose message is Access denied.
	 */
	protected static final String AUTHENTICATION_CANCEL_MESSAGE = "Auth cancel";

	protected static final String AUTHENTICATION_FAIL_MESSAGE = "Auth fail";

	protected static final String CONNECTION_ABORT_MESSAGE = "java.net.SocketException: Software caused connection abort: connect";

	protected static final String CONNECTION_READ_TIME_OUT_MESSAGE = "Session.connect: java.net.SocketTimeoutException: Read timed out";
        /**
         * Only the two send methods test for this text, and they report it as No route to host.
         */
        protected static final String CHANNEL_NOT_OPENED_MESSAGE = "channel is not opened.";

	/**
	 * The maximum Buffer Length for reading data from the remote host
	 */
	protected static final int MAXIMUM_TRANSFER_BUFFER_LENGTH = 4096;

	/**
	 * Host, port, user name and password are read from this object on every open, so setConnInfo
	 * takes effect at the next connection.
	 */
	protected ConnectionInfo connInfo;

	/**
	 * Milliseconds, used both as the JSch socket timeout and as an idle window in every polling
	 * loop; the window restarts whenever data arrives, so a chatty host can keep a call running
	 * longer than this value.
	 */
	protected int timeout;
	/**
	 * One JSch instance is made in the constructor and reused for every session opened later.
	 */
	protected JSch jsch;
	/**
	 * Replaced by each open or openformenu; close disconnects it but keeps the reference.
	 */
	protected Session session;


	/** The shell <code>Channel</code> opened on the session */
	protected ChannelShell channel = null;

	/** The <code>OutputStream</code> for writing to the SSH Session */
	protected PipedOutputStream commandinput = null;

	/**
	 * The <code>InputStream</code> the SSH Session reads commands from
	 */
	protected PipedInputStream sshin = null;
	/**
	 * The <code>OutputStream</code> for writing from the SSH Session
	 */
	protected PipedOutputStream sshout = null;

	/**
	 * The <code>InputStream</code> for reading from the SSH Session
	 */
	protected PipedInputStream commandresp = null;

	/**
	 * Pause in milliseconds between polls and the unit of the echo backoff: after the nth carriage
	 * return the login loops sleep n times this value, e.g. 3 × 50 = 150 ms.
	 */
	protected long WAITTIME = 50;
	/**
	 * Used only by renewPrompt, as the first pause after its initial carriage return.
	 */
	protected long LOGIN_WAITTIME = 50;
	/**
	 * Set true only after open detects a prompt or after openformenu connects the channel; close
	 * always resets it.
	 */
	protected boolean opened;
	/**
	 * Holds all text received while the prompt was being detected, including banners; open stores
	 * it even when detection fails.
	 */
	protected String strLoginMsg="";
	
	@Override
	public long getWaitTime(){
		return WAITTIME;
	}
	
	@Override
	public void setWaitTime(long Ms){
		WAITTIME = Ms;
	}
	@Override
	public long getLoginWaitTime(){
		return LOGIN_WAITTIME;
	}
	
	@Override
	public void setLoginWaitTime(long Ms){
		LOGIN_WAITTIME = Ms;
	}
	
	@Override
	public boolean getConstatus(){
		return opened;
	}

	/**
	 * Converts with the platform default charset; sendRequest compares this text with decoded
	 * output, so the prompt must survive that round trip unchanged.
	 */
	public void setPrompt(String sign) {
		COMMAND_SIGN = sign.getBytes();

	}

	@Override
	public String GetPrompt() {
		// Requires a known prompt: COMMAND_SIGN is null before open finishes and right after
		// changeCommandSet clears it.
		return new String(COMMAND_SIGN);

	}

	public SshShellInterface(ConnectionInfo connInfo) {

		// Uses DEFAULT_TIMEOUT, i.e. a 10000 ms socket timeout and idle window.
		this(connInfo, DEFAULT_TIMEOUT);
	}

	public void write(String cmd) throws IOException {

		// Sends the bytes as given with no line ending added, so callers must append the carriage
		// return themselves.
		commandinput.write(cmd.getBytes());
	}

	/**
	 * Never blocks: when the pipe holds no data it returns 0 instead of waiting, which is why
	 * renewPrompt polls in a loop.
	 */
	public int read(byte[] buf) throws IOException {
		int rc = 0;
		if (commandresp.available() > 0)
			rc = commandresp.read(buf);
		return rc;

	}
	
	/**
	 * constructor
	 * 
	 * @param connInfo
	 *            the connection settings (host, port, user name and password)
	 * @param timeout
	 *            the timeout in milliseconds
	 */
	public SshShellInterface(ConnectionInfo connInfo, int timeout) {
		super();
		// A zero timeout passes this check; the polling loops then never run, because elapsed time
		// is never below zero.
		if (connInfo == null)
			throw new NullPointerException("connInfo is null");
		if (timeout < 0)
			throw new IllegalArgumentException("not a valid timeout value");
		this.connInfo = connInfo;
		this.timeout = timeout;
		// JSch.setConfig is static, so strict host key checking applies to every JSch instance in
		// the process; the host must already be listed in the known-hosts file loaded during open.
		JSch.setConfig("StrictHostKeyChecking", "yes");
		jsch = new JSch();
		session = null;
		opened = false;

	}

	
	@Override
	public int getProductType() {

		// Probes with three commands in a fixed order and returns the first model match; -5 means
		// authentication failed, -1 means no match or any other error. The finally block always
		// closes, so every call uses a fresh connection.
		try {
		if (!opened) {
			open();
		}
		String res;

		// IBM BladeCenter
		String cmd1 = "info\r";
		// A command the device does not know still ends at the prompt, so sendRequest returns its
		// error text and the next probe runs; a probe that sees no prompt within the idle window
		// throws and ends the search with -1.
		String test = new String(this.sendRequest(cmd1.getBytes()));
		if (test.indexOf("BladeCenter-S") != -1)
			return ManagementModule.IBM_BLADECENTER_S;
		if (test.indexOf("BladeCenter-E") != -1)
			return ManagementModule.IBM_BLADECENTER_E;

		String cmd2 = "racadm getsysinfo\r";

		res = new String(this.sendRequest(cmd2.getBytes()));
		// DELL ENCLOSER
		if (res.indexOf("PowerEdge M1000e") != -1)

			return ManagementModule.DELL_POWEREDGE_M1000E;

		if (res.indexOf("Dell Modular Server Enclosure") != -1)
			return ManagementModule.DELL_POWEREDGE_1855;
		// HP Blade Test
		String cmd3 = "SHOW OA INFO ALL\r";
		res = new String(this.sendRequest(cmd3.getBytes()));
		// Both the module string and a model string are required; a match on the module alone
		// returns -1.
		if (res.indexOf("Onboard Administrator") != -1) {
			if (res.indexOf("c7000") > -1)
				return ManagementModule.HP_C7000;
			else if (res.indexOf("c3000") > -1)
				return ManagementModule.HP_C3000;

		}

		return -1;
		}  catch (AuthenticationException e) {
			return -5;
		} catch (Exception e) {
			System.out.println(e.getClass().toString());
			System.out.println(e.toString());
			return -1;
		} finally {
			this.close();
		}
	}

	
	@Override
	public ConnectionInfo getConnInfo() {
		return connInfo;
	}

	/**
	 * No null check here, unlike the constructor; a null is only noticed when open reads the host.
	 */
	public void setConnInfo(ConnectionInfo connInfo) {
		this.connInfo = connInfo;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	@Override
	public String getLoginMsg(){
		return strLoginMsg;
	}
	/*
	 * Opens the shell without waiting for a prompt, for logins through a menu.
	 */
	public void openformenu() throws IOException, AuthenticationException {
		// Unlike open, marks the connection opened as soon as the channel connects, without
		// reading output or detecting a prompt. COMMAND_SIGN keeps its previous value, and the
		// send methods refuse to run while it is null, so a prompt must be set with setPrompt or
		// renewPrompt.
		if (opened) {
			this.close();
		}
		String host = connInfo.getHost();
		int port = connInfo.getPort();
		String username = connInfo.getUserName();
		String password = connInfo.getPassword();
		try {
			// With strict checking turned on in the constructor, a host whose key is missing from
			// this file makes session.connect fail.
			jsch.setKnownHosts(SshInterface.KNOWN_HOSTS);
			session = jsch.getSession(username, host, port);
			session.setPassword(password);
			session.setTimeout(timeout);

			session.connect();
			channel = (ChannelShell) session.openChannel("shell");
			// The pipes must be connected and handed to the channel before channel.connect,
			// because JSch starts moving data on the channel once it connects.
			this.commandinput = new PipedOutputStream();

			this.sshin = new PipedInputStream();
			this.commandinput.connect(sshin);

			this.sshout = new PipedOutputStream();

			this.commandresp = new PipedInputStream();
			this.sshout.connect(commandresp);

			channel.setInputStream(this.sshin);
			channel.setOutputStream(this.sshout);

			// check session
			channel.connect();
			opened = true;

		} catch (Exception e) {
			// A null exception message is replaced by an empty string so the equals tests below
			// cannot throw.
			String errMsg = e.getMessage();
			if (errMsg == null)
				errMsg = "";
			if (errMsg.equals(CONNECTION_NO_ROUTE_TO_HOST_MESSAGE)) {
				throw new ConnectException("No route to host");
			} else if (errMsg.equals(CONNECTION_TIME_OUT_MESSAGE)) {
				throw new ConnectException("Connection time-out");
			} else if (errMsg.equals(CONNECTION_REFUSED_MESSAGE)) {
				throw new ConnectException("Connection refused");
			} else if (errMsg.equals(AUTHENTICATION_FAIL_MESSAGE)) {
				throw new AuthenticationException("Access denied");
			} else if (errMsg.equals(AUTHENTICATION_CANCEL_MESSAGE)) {
				throw new AuthenticationException("Access denied");
			} else {
				throw new IOException(errMsg);
			}
		} finally {
			// On any failure opened is still false, so the half-built channel and session are torn
			// down; after success the connection is kept.
			if (!opened) {
				if (session != null) {
					if (channel != null)
						channel.disconnect();
					session.disconnect();
				}
			}
		}
	}
	/*
	 * Sends carriage returns and detects the new command prompt.
	 */
	protected String renewPrompt(){
		// Sends one carriage return, waits LOGIN_WAITTIME and polls. After each quiet stretch it
		// sends another carriage return, at most two more (echoTime 2 → 3 → 4), sleeping echoTime
		// × WAITTIME. CheckPrompt is consulted only once echoTime exceeds 2, with echoTime as the
		// needed repeat count, so the last line must appear 3 or 4 times. Returns "" on idle
		// timeout or on any exception.
		try{
			byte[] buf = new byte[8192];
			int readLength = 0;
			StringBuffer resBuf = new StringBuffer();
			long readTime = System.currentTimeMillis();
			commandinput.write("\r".getBytes());//尝试回车获取新提示符
			int echoTime = 2;
			try {
				Thread.sleep(LOGIN_WAITTIME);
			} catch (InterruptedException e) {
			}
			// readTime is reset at each received chunk, so this loop ends only after timeout ms
			// with no new output.
			while ((System.currentTimeMillis() - readTime) < this.timeout) {
				readLength = this.read(buf);
				while (readLength > 0) {
					readTime = System.currentTimeMillis();
					String tmp = new String(buf, 0, readLength);
					resBuf.append(tmp);
					if(echoTime > 2){
						//当大于2时候通过回车判断是否者提示符合
						String prompt = this.CheckPrompt(resBuf.toString(), echoTime);
						if (prompt.length() > 0) {
							strLoginMsg = resBuf.toString();
							this.setPrompt(prompt);
							return prompt;
						} 
					}
					try {
						Thread.sleep(WAITTIME);
					} catch (InterruptedException e) {
					}
					readLength = this.read(buf);
				}
				// Once echoTime reaches 4 no more carriage returns are sent, and the loop just
				// polls until the idle window runs out.
				if(echoTime<4){
					this.write("\r");//尝试回车获取新提示符
					echoTime++;
					try {
						Thread.sleep((echoTime)*WAITTIME);
					} catch (InterruptedException e) {
					}
					continue;//继续
				}
			}
			return "";
		}catch(Exception e){
			return "";
		}
	}
	
	@Override
	public String changeCommandSet(String cmd) {
		try{
			// The old prompt is cleared first so it cannot end a response from the new command
			// set; if detection fails it stays null and every send throws No response from host
			// until a prompt is set again.
			COMMAND_SIGN = null;
			commandinput.write(cmd.getBytes());
			return renewPrompt();
		}catch(Exception e){
			return "";
		}
		
	}
	
	
	
	@Override
	public void open() throws IOException, AuthenticationException {
		if (opened) {
			this.close();
		}
		String host = connInfo.getHost();
		int port = connInfo.getPort();
		String username = connInfo.getUserName();
		String password = connInfo.getPassword();
		try {
			jsch.setKnownHosts(SshInterface.KNOWN_HOSTS);
			session = jsch.getSession(username, host, port);
			session.setPassword(password);
			session.setTimeout(timeout);

			session.connect();
			channel = (ChannelShell) session.openChannel("shell");
			this.commandinput = new PipedOutputStream();

			this.sshin = new PipedInputStream();
			this.commandinput.connect(sshin);

			this.sshout = new PipedOutputStream();

			this.commandresp = new PipedInputStream();
			this.sshout.connect(commandresp);

			channel.setInputStream(this.sshin);
			channel.setOutputStream(this.sshout);

			// check session
			channel.connect();
			// nEchoCount starts at 2 and counts carriage returns sent while output is arriving;
			// dwRetryingT counts carriage returns sent after 700 ms of silence. Their sum decides
			// when prompt detection starts.
			boolean bPass = false;
			StringBuffer cmdRes = new StringBuffer();		
			int nLen = -1;
			byte[] buf = new byte[8192];
			long recvTime2 = System.currentTimeMillis();
			int dwRetryingT = 0;
			long recvTime = System.currentTimeMillis();
			int nEchoCount = 2;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			while ((System.currentTimeMillis() - recvTime) < this.timeout) {
				
				nLen = 0;
				if (commandresp.available() > 0) {						
					nLen = commandresp.read(buf);
					if (nLen > 0) {						
						recvTime = System.currentTimeMillis();
						recvTime2 = System.currentTimeMillis();
						String it = new String(buf, 0, nLen);
						cmdRes.append(it);
						
						// Detection begins after two extra carriage returns, or fewer when silence
						// retries happened. CheckPrompt with 3 needs the final line at least 3
						// times: for "banner\nsys> \nsys> \nsys> " it returns "sys> ".
						if (nEchoCount + dwRetryingT > 3) {// received cmd echo																		
							String prompt = this.CheckPrompt(cmdRes.toString(),3);
							if (prompt.length() > 0) {
								COMMAND_SIGN = prompt.getBytes();
								bPass = true;
								// The extra 1000 ms pause happens only when silence retries were
								// sent.
								if (dwRetryingT > 0) {
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
									}
								}
								break;
							}					
						}	
					}
				}
				// Line breaks are removed and the text trimmed, so carriage returns go out only
				// once more than 3 visible characters have arrived; nEchoCount values 2, 3 and 4
				// send three in all, sleeping 150, 200 and 250 ms at the default WAITTIME.
				String strTmp = cmdRes.toString().replace("\r", "").replace("\n", "").trim();
				if (nEchoCount <=4 && strTmp.length() > 3) {
					commandinput.write("\r".getBytes());				
					nEchoCount++;
					try {
						Thread.sleep((nEchoCount)*WAITTIME);
					} catch (InterruptedException e) {
					}
					recvTime2 = System.currentTimeMillis();
				}
				// After 700 ms with no output another carriage return is sent; counting it in
				// dwRetryingT also lowers the threshold for prompt detection.
				if ((System.currentTimeMillis() - recvTime2) > 700) {
					dwRetryingT++;
					recvTime2 = System.currentTimeMillis();				
					commandinput.write("\r".getBytes());
				}
				// delay 20ms after received nothing
				if (nLen <= 0) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
					}					
				}
			}
			
			strLoginMsg = cmdRes.toString();
			// Without a prompt inside the idle window the login counts as timed out; the finally
			// block then disconnects.
			if (bPass)			
				opened = true;									
			else
				throw new ConnectException("Connection time-out");		
		} catch (JSchException e) {
			// Only JSchException is remapped here; IOExceptions from the pipes and the
			// ConnectException above pass through unchanged.
			String errMsg = e.getMessage();
			if (errMsg == null)
				errMsg = "";
			if (errMsg.equals(CONNECTION_NO_ROUTE_TO_HOST_MESSAGE)) {
				throw new ConnectException("No route to host");
			} else if (errMsg.equals(CONNECTION_TIME_OUT_MESSAGE)) {
				throw new ConnectException("Connection time-out");
			} else if (errMsg.equals(CONNECTION_REFUSED_MESSAGE)) {
				throw new ConnectException("Connection refused");
			} else if (errMsg.equals(AUTHENTICATION_FAIL_MESSAGE)) {
				throw new AuthenticationException("Access denied");
			} else if (errMsg.equals(AUTHENTICATION_CANCEL_MESSAGE)) {
				throw new AuthenticationException("Access denied");
			} else {
				throw new IOException(errMsg);
			}
		} finally {
			if (!opened) {
				if (session != null) {
					if (channel != null)
						channel.disconnect();
					session.disconnect();
				}
			}
		}
	}

	@Override
	public void close(String command) {
		
		try {
			// A carriage return is added only if missing; flush and a WAITTIME pause come before
			// close. Any exception, including one from a null command, is ignored, and the
			// connection is always closed.
			if (command.endsWith("\r")) {
				commandinput.write(command.getBytes());
			} else {
				commandinput.write((command + "\r").getBytes());
			}
			commandinput.flush();
			Thread.sleep(WAITTIME); // let the channel send it before the pipes close
		} catch (Exception e) {
			
		} finally {
			this.close();
		}
	}
	
	@Override
	public void close() {
		// Pipes are closed before the channel and session are disconnected; an exception while
		// closing pipes skips channel.disconnect, yet the session is still disconnected and opened
		// still reset.
		if (session != null) {
			if (channel != null) {
				try{
					if (commandinput != null) this.commandinput.close();
					if (sshin != null) this.sshin.close();
					if (sshout != null) this.sshout.close();
					if (commandresp != null) this.commandresp.close();
					channel.disconnect();
				}catch(Exception e ){
					System.out.println(e.getClass().toString());
					System.out.println(e.toString());	
				}
				
			}			
			session.disconnect();
		}
		opened = false;

	}

	@Override
	public byte[] sendRequest(byte[] cmd) throws IOException {
		// Reconnects on demand when the connection was never opened or the channel has closed, so
		// a dropped channel costs a full login and prompt detection before the command is sent.
		if (!opened || channel == null || channel.isClosed()) {
			try {
				this.open();
			} catch (Exception e) {
				String errMsg = e.getMessage();
				if (errMsg == null)
					errMsg = "";
				if (errMsg.equals(CONNECTION_NO_ROUTE_TO_HOST_MESSAGE)) {
					throw new ConnectException("No route to host");
				} else if (errMsg.equals(CONNECTION_TIME_OUT_MESSAGE)) {
					throw new ConnectException("Connection time-out");
				} else if (errMsg.equals(CONNECTION_REFUSED_MESSAGE)) {
					throw new ConnectException("Connection refused");
				} else {
					throw new IOException(errMsg);
				}
			}
		}
		int nLen = -1;

		StringBuffer cmdRes = new StringBuffer();
		byte[] buf = new byte[MAXIMUM_TRANSFER_BUFFER_LENGTH];
		try {
			this.commandinput.write(cmd);
			boolean bPass = false;
			boolean bResp = false;
			long dwStartTickCount = System.currentTimeMillis();
			
			// A null prompt skips the loop and throws No response from host; the catch below logs
			// it and rethrows it as an IOException with the same message.
			if (this.COMMAND_SIGN != null) {
				while ((System.currentTimeMillis() - dwStartTickCount) < this.timeout) {
					if (commandresp.available() > 0) {
						try {
							nLen = commandresp.read(buf, 0, buf.length);
							if (nLen < 0) {
								Thread.sleep(50);
								continue;
							}
							// Each received chunk restarts the idle window, so the timeout limits
							// silence, not total time.
							dwStartTickCount = System.currentTimeMillis();
							cmdRes.append(new String(buf, 0, nLen));
							// A prompt preceded only by CR and LF is an earlier prompt still in
							// the pipe, so everything through it is dropped and the search
							// repeats. With prompt "sys> ", "\r\nsys> info\r\nok\r\nsys> " has pos
							// 2; deleting 7 chars leaves "info\r\nok\r\nsys> ", which ends the
							// loop.
							while (cmdRes.length() > 0) {
								String tmpbuf = cmdRes.toString();
								int pos = tmpbuf.indexOf(new String(COMMAND_SIGN));
								if (pos >= 0) {
									boolean b = false;
									for (int i = 0; i < pos; i++) {
										if ((tmpbuf.charAt(i) != '\r') && (tmpbuf.charAt(i) != '\n')) {
											b = true;
											break;
										}
									}
									if (b)
									{
										bResp = true;
										bPass = true;
										break;
									}else{
										//延迟返回，进行提示符位置重新计算。
										System.out.println("Delay Response Removed: " + pos);
										cmdRes.delete(0, pos + this.COMMAND_SIGN.length);
									}
								} else {
									break;
								}
							}
							if (bResp && bPass) {
								break;
							}
						} catch (InterruptedException iex) {
						}

					} else { // if(commandresp.available()>0)
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
						}
					}
				}
				
				if (bPass == false) {
					throw new IOException("No response from host");
				}

				String strResTmp = cmdRes.toString();
				// 返回有效的test.
				strResTmp = strResTmp.substring(0, strResTmp.lastIndexOf(new String(this.COMMAND_SIGN)));
				return strResTmp.getBytes();
			}

			throw new IOException("No response from host");
		} catch (Exception e) {
			// Every exception, including the No response ones thrown above, is printed to standard
			// output and then remapped by its message text.
			String errMsg = e.getMessage();
			if (errMsg == null)
				errMsg = "";
			System.out.println(e.getClass().toString());
			System.out.println(e.toString());

			if (errMsg.equals(CONNECTION_NO_ROUTE_TO_HOST_MESSAGE)) {
				throw new ConnectException("No route to host");
			} else if (errMsg.equals(CONNECTION_TIME_OUT_MESSAGE)) {
				throw new ConnectException("Connection time-out");
			} else if (errMsg.equals(CONNECTION_REFUSED_MESSAGE)) {
				throw new ConnectException("Connection refused");
			} else if (errMsg.equals(CONNECTION_READ_TIME_OUT_MESSAGE)) {
				throw new IOException("Connection time-out");
			} else if (errMsg.equals(CONNECTION_ABORT_MESSAGE)) {
				throw new IOException("No route to host");
			} else if (errMsg.equals(CHANNEL_NOT_OPENED_MESSAGE)) {
				throw new IOException("No route to host");
			} else {
				throw new IOException(errMsg);
			}
		}
	}
	
	@Override
	public String sendMoreRequest(byte[] cmd, String morestring) throws IOException {		
		// Reconnects on demand in the same way as sendRequest.
		if (!opened || channel == null || channel.isClosed()) {
			try {
				this.open();
			} catch (Exception e) {
				String errMsg = e.getMessage();
				if (errMsg == null)
					errMsg = "";
				if (errMsg.equals(CONNECTION_NO_ROUTE_TO_HOST_MESSAGE)) {
					throw new ConnectException("No route to host");
				} else if (errMsg.equals(CONNECTION_TIME_OUT_MESSAGE)) {
					throw new ConnectException("Connection time-out");
				} else if (errMsg.equals(CONNECTION_REFUSED_MESSAGE)) {
					throw new ConnectException("Connection refused");
				} else {
					throw new IOException(errMsg);
				}
			}
		}
		int nLen = -1;

		StringBuffer cmdRes = new StringBuffer();
		byte[] buf = new byte[MAXIMUM_TRANSFER_BUFFER_LENGTH];
		String strCMD = "";
		try {

			boolean bResp = false;

			commandinput.write(cmd);
			long dwStartTickCount = System.currentTimeMillis();
			if (COMMAND_SIGN != null) {
				while ((System.currentTimeMillis() - dwStartTickCount) < timeout) {
					if (commandresp.available() > 0) {

						nLen = commandresp.read(buf);
						if (nLen < 0) {
							try {
								Thread.sleep(20);
							} catch (InterruptedException e) {
							}
							continue;
						}
						dwStartTickCount = System.currentTimeMillis();
						strCMD = new String(buf, 0, nLen);
						cmdRes.append(strCMD);
						String tmpbuf = cmdRes.toString();
						// answer a paging prompt with a form feed
						if (strCMD.indexOf(morestring) > -1) {
							commandinput.write("\f".getBytes());
							continue;
						}
						// Unlike sendRequest, any prompt in the collected text ends the wait; no
						// leading echoed prompt is skipped.
						if (tmpbuf.indexOf(new String(COMMAND_SIGN)) > -1) {
							bResp = true;
						}

						if (bResp) {
							break;
						}
					} else { // if(commandresp.available()>0)
						try {
							Thread.sleep(20);
						} catch (InterruptedException e) {
						}
					}
				}

				if (!bResp) {
					throw new IOException("No response from host");
				}

				String strResTmp = cmdRes.toString();
				// 返回有效的test.
				strResTmp = strResTmp.substring(0, strResTmp.lastIndexOf(new String(this.COMMAND_SIGN)));
				// Every occurrence of the paging marker is removed from the returned text.
				strResTmp = strResTmp.replace(morestring, "");
				return strResTmp;
			}

			throw new IOException("No response from host");

		} catch (Exception e) {
			String errMsg = e.getMessage();
			if (errMsg == null)
				errMsg = "";
			System.out.println(e.getClass().toString());
			System.out.println(e.toString());

			if (errMsg.equals(CONNECTION_NO_ROUTE_TO_HOST_MESSAGE)) {
				throw new ConnectException("No route to host");
			} else if (errMsg.equals(CONNECTION_TIME_OUT_MESSAGE)) {
				throw new ConnectException("Connection time-out");
			} else if (errMsg.equals(CONNECTION_REFUSED_MESSAGE)) {
				throw new ConnectException("Connection refused");
			} else if (errMsg.equals(CONNECTION_READ_TIME_OUT_MESSAGE)) {
				throw new IOException("Connection time-out");
			} else if (errMsg.equals(CONNECTION_ABORT_MESSAGE)) {
				throw new IOException("No route to host");
			} else if (errMsg.equals(CHANNEL_NOT_OPENED_MESSAGE)) {
				throw new IOException("No route to host");
			} else {
				throw new IOException(errMsg);
			}
		}
	}

	private String filteritem(String itemstr) {
		// Line breaks become spaces before trimming. Java bytes are signed, so every non-ASCII
		// byte is negative and is replaced with a space as well, leaving only printable ASCII.
		byte[] bb = itemstr.replace('\r', ' ').replace('\n', ' ').trim().getBytes();
		for (int i = 0; i < bb.length; i++) {
			if ((bb[i] < 0x20) || (bb[i] > 0x80)) {
				bb[i] = 0x20;

			}
		}
		return new String(bb).trim();
	}

	private String getsameitem(String[] i_arr) {

		int j, k;
		// Looks for a non-empty line without a CRLF or LFCR pair that repeats at 9 positions
		// spaced evenly apart, with spacing k + 1; the number of spacings tried is (length − 1) /
		// 8, so arrays shorter than 9 lines return "".
		for (k = 0; k < ((i_arr.length - 1) / 8); k++) {
			for (j = 0; j < (i_arr.length - (k + 1) * 4 + 1); j++) {
				if ((i_arr[j].indexOf("\r\n") == -1) && (i_arr[j].indexOf("\n\r") == -1) && (i_arr[j].length() > 0)
						&& i_arr[j].equals(i_arr[j + (k + 1) * 1])
						&& i_arr[j].equals(i_arr[j + (k + 1) * 2])
						&& i_arr[j].equals(i_arr[j + (k + 1) * 3])
						&& i_arr[j].equals(i_arr[j + (k + 1) * 4])
						&& i_arr[j].equals(i_arr[j + (k + 1) * 5])
						&& i_arr[j].equals(i_arr[j + (k + 1) * 6])
						&& i_arr[j].equals(i_arr[j + (k + 1) * 7])
						&& i_arr[j].equals(i_arr[j + (k + 1) * 8])) {
					return filteritem(i_arr[j]);
				}
			}
		}
		return "";
	}

	private String getPrompt(String sFullStr) {
		String str = "";
		// collapse runs of empty lines
		sFullStr = sFullStr.replace("\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n", "\r\n");
		sFullStr = sFullStr.replace("\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n", "\r\n");
		String[] ss = sFullStr.split("\r\n");

		// The separators are tried in the order CRLF, LFCR, LF, CR; a split into fewer than 4
		// lines skips that separator, and the first non-empty match wins.
		if ((ss != null) && (ss.length >= 4)) {
			str = getsameitem(ss);
			if ((str != null) && str.length() > 0) {
				return str;
			}
		}
		ss = sFullStr.split("\n\r");

		if ((ss != null) && (ss.length >= 4)) {
			str = getsameitem(ss);
			if ((str != null) && str.length() > 0) {
				return str;
			}
		}

		ss = sFullStr.split("\n");

		if ((ss != null) && (ss.length >= 4)) {
			str = getsameitem(ss);
			if ((str != null) && str.length() > 0) {
				return str;
			}
		}
		ss = sFullStr.split("\r");

		if ((ss != null) && (ss.length >= 4)) {
			str = getsameitem(ss);
			if ((str != null) && str.length() > 0) {
				return str;
			}
		}

		if (str == null || str.length() <= 0) {
			return "";
		}
		return str;
	}

	protected String CheckPrompt(String sPrompt, int nHeadLineN) {
		// Uses the text after the last LF as the candidate and returns "" when there is no LF, the
		// text ends with LF, or the candidate has a control character or a non-ASCII byte, since
		// those are negative as Java bytes.
		sPrompt = sPrompt.replaceAll("\r", ""); // filter chs return sign
		int nLinePos = sPrompt.lastIndexOf("\n");
		if (nLinePos >= 0 && nLinePos != sPrompt.length() - 1) {
			String ssp = sPrompt.substring(nLinePos + 1);

			byte[] bb = ssp.getBytes();
			for (int i = 0; i < bb.length; i++) {
				if (bb[i] < 0x20) {
					return "";
				}
			}
			// Accepts if splitting yields more than nHeadLineN pieces; otherwise it counts
			// occurrences backwards. For "a\nsys>\nsys>\nsys>" with 3, split drops the trailing
			// empty piece and gives 3, and the backward count then reaches 3 and accepts.
			String[] ss = sPrompt.split(Pattern.quote(ssp));

			if ((ss != null) && ss.length > nHeadLineN)
				return ssp;
			else {
				int nIndex = 0;
				int nOffset = sPrompt.length();

				try {
					while (true) {
						nOffset = sPrompt.lastIndexOf(ssp, nOffset);
						if (nOffset <= -1)
							break;
						nIndex++;
						if (nIndex >= nHeadLineN)
							return ssp;
						nOffset--;
					}
				} catch (Exception e) {
					return "";
				}
			}
		}
		return "";
	}

	public boolean isPrompt(String full, String p) {

		// True when p splits full into more than 4 pieces, or when trimmed p occurs at least 5
		// times, counted backwards from the end.
		String ss[] = full.split(Pattern.quote(p));
		if ((ss != null) && ss.length > 4)
			return true;
		else {
			int j;
			int i = 0;
			int k = full.length();
			try {
				while (i < 5) {
					j = full.lastIndexOf(p.trim(), k);
					if (j > -1) {
						k = j;
						i++;
						if (i > 4)
							return true;
						else
							k--;
					} else
						return false;

				}
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	public String getSample(String full) {

		// Returns the text after the final LF, or "" when there is none or full ends with LF.
		int nLinePos = full.lastIndexOf("\n");
		if (nLinePos >= 0 && nLinePos != full.length() - 1) {
			return full.substring(nLinePos + 1);
		}
		return "";
	}	
	
	
	

	public static void main(String[] args) {
		try {
			// [host] [port] [user] [password]
			String host = args.length > 0 ? args[0] : "10.3.166.33";
			String user = args.length > 2 ? args[2] : "Administrator";
			String password = args.length > 3 ? args[3] : "password";
			ConnectionInfo info = new ConnectionInfo(host, args.length > 1 ? Integer.parseInt(args[1]) : 22, user, password, "", "");
			// getProductType opens and closes its own connection, so nothing is left to close
			// here; the 30000 ms timeout allows slow devices more time.
			int productType = new SshShellInterface(info, 30000).getProductType();
			System.out.println(productType);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
