/*
 * Declares the server API as a Retrofit interface in which every call is a JSON POST to a path
 * constant from UrlEndPoints. Request bodies are caller-built JsonObjects serialized by the Gson
 * converter, and each method returns an unstarted Call that the caller must execute or enqueue.
 */
package com.galleza.mahadevapp.retrofitClient

import com.galleza.mahadevapp.models.CategoryModel
import com.galleza.mahadevapp.models.LoginModel
import com.galleza.mahadevapp.models.NewsModel
import com.galleza.mahadevapp.models.NotificationModel
import com.galleza.mahadevapp.models.OTPModel
import com.galleza.mahadevapp.models.RegisterModel
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface ServiceGenerator {

    /**
     * The path must be a compile-time constant to appear in the annotation, which is why the
     * endpoints are const vals; this call, like getNotification and getNews, posts no body.
     */
    @Headers("Content-Type: application/json")
    @POST(getCategory)
    fun getCategory(): Call<CategoryModel>

    /**
     * The field names inside data are entirely up to the caller; nothing here checks them.
     */
    @Headers("Content-Type: application/json")
    @POST(getRegister)
    fun doRegister(
        @Body data: JsonObject
    ): Call<RegisterModel>

    /**
     * verifyUser and sendOtp both decode their responses into OTPModel.
     */
    @Headers("Content-Type: application/json")
    @POST(verifyUser)
    fun verifyUser(
        @Body data: JsonObject
    ): Call<OTPModel>

    @Headers("Content-Type: application/json")
    @POST(sendOtp)
    fun sendOtp(
        @Body data: JsonObject
    ): Call<OTPModel>

    @Headers("Content-Type: application/json")
    @POST(login)
    fun login(
        @Body data: JsonObject
    ): Call<LoginModel>

    @Headers("Content-Type: application/json")
    @POST(getNotification)
    fun getNotification(): Call<NotificationModel>

    @Headers("Content-Type: application/json")
    @POST(getNews)
    fun getNews(): Call<NewsModel>
}
