/*
 * Packs a list of three-value samples into a gzip-compressed binary record, with the key, prefix
 * and date set from the constructor. encode returns cachedBytes when it is set and otherwise
 * builds the bytes. The layout is two Integer.MAX_VALUE markers, then the start time as a long,
 * then three ints per sample. Any failure while writing or closing yields null instead of an
 * exception.
 */
package com.jalnolia.model;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class DetailedRecords extends UploadFile {

    protected List<Sample> entries;

    public DetailedRecords(String macAddress, String prefix, String date, List<Sample> entries) {
        this.key = macAddress;
        this.prefix = prefix;
        this.date = date;

        // The list is copied into a new ArrayList, so later changes to the caller's list do not
        // alter what gets encoded; the Sample objects themselves are shared.
        this.entries = new ArrayList<Sample>(entries.size());
        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                this.entries.add(entries.get(i));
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

    /**
     * Streams nest as DataOutputStream, BufferedOutputStream, GZIPOutputStream and
     * ByteArrayOutputStream. Before compression the record takes 8 bytes of markers, 8 bytes of
     * start time and 12 bytes per sample, so 10 samples make 136 bytes.
     */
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

            // header: two marker values
            int key1 = Integer.MAX_VALUE;
            int key2 = Integer.MAX_VALUE;
            Iterator<Sample> it;
            Sample sample;

            dos.writeInt(key1);
            dos.writeInt(key2);
            // write start time
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            // date must hold the twelve digits of yyyyMMddHHmm; appending "00" supplies the
            // seconds. The parse uses the default time zone, and a ParseException is caught below
            // and gives null.
            Date startDate = dateFormat.parse(this.date + "00");
            long startTime = startDate.getTime();

            dos.writeLong(startTime);
            if (dos != null) {
                it = entries.iterator();

                while (it.hasNext()) {
                    sample = it.next();
                    // Each value is written as four big-endian bytes; the sample's timestamp field
                    // is not written.
                    dos.writeInt(sample.value1);
                    dos.writeInt(sample.value2);
                    dos.writeInt(sample.value3);
                }
                // flush drains the buffer into the gzip stream, and finish writes the gzip
                // trailer, so toByteArray sees the complete compressed stream.
                dos.flush();

                gos.finish();
                result = bos.toByteArray();
            }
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
