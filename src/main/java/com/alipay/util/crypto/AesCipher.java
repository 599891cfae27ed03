/*
 * Encrypts strings to uppercase hex and back with AES/CBC/PKCS5Padding. The caller's seed is not
 * the key itself: deriveAesKey seeds a SHA1PRNG generator with its bytes and lets KeyGenerator
 * draw a 128-bit key. Encrypt and decrypt therefore agree only if that generator yields the same
 * key for the same seed.
 */
package com.alipay.util.crypto;

import android.annotation.SuppressLint;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher
{
	private static String seed = new String("<KEY_SEED_PLACEHOLDER>");
	
	/* 先每隔四个字符取一个字符，构成新的字符串 */
	public static String buildKeyFromSeed()
	{
		String newSeed = new String();
		// Takes characters at 0, 4, 8, ... while i < length - 1; a 10-character seed yields
		// indices 0, 4 and 8, a 9-character one only 0 and 4.
		for (int i = 0; i < seed.length() - 1; i = i + 4)
		{
			newSeed += seed.charAt(i);
		}
		return newSeed;
	}
	
	/**
	 * 加密字符串，返回十六进制结果
	 */
	public static String encrypt(String seed, String cleartext)
	{
		byte[] result = null;
		try
		{
			byte[] rawKey = deriveAesKey(seed.getBytes());
			byte[] plainBytes = cleartext.getBytes();
			SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// decrypt builds the IV the same way; CBC needs the identical IV to recover the text.
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(new byte[cipher.getBlockSize()]));
			result = cipher.doFinal(plainBytes);
		}
		catch (Exception e)
		{
			
		}
		// On any failure result is null, which toHex maps to an empty string, whereas decrypt
		// returns null.
		return toHex(result);
	}
	
	/**
	 * 导出密钥
	 */
	@SuppressLint("TrulyRandom")
	private static byte[] deriveAesKey(byte[] seed) throws NoSuchAlgorithmException, NoSuchProviderException
	{
		KeyGenerator keyGen = KeyGenerator.getInstance("AES");
		SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
		sr.setSeed(seed);
		keyGen.init(128, sr);
		SecretKey skey = keyGen.generateKey();
		byte[] raw = skey.getEncoded();
		return raw;
	}
	
	/**
	 * 解密十六进制字符串
	 */
	public static String decrypt(String seed, String encrypted)
	{
		try
		{
			byte[] rawKey = deriveAesKey(seed.getBytes());
			// Two hex digits per byte, with an odd trailing digit ignored; "FF" parses to 255 and
			// byteValue turns it into -1.
			byte[] encryptbytes = new byte[encrypted.length() / 2];
			for (int i = 0; i < encryptbytes.length; i++)
			{
				encryptbytes[i] = Integer.valueOf(encrypted.substring(2 * i, 2 * i + 2), 16).byteValue();
			}
			SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(new byte[cipher.getBlockSize()]));
			byte[] decrypted = cipher.doFinal(encryptbytes);
			
			return new String(decrypted);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * 将字节数组格式化为十六进制字符串
	 */
	private static String toHex(byte[] buf)
	{
		String HEX = "0123456789ABCDEF";
		if (buf == null)
			return "";
		StringBuffer result = new StringBuffer(2 * buf.length);
		for (int i = 0; i < buf.length; i++)
		{
			byte temp = buf[i];
			// Masking after the shift drops sign extension: byte -1 gives (-1 >> 4) & 0x0f = 15
			// and -1 & 0x0f = 15, so "FF".
			result.append(HEX.charAt((temp >> 4) & 0x0f)).append(HEX.charAt(temp & 0x0f));
		}
		return result.toString();
	}
}
