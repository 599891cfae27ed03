/*
 * Heart rate and variability; toArray returns a zeroed buffer with one slot per declared field,
 * which LibECG passes to appGetHeartRate and reads back into both fields.
 */
package com.melnovio.libecg;

import java.lang.reflect.Field;

public class HeartRateInfo {
    public int heartRate;
    public int variability;

    public int[] toArray() {
        Class<?> clazz = this.getClass();
        Field[] fields = clazz.getDeclaredFields();
        int[] values = new int[fields.length];

        return values;
    }
}
