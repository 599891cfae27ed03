/*
 * Packs a list of sensor samples into a gzip-compressed binary record, with the key, prefix and
 * date set at construction. encode returns cachedBytes when it is set and otherwise writes the
 * start time as a long followed by one int per sample. A failure while parsing, writing or closing
 * yields null.
 */
package com.jalnolia.model;

import com.jalnolia.util.DateFormatCache;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class SimpleRecords extends UploadFile {

    protected List<SensorSample> records;

    public SimpleRecords(String macAddress, String prefix, String date, List<SensorSample> records) {
        this.key = macAddress;
        this.prefix = prefix;
        this.date = date;

        // Copying into a new list keeps later changes to the caller's list out of the encoding;
        // the sample objects themselves are shared.
        this.records = new ArrayList<SensorSample>(records.size());
        if (records != null) {
            for (int i = 0; i < records.size(); i++) {
                this.records.add(records.get(i));
            }
        }
    }

    @Override
    public byte[] encode() {
        if (this.cachedBytes == null) {
            return encodeGzip();
        } else {
            return this.cachedBytes;
        }
    }

    private byte[] encodeGzip() {
        BufferedOutputStream out = null;
        ByteArrayOutputStream bos = null;
        GZIPOutputStream gos = null;

        byte[] result = null;
        try {
            bos = new ByteArrayOutputStream();
            gos = new GZIPOutputStream(bos);
            out = new BufferedOutputStream(gos);
            DataOutputStream dos = new DataOutputStream(out);

            Iterator<SensorSample> it = records.iterator();
            SensorSample sample;

            // write start time
            Date startDate = DateFormatCache.parseDate(date, "yyyyMMddHHmm");
            dos.writeLong(startDate.getTime());

            while (it.hasNext()) {
                sample = it.next();
                // Each value takes four big-endian bytes, so n samples give 8 + 4n bytes before
                // compression; for example, 15 samples give 68 bytes.
                dos.writeInt(sample.value);
            }
            dos.flush();

            // flush above drains the buffer into the gzip stream, and finish writes the gzip
            // trailer before the bytes are copied out.
            gos.finish();
            result = bos.toByteArray();
        } catch (Exception e) {
            // encoding failed; null is returned
        } finally {
            if (gos != null) {
                try {
                    gos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    result = null;
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    result = null;
                }
            }
        }
        return result;
    }
}
