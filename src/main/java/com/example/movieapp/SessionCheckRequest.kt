/*
 * StubServer deems a session valid only when token and device_id both match the latest login.
 */
package com.example.movieapp

data class SessionCheckRequest(
    val token: String,
    val device_id: String
)
