/*
 * Holds one queued SET operation: the target OID, the value type name and the value text.
 */
package tw.com.obterel.snmp;

class snmpObject {
    String oidKey;
    String oidType;
    String oidValue;
}
