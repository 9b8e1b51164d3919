/*
 * Holds one PDU's command, request ID, error fields, bindings, and address and context data; every
 * new instance draws a fresh request ID from a shared counter. The PDU owns its bindings list:
 * setOID and setOIDs replace it with NULL-valued bindings, addVarBind appends, and getVarBinds
 * returns a new array over the same binding objects. errorStatus and errorIndex double as the
 * GetBulk fields, so on a GetBulk their getters return non-repeaters and max-repetitions.
 * resetForResend readies a PDU for another send without touching its bindings.
 */
package com.fenbetix.protocol.snmp;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An SNMP PDU. Commands are the tags as signed bytes: -96 Get, -95 GetNext, -94 Response, -93 Set,
 * -92 v1 Trap, -91 GetBulk, -90 Inform, -88 Report.
 */
public class SnmpPdu extends SnmpDataType {

    /**
     * Seeded with the low 28 bits of System.nanoTime; incrementAndGet gives each caller, on any
     * thread, its own next value.
     */
    static final AtomicInteger nextRequestID = new AtomicInteger((int) (System.nanoTime() & 0xfffffff));

    int command = -96;
    /**
     * Drawn at construction, so even the no-argument form has an ID.
     */
    int requestID = newRequestID();
    /** non-repeaters in a GetBulk */
    int errorStatus;
    /** max-repetitions in a GetBulk */
    int errorIndex;
    final ArrayList<SnmpVarBind> varBinds = new ArrayList<>();
    /**
     * Starts true and stays so until set false.
     */
    boolean hasMore = true;
    String contextName;
    byte[] contextEngineID;
    String sourceAddress;
    int sourcePort;
    String destinationAddress;
    int destinationPort;

    /** Marks a report, or a reply to an authenticated request that came back unauthenticated. */
    public boolean securityReport;

    public SnmpPdu() {
    }

    /**
     * @param oid bound to NULL, or null for no bindings
     */
    public SnmpPdu(int command, SnmpOID oid) {
        this.command = command;
        if (oid != null) {
            setOID(oid);
        }
    }

    static int newRequestID() {
        // Masking the sign bit keeps IDs non-negative when the counter wraps: Integer.MAX_VALUE +
        // 1 wraps to Integer.MIN_VALUE, which masks to 0.
        return nextRequestID.incrementAndGet() & 0x7fffffff;
    }

    public int getType() {
        return command;
    }

    public int getCommand() {
        return command;
    }

    public void setCommand(int command) {
        this.command = command;
    }

    public int getRequestID() {
        return requestID;
    }

    public void setRequestID(int requestID) {
        this.requestID = requestID;
    }

    public int getErrorStatus() {
        return errorStatus;
    }

    public void setErrorStatus(int errorStatus) {
        this.errorStatus = errorStatus;
    }

    public int getErrorIndex() {
        return errorIndex;
    }

    public void setErrorIndex(int errorIndex) {
        this.errorIndex = errorIndex;
    }

    public void setNonRepeaters(int nonRepeaters) {
        errorStatus = nonRepeaters;
    }

    public void setMaxRepetitions(int maxRepetitions) {
        errorIndex = maxRepetitions;
    }

    /** Binds the OID to NULL in place of the bindings. */
    public void setOID(SnmpOID oid) {
        setOIDs(new SnmpOID[]{oid});
    }

    /** Binds each OID to NULL in place of the bindings. */
    public void setOIDs(SnmpOID[] oids) {
        // Clears first, so bindings added before are lost; each OID gets a fresh SnmpNull value.
        varBinds.clear();
        for (SnmpOID oid : oids) {
            varBinds.add(new SnmpVarBind(oid, new SnmpNull()));
        }
    }

    public void addVarBind(SnmpVarBind varBind) {
        varBinds.add(varBind);
    }

    public SnmpVarBind[] getVarBinds() {
        // A new array on each call; changing it leaves the PDU's list as it was.
        return varBinds.toArray(new SnmpVarBind[0]);
    }

    public SnmpVarBind getVarBind(int i) {
        // Throws IndexOutOfBoundsException outside 0 to getVarBindCount() - 1.
        return varBinds.get(i);
    }

    public int getVarBindCount() {
        return varBinds.size();
    }

    public SnmpVarBind getFirstVarBind() {
        // Gives null on an empty list rather than throwing.
        return varBinds.isEmpty() ? null : varBinds.get(0);
    }

    public SnmpVarBind getLastVarBind() {
        return varBinds.isEmpty() ? null : varBinds.get(varBinds.size() - 1);
    }

    public void removeAllVarBinds() {
        varBinds.clear();
    }

    /** Removes the bindings from index from on. */
    public void removeAllVarBinds(int from) {
        // Keeps the first from bindings: with five bindings and from 2, two remain. from must lie
        // in 0 to size, else subList throws.
        varBinds.subList(from, varBinds.size()).clear();
    }

    /**
     * @return false when the response carried noSuchName or endOfMibView
     */
    public boolean hasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public String getContextName() {
        return contextName;
    }

    public void setContextName(String contextName) {
        this.contextName = contextName;
    }

    public byte[] getContextEngineID() {
        return contextEngineID;
    }

    public void setContextEngineID(byte[] contextEngineID) {
        this.contextEngineID = contextEngineID;
    }

    public String getSourceAddress() {
        return sourceAddress;
    }

    public void setSourceAddress(String sourceAddress) {
        this.sourceAddress = sourceAddress;
    }

    public int getSourcePort() {
        return sourcePort;
    }

    public void setSourcePort(int sourcePort) {
        this.sourcePort = sourcePort;
    }

    public String getDestinationAddress() {
        return destinationAddress;
    }

    public void setDestinationAddress(String destinationAddress) {
        this.destinationAddress = destinationAddress;
    }

    public int getDestinationPort() {
        return destinationPort;
    }

    public void setDestinationPort(int destinationPort) {
        this.destinationPort = destinationPort;
    }

    /** Makes the PDU ready to be sent again: a new request ID and no error. */
    void resetForResend() {
        // A fresh ID from the shared counter and cleared error fields; command, bindings and
        // context stay as they were.
        requestID = newRequestID();
        errorStatus = 0;
        errorIndex = 0;
    }
}
