/*
 * Tests IptvActivity against the playlist and EPG the server serves from its data files: channel
 * drawer, playback with per-channel headers and DRM, search, favourites and the programme guide.
 * iptv() launches the screen and waits for three channels. player() reads the activity's private
 * ExoPlayer by reflection to inspect the media item it was given. Stream requests are checked in
 * the server's log of path and headers.
 */
package com.example.movieapp

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Locale

/** Job 15: the IPTV screen against the stand-in's playlist and EPG. */
class IptvJobTest : AppTestSupport() {

    private fun iptv(): Pair<IptvActivity, RecyclerView> {
        val iptv = launch(IptvActivity::class.java)
        val list = iptv.findViewById<RecyclerView>(R.id.drawerRecycler)
        waitFor("channels") { list.adapter?.itemCount == 3 }
        return iptv to list
    }

    private fun View.s(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun player(a: IptvActivity) =
        IptvActivity::class.java.getDeclaredField("player").apply { isAccessible = true }.get(a) as ExoPlayer
    /**
     * lastOrNull picks the newest request to exactly that path, since a player may fetch the same
     * media more than once.
     */
    private fun requestTo(path: String) = server.requests.lastOrNull { it.first == path }?.second

    @Test fun playlistListsChannelsAndPlaysOneWithItsHeaders() {
        val (iptv, list) = iptv()
        assertEquals("3 saluran", iptv.text(R.id.tvDrawerChannelCount))
        val rows = list.rows()
        // The first row shows the number with a Ch prefix, then the name and the group.
        assertEquals(listOf("Ch 101", "Berita Satu", "Berita"), listOf(rows[0].s(R.id.tvChannelNumber), rows[0].s(R.id.tvChannelName), rows[0].s(R.id.tvChannelGroup)))
        assertEquals("Hiburan", rows[2].s(R.id.tvChannelGroup))

        rows[0].performClick()
        // The click sets the media item at once, but the HTTP request follows later, hence the
        // wait before checking headers.
        assertEquals("${server.base}/media/berita-120.wav", player(iptv).currentMediaItem!!.localConfiguration!!.uri.toString())
        waitFor("stream request") { requestTo("/media/berita-120.wav") != null }
        // The headers the player sends on the media request itself are the ones set for this
        // channel.
        assertEquals("MovieAppTV/1.0", requestTo("/media/berita-120.wav")!!.getFirst("User-Agent"))
        assertEquals("${server.base}/tv", requestTo("/media/berita-120.wav")!!.getFirst("Referer"))
        // The on-screen line joins number and name with two spaces.
        assertEquals("101  Berita Satu", iptv.text(R.id.tvOsdChannelName))
        assertEquals("Berita Satu", iptv.text(R.id.tvInfoChannelName))
        assertEquals(true, list.rows()[0].shown(R.id.tvNowPlayingBadge))
    }

    @Test fun drmChannelsGetClearKeyOrLicenceServer() {
        val (iptv, list) = iptv()
        list.rows()[1].performClick()
        // The second channel carries clear keys, so its media item uses the ClearKey scheme. Its
        // stream is also requested with its own User-Agent.
        assertEquals(C.CLEARKEY_UUID, player(iptv).currentMediaItem!!.localConfiguration!!.drmConfiguration!!.scheme)
        waitFor("clearkey stream") { requestTo("/media/sukan-120.wav") != null }
        assertEquals("SukanPlayer/2.0", requestTo("/media/sukan-120.wav")!!.getFirst("User-Agent"))

        list.rows()[2].performClick()
        // The third channel names a licence server instead, giving Widevine with that URL. The
        // channel's User-Agent goes into the licence request headers.
        val drm = player(iptv).currentMediaItem!!.localConfiguration!!.drmConfiguration!!
        assertEquals(C.WIDEVINE_UUID, drm.scheme)
        assertEquals("${server.base}/movie_api/widevine_license.php", drm.licenseUri.toString())
        assertEquals("FilemPlayer/3.0", drm.licenseRequestHeaders["User-Agent"])
    }

    @Test fun searchFiltersByNameAndClearRestores() {
        val (iptv, list) = iptv()
        // A query in capitals matches, so the filter ignores case.
        iptv.type(R.id.etIptvSearch, "SUKAN")
        assertEquals(listOf("Sukan Dua"), list.rows().map { it.s(R.id.tvChannelName) })
        iptv.click(R.id.tvIptvSearchClear)
        assertEquals(3, list.rows().size)
    }

    @Test fun favouriteSurvivesRestart() {
        val (iptv, list) = iptv()
        list.rows()[1].performClick()
        iptv.click(R.id.btnFavourite)
        assertEquals("★ Kegemaran", iptv.text(R.id.btnFavourite))
        // A freshly launched activity shows the badge on the second channel only, so the favourite
        // was stored beyond the first activity.
        val again = iptv().second.rows()
        assertEquals(listOf(false, true, false), again.map { it.shown(R.id.tvFavBadge) })
    }

    @Test fun programmeGuideListsTheChannelsProgrammes() {
        val (iptv, list) = iptv()
        list.rows()[0].performClick()
        val programmes = iptv.findViewById<LinearLayout>(R.id.epgProgramList)
        fun lines() = (0 until programmes.childCount).map { (programmes.getChildAt(it) as TextView).text.toString() }
        // Clicks the guide button on every poll, so the list is redrawn until the EPG has given
        // two programmes.
        waitFor("epg") { iptv.click(R.id.btnEpg); lines().size == 2 }
        val time = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        val hm = SimpleDateFormat("HH:mm", Locale.getDefault())
        // EPG times carry an offset and are shown as HH:mm in the default time zone, so the
        // expected text is built the same way.
        assertEquals(listOf("${hm.format(time.parse("20261217080000 +0000")!!)}  Berita Pagi",
            "${hm.format(time.parse("20261217090000 +0000")!!)}  Bual Bicara"), lines())
        iptv.click(R.id.btnEpgClose)
        assertEquals(View.GONE, iptv.findViewById<View>(R.id.epgOverlay).visibility)
    }

    @Test fun playlistThatFailsToLoadShowsMessage() {
        // Under /tiada/ the server finds no route or data file and answers 404, which sends the
        // screen down its failure path.
        RetrofitClient.baseUrl = "${server.base}/tiada/"
        val iptv = launch(IptvActivity::class.java)
        waitFor("message") { toast() == "Gagal memuatkan senarai saluran" }
        // The loading text is replaced by the same message as the toast.
        assertEquals("Gagal memuatkan senarai saluran", iptv.text(R.id.tvLoading))
    }
}
