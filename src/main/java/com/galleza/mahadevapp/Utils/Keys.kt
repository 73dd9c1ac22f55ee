package com.galleza.mahadevapp.Utils

import android.net.Uri

//shared preferences keys
var keyIsUserLogin = "IsUserLogin"
var keyUserToken = "userToken"
var keyNewNotif = "newNotif"
var keyProdItemPosition = "prodItemPosition"

//sender code
var senderCode = "DEMOSB"

//content provider keys
var CONTENT_AUTHORITY = "com.galleza.mahadevapp.sync"
/**
 * Computed once when the file is first loaded; later reassigning CONTENT_AUTHORITY does not change
 * this URI.
 */
val BASE_CONTENT_URI: Uri = Uri.parse("content://$CONTENT_AUTHORITY")

//Notification ID
val NOTIF_ID=11
