/*
 * Parses one payment-package record from JSON into string fields read through getters. Values are
 * fetched with get, so a missing key throws JSONException. The exception is printed, and the field
 * for that key and every field assigned after it stay null.
 */
package com.jalnolia.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentPackage {
    private String packageId;           //套餐号
    private String status;              //套餐状态
    private String time;                //支付时间
    private String payAmount;           //支付金额
    private String beginDate;           //服务期限起
    private String endDate;             //服务期限止
    private String payMethod;           //支付方式
    private String alipayNumber;        //支付宝交易号


    public PaymentPackage(String jsonObject) {
        try {
            JSONObject object = new JSONObject(jsonObject);
            this.status = (String) object.get("status");
            this.packageId = (String) object.get("packageID");
            this.payAmount = (String) object.get("payamount");
            // substring(0, 19) keeps the first 19 characters, which fits a value laid out as
            // yyyy-MM-dd HH:mm:ss, and drops anything after them, such as fractional seconds.
            this.time = object.get("time").toString().substring(0, 19);
            this.beginDate = object.get("packageBeginDate").toString().substring(0, 19);
            this.endDate = object.get("packageEndDate").toString().substring(0, 19);
            // The payment method is fixed text and is not read from the JSON.
            this.payMethod = "支付宝快捷支付";
            this.alipayNumber = (String) object.get("alpayNumber");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves every field null.
     */
    public PaymentPackage() {

    }

    public String getPackageId() {
        return packageId;
    }

    public String getStatus() {
        return status;
    }

    public String getTime() {
        return time;
    }

    public String getPayAmount() {
        return payAmount;
    }

    public String getBeginDate() {
        return beginDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getPayMethod() {
        return payMethod;
    }

    public String getAlipayNumber() {
        return alipayNumber;
    }
}
