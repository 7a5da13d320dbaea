/*
 * Static helpers that move text and keys through RSA and AES, with Base64 on both ends. init()
 * makes a 2048-bit RSA pair whose Base64 encodings stay in static fields for getPublicKey and
 * getPrivateKey. getPrivateKey(String) rebuilds a key from such text, and decryptAESKey uses it to
 * RSA-decrypt bytes that decryptDataUsingAES can take as its AES key. The encrypt and decrypt
 * methods catch failures in their try blocks and return null, while getAESKey and
 * getPrivateKey(String) throw.
 */
package com.sollevel.util;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtil
{
    /**
     * Serves as the key algorithm and, in encryptDataUsingAES, as the whole transformation, so
     * mode and padding there are the provider's defaults.
     */
    private static final String AES    = "AES";
    private static String       publicKey;
    private static String       privateKey;

    /**
     * Encrypts with AES/CBC/PKCS5Padding; the key must be 16, 24 or 32 bytes and the IV 16 bytes,
     * or init throws and null is returned. Text becomes bytes in the platform default charset, and
     * the result is Base64 without line breaks; 5 input bytes pad to one 16-byte block, which
     * encodes to 24 characters.
     */
    private static String encryptWithIv(byte[] encryptionKeyArray, byte[] ivArray, String encryptionDataString) {

        String bytesAsString = null;
        SecretKeySpec secretKeySpecKey = new SecretKeySpec(encryptionKeyArray, AES);
        IvParameterSpec ivAsParameterSpec = new IvParameterSpec(ivArray);
        try {
            Cipher cipherInstance = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipherInstance.init(Cipher.ENCRYPT_MODE, secretKeySpecKey, ivAsParameterSpec);
            byte[] cipherData = cipherInstance.doFinal(encryptionDataString.getBytes());
            bytesAsString = Base64.encodeToString(cipherData, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            OmLogger.i("EncryptionUtil", new Object[] { e.getMessage() });
            return bytesAsString;
        } catch (NoSuchPaddingException e) {
            OmLogger.i("EncryptionUtil", new Object[] { e.getMessage() });
            return bytesAsString;
        } catch (InvalidKeyException e) {
            OmLogger.i("EncryptionUtil", new Object[] { e.getMessage() });
            return bytesAsString;
        } catch (IllegalBlockSizeException e) {
            OmLogger.i("EncryptionUtil", new Object[] { e.getMessage() });
            return bytesAsString;
        } catch (BadPaddingException e) {
            OmLogger.i("EncryptionUtil", new Object[] { e.getMessage() });
            return bytesAsString;
        } catch (InvalidAlgorithmParameterException e) {
            OmLogger.i("EncryptionUtil", new Object[] { e.getMessage() });
            return bytesAsString;
        } catch (Exception e) {
            OmLogger.i("EncryptionUtil", new Object[] { e.getMessage() });
            return bytesAsString;
        }
        return bytesAsString;
    }

    /**
     * Stores each half's getEncoded() bytes, PKCS#8 for the private key so getPrivateKey(String)
     * can parse it back; Base64.DEFAULT wraps lines at 76 characters and ends with a newline.
     */
    private static void generateRsaKeyPair()
            throws NoSuchAlgorithmException {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(2048);
        KeyPair kpair = keyGen.generateKeyPair();

        PrivateKey priv = kpair.getPrivate();
        PublicKey pub = kpair.getPublic();
        byte[] privateBytes = priv.getEncoded();
        byte[] publicBytes = pub.getEncoded();

        privateKey = Base64.encodeToString(privateBytes, Base64.DEFAULT);
        publicKey = Base64.encodeToString(publicBytes, Base64.DEFAULT);

    }

    /**
     * Decrypts Base64 RSA/ECB/PKCS1Padding data with a PKCS#8 private key and returns the raw
     * bytes; with a 2048-bit key the decoded input may not exceed 256 bytes, and any failure
     * prints a stack trace and yields null.
     */
    public static byte[] decryptAESKey(String aesKey, String privateKeyString) {
        byte[] keyIVByte = null;
        try {

            PrivateKey priv = getPrivateKey(privateKeyString);
            byte[] byteData = android.util.Base64.decode(aesKey, android.util.Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, priv);
            keyIVByte = cipher.doFinal(byteData);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return keyIVByte;
    }

    /**
     * The aesIV argument holds the Base64 ciphertext, decrypted with AES/ECB/PKCS5Padding under
     * aesKey, a mode that takes no IV; a key not 16, 24 or 32 bytes long or any other failure
     * returns null.
     */
    public static String decryptDataUsingAES(byte[] aesKey, String aesIV) {
        String decryptedData = null;
        SecretKeySpec skeySpec = new SecretKeySpec(aesKey, "AES");

        byte[] decode = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            decode = cipher.doFinal(Base64.decode(aesIV, Base64.DEFAULT));
            decryptedData = new String(decode);

        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return decryptedData;
    }

    /**
     * Encrypt the data using AES
     *
     * @param aesKey : The Base64 encoded key used to encrypt the data
     * @param data   : The data that needs to be encrypted
     * @return The encrypted data as String
     */
    public static String encryptDataUsingAES(String aesKey, String data) {
        String encryptedText = null;
        // Decoding runs outside the try block, so malformed Base64 throws IllegalArgumentException
        // to the caller instead of yielding null.
        byte[] skey = Base64.decode(aesKey, Base64.DEFAULT);
        SecretKeySpec skeySpec = new SecretKeySpec(skey, "AES");
        Cipher cipher;
        try {
            cipher = Cipher.getInstance(AES);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] encrypted = cipher.doFinal(data.getBytes());
            // Base64.DEFAULT output contains line breaks, unlike the NO_WRAP output of
            // encryptWithIv.
            encryptedText = Base64.encodeToString(encrypted, Base64.DEFAULT);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return encryptedText;
    }

    /**
     * Hands its fixed key and IV arrays to encryptWithIv and returns its result, null on failure.
     */
    public static String encryptDataUsingAESWithPasswordIV(String encryptionDataString) {
        // placeholder key and IV
        byte[] encryptionKeyArray = new byte[]{};

        byte[] ivArray = new byte[]{};

        return encryptWithIv(encryptionKeyArray, ivArray, encryptionDataString);
    }

    public static String encryptLogUsingAESWithPasswordIV(String encryptionDataString) {

        // placeholder key and IV
        byte[] encryptionKeyArray = new byte[]{};

        byte[] ivArray = new byte[]{};

        return encryptWithIv(encryptionKeyArray, ivArray, encryptionDataString);
    }

    /**
     * A 128-bit key is 16 bytes, which encode to 24 Base64 characters plus the trailing newline,
     * the form encryptDataUsingAES decodes.
     */
    public static String getAESKey()
            throws NoSuchAlgorithmException {
        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        keyGen.init(128);
        SecretKey secretKey = keyGen.generateKey();
        byte[] encoded = secretKey.getEncoded();
        return Base64.encodeToString(encoded, Base64.DEFAULT);
    }

    public static String getPrivateKey() {
        return privateKey;
    }

    /**
     * Bad Base64 throws IllegalArgumentException, bad key bytes throw InvalidKeySpecException, and
     * a null string throws NullPointerException.
     */
    public static PrivateKey getPrivateKey(String encodedKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory factory = KeyFactory.getInstance("RSA");
        byte[] encodedKey1 = Base64.decode(encodedKey.getBytes(), Base64.DEFAULT);

        KeySpec keySpec = new PKCS8EncodedKeySpec(encodedKey1);
        RSAPrivateKey key = (RSAPrivateKey) factory.generatePrivate(keySpec);

        return key;
    }

    public static String getPublicKey() {
        return publicKey;
    }

    /**
     * Must run before the key getters return anything but null; each call replaces the stored
     * pair, and a missing RSA algorithm is only logged.
     */
    public static void init() {
        try {
            generateRsaKeyPair();
        } catch (NoSuchAlgorithmException e) {
            OmLogger.e("", "NoSuchAlgorithmException: " + e.getMessage());
        }
    }


}
