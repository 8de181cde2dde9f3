/*
 * Register body; StubServer rejects it when email or password is empty, or the email exists.
 */
package com.example.movieapp

data class RegisterRequest(
    val name: String,
    val email: String,
    val password: String,
    val device_id: String
)
