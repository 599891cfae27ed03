package com.alipay.android.phone.mrpc.core;

import android.content.Context;

import com.alipay.gateway.api.service.report.ReportService;
import com.alipay.gateway.api.service.staticdata.StaticDataReportService;
import com.alipay.gateway.api.service.staticdata.request.StaticDataRequest;
import com.alipay.gateway.api.service.staticdata.response.StaticDataResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Alipay RPC client and the gateway behind it (no registry serves the SDK, and
 * the gateway cannot be had): the proxies store what they are sent, in the order sent, and answer
 * from it.
 */
public class DefaultRpcClient extends RpcClient {

	/** What the gateway was sent: the reports and the static data. */
	public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	public DefaultRpcClient(Context context) {
	}

	@Override
	public Object getRpcProxy(Class<?> service, RpcParams params) {
		if (service == ReportService.class) {
			return new ReportService() {
				@Override
				public String reportData(String data) {
					boolean stored = data != null && !data.isEmpty() && received.add(data);
					return "{\"success\":" + stored + ",\"count\":" + received.size() + "}";
				}
			};
		}
		return new StaticDataReportService() {
			@Override
			public StaticDataResponse reportStaticData(StaticDataRequest request) {
				StaticDataResponse response = new StaticDataResponse();
				response.success = request.data != null && received.add(request.data);
				response.resultData = "stored " + received.size();
				return response;
			}
		};
	}
}
