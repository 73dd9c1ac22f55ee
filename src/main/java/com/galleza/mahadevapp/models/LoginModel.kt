/*
 * Gson-mapped login response: the same code, result and message envelope as the other models, with
 * one data object holding a share link, a rate PDF field and contact numbers. Absent keys stay
 * null.
 */
package com.galleza.mahadevapp.models

import com.google.gson.annotations.SerializedName

class LoginModel {

    @SerializedName("ResponseCode")
    var responseCode: String? = null

    @SerializedName("Result")
    var result: String? = null

    @SerializedName("ResponseMsg")
    var responseMsg: String? = null

    /**
     * A single object here, not a list as in the category and news models.
     */
    @SerializedName("data")
    var data: DataBean? = null

    class DataBean {
        @SerializedName("sharelink")
        var shareLink: String? = null

        @SerializedName("ratepdf")
        var ratePdf: String? = null

        @SerializedName("whatsappno")
        var whatsappNo: String? = null

        @SerializedName("ratewhatsappno")
        var rateWhatsappNo: String? = null

        @SerializedName("callno")
        var callNo: String? = null
    }
}
