/*
 * Exercises MIB handling through SnmpSession and MibUtil. It loads files into named sets, unloads
 * and replaces them, and parses them into MibTreeNode trees without loading. It also resolves
 * names to OIDs and back and reads whole tables by name. Several tests query the agent, so MIB-2
 * names are resolved against live data. The test MIBs place their objects under 1.3.6.1.4.1.99999,
 * and BROKEN-MIB under 1.3.6.1.4.1.99998.
 */
package com.fenbetix.protocol.snmp;

import com.fenbetix.util.CTreeNode;
import com.fenbetix.util.MibParseException;
import com.fenbetix.util.MibTreeNode;
import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static com.fenbetix.protocol.snmp.Agent.SYSTEM;
import static org.junit.Assert.*;

/**
 * Loading, parsing and looking up MIBs, and reading tables by name.
 */
public class MibTest {

    static final String DIR = "src/test/resources/mibs/";
    static final String TEST_MIB = DIR + "TEST-MIB";
    static final String TEST2_MIB = DIR + "TEST2-MIB";
    static final String BROKEN_MIB = DIR + "BROKEN-MIB";
    static final String TEST_MIB_OID = "1.3.6.1.4.1.99999";

    SnmpSession s;

    @After
    public void close() {
        // MibUtil.loaded is static, so sets loaded by one test would otherwise change lookups in
        // the next.
        MibUtil.loaded.clear();
        if (s != null) {
            s.close();
        }
    }

    @Test
    public void requestsByMib2Names() throws Exception {
        s = Agent.session(1);
        SnmpSession.loadMib2();
        // Names resolve only after loadMib2, and an instance suffix such as .0 is kept; get-next
        // from sysName returns sysName.0.
        assertTrue(s.snmpGetRequest("sysDescr.0").getFirstVarBind().getValue().toString().startsWith("Linux"));
        assertEquals(SYSTEM + ".5.0", s.snmpGetNextRequest("sysName").getFirstVarBind().getName().toString());
        Agent.Collector c = new Agent.Collector();
        s.snmpWalk("system", c);
        assertEquals(SYSTEM + ".1.0", c.names().get(0));
        // An unknown name fails with an IllegalArgumentException whose message mentions loadMib.
        try {
            s.snmpGetRequest("noSuchObjectName.0");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("loadMib"));
        }
    }

    @Test
    public void loadUnloadAndReload() throws Exception {
        SnmpSession.loadMib(TEST_MIB);
        assertEquals(TEST_MIB_OID + ".1.0", SnmpSession.toOID("testScalar.0").toString());
        // Unloading by module name removes testScalar again.
        SnmpSession.unloadMib("TEST-MIB");
        assertNull(MibUtil.lookupOID("testScalar", null));
        SnmpSession.loadMib("TEST-MIB", true, "TEST-MIB"); // from the test classpath
        assertEquals(TEST_MIB_OID + ".2.1.2", MibUtil.lookupOID("testValue", null).toString());
        // As the asserts show, with false the testValue from TEST-MIB survives in the set, and
        // with true it is gone, leaving TEST2-MIB's contents alone.
        SnmpSession.loadMib(TEST2_MIB, false, "TEST-MIB");
        assertNotNull(MibUtil.lookupOID("testValue", "TEST-MIB"));
        SnmpSession.loadMib(TEST2_MIB, true, "TEST-MIB");
        assertNull(MibUtil.lookupOID("testValue", "TEST-MIB"));
    }

    @Test
    public void loadMibsResolvesImportsAndPassesOverBrokenFiles() throws Exception {
        // TEST2-MIB is listed before TEST-MIB, yet its testScalar under .9 resolves; with true the
        // broken file is passed over, keeping brokenRoot and brokenLast and dropping brokenOrphan.
        SnmpSession.loadMibs(new String[]{TEST2_MIB, TEST_MIB, BROKEN_MIB}, true, "set");
        assertEquals("testScalar", MibUtil.translateOID(TEST_MIB_OID + ".9", true));
        assertEquals("1.3.6.1.4.1.99998", MibUtil.lookupOID("brokenRoot", "set").toString());
        assertNull(MibUtil.lookupOID("brokenOrphan", "set"));
        assertEquals("1.3.6.1.4.1.99998.2", MibUtil.lookupOID("brokenLast", "set").toString());
        try {
            SnmpSession.loadMibs(new String[]{TEST_MIB, BROKEN_MIB}, false, "strict");
            fail();
        } catch (MibParseException e) {
            assertEquals(2, e.getErrorOffset());
        }
        assertNull(MibUtil.loaded.get("strict"));
    }

    @Test
    public void parseMibGivesTheTree() throws Exception {
        // parseMib only builds the tree: the root is named after the module and testMIB hangs
        // under it, and nothing is added to the loaded sets.
        MibTreeNode root = SnmpSession.parseMib(TEST_MIB);
        assertEquals("TEST-MIB", root.getName());
        MibTreeNode testMIB = (MibTreeNode) root.getFirstChild();
        assertEquals("testMIB", testMIB.getName());
        assertEquals("[testScalar, testTable, testGroup]", children(testMIB).toString());
        // The second child of testMIB is testTable; its first child is the row entry, and the
        // parent's SYNTAX names the row type.
        MibTreeNode entry = (MibTreeNode) testMIB.getFirstChild().getNextSibling().getFirstChild();
        assertEquals("SEQUENCE OF TestEntry", ((MibTreeNode) entry.getParent()).getSyntaxType());
        assertEquals("[testIndex, testValue]", children(entry).toString());
        MibTreeNode index = (MibTreeNode) entry.getFirstChild();
        assertEquals(TEST_MIB_OID + ".2.1.1", index.getOID().toString());
        assertEquals("Integer32", index.getSyntaxType());
        assertNull(MibUtil.lookupOID("testScalar", null));

        // Without the flag, BROKEN-MIB still parses and keeps only brokenRoot at the top; with
        // true it throws instead.
        assertEquals("[brokenRoot]", children(SnmpSession.parseMib(BROKEN_MIB)).toString());
        try {
            SnmpSession.parseMib(BROKEN_MIB, true);
            fail();
        } catch (MibParseException e) {
            assertTrue(e.getMessage().contains("current"));
        }
        try {
            // Parsed alone, TEST2-MIB cannot resolve testMIB, so strict parsing reports it with
            // the line.
            SnmpSession.parseMib(TEST2_MIB, true);
            fail();
        } catch (MibParseException e) {
            assertTrue(e.getMessage().startsWith("testMIB, the parent of testScalar, does not resolve at line 3"));
        }
        // Returns one tree per file, in the order given.
        MibTreeNode[] trees = SnmpSession.parseMibsWithoutMerge(new String[]{TEST_MIB, BROKEN_MIB});
        assertEquals(2, trees.length);
        assertEquals("BROKEN-MIB", trees[1].getName());
    }

    @Test
    public void mibVersionChoosesTheSet() throws Exception {
        // Both files define testScalar, under .1 and .9, and the session's MIB version picks which
        // definition toOID uses.
        SnmpSession.loadMib(TEST_MIB, "one");
        SnmpSession.loadMib(TEST2_MIB, "two");
        s = Agent.session(1);
        s.setMibVersion("two");
        assertEquals(TEST_MIB_OID + ".9.0", SnmpSession.toOID("testScalar.0", s.getMibVersion()).toString());
        s.setMibVersion("one");
        assertEquals(TEST_MIB_OID + ".1.0", SnmpSession.toOID("testScalar.0", s.getMibVersion()).toString());
    }

    @Test
    public void tablesByNameOrOid() throws Exception {
        s = Agent.session(1);
        SnmpSession.loadMib2();
        // Column 1 of the same table entry as ifDescr, read by OID, is the reference for the row
        // count and the index values.
        SnmpVarBind[] index = s.snmpGetSubtree("1.3.6.1.2.1.2.2.1.1");
        SnmpVarBind[] descr = s.snmpGetTableColumn("ifDescr");
        assertEquals(index.length, descr.length);
        assertEquals("ifDescr", MibUtil.translateOID("1.3.6.1.2.1.2.2.1.2", true));

        SnmpTableModel model = new SnmpTableModel("ifTable");
        assertTrue(s.snmpGetTable("ifTable", model));
        // Reads the same table by name into a given model, by OID, by a dotted name path and with
        // an extra int argument; each must give 22 columns with ifDescr as column 1 and rows
        // matching the walked columns.
        for (SnmpTableModel table : new SnmpTableModel[]{model, s.snmpGetTable("1.3.6.1.2.1.2.2"),
            s.snmpGetTable("interfaces.ifTable"), s.snmpGetTable("ifTable", 5)}) {
            assertEquals(22, table.getColumnCount());
            assertEquals("ifDescr", table.getColumnName(1));
            assertEquals(index.length, table.getRowCount());
            for (int r = 0; r < index.length; r++) {
                assertEquals(index[r].getValue().toString(), table.getValueAt(r, 0).toString());
                assertEquals(descr[r].getValue().toString(), table.getValueAt(r, 1).toString());
            }
        }
        // An unknown name returns null, and a column name is not a table, so the call returns
        // false.
        assertNull(s.snmpGetTable("noSuchTable"));
        assertFalse(s.snmpGetTable("ifDescr", new SnmpTableModel("ifDescr")));
    }

    static List<String> children(CTreeNode node) {
        List<String> names = new ArrayList<>();
        // Follows the sibling chain from the first child, so only direct children are listed.
        for (CTreeNode c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            names.add(((MibTreeNode) c).getName());
        }
        return names;
    }
}
