/*
 * Runs ConnectionManager against a VentilationUnit, given as both of its first two constructor
 * arguments, with a dynamic-proxy ProtocolListener that captures the first setSensorValues call
 * into a future. Starting the heartbeat must bring the unit's values to the listener within ten
 * seconds.
 */
package com.velraria.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.velraria.core.DataModel;

import device.VentilationUnit;

import java.lang.reflect.Proxy;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The protocol stack against a stand-in unit on a pair of streams, outside Robolectric. */
public class ConnectionManagerTest {

	@Test
	public void theHeartbeatGetsTheUnitsSensorValuesToTheListener() throws Exception {
		CompletableFuture<int[]> sensorValues = new CompletableFuture<>();
		ProtocolListener listener = (ProtocolListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ProtocolListener.class }, (proxy, method, args) -> {
					if (method.getName().equals("setSensorValues")) {
						int[] values = new int[args.length];
						for (int i = 0; i < args.length; i++) {
							// The cast assumes every setSensorValues argument is an Integer.
							values[i] = (Integer) args[i];
						}
						// Only the first call counts; later complete calls leave the future
						// unchanged.
						sensorValues.complete(values);
					}
					return null;
				});
		VentilationUnit unit = new VentilationUnit(9, 7, 6, 2, 0x35);
		ConnectionManager manager = new ConnectionManager(unit, unit, listener);
		manager.start();
		manager.startHeartbeat();
		// Worked through: 0x35 gives 5 then 3 at the end, and the constructor's 9, 7, 6, 2 come
		// back reordered as 6, 2, 9, 7.
		try {
			// humidity, its index, temperature, its setting, CO2 (low half), CO2 (high half)
			assertArrayEquals(new int[] { 6, 2, 9, 7, 5, 3 }, sensorValues.get(10, TimeUnit.SECONDS));
			assertTrue(DataModel.responseReceived);
		} finally {
			// Stops the manager even when an assertion fails or the ten-second wait times out.
			manager.stop();
		}
	}
}
