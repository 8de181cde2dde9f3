/*
 * Holds a create-bill reply: a success flag plus an optional payment URL, bill code and message.
 */
package com.example.movieapp

data class CreateBillResponse(
    val success: Boolean,
    val payment_url: String? = null,
    val bill_code: String? = null,
    val message: String? = null
)
