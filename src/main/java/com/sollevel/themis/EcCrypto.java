package com.sollevel.themis;

import com.sollevel.util.OmLogger;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.Security;

import org.spongycastle.asn1.nist.NISTNamedCurves;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.CipherParameters;
import org.spongycastle.crypto.agreement.ECDHBasicAgreement;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.generators.ECKeyPairGenerator;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECKeyGenerationParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.math.ec.ECCurve;
import org.spongycastle.math.ec.ECFieldElement;
import org.spongycastle.math.ec.ECPoint;

/**
 * Performs the elliptic-curve Diffie-Hellman key exchange and supporting functions.
 */
// Singleton
public class EcCrypto {

    private ECDomainParameters domainParams;
    private X9ECParameters curveParams;

    private static EcCrypto instance = null;

    private static final String logTag = EcCrypto.class.getSimpleName();
    
    static {
    	// Runs once when the class loads, before any instance exists.
    	Security.addProvider(new BouncyCastleProvider());
    }

    private EcCrypto() {

    }

    private static void appendHexByte(StringBuffer buffer, byte value) {
        // Masking with 0xF undoes sign extension of negative bytes. For example, (byte)0xA7 is
        // -89; -89 >> 4 is -6, and -6 & 0xF is 10, which gives "A7".
        buffer.append("0123456789ABCDEF".charAt((value >> 4) & 0xF)).append("0123456789ABCDEF".charAt(value & 0xF));
    }

    /**
     * Synchronized, so concurrent first calls still share a single instance.
     */
    public synchronized static EcCrypto getInstance() {
        if (instance == null) {
            instance = new EcCrypto();
        }
        return instance;
    }

    /**
     * Left-pads a key piece with zeros so that it is 66 bytes long.
     *
     * @param dhKey A byte[] containing the DH key piece.
     * @return A padded byte[] with 66 bytes.
     */
    
    public static byte[] padTo66Bytes(byte[] dhKey) {
        // dhKey must not be null and must be at most 66 bytes. For example, a 64-byte input gets 2
        // zero bytes and is copied starting at offset 2.
        byte[] newKey = new byte[66];
        int diff = 66 - dhKey.length;
        int off = 0;
        for (off = 0; off != diff; off++) {
            newKey[off] = 0;
        }
        System.arraycopy(dhKey, 0, newKey, off, dhKey.length);
        return newKey;
    }

    /**
     * Null gives "". Otherwise each byte becomes two uppercase hex digits, so 3 bytes give 6
     * characters.
     */
    public static String toHex(byte[] data) {
        String retVal;

        if (data == null) {
            retVal = "";
        } else {
            StringBuffer buffer = new StringBuffer(data.length * 2);
            for (int i = 0; i < data.length; ++i) {
                EcCrypto.appendHexByte(buffer, data[i]);
            }
            retVal = buffer.toString();
        }

        return retVal;
    }

    /**
     * Perform Diffie-Hellman key exchange
     * @param    privKey     a private key value as a CipherParameters object
     * @param    pubKey    a public key value as a ECPublicKeyParameters object
     * @return    a byte array containing the result of the key exchange
     */
    public byte[] doECDH(CipherParameters privKey, ECPublicKeyParameters pubKey) {
        byte[] kek = null;
        try {
            ECDHBasicAgreement dhAgreement = new ECDHBasicAgreement();
            dhAgreement.init(privKey);
            BigInteger sharedSecret = dhAgreement.calculateAgreement(pubKey);
            // BigInteger.toByteArray is minimal two's complement. It drops leading zero bytes and
            // adds a 0x00 byte when the top bit is set, so the length varies. Returns null on any
            // failure.
            kek = sharedSecret.toByteArray();
        } catch (Exception e) {
            OmLogger.error(logTag, e.getMessage());
        }

        return kek;
    }

    /**
     * Generate a key pair for use with ECC & Diffie-Hellman
     *
     * @param curveName the name of the ECC curve
     * @return    an AsymmetricCipherKeyPair object that contains the pair of ECC keys
     */
    public AsymmetricCipherKeyPair generateKeyPair(String curveName) {
        // Stores the curve and domain on the shared singleton. getServerPublicKey relies on them,
        // so this must run first, and a call with another curve changes them for all callers.
        curveParams = NISTNamedCurves.getByName(curveName);
        domainParams = new ECDomainParameters(curveParams.getCurve(), curveParams.getG(), curveParams.getN(),
                                              curveParams.getH(), curveParams.getSeed());

        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(domainParams, new SecureRandom()));
        return generator.generateKeyPair();
    }

    /**
     * Build an ECPublicKeyParameters object for a server's Diffie-Hellman key from its hex coordinates
     * @param    serverDhKeyX    A String containing the "X" part of the server's Diffie-Hellman key
     * @param    serverDhKeyY    A String containing the "Y" part of the server's Diffie-Hellman key
     * @return    an ECPublicKeyParameters object representing the server's Diffie-Hellman key.
     */
    public ECPublicKeyParameters getServerPublicKey(String serverDhKeyX, String serverDhKeyY) {
        ECPublicKeyParameters keyParams = null;

        try {
            // Assumes a prime-field curve. Before generateKeyPair, or on bad hex input, the
            // exception is logged and null is returned.
            ECCurve.Fp curve = (ECCurve.Fp) domainParams.getCurve();
            // The coordinates are parsed as base-16 strings.
            ECFieldElement.Fp x = new ECFieldElement.Fp(curve.getQ(), new BigInteger(serverDhKeyX, 16));
            ECFieldElement.Fp y = new ECFieldElement.Fp(curve.getQ(), new BigInteger(serverDhKeyY, 16));
            ECPoint.Fp serverKeyPoint = new ECPoint.Fp(curveParams.getCurve(), x, y);
            keyParams = new ECPublicKeyParameters(serverKeyPoint, domainParams);
        } catch (Exception e) {
            OmLogger.error(logTag, e.getMessage());
        }

        return keyParams;
    }

    /**
     * Return the SHA-256 digest for data passed in as a byte array
     * @param    data    an input byte array
     * @return    a SHA-256 digest for the data passed in as a byte array
     */
    public byte[] getSha256Digest(byte[] data) {
        SHA256Digest dg = new SHA256Digest();
        // SHA-256 produces 32 bytes.
        byte[] output = new byte[dg.getDigestSize()];

        // data must not be null.
        dg.update(data, 0, data.length);
        dg.doFinal(output, 0);

        return output;
    }
}
