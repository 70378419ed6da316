/*
 * Read-only record of a hypervisor's identity. VMwareHypervisor fills the name with the about
 * info's full name, not the short name, alongside vendor, version and build.
 */
package tw.com.obterel.virtualization;

public class AtenHypervisorInfo
{
    public AtenHypervisorInfo(String name, String vendor, String version, String build)
    {
        this.name = name;
        this.vendor = vendor;
        this.version = version;
        this.build = build;
    }

    private String name;

    public String getName()
    {
        return name;
    }

    private String vendor;

    public String getVendor()
    {
        return vendor;
    }

    private String version;

    public String getVersion()
    {
        return version;
    }

    private String build;

    public String getBuild()
    {
        return build;
    }
}
