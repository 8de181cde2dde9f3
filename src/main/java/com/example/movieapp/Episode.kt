/*
 * One episode of a series: season and number, title, stream URL, and optional description,
 * thumbnail and subtitles.
 */
package com.example.movieapp

data class Episode(
    val season: Int,
    val episode_number: Int,
    val title: String,
    val description: String? = null,
    val thumbnail_url: String? = null,
    val stream_url: String,
    val subtitle_url: String? = null
)
