/*
 * Read-only record of a virtual machine's host name, IP address and two usage figures. The
 * constructor sets all four, and the getters only read them back.
 */
package tw.com.obterel.virtualization;

public class AtenVirtualMachineSummaryInfo
{
    public AtenVirtualMachineSummaryInfo(String hostName, String ipAddress, int cpuUsage, int memoryUsage)
    {
        this.hostName = hostName;
        this.ipAddress = ipAddress;
        this.cpuUsage = cpuUsage;
        this.memoryUsage = memoryUsage;
    }

    private String hostName;

    public String getHostName()
    {
        return hostName;
    }

    private String ipAddress;

    public String getIpAddress()
    {
        return ipAddress;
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
}
