/*
 * A catalogue entry: only id and title are declared non-null, the rest nullable.
 */
package com.example.movieapp

data class Movie(
    val id: Int,
    val title: String,
    val genre: String? = null,
    val year: Int? = null,
    val description: String? = null,
    val poster_url: String? = null,
    val stream_url: String? = null,
    val type: String? = null,
    val subtitle_url: String? = null
)
