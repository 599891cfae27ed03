/*
 * For each RpcType, uploads a request and sends two reports, then checks what reached the gateway
 * client's static log of received items.
 */
package com.alipay.rpc.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alipay.android.phone.mrpc.core.DefaultRpcClient;
import com.alipay.gateway.api.service.staticdata.request.StaticDataRequest;
import com.alipay.gateway.api.service.staticdata.response.StaticDataResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RpcServiceFactoryTest {

	@Test
	public void bothServicesUploadAndSendToTheGateway() {
		// The log is static, so entries left by an earlier test would otherwise shift the counts.
		DefaultRpcClient.received.clear();
		for (RpcServiceFactory.RpcType type : RpcServiceFactory.RpcType.values()) {
			RpcService service = RpcServiceFactory.getService(RuntimeEnvironment.getApplication(), type);
			StaticDataRequest request = new StaticDataRequest();
			request.data = "device=" + type;
			StaticDataResponse response = service.upload(request);
			assertTrue(response.success);
			assertTrue(service.send("report of " + type));
			// An empty report is refused, and the count below shows that it logs nothing.
			assertFalse(service.send(""));
		}
		// With two types, this is one upload and one non-empty send from each.
		assertEquals(4, DefaultRpcClient.received.size());
		// The first entry is the first type's upload, so the first of RpcType.values() prints as
		// RPC.
		assertEquals("device=RPC", DefaultRpcClient.received.get(0));
	}
}
