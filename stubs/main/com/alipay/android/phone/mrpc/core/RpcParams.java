package com.alipay.android.phone.mrpc.core;

/**
 * Stand-in for the Alipay RPC parameters (no registry serves the SDK): the gateway address.
 */
public class RpcParams {

	private String gwUrl;

	public void setGwUrl(String gwUrl) {
		this.gwUrl = gwUrl;
	}
}
