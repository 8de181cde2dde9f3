/*
 * Lists the .mp4 files in the app's external "movies" folder once, in onCreate, and shows the
 * empty text when there are none. Picking a file opens PlayerActivity, passing the file's absolute
 * path as the stream URL and a title made the same way the adapter makes it.
 */
package com.example.movieapp

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File

class DownloadedMoviesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_downloaded)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val recycler = findViewById<RecyclerView>(R.id.recyclerDownloaded)
        val tvEmpty  = findViewById<TextView>(R.id.tvEmpty)

        val moviesDir = File(getExternalFilesDir(null), "movies")
        // listFiles returns null when the folder does not exist, and that case falls back to an
        // empty list.
        val files = moviesDir.listFiles { f -> f.extension == "mp4" }?.toList() ?: emptyList()

        if (files.isEmpty()) {
            tvEmpty.visibility = View.VISIBLE
        } else {
            recycler.layoutManager = LinearLayoutManager(this)
            recycler.adapter = DownloadedAdapter(files) { file ->
                val intent = Intent(this, PlayerActivity::class.java)
                intent.putExtra("stream_url", file.absolutePath)
                intent.putExtra("title", file.nameWithoutExtension.replace("_", " "))
                startActivity(intent)
            }
            // Posting the focus request until after layout lets focus land on the list once its
            // rows exist.
            recycler.post { recycler.requestFocus() }
        }
    }
}
