/*
 * Gson-mapped notification response: the shared status envelope plus a nullable list of
 * notifications with id, title, description and date-time, all strings.
 */
package com.galleza.mahadevapp.models

import com.google.gson.annotations.SerializedName

class NotificationModel {

    @SerializedName("ResponseCode")
    var responseCode: String? = null

    @SerializedName("Result")
    var result: String? = null

    @SerializedName("ResponseMsg")
    var responseMsg: String? = null

    @SerializedName("data")
    var data: ArrayList<DataBean>? = null

    class DataBean {

        @SerializedName("notiid")
        var notifId: String? = null

        @SerializedName("notititle")
        var notifTitle: String? = null

        @SerializedName("notidescription")
        var notifDescription: String? = null

        /**
         * Kept as the raw string from the JSON; no date parsing happens here.
         */
        @SerializedName("notidatetime")
        var notifDateTime: String? = null
    }
}
