/*
 * Connection contract that a management module works through. It opens a session, sends raw byte
 * requests and gets byte or text replies, and exposes the prompt, login message and the wait-time
 * settings. ManagementModule holds one of these and may swap it for a shell-based version.
 */
package tw.com.obterel.bladeserver;

import java.io.IOException;

import javax.naming.AuthenticationException;

public interface ManagementInterface
{

	public void open() throws IOException, AuthenticationException;

	public void close();

	public byte[] sendRequest(byte[] request) throws IOException;

	public String sendMoreRequest(byte[] request, String s)
			throws IOException;

	public ConnectionInfo getConnInfo();

	public int getProductType();
	
	public boolean getConstatus();
	
	public String GetPrompt();
	 
	public String getLoginMsg();
	
	public void close(String command);
	
	public String changeCommandSet(String command);
	
	public long getWaitTime();
	
	public void setWaitTime(long waitTime);
	
	public long getLoginWaitTime();
	
	public void setLoginWaitTime(long loginWaitTime);
	
}
