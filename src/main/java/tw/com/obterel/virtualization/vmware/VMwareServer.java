/*
 * Product-line and version queries that VMwareHypervisor answers from the server's about info.
 */
package tw.com.obterel.virtualization.vmware;

public interface VMwareServer {
    public VMwareServerType getType();
    public String getMajorVersion();
    public String getMinorVersion();
}
