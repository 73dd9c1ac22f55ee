/*
 * Gson-mapped news response: the shared status envelope plus a nullable list of news items, each
 * holding only an id and a title as strings.
 */
package com.galleza.mahadevapp.models

import com.google.gson.annotations.SerializedName

class NewsModel {

    @SerializedName("ResponseCode")
    var responseCode: String? = null

    @SerializedName("Result")
    var result: String? = null

    @SerializedName("ResponseMsg")
    var responseMsg: String? = null

    @SerializedName("data")
    var data: ArrayList<DataBean>? = null

    class DataBean {

        @SerializedName("newsid")
        var newsId: String? = null

        @SerializedName("newstitle")
        var newsTitle: String? = null
    }
}
