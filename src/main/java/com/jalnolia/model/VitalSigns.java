/*
 * One vital-signs reading made of a time, a minimum value and a heart rate. It is built either
 * from separate values or from a JSON string.
 */
package com.jalnolia.model;

import org.json.JSONException;
import org.json.JSONObject;

public class VitalSigns {
    private int minValue;
    private int heart;
    private String time;

    public VitalSigns(String time, int minValue, int heart) {
        setMinValue(minValue);
        setHeart(heart);
        setTime(time);
    }

    /**
     * Missing keys give 0 for the numbers and an empty string for time. Text that is not valid
     * JSON is ignored, leaving zeros and a null time.
     */
    public VitalSigns(String jsonObject) {
        try {
            JSONObject object = new JSONObject(jsonObject);

            setMinValue(object.optInt("minValue"));
            setHeart(object.optInt("heart"));
            setTime(object.optString("time"));
        } catch (JSONException e) {
        }
    }

    public int getMinValue() {
        return minValue;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public int getHeart() {
        return heart;
    }

    public void setHeart(int heart) {
        this.heart = heart;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
