/*
 * Controls a rack power distribution unit through its SSH or Telnet management shell. It can test
 * that a login reaches an administrator session, switch outlets on, off or through a reboot
 * (optionally delayed), rename outlets, and read the unit ID, MAC and each outlet's name and
 * state. The handler methods log in and scan incoming text for a menu banner, a command-line
 * banner or a repeated prompt. On success they leave the session in managementInterface and the
 * login text in strLoginMsg for the public operations. Outlets are addressed by 16-character ids:
 * "01", a 12-character MAC and a two-digit hex outlet number. Failures are mostly caught, printed
 * and classified by phrases in the exception message into the negative codes below.
 */
package tw.com.obterel.apc.pdu;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.naming.AuthenticationException;

import tw.com.obterel.apc.common.APCDeviceInfo;
import tw.com.obterel.bladeserver.ConnectionInfo;
import tw.com.obterel.bladeserver.ManagementInterface;
import tw.com.obterel.bladeserver.ssh.SshInterface;
import tw.com.obterel.bladeserver.ssh.SshShellInterface;
import tw.com.obterel.bladeserver.telnet.TelnetInterface;
import tw.com.obterel.bladeserver.telnet.TelnetWrapper;

public class RackPDU{
	/**
	 * Model codes kept in i_PDUTYPE. getTELHandler and getSSHHandler also store the bare value 3
	 * when the login lands at a command prompt instead of the menu, and -1 means no model has been
	 * detected yet.
	 */
	public static final int AP79 = 0;
	public static final int AP89 = 1;
	public static final int AP86 = 2;
	/**
	 * Operation verbs end in a space because callers append the outlet list directly. For example,
	 * OP_ON plus "1,3" plus "\r" sends "on 1,3".
	 */
	public static final String OP_ON = "on ";
	public static final String OP_OFF= "off ";
	public static final String OP_REBOOT = "reboot ";
	public static final String OP_DELAYON = "delayedon ";
	public static final String OP_DELAYOFF = "delayedoff ";
	/**
	 * Holds the same text as OP_REBOOT, so a string equal to either one passes the equals test for
	 * both in DelayPowerOperation.
	 */
	public static final String OP_DELAYREBOOT = "reboot ";
	/**
	 * Delay settings sent by DelayPowerOperation as prefix, outlet list, ':' and the delay. For
	 * example, outlets 1 to 4 with a time of 30 send "powerondelay 1-4:30".
	 */
	public static final String CONF_REBOOTDURATION = "rebootduration ";
    public static final String CONF_ONDELAY = "powerondelay ";
    public static final String CONF_OFDELAY = "poweroffdelay ";
	
	/**
	 * Selects the transport. The constructor creates a default interface only for these two
	 * values, so any other value leaves managementInterface null until a handler method assigns
	 * it.
	 */
	public static final int CONNECTTYPE_SSH = 1;
	public static final int CONNECTTYPE_TELNET = 2;
	
	/**
	 * Outlet states as getAPCPDU reports them per outlet; it writes the same numbers as literals.
	 * The status Hashtables of PowerOperation and DelayPowerOperation use 8, 0 and 16 instead.
	 */
	public static final int OUTLET_ON = 1;
	public static final int OUTLET_PENDING = 0;
	public static final int OUTLET_OFF = -1; 
	
	/**
	 * Negative result codes: TestConnect and Rename return them (with 1 for success), and
	 * getAPCPDU stores them as the device status. They are chosen by substring tests on exception
	 * messages, except that TestConnect also sets NOTPDU and AUTHENTICATION_FAIL from screen text.
	 */
	public static final int CONNECTION_TIMEOUT = -1;
	public static final int CONNECTION_NOROUTE = -2;
	public static final int CONNECTION_REFUSED = -3;
	public static final int AUTHENTICATION_FAIL= -4;
	public static final int CONNECTION_ABORT= -5;
	public static final int COMMAND_FAIL= -6;
	public static final int NOTPDU= -7;
	public static final int NOTADMIN= -8;
	public static final int UNKNOWNERR= -9;
	public static final int ID_CONFLICT= -10;
	
	/**
	 * Candidate prompts for a plain command-line login, tested by checkPrompt as suffixes of
	 * everything read so far. They are tried in this order and a later match overwrites an earlier
	 * one, so text ending in "Administrator@apc>" matches both the long and the short form and
	 * ends up with "apc>". The test is case-sensitive, so "apc>" does not match "APC>".
	 */
	public static String DEFAULT_PROMPT_CLI =	"APC>";
	public static String DEFAULT_PROMPT_LONG = "Administrator@apc>";
	public static String DEFAULT_PROMPT_SHORT = "apc>";
							
	/**
	 * Starts at 16 and is overwritten from an "Outlets:" line in a command-line login banner or
	 * appcli response. getCommandFormat sizes its flag array with it, and getAPCPDU sizes its
	 * outlet name array with it.
	 */
	private int Outletcount= 16;
	private String mUserName;
	private String mPassword;
	private String mHost;
	private int mPort;
	private int mContype;
	/**
	 * Texts the Telnet login waits for before sending the user name and the password. Through
	 * connInfo, their reappearance in later output is taken as a refused login.
	 */
	private String mUfield;
	private String mPfield;
	/**
	 * Milliseconds: the constructor multiplies the seconds it is given by 1000, and the instance
	 * read loops compare elapsed System.currentTimeMillis time against it.
	 */
	private int mTimeOut;
	/**
	 * MAC text read by getAPCPDU from the menu or the about output; spaces are removed when it is
	 * built into outlet ids.
	 */
	private String mMac = "";
	/**
	 * Replaced by the handler methods and by TestConnect with the variant they log in with. The
	 * Telnet loops read getLogin and getPwdfield from it, so it must carry the Telnet field texts
	 * when those loops run.
	 */
	private ConnectionInfo connInfo;
	/**
	 * Stays -1 until a login banner names a model. It is kept between calls, so an earlier
	 * detection can steer later handler and getAPCPDU branches.
	 */
	protected int i_PDUTYPE = -1;
	/**
	 * Full text read during the last successful login; getAPCPDU parses the unit ID and outlet
	 * lines from it on the menu-model path.
	 */
	protected String strLoginMsg = "";
	/**
	 * Session the public operations talk through. Each handler method overwrites it on success,
	 * and Rename, isSupervisor, getPDUname and the close calls in getAPCPDU and PowerOperation use
	 * whatever it holds at that moment.
	 */
	public ManagementInterface managementInterface;
	/**
     * Converts a comma separated list of outlet ids (the last two hex digits are the
     * outlet number) into the outlet list syntax of the CLI, e.g. "all", "1,3" or "2-5".
     * @param szCMD
 	 * @return
     * */            
    private String getCommandFormat(String szCMD){
    	// One flag per outlet, indexed by outlet number minus one. An id of any length other than
    	// 16 is skipped, and a hex number of 0 or above Outletcount throws
    	// ArrayIndexOutOfBoundsException.
    	int outlet_count[] = new int[Outletcount];
    	String szCMDTemp = "";
    	
    	String[] outlet_list = szCMD.split(",");
    	for(int i= 0 ;i < outlet_list.length ; i++){
    		if(outlet_list[i].length() == 16){
    			outlet_count[Integer.parseInt(outlet_list[i].substring(14, 16),16) -1 ] = 1 ;
    		}
    	}
    	
    	// Decided by how many ids were passed, not how many distinct outlets were flagged, so
    	// passing Outletcount ids gives "all" even if some repeat or were skipped.
    	if(outlet_list.length == Outletcount){
    		szCMDTemp = "all";
    	}else if(outlet_list.length <= Outletcount/2 ){
    		for(int i = 0; i < outlet_count.length ; i++){
    			if(outlet_count[i] == 1) szCMDTemp += String.valueOf(i+1) + "," ;
    		}
    	} else {
    		// Larger selections are compressed into ranges while walking from the highest outlet
    		// down, so each range is written high-first; status marks that a range is already
    		// open. With outlets 1-3 and 5-10 set, outlet 10 opens "10-", 9 to 6 add nothing, and
    		// 5 has no flagged neighbour below, so it appends "5,". Then 3 opens "3-", 2 adds
    		// nothing and outlet 1 appends "1", giving "10-5,3-1".
    		int status = 0;
    		for(int i = outlet_count.length -1 ; i > -1  ; i--){
    			if(( i !=0 ) && outlet_count[i] == 1 && outlet_count[i-1] == 1 ){
    				if( status == 0 ) {
    					status = 1;
    					szCMDTemp += String.valueOf(i+1) + "-";
    				}
    			} else if(( i ==0 ) && outlet_count[i] == 1){
    				szCMDTemp += String.valueOf(i+1);
    			}else if(outlet_count[i] == 1){
    				status = 0;
    				szCMDTemp += String.valueOf(i+1) + ",";
    			}else {
    				status = 0;
    			}
    		}
    	}
    	
    	// Strips the comma left after the last entry.
    	if(szCMDTemp.length() > 0 && szCMDTemp.endsWith(",")){
    		szCMDTemp = szCMDTemp.substring(0,szCMDTemp.length()-1);
    	}
    	
    	// Ranges were built high-first, so each "a-b" token is flipped: "10-5,3-1" becomes
    	// "5-10,1-3".
    	if(szCMDTemp.indexOf("-") > -1){
    		String[] szCmd2 = szCMDTemp.split(",");
    		
    		szCMDTemp="";
    		for(int i=0 ; i < szCmd2.length ; i++){
    			if(szCmd2[i].indexOf("-") > -1){
    				String[] szCmd3 = szCmd2[i].split("-");
    				szCmd2[i] = szCmd3[1] + "-" + szCmd3[0];
    			}
    			szCMDTemp +=szCmd2[i] + "," ;
    			
    		}
    		
    		if(szCMDTemp.length() > 0 && szCMDTemp.endsWith(",")){
        		szCMDTemp = szCMDTemp.substring(0,szCMDTemp.length()-1);
        	}
    		
    	}
    	
    	return szCMDTemp;
	}
	/**
	 * Stores the connection settings and creates a default interface for the chosen transport
	 * without opening it; the handler methods later replace both connInfo and managementInterface.
	 */
	public RackPDU(String mHost,int mPort, int mContype, int mTimeOut,String mUserName,String mPassword, String mUfield,String mPfield){		
		this.mUserName = mUserName;
		this.mPassword = mPassword;
		this.mHost = mHost;
		this.mPort = mPort;
		this.mContype = mContype;
		this.mUfield = mUfield;
		this.mPfield = mPfield;
		// The timeout is given in seconds and stored as milliseconds, so 10 becomes 10000.
		this.mTimeOut = mTimeOut*1000;
		
		if(mContype == CONNECTTYPE_SSH) {
			this.connInfo = new ConnectionInfo(mHost, mPort, mUserName, mPassword); 
			this.managementInterface = new SshShellInterface(this.connInfo, this.mTimeOut);
		}else if(mContype == CONNECTTYPE_TELNET) {
			connInfo = new ConnectionInfo(mHost, mPort, mUserName, mPassword, mUfield, mPfield);
			this.managementInterface = new TelnetInterface(connInfo, this.mTimeOut);
		}
	}
	
	//connect to CLI
	protected TelnetInterface getTELCLIHandler() {
        // Logs in over Telnet with the password plus " -c", then sends carriage returns until a
        // prompt repeats. It returns a TelnetInterface bound to the open wrapper, or null after
        // disconnecting on timeout, a refused login or any exception. On success it also records
        // the login text, may set i_PDUTYPE and Outletcount from the banner, and replaces
        // managementInterface.
        TelnetWrapper consoleHandler = new TelnetWrapper();
		long lastreadtime = 0;
		long currenttimemillis=System.currentTimeMillis();
		StringBuffer sb_buff = null;
		try {
			consoleHandler.connect(mHost,mPort,mTimeOut);
			consoleHandler.waitfor(mUfield);
			consoleHandler.send(mUserName);
			consoleHandler.waitfor(mPfield);
			// The suffixed password is also what the rebuilt connInfo below carries.
			consoleHandler.send(mPassword + " -c");
			
			byte[] readBuf = new byte[8192];			
			
            sb_buff = new StringBuffer();
            
            lastreadtime = System.currentTimeMillis();
            
			// Nudges the device to print a prompt; CheckPrompt accepts the last line only once it
			// has repeated.
			consoleHandler.send("\r");
			
            // Required occurrence count handed to CheckPrompt. It rises with each extra carriage
            // return, so the count keeps pace with the prompts those returns provoke.
            int i_retry = 2;
            
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			
            // Ends once mTimeOut ms pass with no data, since lastreadtime is refreshed on every
            // chunk read. The inner loop drains the wrapper until read returns 0 or less.
            while(System.currentTimeMillis() - lastreadtime < mTimeOut )
            {
                for(int len = consoleHandler.read(readBuf); len > 0; len = consoleHandler.read(readBuf))
                {
                    lastreadtime = System.currentTimeMillis();
                    sb_buff.append(new String(readBuf, 0, len));  
                    // Seeing the login or password field text again means the device asked for
                    // credentials again. The exception is caught below, so the method returns
                    // null.
                    if(sb_buff.toString().indexOf(connInfo.getLogin()) > -1)
                    {
                    	throw new IOException("Invalid login!");
                    }
                    
                    if(sb_buff.toString().indexOf(connInfo.getPwdfield()) > -1){
                    	throw new IOException("Invalid login!");
                    }
                    
                    if ( i_retry >= 2 )
                    {
                        // CheckPrompt returns the last line when it holds no control characters
                        // and occurs at least i_retry times. For example, "...\r\nAPC>\r\nAPC>"
                        // with i_retry 2 yields "APC>".
                        String strPrompt = CheckPrompt(sb_buff.toString(),i_retry);
                        if (strPrompt.length() > 0) 
                        {
                        	System.out.println("Spend time : " + (System.currentTimeMillis() - currenttimemillis));
                        	// Get Info.
  							strLoginMsg = sb_buff.toString(); 
                        	
  							// Later tests overwrite earlier ones, and if no model name appears
  							// i_PDUTYPE keeps its previous value.
  							if(strLoginMsg.indexOf("Rack PDU AP79") > -1){
  								i_PDUTYPE = AP79;
  							}
  							
  							if(strLoginMsg.indexOf("Rack PDU AP89") > -1){
  								i_PDUTYPE = AP89;
  							}
  							if(strLoginMsg.indexOf("Rack PDU AP86") > -1){
  								i_PDUTYPE = AP86;
  							}
  							
  							// A banner line "Outlets: 8" yields "8" and sets Outletcount to 8. A
  							// non-numeric value throws, which is caught and makes the method
  							// return null.
  							String rStr = getItemValue(strLoginMsg, "Outlets:", "\n");
  							if (rStr != null){
  								Outletcount = Integer.parseInt(rStr);
  							}
  							// The detected prompt goes to the wrapper, and the open wrapper is
  							// placed in a new TelnetInterface marked as opened, which becomes
  							// managementInterface.
  							consoleHandler.setPrompt(strPrompt);
  							connInfo = new ConnectionInfo(mHost, mPort, mUserName, mPassword+" -c", mUfield, mPfield);
  							TelnetInterface telhandler = new TelnetInterface(connInfo, mTimeOut);
  							telhandler.setTelnetHandler(consoleHandler);
  							telhandler.setOpened(true);
  							this.managementInterface = telhandler;
                        	return telhandler;
                        }
                    }
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
					}
                }
                
                // After each quiet spell up to two further carriage returns are sent (i_retry 2 to
                // 4); after that the loop only waits for the timeout.
                if(i_retry < 4) {
                    consoleHandler.send("\r");
                    i_retry++;
    				try {
    					Thread.sleep(50);
    				} catch (InterruptedException e) {
    				}
                }
            }
		}
		catch(Exception e){
			System.out.println(e.getClass().toString());
			System.out.println(e.toString());
		}
		// Reached on timeout or any exception; the wrapper is disconnected before null is
		// returned.
		if(consoleHandler!= null){
			try {
				consoleHandler.disconnect();
			} catch (Exception e) {
			}
		}
		return null;
	}
	
	protected TelnetInterface getTELHandler() {
		// Logs in over Telnet with the plain password and waits for the vendor banner with "User :
		// Administrator" on screen. A menu screen returns a session with i_PDUTYPE set to AP79. A
		// command-line screen returns one with i_PDUTYPE set to 3 once a prompt is known, either
		// from the default prompt list or by provoking repeated prompts. The method returns null
		// after disconnecting on timeout, a refused login or an exception.
		long lastreadtime =0;
		long currenttimemillis=System.currentTimeMillis();
        int len = 0;
        TelnetWrapper ttclient = new TelnetWrapper();
		try {
			ttclient.connect(mHost,mPort,mTimeOut);
			ttclient.waitfor(mUfield);
			ttclient.send(mUserName);
			ttclient.waitfor(mPfield);
			ttclient.send(mPassword);
		
		
			StringBuffer sb_buff = new StringBuffer();
            byte[] readBuf = new byte[8192];
            lastreadtime = System.currentTimeMillis();
            
            // lastreadtime is not refreshed in this outer loop, and a non-positive read is reset
            // to 0. So only the timeout counted from the login, a return or an exception ends the
            // loop.
            while(len >= 0 && System.currentTimeMillis() - lastreadtime < mTimeOut )
            {
            	len = ttclient.read(readBuf);
            	
                if(len > 0){
                	sb_buff.append(new String(readBuf, 0, len));
                	if(sb_buff.toString().indexOf(connInfo.getLogin()) > -1)
                    {
                    	throw new IOException("Invalid login!");
                    }
                    
                    if(sb_buff.toString().indexOf(connInfo.getPwdfield()) > -1){
                    	throw new IOException("Invalid login!");
                    }
                    
                    // Menu screen, identified by its navigation help line; no prompt is set on the
                    // wrapper on this path.
                    if(sb_buff.toString().indexOf("American Power Conversion") > -1
                    		&& sb_buff.toString().indexOf("<ESC>- Main Menu, <ENTER>- Refresh, <CTRL-L>- Event Log") > -1
                    		&& sb_buff.toString().indexOf("User : Administrator") > -1) {
                    	i_PDUTYPE = AP79;
                    	strLoginMsg = sb_buff.toString();  
                    	connInfo = new ConnectionInfo(mHost, mPort, mUserName, mPassword, mUfield, mPfield);
                    	TelnetInterface telhandler = new TelnetInterface(connInfo, mTimeOut);
                    	telhandler.setTelnetHandler(ttclient);
                    	telhandler.setOpened(true);
                    	this.managementInterface = telhandler;
                    	return telhandler;
                    }
                    
                    // Command-line screen: the default prompts are tried first as suffixes of the
                    // whole buffer.
                    if(sb_buff.toString().indexOf("American Power Conversion") > -1
                    		&& sb_buff.toString().indexOf("Type ? for command listing") > -1
                    		&& sb_buff.toString().indexOf("User : Administrator") > -1) {
                		String PromptTF = "";
                		if (this.checkPrompt(sb_buff.toString(),DEFAULT_PROMPT_CLI)) {PromptTF = DEFAULT_PROMPT_CLI;}
                		if (this.checkPrompt(sb_buff.toString(),DEFAULT_PROMPT_LONG)) {PromptTF = DEFAULT_PROMPT_LONG;}
                		if (this.checkPrompt(sb_buff.toString(),DEFAULT_PROMPT_SHORT)) {PromptTF = DEFAULT_PROMPT_SHORT;}
                		
                		// Every default prompt is longer than one character, so this test means
                		// one of them matched.
                		if(PromptTF.length() > 1){
                			i_PDUTYPE = 3;
                			strLoginMsg = sb_buff.toString(); 
                			ttclient.setPrompt(PromptTF);
                			connInfo = new ConnectionInfo(mHost, mPort, mUserName, mPassword, mUfield, mPfield);
                			TelnetInterface telhandler = new TelnetInterface(connInfo, mTimeOut);
                			telhandler.setTelnetHandler(ttclient);
                			telhandler.setOpened(true);
                			this.managementInterface = telhandler;
                			return telhandler;
                		}
                		
                		// i_PDUTYPE may still be 3 from an earlier call on this object. In that
                		// case no nudge is sent and the outer loop just waits for more text or the
                		// timeout.
                		if (i_PDUTYPE != 3) {
                			ttclient.send("\r") ;
    						int i_retry = 2;
    						try {
    							Thread.sleep(50);
    						} catch (InterruptedException e) {
    						}
    						
    						// This loop shares lastreadtime with the outer one, so when it times
    						// out the outer test also fails and the timeout exception follows.
    						while(System.currentTimeMillis() - lastreadtime < mTimeOut )
    						{
    							for(len = ttclient.read(readBuf); len > 0; len = ttclient.read(readBuf))
    							{
    								lastreadtime = System.currentTimeMillis();
    								sb_buff.append(new String(readBuf, 0, len));  
    								if(sb_buff.toString().indexOf(connInfo.getLogin()) > -1)
    								{
    									throw new IOException("Invalid login!");
    								}
    								
    								if(sb_buff.toString().indexOf(connInfo.getPwdfield()) > -1){
    									throw new IOException("Invalid login!");
    								}
    								
    								// Same prompt probing as in getTELCLIHandler: the last line is
    								// accepted once it has occurred i_retry times.
    								if ( i_retry >= 2 && (PromptTF = CheckPrompt(sb_buff.toString(),i_retry)).length() > 0)
    								{
    									System.out.println("Spend time : " + (System.currentTimeMillis() - currenttimemillis));
    									i_PDUTYPE = 3;
    									strLoginMsg = sb_buff.toString(); 
    									ttclient.setPrompt(PromptTF);
    									connInfo = new ConnectionInfo(mHost, mPort, mUserName, mPassword, mUfield, mPfield);
    									TelnetInterface telhandler = new TelnetInterface(connInfo, mTimeOut);
    									telhandler.setTelnetHandler(ttclient);
    									telhandler.setOpened(true);
    									this.managementInterface = telhandler;
    									return telhandler;
    								}
    								try {
    									Thread.sleep(10);
    								} catch (InterruptedException e) {
    								}
    							}
    
    							if(i_retry<4) {
    								ttclient.send("\r"); 
    								i_retry++;
    								try {
    									Thread.sleep(50);
    								} catch (InterruptedException e) {
    								}
    							}
    						}
                		}
                    }
                }
            	else
                {                    
                    len=0;
                }
            	try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
            }
            
            // Reached only when no banner matched in time; it is caught below, making the method
            // return null.
            throw new IOException("Wait Data Timeout");
		}
		catch(Exception e){
			System.out.println(e.getClass().toString());
			System.out.println(e.toString());
			if(ttclient != null){
				try {
					ttclient.disconnect();
				} catch (Exception e1) {
				}
			}
			return null;
		} 
	}
	
	protected SshShellInterface getSSHHandler() {
		// SSH counterpart of getTELHandler: it opens the menu-style shell, matches the same two
		// banners and sets i_PDUTYPE to AP79 or 3. No login-field check is made here. On timeout
		// or exception the shell is closed with "exit\r" and null is returned.
		connInfo = new ConnectionInfo(mHost, mPort, mUserName, mPassword);
		SshShellInterface sshh = new SshShellInterface(this.connInfo, this.mTimeOut);
		StringBuffer sb_buff = new StringBuffer();
        byte[] readBuf = new byte[8192];
        int len = 0;
        long lastreadtime = System.currentTimeMillis();
        try {
        	sshh.openformenu();
            
            // Unlike the Telnet variant, a negative read ends this loop directly and the timeout
            // exception is thrown. lastreadtime is set before the loop and refreshed only in the
            // prompt-probing loop.
            while(len >= 0 && System.currentTimeMillis() - lastreadtime < mTimeOut)
            {
            	len = sshh.read(readBuf);
            	if(len > 0) {
                	sb_buff.append(new String(readBuf, 0, len));
                	if(sb_buff.toString().indexOf("American Power Conversion") > -1
                			&& sb_buff.toString().indexOf("<ESC>- Main Menu, <ENTER>- Refresh, <CTRL-L>- Event Log") > -1
                			&& sb_buff.toString().indexOf("User : Administrator") > -1) {
            			i_PDUTYPE = AP79;
            			strLoginMsg = sb_buff.toString(); 
  						// connInfo is rebuilt with the Telnet field texts even on this SSH path;
  						// the session object itself becomes managementInterface.
  						connInfo = new ConnectionInfo(mHost, mPort, mUserName, mPassword, mUfield, mPfield);
  						managementInterface = sshh;
  						return sshh;
                	}
                	
                	if(sb_buff.toString().indexOf("American Power Conversion") > -1
                			&& sb_buff.toString().indexOf("Type ? for command listing") > -1
                			&& sb_buff.toString().indexOf("User : Administrator") > -1) {
                		String strPrompt = "";
                		if (this.checkPrompt(sb_buff.toString(),DEFAULT_PROMPT_CLI)) {strPrompt = DEFAULT_PROMPT_CLI;}
                		if (this.checkPrompt(sb_buff.toString(),DEFAULT_PROMPT_LONG)) {strPrompt = DEFAULT_PROMPT_LONG;}
                		if (this.checkPrompt(sb_buff.toString(),DEFAULT_PROMPT_SHORT)) {strPrompt = DEFAULT_PROMPT_SHORT;}
                		
                		if(strPrompt.length() > 1){
                			i_PDUTYPE = 3;
                			strLoginMsg = sb_buff.toString(); 
                			sshh.setPrompt(strPrompt);
                			connInfo = new ConnectionInfo(mHost, mPort, mUserName, mPassword, mUfield, mPfield);
                			managementInterface = sshh;
                			return sshh;
                		}
                		
                		if (i_PDUTYPE != 3) {

                			// No default prompt matched, so a carriage return is sent to make the
                			// prompt repeat, as in the Telnet path.
                			sshh.write("\r") ;

    						int i_retry = 2;
    						try {
    							Thread.sleep(50);
    						} catch (InterruptedException e) {
    						}
    						
    						while(System.currentTimeMillis() - lastreadtime < mTimeOut )
    						{
    							for(len = sshh.read(readBuf); len > 0; len = sshh.read(readBuf))
    							{
    								lastreadtime = System.currentTimeMillis();
    								sb_buff.append(new String(readBuf, 0, len));  
    								if ( i_retry >= 2 && (strPrompt = CheckPrompt(sb_buff.toString(),i_retry)).length() > 0)
    								{
    									i_PDUTYPE = 3;
    									strLoginMsg = sb_buff.toString(); 
    									sshh.setPrompt(strPrompt);
    									connInfo = new ConnectionInfo(mHost, mPort, mUserName, mPassword, mUfield, mPfield);
    									managementInterface = sshh;
    									return sshh;
    								}
    								try {
    									Thread.sleep(10);
    								} catch (InterruptedException e) {
    								}
    							}
    
    							if(i_retry<4) {
    								sshh.write("\r");
    								i_retry++;
    								try {
    									Thread.sleep(50);
    								} catch (InterruptedException e) {
    								}
    							}
    						}
                		}
                	}
                }
            	try {
					Thread.sleep(50);
				} catch (InterruptedException e1) {
				}
            }
            
            throw new IOException("Wait Data Timeout");
		}
		catch(Exception e){
			System.out.println(e.getClass().toString());
			System.out.println(e.toString());
			if(sshh != null){
				try {
					sshh.close("exit\r");
				} catch (Exception e1) {
				}
			}
			return null;
		} 
	}
	 
	protected SshShellInterface getSSHCLIHandler(){
		// Logs in over SSH with the password plus " -c" and relies on SshShellInterface.open to
		// reach the prompt. The login message it reports supplies the model and the outlet count.
		// It returns the session, also stored in managementInterface, or null after closing it on
		// any exception.
		connInfo = new ConnectionInfo(mHost, mPort, mUserName, mPassword+" -c");
		SshShellInterface sshhandler = new SshShellInterface(this.connInfo, this.mTimeOut);
		
		try {
			
			sshhandler.open();
			
	  		strLoginMsg = sshhandler.getLoginMsg();
			
	  		// Same model detection as in getTELCLIHandler: later matches overwrite earlier ones,
	  		// and no match leaves i_PDUTYPE unchanged.
	  		if(strLoginMsg.indexOf("Rack PDU AP79") > -1){
				i_PDUTYPE = AP79;
			}
	  		
	  		if(strLoginMsg.indexOf("Rack PDU AP89") > -1){
				i_PDUTYPE = AP89;
			}
	  		if(strLoginMsg.indexOf("Rack PDU AP86") > -1){
				i_PDUTYPE = AP86;
			}
			
			// Outletcount is taken from the banner; a non-numeric value throws, the session is
			// closed and null is returned.
			String rStr = getItemValue(strLoginMsg, "Outlets:", "\n");
			if (rStr != null){
				Outletcount = Integer.parseInt(rStr);
			}
			managementInterface = sshhandler;
			return sshhandler;
		}
		catch(Exception e){
			System.out.println(e.getClass().toString());
			System.out.println(e.toString());
			if(sshhandler != null){
				try {
					sshhandler.close("exit\r");
				} catch (Exception e1) {
					
				}
			}
		}
		return null;
	}

	//Test Connect
	public int  TestConnect(){
		// Result of the probe. It stays UNKNOWNERR when the timeout passes without a recognised
		// banner, and becomes 1 for an administrator login. A recognised banner without "User :
		// Administrator" gives NOTPDU, Telnet login fields reappearing give AUTHENTICATION_FAIL,
		// and a thrown exception gives a mapped code.
		int code = UNKNOWNERR;
		
		SshShellInterface sshh = null;
		TelnetWrapper ttclient = null;
		byte[] readBuf = null;
		long currenttimemillis=System.currentTimeMillis();
        try{
        	if(mContype == CONNECTTYPE_SSH) {
        		connInfo = new ConnectionInfo(mHost, mPort, mUserName, mPassword);
    			sshh = new SshShellInterface(connInfo, mTimeOut);
    			sshh.openformenu();
    			StringBuffer sb_buff = new StringBuffer();
                readBuf = new byte[8192];
                int len = 0;
                // Bounded by the time since the method started, not since the last data arrived.
                while(System.currentTimeMillis() - currenttimemillis < mTimeOut ){
                	len = sshh.read(readBuf);
                    if(len > 0){
                      	sb_buff.append(new String(readBuf, 0, len));
                      	// Accepts either the menu help line or the command-line hint, each only
                      	// together with the vendor banner text.
                      	if(sb_buff.toString().indexOf("American Power Conversion") > -1 && 
                      			(sb_buff.toString().indexOf("<ESC>- Main Menu, <ENTER>- Refresh, <CTRL-L>- Event Log") > -1 ||
                      					sb_buff.toString().indexOf("Type ? for command listing") > -1))
                        {
                        	if(sb_buff.toString().indexOf("User : Administrator") > -1){
                        		// Leaves the session before closing: the menu gets the '4' key
                        		// that getMac sends after backing out of its submenus, and the
                        		// command line gets "exit".
                        		if(sb_buff.toString().indexOf("<ESC>- Main Menu, <ENTER>- Refresh, <CTRL-L>- Event Log") > -1) {
                        			sshh.write("4\r");
                        		}else {
                        			sshh.write("exit\r");
                        		}
                        		
                        		// logged in as administrator
                        		code = 1;
                        		break;
                        		
                        	}else{
                        		code = NOTPDU;
                        		break;
                        	}
                       }
                    }
                    try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
                }	
        	} else if(mContype == CONNECTTYPE_TELNET) {         
        		// Telnet: logs in with the plain password, waiting for each field text in turn.
        		ttclient = new TelnetWrapper();
    			ttclient.connect(mHost,mPort,mTimeOut);
			
    			ttclient.waitfor(mUfield);
		
    			ttclient.send(mUserName);
		
    			ttclient.waitfor(mPfield);
		
    			ttclient.send(mPassword);
		
    			StringBuffer sb_buff = new StringBuffer();
    			readBuf = new byte[8192];
    			int len = 0;

    			while(System.currentTimeMillis() - currenttimemillis < mTimeOut){
    				len = ttclient.read(readBuf);
    				if(len > 0){
    					sb_buff.append(new String(readBuf, 0, len));  
    					// The login or password field reappearing means the credentials were
    					// refused.
    					if(sb_buff.toString().indexOf(connInfo.getLogin()) > -1)
    					{
    						code = AUTHENTICATION_FAIL;
    						break;
    					}
    					
    					if(sb_buff.toString().indexOf(connInfo.getPwdfield()) > -1){
    						code = AUTHENTICATION_FAIL;
        					break;
    					}
                    	
                    	if(sb_buff.toString().indexOf("American Power Conversion") > -1 && 
                          			(sb_buff.toString().indexOf("<ESC>- Main Menu, <ENTER>- Refresh, <CTRL-L>- Event Log") > -1 ||
                          					sb_buff.toString().indexOf("Type ? for command listing") > -1))
                    	{
                    		if(sb_buff.toString().indexOf("User : Administrator") > -1){
                    			if(sb_buff.toString().indexOf("<ESC>- Main Menu, <ENTER>- Refresh, <CTRL-L>- Event Log") > -1) {
                    				ttclient.send("4\r");
                    			}else {
                    				ttclient.send("exit\r");
                    			}
                    			// logged in as administrator
                    			code = 1;
                    			break;
                    			
                    		}else{
                    			code = NOTPDU;
                    			break;
                           	}
                    
                    	}
    				}
    				try {
    					Thread.sleep(50);
    				} catch (InterruptedException e) {
    				}
    			}
        	}
        } catch (Exception e) {
        	System.out.println(e.getClass().toString());
        	System.out.println(e.toString());
        	String strException = e.getMessage();
        	if(strException == null) strException="";
        	
        	// The first matching phrase wins, so order matters: a message containing both
        	// "timeout" and "access denied" gives CONNECTION_TIMEOUT. Here "command" maps to
        	// NOTPDU, whereas the outlet operations map it to COMMAND_FAIL.
        	if(strException.toLowerCase().indexOf("timeout") > -1){
				code = CONNECTION_TIMEOUT;	
			} else if(strException.toLowerCase().indexOf("connection refused: connect") > -1){
				code = CONNECTION_REFUSED;	
			} else if(strException.toLowerCase().indexOf("no route to host") > -1){
				code = CONNECTION_NOROUTE;	
			} else if(strException.toLowerCase().indexOf("java.net.socketexception") > -1){
				code = CONNECTION_ABORT;	
			} else if(strException.toLowerCase().indexOf("access denied") > -1){
				code = AUTHENTICATION_FAIL;	
			} else if(strException.toLowerCase().indexOf("invalid login!") > -1){
				code = AUTHENTICATION_FAIL;	
			} else if(strException.toLowerCase().indexOf("login failed") > -1){
				code = AUTHENTICATION_FAIL;	
			} else if(strException.toLowerCase().indexOf("command") > -1){
				code = NOTPDU;	
			} else {
				code = UNKNOWNERR;
			}
        } finally{
        	if (ttclient != null) {
        		try {
        			ttclient.disconnect();
        		} catch (Exception e1) {
        		}
        	}
        	if(sshh != null){
            	try {
            		sshh.close("exit\r");
            	} catch (Exception e) {
        		}
        	}
        }
                
        return code;
	}
	
	private boolean isSupervisor() throws IOException{
		// Sends "list" through managementInterface and looks for a line of three ':'-separated
		// fields whose middle field is mUserName. The user counts as supervisor when the third
		// field lists as many comma-separated entries as Outletcount. For example, with
		// Outletcount 4, a line "x: bob: 1,2,3,4" for user bob gives true and "x: bob: 1,2" gives
		// false. If no line matches, an IOException is thrown.
		byte[] cmdBuff = "list\r".getBytes();
		String str_execute = "";
		StringReader strread2 = null;
		BufferedReader bufread2 = null;
		String szPrompt = "";
		try {
			str_execute = new String(managementInterface.sendRequest(cmdBuff));
			strread2 = new StringReader(str_execute.trim());
			bufread2 = new BufferedReader(strread2);
			
			while(bufread2.ready()){
				String line = bufread2.readLine();
				String[] szArray;
				if (line == null) {
					break;
				}
				szPrompt = managementInterface.GetPrompt();
				// The long prompt can contain a user name, as in "Administrator@apc>", so prompt
				// lines are skipped before the user-name test.
				if ((szPrompt != null && szPrompt.length() > 0) && (line.indexOf(szPrompt.trim()) > -1)){
					continue;
				}
				
				// indexOf > 0 requires the name to appear after the start of the line, so a line
				// beginning with the name is not considered.
				if((line.indexOf(mUserName)>0)){
					szArray = line.split(":");
					if(szArray != null && szArray.length == 3 && szArray[1].trim().equals(mUserName)){
						String[] sz1 = szArray[2].trim().split(",");
						if(sz1.length == Outletcount)
							return true;
						else 
							return false;
					}
				}
			}
			throw new IOException("Execute command failed!");
		}
		catch (Exception e) {
			System.out.println(e.getClass().toString());
			System.out.println(e.toString());
        	// Every failure, including the no-match exception above, is rethrown wrapped in a new
        	// IOException.
        	throw new IOException(e);
    	}finally{
    		if (bufread2 != null) {
				try {
					bufread2.close();
				} catch (IOException e) {			
				}
				bufread2 = null;
			}
			if (strread2 != null) {
				try {
					strread2.close();
				} catch (Exception e) {
				}
				strread2 = null;
			}
		}		
	}	
	
	private boolean checkcommand(String sz_command){
		// A response containing any of these six error codes counts as a failed command; anything
		// else, including an empty response, counts as success.
		if(sz_command.indexOf("E100") > -1) return false;
		if(sz_command.indexOf("E101") > -1) return false;
		if(sz_command.indexOf("E102") > -1) return false;
		if(sz_command.indexOf("E103") > -1) return false;
		if(sz_command.indexOf("E104") > -1) return false;
		if(sz_command.indexOf("E200") > -1) return false;
		return true;
	}
		
	public Hashtable DelayPowerOperation(String Operation, String sz_Outlets_CMD,int time){
		/*
		 * sz_Outlets_CMD is a comma separated list of outlet ids:
		 * "01" + 12 digit MAC + 2 digit hex outlet number
		 */
		int Error_Code = UNKNOWNERR;
		
		// A zero delay is handed to PowerOperation with the matching immediate verb. Because
		// OP_DELAYREBOOT equals OP_REBOOT, either reboot string lands in the third test.
		if(time == 0){
			if(Operation.equals(OP_DELAYON)){
				return PowerOperation(OP_ON,sz_Outlets_CMD);
			}
			if(Operation.equals(OP_DELAYOFF)){
				return PowerOperation(OP_OFF,sz_Outlets_CMD);
			}
			if(Operation.equals(OP_DELAYREBOOT)){
				return PowerOperation(OP_REBOOT,sz_Outlets_CMD);
			}
		}
		
		// Precondition: the first id has at least 14 characters, and characters 2 to 13 are the
		// MAC used to rebuild ids from the status listing. This line is outside the try, so a
		// shorter id throws to the caller.
		String strMac = sz_Outlets_CMD.split(",")[0].substring(2, 14);
		Hashtable hash_OutletStatus = new Hashtable();
		
		String strSendData = "";
		
		String str_execute = "";
		String set_execute = "";
		TelnetInterface telhandler = null;
		SshShellInterface sshhandler = null;
		// Opens a fresh command-line session for each call; the handler also replaces
		// managementInterface.
		try{
			if(mContype == CONNECTTYPE_SSH) 
				sshhandler = getSSHCLIHandler();
			 else 
				telhandler = getTELCLIHandler();
			
			// Only the handler matching mContype is tried, and its failure ends the call with
			// null.
			if(telhandler == null && sshhandler == null) return null;
			
			String cmd = getCommandFormat(sz_Outlets_CMD);
			
			// Step one configures the delay for the selected outlets. For example, OP_DELAYOFF
			// with outlets 2 and 4 and time 15 sends "poweroffdelay 2,4:15".
			if(Operation.equals(OP_DELAYON)){
				strSendData = CONF_ONDELAY + cmd + ":" + time + "\r";
			}else if(Operation.equals(OP_DELAYOFF)){
				strSendData = CONF_OFDELAY + cmd + ":" + time + "\r";
			} else if(Operation.equals(OP_DELAYREBOOT)){
				strSendData = CONF_REBOOTDURATION + cmd + ":" + time + "\r";
			}
			
			if(mContype == CONNECTTYPE_SSH) 
				set_execute = new String(sshhandler.sendRequest(strSendData.getBytes()));
			else 
				set_execute = new String(telhandler.sendRequest(strSendData.getBytes()));
			
			// A refused delay setting stops here and closes the session, so the power verb is not
			// sent.
			if(this.checkcommand(set_execute) == false){
				if(telhandler != null)
					telhandler.close("exit");
				if(sshhandler!= null)
					sshhandler.close("exit\r");
				
				return null;
			}
			
			// Step two issues the delayed verb itself with the same outlet list.
			strSendData = Operation +cmd+ "\r";
			if(mContype == CONNECTTYPE_SSH) 
				set_execute = new String(sshhandler.sendRequest(strSendData.getBytes()));
			else 
				set_execute = new String(telhandler.sendRequest(strSendData.getBytes()));
			
			if(this.checkcommand(set_execute) == false){
				if(telhandler != null)
					telhandler.close("exit");
				if(sshhandler!= null)
					sshhandler.close("exit\r");
				
				return null;
			}
			
			// Step three reads the status listing; the session is closed before the text is
			// parsed.
			String szPrompt;
			if(mContype == CONNECTTYPE_SSH) {
				str_execute = new String(sshhandler.sendRequest("status\r".getBytes()));
				szPrompt = sshhandler.GetPrompt();
			}
			else {
				str_execute = new String(telhandler.sendRequest("status\r".getBytes()));
				szPrompt = telhandler.GetPrompt();
			}
			
			if(telhandler != null)
				telhandler.close("exit");
			if(sshhandler!= null)
				sshhandler.close("exit\r");
						
			StringReader strread = new StringReader(str_execute.trim());
			BufferedReader bufread = new BufferedReader(strread);
			
			while (bufread.ready())
			{
				String line = bufread.readLine();
				String[] szArray;
				
				if (line == null) {
					break;
				}
				
				// Prompt lines and blank lines carry no outlet data.
				if ((szPrompt != null && szPrompt.length() > 0) && (line.indexOf(szPrompt.trim()) > -1)){
					continue;
				}
				
				if(line.trim().length() < 1 || line.trim().equals("\r\n")){
					continue;
				}
				
				// An outlet line splits into three fields: number, state and name; other lines are
				// ignored. For example, " 3: On : Web" with MAC text M gives key "01" + M + "03"
				// and value 8, and outlet 12 becomes hex "c", padded to "0c".
				szArray = line.split(":");
				if(szArray != null && szArray.length == 3)
				{
					int outlet_num = Integer.parseInt(szArray[0].trim());
					int outlet_status = 0;
					
					String temp = Integer.toHexString(outlet_num);
					String strCMD;
					
					if (temp.length() == 1) strCMD = "01" + strMac.replace(" ","") + "0" + temp;
					else strCMD = "01" + strMac.replace(" ","") + temp;
					
					// State codes here are 8 for on, 0 for off, and 16 when the state holds '*'
					// after its first character, as in "On*"; any other state also gives 0.
					if(szArray[1].trim().equalsIgnoreCase("on")){
						outlet_status = 8;
					}else if(szArray[1].trim().equalsIgnoreCase("off")){
						outlet_status = 0;
					}else if (szArray[1].trim().indexOf("*") > 0){
						outlet_status = 16;
					}
					
					hash_OutletStatus.put(strCMD,outlet_status);
				}
			}	
			
			return hash_OutletStatus;
		}catch (Exception e) {		
			if(telhandler != null)
				telhandler.close("exit");
			if(sshhandler!= null)
				sshhandler.close("exit\r");
			System.out.println(e.getClass().toString());
			System.out.println(e.toString());
			
			String strException = e.getMessage();
        	if(strException == null) strException="";
        	
        	// The message is classified with the same phrase table as TestConnect, but the method
        	// returns null either way. The code only decides whether that happens here or after
        	// the closes below.
        	if(strException.toLowerCase().indexOf("timeout") > -1){
				Error_Code = CONNECTION_TIMEOUT;	
			} else if(strException.toLowerCase().indexOf("connection refused: connect") > -1){
				Error_Code = CONNECTION_REFUSED;	
			} else if(strException.toLowerCase().indexOf("no route to host") > -1){
				Error_Code = CONNECTION_NOROUTE;	
			} else if(strException.toLowerCase().indexOf("java.net.socketexception") > -1){
				Error_Code = CONNECTION_ABORT;	
			} else if(strException.toLowerCase().indexOf("access denied") > -1){
				Error_Code = AUTHENTICATION_FAIL;	
			} else if(strException.toLowerCase().indexOf("invalid login!") > -1){
				Error_Code = AUTHENTICATION_FAIL;	
			} else if(strException.toLowerCase().indexOf("login failed") > -1){
				Error_Code = AUTHENTICATION_FAIL;	
			} else if(strException.toLowerCase().indexOf("command") > -1){
				Error_Code = COMMAND_FAIL;	
			} else {
				Error_Code = UNKNOWNERR;
			}
        	if(Error_Code != UNKNOWNERR){
        		return null;
        	}
		}
		
		// Reached only from the catch when the message matched no phrase.
		if(telhandler != null)
			telhandler.close("exit");
		if(sshhandler!= null)
			sshhandler.close("exit\r");
		
		return null;
	}

	public int Rename(String sz_Outlets_CMD,String newname){
		// Renames one outlet through managementInterface, opening it first if it is not connected.
		// It returns 1 on success. COMMAND_FAIL covers a bad id, a line break in the name or an
		// error code in the response; otherwise a code is mapped from the exception message.
		int Error_Code = UNKNOWNERR;
		String str_execute = "";
		
		String sz_CMD = "";
		
		// Only a single full 16-character id is accepted, so a comma-separated list is refused
		// here.
		if (sz_Outlets_CMD.length() != 16){
			return COMMAND_FAIL;
		}
		
		// a line break in the name would start another CLI command
		if (newname != null && (newname.indexOf('\r') > -1 || newname.indexOf('\n') > -1)){
			return COMMAND_FAIL;
		}
			
		// The last two hex digits become the decimal outlet number. For example, an id ending "0a"
		// with name "Web" sends "name 10 Web\r".
		sz_CMD = "name "+String.valueOf(Integer.parseInt(sz_Outlets_CMD.substring(14, 16),16))+ " "+ newname + "\r";
		
		try{
			if(!managementInterface.getConstatus())	managementInterface.open();
			
			byte[] execute = sz_CMD.getBytes();
			str_execute = new String(managementInterface.sendRequest(execute));
			
			if(this.checkcommand(str_execute) == false ){
				return COMMAND_FAIL;
			}
			return 1;
		}catch (Exception e) {
			System.out.println(e.getClass().toString());
			System.out.println(e.toString());
			
			String strException = e.getMessage();
        	if(strException == null) strException="";
        	
        	if(strException.toLowerCase().indexOf("timeout") > -1){
				Error_Code = CONNECTION_TIMEOUT;	
			} else if(strException.toLowerCase().indexOf("connection refused: connect") > -1){
				Error_Code = CONNECTION_REFUSED;	
			} else if(strException.toLowerCase().indexOf("no route to host") > -1){
				Error_Code = CONNECTION_NOROUTE;	
			} else if(strException.toLowerCase().indexOf("java.net.socketexception") > -1){
				Error_Code = CONNECTION_ABORT;	
			} else if(strException.toLowerCase().indexOf("access denied") > -1){
				Error_Code = AUTHENTICATION_FAIL;	
			} else if(strException.toLowerCase().indexOf("invalid login!") > -1){
				Error_Code = AUTHENTICATION_FAIL;	
			} else if(strException.toLowerCase().indexOf("login failed") > -1){
				Error_Code = AUTHENTICATION_FAIL;	
			} else if(strException.toLowerCase().indexOf("command") > -1){
				Error_Code = COMMAND_FAIL;	
			} else {
				Error_Code = UNKNOWNERR;
			}
		} finally{
			// close is called after every path, including the early returns inside the try.
			managementInterface.close("exit");
		}
		
		return Error_Code;
	}
			
	//Power Operation
	public Hashtable PowerOperation(String Operation, String sz_Outlets_CMD){
		/*
		 * sz_Outlets_CMD is a comma separated list of outlet ids:
		 * "01" + 12 digit MAC + 2 digit hex outlet number
		 */
		int Error_Code = UNKNOWNERR;
		// Opens a fresh command-line session and sends Operation followed by the formatted outlet
		// list. It then reads "status" and returns a Hashtable from rebuilt outlet id to state
		// code. It returns null when the reply carries an error code or an exception is caught.
		// The first id must have at least 14 characters, since characters 2 to 13 are taken as the
		// MAC here, outside the try.
		String strMac = sz_Outlets_CMD.split(",")[0].substring(2, 14);
		String strSendData = "";
		String str_execute = "";
		String szPrompt = "";
		
		Hashtable hash_OutletStatus = new Hashtable();
		
		TelnetInterface telhandler = null;
		SshShellInterface sshhandler = null;
		try{
			if(mContype == CONNECTTYPE_SSH) 
				sshhandler = getSSHCLIHandler();
			 else 
				telhandler = getTELCLIHandler();
			szPrompt = managementInterface.getLoginMsg();
			String cmd = getCommandFormat(sz_Outlets_CMD);
			// For example, OP_OFF with ids for outlets 1 to 9 on a 16-outlet unit sends "off
			// 1-9\r", since nine ids exceed half the outlets and are compressed into a range.
			strSendData = Operation + cmd + "\r";

			if(mContype == CONNECTTYPE_SSH) 
				str_execute = new String(sshhandler.sendRequest(strSendData.getBytes()));
			else 
				str_execute = new String(telhandler.sendRequest(strSendData.getBytes()));
				
			// An error code in the reply closes the session and yields null without reading the
			// status.
			if(this.checkcommand(str_execute) == false ){
				if(telhandler != null)
					telhandler.close("exit");
				if(sshhandler!= null)
					sshhandler.close("exit\r");
						
				return null;
			}

			String strStatusCMD = "status\r";
			
			// The status listing is read over the same session, and its prompt is fetched so
			// prompt lines can be skipped while parsing.
			if(mContype == CONNECTTYPE_SSH) {
				str_execute = new String(sshhandler.sendRequest(strStatusCMD.getBytes()));
				szPrompt = sshhandler.GetPrompt();
			}
			else {
				str_execute = new String(telhandler.sendRequest(strStatusCMD.getBytes()));
				szPrompt = telhandler.GetPrompt();
			}
			
			
			// The session is closed before parsing; only the captured text is used below.
			if(telhandler != null)
				telhandler.close("exit");
			if(sshhandler!= null)
				sshhandler.close("exit\r");
		
			StringReader strread = new StringReader(str_execute.trim());
			BufferedReader bufread = new BufferedReader(strread);
			
			while (bufread.ready())
			{
				String line = bufread.readLine();
				String[] szArray;
				
				if (line == null) {
					break;
				}
				
				if ((szPrompt != null && szPrompt.length() > 0) && (line.indexOf(szPrompt.trim()) > -1)){
					continue;
				}
				
				if(line.trim().length() < 1 || line.trim().equals("\r\n")){
					continue;
				}
				
				szArray = line.split(":");
				if(szArray != null && szArray.length == 3)
				{
					// Outlet numbers are turned back into ids: the number is converted to hex and
					// padded to two digits, then placed after "01" and the MAC with spaces
					// removed.
					int outlet_num = Integer.parseInt(szArray[0].trim());
					int outlet_status = 0;
					
					String temp = Integer.toHexString(outlet_num);
					String strCMD;
					if (temp.length() == 1) strCMD = "01" + strMac.replace(" ","") + "0" + temp;
					else strCMD = "01" + strMac.replace(" ","") + temp;
					
					// Same state codes as in DelayPowerOperation: 8 for on, 0 for off, 16 for a
					// starred state, and 0 otherwise.
					if(szArray[1].trim().equalsIgnoreCase("on")){
						outlet_status = 8;
					}else if(szArray[1].trim().equalsIgnoreCase("off")){
						outlet_status = 0;
					}else if (szArray[1].trim().indexOf("*") > 0){
						outlet_status = 16;
					}
					
					hash_OutletStatus.put(strCMD,outlet_status);
				}
			}	
			
			return hash_OutletStatus;
		}catch (Exception e) {
			// Closes whatever managementInterface holds, which the handler set to the session used
			// above if its login succeeded.
			managementInterface.close("exit\r");
			System.out.println(e.getClass().toString());
			System.out.println(e.toString());
			
			String strException = e.getMessage();
        	if(strException == null) strException="";
        	
        	if(strException.toLowerCase().indexOf("timeout") > -1){
				Error_Code = CONNECTION_TIMEOUT;	
			} else if(strException.toLowerCase().indexOf("connection refused: connect") > -1){
				Error_Code = CONNECTION_REFUSED;	
			} else if(strException.toLowerCase().indexOf("no route to host") > -1){
				Error_Code = CONNECTION_NOROUTE;	
			} else if(strException.toLowerCase().indexOf("java.net.socketexception") > -1){
				Error_Code = CONNECTION_ABORT;	
			} else if(strException.toLowerCase().indexOf("access denied") > -1){
				Error_Code = AUTHENTICATION_FAIL;	
			} else if(strException.toLowerCase().indexOf("invalid login!") > -1){
				Error_Code = AUTHENTICATION_FAIL;	
			} else if(strException.toLowerCase().indexOf("login failed") > -1){
				Error_Code = AUTHENTICATION_FAIL;	
			} else if(strException.toLowerCase().indexOf("command") > -1){
				Error_Code = COMMAND_FAIL;	
			} else {
				Error_Code = UNKNOWNERR;
			}
        	if(Error_Code != UNKNOWNERR){
        		return null;
        	}
		}
		
		if(telhandler != null)
			telhandler.close("exit");
		if(sshhandler!= null)
			sshhandler.close("exit\r");
		
		return null;
	}
	
	/**
     * This function is to get PDU Information
     * @return
     * */
	public APCDeviceInfo getAPCPDU(){
		
		// At most two attempts are made. A failed step uses continue, which jumps to the loop
		// test, so the first failure leads to one retry. A successful pass sets nloop to 10 to
		// stop.
		int nloop = 0;
		// Status -3, the value of CONNECTION_REFUSED, is reported if both attempts fail without an
		// exception that maps to another code.
		APCDeviceInfo Information = new APCDeviceInfo("","","",-3,null);
		Vector Outlets = new Vector();
		String unitid = "";
		String szResult = "";
		String szModelName ="";
		String szPrompt = "";
		
		String[] Devices = null;
		
		byte[] cmdBuff = null;
		
	    StringReader strread2 = null; 
	    BufferedReader bufread2 = null;
	    
	    String strTemp = "";
	    
	    String mac = "";
	    
		byte[] readBuf = null;
		
		do{
			try {				
				if(mContype == CONNECTTYPE_TELNET){
					// Telnet logs in first with the menu-aware handler, so that i_PDUTYPE tells
					// which screen the device shows.
					TelnetInterface lTHandler = this.getTELHandler();
					if(lTHandler == null) {
						continue;
					}
					
					// Menu model: the MAC is read by walking the menu, the menu is left, and a
					// second login on the command line follows, whose banner lists the unit ID and
					// the outlets.
					if(i_PDUTYPE == AP79){
						mMac = getMac(lTHandler.getTelnetHandler());
						lTHandler.close("exit");
						if(mMac == null || mMac.length() <= 1)
							continue;
						
						lTHandler = this.getTELCLIHandler();
						if(lTHandler == null) {
							continue;
						}
						
						// The text after the model name up to the next space completes the model
						// string. Devices is created only here, so without it the outlet parsing
						// below throws and the catch handles it.
						strTemp = getItemValue(strLoginMsg, "Rack PDU AP79", " ");
						if(strTemp != null){
							szModelName = "AP79" + strTemp;
							Devices = new String[this.Outletcount];
						}
						
			    		strTemp = strLoginMsg;
						strread2 = new StringReader(strTemp.trim());
						bufread2 = new BufferedReader(strread2);
						
						while(bufread2.ready()){
							String line = bufread2.readLine();
							String[] szArray;
							if (line == null) {
								break;
							}
							szPrompt = lTHandler.GetPrompt();
							if ((szPrompt != null && szPrompt.length() > 0) && (line.indexOf(szPrompt.trim()) > -1)){
								continue;
							}
							if(line.trim().length() < 1 || line.trim().equals("\r\n")){
								continue;
							}
							szArray = line.split(":");
							// "Unit ID:" lines split into exactly two fields; a value containing
							// ':' would give more fields and not match.
							if(szArray != null && szArray.length == 2 && line.indexOf("Unit ID:") > -1){
								unitid = szArray[1].trim();
								continue;
							}
																
							// Outlet lines of the form "number: state: name" fill Devices at
							// number minus one, stored as "state:name".
							if(szArray != null && szArray.length == 3){
								int lnum = Integer.parseInt(szArray[0].trim()) -1;
								Devices[lnum] = szArray[1].trim() + ":" +szArray[2].trim();
							}
						}
						
						lTHandler.close("exit");
						
						mac = mMac;
						// The unit itself is keyed with outlet byte "00", and each outlet with its
						// own hex number.
						String strCMD = "01" + mac.replace(" ","") + "00";
						// Every slot from 1 to Outletcount must have been filled; an empty slot
						// throws and the attempt ends in the catch.
						for(int i=0 ; i < Devices.length ; i++){
							int status = -2;
							String[] r = Devices[i].split(":");
							String sztemp = r[1];
							String temp = Integer.toHexString(i+1);
							String innerCMD = "";
							if (temp.length() == 1) innerCMD = "01" + mac.replace(" ","") + "0" + temp;
							else innerCMD = "01" + mac.replace(" ","") + temp;
							
							// Per-outlet status: 1 for on, -1 for off, 0 when the state has '*'
							// after its first character, and -2 for anything else.
							if(r[0].equalsIgnoreCase("on")) status =1;
							else if(r[0].equalsIgnoreCase("off")) status = -1;
							else if(r[0].indexOf("*") > 0) status = 0;							
							
							Outlets.add(new APCDeviceInfo(sztemp,innerCMD,szModelName,status,null));
						}
						
						Information = new APCDeviceInfo(unitid,strCMD,szModelName,1,Outlets);
						
						nloop = 10;
					}else if(i_PDUTYPE != AP89){
						cmdBuff = "about\r".getBytes();
						szResult = new String(lTHandler.sendRequest(cmdBuff));
						
						// Only the part before the network card section is kept; if that heading
						// is missing, substring(0, -1) throws and the catch handles it.
						szResult = szResult.substring(0, szResult.indexOf("Network Management Card"));
						
						mMac = getKeyValue(szResult,"MAC Address:");
						
						String strModel = getKeyValue(szResult,"Model Number:");
						
						// The model number can refine i_PDUTYPE for later calls on this object.
						if(strModel.indexOf("AP89") > -1){
							i_PDUTYPE = AP89;
						} else if (strModel.indexOf("AP86") > -1){
							i_PDUTYPE = AP86;
						}
						
						if(mMac != null && mMac.length() > 1){
							// The prompt is uppercased and cut after '@', so "Administrator@apc>"
							// becomes "APC>", and it is set on the session before appcli is sent.
							szPrompt = lTHandler.GetPrompt().toUpperCase();
							int iprompt_2;
							if((iprompt_2 = szPrompt.indexOf("@")) > -1) szPrompt = szPrompt.substring(iprompt_2 +1);
							lTHandler.setPrompt(szPrompt); 
							
							cmdBuff = "appcli\r".getBytes();
							
							// The appcli response replaces szResult and is parsed below like the
							// login banner, for the outlet count, unit ID and outlet lines.
							strTemp = new String(lTHandler.sendRequest(cmdBuff));
							
							// The session is closed as soon as appcli has answered; parsing works
							// only on the captured text.
							lTHandler.close("exit");
							szModelName = strModel;
							szResult = strTemp;
							
						}else{
							continue;
						}
						
						// Devices is sized from the "Outlets:" line here; without that line
						// Devices keeps any earlier array or stays null.
						String rStr = getItemValue(szResult, "Outlets:", "\n");
						if (rStr != null){
							Outletcount = Integer.parseInt(rStr);
							Devices = new String[this.Outletcount];
						}
						
						strread2 = new StringReader(szResult.trim());
						bufread2 = new BufferedReader(strread2);
						
						while(bufread2.ready()){
							String line = bufread2.readLine();
							String[] szArray;
							if (line == null) {
								break;
							}
							
							if ((szPrompt != null && szPrompt.length() > 0) && (line.indexOf(szPrompt.trim()) > -1)){
								continue;
							}
							
							if(line.trim().length() < 1 || line.trim().equals("\r\n")){
								continue;
							}
							
							szArray = line.split(":");
							if(szArray != null && szArray.length == 2 && line.indexOf("Unit ID:") > -1){
								unitid = szArray[1].trim();
								continue;
							}
							
							if(szArray != null && szArray.length == 3){
								int lnum = Integer.parseInt(szArray[0].trim()) -1;
								Devices[lnum] = szArray[1].trim() + ":" +szArray[2].trim();
							}
						}
						lTHandler.close("exit");
						
						mac = mMac;					
						String strCMD = "01" + mac.replace(" ","") + "00";
						for(int i=0 ; i < Devices.length ; i++){
							int status = -2;
							String[] r = Devices[i].split(":");
							String sztemp = r[1];
							String temp = Integer.toHexString(i+1);
							String innerCMD = "";
							if (temp.length() == 1) innerCMD = "01" + mac.replace(" ","") + "0" + temp;
							else innerCMD = "01" + mac.replace(" ","") + temp;
							
							if(r[0].equalsIgnoreCase("on")) status =1;
							else if(r[0].equalsIgnoreCase("off")) status = -1;
							else if(r[0].indexOf("*") > 0) status = 0;
							
							Outlets.add(new APCDeviceInfo(sztemp,innerCMD,szModelName,status,null));
						}
						
						Information = new APCDeviceInfo(unitid,strCMD,szModelName,1,Outlets);
						
						nloop = 10;
					}
				} else {
					// The SSH path mirrors the Telnet one: a menu login for detection and the MAC,
					// then the command line.
					SshShellInterface sshClient = this.getSSHHandler();
					if(sshClient == null ) {
						continue;
					}
					
					if(i_PDUTYPE == AP79){
						mMac = getMac(sshClient);
						// Closed without a command here, unlike the other close calls, which send
						// "exit".
						sshClient.close();
						
						if(mMac == null || mMac.length() <= 1)
							continue;
						
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
						}
						sshClient = this.getSSHCLIHandler();
						if(sshClient == null ) {
							continue;
						}
						
						strTemp = getItemValue(strLoginMsg, "Rack PDU AP79", " ");
						if(strTemp != null){
							szModelName = "AP79" + strTemp;
							Devices = new String[this.Outletcount];
						}
						
			    		strTemp = strLoginMsg;
						strread2 = new StringReader(strTemp.trim());
						bufread2 = new BufferedReader(strread2);
						
						while(bufread2.ready()){
							String line = bufread2.readLine();
							String[] szArray;
							if (line == null) {
								break;
							}
							szPrompt = sshClient.GetPrompt();
							if ((szPrompt != null && szPrompt.length() > 0) && (line.indexOf(szPrompt.trim()) > -1)){
								continue;
							}
							if(line.trim().length() < 1 || line.trim().equals("\r\n")){
								continue;
							}
							szArray = line.split(":");
							if(szArray != null && szArray.length == 2 && line.indexOf("Unit ID:") > -1){
								unitid = szArray[1].trim();
								continue;
							}
																
							if(szArray != null && szArray.length == 3){
								int lnum = Integer.parseInt(szArray[0].trim()) -1;
								Devices[lnum] = szArray[1].trim() + ":" +szArray[2].trim();
							}
						}
							
						// Before exit, up to three reads 15 ms apart take whatever output is still
						// pending on the session.
						readBuf = new byte[2048];
						
						for(int i = 0 ; i < 3 ; i++) {
    						
    						sshClient.read(readBuf);
    						
    						try {
    							Thread.sleep(15);
    						} catch (Exception e) {}
						}
    						
						sshClient.close("exit\r");
						
						mac = mMac;
						String strCMD = "01" + mac.replace(" ","") + "00";
						for(int i=0 ; i < Devices.length ; i++){
							int status = -2;
							String[] r = Devices[i].split(":");
							String sztemp = r[1];
							String temp = Integer.toHexString(i+1);
							String innerCMD = "";
							if (temp.length() == 1) innerCMD = "01" + mac.replace(" ","") + "0" + temp;
							else innerCMD = "01" + mac.replace(" ","") + temp;
							
							if(r[0].equalsIgnoreCase("on")) status =1;
							else if(r[0].equalsIgnoreCase("off")) status = -1;
							else if(r[0].indexOf("*") > 0) status = 0;							
							
							Outlets.add(new APCDeviceInfo(sztemp,innerCMD,szModelName,status,null));
						}
						
						Information = new APCDeviceInfo(unitid,strCMD,szModelName,1,Outlets);
						
						nloop = 10;
					}else if(i_PDUTYPE != AP89){
						cmdBuff = "about\r".getBytes();
						szResult = new String(sshClient.sendRequest(cmdBuff));

						szResult = szResult.substring(0, szResult.indexOf("Network Management Card"));
						
						mMac = this.getKeyValue(szResult,"MAC Address:");
						
						String strModel = this.getKeyValue(szResult,"Model Number:");
						
						if(strModel.indexOf("AP89") > -1){
							i_PDUTYPE = AP89;
						} else if (strModel.indexOf("AP86") > -1){
							i_PDUTYPE = AP86;
						}
						
						if(mMac != null && mMac.length() > 1){
							szPrompt = sshClient.GetPrompt().toUpperCase();
							int iprompt_2;
							if((iprompt_2 = szPrompt.indexOf("@")) > -1) szPrompt = szPrompt.substring(iprompt_2 +1);
							sshClient.setPrompt(szPrompt); 
							
							cmdBuff = "appcli\r".getBytes();
							
							strTemp = new String(sshClient.sendRequest(cmdBuff));
							
							sshClient.close("exit");
							szModelName = strModel;
							szResult = strTemp;
							
						}else{
							continue;
						}
						
						String rStr = getItemValue(szResult, "Outlets:", "\n");
						if (rStr != null){
							Outletcount = Integer.parseInt(rStr);
							Devices = new String[this.Outletcount];
						}
						
						strread2 = new StringReader(szResult.trim());
						bufread2 = new BufferedReader(strread2);
						
						while(bufread2.ready()){
							String line = bufread2.readLine();
							String[] szArray;
							if (line == null) {
								break;
							}
							
							if ((szPrompt != null && szPrompt.length() > 0) && (line.indexOf(szPrompt.trim()) > -1)){
								continue;
							}
							
							if(line.trim().length() < 1 || line.trim().equals("\r\n")){
								continue;
							}
							
							szArray = line.split(":");
							if(szArray != null && szArray.length == 2 && line.indexOf("Unit ID:") > -1){
								unitid = szArray[1].trim();
								continue;
							}
							
							if(szArray != null && szArray.length == 3){
								int lnum = Integer.parseInt(szArray[0].trim()) -1;
								Devices[lnum] = szArray[1].trim() + ":" +szArray[2].trim();
							}
						}
						
						sshClient.close("exit");
						
						mac = mMac;					
						String strCMD = "01" + mac.replace(" ","") + "00";
						for(int i=0 ; i < Devices.length ; i++){
							int status = -2;
							String[] r = Devices[i].split(":");
							String sztemp = r[1];
							String temp = Integer.toHexString(i+1);
							String innerCMD = "";
							if (temp.length() == 1) innerCMD = "01" + mac.replace(" ","") + "0" + temp;
							else innerCMD = "01" + mac.replace(" ","") + temp;
							
							if(r[0].equalsIgnoreCase("on")) status =1;
							else if(r[0].equalsIgnoreCase("off")) status = -1;
							else if(r[0].indexOf("*") > 0) status = 0;
							
							Outlets.add(new APCDeviceInfo(sztemp,innerCMD,szModelName,status,null));
						}
						
						Information = new APCDeviceInfo(unitid,strCMD,szModelName,1,Outlets);
						
						nloop = 10;
					}
				}
				
			}catch (Exception e) {
				System.out.println(e.getClass().toString());
				System.out.println(e.toString());
				
				String strException = e.getMessage();
	        	if(strException == null) strException="";
	        	
	        	// The same phrase table as in TestConnect sets the status. A message matching none
	        	// leaves the previous status, and since the catch does not set nloop, the attempt
	        	// may be retried.
	        	if(strException.toLowerCase().indexOf("timeout") > -1){
	        		Information.setStatus(CONNECTION_TIMEOUT);	
				} else if(strException.toLowerCase().indexOf("connection refused: connect") > -1){
					Information.setStatus(CONNECTION_REFUSED);
				} else if(strException.toLowerCase().indexOf("no route to host") > -1){
					Information.setStatus(CONNECTION_NOROUTE);	
				} else if(strException.toLowerCase().indexOf("java.net.socketexception") > -1){
					Information.setStatus(CONNECTION_ABORT);
				} else if(strException.toLowerCase().indexOf("access denied") > -1){
					Information.setStatus(AUTHENTICATION_FAIL);	
				} else if(strException.toLowerCase().indexOf("invalid login!") > -1){
					Information.setStatus(AUTHENTICATION_FAIL);	
				} else if(strException.toLowerCase().indexOf("login failed") > -1){
					Information.setStatus(AUTHENTICATION_FAIL);	
				} else if(strException.toLowerCase().indexOf("command") > -1){
					Information.setStatus(NOTPDU);	
				}
				managementInterface.close("exit");
			}
			
		}while(++nloop < 2);
		
		// Closes managementInterface once more after the loop, whichever path was taken.
		managementInterface.close("exit\r");
		return Information;		
	}
	
	protected String getMac(SshShellInterface ssh){
		// Walks the menu from the main screen to Network, then TCP/IP, and returns the text after
		// "MAC Address   :", or null on timeout or exception. The limit counts from the first
		// keystroke, because currentmillis is not refreshed in this variant.
		String esc_ch = "\033";
        byte[] readBuf = new byte[8192];
        int cbBuf = 0 ,i = 1;
        StringReader strread2 = null; 
        BufferedReader bufread2 = null;
        StringBuffer sb_buff2 = new StringBuffer();
        long currentmillis= System.currentTimeMillis();
        
        try {
			// State 1 waits for the Network menu and state 2 for the TCP/IP screen. The buffer is
			// cleared at each step so an earlier screen cannot satisfy the next test.
			ssh.write("2\r");	
			while(System.currentTimeMillis() - currentmillis < mTimeOut)
    		{
    			cbBuf = ssh.read(readBuf);
    			if(cbBuf > 0){
    				sb_buff2.append(new String(readBuf, 0, cbBuf));
    			}
    			
    			switch(i){
					case 0:{
						if (sb_buff2.toString().indexOf("<ESC>- Main Menu, <ENTER>- Refresh, <CTRL-L>- Event Log") > -1)
	    				{
	    					ssh.write("2\r");
	    					sb_buff2 = new StringBuffer();
	    					i = 1;
	    				}
						break;
					}
					case 1:{
						if( (sb_buff2.toString().indexOf("--- Network ---") > -1 ) && 
			      				(sb_buff2.toString().indexOf("1- TCP/IP") > -1 ) )
			    			{
			    				ssh.write("1\r");
			    				sb_buff2 = new StringBuffer();
			    				i = 2;
			    			}
						break;
					}
					case 2:{
						if((sb_buff2.toString().indexOf("---- TCP/IP ---") > -1) && 
		    					(sb_buff2.toString().indexOf("MAC Address   :") > -1))
		    			{
							strread2 = new StringReader(sb_buff2.toString());
							bufread2 = new BufferedReader(strread2);
							
							while(bufread2.ready()){
								String strTemp = bufread2.readLine();
								if (strTemp == null) {
									break;
								}
		    					
								if(strTemp.indexOf("MAC Address   :") > -1)
								{
									int j =  strTemp.indexOf("MAC Address   :");
									if(bufread2 != null){
										bufread2.close();
										bufread2 = null;
									}
									
									if(strread2 != null){
										strread2.close();
										strread2=null;
									}
									// Two ESC presses back out of the submenus, each followed by a
									// read after 250 ms to consume the screen. Then "4\r" is sent,
									// the key TestConnect also uses to leave the menu.
									ssh.write(esc_ch);
		    						try {
										Thread.sleep(250);
									} catch (Exception e) {
									}
    								ssh.read(readBuf);
    								
    								ssh.write(esc_ch);
		    						try {
										Thread.sleep(250);
									} catch (Exception e) {
									}
    								ssh.read(readBuf);
    								
									ssh.write("4\r");
		    						
		    						try {
										Thread.sleep(250);
									} catch (Exception e) {
									}
									
    								// 15 is the length of "MAC Address   :", so the rest of the
    								// line is returned trimmed. For example, "MAC Address   : 00
    								// 11 22 33 44 55" gives "00 11 22 33 44 55", and callers
    								// remove the spaces to get the 12-character form.
    								return strTemp.substring(j+15).trim();
		    					}
    						}
						}
					}
    			}
    			try {
    				Thread.sleep(50);
    			} catch (InterruptedException e) {
    			}
    		}
		} catch (Exception e) {
			System.out.println(e.getClass().toString());
			System.out.println(e.toString());
		}
		
		return null;
		
	}
	
	protected String getMac(TelnetWrapper telnet){
		// Telnet variant of the menu walk. Here the deadline is pushed back on every chunk read,
		// and after leaving the menu it waits for "Connection Closed - Bye" before returning. The
		// MAC is still returned if that text never arrives before the timeout.
		String esc_ch = "\033";
        byte[] readBuf = new byte[8192];
        int cbBuf = 0 ,i = 1;
        StringReader strread2 = null; 
        BufferedReader bufread2 = null;
        StringBuffer sb_buff2 = new StringBuffer();
        long currentmillis= System.currentTimeMillis();
        
        try {
			telnet.send("2\r");	
			while(System.currentTimeMillis() - currentmillis < mTimeOut)
    		{
    			cbBuf = telnet.read(readBuf);
    			if(cbBuf > 0){
    				currentmillis = System.currentTimeMillis();
    				sb_buff2.append(new String(readBuf, 0, cbBuf));
    			}
    			
    			switch(i){
					case 0:{
						if (sb_buff2.toString().indexOf("<ESC>- Main Menu, <ENTER>- Refresh, <CTRL-L>- Event Log") > -1)
	    				{
	    					telnet.send("2\r");
	    					sb_buff2 = new StringBuffer();
	    					i = 1;
	    				}
						break;
					}
					case 1:{
						if( (sb_buff2.toString().indexOf("--- Network ---") > -1 ) && 
			      				(sb_buff2.toString().indexOf("1- TCP/IP") > -1 ) )
			    			{
			    				telnet.send("1\r");
			    				sb_buff2 = new StringBuffer();
			    				i = 2;
			    			}
						break;
					}
					case 2:{
						if((sb_buff2.toString().indexOf("---- TCP/IP ---") > -1) && 
		    					(sb_buff2.toString().indexOf("MAC Address   :") > -1))
		    			{
							strread2 = new StringReader(sb_buff2.toString());
							bufread2 = new BufferedReader(strread2);
							
							while(bufread2.ready()){
								String strTemp = bufread2.readLine();
								if (strTemp == null) {
									break;
								}
		    					
								if(strTemp.indexOf("MAC Address   :") > -1)
								{
									int j =  strTemp.indexOf("MAC Address   :");
									if(bufread2 != null){
										bufread2.close();
										bufread2 = null;
									}
									
									if(strread2 != null){
										strread2.close();
										strread2=null;
									}
									telnet.send(esc_ch);
    								telnet.read(readBuf);
    								
    								telnet.send(esc_ch);
    								telnet.read(readBuf);
    								
									// "4" is sent without a carriage return, unlike the SSH
									// variant.
									telnet.send("4");
									
									// wait until the menu session says goodbye
									while(System.currentTimeMillis() - currentmillis < mTimeOut)
									{
										cbBuf = telnet.read(readBuf);
										if(cbBuf > 0){
											currentmillis = System.currentTimeMillis();
											sb_buff2.append(new String(readBuf, 0, cbBuf));
											if(sb_buff2.toString().indexOf("Connection Closed - Bye") > -1){
												return strTemp.substring(j+15).trim();
											}
										}
										try {
											Thread.sleep(10);
										} catch (InterruptedException e) {
										}
									}
									
    								return strTemp.substring(j+15).trim();
		    					}
    						}
						}
					}
    			}
    			try {
    				Thread.sleep(50);
    			} catch (InterruptedException e) {
    			}
    		}
		} catch (Exception e) {
			System.out.println(e.getClass().toString());
			System.out.println(e.toString());
		}
		
		return null;
		
	}
	
	public static String getMac(String host,int Port,int ConnectionType,String User,String Password,String Field_User, String Field_Pwd) throws IOException {
		// Standalone MAC lookup that needs no RackPDU instance: it logs in from scratch and walks
		// the menu from the main screen through Network and TCP/IP. It returns the trimmed text
		// after "MAC Address   :". Failures are rethrown as IOException. The fixed string at the
		// end is returned only when ConnectionType matches neither transport or a Telnet read
		// returns a negative count.
		String esc_ch = "\033";
		
		if(ConnectionType == CONNECTTYPE_SSH) {
			JSch jsch = new JSch();
			Session session = null;
			ChannelShell channelShell = null;
			PipedOutputStream pout1 = null;       
			PipedInputStream pin1 = null; 
			PipedOutputStream pout2 = null;       
			PipedInputStream pin2 = null;
			try {
				Properties config = new Properties(); 
		        // Host keys are checked strictly against the file named by
		        // SshInterface.KNOWN_HOSTS, so an unknown host makes session.connect throw.
		        config.put("StrictHostKeyChecking", "yes");
		        jsch.setKnownHosts(SshInterface.KNOWN_HOSTS);
		        session = jsch.getSession(User, host, Port);
		        session.setConfig(config); 
		        session.setPassword(Password);
		        session.setTimeout(60000);
		        session.connect();  		        
		        channelShell = (ChannelShell)session.openChannel("shell");
				
				// Two pipes: bytes written to pout1 reach the channel's input through pin1, and
				// the channel's output written to pout2 is read back from pin2.
				pout1 = new PipedOutputStream();
				pin1 = new PipedInputStream();
				pout1.connect(pin1);
				pout2 = new PipedOutputStream();
				pin2 = new PipedInputStream();
				pout2.connect(pin2);
				
				channelShell.setInputStream(pin1);
				channelShell.setOutputStream(pout2);
				channelShell.connect(60000);
				
				byte[] readBuf = new byte[8192];
				int cbBuf = 0 ,i = 0, ncount = 0;
				StringReader strread2 = null; 
				BufferedReader bufread2 = null;
				StringBuffer sb_buff2 = new StringBuffer();
				// Up to 301 rounds of a 100 ms sleep, roughly 30 seconds, each draining whatever
				// pin2 has available before testing the screen. After that the timeout exception
				// below is thrown.
				do{
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						
					}
					while(pin2.available() > 0) {
        	  			cbBuf = pin2.read(readBuf);
        	  			if(cbBuf > 0){
        	  				sb_buff2.append(new String(readBuf, 0, cbBuf));
        	  			}
					}
					switch(i){
						case 0:{
							if (sb_buff2.toString().indexOf("<ESC>- Main Menu, <ENTER>- Refresh, <CTRL-L>- Event Log") > -1)
		    				{
		    					pout1.write("2\r".getBytes());
		    					sb_buff2 = new StringBuffer();
		    					i = 1;
		    				}
							break;
						}
						case 1:{
							if( (sb_buff2.toString().indexOf("--- Network ---") > -1 ) && 
				      				(sb_buff2.toString().indexOf("1- TCP/IP") > -1 ) )
				    			{
				    				pout1.write("1\r".getBytes());
				    				sb_buff2 = new StringBuffer();
				    				i = 2;
				    			}
							break;
						}
						case 2:{
							if((sb_buff2.toString().indexOf("---- TCP/IP ---") > -1) && 
			    					(sb_buff2.toString().indexOf("MAC Address   :") > -1))
			    			{
								strread2 = new StringReader(sb_buff2.toString());
								bufread2 = new BufferedReader(strread2);
								
								while(bufread2.ready()){
									String strTemp = bufread2.readLine();
									if (strTemp == null) {
										break;
									}
			    					
									if(strTemp.indexOf("MAC Address   :") > -1)
									{
										int j =  strTemp.indexOf("MAC Address   :");
										if(bufread2 != null){
											bufread2.close();
											bufread2 = null;
										}
										
										if(strread2 != null){
											strread2.close();
											strread2=null;
										}
										pout1.write(esc_ch.getBytes());
	    								// PipedInputStream.read blocks until the channel writes
	    								// something, so each ESC waits for a reply.
	    								pin2.read(readBuf);
	    								
	    								pout1.write(esc_ch.getBytes());
	    								pin2.read(readBuf);
	    								
										pout1.write("4\r".getBytes());
			    						
	    								return strTemp.substring(j+15).trim();
			    					}
	    						}
							}
						}
					}
					
				}while(++ncount <= 300);
			} catch (Exception e) {
				System.out.println(e.getClass().toString());
				System.out.println(e.toString());
				// Any failure, including a JSch connect or host-key error, is rethrown wrapped in
				// an IOException once the finally block has released the session.
				throw new IOException(e);
			}finally {
				// The channel and the four pipe ends are closed only when both the session and the
				// channel were created; the session is disconnected whenever it exists.
				if (session != null) {
					if (channelShell != null) {
						channelShell.disconnect();
						
						try {
							if (pout1 != null) {
								pout1.close();
							}
							if (pin1 != null) {
								pin1.close();
							}
							if (pout2 != null) {
								pout2.close();
							}
							if (pin2 != null) {
								pin2.close();
							}
						} catch (Exception e) {
							System.out.println(e.getClass().toString());
							System.out.println(e.toString());
						}
					}
					session.disconnect();
				}
				
			}
			
			// Reached when 301 rounds pass without the TCP/IP screen showing its MAC line.
			throw new IOException("Connection Time Out");
		}else if(ConnectionType == CONNECTTYPE_TELNET) {
			TelnetWrapper tHandler = new TelnetWrapper();
			byte[] readBuf = new byte[8192];
			int cbBuf = 0,ncount = 0 , i = 0;
			StringReader strread2 =null;
			BufferedReader bufread2 =null;
			StringBuffer sb_buff2 = new StringBuffer();
			try {
				// Uses a fixed 30-second connect timeout, independent of any instance setting.
				tHandler.connect(host,Port,30000);
				tHandler.waitfor(Field_User);
				tHandler.send(User);	
				tHandler.waitfor(Field_Pwd);
				tHandler.send(Password);
				
				while(cbBuf >= 0)
	    		{
	    			cbBuf = tHandler.read(readBuf);
	    			if(cbBuf > 0){
	    				sb_buff2.append(new String(readBuf, 0, cbBuf));
	    			}
	    			// Field_User or Field_Pwd appearing again after the credentials means the
	    			// login was refused.
	    			if(sb_buff2.toString().indexOf(Field_User) > -1)
    				{
    					throw new IOException("Invalid login!");
    				}
    				
    				if(sb_buff2.toString().indexOf(Field_Pwd) > -1){
    					throw new IOException("Invalid login!");
    				}
	    			switch(i){
						case 0:{
							if (sb_buff2.toString().indexOf("<ESC>- Main Menu, <ENTER>- Refresh, <CTRL-L>- Event Log") > -1)
		    				{
		    					tHandler.send("2\r");
		    					sb_buff2 = new StringBuffer();
		    					i = 1;
		    				}
							break;
						}
						case 1:{
							if( (sb_buff2.toString().indexOf("--- Network ---") > -1 ) && 
				      				(sb_buff2.toString().indexOf("1- TCP/IP") > -1 ) )
				    			{
									tHandler.send("1\r");
				    				sb_buff2 = new StringBuffer();
				    				i = 2;
				    			}
							break;
						}
						case 2:{
							if((sb_buff2.toString().indexOf("---- TCP/IP ---") > -1) && 
			    					(sb_buff2.toString().indexOf("MAC Address   :") > -1))
			    			{
								strread2 = new StringReader(sb_buff2.toString());
								bufread2 = new BufferedReader(strread2);
								
								while(bufread2.ready()){
									String strTemp = bufread2.readLine();
									if (strTemp == null) {
										break;
									}
			    					
									if(strTemp.indexOf("MAC Address   :") > -1)
									{
										int j =  strTemp.indexOf("MAC Address   :");
										if(bufread2 != null){
											bufread2.close();
											bufread2 = null;
										}
										
										if(strread2 != null){
											strread2.close();
											strread2=null;
										}
										tHandler.send(esc_ch);
	    								tHandler.read(readBuf);
	    								
	    								tHandler.send(esc_ch);
	    								tHandler.read(readBuf);
	    								
										tHandler.send("4");
			    						
	    								return strTemp.substring(j+15).trim();
			    					}
	    						}
							}
						}
					}
	    			// At most about 100 rounds of 300 ms, roughly 30 seconds, before giving up.
	    			if(++ncount > 100) throw new IOException("Connection TimeOut!");
	    			
	    			try {
		    				Thread.sleep(300);
		    			} catch (InterruptedException e) {
		    			}
	    		}
			} catch (Exception e) {			
				System.out.println(e.getClass().toString());
				System.out.println(e.toString());
				throw new IOException(e);
			}finally{
				// Runs on every exit, including the successful return.
				tHandler.disconnect();
			}
			
		}

		return "0E0E0E0B0B0B";
		
	}
	
	public String getPDUname() throws IOException{
		// Sends a lone ESC over managementInterface and returns the value of the first line
		// holding "Unit ID:". It throws IOException when no such line is found or the request
		// fails.
		String esc_ch = "\033";
		
		StringReader strread2 = null;
		BufferedReader bufread2 = null;
		try {
			String strTemp = execCommand(esc_ch);
			strread2 = new StringReader(strTemp.trim());
			bufread2 = new BufferedReader(strread2);
			
			while(bufread2.ready()){
				String line = bufread2.readLine();
				if (line == null) {
					break;
				}
				
				if(line.indexOf("Unit ID:") != -1){
					// substring(8) skips the eight characters of "Unit ID:", which assumes the
					// label starts the line. For example, "Unit ID: RackA" gives "RackA".
					return line.substring(8).trim();
				}
			}
		}
		catch (Exception e) {
			System.out.println(e.getClass().toString());
			System.out.println(e.toString());
        	throw new IOException(e);
    	}finally{
    		if (bufread2 != null) {
				try {
					bufread2.close();
				} catch (IOException e) {			
				}
				bufread2 = null;
			}
			if (strread2 != null) {
				try {
					strread2.close();
				} catch (Exception e) {
				}
				strread2 = null;
			}
		}
		throw new IOException("Execute command failed");
	}
	
	private String execCommand(String command) throws IOException, AuthenticationException {
		// Sends the command bytes unchanged, so the caller must supply any carriage return, and
		// the reply is trimmed. Any failure becomes an IOException carrying only the original
		// message, which may be null.
		String str_execute = "";
			
		try {
			byte[] cmdBuff = command.getBytes();
			str_execute = new String(managementInterface.sendRequest(cmdBuff)).trim();
						
		}catch (Exception e) {
			System.out.println(e.getClass().toString());
			System.out.println(e.toString());
        	String strException = e.getMessage();
        	
    		throw new IOException(strException);
		}
		
		return str_execute;
		
	}
	
	private Hashtable setHash(String key,int value){
		// Maps every comma-separated key to the same value, so "a,b" with 8 gives {a=8, b=8};
		// repeated keys collapse into one entry.
		Hashtable hash_Sub = new Hashtable();
		String[] sub_key = key.split(",");
        for(int i = 0 ;i < sub_key.length ; i++){
        	hash_Sub.put(sub_key[i], value);
        }
        return hash_Sub;
	}
	
	private String getKeyValue(String Source,String strKey){
		// Returns the trimmed rest of the first line that contains strKey. For example, "Model
		// Number: X1" with key "Model Number:" gives "X1".
		StringReader strread = null;
		BufferedReader bufread = null;
		try
		{

			strread = new StringReader(Source.trim());
			bufread= new BufferedReader(strread);

			while(bufread.ready()){
				String line = bufread.readLine();
				int index ;
				if (line == null) {
					break;
				}
				
				if((index = line.indexOf(strKey)) > -1){
					return line.substring(index+strKey.length()).trim();
				}
					
			}
			
		}
		catch (Exception e) {
			// A read failure also yields "", the same result as an absent key.
			return "";
    	}finally{
    		if (bufread != null) {
				try {
					bufread.close();
				} catch (IOException e) {			
				}
				bufread = null;
			}
			if (strread != null) {
				try {
					strread.close();
				} catch (Exception e) {
				}
				strread = null;
			}
		}
		
		return "";
	}
	
	private String getItemValue(String Source, String StartFlag, String EndFlag){
		// Returns the trimmed text between the first StartFlag and the next EndFlag after it. It
		// returns null when an argument is null, a flag is missing or the value spans a line
		// break. For example, "Outlets: 8\r\nx" with "Outlets:" and "\n" gives "8", because trim
		// removes the "\r".
		String strTemp = "";
		int i1 =0 ,i2 = 0;
		
		if(Source== null || StartFlag== null || EndFlag== null) return null;
		
		// A source shorter than both flags together cannot hold them, so null is returned early.
		if(Source.length() < StartFlag.length()+EndFlag.length())
			return null;
		
		if((i1 = Source.indexOf(StartFlag)) > -1){
			strTemp = Source.substring(i1+StartFlag.length());
			
			if((i2 = strTemp.indexOf(EndFlag)) > -1 ){
				strTemp = strTemp.substring(0,i2).trim();
				
				if(strTemp.endsWith("\r")) strTemp = strTemp.substring(0,strTemp.length()-1);
				
				// With a space as end flag the value may run across lines; such a value is
				// rejected.
				if(strTemp.indexOf("\r") > -1 || strTemp.indexOf("\n") > -1 ) return null;
				
				return strTemp;
			}
			
			
		}
		
		return null;
	}
	
	private boolean checkPrompt(String strPrompt ,String strPromptToBeChked){
		// Whitespace at the end of either string is ignored, so a buffer ending in "apc> \r\n"
		// still matches "apc>".
		if (strPrompt.trim().endsWith(strPromptToBeChked.trim())){
			return true;
		} else {
			return false;
		}		
	}
		
	protected String CheckPrompt(String strPrompt ,int inumOfPrompt){
		// Returns the last line of strPrompt as the prompt when it is non-empty, contains no byte
		// below 32 and occurs at least inumOfPrompt times in the whole text; otherwise it returns
		// "". For example, "banner\r\nAPC>\r\nAPC>" with 2 gives "APC>", while "banner\r\nAPC>"
		// gives "".
		String temp = "";
		
		int lastIndex = strPrompt.lastIndexOf("\n");
		
		// No newline, or a newline as the very last character, means no prompt line has been
		// printed yet.
		if (lastIndex < 0 || lastIndex == (strPrompt.length() -1)) return "";
		
		temp = strPrompt.substring(lastIndex+1);
		byte[] bytea = temp.getBytes();
		
		// Control characters, including '\r' and ESC, disqualify the line. Java bytes are signed,
		// so bytes of 0x80 and above are negative and disqualify it too.
		for(int i = 0 ;i < bytea.length ; i++){
			if(bytea[i] < 32){
				System.out.println("invaild value : "+ bytea[i]);
				return "";
			}
		}
		// Fast path: the text ends with the candidate and split drops the trailing empty string,
		// so k occurrences yield k pieces. More than inumOfPrompt pieces accepts the line at once.
		if(strPrompt.split(java.util.regex.Pattern.quote(temp)).length > inumOfPrompt ) {
			System.out.println("Array is ok");
			return temp;
		}
		// Otherwise occurrences are counted backwards from the end, stepping one character before
		// each match so overlapping matches count too. Reaching inumOfPrompt accepts the line, so
		// with 2 a prompt seen twice is enough.
		int icount = 0;
		int pos = strPrompt.length();
		try {
			while ((pos = strPrompt.lastIndexOf(temp, pos)) > -1) {
				if (++icount >= inumOfPrompt) {
					return temp;
				}
				pos--;
			}
		} catch (Exception e) {
			return "";
		}
		
		return "";
	}
	
}
