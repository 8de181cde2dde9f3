/*
 * Retrofit endpoints for fetching the movie list and, by movie id, that movie's episodes.
 */
package com.example.movieapp

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface ApiService {
    @GET("get_movies.php")
    fun getMovies(): Call<List<Movie>>

    @GET("get_episodes.php")
    fun getEpisodes(@Query("movie_id") movieId: Int): Call<EpisodesResponse>
}
