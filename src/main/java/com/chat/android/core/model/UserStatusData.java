/*
 * Gson fills this profile reply; the fields have no setters, so all values come from
 * deserialization. The annotations map each field to the server's capitalized key.
 */
package com.chat.android.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of /api/getUserInfo and /api/updateuser. user_active_status: 0 profile to fill,
 * 1 waiting for the admin's approval, 2 approved.
 */
public class UserStatusData {

    @SerializedName("Name")
    private String name;
    @SerializedName("DOB")
    private String dob;
    @SerializedName("Email")
    private String email;
    @SerializedName("State")
    private String state;
    @SerializedName("Area")
    private String area;
    /**
     * The SerializedName values are the JSON keys, so renaming the Java field keeps parsing
     * intact, while changing the annotation stops that value from being read.
     */
    @SerializedName("IC_image")
    private String icImage;
    @SerializedName("Payment_Receipt")
    private String paymentReceipt;
    /**
     * This is an int, so a missing key reads as 0, the same as a profile still to fill.
     */
    @SerializedName("user_active_status")
    private int userActiveStatus;

    public String getName() {
        return name;
    }

    public String getDOB() {
        return dob;
    }

    public String getEmail() {
        return email;
    }

    public String getState() {
        return state;
    }

    public String getArea() {
        return area;
    }

    public String getIC_image() {
        return icImage;
    }

    public String getPayment_Receipt() {
        return paymentReceipt;
    }

    public int getUser_active_status() {
        return userActiveStatus;
    }
}
