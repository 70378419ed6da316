/*
 * Four states that a virtual machine's guest tools can report.
 */
package tw.com.obterel.virtualization;

public enum AtenGuestToolStatus {
	TOOL_NotInstalled,
	TOOL_NotRunning,
	TOOL_Old,
	TOOL_Ok
}
