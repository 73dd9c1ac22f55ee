/*
 * Holds a JSON reply read through Gson: each field takes the key named in its SerializedName, and
 * data stays an untyped JsonElement.
 */
package com.galleza.mahadevapp.models

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * The reply of verify-user.php and sendotp.php.
 */
class OTPModel {

    @SerializedName("ResponseCode")
    var responseCode: String? = null

    @SerializedName("Result")
    var result: String? = null

    @SerializedName("ResponseMsg")
    var responseMsg: String? = null

    @SerializedName("data")
    var data: JsonElement? = null
}
