/*
 * Read-only record of one CPU package. VMwareHypervisor gives every package the same cpuCores and
 * the package's own hz.
 */
package tw.com.obterel.virtualization;

public class AtenPlatformCpuInfo
{
    public AtenPlatformCpuInfo(String description, int cpuCores, long hz)
    {
        this.description = description;
        this.cpuCores = cpuCores;
        this.hz = hz;
    }

    private String description;

    public String getDescription()
    {
        return description;
    }

    private int cpuCores;

    public int getCpuCores()
    {
        return cpuCores;
    }

    private long hz;

    public long getHz()
    {
        return hz;
    }
}
