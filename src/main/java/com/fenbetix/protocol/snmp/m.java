/*
 * Derives and uses the USM keys: passwordToKey hashes a password into a key and caches it,
 * localize binds a key to an engine ID, and hmac and des use localized keys to authenticate and
 * encrypt. Each primitive goes through javax.crypto or Bouncy Castle according to useJCE, which is
 * read on every call, so a switch applies from the next operation on. Any protocol name other than
 * SHA, in any letter case, selects MD5.
 */
package com.fenbetix.protocol.snmp;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;

/**
 * USM crypto (RFC 3414): password to key, key localization, HMAC-MD5-96 / HMAC-SHA-96 and
 * CBC-DES, through javax.crypto or through Bouncy Castle's lightweight API.
 */
public class m {

    /**
     * Volatile, so a switch made on one thread is seen by threads already working.
     */
    static volatile boolean useJCE = true;
    /** keys made from passwords, by protocol and password */
    static final HashMap<String, byte[]> keys = new HashMap<>();

    /**
     * @param isJCE true: javax.crypto, false: Bouncy Castle
     */
    public static void setToUseJCE(boolean isJCE) {
        useJCE = isJCE;
    }

    /** Clears the key cache. */
    public static synchronized void clearKeys() {
        keys.clear();
    }

    static boolean sha(String protocol) {
        return "SHA".equalsIgnoreCase(protocol);
    }

    static byte[] digest(String protocol, byte[] data) {
        if (useJCE) {
            try {
                return MessageDigest.getInstance(sha(protocol) ? "SHA-1" : "MD5").digest(data);
            } catch (GeneralSecurityException e) {
                // Missing algorithms become unchecked exceptions, so callers declare no security
                // exceptions.
                throw new IllegalStateException(e);
            }
        }
        Digest d = sha(protocol) ? new SHA1Digest() : new MD5Digest();
        byte[] out = new byte[d.getDigestSize()];
        d.update(data, 0, data.length);
        d.doFinal(out, 0);
        return out;
    }

    /**
     * RFC 3414 A.2: the digest of one megabyte of the repeated password.
     *
     * @return null for a null password
     */
    static synchronized byte[] passwordToKey(String protocol, String password) {
        if (password == null) {
            return null;
        }
        // sha() reduces the protocol to true or false, so every non-SHA protocol shares the MD5
        // entry for a password.
        String name = sha(protocol) + ":" + password;
        byte[] key = keys.get(name);
        if (key == null) {
            byte[] pw = password.getBytes();
            // Filled by repeating the password bytes: for a 3-byte password, byte i is the
            // password's byte i mod 3.
            byte[] mb = new byte[1048576];
            for (int i = 0; i < mb.length; i++) {
                mb[i] = pw[i % pw.length];
            }
            key = digest(protocol, mb);
            // Kept until clearKeys, since each derivation hashes a full megabyte.
            keys.put(name, key);
        }
        return key;
    }

    /**
     * @return the key localized for the engine ID, null for a null key
     */
    static byte[] localize(String protocol, byte[] key, byte[] engineID) {
        if (key == null) {
            return null;
        }
        // Lays out key, engine ID, key: a 16-byte MD5 key with a 12-byte engine ID gives 44 bytes
        // to digest.
        byte[] data = Arrays.copyOf(key, key.length * 2 + engineID.length);
        System.arraycopy(engineID, 0, data, key.length, engineID.length);
        System.arraycopy(key, 0, data, key.length + engineID.length, key.length);
        return digest(protocol, data);
    }

    /**
     * @return the first 12 bytes of the HMAC
     */
    static byte[] hmac(String protocol, byte[] key, byte[] data) {
        byte[] out;
        if (useJCE) {
            try {
                String alg = sha(protocol) ? "HmacSHA1" : "HmacMD5";
                Mac mac = Mac.getInstance(alg);
                mac.init(new SecretKeySpec(key, alg));
                out = mac.doFinal(data);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        } else {
            HMac mac = new HMac(sha(protocol) ? new SHA1Digest() : new MD5Digest());
            mac.init(new KeyParameter(key));
            mac.update(data, 0, data.length);
            out = new byte[mac.getMacSize()];
            mac.doFinal(out, 0);
        }
        // Truncated to 96 bits, the size of the authentication field that q reserves.
        return Arrays.copyOf(out, 12);
    }

    /**
     * CBC-DES with the first 8 bytes of the localized privacy key, and as IV its bytes 8 to 15
     * XOR the salt. The data is padded with zeros to whole blocks.
     */
    static byte[] des(boolean encrypt, byte[] privKey, byte[] salt, byte[] data) {
        byte[] key = Arrays.copyOf(privKey, 8);
        byte[] iv = Arrays.copyOfRange(privKey, 8, 16);
        for (int i = 0; i < 8; i++) {
            // Only the first 8 salt bytes are used.
            iv[i] ^= salt[i];
        }
        // Zero-pads to a multiple of 8, which both NoPadding and processBlock need: 13 bytes
        // become 16.
        data = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
        if (useJCE) {
            try {
                Cipher c = Cipher.getInstance("DES/CBC/NoPadding");
                c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"),
                    new IvParameterSpec(iv));
                return c.doFinal(data);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        // processBlock handles one 8-byte block per call, hence the loop over the padded data.
        CBCBlockCipher c = (CBCBlockCipher) CBCBlockCipher.newInstance(new DESEngine());
        c.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i += 8) {
            c.processBlock(data, i, out, i);
        }
        return out;
    }
}
