/*
 * Adds a blade's name, UUID and power status to a bay. Status starts as UNKNOWN until setstatus is
 * called. toString gives the UUID and index for an occupied bay, or reports the bay as empty.
 */
package tw.com.obterel.bladeserver;

public class BladeBay extends Bay {

    protected String bladeName;
    protected String bladeUuid;
    private PowerStatus m_status;

    public BladeBay(int bayIndex, boolean present, String name, String uuid) {
        super(bayIndex, present);
        m_status = PowerStatus.UNKNOWN;
        bladeName = name;
        bladeUuid = uuid;
    }

    public String getBladeName() {
        return bladeName;
    }

    protected void setBladeName(String name) {
        bladeName = name;
    }

    public String getBladeUuid() {
        return bladeUuid;
    }

    /**
     * Public so that ManagementModule.renewUUID can rewrite duplicate UUIDs in place.
     */
    public void setBladeUuid(String uuid) {
        bladeUuid = uuid;
    }
    public void setstatus(PowerStatus s){
    	m_status = s;
    }
    public PowerStatus getstatus(){
    	return m_status;
    }

    @Override
    public String toString() {
        String str = null;
        if (isPresent()) {
            str = String.format("Blade server %s @ bay %d",
                    getBladeUuid(), getBayIndex());
        } else {
            str = String.format("The bay %d is empty", getBayIndex());
        }
        return str;
    }
}
