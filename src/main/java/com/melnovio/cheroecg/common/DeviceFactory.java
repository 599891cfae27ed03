/*
 * Turns a scanned DeviceInfo into an EcgDevice when its advertised name is one of the two accepted
 * names and its manufacturer data under id 21059 fits that name. The data is read by fixed offset:
 * byte 0 is a flag code, byte 1 becomes plugState, and bytes 2 to 5 form a little-endian unsigned
 * number stored as dateCode text. create picks the parser by name. Only after a parser succeeds
 * does it copy connection state, id, battery and address from the scan, and any mismatch yields
 * null.
 */
package com.melnovio.cheroecg.common;

import android.content.Context;
import android.text.TextUtils;

import com.melnovio.cheroecg.bluetooth.scan.DeviceInfo;
import com.melnovio.cheroecg.bluetooth.EcgDevice;

public class DeviceFactory {


    private static int parseFlag(byte[] data)
    {
        byte[] b = new byte[1];
        System.arraycopy(data, 0, b, 0, 1);
        // Maps the first byte: 0x01 gives 1, 0x02 gives 0, and any other value gives -1, which
        // neither createHt nor createHe accepts.
        switch (b[0] & 0xff) {
            case 0x01: {
                return 0x01;
            }
            case 0x02: {
                return 0x00;
            }
            default:
                break;
        }

        return -1;
    }

    public static EcgDevice create(Context context, DeviceInfo device) {
        String name = device.getName();
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        EcgDevice result = null;
        if (name.equals("Chero-HT")) {
            result = createHt(context.getApplicationContext(), device);
        }else if (name.equals("Chero-HE")){
            result = createHe(context.getApplicationContext(), device);
        }
        if (null != result) {
            result.connState = device.getConnState();
            result.deviceId = device.getDeviceId();
            result.battery = device.getBattery();//电量
            result.address = device.getAddress();
        }
        return result;
    }

    private static EcgDevice createHe(Context context, DeviceInfo deviceDevice) {
        EcgDevice device = new EcgDevice();
        byte[] data = deviceDevice.getScanRecord().getManufacturerData(21059);
        if (data == null) {
            return null;
        }
        int flag = parseFlag(data);
        // This path accepts only flag 0, meaning a first byte of 0x02, while createHt takes only
        // 0x01, so one record never matches both.
        if (flag != 0x00) {
            return null;
        }
        device.flag = flag;

        int level = parseLevel(data);
        // Data shorter than 2 bytes has no level and is rejected here.
        if (level < 0) {
            return null;
        }
        device.plugState = level;
        // With fewer than 6 bytes parseTimestamp returns -1, so dateCode becomes "-1" and the
        // device is still returned.
        device.dateCode = String.valueOf(parseTimestamp(data));

        return device;
    }



    private static int parseLevel(byte[] data)
    {
        if (data.length < 2) {
            return -1;
        }
        byte[] b = new byte[1];
        System.arraycopy(data, 1, b, 0, 1);
        return b[0] & 0xff; //转化为int类型
    }

    private static long parseTimestamp(byte[] data)
    {
        if (data.length < 6) {
            return -1;
        }
        byte[] b = new byte[4];
        System.arraycopy(data, 2, b, 0, 4);
        return bytesToUnsignedInt(b);
    }

    // s是装有4个byte的byte数组
    // 按低字节序将4个byte转为unsigned int，java中int最高位为符号位，因此最终定义为long
    private static final long bytesToUnsignedInt(final byte[] s) {
        // Example: bytes 01 02 03 04 give 0x04030201 = 67305985, and four 0xFF bytes give
        // 4294967295, which fits only in a long.
        return ((long) (s[3] & 0xFF) << 24) + ((long) (s[2] & 0xFF) << 16)
                + ((long) (s[1] & 0xFF) << 8) + ((long) (s[0] & 0xFF));

    }

    private static EcgDevice createHt(Context context, DeviceInfo deviceDevice) {
        EcgDevice device = new EcgDevice();
        byte[] data = deviceDevice.getScanRecord().getManufacturerData(21059);
        if (data == null) {
            return null;
        }
        int flag = parseFlag(data);
        if (flag != 0x01) {
            return null;
        }
        device.flag = flag;

        int level = parseLevel(data);
        if (level < 0) {
            return null;
        }
        device.plugState = level;
        device.dateCode = String.valueOf(parseTimestamp(data));

        return device;
    }
}
