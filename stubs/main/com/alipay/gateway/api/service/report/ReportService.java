package com.alipay.gateway.api.service.report;

/**
 * Stand-in for the Alipay gateway SDK's report service (no registry serves it): takes a report
 * and answers {"success":true|false}.
 */
public interface ReportService {

	String reportData(String data);
}
