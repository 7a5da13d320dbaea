/*
 * Wraps two native routines from the dyncred-jni library, which is loaded when the class
 * initializes, behind the AcaService methods. Each wrapper calls its routine and logs any
 * Exception. It then logs only the result's length and returns the result, or "" when the call
 * threw.
 */
package com.cytaren.aca;

import com.cytaren.proguard.NonObfuscateable;
import com.sollevel.util.OmLogger;

/**
 * jni wrapper for generating dynamic passwords.
 */
public class AcaDynamicPasswordJni implements AcaService, NonObfuscateable {
	static {
		System.loadLibrary("dyncred-jni");
	}

	/**
	 * Platform codes run from 0 to 5 and are stored as bytes. getValue returns the byte, while the
	 * native routines and the wrapper methods take the platform as an int.
	 */
	public enum ClientPlatform {
		eANDROID ((byte)0x0),
		eIOS ((byte)0x1),
		eWINDOWS_PHONE ((byte)0x2),
		eWINDOWS_DESKTOP ((byte)0x3),
		eMAC((byte)0x4),
		eWINDOWS_TOUCH ((byte)0x5);

		private byte i = 0x0;

		ClientPlatform(byte value) {
			this.i = value;
		}

		public byte getValue () {
			return this.i;
		}


	}
	private static native String generateDynamicPassword(String challenge, String secret, int platform, String mmid, String pin);
	private static native String generateOTP(String otpCounter, String secret, int platform, String mmid, String pin);
		
	@Override
	public String getDynamicPassword(final String challenge, final String secret, final int platform, final String mmid, final String pin) {
		String dynPassword = "";
		try {
			dynPassword = generateDynamicPassword(challenge, secret, platform, mmid, pin);
		} catch (Exception ex) {
			OmLogger.e("OM.AcaDynamicPasswordJni", ex);
		}
		// Only the length is logged, never the password. A null returned by native code is logged
		// as length 0 and returned as null.
		OmLogger.i("OM.AcaDynamicPasswordJni", new Object[]{"dynamic password length:", dynPassword != null ? dynPassword.length() : 0});
		return dynPassword;
	}

	@Override
	public String getOTPPassword(final String challenge, final String secret, final int platform, final String mmid, final String pin) {
		String otpPassword = "";
		try {
			// The challenge argument is passed in the native otpCounter position.
			otpPassword = generateOTP(challenge, secret, platform, mmid, pin);
		} catch (Exception ex) {
			OmLogger.e("OM.AcaDynamicPasswordJni", ex);
		}
		OmLogger.i("OM.AcaDynamicPasswordJni", new Object[]{"otp password length:", otpPassword != null ? otpPassword.length() : 0});
		return otpPassword;
	}
}
