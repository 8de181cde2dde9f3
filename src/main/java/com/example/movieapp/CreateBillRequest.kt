/*
 * Holds the token, device id and package id sent to create a bill.
 */
package com.example.movieapp

data class CreateBillRequest(
    val token: String,
    val device_id: String,
    val package_id: Int
)
