package com.alipay.mobile.common.rpc;

import android.content.Context;

import com.alipay.android.phone.mrpc.core.DefaultRpcClient;
import com.alipay.rpc.service.BgRpcCallback;

/**
 * Stand-in for the Alipay wallet's RPC factory (no registry serves it): its proxies reach the
 * gateway stand-in of DefaultRpcClient.
 */
public class RpcFactory {

	private Context context;

	public RpcFactory(BgRpcCallback callback) {
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public Object getBgRpcProxy(Class<?> service) {
		return new DefaultRpcClient(context).getRpcProxy(service, null);
	}
}
