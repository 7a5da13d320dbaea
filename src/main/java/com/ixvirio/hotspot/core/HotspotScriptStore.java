package com.ixvirio.hotspot.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Store login credentials (username/password) and links AP=>Script
 * 
 */
@SuppressLint("CommitPrefEdits")
public class HotspotScriptStore {

	/**
	 * Constructor.
	 * 
	 * @param ac Context
	 */
	public HotspotScriptStore(final Object ac) {
		Context c;

		try {
			c = (Context) ac;
		} catch (ClassCastException e) {
			return;
		}

		mContext = c;

		this.scriptStoreInit();
		this.credStoreInit();
	}

	/**
	 * Initialize key store
	 */
	private void credStoreInit() {
		// initialize our keystore;
		try {
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		} catch (KeyStoreException e) {
			return;
		}
		keyStorePassword = CoreUtils
				.md5(Hotspot.deviceId() + CREDS_PASSWORD_RANDOM_STRING)
				.toCharArray();

		File credFileDir = mContext.getFileStreamPath("ixvirio");
		keyStoreFile = new File(credFileDir.getAbsolutePath() + "/"
				+ KEYSTORE_FILE);
		FileInputStream in = null;
		try {
			in = !keyStoreFile.exists() ? null : new FileInputStream(
					keyStoreFile);
			keyStore.load(in, keyStorePassword);
		} catch (NoSuchAlgorithmException e) {
			keyStore = null;
		} catch (CertificateException e) {
			keyStore = null;
		} catch (IOException e) {
			keyStore = null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Save our cred store.
	 * returns boolean whether or not the key store was saved
	 */
	private boolean credStoreSave() {
		boolean result = false;

		if (keyStoreFile == null) {
			return (result);
		}

		if (!keyStoreFile.exists()) {
			try {
				keyStoreFile.createNewFile();
			} catch (IOException e) {
				return (result);
			}
		}

		FileOutputStream out;

		try {
			out = new FileOutputStream(keyStoreFile);
		} catch (FileNotFoundException e) {
			return (result);
		}
		try {
			keyStore.store(out, keyStorePassword);
			result = true;
		} catch (KeyStoreException e) {
		} catch (NoSuchAlgorithmException e) {
		} catch (CertificateException e) {
		} catch (IOException e) {
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				result = false;
			}
		}

		return (result);
	}

	/**
	 * Get string secret from Key object
	 * 
	 * @param key
	 * @return String secret
	 */
	private static String extractSecret(final Key key) {
		String result = null;

		if (key != null) {
			try {
				if (CredKey.cipher != null) {
					CredKey.cipher.init(Cipher.DECRYPT_MODE, CredKey.cipherKey);
					byte[] clearText;

					clearText = CredKey.cipher.doFinal(key.getEncoded());
					result = new String(clearText);
				} else {
					result = new String(key.getEncoded());
				}
			} catch (InvalidKeyException e) {
			} catch (IllegalBlockSizeException e) {
			} catch (BadPaddingException e) {
			}
		}

		return (result);
	}

	/**
	 * Initialize script store
	 */
	private void scriptStoreInit() {
		mPrefs = mContext.getSharedPreferences(SCRIPT_STORE,
				Context.MODE_PRIVATE);
		if (mPrefs != null) {
			mPrefsEditor = mPrefs.edit();
		}
	}

	/**
	 * Delete the username/password from the key store
	 * 
	 * @param cred_id
	 *            int ID
	 * @return boolean true == operation completed 
	 */
	public boolean credStoreCredDelete(int cred_id) {
		if (keyStore == null) {
			return (false);
		}

		try {
			keyStore.deleteEntry(cred_id + "-username");
			keyStore.deleteEntry(cred_id + "-password");
		} catch (KeyStoreException e) {
			return (false);
		}

		return (this.credStoreSave());
	}

	/**
	 * Set key store entries for username & password
	 * 
	 * @param user
	 *            String username
	 * @param pass
	 *            String password
	 * @param cred_id
	 *            int ID
	 * @return boolean true == entry set
	 */
	public boolean credStoreCredSet(String user, String pass, int cred_id) {
		if (keyStore == null) {
			return (false);
		}

		try {
			keyStore.setKeyEntry(cred_id + "-username", new CredKey(user),
					KEY_PASSWORD, null);
			keyStore.setKeyEntry(cred_id + "-password", new CredKey(pass),
					KEY_PASSWORD, null);
		} catch (KeyStoreException e) {
			return (false); 
		}

		return (this.credStoreSave());
	}

	/**
	 * Get password from keystore
	 * 
	 * @param cred_id
	 *            int ID
	 * @return String password
	 */
	public String credStoreGetPassword(int cred_id) {
		String password = null;

		if (keyStore != null) {
			Key key;

			try {
				key = keyStore.getKey(cred_id + "-password", KEY_PASSWORD);
			} catch (UnrecoverableKeyException e) {
				return (password);
			} catch (KeyStoreException e) {
				return (password);
			} catch (NoSuchAlgorithmException e) {
				return (password);
			}
			password = extractSecret(key);
		}

		return (password);
	}

	/**
	 * Get username from keystore
	 * 
	 * @param cred_id
	 *            int ID
	 * @return String username
	 */
	public String credStoreGetUsername(int cred_id) {
		String username = null;

		if (keyStore != null) {
			Key key;

			try {
				key = keyStore.getKey(cred_id + "-username", KEY_PASSWORD);
			} catch (UnrecoverableKeyException e) {
				return (username);
			} catch (KeyStoreException e) {
				return (username);
			} catch (NoSuchAlgorithmException e) {
				return (username);
			}
			username = extractSecret(key);
		}
		return (username);
	}

	/**
	 * Clear script store
	 * 
	 * @return boolean true == store was cleared
	 */
	public boolean scriptStoreClearScripts() { 
		if (mPrefs == null) {
			return (false);
		}

		mPrefsEditor.clear();
		mPrefsEditor.commit();
		return (true);
	}

	/**
	 * get script store credential ID
	 * 
	 * @param key
	 *            String key
	 * @return int credential ID
	 */
	public int scriptStoreGetCredentialId(String key) {
		int result = -1;

		if (mPrefs != null) {
			result = mPrefs.getInt(key + "-credential-id", -1);
		}
		return (result);
	}

	/**
	 * get script from script store
	 * 
	 * @param key
	 *            String key
	 * @return String script or null
	 */
	public String scriptStoreGetScript(String key) {
		String result = null;

		if (mPrefs != null) {
			result = mPrefs.getString(key + "-script", null);
		}
		return (result);
	}

	/**
	 * Store script
	 * 
	 * @param key
	 *            String key
	 * @param script
	 *            String script
	 * @param cred_id
	 *            int credential ID
	 * @return boolean
	 */
	public boolean scriptStoreSet(String key, String script, int cred_id) {
		if (mPrefs == null) {
			return (false);
		}

		mPrefsEditor.putString(key + "-script", script);
		mPrefsEditor.putInt(key + "-credential-id", cred_id);
		mPrefsEditor.commit();
		return (true);
	}

	/**
	 * Stores credential Key objects passwords 
	 */
	private static final class CredKey implements Key {

		CredKey(String p) {
			payload = p;
		}

		@Override
		public String getAlgorithm() {
			return ("DES");
		}

		@Override
		public byte[] getEncoded() {
			byte[] encoded;
			try {
				if (cipher != null) {
					cipher.init(Cipher.ENCRYPT_MODE, cipherKey);
					encoded = cipher.doFinal(payload.getBytes());
				} else {
					encoded = payload.getBytes();
				}
			} catch (InvalidKeyException e) {
				encoded = null;
			} catch (IllegalBlockSizeException e) {
				encoded = null;
			} catch (BadPaddingException e) {
				encoded = null;
			}
			
			return (encoded);
		}

		@Override
		public String getFormat() {
			return ("RAW");
		}
		private String payload;
		private static final long serialVersionUID = 1;
		private static Cipher cipher;
		private static Key cipherKey;
		
		static { 
			String x = ("eu" + Hotspot.deviceId()).substring(0, 8);
			cipherKey = new SecretKeySpec(x.getBytes(), "DES");
			try {
				cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			} catch (NoSuchAlgorithmException e) {
			} catch (NoSuchPaddingException e) {
			} 
		}
	}

	private static final String KEYSTORE_FILE = "creds.keystore";
	private static final char[] KEY_PASSWORD = CoreUtils.md5("akerue")
			.toCharArray();
	private static final String SCRIPT_STORE = "script-store";
	private static final String CREDS_PASSWORD_RANDOM_STRING = "eureka"; 

	private Context mContext;
	private KeyStore keyStore;
	private File keyStoreFile;
	private char[] keyStorePassword;
	private SharedPreferences mPrefs;
	private SharedPreferences.Editor mPrefsEditor;
}
