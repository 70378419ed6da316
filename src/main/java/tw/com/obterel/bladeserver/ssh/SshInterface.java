/*
 * Manages a password-authenticated SSH session to the host in the ConnectionInfo and runs each
 * request as its own exec channel on that session, returning everything the remote command
 * printed. The session and the opened flag are shared by all methods: open must succeed before
 * sendRequest, and close clears the flag so open can run again. The query methods open the session
 * themselves when needed, send fixed commands and scan the text replies for marker strings. JSch
 * failures are turned into ConnectException, AuthenticationException or IOException by comparing
 * their exact message text against the constants below.
 */
package tw.com.obterel.bladeserver.ssh;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.ConnectException;

import javax.naming.AuthenticationException;

import tw.com.obterel.bladeserver.ConnectionInfo;
import tw.com.obterel.bladeserver.ManagementInterface;
import tw.com.obterel.bladeserver.ManagementModule;

public class SshInterface implements ManagementInterface {
	/**
	 * Milliseconds, used both as the session socket timeout and as the deadline for a whole
	 * sendRequest call.
	 */
	public static final int DEFAULT_TIMEOUT = 3000;

	private static final String CONNECTION_NO_ROUTE_TO_HOST_MESSAGE = "java.net.NoRouteToHostException: No route to host: connect";
	private static final String CONNECTION_TIME_OUT_MESSAGE = "timeout: socket is not established";
	private static final String CONNECTION_REFUSED_MESSAGE = "java.net.ConnectException: Connection refused: connect";
	private static final String AUTHENTICATION_CANCEL_MESSAGE = "Auth cancel";
	private static final String AUTHENTICATION_FAIL_MESSAGE = "Auth fail";
	private static final String CONNECTION_ABORT_MESSAGE = "java.net.SocketException: Software caused connection abort: connect";
	private static final String CONNECTION_READ_TIME_OUT_MESSAGE = "Session.connect: java.net.SocketTimeoutException: Read timed out";
	private static final String CHANNEL_NOT_OPENED_MESSAGE = "channel is not opened.";

	/**
	 * Size of the read buffer in sendRequest; output is appended to the result in blocks of this
	 * many bytes.
	 */
	private static final int MAXIMUM_TRANSFER_BUFFER_LENGTH = 4096;
	/** The OpenSSH known hosts file whose keys the SSH interfaces accept */
	public static final String KNOWN_HOSTS = "~/.ssh/known_hosts";

	protected ConnectionInfo connInfo;
	protected int timeout;

	protected JSch jsch;
	protected Session session;
	/**
	 * Set only after session.connect succeeds and cleared by close; sendRequest refuses to run
	 * while it is false.
	 */
	protected boolean opened;
    @Override
    public String getLoginMsg(){
        return "";
    }
	public SshInterface(ConnectionInfo connInfo) {
		this(connInfo, DEFAULT_TIMEOUT);
	}
    @Override
	public boolean getConstatus(){
		return this.opened;
	}
	/**
	 * A timeout of zero is accepted and means sendRequest never enforces its own deadline.
	 */
	public SshInterface(ConnectionInfo connInfo, int timeout) {
		if (connInfo == null)
			throw new NullPointerException("connInfo is null");
		if (timeout < 0)
			throw new IllegalArgumentException("not a valid timeout value");

		this.connInfo = connInfo;
		this.timeout = timeout;

		// JSch.setConfig is static, so every JSch instance in the JVM requires the server's host
		// key to be listed in the known hosts file.
		JSch.setConfig("StrictHostKeyChecking", "yes");
		jsch = new JSch();
		session = null;

		opened = false;
	}
    @Override
	public ConnectionInfo getConnInfo() {
		return connInfo;
	}

	public void setConnInfo(ConnectionInfo connInfo) {
		this.connInfo = connInfo;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Opens the session if needed and leaves it open. Any failure, including a failed open, is
	 * rethrown wrapped in an IOException.
	 */
	public String getPDUName() 
	throws IOException{

		String rq = "?\r" ,name = "";
		StringReader sr = null;
		BufferedReader br = null;
		try {
			if (!opened)
				open();
			
			name = new String(this.sendRequest(rq.getBytes()));
			
			sr =new StringReader(name.trim());
			br = new BufferedReader(sr);
			
			String temp;
			// StringReader stays ready until it is closed, so the loop ends when readLine returns
			// null at the end of the text.
			while (br.ready()) {
				temp = br.readLine();
				if (temp == null)
					break;
				if (temp.indexOf("Unit ID:") != -1) {
					// Drops the first eight characters of the matching line, the length of "Unit
					// ID:", and trims the rest; the first matching line wins.
					name = temp.substring(8).trim();
					return name;
				}	
			}
			
			return "";		
			
		}catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);
		}finally {
			if (br != null) {
				br.close();
				br = null;
			}
			if (sr != null) {
				sr.close();
				sr = null;
			}
		}
	}
	
	public String getStatus() 
	throws IOException{
		String rq = "ver" ,status = "";
		StringReader sr = null;
		BufferedReader br = null;
		try {
			if (!opened)
				open();
			
			status = new String(this.sendRequest(rq.getBytes()));
			
			
			// Replies without this marker yield an empty string before any line is parsed.
			if (status.indexOf("Switched Rack PDU")==-1)
				return "";
			
			sr =new StringReader(status.trim());
			br = new BufferedReader(sr);

			String temp;
			while (br.ready()) {
				temp = br.readLine();
				if (temp == null)
					break;
			
				if (temp.indexOf("Model:") !=-1) {
					// Drops the six characters of "Model:" from the start of the line and trims
					// the rest.
					status = temp.substring(6).trim();
					return status;
				}
				
			}
			return "";		
			
		}catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);
		}finally {
			if (br != null) {
				br.close();
				br = null;
			}
			if (sr != null) {
				sr.close();
				sr = null;
			}
		}

	}
	
	
	/**
	 * Detects the blade chassis type by probing with vendor specific commands.
	 * Returns -1 if the chassis is not recognized.
	 */
    @Override
	public int getProductType() {
		
		// Probes run in order: IBM, then Dell, then HP. Each probe is sent only if the ones before
		// it did not match, and the session is closed afterwards whatever the outcome.
		try {
			
			if (!opened)
				open();
			String reply="";
//			BladeCenter S / E
			reply= new String(this.sendRequest("info".getBytes()));
			if (reply.indexOf("BladeCenter-S")!=-1){
				return ManagementModule.IBM_BLADECENTER_S;
				
			}else if (reply.indexOf("BladeCenter-E")!=-1){ 
				return ManagementModule.IBM_BLADECENTER_E;
				
			}
			
//			Dell PowerEdge M1000e
			reply= new String(this.sendRequest("racadm getsysinfo".getBytes()));
			if (reply.indexOf("PowerEdge M1000e")!=-1){
				return ManagementModule.DELL_POWEREDGE_M1000E;
				
			}else if (reply.indexOf("Dell Modular Server Enclosure")!=-1){		
				return ManagementModule.DELL_POWEREDGE_1855;
				
			}

//			HP Blade c7000/c3000 (Onboard Administrator)
			reply= new String(this.sendRequest("SHOW OA INFO ALL".getBytes()));
			// An Onboard Administrator reply that names neither c7000 nor c3000 falls through to
			// the final return of -1.
			if (reply.indexOf("Onboard Administrator")!=-1){
				if (reply.indexOf("c7000") > -1 ){
					return ManagementModule.HP_C7000;
				}else if (reply.indexOf("c3000") > -1 ){
					return ManagementModule.HP_C3000;				
				}
			} else {
				return -1;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
			
		}finally {
			this.close();
		}
		return -1; 		
	}
	
    @Override
	public void open() 
	throws IOException, AuthenticationException{
		if (opened)
			throw new IOException("the interface is opened already");

		String host = connInfo.getHost();
		int port = connInfo.getPort();
		String userName = connInfo.getUserName();
		String password = connInfo.getPassword();

		try {
			// The known hosts must be loaded before getSession so that strict host key checking
			// during connect can check against them.
			jsch.setKnownHosts(KNOWN_HOSTS);
			session = jsch.getSession(userName, host, port);
			session.setPassword(password);
			session.setTimeout(timeout);
			session.connect();
			
			// This line is reached only when connect returned without throwing, so a failed
			// attempt leaves the interface closed.
			opened = true;
		} catch (JSchException e) {
			String m = e.getMessage();
			
			// Messages are matched exactly. A wording that differs even slightly is wrapped
			// unchanged in a plain IOException.
			if (m.equals(CONNECTION_NO_ROUTE_TO_HOST_MESSAGE))
				throw new ConnectException("No route to host");
			else if (m.equals(CONNECTION_TIME_OUT_MESSAGE))
				throw new ConnectException("Connection time-out");
			else if (m.equals(CONNECTION_REFUSED_MESSAGE))
				throw new ConnectException("Connection refused");
			else if (m.equals(AUTHENTICATION_FAIL_MESSAGE))
				throw new AuthenticationException("Access denied");
			else if (m.equals(AUTHENTICATION_CANCEL_MESSAGE))
				throw new AuthenticationException("Access denied");
			else
				throw new IOException(m);
		}
	}
    @Override
	public void close(String rq) {
		
		try{
			// A carriage return is appended to the closing command. The session is disconnected
			// even if the send throws, including when the interface was never opened.
			this.sendRequest((rq+"\r").getBytes());
		}catch(Exception e){
			// errors while sending the closing command are ignored
		}finally{
			this.close();
		}
	}
	
    @Override
    public void close() {
    	// Safe to repeat: disconnect is guarded only by the null check, and the session reference
    	// is kept.
    	if (session != null)
    		session.disconnect();

    	opened = false;
	}
	
    @Override
	public String GetPrompt(){
		return "";
	}
	
    @Override
	public String sendMoreRequest(byte[] request, String endString)
            throws IOException {
		return "";
	}

    @Override
	public byte[] sendRequest(byte[] request)
                throws IOException {
		if (!opened)
			throw new IOException("the interface is not opened yet or closed already");

		ChannelExec channel = null;
		InputStream is = null;

		StringBuffer result = new StringBuffer();
		int bufferLength = 0;
		// remain is the free space left in buffer after the bufferLength bytes already read.
		int remain = MAXIMUM_TRANSFER_BUFFER_LENGTH;
		byte[] buffer = new byte[MAXIMUM_TRANSFER_BUFFER_LENGTH];

		try {
			channel = (ChannelExec)session.openChannel("exec");
			// The deadline is measured from here, so the time spent connecting the channel counts
			// against the timeout.
			long starttime = System.currentTimeMillis();
			channel.setCommand(request);

			channel.setInputStream(null);
			channel.setOutputStream(null);
			channel.setErrStream(null);

			channel.connect(timeout);

			is = channel.getInputStream();
			// Polls every 100 ms, draining the available bytes each time, until the channel
			// reports it is closed or the deadline passes.
			do {
				try {
					Thread.sleep(100);
				}
				catch (InterruptedException e) {
					// intentionally ignored
				}

				while (is.available() > 0) {
					int i = is.read(buffer, bufferLength, remain);
					if (i < 0)
						break;

					bufferLength += i;
					remain -= i;

					// When the buffer fills, the whole block is appended and the buffer is reused.
					// For example, reads of 3000 and then 1096 bytes fill the 4096-byte buffer, so
					// it is flushed and remain resets to 4096.
					if (remain == 0) {
						result.append(new String(buffer));
						bufferLength = 0;
						remain = MAXIMUM_TRANSFER_BUFFER_LENGTH;
					}
				}

				// Only the unflushed tail is appended here. Data still unread when the channel
				// closes in the same pass is picked up because the drain loop runs first.
				if (channel.isClosed()) {
					if (bufferLength != 0)
						result.append(new String(buffer, 0, bufferLength));
					break;
				}
				// With the 3000 ms default, a command still running after three seconds throws. A
				// timeout of 0 skips this check.
				if (timeout > 0 && System.currentTimeMillis() - starttime > timeout)
					throw new IOException("Connection time-out");
			} while (true);
		
		}catch (JSchException e) {
			// Same message-to-exception mapping as in open, plus read time-out, connection abort
			// and unopened channel, which become IOExceptions.
			String m = e.getMessage();
			
			if (m.equals(CONNECTION_NO_ROUTE_TO_HOST_MESSAGE))
				throw new ConnectException("No route to host");
			else if (m.equals(CONNECTION_TIME_OUT_MESSAGE))
				throw new ConnectException("Connection time-out");
			else if (m.equals(CONNECTION_REFUSED_MESSAGE))
				throw new ConnectException("Connection refused");
			else if (m.equals(CONNECTION_READ_TIME_OUT_MESSAGE))
				throw new IOException("Connection time-out");
			else if (m.equals(CONNECTION_ABORT_MESSAGE))
				throw new IOException("No route to host");			
			else if (m.equals(CHANNEL_NOT_OPENED_MESSAGE))
				throw new IOException("No route to host");
			else
				throw new IOException(m);
		} finally {
			if (channel != null)
				channel.disconnect();
		}

		return result.toString().getBytes();
	}
    @Override
	public String changeCommandSet(String s) {
		return "";
	}

    /**
     * Fixed values. The matching setters ignore their argument.
     */
    @Override
    public long getWaitTime() {
        return 10;
    }

    @Override
    public void setWaitTime(long waitTime) {
    }

    @Override
    public long getLoginWaitTime() {
        return 10;
    }

    @Override
    public void setLoginWaitTime(long loginWaitTime) {
    }
}
