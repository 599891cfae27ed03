/*
 * Returns a stored random key, creating it on first use as the SHA-1 hex of a random UUID. It is
 * saved under "random" in a private preference file so later calls read it back.
 */
package com.alipay.util.encoding;

import android.content.Context;
import android.content.SharedPreferences;

import com.alipay.util.crypto.Sha1Utils;
import com.alipay.common.sdk.util.storage.PreferenceUtils;

import java.util.UUID;

/**
 * 随机数Key获取
 */
public final class RandomKeyProvider
{
	/**
	 * 读取随机Key值，不存在时创建并保存
	 */
	public static String getOrCreateKey(Context context)
	{
		// 读取随机Key值
		String randomKey = PreferenceUtils.getString(context, "alipay_vkey_random", "random", "");
		if (!StringUtils.isBlank(randomKey))
			return randomKey;
		
		// 获取Sha1散列值
		randomKey = Sha1Utils.sha1Hex(UUID.randomUUID().toString());
		if (null == randomKey)
			return null;
		
		// 更新到PrefFile文件
		SharedPreferences mPref = context.getSharedPreferences("alipay_vkey_random", Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = mPref.edit();
		if (mEditor != null)
		{
			// clear drops every other entry in this preference file before the key is written, and
			// commit writes synchronously.
			mEditor.clear();
			mEditor.putString("random", randomKey);
			mEditor.commit();
		}
		return randomKey;
	}
}
