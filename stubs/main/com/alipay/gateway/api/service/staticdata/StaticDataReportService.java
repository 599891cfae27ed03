package com.alipay.gateway.api.service.staticdata;

import com.alipay.gateway.api.service.staticdata.request.StaticDataRequest;
import com.alipay.gateway.api.service.staticdata.response.StaticDataResponse;

/**
 * Stand-in for the Alipay gateway SDK's static-data service (no registry serves it).
 */
public interface StaticDataReportService {

	StaticDataResponse reportStaticData(StaticDataRequest request);
}
