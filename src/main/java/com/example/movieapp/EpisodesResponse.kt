/*
 * A server reply holding a success flag and a list of episodes.
 */
package com.example.movieapp

data class EpisodesResponse(
    val success: Boolean,
    val episodes: List<Episode> = emptyList()
)
