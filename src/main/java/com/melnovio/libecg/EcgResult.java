package com.melnovio.libecg;

/**
 * One result of the ECG analysis: its type, value1 to value17, and the samples it carries.
 */
public class EcgResult {

    /** The most samples one result carries. */
    public static final int MAX_DATA = 256;

    public int type;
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
    public int value15;
    public int value16;
    public int value17;
    public int dataCount;
    /**
     * The array always has MAX_DATA entries; dataCount says how many hold samples.
     */
    public int[] data = new int[MAX_DATA];

    /**
     * A zeroed buffer for the native analysis: the type, value1 to value17 and the sample count
     * (19 ints), then up to MAX_DATA samples.
     */
    public int[] toArray() {
        // The length is fixed at 19 + 256 = 275 ints, so it must be changed by hand if fields are
        // added.
        return new int[19 + MAX_DATA];
    }
}
