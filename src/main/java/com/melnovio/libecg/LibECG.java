/*
 * Wraps the native lib-ecg library and turns its polled results into EcgCallback events. A caller
 * runs initChannel for a channel first, optionally setParam, then feeds one sample at a time to
 * processEcg and processAcc. Each call runs the native analysis for that sample and advances
 * per-channel counters. When a counter reaches its interval, the code queries a native getter,
 * copies the returned int array into a result object and invokes the callback. Rates, intervals
 * and the callback are static and shared by all channels, while counters and steadiness are kept
 * per channel.
 */
package com.melnovio.libecg;

public class LibECG {

    static {
        // This must run before the field initializers below, which call the native
        // getMaxEcgChannel, and static initializers run in source order.
        System.loadLibrary("lib-ecg");
    }

    /**
     * One callback serves all channels, and each initChannel call replaces it.
     */
    public static EcgCallback callback;

    /**
     * These are class-wide values: initChannel overwrites them for all channels, so the last
     * channel initialised sets the rate and intervals that every channel uses.
     */
    public static int sampleRate = 512;
    public static int edrInterval = 64;
    public static int respInterval = 30;
    public static int baseInterval = 32;
    public static long errorCount = 0;

    /**
     * Per-channel state indexed by channel number; the length is fixed at class load to the native
     * channel limit.
     */
    public static int[] heartRateCounter = new int[getMaxEcgChannel()];
    public static int[] ecgSkipCounter = new int[getMaxEcgChannel()];
    public static int[] edrCounter = new int[getMaxEcgChannel()];
    public static int[] respCounter = new int[getMaxEcgChannel()];
    public static int[] accCounter = new int[getMaxEcgChannel()];
    public static int[] calibCounter = new int[getMaxEcgChannel()];

    public static int[] accFeatureCounter = new int[getMaxEcgChannel()];

    public static int[] steadyState = new int[getMaxEcgChannel()];
    public static int[] resampleCounter = new int[getMaxEcgChannel()];

    /**
     * Number of calls between ACC reports (32) and between calibrations (320).
     */
    public static int accInterval = baseInterval;
    public static int calibInterval = baseInterval * 10;

    /**
     * Returns -400 for a sample rate under 400 or a channel at or above the limit, otherwise the
     * native initLib result.
     */
    public static int initChannel(int channel, int sampleRate, EcgCallback callback) {
        if (sampleRate < 400 || channel >= LibECG.getMaxEcgChannel()) {
            return -400;
        }

        LibECG.callback = callback;

        LibECG.sampleRate = sampleRate;
        LibECG.edrInterval = LibECG.sampleRate / LibECG.getEdrFreqs();
        // Counted in samples, so 30 times the rate: 512 gives 15360 processEcg calls between
        // respiratory and CPC queries.
        LibECG.respInterval = LibECG.sampleRate * 30;

        LibECG.accInterval = LibECG.baseInterval;
        LibECG.calibInterval = LibECG.baseInterval * 10;

        // Seeds the previous steadiness as 1 for the first analysisECG call; the heart-rate, EDR
        // and respiratory counters are not reset here.
        LibECG.steadyState[channel] = 1;
        LibECG.ecgSkipCounter[channel] = 0;
        LibECG.resampleCounter[channel] = 0;

        return LibECG.initLib(channel, sampleRate);
    }

    /**
     * Returns -400 for a channel at or above the limit, otherwise the native result for the
     * flattened GlobalParam.
     */
    public static int setParam(int channel, GlobalParam param) {
        if (channel >= LibECG.getMaxEcgChannel()) {
            return -400;
        }

        return LibECG.setGlobalParam(channel, param.toArray());
    }

    /**
     * Feeds one ECG sample pair and reports through the callback. It returns -400 for a bad
     * channel before any counter moves, and otherwise 0 whatever code the analysis returns.
     */
    public static int processEcg(int channel, int ecg1, int ecg2, int steadyState) {
        EcgResult result = new EcgResult();
        // The buffer read back below is laid out as [0] type, [1..17] value1 to value17, [18]
        // dataCount, then dataCount samples from [19]; its size comes from EcgResult.toArray.
        int[] values = result.toArray();

        int[] smoothed = new int[2];
        float[] sampled = new float[2];

        if (channel >= LibECG.getMaxEcgChannel()) {
            return -400;
        }

        edrCounter[channel]++;
        respCounter[channel]++;
        heartRateCounter[channel]++;

        // Passes both the steadiness stored from the previous call and the current one.
        int analysisCode = LibECG.analysisECG(channel, ecg1, ecg2, LibECG.steadyState[channel], steadyState, values);
        if (analysisCode == 0) {
            result = new EcgResult();

            result.type = values[0];
            // A nonzero type carries a full result and is always reported, while type 0 carries
            // only samples.
            if (result.type != 0) {
                result.value1 = values[1];
                result.value2 = values[2];
                result.value3 = values[3];
                result.value4 = values[4];
                result.value5 = values[5];
                result.value6 = values[6];
                result.value7 = values[7];
                result.value8 = values[8];
                result.value9 = values[9];
                result.value10 = values[10];
                result.value11 = values[11];
                result.value12 = values[12];
                result.value13 = values[13];
                result.value14 = values[14];
                result.value15 = values[15];
                result.value16 = values[16];
                result.value17 = values[17];
                result.dataCount = values[18];

                for (int i = 0; i < result.dataCount; ++i) {
                    result.data[i] = values[19 + i];
                }

                callback.onEcgData(channel, 108, result);//回调这里
            } else {
                result.dataCount = values[18];
                if (result.dataCount != 0) {
                    // Throttles type-0 samples: with sampleRate 512 the counter goes from 0
                    // (report) to 1, then skips until it reaches 512 and resets, so there is at
                    // most one report per 512 calls that carry data.
                    if (LibECG.ecgSkipCounter[channel] <= 0) {
                        for (int i = 0; i < result.dataCount; ++i) {
                            result.data[i] = values[i + 19];
                        }

                        callback.onEcgData(channel, 108, result);//回调这里
                        LibECG.ecgSkipCounter[channel]++;
                    } else {
                        LibECG.ecgSkipCounter[channel]++;
                        if (LibECG.ecgSkipCounter[channel] >= sampleRate) {
                            LibECG.ecgSkipCounter[channel] = 0;
                        }
                    }
                }
            }
        } else if (-106 == analysisCode || -108 == analysisCode) {
            //ignore
        } else {
            // Codes -106 and -108 end above without counting, and every other nonzero code lands
            // here.
            errorCount++;
            System.out.println("LibECG analysisECG ret = " + analysisCode + " error counter = " + errorCount);
        }

        // Stored whatever the analysis returned, so the next call sees this sample's state as the
        // previous one.
        LibECG.steadyState[channel] = steadyState;
        if (steadyState == 0) {
            //not steady state

            if (LibECG.resampleCounter[channel] >= 205) {
                LibECG.resampleCounter[channel] = 0;
            }
            // Outside steady state a square wave replaces the signal: the counter cycles 1 to 205,
            // feeding 3496 for 1 to 102 and 0 for 103 to 205 through reSample, and the output is
            // reported as type 100.
            int i = 0;
            LibECG.resampleCounter[channel] += 1;
            if (LibECG.resampleCounter[channel] < 103 && LibECG.resampleCounter[channel] >= 0) {
                i = 3496;
            }
            if (reSample(channel, i, sampled) == 0) {
                callback.onValue(channel, 100, (int) sampled[0]);//回调这里
            }

            // Sends -1 as the heart rate once per sampleRate calls, then returns early, skipping
            // smoothing, heart rate, EDR and respiratory work; edrCounter and respCounter keep
            // counting meanwhile.
            if (LibECG.heartRateCounter[channel] >= sampleRate) {
                LibECG.heartRateCounter[channel] = 0;
                callback.onValue(channel, 101, -1);//回调这里
            }

            return 0;
        }

        // In steady state the smoothed sample replaces the square wave as type 100.
        if (LibECG.appGetSmoothedData(channel, smoothed) == 0) {
            callback.onValue(channel, 100, smoothed[0]);//回调这里
        }

        if (LibECG.heartRateCounter[channel] >= sampleRate) {
            LibECG.heartRateCounter[channel] = 0;

            HeartRateInfo info = new HeartRateInfo();
            // A two-slot buffer with one slot per HeartRateInfo field: [0] is the rate and [1] the
            // variability.
            int[] values_hr = info.toArray();
            int ret = LibECG.appGetHeartRate(channel, values_hr);
            if (ret == 0) {
                info.heartRate = values_hr[0];
                info.variability = values_hr[1];
                callback.onHeartRate(channel, 101, info);//回调这里
            }
        }

        // EDR, respiratory and CPC output run only when the native product ID is 2 or more.
        if (LibECG.getProductID() >= 2) {
            if (LibECG.edrCounter[channel] >= LibECG.edrInterval) {
                int[] values_edr = new int[]{0, 0};
                int ret = LibECG.getRRIEdrData(channel, values_edr);
                // A positive return is the sample count passed to the callback, and -206 is
                // skipped without printing.
                if (ret > 0) {
                    callback.onEdrData(channel, 0, ret, values_edr);
                } else if (ret != -206) {
                    System.out.println("LibECG getEdrData ret = " + ret);
                }

                // values_edr is reused after the RRI callback has returned, so a callback that
                // keeps the array sees it handed to this second query.
                ret = LibECG.getQRSaEdrData(channel, values_edr);
                if (ret > 0) {
                    callback.onEdrData(channel, 1, ret, values_edr);//回调这里
                } else if (ret != -206) {
                    System.out.println("LibECG getEdrData ret = " + ret);
                }

                // Reset only after both queries, once per edrInterval calls.
                LibECG.edrCounter[channel] = 0;
            }

            if (LibECG.respCounter[channel] >= respInterval) {
                LibECG.respCounter[channel] = 0;

                RespiratoryInfo info = new RespiratoryInfo();
                int[] values_resp = info.toArray();
                // -209 is skipped without printing, and other nonzero codes are printed.
                int ret = LibECG.getQRSaRespiratoryInfo(channel, values_resp);
                if (ret == 0) {
                    info.value1 = values_resp[0];
                    info.value2 = values_resp[1];
                    info.value3 = values_resp[2];
                    info.value4 = values_resp[3];
                    info.value5 = values_resp[4];
                    info.value6 = values_resp[5];
                    info.value7 = values_resp[6];
                    callback.onRespiratory(channel, 1, info);//回调这里
                } else if (ret != -209) {
                    System.out.println("LibECG getQRSaRespiratoryInfo ret = " + ret);
                }

                CpcInfo cpcInfo = new CpcInfo();
                int[] values_cpc = cpcInfo.toArray();
                // CPC is queried in the same respInterval window as respiration, whatever the
                // respiratory query returned.
                ret = LibECG.getCPCInfo(channel, values_cpc);
                if (ret == 0) {
                    cpcInfo.value1 = values_cpc[0];
                    cpcInfo.value2 = values_cpc[1];
                    cpcInfo.value3 = values_cpc[2];
                    cpcInfo.value4 = values_cpc[3];
                    cpcInfo.value5 = values_cpc[4];
                    cpcInfo.value6 = values_cpc[5];

                    int userState = LibECG.accGetUserState(channel);
                    // Unless the native user state is 4, value2 and value3 are reported as 0.
                    if (userState != 4) {
                        cpcInfo.value2 = 0;
                        cpcInfo.value3 = 0;
                    }

                    callback.onCpcInfo(channel, cpcInfo);//回调这里
                } else if (ret != -212) {
                    System.out.println("LibECG getCPCInfo ret = " + ret);
                }
            }
        }

        return 0;
    }

    /**
     * Feeds one accelerometer sample; returns -400 for a bad channel, otherwise 0.
     */
    public static int processAcc(int channel, int x, int y, int z) {
        int[] accReport = new int[]{0, 0, 0, 0, 0, 0};
        int[] calibration = new int[]{0, 0, 0};
        int[] accAnalysis = new int[]{0};
        boolean calibrationValid = false;
        int report_ret = 0;
        // Rescales by 1000/1024 with integer truncation: 1024 becomes 1000, 512 becomes 500, and
        // -1 becomes 0.
        int scaledX = x * 1000 / 1024;
        int scaledY = y * 1000 / 1024;
        int scaledZ = z * 1000 / 1024;

        if (channel >= LibECG.getMaxEcgChannel()) {
            return -400;
        }

        // Runs on every call, but only the latest result reaches onAccAnalysis.
        short analysisResult = analysisACC(channel, scaledX, scaledY, scaledZ);

        LibECG.accCounter[channel]++;
        LibECG.calibCounter[channel]++;
        if (LibECG.accCounter[channel] >= LibECG.accInterval) {
            LibECG.accCounter[channel] = 0;

            AccReport report = new AccReport();
            // The array must hold at least 14 entries, as indices 0 to 13 are read.
            int[] values_acc_report = report.toArray();
            report_ret = LibECG.getReportACC(channel, values_acc_report);//报道功能
            if (report_ret == 0) {
                report.value1 = values_acc_report[0];
                report.value2 = values_acc_report[1];
                report.value3 = values_acc_report[2];
                report.value4 = values_acc_report[3];
                report.value5 = values_acc_report[4];
                report.value6 = values_acc_report[5];
                report.value7 = values_acc_report[6];
                report.value8 = values_acc_report[7];

                report.value9 = values_acc_report[8];
                report.value10 = values_acc_report[9];
                report.value11 = values_acc_report[10];
                report.value12 = values_acc_report[11];
                report.value13 = values_acc_report[12];
                report.value14 = values_acc_report[13];

                callback.onAccReport(channel, report);//回调这里
            } else {
                System.out.print("LibECG getReportACC error:" + report_ret);
            }
        }

        if (LibECG.getProductID() >= 2) {
            LibECG.accFeatureCounter[channel]++;
            // With the default accInterval of 32, this fires every 960 calls.
            if (LibECG.accFeatureCounter[channel] >= (LibECG.accInterval * 30)) {
                LibECG.accFeatureCounter[channel] = 0;
                callback.onAccAnalysis(channel, analysisResult);//回调这里
            }
        }

        if (LibECG.calibCounter[channel] >= calibInterval) {
            LibECG.calibCounter[channel] = 0;
            // Uses the raw, unscaled axes.
            calibrationValid = LibECG.CalibrationACC(channel, 0, 1, x, y, z, calibration);
        }

        // True only on a call where calibration ran and the native call returned true.
        if (calibrationValid) {
            callback.onCalibration(channel, 1, calibration[0], calibration[1], calibration[2]);
        }

        return 0;
    }

    /**
     * Exclusive upper bound for channel numbers and the length of every per-channel array.
     */
    public static native int getMaxEcgChannel();

    public static native int initLib(int channel, int sampleRate);

    public static native int setGlobalParam(int channel, int[] param);

    public static native int analysisECG(int channel, int ecg1, int ecg2, int lastSteadyState, int steadyState, int[] values);

    public static native int appGetSmoothedData(int channel, int[] smoothedData);

    public static native int appGetHeartRate(int channel, int[] hr);

    public static native boolean getSteadyState(int channel);

    public static native int getProductID();

    public static native int getEdrFreqs();

    public static native int getRRIEdrData(int channel, int[] edr);

    public static native int getQRSaEdrData(int channel, int[] edr);

    public static native int getQRSaRespiratoryInfo(int channel, int[] respiratory);

    public static native int getCPCInfo(int channel, int[] cpc);

    public static native int accGetUserState(int channel);

    public static native boolean CalibrationACC(int channel, int useEcg, int status, int x, int y, int z, int[] result);

    public static native int getReportACC(int channel, int[] report);

    public static native short analysisACC(int channel, int x, int y, int z);

    public static native int reSample(int channel, float in, float[] out);
}
