package com.example.movieapp

// ─── Response Models ────────────────────────────────────────────────────────

data class AuthResponse(
    val success: Boolean,
    val message: String? = null,
    val token: String? = null,
    val user_name: String? = null,
    val has_subscription: Boolean = false,
    val sub_end_date: String? = null,
    val sub_package: String? = null
)
