/*
 * Tests PlayerActivity playing a long WAV from the server, with LooperTimeAudioTrack as the
 * AudioTrack shadow so the playback head advances with looper time. The first test checks the
 * saved position is applied during create and lets playback run to the first watch ping. It then
 * works the settings panel and checks a later position is stored on pause. The second test only
 * takes a player started without a stream URL through its lifecycle, which must not throw.
 */
package com.example.movieapp

import android.content.Intent
import android.media.AudioTrack
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import java.time.Duration

/**
 * Robolectric's AudioTrack counts each write as played at once, so the player drains its buffer and can
 * stay buffering for good. This one plays in looper time, as a device plays in real time.
 */
@Implements(AudioTrack::class)
class LooperTimeAudioTrack : ShadowAudioTrack() {
    /**
     * The real AudioTrack, read for its play state and sample rate.
     */
    @RealObject private lateinit var track: AudioTrack
    /**
     * Frames counted as played so far.
     */
    private var played = 0L
    private var lastMs = SystemClock.uptimeMillis()

    @Implementation override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        // Adds elapsed ms × sampleRate / 1000 frames, and only while playing. For example, 250 ms
        // at 8000 Hz adds 2000 frames.
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) played += (now - lastMs) * track.sampleRate / 1000
        // Updated even while not playing, so time spent paused is never counted later.
        lastMs = now
        // Capped by the parent's position, which counts everything written, so the head never
        // passes data the player has not yet written.
        played = minOf(played, super.getPlaybackHeadPosition().toLong())
        return played.toInt()
    }
}

/** Job 11: resume position, watch ping while playing, the settings panel (tracks, speed, subtitles) and its Back key. */
@Config(shadows = [LooperTimeAudioTrack::class])
class PlayerJobTest : AppTestSupport() {

    @Test fun playerResumesSavedPositionChangesSpeedAndPingsWhilePlaying() {
        account(paid = true)
        val prefs = app.getSharedPreferences("movie_progress", 0)
        // Stored under the title, in milliseconds, before the activity is built.
        prefs.edit().putLong("Senja di Kuala", 5_000L).commit()
        val controller = Robolectric.buildActivity(PlayerActivity::class.java,
            Intent(app, PlayerActivity::class.java)
                .putExtra("stream_url", "${server.base}/media/senja-7200.wav").putExtra("title", "Senja di Kuala")).create()
        val activity = controller.get()
        val player = PlayerActivity::class.java.getDeclaredField("player").apply { isAccessible = true }.get(activity) as ExoPlayer
        // Checked right after create, before start() and resume, so the seek happens during
        // create.
        assertEquals(5_000L, player.currentPosition)
        controller.start().postCreate(null).resume().visible()
        waitFor("playing", Duration.ofMillis(100)) { player.isPlaying }

        // The first ping comes 30 s of looper time after resume, then every 60 s while playing.
        waitFor("ping", Duration.ofSeconds(30)) { server.pings.any { it["videoTitle"].asString == "Senja di Kuala" } }
        // At least 5 seconds: the saved 5000 ms plus whatever has played.
        assertTrue(server.pings.last()["resumePositionSec"].asLong >= 5)
        // The name senja-7200.wav makes the media 7200 seconds long, so it never ends during the
        // test.
        assertEquals(7200L, server.pings.last()["totalDurationSec"].asLong)

        activity.findViewById<View>(androidx.media3.ui.R.id.exo_settings).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.settingsPanel).visibility)
        assertEquals("Track 1  ✓", (activity.findViewById<LinearLayout>(R.id.llAudioTracks).getChildAt(0) as TextView).text.toString())
        // Picking 1.5× sets the player's speed and ticks that option.
        activity.click(R.id.speed150)
        assertEquals(1.5f, player.playbackParameters.speed)
        assertEquals("1.5×  ✓", activity.text(R.id.speed150))

        activity.click(R.id.subtitleToggle)
        assertEquals("Padam", activity.text(R.id.subtitleToggle))
        // Back while the panel is open closes the panel.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.settingsPanel).visibility)

        controller.pause()
        // Pausing stores a position beyond the 5000 ms it started from.
        assertTrue(prefs.getLong("Senja di Kuala", 0L) > 5_000L)
    }

    @Test fun playerOpenedWithoutStreamUrlGoesThroughItsLifecycle() {
        // No stream_url extra is given at all.
        Robolectric.buildActivity(PlayerActivity::class.java, Intent(app, PlayerActivity::class.java))
            .setup().pause().resume().pause().stop().destroy()
    }
}
