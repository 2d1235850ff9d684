/*
 * Derives text keys for account encryption by MD5-hashing a device identifier into lowercase hex,
 * and converts between bytes and hex. getMasterKey2 hashes the secure Android ID, getMasterKey
 * hashes the Wi-Fi MAC address, and getNullMasterKey hashes the text "null"; the encryption
 * utilities pass these strings to their AES helpers.
 */
package net.daum.mf.account;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class AccountEncryptKeyData {
	private static String _getMacAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wInfo = wifiManager.getConnectionInfo();
		// With no connection info the caller gets null, which getMasterKey then hashes as the text
		// "null".
		if (wInfo == null) {
			return null;
		} else {
			return wInfo.getMacAddress();
		}
	}

	private static String _getMessageDigest(String data) {
		String result = null;

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset; if MD5 is unavailable the method returns
			// null.
			byte[] digestInput = data.getBytes();
			md.update(digestInput, 0, digestInput.length);
			byte[] messageDigest = md.digest();

			result = byteArrayToHex(messageDigest);

		} catch (NoSuchAlgorithmException e) {
		}

		return result;
	}

	public static String byteArrayToHex(byte[] b) {
		StringBuffer sb = new StringBuffer(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			int v = b[i] & 0xff;
			// Pads single-digit values so each byte is exactly two characters, e.g. 0x0A becomes
			// "0a", not "a".
			if (v < 16) {
				sb.append('0');
			}
			sb.append(Long.toString(v, 16));
		}
		return sb.toString();
	}

	public static String getMasterKey(Context context) {
		String macAddress = _getMacAddress(context);
		// Concatenating with "" turns a null MAC into "null", so the result then equals
		// getNullMasterKey.
		return _getMessageDigest("" + macAddress);
	}
	
	public static String getMasterKey2(Context context) {
		StringBuilder sb = new StringBuilder();
		String uniqueString = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (uniqueString == null) {
			uniqueString = "xxxx" + Build.PRODUCT + "a23456790112345b";
		}
		sb.append(uniqueString);
		return _getMessageDigest(sb.toString());
	}

	public static byte[] hexToByteArray(String hexStr) {
		byte[] b = null;
		if ((hexStr == null) || (hexStr.length() == 0)) {
			return null;
		} else {
			// An odd-length input drops its last character, and a pair that fails to parse becomes
			// 0 through toInt, e.g. "zz" gives byte 0.
			b = new byte[hexStr.length() / 2];
			for (int i = 0; i < b.length; i++) {
				b[i] = (byte) toInt(hexStr.substring(i * 2, (i * 2) + 2), 16, 0);
			}
		}

		return b;
	}

	public static String getNullMasterKey() {
		return _getMessageDigest("null");
	}

	private static int toInt(String str, int radix, int defaultValue) {
		int value = defaultValue;
		try {
			value = Integer.parseInt(str, radix);
		} catch (Exception e) {
		}

		return value;
	}
}
