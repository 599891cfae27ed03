/*
 * Hashes the UTF-8 bytes of a string with SHA-1 into lowercase hex, returning null for null, empty
 * or whitespace-only input and on any exception.
 */
package com.alipay.util.crypto;

import java.security.MessageDigest;

public final class Sha1Utils
{
	/**
	 * 返回SHA1散列值
	 */
	public static String sha1Hex(String input)
	{
		try
		{
			// Null、空字符串或仅含空白字符
			boolean blank = true;
			if (input != null)
			{
				for (int i = 0; i < input.length(); i++)
				{
					if (!Character.isWhitespace(input.charAt(i)))
					{
						blank = false;
						break;
					}
				}
			}
			if (blank)
				return null;
				
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(input.getBytes("UTF-8"));
			byte[] digest = md.digest();
			
			StringBuilder result = new StringBuilder();
			for (int i = 0; i < digest.length; i++)
				result.append(String.format("%02x", digest[i]));
			return result.toString();
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
