/*
 * Base type for the protocol parsers. A caller sets the listener and calls start. It then hands
 * the instance to a thread as a Runnable and pushes packets through feed. run decodes those
 * packets and reports each field through the listener.
 */
package com.melnovio.cheroecg.parser;

import com.melnovio.cheroecg.bluetooth.BluetoothPacket;

public abstract class EcgParser implements Runnable{
    protected ParserListener listener;
    public abstract void start();

    public abstract void feed(BluetoothPacket data);

    /**
     * stop and reset do nothing here. The subclasses override them to end or rewind their run
     * loop.
     */
    public void stop() {

    }

    public void reset() {

    }

    public void setListener(ParserListener listener) {
        this.listener = listener;
    }

    
    public interface ParserListener {

        void onTemperature(float leadOff, float skin, boolean isEcgTemp);

        void onMotion(int x, int y, int z);

        void onEcgSequence(boolean hasDif, int preNum, int num);

        void onBattery(byte[] values);

        void onRawEcg(int data);

        void onGsSequence(boolean hasDif, int preNum, int num);

        void onError();

        void onHeartRate(int ht);

        void onSignalQuality(int quality);

        void onCommand(int cmd);
    }
}
