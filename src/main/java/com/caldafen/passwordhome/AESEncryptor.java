package com.caldafen.passwordhome;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESEncryptor {

	private static final int IV_LENGTH = 16;
	private static final int MAC_LENGTH = 8;
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final SecureRandom RANDOM = new SecureRandom();
	private static volatile String seed = "";

	public static void setSeed(String value) {
		seed = value == null ? "" : value;
	}

	public static String getSeed() {
		return seed;
	}

	public static String encrypt(String clear) throws Exception {
		return encrypt(clear, seed);
	}

	public static String decrypt(String enc) throws Exception {
		return decrypt(enc, seed);
	}

	public static String passwordEncrypt(String clear, int seedIndex) throws Exception {
		return encrypt(clear, passwordSeed(seedIndex));
	}

	public static String passwordDecrypt(String enc, int seedIndex) throws Exception {
		return decrypt(enc, passwordSeed(seedIndex));
	}

	public static String getRandomSeed() {
		return randomChars(Msg.S_SEED_CHARS, Msg.I_SEED_LENGTH);
	}

	public static String getPassword(MyApplication app) {
		boolean exclude = app.getIsExcludeSimilar();
		String[] pools = { Msg.S_SYMBOL_CHARS,
				pool(Msg.S_LOWERCASE_CHARS, Msg.S_EXLOWERCASE_CHARS, exclude),
				pool(Msg.S_UPPERCASE_CHARS, Msg.S_EXUPPERCASE_CHARS, exclude),
				pool(Msg.S_NUMBER_CHARS, Msg.S_EXNUMBER_CHARS, exclude) };
		List<Character> chars = new ArrayList<Character>();
		for (int i = 0; i < pools.length; i++) {
			for (char c : randomChars(pools[i], app.getPasswordCharacters(i)).toCharArray())
				chars.add(c);
		}
		Collections.shuffle(chars, RANDOM);
		StringBuilder sb = new StringBuilder();
		for (char c : chars)
			sb.append(c);
		return sb.toString();
	}

	private static String pool(String base, String similar, boolean exclude) {
		StringBuilder sb = new StringBuilder();
		for (char c : base.toCharArray())
			if (!exclude || similar.indexOf(c) < 0)
				sb.append(c);
		if (!exclude)
			for (char c : similar.toCharArray())
				if (sb.indexOf(String.valueOf(c)) < 0)
					sb.append(c);
		return sb.toString();
	}

	private static String randomChars(String pool, int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count && pool.length() > 0; i++)
			sb.append(pool.charAt(RANDOM.nextInt(pool.length())));
		return sb.toString();
	}

	private static String passwordSeed(int seedIndex) throws GeneralSecurityException {
		switch (seedIndex) {
		case Msg.I_SEED_PASSWORD_00: return Msg.S_SEED_PASSWORD_00;
		case Msg.I_SEED_PASSWORD_01: return Msg.S_SEED_PASSWORD_01;
		default: throw new GeneralSecurityException("unknown seed index " + seedIndex);
		}
	}

	// key[0..15] is the AES key, key[16..31] the MAC key
	private static byte[] deriveKey(String keySeed) throws GeneralSecurityException {
		return MessageDigest.getInstance("SHA-256").digest(keySeed.getBytes(UTF8));
	}

	private static byte[] mac(byte[] key, byte[] data, int length) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, 16, 16, "HmacSHA256"));
		mac.update(data, 0, length);
		return Arrays.copyOf(mac.doFinal(), MAC_LENGTH);
	}

	private static String encrypt(String clear, String keySeed) throws GeneralSecurityException {
		byte[] key = deriveKey(keySeed);
		byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(iv));
		byte[] ct = cipher.doFinal(clear.getBytes(UTF8));
		byte[] out = new byte[IV_LENGTH + ct.length + MAC_LENGTH];
		System.arraycopy(iv, 0, out, 0, IV_LENGTH);
		System.arraycopy(ct, 0, out, IV_LENGTH, ct.length);
		System.arraycopy(mac(key, out, IV_LENGTH + ct.length), 0, out, IV_LENGTH + ct.length, MAC_LENGTH);
		return toHex(out);
	}

	private static String decrypt(String enc, String keySeed) throws GeneralSecurityException {
		byte[] in = fromHex(enc);
		int ctLength = in.length - IV_LENGTH - MAC_LENGTH;
		if (ctLength < 16 || ctLength % 16 != 0)
			throw new GeneralSecurityException("not a cipher text");
		byte[] key = deriveKey(keySeed);
		if (!MessageDigest.isEqual(mac(key, in, IV_LENGTH + ctLength),
				Arrays.copyOfRange(in, IV_LENGTH + ctLength, in.length)))
			throw new GeneralSecurityException("wrong key or corrupt cipher text");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(in, 0, IV_LENGTH));
		return new String(cipher.doFinal(in, IV_LENGTH, ctLength), UTF8);
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		return sb.toString();
	}

	private static byte[] fromHex(String hex) throws GeneralSecurityException {
		if (hex == null || hex.length() % 2 != 0)
			throw new GeneralSecurityException("not a cipher text");
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16), lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0)
				throw new GeneralSecurityException("not a cipher text");
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}
}
