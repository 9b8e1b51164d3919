package com.fenbetix.protocol.snmp;

import com.fenbetix.core.network.TransportData;
import com.fenbetix.protocol.ListenThread;
import com.fenbetix.protocol.Listener;
import com.fenbetix.protocol.Target;
import com.fenbetix.protocol.TimeoutException;
import com.fenbetix.util.CTreeNode;
import com.fenbetix.util.Logger;
import com.fenbetix.util.MibParseException;
import com.fenbetix.util.MibTreeNode;
import com.fenbetix.util.ec;
import com.fenbetix.util.ub;
import com.fenbetix.util.xb;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.text.ParseException;
import java.util.ArrayList;

public class SnmpSession extends a_2 {

    /** security */
    UsmUser usmUser;
    /**
     * Null until discovery sets it. setV3Params resets it, and so do decoding error codes 1003 and
     * 1004 in send.
     */
    SnmpEngine engine;

    String contextName;
    byte[] contextEngineId;

    SnmpTarget target;

    boolean closed = false;

    /**
     * Passed to MibUtil.lookupOID by the single-string request and GetBulk overloads. Null when
     * never set.
     */
    String mibVersion; // mib version to use

    public SnmpSession(String hostName, int port,
                       String readCommunity, String writeCommunity,
                       int version) throws IOException {
        // Timeout 0 is passed to the base session.
        this(new SnmpTarget(hostName, port, readCommunity, writeCommunity, version),
             0);
    }

    public SnmpSession(String hostName, int port,
                       String readCommunity, String writeCommunity,
                       int version, int timeout) throws IOException {
        this(new SnmpTarget(hostName, port, readCommunity, writeCommunity, version),
             timeout);
    }

    /**
     * No local address and port 0 are passed to the base session.
     */
    public SnmpSession(SnmpTarget target, int timeout) throws IOException {
        super(target, timeout, null, 0);
        this.target = target;
    }


    /**
     * Constructs a SnmpSession bound to the given local address and port.
     *
     * @param target     A SnmpTarget object describing an SNMP agent
     * @param timeout    timeout value passed to the base session
     * @param localAddr  Local address to bind
     * @param localPort  Local port to bind
     * @throws IOException
     */
    public SnmpSession(SnmpTarget target, int timeout,
                       InetAddress localAddr, int localPort)
        throws IOException {
        super(target, timeout, localAddr, localPort);
        this.target = target;
    }

    /**
     * Constructs a SnmpSession for the given SNMP agent.
     * <p><p>
     * e.g.<br>
     * <code>
     * SnmpSession session = new SnmpSession(new SnmpTarget("203.0.113.5", 161, "MyCommunity", "", 1));<br>
     * SnmpSession.loadMib("SNMPv2-MIB");<br>
     * SnmpPdu response = session.snmpGetNextRequest("sysName");<br>
     * </code>
     *
     * @param target A SnmpTarget object describing an SNMP agent
     * @throws java.io.IOException
     */
    public SnmpSession(SnmpTarget target) throws IOException {
        this(target, 0);
    }

    /**
     * Sets the version of MIB to use when MIB node names are translated
     * into OIDs, for instance in snmpGetRequest("sysName").
     *
     * @param version
     */
    public void setMibVersion(String version){
        mibVersion = version;
    }

    /**
     * Gets the version of MIB to be used
     *
     * @return the version of MIB to use
     * @see #setMibVersion(String)
     */
    public String getMibVersion(){
        return mibVersion;
    }

    /**********************************************************************
     * Utility methods
     **********************************************************************/

    /**
     * Loads one MIB (ASN.1 MIB format).
     *
     * @param fileName MIB file name or URL to the MIB file
     * @param mibName  Mib name
     * @throws IOException
     * @throws ParseException
     * @see MibUtil#loadMib(String, String)
     * @see #unloadMib(String)
     */
    public static void loadMib(String fileName, String mibName) throws
        IOException, ParseException {
        MibUtil.loadMib(fileName, mibName);
    }

    public static void loadMib(String fileName) throws IOException, ParseException {
        loadMib(fileName, null);
    }

    public static void loadMib(String fileName, boolean forceToReload, String mibName) throws
        IOException, ParseException {
        MibUtil.loadMib(fileName, forceToReload, mibName);
    }


    public static void loadMib(String fileName, boolean forceToReload) throws
        IOException, ParseException {
        loadMib(fileName, forceToReload, null);
    }

    /**
     * Loads the standard MIB-II definitions.
     */
    public static void loadMib2() {
        MibUtil.loadMib2();
    }

    /**
     * Loads a set of MIBs (ASN.1 MIB format), ignoring errors in the MIBs.
     *
     * @param fileNames
     * @param mibName
     * @throws java.io.IOException
     * @throws MibParseException
     */
    public static void loadMibs(String[] fileNames, String mibName)
        throws IOException, MibParseException {

        loadMibs(fileNames, true, mibName);
    }

    /**
     * Loads a set of MIBs (ASN.1 MIB format).
     *
     * @param fileNames    file name or URL to MIB file
     * @param ignoreErrors whether errors in the MIBs should be ignored
     * @param mibName      Mib name
     * @throws java.io.IOException
     * @throws MibParseException
     * @see MibUtil#loadMibs(java.lang.String[],boolean, String)
     * @see #unloadMib(String)
     */
    public static void loadMibs(String[] fileNames, boolean ignoreErrors,
                                String mibName)
        throws
        IOException, MibParseException {
        MibUtil.loadMibs(fileNames, ignoreErrors, mibName);
    }

    /**
     * Unloads the specified MIB.
     *
     * @param mibName mib name to be unloaded
     * @see MibUtil#unloadMib(java.lang.String)
     */
    public static void unloadMib(String mibName) {
        MibUtil.unloadMib(mibName);
    }

    /**
     * Parses one MIB into a tree of MibTreeNode objects.
     * <p/>
     * e.g.
     * <p/>
     * <code>
     * MibTreeNode result = SnmpSession.parseMib("BGP4-MIB");<br>
     * </code>
     *
     * @param mibName MIB name, file name or url to a ASN.1 Mib file
     * @return parse result
     * @see MibUtil#parseMib(String)
     */
    public static MibTreeNode parseMib(String mibName) throws IOException, MibParseException {
        return MibUtil.parseMib(mibName);
    }

    /**
     * parse mib specified by mibName.
     *
     * @param mibName
     * @param useStrict use strict mode to parse mib or not
     * @return parse result
     * @throws IOException
     * @throws MibParseException
     * @see #parseMib(String)
     */
    public static MibTreeNode parseMib(String mibName,boolean useStrict) throws IOException, MibParseException {
        return MibUtil.parseMib(mibName,useStrict);
    }

    /**
     * Parses list of MIBs without merging them, ignoring errors in the MIBs.
     *
     * @param fileNames
     */
    public static MibTreeNode[] parseMibsWithoutMerge(String[] fileNames)
        throws IOException, MibParseException {
        return MibUtil.parseMibsWithoutMerge(fileNames, true);

    }

    /**
     * Parses list of MIBs without merging them.
     *
     * @param fileNames
     * @param ignoreErrors whether errors in the MIBs should be ignored
     */
    public static MibTreeNode[] parseMibsWithoutMerge(String[] fileNames, boolean ignoreErrors)
        throws IOException, MibParseException {
        return MibUtil.parseMibsWithoutMerge(fileNames, ignoreErrors);

    }


    /**********************************************************************
     * SNMP Message methods
     **********************************************************************/

    /**
     * Encodes and sends an SNMP PDU to the target. For SNMPv3 the engine is
     * discovered first if it is not known yet.
     *
     * @param pdu the pdu to be sent
     * @throws java.io.IOException
     */
    protected void sendPdu(SnmpPdu pdu, boolean wait) throws IOException {

        // discover the engine ID for SNMPv3 unless a discovery is already running
        if (target.getVersion() == 3 && engine == null) {
            // discovering is true only while discoverEngine runs, and discoverEngine sends through send and
            // sendPdu itself, so without this check its own request would start another discovery
            // instead of going out.
            if (!discovering) {
                Logger.info("Start SNMPv3 discovery...");
                discoverEngine();
            }
        }

        TransportData data = null;
        try {
            data = getPduData(pdu);
        } catch (SnmpEncodingException e) {
            Logger.error(e);
            // Encoding failures are logged and rethrown as IOException, so callers handle one
            // exception type.
            throw new IOException("Corrupted PDU data");
        }

        // debug level
        if (Logger.getLevelInt() == 0) {
            Logger.debug("SEND data length = " + data.getLength());
            Logger.hexDump(data.getData());
        }

        int type = _transportLayer.getType();


        // For transport type 1 the connection is opened on first use, from the session's local
        // address and port.
        if (type == 1) {
            if (!_transportLayer.isConnected()) {
                _transportLayer.open(target.getHost(), target.getPort(), _localAddr, _localPort);
            }
        }
        _transportLayer.send(data);

    }

    /**
     * @param pdu
     * @return security packet data
     * @throws SnmpEncodingException
     */
    public TransportData getPduData(SnmpPdu pdu) throws SnmpEncodingException {
        TransportData data;

        if (target.getVersion() == 3) {
            // for SNMPv3, fill in the context if the PDU has none yet
            if (pdu.getContextName() == null) {
                // Context fields are filled only when the PDU has none, so a PDU sent again keeps
                // the context from its first send.
                pdu.setContextName(contextName); // conext name

                // An empty ID, as passed through EMPTY_BYTES, is treated like null and falls back
                // to the engine registered for the target.
                if (contextEngineId == null || contextEngineId.length == 0) {
                    // no context engine ID given: use the ID of the target's engine
                    SnmpEngine outEngine = lookupEngine(_target);
                    pdu.setContextEngineID(outEngine.getEngineID());
                } else {
                    pdu.setContextEngineID(contextEngineId);
                }
            }
            q spm = new q(pdu);
            int len = spm.encode(target, this, usmUser);
            data = new TransportData(spm.getResult(), len);
        } else {
            g spm = new g();
            spm.encode(pdu, target.getVersion(),
                target.getReadCommunity(),
                target.getWriteCommunity());
            data = new TransportData(spm.getResult(), spm.getLength());
        }
        return data;
    }

    /**
     * Asynchronously sends a PDU. The response is delivered by the listen thread.
     *
     * @param pdu the pdu to be sent
     * @throws java.io.IOException
     */
    public void asyncSend(SnmpPdu pdu) throws IOException {
        // An unknown SNMPv3 engine is discovered synchronously, before the listen thread reads.
        if (target.getVersion() == 3 && engine == null) {
            discoverEngine();
        }
        // The listen thread reads the responses, so the session timeout is set to 0. This also
        // applies to later synchronous calls on this session until the timeout is set again.
        setTimeout(0);
        startThread();
        ((SnmpSessionListenThread) _thread).addTask(pdu);
        // The task is added before sending, so the listen thread already holds the PDU when its
        // response arrives.
        sendPdu(pdu, false);

    }


    public SnmpPdu asyncSnmpGetRequest(String objectID) throws IOException {
        // -96 is the GetRequest tag 0xA0 read as a signed byte: 160 - 256 = -96. -95 (0xA1) is
        // GetNext and -93 (0xA3) is Set.
        return request(-96, objectID, false);
    }

    public SnmpPdu asyncSnmpGetRequest(SnmpOID objectID) throws IOException {
        return request(-96, objectID, false);
    }

    public SnmpPdu asyncSnmpGetRequest(String[] objectIDs) throws IOException {
        return request(-96, objectIDs, false);
    }

    public SnmpPdu asyncSnmpGetRequest(SnmpOID[] objectIDs) throws IOException {
        return request(-96, objectIDs, false);
    }

    public SnmpPdu asyncSnmpGetNextRequest(String objectID) throws IOException {
        return request(-95, objectID, false);
    }

    public SnmpPdu asyncSnmpGetNextRequest(SnmpOID objectID) throws IOException {
        return request(-95, objectID, false);
    }

    public SnmpPdu asyncSnmpGetNextRequest(String[] objectIDs) throws IOException {
        return request(-95, objectIDs, false);
    }

    public SnmpPdu asyncSnmpGetNextRequest(SnmpOID[] objectIDs) throws IOException {
        return request(-95, objectIDs, false);
    }

    public SnmpPdu asyncSnmpGetBulkRequest(String[] oidArray, int nonRepeaters,
                                           int maxRepetitions) throws IOException {

        SnmpOID[] oids = toOIDs(oidArray, mibVersion);
        SnmpPdu reqPDU = new SnmpPdu();
        reqPDU.setOIDs(oids);
        return bulkRequest(reqPDU, nonRepeaters, maxRepetitions, false);
    }

    public SnmpPdu asyncSnmpGetBulkRequest(SnmpOID[] oids, int nonRepeaters,
                                           int maxRepetitions) throws IOException {
        SnmpPdu reqPDU = new SnmpPdu();
        reqPDU.setOIDs(oids);
        return bulkRequest(reqPDU, nonRepeaters, maxRepetitions, false);
    }

    /**
     * Write an SNMP PDU. The method does not wait and read response after sending.
     * <p>Notes: the method does not check the requestID of the PDU
     *
     * @param pdu the pdu to be sent
     * @throws java.io.IOException
     */
    public void write(SnmpPdu pdu) throws IOException {
        sendPdu(pdu, false);
    }

    /**
     * Receives the next SNMP PDU. Corrupted packets and received data that
     * is not a PDU are skipped.
     *
     * @return the received PDU
     * @throws java.io.IOException
     * @see #setTimeout(int)
     */
    protected Object receiveObject() throws IOException {
        // Decoding errors are logged and skipped. Other IOExceptions, including receive timeouts,
        // reach the caller. -1 is passed as request ID.
        while (true) {
            try {
                SnmpDataType data;
                do {
                    data = receive(-1);
                } while (!(data instanceof SnmpPdu));
                return data;
            } catch (SnmpDecodingException e) {
                Logger.warn("Received corrupted packet");
            }
        }
    }


    /**
     * Sends a PDU and waits for the response with the same request ID.
     * The request is sent again after each receive timeout, up to the number of tries.
     *
     * @param pdu the request
     * @return the response
     * @throws java.io.IOException
     */
    public synchronized SnmpPdu send(SnmpPdu pdu) throws IOException {
        SnmpPdu prx = null;

        int requestID = pdu.getRequestID();
        // Each try sends the same PDU with the same request ID. When _tries is 0 nothing is sent
        // and a TimeoutException follows.
        for (int i = 0; i < _tries; i++) {
            sendPdu(pdu, /*wait */false);
            while (true) {
                SnmpDataType received = null;

                // Get the response, test the request ID, and return
                try {
                    received = receive(requestID);
                } catch (InterruptedIOException e) {
                    Logger.info("receive time out.");
                    break; // try again
                } catch (SnmpDecodingException e) {
                    int code = e.getErrorCode();
                    if (code == 1003 || code == 1004) {
                        Logger.info("Reset current engine");
                        // For these two decoding error codes the engine is dropped, so the next
                        // sendPdu on a version 3 target runs discovery again.
                        engine = null;
                    }
                    Logger.error(e);
                    // keep receiving without sending again
                    continue;
                }
                // A null result carries nothing to match, so reading continues.
                if (received == null) {
                    continue;
                }

                // a trap is not the response we want
                if (received.getType() != -92) {
                    prx = (SnmpPdu) received;
                    // Replies to earlier requests or earlier tries carry other request IDs and are
                    // skipped while the wait continues.
                    if (requestID == prx.getRequestID()) {
                        return prx;
                    }
                }
                Logger.info("Request ID does NOT match. Go back to receive() again.");
                Logger.info("Send PDU's request ID = " + requestID + ", received PDU's request ID = " + ((SnmpPdu) received).getRequestID());
            }
        }
        // Thrown when no PDU with this request ID arrived in any of the tries.
        throw new TimeoutException("time out after retries");
    }

    /**
     * @param requestID
     * @return the decoded data, or null
     * @throws IOException
     * @throws SnmpDecodingException
     */
    private SnmpDataType receive(int requestID) throws IOException, SnmpDecodingException {
        TransportData recvData = new TransportData();
        _transportLayer.receive(recvData);

        byte[] recvBuf = recvData.getData();
        int recvLen = recvData.getLength();

        // debug level
        if (Logger.getLevelInt() == 0) {
            Logger.debug("RECV data length = " + recvLen);
            Logger.hexDump(recvBuf);
        }

        SnmpDataType type = null;
        if (target.getVersion() == 3) {
            q data = q.decodePduMsg(requestID, recvBuf, recvLen,
                                    this);
            type = data.getResultPdu();

            byte secLvl = usmUser.getSecurityLevel();
            if (type != null && usmUser != null && secLvl > 0 && data.getAuthenticationParameters().length == 0) {
                // response to an authenticated request came back without authentication parameters
                ((SnmpPdu) type).securityReport = true;
            }

            // Only the first variable binding is compared with the six usmStats OIDs.
            if (secLvl == 0 && type != null && ((SnmpPdu) type).getFirstVarBind() != null) { // mark report PDUs carrying usmStats counters
                SnmpPdu rpdu = (SnmpPdu) type;
                SnmpVarBind sv = rpdu.getFirstVarBind();
                SnmpOID opid = sv.getName();
                boolean needToReport = false;

                if (opid.equals(AgentUsmStats.USM_STATS_UNKNOWN_USER_NAMES)) {
                    needToReport = true;
                } else if (opid.equals(AgentUsmStats.USM_STATS_DECRYPTION_ERRORS)) {
                    needToReport = true;
                } else if (opid.equals(AgentUsmStats.USM_STATS_WRONG_DIGESTS)) {
                    needToReport = true;
                } else if (opid.equals(AgentUsmStats.USM_STATS_UNKNOWN_ENGINE_IDS)) {
                    needToReport = true;
                } else if (opid.equals(AgentUsmStats.USM_STATS_NOT_IN_TIMEWINDOWS)) {
                    needToReport = true;
                } else if (opid.equals(AgentUsmStats.USM_STATS_UNSUPPORTED_SEC_LEVELS)) {
                    needToReport = true;
                }

                if (needToReport) {
                    rpdu.securityReport = true;
                }
            }
        } else {
            f decoder = new f(recvData);
            type = decoder.decode(false);
        }

        if (type != null) {
            // source is the session's target, destination is the local transport
            if (type instanceof SnmpPdu) {
                SnmpPdu pdu = (SnmpPdu) type;
                pdu.setSourceAddress(target.getHost());
                pdu.setSourcePort(target.getPort());
                pdu.setDestinationAddress(_transportLayer.getHostName());
                pdu.setDestinationPort(_transportLayer.getPort());

            }
        }
        return type;
    }

    /**
     * Synchronously sends an SNMP get request and waits for the response.
     *
     * @param oid the object ID to be retrieved
     * @return the response
     * @throws java.io.IOException
     */
    public SnmpPdu snmpGetRequest(String oid) throws IOException {
        return request(-96, oid, true);
    }

    public SnmpPdu snmpGetRequest(SnmpOID oid) throws IOException {
        return request(-96, oid, true);
    }

    public SnmpPdu snmpGetRequest(String[] oids) throws IOException {
        return request(-96, oids, true);
    }

    /**
     * Synchronously gets a set of objects in one request.
     *
     * @param oids OIDs to get
     * @return the response
     * @throws java.io.IOException
     */
    public SnmpPdu snmpGetRequest(SnmpOID[] oids) throws IOException {
        return request(-96, oids, true);
    }

    /**
     * Gets startOID and then walks with GetNext requests until endOID is reached
     * (if given) or the agent has no more objects. Each response is passed to the
     * listener; the first one only if it has no error.
     *
     * @param startOID the first OID to get
     * @param endOID   the OID to stop at, or null
     * @param listener the listener to receive the responses
     * @throws java.io.IOException
     */
    public void snmpGetRequest(SnmpOID startOID, SnmpOID endOID, Listener listener) throws IOException {
        // The first response reaches the listener only without an error, but the walk continues
        // from its OID either way. The response whose OID reaches or passes endOID is still passed
        // on. Example: a start of ...1.1.0 and an end of ...1.3.0 deliver ...1.1.0, ...1.2.0 and
        // ...1.3.0.
        SnmpPdu rp = snmpGetRequest(startOID);
        if (rp.getErrorStatus() == 0) {
            listener.handleMsg(this, rp);
        }
        SnmpVarBind result = rp.getFirstVarBind();
        while (true) {
            SnmpOID requestOID = result.getName();
            // The end test runs before the next request, on the OID already received.
            if (endOID != null && requestOID.compareTo(endOID) >= 0) {
                return;
            }
            rp = snmpGetNextRequest(requestOID);
            listener.handleMsg(this, rp);
            if (!rp.hasMore()) {
                return;
            }
            result = rp.getFirstVarBind();
        }
    }

    static SnmpOID toOID(String oidStr) {
        return toOID(oidStr, null);
    }

    /**
     * Converts a numeric OID string or a MIB node name into an SnmpOID.
     */
    static SnmpOID toOID(String oidStr, String mibVersion) {
        // The first character decides the form: a digit, or a dot followed by a digit, is numeric,
        // and anything else is looked up as a MIB name. An empty string, or "." alone, fails on
        // charAt.
        char first = oidStr.charAt(0);
        if (first >= '0' && first <= '9') {
            return new SnmpOID(oidStr);
        }
        if (first == '.' && Character.isDigit(oidStr.charAt(1))) {
            return new SnmpOID(oidStr);
        }
        SnmpOID oid = MibUtil.lookupOID(oidStr, mibVersion);
        if (oid == null) {
            // Thrown rather than returning null, so callers always get an OID.
            throw new IllegalArgumentException("Passed MIB node name can't be translated to numeric OID. Either the corresponding MIB is not loaded (call loadMib method to load) or OID name is not spelled correctly");
        }
        return oid;
    }

    static SnmpOID[] toOIDs(String[] oidStrs) {
        return toOIDs(oidStrs, null);
    }

    static SnmpOID[] toOIDs(String[] oidStrs, String mibVersion) {
        SnmpOID[] oids = new SnmpOID[oidStrs.length];
        for (int i = 0; i < oids.length; i++) {
            oids[i] = toOID(oidStrs[i], mibVersion);
        }
        return oids;
    }

    private SnmpPdu request(int command, String oidStr, boolean sync) throws IOException {
        SnmpOID oid = toOID(oidStr, mibVersion);
        SnmpPdu pdu = new SnmpPdu();
        pdu.setOID(oid);
        pdu.setCommand(command);
        if (sync) {
            SnmpPdu rp = send(pdu);
            // a GetNext answer with the requested OID itself means there is nothing more
            if (command == -95) {
                SnmpVarBind vb = rp.getFirstVarBind();
                if (vb != null && vb.getName().equals(oid)) {
                    rp.setHasMore(false);
                }
            }
            return rp;
        }
        asyncSend(pdu);
        return pdu;
    }

    private SnmpPdu request(int command, SnmpOID oid, boolean sync) throws IOException {
        SnmpPdu pdu = new SnmpPdu();
        pdu.setCommand(command);
        pdu.setOID(oid);
        if (sync) {
            SnmpPdu rp = send(pdu);
            if (command == -95) {
                SnmpVarBind vb = rp.getFirstVarBind();
                if (vb != null && vb.getName().equals(oid)) {
                    rp.setHasMore(false);
                }
            }
            return rp;
        }
        asyncSend(pdu);
        return pdu;
    }

    private SnmpPdu request(int command, String[] oidStrs, boolean sync) throws IOException {
        SnmpOID[] oids = new SnmpOID[oidStrs.length];
        for (int i = 0; i < oidStrs.length; i++) {
            oids[i] = toOID(oidStrs[i]);
        }
        SnmpPdu pdu = new SnmpPdu();
        pdu.setCommand(command);
        pdu.setOIDs(oids);
        if (sync) {
            SnmpPdu rp = send(pdu);
            // Only the first variable binding decides hasMore.
            if (command == -95) {
                SnmpVarBind vb = rp.getFirstVarBind();
                if (vb != null && vb.getName().equals(oids[0])) {
                    rp.setHasMore(false);
                }
            }
            return rp;
        }
        asyncSend(pdu);
        return pdu;
    }

    private SnmpPdu request(int command, SnmpOID[] oids, boolean sync) throws IOException {
        SnmpPdu pdu = new SnmpPdu();
        pdu.setCommand(command);
        pdu.setOIDs(oids);
        if (sync) {
            SnmpPdu rp = send(pdu);
            if (command == -95) {
                SnmpVarBind vb = rp.getFirstVarBind();
                if (vb != null && vb.getName().equals(oids[0])) {
                    rp.setHasMore(false);
                }
            }
            return rp;
        }
        asyncSend(pdu);
        return pdu;
    }

    public SnmpPdu snmpGetNextRequest(String oid) throws IOException {
        return request(-95, oid, true);
    }

    public SnmpPdu snmpGetNextRequest(SnmpOID oid) throws IOException {
        return request(-95, oid, true);
    }

    public SnmpPdu snmpGetNextRequest(String[] oids) throws IOException {
        return request(-95, oids, true);
    }

    public SnmpPdu snmpGetNextRequest(SnmpOID[] oids) throws IOException {
        return request(-95, oids, true);
    }

    public SnmpPdu snmpSetRequest(SnmpPdu pdu) throws IOException {
        // The caller's PDU is changed in place to a SetRequest before sending.
        pdu.setCommand(-93);
        pdu.resetForResend();
        return send(pdu);
    }

    public SnmpPdu snmpGetBulkRequest(String[] oidArray, int nonRepeaters, int maxRepetitions) throws IOException {
        SnmpPdu reqPDU = new SnmpPdu();
        reqPDU.setOIDs(toOIDs(oidArray, mibVersion));
        return bulkRequest(reqPDU, nonRepeaters, maxRepetitions, true);
    }

    public SnmpPdu snmpGetBulkRequest(SnmpOID[] oids, int nonRepeaters, int maxRepetitions) throws IOException {
        SnmpPdu reqPDU = new SnmpPdu();
        reqPDU.setOIDs(oids);
        return bulkRequest(reqPDU, nonRepeaters, maxRepetitions, true);
    }

    private SnmpPdu bulkRequest(SnmpPdu pdu, int nonRepeaters, int maxRepetitions, boolean sync) throws IOException {
        ensureVersion1();
        // -91 is the GetBulk tag 0xA5 read as a signed byte: 165 - 256 = -91.
        pdu.setCommand(-91);
        pdu.setNonRepeaters(nonRepeaters);
        pdu.setMaxRepetitions(maxRepetitions);
        if (sync) {
            return send(pdu);
        }
        asyncSend(pdu);
        return pdu;
    }

    // GetBulk and Inform are not available with version 0 (SNMPv1)
    private void ensureVersion1() {
        // This changes the shared SnmpTarget, so every later request through this target object is
        // sent as version 1 and is no longer version 0.
        if (target.getVersion() >= 1) {
            return;
        }
        target.setVersion(1);
    }

    /**
     * Walks the MIB with GetNext requests, starting at the given root, until the
     * agent has no more objects. Every response is passed to the listener.
     *
     * @param rootName the name of the starting OID
     * @param listener the listener object to receive SNMP response
     * @throws java.io.IOException
     * @see Listener
     */
    public void snmpWalk(String rootName, Listener listener) throws IOException {
        snmpWalk(toOID(rootName), listener);
    }

    /**
     * Walks the MIB with GetNext requests, starting at the given root, until the
     * agent has no more objects. Every response is passed to the listener.
     *
     * @param rootOID  the starting OID
     * @param listener the listener object to receive SNMP response
     * @throws java.io.IOException
     */
    public void snmpWalk(SnmpOID rootOID, Listener listener) throws IOException {

        // Bounded only by hasMore, not by rootOID. Every response, including the last one, goes to
        // the listener.
        SnmpPdu rp = snmpGetNextRequest(rootOID);

        listener.handleMsg(this, rp);
        if (!rp.hasMore()) return;

        SnmpVarBind result = rp.getFirstVarBind();
        while (true) {
            SnmpOID requestOID = result.getName();
            rp = snmpGetNextRequest(requestOID);

            listener.handleMsg(this, rp);
            if (!rp.hasMore()) {
                break;
            }

            result = rp.getFirstVarBind();
        }
    }


    /**
     * Walks the MIB with GetBulk requests until the agent has no more objects.
     * Every response is passed to the listener.
     *
     * @param oidstr   OID node name string
     * @param listener listener to receive the query result
     * @throws java.io.IOException
     */
    public void snmpBulkWalk(String oidstr, Listener listener) throws IOException {
        snmpBulkWalk(toOID(oidstr), listener);
    }

    /**
     * Walks the MIB with GetBulk requests until the agent has no more objects.
     * Every response is passed to the listener.
     *
     * @param rootOID  the starting OID
     * @param listener listener to receive the query result
     * @throws java.io.IOException
     */
    public void snmpBulkWalk(SnmpOID rootOID, Listener listener) throws IOException {
        // Each later request continues from the last binding of the previous response, 50
        // repetitions at a time.
        int maxRepetitions = 50;

        SnmpPdu rp = snmpGetBulkRequest(new SnmpOID[]{rootOID}, 0, maxRepetitions);

        listener.handleMsg(this, rp);
        if (!rp.hasMore()) {
            return;
        }

        SnmpVarBind result = rp.getLastVarBind();
        while (true) {

            rp = snmpGetBulkRequest(new SnmpOID[]{result.getName()}, 0, maxRepetitions);

            listener.handleMsg(this, rp);
            if (!rp.hasMore()) {
                break;
            }
            result = rp.getLastVarBind();

        }
    }

    /**
     * Get the subtree with the given OID. It calls getNextRequest until
     * the object being retrieved is not the child of given OID or there is no
     * more object to be returned.
     *
     * @param oidStr   the root name of the OID subtree
     * @param listener the Listener object to handle the responsed varbind
     * @throws java.io.IOException
     */
    public void snmpGetSubtree(String oidStr, Listener listener) throws IOException {
        snmpGetSubtree(toOID(oidStr), listener);
    }

    /**
     * Get the subtree with the given OID. It calls GetNextRequest until
     * the object being retrieved is not the child of given OID or there is no
     * more object to be returned. A response outside the subtree is passed to
     * the listener without variable bindings and with hasMore set to false.
     *
     * @param rootOID  the root OID whose children will be got
     * @param listener the Listener object to handle the responsed varbind
     * @throws java.io.IOException
     */
    public void snmpGetSubtree(SnmpOID rootOID, Listener listener) throws IOException {
        SnmpPdu data = snmpGetNextRequest(rootOID);

        SnmpVarBind var = data.getFirstVarBind();

        if (!var.getName().startsWith(rootOID)) {
            data.removeAllVarBinds();
            data.setHasMore(false);
        }

        listener.handleMsg(this, data);

        if (!data.hasMore()) {
            return;
        }

        while (true) {
            // var is the first binding of the previous response, so each request continues where
            // the last one stopped.
            data = snmpGetNextRequest(var.getName());
            var = data.getFirstVarBind();

            if (!var.getName().startsWith(rootOID)) {
                data.setHasMore(false);
                data.removeAllVarBinds();
            }

            listener.handleMsg(this, data);

            if (!data.hasMore()) {
                break;
            }
        }


    }

    /**
     * Gets the subtree with GetBulk requests.
     *
     * @param rootOID  the root name of the OID subtree
     * @param listener the listener to receive SNMP response
     * @throws java.io.IOException
     */
    public void snmpBulkGetSubtree(String rootOID, Listener listener) throws IOException {
        snmpBulkGetSubtree(toOID(rootOID), listener);
    }

    /**
     * Gets the subtree with GetBulk requests.
     *
     * @param rootOID  the root OID of the subtree
     * @param listener the listener to receive SNMP response
     * @throws java.io.IOException
     */
    public void snmpBulkGetSubtree(SnmpOID rootOID, Listener listener) throws IOException {
        snmpBulkGetSubtree(rootOID, listener, -1);
    }

    /**
     * Gets the subtree with GetBulk requests. Each response, trimmed to the
     * subtree, is passed to the listener; at the end an empty PDU with hasMore
     * set to false is passed.
     *
     * @param rootOID        the root OID of the subtree
     * @param listener       the listener to receive SNMP response
     * @param maxRepetitions max repetitions for GetBulkRequest, 50 if negative
     * @throws java.io.IOException
     */
    public void snmpBulkGetSubtree(SnmpOID rootOID, Listener listener, int maxRepetitions)
        throws IOException {

        // Only negative values become 50, so 0 is sent unchanged.
        if (maxRepetitions < 0) {
            maxRepetitions = 50;
        }
        SnmpPdu rp = snmpGetBulkRequest(new SnmpOID[]{rootOID}, 0, maxRepetitions);

        // Starts true. Only trimBulkResponse clears it, and that is the only exit from the loop
        // below.
        com.fenbetix.util.d gotAll = new com.fenbetix.util.d(true);
        rp = trimBulkResponse(rootOID, rp, gotAll);

        listener.handleMsg(this, rp);
        if (!gotAll.getValue()) {
            SnmpPdu s = new SnmpPdu();
            s.setHasMore(false);
            listener.handleMsg(this, s);
            return;
        }
        SnmpVarBind result = rp.getLastVarBind();

        while (true) {
            SnmpPdu data = snmpGetBulkRequest(new SnmpOID[]{result.getName()}, 0, maxRepetitions);
            data = trimBulkResponse(rootOID, data, gotAll);

            listener.handleMsg(this, data);

            if (!gotAll.getValue()) {
                SnmpPdu r = new SnmpPdu();
                r.setHasMore(false);
                listener.handleMsg(this, r);
                break;
            }

            result = data.getLastVarBind();
        }
    }

    /*
     * Removes the variable bindings outside the subtree, starting at the first one
     * outside it, and clears gotAll when the response went past the subtree.
     */
    private SnmpPdu trimBulkResponse(SnmpOID rootOID, SnmpPdu rp, com.fenbetix.util.d gotAll) {
        // With nonRepeaters 0 and one OID, the bindings come in increasing OID order, so if the
        // last one is inside the subtree all of them are.
        if (rp.getLastVarBind().getName().startsWith(rootOID)) {
            return rp;
        } else {
            // Cleared once any binding has left the subtree, which ends the caller's loop.
            gotAll.setValue(false);
        }

        for (int i = 0; i < rp.getVarBindCount(); i++) {
            SnmpVarBind varBind = rp.getVarBind(i);
            if (!varBind.getName().startsWith(rootOID)) {
                rp.removeAllVarBinds(i);
                break;
            }
        }
        return rp;
    }


    /**
     * The typed null picks the SnmpError overload. A bare null would be ambiguous between
     * snmpGetSubtree(SnmpOID, Listener) and snmpGetSubtree(SnmpOID, SnmpError).
     */
    final private static SnmpError nullError = null;

    /**
     * A method which is similar to "snmpGetSubTree", except that it
     * returns the SnmpVarBind[] directly
     *
     * @param oidStr the root name of the OID subtree
     * @return array of SnmpVarBind starting with oidstr
     * @see #snmpGetSubtree(String,Listener)
     * @see #snmpGetRequest(String)
     */
    public SnmpVarBind[] snmpGetSubtree(String oidStr) throws IOException {
        return snmpGetSubtree(toOID(oidStr), nullError);
    }

    /**
     * Same as the snmpGetSubtree(String) method except that the error status
     * of a failed response is stored in snmpErr.
     *
     * @param oidStr  the root name of the OID subtree
     * @param snmpErr receives the error status, may be null
     * @return array of SnmpVarBind starting with oidstr
     */
    public SnmpVarBind[] snmpGetSubtree(String oidStr, SnmpError snmpErr)
        throws IOException {
        return snmpGetSubtree(toOID(oidStr), snmpErr);
    }

    /**
     * A method which is similar to "snmpGetSubTree", except that it
     * returns the SnmpVarBind[] directly
     *
     * @param root root OID of the subtree
     * @return the array of SnmpVarBind started with root OID
     * @see #snmpGetSubtree(SnmpOID,Listener)
     * @see #snmpGetRequest(SnmpOID[])
     */
    public SnmpVarBind[] snmpGetSubtree(SnmpOID root) throws IOException {
        return snmpGetSubtree(root, nullError);
    }

    /**
     * Same as the snmpGetSubtree(SnmpOID) method except that the error status
     * of a failed response is stored in snmpErr.
     *
     * @param rootOID root OID of the subtree
     * @param snmpErr receives the error status, may be null
     * @return the array of SnmpVarBind started with root OID
     * @throws java.io.IOException
     * @see #snmpGetSubtree(SnmpOID)
     */
    public SnmpVarBind[] snmpGetSubtree(SnmpOID rootOID, SnmpError snmpErr)
        throws IOException {

        SnmpVarBindList vbl = new SnmpVarBindList();

        SnmpPdu pdu = snmpGetNextRequest(rootOID);

        // The error is recorded and the walk still continues. snmpErr ends up holding the latest
        // non-zero status.
        if (snmpErr != null && pdu.getErrorStatus() != 0) {
            snmpErr.setErrorStatus(pdu.getErrorStatus());
        }

        if (!pdu.hasMore()) {
            return new SnmpVarBind[0];
        }

        SnmpVarBind curVb = pdu.getFirstVarBind();
        SnmpOID curOid = curVb.getName();

        // The first OID outside the subtree ends the walk without being added.
        if (!curOid.startsWith(rootOID)) {
            pdu.setHasMore(false);
            return vbl.toArray();
        }
        //add first item, since pass the previous test
        vbl.add(pdu.getFirstVarBind());

        while (true) {
            SnmpPdu rp = snmpGetNextRequest(curVb.getName());

            if (snmpErr != null && rp.getErrorStatus() != 0) {
                snmpErr.setErrorStatus(rp.getErrorStatus());
            }
            if (rp.hasMore()) {
                curVb = rp.getFirstVarBind();
                curOid = curVb.getName();

                if (!curOid.startsWith(rootOID)) {
                    rp.setHasMore(false);
                } else {
                    vbl.add(rp.getFirstVarBind());

                }
            }
            if (!rp.hasMore()) {
                break;
            }
        }
        return vbl.toArray();
    }


    /**
     * Synchronously retrieves a MIB table with GetNext requests.
     * <p/>
     * The parameter <code>nodeNameOrNumericOID</code> must be a table name defined in
     * MIB, or numeric OID identified a table
     *
     * @param nodeNameOrNumericOID A MIB table name or numeric OID indicates a table
     * @return the table, or null if the table node is not found
     * @throws java.io.IOException
     */
    public SnmpTableModel snmpGetTable(String nodeNameOrNumericOID) throws IOException {
        return snmpGetTable(nodeNameOrNumericOID, -1);
    }

    /**
     * @param nodeNameOrNumericOID A MIB table name or numeric OID indicates a table
     * @param maxRows              max rows you want to retrieve, valid when maxRows > 0
     * @return the retrieved table, or null if the table node is not found
     * @throws java.io.IOException
     */
    public SnmpTableModel snmpGetTable(String nodeNameOrNumericOID, int maxRows)
        throws IOException {

        // Numeric OIDs are turned into a table name first. A failed translation throws
        // IllegalArgumentException instead of returning null.
        if (isNumericOid(nodeNameOrNumericOID)) {
            nodeNameOrNumericOID = translateTableName(nodeNameOrNumericOID);
        }

        SnmpTableModel table = new SnmpTableModel(nodeNameOrNumericOID);

        boolean succeed = snmpGetTable(nodeNameOrNumericOID, table, maxRows);
        return succeed ? table : null;
    }

    public boolean snmpGetTable(String nodeNameOrNumericOID, SnmpTableModel table) throws IOException {
        return snmpGetTable(nodeNameOrNumericOID, table, -1);
    }

    /**
     * Synchronously retrieves a MIB table with GetNext requests into the given model.
     * <p/>
     * The parameter <code>nodeNameOrNumericOID</code> must be a table name defined in
     * MIB, or numeric OID identified a table
     *
     * @param nodeNameOrNumericOID A MIB table name or numeric OID indicates a table
     * @param table                retrieved table represented as SnmpTableModel
     * @param maxRows              when greater than 0, the number of OIDs per request
     * @return false if the table node is not found, true otherwise
     */

    public boolean snmpGetTable(String nodeNameOrNumericOID, SnmpTableModel table, int maxRows)
        throws IOException {

        if (isNumericOid(nodeNameOrNumericOID)) {
            nodeNameOrNumericOID = translateTableName(nodeNameOrNumericOID);
        }

        //locate table
        MibTreeNode tableNode;
        // A dotted name is read as parent.table using its last two segments. Example: "x.y.z"
        // gives table "z" with parent "y", and "y.z" gives the same.
        if (nodeNameOrNumericOID.indexOf(".") >= 0) {
            int tableStart = nodeNameOrNumericOID.lastIndexOf(".");
            String tableNameOnly = nodeNameOrNumericOID.substring(tableStart + 1);
            int tableEnd = nodeNameOrNumericOID.lastIndexOf(".", tableStart - 1);
            String parentNodeName = null;
            if (tableEnd < 0) {
                parentNodeName = nodeNameOrNumericOID.substring(0, tableStart);
            } else {
                parentNodeName = nodeNameOrNumericOID.substring(tableEnd + 1, tableStart);
            }
            tableNode = ub.searchIgnoreCase(tableNameOnly, parentNodeName);
            // The model is named by the table part only, without the parent prefix.
            nodeNameOrNumericOID = tableNameOnly;
        } else {
            tableNode = ub.lookupTableNode(nodeNameOrNumericOID, mibVersion);
        }

        if (tableNode == null) {
            return false;
        }


        table._tableName = nodeNameOrNumericOID;
        table._tableOID = new SnmpOID(tableNode.getOID());
        table.maxRows = maxRows;

        //get entry node
        CTreeNode entryNode = tableNode.getFirstChild();
        // Column count is the number of children of the table's first child (the entry). The first
        // column is that entry's first child.
        int colCount = entryNode.getChildNodeCount();

        //first column node
        MibTreeNode firstColumnNode = (MibTreeNode) tableNode.getFirstChild().getFirstChild();
        MibTreeNode columnNode = firstColumnNode;

        // per column: 0 = still being retrieved, 2 = finished in the last response, 1 = finished earlier
        int[] columnState = new int[colCount];
        // per column: offset from the column index to its position in the request
        int[] requestOffset = new int[colCount];

        table.session = this;
        int completedCount = 0;
        int snmpRequestNodeCount = 0;

        for (int i = 0; i < colCount; i++) {
            columnNode = (MibTreeNode) columnNode.getNextSibling();
            if (columnNode == null) {
                break;
            }
            snmpRequestNodeCount++;
        }
        // At the start every column is requested, so the request holds colCount OIDs.
        snmpRequestNodeCount = colCount - completedCount;

        SnmpOID[] snmpRequestOIDs = new SnmpOID[snmpRequestNodeCount];

        SnmpOID[] columnOIDs = new SnmpOID[colCount];
        columnNode = firstColumnNode;


        // The first request uses the column OIDs themselves, so GetNext returns the first row.
        // requestOffset is all 0 here, so j equals i.
        for (int i = 0; i < colCount; i++) {
            if (columnState[i] == 0) {
                int j = i + requestOffset[i];
                snmpRequestOIDs[j] = columnNode.getOID();
            }

            columnOIDs[i] = columnNode.getOID();

            table.addColumnName(columnNode.getName().toString());
            table.addColumnOID(columnNode.getOID().toString());

            table.addSyntaxType(columnNode.getSyntaxType());

            columnNode = (MibTreeNode) columnNode.getNextSibling();
            if (columnNode == null) {
                break;
            }
        }

        SnmpVarBind[] aRow = null;

        while (true) {
            SnmpVarBind[] varbinds = null;
            SnmpPdu rp = null;

            com.fenbetix.util.d hasmore = new com.fenbetix.util.d(true);

            if (maxRows <= 0) {
                rp = snmpGetNextRequest(snmpRequestOIDs); //send a snmpGetNextRquest
                int errStatus = rp.getErrorStatus();
                if (errStatus > 0) {//error occur
                    // Any other error status ends the retrieval. The rows already added are kept,
                    // and the result still reports success.
                    if (errStatus != 1) {
                        return true;
                    }

                    // response too big: request the columns in chunks
                    int pageSize = 10;
                    rp = null;
                    varbinds = getNextRequestsInChunks(snmpRequestOIDs, pageSize, hasmore);
                } else {
                    varbinds = rp.getVarBinds();
                }
            } else { //maxRow > 0 specified
                // Here maxRows is the number of OIDs per request. Rows keep being fetched until
                // every column ends.
                varbinds = getNextRequestsInChunks(snmpRequestOIDs, maxRows, hasmore);
            }

            if (varbinds == null) { //no response, end loop
                return true;
            } else if (varbinds.length == 0) {//response has no variable, end loop
                return true;
            }

            // For a single request hasMore comes from that response. For chunked requests it holds
            // the last chunk's value.
            if (rp != null) {
                hasmore.setValue(rp.hasMore());
            }

            // A response without more data is not added as a row.
            if (!hasmore.getValue()) {
                //no more entries in the table
                return true;
            }

            aRow = new SnmpVarBind[colCount];

            for (int i = 0; i < colCount; i++) {

                if (columnState[i] == 0) {
                    int j = i + requestOffset[i];
                    // Relies on the response listing its bindings in the same order as the
                    // requested OIDs.
                    SnmpOID vbRequestOID = varbinds[j].getName();
                    if (!vbRequestOID.startsWith(columnOIDs[i])) {
                        // the column went past its end
                        columnState[i] = 2;
                        completedCount++;
                    }
                }
            }

            // Checked before the row is added, so the bindings from the response that ended the
            // last column are not stored.
            if (completedCount == colCount) {
                //all columns completes, no need to query anymore, end loop
                return true;
            }

            // The array is reallocated only when columns finished. Otherwise it is overwritten in
            // place below.
            if (colCount - completedCount != snmpRequestNodeCount) {
                snmpRequestNodeCount = colCount - completedCount;
                snmpRequestOIDs = new SnmpOID[snmpRequestNodeCount];
            }

            // next request continues from the received OIDs of the unfinished columns
            int vbIndex = 0;
            // Only unfinished columns are copied, so in rows added after a column ends, that
            // column's cell stays null.
            for (int i = 0; i < colCount; i++) {
                if (columnState[i] == 0) {
                    int j = i + requestOffset[i];
                    snmpRequestOIDs[vbIndex++] = new SnmpOID(varbinds[j].getName());
                    aRow[i] = varbinds[j];
                }
            }

            // finished columns are left out of later requests: shift the following columns
            for (int i = 0; i < colCount; i++) {
                // Columns after a finished one move one place to the front of the request. Example
                // with 4 columns where column 1 finishes: requestOffset goes from [0,0,0,0] to
                // [0,0,-1,-1], so column 2 reads varbinds[1] and column 3 reads varbinds[2].
                if (columnState[i] == 2) {
                    for (int j = i + 1; j < colCount; j++) {
                        requestOffset[j] = requestOffset[j] - 1;
                    }
                    // Marked 1 so the shift above is applied only once per finished column.
                    columnState[i] = 1;
                }
            }

            table.addRow(aRow);
        }

    }

    /**
     * Checks whether the string is a numeric OID
     *
     * @param oid The OID or MIB node name
     * @return true if every dot-separated part is numeric
     */

    private boolean isNumericOid(String oid) {
        String[] ss = ec.parse(oid, '.');
        for (int i = 0; i < ss.length; i++) {
            if (!xb.isDigit(ss[i])) {
                return false;
            }
        }
        return true;
    }

    private String translateTableName(String numericOID) {
        String tableName = MibUtil.translateOID(numericOID, true);
        if (tableName == null) {
            throw new IllegalArgumentException("Passed OID can't be translated to table name");
        }
        return tableName;
    }

    /*
     * Sends GetNext requests for the given OIDs, numberPerChunk OIDs per request,
     * and collects the returned variable bindings.
     */
    private SnmpVarBind[] getNextRequestsInChunks(SnmpOID[] requestOIDs, int numberPerChunk, com.fenbetix.util.d hasmore)
        throws IOException {
        // Example: 25 OIDs with a chunk size of 10 go out as requests of 10, 10 and 5, and the
        // short last chunk ends the loop. With 20 OIDs, both chunks are full and the loop ends on
        // its own condition. An empty array sends nothing and returns an empty result.
        if (numberPerChunk > requestOIDs.length) {
            numberPerChunk = requestOIDs.length;
        }

        SnmpOID[] reqArray = new SnmpOID[numberPerChunk];
        boolean hasmoreData = false;

        SnmpVarBindList vbl = new SnmpVarBindList();
        for (int i = 0; i < requestOIDs.length; i += numberPerChunk) {
            int len = numberPerChunk;

            if ((requestOIDs.length - i) < len) {
                len = (requestOIDs.length - i);
                reqArray = new SnmpOID[len];
                hasmoreData = true;
            }

            System.arraycopy(requestOIDs, i, reqArray, 0, len);

            SnmpPdu rp = snmpGetNextRequest(reqArray);
            // Overwritten by each chunk, so the caller sees the hasMore of the last chunk only.
            hasmore.setValue(rp.hasMore());
            vbl.add(rp.getVarBinds());
            // the last, shorter chunk has been sent
            if (hasmoreData) {
                break;
            }
        }
        return vbl.toArray();
    }


    /**
     * Retrieves a table column variable. It works similar to snmpGetSubtree(SnmpOID oid)
     *
     * @param columnVariable a table column variable MIB name
     * @return an array of SnmpVarBind object containing the values of a particular variable for all instances of the table.
     * @throws java.io.IOException
     */
    public SnmpVarBind[] snmpGetTableColumn(String columnVariable) throws IOException {
        SnmpOID oid = toOID(columnVariable);
        if (oid == null) {
            return null;
        }
        return snmpGetSubtree(oid);
    }

    /**
     * Retrieves a table column variable. It works similar to snmpGetSubtree(SnmpOID oid)
     *
     * @param columnVariable a table column variable OID
     * @return an array of SnmpVarBind object containing the values of a particular variable for all instances of the table.
     * @throws java.io.IOException
     */
    public SnmpVarBind[] snmpGetTableColumn(SnmpOID columnVariable) throws IOException {
        return snmpGetSubtree(columnVariable);
    }

    /**
     * Sends an Inform request and waits for the response.
     *
     * @param streamID  first argument of the SnmpInform
     * @param oid       MIB object indicates current event
     * @param bindables additional variable bindings
     * @return the response
     * @throws java.io.IOException
     */
    public SnmpPdu snmpInformRequest(long streamID, SnmpOID oid, SnmpVarBind[] bindables) throws IOException {
        // An Inform needs version 1 or above, so a version 0 target is raised first.
        ensureVersion1();
        return send(new SnmpInform(streamID, oid, bindables));
    }

    /**
     * Sets the target host and port and reopens the session.
     *
     * @param target the target to be set
     */
    public void setTarget(Target target) {
        // Only host and port are copied into the session's SnmpTarget, so version and communities
        // stay as they were. A reopen failure is only logged.
        this._target = target;

        this.target.setHost(target.getHost());
        this.target.setPort(target.getPort());

        try {
            reopen(target);
        } catch (IOException e) {
            Logger.error(e);
        }
    }

    /**
     * Sets the target and reopens the session.
     *
     * @param target the target containing the agent to be contacted
     */
    public void setTarget(SnmpTarget target) {
        this._target = target;
        this.target = target;

        try {
            reopen(target);
        } catch (IOException e) {
            Logger.error(e);
        }
    }

    /**
     * Sets the timeout for an SNMP request.
     *
     * @param timeout timeout in milliseconds
     */
    public void setTimeout(int timeout) throws SocketException {
        // An unchanged value skips updating both the base session and the transport.
        if (timeout == _timeout) {
            return;
        }
        super.setTimeout(timeout);
        _transportLayer.setTimeout(timeout);
    }

    /**
     * in milliseconds
     */
    int timeoutForAsyncRequests = 60000;

    /**
     * Sets the timeout for asynchronous requests, also on the running listen thread.
     *
     * @param timeout timeout in milliseconds
     */
    public void setTimeoutForAsyncRequests(int timeout) {
        // A running listen thread gets the new value at once.
        if (_thread != null) {
            _thread.setTimeoutForAsyncRequests(timeout);
        }
        this.timeoutForAsyncRequests = timeout;
    }

    /**
     * Returns the timeout for asynchronous requests
     *
     * @return timeout in milliseconds
     * @see #setTimeoutForAsyncRequests(int)
     */
    public int getTimeoutForAsyncRequests() {
        return timeoutForAsyncRequests;
    }

    /**
     * Default context engine ID for the shorter setV3Params overloads. getPduData treats it as
     * "use the target engine's ID".
     */
    final static byte[] EMPTY_BYTES = new byte[0];

    /**
     * @param userName     user name
     * @param authPassword authentication password
     * @param privPassword privacy password
     * @param authMethod   authentication protocol
     * @see #setV3Params(String, String, String, int, String)
     */
    public void setV3Params(String userName, String authPassword, String privPassword, String authMethod) {
        setV3Params(userName, authPassword, privPassword, authMethod, "", EMPTY_BYTES);
    }

    /**
     * @param userName           user name
     * @param authPassword       authentication password
     * @param privPassword       privacy password
     * @param securityLevel      security level
     * @param authProtocol       authentication protocol
     */
    public void setV3Params(String userName, String authPassword, String privPassword, int securityLevel, String authProtocol) {
        setV3Params(userName, authPassword, privPassword, securityLevel, authProtocol, "", EMPTY_BYTES);
    }

    /**
     * @param userName           user name
     * @param authPassword       authentication password
     * @param privPassword       privacy password
     * @param authMethod         authentication protocol
     * @param contextName        context name
     * @param contextEngineId    context engine ID, may be empty
     * @see #setV3Params(String, String, String, int, String, String, byte[])
     */
    public void setV3Params(String userName, String authPassword,
                            String privPassword, String authMethod,
                            String contextName, byte[] contextEngineId) {
        // These overloads pass security level 0.
        setV3Params(userName, authPassword, privPassword, 0, authMethod, contextName, contextEngineId);
    }

    /**
     * @param userName           user name
     * @param authPassword       authentication password
     * @param privPassword       privacy password
     * @param securityLevel      security level
     * @param authMethod         authentication protocol
     * @param contextName        context name
     * @param contextEngineId    context engine ID, may be empty
     */
    public void setV3Params(String userName, String authPassword,
                            String privPassword, int securityLevel, String authMethod,
                            String contextName, byte[] contextEngineId) {

        m.clearKeys();

        // Dropping the engine makes the next version 3 send run discovery with the new user.
        engine = null;
        // A running listen thread is dropped and the transport reopened. Asynchronous requests
        // then need startThread to create a new thread. A reopen failure is only logged.
        if (_thread != null) {
            _transportLayer.close();
            _thread.stopTimer();
            _thread = null;
            try {
                _transportLayer.open(target.getHost(), target.getPort(), _localAddr, _localPort);
            } catch (IOException e) {
                Logger.error(e);
            }
        }
        this.contextName = contextName;
        this.contextEngineId = contextEngineId;

        // Created with an empty engine ID. Discovery fills it in.
        usmUser = new UsmUser(userName, authPassword, privPassword, securityLevel, authMethod, new byte[0]);
    }

    /**
     * @param user               user name
     * @param authprotocol       authentication protocol
     * @param authKey            authentication key
     * @param privKey            privacy key
     * @param contextName        context name
     * @param contextEngineId    context engine ID, may be empty
     */
    public void setV3Params(String user, String authprotocol, byte[] authKey, byte[] privKey, String contextName, byte[] contextEngineId) {
        m.clearKeys();
        engine = null;

        if (_thread != null) {
            _transportLayer.close();
            _thread.stopTimer();
            _thread = null;
            try {
                _transportLayer.open(target.getHost(), target.getPort(), _localAddr, _localPort);
            } catch (IOException e) {
                Logger.error(e);
            }
        }
        this.contextName = contextName;
        this.contextEngineId = contextEngineId;

        usmUser = new UsmUser(user, authprotocol, authKey, privKey, new byte[0]);
    }

    /*
     * Discovers the agent's SNMPv3 engine by sending a GetRequest as user "initial"
     * without security, then restores the user settings.
     */
    private synchronized SnmpEngine discoverEngine() throws IOException {
        discovering = true;

        SnmpEngine result = null;
        SnmpEngine outEngine = new SnmpEngine(_target.getHost(), _target.getPort());//to discover engine
        byte secLevel = usmUser.getSecurityLevel();
        String userName = usmUser.getUserName();

        try {
            usmUser.setEngineID(new byte[0]);
            usmUser.setSecurityLevel((byte) 0);
            usmUser.setUserName("initial");

            // The placeholder engine for the target is registered before sending, and the engine
            // read back from this.engine afterwards replaces it.
            addEngine(outEngine);

            send(new SnmpPdu(-96, null));

            outEngine = this.engine;
            if (outEngine != null) {
                addEngine(outEngine);
            }
            usmUser.setSecurityLevel(secLevel);
            usmUser.setUserName(userName);
            usmUser.setEngineID(outEngine.getEngineID());
            localizeKeys(usmUser);

            result = outEngine;

            // An engine time of 0 after the first round means boots and time are still unknown, so
            // one authenticated round is needed.
            if (outEngine.getEngineTime() == 0) {
                if (secLevel > 0) {
                    // send an authenticated request to get the engine time
                    usmUser.setSecurityLevel((byte) 1);
                    outEngine.setEngineTime(0);
                    outEngine.setEngineBoots(0);

                    send(new SnmpPdu(-96, null));

                    outEngine = this.engine;

                    addEngine(outEngine);

                    result = outEngine;
                }
                usmUser.setSecurityLevel(secLevel);
            }
        } finally {
            // In finally, so the recursion guard checked in sendPdu is cleared and the user
            // settings are restored even when the discovery request fails.
            discovering = false;
            usmUser.setSecurityLevel(secLevel);
            usmUser.setUserName(userName);
        }
        return result;
    }

    public int getVersion() {
        return target.getVersion();
    }

    public void setVersion(int version) {
        target.setVersion(version);
    }

    /**
     * close the session object and stops the timer of the listen thread.
     */
    public void close() {
        // A second call returns here. The listen thread's timer is stopped after the base close.
        if (closed) {
            return;
        }
        closed = true;
        super.close();
        ListenThread thread = _thread;
        if (thread == null) {
            return;
        }
        thread.stopTimer();
    }

    /**
     * Sends a GetRequest and collects the responses from all hosts that answer
     * within the session timeout.
     *
     * @param oid mib node oid
     * @return list of HostValue objects
     * @throws java.io.IOException
     */
    public ArrayList broadcastDiscovery(SnmpOID oid) throws IOException {
        ArrayList list = new ArrayList();
        SnmpPdu pdu = new SnmpPdu();
        pdu.setCommand(-96);
        pdu.setOID(oid);

        SnmpDataType received = null;

        int requestID = pdu.getRequestID();

        sendPdu(pdu, /*wait */false);

        long sendTime = System.currentTimeMillis();
        int timeout = _timeout;

        while (true) {
            received = null;

            try {
                received = receive(requestID);

                // wait only for what is left of the timeout
                long receiveTime = System.currentTimeMillis();
                // Example: with a 5000 ms timeout and a reply after 1200 ms, the next receive
                // waits at most 3800 ms.
                int remainTime = (int) (timeout - (receiveTime - sendTime));
                if (remainTime <= 0){
                    break;
                } else {
                    setTimeout(remainTime);
                }
            } catch (InterruptedIOException e) {
                // A receive timeout ends the collection normally, and the list may be empty.
                break;
            } catch (SnmpDecodingException e) {
                Logger.error(e);//log error, but don't throw it out.
                continue;
            }

            if (received == null) {
                continue;
            }
            // traps are not responses
            if (received.getType() != -92) {

                SnmpPdu prx = (SnmpPdu) received;
                if (requestID == prx.getRequestID()) {
                    //get host address
                    InetAddress host = _transportLayer.getPacket().getAddress();
                    list.add(new HostValue(host, prx.getFirstVarBind().getValue()));
                }
            }
        }
        setTimeout(timeout);
        return list;
    }

    public Target getTarget() {
        return super.getTarget();
    }

    /**
     * Set crypto methods to use
     *
     * @param isJCE set to true to use JCE as crypto method
     */
    public static void setToUseJCE(boolean isJCE) {
        m.setToUseJCE(isJCE);
    }

	/**
	 * Synchronized, so concurrent callers start at most one listen thread per session.
	 */
	public synchronized void startThread(){
		if(_thread != null){
        	return;
        }

        Logger.debug("Start a thread to listen for async. responses");
		_thread = new SnmpSessionListenThread(this);
		_thread.start();
	}

}
