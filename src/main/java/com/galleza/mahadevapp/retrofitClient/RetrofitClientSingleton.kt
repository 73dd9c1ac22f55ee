/*
 * Builds a new Retrofit implementation of ServiceGenerator for a given base URL on every call;
 * nothing is cached. Responses are decoded with Gson, and the underlying OkHttp client gets long
 * fixed timeouts.
 */
package com.galleza.mahadevapp.retrofitClient

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

class RetrofitClientSingleton {

    companion object {

        val TAG = RetrofitClientSingleton::class.java.simpleName

        /**
         * Retrofit rejects a base URL that does not end in "/", and the relative endpoint paths
         * are resolved against it.
         */
        fun getInstance(baseurl: String): ServiceGenerator {
            val interceptor = HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY)
            val clientBuilder = OkHttpClient.Builder()
            // Read, connect and write timeouts are each three minutes, so a stalled call can block
            // that long before failing.
            clientBuilder.readTimeout(3, TimeUnit.MINUTES)
            clientBuilder.connectTimeout(3, TimeUnit.MINUTES)
            clientBuilder.writeTimeout(3, TimeUnit.MINUTES)
            val client = clientBuilder.build()
            return Retrofit.Builder()
                .baseUrl(baseurl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build()
                .create(ServiceGenerator::class.java)
        }
    }
}
