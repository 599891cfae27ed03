/*
 * Wraps the UI handler given at init and turns each device or parser event into a Message with its
 * own what code. Small ints such as the sample, the argument and the heart rate travel in arg1.
 * Objects, flags, battery, level and value travel boxed in obj, so the receiver must read the
 * field that matches each code. Every method does nothing when the handler is null, so events sent
 * then are dropped, not queued. Messages are delivered later on the handler's looper, in the order
 * they were sent.
 */
package com.melnovio.cheroecg;

import android.os.Handler;
import android.os.Message;

import com.melnovio.cheroecg.bluetooth.EcgDevice;
import com.melnovio.cheroecg.model.BlockData;
import com.melnovio.cheroecg.model.EcgPacket;
import com.melnovio.cheroecg.model.EcgResult;
import com.melnovio.cheroecg.model.SignalData;

public class EcgMessenger {
    private Handler handler;

    public EcgMessenger(Handler handler) {
        this.handler = handler;
    }

    public void requestStatus() {
        if (handler != null) {
            handler.sendEmptyMessage(0x201);
        }
    }

    /**
     * The int goes in arg1, not obj, under 0x100, so no boxing is needed.
     */
    public void sendArg(int arg) {
        if (handler != null) {
            Message msg = Message.obtain();
            msg.what = 0x100;
            msg.arg1 = arg;
            handler.sendMessage(msg);
        }
    }

    public void sendResult(EcgResult result) {
        if (handler != null) {
            Message msg = Message.obtain();
            msg.what = 0x304;
            msg.obj = result;
            handler.sendMessage(msg);
        }
    }

    public void sendPacket(EcgPacket packet) {
        if (handler != null) {
            Message msg = Message.obtain();
            msg.what = 0x303;
            msg.obj = packet;
            handler.sendMessage(msg);
        }
    }

    public void sendDevice(EcgDevice device) {
        if (handler != null) {
            Message msg = Message.obtain();
            msg.what = 0x101;
            msg.obj = device;
            handler.sendMessage(msg);
        }
    }

    /**
     * The boolean is autoboxed into obj under 0x601, so the receiver casts to Boolean. sendEnabled
     * uses the same form under 0x602.
     */
    public void sendFlag(boolean flag) {
        if (handler != null) {
            Message msg = Message.obtain();
            msg.what = 0x601;
            msg.obj = flag;
            handler.sendMessage(msg);
        }
    }

    public void sendStop() {
        if (handler != null) {
            handler.sendEmptyMessage(0x203);
        }
    }

    public void sendEnabled(boolean enabled) {
        if (handler != null) {
            Message msg = Message.obtain();
            msg.what = 0x602;
            msg.obj = enabled;
            handler.sendMessage(msg);
        }
    }

    /**
     * The level is boxed into obj under 0x501, unlike sendSample, which uses arg1.
     */
    public void sendLevel(int level) {
        if (handler != null) {
            Message msg = Message.obtain();
            msg.what = 0x501;
            msg.obj = level;
            handler.sendMessage(msg);
        }
    }

    public void sendPause() {
        if (handler != null) {
            handler.sendEmptyMessage(0x202);
        }
    }

    public void sendSample(int sample) {
        if (handler != null) {
            Message msg = Message.obtain();
            msg.what = 0x302;
            msg.arg1 = sample;
            handler.sendMessage(msg);
        }
    }

    public void sendConnect() {
        if (handler != null) {
            handler.sendEmptyMessage(0x103);
        }
    }

    public void sendValue(int value) {
        if (handler != null) {
            Message msg = Message.obtain();
            msg.what = 0x401;
            msg.obj = value;
            handler.sendMessage(msg);
        }
    }

    /** A block of filtered samples, in obj under 0x305. */
    public void sendBlockData(BlockData blockData) {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(0x305, blockData));
        }
    }

    /** The signal quality, in obj under 0x306. */
    public void sendSignal(SignalData signal) {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(0x306, signal));
        }
    }

    /** The battery level, boxed in obj under 0x502, like sendLevel. */
    public void sendBattery(byte battery) {
        if (handler != null) {
            // The byte is sign-extended before boxing, so a raw 0xC8 arrives as -56, not 200.
            handler.sendMessage(handler.obtainMessage(0x502, (int) battery));
        }
    }

    /** The heart rate in arg1 under 0x402. */
    public void sendHeartRate(int heartRate) {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(0x402, heartRate, 0));
        }
    }
}
