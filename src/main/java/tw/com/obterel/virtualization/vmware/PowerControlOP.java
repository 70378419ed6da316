/*
 * Lists the power operations that can be requested on a virtual machine, as a package-private
 * enum.
 */
package tw.com.obterel.virtualization.vmware;

enum PowerControlOP {
    POWER_OFF,
    SUSPEND,
    POWER_ON,
    POWER_RESET,
    REBOOT_GUEST,
    SHUTDOWN_GUEST
}
