/*
 * Holds named string constants for the kinds of VMware server. As fields of an interface, they are
 * implicitly public, static and final.
 */
package tw.com.obterel.virtualization.vmware;

public interface VMwareConstants {
    public static final String VMWARE_SERVER ="gsx";
    public static final String ESX_SERVER ="esx";
    public static final String ESXI_SERVER = "embeddedEsx";
    public static final String VIRTUAL_CENTER_SERVER = "vpx";
}
