package com.melnovio.libecg;

import java.lang.reflect.Field;

/**
 * Respiration, as the native library reports it: value1 to value7.
 */
public class RespiratoryInfo {
    public int value1;
    public int value2;
    public int value3;
    public int value4;
    public int value5;
    public int value6;
    public int value7;

    /** A zeroed buffer, one int a field, for the native code to fill. */
    public int[] toArray() {
        // The buffer has seven ints, one per field; adding a field changes the length.
        Field[] fields = this.getClass().getDeclaredFields();
        return new int[fields.length];
    }
}
