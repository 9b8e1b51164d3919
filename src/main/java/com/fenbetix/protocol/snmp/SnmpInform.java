/*
 * Builds an InformRequest (tag -90) whose first binding carries streamID as TimeTicks; bindables
 * must not be null, and an empty array adds nothing.
 */
package com.fenbetix.protocol.snmp;

/**
 * An InformRequest: sysUpTime.0, snmpTrapOID.0 and the given bindings.
 */
public class SnmpInform extends SnmpPdu {

    public SnmpInform(long streamID, SnmpOID oid, SnmpVarBind[] bindables) {
        super(-90, null);
        addVarBind(new SnmpVarBind(new SnmpOID("1.3.6.1.2.1.1.3.0"), new SnmpInt(0x43, streamID)));
        addVarBind(new SnmpVarBind(new SnmpOID("1.3.6.1.6.3.1.1.4.1.0"), oid));
        for (SnmpVarBind vb : bindables) {
            addVarBind(vb);
        }
    }
}
