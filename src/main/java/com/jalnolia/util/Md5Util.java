/*
 * Returns the lowercase hex MD5 of the input after trimming surrounding whitespace.
 */
package com.jalnolia.util;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5计算工具类
 * 
 */
public class Md5Util {

	public static String md5(String value) {

		return DigestUtils.md5Hex(value.trim());
	}
}
