/*
 * Read-only record of three usage figures, fixed by the constructor. Their units are whatever the
 * builder passes, for VMwareHypervisor vSphere's quick stats.
 */
package tw.com.obterel.virtualization;

public class AtenPlatformSummaryInfo
{
    public AtenPlatformSummaryInfo(int cpuUsage, int memoryUsage, int uptime)
    {
        this.cpuUsage = cpuUsage;
        this.memoryUsage = memoryUsage;
        this.uptime = uptime;
    }

    private int cpuUsage;

    public int getCpuUsage()
    {
        return cpuUsage;
    }

    private int memoryUsage;

    public int getMemoryUsage()
    {
        return memoryUsage;
    }

    private int uptime;

    public int getUptime()
    {
        return uptime;
    }
}
