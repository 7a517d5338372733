/*
 * Creates the app's ApiService once, when this object is first accessed, from a Retrofit built
 * against Utils.BASE_URL with a Gson converter. getClient caches the Retrofit it builds in
 * retrofitInstance.
 */
package com.ralleren.ivo.data.api

import com.ralleren.ivo.utils.Utils

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitBuilder {

    private var retrofitInstance : Retrofit? = null

    val apiService : ApiService = getClient(Utils.BASE_URL)!!.create(ApiService::class.java)

    private fun getClient(baseURL: String): Retrofit? {

        // A new client is built on every getClient call. Connect waits up to one minute, and reads
        // and writes up to 60 seconds each, before the call fails.
        val client = OkHttpClient.Builder()
            .connectTimeout(1, TimeUnit.MINUTES)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()

        if(retrofitInstance == null){
            retrofitInstance = Retrofit.Builder()
                .baseUrl(baseURL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build()
        }else {
            if(retrofitInstance?.baseUrl()!!.equals(baseURL)){
                // same base URL: keep the existing instance
            }else{
                retrofitInstance = Retrofit.Builder()
                    .baseUrl(baseURL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build()
            }
        }

        return retrofitInstance!!
    }
}
