package com.cytaren.aca;

/**
 * Generator of the ACA one-time credentials: the dynamic password for a challenge, and the OTP for a counter.
 */
public interface AcaService {

	String getDynamicPassword(String challenge, String secret, int platform, String mmid, String pin);

	String getOTPPassword(String challenge, String secret, int platform, String mmid, String pin);
}
