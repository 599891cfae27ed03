package com.melnovio.libecg;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** LibECG over the native stand-in of lib-ecg (built into target/native), outside Robolectric. */
public class LibECGTest {

	@Test
	public void theAnalysisRunsAndReportsAsALibraryThatFoundNothingYet() {
		List<String> calls = new ArrayList<>();
		EcgCallback callback = new EcgCallback() {
			public void onCalibration(int channel, int type, int x, int y, int z) {
				calls.add("calibration");
			}

			public void onEdrData(int channel, int type, int count, int[] edr) {
				calls.add("edr");
			}

			public void onEcgData(int channel, int type, EcgResult result) {
				calls.add("ecg");
			}

			public void onHeartRate(int channel, int type, HeartRateInfo info) {
				calls.add("heartRate");
			}

			public void onRespiratory(int channel, int type, RespiratoryInfo info) {
				calls.add("respiratory");
			}

			public void onAccReport(int channel, AccReport report) {
				calls.add("accReport");
			}

			public void onCpcInfo(int channel, CpcInfo info) {
				calls.add("cpc");
			}

			public void onAccAnalysis(int channel, short analysis) {
				calls.add("accAnalysis");
			}

			public void onValue(int channel, int type, int value) {
				// Only onValue records its arguments, as type:value; any other callback shows up
				// by name alone, so a stray one breaks both the count and the order checked below.
				calls.add(type + ":" + value);
			}
		};
		assertEquals(0, LibECG.initChannel(1, 512, callback));
		assertEquals(0, LibECG.setParam(1, new GlobalParam()));
		for (int i = 0; i < 512; i++) {
			assertEquals(0, LibECG.processEcg(1, 100, 100, 0));
			// The accelerometer gets a reading with every ECG sample; its return value is not
			// checked, unlike that of processEcg.
			LibECG.processAcc(1, 0, 0, 1024);
		}
		// Not steady: each sample is resampled as it is (3496 over the first 102 of every 205),
		// and once a second the heart rate is reported unknown (-1); nothing else is found.
		assertEquals("100:3496", calls.get(0));
		assertEquals(512 + 1, calls.size());
		assertEquals("101:-1", calls.get(calls.size() - 1));
	}
}
