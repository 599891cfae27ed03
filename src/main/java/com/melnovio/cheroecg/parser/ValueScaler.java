package com.melnovio.cheroecg.parser;

public class ValueScaler {
    /**
     * change the accuracy to 0.01℃
     */
    public static final float scale(float value) {
        // 温度的实际显示等于 传过来的温度值/100
        return value / 100.0f;
    }
}
