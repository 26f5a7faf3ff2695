/*
 * A Gson-filled login reply; it has only getters, so every value comes from deserialization.
 */
package com.chat.android.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of /api/Login and /api/VerifyMsisdn. Name and Status are Base64; errNum "0" = OK.
 */
public class SCLoginModel {

    private String errNum;
    @SerializedName("Name")
    private String name;
    @SerializedName("Status")
    private String status;
    private String loginCount;
    /**
     * Without an annotation, the field name itself must match the JSON key.
     */
    private String _id;

    public String getErrNum() {
        // A missing errNum reads as "", so a check against "0" fails instead of throwing.
        return errNum == null ? "" : errNum;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public String getLoginCount() {
        return loginCount;
    }

    public String get_id() {
        return _id;
    }
}
