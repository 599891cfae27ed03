/*
 * Decodes fixed-layout byte packets into integer readings and builds the storage paths and files
 * those readings are written to, all through static methods with no instance state. The packet
 * parsers pick fields at fixed byte offsets, join byte pairs with combineBytes or
 * decodeSignedShort, and scale the results. Several of them first run isValidPacket or isFlagZero
 * and fall back to the marker values 40000 or 50000. The only shared mutable state is
 * failureCount, which four of the parsers update together to decide when to stop decoding bad
 * packets. The file helpers nest under getBaseDir, which builds on the external storage path from
 * getSdcardPath, and every write method appends rather than overwrites.
 */
package com.jalnolia.util;

import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.regex.Pattern;

public class PacketParser {

    /**
     * Returns null whenever external storage is not in the mounted state, so a caller that builds
     * a path from it must check first, as appendToSdcardFile and saveBytesToFile do.
     */
    public static String getSdcardPath() {
        String sdcard_path = null;
        String sdcard = Environment.getExternalStorageState();
        if (sdcard.equals(Environment.MEDIA_MOUNTED)) {
            sdcard_path = Environment.getExternalStorageDirectory().toString();
        }
        return sdcard_path;
    }

    /**
     * Opens the file in append mode on every call, so text accumulates across calls. An
     * IOException is only printed, so the caller cannot tell whether the data was written.
     */
    public static void appendToFile(String pathAndName, String data) {
        try {
            FileWriter fw = new FileWriter(pathAndName, true);
            fw.write(data);
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Consecutive invalid packets; after 32 the parsers report 50000 instead of decoded values
    public static int failureCount = 0;

    /**
     * Unpacks four 12-bit fields from bytes 0 to 5, two fields per three bytes. Each field is
     * bitwise-complemented (~x equals -x-1) and divided by 6.6, and the cast truncates toward
     * zero. Example: bytes 0x10 and 0x02 give field 0x210 = 528, then ~528 = -529, and -529 / 6.6
     * = -80.15, giving -80. The second field takes byte 2 as its upper 8 bits and the high nibble
     * of byte 1 as its low 4 bits.
     */
    public static int[] parseFourValues(byte[] data) {
        int[] newData = new int[4];
        // Only byte 6 is tested; the decoded bits come from bytes 0 to 5, so the array needs at
        // least 7 bytes.
        if (isFlagZero(data)) {
            failureCount = 0;
            newData[0] = (int) ((~(((((int) data[1] << 8) & 0x0F00) + ((int) data[0] & 0x00FF)))) / 6.6);
            newData[1] = (int) ((~(((((int) data[2] << 4) & 0x0FF0) + (((int) data[1] >> 4) & 0x000F)))) / 6.6);
            newData[2] = (int) ((~(((((int) data[4] << 8) & 0x0F00) + ((int) data[3] & 0x00FF)))) / 6.6);
            newData[3] = (int) ((~(((((int) data[5] << 4) & 0x0FF0) + (((int) data[4] >> 4) & 0x000F)))) / 6.6);
        } else {
            // The first 32 consecutive failures are still decoded normally. From the 33rd onward
            // the marker 50000 is returned until a passing packet resets the count.
            failureCount++;
            if (failureCount > 32) {
                failureCount = 33;
                newData[0] = 50000;
                newData[1] = 50000;
                newData[2] = 50000;
                newData[3] = 50000;
            } else {
                newData[0] = (int) ((~(((((int) data[1] << 8) & 0x0F00) + ((int) data[0] & 0x00FF)))) / 6.6);
                newData[1] = (int) ((~(((((int) data[2] << 4) & 0x0FF0) + (((int) data[1] >> 4) & 0x000F)))) / 6.6);
                newData[2] = (int) ((~(((((int) data[4] << 8) & 0x0F00) + ((int) data[3] & 0x00FF)))) / 6.6);
                newData[3] = (int) ((~(((((int) data[5] << 4) & 0x0FF0) + ((((int) data[4]) >> 4) & 0x000F)))) / 6.6);
            }
        }
        return newData;
    }

    /**
     * Little-endian: byte 0 is least significant, so {0x2C, 0x01, 0, 0} gives 300. A top byte of
     * 0x80 or more wraps the int arithmetic to a negative result.
     */
    public static int bytesToInt(byte[] bytes) {
        return (int) ((((int) bytes[3] & 0xFF) * 256 * 256 * 256) + (((int) bytes[2] & 0xFF) * 256 * 256) + (((int) bytes[1] & 0xFF) * 256) + ((int) bytes[0] & 0xFF));
    }

    /**
     * Reads five signed big-endian words at bytes 5-6 through 13-14 and divides each by 2.75,
     * truncating toward zero. Example: 0x01, 0x13 is 275, which gives 100.
     */
    public static int[] parseFiveValuesDiv275(byte[] data) {
        int[] newData = new int[5];
        if (isValidPacket(data)) {
            failureCount = 0;
            newData[0] = (int) ((combineBytes(data[5], data[6])) / 2.75);
            newData[1] = (int) ((combineBytes(data[7], data[8])) / 2.75);
            newData[2] = (int) ((combineBytes(data[9], data[10])) / 2.75);
            newData[3] = (int) ((combineBytes(data[11], data[12])) / 2.75);
            newData[4] = (int) ((combineBytes(data[13], data[14])) / 2.75);
        } else {
            // Same failure-run rule as parseFourValues, with the counter shared.
            failureCount++;
            if (failureCount > 32) {
                failureCount = 33;
                newData[0] = 50000;
                newData[1] = 50000;
                newData[2] = 50000;
                newData[3] = 50000;
                newData[4] = 50000;
            } else {
                newData[0] = (int) ((combineBytes(data[5], data[6])) / 2.75);
                newData[1] = (int) ((combineBytes(data[7], data[8])) / 2.75);
                newData[2] = (int) ((combineBytes(data[9], data[10])) / 2.75);
                newData[3] = (int) ((combineBytes(data[11], data[12])) / 2.75);
                newData[4] = (int) ((combineBytes(data[13], data[14])) / 2.75);
            }
        }
        return newData;
    }

    /**
     * Same five word offsets as parseFiveValuesDiv275, scaled by 1.15. Example: 0x00, 0x73 is 115,
     * which gives 100; a word of -5 gives -4.34, which truncates to -4.
     */
    public static int[] parseFiveValuesDiv115(byte[] data) {
        int[] newData = new int[5];
        if (isValidPacket(data)) {
            failureCount = 0;
            newData[0] = (int) ((combineBytes(data[5], data[6])) / 1.15);
            newData[1] = (int) ((combineBytes(data[7], data[8])) / 1.15);
            newData[2] = (int) ((combineBytes(data[9], data[10])) / 1.15);
            newData[3] = (int) ((combineBytes(data[11], data[12])) / 1.15);
            newData[4] = (int) ((combineBytes(data[13], data[14])) / 1.15);
        } else {
            failureCount++;
            if (failureCount > 32) {
                failureCount = 33;
                newData[0] = 50000;
                newData[1] = 50000;
                newData[2] = 50000;
                newData[3] = 50000;
                newData[4] = 50000;
            } else {
                newData[0] = (int) ((combineBytes(data[5], data[6])) / 1.15);
                newData[1] = (int) ((combineBytes(data[7], data[8])) / 1.15);
                newData[2] = (int) ((combineBytes(data[9], data[10])) / 1.15);
                newData[3] = (int) ((combineBytes(data[11], data[12])) / 1.15);
                newData[4] = (int) ((combineBytes(data[13], data[14])) / 1.15);
            }
        }
        return newData;
    }

    /**
     * Uses integer division, so results truncate toward zero: 10 gives 3 and -4 gives -1.
     */
    public static int[] parseFiveValuesDiv3(byte[] data) {
        int[] newData = new int[5];
        if (isValidPacket(data)) {
            failureCount = 0;
            newData[0] = (combineBytes(data[5], data[6])) / 3;
            newData[1] = (combineBytes(data[7], data[8])) / 3;
            newData[2] = (combineBytes(data[9], data[10])) / 3;
            newData[3] = (combineBytes(data[11], data[12])) / 3;
            newData[4] = (combineBytes(data[13], data[14])) / 3;
        } else {
            // Packet type 108 reports 40000 as its own marker value
            if (data[3] == 108) {
                newData[0] = 40000;
                newData[1] = 40000;
                newData[2] = 40000;
                newData[3] = 40000;
                newData[4] = 40000;
            } else {
                // Only invalid packets without the 108 marker count toward failureCount; a 108
                // packet leaves the current run unchanged.
                failureCount++;
                if (failureCount > 32) {
                    failureCount = 33;
                    newData[0] = 50000;
                    newData[1] = 50000;
                    newData[2] = 50000;
                    newData[3] = 50000;
                    newData[4] = 50000;
                } else {
                    newData[0] = (combineBytes(data[5], data[6])) / 3;
                    newData[1] = (combineBytes(data[7], data[8])) / 3;
                    newData[2] = (combineBytes(data[9], data[10])) / 3;
                    newData[3] = (combineBytes(data[11], data[12])) / 3;
                    newData[4] = (combineBytes(data[13], data[14])) / 3;
                }
            }
        }
        return newData;
    }

    /**
     * Reads one signed word at bytes 15-16 and divides it by 15. This method never touches
     * failureCount, so an invalid packet gets a marker at once with no grace period.
     */
    public static int[] parseSingleValueDiv15(byte[] data) {
        int[] newData = new int[1];
        if (isValidPacket(data)) {
            newData[0] = (combineBytes(data[15], data[16])) / 15;
        } else {
            if (data[3] == 108) {
                newData[0] = 40000;
            } else {
                newData[0] = 50000;
            }
        }
        return newData;
    }

    /**
     * The value in byte 3 selects where the reading sits: byte 17 when it is 101, otherwise byte
     * 11. The result is always 0 to 255.
     */
    public static int[] parseSpo2(byte[] data) {
        int[] newData = new int[1];
        if (data[3] == 101) {
            newData[0] = byteValueUnsigned(data[17]);
        } else {
            newData[0] = byteValueUnsigned(data[11]);
        }
        return newData;
    }

    /**
     * Uses the same selector as parseSpo2 but reads the following byte: 18, or otherwise 12.
     */
    public static int[] parsePulseRate(byte[] data) {
        int[] newData = new int[1];
        if (data[3] == 101) {
            newData[0] = byteValueUnsigned(data[18]);
        } else {
            newData[0] = byteValueUnsigned(data[12]);
        }
        return newData;
    }

    /**
     * When byte 0 is 0x5A, bytes 17-18 are copied only if byte 1 is also 0x5A and the high nibble
     * of byte 19 equals 12; otherwise both result bytes stay zero. Without that header, bytes 2-3
     * are copied.
     */
    public static byte[] extractTwoBytes(byte[] data) {
        byte[] newData = new byte[2];
        if (data[0] == 0x5A) {
            if (data[0] == 0x5A && data[1] == 0x5A && (toUnsignedByte(data[19]) >> 4) == 12) {
                newData[0] = data[17];
                newData[1] = data[18];
            }
        } else {
            newData[0] = data[2];
            newData[1] = data[3];
        }
        return newData;
    }

    /**
     * The result length depends on byte 3: one element from bytes 17-18 when it is 0x61, otherwise
     * two elements from bytes 5-6 and 7-8. Callers must check the length before indexing.
     */
    public static int[] parseTwoWords(byte[] data) {
        if (data[3] == 0x61) {
            return new int[]{ByteUtils.combineBytes(data[17], data[18])};
        } else {
            return new int[]{ByteUtils.combineBytes(data[5], data[6]), ByteUtils.combineBytes(data[7], data[8])};
        }
    }

    /**
     * Byte 4 is the low byte and byte 5 the high byte. The word is complemented and then
     * multiplied by 4. Example: byte 4 = 0x00 and byte 5 = 0x01 give 256, then -257, then -1028.
     */
    public static int[] parseNegWordTimes4(byte[] data) {
        return new int[]{(~combineBytes(data[5], data[4])) * 4};
    }

    /**
     * Little-endian word with byte 6 low and byte 7 high, times 4; for example 0x10, 0x00 gives
     * 64.
     */
    public static int[] parseWordTimes4(byte[] data) {
        return new int[]{combineBytes(data[7], data[6]) * 4};
    }

    /**
     * Little-endian word with byte 8 low and byte 9 high, times 4.
     */
    public static int[] parseWordTimes4Alt(byte[] data) {
        return new int[]{combineBytes(data[9], data[8]) * 4};
    }

    /**
     * Selector 0x62 gives one element from bytes 17-18; otherwise two elements from bytes 9-10 and
     * 11-12.
     */
    public static int[] parseWordPair2(byte[] data) {
        if (data[3] == 0x62) {
            return new int[]{ByteUtils.combineBytes(data[17], data[18])};
        } else {
            return new int[]{ByteUtils.combineBytes(data[9], data[10]), ByteUtils.combineBytes(data[11], data[12])};
        }
    }

    /**
     * Selector 0x63 gives one element from bytes 17-18; otherwise two elements from bytes 5-6 and
     * 7-8.
     */
    public static int[] parseWordPair3(byte[] data) {
        if (data[3] == 0x63) {
            return new int[]{ByteUtils.combineBytes(data[17], data[18])};
        } else {
            return new int[]{ByteUtils.combineBytes(data[5], data[6]), ByteUtils.combineBytes(data[7], data[8])};
        }
    }

    /**
     * Returns the raw signed word at bytes 15-16 unscaled. Its only fallback is 50000, with no 108
     * case and no effect on failureCount.
     */
    public static int[] parseSingleWord(byte[] data) {
        int[] newData = new int[1];
        if (isValidPacket(data)) {
            newData[0] = (combineBytes(data[15], data[16]));
        } else {
            newData[0] = 50000;
        }
        return newData;
    }

    /**
     * Same offsets as parseSingleWord divided by 3, with the 40000 fallback for type 108 and 50000
     * otherwise.
     */
    public static int[] parseSingleWordDiv3(byte[] data) {
        int[] newData = new int[1];
        if (isValidPacket(data)) {
            newData[0] = (combineBytes(data[15], data[16])) / 3;
        } else {
            if (data[3] == 108) {
                newData[0] = 40000;
            } else {
                newData[0] = 50000;
            }
        }
        return newData;
    }

    /**
     * A 0x5A header needs bytes 1 and 2 to be 0x5A and 0x12, or the result is 0. Byte 3 being 0x64
     * then selects bytes 17-18 over bytes 9-10. Packets without the header read bytes 10-11.
     */
    public static int[] parseSignedWord(byte[] data) {
        int[] newData = new int[1];
        if (data[0] == 0x5A) {
            if (data[0] == 0x5A && data[1] == 0x5A && data[2] == 0x12) {
                if (data[3] == 0x64) {
                    newData[0] = decodeSignedShort(data[17], data[18]);
                } else {
                    newData[0] = decodeSignedShort(data[9], data[10]);
                    int value = newData[0];
                }
            } else {
                newData[0] = 0;
            }
        } else {
            newData[0] = decodeSignedShort(data[10], data[11]);
        }
        return newData;
    }

    /**
     * The first argument supplies the upper 8 bits, whatever its name says. For example, (0x01,
     * 0x02) gives 258.
     */
    public static int decodeSignedShort(byte low, byte high) {
        int unsigned = (toUnsignedByte(low) << 8) + toUnsignedByte(high);
        // Treats bit 15 as a sign bit: 0xFFFE gives -2, values with bit 15 clear come back as
        // 0..32767.
        return ((0x8000 & unsigned) > 0) ? unsigned - 0x10000 : unsigned;
    }

    /**
     * The folder comes from remarkName, and the file name joins fileName and remarkName. Example:
     * remarkName "ABCDEFGHXY" gives .data/<mac>/ABCDEFGH/ABCDEFGHXY/<fileName>_ABCDEFGHXY.edx
     * under the base directory.
     */
    public static String getfilePath(String fileName, String remarkName, String mac) {
        return buildDataFilePath(remarkName, mac) + File.separator + fileName + "_" + remarkName + ".edx";
    }

    public static String getBaseFilePath(String fileName, String remarkName, String dirName) {
        return buildStoragePath(dirName) + File.separator + fileName + "_" + remarkName + ".edx";
    }

    /**
     * substring(0, 8) throws StringIndexOutOfBoundsException for a name shorter than 8 characters.
     */
    public static String buildDataFilePath(String fileName, String mac) {
        // The first 8 characters of the name form the intermediate folder
        String subDir = fileName.substring(0, 8);
        return getDataDir() + File.separator + mac + File.separator + subDir + File.separator + fileName;
    }

    public static String getDataFilePath(String fileName) {
        return getDataDir() + File.separator + fileName;
    }

    public static String getDataDir() {
        return getBaseDir() + File.separator + ".data";
    }

    /**
     * Silently does nothing when either argument is null or storage is not mounted.
     */
    public static void appendToSdcardFile(String content, String fileName) {
        if (content != null && fileName != null) {
            if (getSdcardPath() != null) {
                appendToFile(getSdcardPath() + File.separator + fileName, content);
            }
        }
    }

    public static String formatDateTime(Date date) {
        return DateFormatCache.formatDate(date, "yyyy-MM-dd HH:mm");
    }

    public static String formatTimestamp(Date date) {
        return DateFormatCache.formatDate(date, "yyyyMMddHHmmss");
    }

    /**
     * Returns a boxed Boolean. It is true only for null, "", a single space or the literal text
     * "null"; two spaces give false.
     */
    public static Boolean isEmptyString(String str) {
        return str == null || "".equals(str) || " ".equals(str) || "null".equals(str);
    }

    public static String buildStoragePath(String fileName) {
        return getBaseDir() + File.separator + fileName;
    }

    // Sum of all bytes except the last one, truncated to 8 bits
    public static byte checksum(byte[] data) {
        int sum = 0;
        for (int i = 0; i < data.length - 1; i++) {
            // Masking at each step keeps the sum modulo 256. Example: bytes 0xF0 and 0x20 sum to
            // 0x110, which gives 0x10. For an array of length 0 or 1 the loop does not run and the
            // result is 0.
            sum = (sum & 0x00FF) + ((int) data[i] & 0x00FF);
        }
        return (byte) (sum & 0x00FF);
    }

    /**
     * Splits a value little-endian by repeated division, with each byte cast wrapping into the
     * signed range. Example: 300 gives {44, 1, 0, 0}.
     */
    public static byte[] intToBytesDivide(int intValue) {
        byte[] byteArray = new byte[4];
        byteArray[3] = (byte) (intValue / (256 * 256 * 256));
        byteArray[2] = (byte) ((intValue - byteArray[3] * (256 * 256 * 256)) / (256 * 256));
        byteArray[1] = (byte) ((intValue - byteArray[3] * (256 * 256 * 256) - byteArray[2] * (256 * 256)) / 256);
        byteArray[0] = (byte) ((intValue - byteArray[3] * (256 * 256 * 256) - byteArray[2] * (256 * 256) - byteArray[1] * 256) % 256);
        return byteArray;
    }

    /**
     * The inverse of the little-endian packers: {44, 1, 0, 0} gives 300. It reads only the first
     * four bytes.
     */
    public static int bytesToIntLE(byte[] bytes) {
        return byteValueUnsigned(bytes[3]) * (256 * 256 * 256) + byteValueUnsigned(bytes[2]) * (256 * 256) + byteValueUnsigned(bytes[1]) * 256 + byteValueUnsigned(bytes[0]);
    }

    /**
     * Compares the computed checksum with the last byte. An empty array throws on index -1.
     */
    public static boolean isChecksumValid(byte[] packetData) {
        return checksum(packetData) == packetData[packetData.length - 1];
    }

    public static String getBaseDir() {
        return getSdcardPath() + File.separator + "llxprofessionalSpecial";
    }

    public static String getImageDir() {
        return getBaseDir() + File.separator + "image";
    }

    /**
     * These three creators use mkdirs, so missing parents are created too. Their result is
     * ignored, so a failure shows up only when a later write fails.
     */
    public static void createBaseDir() {
        File dir = new File(getBaseDir());
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public static void createImageDir() {
        File dir = new File(getImageDir());
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public static void createDataDir() {
        File dir = new File(getDataDir());
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Builds a new second-precision name on each call without creating it, so two calls within the
     * same second return the same path.
     */
    public static String getLocalDataPath() {
        return getBaseDir() + File.separator + "LocalData" + File.separator + DateFormatCache.formatDate(new Date(), "yyyyMMddHHmmss");
    }

    /**
     * Each call appends, so repeated saves to the same name grow the file. The directory is
     * created before storage is checked, so that directory may exist even when nothing is written.
     */
    public static void saveBytesToFile(byte[] data, String path, String fileName) {
        if (data == null || path == null || fileName == null) {
            return;
        }
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (getSdcardPath() == null) {
            return;
        }
        // Names containing "INF", such as the info name from getFileNameByCode, take the text
        // branch; all other names are written as raw bytes.
        if (!fileName.contains("INF")) {
            FileOutputStream fos = null;
            BufferedOutputStream bos = null;
            try {
                File file = new File(path + File.separator + fileName);
                if (!file.exists()) {
                    file.createNewFile();
                }
                fos = new FileOutputStream(file, true);
                bos = new BufferedOutputStream(fos);
                bos.write(data);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Flush comes before close so buffered bytes reach the file. Close errors are
                // ignored so that one failing stream does not stop the other from closing.
                if (fos != null && bos != null) {
                    try {
                        bos.flush();
                    } catch (IOException e) {
                    }
                    try {
                        bos.close();
                    } catch (IOException e) {
                    }
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else {
            // Info files are stored as text lines
            appendToFile(path + File.separator + fileName, new String(data) + "\n");
        }
    }

    /**
     * Most significant bit first: bits[0] is bit 7. 0x05 gives {0,0,0,0,0,1,0,1}. Sign extension
     * from the shift does no harm, because only bit 0 is read at each step.
     */
    public static byte[] byteToBits(byte value) {
        byte[] bits = new byte[8];
        for (int i = 7; i >= 0; i--) {
            bits[i] = (byte) (value & 1);
            value = (byte) (value >> 1);
        }
        return bits;
    }

    /**
     * Compiles the pattern on every call and throws NullPointerException for null. A match needs
     * exactly 11 characters: one of the listed 3-character prefixes followed by 8 digits.
     */
    public static boolean isPhoneNumber(String phoneNumber) {
        String regex = "^((13[0-9])|(15[^4])|(18[0-9])|(17[0-8])|(147)|(145))\\d{8}$";
        Pattern pattern = Pattern.compile(regex);
        return pattern.matcher(phoneNumber).matches();
    }

    /**
     * Deletes only the direct entries of the folder. A subdirectory is removed only if it is
     * empty, and failed deletions are ignored.
     */
    public static void clearScreenRecords() {
        String dirPath = getBaseDir() + File.separator + "ScreenRecord" + File.separator;
        File dir = new File(dirPath);
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
            }
        }
    }

    /**
     * Reaches two levels only. Top-level files and files one level down are deleted when their
     * name contains "Filter" or "HeartRate", matched case-sensitively. Deeper entries and the
     * subdirectories themselves are kept.
     */
    public static void clearFilteredFiles(String path) {
        File dir = new File(path);
        if (dir.exists() && dir.isDirectory()) {
            File[] listFiles = dir.listFiles();
            if (listFiles != null) {
                for (int i = 0; i < listFiles.length; i++) {
                    File file = listFiles[i];
                    if (file.isDirectory()) {
                        File[] listFiles1 = file.listFiles();
                        if (listFiles1 != null) {
                            for (int j = 0; j < listFiles1.length; j++) {
                                File file2 = listFiles1[j];
                                if (file2.getName().contains("Filter") || file2.getName().contains("HeartRate")) {
                                    file2.delete();
                                }
                            }
                        } else {
                            // listFiles returns null when the entry cannot be listed, and in that
                            // case the entry itself is deleted.
                            file.delete();
                        }
                    } else if (file.getName().contains("Filter") || file.getName().contains("HeartRate")) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Little-endian by shifts. The unsigned shift on the top byte gives the same result as
     * masking, so negative values encode as two's complement.
     */
    public static byte[] intToBytesShift(int i) {
        byte[] b = new byte[4];
        b[0] = (byte) (i & 0xff);
        b[1] = (byte) (i >> 8 & 0xff);
        b[2] = (byte) (i >> 16 & 0xff);
        b[3] = (byte) (i >>> 24);
        return b;
    }

    // Packs the current time into 32 bits: year(2 digits)<<26 | month<<22 | day<<17 | hour<<12 | minute<<6 | second
    public static byte[] buildTimestampPacket() {
        Date date = new Date();
        String str = DateFormatCache.formatDate(date, "yyyyMMddHHmmss");
        byte a1 = Byte.parseByte(str.substring(2, 4));
        byte a2 = Byte.parseByte(str.substring(4, 6));
        byte a3 = Byte.parseByte(str.substring(6, 8));
        byte a4 = Byte.parseByte(str.substring(8, 10));
        byte a5 = Byte.parseByte(str.substring(10, 12));
        byte a6 = Byte.parseByte(str.substring(12, 14));
        int i = 0;
        // Field widths in bits are 6 for year, 4 for month, 5 for day and 5 for hour, then 6 each
        // for minute and second. Example: time 13:45:30 contributes (13<<12)|(45<<6)|30 = 56158
        // before the date bits are added.
        i |= (a1 & 0xff) << 26;
        i |= (a2 & 0xff) << 22;
        i |= (a3 & 0xff) << 17;
        i |= (a4 & 0xff) << 12;
        i |= (a5 & 0xff) << 6;
        i |= (a6 & 0xff);
        return intToBytesShift(i);
    }

    /**
     * Same division scheme and little-endian order as intToBytesDivide; 300 gives {44, 1, 0, 0}.
     */
    public static byte[] intToBytesLE(int i) {
        byte[] bt = new byte[4];
        bt[3] = (byte) (i / 256 / 256 / 256);
        bt[2] = (byte) ((i - bt[3] * 256 * 256 * 256) / 256 / 256);
        bt[1] = (byte) ((i - bt[3] * 256 * 256 * 256 - bt[2] * 256 * 256) / 256);
        bt[0] = (byte) ((i - bt[3] * 256 * 256 * 256 - bt[2] * 256 * 256 - bt[1] * 256) % 256);
        return bt;
    }

    /**
     * Formatting a Byte with %02X yields its unsigned value, so each byte parses back as 0 to 255.
     * Bytes group four at a time, little-endian, in reverse order: bytes 0-3 go to index 4 and
     * bytes 16-19 go to index 0. At least 20 bytes are required.
     */
    public static int[] parseHexInts(byte[] data) {
        int[] newData = new int[5];
        String hex0 = String.format("%02X", data[0]);
        String hex1 = String.format("%02X", data[1]);
        String hex2 = String.format("%02X", data[2]);
        String hex3 = String.format("%02X", data[3]);
        String hex4 = String.format("%02X", data[4]);
        String hex5 = String.format("%02X", data[5]);
        String hex6 = String.format("%02X", data[6]);
        String hex7 = String.format("%02X", data[7]);
        String hex8 = String.format("%02X", data[8]);
        String hex9 = String.format("%02X", data[9]);
        String hex10 = String.format("%02X", data[10]);
        String hex11 = String.format("%02X", data[11]);
        String hex12 = String.format("%02X", data[12]);
        String hex13 = String.format("%02X", data[13]);
        String hex14 = String.format("%02X", data[14]);
        String hex15 = String.format("%02X", data[15]);
        String hex16 = String.format("%02X", data[16]);
        String hex17 = String.format("%02X", data[17]);
        String hex18 = String.format("%02X", data[18]);
        String hex19 = String.format("%02X", data[19]);
        newData[4] = Integer.parseInt(hex0, 16) + Integer.parseInt(hex1, 16) * 256 + Integer.parseInt(hex2, 16) * 256 * 256 + Integer.parseInt(hex3, 16) * 256 * 256 * 256;
        newData[3] = Integer.parseInt(hex4, 16) + Integer.parseInt(hex5, 16) * 256 + Integer.parseInt(hex6, 16) * 256 * 256 + Integer.parseInt(hex7, 16) * 256 * 256 * 256;
        newData[2] = Integer.parseInt(hex8, 16) + Integer.parseInt(hex9, 16) * 256 + Integer.parseInt(hex10, 16) * 256 * 256 + Integer.parseInt(hex11, 16) * 256 * 256 * 256;
        newData[1] = Integer.parseInt(hex12, 16) + Integer.parseInt(hex13, 16) * 256 + Integer.parseInt(hex14, 16) * 256 * 256 + Integer.parseInt(hex15, 16) * 256 * 256 * 256;
        newData[0] = Integer.parseInt(hex16, 16) + Integer.parseInt(hex17, 16) * 256 + Integer.parseInt(hex18, 16) * 256 * 256 + Integer.parseInt(hex19, 16) * 256 * 256 * 256;
        return newData;
    }

    /**
     * Reads the words at bytes 1-2 and 9-10 with no validity check.
     */
    public static int[] parseTwoPairs(byte[] data) {
        return new int[]{combineBytes(data[1], data[2]), combineBytes(data[9], data[10])};
    }

    /**
     * Reads six words in order: bytes 3-4, 5-6 and 7-8, then 11-12, 13-14 and 15-16, skipping
     * 9-10.
     */
    public static int[] parseSixValues(byte[] data) {
        return new int[]{combineBytes(data[3], data[4]), combineBytes(data[5], data[6]), combineBytes(data[7], data[8]), combineBytes(data[11], data[12]), combineBytes(data[13], data[14]), combineBytes(data[15], data[16])};
    }

    /**
     * Builds a 6-bit signed value: bits 0-2 of high go to bits 2-4, bits 6-7 of low go to bits
     * 0-1, and bit 3 of high acts as the sign, filling bits 5-7. Examples: (0x0F, 0xC0) gives 0xFF
     * = -1, and (0x03, 0x40) gives 13.
     */
    public static byte packBits(byte high, byte low) {
        int signBit = ((high & 8) << 4);
        return signBit > 0 ? (byte) ((high & 7) << 2 | 0xe0 | (low & 0xC0) >> 6) : (byte) ((high & 7) << 2 | signBit | (low & 0xC0) >> 6);
    }

    /**
     * Same result as value & 0xFF: 0x80 gives 128 and -1 gives 255.
     */
    public static int toUnsignedByte(byte value) {
        return (value & 0x80) > 0 ? (value & 0x7f) + 128 : value & 0x7f;
    }

    /**
     * Moves the low six bits to the top and drops the rest, so 0x3F gives 0xFC. decodeBits
     * reverses this for values from -32 to 31.
     */
    public static byte encodeSixBits(byte value) {
        return (byte) ((value & 0x3F) << 2);
    }

    /**
     * Bits 0-1 of high go to bits 6-7, and the high nibble of low goes to bits 2-5, leaving bits
     * 0-1 zero. Example: (1, 0xA0) gives 0x68.
     */
    public static byte packBytes(byte high, byte low) {
        return (byte) ((high & 3) << 6 | (low & 0xf0) >> 2);
    }

    /**
     * Only these three codes have a name; any other code returns null, so a caller must check
     * before building a path.
     */
    public static String getFileNameByCode(int code) {
        if (code == 41575) {
            return "RKeXECG.INF";
        }
        if (code == 41576) {
            return "RKeXECG.DAT";
        }
        if (code == 41577) {
            return "RKeXPM.DAT";
        }
        return null;
    }

    /**
     * Takes bits 2-6 as the value and bit 7 as the sign, extended over bits 5-7. For example, 0xFC
     * gives -1 and 0x80 gives -32.
     */
    public static byte decodeBits(byte value) {
        int signBit = value & 0x80;
        return signBit > 0 ? (byte) ((value & 0x7c) >> 2 | 0xe0) : (byte) ((value & 0x7c) >> 2 | signBit);
    }

    // Big-endian signed 16-bit value from two bytes
    public static int combineBytes(byte high, byte low) {
        // The arithmetic right shift carries the sign of high: (0xFF, 0xFE) gives -2 and (0x01,
        // 0x02) gives 258.
        return ((high << 24) & 0xff000000 | (low << 16) & 0x00ff0000) >> 16;
    }

    /**
     * The zero shift adds nothing, so this is b & 0xFF, from 0 to 255.
     */
    public static int byteValueUnsigned(byte b) {
        return (0x00 << 8) | (b & 0xff);
    }

    /**
     * Reads only byte 6, so any array shorter than 7 bytes throws.
     */
    public static boolean isFlagZero(byte[] data) {
        return data[6] == 0;
    }

    /**
     * Byte 0 is read before any length check, so an empty array throws rather than returning
     * false.
     */
    public static boolean isValidPacket(byte[] data) {
        if (data[0] == 0x5A) {
            if (data.length != 20) {
                return false;
            }
            // The two masks together require the low four bits of byte 19 to be zero; 0xC0 passes
            // and 0xC1 fails.
            if ((data[19] & 0x03) != 0 || (data[19] & 0x0C) != 0) {
                return false;
            }
        } else {
            if (data.length != 20) {
                return false;
            }
            // Without a 0x5A header the test falls on the low nibble of byte 0, since the 0xC0
            // added to it leaves those bits clear. 0x30 passes and 0x31 fails.
            byte b19 = (byte) (0xC0 + (data[0] & 0x0F));
            if ((b19 & 0x03) != 0 || (b19 & 0x0C) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Byte 7 supplies the upper 8 bits of the signed result.
     */
    public static int[] parseValueAt78(byte[] data) {
        return new int[]{decodeSignedShort(data[7], data[8])};
    }

    /**
     * Unsigned, 0 to 255, with no selector or validity check, unlike parseSpo2.
     */
    public static int[] parseValueAt17(byte[] data) {
        return new int[]{byteValueUnsigned(data[17])};
    }

    public static int[] parseValueAt18(byte[] data) {
        return new int[]{byteValueUnsigned(data[18])};
    }

    /**
     * Copies byte 16 alone into a new one-element array.
     */
    public static byte[] extractByte16(byte[] data) {
        return new byte[]{data[16]};
    }
}
