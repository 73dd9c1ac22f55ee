/*
 * Holds the server base URL, the relative endpoint paths used by ServiceGenerator, and the JSON
 * field names read from requests and responses. It also has a connectivity check. The paths only
 * make sense combined with baseUrl, and the key strings must match the server's field names
 * exactly, including case.
 */
package com.galleza.mahadevapp.retrofitClient

import android.content.Context
import android.net.ConnectivityManager

/**
 * The trailing slash keeps the last path segment when relative endpoints are resolved against this
 * URL.
 */
const val baseUrl = "https://appserver.example/storefront/"

/**
 * Paths have no leading slash; one would resolve against the host root and drop the base URL's
 * path segments.
 */
const val getCategory = "mahadevapi/nb_category.php"
const val getRegister = "mahadevapi/register.php"
const val verifyUser = "mahadevapi/verify-user.php"
const val sendOtp = "mahadevapi/sendotp.php"
const val login = "mahadevapi/login.php"
const val getNotification = "mahadevapi/nb_notification.php"
const val getNews = "mahadevapi/nb_news.php"

const val API_SHARE_LINK = "sharelink"
const val API_RATE_WA_NO = "ratewhatsappno"
const val API_RATE_PDF = "ratepdf"
const val API_CAT_TOTAL_PROD = "totalprd"
const val API_CAT_ALL_PROD = "allproducts"
const val API_PROD_PRICE = "productprice"
const val API_PROD_NAME = "productname"
const val API_CAT_PID = "pid"
const val API_CAT_TITLE = "cattitle"
const val API_CAT_ID = "catid"
const val API_DATA = "data"
/**
 * These response keys are capitalized, unlike the lowercase data keys, so lookups must use them
 * verbatim.
 */
const val API_RESULT = "Result"
const val API_RESP_MSG = "ResponseMsg"
const val API_RESP_CODE = "ResponseCode"
const val API_CALL_NO = "callno"
const val API_WA_NO = "whatsappno"
const val API_LAST_CHANGE = "lastchange"
const val API_REG_USER_TOKEN = "usertoken"
const val API_REG_USER_OTP = "userotp"

const val API_NOTIF_TITLE = "notititle"
const val API_NOTIF_DESC = "notidescription"
const val API_NOTIF_DATETIME = "notidatetime"
const val API_NOTIF_ID = "notiid"

const val API_NEWS_TITLE = "newstitle"
const val API_NEWS_ID = "newsid"

fun isNetworkAvailable(
    context: Context
): Boolean {
    val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetworkInfo = connectivityManager.activeNetworkInfo
    // Returns false when there is no active network at all, and true only when the active one
    // reports being connected.
    return activeNetworkInfo != null && activeNetworkInfo.isConnected
}
