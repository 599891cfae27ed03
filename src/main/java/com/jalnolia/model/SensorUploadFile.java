/*
 * Encodes sensor samples as a gzip-compressed byte array, with a layout chosen by prefix. For
 * "TumbleData" and "HteWarning", each sample becomes a 20-byte record of timestamp, value, gain
 * and offset. For any other prefix, a 16-byte header of two ints and the start time taken from
 * date is followed by only the 4-byte values. Gain, offset and lastStatus are read from
 * BaseApplication.userProfile at encode time, so the bytes depend on that shared state. Any
 * failure returns null.
 */
package com.jalnolia.model;

import com.jalnolia.base.BaseApplication;
import com.jalnolia.util.DateFormatCache;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * 传感器数据文件
 *
 */
public class SensorUploadFile extends UploadFile {
    protected List<SensorSample> samples;


    public SensorUploadFile(String key, String prefix, String date, List<SensorSample> samples) {
        this.key = key;
        this.prefix = prefix;
        this.date = date;

        // Keeps its own copy of the list; null input leaves it empty.
        this.samples = new ArrayList<SensorSample>();
        if (samples != null) {
            for (int i = 0; i < samples.size(); i++) {
                this.samples.add(samples.get(i));
            }
        }
    }


    @Override
    public byte[] encode() {
        if (cachedBytes == null) {
            return encodeSamples();
        }
        return cachedBytes;
    }

    /**
     * Exact, case-sensitive match; a null name returns false and selects the header layout.
     */
    private boolean isSpecialType(String name) {
        if ("TumbleData".equals(name)) {
            return true;
        }
        if ("HteWarning".equals(name)) {
            return true;
        }
        return false;
    }


    private byte[] encodeSamples() {
        ByteArrayOutputStream outputStream = null;
        GZIPOutputStream gos = null;
        byte[] result = null;
        try {
            outputStream = new ByteArrayOutputStream();
            gos = new GZIPOutputStream(outputStream);
            BufferedOutputStream bos = new BufferedOutputStream(gos);
            DataOutputStream dos = new DataOutputStream(bos);
            if (isSpecialType(prefix)) {
                if (dos != null) {
                    int gain = 1;
                    int offset = 1;
                    // HteWarning takes gain and offset from the profile, while TumbleData keeps
                    // the defaults of 1 and 1.
                    if (prefix.equals("HteWarning")) {
                        offset = BaseApplication.userProfile.offset;
                        gain = BaseApplication.userProfile.gain;
                    } else if (prefix.equals("TumbleData")) {
                        gain = 1;
                    } else {
                        offset = 0;
                        gain = 0;
                    }
                    for (SensorSample sample : this.samples) {
                        dos.writeLong(sample.timestamp);
                        dos.writeInt(sample.value);
                        dos.writeInt(gain);
                        dos.writeInt(offset);
                    }
                }
                dos.flush();
                gos.finish();
                result = outputStream.toByteArray();
            } else {
                if (dos != null) {
                    if (!isSpecialType(prefix)) {
                        // The header holds a fixed Integer.MAX_VALUE, then a flag. The flag stays
                        // Integer.MAX_VALUE unless prefix names an acceleration axis and
                        // lastStatus is 1, in which case it is 101.
                        dos.writeInt(Integer.MAX_VALUE);
                        int flag = Integer.MAX_VALUE;
                        if ("AccelerationX".equals(prefix) || "AccelerationY".equals(prefix) || "AccelerationZ".equals(prefix)) {
                            if (BaseApplication.userProfile.lastStatus == 1) {
                                flag = 101;
                            }
                        }
                        dos.writeInt(flag);
                        // Appending "00" fills the seconds of the yyyyMMddHHmmss pattern, so date
                        // must run to the minute. getTime gives epoch milliseconds, and a parse
                        // that throws or yields null ends in the catch with a null result.
                        long timestamp = DateFormatCache.parseDate(date + "00", "yyyyMMddHHmmss").getTime();
                        dos.writeLong(timestamp);
                    }
                    // Per-sample timestamps are not written in this layout; 10 samples give 16 +
                    // 40 = 56 bytes before compression.
                    for (SensorSample sample : this.samples) {
                        dos.writeInt(sample.value);
                    }
                }
                dos.flush();
                gos.finish();
                result = outputStream.toByteArray();
            }
        } catch (Exception exception) {
            // on failure the result stays null
        } finally {
            // A failed close discards any result already built.
            if (gos != null) {
                try {
                    gos.close();
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                    result = null;
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                    result = null;
                }
            }
        }
        return result;
    }
}
