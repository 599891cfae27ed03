/*
 * Mutable static settings shared across the process. EcgSession reads isEnabled and counter to
 * build its start command. Any code can change these values at run time, because they are public
 * and non-final.
 */
package com.melnovio.cheroecg;

public class EcgConfig {
    /**
     * Only the low byte reaches the device, because buildStartPayload casts this value to byte, so
     * 300 is sent as 44.
     */
    public static int counter = 0;
    public static int gain = 1;
    public static boolean enabled = true;
    public static int bufferSize = 0x200;
    public static int channelCount = 4;
    public static int mode = 5;
    public static int timeoutMs = 400;
    public static int filterOrder = 7;
    public static int heartbeatSec = 60;
    public static int thresholdValue = 65;
    public static int retryCount = 3;
    public static int lead = 1;
    public static int latencyMs = 12;
    public static int displayScale = 1;
    public static int offset = 0;
    public static int phase = 0;
    public static int voltageScale = 185;
    public static int polarity = 1;
    public static int speedIndex = 1;

    public static boolean isEnabled() {
        return enabled;
    }

    public static int getBufferSize() {
        return bufferSize;
    }
}
