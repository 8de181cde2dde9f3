/*
 * StubServer accepts a ping whenever the token belongs to an account, whatever the device.
 */
package com.example.movieapp

data class WatchPingRequest(
    val token: String,
    val videoTitle: String,
    val resumePositionSec: Long,
    val category: String,
    val totalDurationSec: Long
)
