package com.example.movieapp

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

    /** The one server address of the app; every API path, the FCM token and the update check hang below it. */
    var baseUrl = "https://api.example/movie_api/"

    private var retrofit: Retrofit? = null

    // Rebuilt when baseUrl has changed since the last call.
    private fun retrofit(): Retrofit {
        retrofit?.takeIf { it.baseUrl().toString() == baseUrl }?.let { return it }
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            // Callbacks run on the main thread, where they touch views.
            .callbackExecutor { android.os.Handler(android.os.Looper.getMainLooper()).post(it) }
            .build()
            .also { retrofit = it }
    }

    fun getInstance(): ApiService = retrofit().create(ApiService::class.java)

    fun getAuthApi(): AuthApiService = retrofit().create(AuthApiService::class.java)
}
