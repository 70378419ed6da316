/*
 * Stand-in for a VMware vCenter/ESXi web service (vim25 SOAP over plain http on 127.0.0.1): the JDK's HttpServer
 * answering the operations that vijava sends (RetrieveServiceContent, Login, Logout, AcquireCloneTicket,
 * RetrieveProperties, the power, guest and snapshot calls and their task's info, QueryEvents, FindByUuid) from an
 * inventory file. Answers are vijava's own data objects, written with vijava's XmlGen.
 *
 * Inventory format (stubs/vsphere-inventory.txt):
 *   # comment
 *   @user NAME PASSWORD
 *   about.FIELD = VALUE                    the service's AboutInfo
 *   TYPE ID PATH = VALUE                   a managed object (TYPE of com.vmware.vim25.mo) and one of its properties;
 *                                          PATH is the property, then fields of its data object (a.b[0].c)
 *   EVENTTYPE KEY PATH = VALUE             an event (a subclass of com.vmware.vim25.Event) and one of its fields
 *   VALUE: text, a number, true/false, an enum constant, 2026-12-10T09:00:00Z, <Type:id> (a managed object),
 *          or a comma-separated list of these for an array
 *
 * Start by hand: stubs.VSphereServer INVENTORY PORT   (then http://127.0.0.1:PORT/sdk)
 */
package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.Event;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.UserSession;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.ws.XmlGen;

/**
 * Answers vim25 SOAP calls on /sdk from an in-memory inventory read at construction. Every call
 * except RetrieveServiceContent and Login needs the session cookie that Login sets. Calls run one
 * at a time under the server's lock, and results are written by vijava's XmlGen. Unlike vCenter,
 * which serves the SDK over https and runs tasks in the background, this server answers over plain
 * http and returns every task already finished.
 */
public class VSphereServer {
	public final Map<String, String> users = new LinkedHashMap<String, String>();
	public final AboutInfo about = new AboutInfo();
	/** Managed objects by "Type:id", each a map of its properties. */
	public final Map<String, Map<String, Object>> objects = new LinkedHashMap<String, Map<String, Object>>();
	public final List<Event> events = new ArrayList<Event>();
	private final List<String> sessions = new ArrayList<String>();
	private HttpServer server;
	private int tasks = 0;

	public VSphereServer(String inventory) throws Exception {
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(inventory), StandardCharsets.UTF_8));
		for (String line = r.readLine(); line != null; line = r.readLine()) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			if (line.startsWith("@user ")) {
				String[] w = line.split("\\s+");
				users.put(w[1], w[2]);
				continue;
			}
			String left = line.substring(0, line.indexOf('=')).trim(), value = line.substring(line.indexOf('=') + 1).trim();
			if (left.startsWith("about.")) {
				set(about, left.substring(6), value);
				continue;
			}
			String[] w = left.split("\\s+");
			Class<?> data = vimClass(w[0]);
			if (data != null && Event.class.isAssignableFrom(data)) {
				Event event = null;
				for (Event e : events)
					if (e.getKey() == Integer.parseInt(w[1]))
						event = e;
				if (event == null) {
					event = (Event) data.newInstance();
					event.setKey(Integer.parseInt(w[1]));
					events.add(event);
				}
				set(event, w[2], value);
			} else {
				setProperty(w[0], w[1], w[2], value);
			}
		}
		r.close();
	}

	private static Class<?> vimClass(String name) {
		try {
			return Class.forName("com.vmware.vim25." + name);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/** Sets a managed object's property, or a field inside it: its type is that of the vijava getter. */
	private void setProperty(String type, String id, String path, String value) throws Exception {
		Map<String, Object> props = objects.get(type + ":" + id);
		if (props == null) {
			objects.put(type + ":" + id, props = new LinkedHashMap<String, Object>());
			props.put("@type", type);
		}
		String prop = path.split("[.\\[]")[0];
		Class<?> cls = null;
		try {
			Method getter = Class.forName("com.vmware.vim25.mo." + type).getMethod("get" + Character.toUpperCase(prop.charAt(0)) + prop.substring(1));
			cls = getter.getReturnType();
		} catch (NoSuchMethodException e) {
		}
		boolean ref = cls == null || cls.getName().startsWith("com.vmware.vim25.mo.")
				|| (cls.isArray() && cls.getComponentType().getName().startsWith("com.vmware.vim25.mo."));
		if (ref && value.startsWith("<"))
			props.put(prop, cls != null && !cls.isArray() ? parse(ManagedObjectReference.class, value)
					: parse(ManagedObjectReference[].class, value));
		else if (path.equals(prop))
			props.put(prop, parse(cls == null ? String.class : cls, value));
		else {
			if (!props.containsKey(prop))
				props.put(prop, cls.newInstance());
			set(props.get(prop), path.substring(prop.length() + 1), value);
		}
	}

	/** Sets a field path (a.b[0].c) of a data object, creating what lies between. */
	static void set(Object target, String path, String value) throws Exception {
		String first = path.split("\\.")[0];
		String name = first.replaceAll("\\[.*", "");
		Field f = field(target.getClass(), name);
		if (first.equals(path) && !first.contains("[")) {
			f.set(target, parse(f.getType(), value));
			return;
		}
		Object child;
		if (first.contains("[")) {
			int index = Integer.parseInt(first.substring(first.indexOf('[') + 1, first.indexOf(']')));
			Object array = f.get(target);
			int length = array == null ? 0 : Array.getLength(array);
			if (index >= length) {
				Object bigger = Array.newInstance(f.getType().getComponentType(), index + 1);
				if (array != null)
					System.arraycopy(array, 0, bigger, 0, length);
				f.set(target, array = bigger);
			}
			if (Array.get(array, index) == null)
				Array.set(array, index, f.getType().getComponentType().newInstance());
			child = Array.get(array, index);
		} else {
			child = f.get(target);
			if (child == null)
				f.set(target, child = f.getType().newInstance());
		}
		if (path.indexOf('.') > -1)
			set(child, path.substring(path.indexOf('.') + 1), value);
	}

	private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
		for (Class<?> c = cls; c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
		throw new NoSuchFieldException(cls.getName() + "." + name);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Object parse(Class<?> type, String value) {
		if (type.isArray()) {
			String[] items = value.split("\\s*,\\s*");
			Object array = Array.newInstance(type.getComponentType(), items.length);
			for (int i = 0; i < items.length; i++)
				Array.set(array, i, parse(type.getComponentType(), items[i]));
			return array;
		}
		if (type == ManagedObjectReference.class) {
			ManagedObjectReference mor = new ManagedObjectReference();
			mor.setType(value.substring(1, value.indexOf(':')));
			mor.set_value(value.substring(value.indexOf(':') + 1, value.length() - 1));
			return mor;
		}
		if (type == int.class || type == Integer.class)
			return Integer.valueOf(value);
		if (type == long.class || type == Long.class)
			return Long.valueOf(value);
		if (type == short.class || type == Short.class)
			return Short.valueOf(value);
		if (type == boolean.class || type == Boolean.class)
			return Boolean.valueOf(value);
		if (type == Calendar.class)
			return GregorianCalendar.from(ZonedDateTime.parse(value));
		if (type.isEnum())
			return Enum.valueOf((Class<Enum>) type, value);
		return value;
	}

	public VSphereServer start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/sdk", this::handle);
		server.start();
		return this;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static ManagedObjectReference mor(String type, String value) {
		ManagedObjectReference mor = new ManagedObjectReference();
		mor.setType(type);
		mor.set_value(value);
		return mor;
	}

	private static String key(Element mor) {
		return mor.attributeValue("type") + ":" + mor.getTextTrim();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String reply;
		int status = 200;
		try {
			Document doc = new SAXReader().read(new ByteArrayInputStream(readAll(exchange)));
			Element op = (Element) ((Element) doc.getRootElement().elements().get(0)).elements().get(0);
			StringBuilder out = new StringBuilder();
			String cookie = exchange.getRequestHeaders().getFirst("Cookie");
			boolean loggedIn = cookie != null && sessions.contains(cookie.replaceAll(".*vmware_soap_session=\"?([^\";]*).*", "$1"));
			String name = op.getName();
			if (!name.equals("RetrieveServiceContent") && !name.equals("Login") && !loggedIn) {
				reply = fault("NotAuthenticated", "The session is not authenticated.");
				status = 500;
			} else {
				synchronized (this) {
					answer(op, out, exchange);
				}
				reply = envelope("<" + name + "Response xmlns=\"urn:vim25\">" + out + "</" + name + "Response>");
			}
		} catch (FaultException e) {
			reply = fault(e.type, e.getMessage());
			status = 500;
		} catch (Exception e) {
			reply = fault("SystemError", String.valueOf(e));
			status = 500;
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream os = exchange.getResponseBody();
		os.write(bytes);
		os.close();
	}

	static class FaultException extends Exception {
		final String type;

		FaultException(String type, String message) {
			super(message);
			this.type = type;
		}
	}

	private static byte[] readAll(HttpExchange exchange) throws IOException {
		java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n = exchange.getRequestBody().read(b); n > 0; n = exchange.getRequestBody().read(b))
			buf.write(b, 0, n);
		return buf.toByteArray();
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
				+ "<soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
	}

	private static String fault(String type, String message) {
		return envelope("<soapenv:Fault><faultcode>ServerFaultCode</faultcode><faultstring>" + message + "</faultstring><detail><"
				+ type + "Fault xmlns=\"urn:vim25\" xsi:type=\"" + type + "\"></" + type + "Fault></detail></soapenv:Fault>");
	}

	private static void returnval(StringBuilder out, Object value) {
		String type = value.getClass().getSimpleName();
		// vSphere writes a reference's own type attribute before xsi:type, and vijava reads the first "type"
		out.append(XmlGen.toXML("returnval", type, value).replaceFirst("<returnval", "<returnval xsi:type=\"" + type + "\"")
				.replaceAll("(xsi:type=\"ManagedObjectReference\") (type=\"[^\"]*\")", "$2 $1"));
	}

	private void answer(Element op, StringBuilder out, HttpExchange exchange) throws Exception {
		String name = op.getName();
		Element self = op.element("_this");
		if (name.equals("RetrieveServiceContent")) {
			ServiceContent sc = new ServiceContent();
			sc.setAbout(about);
			for (String k : objects.keySet())
				if (k.startsWith("Folder:")) {
					sc.setRootFolder(mor("Folder", k.substring(7)));
					break;
				}
			// Only the root folder and these four managers are set; vCenter also names others,
			// such as the task and view managers, which stay null here.
			sc.setPropertyCollector(mor("PropertyCollector", "propertyCollector"));
			sc.setSessionManager(mor("SessionManager", "SessionManager"));
			sc.setSearchIndex(mor("SearchIndex", "SearchIndex"));
			sc.setEventManager(mor("EventManager", "EventManager"));
			returnval(out, sc);
		} else if (name.equals("Login")) {
			String user = op.elementText("userName");
			if (!op.elementText("password").equals(users.get(user)))
				throw new FaultException("InvalidLogin", "Cannot complete login due to an incorrect user name or password.");
			String session = UUID.randomUUID().toString();
			sessions.add(session);
			exchange.getResponseHeaders().set("Set-Cookie", "vmware_soap_session=\"" + session + "\"; Path=/; HttpOnly");
			UserSession us = new UserSession();
			us.setKey(session);
			us.setUserName(user);
			us.setFullName(user);
			us.setLoginTime(Calendar.getInstance());
			us.setLastActiveTime(Calendar.getInstance());
			us.setLocale("en");
			us.setMessageLocale("en");
			returnval(out, us);
		} else if (name.equals("Logout")) {
			String cookie = exchange.getRequestHeaders().getFirst("Cookie");
			sessions.remove(cookie.replaceAll(".*vmware_soap_session=\"?([^\";]*).*", "$1"));
		} else if (name.equals("AcquireCloneTicket")) {
			out.append("<returnval>cst-VCT-" + UUID.randomUUID() + "--tp-" + about.getInstanceUuid() + "</returnval>");
		} else if (name.equals("RetrieveProperties")) {
			// Each specSet is answered only for the objects in its objectSet and only with the
			// pathSet of its first propSet. Unlike vCenter, traversal specs are not followed, and
			// the propSet's type and all flag are ignored.
			for (Object set : op.elements("specSet")) {
				Element spec = (Element) set;
				List<String> paths = new ArrayList<String>();
				for (Object p : spec.element("propSet").elements("pathSet"))
					paths.add(((Element) p).getTextTrim());
				for (Object o : spec.elements("objectSet")) {
					Element obj = ((Element) o).element("obj");
					Map<String, Object> props = objects.get(key(obj));
					if (props == null)
						throw new FaultException("ManagedObjectNotFound", "The object has already been deleted or has not been completely created");
					ObjectContent oc = new ObjectContent();
					oc.setObj(mor(obj.attributeValue("type"), obj.getTextTrim()));
					List<DynamicProperty> found = new ArrayList<DynamicProperty>();
					for (String path : paths) {
						Object value = value(props, path);
						if (value != null) {
							DynamicProperty dp = new DynamicProperty();
							dp.setName(path);
							dp.setVal(value);
							found.add(dp);
						}
					}
					oc.setPropSet(found.toArray(new DynamicProperty[found.size()]));
					returnval(out, oc);
				}
			}
		} else if (name.endsWith("VM_Task") || name.equals("ShutdownGuest") || name.equals("RebootGuest")) {
			Map<String, Object> vm = objects.get(key(self));
			Object runtime = vm.get("runtime");
			Field power = field(runtime.getClass(), "powerState");
			// as vCenter does, a task that powers on a powered-on machine ends in error
			String error = name.equals("PowerOnVM_Task") && power.get(runtime) == VirtualMachinePowerState.poweredOn
					? "The attempted operation cannot be performed in the current state (Powered on)." : null;
			// Unlike vCenter, the state changes at once and whatever it was before. vCenter ends
			// PowerOff, Suspend and Reset tasks in error on a machine that is not powered on. Its
			// ShutdownGuest only asks the guest to shut down.
			if (name.equals("PowerOnVM_Task") || name.equals("ResetVM_Task"))
				power.set(runtime, VirtualMachinePowerState.poweredOn);
			else if (name.equals("PowerOffVM_Task") || name.equals("ShutdownGuest"))
				power.set(runtime, VirtualMachinePowerState.poweredOff);
			else if (name.equals("SuspendVM_Task"))
				power.set(runtime, VirtualMachinePowerState.suspended);
			if (name.endsWith("_Task"))
				returnval(out, task(self, name, error));
		} else if (name.equals("CreateSnapshot_Task")) {
			Map<String, Object> vm = objects.get(key(self));
			VirtualMachineSnapshotInfo info = (VirtualMachineSnapshotInfo) vm.get("snapshot");
			if (info == null)
				vm.put("snapshot", info = new VirtualMachineSnapshotInfo());
			VirtualMachineSnapshotTree tree = new VirtualMachineSnapshotTree();
			tree.setName(op.elementText("name"));
			tree.setDescription(op.elementText("description"));
			tree.setVm(mor("VirtualMachine", self.getTextTrim()));
			// vSphere makes a new snapshot a child of the current snapshot; here it is appended to
			// the root list. The memory and quiesce arguments are ignored.
			tree.setSnapshot(mor("VirtualMachineSnapshot", "snapshot-" + (++tasks)));
			tree.setCreateTime(Calendar.getInstance());
			tree.setState(((com.vmware.vim25.VirtualMachineRuntimeInfo) vm.get("runtime")).getPowerState());
			List<VirtualMachineSnapshotTree> list = new ArrayList<VirtualMachineSnapshotTree>();
			if (info.getRootSnapshotList() != null)
				list.addAll(java.util.Arrays.asList(info.getRootSnapshotList()));
			list.add(tree);
			info.setRootSnapshotList(list.toArray(new VirtualMachineSnapshotTree[list.size()]));
			info.setCurrentSnapshot(tree.getSnapshot());
			returnval(out, task(self, name));
		} else if (name.equals("RemoveSnapshot_Task") || name.equals("RemoveAllSnapshots_Task")) {
			for (Map<String, Object> props : objects.values()) {
				VirtualMachineSnapshotInfo info = (VirtualMachineSnapshotInfo) props.get("snapshot");
				if (info == null || info.getRootSnapshotList() == null)
					continue;
				List<VirtualMachineSnapshotTree> list = new ArrayList<VirtualMachineSnapshotTree>();
				// Only root-level snapshots are searched, and RemoveSnapshot_Task's removeChildren
				// and consolidate arguments are ignored.
				for (VirtualMachineSnapshotTree t : info.getRootSnapshotList())
					if (name.equals("RemoveSnapshot_Task") ? !t.getSnapshot().get_value().equals(self.getTextTrim())
							: !t.getVm().get_value().equals(self.getTextTrim()))
						list.add(t);
				info.setRootSnapshotList(list.isEmpty() ? null : list.toArray(new VirtualMachineSnapshotTree[list.size()]));
				if (list.isEmpty())
					props.remove("snapshot");
			}
			returnval(out, task(self, name));
		} else if (name.equals("QueryEvents")) {
			Element entity = op.element("filter") == null ? null : op.element("filter").element("entity");
			// Only the filter's entity is applied, and only to events that name a VM. Time, type,
			// user and recursion settings are ignored.
			for (Event e : events)
				if (entity == null || (e.getVm() != null && e.getVm().getVm().get_value().equals(entity.element("entity").getTextTrim())))
					returnval(out, e);
		} else if (name.equals("FindByUuid")) {
			boolean vmSearch = Boolean.parseBoolean(op.elementText("vmSearch"));
			String type = vmSearch ? "VirtualMachine" : "HostSystem";
			for (Map.Entry<String, Map<String, Object>> e : objects.entrySet()) {
				if (!type.equals(e.getValue().get("@type")))
					continue;
				Object uuid = value(e.getValue(), vmSearch ? "config.uuid" : "hardware.systemInfo.uuid");
				if (op.elementText("uuid").equalsIgnoreCase((String) uuid)) {
					returnval(out, mor(type, e.getKey().substring(e.getKey().indexOf(':') + 1)));
					break;
				}
			}
		} else {
			throw new FaultException("NotSupported", "The operation " + name + " is not supported by this stand-in.");
		}
	}

	private ManagedObjectReference task(Element self, String name) throws Exception {
		return task(self, name, null);
	}

	/** A finished task: its info says success, or error with the message given. */
	private ManagedObjectReference task(Element self, String name, String error) throws Exception {
		String id = "task-" + (++tasks);
		TaskInfo info = new TaskInfo();
		info.setKey(id);
		info.setTask(mor("Task", id));
		info.setName(name.replace("_Task", ""));
		info.setDescriptionId(name);
		info.setEntity(mor(self.attributeValue("type"), self.getTextTrim()));
		// vCenter also fills startTime and completeTime on a finished task; here only queueTime is
		// set.
		info.setState(error == null ? TaskInfoState.success : TaskInfoState.error);
		if (error != null) {
			com.vmware.vim25.LocalizedMethodFault fault = new com.vmware.vim25.LocalizedMethodFault();
			fault.setFault(new com.vmware.vim25.InvalidPowerState());
			fault.setLocalizedMessage(error);
			info.setError(fault);
		}
		info.setCancelled(false);
		info.setCancelable(false);
		info.setQueueTime(Calendar.getInstance());
		info.setEventChainId(tasks);
		Map<String, Object> props = new LinkedHashMap<String, Object>();
		props.put("@type", "Task");
		props.put("info", info);
		objects.put("Task:" + id, props);
		return info.getTask();
	}

	/** A property or a field path of it; arrays are given as vijava's ArrayOf wrappers. */
	private static Object value(Map<String, Object> props, String path) throws Exception {
		String[] parts = path.split("\\.");
		Object value = props.get(parts[0]);
		for (int i = 1; i < parts.length && value != null; i++)
			value = field(value.getClass(), parts[i]).get(value);
		if (value != null && value.getClass().isArray()) {
			Class<?> c = value.getClass().getComponentType();
			Object wrapper = Class.forName("com.vmware.vim25.ArrayOf" + c.getSimpleName()).newInstance();
			field(wrapper.getClass(), c.getSimpleName()).set(wrapper, value);
			return wrapper;
		}
		return value;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("Usage: stubs.VSphereServer INVENTORY PORT");
			return;
		}
		VSphereServer s = new VSphereServer(args[0]).start(Integer.parseInt(args[1]));
		System.out.println("vSphere web service on http://127.0.0.1:" + s.getPort() + "/sdk");
		Thread.currentThread().join();
	}
}
