/*
 * Exposes rows of variable bindings to Swing tables. The column count comes from columnNames
 * alone, and each row array is indexed by column. addRow appends a row and notifies the table's
 * listeners, so a view shows rows as they are added.
 */
package com.fenbetix.protocol.snmp;

import javax.swing.table.AbstractTableModel;
import java.util.ArrayList;

/**
 * A MIB table read by SnmpSession.snmpGetTable: a column for each column object, a row for
 * each instance. A cell holds the value, or null where the row has none.
 */
public class SnmpTableModel extends AbstractTableModel {

    String _tableName;
    SnmpOID _tableOID;
    /** maxRows asked for */
    int maxRows;
    /** the session that read the table */
    SnmpSession session;

    final ArrayList<String> columnNames = new ArrayList<>();
    final ArrayList<String> columnOIDs = new ArrayList<>();
    final ArrayList<String> syntaxTypes = new ArrayList<>();
    /**
     * Each array needs at least getColumnCount() entries, because getValueAt indexes it by column;
     * a null entry shows as a null cell.
     */
    final ArrayList<SnmpVarBind[]> rows = new ArrayList<>();

    public SnmpTableModel(String name) {
        _tableName = name;
    }

    void addColumnName(String columnName) {
        columnNames.add(columnName);
    }

    void addColumnOID(String columnOID) {
        columnOIDs.add(columnOID);
    }

    void addSyntaxType(String syntaxType) {
        syntaxTypes.add(syntaxType);
    }

    public void addRow(SnmpVarBind[] row) {
        rows.add(row);
        // With three rows after the add, the event covers index 2 only.
        fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
    }

    public int getRowCount() {
        return rows.size();
    }

    public int getColumnCount() {
        return columnNames.size();
    }

    public String getColumnName(int column) {
        return columnNames.get(column);
    }

    public Object getValueAt(int row, int column) {
        SnmpVarBind vb = rows.get(row)[column];
        return vb == null ? null : vb.getValue();
    }
}
