/*
 * Read-only record of a virtual machine's guestFullName, numCpu, memorySizeMB and version. The
 * constructor sets all four, and no setters exist.
 */
package tw.com.obterel.virtualization;

public class AtenVirtualMachineInfo
{
    public AtenVirtualMachineInfo(String guestFullName, int numCpu, int memorySizeMB, String version)
    {
        this.guestFullName = guestFullName;
        this.numCpu = numCpu;
        this.memorySizeMB = memorySizeMB;
        this.version = version;
    }

    private String guestFullName;

    public String getGuestFullName()
    {
        return guestFullName;
    }

    private int numCpu;

    public int getNumCpu()
    {
        return numCpu;
    }

    private int memorySizeMB;

    public int getMemorySizeMB()
    {
        return memorySizeMB;
    }

    private String version;

    public String getVersion()
    {
        return version;
    }
}
