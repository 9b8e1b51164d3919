/*
 * Runs one Get of the OID in the fourth argument and prints its first binding, then prints each
 * binding of the walk under that OID; args[2] is passed for both community arguments, and the
 * session is closed even when a request throws.
 */
package com.fenbetix.example;

import com.fenbetix.protocol.snmp.SnmpSession;
import com.fenbetix.protocol.snmp.SnmpVarBind;

/**
 * Prints what a v2c Get of an OID and a walk of the subtree under it return.
 * Arguments: host port community oid
 */
public class GetAndWalk {

    public static void main(String[] args) throws Exception {
        SnmpSession session = new SnmpSession(args[0], Integer.parseInt(args[1]), args[2], args[2], 1, 2000);
        try {
            System.out.println("Get: " + session.snmpGetRequest(args[3]).getFirstVarBind());
            System.out.println("Walk:");
            for (SnmpVarBind vb : session.snmpGetSubtree(args[3])) {
                System.out.println("  " + vb);
            }
        } finally {
            session.close();
        }
    }
}
