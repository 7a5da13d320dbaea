package com.sollevel.util;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * It contains all the helper functions which are used to decrypt and unobfuscate.
 */
public final class CryptoUtils
{
    /**
     * Every failure propagates to the caller; the result bytes become a String in the platform
     * default charset.
     */
    private static String decryptRsa(String rsaKey, String value) throws InvalidKeyException,
        NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
        IllegalBlockSizeException, NoSuchPaddingException
    {
        PrivateKey privateKey = EncryptionUtil.getPrivateKey(rsaKey);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        // The input is Base64 text, and it is decoded before doFinal.
        byte[] clearText = Base64.decode(value, Base64.DEFAULT);

        byte[] outputData = cipher.doFinal(clearText);

        return new String(outputData);
    }

    /**
     * Two hex digits make each byte, and an odd trailing digit is dropped. For example, "0aFF"
     * gives length 2 and bytes 10 and -1, since 255 wraps when narrowed to byte. A non-hex digit
     * throws NumberFormatException.
     */
    public static byte[] toByte(String hexString)
    {
        int len = hexString.length()/2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2),16).byteValue();
        return result;
    }
    
    /**
     * Decrypts hex-encoded AES/CBC data with the built-in key and IV.
     */
    public static String unObfuscateData(String constantData)
	{
        // A 16-byte key selects AES-128.
        byte[] key =
        {
                'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '!'
        };

		// CBC needs an IV as long as the 16-byte AES block.
		byte ivBytes[] =
		{
				'I', 'V', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', '!'
				};

        try
        {
                SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
                IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);

                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
                // A wrong key or altered input can fail the padding check with
                // BadPaddingException, which ends in a null return.
                byte[] decryptedText = cipher.doFinal(toByte(constantData));
                return new String(decryptedText);
        }
        catch (NoSuchAlgorithmException e)
        {
        	e.printStackTrace();
        } catch (NoSuchPaddingException e)
        {
        	e.printStackTrace();
        } catch (InvalidKeyException e)
        {
        	e.printStackTrace();
        } catch (IllegalBlockSizeException e)
        {
        	e.printStackTrace();
        } catch (BadPaddingException e)
        {
        	e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e)
        {
        	e.printStackTrace();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
	}
    
	public static String unObfuscateDatav2(String constantData)
	{
	    try
        {
            String key = "RSA_PRIVATE_KEY_PLACEHOLDER";
            // Any failure here is logged under the provisioning tag and turned into a null return
            // below.
            return CryptoUtils.decryptRsa(key, constantData);
        }
        catch (InvalidKeyException e)
        {
            OmLogger.e("OM.SecureProvisionUtil", e.getMessage());
        }
        catch (InvalidKeySpecException e)
        {
            OmLogger.e("OM.SecureProvisionUtil", e.getMessage());
        }
        catch (NoSuchAlgorithmException e)
        {
            OmLogger.e("OM.SecureProvisionUtil", e.getMessage());
        }
        catch (NoSuchPaddingException e)
        {
            OmLogger.e("OM.SecureProvisionUtil", e.getMessage());
        }
        catch (IllegalBlockSizeException e)
        {
            OmLogger.e("OM.SecureProvisionUtil", e.getMessage());
        }
        catch (BadPaddingException e)
        {
            OmLogger.e("OM.SecureProvisionUtil", e.getMessage());
        }
        catch (Exception e)
        {
            OmLogger.e("OM.SecureProvisionUtil", e.getMessage());
        }
        return null;
	}
}
