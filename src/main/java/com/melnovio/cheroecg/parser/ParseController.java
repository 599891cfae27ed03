/*
 * Connects a protocol parser to the ECG filter. startParser picks a parser by version and posts
 * its blocking run loop to the handler, and feedData passes packets to it. Parser callbacks feed
 * motion and interpolated ECG points into the filter, and battery values go to the messenger.
 * Filter results come back through the FilterListener methods and go out through the EcgManager
 * messenger. feedData does nothing until startParser has created a parser.
 */
package com.melnovio.cheroecg.parser;

import android.os.Handler;

import com.melnovio.cheroecg.EcgManager;
import com.melnovio.cheroecg.common.FileLogger;
import com.melnovio.cheroecg.model.BlockData;
import com.melnovio.cheroecg.model.SignalData;
import com.melnovio.cheroecg.parser.filter.EcgFilter;
import com.melnovio.cheroecg.parser.filter.FilterListener;

public class ParseController extends FilterListener implements EcgParser.ParserListener{


    private Handler handler;
    private EcgParser parser;
    private EcgFilter ecgFilter;
    private int lastValue;
    private int signalQuality;
    private boolean reverse;

    public ParseController(Handler handler){
        this.handler = handler;
        // 初始化心电滤波器
        ecgFilter = new EcgFilter();
        ecgFilter.setListener(this);
    }

    public void pause() {
        // 重置解析器
        parser.reset();
        // 告诉ECG滤波器，要暂停工作了
        ecgFilter.pause();
    }

    
    @Override
    public void onTemperature(float leadOff, float skin, boolean isEcgTemp) {
    }


    /**
     * A parser is created only when none exists, so repeat calls do nothing until stop clears it.
     * Versions below 6 get ParserV2, and 6 and above get ParserV3. start must set running before
     * the handler runs the loop, or run would return at once.
     */
    public void startParser(int version) {
        if (parser == null) {
            String text;
            if (version < 6) {
                text ="now use parser version 2";
                parser = new ParserV2();
            } else {
                text ="now use parser version 3";
                parser = new ParserV3();
            }
            FileLogger.error(text);
            parser.setListener(this);
            parser.start();
            // 开启解析工作
            handler.post(parser);
        }
    }



    @Override
    public void onMotion(int x, int y, int z) {
        if (ecgFilter != null) {
            ecgFilter.addMotion(x, y, z);
        }
    }



    @Override
    public void onBlockData(BlockData blockData) {
        EcgManager.getInstance().getMessenger().sendBlockData(blockData);
    }

    @Override
    public void onSignal(SignalData signal) {
        EcgManager.getInstance().getMessenger().sendSignal(signal);
    }

    
    public void feedData(com.melnovio.cheroecg.bluetooth.BluetoothPacket data) {
        if (parser != null) {
            parser.feed(data);
        }
    }


    @Override
    public void onEcgSequence(boolean hasDif, int preNum, int num) {


    }

    @Override
    public void onBattery(byte[] values) {

        EcgManager.getInstance().getMessenger().sendBattery(values[0]);

    }

    
    /**
     * The parser is stopped before it is dropped so its run loop can end. Removing all handler
     * callbacks also discards a posted run that has not started yet.
     */
    public void stop() {
        parser.stop();
        ecgFilter.stop();
        parser = null;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Each sample becomes two filter points: the midpoint with the previous sample, then the
     * sample itself. For example, lastValue 100 and data 200 add 150, then 200. lastValue starts
     * at 0, so the first midpoint is half the first sample.
     */
    @Override
    public void onRawEcg(int data) {
        if (ecgFilter != null) {
            // 取线性内插值
            int temp = (lastValue + data) / 2;
            boolean r = reverse;
            ecgFilter.addPoint(temp, signalQuality, r ? 1 : 0);
            ecgFilter.addPoint(data, signalQuality, r ? 1 : 0);
            lastValue = data;
        }
    }

    @Override
    public void onGsSequence(boolean hasDif, int preNum, int num) {

    }

    @Override
    public void onError() {

    }

    @Override
    public void onHeartRate(int ht) {

    }

    /**
     * The stored quality is attached to every point that onRawEcg passes to the filter, until the
     * next report replaces it.
     */
    @Override
    public void onSignalQuality(int quality) {
        this.signalQuality = quality;
    }

    @Override
    public void onCommand(int cmd) {

    }

    @Override
    public void notifyHeartRate(int value) {
        EcgManager.getInstance().getMessenger().sendHeartRate(value);
    }
}
