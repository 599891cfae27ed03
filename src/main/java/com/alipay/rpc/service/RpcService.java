/*
 * Common contract of the two transports: upload returns the server's static-data response, and
 * send says whether a string submission succeeded.
 */
package com.alipay.rpc.service;

import com.alipay.gateway.api.service.staticdata.request.StaticDataRequest;
import com.alipay.gateway.api.service.staticdata.response.StaticDataResponse;

public interface RpcService
{
	/**
	 * 上传数据给服务端
	 */
	public StaticDataResponse upload(StaticDataRequest request);
	
	/**
	 * 提交数据
	 */
	public boolean send(String data);
}
