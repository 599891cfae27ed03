/*
 * Three string helpers: a null-tolerant map lookup with a default, a blank test, and a packer that
 * gzips text and Base64-encodes it with a length prefix.
 */
package com.alipay.util.encoding;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public final class StringUtils
{
	
	/**
	 * 获取字段属性，当Map或值为null时返回缺省值
	 */
	public static String getOrDefault(Map<String, String> data, String name, String defVal)
	{
		if (data == null)
			return defVal;
		
		String value = data.get(name);
		if (value == null)
			return defVal;
		
		return value;
	}
	
	/**
	 * 判断给定参数是否为null、空字符串或仅含空白字符
	 */
	public static boolean isBlank(String input)
	{
		// null
		if (null == input)
			return true;
		
		// 空字符串
		int length = input.length();
		if (0 == length)
			return true;
		
		// 空白字符
		for (int i = 0; i < length; ++i)
		{
			// Character.isWhitespace decides, so " \t\n" is blank but a string of only U+00A0 is
			// not.
			if (!Character.isWhitespace(input.charAt(i)))
				return false;
		}
		return true;
	}
	
	/**
	 * 将字符串压缩并转成Base64编码
	 */
	public static String compressToBase64(String text)
	{
		try
		{
			// 前4字节为原字符串长度（小端序），其后为GZIP压缩数据
			byte[] lBuff = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(text.length()).array();
			ByteArrayOutputStream out = new ByteArrayOutputStream(text.length());
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			gzip.write(text.getBytes("UTF-8"));
			// Closing the GZIP stream first writes its trailer into out, so toByteArray holds the
			// complete stream.
			gzip.close();
			out.close();
			
			byte[] gzips = new byte[out.toByteArray().length + 4];
			System.arraycopy(lBuff, 0, gzips, 0, 4);
			System.arraycopy(out.toByteArray(), 0, gzips, 4, out.toByteArray().length);
			
			// URL_SAFE alone swaps '+' and '/' for '-' and '_' but keeps '=' padding and line
			// wrapping.
			return Base64.encodeToString(gzips, Base64.URL_SAFE);
		}
		catch (Exception e)
		{
			// Any failure, including null text, gives an empty string.
			return "";
		}
	}
}
