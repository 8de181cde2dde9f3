/*
 * Binds a fixed list of files to rows showing a readable name and the size in megabytes. It marks
 * the focused row red so the list can be navigated by D-pad or keyboard, and it passes the tapped
 * file to onClick.
 */
package com.example.movieapp

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File

class DownloadedAdapter(
    private val files: List<File>,
    private val onClick: (File) -> Unit
) : RecyclerView.Adapter<DownloadedAdapter.ViewHolder>() {

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.tvDownloadedTitle)
        val tvSize: TextView  = view.findViewById(R.id.tvDownloadedSize)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_downloaded, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val file = files[position]
        // Underscores become spaces, so "My_Movie.mp4" shows as "My Movie".
        holder.tvTitle.text = file.nameWithoutExtension.replace("_", " ")
        // For example, 1,572,864 bytes shows as "1.5 MB".
        holder.tvSize.text  = "%.1f MB".format(file.length() / 1024.0 / 1024.0)

        holder.itemView.isFocusable = true
        // Each bind sets a new listener, which replaces the one left by the previous file on a
        // recycled view.
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            holder.itemView.setBackgroundColor(
                if (hasFocus) Color.parseColor("#E50914") else Color.TRANSPARENT
            )
        }

        holder.itemView.setOnClickListener { onClick(file) }
    }

    override fun getItemCount() = files.size
}
