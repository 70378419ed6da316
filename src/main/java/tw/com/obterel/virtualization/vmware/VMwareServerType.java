package tw.com.obterel.virtualization.vmware;

public enum VMwareServerType {
    GSX,
    ESX,
    ESXi,
    VIRTUAL_CENTER
}
