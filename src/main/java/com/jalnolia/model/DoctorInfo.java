/*
 * Parses a doctor profile from a JSON string into fourteen string fields and exposes nine of them
 * through getters. Most fields are read with opt and cast to String. When the text is not valid
 * JSON, the error is printed and every field stays null.
 */
package com.jalnolia.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DoctorInfo implements Serializable {
    private String levelTitle;          //职称
    private String doctorName;          //真实姓名
    private String accountCode;        //医生工作证号
    private String hospital;            //所在医院
    private String departmentPhoneNumber;//科室电话
    private String doctorLevel;           //医生等级
    private String userName;            //用户昵称
    private String mobileNumber;        //手机号码
    private String photo;               //头像地址
    private String department;          //科室名称
    private String hospitalAddress;     //医院地址
    private String workTime;            //出诊时间
    private String experience;           //从业经验
    private String good;                //擅长


    public DoctorInfo(String jsonObject) {
        try {
            JSONObject object = new JSONObject(jsonObject);
            // opt returns null for a missing key, so a field read this way stays null when its key
            // is absent.
            this.levelTitle = (String) object.opt("levelTitle");
            this.doctorName = (String) object.opt("doctorName");
            // String concatenation accepts either a number or a string here; a missing key gives
            // the four-letter text "null" rather than a null reference.
            this.accountCode = object.opt("accountCode") + "";
            this.hospital = (String) object.opt("hospital");
            this.departmentPhoneNumber = (String) object.opt("departmentPhoneNumber");
            this.doctorLevel = object.opt("doctorLevel") + "";
            this.userName = (String) object.opt("userName");
            this.mobileNumber = (String) object.opt("mobileNumber");
            // photo falls back to an empty string when the key is absent.
            this.photo = object.optString("photo", "");
            this.department = (String) object.opt("department");
            this.hospitalAddress = (String) object.opt("hospitalAddress");
            this.workTime = (String) object.opt("workTime");
            this.experience = (String) object.opt("experience");
            this.good = (String) object.opt("good");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getDoctorName() {
        return doctorName;
    }

    public String getLevelTitle() {
        return levelTitle;
    }

    public String getHospital() {
        return hospital;
    }

    public String getPhoto() {
        return photo;
    }

    public String getDepartment() {
        return department;
    }

    public String getHospitalAddress() {
        return hospitalAddress;
    }

    public String getWorkTime() {
        return workTime;
    }

    public String getGood() {
        return good;
    }

    public String getExperience() {
        return experience;
    }
}
