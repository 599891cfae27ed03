/*
 * Maps RPC to the MrpcService singleton and RPC_WALLET to the BgRpcService singleton, returning
 * null for a null context.
 */
package com.alipay.rpc.service;

import android.content.Context;

public final class RpcServiceFactory
{
	/**
	 * 接口类型
	 */
	public enum RpcType
	{
		RPC, RPC_WALLET
	}
	
	/**
	 * 获取指定类型的服务
	 */
	public static RpcService getService(Context context, RpcType type)
	{
		if (context == null)
			return null;
		
		switch (type)
		{
		case RPC:
			return MrpcService.getInstance(context);
		case RPC_WALLET:
			return BgRpcService.getInstance(context);
		default:
			return null;
		}
	}
}
