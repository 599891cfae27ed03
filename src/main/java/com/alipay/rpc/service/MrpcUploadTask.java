/*
 * Runs the static-data call for MrpcService.upload on a separate thread and stores the outcome in
 * a volatile field that upload polls.
 */
package com.alipay.rpc.service;

import com.alipay.gateway.api.service.staticdata.request.StaticDataRequest;
import com.alipay.gateway.api.service.staticdata.response.StaticDataResponse;
import com.alipay.security.log.LogUtils;

final class MrpcUploadTask implements Runnable
{
	final MrpcService owner;
	
	final StaticDataRequest request;

	/** This call's answer, set once the RPC returns or fails. */
	volatile StaticDataResponse result;
	
	MrpcUploadTask(MrpcService owner, StaticDataRequest request)
	{
		this.owner = owner;
		this.request = request;
	}
	
	@Override
	public final void run()
	{
		try
		{
			result = owner.dataProxy.reportStaticData(request);
		}
		catch (Throwable e)
		{
			StaticDataResponse failure = new StaticDataResponse();
			failure.success = false;
			// Unlike the wallet task, the failure text carries the full stack trace of what was
			// thrown. Catching Throwable means errors also end the caller's wait.
			failure.resultData = "static data rpc upload error, " + LogUtils.stackTraceToString(e);
			result = failure;
		}
	}
}
