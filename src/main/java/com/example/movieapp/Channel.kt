/*
 * Holds one channel's stream URL, display fields, key and header maps, and license settings that
 * default to empty strings.
 */
package com.example.movieapp

data class Channel(
    val name: String,
    val url: String,
    val logo: String,
    val group: String,
    val chNumber: String,
    val clearKeys: Map<String, String>,
    val headers: Map<String, String>,
    val tvgId: String = "",
    val widevineLicenseUrl: String = "",
    val licenseType: String = ""
)
