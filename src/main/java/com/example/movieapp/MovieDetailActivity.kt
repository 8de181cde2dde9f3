/*
 * Shows one title's details from intent extras and plays it from a local copy when one exists,
 * otherwise from the stream URL. For single movies on non-TV devices, it also lets the user
 * download or delete that local copy through DownloadService. Progress reaches the screen through
 * a broadcast receiver that is registered only between onResume and onPause and filtered by title.
 * onCreate and onResume also read DownloadService's static state to recover a download that
 * started or ended while no receiver was listening. For series, the play and download buttons are
 * hidden, and episodes are fetched with Retrofit into an inner adapter that adds a season header
 * whenever the season changes.
 */
package com.example.movieapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import java.io.File

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MovieDetailActivity : AppCompatActivity() {

    private lateinit var btnDownload: Button
    private lateinit var btnDetailPlay: Button
    private lateinit var progressDownload: ProgressBar
    private lateinit var tvDownloadStatus: TextView

    /**
     * Assigned in onCreate before any listener can run, which is what the later !! uses rely on.
     * The path comes from the sanitised title, so titles that sanitise to the same name share one
     * file.
     */
    private var localFile: File? = null
    /**
     * Key that links this screen to DownloadService: it is compared with each broadcast's
     * EXTRA_TITLE and with DownloadService.downloadingTitle. It is empty when the extra is
     * missing.
     */
    private var movieTitle = ""
    private var movieType = "movie"
    private var movieSubtitleUrl = ""
    /**
     * Defaults to 0 when the extra is absent, and is then sent as is to getEpisodes.
     */
    private var movieId = 0
    /**
     * Mirrors the download button's focus so that updateDownloadButton can choose the focused
     * tint.
     */
    private var isDownloadFocused = false

    // Series layout
    private var layoutEpisodes: LinearLayout? = null
    /**
     * Nullable, and every use goes through ?., so if a view is missing its step is skipped instead
     * of crashing.
     */
    private var progressEpisodes: ProgressBar? = null
    private var rvEpisodes: RecyclerView? = null

    /**
     * Evaluated once, on first use in onCreate. It is true on leanback devices, where the download
     * button is hidden.
     */
    private val isTv: Boolean by lazy { packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK) }

    /**
     * Drops broadcasts that carry no title or another title's title, so only the screen for the
     * matching movie reacts.
     */
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val title = intent.getStringExtra(DownloadService.EXTRA_TITLE) ?: return
            if (title != movieTitle) return
            when (intent.action) {
                DownloadService.ACTION_PROGRESS -> {
                    val progress   = intent.getIntExtra(DownloadService.EXTRA_PROGRESS, 0)
                    val statusText = intent.getStringExtra(DownloadService.EXTRA_STATUS) ?: ""
                    // Each progress broadcast sets the label and visibility again, so the UI
                    // catches up even if the first broadcast arrived before registration.
                    btnDownload.text              = "Downloading..."
                    progressDownload.visibility   = View.VISIBLE
                    tvDownloadStatus.visibility   = View.VISIBLE
                    progressDownload.progress     = progress
                    tvDownloadStatus.text         = statusText
                }
                DownloadService.ACTION_DONE -> {
                    progressDownload.visibility   = View.GONE
                    tvDownloadStatus.visibility   = View.GONE
                    // The button is re-enabled before updateDownloadButton. That method returns
                    // early while the service still reports this title as downloading, so the
                    // label changes only once the service has cleared that state.
                    btnDownload.isEnabled         = true
                    updateDownloadButton()
                    Toast.makeText(this@MovieDetailActivity, "$movieTitle berjaya didownload!", Toast.LENGTH_LONG).show()
                }
                DownloadService.ACTION_FAILED -> {
                    progressDownload.visibility   = View.GONE
                    tvDownloadStatus.visibility   = View.GONE
                    btnDownload.isEnabled         = true
                    updateDownloadButton()
                    Toast.makeText(this@MovieDetailActivity, "Download gagal", Toast.LENGTH_LONG).show()
                }
                DownloadService.ACTION_QUEUED -> {
                    // Disabled while queued so the same title cannot be requested a second time.
                    btnDownload.isEnabled = false
                    btnDownload.text      = "Dalam Queue..."
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movie_detail)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The title doubles as the download key and the base of the file name, so it is read
        // before the file path is built.
        movieTitle    = intent.getStringExtra("title") ?: ""
        val streamUrl = intent.getStringExtra("stream_url") ?: ""
        val posterUrl = intent.getStringExtra("poster_url") ?: ""
        val genre     = intent.getStringExtra("genre") ?: ""
        val year      = intent.getIntExtra("year", 0)
        val desc      = intent.getStringExtra("description") ?: ""
        movieId       = intent.getIntExtra("movie_id", 0)

        movieType        = intent.getStringExtra("movie_type") ?: "movie"
        movieSubtitleUrl = intent.getStringExtra("subtitle_url") ?: ""

        btnDownload         = findViewById(R.id.btnDownload)
        btnDetailPlay       = findViewById(R.id.btnDetailPlay)
        progressDownload    = findViewById(R.id.progressDownload)
        tvDownloadStatus    = findViewById(R.id.tvDownloadStatus)
        layoutEpisodes      = findViewById(R.id.layoutEpisodes)
        progressEpisodes    = findViewById(R.id.progressEpisodes)
        rvEpisodes          = findViewById(R.id.rvEpisodes)

        // Disable download untuk Android TV
        if (isTv) btnDownload.visibility = View.GONE

        // Only the exact value "series" switches to the episode layout. Anything else, including a
        // missing extra, is treated as a movie.
        val isSeries = movieType == "series"

        // Series: tukar layout
        if (isSeries) {
            btnDetailPlay.visibility = View.GONE
            btnDownload.visibility   = View.GONE
            loadEpisodes()
        }

        findViewById<TextView>(R.id.tvDetailTitle).text = movieTitle
        // Empty parts are dropped before joining: genre "Drama" with year 0 gives "Drama", and an
        // empty genre with year 0 gives an empty line.
        findViewById<TextView>(R.id.tvDetailInfo).text  =
            listOfNotNull(genre.ifEmpty { null }, if (year > 0) "$year" else null).joinToString(" • ")
        findViewById<TextView>(R.id.tvDetailDesc).text  = desc

        if (posterUrl.isNotEmpty()) {
            // The same poster URL loads into both the poster and the background, and the disk
            // cache lets the second request reuse the first download.
            Glide.with(this).load(posterUrl).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().into(findViewById(R.id.imgDetailPoster))
            Glide.with(this).load(posterUrl).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().into(findViewById(R.id.imgDetailBg))
        }

        // Every character outside ASCII letters and digits becomes an underscore, so "Spider-Man:
        // 2" becomes "Spider_Man__2" and the file is Spider_Man__2.mp4.
        val safeTitle = movieTitle.replace("[^a-zA-Z0-9]".toRegex(), "_")
        localFile     = File(File(getExternalFilesDir(null), "movies"), "$safeTitle.mp4")

        // Sets the idle label first, so the service sync below can override it when a download is
        // already running or queued.
        updateDownloadButton()

        // Sync state dengan DownloadService
        if (DownloadService.isDownloading && DownloadService.downloadingTitle == movieTitle) {
            btnDownload.isEnabled       = false
            btnDownload.text            = "Downloading..."
            progressDownload.visibility = View.VISIBLE
            tvDownloadStatus.visibility = View.VISIBLE
            tvDownloadStatus.text       = "Downloading..."
        } else if (DownloadService.isQueued(movieTitle)) {
            btnDownload.isEnabled = false
            btnDownload.text      = "Dalam Queue..."
        }

        // On phones the play button always takes the first focus. On TV it does so only for
        // movies, leaving focus to the first episode for series.
        if (!isTv || movieType != "series") {
            btnDetailPlay.post { btnDetailPlay.requestFocus() }
        }

        // Focus visual untuk TV
        btnDetailPlay.setOnFocusChangeListener { _, hasFocus ->
            btnDetailPlay.backgroundTintList = ColorStateList.valueOf(if (hasFocus) Color.parseColor("#E50914") else Color.WHITE)
            btnDetailPlay.setTextColor(if (hasFocus) Color.WHITE else Color.BLACK)
        }

        // Focus changes the download button's tint, so the button state is recomputed on every
        // focus change.
        btnDownload.setOnFocusChangeListener { _, hasFocus ->
            isDownloadFocused = hasFocus
            updateDownloadButton()
        }

        // ── Tonton ────────────────────────────────────────────────────────────
        btnDetailPlay.setOnClickListener {
            // A downloaded file takes priority over streaming, and its playback is sent an empty
            // subtitle URL instead of the remote one.
            val playUrl = if (localFile!!.exists()) localFile!!.absolutePath else streamUrl
            startActivity(Intent(this, PlayerActivity::class.java).apply {
                putExtra("stream_url", playUrl); putExtra("title", movieTitle)
                putExtra("subtitle_url", if (localFile!!.exists()) "" else movieSubtitleUrl)
            })
        }

        // ── Download / Padam (hanya telefon) ──────────────────────────────────
        btnDownload.setOnClickListener {
            // The same button works as a toggle: if the file exists it is deleted and the label
            // reverts, otherwise a download starts.
            if (localFile!!.exists()) {
                localFile!!.delete(); updateDownloadButton()
                Toast.makeText(this, "Download dipadam", Toast.LENGTH_SHORT).show()
            } else {
                startMovieDownload(streamUrl)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Listens for all four service actions; the receiver then filters them by title.
        val filter = IntentFilter().apply {
            addAction(DownloadService.ACTION_QUEUED)
            addAction(DownloadService.ACTION_PROGRESS)
            addAction(DownloadService.ACTION_DONE)
            addAction(DownloadService.ACTION_FAILED)
        }
        // From Android 13 on, an exported-or-not flag is required, and RECEIVER_NOT_EXPORTED
        // accepts only broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else registerReceiver(downloadReceiver, filter)
        // Sync semula jika skrin dibuka semula selepas download selesai masa skrin closed
        val stillDownloading = (DownloadService.isDownloading && DownloadService.downloadingTitle == movieTitle) ||
            DownloadService.isQueued(movieTitle)
        // The progress bar is still showing, but the service is neither downloading nor queueing
        // this title. That means DONE or FAILED arrived while paused, so the idle state is
        // restored here.
        if (!stillDownloading && progressDownload.visibility == View.VISIBLE) {
            progressDownload.visibility = View.GONE
            tvDownloadStatus.visibility = View.GONE
            btnDownload.isEnabled = true
            updateDownloadButton()
        }
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume. Broadcasts sent while paused are lost, which is
        // why onResume checks the service state again.
        unregisterReceiver(downloadReceiver)
    }

    /**
     * Shows the in-progress UI at once, before the service sends its first broadcast.
     */
    private fun startMovieDownload(url: String) {
        btnDownload.isEnabled       = false
        btnDownload.text            = "Downloading..."
        progressDownload.visibility = View.VISIBLE
        progressDownload.progress   = 0
        tvDownloadStatus.visibility = View.VISIBLE
        tvDownloadStatus.text       = "Menyediakan download..."
        // The intent carries the URL, the title that the receiver filters on and the target path
        // of localFile. startForegroundService lets the download start even where plain background
        // service starts are restricted.
        ContextCompat.startForegroundService(this, Intent(this, DownloadService::class.java).apply {
            putExtra(DownloadService.EXTRA_URL, url); putExtra(DownloadService.EXTRA_TITLE, movieTitle)
            putExtra(DownloadService.EXTRA_FILE_PATH, localFile!!.absolutePath)
        })
    }

    // ── Episodes ──────────────────────────────────────────────────────────────

    private fun loadEpisodes() {
        // The section and its spinner are shown before the request, and the spinner is hidden in
        // both callbacks.
        layoutEpisodes?.visibility = View.VISIBLE
        progressEpisodes?.visibility = View.VISIBLE
        rvEpisodes?.layoutManager = LinearLayoutManager(this)
        rvEpisodes?.isNestedScrollingEnabled = false

        // On Android, Retrofit delivers these callbacks on the main thread, so the views are
        // changed directly.
        RetrofitClient.getInstance().getEpisodes(movieId)
            .enqueue(object : Callback<EpisodesResponse> {
                override fun onResponse(call: Call<EpisodesResponse>, response: Response<EpisodesResponse>) {
                    progressEpisodes?.visibility = View.GONE
                    val body = response.body()
                    // A null body (for example after a non-2xx response) or success == false both
                    // lead to the toast with the HTTP status code.
                    if (body != null && body.success) {
                        val adapter = EpisodeAdapter(body.episodes)
                        rvEpisodes?.adapter = adapter
                        layoutEpisodes?.visibility = View.VISIBLE

                        // Focus episod pertama untuk TV
                        if (isTv) {
                            // post runs after the next layout pass, when the view holders exist
                            // and can take focus.
                            rvEpisodes?.post {
                                // Cari first item selepas season header
                                val firstEp = rvEpisodes?.findViewHolderForAdapterPosition(1)
                                // Position 1 is the first episode, because any non-empty list
                                // starts with a season header. If no holder is laid out at 1,
                                // focus falls back to position 0.
                                firstEp?.itemView?.requestFocus()
                                    ?: rvEpisodes?.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
                            }
                        }
                    } else {
                        Toast.makeText(
                            this@MovieDetailActivity,
                            "Gagal memuatkan episod (${response.code()})",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
                override fun onFailure(call: Call<EpisodesResponse>, t: Throwable) {
                    progressEpisodes?.visibility = View.GONE
                    Toast.makeText(this@MovieDetailActivity, "Ralat: ${t.message}", Toast.LENGTH_LONG).show()
                }
            })
    }

    // ── Inner Adapter: Season Headers + Episodes ──────────────────────────────

    private sealed class EpItem {
        /**
         * Row models for the mixed list: a season header or one episode.
         */
        data class Header(val season: Int) : EpItem()
        data class Ep(val episode: Episode) : EpItem()
    }

    /**
     * Inner so that click handlers can reach movieTitle and startActivity on the activity.
     */
    inner class EpisodeAdapter(episodes: List<Episode>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * A header is inserted whenever the season differs from the previous episode's season, so
         * the input is expected to be grouped by season. Seasons [1,1,2,1] give H1, E, E, H2, E,
         * H1, E. Because the start value is -1, a first episode with season -1 gets no header.
         */
        private val items: List<EpItem> = buildList {
            var lastSeason = -1
            episodes.forEach { ep ->
                if (ep.season != lastSeason) {
                    lastSeason = ep.season
                    add(EpItem.Header(ep.season))
                }
                add(EpItem.Ep(ep))
            }
        }

        /**
         * View type 0 is a header and 1 is an episode, and onCreateViewHolder inflates the
         * matching layout for each.
         */
        override fun getItemViewType(position: Int) = when (items[position]) {
            is EpItem.Header -> 0
            is EpItem.Ep    -> 1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == 0) {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.item_season_header, parent, false)
                HeaderVH(v)
            } else {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.item_episode, parent, false)
                EpVH(v)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The casts below hold because getItemViewType and onCreateViewHolder map each row
            // kind to its own holder class.
            when (val item = items[position]) {
                is EpItem.Header -> {
                    (holder as HeaderVH).tvSeason.text = "Musim ${item.season}"
                }
                is EpItem.Ep -> {
                    val ep = item.episode
                    val evh = holder as EpVH
                    // Episode number 3 shows as "EP3".
                    evh.tvBadge.text = "EP${ep.episode_number}"
                    evh.tvTitle.text = ep.title
                    // A null or blank description is replaced by a dash, so the row keeps its
                    // height.
                    evh.tvDesc.text  = if (ep.description.isNullOrBlank()) "—" else ep.description

                    if (!ep.thumbnail_url.isNullOrEmpty()) {
                        Glide.with(holder.itemView.context)
                            .load(ep.thumbnail_url)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .centerCrop()
                            .into(evh.imgThumb)
                    } else {
                        // A recycled holder keeps the previous episode's image, or a load still on
                        // its way, unless it is cancelled and replaced here.
                        Glide.with(holder.itemView.context).clear(evh.imgThumb)
                        evh.imgThumb.setImageResource(android.R.color.darker_gray)
                    }

                    // Focus visual untuk TV
                    holder.itemView.setOnFocusChangeListener { v, hasFocus ->
                        v.foreground = if (hasFocus)
                            ColorDrawable(Color.parseColor("#33E50914"))
                        else null
                    }

                    // Captures the bound episode. For movieTitle "Show", season 2 and episode 5,
                    // the player title is "Show S2EP5".
                    holder.itemView.setOnClickListener {
                        startActivity(Intent(this@MovieDetailActivity, PlayerActivity::class.java).apply {
                            putExtra("stream_url", ep.stream_url)
                            putExtra("title", "$movieTitle S${ep.season}EP${ep.episode_number}")
                            // A missing subtitle is sent as an empty string, the same value a
                            // movie without subtitles gets.
                            putExtra("subtitle_url", ep.subtitle_url ?: "")
                        })
                    }
                }
            }
        }

        /**
         * Counts headers and episodes together, so it exceeds the episode count by the number of
         * season changes.
         */
        override fun getItemCount() = items.size

        inner class HeaderVH(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Child views are looked up once per holder, not on every bind.
             */
            val tvSeason: TextView = view.findViewById(R.id.tvSeasonHeader)
        }
        inner class EpVH(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Reused across binds, which is why onBindViewHolder clears or replaces the thumbnail
             * each time.
             */
            val imgThumb: ImageView = view.findViewById(R.id.imgEpThumb)
            val tvBadge:  TextView  = view.findViewById(R.id.tvEpBadge)
            val tvTitle:  TextView  = view.findViewById(R.id.tvEpTitle)
            val tvDesc:   TextView  = view.findViewById(R.id.tvEpDesc)
        }
    }

    // ── Download Button State ──────────────────────────────────────────────────

    private fun updateDownloadButton() {
        // While the service is downloading this title, the "Downloading..." label set elsewhere is
        // left as it is.
        if (DownloadService.isDownloading && DownloadService.downloadingTitle == movieTitle) return
        // The label and tint depend only on whether the file exists at the path and on whether the
        // button has focus, and focus uses the same tint in both states.
        if (localFile!!.exists()) {
            btnDownload.text = "🗑  Padam Download"
            btnDownload.backgroundTintList = ColorStateList.valueOf(
                if (isDownloadFocused) Color.parseColor("#E50914") else Color.parseColor("#8B0000")
            )
        } else {
            btnDownload.text = "⬇  Download"
            btnDownload.backgroundTintList = ColorStateList.valueOf(
                if (isDownloadFocused) Color.parseColor("#E50914") else Color.parseColor("#333333")
            )
        }
    }
}
