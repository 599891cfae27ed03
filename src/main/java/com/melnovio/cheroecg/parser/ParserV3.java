/*
 * Decodes the version-3 device stream, where each frame is a type byte, a length byte, that many
 * payload bytes and a one-byte checksum. Packets queued by feed are read byte by byte on the
 * parser thread, so frames may span packets. run switches on the type byte, and each parse method
 * reads its frame with readPacket and checks the expected size. It then calls the listener, or
 * calls onError if the frame fails. ECG and motion frames carry sequence numbers that are checked
 * against lastSeq and lastStatus, which stop and reset return to -1.
 */
package com.melnovio.cheroecg.parser;

import com.melnovio.cheroecg.bluetooth.BluetoothPacket;
import com.melnovio.cheroecg.common.ByteUtils;
import com.melnovio.cheroecg.common.FileLogger;

public class ParserV3 extends EcgParser {

    private ParseQueue<BluetoothPacket> queue;
    private volatile boolean running;
    private byte[] buffer;
    private int readIndex = 0;
    /**
     * The last sequence numbers seen in ECG and motion frames. -1 means none yet, and
     * isNextSequence treats that as in order.
     */
    private int lastSeq = -1, lastStatus = -1;


    public ParserV3() {
        queue = new ParseQueue<>(1000, "rawParseV3");
        running = false;
    }

    private int combineBytes(byte high, byte low) {
        return ByteUtils.bytesToShort(high, low);
    }

    /**
     * A frame is in order when num is one more than preNum, when it wraps from 255 to 0, or when
     * nothing was seen before. For example, preNum 5 and num 7 is a gap.
     */
    private boolean isNextSequence(int preNum, int num) {
        return num - preNum == 1 || (num == 0 && preNum == 0xFF)||preNum==-1;
    }

    /**
     * Returns the next stream byte and pulls a new packet when the current one is used up. Once
     * running is false and the buffer is spent, it returns 0 without waiting.
     */
    private byte readByte() {
        byte b;
        if (buffer == null) {
            fillBuffer();
        }
        if (buffer != null && readIndex >= buffer.length) {
            fillBuffer();
        }

        if (buffer != null && buffer.length > readIndex) {
            b = buffer[readIndex];
            readIndex = readIndex + 1;
        } else {
            b = 0;
            FileLogger.error("\u6536\u5230\u7684\u539f\u59cb\u6570\u636e\u4e3a\u7a7a\uff0c byte\u6570\u7ec4\u957f\u5ea6\u4e3a0");
        }

        return b;
    }

    private void fillBuffer() {
        if (!running) {
            return;
        }
        try {
            BluetoothPacket wrapper = queue.pull();
            buffer = wrapper.data;
            readIndex = 0;
            if (buffer == null) {
                FileLogger.error("\u6536\u5230\u7684\u5fc3\u7535\u539f\u59cb\u6570\u636e\u662f null !");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 读一包数据 , 返回null表示发生错误
     */
    private byte[] readPacket() {
        // The length is read unsigned. Above 42 the frame is rejected before any payload is
        // consumed, so run reads the following byte as a new type.
        int len = readByte() & 0xFF;
        if (len > 42) {
            return null;
        }
        byte sum = 0;
        byte[] data = new byte[len];
        for (int n = 0; n < len; n++) {
            data[n] = readByte();
            // sum is a byte, so it wraps modulo 256. For example, payload 0xF0, 0x20 sums to 0x10,
            // which must equal the checksum byte.
            sum += data[n];
        }
        byte checksum = readByte();
        if (sum == checksum) {
            return data;
        }
        return null;
    }

    // 读心电包,一次取出多个点
    private void parseRawEcg() {


        // The payload is a sequence number, a status byte, a two-byte first point, then eight more
        // points, one per status bit from the lowest.
        byte[] data = readPacket();
        if (data == null || data.length < 4) {
            reportError();
            return;
        }
        if (listener != null) {
            byte pointStatus;
            int len = data.length;
            int pos = 4;
            int num = data[0] & 0xFF;
            if (!isNextSequence(lastSeq, num)) {
                if (listener != null) {
                    listener.onEcgSequence(true, lastSeq, num);
                }
            } else {
                if (listener != null) {
                    listener.onEcgSequence(false, lastSeq, num);
                }
            }
            // lastSeq is updated before the points are checked, so a frame that fails later still
            // counts for the next sequence test.
            lastSeq = num;
            FileLogger.error("parse now num : " + lastSeq);
            pointStatus = data[1];
            int fullPoint = combineBytes(data[2], data[3]);
            listener.onRawEcg(fullPoint);
            byte mask = 0x01;
            int singlePoint;
            // A set bit means a one-byte signed delta added to the previous point, and a clear bit
            // means a two-byte absolute value. For example, status 0x01 needs 4 + 1 + 7 × 2 = 19
            // bytes and yields 9 points.
            for (int i = 0; i < 8; i++) {
                // (byte)(mask << i) is -128 for i = 7. Both operands widen to int with their sign
                // bits, so bit 7 is still tested correctly.
                if (((byte) (mask << i) & pointStatus) != 0) {
                    // 差值点; 数据不足时沿用上一个点
                    if (len > pos) {
                        singlePoint = fullPoint + data[pos];
                        pos += 1;
                        fullPoint = singlePoint;
                    }
                } else {
                    if (len > pos + 1) {
                        singlePoint = combineBytes(data[pos], data[pos + 1]);
                        pos += 2;
                        fullPoint = singlePoint;
                    } else {
                        // A missing absolute point ends the frame with onError, and the points
                        // before it have already been delivered.
                        reportError();
                        return;
                    }
                }
                listener.onRawEcg(fullPoint);
            }
        }
    }


    private void parseSignal() {
        byte[] data = readPacket();
        if (data == null || data.length != 1) {
            reportError();
            return;
        }
        byte b = data[0];
        int quality = b & 0xff;
        if (listener != null) {
            listener.onSignalQuality(quality);
        }
    }


    private void parseCommand() {

        byte[] bytes = readPacket();
        if (bytes != null && bytes.length == 1) {
            byte cmd = bytes[0];
            if (listener != null) {
                listener.onCommand(cmd);
            }
        } else {
            reportError();
        }
    }

    private void parseHeartRate() {
        byte[] data = readPacket();
        if (data == null || data.length != 1) {
            reportError();
            return;
        }
        int ht = data[0] & 0xff;
        if (listener != null) {
            listener.onHeartRate(ht);
        }
    }

    private void parseBattery() {
        byte[] data = readPacket();
        if (data == null || data.length != 1) {
            reportError();
            return;
        }
        if (listener != null) {
            listener.onBattery(data);
        }
    }

    private void parseGsensor() {
        byte[] data = readPacket();
        // Seven bytes: a sequence number, then x, y and z as two-byte values. This sequence is
        // tracked in lastStatus, separately from the ECG one.
        if (data == null || data.length != 7) {
            reportError();
            return;
        }
        int seq = data[0] & 0xFF;
        if (!isNextSequence(lastStatus, seq)) {
            if (listener != null) {
                listener.onGsSequence(true, lastStatus, seq);
            }
        } else {
            if (listener != null) {
                listener.onGsSequence(false, lastStatus, seq);
            }
        }
        lastStatus = seq;
        int x = combineBytes(data[1], data[2]);
        int y = combineBytes(data[3], data[4]);
        int z = combineBytes(data[5], data[6]);
        if (listener != null) {
            listener.onMotion(x, y, z);
        }
    }

    private void parseEcgAd() {
        byte[] data = readPacket();
        if (data == null || data.length != 4) {
            reportError();
            return;
        }
        // parseEcgAd and parseTemp both pass their two-byte values unscaled and differ only in the
        // isEcgTemp flag. ParserV2 instead divides temperature by 100.
        float dc = combineBytes(data[0], data[1]);
        float skin = combineBytes(data[2], data[3]);
        if (listener != null) {
            listener.onTemperature(dc, skin, true);
        }
    }

    private void parseTemp() {
        byte[] data = readPacket();
        if (data == null || data.length != 4) {
            reportError();
            return;
        }
        float dc = combineBytes(data[0], data[1]);
        float skin = combineBytes(data[2], data[3]);

        if (listener != null) {
            listener.onTemperature(dc, skin, false);
        }
    }

    private void reportError() {
        if (listener != null) {
            listener.onError();
        }
    }

    @Override
    public void start() {
        running = true;
    }

    @Override
    public void feed(BluetoothPacket data) {
        queue.push(data);
    }

    /**
     * Same shutdown as ParserV2, and it also clears both sequence trackers so the next session's
     * first frames count as in order.
     */
    @Override
    public void stop() {
        running = false;
        queue.clear();
        queue.push(new BluetoothPacket());
        lastStatus = -1;
        lastSeq = -1;
        super.stop();
    }

    /**
     * Rewinds sequence tracking and drops queued packets but leaves running set. The run loop
     * stays alive and reads packets fed afterwards.
     */
    @Override
    public void reset() {
        super.reset();
        lastStatus = -1;
        lastSeq = -1;
        queue.clear();
    }

    @Override
    public void run() {
        while (running) {

            // Any unlisted byte is skipped and the next byte is tried as a type. This includes the
            // 0 that readByte returns after stop.
            byte dataType = readByte();
            switch (dataType) {
                case 18://心电波形
                    // 解析心电数据
                    parseRawEcg();
                    break;
                case 49://信号质量
                    parseSignal();
                    break;
                case 33://心率
                    parseHeartRate();
                    break;
                case 65://命令
                    parseCommand();
                    break;
                case 113://电量
                    parseBattery();
                    break;
                // readByte yields signed bytes, so this case is the byte 0x86.
                case -122://GS
                    parseGsensor();
                    break;
                case 100://心电AD
                    parseEcgAd();
                    break;
                case 84://心电温度
                    parseTemp();
                    break;
                default:
                    break;
            }
        }
    }
}
