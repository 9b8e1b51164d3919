/*
 * A tree node holding one MIB object's name, OID and SYNTAX text; name and SYNTAX are fixed at
 * construction, while the OID can be replaced later through setOID.
 */
package com.fenbetix.util;

import com.fenbetix.protocol.snmp.SnmpOID;

/**
 * A node of a MIB: its name, its OID and its SYNTAX as the MIB writes it.
 */
public class MibTreeNode extends CTreeNode {

    final String name;
    SnmpOID oid;
    final String syntaxType;

    public MibTreeNode(String name, SnmpOID oid, String syntaxType) {
        this.name = name;
        this.oid = oid;
        this.syntaxType = syntaxType;
    }

    public String getName() {
        return name;
    }

    public SnmpOID getOID() {
        return oid;
    }

    public void setOID(SnmpOID oid) {
        this.oid = oid;
    }

    /**
     * @return e.g. "DisplayString" or "SEQUENCE OF IfEntry"; null where there is no SYNTAX
     */
    public String getSyntaxType() {
        return syntaxType;
    }

    /**
     * Returns the name alone, so a node prints as its name in lists and trees.
     */
    public String toString() {
        return name;
    }
}
