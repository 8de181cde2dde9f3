package com.example.movieapp

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * Paths resolve against the Retrofit base URL. Each method returns a Call that sends nothing until
 * it is executed or enqueued.
 */
interface AuthApiService {

    @POST("check_session.php")
    fun checkSession(@Body req: SessionCheckRequest): Call<SessionCheckResponse>

    // Register — create account
    @POST("register.php")
    fun register(@Body req: RegisterRequest): Call<AuthResponse>

    // Login
    @POST("login.php")
    fun login(@Body req: LoginRequest): Call<AuthResponse>

    // Send heartbeat while watching
    @POST("watch_ping.php")
    fun watchPing(@Body req: WatchPingRequest): Call<WatchPingResponse>

    // Get packages for payment screen
    @GET("get_packages.php")
    fun getPackages(): Call<List<Package>>

    // Create payment bill
    @POST("create_bill.php")
    fun createBill(@Body req: CreateBillRequest): Call<CreateBillResponse>
}
