/*
 * RSA helpers that generate 2048-bit key pairs, turn a PEM public key from a string or stream into
 * a key object, and encrypt with that key. readPublicKey reads the whole stream and hands the text
 * to getPublicKeyFromString, which strips the PEM markers, decodes the Base64 body and builds the
 * key from its X.509 encoding. The resulting key can then be passed to RSAEncrypt.
 */
package com.ixvirio.hotspot.core;

import android.util.Base64;

import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Scanner;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class Crypto {
    private static final String TAG = Crypto.class.getSimpleName();
	/**
	 * Encrypts a byte sequence with RSA/ECB/OAEP (SHA-1, MGF1) using the given public key.
	 * Returns null if either argument is null.
	 */
	public static byte[] RSAEncrypt(byte[] plain, PublicKey pbKey)
            throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        byte[] cipherText = null;
        // A null argument is logged rather than thrown.
        if (plain != null && pbKey != null) {
            Cipher c = Cipher.getInstance("RSA/ECB/OAEPWITHSHA1ANDMGF1PADDING");
            c.init(Cipher.ENCRYPT_MODE, pbKey);
            // Encrypts in a single call; input above the key's size limit is rejected by the
            // cipher instead of being split.
            cipherText = c.doFinal(plain);
        } else {
            Hotspot.hotspotLog(TAG, "Neither plain nor publicKey should be null");
        }
        return cipherText;
    }

    // reads the whole stream as a single token
    private static String convertStreamToString(java.io.InputStream is) {
        java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
        // An empty stream yields an empty string.
        return s.hasNext() ? s.next() : "";
    }

    public static KeyPair generateKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        // This produces a 256-byte modulus, which limits one RSAEncrypt call to 214 bytes of
        // plaintext.
        kpg.initialize(2048);
        return kpg.genKeyPair();
    }

    public static RSAPublicKey getPublicKeyFromString(String publicKeyString)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The BEGIN line is removed only together with its "\n", while the END marker is removed
        // wherever it appears.
        String publicKeyPEM = publicKeyString.replace(
                "-----BEGIN PUBLIC KEY-----\n", "");
        publicKeyPEM = publicKeyPEM.replace("-----END PUBLIC KEY-----", "");
        byte[] publicKeyByte = Base64.decode(publicKeyPEM, Base64.DEFAULT);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        // The cast holds because the factory was obtained for RSA.
        RSAPublicKey publicKey = (RSAPublicKey) keyFactory
                .generatePublic(new X509EncodedKeySpec(publicKeyByte));
        return publicKey;
    }

    public static PublicKey readPublicKey(String keyLabel, InputStream is)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        String publicKeyString = convertStreamToString(is);
        return getPublicKeyFromString(publicKeyString);
    }


}
