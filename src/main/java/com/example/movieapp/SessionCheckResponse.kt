/*
 * For an invalid session, StubServer's answer carries only valid and message.
 */
package com.example.movieapp

data class SessionCheckResponse(
    val valid: Boolean,
    val has_subscription: Boolean = false,
    val sub_end_date: String? = null,
    val message: String? = null
)
