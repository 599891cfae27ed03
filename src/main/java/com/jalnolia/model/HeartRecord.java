/*
 * One heart-rate report made of a time string, a lower and an upper bound, and the measured rate.
 * It is built either from separate values or from a JSON string.
 */
package com.jalnolia.model;

import org.json.JSONException;
import org.json.JSONObject;

public class HeartRecord {
    private String time;    //上报时间
    private int floor;      //心率下限
    private int upper;      //心率上限
    private int heart;      //心率

    public HeartRecord(String time, int floor, int upper, int heart) {
        setTime(time);
        setFloor(floor);
        setUpper(upper);
        setHeart(heart);
    }

    /**
     * Text that is not valid JSON is ignored silently, leaving time null and the three numbers at
     * zero.
     */
    public HeartRecord(String jsonObject) {
        try {
            JSONObject object = new JSONObject(jsonObject);
            setTime(object.optString("time"));
            // floor and upper are read as text and then parsed, so a JSON number 60 and a quoted
            // "60" both give 60.
            setFloor(Integer.parseInt(object.optString("floor")));
            setUpper(Integer.parseInt(object.optString("upper")));
            // heart becomes 0 when its key is absent.
            setHeart(object.optInt("heart"));
        } catch (JSONException e) {
        }
    }

    public int getFloor() {
        return floor;
    }

    public void setFloor(int floor) {
        this.floor = floor;
    }

    public int getUpper() {
        return upper;
    }

    public void setUpper(int upper) {
        this.upper = upper;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getHeart() {
        return heart;
    }

    public void setHeart(int heart) {
        this.heart = heart;
    }
}
