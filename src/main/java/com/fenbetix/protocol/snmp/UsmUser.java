/*
 * Holds an SNMPv3 user's name, security level, authentication protocol and engine ID, with two
 * sets of keys: the password-derived keys and their copies localized for the engine. The password
 * constructor derives both keys with the authentication protocol's digest. The localized keys stay
 * null until a session's localizeKeys fills them, and encoding and digest checks read only the
 * localized ones.
 */
package com.fenbetix.protocol.snmp;

/**
 * An SNMPv3 USM user. Security levels: 0 noAuthNoPriv, 1 authNoPriv, 2 authPriv. Authentication
 * "MD5" or "SHA", privacy CBC-DES.
 */
public class UsmUser {

    String userName;
    byte securityLevel;
    String authProtocol;
    /** keys made from the passwords, not yet localized */
    byte[] authKey;
    byte[] privKey;
    /** keys localized for engineID */
    byte[] localAuthKey;
    byte[] localPrivKey;
    byte[] engineID;

    public UsmUser(String userName, String authPassword, String privPassword, int securityLevel,
                   String authMethod, byte[] engineID) {
        this(userName, authMethod, m.passwordToKey(authMethod, authPassword),
            m.passwordToKey(authMethod, privPassword), engineID);
        // Replaces the level the key constructor derived, so the caller's level wins even when a
        // password was null.
        this.securityLevel = (byte) securityLevel;
    }

    /**
     * The security level follows from the keys given.
     */
    public UsmUser(String userName, String authProtocol, byte[] authKey, byte[] privKey, byte[] engineID) {
        this.userName = userName;
        this.authProtocol = authProtocol;
        this.authKey = authKey;
        this.privKey = privKey;
        this.engineID = engineID;
        // An empty array counts as no key: a 16-byte authKey with an empty privKey gives level 1.
        securityLevel = (byte) (privKey != null && privKey.length > 0 ? 2 : authKey != null && authKey.length > 0 ? 1 : 0);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public byte getSecurityLevel() {
        return securityLevel;
    }

    public void setSecurityLevel(byte securityLevel) {
        this.securityLevel = securityLevel;
    }

    public byte[] getEngineID() {
        return engineID;
    }

    public void setEngineID(byte[] engineID) {
        this.engineID = engineID;
    }
}
