/*
 * Read-only record of one hypervisor event, filled once by the constructor. VMwareHypervisor
 * builds these from vSphere events and passes a null vmName when the event names no virtual
 * machine.
 */
package tw.com.obterel.virtualization;

import java.util.Calendar;

public class AtenEvent
{
    public AtenEvent(int key, Calendar createdTime, String userName, String vmName, String message)
    {
        this.key = key;
        // The Calendar is kept and returned as the same object, so changing it through the getter
        // changes the event.
        this.createdTime = createdTime;
        this.userName = userName;
        this.vmName = vmName;
        this.message = message;
    }

    private int key;

    public int getKey()
    {
        return key;
    }

    private Calendar createdTime;

    public Calendar getCreatedTime()
    {
        return createdTime;
    }

    private String userName;

    public String getUserName()
    {
        return userName;
    }

    private String vmName;

    public String getVmName()
    {
        return vmName;
    }

    private String message;

    public String getMessage()
    {
        return message;
    }
}
