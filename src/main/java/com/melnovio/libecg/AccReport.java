package com.melnovio.libecg;

import java.lang.reflect.Field;

/**
 * The accelerometer's activity report, as the native library reports it: value1 to value14.
 */
public class AccReport {
    public int value1;
    public int value2;
    public int value3;
    public int value4;
    public int value5;
    public int value6;
    public int value7;
    public int value8;
    public int value9;
    public int value10;
    public int value11;
    public int value12;
    public int value13;
    public int value14;

    /** A zeroed buffer, one int a field, for the native code to fill. */
    public int[] toArray() {
        // Every declared field counts, including static ones, so adding a field lengthens the
        // buffer, which is now 14.
        Field[] fields = this.getClass().getDeclaredFields();
        return new int[fields.length];
    }
}
