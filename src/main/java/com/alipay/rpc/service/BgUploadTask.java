/*
 * Carries one static-data request to a background thread for BgRpcService.upload, which polls the
 * volatile result; a thrown Throwable becomes a failure response with a fixed message.
 */
package com.alipay.rpc.service;

import com.alipay.gateway.api.service.staticdata.request.StaticDataRequest;
import com.alipay.gateway.api.service.staticdata.response.StaticDataResponse;

final class BgUploadTask implements Runnable
{
	final BgRpcService owner;
	
	final StaticDataRequest request;

	/** This call's answer, set once the RPC returns or fails. */
	volatile StaticDataResponse result;
	
	BgUploadTask(BgRpcService owner, StaticDataRequest request)
	{
		this.owner = owner;
		this.request = request;
	}
	
	@Override
	public final void run()
	{
		try
		{
			// Reads owner.dataProxy at run time; upload starts this task only after seeing it
			// non-null.
			result = owner.dataProxy.reportStaticData(request);
		}
		catch (Throwable e)
		{
			// 注意：此处不要将e的Root Cause输出到HttpLog以外的地方, 避免泄露漏洞信息
			StaticDataResponse failure = new StaticDataResponse();
			failure.success = false;
			failure.resultData = "static data rpc upload error, rpc exception";
			result = failure;
		}
	}
}
