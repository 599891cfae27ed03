package com.alipay.security.config;

/**
 * Stand-in for the Alipay security SDK's gateway setting (no registry serves it): the address of
 * the gateway stand-in.
 */
public class GatewayConfig {

	public static String gwUrl = "local-gateway";
}
