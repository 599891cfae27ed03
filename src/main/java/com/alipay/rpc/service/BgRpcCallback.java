package com.alipay.rpc.service;

/**
 * The wallet RPC's callback for BgRpcService: the service it reports to.
 */
public class BgRpcCallback {

	/**
	 * Set once in the constructor; the callback keeps nothing else.
	 */
	final BgRpcService service;

	public BgRpcCallback(BgRpcService service) {
		this.service = service;
	}
}
