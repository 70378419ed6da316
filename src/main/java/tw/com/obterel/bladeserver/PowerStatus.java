/*
 * Power states for blades and the chassis; UNKNOWN is the state every new BladeBay starts in.
 */
package tw.com.obterel.bladeserver;

public enum PowerStatus {

    UNKNOWN, ON, OFF, POWERING_OFF,POWERING_ON
}
