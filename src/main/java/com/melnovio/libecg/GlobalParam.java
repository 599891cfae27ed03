/*
 * Holds sixteen integer parameters that LibECG.setParam flattens with toArray, param1 first, and
 * passes to the native setGlobalParam.
 */
package com.melnovio.libecg;

import java.lang.reflect.Field;

public class GlobalParam {
    public int param1;
    public int param2;
    public int param3;
    public int param4;
    public int param5;
    public int param6;
    public int param7;
    public int param8;
    public int param9;
    public int param10;
    public int param11;
    public int param12;
    public int param13;
    public int param14;
    public int param15;
    public int param16;

    public int[] toArray() {
        Class<?> clazz = this.getClass();
        Field[] fields = clazz.getDeclaredFields();
        // The length is the count of declared fields, so the sixteen fixed-index writes below need
        // at least sixteen declared fields, and a seventeenth field would only add a trailing
        // zero.
        int[] values = new int[fields.length];

        values[0] = param1;
        values[1] = param2;
        values[2] = param3;
        values[3] = param4;
        values[4] = param5;
        values[5] = param6;
        values[6] = param7;
        values[7] = param8;
        values[8] = param9;
        values[9] = param10;
        values[10] = param11;
        values[11] = param12;
        values[12] = param13;
        values[13] = param14;
        values[14] = param15;
        values[15] = param16;

        return values;
    }
}
