/*
 * Carries the result of a login call as Gson reads it from JSON: a status flag, a message, a
 * session token and two string lists, each read and replaced only through its own getter and
 * setter.
 */
package com.melretia.fddfusync.gbrone.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LoginModel {

    @SerializedName("Status")
    @Expose
    private boolean Status;
    @SerializedName("Message")
    @Expose
    private String Message;
    @SerializedName("SToken")
    @Expose
    private String SToken;
    /**
     * Both lists start as null and stay null when the response omits their key, so callers have to
     * check for null before iterating.
     */
    @SerializedName("PhoneModels")
    @Expose
    private List<String> PhoneModels = null;
    @SerializedName("WifiMACs")
    @Expose
    private List<String> WiFiMACs = null;

    public boolean isStatus() {
        return Status;
    }

    public void setStatus(boolean status) {
        Status = status;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public String getSToken() {
        return SToken;
    }

    public void setSToken(String SToken) {
        this.SToken = SToken;
    }

    public List<String> getPhoneModels() {
        return PhoneModels;
    }

    public void setPhoneModels(List<String> phoneModels) {
        PhoneModels = phoneModels;
    }

    public List<String> getWiFiMACs() {
        return WiFiMACs;
    }

    public void setWiFiMACs(List<String> wiFiMACs) {
        WiFiMACs = wiFiMACs;
    }

}
