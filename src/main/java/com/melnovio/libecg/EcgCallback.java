/*
 * Receives the events LibECG emits; every method gets the channel, and most also get a type code
 * chosen at the call site, such as 108 for ECG results.
 */
package com.melnovio.libecg;

public interface EcgCallback {
    void onCalibration(int channel, int type, int x, int y, int z);

    void onEdrData(int channel, int type, int count, int[] edr);

    void onEcgData(int channel, int type, EcgResult result);

    void onHeartRate(int channel, int type, HeartRateInfo info);

    void onRespiratory(int channel, int type, RespiratoryInfo info);

    void onAccReport(int channel, AccReport report);

    void onCpcInfo(int channel, CpcInfo info);

    void onAccAnalysis(int channel, short analysis);

    void onValue(int channel, int type, int value);
}
