/*
 * Drives a telnet management session with a blade chassis controller on top of TelnetWrapper.
 * open() connects to the ConnectionInfo host and port, logs in, and records the shell prompt that
 * the device prints. The send methods then write one command each and return the text printed
 * before that prompt. The opened flag ties these together: the send methods refuse to run until
 * open() sets it, and close() clears it after disconnecting. getProductType opens a session on
 * demand, probes vendor commands to tell chassis models apart, and closes the session again.
 */
package tw.com.obterel.bladeserver.telnet;

import java.io.IOException;
import java.io.InputStream;

import javax.naming.AuthenticationException;

import tw.com.obterel.bladeserver.ConnectionInfo;
import tw.com.obterel.bladeserver.ManagementInterface;
import tw.com.obterel.bladeserver.ManagementModule;

public class TelnetInterface implements ManagementInterface
{
   /**
    * Milliseconds passed to TelnetWrapper.connect, where it bounds the socket connect and reads
    * and is also the idle period of the wrapper's polling loops.
    */
   public static final int DEFAULT_TIMEOUT = 3000;
   /**
    * Filled from the wrapper only after a successful login, with the text read while the prompt
    * was being detected.
    */
   protected String strLoginMsg = "";
   public String getLoginMsg()
   {
       return strLoginMsg;
   }

   protected ConnectionInfo connInfo;
   protected int timeout;
   /**
    * Set only by a successful open() or setOpened, and cleared by every close(); the send methods
    * check it.
    */
   protected boolean opened;
   protected boolean closed;
   protected TelnetWrapper telnet = null;

   public void setPrompt(String str)
   {
	   telnet.setPrompt(str);
   }
   public TelnetWrapper getTelnetHandler()
   {
	    return telnet;
   }
   public void setTelnetHandler(TelnetWrapper wrapper)
   {
	    telnet = wrapper;
   }
   public boolean getOpened()
   {
		return opened;
   }
   public void setOpened(boolean attr)
   {
	   opened = attr;	   
   }
   /**
    * Reports the same flag as getOpened.
    */
   public boolean getConstatus()
   {
	   return opened;
   }
   public String GetPrompt()
   {
	   return telnet.getPrompt();
   }
   public TelnetInterface(ConnectionInfo connInfo)
   {
   	this(connInfo, DEFAULT_TIMEOUT);
   }

   /**
    * A negative timeout is rejected, but zero is accepted and passed on unchanged.
    */
   public TelnetInterface(ConnectionInfo connInfo, int timeout)
   {
       if(connInfo == null)
           throw new NullPointerException("connInfo is null");
       if(timeout < 0)
           throw new IllegalArgumentException("not a valid timeout value");
	   // Create Telnet processing object
       telnet = new TelnetWrapper();
   	
       this.connInfo = connInfo;
       this.timeout = timeout;
       this.opened = false;
       this.closed = false;
       
   }

   public ConnectionInfo getConnInfo()
   {
       return this.connInfo;
   }

   public void setConnInfo(ConnectionInfo connInfo)
   {
       this.connInfo = connInfo;
   }

   public int getTimeout()
   {
       return this.timeout;
   }

   public void setTimeout(int timeout)
   {
       this.timeout = timeout;
   }

   /**
    * Returns -1 when no probe matches or any step throws. The finally block closes the session
    * even if it was already open before this call.
    */
   public int getProductType()
   {
       int status = -1;
       try
       {
           try
           {
			   // Check the connection for the product type
               if(!this.opened)
                   open();
			   /* Get product name and type using the 'info' command */
               String resp = new String(sendRequest("info".getBytes()));
               // The probes run in order: the BladeCenter 'info' check first, then 'racadm
               // getsysinfo' only when neither BladeCenter name appears.
               if(resp.indexOf("BladeCenter-S") != -1)
                   status = ManagementModule.IBM_BLADECENTER_S;
               else if(resp.indexOf("BladeCenter-E") != -1)
                   status = ManagementModule.IBM_BLADECENTER_E;
			   else
			   {
                   resp = new String(sendRequest("racadm getsysinfo".getBytes()));
                   if(resp.indexOf("PowerEdge M1000e") != -1)
                       status = ManagementModule.DELL_POWEREDGE_M1000E;
                 else if(resp.indexOf("Dell Modular Server Enclosure") != -1)
                  	status = ManagementModule.DELL_POWEREDGE_1855; 
			   }

			   //If cannot differentiate between CMC and BladeCenter, try HP;
               if(status == -1)
               {
                 // Reached only when neither earlier probe matched. An Onboard Administrator reply
                 // that names neither c7000 nor c3000 leaves the result at -1.
                 resp = new String(sendRequest("SHOW OA INFO ALL".getBytes()));
                 if(resp.indexOf("Onboard Administrator") != -1)
				 {
					 if(resp.indexOf("c7000") > -1 )
                        status = ManagementModule.HP_C7000;
					 else if(resp.indexOf("c3000") > -1)
						 status = ManagementModule.HP_C3000;
				 }
			   }
           }
           catch(Exception e)
           {
			    System.out.println( e.getClass().toString() );
				System.out.println( e.toString() );
           }
       }
       finally
       {
           close();
       }
       return status;
   }
   public long getWaitTime()
   {
	   return telnet.getWaitTime();
   }
   public void setWaitTime(long value)
   {
	   telnet.setWaitTime(value);
   }

   public long getLoginWaitTime()
   {
	   return telnet.getLoginWaitTime();
   }
   public void setLoginWaitTime(long value)
   {
	   telnet.setLoginWaitTime(value);
   }
   /**
    * Stores both wait times in the wrapper before connecting, so they apply to this login.
    */
   public void open(long swaittime, long lwaittime)
        throws IOException,
         		  AuthenticationException
   {
	   telnet.setWaitTime(swaittime);
	   telnet.setLoginWaitTime(lwaittime);
	   open();
   }
   public void open()
        throws IOException,
               AuthenticationException
   {

		// Reopening always drops the current connection first, so open() can be called again to
		// reconnect.
		if(this.opened)
	    {
	       close();
	    }
	    String ip = this.connInfo.getHost();
	    int port = this.connInfo.getPort();
	    String userName = this.connInfo.getUserName();
	    String password = this.connInfo.getPassword();
		String strLogin = this.connInfo.getLogin();
		String strPassword = this.connInfo.getPwdfield();
		String strPrompt = this.connInfo.getPrompt();

		try
		{
			// Telnet connect()
			telnet.connect(ip, port, timeout);
			telnet.setPrompt(null); // a reopened connection must not wait for the last session's prompt while logging in
			// Login to get prompt using generic autologin()
			String prompt = telnet.autologin(strLogin, strPassword, userName, password);

            // autologin returns an empty string or throws when it cannot confirm a prompt, so an
            // empty result counts as a failed login.
            if(prompt!=null && prompt.length()>0)
			{
			    // Set the command prompt
				telnet.setPrompt(prompt);
				strLoginMsg = telnet.getLoginMsg();
				opened = true;
				return;
			}

        close();
        // This exception is caught just below, so the caller receives an IOException that wraps
        // "Login failed", and close() runs twice.
        throw new IOException("Login failed");
     }
     catch(Exception exception)
     {
       close();
	   System.out.println( "in TelnetInterface.java open()" + exception.getClass().toString() );
	   System.out.println( "in TelnetInterface.java open()" + exception.toString() );

       throw new IOException(exception);
     }
   }
   /**
    *  Sends a closing command, then disconnects.
    **/
   public void close(String command)
   {
	   // sendclose writes the command without waiting for any reply, and the finally block
	   // disconnects whether or not the write succeeded.
	   try
	   {
		   telnet.sendclose(command);
	   }
	   catch(Exception exception)
	   {
	   }
	   finally
		{
			this.close();
		}
   }
   /**
    * Errors from disconnect are ignored, and opened is cleared in every case.
    */
   public void close()
   {
       try
       {
           telnet.disconnect();
       }
       catch(Exception exception)
       {
       }
       opened = false;
   }
   /**
    * Clearing the prompt makes send return right after writing, without waiting for the old
    * prompt. renewPrompt then detects and stores the new prompt, which is returned. On any error
    * the result is "".
    */
   public String changeCommandSet(String command)
   {
	    try
		{
			telnet.setPrompt("");
		   	telnet.send(command);
			return telnet.renewPrompt();
		}
		catch(Exception e)
		{	
		}
		return "";
   }
   public byte[] sendRequest(byte[] theRequest)
        throws IOException
   {
       	if(!this.opened || this.closed)
           throw new IOException("the interface is not opened yet or closed already");

       try
       {
			   String theString = new String(theRequest);

			   // send returns null when no prompt is set, and that case is reported as a read
			   // timeout.
			   String temp = telnet.send(theString);
				if(temp == null)
					throw new IOException("java.net.SocketTimeoutException: Read timed out");

				// Cuts at the last prompt occurrence. For example, "abc\nsystem> " with prompt
				// "system> " becomes "abc\n". If the prompt is absent, substring gets -1 and
				// throws, which surfaces as an IOException.
				temp = temp.substring(0, temp.lastIndexOf(telnet.getPrompt()));	  

				return temp.getBytes();
       }
       catch(Exception ioexception)
       {
				// Only the message is kept; the original exception is not attached as a cause.
				String message = ioexception.getMessage();
				throw new IOException(message);
       }
   }

   public String sendMoreRequest(byte[] theRequest, String piper)
        throws IOException
   {
       if(!this.opened || this.closed)
           throw new IOException("the interface is not opened yet or closed already");

       try
       {

           	String theString = new String(theRequest);
			
			// A null result from sendmore, when no prompt is set, makes the substring call throw,
			// and that is reported as an IOException.
			String temp = telnet.sendmore(theString, piper);
			temp = temp.substring(0, temp.lastIndexOf(telnet.getPrompt()));

            // Strips every pager marker that waitformore left in the collected pages.
            return temp.replace(piper, "");
       }
       catch( Exception e)
       {
           String message = e.getMessage();
           throw new IOException(message);
       }
   }

   /**
    * Reads the given stream directly, bypassing the wrapper and its prompt. The timeout here is a
    * total limit from the start, not an idle limit.
    */
   public boolean waitForString(InputStream in,String str,long timeout)
											throws Exception
   {
		byte inbytes[] = new byte[32];
		String strBuf="";
		long startTime = System.currentTimeMillis();
		int count=0;

		while((strBuf.indexOf(str) < 0)&&(System.currentTimeMillis() - startTime < timeout))
		{
			// Polls instead of blocking, so an idle stream is checked only every 500 ms until the
			// timeout elapses.
			if(in.available() > 0)
			{
				count = in.read(inbytes);
				strBuf += new String(inbytes,0,count);
			}
			else
				Thread.sleep(500);
		}
		if(strBuf.indexOf(str) >= 0)
			return true;
		else
			return false;
   }
}
