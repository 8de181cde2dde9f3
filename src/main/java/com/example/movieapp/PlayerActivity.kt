/*
 * Plays one video stream passed in by intent extras through ExoPlayer on a full-screen screen that
 * works with a TV remote. onCreate reads the stream URL, title and optional subtitle URL, builds a
 * DefaultTrackSelector and the player, resumes from the position saved under the title, and wires
 * the controller's gear button to a custom settings panel. The panel offers speed, audio,
 * resolution and subtitle choices. Each choice changes the track selector parameters or the
 * playback speed, then rebuilds its own list so the check mark follows the live state.
 * dispatchKeyEvent sends remote keys to the panel while it is open and to the PlayerView
 * otherwise, and a repeating progress ping to the server runs only between onResume and onPause.
 */
package com.example.movieapp

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.OptIn
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PlayerActivity : AppCompatActivity() {

    private lateinit var player: ExoPlayer
    /**
     * Set from the required extra. When that extra is missing, onCreate exits early and player,
     * trackSelector and the panel views stay uninitialised.
     */
    private var streamUrl = ""
    private lateinit var trackSelector: DefaultTrackSelector

    /**
     * Doubles as the SharedPreferences key for the saved position and as the video title sent in
     * pings; no ping is sent while it is empty.
     */
    private var title    = ""
    private var subtitleUrl = ""

    // ── Watch-ping: hantar progress ke server setiap 60 saat ──
    private val pingHandler = android.os.Handler(android.os.Looper.getMainLooper())
    /**
     * Reposts itself after each run, so once started it pings every 60 seconds until
     * removeCallbacks in onPause or onDestroy; onResume starts the chain with a 30 second first
     * delay.
     */
    private val pingRunnable = object : Runnable {
        override fun run() {
            sendWatchPing()
            pingHandler.postDelayed(this, 60_000L)
        }
    }

    // ── Settings panel views ──────────────────────────────────
    private lateinit var settingsPanel: ScrollView
    private lateinit var llAudioTracks: LinearLayout
    private lateinit var llResolutionTracks: LinearLayout
    /**
     * toggleSettings and dispatchKeyEvent branch on this flag, so it must change together with
     * settingsPanel visibility, as openSettings and closeSettings do.
     */
    private var settingsOpen = false

    // ── Speed ────────────────────────────────────────────────
    private var currentSpeed = 1.0f

    // ── Subtitle ─────────────────────────────────────────────
    private var subtitleEnabled = true   // default hidup

    @OptIn(UnstableApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        hideSystemUI()                                // Full-screen / immersive

        // Kekal skrin HIDUP semasa aktiviti ini dipaparkan
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Video tidak dilukis di kawasan notch/cutout
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode =
                android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER
        }

        // Without a stream URL onCreate stops here, before any view or player setup; onPause,
        // onResume and onDestroy check whether player is initialised to cover this case.
        streamUrl   = intent.getStringExtra("stream_url") ?: return
        title       = intent.getStringExtra("title") ?: ""
        subtitleUrl = intent.getStringExtra("subtitle_url") ?: ""

        // Set movie title in overlay
        findViewById<TextView>(R.id.tvTitle).text = title

        // ── Init settings panel views ─────────────────────────
        settingsPanel        = findViewById(R.id.settingsPanel)
        llAudioTracks        = findViewById(R.id.llAudioTracks)
        llResolutionTracks   = findViewById(R.id.llResolutionTracks)

        // ── Setup track selector with HD auto ─────────────────
        trackSelector = DefaultTrackSelector(this).apply {
            // Forces the highest-bitrate audio and video tracks that meet the other constraints,
            // and prefers Malay text tracks in its two- and three-letter language codes when
            // several subtitles exist.
            parameters = buildUponParameters()
                .setForceHighestSupportedBitrate(true)
                .setPreferredTextLanguages("ms", "may", "msa")
                .build()
        }

        // ── Setup player ──────────────────────────────────────
        player = ExoPlayer.Builder(this)
            .setTrackSelector(trackSelector)
            .build()
        val playerView = findViewById<PlayerView>(R.id.playerView)
        playerView.player = player
        // Made focusable so remote key events can reach the controller; focus itself is requested
        // in the posted block below.
        playerView.isFocusable = true
        playerView.isFocusableInTouchMode = true

        // Buang butang Next/Prev dari controller
        playerView.setShowNextButton(false)
        playerView.setShowPreviousButton(false)

        // Controller auto-show, hilang selepas 3 saat
        playerView.controllerAutoShow = true
        // closeSettings restores this same 3000 ms value after openSettings sets it to 0.
        playerView.setControllerShowTimeoutMs(3000)

        // Fokus pada PlayerView supaya DPAD dihantar ke controller
        playerView.post {
            // Runs after layout so the controller's exo_* buttons can be looked up; any button
            // missing from the controller layout comes back null and is skipped by the safe calls.
            playerView.requestFocus()

            // ── Setup focus highlight pada butang TV (DPAD navigation) ──
            applyTvFocusHighlights(playerView)

            // Gear icon — buka/tutup panel settings
            val gearBtn = playerView.findViewById<View>(
                androidx.media3.ui.R.id.exo_settings
            )
            // Setting this listener replaces the gear's existing click handling, so the custom
            // settingsPanel opens instead.
            gearBtn?.setOnClickListener {
                toggleSettings(playerView)
            }
        }

        // ── Build subtitle configuration ──────────────────────
        val mediaItem = if (subtitleUrl.isNotEmpty()) {
            // The SubRip sidecar track is flagged default so it is picked automatically while the
            // text renderer is enabled.
            val subtitle = MediaItem.SubtitleConfiguration
                .Builder(Uri.parse(subtitleUrl))
                .setMimeType(MimeTypes.APPLICATION_SUBRIP)
                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                .build()

            MediaItem.Builder()
                .setUri(streamUrl)
                .setSubtitleConfigurations(listOf(subtitle))
                .build()
        } else {
            MediaItem.fromUri(streamUrl)
        }

        // The saved position is applied after prepare and before play, so playback starts from it
        // rather than from zero.
        player.setMediaItem(mediaItem)
        player.prepare()

        // ── Sambung dari posisi terakhir yang disimpan ──
        val prefs = getSharedPreferences("movie_progress", MODE_PRIVATE)
        // onPause stores milliseconds under the title, and 0 means nothing was saved; for example,
        // a stored 754000 resumes at 12:34.
        val savedPos = prefs.getLong(title, 0L)
        if (savedPos > 0) player.seekTo(savedPos)

        player.play()

        // ── Setup speed buttons ───────────────────────────────
        setupSpeedButtons()

        // ── Enable subtitle by default if available ───────────
        if (subtitleUrl.isNotEmpty()) {
            // Runs only when a subtitle exists; subtitleEnabled already defaults to true, so this
            // lines the renderer and the toggle label up with it.
            setSubtitleEnabled(true)
        }

        // ── Panel Subtitle ────────────────────────────────────
        findViewById<View?>(R.id.dividerSubtitle)?.visibility    = View.VISIBLE
        // The subtitle section is shown even without a subtitle URL; the toggle then only flips
        // the text renderer and its label.
        findViewById<View?>(R.id.tvSubtitleHeader)?.visibility   = View.VISIBLE
        val toggle = findViewById<TextView?>(R.id.subtitleToggle)
        toggle?.visibility = View.VISIBLE
        updateSubtitleToggle()

        toggle?.setOnClickListener {
            // The flag flips first because setSubtitleEnabled and updateSubtitleToggle both read
            // the new value.
            subtitleEnabled = !subtitleEnabled
            setSubtitleEnabled(subtitleEnabled)
        }
    }

    // ── Beri focus highlight pada butang play, seek, dan gear ─
    @OptIn(UnstableApi::class)
    private fun applyTvFocusHighlights(playerView: PlayerView) {
        // Only these four controller buttons get the selector background that marks DPAD focus.
        val btnIds = listOf(
            androidx.media3.ui.R.id.exo_play_pause,
            androidx.media3.ui.R.id.exo_rew_with_amount,
            androidx.media3.ui.R.id.exo_ffwd_with_amount,
            androidx.media3.ui.R.id.exo_settings
        )
        btnIds.forEach { id ->
            playerView.findViewById<View?>(id)?.setBackgroundResource(
                R.drawable.bg_exo_btn_selector
            )
        }
    }

    // ════════════════════════════════════════════════════════
    // SETTINGS PANEL
    // ════════════════════════════════════════════════════════

    @OptIn(UnstableApi::class)
    private fun toggleSettings(playerView: PlayerView) {
        if (settingsOpen) closeSettings(playerView)
        else openSettings(playerView)
    }

    @OptIn(UnstableApi::class)
    private fun openSettings(playerView: PlayerView) {
        settingsOpen = true
        // A timeout of 0 stops auto-hide, so the controller stays on screen behind the open panel.
        playerView.controllerShowTimeoutMs = 0   // Kekalkan controller semasa panel buka
        playerView.showController()

        // Isi audio dan resolution tracks
        populateAudioTracks()
        // Both lists are rebuilt on every open so they reflect currentTracks at that moment.
        populateResolutionTracks()

        settingsPanel.visibility = View.VISIBLE

        // Beri fokus pada item pertama dalam panel (DPAD-friendly)
        settingsPanel.post {
            // setupSpeedButtons puts tag speed_item_0 on the 0.5× button, and speedNormal is the
            // fallback. The lookup is posted so focus is requested after the panel becomes
            // visible.
            val firstItem = settingsPanel.findViewWithTag<View?>("speed_item_0")
                ?: findViewById<TextView?>(R.id.speedNormal)
            firstItem?.requestFocus()
        }
    }

    private fun closeSettings(playerView: PlayerView) {
        settingsOpen = false
        settingsPanel.visibility = View.GONE
        playerView.controllerShowTimeoutMs = 3000  // Hilang semula selepas 3 saat
        // Hands focus back to the player so later DPAD keys reach the controller.
        playerView.requestFocus()
    }

    private fun populateAudioTracks() {
        // Old rows are cleared first, because each row click calls this again to redraw the check
        // marks.
        llAudioTracks.removeAllViews()
        val currentTracks = player.currentTracks
        val audioGroups = currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }

        // With no audio groups a single Auto row is shown; it has no click listener.
        if (audioGroups.isEmpty()) {
            val noAudio = makeSettingsItem("Auto")
            noAudio.isSelected = true
            llAudioTracks.addView(noAudio)
            return
        }

        // Only track 0 of each group is labelled and selectable. The label is the uppercased
        // language plus the format label, so language en with label English gives "EN — English",
        // and a group at index 1 with no language gives "Track 2".
        audioGroups.forEachIndexed { index, group ->
            val format    = group.getTrackFormat(0)
            val langCode  = format.language?.uppercase() ?: "Track ${index + 1}"
            val trackName = format.label?.let { "$langCode — $it" } ?: langCode
            val isSelected = group.isSelected

            val item = makeSettingsItem(if (isSelected) "$trackName  ✓" else trackName)
            item.setTextColor(if (isSelected) Color.parseColor("#E50914") else Color.WHITE)
            item.tag = "audio_$index"

            item.setOnClickListener {
                // Clearing the audio overrides first leaves exactly one, pointing at track 0 of
                // the chosen group.
                trackSelector.setParameters(
                    trackSelector.buildUponParameters()
                        .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                        .addOverride(
                            TrackSelectionOverride(group.mediaTrackGroup, 0)
                        )
                        .build()
                )
                // Refresh senarai
                populateAudioTracks()
            }
            llAudioTracks.addView(item)
        }
    }

    private fun populateResolutionTracks() {
        llResolutionTracks.removeAllViews()
        val currentTracks = player.currentTracks
        val videoGroups = currentTracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }

        if (videoGroups.isEmpty()) {
            val auto = makeSettingsItem("Auto")
            auto.isSelected = true
            llResolutionTracks.addView(auto)
            return
        }

        // Pilihan Auto
        val isAuto = trackSelector.parameters.overrides.isEmpty() ||
                trackSelector.parameters.overrides.values.none { it.type == C.TRACK_TYPE_VIDEO }
        // Auto counts as active when no override targets a video group, so audio overrides alone
        // still leave Auto checked.
        val autoItem = makeSettingsItem(if (isAuto) "Auto  ✓" else "Auto")
        autoItem.setTextColor(if (isAuto) Color.parseColor("#E50914") else Color.WHITE)
        // Removing the video overrides hands video choice back to the selector parameters,
        // including the forced highest bitrate.
        autoItem.setOnClickListener {
            trackSelector.setParameters(
                trackSelector.buildUponParameters()
                    .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                    .build()
            )
            populateResolutionTracks()
        }
        llResolutionTracks.addView(autoItem)

        // Senarai resolusi
        videoGroups.forEach { group ->
            for (i in 0 until group.length) {
                val format = group.getTrackFormat(i)
                // Formats without known dimensions are skipped. The label uses height only, so a
                // 1920×1080 track shows as 1080p, and two tracks of the same height show as two
                // identical rows.
                if (format.width <= 0 || format.height <= 0) continue
                val label = "${format.height}p"
                // A row is marked only when its group is selected and the player has that exact
                // track selected.
                val isActive = group.isSelected && group.isTrackSelected(i)
                val item = makeSettingsItem(if (isActive) "$label  ✓" else label)
                item.setTextColor(if (isActive) Color.parseColor("#E50914") else Color.WHITE)
                item.setOnClickListener {
                    // Pins video to track i of this group until the Auto row clears the video
                    // overrides.
                    trackSelector.setParameters(
                        trackSelector.buildUponParameters()
                            .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                            .addOverride(
                                TrackSelectionOverride(group.mediaTrackGroup, i)
                            )
                            .build()
                    )
                    populateResolutionTracks()
                }
                llResolutionTracks.addView(item)
            }
        }
    }

    /** Cipta item panel seragam — TextView dengan padding, boleh difokus untuk DPAD */
    private fun makeSettingsItem(label: String): TextView {
        // dp values are turned into pixels with the display density; at density 2.0, for example,
        // a row gets 24 px side padding and a height of 96 px. Rows are focusable so DPAD can move
        // through them.
        return TextView(this).apply {
            text = label
            setTextColor(Color.WHITE)
            textSize = 14f
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(
                (12 * resources.displayMetrics.density).toInt(), 0,
                (12 * resources.displayMetrics.density).toInt(), 0
            )
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (48 * resources.displayMetrics.density).toInt()
            )
            isFocusable = true
            isFocusableInTouchMode = true
            setBackgroundResource(R.drawable.bg_settings_item)
        }
    }

    private fun setupSpeedButtons() {
        // The order of this list sets the speed_item_ index tags and must match the lists in
        // updateSpeedSelection.
        val speedMap = listOf(
            R.id.speed050  to 0.5f,
            R.id.speed075  to 0.75f,
            R.id.speedNormal to 1.0f,
            R.id.speed125  to 1.25f,
            R.id.speed150  to 1.5f,
            R.id.speed200  to 2.0f
        )
        speedMap.forEach { (id, speed) ->
            findViewById<TextView?>(id)?.setOnClickListener {
                currentSpeed = speed
                // currentSpeed is stored before the redraw because updateSpeedSelection compares
                // each button's rate against it.
                player.setPlaybackSpeed(speed)
                updateSpeedSelection()
            }
        }
        // Tag untuk DPAD navigation
        speedMap.forEachIndexed { i, (id, _) ->
            findViewById<View?>(id)?.tag = "speed_item_$i"
        }
    }

    private fun updateSpeedSelection() {
        val speedMap = listOf(
            R.id.speed050  to 0.5f,
            R.id.speed075  to 0.75f,
            R.id.speedNormal to 1.0f,
            R.id.speed125  to 1.25f,
            R.id.speed150  to 1.5f,
            R.id.speed200  to 2.0f
        )
        // Labels line up by index with speedMap; for example, index 2 is speedNormal at 1.0 and
        // shows Normal.
        val labels = listOf("0.5×", "0.75×", "Normal", "1.25×", "1.5×", "2×")
        speedMap.forEachIndexed { i, (id, speed) ->
            findViewById<TextView?>(id)?.apply {
                // Exact float comparison holds because currentSpeed is only assigned from these
                // same literals.
                val selected = speed == currentSpeed
                text = if (selected) "${labels[i]}  ✓" else labels[i]
                setTextColor(if (selected) Color.parseColor("#E50914") else Color.WHITE)
            }
        }
    }

    @OptIn(UnstableApi::class)
    private fun setSubtitleEnabled(enabled: Boolean) {
        // Cari text renderer dan matikan/hidupkan
        for (i in 0 until player.rendererCount) {
            // Only the first text renderer found is switched on or off; the subtitle configuration
            // on the media item stays in place either way.
            if (player.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                trackSelector.setParameters(
                    trackSelector.buildUponParameters()
                        .setRendererDisabled(i, !enabled)
                        .build()
                )
                break
            }
        }
        updateSubtitleToggle()
    }

    private fun updateSubtitleToggle() {
        // Returns without change when the layout has no toggle view.
        val toggle = findViewById<TextView?>(R.id.subtitleToggle) ?: return
        if (subtitleEnabled) {
            toggle.text = "Hidup  ✓"
            toggle.setTextColor(Color.parseColor("#E50914"))
        } else {
            toggle.text = "Padam"
            toggle.setTextColor(Color.WHITE)
        }
    }

    // ════════════════════════════════════════════════════════
    // WATCH-PING KE SERVER
    // ════════════════════════════════════════════════════════

    /**
     * Hantar progress tontonan semasa ke server setiap 60 saat.
     * Ping dibuat sebagai best-effort — tiada retry, tiada UI feedback.
     */
    private fun sendWatchPing() {
        // No ping is sent without a token or a title. The 60 second chain keeps running while
        // playback is paused, but each run sends nothing.
        val token = AuthManager.getToken() ?: return
        if (title.isEmpty() || !player.isPlaying) return
        // Milliseconds become whole seconds by truncation, so 125900 ms sends 125. A duration that
        // is not positive, such as one not yet known, is sent as 0.
        val posSec      = player.currentPosition / 1000L
        val totalDurSec = if (player.duration > 0) player.duration / 1000L else 0L
        val req = WatchPingRequest(
            token             = token,
            videoTitle        = title,
            resumePositionSec = posSec,
            category          = "movie",
            totalDurationSec  = totalDurSec
        )
        // Both callbacks are empty, so successes, error responses and network failures are all
        // ignored.
        RetrofitClient.getAuthApi().watchPing(req).enqueue(object : Callback<WatchPingResponse> {
            override fun onResponse(call: Call<WatchPingResponse>, r: Response<WatchPingResponse>) {}
            override fun onFailure(call: Call<WatchPingResponse>, t: Throwable) {}
        })
    }

    // ════════════════════════════════════════════════════════
    // KEY EVENT HANDLING — intercept sebelum ExoPlayer consume
    // ════════════════════════════════════════════════════════

    @OptIn(UnstableApi::class)
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The PlayerView is looked up on each key event rather than kept in a field.
        val playerView = findViewById<PlayerView>(R.id.playerView)

        // ── BACK semasa panel buka → tutup panel ──────────────
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            if (settingsOpen) {
                closeSettings(playerView)
                return true
            }
        }

        // ── Panel terbuka → pastikan fokus stay dan navigasi berfungsi
        if (settingsOpen) {
            if (event.action == KeyEvent.ACTION_DOWN &&
                (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                        event.keyCode == KeyEvent.KEYCODE_DPAD_UP)) {
                // Pastikan fokus ada dalam panel
                val focused = currentFocus
                // If nothing is focused, or focus has left the panel, the key pulls focus back to
                // the first speed row and is consumed.
                if (focused == null || !isInsideSettingsPanel(focused)) {
                    settingsPanel.findViewWithTag<View?>("speed_item_0")?.requestFocus()
                    return true
                }
            }
            // Inside the panel the default dispatch moves focus between rows and delivers clicks.
            return super.dispatchKeyEvent(event)
        }

        // ── Panel tertutup → teruskan semua key ke controller ─
        // PlayerView akan handle DPAD untuk button fokus controller asli
        if (playerView.dispatchKeyEvent(event)) return true

        // Keys the PlayerView does not consume fall back to the activity's normal dispatch.
        return super.dispatchKeyEvent(event)
    }

    /** Semak sama ada view berada dalam settingsPanel */
    private fun isInsideSettingsPanel(view: View): Boolean {
        // Only ancestors are checked, so the panel view itself gives false and only views nested
        // inside it give true.
        var parent = view.parent
        while (parent != null) {
            if (parent == settingsPanel) return true
            parent = parent.parent
        }
        return false
    }

    private fun hideSystemUI() {
        // API 30 and above hide the bars through WindowInsetsController and let a swipe show them
        // briefly; older versions use the deprecated immersive-sticky flags.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            window.insetsController?.apply {
                hide(android.view.WindowInsets.Type.statusBars() or android.view.WindowInsets.Type.navigationBars())
                systemBarsBehavior =
                    android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Full screen is applied again each time the window regains focus, since the bars can
        // reappear while it is lost.
        if (hasFocus) hideSystemUI()
    }

    override fun onPause() {
        super.onPause()
        // The ping chain is stopped before the early return, so no ping runs while the activity is
        // paused, even when no player was built.
        pingHandler.removeCallbacks(pingRunnable)
        // Without a stream URL onCreate returned before the player was built.
        if (!::player.isInitialized) return
        // Simpan posisi playback tempatan
        val prefs = getSharedPreferences("movie_progress", MODE_PRIVATE)
        // The position is saved in milliseconds under the title, the same key and unit that
        // onCreate reads back.
        prefs.edit().putLong(title, player.currentPosition).apply()
        player.pause()
    }

    override fun onResume() {
        super.onResume()
        hideSystemUI()
        if (!::player.isInitialized) return
        // Playback resumes, then the ping chain restarts; onPause removed the previous chain, so
        // each resume posts a single one.
        player.play()
        // Sambung semula watch-ping — ping pertama selepas 30 saat (bukan serta-merta)
        pingHandler.postDelayed(pingRunnable, 30_000L)
    }

    override fun onDestroy() {
        super.onDestroy()
        pingHandler.removeCallbacks(pingRunnable)
        // The player is released only if it was built, and the ping callbacks are removed first so
        // none runs against the released player.
        if (::player.isInitialized) player.release()
    }
}
