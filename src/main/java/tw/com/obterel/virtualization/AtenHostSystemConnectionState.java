/*
 * Three connection states a host system can be in.
 */
package tw.com.obterel.virtualization;

public enum AtenHostSystemConnectionState
{
    connected,
    notResponding,
    disconnected
}
