/*
 * Drives a KVM appliance through its HTTPS web interface: it logs in for a session user id, reads
 * the appliance's discovery XML and turns the result into device records, operation links or JNLP
 * text. getUsrID does the login. getAPCKVM and getOPURL both call it before doing anything else.
 * getAPCKVM then fetches the discovery XML and hands it to getOnlineDeviceInfo, which builds the
 * device tree and also writes the appliance fields of this instance. getOPURL branches on the
 * operation name: power-style actions are sent to a link found in the discovery XML, video and
 * scan scrape the connections list page, and configure and upgrade build page URLs. Each request
 * creates its own HttpClient with this instance's host, HTTPS port and timeout.
 */
package tw.com.obterel.apc.kvm;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import tw.com.obterel.apc.common.mySSLSocketFactory;

public class APCKVM
{
	/**
	 * Operation names for getOPURL. Any name other than video, scan, configure or upgrade is
	 * searched for inside the tag attribute of the discovery XML's action elements.
	 */
	public final static String KVMOP_WEBLOGIN = "weblogin";
	public final static String KVMOP_CONFIGURE = "configure";
	public final static String KVMOP_POWERCONTROL = "powercontrol";
	public final static String KVMOP_UPGRADE = "upgrade";
	public final static String KVMOP_VIDEO = "video";
	public final static String KVMOP_SCAN = "scan";
	public final static String KVMOP_POWERON = "poweron";
	public final static String KVMOP_POWEROFF = "poweroff";
	public final static String KVMOP_POWERCYCLE = "powercycle";


	protected String m_fromIP;
	protected String m_toIP;
	/**
	 * Host name or address that every request in this class connects to.
	 */
	protected String mDiscoverIP;
	protected int httpport = 80;
	/**
	 * HTTPS port for every request. When it is 443, getOPURL leaves the port out of the absolute
	 * URLs it builds.
	 */
	protected int httpsport = 443;
	protected String mUserName;
	protected String mPassword;
	protected String mDeviceName;
	protected String mDeviceID;
	protected String mDeviceType;
	protected String mMac;
	/**
	 * Appliance-level values written by getOnlineDeviceInfo from the first appliance element it
	 * parses.
	 */
	protected String mActionKey;
	protected String mIP;
	protected String mAdapaterName;
	protected String mPort;
	protected int i_Status;
	protected String mAdapterType;
	protected String mConnectionType;
	/**
	 * Set to true by getOnlineDeviceInfo when an online adapter has a switch element. Nothing here
	 * sets it back to false, so it stays true for later parses on the same instance.
	 */
	protected boolean mEnablePower = false;
	/**
	 * Used as both the connection timeout and the socket timeout of each request, in milliseconds.
	 */
	protected int TimeOut;
	protected Hashtable PortServerMap = new Hashtable();
	Vector m_vDiscoveredAppliances = new Vector();


	/**
	 * This constructor leaves the credentials null. The login-based methods need the six-argument
	 * form, because getUsrID URL-encodes both credentials.
	 */
	public APCKVM(String SvrIP,int HttpPort,int HttpsPort, int timeout)
	{
		mDiscoverIP = SvrIP;
		httpport = HttpPort;
		httpsport = HttpsPort;
		TimeOut = timeout;
	}

	public APCKVM(String SvrIP,int HttpPort,int HttpsPort, int timeout,String usr,String pwd)
	{
		mDiscoverIP = SvrIP;
		httpport = HttpPort;
		httpsport = HttpsPort;
		TimeOut = timeout;
		mUserName = usr;
		mPassword = pwd;
	}

	protected String getSvrName(String xml,String sNodeName)
	{
		String s = "";
		Element rootElement = null;
		Element cur = null;
		try
		{
			Document Doc = DocumentHelper.parseText(xml);
			rootElement = Doc.getRootElement();
			if (!rootElement.getName().equals("discovery"))
				return s;
			List elements = rootElement.elements("appliance");
			for (int i = 0; i < elements.size(); i++)
			{
				cur = (Element) elements.get(i);
				List elementadapters = cur.elements("adapter");
				for (int j = 0; j < elementadapters.size(); j++)
				{
				}
			}
		}
		catch (Exception e)
		{
			return "";
		}		
		return "";		
	}

	/**
	 * Builds one KVMDeviceInfo for the first appliance element, with a child entry for each
	 * adapter that carries an online attribute. It returns null when the root is not discovery,
	 * when there is no appliance, or when any exception occurs. A missing name element or a
	 * non-numeric port are examples that end up as null.
	 */
	protected KVMDeviceInfo getOnlineDeviceInfo(String xml)
	{
		//currently only deal with the first kvm server
		Element rootElement = null;
		Element cur = null;
		try
		{
			Document Doc = DocumentHelper.parseText(xml);
			rootElement = Doc.getRootElement();
			if (!rootElement.getName().equals("discovery"))
				return null;
			List elements = rootElement.elements("appliance");
			//parse the device information

			Element adapter = null;
			for (int i = 0; i < elements.size(); i++)
			{
				cur = (Element) elements.get(i);
				mActionKey = cur.attributeValue("supportedActions");
				// Spaces and hyphens are removed, so a defaultName of "AB 12-3" becomes "AB123".
				// The MAC address below is treated the same way.
				mDeviceID = cur.attributeValue("defaultName").replace(" ", "").replace("-", "");
				mDeviceName = cur.element("name").getTextTrim();
				mDeviceType = cur.element("type").getTextTrim();
				mMac = cur.element("macAddress").getTextTrim().replace(" ", "").replace("-", "");
				mIP = cur.element("ipAddress").getTextTrim();
				// The appliance status is set to 1 no matter what the XML says.
				i_Status = 1; //assume online
				Vector vDevices = new Vector();
				List adapters = cur.elements("adapter");
				for (int j = 0; j < adapters.size(); j++)
				{
					adapter = (Element) adapters.get(j);
					String r = adapter.attributeValue("online");
					// Adapters without an online attribute are skipped before both the server
					// check and the switch check below.
					if (r ==  null)  //not online device info, skip
						continue;
					String serverName = adapter.element("name").getTextTrim();
					String serverType = "";
					if (adapter.element("type") != null)
						serverType = adapter.element("type").getTextTrim();
					String portID = adapter.element("port").getTextTrim();
					Element server = adapter.element("server");

					String stype = "";
					if (server != null)
					{
						String whichserver =server.attributeValue("defaultName");
						// The type comes from the first six characters of the server's
						// defaultName, and only when that name is longer than six characters.
						// Otherwise stype stays empty.
						if (whichserver != null && whichserver.length() > 6)
							stype = KVMDeviceInfo.getType(whichserver.substring(0, 6));
						String s_ActionKey = server.attributeValue("supportedActions");
						// check if power control is supported
						boolean isEnable = false;
						// Power control counts only when the exact substring
						// "poweron,poweroff,powercycle" appears in that order. A missing
						// supportedActions attribute throws here, and the whole method then
						// returns null.
						if (s_ActionKey.indexOf("poweron,poweroff,powercycle") > -1)
							isEnable = true;
						String connectionType = server.element("connectiontype").getTextTrim();
						String sAports = server.element("name").getTextTrim();
						// If the online value contains "no", the adapter gets status -1 and is
						// kept only when it supports power control. For example, online="yes"
						// gives status 1, and online="no" on a server without power actions is
						// dropped.
						if (r.indexOf("no") < 0)
						{
							KVMDeviceInfo info = new KVMDeviceInfo(sAports, serverName, whichserver,Integer.parseInt(portID),1,stype,serverType,connectionType,s_ActionKey,mIP,mMac,isEnable,null);
							vDevices.add(info);
						}
						else
							if (isEnable)
							{
								KVMDeviceInfo info = new KVMDeviceInfo(sAports, serverName, whichserver,Integer.parseInt(portID),-1,stype,serverType,connectionType,s_ActionKey,mIP,mMac,isEnable,null);
								vDevices.add(info);
							}
					}
					Element switcher = adapter.element("switch");
					if (switcher != null)
					{
						if (r != null && r.indexOf("no") < 0)
							mEnablePower = true;
					}
				}
				// The port count is the number of all adapter elements, including the ones skipped
				// above.
				KVMDeviceInfo kvm = new KVMDeviceInfo(mDeviceName,"",mDeviceID,adapters.size(),1,mDeviceType,"", "", mActionKey,mIP,mMac,mEnablePower,vDevices);
				// Returning inside the loop means later appliance elements are never read.
				return kvm;
			}
		}
		catch (Exception e)
		{
			return null;
		}
		return null;
	}

	/**
	 * Runs a GET on the given path over HTTPS. It returns the body, or "" on any non-200 status,
	 * and wraps any exception in an IOException. The finally block releases the connection even
	 * after the early return.
	 */
	protected String getXML(String urlclient)throws IOException
	{
		GetMethod get = null;
		String sReturn = null;
		try
		{
			HttpClient httpClient = new HttpClient();
			Protocol authhttps = new Protocol("https", new mySSLSocketFactory(), httpsport);
			httpClient.getHostConfiguration().setHost(mDiscoverIP, httpsport, authhttps);

			httpClient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, new Integer(TimeOut));
			get = new GetMethod(urlclient);

			get.addRequestHeader("Cache-Control", "no-cache,must-revalidate");
			get.addRequestHeader("Pragma", "no-cache");
			get.getParams().setParameter("http.socket.timeout", new Integer(TimeOut));
			httpClient.executeMethod(get);
			if (!(get.getStatusCode() == 200))
			{
				return "";
			}
			sReturn  = get.getResponseBodyAsString();
		}
		catch (Exception ex)
		{
			throw new IOException(ex);
		}
		finally
		{
			if (get != null)
				get.releaseConnection();
		}
		return sReturn;
	}

	/**
	 * Same request pattern as getXML(String), but against the fixed discovery path with fixed
	 * query credentials rather than the session id.
	 */
	protected String getXML()throws IOException
	{
		GetMethod get = null;
		String sReturn = null;
		try
		{
			String url = "/discovery.xml?username="+ "apc" + "&password="+"DISCOVERY_PASSWORD";
			HttpClient httpClient = new HttpClient();
			Protocol authhttps = new Protocol("https", new mySSLSocketFactory(), httpsport);
			httpClient.getHostConfiguration().setHost(mDiscoverIP, httpsport, authhttps);

			httpClient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, new Integer(TimeOut));
			get = new GetMethod(url);

			get.addRequestHeader("Cache-Control", "no-cache,must-revalidate");
			get.addRequestHeader("Pragma", "no-cache");
			get.getParams().setParameter("http.socket.timeout", new Integer(TimeOut));
			httpClient.executeMethod(get);
			if (!(get.getStatusCode() == 200))
			{
				return "";
			}
			sReturn  = get.getResponseBodyAsString();
		}
		catch (Exception ex)
		{
			throw new IOException(ex);
		}
		finally
		{
			if (get != null)
				get.releaseConnection();
		}
		return sReturn;
	}

	/**
	 * Turns a login attempt into a status code. Returns 1 on success, -9 for an empty id or an
	 * unmatched message, -1 for timeout, -2 for no route, -3 for refused, -4 for login phrases, -5
	 * for socket errors and -7 for "command". The checks run in order and the first match wins.
	 * getUsrID builds its exception message from the original exception's toString, so the class
	 * name "java.net.SocketException" can appear in the text and match.
	 */
	public int TestConnect()
	{
		try
		{
			String sid = getUsrID("/aggregator/login",this.mDiscoverIP,httpsport,this.TimeOut,this.mUserName,this.mPassword);
			if (sid.length() <= 0)
				return -9;
		}
		catch (Exception ex)
		{
			System.out.println(ex.getClass().toString());
			System.out.println(ex.toString());
			String errmsg = ex.getMessage();
			
			if (errmsg.toLowerCase().indexOf("timeout")>-1)
				return -1;
			if (errmsg.toLowerCase().indexOf("connection refused: connect")>-1)	
				return -3;
			if (errmsg.toLowerCase().indexOf("no route to host")>-1)	
				return -2;
			if (errmsg.toLowerCase().indexOf("java.net.socketexception")>-1)	
				return -5;
			if (errmsg.toLowerCase().indexOf("access denied")>-1)	
				return -4;
			if (errmsg.toLowerCase().indexOf("invalid login!")>-1)	
				return -4;
			if (errmsg.toLowerCase().indexOf("login failed")>-1)
				return -4;			
			if (errmsg.toLowerCase().indexOf("command")>-1)
				return -7;
			return -9;			
		}
		return 1;
	}

	/**
	 * Status codes on the returned record: -4 when login yields no id, -3 when discovery is not
	 * 200, and -2 on any exception. An unparsable discovery document gives an empty KVMDeviceInfo
	 * instead.
	 */
	public KVMDeviceInfo getAPCKVM()
	{
		KVMDeviceInfo oDevice = new KVMDeviceInfo();

		GetMethod get = null;

		try
		{   //first session login
			String sid = getUsrID("/aggregator/login",this.mDiscoverIP,httpsport,this.TimeOut,this.mUserName,this.mPassword);
			if (sid.length() == 0)
			{
				oDevice.setStatus(-4);
				return oDevice;
			}
			String url = "/discovery.xml?username="+ "apc" + "&password="+"DISCOVERY_PASSWORD";
			HttpClient httpClient = new HttpClient();
			Protocol authhttps = new Protocol("https", new mySSLSocketFactory(), httpsport);
			httpClient.getHostConfiguration().setHost(mDiscoverIP, httpsport, authhttps);

			httpClient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, new Integer(TimeOut));
			get = new GetMethod(url);

			get.addRequestHeader("Cache-Control", "no-cache,must-revalidate");
			get.addRequestHeader("Pragma", "no-cache");
			get.getParams().setParameter("http.socket.timeout", new Integer(TimeOut));
			httpClient.executeMethod(get);
			if (!(get.getStatusCode() == 200))
			{
				oDevice.setStatus(-3);
				return oDevice;
			}
	
			oDevice = this.getOnlineDeviceInfo(get.getResponseBodyAsString());
			if (oDevice == null)
				return new KVMDeviceInfo();
			get.releaseConnection();

		}
		catch (Exception ex)
		{
			System.out.println(ex.getClass().toString());
			System.out.println(ex.toString());
			oDevice.setStatus(-2);
			return oDevice;
		}
		finally
		{
			if (get != null)
				get.releaseConnection();
		}

	   return oDevice;
	}

	/**
	 * Target is a comma-separated list, and a trailing comma is dropped, so "a,b," becomes
	 * ["a","b"]. For video and scan, each item must be "ripId\nserverName". The method returns ""
	 * whenever login, lookup or parsing fails, because every exception is caught below.
	 */
	public String getOPURL(String Operation,String Target)
	{
		String sScanXML = "";
		if (Target.endsWith(","))
			Target = Target.substring(0, Target.length()-1);
		String[] strSelectedDevices=Target.split(",");
		String sUserID = "";
		int iTarget = strSelectedDevices.length;
		try
		{
			sUserID = getUsrID("/aggregator/login",this.mDiscoverIP,httpsport,this.TimeOut,this.mUserName,this.mPassword);
			if (sUserID == null || sUserID.length() == 0)
			{
				return "";
			}

			// Power-style operations: the discovery XML supplies the action URL, and each target
			// is sent to it.
			if (!(Operation.equals(KVMOP_VIDEO) ||Operation.equals(KVMOP_SCAN) ||Operation.equals(KVMOP_CONFIGURE) ||Operation.equals(KVMOP_UPGRADE) ))
			{
				sScanXML = this.getXML();
				if (sScanXML == null || sScanXML.length() == 0)
				{
					return "";
				}
				Document Doc = DocumentHelper.parseText(sScanXML);
				Element rootElement = Doc.getRootElement();
				if (!rootElement.getName().equals("discovery"))
					return "";
				List elements = null;
				Element cur = null;
				elements = rootElement.elements("appliance");
				for (int i = 0; i < elements.size(); i++)
				{
					cur = (Element) elements.get(i); //firstly check Power Control Action
					List actions = cur.elements("action");
					for (int j = 0; j < actions.size(); j++)
					{
						Element act= (Element) actions.get(j);
						String tag = act.attributeValue("tag");
						String href = act.attributeValue("url");
						// Tags are matched by substring. The first matching action of the first
						// appliance that has one is used, and the method returns at that point.
						if (tag != null && tag.indexOf(Operation)>-1)
						{

							String sResult="";
							boolean bAllDone = true;
							for (int k=0;k<strSelectedDevices.length;k++)
							{								
								// Every target is requested, even after an earlier one fails. The
								// target goes in as ripSpcId along with the session id.
								sResult = this.getXML("/"+href + "?ripSpcId=" + strSelectedDevices[k] + "&userId=" + sUserID);
								// The result is "SUCCESS" only if every response contains "Action
								// successful.".
								bAllDone = bAllDone && sResult.indexOf("Action successful.") > -1;
							}

							if (bAllDone)						
								return "SUCCESS";
							return "";
						}
					}
				}
			}
			else if (Operation.equals(KVMOP_VIDEO))
			{
				if (iTarget<2)
				{
					String sHtml = getXML("/connectionslistiframe.asp?userId="+sUserID);
					// Looks for this ripId's link in the connections page. getXML returns "" on a
					// non-200 status, so a failed fetch gives -1 here and ends in "".
					int i=sHtml.indexOf("?&ripId="+Target.split("\n")[0]);
					if (sHtml != null && i >= 0)
					{
						// The link is the single-quoted string around the match. In
						// "href='v?&ripId=7&svrName=x&userId=u'", the start is just after the
						// opening quote and the end is at the closing quote, giving
						// "v?&ripId=7&svrName=x&userId=u".
						int i_start = sHtml.lastIndexOf("'",i)+1;
						int i_end = sHtml.indexOf("'",i);
						String sLinkUrl = sHtml.substring(i_start,i_end);
						if (sLinkUrl != null && sLinkUrl.indexOf(Target.split("\n")[0]) > -1)
						{

							String sUrl=sLinkUrl;
							// A target with no second line makes this index fail, and the catch
							// turns that into "".
							String sSvName = URLEncoder.encode(Target.split("\n")[1],"UTF-8");
							// Replaces the svrName value. Nine is the length of "&svrName=". The
							// new value runs from there up to "&userId=". For example,
							// "v?&ripId=7&svrName=x&userId=u" with the name "Rack A" becomes
							// "v?&ripId=7&svrName=Rack+A&userId=u", because URLEncoder writes a
							// space as "+".
							int iSvName = sUrl.indexOf("&svrName=")+9;
							int iSuID = sUrl.indexOf("&userId=",iSvName);
							sUrl = sUrl.substring(0,iSvName)+sSvName+sUrl.substring(iSuID);
							
								// For a single target, the response body fetched from the
								// rewritten link is returned, not the link itself.
								return this.getViewJNLP(Target,sUserID,"/"+sUrl);
						}
						return "";
					}
					return "";
				}else{
					// For several targets, absolute URLs are returned, one per line. Targets with
					// no matching link are left out without any error.
					String sHtml0 = getXML("/connectionslistiframe.asp?userId="+sUserID);
					String sUrlSet="";
					for (int i0=0;i0<strSelectedDevices.length;i0++)
					{						
						int i=sHtml0.indexOf("?&ripId="+strSelectedDevices[i0].split("\n")[0]);
						if (sHtml0 != null && i >= 0)
						{
							int i_start = sHtml0.lastIndexOf("'",i)+1;
							int i_end = sHtml0.indexOf("'",i);
							String sLinkUrl = sHtml0.substring(i_start,i_end);
							if (sLinkUrl != null && sLinkUrl.indexOf(strSelectedDevices[i0].split("\n")[0]) > -1)
							{

								String sUrl=sLinkUrl;
								String sSvName = URLEncoder.encode(strSelectedDevices[i0].split("\n")[1],"UTF-8");
								int iSvName = sUrl.indexOf("&svrName=")+9;
								int iSuID = sUrl.indexOf("&userId=",iSvName);
								sUrl = sUrl.substring(0,iSvName)+sSvName+sUrl.substring(iSuID);
									
								String url ="https://"+this.mDiscoverIP+":"+this.httpsport+"/"+sUrl;
								if (this.httpsport == 443)
									url = "https://"+this.mDiscoverIP+"/"+sUrl;
								sUrlSet += url+"\n";
							}							
						}
					}
					// Drops the trailing newline so the list holds no empty last line.
					if (sUrlSet.endsWith("\n"))
						sUrlSet=sUrlSet.substring(0,sUrlSet.length()-1);
					return sUrlSet;
				}
			}else if (Operation.equals(KVMOP_SCAN))
			{
				if (iTarget<2)
				{
					String sHtml = getXML("/connectionslistiframe.asp?userId="+sUserID);
					int i=sHtml.indexOf("?&ripId="+Target.split("\n")[0]);
					if (sHtml != null && i >= 0)
					{
						int i_start = sHtml.lastIndexOf("'",i)+1;
						int i_end = sHtml.indexOf("'",i);
						String sLinkUrl = sHtml.substring(i_start,i_end);
						if (sLinkUrl != null && sLinkUrl.indexOf(Target.split("\n")[0]) > -1)
						{

							String sUrl=sLinkUrl;
							String sSvName = URLEncoder.encode(Target.split("\n")[1],"UTF-8");
							int iSvName = sUrl.indexOf("&svrName=")+9;
							int iSuID = sUrl.indexOf("&userId=",iSvName);
							sUrl = sUrl.substring(0,iSvName)+sSvName+sUrl.substring(iSuID);
							// A single scan target is handled exactly like a single video target.
							sUrl = this.getViewJNLP(Target,sUserID,"/"+sUrl);
							
							return sUrl;
						}
						return "";
					}
					return "";
				}else{
					// Several scan targets are merged into one JNLP document instead of separate
					// links.
					String sJNLPt = this.getScanJNLP(Target,sUserID);
					return sJNLPt;
				}
			}
			else if (Operation.equals(KVMOP_CONFIGURE))
			{
				// Configure and upgrade only build a URL around the session id and make no request
				// themselves.
				if (this.httpsport == 443)
					return "https://"+this.mDiscoverIP+"/appliance.asp?userId="+sUserID;
				else
					return "https://"+this.mDiscoverIP+":"+this.httpsport+"/appliance.asp?userId="+sUserID;
			}
			else if (Operation.equals(KVMOP_UPGRADE))
			{
				if (this.httpsport == 443)
					return "https://"+this.mDiscoverIP+"/tools.asp?userId="+sUserID;
				else
					return "https://"+this.mDiscoverIP+":"+this.httpsport+"/tools.asp?userId="+sUserID;
			}			
			
		}
		catch (Exception ex)
		{	
			System.out.println(ex.getClass().toString());
			System.out.println(ex.toString());
			 return "";
		}
		return "";
	}

	// strips all <!-- ... --> blocks from the given text
	private String delcomment(String sText)
	{
		// Each pass pairs the first "<!--" with the first "-->". The loop stops as soon as either
		// is missing, so an unclosed "<!--" is left in the text.
		String sResult = sText;
		int iStart = sText.indexOf("<!--");
		int iEnd = sText.indexOf("-->");
		while (iStart > -1 && iEnd > -1)
		{
			sResult = sResult.substring(0,iStart) + sResult.substring(iEnd+3);
			iStart = sResult.indexOf("<!--");
			iEnd = sResult.indexOf("-->");
		}
		return sResult;
	}

	/**
	 * Fetches sPath and returns its body. It returns "" for an empty session id or a non-200
	 * status, and any exception becomes an IOException.
	 */
	private String getViewJNLP(String Target,String sUsrId,String sPath)throws IOException
	{
		String sReturn = "";
		GetMethod get = null;
		try
		{
			String sUserID = sUsrId;
			if (sUserID == null || sUserID.length() == 0)
				return "";
			HttpClient httpClient = new HttpClient();
			Protocol authhttps = new Protocol("https", new mySSLSocketFactory(), httpsport);
			httpClient.getHostConfiguration().setHost(mDiscoverIP, httpsport, authhttps);

			httpClient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, new Integer(TimeOut));
			get = new GetMethod(sPath);

			get.addRequestHeader("Cache-Control", "no-cache,must-revalidate");
			get.addRequestHeader("Pragma", "no-cache");
			get.getParams().setParameter("http.socket.timeout", new Integer(TimeOut));
			httpClient.executeMethod(get);
			if (!(get.getStatusCode() == 200))
			{
				return "";
			}
			sReturn  = get.getResponseBodyAsString();
		}
		catch (Exception ex)
		{
			throw new IOException(ex);
		}
		finally
		{
			if (get != null)
				get.releaseConnection();
		}
		return sReturn;	
	}
	/**
	 * Fetches the scan JNLP template and inserts one argument element per target just before the
	 * last closing application-desc tag. If that tag is missing, the body comes back unchanged.
	 */
	private String getScanJNLP(String Target,String sUsrId)throws IOException
	{
		String[] sSelectIPList=Target.split(",");
		String sReturn = "";
		GetMethod get = null;
		
		try
		{
			String sUserID = sUsrId;
			if (sUserID == null || sUserID.length() == 0)
				return "";
			String action = "/scan.jnlp?userId="+sUserID ;
			HttpClient httpClient = new HttpClient();
			Protocol authhttps = new Protocol("https", new mySSLSocketFactory(), httpsport);
			httpClient.getHostConfiguration().setHost(mDiscoverIP, httpsport, authhttps);

			httpClient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, new Integer(TimeOut));
			get = new GetMethod(action);

			get.addRequestHeader("Cache-Control", "no-cache,must-revalidate");
			get.addRequestHeader("Pragma", "no-cache");
			get.getParams().setParameter("http.socket.timeout", new Integer(TimeOut));
			httpClient.executeMethod(get);
			if (!(get.getStatusCode() == 200))
			{
				return "";
			}
			sReturn  = get.getResponseBodyAsString();
			String sTemp="";
			// Each non-overlapping pair of CRLFs becomes one, so three CRLFs in a row leave two.
			sReturn = sReturn.replace("\r\n\r\n","\r\n");
			//one argument line per selected device
			for (int i=0;i<sSelectIPList.length;i++)
			{
				// For the target "7\nRack A", this adds: path=a:<host>,r:7,c:0,e:1,s:"Rack
				// A",l:120. A target with no second line throws, and the throw is rethrown as an
				// IOException.
				sTemp = sTemp+"\r\n <argument>path=a:"+this.mDiscoverIP+",r:"+sSelectIPList[i].split("\n")[0]+",c:0,e:1,s:\""+sSelectIPList[i].split("\n")[1]+"\",l:120</argument> \r\n";
			}
			int iReplaceLoc = sReturn.lastIndexOf("</application-desc>");
			if (iReplaceLoc > -1)
				sReturn = sReturn.substring(0,iReplaceLoc)+sTemp + sReturn.substring(iReplaceLoc,sReturn.length());
		}
		catch (Exception ex)
		{
			throw new IOException(ex);
		}
		finally
		{
			if (get != null)
				get.releaseConnection();
		}
		return sReturn;

	}
	
	protected KVMDeviceInfo getAllInfo(String s)
	{
		return null;
	}

	/**
	 * Two-step login that returns the session id or "". The first request sends the URL-encoded
	 * credentials to ActionKey. The body must contain "userId=", parse as XML with an html root,
	 * and hold text in the body element after the first "=", so "userId=abc" gives "abc". The
	 * second request checks that id against the user list. Exceptions are rethrown with the
	 * original toString as the message.
	 */
	public static String getUsrID(String ActionKey,String IP,int HttpsPort,int Timeout,String usr,String pwd) throws IOException
	{
		String sReturn = null;
		GetMethod get = null;
		String sUserID = "";

		try
		{   //first session login

			String url = ActionKey + "?username="+ URLEncoder.encode(usr, "UTF-8") + "&password="+URLEncoder.encode(pwd, "UTF-8");
			HttpClient httpClient = new HttpClient();
			Protocol authhttps = new Protocol("https", new mySSLSocketFactory(), HttpsPort);
			httpClient.getHostConfiguration().setHost(IP, HttpsPort, authhttps);

			httpClient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, new Integer(Timeout));
			get = new GetMethod(url);

			get.addRequestHeader("Cache-Control", "no-cache,must-revalidate");
			get.addRequestHeader("Pragma", "no-cache");
			get.getParams().setParameter("http.socket.timeout", new Integer(Timeout));
			httpClient.executeMethod(get);
			if (!(get.getStatusCode() == 200))
			{
				return "";
			}
			sReturn  = get.getResponseBodyAsString();
			if (sReturn.indexOf("userId=") > -1)
			{
				Document Doc = DocumentHelper.parseText(sReturn);
				Element rootElement = Doc.getRootElement();
				if (!rootElement.getName().equalsIgnoreCase("html"))
					return "";
				String contents =rootElement.element("body").getTextTrim().trim();
				sUserID = contents.substring(contents.indexOf("=")+1);

			}else
				return "";
			//we validate the user name and password here
			url = "/userslistiframe.asp?userId="+sUserID;
			// The second request reuses the same client and host settings as the login request.
			get = new GetMethod(url);

			get.addRequestHeader("Cache-Control", "no-cache,must-revalidate");
			get.addRequestHeader("Pragma", "no-cache");
			get.getParams().setParameter("http.socket.timeout", new Integer(Timeout));
			httpClient.executeMethod(get);
			if (!(get.getStatusCode() == 200))
			{
				return "";
			}

			sReturn  = get.getResponseBodyAsString();
			// Login passes only if the user list contains the exact quoted triple, for example
			// 'admin','','ApplianceAdmin' for the user admin.
			if (sReturn.indexOf("'"+usr+"','','ApplianceAdmin'")>-1)
			{
			}else
					return "";

		}
		catch (Exception ex)
		{
			System.out.println(ex.getClass().toString());
			System.out.println(ex.toString());
			throw new IOException(ex.toString());
		}
		finally
		{
			if (get != null)
				get.releaseConnection();
		}

		return sUserID;
	}

  /**
   * Positional arguments are host, HTTP port, HTTPS port, user and password. Missing ones fall
   * back to defaults, and the timeout is fixed at 5000 ms. It prints the discovered device encoded
   * with "|" as separator.
   */
  public static void main(String[] args)
  {

	  // [host] [http port] [https port] [user] [password]
	  APCKVM at = new APCKVM(args.length > 0 ? args[0] : "10.0.0.217", args.length > 1 ? Integer.parseInt(args[1]) : 80,
			  args.length > 2 ? Integer.parseInt(args[2]) : 443, 5000, args.length > 3 ? args[3] : "apc", args.length > 4 ? args[4] : "password");
	  KVMDeviceInfo ati = at.getAPCKVM();
	  System.out.println(ati.encodestr("|"));
  }

}
