/*
 * Binds a fixed list of movies to item_movie rows, showing title, year and a poster loaded by
 * Glide. A tap on a row passes that row's movie to onClick.
 */
package com.example.movieapp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

class MovieAdapter(
    private val movies: List<Movie>,
    private val onClick: (Movie) -> Unit
) : RecyclerView.Adapter<MovieAdapter.ViewHolder>() {

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgPoster: ImageView = view.findViewById(R.id.imgPoster)
        val tvTitle: TextView    = view.findViewById(R.id.tvMovieTitle)
        val tvYear: TextView     = view.findViewById(R.id.tvMovieYear)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_movie, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val movie = movies[position]
        holder.tvTitle.text = movie.title
        // A movie with no year leaves the label empty.
        holder.tvYear.text  = movie.year?.toString() ?: ""
        if (!movie.poster_url.isNullOrEmpty()) {
            Glide.with(holder.itemView.context)
                .load(movie.poster_url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .into(holder.imgPoster)
        } else {
            // Recycled rows must be cleared, or a movie without a poster would show the previous
            // row's image.
            holder.imgPoster.setImageDrawable(null)
        }
        // Reset on every bind, so a tap always reports the movie currently in this row.
        holder.itemView.setOnClickListener { onClick(movie) }
    }

    override fun getItemCount() = movies.size
}
