package com.sollevel.util;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SharedKeyCrypto
{
    private byte[] secretKey;
    private Cipher cipher; // reusable
    private SecretKeySpec keySpec; // reusable
    /**
     * Generates a random secret key for encryption and decryption.
     */
    public SharedKeyCrypto()
    {
        try
        {
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(128);
            SecretKey skey = keyGen.generateKey();
            secretKey = skey.getEncoded();
            keySpec = new SecretKeySpec(secretKey, "AES");
            cipher = Cipher.getInstance("AES");
        }
        catch (Exception e)
        {
            OmLogger.e("OM.SharedKeyCrypto", "SharedKeyCryto() failed " + e.getMessage());
            secretKey =  null;
        }
    }
    
    /**
     * Generates the secret key to be used for encryption and decryption.
     * @param sharedKey
     */
    public SharedKeyCrypto(byte[] sharedKey)
    {
        secretKey = sharedKey;
        keySpec = new SecretKeySpec(secretKey, "AES");
        try
        {
            cipher = Cipher.getInstance("AES");
        }
        catch (Exception e)
        {
            OmLogger.e("OM.SharedKeyCrypto", "SharedKeyCryto(byte []) failed " + e.getMessage());
            secretKey = null;
        }
    }
    
    /**
     * Encrypts the given byte array.
     * @param input
     * @return encrypted byte array
     */
    public byte[] encrypt(byte[] input)
    {
        byte[] output = null;
        if (secretKey != null)
        {         
            try
            {                
                cipher.init(Cipher.ENCRYPT_MODE, keySpec);
                output = cipher.doFinal(input);
            }
            catch (Exception e)
            {
                OmLogger.e("OM.SharedKeyCrypto", e.getMessage());
            }
        }
        return output;
    }
    
    /**
     * Encrypts the given string of chars.
     * @param input
     * @return the encrypted output in hexadecimal form
     */
    public String encrypt(String input)
    {
        String output = null;
        byte [] outbytes = encrypt(input.getBytes());
        if (outbytes != null)
        {
            output = HexCodec.encode(outbytes);
        }
        return output;
    }
    
    /**
     * Decrypts the given input byte array
     * @param input
     * @return decrypted byte array
     */
    public byte[] decrypt(byte[] input)
    {
        byte[] output = null;
        if (secretKey != null)
        {         
            try
            {                
                cipher.init(Cipher.DECRYPT_MODE, keySpec);
                output = cipher.doFinal(input);
            }
            catch (Exception e)
            {
                OmLogger.e("OM.SharedKeyCrypto", e.getMessage());
            }
        }
        return output;
    }
    
    /**
     * Decrypts the given encryted string.
     * @param encrypted in hexadecimal form
     * @return the decrypted string
     */
    public String decrypt(String encrypted)
    {
        String decrypted = null;
        byte [] outbytes = decrypt(HexCodec.decode(encrypted));
        if (outbytes != null)
        {
            decrypted = new String(outbytes);
        }
        return decrypted;
    }
    
    public byte[] getSecretKey()
    {
        return secretKey;
    }
}
