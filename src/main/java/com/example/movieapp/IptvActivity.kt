/*
 * Plays IPTV channels. A worker thread downloads the M3U playlist from the server, M3UParser turns
 * it into channels, and the drawer list shows them, filtered by the search box. Choosing a row
 * calls playChannel, which builds an ExoPlayer source with the channel's headers and its DRM
 * setup. The adapter's info callback fills the side panel through showInfo, and the favourite and
 * guide buttons act on that panel channel. The guide arrives later from an XML address named in
 * the playlist, and favourites persist as a set of channel URLs in SharedPreferences.
 */
package com.example.movieapp

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Xml
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.OptIn
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale

class IptvActivity : AppCompatActivity() {

    private lateinit var player: ExoPlayer
    private lateinit var playerView: PlayerView
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var adapter: ChannelAdapter
    private lateinit var etSearch: EditText

    /**
     * The full parsed playlist. shownChannels is the subset matching the search text, and the
     * adapter's row positions index into it.
     */
    private var allChannels: List<Channel> = emptyList()
    private var shownChannels: List<Channel> = emptyList()
    /**
     * Set only by playChannel. It survives a new search, so the playing row can be marked again at
     * its new position.
     */
    private var playingChannel: Channel? = null
    /** The channel in the info panel (last focused or played); favourite and EPG act on it. */
    private var panelChannel: Channel? = null

    /** tvg-id -> programmes as (start in ms, title), in file order. */
    private var epg: Map<String, List<Pair<Long, String>>> = emptyMap()

    /**
     * Lazy because preferences cannot be opened before the activity is attached. The first use
     * comes in onCreate.
     */
    private val prefs by lazy { getSharedPreferences("iptv_prefs", MODE_PRIVATE) }
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Hides the channel-name banner. playChannel posts it 4 s after each channel change.
     */
    private val hideOsd = Runnable { findViewById<View>(R.id.channelOsd).visibility = View.GONE }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_iptv)
        // Keeps the display awake while this screen is visible, since watching gives no touch or
        // key input.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        drawerLayout = findViewById(R.id.drawerLayout)
        playerView   = findViewById(R.id.iptvPlayerView)
        etSearch     = findViewById(R.id.etIptvSearch)

        player = ExoPlayer.Builder(this).build()
        playerView.player = player

        // Besides the play and info callbacks, the adapter gets one that closes the drawer and
        // hands focus to the player view.
        adapter = ChannelAdapter(emptyList(), ::playChannel, ::showInfo) {
            drawerLayout.closeDrawer(GravityCompat.START)
            playerView.requestFocus()
        }
        // Marks stored favourites before any channel has loaded.
        adapter.updateFavs(favourites())
        findViewById<RecyclerView>(R.id.drawerRecycler).apply {
            layoutManager = LinearLayoutManager(this@IptvActivity)
            adapter = this@IptvActivity.adapter
        }

        // Refilters the list after every edit of the search text.
        etSearch.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) = showChannels(s?.toString() ?: "")
        })
        findViewById<TextView>(R.id.tvIptvSearchClear).setOnClickListener { etSearch.setText("") }
        findViewById<Button>(R.id.btnFavourite).setOnClickListener { toggleFavourite() }
        findViewById<Button>(R.id.btnEpg).setOnClickListener { showEpg() }
        findViewById<Button>(R.id.btnEpgClose).setOnClickListener {
            findViewById<View>(R.id.epgOverlay).visibility = View.GONE
        }

        // The drawer starts open, so the channel list is what the user sees first.
        drawerLayout.openDrawer(GravityCompat.START)
        loadPlaylist()
    }

    // ── Playlist and EPG, both read off the main thread ──────────────────────

    private fun loadPlaylist() {
        // Network reads cannot run on the main thread, so the playlist and then the guide load on
        // this worker thread. Every view change goes through runOnUiThread.
        Thread {
            try {
                // The address is read from RetrofitClient.baseUrl each time this runs, so a
                // changed base URL takes effect.
                val content = URL(RetrofitClient.baseUrl + "iptv.m3u").readText()
                val channels = M3UParser.parse(content)
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.progressIptv).visibility = View.GONE
                    findViewById<TextView>(R.id.tvLoading).visibility = View.GONE
                    allChannels = channels
                    // Applies any text already typed into the search box before the playlist
                    // arrived.
                    showChannels(etSearch.text.toString())
                }
                // The guide loads only after the channels are posted, so a slow guide never delays
                // the list. An empty address skips the guide.
                val epgUrl = M3UParser.extractEpgUrl(content)
                if (epgUrl.isNotEmpty()) loadEpg(epgUrl)
            } catch (e: Exception) {
                android.util.Log.e("IptvActivity", "Playlist: ${e.message}")
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.progressIptv).visibility = View.GONE
                    findViewById<TextView>(R.id.tvLoading).text = "Gagal memuatkan senarai saluran"
                    Toast.makeText(this, "Gagal memuatkan senarai saluran", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * Runs on the playlist thread. A pull parser walks the guide: each programme tag records its
     * channel and start, and the next title tag adds (start, title) under that channel. A
     * programme with no title adds nothing. A title before any programme is filed under the empty
     * channel with start 0.
     */
    private fun loadEpg(url: String) {
        try {
            val programmes = mutableMapOf<String, MutableList<Pair<Long, String>>>()
            // Starts look like fourteen digits, a space and a zone offset. Locale.US keeps parsing
            // independent of the device language. A start that does not match throws, and the
            // catch below drops the whole guide.
            val timeFormat = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
            URL(url).openStream().use { stream ->
                val parser = Xml.newPullParser()
                parser.setInput(stream, null)
                var channel = ""; var start = 0L
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    // Only start tags matter; text and end events are skipped.
                    if (parser.eventType != XmlPullParser.START_TAG) continue
                    when (parser.name) {
                        "programme" -> {
                            channel = parser.getAttributeValue(null, "channel") ?: ""
                            start = timeFormat.parse(parser.getAttributeValue(null, "start") ?: "")?.time ?: 0L
                        }
                        "title" -> programmes.getOrPut(channel) { mutableListOf() } += start to parser.nextText()
                    }
                }
            }
            // The finished map is swapped in on the main thread, where showEpg reads it, so a
            // half-built guide is never seen.
            runOnUiThread { epg = programmes }
        } catch (e: Exception) {
            android.util.Log.e("IptvActivity", "EPG: ${e.message}")
        }
    }

    // ── Channel list ─────────────────────────────────────────────────────────

    private fun showChannels(query: String) {
        // Blank input shows every channel. Otherwise the trimmed query is matched
        // case-insensitively anywhere in the name: " news" matches "World News HD".
        shownChannels = if (query.isBlank()) allChannels
            else allChannels.filter { it.name.contains(query.trim(), ignoreCase = true) }
        adapter.updateList(shownChannels)
        // indexOf gives -1 when nothing is playing or when the playing channel is filtered out.
        adapter.setNowPlaying(shownChannels.indexOf(playingChannel))
        findViewById<TextView>(R.id.tvDrawerChannelCount).text = "${shownChannels.size} saluran"
    }

    private fun showInfo(channel: Channel) {
        panelChannel = channel
        findViewById<TextView>(R.id.tvInfoChannelName).text = channel.name
        // A channel with an empty group shows IPTV instead.
        findViewById<TextView>(R.id.tvInfoGroup).text = channel.group.ifEmpty { "IPTV" }
        // The star must follow the new panel channel.
        updateFavouriteButton()
    }

    // ── Playback: the channel's headers on every request, ClearKey or a licence server for DRM ──

    @OptIn(UnstableApi::class)
    private fun playChannel(channel: Channel) {
        // The channel's headers go on every manifest and segment request made through this
        // factory.
        val httpFactory = DefaultHttpDataSource.Factory().setDefaultRequestProperties(channel.headers)
        val sourceFactory = DefaultMediaSourceFactory(httpFactory)
        val item = MediaItem.Builder().setUri(channel.url)
        // Inline ClearKey keys win over a licence URL. A channel with neither plays without DRM.
        if (channel.clearKeys.isNotEmpty()) {
            item.setDrmConfiguration(MediaItem.DrmConfiguration.Builder(C.CLEARKEY_UUID).build())
            // The keys are handed to the player locally; no licence server is asked.
            val drm = DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .build(LocalMediaDrmCallback(clearKeyResponse(channel.clearKeys)))
            // The session manager is built per channel, and the provider hands that one manager to
            // every item.
            sourceFactory.setDrmSessionManagerProvider { drm }
        } else if (channel.widevineLicenseUrl.isNotEmpty()) {
            // A licence type containing lowercase "clearkey" asks the server for ClearKey, and
            // anything else uses Widevine. The channel headers are sent on licence requests too.
            val scheme = if (channel.licenseType.contains("clearkey")) C.CLEARKEY_UUID else C.WIDEVINE_UUID
            item.setDrmConfiguration(MediaItem.DrmConfiguration.Builder(scheme)
                .setLicenseUri(channel.widevineLicenseUrl)
                .setLicenseRequestHeaders(channel.headers)
                .build())
        }
        // Replaces whatever was playing before. prepare starts loading and play starts output once
        // ready.
        player.setMediaSource(sourceFactory.createMediaSource(item.build()))
        player.prepare()
        player.play()

        playingChannel = channel
        // Looked up in the filtered list, so the index is -1 if the search currently hides this
        // channel.
        adapter.setNowPlaying(shownChannels.indexOf(channel))
        showInfo(channel)
        // Joins number and name with two spaces, dropping empty parts. Number 101 and name News
        // give "101  News"; with no number, only the name shows.
        findViewById<TextView>(R.id.tvOsdChannelName).text =
            listOf(channel.chNumber, channel.name).filter { it.isNotEmpty() }.joinToString("  ")
        findViewById<View>(R.id.channelOsd).visibility = View.VISIBLE
        // Cancelling the pending hide first restarts the timer on each change, so the banner stays
        // for 4 s after the last one.
        handler.removeCallbacks(hideOsd)
        handler.postDelayed(hideOsd, 4000L)
    }

    /** The ClearKey licence JSON for hex kid -> hex key pairs, with base64url values. */
    private fun clearKeyResponse(keys: Map<String, String>): ByteArray {
        // Each pair of hex digits becomes one byte, then base64url with no padding or line breaks.
        // "0a1b" gives bytes 0x0a and 0x1b, encoded as "Chs".
        fun b64(hex: String) = Base64.encodeToString(
            hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray(),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val array = JSONArray()
        // One key entry of type oct for each kid and key pair.
        keys.forEach { (kid, k) -> array.put(JSONObject().put("kty", "oct").put("kid", b64(kid)).put("k", b64(k))) }
        // The bytes are the licence answer LocalMediaDrmCallback returns to the player in place of
        // a server reply.
        return JSONObject().put("keys", array).put("type", "temporary").toString().toByteArray()
    }

    // ── Favourites, kept in SharedPreferences by channel url ─────────────────

    private fun favourites(): Set<String> = prefs.getStringSet("fav_urls", emptySet()) ?: emptySet()

    private fun toggleFavourite() {
        val channel = panelChannel ?: return
        // A copy is edited because the set returned by getStringSet must not be modified in place.
        val favs = favourites().toMutableSet()
        // add returns false when the URL is already stored, so the same tap removes it.
        if (!favs.add(channel.url)) favs.remove(channel.url)
        prefs.edit().putStringSet("fav_urls", favs).apply()
        adapter.updateFavs(favs)
        updateFavouriteButton()
    }

    private fun updateFavouriteButton() {
        // False when there is no panel channel, because a null URL is never in the stored set.
        val isFav = panelChannel?.url in favourites()
        findViewById<Button>(R.id.btnFavourite).text = if (isFav) "★ Kegemaran" else "☆ Kegemaran"
    }

    // ── Programme guide ──────────────────────────────────────────────────────

    private fun showEpg() {
        // Does nothing until showInfo has set a panel channel.
        val channel = panelChannel ?: return
        findViewById<TextView>(R.id.tvEpgChannelName).text = channel.name
        val list = findViewById<LinearLayout>(R.id.epgProgramList)
        list.removeAllViews()
        // Start times show as device-local hours and minutes.
        val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        // Lists every programme for the channel's tvg-id in file order, past ones included. An
        // unknown id, or a guide not loaded yet, gives an empty list.
        val lines = epg[channel.tvgId].orEmpty().map { (start, title) -> "${timeFormat.format(start)}  $title" }
        // An empty list shows a single placeholder row instead.
        lines.ifEmpty { listOf("Tiada jadual program") }.forEach { line ->
            list.addView(TextView(this).apply {
                text = line
                textSize = 16f
                setTextColor(android.graphics.Color.WHITE)
                setPadding(0, 8, 0, 8)
            })
        }
        findViewById<View>(R.id.epgOverlay).visibility = View.VISIBLE
    }

    /** Left opens the channel list again once it has been closed. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Left is consumed only while the drawer is closed. When it is open, the key goes on to
        // normal focus handling.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && !drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.openDrawer(GravityCompat.START)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        // Playback stops in the background and restarts in onResume.
        player.pause()
    }

    override fun onResume() {
        super.onResume()
        player.play()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops a pending banner hide so it cannot touch views after destruction, then releases
        // the player.
        handler.removeCallbacks(hideOsd)
        player.release()
    }
}
