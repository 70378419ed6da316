/*
 * Abstract contract for a hypervisor backend. A caller connects with a URL and credentials, reads
 * the backend's identity, entity tree, platform, hypervisor and VM details and its events, then
 * disconnects. Every method is abstract, so subclasses decide how each call reaches the backend.
 */
package tw.com.obterel.virtualization;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.naming.AuthenticationException;

public abstract class AtenHypervisor
{
	/**
	 * The declared exceptions tell apart a malformed URL, a failed connection and rejected
	 * credentials.
	 */
	public abstract void connect(URL url, String username, String password) throws MalformedURLException, ConnectException, AuthenticationException;

	public abstract String getName() throws IOException;
	public abstract String getUuid() throws IOException;
	public abstract AtenManagedEntity getRootManagedEntity() throws IOException;
	
	/**
	 * Unlike the other lookups, this one declares no IOException.
	 */
	public abstract AtenManagedEntity searchManagedEntityByUuid(String uuid);
	public abstract List<AtenManagedEntity> getChildren() throws IOException;

	public abstract AtenPlatformInfo getPlatformInfo() throws IOException;
	public abstract AtenPlatformSummaryInfo getPlatformSummaryInfo() throws IOException;
	public abstract AtenHypervisorInfo getHypervisorInfo() throws IOException;

	public abstract AtenVirtualMachine[] getVirtualMachines() throws IOException;
	
	public abstract List<AtenEvent> getAllEvents() throws IOException;
	public abstract List<AtenEvent> getVmEvents(AtenVirtualMachine vm) throws IOException;
	public abstract List<AtenEvent> searchEvents(String keyword) throws IOException;
	
	public abstract void disconnect();
}
