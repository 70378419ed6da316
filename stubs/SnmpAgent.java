/*
 * Stand-in for the SNMP agent of an ATEN-style power unit (enterprise 21317): an agent built on snmp4j's own
 * classes that answers GET, GETNEXT, GETBULK and SET for SNMP v1, v2c and v3 (USM) on 127.0.0.x over UDP,
 * over the OID values of a plain data file. It has its own MessageDispatcher and USM, so that a client's USM
 * in the same JVM is not shared with it.
 *
 * Data file format (under stubs/):
 *   # comment
 *   @community NAME                                      a v1/v2c community (several lines allowed)
 *   @user NAME [MD5|SHA AUTHPASSWORD [DES|AES128|AES192|AES256 PRIVPASSWORD]]   a v3 user
 *   OID = STRING: text | INTEGER: n | IpAddress: a.b.c.d  one value a line, as snmpwalk prints them
 *
 * Start by hand: stubs.SnmpAgent DATAFILE PORT ADDRESS [ADDRESS...]
 */
package stubs;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpAgent implements CommandResponder {
	public final Map<OID, Variable> values = new TreeMap<OID, Variable>();
	private final List<String> communities = new ArrayList<String>();
	private final List<UsmUser> users = new ArrayList<UsmUser>();
	private final List<Snmp> sessions = new ArrayList<Snmp>();

	public SnmpAgent(String dataFile) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8));
		for (String line = r.readLine(); line != null; line = r.readLine()) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] w = line.split("\\s+");
			if (w[0].equals("@community")) {
				communities.add(w[1]);
			} else if (w[0].equals("@user")) {
				OID auth = w.length > 2 ? (w[2].equals("MD5") ? AuthMD5.ID : AuthSHA.ID) : null;
				OID priv = w.length > 4 ? (w[4].equals("DES") ? PrivDES.ID : w[4].equals("AES128") ? PrivAES128.ID
						: w[4].equals("AES192") ? PrivAES192.ID : PrivAES256.ID) : null;
				users.add(new UsmUser(new OctetString(w[1]), auth, auth == null ? null : new OctetString(w[3]), priv,
						priv == null ? null : new OctetString(w[5])));
			} else {
				String oid = line.substring(0, line.indexOf('=')).trim();
				String typed = line.substring(line.indexOf('=') + 1).trim();
				String type = typed.substring(0, typed.indexOf(':'));
				String value = typed.substring(typed.indexOf(':') + 1).trim();
				values.put(new OID(oid), type.equals("INTEGER") ? new Integer32(Integer.parseInt(value))
						: type.equals("IpAddress") ? new IpAddress(value) : new OctetString(value));
			}
		}
		r.close();
	}

	/** Listens on each address (127.0.0.x) at the port. */
	public SnmpAgent start(int port, String... addresses) throws IOException {
		SecurityProtocols.getInstance().addDefaultProtocols();
		for (String address : addresses) {
			MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
			USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
			for (UsmUser u : users)
				usm.addUser(u.getSecurityName(), u);
			dispatcher.addMessageProcessingModel(new MPv1());
			dispatcher.addMessageProcessingModel(new MPv2c());
			dispatcher.addMessageProcessingModel(new MPv3(usm));
			Snmp snmp = new Snmp(dispatcher, new DefaultUdpTransportMapping(new UdpAddress(address + "/" + port)));
			snmp.addCommandResponder(this);
			snmp.listen();
			sessions.add(snmp);
		}
		return this;
	}

	public void stop() throws IOException {
		for (Snmp s : sessions)
			s.close();
	}

	public void processPdu(CommandResponderEvent e) {
		PDU request = e.getPDU();
		if (request == null || (e.getMessageProcessingModel() != MPv3.ID
				&& !communities.contains(new String(e.getSecurityName()))))
			return;
		PDU response = (PDU) request.clone();
		response.setType(PDU.RESPONSE);
		response.setErrorStatus(0);
		response.setErrorIndex(0);
		response.clear();
		response.setRequestID(request.getRequestID());
		boolean v1 = e.getMessageProcessingModel() == MPv1.ID;
		synchronized (values) {
			List<VariableBinding> vbs = new ArrayList<VariableBinding>(request.getVariableBindings());
			if (request.getType() == PDU.GETBULK) {
				int nonRepeaters = Math.max(0, request.getNonRepeaters());
				for (int i = 0; i < vbs.size(); i++) {
					OID oid = vbs.get(i).getOid();
					for (int n = 0; n < (i < nonRepeaters ? 1 : Math.max(1, request.getMaxRepetitions())); n++) {
						VariableBinding next = next(oid);
						response.add(next);
						oid = next.getOid();
						if (next.getVariable().isException())
							break;
					}
				}
			} else {
				for (int i = 0; i < vbs.size(); i++) {
					VariableBinding vb = vbs.get(i);
					if (request.getType() == PDU.GETNEXT) {
						VariableBinding next = next(vb.getOid());
						if (v1 && next.getVariable().isException()) {
							response.setErrorStatus(PDU.noSuchName);
							response.setErrorIndex(i + 1);
							next = vb;
						}
						response.add(next);
					} else if (request.getType() == PDU.SET) {
						// SET stores any value under any OID, new or existing, and always answers
						// without an error status. An agent following the SNMP standard refuses to
						// set an object it does not have or cannot write, with an error status.
						values.put(vb.getOid(), vb.getVariable());
						response.add(vb);
					} else {
						Variable v = values.get(vb.getOid());
						if (v == null && v1) {
							response.setErrorStatus(PDU.noSuchName);
							response.setErrorIndex(i + 1);
						}
						// In v2c and v3 a missing OID always gets noSuchObject. The SNMP standard
						// asks for noSuchInstance when the object type exists but that instance
						// does not.
						response.add(new VariableBinding(vb.getOid(), v == null ? (v1 ? new Null() : Null.noSuchObject) : v));
					}
				}
			}
		}
		try {
			e.getMessageDispatcher().returnResponsePdu(e.getMessageProcessingModel(), e.getSecurityModel(),
					e.getSecurityName(), e.getSecurityLevel(), response, e.getMaxSizeResponsePDU(),
					e.getStateReference(), new StatusInformation());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		e.setProcessed(true);
	}

	private VariableBinding next(OID oid) {
		for (Map.Entry<OID, Variable> entry : ((TreeMap<OID, Variable>) values).tailMap(oid, false).entrySet())
			return new VariableBinding(entry.getKey(), entry.getValue());
		return new VariableBinding(oid, Null.endOfMibView);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.out.println("Usage: stubs.SnmpAgent DATAFILE PORT ADDRESS [ADDRESS...]");
			return;
		}
		String[] addresses = new String[args.length - 2];
		System.arraycopy(args, 2, addresses, 0, addresses.length);
		new SnmpAgent(args[0]).start(Integer.parseInt(args[1]), addresses);
		System.out.println("SNMP agent on " + String.join(", ", addresses) + " port " + args[1]);
		Thread.currentThread().join();
	}
}
