/*
 * Decodes the version-2 device stream, where each record is one key byte followed by a payload.
 * The key byte packs both the payload type and the payload length. feed queues packets, and run on
 * the parser thread reads them byte by byte through readByte and fillBuffer, so a record may span
 * packets. Each accepted record goes to dispatch, which routes it by type to a handler that
 * converts the bytes and calls the listener. stop clears running and wakes a blocked pull so run
 * can return.
 */
package com.melnovio.cheroecg.parser;

import com.melnovio.cheroecg.bluetooth.BluetoothPacket;
import com.melnovio.cheroecg.common.ByteUtils;
import com.melnovio.cheroecg.common.FileLogger;

/**
 * 协议版本2
 */

public class ParserV2 extends EcgParser {
    /**
     * Up to 1000 packets wait here between feed and the parser thread. ParseQueue.push drops any
     * beyond that.
     */
    private ParseQueue<BluetoothPacket> queue;

    private volatile boolean running;

    /**
     * buffer is the packet being read and readIndex is its next unread byte. Only readByte and
     * fillBuffer, called from run, touch them.
     */
    private byte[] buffer;
    private int readIndex = 0;

    public ParserV2() {
        queue = new ParseQueue<>(1000, "rawParseV2");
        running = false;
    }
    
    /**
     * Blocks until a packet is queued. When the buffer is null or empty, it returns 0 and logs.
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

    /**
     * Pulls the next packet and restarts reading at its first byte. Once running is false it
     * returns without blocking and keeps the old buffer, so readByte then yields 0. An interrupted
     * wait also keeps the old buffer.
     */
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

    @Override
    public void start() {
        running = true;
    }

    @Override
    public void feed(BluetoothPacket data) {
        queue.push(data);
    }

    @Override
    public void stop() {
        // Running is cleared, and an empty packet wakes run if it waits in pull; it then reads no
        // further packet and ends.
        running = false;
        queue.clear();
        queue.push(new BluetoothPacket());
        super.stop();
    }

    /**
     * 协议格式： 高四位是DATA TYPE , 低四位是 data length
     * 目前有的data type: 1:心电 ,     2:心率 , 3：信号质量 ， 4.指令  5:温度  6:直流电平  7:电量 8:GS
     */
    @Override
    public void run() {
        // running is checked only between records. A record already begun after stop is completed
        // from the bytes left in the current buffer and then from zeros.
        while (running) {

            byte keyBuffer = readByte();
            // The low nibble is the payload length and the high nibble is the type. For example,
            // key 0x86 (byte -122) gives length 6 and type 8. The & 0xf after the shift drops the
            // sign bits that >> copies in from a negative byte.
            byte dataLen = (byte) (keyBuffer & 0xF);
            byte dataType = (byte) ((keyBuffer >> 4) & 0xf);
            // An unmatched pair costs only one byte: the next byte is tried as a key. The loop
            // therefore scans forward one byte at a time until some byte forms a known pair.
            if (isValidPair(dataType, dataLen)) {
                byte[] dataBuffer = new byte[dataLen];
                for (int i = 0; i < dataLen; i++) {
                    dataBuffer[i] = readByte();
                }
                dispatch(dataBuffer, dataType, dataLen);
            } else {
                FileLogger.error("\u5fc3\u7535\u89e3\u6790\u53d1\u73b0\u9519\u8bef parse error !");
            }
        }
    }

    // 类型和长度匹配校验
    private boolean isValidPair(int type, int len) {
        // Each type accepts exactly one length: ECG 2, heart rate 1, signal 1, command 1,
        // temperature 4, AD 4, battery 1, motion 6. Type 0 and types 9 to 15 never match.
        boolean result = false;
        if (type == 0x01 && len == 2) result = true;
        if (type == 0x06 && len == 4) result = true;
        if (type == 0x08 && len == 6) result = true;
        if (type == 0x07 && len == 1) result = true;
        if (type == 0x02 && len == 1) result = true;
        if (type == 0x03 && len == 1) result = true;
        if (type == 0x05 && len == 4) result = true;
        if (type == 0x04 && len == 1) result = true;
        return result;
    }

    private int combineBytes(byte high, byte low) {
        return ByteUtils.bytesToShort(high, low);
    }

    private void handleRawEcg(byte[] bytes, byte dataType, byte dataLen) {

        if (bytes != null && bytes.length == 2) {
            // One sample per record. ParseController adds an interpolated point before it.
            int value = combineBytes(bytes[0], bytes[1]);
            if (listener != null) {
                listener.onRawEcg(value);
            }
        }
    }

    private void handleSignal(byte[] bytes, byte dataType, byte dataLen) {
        if (bytes != null && bytes.length == 1) {
            byte b = bytes[0];
            int quality = b & 0xff;
            if (listener != null) {
                listener.onSignalQuality(quality);
            }
        }
    }

    private void handleCmd(byte[] bytes, byte dataType, byte dataLen) {

        if (bytes != null && bytes.length == 1) {
            byte cmd = bytes[0];
        }
    }

    /**
     * Routes by type code and logs each handler's wall-clock time in milliseconds through
     * FileLogger.checkEnabled. Only types accepted by isValidPair reach this point.
     */
    private void dispatch(byte[] bytes, byte dataType, byte dataLen) {
        long t1 = System.currentTimeMillis();
        if (dataType == 1) {
            handleRawEcg(bytes, dataType, dataLen);
            long t2 = System.currentTimeMillis();
            FileLogger.checkEnabled("handler raw cost : " + (t2 - t1));

        } else if (dataType == 5) {
            handleTemp(bytes, dataType, dataLen);
            long t2 = System.currentTimeMillis();
            FileLogger.checkEnabled("handler temp cost : " + (t2 - t1));

        } else if (dataType == 8) {
            handleGsensor(bytes, dataType, dataLen);
            long t2 = System.currentTimeMillis();
            FileLogger.checkEnabled("handler gs cost : " + (t2 - t1));

        } else if (dataType == 7) {
            handleBattery(bytes, dataType, dataLen);
            long t2 = System.currentTimeMillis();
            FileLogger.checkEnabled("handler battery cost : " + (t2 - t1));

        } else if (dataType == 2) {
            handleHeartRate(bytes, dataType, dataLen);
            long t2 = System.currentTimeMillis();
            FileLogger.checkEnabled("handler ht cost : " + (t2 - t1));

        } else if (dataType == 3) {
            handleSignal(bytes, dataType, dataLen);
            long t2 = System.currentTimeMillis();
            FileLogger.checkEnabled("handler signal cost : " + (t2 - t1));

        } else if (dataType == 6) {
            handleEcgAd(bytes, dataType, dataLen);
            long t2 = System.currentTimeMillis();
            FileLogger.checkEnabled("handler ht cost : " + (t2 - t1));

        } else if (dataType == 4) {
            handleCmd(bytes, dataType, dataLen);
            long t2 = System.currentTimeMillis();
            FileLogger.checkEnabled("handler cmd cost : " + (t2 - t1));


        }
    }

    private void handleHeartRate(byte[] bytes, byte dataType, byte dataLen) {
        if (bytes != null && bytes.length == 1) {
            byte b = bytes[0];
            int ht = b & 0xff;
            if (listener != null) {
                listener.onHeartRate(ht);
            }
        }
    }

    /**
     * The whole one-byte array is passed on, and ParseController forwards values[0] to the
     * messenger.
     */
    private void handleBattery(byte[] bytes, byte dataType, byte dataLen) {
        if (bytes != null && bytes.length == 1) {
            if (listener != null) {
                listener.onBattery(bytes);
            }
        }

    }

    private void handleGsensor(byte[] bytes, byte dataType, byte dataLen) {
        // Six bytes hold three two-byte axes in x, y, z order.
        if (bytes != null && bytes.length == 6) {
            int x = combineBytes(bytes[0], bytes[1]);
            int y = combineBytes(bytes[2], bytes[3]);
            int z = combineBytes(bytes[4], bytes[5]);
            if (listener != null) {
                listener.onMotion(x, y, z);
            }
        }
    }

    /**
     * 解析心电的原始AD值
     */
    private void handleEcgAd(byte[] bytes, byte dataType, byte dataLen) {
        // leadOff and skin are passed as raw two-byte values with isEcgTemp true, without the
        // division by 100 that handleTemp applies.
        if (bytes != null && bytes.length == 4) {
            int leadOff = combineBytes(bytes[0], bytes[1]);
            int skin = combineBytes(bytes[2], bytes[3]);
            int ecgTemp = combineBytes(bytes[1], bytes[0]);
            String text = "ecg ad :" + leadOff +" "+skin;
            FileLogger.checkEnabled(text);
            if (listener != null) {
                listener.onTemperature(leadOff, skin, true);
            }
        }
    }

    /**
     * 解析掉电、皮肤温度
     */
    private void handleTemp(byte[] bytes, byte dataType, byte dataLen) {
        if (bytes != null && bytes.length == 4) {
            int leadOff = combineBytes(bytes[0], bytes[1]);
            int skin = combineBytes(bytes[2], bytes[3]);


            // ValueScaler divides by 100, so a raw 3650 becomes 36.5.
            float leadOffDegrees = ValueScaler.scale(leadOff);
            float skinDegrees = ValueScaler.scale(skin);
            String text = "ecg temp : " + leadOffDegrees +" "+skinDegrees;
            FileLogger.checkEnabled(text);
            if (listener != null) {
                listener.onTemperature(leadOffDegrees, skinDegrees, false);
            }
        }
    }
}
