/*
 * Performs one key exchange with the server over DNS and keeps what it returns. performKeyExchange
 * encodes the client's EC public key coordinates as padded hex and has the native helper build the
 * query. It sends that query once with a 30 second timeout and decodes the answer. On success it
 * reads the caller id, the server key coordinates and a lifetime from the decoded JSON. Any
 * failure is logged and leaves isSuccessful false.
 */
package com.sollevel.themis.dns;

import android.content.Context;

import com.cytaren.themis.dns.JniHelper;
import com.sollevel.config.ConfigManager;
import com.sollevel.themis.DnsClient;
import com.sollevel.themis.EcCrypto;
import com.sollevel.util.OmLogger;

import org.json.JSONObject;
import org.spongycastle.crypto.params.ECPublicKeyParameters;

public class KeyExchanger
{   
	private static String TAG = "OM.ThemisDns.KeyExchanger";
	private String cid;
	private String callerId;
	private String publicKeyX;
	private String publicKeyY;
	private long ttml;
	private boolean successful = false;
	private String responseData = "";
	
	private boolean handleResponse (JniHelper.ThemisResponseMsgAction action)
	{
		boolean handled = false;
		// Only THEMIS_SUCCESS stores the decoded data and returns true. Every other action,
		// including bad crypto, returns false and keeps nothing.
		case_block:{
			switch (action.getAction())
			{
			case THEMIS_SUCCESS:
				responseData = action.mResponseData;
				handled = true;
				break case_block;

			case THEMIS_BAD_PACKET:
			case THEMIS_FAILURE:
			case THEMIS_BAD_CRYPTO:
			case THEMIS_MISC_FAILURE:
			case THEMIS_UNKNOWN:
			default:
				break;
			}
		}
		return handled;
	}
	
	public String getCallerId()
	{
		return callerId;
	}
	
	public String getPublicKeyX()
	{
		return publicKeyX;
	}
	
	public String getPublicKeyY()
	{
		return publicKeyY;
	}
	
	public long getTtml()
	{
		return ttml;
	}
	
	public boolean isSuccessful()
	{
		return successful;
	}
	
	public void performKeyExchange(Context context, ECPublicKeyParameters clientPublicKey)
	{
		try{	
			String clientPublicKeyXHex;
			String clientPublicKeyYHex;
	
			JniHelper jniHelper;
			JniHelper.PreparedQuery dnsQuery;
			JniHelper.ThemisMessageHeader themisMessageHeader;
	
			// Logs the unpadded byte lengths, which vary because BigInteger.toByteArray drops
			// leading zero bytes and may add a sign byte.
			OmLogger.debug(TAG, new Object[] {
					"clientX len:", String.valueOf(clientPublicKey.getQ().getX().toBigInteger().toByteArray().length),
					" clientY len:", String.valueOf(clientPublicKey.getQ().getY().toBigInteger().toByteArray().length) });
			
			clientPublicKeyXHex = EcCrypto.toHex(EcCrypto.padTo66Bytes(clientPublicKey.getQ().getX().toBigInteger().toByteArray()));
			clientPublicKeyYHex = EcCrypto.toHex(EcCrypto.padTo66Bytes(clientPublicKey.getQ().getY().toBigInteger().toByteArray()));
	
			jniHelper = new JniHelper(context);
			themisMessageHeader = new JniHelper.ThemisMessageHeader();
			dnsQuery = new JniHelper.PreparedQuery();
	
			String deviceId = ConfigManager.getInstance(context).getKronosDnsHostNameSuffix();
			int result = jniHelper.JniCreateThemisMsgKeyExchange(themisMessageHeader, "0000000000000",
					clientPublicKeyXHex, clientPublicKeyYHex, deviceId, dnsQuery);
			// A nonzero result from the native builder stops here: nothing is sent and successful
			// stays false.
			if (result != 0)
				OmLogger.error("Could not create key exchange packet... error = ", result);
			else
			{
				DnsClient client;
				StringBuilder resultList;
				
				client = new DnsClient();
				resultList = new StringBuilder();
				// A single attempt; an empty answer is treated the same as no answer.
				if (client.sendDNSRequest(dnsQuery.query, 30000, resultList) && resultList.length() > 0)
				{
					JniHelper.ThemisResponseMsgAction action = new JniHelper.ThemisResponseMsgAction();
					jniHelper.JniProcessThemisMsgKeyExchangeResponse(themisMessageHeader, resultList.toString(), action);
					if (handleResponse(action)){
						JSONObject jsonResponse = new JSONObject(responseData);
						callerId = jsonResponse.getString("id");
						cid		 = jsonResponse.getString("cid");
						publicKeyX = jsonResponse.getString("kx");
						publicKeyY = jsonResponse.getString("ky");			
						// ttml arrives in minutes and is kept in seconds, so 10 becomes 600.
						ttml	= jsonResponse.getInt("ttml") * 60;
						// Set last, so a key missing from the JSON throws before this line and
						// leaves successful false. Fields read before that key already hold their
						// new values.
						successful = true;
					}
				} else
				{
					OmLogger.error(TAG, "No response from server, no Themis key available");
				}
			}
			
		 } catch (Exception e)
		{
			OmLogger.error(TAG, e.getMessage());
		}
	}
}
