/*
 * Mutable holder of a host's hardware facts: CPU entries, memory size in bytes, model and vendor.
 * Its toString builds a one-line summary from them.
 */
package tw.com.obterel.virtualization;

public class AtenPlatformInfo
{
    public AtenPlatformInfo()
    {
        // The defaults are no CPU array, zero memory and empty strings, so toString gives 0 cores
        // and 0.00 MB.
        this(null, 0, "", "");
    }

    public AtenPlatformInfo(AtenPlatformCpuInfo[] cpuInfo, long memorySize, String model, String vendor)
    {
        this.cpuInfo = cpuInfo;
        this.memorySize = memorySize;
        this.model = model;
        this.vendor = vendor;
    }

    public AtenPlatformCpuInfo[] getCpuInfo()
    {
        return cpuInfo;
    }

    public void setCpuInfo(AtenPlatformCpuInfo[] cpuInfo)
    {
        this.cpuInfo = cpuInfo;
    }

    private AtenPlatformCpuInfo[] cpuInfo;

    public long getMemorySize()
    {
        return memorySize;
    }

    public void setMemorySize(long memorySize)
    {
        this.memorySize = memorySize;
    }

    private long memorySize;

    public String getModel()
    {
        return model;
    }

    public void setModel(String model)
    {
        this.model = model;
    }

    private String model;

    public String getVendor()
    {
        return vendor;
    }

    public void setVendor(String vendor)
    {
        this.vendor = vendor;
    }

    private String vendor;

    public String toString()
    {
        int cpuCores = 0;

        // A null CPU array counts as zero cores. Otherwise the core counts of all entries are
        // summed.
        if (getCpuInfo() != null)
            for (AtenPlatformCpuInfo c : getCpuInfo())
                cpuCores += c.getCpuCores();

        // Memory is cast to float and divided by 1024 twice, so 2147483648 bytes prints as 2048.00
        // MB.
        return String.format("%s %s with %d CPU Cores and %.2f MB RAM",
                getVendor(),
                getModel(),
                cpuCores,
                (float) getMemorySize() / 1024 / 1024);
    }
}
