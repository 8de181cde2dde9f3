/*
 * StubServer answers success false when the ping's token matches no account.
 */
package com.example.movieapp

data class WatchPingResponse(
    val success: Boolean = false
)
