package jp.selvedex.mbg.appradio.common;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the saved mail account (name and password) for the preferences. The key and IV are
 * fixed, so values saved before a restart still decrypt after it. The text is right-padded with
 * spaces to the AES block size; callers trim what decrypt returns.
 */
public class Encryptor {
	private static final byte[] KEY = "mK4sV8qL2xR7tN5w".getBytes();
	private static final byte[] IV = "Z3pH9cJ6bF1dY8gE".getBytes();
	private static final int BLOCK = 16;

	private final SecretKeySpec mKey = new SecretKeySpec(KEY, "AES");
	private final IvParameterSpec mIv = new IvParameterSpec(IV);

	public byte[] encrypt(String text) throws Exception {
		byte[] plain = text.getBytes("UTF-8");
		int len = (plain.length + BLOCK - 1) / BLOCK * BLOCK;
		byte[] padded = Arrays.copyOf(plain, len);
		Arrays.fill(padded, plain.length, len, (byte) ' ');
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, mKey, mIv);
		return cipher.doFinal(padded);
	}

	/** code is the hex text that bytesToHex made of an encrypt result. */
	public byte[] decrypt(String code) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, mKey, mIv);
		return cipher.doFinal(hexToBytes(code));
	}

	public static String bytesToHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	private static byte[] hexToBytes(String hex) {
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}
}
