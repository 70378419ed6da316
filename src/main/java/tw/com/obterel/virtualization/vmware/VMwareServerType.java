package tw.com.obterel.virtualization.vmware;

public enum VMwareServerType {
    GSX,
    ESX,
    ESXi,
    VIRTUAL_CENTER;

    // the type of a product line id of the about info (VMwareConstants); null for another product
    static VMwareServerType valueOfProductLineId(String type) {
        if (VMwareConstants.VMWARE_SERVER.equals(type)) {
            return GSX;
        } else if (VMwareConstants.ESX_SERVER.equals(type)) {
            return ESX;
        } else if (VMwareConstants.ESXI_SERVER.equals(type)) {
            return ESXi;
        } else if (VMwareConstants.VIRTUAL_CENTER_SERVER.equals(type)) {
            return VIRTUAL_CENTER;
        }
        return null;
    }
}
