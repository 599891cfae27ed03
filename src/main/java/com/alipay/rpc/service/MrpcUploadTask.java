package com.alipay.rpc.service;

import com.alipay.gateway.api.service.staticdata.request.StaticDataRequest;
import com.alipay.gateway.api.service.staticdata.response.StaticDataResponse;
import com.alipay.security.log.LogUtils;

final class MrpcUploadTask implements Runnable
{
	final MrpcService owner;
	
	final StaticDataRequest request;
	
	MrpcUploadTask(MrpcService owner, StaticDataRequest request2)
	{
		this.owner = owner;
		this.request = request2;
	}
	
	@Override
	public final void run()
	{
		try
		{
			MrpcService.result = owner.dataProxy.reportStaticData(request);
		}
		catch (Throwable e)
		{
			MrpcService.result = new StaticDataResponse();
			MrpcService.result.success = false;
			MrpcService.result.resultData = "static data rpc upload error, " + LogUtils.stackTraceToString(e);
		}
	}
}
