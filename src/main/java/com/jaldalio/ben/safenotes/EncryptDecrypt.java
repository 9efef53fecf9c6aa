package com.jaldalio.ben.safenotes;

import app.notes.AesCipher;

/**
 * The older stores' names for AesCipher: the database version is its key mode.
 */
public class EncryptDecrypt extends AesCipher {

	public void setDbVersion(int dbVersion) {
		setKeyMode(dbVersion);
	}

	public String encrypt(String key, String text) throws Exception {
		return encryptString(key, text);
	}

	public String decrypt(String key, String text) throws Exception {
		return decryptString(key, text);
	}
}
