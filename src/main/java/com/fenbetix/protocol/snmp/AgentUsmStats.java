/*
 * Holds the instance OIDs (each ending in .0) of the six usmStats counters. The OID of a report's
 * binding can be matched against them with SnmpOID.equals to tell which check failed.
 */
package com.fenbetix.protocol.snmp;

/**
 * The usmStats counters that an agent reports on a failed SNMPv3 request (RFC 3414).
 */
public class AgentUsmStats {

    public static final SnmpOID USM_STATS_UNSUPPORTED_SEC_LEVELS = new SnmpOID("1.3.6.1.6.3.15.1.1.1.0");
    public static final SnmpOID USM_STATS_NOT_IN_TIMEWINDOWS = new SnmpOID("1.3.6.1.6.3.15.1.1.2.0");
    public static final SnmpOID USM_STATS_UNKNOWN_USER_NAMES = new SnmpOID("1.3.6.1.6.3.15.1.1.3.0");
    public static final SnmpOID USM_STATS_UNKNOWN_ENGINE_IDS = new SnmpOID("1.3.6.1.6.3.15.1.1.4.0");
    public static final SnmpOID USM_STATS_WRONG_DIGESTS = new SnmpOID("1.3.6.1.6.3.15.1.1.5.0");
    public static final SnmpOID USM_STATS_DECRYPTION_ERRORS = new SnmpOID("1.3.6.1.6.3.15.1.1.6.0");
}
