/*
 * Login body; Gson sends these names as JSON keys, so device_id stays snake_case.
 */
package com.example.movieapp

data class LoginRequest(
    val email: String,
    val password: String,
    val device_id: String
)
