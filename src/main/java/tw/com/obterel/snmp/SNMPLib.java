/*
 * Wraps SNMP4J to read and write SNMP values over UDP with SNMPv1, v2c or v3, chosen when setConn
 * builds a session and target. setConn must run first: it stores the version that every later get,
 * set or table call checks to choose between the v1/v2c session with a community target and the v3
 * session with a USM user target, and disConn closes them. Single GETs and SETs go through
 * sendPDUv1 or sendPDUv3, which turn the matching response value into a string. The list variants
 * send many OIDs in one PDU and return a map keyed by OID. Writes can be queued with setOID(...,
 * false), then sent together by doSetOperation or drained as text by getOperationList.
 */
package tw.com.obterel.snmp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.UserTarget;
import org.snmp4j.asn1.BER;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.security.UsmUserEntry;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;

import tw.com.obterel.SNMPConn;

public class SNMPLib extends SNMPConn {

    /**
     * Queue of SET operations recorded by setOID with bDirect false; doSetOperation and
     * getOperationList both empty it after reading it.
     */
    ArrayList<snmpObject> opObject = new ArrayList<snmpObject>();
    /**
     * Session used for both SNMPv1 and SNMPv2c; it stays null when setConn chose version 3.
     */
    private Snmp snmpv1;
    /**
     * SNMPv3 session, created only when setConn gets a version other than 1 or 2.
     */
    private Snmp snmpv3;
    /**
     * Community target for v1/v2c requests, always used with snmpv1.
     */
    private CommunityTarget target;
    /**
     * USM target for v3 requests, always used with snmpv3; its security level and name come from
     * the user chosen in setConn.
     */
    private UserTarget usertarget;
    /**
     * UDP transport behind snmpv1, closed by disConn.
     */
    private TransportMapping transport;
    /**
     * UDP transport behind snmpv3, closed by disConn.
     */
    private TransportMapping transport3;
    /**
     * Version passed to setConn; 1 and 2 select the community path and any other value selects the
     * v3 path in every request method.
     */
    private int version = 1;

    /**
     * Leaves all sessions and targets null, so setConn must be called before any request.
     */
    public SNMPLib()
    {
        this.snmpv1 = null;
        this.snmpv3 = null;
        this.target = null;
        this.usertarget = null;
    }

    /**
     * Convenience overload that uses two retries.
     */
    @Override
    public void setConn(String address, int nPort, int nVersion , String community, int securityNum, int privacyNum,  String User, String authword, String privword, int timeout) throws IOException
    {
        setConn(address, nPort, nVersion, community, securityNum, privacyNum, User, authword, privword, timeout, 2);
    }

    /**
     * Builds a UDP session and target for one agent from a timeout in seconds and a retry count.
     * Versions 1 and 2 share snmpv1 and a community target. Any other version builds snmpv3 with a
     * USM user chosen by securityNum (0 none, 1 SHA, 2 MD5) and privacyNum (0 none, 1 AES128, 2
     * AES192, 3 AES256, 4 DES).
     */
    public void setConn(String address, int nPort, int nVersion , String community, int securityNum, int privacyNum,  String User, String authword, String privword, int timeout, int retries) throws IOException
    {
        // Blank authentication or privacy passwords are replaced by a default.
        if (authword.length()==0)
            authword = "password";
        if (privword.length()==0)
            privword = "password";
        // A null community falls back to "public"; an empty one is kept as it is.
        if (community==null)
            community = "public";

        // The timeout is given in seconds and SNMP4J expects milliseconds, so 3 becomes 3000.
        int nTimeOut = timeout*1000;
        version = nVersion;

        // Agent address in SNMP4J's transport:host/port form, so port 161 gives "udp:<host>/161".
        Address targetAddress = GenericAddress.parse("udp:" + address +"/"+ String.valueOf(nPort));

        //"Wrong BER encoding of" could lead to length encoding problems.
        BER.setCheckSequenceLength(false);

        // Versions 1 and 2 differ only in the version set on the community target; both reuse
        // snmpv1 and transport.
        if (nVersion == 1) {
            //Default Datagram transport mapping
            transport = new DefaultUdpTransportMapping();
            snmpv1 = new Snmp(transport);
            // Listen UDP port ... start up the transport
            transport.listen();
            target = new CommunityTarget();
            target.setCommunity(new OctetString(community));
            target.setAddress(targetAddress);
            target.setRetries(retries);
            target.setTimeout(nTimeOut);
            target.setVersion(SnmpConstants.version1);
        }else if(nVersion == 2) {
            //Default Datagram transport mapping
            transport = new DefaultUdpTransportMapping();
            snmpv1 = new Snmp(transport);
            // Listen UDP port ... start up the transport
            transport.listen();
            target = new CommunityTarget();
            target.setCommunity(new OctetString(community));
            target.setAddress(targetAddress);
            target.setRetries(retries);
            target.setTimeout(nTimeOut);
            target.setVersion(SnmpConstants.version2c);
        }else {
            //Default Datagram transport mapping
            transport3 = new DefaultUdpTransportMapping();
            // Version 3 path, also taken for any version value other than 1 or 2.
            snmpv3 = new Snmp(transport3);

            //Default MPv3 is used
            USM usm = new USM(SecurityProtocols.getInstance(),
                        new OctetString(MPv3.createLocalEngineID()), 0);

            // Registers the new USM with the process-wide SecurityModels singleton; the USM is
            // built with a freshly created local engine ID and engine boots 0.
            SecurityModels.getInstance().addSecurityModel(usm);

            usertarget = new UserTarget();
            usertarget.setAddress(targetAddress);
            usertarget.setRetries(retries);
            usertarget.setTimeout(nTimeOut);
            usertarget.setVersion(SnmpConstants.version3);

            // Stays null for any combination not listed below, such as privacy with securityNum 0
            // or a privacyNum above 4; the check after these branches turns that into an
            // IOException.
            UsmUser usmUser = null;
            // With no privacy, securityNum 0 means no authentication, 1 means SHA and 2 means MD5,
            // and the security level is set to match.
            if (privacyNum == 0) {
                if (securityNum == 0 ) {
                    usmUser =  new UsmUser(new OctetString(User),null,null,null,null);
                    usertarget.setSecurityLevel(SecurityLevel.NOAUTH_NOPRIV);
                }
                if (securityNum == 1 ) {
                    usmUser = new UsmUser(new OctetString(User),AuthSHA.ID,new OctetString(authword),null,null);
                    usertarget.setSecurityLevel(SecurityLevel.AUTH_NOPRIV);
                }
                if (securityNum == 2 ) {
                    usmUser = new UsmUser(new OctetString(User),AuthMD5.ID,new OctetString(authword),null,null);
                    usertarget.setSecurityLevel(SecurityLevel.AUTH_NOPRIV);
                }
            }
            // Privacy values 1 to 4 pick AES128, AES192, AES256 or DES. Each needs securityNum 1
            // (SHA) or 2 (MD5), because there is no branch for privacy without authentication.
            if (privacyNum == 1) {
                if (securityNum == 1 ) {
                    usmUser = new UsmUser(new OctetString(User),AuthSHA.ID,new OctetString(authword),PrivAES128.ID,new OctetString(privword));
                    usertarget.setSecurityLevel(SecurityLevel.AUTH_PRIV);
                }
                if (securityNum == 2 ) {
                    usmUser = new UsmUser(new OctetString(User),AuthMD5.ID,new OctetString(authword),PrivAES128.ID,new OctetString(privword));
                    usertarget.setSecurityLevel(SecurityLevel.AUTH_PRIV);
                }
            }
            if (privacyNum == 2) {
                if (securityNum == 1 ) {
                    usmUser = new UsmUser(new OctetString(User),AuthSHA.ID,new OctetString(authword),PrivAES192.ID,new OctetString(privword));
                    usertarget.setSecurityLevel(SecurityLevel.AUTH_PRIV);
                }
                if (securityNum == 2 ) {
                    usmUser = new UsmUser(new OctetString(User),AuthMD5.ID,new OctetString(authword),PrivAES192.ID,new OctetString(privword));
                    usertarget.setSecurityLevel(SecurityLevel.AUTH_PRIV);
                }
            }
            if (privacyNum == 3) {
                if (securityNum == 1 ) {
                    usmUser = new UsmUser(new OctetString(User),AuthSHA.ID,new OctetString(authword),PrivAES256.ID,new OctetString(privword));
                    usertarget.setSecurityLevel(SecurityLevel.AUTH_PRIV);
                }
                if (securityNum == 2 ) {
                    usmUser = new UsmUser(new OctetString(User),AuthMD5.ID,new OctetString(authword),PrivAES256.ID,new OctetString(privword));
                    usertarget.setSecurityLevel(SecurityLevel.AUTH_PRIV);
                }
            }
            if (privacyNum == 4) {
                if (securityNum == 1 ) {
                    usmUser = new UsmUser(new OctetString(User),AuthSHA.ID,new OctetString(authword),PrivDES.ID,new OctetString(privword));
                    usertarget.setSecurityLevel(SecurityLevel.AUTH_PRIV);
                }
                if (securityNum == 2 ) {
                    usmUser = new UsmUser(new OctetString(User),AuthMD5.ID,new OctetString(authword),PrivDES.ID,new OctetString(privword));
                    usertarget.setSecurityLevel(SecurityLevel.AUTH_PRIV);
                }
            }

            // Closes the just-built session before failing, so an unsupported security/privacy
            // pair leaves no open v3 session.
            if (usmUser == null) {
                snmpv3.close();
                throw new IOException("No SNMPv3 user for security " + securityNum + " and privacy " + privacyNum);
            }
            // The user is added before listening starts, and the lookup below reads it back from
            // this same USM user table.
            snmpv3.getUSM().addUser(usmUser.getSecurityName(), usmUser);

            // Listen UDP port ... start up the transport
            transport3.listen();
            // Reads the user back by name and copies its security name onto the target, because v3
            // requests identify the user by that name; if the lookup finds nothing, the target
            // keeps no security name.
            UsmUserEntry usmuserentry = snmpv3.getUSM().getUserTable().getUser(new OctetString(User)) ;
            if ((usmuserentry != null) && (usmuserentry.getUsmUser() != null) && (usmuserentry.getUsmUser().getSecurityName() != null))
                usertarget.setSecurityName(usmuserentry.getUsmUser().getSecurityName());
        }
    }

    /**
     * Closes whichever sessions setConn opened, transport first; an IOException on the v1 side is
     * printed and does not stop the v3 close. The fields keep their objects, so requests need a
     * new setConn afterwards.
     */
    @Override
    public void disConn() {
        if (snmpv1 != null) {
            try {
                transport.close();
                snmpv1.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (snmpv3 != null) {
            try {
                transport3.close();
                snmpv3.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * Reads one value: oidScalar 1 does a plain GET of oid, and 2 walks the table column at oid.
     * For a table, option -1 returns the row count as text, and any other option is a zero-based
     * row index whose value is returned. A missing value, an empty OctetString, a single-zero-byte
     * OctetString and any other oidScalar all give null. A five-row column gives "5" for option -1
     * and the third row for option 2.
     */
    public String getObject(String oid, int oidScalar, int option) throws IOException {
        String strResult = null;
        List<TableEvent> vbs;
        switch (oidScalar) {
            case 1:     // OID
                strResult = getOID(oid);
                break;

            case 2:     // Table
                Variable vbValue = null;
                vbs = getTable(oid);

                if(option == -1) {     // get the object count
                    strResult = String.valueOf(vbs.size());
                    break;
                }

                // An option outside 0..size-1 makes get throw IndexOutOfBoundsException.
                TableEvent tevent = vbs.get(option);
                // Each TableEvent holds one binding per requested column, and getTable requests
                // only one, so index 0 is that column's value.
                VariableBinding vbTmp[] = tevent.getColumns();
                if (vbTmp != null && vbTmp.length > 0)
                    vbValue = vbTmp[0].getVariable();

                if (vbValue == null) {
                    strResult = null;
                } else if (vbValue instanceof OctetString && ((((OctetString) vbValue).length() == 0) || (((OctetString) vbValue).length() == 1 && ((OctetString) vbValue).get(0) == 0))) {   //空值或是unicode的第一個值是零
                    strResult = null;
                } else {
                    // Non-empty values use Variable.toString, so an Integer32 gives its decimal
                    // digits and an OctetString gives its text or hex form.
                    strResult = "" + vbValue;
                }
                break;

            default:
                strResult = null;
                break;
        }

        return strResult;
    }

    /**
     * Same selection as getObject, but returns every value at once: a one-element array for a
     * scalar, one entry per table row for a table, null entries for missing or empty values, and
     * null for an unknown oidScalar.
     */
    public String[] getObjectArray(String oid, int oidScalar) throws IOException {
        List<TableEvent> vbs;
        switch (oidScalar) {
            case 1:	// OID
                String[] strOutput = new String[1];
                strOutput[0] = getOID(oid);
                return strOutput;

            case 2:   // Table
                String[] strTbOut;
                vbs = getTable(oid);
                strTbOut = new String[vbs.size()];
                for(int i=0; i < strTbOut.length; i++)
                {
                    Variable vbValue = null;
                    TableEvent tevent = vbs.get(i);
                    VariableBinding vbTmp[] = tevent.getColumns();
                    if (vbTmp != null && vbTmp.length > 0)
                        vbValue = vbTmp[0].getVariable();

                    if (vbValue == null) {
                        strTbOut[i] = null;
                    }else if (vbValue instanceof OctetString && ((((OctetString) vbValue).length() == 0) || (((OctetString) vbValue).length() == 1 && ((OctetString) vbValue).get(0) == 0)) ) {
                        strTbOut[i] =  null;
                    }else {
                        strTbOut[i] =  "" + vbValue;
                    }
                }
                return strTbOut;
            default:
                return null;
        }
    }

    /**
     * Fetches table rows by index instead of walking the table: for oidScalar 2 it sends nCount
     * separate GETs, on oid.1 up to oid.nCount. Each slot holds getOID's result, so an unanswered
     * row is null and an empty value is "".
     */
    public String[] getObjectArray_byCount(String oid, int oidScalar, int nCount) throws IOException {
        switch (oidScalar) {
            case 1:	// OID
                String[] strOutput = new String[1];
                strOutput[0] = getOID(oid);
                return strOutput;

            case 2:
                // Table
                String[] strTbOut = new String[nCount];
                for(int idx=0;idx<nCount;idx++)
                {
                    // Row indexes are 1-based, so with nCount 3 slots 0, 1 and 2 hold oid.1, oid.2
                    // and oid.3.
                    strTbOut[idx] = getOID(oid+"."+(idx+1));
                }
                return strTbOut;
            default:
                return null;
        }
    }

    /**
     * Like getObjectArray_byCount, but the array is sized to nMaxCount. nCount 0 fetches every row
     * from 1 to nMaxCount, while a positive nCount fetches only row nCount into slot nCount-1 and
     * leaves the rest null. With nMaxCount 4 and nCount 2 the result is {null, value of oid.2,
     * null, null}.
     */
    public String[] getObjectArray_byCount4Monitor(String oid, int oidScalar, int nMaxCount, int nCount) throws IOException {
        switch (oidScalar) {
            case 1:	// OID
                String[] strOutput = new String[1];
                strOutput[0] = getOID(oid);
                return strOutput;

            case 2:
                // Table
                String[] strTbOut = new String[nMaxCount];
                if(nCount==0)
                {
                    for(int idx=0;idx<nMaxCount;idx++)
                        strTbOut[idx] = getOID(oid+"."+(idx+1));
                }
                else
                {
                    strTbOut[nCount-1] = getOID(oid+"."+nCount);
                }

                return strTbOut;
            default:
                return null;
        }
    }

    /**
     * Walks a single table column with SNMP4J TableUtils on the session that matches the version
     * and returns one TableEvent per row. The null lower and upper bounds ask for the whole column
     * under oid.
     */
    @SuppressWarnings("rawtypes")
    private List getTable(String oid)
    {
        List tblList;
        if(version != 1 && version != 2) {
            DefaultPDUFactory ttrequestFactory = new DefaultPDUFactory(PDU.GET);
            TableUtils tblUtils = new TableUtils(snmpv3, ttrequestFactory);
            OID tblColumns[] = new OID[1];
            VariableBinding oidVBIND = new VariableBinding(new OID(oid));
            tblColumns[0] = oidVBIND.getOid();
            tblList = tblUtils.getTable(usertarget, tblColumns , null, null);
        }else {
            DefaultPDUFactory ttrequestFactory = new DefaultPDUFactory(PDU.GET);
            TableUtils tblUtils = new TableUtils(snmpv1, ttrequestFactory);
            OID tblColumns[] = new OID[1];
            VariableBinding oidVBIND = new VariableBinding(new OID(oid));
            tblColumns[0] = oidVBIND.getOid();
            tblList = tblUtils.getTable(target, tblColumns , null, null);
        }

        return tblList;
    }

    /**
     * Sends a single GET, as a ScopedPDU for v3 or a plain PDU for v1/v2c. It returns the text of
     * the matching response value, "" for an empty OctetString, or null when no response arrives
     * or no returned OID matches.
     */
    @Override
    public String getOID(String oid) throws IOException {
        String result = "";

        if(version != 1 && version != 2) {
            ScopedPDU pdu = new ScopedPDU();
            pdu.add(new VariableBinding(new OID(oid)));
            pdu.setType(PDU.GET);
            result = sendPDUv3(pdu, oid);
        }else {
            PDU pdu = new PDU();
            pdu.add(new VariableBinding(new OID(oid)));
            pdu.setType(PDU.GET);
            result = sendPDUv1(pdu, oid);
        }

        return result;
    }

    /**
     * Sends one SET whose value type is chosen by oidType, ignoring case: OctetString, Integer
     * (parsed with Integer.parseInt, so non-numeric text throws NumberFormatException) or
     * IpAddress. Any other type adds no binding to the PDU. Returns the agent's echoed value as
     * text, in the same way as getOID.
     */
    @Override
    public String setOID(String oidType, String oid, String strValue) throws IOException {
        String result = "";

        if(version != 1 && version != 2) {

            ScopedPDU pdu = new ScopedPDU();
            if (oidType.equalsIgnoreCase("OctetString"))
                pdu.add(new VariableBinding(new OID(oid),new OctetString(strValue))) ;
            else if (oidType.equalsIgnoreCase("Integer"))
                pdu.add(new VariableBinding(new OID(oid),new Integer32(Integer.parseInt(strValue)))) ;
            else if (oidType.equalsIgnoreCase("IpAddress"))
                pdu.add(new VariableBinding(new OID(oid),new IpAddress(strValue)));
            pdu.setType(PDU.SET);
            result = sendPDUv3(pdu, oid);
        }else {
            PDU pdu = new PDU();
            if (oidType.equalsIgnoreCase("OctetString"))
                pdu.add(new VariableBinding(new OID(oid),new OctetString(strValue))) ;
            else if (oidType.equalsIgnoreCase("Integer"))
                pdu.add(new VariableBinding(new OID(oid),new Integer32(Integer.parseInt(strValue)))) ;
            else if (oidType.equalsIgnoreCase("IpAddress"))
                pdu.add(new VariableBinding(new OID(oid),new IpAddress(strValue)));
            pdu.setType(PDU.SET);
            result = sendPDUv1(pdu, oid);
        }

        return result;
    }

    /**
     * Sends pdu synchronously on the v3 session and scans the returned bindings for any whose OID
     * text contains oid as a substring, so a request for 1.3.6.1.2.1.1.5 matches a returned
     * 1.3.6.1.2.1.1.5.0. When several bindings match, the last one wins. Null means a timeout or
     * no match.
     */
    public String sendPDUv3(PDU pdu, String oid) throws IOException {
        String result = null;
        ResponseEvent responseEvent = snmpv3.send(pdu, usertarget);
        // SNMP4J gives a null response when the request timed out after all retries.
        if (responseEvent != null && responseEvent.getResponse() != null) {
            Vector<? extends VariableBinding> recVBs = responseEvent.getResponse().getVariableBindings();
            int count = recVBs.size();
            for(int i=0; i<count;i++)
            {
                VariableBinding recVB = recVBs.elementAt(i);
                if (recVB.getOid().toString().indexOf(oid) > -1) {
                    Variable vbValue = recVB.getVariable();
                    if (vbValue instanceof OctetString && ((((OctetString) vbValue).length() == 0) || (((OctetString) vbValue).length() == 1 && ((OctetString) vbValue).get(0) == 0))) {   //空值或是unicode的第一個值是零
                        result = "";
                    }else {
                        result = "" + recVB.getVariable();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Same matching and result rules as sendPDUv3, but on the community session used for both v1
     * and v2c.
     */
    public String sendPDUv1(PDU pdu, String oid) throws IOException {
        ResponseEvent responseEvent = null;
        String result = null;
        responseEvent = snmpv1.send(pdu, target);
        if (responseEvent != null && responseEvent.getResponse() != null) {
            Vector<? extends VariableBinding> recVBs = responseEvent.getResponse().getVariableBindings();
            int count = recVBs.size();
            for(int i=0; i<count;i++)
            {
                VariableBinding recVB = recVBs.elementAt(i);
                if (recVB.getOid().toString().indexOf(oid) > -1) {
                    Variable vbValue = recVB.getVariable();
                    if (vbValue instanceof OctetString && ((((OctetString) vbValue).length() == 0) || (((OctetString) vbValue).length() == 1 && ((OctetString) vbValue).get(0) == 0))) {
                        result = "";
                    }else {
                        result = "" + recVB.getVariable();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Drains the queue into three strings holding the keys, types and values, with each entry
     * followed by the character with code 127. Two queued keys a and b give a, separator, b,
     * separator. An empty queue returns three empty strings; otherwise the queue is cleared, so a
     * second call also returns empty strings.
     */
    public String[] getOperationList() {

        String[] strOpList = new String[3];
        strOpList[0] = "";
        strOpList[1] = "";
        strOpList[2] = "";

        if (opObject == null || opObject.isEmpty())
            return strOpList;

        int nSize = opObject.size();
        for (int i = 0; i < nSize; i++) {
            snmpObject op = opObject.get(i);
            // The same position in all three strings describes one queued operation, so splitting
            // each string on the separator keeps them aligned.
            strOpList[0] += op.oidKey + String.valueOf((char)127);
            strOpList[1] += op.oidType + String.valueOf((char)127);
            strOpList[2] += op.oidValue + String.valueOf((char)127);
        }
        opObject.clear();

        return strOpList;
    }

    /**
     * Sends every queued SET in one PDU through setOIDList and clears the queue whether or not
     * that succeeds. Returns "" on success or for an empty queue, and the exception text on
     * failure; the agent's response map is discarded.
     */
    public String doSetOperation() {

        if (opObject == null || opObject.isEmpty())
            return "";

        int nSize = opObject.size();
        String[] oidKey = new String[nSize];
        String[] oidType = new String[nSize];
        String[] oidValue = new String[nSize];

        for (int i = 0; i < nSize; i++) {
            snmpObject op = opObject.get(i);
            oidKey[i] = op.oidKey;
            oidType[i] = op.oidType;
            oidValue[i] = op.oidValue;
        }

        // Catching Exception also catches NumberFormatException from a non-numeric Integer value,
        // which is thrown while the PDU is built, so nothing in the batch is sent.
        try {
            setOIDList(oidType, oidKey, oidValue);
        } catch (Exception e) {
            e.printStackTrace();
            opObject.clear();
            return e.toString();
        }
        opObject.clear();

        return "";
    }

    /**
     * bDirect true sends the value at once through setOID; false only queues it for doSetOperation
     * and returns "" without contacting the agent.
     */
    public String setOID(String oidType, String oid, String strValue, boolean bDirect) throws IOException {
        String strResult = "";

        if (bDirect) {
            strResult = setOID(oidType, oid, strValue);
        }
        else {
            snmpObject op = new snmpObject();
            op.oidKey = oid;
            op.oidType = oidType;
            op.oidValue = strValue;
            opObject.add(op);
        }
        return strResult;
    }

    /**
     * Requests all OIDs in a single GET PDU and returns a map from each requested OID to its value
     * text. OIDs that the response does not echo exactly are missing from the map, and a timeout
     * gives an empty map.
     */
    public HashMap<String, String> getOIDList(String[] strOIDs) throws IOException {

        HashMap<String, String> map = new HashMap<String, String>();

        if(version != 1 && version != 2) {
            ScopedPDU pdu = new ScopedPDU();
            for (int i=0 ; i<strOIDs.length ; i++)
            {
                String oid = strOIDs[i];
                pdu.add(new VariableBinding(new OID(oid)));
            }
            pdu.setType(PDU.GET);
            map = sendPDUv3List(pdu, strOIDs);
        }else {
            PDU pdu = new PDU();
            for (int i=0 ; i<strOIDs.length ; i++)
            {
                String oid = strOIDs[i];
                pdu.add(new VariableBinding(new OID(oid)));
            }
            pdu.setType(PDU.GET);
            map = sendPDUv1List(pdu, strOIDs);
        }

        return map;
    }

    /**
     * Builds one SET PDU from three parallel arrays, looping over the length of oidKey, so oidType
     * and strValue need at least as many entries. Types are matched as in setOID, and an entry
     * with any other type is left out. The returned map has the same form as getOIDList's.
     */
    public HashMap<String, String> setOIDList(String[] oidType, String[] oidKey, String[] strValue) throws IOException {
        HashMap<String, String> map = new HashMap<String, String>();

        if(version != 1 && version != 2) {
            ScopedPDU pdu = new ScopedPDU();
            for (int i=0 ; i<oidKey.length ; i++)
            {
                String oid = oidKey[i];
                String value = strValue[i];
                String type = oidType[i];

                if (type.equalsIgnoreCase("OctetString"))
                {
                    pdu.add(new VariableBinding(new OID(oid),new OctetString(value))) ;
                }
                else if (type.equalsIgnoreCase("Integer"))
                {
                    pdu.add(new VariableBinding(new OID(oid),new Integer32(Integer.parseInt(value)))) ;
                }
                else if (type.equalsIgnoreCase("IpAddress"))
                {
                    pdu.add(new VariableBinding(new OID(oid),new IpAddress(value)));
                }
            }
            pdu.setType(PDU.SET);
            map = sendPDUv3List(pdu, oidKey);
        }else {
            PDU pdu = new PDU();
            for (int i=0 ; i<oidKey.length ; i++)
            {
                String oid = oidKey[i];
                String value = strValue[i];
                String type = oidType[i];

                if (type.equalsIgnoreCase("OctetString"))
                {
                    pdu.add(new VariableBinding(new OID(oid),new OctetString(value))) ;
                }
                else if (type.equalsIgnoreCase("Integer"))
                {
                    pdu.add(new VariableBinding(new OID(oid),new Integer32(Integer.parseInt(value)))) ;
                }
                else if (type.equalsIgnoreCase("IpAddress"))
                {
                    pdu.add(new VariableBinding(new OID(oid),new IpAddress(value)));
                }
            }
            pdu.setType(PDU.SET);
            map = sendPDUv1List(pdu , oidKey);
        }

        return map;
    }

    /**
     * Unlike sendPDUv1, a binding matches only when its OID text equals a requested OID exactly,
     * so a request for 1.3.6.1.2.1.1.5 does not match 1.3.6.1.2.1.1.5.0. The first value for each
     * OID is kept, and later duplicates are only logged to standard output.
     */
    public HashMap<String, String> sendPDUv1List(PDU pdu, String[] oids) throws IOException {
        ResponseEvent responseEvent = null;
        String result = null;
        HashMap<String, String> map = new HashMap<String, String>();

        responseEvent = snmpv1.send(pdu, target);
        if (responseEvent != null && responseEvent.getResponse() != null) {
            Vector<? extends VariableBinding> recVBs = responseEvent.getResponse().getVariableBindings();
            int count = recVBs.size();
            for (int i = 0; i < count; i++) {
                VariableBinding recVB = recVBs.elementAt(i);
                for (int j=0;j< oids.length;j++)
                {
                    String oid = oids[j];
                    if (recVB.getOid().toString().equals(oid))
                    {
                        Variable vbValue = recVB.getVariable();
                        if (vbValue instanceof OctetString && ((((OctetString) vbValue).length() == 0) || (((OctetString) vbValue).length() == 1 && ((OctetString) vbValue).get(0) == 0))) {
                            result = "";
                        }else {
                            result = "" + recVB.getVariable();
                        }
                        if(!map.containsKey(oid))
                            map.put(oid, result);
                        else
                            System.out.println("OID already exist: " +oid);
                        // Stops at the first requested OID equal to this binding, and the outer
                        // loop moves on to the next returned binding.
                        break;
                    }
                }
            }
        }

        return map;
    }

    /**
     * Same exact matching and duplicate rules as sendPDUv1List, sent on the v3 session with the
     * user target.
     */
    public HashMap<String, String> sendPDUv3List(PDU pdu, String[] oids) throws IOException {
        ResponseEvent responseEvent = null;
        String result = null;
        HashMap<String, String> map = new HashMap<String, String>();

        responseEvent = snmpv3.send(pdu, usertarget);
        if (responseEvent != null && responseEvent.getResponse() != null) {
            Vector<? extends VariableBinding> recVBs = responseEvent.getResponse().getVariableBindings();
            int count = recVBs.size();
            for (int i = 0; i < count; i++) {
                VariableBinding recVB = recVBs.elementAt(i);
                for (int j=0;j< oids.length;j++)
                {
                    String oid = oids[j];
                    if (recVB.getOid().toString().equals(oid))
                    {
                        Variable vbValue = recVB.getVariable();
                        if (vbValue instanceof OctetString && ((((OctetString) vbValue).length() == 0) || (((OctetString) vbValue).length() == 1 && ((OctetString) vbValue).get(0) == 0))) {
                            result = "";
                        }else {
                            result = "" + recVB.getVariable();
                        }
                        if(!map.containsKey(oid))
                            map.put(oid, result);
                        else
                            System.out.println("OID already exist: " +oid);
                        break;
                    }
                }
            }
        }

        return map;
    }

    /**
     * Command-line check: takes host, port and community from the arguments when they are given,
     * connects with SNMPv1, a 3-second timeout and the default retries, then prints the values of
     * four fixed OIDs from one GET. An IOException is ignored without output.
     */
    public static void main(String[] args) {
        SNMPLib lib = new SNMPLib();
        try {
            String [] str = new String[4];
            str [0] = "1.3.6.1.4.1.21317.1.3.2.2.3.4.1.0";
            str [1] = "1.3.6.1.4.1.21317.1.3.2.2.2.1.1.0";
            str [2] = "1.3.6.1.4.1.21317.1.3.2.2.2.1.2.0";
            str [3] = "1.3.6.1.4.1.21317.1.3.2.2.3.4.5.1.0";
            // [host] [port] [community]
            lib.setConn(args.length > 0 ? args[0] : "10.3.167.20", args.length > 1 ? Integer.parseInt(args[1]) : 161, 1,
                    args.length > 2 ? args[2] : "administrator", 0, 0, "", "", "", 3);
            // HashMap.toString prints the map as {oid=value, ...}, in no fixed order.
            System.out.println(lib.getOIDList(str));
            System.out.println("ok");
        } catch (IOException e) {
        }

    }

}
