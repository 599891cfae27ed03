package com.alipay.gateway.api.service.staticdata.response;

/**
 * Stand-in for the Alipay gateway SDK's static-data response (no registry serves it).
 */
public class StaticDataResponse {

	public boolean success;

	public String resultData;
}
