/*
 * Same upload and send logic as the wallet variant, but the proxies come from a DefaultRpcClient
 * aimed at the gateway URL in GatewayConfig. A single instance is created lazily. upload hands the
 * request to an MrpcUploadTask on its own thread and polls for its answer. send gzips and
 * Base64-encodes the text before reporting it, then parses the JSON reply.
 */
package com.alipay.rpc.service;

import android.content.Context;

import com.alipay.android.phone.mrpc.core.DefaultRpcClient;
import com.alipay.android.phone.mrpc.core.RpcClient;
import com.alipay.android.phone.mrpc.core.RpcParams;
import com.alipay.gateway.api.service.report.ReportService;
import com.alipay.gateway.api.service.staticdata.StaticDataReportService;
import com.alipay.gateway.api.service.staticdata.request.StaticDataRequest;
import com.alipay.gateway.api.service.staticdata.response.StaticDataResponse;
import com.alipay.security.config.GatewayConfig;
import com.alipay.security.log.LogUtils;
import com.alipay.util.encoding.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MrpcService implements RpcService
{
	private static final String TAG = "com.alipay.b.g.c";
	
	// 单实例
	private static MrpcService instance = null;
	
	// RPC接口
	private RpcClient rpcClient = null;
	
	// 上下文
	private Context context = null;
	
	// 上传接口
	ReportService uploadProxy = null;
	
	// 静态数据上传接口
	StaticDataReportService dataProxy = null;
	
	// 获取单实例
	public static synchronized MrpcService getInstance(Context context)
	{
		// Only the context of the first call is used; the lock stops concurrent first calls from
		// creating two clients.
		if (instance == null) instance = new MrpcService(context);
		return instance;
	}
	
	// 单一构造器模式
	private MrpcService(Context context)
	{
		this.context = context;
		
		// 创建RPC客户端，并获取RPC接口代理
		try
		{
			RpcParams params = new RpcParams();
			// Both proxies share this params object, so they talk to the same gateway URL; a
			// failure here leaves the proxies null and is only logged.
			params.setGwUrl(GatewayConfig.gwUrl);
			rpcClient = new DefaultRpcClient(context);
			uploadProxy = (ReportService) rpcClient.getRpcProxy(ReportService.class, params);
			dataProxy = (StaticDataReportService) rpcClient.getRpcProxy(StaticDataReportService.class, params);
		}
		catch (Exception e)
		{
			LogUtils.logError(context, e);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.alipay.rpc.service.RpcService#upload(com.alipay.gateway.api.service.staticdata.request.StaticDataRequest)
	 */
	@Override
	public final StaticDataResponse upload(StaticDataRequest request)
	{
		// Each call waits for the answer of its own task.
		MrpcUploadTask task = new MrpcUploadTask(this, request);
		try
		{
			// 执行MRPC
			if (dataProxy != null)
			{
				// RPC调用异步执行
				new Thread(task).start();
				
				// 仅等待5分钟
				int timeout = 300000;
				// With 50 ms steps from 300000 down to and including 0, the loop sleeps at most
				// 6001 times. An interrupt jumps to the catch below, and whatever result exists is
				// still returned.
				while (task.result == null && timeout >= 0)
				{
					Thread.sleep(50);
					timeout -= 50;
				}
			}
		}
		catch (Exception e)
		{
			LogUtils.logError(context, e);
		}
		return task.result;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.alipay.rpc.service.RpcService#send(java.lang.String)
	 */
	@Override
	public final boolean send(String data)
	{
		if (StringUtils.isBlank(data))
			return false;
			
		if (uploadProxy != null)
		{
			String result = null;
			
			try
			{
				// Any exception from compressing or reporting is dropped, leaving result null, so
				// the method returns false.
				result = uploadProxy.reportData(StringUtils.compressToBase64(data));
			}
			catch (Exception e)
			{
				
			}
			
			Boolean bsuccess = false;
			if (!StringUtils.isBlank(result))
			{
				try
				{
					JSONObject ckJson = new JSONObject(result);
					bsuccess = (Boolean)ckJson.get("success");
				}
				catch (JSONException e)
				{
					LogUtils.logError(context, e);
				}
			}
			return bsuccess;
		}
		return false;
	}
}
