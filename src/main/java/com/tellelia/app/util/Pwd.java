/*
 * Runs the RC4 key schedule and stream over a new state array on each call, so calls share no
 * state. Applying it twice with the same key returns the input.
 */
package com.tellelia.app.util;

/**
 * RC4 over the characters of a string: each character is XORed with the next key-stream byte,
 * so the same call both enciphers and deciphers. The camera password is stored enciphered.
 */
public class Pwd {
	private static final String KEY = "tellelia camera";

	/**
	 * data enciphered with key, or with the app's own key when key is null.
	 */
	public String HloveyRC4(String data, String key) {
		if (data == null) {
			return null;
		}
		byte[] k = (key == null ? KEY : key).getBytes();
		int[] s = new int[256];
		for (int i = 0; i < 256; i++) {
			s[i] = i;
		}
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + s[i] + (k[i % k.length] & 0xff)) & 0xff;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
		}
		char[] out = data.toCharArray();
		for (int n = 0, i = 0, j = 0; n < out.length; n++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
			// Only the low byte of the stream is XORed in, so characters above 255 keep their high
			// byte.
			out[n] = (char) (out[n] ^ s[(s[i] + s[j]) & 0xff]);
		}
		return new String(out);
	}
}
