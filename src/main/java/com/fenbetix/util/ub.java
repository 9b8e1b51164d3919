/*
 * Searches the loaded MIBs through MibUtil.find, with a predicate over each MibTreeNode.
 */
package com.fenbetix.util;

import com.fenbetix.protocol.snmp.MibUtil;

/**
 * Look-ups over the loaded MIBs.
 */
public class ub {

    /**
     * @return the node called name whose parent is called parentName, case ignored, or null
     */
    public static MibTreeNode searchIgnoreCase(String name, String parentName) {
        // Passes null as the MIB set, so every loaded set is searched; the node's name and its
        // parent's name are both compared ignoring case.
        return MibUtil.find(null, n -> n.getName().equalsIgnoreCase(name)
            && ((MibTreeNode) n.getParent()).getName().equalsIgnoreCase(parentName));
    }

    /**
     * @return the table (SYNTAX SEQUENCE OF) called name in the MIB set mibVersion, or in any
     * loaded set for null; null if none
     */
    public static MibTreeNode lookupTableNode(String name, String mibVersion) {
        // The null check comes first, so nodes without a SYNTAX are skipped instead of throwing;
        // matching on the prefix accepts any row type, e.g. "SEQUENCE OF IfEntry".
        return MibUtil.find(mibVersion, n -> n.getName().equals(name)
            && n.getSyntaxType() != null && n.getSyntaxType().startsWith("SEQUENCE OF"));
    }
}
