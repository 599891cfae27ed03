package com.alipay.gateway.api.service.staticdata.request;

/**
 * Stand-in for the Alipay gateway SDK's static-data request (no registry serves it): the data
 * to report.
 */
public class StaticDataRequest {

	public String data;
}
