/*
 * Wraps an Apache Commons Net TelnetClient for scripted command sessions. connect opens the socket
 * and keeps its streams. autologin answers the login and password labels, then presses return
 * until the same last output line keeps repeating, and treats that line as the shell prompt. send
 * writes one command line and, through waitfor, collects output until the stored prompt appears.
 * sendmore does the same while paging through pager markers. connect must come first, because
 * every read and write uses the streams it stores. The prompt, timeout and both wait times are
 * shared by all the loops.
 */
package tw.com.obterel.bladeserver.telnet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

import org.apache.commons.net.telnet.EchoOptionHandler;
import org.apache.commons.net.telnet.SuppressGAOptionHandler;
import org.apache.commons.net.telnet.TelnetClient;
import org.apache.commons.net.telnet.TerminalTypeOptionHandler;

public class TelnetWrapper
{
    /**
     * Milliseconds slept between polls in every read loop; it also scales the pauses after extra
     * carriage returns.
     */
    private long WAITTIME = 50;
    /* to extend login capability, the login waittime could be different from wait time */
    private long LOGIN_WAITTIME = 50;
    private String prompt = null;

    public long getWaitTime()
	{
		return WAITTIME;
	}
	public void setWaitTime(long value)
	{
		WAITTIME = value;	
	}
    public long getLoginWaitTime()
	{
		return LOGIN_WAITTIME;
	}

	public void setLoginWaitTime(long value)
	{
		LOGIN_WAITTIME = value;	
	}

    protected String strLoginMsg = "";
	protected TelnetClient telnet;
    protected InputStream in;
    protected OutputStream out;
	protected String host; 
    /**
     * Overwritten only through connect's parameter, which goes straight to the client.
     */
    protected int port = 23; //default Telnet port
    protected int timeout;
    /**
     * The option handlers are registered before any connect, so they take part in option
     * negotiation when the session opens. Registration errors are ignored.
     */
    public TelnetWrapper()
    {
     		telnet = new TelnetClient();
     		TerminalTypeOptionHandler ttopt = new TerminalTypeOptionHandler("VT100", false, false, true, false);
     		EchoOptionHandler echoopt = new EchoOptionHandler(true, false, true, false);
     		SuppressGAOptionHandler gaopt = new SuppressGAOptionHandler(true, true, true, true);
     		try
     		{
     				telnet.addOptionHandler(ttopt);
         			telnet.addOptionHandler(echoopt);
         			telnet.addOptionHandler(gaopt);
     		}
     		catch(Exception e)
     		{

     		}
    }
    /**
     * Besides the socket limits, timeout is the idle period of the read loops below. With 0 those
     * loops end at once, so waitfor immediately reports a timeout.
     */
    public void connect(String ip, int port, int timeout)
                                        throws IOException
    {
        this.timeout = timeout;
		telnet.setConnectTimeout(timeout);
		telnet.setDefaultTimeout(timeout);

       	telnet.connect(ip, port);
       	telnet.setSoTimeout(timeout);

       	in = telnet.getInputStream();
        out = telnet.getOutputStream();
    }
    /**
     * Prods the device with returns and reads the echoes until CheckPrompt sees the same last line
     * often enough. That line is then stored as the prompt and returned; otherwise the result is
     * "".
     */
    protected String renewPrompt()
    {
       	try
       	{
			byte inbytes[] = new byte[8192];
			StringBuffer outbuffer = new StringBuffer();
			long stoptime = System.currentTimeMillis();   
						
			send("\r");
			int trys = 2;
             
			try
			{ 
				Thread.sleep(LOGIN_WAITTIME); 
			}
			catch(InterruptedException ie)
			{}

			// Keep reading until nothing arrives for the timeout period
			while(System.currentTimeMillis() - stoptime < timeout ) 
			{
				int count = read(inbytes);
				while(count > 0)
				{
					stoptime = System.currentTimeMillis();
					outbuffer.append(new String(inbytes,0,count));

					// trys starts at 2, so the first check waits until at least one extra return
					// has been sent. It then needs the last line to appear trys times, for example
					// 3 after the first extra return.
					if(trys > 2)
					{
						String aPrompt = CheckPrompt(outbuffer.toString(), trys);
						if(aPrompt.length() > 0)
						{
							strLoginMsg=outbuffer.toString();
							setPrompt(aPrompt);
							return aPrompt;							
						}
					}
					try
					{ 
						Thread.sleep(WAITTIME); 
					}
					catch(InterruptedException ie)
					{
					}
					count = read(inbytes);
				}  	
				// After each quiet spell, up to two more returns are sent. The pause grows with
				// trys: at trys 3 and WAITTIME 50 it is 250 ms.
				if(trys<4)
				{
					send("\r");
					trys += 1;
					try
					{ 
						Thread.sleep((trys + 2)*WAITTIME); 
					}
					catch(InterruptedException ie)
					{}
				}
			}

			return "";
        }
        catch(Exception e)
		{
				return "";
		}
    }
    /**
     * send does not wait here, because the prompt is cleared during login, so each credential is
     * written right after its label is seen. Any failure, including an invalid login, is rethrown
     * wrapped in a new IOException.
     */
    public String autologin(String strLogin, String strPassword, String userName,String password)
                                        throws IOException
    {
        try
       	{
			byte inbytes[] = new byte[8192];
			StringBuffer outbuffer = new StringBuffer();
						
			waitfor(strLogin); 
			send(userName);

			waitfor(strPassword);
			send(password);

			long stoptime = System.currentTimeMillis();   
       	
			int trys = 2;
             
			try
			{ 
				Thread.sleep(LOGIN_WAITTIME); 
			}
			catch(InterruptedException ie)
			{}

			// Keep reading until nothing arrives for the timeout period
			while(System.currentTimeMillis() - stoptime < timeout )
			{
				int count = read(inbytes);
				while(count > 0)
				{
					stoptime = System.currentTimeMillis();
					outbuffer.append(new String(inbytes,0,count));
					// A login or password label showing up again after the credentials were sent
					// is taken as rejected credentials.
					if(outbuffer.toString().indexOf(strLogin) > -1)
					{
						throw new IOException("Invalid login!");
					}
					if(outbuffer.toString().indexOf(strPassword) > -1)
					{
						throw new IOException("Invalid login!");
					}

					// Checks start only after two extra returns, at trys 4, and then require the
					// last line to appear 3 times.
					if(trys > 3)
					{						
						String aPrompt = CheckPrompt(outbuffer.toString(), trys - 1);
						if(aPrompt.length() > 0)
						{
							strLoginMsg=outbuffer.toString();
							return aPrompt;						
						}
					}

					try
					{ 
						Thread.sleep(WAITTIME); 
					}
					catch(InterruptedException ie)
					{
					}
					count = read(inbytes);
				}  					
				String temp = outbuffer.toString();
				temp = temp.replace("\r", "");
				temp = temp.replace("\n", "");
				temp = temp.trim();			
				
				// Once output has arrived, send another carriage return to repeat the prompt
				if((trys<4) && (temp.length() > 3))
				{
					send("\r");
					trys += 1;
					try
					{ 
						Thread.sleep((trys + 2)*WAITTIME); 
					}
					catch(InterruptedException ie)
					{
					}
				}
				else
				try{ Thread.sleep(WAITTIME); }
				catch(InterruptedException ie){}
			}

 			// Leaving the loop means timeout ms passed with no new data, so this ends in the
 			// timeout exception.
 			if(System.currentTimeMillis() - stoptime < timeout) 
			{
				 return "";
			}
			else
				throw new IOException("Time out !!!!!");
        } 
        catch(Exception e)
		{
			throw new IOException(e);
		}
    }
    /**
     * Non-blocking: returns 0 when no bytes are available, which is what ends the inner read loops
     * above.
     */
    public int read(byte[] buf) throws IOException
    {
		int iread=0;
       	if(in.available() > 0)
			iread = in.read(buf);
		return iread;
    }
	/**
	 * Writes a line just as send does, but never reads a reply.
	 */
	public String sendclose(String cmd)        throws IOException
    {
		cmd = cmd.replace("\r","");
		byte[] temp = (cmd+"\n").getBytes();
		out.write(temp);
		out.flush();
		return null;
	}
    /**
     * Any carriage returns are removed and a single newline ends the line. With no prompt set, the
     * method returns null without reading.
     */
    public String send(String cmd)		throws IOException
    {
		cmd = cmd.replace("\r","");
		byte[] temp = (cmd+"\n").getBytes();
		out.write(temp);
		out.flush();	 
		
		try{ Thread.sleep(25); }
		catch(InterruptedException ie){}
		
		String aPrompt = getPrompt();
		if((aPrompt == null) || (aPrompt.length()<=0))
			return null;
		else
			return waitfor(getPrompt());
    }

	public String sendmore(String cmd, String piper)		throws IOException
    {
		cmd = cmd.replace("\r","");
		byte[] temp = (cmd+"\n").getBytes();
		out.write(temp);
		out.flush();	 
		
		try{ Thread.sleep(25); }
		catch(InterruptedException ie){}
		
		String aPrompt = getPrompt();
		if((aPrompt == null) || (aPrompt.length()<=0))
			return null;
		else
			return waitformore(getPrompt(), piper);
    }

	public String waitfor(String str) throws IOException
	{
		ScriptHandler waitFor = new ScriptHandler();
        waitFor.setup(str);
		byte inbytes[] = new byte[2048];
		int count=0;
		StringBuffer outbuffer = new StringBuffer();

		long stoptime = System.currentTimeMillis();   

		try{
        // stoptime is reset on every received chunk, so the timeout limits idle time, not total
        // time. A read of -1 also ends the loop and reports the same timeout message.
        while((count >= 0) && (System.currentTimeMillis() - stoptime < timeout))
		{
				if(in.available() > 0)
               	{
					count = in.read(inbytes);
					if(count > 0)
					{
						stoptime = System.currentTimeMillis();

						outbuffer.append(new String(inbytes,0,count));
						// The whole buffer is searched each time, so a target that is split across
						// two reads is still found.
						if(outbuffer.toString().indexOf(str) > -1)
							return outbuffer.toString();
					}	
					else
					{
						try{ Thread.sleep(WAITTIME); }
						catch(InterruptedException ie){}
					}
				}
				else
				{
					try{ Thread.sleep(WAITTIME); }
					catch(InterruptedException ie){}
				}
		}
		}
		catch(Exception e)
		{
			throw new IOException(e);
		}
		throw new IOException("Wait Data Timeout");
    }
	public String waitformore(String str, String piper) throws IOException
	{
		ScriptHandler waitFor = new ScriptHandler();
        waitFor.setup(str);
		byte inbytes[] = new byte[2048];
		int count=0;
		StringBuffer outbuffer = new StringBuffer();

		long stoptime = System.currentTimeMillis();   

		try{
        while((count >= 0) && (System.currentTimeMillis() - stoptime < timeout))
		{
				if(in.available() > 0)
               	{
					count = in.read(inbytes);
					if(count > 0)
					{
						stoptime = System.currentTimeMillis();

						String more = new String(inbytes,0,count);
						// The form feed asks the pager for the next page. A chunk holding the
						// marker is kept but not tested for the prompt.
						if(more.indexOf(piper) > -1)
						{
							// Pager marker seen: ask for the next page
							out.write(String.valueOf('\f').getBytes());
							out.flush();
							outbuffer.append(more);
						}
						else
						{
							outbuffer.append(more);
							if(outbuffer.toString().indexOf(str) > -1)
								return outbuffer.toString();
						}
					}	
					else
					{
						try{ Thread.sleep(WAITTIME); }
						catch(InterruptedException ie){}
					}
				}
				else
				{
					try{ Thread.sleep(WAITTIME); }
					catch(InterruptedException ie){}
				}
		}
		}
		catch(Exception e)
		{
			throw new IOException(e);
		}
		throw new IOException("Wait Data Timeout");
    }
    /**
     * Returns the last line only if that line appears at least trys times in the text; otherwise
     * it returns "".
     */
    protected String CheckPrompt(String sPrompt, int trys)
	{
		String aPrompt = "";

		int x = 0;
		int y = 0;

		sPrompt = sPrompt.replaceAll("\r","");
		
		x = sPrompt.lastIndexOf("\n");

		// No newline, or text ending in a newline, means there is no partial last line to treat as
		// a prompt.
		if(x<0 || x == sPrompt.length()-1)
			return "";
		aPrompt = sPrompt.substring(x+1);
		byte[] line = aPrompt.getBytes();
		for(int i=0; i<line.length;i++)
		{
			// Bytes are signed, so any non-ASCII byte also fails this test, as do control
			// characters.
			if(line[i]<0x20)
				return "";
		}
		// The split drops the trailing empty piece, so more than trys pieces implies more than
		// trys occurrences. Otherwise the loop below counts occurrences backward, overlaps
		// included, until it reaches trys.
		if(sPrompt.split(Pattern.quote(aPrompt)).length > trys)
			return aPrompt;
		else
		{
			x = 0;
			y = sPrompt.length();
			try
			{
				while(true)
				{
					y = sPrompt.lastIndexOf(aPrompt, y);
					if(y<=-1)
						return "";
					else
					{
						x++;
						if(x >= trys)
							return aPrompt;
						y--;
					}
				}

			}
			catch(Exception e)
			{
				return "";
			}
		}
	}
    public void setPrompt(String prompt)
    {
       	this.prompt=prompt; 
    }
    public String getPrompt()
    {
       	return prompt; 
    }
    public void disconnect() throws IOException
    {
        if(telnet != null)
            telnet.disconnect();
    }
    /**
     * Same last-line extraction as CheckPrompt, except that carriage returns are not removed
     * first.
     */
    public String getSample(String sPrompt)
	{
		String aPrompt = "";
		int x = 0;
		
		x = sPrompt.lastIndexOf("\n");
		if(x<0 || x == sPrompt.length()-1)
			return "";
		aPrompt = sPrompt.substring(x+1);
		byte[] line = aPrompt.getBytes();
		for(int i=0; i<line.length;i++)
		{
			if(line[i]<0x20)
				return "";
		}
		return aPrompt;
	}
    /**
     * Same occurrence test as CheckPrompt, with the required count fixed at 4.
     */
    public boolean isPrompt(String sPrompt, String aPrompt)
	{
		int x = 0;
		int y = 0;

		if(sPrompt.split(Pattern.quote(aPrompt)).length > 4) 
			return true;
		else
		{
			x = 0;
			y = sPrompt.length();
			try
			{
				while(true)
				{
					y = sPrompt.lastIndexOf(aPrompt, y);
					if(y<=-1)
						return false;
					else
					{
						x++;

						if(x>=4)
							return true;
						else
							y--;
					}
				}

			}
			catch(Exception e)
			{
				return false;
			}
		}
	}
    public String getLoginMsg()
	{
        return strLoginMsg;
	}
}
