/*
 * Gson-mapped registration response: the shared status envelope with one data object carrying a
 * user token and an OTP, both strings that stay null if absent.
 */
package com.galleza.mahadevapp.models

import com.google.gson.annotations.SerializedName

class RegisterModel {

    @SerializedName("ResponseCode")
    var responseCode: String? = null

    @SerializedName("Result")
    var result: String? = null

    @SerializedName("ResponseMsg")
    var responseMsg: String? = null

    @SerializedName("data")
    var data: DataBean? = null

    class DataBean {
        @SerializedName("usertoken")
        var userToken: String? = null

        @SerializedName("userotp")
        var userOTP: String? = null
    }
}
