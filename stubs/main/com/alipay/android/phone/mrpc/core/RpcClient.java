package com.alipay.android.phone.mrpc.core;

/**
 * Stand-in for the Alipay RPC client type (no registry serves the SDK).
 */
public abstract class RpcClient {

	public abstract Object getRpcProxy(Class<?> service, RpcParams params);
}
