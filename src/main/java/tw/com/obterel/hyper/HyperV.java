/*
 * Connects over DCOM to a remote Windows host's WMI scripting locator and runs WQL queries that
 * list Msvm_ComputerSystem entries, fetch one by name, or ask one to change state. setConn must
 * succeed first. It opens the session, stores the dispatch interface that every query method goes
 * through, and records the host's major.minor OS version. convertScope then uses that version to
 * choose between the virtualization and virtualization\v2 namespaces. Each query connects,
 * executes, walks the result enumerator and reads objects back as text. performOp fills vminfo,
 * which getVMInfo and getVMObjArray later read, and killme ends the session.
 */
package tw.com.obterel.hyper;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import jcifs.Config;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.common.JISystem;
import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JIComServer;
import org.jinterop.dcom.core.JIProgId;
import org.jinterop.dcom.core.JISession;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIVariant;
import org.jinterop.dcom.impls.JIObjectFactory;
import org.jinterop.dcom.impls.automation.IJIDispatch;
import org.jinterop.dcom.impls.automation.IJIEnumVariant;

public class HyperV {
	
	public static final int HYPER_HEALTH_OK = 0x05;
	public static final int HYPER_HEALTH_MAJOR = 0x14;
	public static final int HYPER_HEALTH_CRITICAL = 0x19;
	
	public static final int HYPER_POWER_Unknown = 0;
	public static final int HYPER_POWER_ON = 2;
	public static final int HYPER_POWER_OFF = 3;
	public static final int HYPER_POWER_Reset = 11;
	public static final int HYPER_POWER_Reboot = 10;
	public static final int HYPER_POWER_Paused = 0x8000; //32768
	public static final int HYPER_POWER_Suspended = 0x8001; //32769
	public static final int HYPER_POWER_Starting = 0x8002; //32770
	public static final int HYPER_POWER_Snapshotting = 0x8003; //32771
	public static final int HYPER_POWER_Saving = 0x8005; //32773
	public static final int HYPER_POWER_Stopping = 0x8006; //32774
	public static final int HYPER_POWER_Pausing = 0x8008; //32776
	public static final int HYPER_POWER_Resuming = 0x8009; //32777
	
	
	
	public static final int HYPER_POWER_Reboot_NEW = 11;
	public static final int HYPER_POWER_Paused_NEW = 9;
	public static final int HYPER_POWER_Suspended_NEW = 6;

	
	/**
	 * Set by setConn. dispatch is the locator interface on which every query calls ConnectServer,
	 * so a query made before a successful setConn throws NullPointerException.
	 */
	private IJIComObject comObject;
	private IJIDispatch dispatch;
	private String address = null;
	private JISession session = null;
	/**
	 * Holds the text of every entry from the last performOp, each followed by the 0x7f character;
	 * getVMObjArray splits on that character.
	 */
	private String vminfo = "";
	/**
	 * Reused across getVMObjArray calls: it is cleared and refilled each time, so callers get back
	 * the same list instance.
	 */
	private ArrayList<HyperVObj> objArray = new ArrayList<HyperVObj>();
	private JIComServer comStub = null;	
	/**
	 * A major.minor string such as 6.3 set by setConn, or empty when the version query finds
	 * nothing; convertScope reads it.
	 */
	public String _HyperV_Version = "";
	
	
	/**
	 * Opens and closes a plain TCP connection as a reachability probe. timeout is in milliseconds
	 * and bounds the connect; any exception, including an unknown host or a refused connection,
	 * yields false instead of propagating.
	 */
	public boolean TryRemotePort(String host, int port, int timeout)
	{
		try{
			InetSocketAddress serverAddress = new InetSocketAddress(host, port);
			Socket s = new Socket();
			s.setSoTimeout(timeout);
			s.setTcpNoDelay(false);
			s.setSoLinger(true, 500);
			s.connect(serverAddress, timeout);
			s.close();
			return true;
			
		}catch(Exception e){
			return false;
		}
		
		
	}
	
	/*return value:
	 *  1: success
	 *  -1: connection or wmi object failed
	 *  -2: Access denied
	 *  -3: unknown host
	 */
	
	
	public int setConn(String domain, String server, String user,
			String passwd) {
		
		// Silences the library's logger and sets a 1000 ms SMB response timeout. Both are static,
		// process-wide settings shared by every instance.
		Logger log = JISystem.getLogger();
		log.setLevel(Level.OFF);
		Properties properties = new Properties();
		properties.setProperty("jcifs.smb.client.responseTimeout", "1000");
		Config.setProperties(properties);

		JISystem.setAutoRegisteration(true);
		
		address = server;
		String ndomain = domain;
		String nuser = user;
		// A user given as name@domain overrides the domain argument, split at the last @:
		// admin@corp gives user admin and domain corp.
		int idx = nuser.lastIndexOf('@');

		if (idx > -1) {
			ndomain = nuser.substring(idx + 1);
			nuser = nuser.substring(0, idx);
		}

		// Probes port 135 for up to 3000 ms, so an unreachable host returns -1 before any session
		// is created.
		if (!TryRemotePort(server, 135, 3000))
			return -1;

		session = JISession.createSession(ndomain, nuser, passwd);
		session.useSessionSecurity(true);
		session.setGlobalSocketTimeout(5000);

		// Makes up to two attempts. Each catch records its code and retries, so the value returned
		// is the last failure's. A JIException with code 5 maps to -2, and an unknown host maps to
		// -3.
		int nError = -1;
		/* Check JIComServer Connection with Host */
		for (int i = 0; i < 2; i++) {
			try {

				// Creates the locator on the server, queries the interface the later comment names
				// SWbemLocator, then narrows its IDispatch interface, which all later calls use.
				JIProgId wmi = JIProgId.valueOf("WbemScripting.SWbemLocator");
				comStub = new JIComServer(wmi, server, session);
				IJIComObject unknown = comStub.createInstance();
				comObject = unknown
						.queryInterface("76A6415B-CB41-11d1-8B02-00600806D9B6");
				dispatch = (IJIDispatch) JIObjectFactory.narrowObject(comObject
						.queryInterface("00020400-0000-0000-c000-000000000046"));
			} catch (JIException e) {
				nError = (e.getErrorCode() == 5) ? -2 : -1;
				continue;
			} catch (java.net.UnknownHostException e) {
				nError = -3;
				continue;
			} catch (Exception e) {
				nError = -1;
				continue;
			}

			// Runs through the dispatch just stored, so the version is known before any
			// convertScope call. An empty query result leaves it empty.
			_HyperV_Version = getServerVersion();
			
			return 1;
		}

		return nError;
	}
	
	// escapes a value for use inside a quoted WQL string literal
	private static String escapeWql(String value) {
		if (value == null)
			return null;
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again: O'Neil becomes O\'Neil.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
	
	/*
	 * select * from Win32_Process Where Name='explorer.exe'
	 * Name=Win32_Process.Handle="1234" 
	 */

	public String wmiRequest(String nameSpace, String request) {
		// "76a6415b-cb41-11d1-8b02-00600806d9b6" //SWbemLocator

        String nullRet = "";
        
		// Connects to root\ plus nameSpace, runs the query and returns the text of the first
		// result object only. An empty result set or a JIException gives the empty string, while
		// other exceptions propagate.
		try {
			JIVariant[] svc = dispatch.callMethodA("ConnectServer", new Object[] {
					JIVariant.OPTIONAL_PARAM(), new JIString("root\\" + nameSpace),
					JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(),
					JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(),
					new Integer(0), JIVariant.OPTIONAL_PARAM() });

			IJIDispatch serviceCom = (IJIDispatch) JIObjectFactory
					.narrowObject((svc[0].getObjectAsComObject()));

			JIVariant[] results = null;
			results = serviceCom
					.callMethodA("ExecQuery",
							new Object[] { new JIString(request),
									JIVariant.OPTIONAL_PARAM(),
									JIVariant.OPTIONAL_PARAM(),
									JIVariant.OPTIONAL_PARAM() });

			IJIDispatch dsp = (IJIDispatch) JIObjectFactory
					.narrowObject((results[0].getObjectAsComObject()));

			// Results are walked through the collection's _NewEnum enumerator, taking one item per
			// next(1) call up to the Count the collection reports.
			JIVariant propEnum = dsp.get("_NewEnum");
			IJIComObject enumComObject = propEnum.getObjectAsComObject();
			IJIEnumVariant enumVARIANT = (IJIEnumVariant) JIObjectFactory
					.narrowObject(enumComObject
							.queryInterface("00020404-0000-0000-C000-000000000046"));
			Object[] rets = null;

			int x = dsp.get("Count").getObjectAsInt();
			for (int i = 0; i < x; i++) {
				// next(1) returns an array whose first element is a JIArray of variants, and each
				// variant wraps one result object.
				rets = enumVARIANT.next(1);

				JIArray arrayBack = (JIArray) rets[0];
				Object[] objs = (Object[]) arrayBack.getArrayInstance();
				for (int n = 0; n < objs.length; n++) {
					IJIComObject resultObject = ((JIVariant) objs[n])
							.getObjectAsComObject();
					IJIDispatch wbPDC = (IJIDispatch) JIObjectFactory.narrowObject(resultObject);

					// The returned text is parsed by getServerVersion and HyperVObj, which look
					// for property lines that begin with a newline and a tab.
					int iType = 1; // 1 wbemObjectTextFormatCIMDTD20 2
									// wbemObjectTextFormatWMIDTD20
					JIVariant[] svcVar = wbPDC.callMethodA("GetObjectText_",
							new Object[] { new Integer(iType) });

					return svcVar[0].getObjectAsString().getString();

				} // for ints
			} // for results

		} catch (JIException e) {
			return nullRet;
		}

		return nullRet;
	} // wmi
	
	
	/**
	 * Switches a scope containing virtualization (in any case) to the v2 namespace when the
	 * recorded version is above 6.2. With version 6.3, root\virtualization becomes
	 * root\virtualization\v2, while version 6.2 or an empty version leaves it unchanged. Any text
	 * after the word is dropped, and text before it keeps its original case.
	 */
	public String convertScope(String scope)
	{
		// special case virtualization/v2
		
        String scope2 = scope;
        int idx = scope.toLowerCase().indexOf("virtualization");
        if (idx >= 0 && _HyperV_Version != "" && Float.parseFloat(_HyperV_Version) > 6.2 )
        {
            String left = scope.substring(0, idx);
            scope2 = left +"virtualization\\v2";
        }
        
        return scope2;
	}

	/**
	 * Unlike the other query methods, this one prepends root\ itself and lower-cases the converted
	 * scope, so pass a relative scope such as virtualization or cimv2. A virtualization scope
	 * queries Msvm_ComputerSystem and any other scope queries Win32_ComputerSystem. Only the first
	 * object's text is returned, or empty when nothing matches; JIExceptions propagate.
	 */
	public String getHostInstance(String scope)
			throws JIException, InterruptedException {
		
		String nullRet = "";
		
		scope = convertScope(scope);

		JIVariant[] svc = dispatch.callMethodA("ConnectServer", new Object[] {
				JIVariant.OPTIONAL_PARAM(), new JIString("root\\" + scope.toLowerCase()),
				JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(),
				JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(),
				new Integer(0), JIVariant.OPTIONAL_PARAM() });

		IJIDispatch serviceCom = (IJIDispatch) JIObjectFactory
				.narrowObject((svc[0].getObjectAsComObject()));

		JIVariant[] results = null;
		
		if (scope.toLowerCase().indexOf("virtualization") >= 0)
		{
			results = serviceCom
				.callMethodA("ExecQuery", new Object[] { new JIString(
						"Select * From Msvm_ComputerSystem"), JIVariant.OPTIONAL_PARAM(),
						JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM()
						});
		}else
		{
			results = serviceCom
				.callMethodA("ExecQuery", new Object[] { new JIString(
						"Select * From Win32_ComputerSystem"), JIVariant.OPTIONAL_PARAM(),
						JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM()
						});		
		}
		
		
	

		IJIDispatch dsp = (IJIDispatch) JIObjectFactory
				.narrowObject((results[0].getObjectAsComObject()));

		JIVariant propEnum = dsp.get("_NewEnum");
		IJIComObject enumComObject = propEnum.getObjectAsComObject();
		IJIEnumVariant enumVARIANT = (IJIEnumVariant) JIObjectFactory
				.narrowObject(enumComObject
						.queryInterface("00020404-0000-0000-C000-000000000046"));
		Object[] rets = null;

		int x = dsp.get("Count").getObjectAsInt();
		for (int i = 0; i < x; i++) {
			rets = enumVARIANT.next(1);

			JIArray arrayBack = (JIArray) rets[0];
			Object[] objs = (Object[]) arrayBack.getArrayInstance();
			for (int n = 0; n < objs.length; n++) {
				IJIComObject resultObject = ((JIVariant) objs[n])
						.getObjectAsComObject();
				IJIDispatch wbPDC = (IJIDispatch) JIObjectFactory
						.narrowObject(resultObject);

				int iType = 1; // 1 wbemObjectTextFormatCIMDTD20 2
								// wbemObjectTextFormatWMIDTD20
				JIVariant[] svcVar = wbPDC.callMethodA(
						"GetObjectText_", new Object[] { new Integer(iType) });

				return svcVar[0].getObjectAsString().getString();

			} // for ints
		} // for results

		return nullRet;
	}

	/*
	 * exp: select * from Msvm_ComputerSystem where Name='{b2a9ddf0-587d-4ba3-9551-5c7335dd0d4f}'
	 */

	public String RetrieveOp(String targetvm) throws JIException,
			InterruptedException {

		String vms;

		// The scope already starts with root\, so it goes to ConnectServer as is.
		String scope = convertScope("root\\virtualization");

		JIVariant[] svc = dispatch.callMethodA("ConnectServer", new Object[] {
				JIVariant.OPTIONAL_PARAM(), new JIString(scope),
				JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(),
				JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(),
				new Integer(0), JIVariant.OPTIONAL_PARAM() });

		IJIDispatch serviceCom = (IJIDispatch) JIObjectFactory
				.narrowObject((svc[0].getObjectAsComObject()));

		JIVariant[] results = null;

		// The target is matched against Name, which HyperVObj exposes as its uuid, and is escaped
		// for the quoted literal. Only the first match's text is returned, or empty if none
		// matches.
		results = serviceCom.callMethodA("ExecQuery", new Object[] {
				new JIString("Select * From Msvm_ComputerSystem where Name='"
						+ escapeWql(targetvm) + "'"), JIVariant.OPTIONAL_PARAM(),
				JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM() });

		IJIDispatch dsp = (IJIDispatch) JIObjectFactory
				.narrowObject((results[0].getObjectAsComObject()));

		JIVariant propEnum = dsp.get("_NewEnum");
		IJIComObject enumComObject = propEnum.getObjectAsComObject();
		IJIEnumVariant enumVARIANT = (IJIEnumVariant) JIObjectFactory
				.narrowObject(enumComObject
						.queryInterface("00020404-0000-0000-C000-000000000046"));
		Object[] rets = null;
		vms = "";

		int x = dsp.get("Count").getObjectAsInt();
		for (int i = 0; i < x; i++) {
			rets = enumVARIANT.next(1);
			JIArray arrayBack = (JIArray) rets[0];
			Object[] objs = (Object[]) arrayBack.getArrayInstance();
			for (int n = 0; n < objs.length; n++) {

				IJIComObject resultObject = ((JIVariant) objs[n])
						.getObjectAsComObject();
				IJIDispatch wbPDC = (IJIDispatch) JIObjectFactory
						.narrowObject(resultObject);

				int iType = 1; // 1 wbemObjectTextFormatCIMDTD20 2
				// wbemObjectTextFormatWMIDTD20
				JIVariant[] svcVar = wbPDC.callMethodA(
						"GetObjectText_", new Object[] { new Integer(iType) });

				vms = svcVar[0].getObjectAsString().getString();
				return vms;

			} // for i
		} // for n

		return vms;
	}

	/*
	 * return 0, error 1, completed 2, in progress
	 */
	public int requestOp(String targetvm, int nCommand) throws JIException,
			InterruptedException {
		JIVariant[] svc = null;

		int lRetCode = 0;
		String scope = convertScope("root\\virtualization");
		svc = dispatch.callMethodA("ConnectServer", new Object[] {
				JIVariant.OPTIONAL_PARAM(), new JIString(scope),
				JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(),
				JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(),
				new Integer(0), JIVariant.OPTIONAL_PARAM() });

		IJIDispatch serviceCom = (IJIDispatch) JIObjectFactory
				.narrowObject((svc[0].getObjectAsComObject()));

		JIVariant[] results = null;

		results = serviceCom.callMethodA("ExecQuery", new Object[] {
				new JIString("Select * From Msvm_ComputerSystem where Name='"
						+ escapeWql(targetvm) + "'"), JIVariant.OPTIONAL_PARAM(),
				JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM() });

		IJIDispatch dsp = (IJIDispatch) JIObjectFactory
				.narrowObject((results[0].getObjectAsComObject()));

		JIVariant propEnum = dsp.get("_NewEnum");
		IJIComObject enumComObject = propEnum.getObjectAsComObject();
		IJIEnumVariant enumVARIANT = (IJIEnumVariant) JIObjectFactory
				.narrowObject(enumComObject
						.queryInterface("00020404-0000-0000-C000-000000000046"));
		Object[] rets = null;

		int x = dsp.get("Count").getObjectAsInt();
		for (int i = 0; i < x; i++) {
			rets = enumVARIANT.next(1);
			JIArray arrayBack = (JIArray) rets[0];
			Object[] objs = (Object[]) arrayBack.getArrayInstance();
			for (int n = 0; n < objs.length; n++) {

				IJIComObject resultObject = ((JIVariant) objs[n])
						.getObjectAsComObject();
				IJIDispatch wbPDC = (IJIDispatch) JIObjectFactory
						.narrowObject(resultObject);

				// RequestStateChange receives the requested state, an empty by-reference slot for
				// the output and a null third argument. nCommand is passed through as given, for
				// example HYPER_POWER_ON (2) or HYPER_POWER_OFF (3).
				Object[] settingsArray = new Object[3];
				settingsArray[0] = new Integer(nCommand); // requested state
				settingsArray[1] = JIVariant.EMPTY_BYREF(); // output
				settingsArray[2] = null;
				JIVariant[] svcVars = wbPDC.callMethodA(
						"RequestStateChange", settingsArray);

				// Only the first matching entry is acted on. Its return code 0 maps to 1, 0x1000
				// maps to 2 and any other code maps to 0. The method also returns 0 when no entry
				// matches, so failure and not-found give the same value.
				lRetCode = svcVars[0].getObjectAsInt();

				if (lRetCode == 0)
				{
					return 1; //success
				}else if (lRetCode == 0x1000)
				{
					return 2; //in-progress
				}else 
				{
					return 0; //failed
				}

			} // for i
		} // for n

		return 0; //not found
	}
		
	

	
	public void performOp() throws JIException, InterruptedException {

		// Reset first, so a JIException partway through leaves only the entries gathered before
		// the failure.
		vminfo = "";

		String scope = convertScope("root\\virtualization");

			JIVariant[] svc = dispatch.callMethodA("ConnectServer",
					new Object[] { JIVariant.OPTIONAL_PARAM(),
							new JIString(scope),
							JIVariant.OPTIONAL_PARAM(),
							JIVariant.OPTIONAL_PARAM(),
							JIVariant.OPTIONAL_PARAM(),
							JIVariant.OPTIONAL_PARAM(), new Integer(0),
							JIVariant.OPTIONAL_PARAM() });

			IJIDispatch serviceCom = (IJIDispatch) JIObjectFactory
					.narrowObject((svc[0].getObjectAsComObject()));

			JIVariant[] results = null;
			results = serviceCom.callMethodA("ExecQuery", new Object[] {
					new JIString("Select * From Msvm_ComputerSystem"),
					JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(),
					JIVariant.OPTIONAL_PARAM() });

			IJIDispatch dsp = (IJIDispatch) JIObjectFactory
					.narrowObject((results[0].getObjectAsComObject()));

			JIVariant propEnum = dsp.get("_NewEnum");
			IJIComObject enumComObject = propEnum
					.getObjectAsComObject();
			IJIEnumVariant enumVARIANT = (IJIEnumVariant) JIObjectFactory
					.narrowObject(enumComObject
							.queryInterface("00020404-0000-0000-C000-000000000046"));
			Object[] rets = null;

			int x = dsp.get("Count").getObjectAsInt();
			for (int i = 0; i < x; i++) {
				rets = enumVARIANT.next(1);

				JIArray arrayBack = (JIArray) rets[0];
				Object[] objs = (Object[]) arrayBack.getArrayInstance();
				for (int n = 0; n < objs.length; n++) {
					IJIComObject resultObject = ((JIVariant) objs[n])
							.getObjectAsComObject();
					IJIDispatch wbPDC = (IJIDispatch) JIObjectFactory
							.narrowObject(resultObject);

					int iType = 1; // 1 wbemObjectTextFormatCIMDTD20 2
					// wbemObjectTextFormatWMIDTD20
					JIVariant[] svcVar = wbPDC.callMethodA(
							"GetObjectText_", new Object[] { new Integer(iType) });

					// Every entry, the last included, is followed by 0x7f. String.split in
					// getVMObjArray drops the trailing empty piece, so three entries give three
					// objects.
					vminfo = vminfo + svcVar[0].getObjectAsString().getString()
							+ (char) 0x7f;

				} // for i
			} // for n
	}
	
	public String getVMInfo()
	{
		return vminfo;
	}
	
	/**
	 * Looks up one entry by its Name through RetrieveOp and parses it. Returns null when the query
	 * throws or nothing matches, so callers must check the result before use.
	 */
	public HyperVObj getHyperVObj(String target)
	{
		String data = "";
		
		
		try {
			data = RetrieveOp(target);
		} catch (JIException e) {
			e.printStackTrace();
			return null;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return null;
		}
		
		if (data.length() == 0)
			return null;
		
		
		return new HyperVObj(data);
		
		
	}
	
	//return exp: 6.2
	public String getServerVersion()
	{
		
		String verStr = "";
		
		// Uses the cimv2 namespace, which wmiRequest prefixes with root\, and relies on dispatch
		// already being set.
		String retData = wmiRequest("cimv2", "Select * From Win32_OperatingSystem");	
			
		// Finds the Version line in the object text, takes what lies between its first pair of
		// double quotes and keeps the first two dot-separated parts: Version = "6.3.9600"; yields
		// 6.3. A missing line, quote or dot gives the empty string.
		int idx1 = retData.indexOf("\n\tVersion");
		if (idx1 >= 0)
		{
			retData = retData.substring(idx1);
			idx1 = retData.indexOf("\"");
			if (idx1 >=0)
			{
				retData = retData.substring(idx1 + 1);
				idx1 = retData.indexOf("\"");
				if (idx1 >= 0)
				{
					retData = retData.substring(0, idx1);
					String[] vers = retData.split("\\.");
					if (vers.length >= 2)
					{
						verStr = vers[0] + "." + vers[1];
						return verStr;						
					}
				}
			}
			
		}
		
		return "";
	
	}
	
	/**
	 * Rebuilds objArray from the vminfo left by the last performOp, one HyperVObj per
	 * 0x7f-separated entry. Splitting an empty vminfo yields one empty string, so before any
	 * performOp the list holds a single object with default fields instead of being null.
	 */
	public ArrayList getVMObjArray()
	{
		HyperVObj pVM;
		objArray.clear();
		
		String data = getVMInfo();
		String [] vmlist = data.split(String.valueOf((char) 0x7f));
		for (int i=0;i<vmlist.length;i++)
		{
			pVM = new HyperVObj(vmlist[i]);
			objArray.add(pVM);
		}
		
		if (objArray.size() == 0)
			return null;
		else
			return objArray;
	}
		
	
	/**
	 * Destroys the session opened by setConn. Call it after the last query, since every query runs
	 * through objects bound to that session.
	 */
	public void killme() throws JIException
	{
		
		JISession.destroySession(session);
		
	}
	
	public static void main(String[] args) throws InterruptedException,
	JIException, UnknownHostException {		
		
		HyperV pHyperv = new HyperV();

		// [domain] [server] [user] [password]
		pHyperv.setConn(args.length > 0 ? args[0] : "10.3.166.79", args.length > 1 ? args[1] : "10.3.166.79",
				args.length > 2 ? args[2] : "administrator", args.length > 3 ? args[3] : "password");

		// performOp must run before getVMObjArray, which only reads the text performOp stored.
		pHyperv.performOp();
		
		// getHyperVObj matches on Name, so this finds an entry only if its Name equals vmx64.
		HyperVObj p1 = pHyperv.getHyperVObj("vmx64");
		System.out.println(p1.getM_Name());
		
		
		ArrayList parray;
		parray = pHyperv.getVMObjArray();
		for (int i=0;i < parray.size();i++)
		{
			HyperVObj test = (HyperVObj) parray.get(i);
			System.out.println(test.getM_Name());
		}
		
	}
}
