/*
 * Collects variable bindings in the order added, one at a time or a whole array at once, and hands
 * them back as a new array.
 */
package com.fenbetix.protocol.snmp;

import java.util.ArrayList;
import java.util.Arrays;

public class SnmpVarBindList {

    final ArrayList<SnmpVarBind> list = new ArrayList<>();

    public void add(SnmpVarBind varBind) {
        list.add(varBind);
    }

    public void add(SnmpVarBind[] varBinds) {
        list.addAll(Arrays.asList(varBinds));
    }

    public SnmpVarBind[] toArray() {
        return list.toArray(new SnmpVarBind[0]);
    }
}
